/*
 * Package-internal helpers for overlays. One unwraps a Context to its ComponentActivity for back
 * handling, and the other builds a separator line sized for a LinearLayout parent.
 */
@file:JvmName("IosOverlayKt")

package org.dalratra.anim.overlay

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import kotlin.ranges.coerceAtLeast

internal fun Context.findActivity(): ComponentActivity? {
    var c: Context? = this
    // Follows baseContext links through wrappers and returns null at the first context that is not
    // a wrapper.
    while (c is ContextWrapper) {
        if (c is ComponentActivity) return c
        c = c.baseContext
    }
    return null
}

/** 分隔线：粗细取 0.5dp，至少 1px */
internal fun hairline(context: Context, vertical: Boolean = false): View =
    View(context).apply {
        setBackgroundColor(IosColors.separator)
        // Half the density, at least 1, then truncated: density 3 gives 1.5, so 1px, and density 4
        // gives 2px.
        val thickness = (context.resources.displayMetrics.density / 2f).coerceAtLeast(1f).toInt()
        layoutParams = if (vertical) LinearLayout.LayoutParams(thickness, ViewGroup.LayoutParams.MATCH_PARENT)
        else LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, thickness)
    }
