/*
 * Describes one sticker, which is linked to its pack by packId and has a sort order.
 */
package org.dalratra.media

data class AnimojiSticker(
    val id: String,
    val packId: String,
    val url: String,
    val sortOrder: Int,
)
