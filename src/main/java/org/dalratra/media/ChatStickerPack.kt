/*
 * Groups an ordered list of sticker items under a pack title.
 */
package org.dalratra.media

data class ChatStickerPack(val title: String, val stickers: List<ChatStickerItem>)
