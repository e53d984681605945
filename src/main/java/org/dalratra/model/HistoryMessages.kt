/*
 * Converts server history messages into ChatSeed rows and merges duplicate copies of the same
 * send. toSeeds sorts messages newest first and skips repeated ids. It folds album media into one
 * album bubble through cluster, tile and album, and builds every other row with one. Then
 * resolveQuotes fills reply author, avatar and snippet from other seeds in the same list. annotate
 * and the echo-merging helpers (collapseEchoes, prefer, refreshMedia) work on lists that are
 * already newest first, and they choose between copies by usableMedia and the YEAR_2000 date
 * boundary. Conversion reads AccountSession.user and InboxStore, and it marks listened voice
 * messages in VoiceListenStore.
 */
package org.dalratra.model

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.dalratra.inbox.InboxStore
import org.dalratra.media.VoiceListenStore
import org.dalratra.net.AccountSession
import org.dalratra.net.ReplyWire
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerMessage

/**
 * Turns server history messages into chat seeds: one bubble per message, and a media
 * group (same group id) collapses into one album bubble. Clock and day labels use the
 * device timezone.
 */
object HistoryMessages {

    /**
     * Same text as the literal that isPinNoticeKind compares against, ignoring case.
     */
    const val PIN_NOTICE_KIND = "pin"
    const val UNPIN_NOTICE_KIND = "unpin"

    // Boundary below which the server date is treated as broken.
    private const val YEAR_2000: Long = 946_684_800_000L

    /**
     * Each message id yields at most one row. Every member of a multi-message album group is added
     * to seen, so later members do not produce rows of their own. Quotes are resolved last, over
     * the finished list, so album bubbles can serve as reply parents.
     */
    internal fun toSeeds(messages: List<ServerMessage>, currentUserId: String, peerAvatar: String = ""): List<ChatSeed> {
        // Newest first; equal timestamps keep their original order.
        val sorted = messages.withIndex().sortedWith(
            compareByDescending<IndexedValue<ServerMessage>> { it.value.createdAtMillis }.thenBy { it.index }
        )
        // Ids already emitted or absorbed into an album; with duplicate ids, only the first copy
        // in sorted order is converted.
        val seen = HashSet<String>()
        val out = ArrayList<ChatSeed>(sorted.size)
        for ((_, message) in sorted) {
            if (!seen.add(message.id)) continue
            // cluster is given the whole sorted list for every message, so a group is found
            // wherever its members sit.
            val group = cluster(sorted.map { it.value }, message)
            if (group.size > 1) {
                group.forEach { seen.add(it.id) }
                val tiles = group.mapNotNull { tile(it) }
                // An album needs at least two tiles with a media URL. Example: a group of 3 where
                // one member has no URL gives 2 tiles and an album bubble, and serverMessageIds
                // still lists all 3 members.
                out.add(if (tiles.size > 1) album(group, tiles, currentUserId) else one(message, currentUserId))
                continue
            }
            out.add(one(message, currentUserId))
        }
        return resolveQuotes(out, peerAvatar)
    }

    /** Call label for the given direction and status. */
    fun callLabel(outgoing: Boolean, status: String): String = callText(outgoing, status)

    /** 24-hour clock of the server time in the device timezone. */
    fun clock(millis: Long): String {
        // Zero or negative times give an empty label rather than the epoch time.
        if (millis <= 0) return ""
        val c = Calendar.getInstance()
        c.timeInMillis = millis
        // Example: a time at 9:05 in the device timezone gives "09:05".
        return String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
    }

    /**
     * Masking the sign bit keeps the hash non-negative, and 0 is mapped to 1, so the result is
     * always at least 1. Example: a hash of -5 gives 2147483643.
     */
    fun stableInt(raw: String): Int = (raw.hashCode() and 0x7fffffff).let { if (it == 0) 1 else it }

    /**
     * Applies decrypted plaintext to an existing seed. ReplyWire splits it into body and quote,
     * and visibleBody blanks a sticker body that only repeats the sticker or pack name.
     */
    fun applyPlain(seed: ChatSeed, plain: String): ChatSeed {
        val payload = ReplyWire.parse(plain)
        val quote = payload.quote
        val body = visibleBody(payload.body, seed.kind, seed.stickerName, seed.packId)
        // Without a quote, a blank body keeps the old text. With a quote, the body replaces the
        // text even when blank.
        if (quote == null) return seed.copy(text = body.ifBlank { seed.text })
        return seed.copy(
            text = body,
            replyStableId = quote.stableId.ifBlank { seed.replyStableId },
            replySnippet = quote.snippet, replyAnimoji = quote.sticker,
        )
    }

