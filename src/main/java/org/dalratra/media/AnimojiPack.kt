/*
 * Holds a sticker pack's metadata and, when loaded, its stickers; the sticker list defaults to
 * empty.
 */
package org.dalratra.media

data class AnimojiPack(
    val id: String,
    val title: String,
    val iconUrl: String,
    val sortOrder: Int,
    val stickerCount: Int,
    val isInstalled: Boolean,
    val isUserCollection: Boolean,
    val isPublished: Boolean,
    val authorName: String,
    val stickers: List<AnimojiSticker> = emptyList(),
)
