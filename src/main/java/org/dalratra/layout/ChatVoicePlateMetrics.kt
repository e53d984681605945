/*
 * Holds voice message plate sizes in px, converted from dp on each read, and derives content width
 * from message duration and the widest bubble allowed.
 */
package org.dalratra.layout

import org.dalratra.util.AndroidUtilities

/** Voice message plate metrics. */
object ChatVoicePlateMetrics {
    val controlHeight: Float get() = AndroidUtilities.dpf(36f)
    val footerHeight: Float get() = AndroidUtilities.dpf(14f)
    val playSize: Float get() = AndroidUtilities.dpf(34f)
    val playGap: Float get() = AndroidUtilities.dpf(10f)
    val durationColumn: Float get() = AndroidUtilities.dpf(36f)
    val listenDotSlot: Float get() = AndroidUtilities.dpf(10f)
    val minContentWidth: Float get() = AndroidUtilities.dpf(192f)
    val maxContentWidth: Float get() = AndroidUtilities.dpf(268f)
    val widthPerSecond: Float get() = AndroidUtilities.dpf(1.9f)

    fun contentWidth(duration: Double, maxBubble: Float): Float {
        val available = maxOf(AndroidUtilities.dpf(120f), maxBubble - ChatBubbleMetrics.hPad * 2f)
        val fixedMin = maxOf(
            AndroidUtilities.dpf(120f),
            playSize + playGap + AndroidUtilities.dpf(40f) + durationColumn + listenDotSlot,
        )
        // Width grows linearly from fixedMin at 2 s to the available width at 30 s; 16 s gives t =
        // 0.5, halfway. When fixedMin (130dp) exceeds the available width, minOf returns the
        // available width.
        val t = ((duration - 2.0) / 28.0).coerceIn(0.0, 1.0).toFloat()
        return minOf(available, fixedMin + (available - fixedMin) * t)
    }

    fun plateHeight(): Float = controlHeight + AndroidUtilities.dpf(1f) + footerHeight
}
