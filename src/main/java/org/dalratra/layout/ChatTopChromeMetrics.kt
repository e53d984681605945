/*
 * Density-scaled sizes for the chat's top bar, with contentHeight giving its total height from the
 * top safe inset.
 */
package org.dalratra.layout

import org.dalratra.util.AndroidUtilities.dpf

object ChatTopChromeMetrics {
    const val topInsetScale = 0.9f

    val baseVerticalPadding get() = dpf(8f)
    val verticalPadding get() = baseVerticalPadding * topInsetScale
    val rowHeight get() = dpf(40f)
    val horizontalPad get() = dpf(12f)
    val sideSpacing get() = dpf(10f)
    val plaqueLeading get() = dpf(3f)
    val plaqueTrailing get() = dpf(12f)
    val plaqueSpacing get() = dpf(7f)
    val avatarSize get() = dpf(34f)
    val fadeExtension get() = dpf(20f)
    val listGap get() = dpf(18f)
    val strokeWidth get() = dpf(1f)

    fun resolvedSafeTop(safeTop: Float): Float =
        if (safeTop > dpf(20f)) safeTop else dpf(59f)

    /**
     * Example in dp: an inset of 10 falls back to 59, so the height is 59 × 0.9 + 40 + 7.2 × 2 =
     * 107.5.
     */
    fun contentHeight(safeTop: Float): Float =
        resolvedSafeTop(safeTop) * topInsetScale + rowHeight + verticalPadding * 2f
}
