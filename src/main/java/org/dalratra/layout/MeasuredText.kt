package org.dalratra.layout

import android.text.StaticLayout

/**
 * An empty text or a non-positive width yields a null layout and all-zero sizes.
 */
data class MeasuredText(
    val layout: StaticLayout?,
    val width: Float,
    val height: Float,
    val lineCount: Int,
    /** Width of the final visual line */
    val trailingLineWidth: Float,
)