    /**
     * Resolves each non-story reply against the other seeds in the same list. The parent is
     * matched by serverId, any of its serverMessageIds, or its anchorId. The snippet is rebuilt
     * from a parent when one is found. The author falls back to "Вы" for an outgoing parent, and
     * the avatar is chosen from the self user or peerAvatar.
     */
    fun resolveQuotes(seeds: List<ChatSeed>, peerAvatar: String = ""): List<ChatSeed> {
        // Quick exit when no seed has a reply to resolve; "story:" references are never looked up
        // here.
        if (seeds.none { it.replyStableId.isNotBlank() && !it.replyStableId.startsWith("story:") }) return seeds
        val selfUser = AccountSession.user
        val selfAvatar = selfUser?.avatarUrl.orEmpty()
        val selfName = selfUser?.displayName.orEmpty()
        return seeds.map { seed ->
            if (seed.replyStableId.isBlank() || seed.replyStableId.startsWith("story:")) return@map seed
            val ref = seed.replyStableId
            // Linear search per reply, so the cost grows with list size times reply count.
            val parent = seeds.firstOrNull {
                it.serverId == ref || ref in it.serverMessageIds || (it.anchorId.isNotBlank() && it.anchorId == ref)
            }
            // An author already set on the seed is kept; otherwise only an outgoing parent yields
            // an author.
            val replyAuthor = seed.replyAuthor.ifBlank {
                if (parent?.outgoing == true) {
                    "Вы"
                } else {
                    ""
                }
            }
            val replyAvatarUrl = seed.replyAvatarUrl.ifBlank {
                if (parent?.outgoing == true) {
                    selfAvatar
                } else if (parent == null) {
                    when {
                        replyAuthor == "Вы" || (selfName.isNotBlank() && replyAuthor == selfName) -> selfAvatar
                        replyAuthor.isBlank() -> ""
                        else -> peerAvatar
                    }
                } else {
                    peerAvatar
                }
            }
            val replySnippet = if (parent != null) ReplyWire.snippet(parent) else seed.replySnippet
            // Unchanged seeds are returned as the same object instead of a copy.
            if (replySnippet == seed.replySnippet && replyAuthor == seed.replyAuthor && replyAvatarUrl == seed.replyAvatarUrl) {
                seed
            } else {
                seed.copy(
                    replySnippet = replySnippet,
                    replyAuthor = replyAuthor,
                    replyAvatarUrl = replyAvatarUrl,
                )
            }
        }
    }

    /**
     * Single-message conversion without album grouping or quote resolution.
     */
    internal fun seed(message: ServerMessage, currentUserId: String): ChatSeed = one(message, currentUserId)

    /**
     * Expects a newest-first list and compares each seed with the next, older one. A seed is
     * labelled when its calendar day differs from the older neighbour's. The oldest seed and any
     * seed with a date before the boundary get no label. A label that no longer applies is cleared
     * to null. Example: a seed from today followed by one from yesterday gets "Сегодня".
     */
    fun annotate(seeds: List<ChatSeed>): List<ChatSeed> = seeds.mapIndexed { i, only ->
        val older = seeds.getOrNull(i + 1)
        val showsDate = older != null && dated(only.createdAtMillis) && dated(older.createdAtMillis) &&
            dayKey(only.createdAtMillis) != dayKey(older.createdAtMillis)
        val dateLabel = if (showsDate) dayLabel(only.createdAtMillis) else null
        if (only.dateLabel == dateLabel) only else only.copy(dateLabel = dateLabel)
    }

    /**
     * Merges seeds that sameSend treats as one send. The merged row keeps the position of the
     * first copy, and prefer decides which content survives.
     */
    fun collapseEchoes(seeds: List<ChatSeed>): List<ChatSeed> {
        if (seeds.size < 2) return seeds
        val merged = ArrayList<ChatSeed>(seeds.size)
        for (seed in seeds) {
            var matchIndex = merged.indexOfFirst { sameSend(it, seed) }
            if (matchIndex < 0) merged.add(seed)
            else {
                // Once an album wins, other rows that share any id with it are folded in as well,
                // since the album covers several single messages.
                var winner = prefer(merged[matchIndex], seed)
                merged[matchIndex] = winner
                if (winner.kind == ChatItemKind.ALBUM) {
                    // Walking backwards lets removeAt drop rows without shifting indices still to
                    // be visited.
                    for (i in merged.indices.reversed()) {
                        if (i == matchIndex || !sharedId(merged[i], winner)) continue
                        winner = prefer(winner, merged[i]); merged.removeAt(i)
                        // A removal before the match shifts it left by one, so the index is
                        // corrected before the winner is written back.
                        if (i < matchIndex) matchIndex -= 1; merged[matchIndex] = winner
                    }
                }
            }
        }
        return merged
    }

    /**
     * Two seeds are the same send when they share an id. Failing that, when at least one of them
     * has no valid date, they also match if their text is non-empty and equal and their direction
     * and kind agree. Example: an undated outgoing TEXT "ok" matches a dated server copy of "ok".
     */
    private fun sameSend(a: ChatSeed, b: ChatSeed): Boolean {
        if (sharedId(a, b)) return true
        return (!dated(a.createdAtMillis) || !dated(b.createdAtMillis)) && a.text.isNotEmpty() &&
            a.outgoing == b.outgoing && a.kind == b.kind && a.text == b.text
    }

