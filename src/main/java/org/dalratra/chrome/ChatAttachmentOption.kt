/*
 * Defines the attachment menu's four rows, each with a title, an accent colour and a badge glyph
 * picked per row, and the pixel geometry of the menu card and its gallery sheet. Each metric is a
 * getter, so every read converts its dp value again through AndroidUtilities instead of caching
 * it.
 */
package org.dalratra.chrome

import android.graphics.Bitmap
import android.graphics.Color
import org.dalratra.theme.Icons
import org.dalratra.util.AndroidUtilities

/** The rows of the attachment menu, top to bottom. */
enum class ChatAttachmentOption(val title: String, val color: Int) {
    /**
     * Declaration order is the menu's top-to-bottom order, so each entry's ordinal is its row
     * position.
     */
    GALLERY("Галерея", Color.rgb(0x00, 0x7A, 0xFF)),
    FILE("Файл", Color.rgb(0x34, 0xC7, 0x59)),
    P2P("Передача P2P", Color.rgb(0xAF, 0x52, 0xDE)),
    MUSIC("Музыка", Color.rgb(0xFF, 0x95, 0x00));

    /** The row's badge glyph in [color]. */
    fun icon(color: Int): Bitmap = when (this) {
        GALLERY -> Icons.photo(color)
        // Only the file glyph is given an explicit size here; the other glyphs take just the
        // colour.
        FILE -> Icons.doc(color, 18f)
        P2P -> Icons.bolt(color)
        MUSIC -> Icons.audioFile(color)
    }
}

/** Geometry of the attachment menu card and its gallery sheet. */
object ChatAttachmentMenuMetrics {
    /**
     * The radii are Floats from dpf for drawing, and the other metrics are whole pixels from dp
     * for layout.
     */
    val cardRadius: Float get() = AndroidUtilities.dpf(22f)
    val rowRadius: Float get() = AndroidUtilities.dpf(14f)
    val pad: Int get() = AndroidUtilities.dp(8f)
    val rowHeight: Int get() = AndroidUtilities.dp(48f)
    val rowSpacing: Int get() = AndroidUtilities.dp(4f)
    val rowWidth: Int get() = AndroidUtilities.dp(220f)
    val sideInset: Int get() = AndroidUtilities.dp(8f)
    val gridGap: Int get() = AndroidUtilities.dp(8f)
    val sendSize: Int get() = AndroidUtilities.dp(44f)
    val badge: Int get() = AndroidUtilities.dp(30f)
    val badgeLeading: Int get() = AndroidUtilities.dp(10f)
    val titleLeading: Int get() = AndroidUtilities.dp(52f)
}
