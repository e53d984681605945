/*
 * Keeps five fixed StickerTheme palettes in one list and hands one out by index. Out-of-range
 * indices clamp, so any Int maps to a palette: negatives give the first, values past the end give
 * the last. Only classic has equal top and bottom, and only neon has a non-transparent border.
 */
package org.dalratra.channel

import android.graphics.Color

// The sticker palettes; out-of-range indices are clamped to the list.
internal object StickerThemes {
    /** Solid white card ([top]==[bottom]) with dark option pills and white text. */
    private val classic =
        StickerTheme(
            top = color("#FFFFFF"),
            bottom = color("#FFFFFF"),
            title = color("#141414"),
            optionFill = color("#242428"),
            optionText = Color.WHITE,
            optionMuted = Color.argb(184, 255, 255, 255),
            accent = color("#F58529"),
            border = Color.TRANSPARENT
        )

    /**
     * Unlike classic's opaque option fill, this one is white at alpha 56 of 255, about 22%.
     */
    private val sunset =
        StickerTheme(
            top = color("#FF6B6B"),
            bottom = color("#FFE66D"),
            title = Color.WHITE,
            optionFill = Color.argb(56, 255, 255, 255),
            optionText = Color.WHITE,
            optionMuted = Color.argb(199, 255, 255, 255),
            accent = color("#FF4757"),
            border = Color.TRANSPARENT
        )

    private val ocean =
        StickerTheme(
            top = color("#11998E"),
            bottom = color("#38EF7D"),
            title = Color.WHITE,
            optionFill = Color.argb(51, 255, 255, 255),
            optionText = Color.WHITE,
            optionMuted = Color.argb(191, 255, 255, 255),
            accent = color("#00C6FB"),
            border = Color.TRANSPARENT
        )

    /**
     * The only palette whose border is not transparent, and besides classic the only one with an
     * opaque optionFill.
     */
    private val neon =
        StickerTheme(
            top = color("#0D0221"),
            bottom = color("#1A0533"),
            title = color("#39FF14"),
            optionFill = color("#12082A"),
            optionText = color("#E0FFFF"),
            optionMuted = Color.argb(217, 0, 255, 255),
            accent = color("#FF00FF"),
            border = Color.argb(217, 255, 0, 255)
        )

    private val candy =
        StickerTheme(
            top = color("#F093FB"),
            bottom = color("#F5576C"),
            title = Color.WHITE,
            optionFill = Color.argb(61, 255, 255, 255),
            optionText = Color.WHITE,
            optionMuted = Color.argb(199, 255, 255, 255),
            accent = color("#FEAC5E"),
            border = Color.TRANSPARENT
        )

    /**
     * List order sets the index: classic 0, sunset 1, ocean 2, neon 3, candy 4.
     */
    private val all = listOf(classic, sunset, ocean, neon, candy)

    /**
     * E.g. get(7) returns candy and get(-1) returns classic.
     */
    fun get(index: Int) = all[index.coerceIn(0, all.lastIndex)]
}