    /**
     * Empty serverIds never match. The check is symmetric: each serverId is looked up in the other
     * seed's id list, and the two lists are tested for a common non-empty id.
     */
    private fun sharedId(a: ChatSeed, b: ChatSeed): Boolean {
        if (a.serverId.isNotEmpty() && (a.serverId == b.serverId || a.serverId in b.serverMessageIds)) return true
        if (b.serverId.isNotEmpty() && b.serverId in a.serverMessageIds) return true
        return a.serverMessageIds.any { id -> id.isNotEmpty() && id in b.serverMessageIds }
    }

    fun sameMessage(left: ChatSeed, right: ChatSeed): Boolean = sameSend(left, right)

    /**
     * Fills gaps in the current seed from an incoming copy of the same send. Seeds that are not
     * the same send leave current untouched. For each media field, better keeps current if it is
     * usable, then incoming if usable, then any non-blank value.
     */
    fun refreshMedia(current: ChatSeed, incoming: ChatSeed): ChatSeed {
        if (!sameSend(current, incoming)) return current
        val photoName = better(current.photoName, incoming.photoName)
        val videoName = better(current.videoName, incoming.videoName)
        val videoUri = better(current.videoUri, incoming.videoUri)
        val voiceFileName = better(current.voiceFileName, incoming.voiceFileName)
        val stickerName = better(current.stickerName, incoming.stickerName)
        val canonicalUrl = better(current.canonicalUrl, incoming.canonicalUrl) ?: ""
        val videoDuration = if (current.videoDuration > 0) current.videoDuration else incoming.videoDuration
        val voiceDuration = if (current.voiceDuration > 0) current.voiceDuration else incoming.voiceDuration
        val audioWaveform = current.audioWaveform.ifBlank { incoming.audioWaveform }
        val byteSize = if (current.byteSize > 0) current.byteSize else incoming.byteSize
        // The aspect aspect() returns when dimensions are missing is 1f, so current is kept only
        // when it is positive and not 1. Example: current 1f and incoming 1.5f give 1.5f.
        val photoAspect = if (current.photoAspect > 0f && current.photoAspect != 1f) current.photoAspect else incoming.photoAspect.takeIf { it > 0f } ?: current.photoAspect
        val tracks = when {
            // Track lists are taken whole, from the first side that has at least one usable file.
            current.tracks.any { usableMedia(it.fileName) } -> current.tracks
            incoming.tracks.any { usableMedia(it.fileName) } -> incoming.tracks
            else -> current.tracks
        }
        val albumItems = when {
            // Album items are likewise taken whole, and only when every item has a usable URL.
            albumReady(current.albumItems) -> current.albumItems
            albumReady(incoming.albumItems) -> incoming.albumItems
            else -> current.albumItems
        }
        // Incoming reactions win when present; otherwise the current ones are kept.
        val reaction = if (incoming.reactionReactors.isNotEmpty()) incoming.reaction else (incoming.reaction ?: current.reaction)
        // Incoming reactors win when non-empty. An incoming reaction with no reactors also
        // replaces an empty current list. Otherwise the current reactors stay.
        val reactors = if (incoming.reactionReactors.isNotEmpty()) incoming.reactionReactors
        else if (incoming.reaction != null && current.reactionReactors.isEmpty()) incoming.reactionReactors else current.reactionReactors
        // Story replies take priority; otherwise an existing quote is kept.
        val replyStableId = when {
            incoming.replyStableId.startsWith("story:") -> incoming.replyStableId
            current.replyStableId.startsWith("story:") -> current.replyStableId
            current.replyStableId.isNotBlank() -> current.replyStableId
            else -> incoming.replyStableId
        }
        // A story reply never carries a snippet; otherwise the current snippet wins when
        // non-blank.
        val replySnippet = when {
            replyStableId.startsWith("story:") -> ""
            current.replySnippet.isNotBlank() -> current.replySnippet
            else -> incoming.replySnippet
        }
        val replyAvatarUrl = current.replyAvatarUrl.ifBlank { incoming.replyAvatarUrl }
        // An edited incoming text replaces the current one unless it is the encrypted placeholder.
        val text = if (incoming.edited && incoming.text.isNotBlank() && incoming.text != "Новое сообщение")
            incoming.text else current.text
        // The edited flag only ever turns on while merging.
        val edited = current.edited || incoming.edited
        // When every merged field equals current, the same instance is returned instead of a copy.
        if (photoName == current.photoName && videoName == current.videoName && videoUri == current.videoUri && voiceFileName == current.voiceFileName && stickerName == current.stickerName && canonicalUrl == current.canonicalUrl && videoDuration == current.videoDuration && voiceDuration == current.voiceDuration && audioWaveform == current.audioWaveform && byteSize == current.byteSize && photoAspect == current.photoAspect && tracks == current.tracks && albumItems == current.albumItems && reaction == current.reaction && reactors == current.reactionReactors && replyStableId == current.replyStableId && replySnippet == current.replySnippet && replyAvatarUrl == current.replyAvatarUrl && text == current.text && edited == current.edited) return current
        return current.copy(
            text = text,
            photoName = photoName, photoAspect = photoAspect, videoName = videoName, videoUri = videoUri, videoDuration = videoDuration,
            reaction = reaction, reactionReactors = reactors, tracks = tracks, voiceFileName = voiceFileName, voiceDuration = voiceDuration,
            stickerName = stickerName, albumItems = albumItems,
            replyStableId = replyStableId, replySnippet = replySnippet, replyAvatarUrl = replyAvatarUrl,
            audioWaveform = audioWaveform, canonicalUrl = canonicalUrl, byteSize = byteSize, edited = edited,
        )
    }

