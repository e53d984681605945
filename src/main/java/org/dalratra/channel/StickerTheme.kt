package org.dalratra.channel

// Colors of one sticker palette.
internal data class StickerTheme(
    val top: Int,
    val bottom: Int,
    val title: Int,
    val optionFill: Int,
    val optionText: Int,
    val optionMuted: Int,
    val accent: Int,
    val border: Int
)
