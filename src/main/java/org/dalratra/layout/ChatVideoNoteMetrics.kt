/*
 * Computes pixel sizes for a round video message: collapsed and expanded circle diameters, the
 * progress ring around them and the frame size used for playback and poster decoding. Every
 * diameter function takes a screen width that defaults to the current display width. The expanded
 * size and frame size both build on collapsedDiameter. Per-message functions ask
 * VideoNotePlayerManager whether that message id is expanded, then return the matching diameter.
 */
package org.dalratra.layout

import kotlin.math.min
import org.dalratra.media.VideoNotePlayerManager
import org.dalratra.util.AndroidUtilities

/**
 * Размеры круглого видеосообщения.
 * Коллапс: доля ширины экрана с потолком **208dp**.
 */
object ChatVideoNoteMetrics {
    const val centerTapRadiusFraction = 0.4f
    const val collapsedWidthFraction = 0.58f
    const val collapsedDimOpacity = 0.22f
    const val loadingDimOpacity = 0.35f
    const val pausedDimOpacity = 0.28f
    const val trackOpacity = 0.28f
    const val borderOpacity = 0.22f

    /** Толщина кольца прогресса, `dp(3)`. */
    val progressLineWidth: Float
        get() = AndroidUtilities.dpf(3f)
    val timeGap: Float
        get() = AndroidUtilities.dpf(4f)
    val borderWidth: Float
        get() = AndroidUtilities.dpf(2f)
    val scrubOuterExtra: Float
        get() = AndroidUtilities.dpf(36f)
    val playIconSize: Float
        get() = AndroidUtilities.dpf(52f)

    const val maxCollapsedDp = 208f

    /**
     * Floored at 1 so a zero display width still yields positive sizes.
     */
    fun screenWidth(): Float = AndroidUtilities.displaySize.x.toFloat().coerceAtLeast(1f)

    /**
     * Example at density 3 on a 1080 px wide screen: 1080 × 0.58 = 626.4, capped by 208dp = 624
     * px.
     */
    fun collapsedDiameter(screenWidth: Float = screenWidth()): Float =
        min(screenWidth * collapsedWidthFraction, AndroidUtilities.dpf(maxCollapsedDp))

    fun expandedDiameter(screenWidth: Float = screenWidth()): Float {
        val wantedMax = min(screenWidth, AndroidUtilities.displaySize.y.toFloat().coerceAtLeast(1f)) - AndroidUtilities.dpf(28f)
        val fitMax = screenWidth - progressLineWidth * 2f - AndroidUtilities.dpf(8f)
        // The upper bound is raised to the collapsed size on narrow screens, so expanded is never
        // smaller than collapsed. On 1080×2340 at density 3, 1080 − 84 = 996 lies between 624 and
        // 1080 − 18 − 24 = 1038, giving 996.
        return wantedMax.coerceIn(collapsedDiameter(screenWidth), fitMax.coerceAtLeast(collapsedDiameter(screenWidth)))
    }

    val pipSize: Int get() = AndroidUtilities.dp(120f)
    val pipMargin: Int get() = AndroidUtilities.dp(10f)

    /** Отступ обрезки краёв оверлея. */
    val overlayCropInset: Float get() = AndroidUtilities.dpf(2f)

    /**
     * Clamped to 720..1280 px whatever the on-screen size, so a 600 px circle still gets 720 px
     * frames.
     */
    fun playbackFramePx(screenWidth: Float = screenWidth()): Int =
        expandedDiameter(screenWidth).toInt().coerceIn(720, 1280)

    fun posterDecodePx(screenWidth: Float = screenWidth()): Int =
        playbackFramePx(screenWidth)

    fun diameter(expanded: Boolean, screenWidth: Float = screenWidth()): Float =
        if (expanded) expandedDiameter(screenWidth) else collapsedDiameter(screenWidth)

    fun isExpanded(messageId: Int): Boolean =
        VideoNotePlayerManager.isExpanded(messageId.toString())

    fun usesExpandedLayout(messageId: String): Boolean =
        VideoNotePlayerManager.isExpanded(messageId)

    fun layoutDiameter(messageId: String, screenWidth: Float = screenWidth()): Float =
        diameter(usesExpandedLayout(messageId), screenWidth)

    /** Внешний диаметр кольца = diameter + 2×lineWidth. */
    fun ringDiameter(diameter: Float): Float = diameter + progressLineWidth * 2f
}