    /**
     * Reactor reactions are canonicalised before ChatReactions builds the summary, and both are
     * returned together.
     */
    private fun reactionOf(message: ServerMessage): Pair<String?, List<ChatReactionReactor>> {
        // Normalize each reactor's reaction to its canonical option.
        val reactors = message.reactionReactors.map {
            it.copy(reaction = ChatReactionOption.canonical(it.reaction))
        }
        return ChatReactions.summary(message.reaction, reactors) to reactors
    }

    /**
     * content: and file: URIs are always usable. A leaf name with a dalratra- local prefix is usable
     * only when it sits in an http(s) URL containing /api/media/objects/. For example,
     * ".../x/dalratra-photo-1.jpg?a=1" is not usable, but the same leaf under /api/media/objects/
     * is.
     */
    fun usableMedia(raw: String?): Boolean {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return false
        if (value.startsWith("content:") || value.startsWith("file:")) return true
        // Only the last path segment, without the query, is checked for the local prefixes, and it
        // is compared in lower case.
        val lower = value.substringAfterLast('/').substringBefore('?').lowercase(Locale.US)
        val local = lower.startsWith("dalratra-photo-") || lower.startsWith("dalratra-note-") ||
                lower.startsWith("dalratra-voice-") || lower.startsWith("dalratra-media-") || lower.startsWith("dalratra-dl-")
        if (value.startsWith("http://") || value.startsWith("https://")) {
            if ("/api/media/objects/" in value) return true
            return !local
        }
        // A bare or relative name is usable unless it carries a local prefix. Example:
        // "dalratra-voice-3.ogg" is not usable, but "photos/a.jpg" is.
        return !local
    }

    /**
     * Prefers usability first and presence second, checking current before incoming at each level.
     */
    private fun better(current: String?, incoming: String?): String? = when {
        usableMedia(current) -> current
        usableMedia(incoming) -> incoming
        !current.isNullOrBlank() -> current
        !incoming.isNullOrBlank() -> incoming
        else -> null
    }

    /**
     * An empty list never counts as ready.
     */
    private fun albumReady(items: List<ChatAlbumItem>): Boolean =
        items.isNotEmpty() && items.all { usableMedia(it.photoName) || usableMedia(it.videoName) || usableMedia(it.videoUri) }

    /**
     * Picks which of two same-send seeds survives and merges the other into it. An album beats a
     * non-album. Otherwise a wins unless a has no valid date and b has one. The id lists and both
     * serverIds are unioned, with blanks dropped.
     */
    private fun prefer(a: ChatSeed, b: ChatSeed): ChatSeed {
        val (best, other) =
            if (a.kind == ChatItemKind.ALBUM != (b.kind == ChatItemKind.ALBUM)) { if (a.kind == ChatItemKind.ALBUM) a to b else b to a }
            else if (a.createdAtMillis.let { dated(it) && !dated(b.createdAtMillis) } || !dated(b.createdAtMillis)) a to b
            else if (dated(a.createdAtMillis)) a to b else b to a
        val ids = (best.serverMessageIds + a.serverMessageIds + b.serverMessageIds + listOf(a.serverId, b.serverId)).filter { it.isNotBlank() }.distinct()
        val serverId = best.serverId.ifBlank { ids.firstOrNull().orEmpty() }
        // The copy is skipped when the ids already match the best seed.
        val winner = if (ids == best.serverMessageIds && serverId == best.serverId) best else best.copy(serverId = serverId, serverMessageIds = ids)
        // For an album against a single bubble, only ids are merged; content from the single
        // bubble is not copied into the album.
        if (best.kind == ChatItemKind.ALBUM != (other.kind == ChatItemKind.ALBUM)) return winner
        var result = winner
        // A pin notice on the losing copy is carried over with its label text.
        if (result.pinNotice.isEmpty() && other.pinNotice.isNotEmpty()) {
            result = result.copy(text = other.text, pinNotice = other.pinNotice)
        }
        return refreshMedia(result, other)
    }

