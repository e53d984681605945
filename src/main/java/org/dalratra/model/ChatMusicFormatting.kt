/*
 * Turns track seconds and byte counts into short display strings.
 */
package org.dalratra.model

/**
 * Платформонезависимый формат размера и длительности.
 */
object ChatMusicFormatting {
    fun duration(seconds: Double): String {
        // Rounds to whole seconds and clamps negatives to zero, so 125.6 gives 2:06.
        var total = maxOf(0, kotlin.math.round(seconds).toInt())
        val m = total / 60
        total %= 60
        return "$m:${total.toString().padStart(2, '0')}"
    }

    fun size(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        var value = bytes / 1024.0
        if (value < 1024) {
            // Below 100 KB one decimal is kept, so 1536 bytes gives 1.5 KB; from 100 KB up the
            // value is truncated.
            val text = if (value >= 100) value.toInt().toString() else "%.1f".format(value)
            return "$text KB"
        }
        value /= 1024.0
        return "%.1f MB".format(value)
    }
}
