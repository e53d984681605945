package org.dalratra.chrome

import org.dalratra.util.AndroidUtilities

/** Geometry for the pinned-message bar in a chat. */
object ChatPinnedMetrics {
    /**
     * Read in dp on each access. The block is 50 + 8 = 58 dp.
     */
    val barHeight get() = AndroidUtilities.dp(50f)
    val gap get() = AndroidUtilities.dp(8f)

    /** Bar height plus the gap below it. */
    val blockHeight get() = barHeight + gap
}