    private fun cluster(ordered: List<ServerMessage>, message: ServerMessage): List<ServerMessage> {
        // Only photo and video kinds are grouped; anything else stays a single message.
        if (!isAlbumMedia(message)) return listOf(message)
        if (message.groupId.isNotBlank()) {
            // Groups with an id take every matching message in the list from the same sender, in
            // newest-first order, capped at 10.
            return ordered.filter { it.groupId == message.groupId && it.fromUserId == message.fromUserId && isAlbumMedia(it) }.take(10)
        }
        // Without a group id, an album count of 1 or less means there is nothing to group.
        if (message.albumCount <= 1) return listOf(message)
        val start = ordered.indexOfFirst { it.id == message.id }
        if (start < 0) return listOf(message)
        val result = mutableListOf<ServerMessage>()
        var next = start
        // Collects the consecutive run starting at the message, up to albumCount and at most 10.
        // Example: albumCount 3 with [photo, photo, text] from one sender gives 2 messages,
        // because the text breaks the run.
        while (next < ordered.size && result.size < message.albumCount && result.size < 10) {
            val candidate = ordered[next]; next += 1
            if (candidate.fromUserId != message.fromUserId || !isAlbumMedia(candidate)) break
            result.add(candidate)
        }
        return result
    }

    private fun tile(message: ServerMessage): ChatAlbumItem? {
        val url = mediaUrl(message)
        // Tiles without a media URL are dropped, so they never appear in an album.
        if (url.isEmpty()) return null
        val video = message.kind.equals("video", true)
        return ChatAlbumItem(
            photoName = url, aspect = aspect(message), isVideo = video,
            videoName = if (video) url else null, videoUri = if (video) url else null, videoDuration = message.audioDuration.toInt(), serverId = message.id,
        )
    }

    /**
     * Items arrive newest first, so first is the newest member and anchorId is the oldest. The
     * caption and quote come from the first item that has one. Reactions come from the first item
     * only.
     */
    private fun album(items: List<ServerMessage>, tiles: List<ChatAlbumItem>, currentUserId: String): ChatSeed {
        val first = items.first()
        val text = items.map { caption(it) }.firstOrNull { it.isNotBlank() }.orEmpty()
        val quote = items.firstNotNullOfOrNull { ReplyWire.parse(sourceText(it)).quote }
        // Falling back to the first member's id keeps serverId and the int id stable for albums
        // without a group id.
        val groupId = first.groupId.ifBlank { first.id }
        val (albumReaction, albumReactors) = reactionOf(first)
        return ChatSeed(
            id = intId(groupId), outgoing = first.fromUserId == currentUserId,
            kind = ChatItemKind.ALBUM, text = text, time = clock(first.createdAtMillis),
            createdAtMillis = first.createdAtMillis,
            albumItems = tiles, serverId = groupId,
            serverMessageIds = items.flatMap { it.aliases + it.id }.filter(String::isNotBlank).distinct(),
            anchorId = items.lastOrNull()?.id.orEmpty(),
            replyStableId = quote?.stableId.orEmpty(),
            replySnippet = quote?.snippet.orEmpty(), replyAnimoji = quote?.sticker == true,
            forwardedFromName = items.firstNotNullOfOrNull { it.forwardedFromName?.takeIf(String::isNotBlank) }.orEmpty(),
            reaction = albumReaction, reactionReactors = albumReactors,
        )
    }

