/*
 * Defines the bundled sticker packs as fixed lists and resolves items against them, either by name
 * or by which pack contains a given item.
 */
package org.dalratra.media

internal object ChatStickerCatalog {
    val everyday = ChatStickerPack(
        title = "Every day",
        stickers = listOf(
            ChatStickerItem("bear-dance", "gif"),
            ChatStickerItem("cat-laugh", "gif"),
            ChatStickerItem("", "gif"),
            ChatStickerItem("gift", "gif"),
            ChatStickerItem("dance-cat", "gif"),
            ChatStickerItem("capybara", "gif"),
            ChatStickerItem("tick", "gif"),
            ChatStickerItem("", "gif"),
        ),
    )

    val emoji = ChatStickerPack(
        title = "",
        stickers = listOf(
            ChatStickerItem("glass-man", "png"),
            ChatStickerItem("cloud", "png"),
            ChatStickerItem("like", "png"),
            ChatStickerItem("fire", "png"),
            ChatStickerItem("party", "png"),
        ),
    )

    val packs = listOf(everyday, emoji)

    /**
     * Searches packs in list order and returns the first match, so a repeated name resolves to the
     * earlier pack; null when nothing matches.
     */
    fun item(named: String): ChatStickerItem? = packs.asSequence()
        .flatMap { it.stickers.asSequence() }
        .firstOrNull { it.name == named }

    /**
     * Membership uses the item's equals; an item in no pack gets an empty title.
     */
    fun packTitle(forItem: ChatStickerItem): String = packs.firstOrNull { forItem in it.stickers }?.title ?: ""
}
