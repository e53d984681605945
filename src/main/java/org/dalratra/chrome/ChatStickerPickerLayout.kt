/*
 * Every size is a getter that converts dp on each read, so values follow the current density
 * instead of being fixed once.
 */
package org.dalratra.chrome

import org.dalratra.util.AndroidUtilities

// Shared sizing of the sticker picker panel.
internal object ChatStickerPickerLayout {
 val panelMinHeight: Int get() = AndroidUtilities.dp(176f)
 /**
  * The maximum is 1.5 times the minimum, so 176dp becomes 264dp, with the pixel result truncated.
  */
 val panelMaxHeight: Int get() = (panelMinHeight * 1.5f).toInt()
 val overlayGap: Int get() = AndroidUtilities.dp(8f)
 val stickerSize: Int get() = AndroidUtilities.dp(68f)
 val stickerRowHeight: Int get() = AndroidUtilities.dp(76f)
 val cellPad: Int get() = AndroidUtilities.dp(4f)
 val cornerRadius: Float get() = AndroidUtilities.dpf(16f)
}