    /**
     * Builds one bubble from a server message. The kind comes from the server kind and the media
     * URL. Display text is chosen per kind, and the media fields are filled only for the kind that
     * uses them.
     */
    private fun one(message: ServerMessage, currentUserId: String): ChatSeed {
        // Pin/unpin markers become a notice row, not a chat bubble.
        if (isPinNoticeKind(message.kind)) return pinNotice(message, currentUserId)
        // Voice messages the server reports as listened are marked locally.
        if (message.voiceListened) {
            VoiceListenStore.markListened(message.aliases + message.id)
        }
        val url = mediaUrl(message)
        val text = caption(message)
        var kind = kind(message, url)
        // A photo without a URL or a sticker without a name is shown as text, so no empty media
        // bubble is produced.
        if (kind == ChatItemKind.PHOTO && url.isEmpty()) kind = ChatItemKind.TEXT
        else if (kind == ChatItemKind.STICKER && stickerName(message, url) == null) kind = ChatItemKind.TEXT
        val aspect = aspect(message)
        val duration = message.audioDuration
        val fileName = leaf(message.fileName.ifBlank { url })
        val parsedText = ReplyWire.parse(sourceText(message))
        val quote = parsedText.quote
        val currentOutgoing = message.fromUserId == currentUserId
        val displayText = when (kind) {
            ChatItemKind.CALL -> callText(currentOutgoing, text.ifBlank { message.text })
            // Text bubbles without a caption use textFallback, for example "Фото" for a photo kind
            // that lost its URL.
            ChatItemKind.TEXT -> text.ifBlank { textFallback(message) }
            ChatItemKind.STICKER -> blankStickerCaption(text, message)
            else -> text
        }
        val serverMediaUrl = ServerApi.canonicalMediaPath(message.fileUrl)
        return ChatSeed(
            id = intId(message.id), outgoing = currentOutgoing, kind = kind,
            text = displayText, time = clock(message.createdAtMillis),
            createdAtMillis = message.createdAtMillis,
            photoName = when (kind) {
                ChatItemKind.PHOTO -> url.takeIf { it.isNotEmpty() }
                // Video bubbles use a server preview of the video URL as their still image.
                ChatItemKind.VIDEO, ChatItemKind.VIDEO_NOTE -> poster(url)
                else -> null
            },
            photoAspect = aspect,
            videoName = if (kind == ChatItemKind.VIDEO || kind == ChatItemKind.VIDEO_NOTE) url.takeIf { it.isNotEmpty() } else null,
            videoUri = if (kind == ChatItemKind.VIDEO) url.takeIf { it.isNotEmpty() } else null,
            videoDuration = if (kind == ChatItemKind.VIDEO || kind == ChatItemKind.VIDEO_NOTE) duration.toInt() else 0,
            tracks = if (kind == ChatItemKind.MUSIC) listOf(ChatMusicTrack(url, fileName.ifBlank { "Аудио" }, duration, message.fileSize)) else emptyList(),
            voiceFileName = url.takeIf { kind == ChatItemKind.VOICE && it.isNotEmpty() },
            voiceDuration = if (kind == ChatItemKind.VOICE) duration else 0.0,
            stickerName = if (kind == ChatItemKind.STICKER) stickerName(message, url) else null,
            serverId = message.id,
            serverMessageIds = (message.aliases + message.id).filter(String::isNotBlank).distinct(),
            replyStableId = quote?.stableId.orEmpty(),
            replySnippet = quote?.snippet.orEmpty(), replyAnimoji = quote?.sticker == true, forwardedFromName = message.forwardedFromName.orEmpty(),
            audioWaveform = message.audioWaveform,
            canonicalUrl = serverMediaUrl,
            packId = if (kind == ChatItemKind.STICKER) message.groupId else "",
            byteSize = message.fileSize,
            edited = message.editedAt.isNotBlank(),
            fileName = if (kind == ChatItemKind.FILE) leaf(message.fileName.ifBlank { message.fileUrl }).ifBlank { "Файл" } else "",
            reaction = reactionOf(message).first,
            reactionReactors = reactionOf(message).second,
        )
    }

    /** Whether the server kind is a pin/unpin notice. */
    fun isPinNoticeKind(kind: String): Boolean =
        kind.equals("pin", ignoreCase = true) || kind.equals("unpin", ignoreCase = true)

    /** Builds the pin/unpin notice row: plain text, no quote or media. */
    private fun pinNotice(message: ServerMessage, currentUserId: String): ChatSeed {
        val outgoing = message.fromUserId == currentUserId
        val unpin = message.kind.equals("unpin", ignoreCase = true)
        // The actor name comes from the inbox snapshot entry whose id equals the sender, and a
        // blank name counts as unknown.
        val actor = InboxStore.snapshot()
            .firstOrNull { it.id == message.fromUserId }?.name?.takeIf { it.isNotBlank() }
        // An unpin without a file name means all messages were unpinned.
        val unpinAll = unpin && message.fileName.isBlank()
        val target = if (unpinAll) "все сообщения" else "сообщение"
        // The branches are checked in order: own action first, then a named actor, then generic
        // text. An unpin-all without an actor gives "Сообщения откреплены".
        val label = when {
            outgoing && unpin -> "Вы открепили $target"
            outgoing -> "Вы закрепили сообщение"
            actor != null && unpin -> "$actor открепил(а) $target"
            actor != null -> "$actor закрепил(а) сообщение"
            unpin && unpinAll -> "Сообщения откреплены"
            unpin -> "Сообщение откреплено"
            else -> "Сообщение закреплено"
        }
        return ChatSeed(
            id = intId(message.id), outgoing = outgoing, kind = ChatItemKind.TEXT,
            text = label, time = clock(message.createdAtMillis),
            createdAtMillis = message.createdAtMillis,
            serverId = message.id,
            serverMessageIds = (message.aliases + message.id).filter(String::isNotBlank).distinct(),
            // The pinned message id, falling back to the notice's own id.
            pinNotice = if (message.fileName.isBlank()) message.id else message.fileName,
        )
    }

