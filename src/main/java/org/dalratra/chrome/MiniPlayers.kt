/*
 * Formats a playback speed label and measures and places a child view at an exact rectangle.
 */
package org.dalratra.chrome

import android.view.View

/**
 * Whole speeds drop the decimal: 2.0 gives "2×", while 1.5 stays "1.5×".
 */
internal fun videoNoteSpeedLabel(speed: Float): String =
    "${speed}×".replace(".0×", "×")

internal fun layoutChild(view: View, x: Int, y: Int, w: Int, h: Int) {
    // Negative sizes clamp to zero, so both the measure spec and the laid-out bounds stay
    // non-negative.
    val measuredWidth = w.coerceAtLeast(0)
    val measuredHeight = h.coerceAtLeast(0)
    view.measure(
        View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY),
    )
    view.layout(x, y, x + measuredWidth, y + measuredHeight)
}
