/*
 * Converts density-independent values to pixels using the display density. dpi rounds to the
 * nearest whole pixel by adding 0.5 before truncating, and sp also multiplies by the font scale.
 */
package org.dalratra.anim.internal

import android.content.Context
import android.view.View

internal fun Context.dp(value: Float): Float = value * resources.displayMetrics.density

internal fun Context.dpi(value: Float): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

internal fun View.dp(value: Float): Float = context.dp(value)

internal fun View.dpi(value: Float): Int = context.dpi(value)

internal fun Context.sp(value: Float): Float = value * resources.displayMetrics.density * resources.configuration.fontScale