    private fun kind(message: ServerMessage, url: String): ChatItemKind {
        val type = message.kind.trim().lowercase(Locale.US)
        // A message is a call either by kind or by an id starting with "call-", in any case.
        if (type == "call" || message.id.lowercase(Locale.US).startsWith("call-")) return ChatItemKind.CALL
        return when (type) {
            "video" -> ChatItemKind.VIDEO
            "video_note", "videomessage", "roundvideo" -> ChatItemKind.VIDEO_NOTE
            "photo", "photowithaudio", "mediagroup" -> ChatItemKind.PHOTO
            "sticker", "animoji" -> ChatItemKind.STICKER
            "voicemessage", "voice", "voice_message" -> ChatItemKind.VOICE
            "audio" -> if (isMusic(message.fileName.ifBlank { url })) ChatItemKind.MUSIC else ChatItemKind.VOICE
            "audioplaylist" -> ChatItemKind.MUSIC
            "p2pfile", "p2p_file", "file", "document" -> ChatItemKind.FILE
            else -> ChatItemKind.TEXT
        }
    }

    /** Bubble text when a message has no caption: file name, sticker or photo label, call label. */
    private fun textFallback(message: ServerMessage): String = when (message.kind.trim().lowercase(Locale.US)) {
        "p2pfile", "p2p_file", "file", "document" -> leaf(message.fileName).ifBlank { "Файл" }
        "sticker", "animoji" -> "Стикер"
        "photo", "photowithaudio", "mediagroup" -> "Фото"
        "call" -> callText(outgoing = false, status = message.text)
        else -> if (isEncrypted(message.text)) "Новое сообщение" else ""
    }

    /**
     * Encrypted text is replaced by a plaintext searchText, or blanked when there is none. Empty
     * text falls back to searchText. Any leading quote block is removed.
     */
    private fun caption(message: ServerMessage): String {
        var value = message.text.trim()
        val search = message.searchText.trim()
        if (isEncrypted(value) && search.isNotEmpty() && !isEncrypted(search)) value = search
        else if (isEncrypted(value)) value = ""
        else if (value.isEmpty()) value = search
        value = stripReply(value).trim()
        if (value.isEmpty()) return ""
        // A caption that only repeats the file's leaf name is dropped. Example: text "photo.jpg"
        // with fileUrl ".../photo.jpg?x=1" gives "".
        return if (listOf(leaf(message.fileName), leaf(message.fileUrl)).any { it.isNotEmpty() && it.equals(value, true) }) "" else value
    }

    /**
     * Text starting with ">" is treated as a quote header ending at the first blank line. Example:
     * "> hi\n\nok" gives "ok", and a header with no blank line leaves nothing.
     */
    private fun stripReply(raw: String): String = if (!raw.trimStart().startsWith(">")) raw
    else raw.indexOf("\n\n").let { if (it < 0) "" else raw.substring(it + 2) }

    private fun stickerName(message: ServerMessage, url: String): String? = when {
        // Any URL starting with "http" is used whole; otherwise the leaf of fileName or fileUrl,
        // or null when blank.
        url.startsWith("http") -> url
        else -> leaf(message.fileName.ifBlank { message.fileUrl }).takeIf { it.isNotBlank() }
    }

    /**
     * Call label: missed, cancelled or declined calls get a fixed label, a known
     * direction text is kept as is, and a positive duration in seconds is appended
     * as m:ss.
     */
    private fun callText(outgoing: Boolean, status: String): String {
        val normalized = status.trim().lowercase(Locale.US)
        // Matching is by substring, and an empty status also counts as missed.
        val missed = normalized.isEmpty() || listOf(
            "missed", "пропущ", "no_answer", "no answer", "unanswered", "cancelled",
            "canceled", "declined", "rejected", "busy", "failed", "отмен", "отклон",
        ).any(normalized::contains)
        if (!missed && (normalized == "входящий" || normalized == "исходящий" || normalized.startsWith("входящий ") || normalized.startsWith("исходящий "))) {
            return status.trim()
        }
        if (missed) {
            return when {
                outgoing -> "Отменённый"
                // An outgoing missed call always reads "Отменённый", whatever the reason.
                normalized.contains("declin") || normalized.contains("reject") || normalized.contains("busy") || normalized.contains("отклон") -> "Отклонённый"
                else -> "Пропущенный"
            }
        }
        val direction = if (outgoing) "Исходящий" else "Входящий"
        // A numeric status is a duration in seconds, with fractions truncated. Example: "125" on
        // an incoming call gives "Входящий · 2:05".
        val duration = normalized.toDoubleOrNull()?.toInt() ?: 0
        if (duration <= 0) return direction
        val m = duration / 60
        val s = duration % 60
        return "$direction · $m:${s.toString().padStart(2, '0')}"
    }

