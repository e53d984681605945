/*
 * Holds one chat row as an immutable value, with media, reply, reaction and server-id fields that
 * default to empty. Changes go through copy-based helpers, so each change returns a new seed and
 * leaves the old one as it was. The album helpers and remoteIds decide which server message ids a
 * row, or one of its album items, stands for.
 */
package org.dalratra.model

data class ChatSeed(
    val id: Int,
    val outgoing: Boolean,
    val kind: ChatItemKind,
    val text: String,
    val time: String,
    /** Когда сообщение реально ушло/пришло. */
    val createdAtMillis: Long = System.currentTimeMillis(),
    val photoName: String? = null,
    val photoAspect: Float = 1f,
    val videoName: String? = null,
    val videoUri: String? = null,
    /** Длительность видео в секундах; 0 для обычных сообщений. */
    val videoDuration: Int = 0,
    val reaction: String? = null,
    val reactionReactors: List<ChatReactionReactor> = emptyList(),
    val tracks: List<ChatMusicTrack> = emptyList(),
    val voiceFileName: String? = null,
    val voiceDuration: Double = 0.0,
    val stickerName: String? = null,
    val albumItems: List<ChatAlbumItem> = emptyList(),
    /** Серверный id сообщения; пустой, если его ещё нет. */
    val serverId: String = "",
    /** Все серверные id, представленные этой строкой. */
    val serverMessageIds: List<String> = emptyList(),
    /** Подпись даты, если есть. */
    val dateLabel: String? = null,
    val anchorId: String = "",
    /** Серверный id сообщения, на которое отвечает это сообщение. */
    val replyStableId: String = "",
    val replySnippet: String = "",
    val replyAuthor: String = "",
    val replyAvatarUrl: String = "",
    val replyAnimoji: Boolean = false,
    val forwardedFromName: String = "",
    val audioWaveform: String = "",
    val canonicalUrl: String = "",
    val packId: String = "",
    val byteSize: Long = 0,
    val edited: Boolean = false,
    val fileName: String = "",
    val pinNotice: String = "",
) {
    /**
     * copy runs this check as well, so no helper can leave an ALBUM with an empty item list.
     */
    init {
        require(kind != ChatItemKind.ALBUM || albumItems.isNotEmpty()) {
            "Album messages must contain at least one media item"
        }
    }

    /**
     * The reactors default to the current list, so a call with only a reaction changes the emoji
     * and keeps the existing reactors.
     */
    fun withReaction(
        reaction: String?,
        reactors: List<ChatReactionReactor> = reactionReactors,
    ): ChatSeed = copy(reaction = reaction, reactionReactors = reactors)

    fun withAlbum(remaining: List<ChatAlbumItem>): ChatSeed {
        // An empty list throws IllegalArgumentException here, before any copy is made.
        require(remaining.isNotEmpty())
        // One item left turns the album into a plain PHOTO or VIDEO row that takes that item's
        // media fields.
        if (remaining.size == 1) {
            val item = remaining.first()
            // An item with a blank id falls back to the row's own serverId; if both are blank,
            // serverMessageIds becomes empty.
            val promotedServerId = item.serverId.ifBlank { serverId }
            return copy(
                kind = if (item.isVideo) ChatItemKind.VIDEO else ChatItemKind.PHOTO,
                photoName = item.photoName,
                photoAspect = item.aspect,
                videoName = item.videoName,
                videoUri = item.videoUri,
                videoDuration = item.videoDuration,
                albumItems = emptyList(),
                serverId = promotedServerId,
                serverMessageIds = listOf(promotedServerId).filter { it.isNotBlank() },
            )
        }
        // With two or more items the kind is kept, and blank item ids are dropped from
        // serverMessageIds.
        val remainingIds = remaining.map { it.serverId }
        return copy(
            albumItems = remaining,
            serverMessageIds = remainingIds.filter { it.isNotBlank() },
        )
    }

    /**
     * For an album with item ids "a", "" and "c", index 1 gives an empty list and index 5 gives
     * ["a", "c"]. Cases are tried in order.
     */
    fun remoteIds(mediaIndex: Int): List<String> = when {
        kind == ChatItemKind.ALBUM && mediaIndex in albumItems.indices ->
            listOf(albumItems[mediaIndex].serverId).filter { it.isNotBlank() }
        kind == ChatItemKind.ALBUM && albumItems.any { it.serverId.isNotBlank() } ->
            albumItems.map { it.serverId }.filter { it.isNotBlank() }
        serverMessageIds.any { it.isNotBlank() } ->
            serverMessageIds.filter { it.isNotBlank() }
        // An album with no ids anywhere returns nothing, rather than falling back to the row's
        // serverId.
        kind == ChatItemKind.ALBUM -> emptyList()
        else -> listOf(serverId).filter { it.isNotBlank() }
    }

    /** Стикер без сопроводительного текста. */
    val isStandaloneSticker: Boolean
        get() = kind == ChatItemKind.STICKER && text.trim().isEmpty()

    /** Редактировать можно только свои отправленные текстовые сообщения с непустым текстом. */
    fun canEdit(): Boolean =
        outgoing &&
            kind == ChatItemKind.TEXT &&
            serverId.isNotBlank() &&
            text.trim().isNotEmpty()

    /**
     * 125 seconds gives "2:05"; zero or a negative duration gives an empty string.
     */
    val durationText: String
        get() = if (videoDuration <= 0) {
            ""
        } else {
            "%d:%02d".format(videoDuration / 60, videoDuration % 60)
        }
}
