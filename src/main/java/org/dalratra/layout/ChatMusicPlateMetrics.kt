/*
 * Sizes for music plate rows; plateHeight gives one row per track, never fewer than one.
 */
package org.dalratra.layout

import org.dalratra.util.AndroidUtilities.dpf

object ChatMusicPlateMetrics {
    val rowHeight: Float get() = dpf(52f)
    val playSize: Float get() = dpf(34f)
    val playGap: Float get() = dpf(10f)

    fun plateHeight(trackCount: Int): Float = rowHeight * trackCount.coerceAtLeast(1)
}