    /**
     * The year plus the day of the year in the device timezone identifies a calendar day.
     */
    private fun dayKey(millis: Long): String {
        val c = Calendar.getInstance(); c.timeInMillis = millis
        return "${c.get(Calendar.YEAR)}-${c.get(Calendar.DAY_OF_YEAR)}"
    }

    private fun dayLabel(millis: Long): String {
        val c = Calendar.getInstance(); c.timeInMillis = millis
        val today = Calendar.getInstance()
        if (sameDay(today, c)) return "Сегодня"
        // Subtracting a day through Calendar handles the year boundary, so the last day of a year
        // is still recognised as yesterday.
        val y = Calendar.getInstance(); y.add(Calendar.DAY_OF_YEAR, -1)
        if (sameDay(y, c)) return "Вчера"
        // The year is shown only for dates outside the current year.
        val pattern = if (c.get(Calendar.YEAR) == today.get(Calendar.YEAR)) "d MMMM" else "d MMMM yyyy"
        return SimpleDateFormat(pattern, Locale("ru")).format(c.time)
    }

    private fun sameDay(a: Calendar, b: Calendar) =
        a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)

    /** Album group id of a photo/video message, or null. */
    internal fun albumGroup(message: ServerMessage): String? {
        val group = message.groupId.trim()
        // Blank group ids and non-album kinds yield null.
        return group.takeIf { it.isNotEmpty() && isAlbumMedia(message) }
    }

    private fun isAlbumMedia(message: ServerMessage): Boolean =
        when (message.kind.trim().lowercase(Locale.US)) {
            "photo", "photowithaudio", "mediagroup", "video" -> true
            else -> false
        }

    /**
     * The file URL is preferred, then the file name, and the result is passed through
     * ServerApi.absolute.
     */
    private fun mediaUrl(message: ServerMessage): String = ServerApi.absolute(message.fileUrl.ifBlank { message.fileName })

    private fun poster(url: String): String? {
        // Only absolute http(s) URLs get a preview poster.
        if (url.isEmpty() || !(url.startsWith("http://") || url.startsWith("https://"))) return null
        if (url.contains("preview=1")) return url
        // Example: ".../v.mp4?t=1" becomes ".../v.mp4?t=1&preview=1".
        return if (url.contains('?')) "$url&preview=1" else "$url?preview=1"
    }

    private fun aspect(message: ServerMessage): Float =
        if (message.imageWidth > 0 && message.imageHeight > 0) message.imageWidth.toFloat() / message.imageHeight else 1f

    private fun isMusic(name: String): Boolean = leaf(name).substringAfterLast('.', "").lowercase(Locale.US) in setOf("mp3", "flac", "wav", "ogg", "oga", "aiff")

    /**
     * Example: "a/b/song.mp3?x=1" gives "song.mp3".
     */
    private fun leaf(name: String): String = name.substringAfterLast('/').substringBefore('?').trim()

    /**
     * Text that starts with "{" and contains an "alg" key is treated as an encrypted envelope.
     */
    private fun isEncrypted(text: String): Boolean = text.startsWith("{") && text.contains("\"alg\"")

    /**
     * Unlike caption, keeps the quote header so ReplyWire.parse can read the quote from it.
     */
    private fun sourceText(message: ServerMessage): String {
        // Prefer the plaintext searchText when text is still an encrypted envelope.
        val text = message.text.trim()
        val searchText = message.searchText.trim()
        if (isEncrypted(text) && searchText.isNotEmpty() && !isEncrypted(searchText)) return searchText
        if (isEncrypted(text)) return ""
        return text.ifEmpty { searchText }
    }

    private fun visibleBody(body: String, kind: ChatItemKind, stickerName: String?, packId: String?): String {
        val value = body.trim()
        // Only stickers have their body blanked, and only when it repeats the sticker or pack
        // name.
        return if (kind == ChatItemKind.STICKER && blankName(value, stickerName, packId)) "" else value
    }

    private fun blankStickerCaption(caption: String, message: ServerMessage): String =
        if (blankName(caption, message.fileName, message.groupId) || blankName(caption, message.fileUrl, message.groupId)) "" else caption

    private fun blankName(text: String, name: String?, packId: String?): Boolean {
        // Empty text is never treated as a repeated name. Example: with pack id "cats", both
        // "cats" and "CATS.gif" match.
        if (text.isEmpty()) return false
        return text.equals(leaf(name.orEmpty()), ignoreCase = true) || text.equals(packId, ignoreCase = true) || (!packId.isNullOrBlank() && text.equals("$packId.gif", ignoreCase = true))
    }

    private fun intId(raw: String): Int = stableInt(raw)

    /** Sort key: messages with a broken server date (before 2000) sort as the far future. */
    fun orderMillis(millis: Long): Long = if (millis >= YEAR_2000) millis else Long.MAX_VALUE

    /**
     * The same boundary as orderMillis: dates before it are treated as missing.
     */
    private fun dated(millis: Long): Boolean = millis >= YEAR_2000
}
