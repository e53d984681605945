package org.dalratra.theme

import android.graphics.Color

/**
 * Colours of a glass plate or bubble: the fill and the three stops of the diagonal border gradient
 * (start, middle, end).
 */
class GlassBubbleColors(
    val fill: Int,
    val borderStart: Int,
    val borderMid: Int,
    val borderEnd: Int,
) {
    /** Covers every colour, so two sets share a cache key only when they draw the same. */
    val hashId: String = "%08x%08x%08x%08x".format(fill, borderStart, borderMid, borderEnd)

    companion object {
        /** Светлые пузыри: белое стекло с бликом по кайме. */
        val light = GlassBubbleColors(
            fill = Color.argb(0xEB, 0xFF, 0xFF, 0xFF),
            borderStart = Color.argb(0xB7, 0xFF, 0xFF, 0xFF),
            borderMid = Color.argb(0x1F, 0x00, 0x00, 0x00),
            borderEnd = Color.argb(0xB7, 0xFF, 0xFF, 0xFF),
        )

        /** Тёмные пузыри стиля mchat. */
        val dark = GlassBubbleColors(
            fill = Color.argb(0xF4, 0x1C, 0x21, 0x2B),
            borderStart = Color.argb(0x47, 0xFF, 0xFF, 0xFF),
            borderMid = Color.argb(0x0F, 0xFF, 0xFF, 0xFF),
            borderEnd = Color.argb(0x47, 0xFF, 0xFF, 0xFF),
        )
    }
}
