package org.dalratra.chrome

import org.dalratra.util.AndroidUtilities

/** Geometry for the mini music player bar in a chat. */
object ChatMusicMiniMetrics {
    /**
     * Getters convert dp on every read. The block is 56 + 8 = 64 dp.
     */
    val barHeight get() = AndroidUtilities.dp(56f)
    val belowHeaderGap get() = AndroidUtilities.dp(8f)
    val horizontalInset get() = AndroidUtilities.dp(12f)
    val playSize get() = AndroidUtilities.dp(36f)
    val sideButton get() = AndroidUtilities.dp(34f)
    val closeSize get() = AndroidUtilities.dp(36f)

    /** Bar height plus the gap below the header. */
    val blockHeight get() = barHeight + belowHeaderGap
}
