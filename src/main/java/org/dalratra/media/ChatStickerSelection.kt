/*
 * Pairs a chosen sticker with the title of its pack.
 */
package org.dalratra.media

data class ChatStickerSelection(val sticker: ChatStickerItem, val packTitle: String)
