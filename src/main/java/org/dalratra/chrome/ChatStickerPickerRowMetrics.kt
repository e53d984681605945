/*
 * Holds the sizes for one kind of sticker-picker row and offers two presets built from the shared
 * picker layout: a regular row, and a frequent row at half the sticker size, row height and
 * padding with tighter spacing, corners and title gap. Both presets are getters, so each read
 * builds a new instance from the current layout values.
 */
package org.dalratra.chrome

import org.dalratra.util.AndroidUtilities

internal class ChatStickerPickerRowMetrics(
    val stickerSize: Int,
    val rowHeight: Int,
    val cellPad: Int,
    val cellSpacing: Int,
    val cornerRadius: Float,
    val titleSizeSp: Float,
    val titleToRow: Int,
    val pixelSize: Int
) {
    /**
     * For example, stickerSize 100 and cellPad 5 give a cell of 110.
     */
    val cellSize: Int get() = stickerSize + cellPad * 2

    companion object {
        val regular get() = ChatStickerPickerRowMetrics(
            stickerSize = ChatStickerPickerLayout.stickerSize,
            rowHeight = ChatStickerPickerLayout.stickerRowHeight,
            cellPad = ChatStickerPickerLayout.cellPad,
            cellSpacing = AndroidUtilities.dp(8f),
            cornerRadius = AndroidUtilities.dpf(12f),
            titleSizeSp = 12f,
            titleToRow = AndroidUtilities.dp(6f),
            pixelSize = 120
        )

        /**
         * Halving truncates, so an odd pad loses half a pixel: cellPad 5 becomes 2, and a
         * 100-pixel sticker then gives a cell of 54.
         */
        val frequent get() = ChatStickerPickerRowMetrics(
            stickerSize = (ChatStickerPickerLayout.stickerSize * 0.5f).toInt(),
            rowHeight = (ChatStickerPickerLayout.stickerRowHeight * 0.5f).toInt(),
            cellPad = (ChatStickerPickerLayout.cellPad * 0.5f).toInt(),
            cellSpacing = AndroidUtilities.dp(6f),
            cornerRadius = AndroidUtilities.dpf(8f),
            titleSizeSp = 11f,
            titleToRow = AndroidUtilities.dp(3f),
            pixelSize = 72
        )
    }
}
