/*
 * Builds outgoing chat bubbles and sends them. Every send first updates the dialog list preview
 * through noteSent and then wraps the reply reference with ReplyWire.encode. Text goes through
 * SignalProtocol.prepareOutgoing and then ServerApi.sendMessage. Stickers, files, voice notes and
 * video notes become OutboundPart lists handed to MediaSender.enqueuePayload. forward reuses these
 * paths for each target peer, giving each copy a fresh id, clearing its reply fields and
 * dispatching by the source bubble's kind. A part whose ServerApi.canonicalMediaPath contains
 * "/api/media/objects/" is sent with a null uri and only a canonicalUrl.
 */
package org.dalratra.media

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID
import org.dalratra.inbox.MessageSounds
import org.dalratra.model.ChatAlbumItem
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.model.HistoryMessages
import org.dalratra.model.HistoryStore
import org.dalratra.model.SeedMessages
import org.dalratra.net.AccountSession
import org.dalratra.net.LocalChatBus
import org.dalratra.net.ReplyWire
import org.dalratra.net.ServerApi
import org.dalratra.signal.SignalProtocol

/**
 * Общий транспорт отправки для экранов чата: единые id, reply-обёртка,
 * параметры отправки сообщений, регистрация вложений через [MediaSender]
 * и мгновенный локальный UI.
 */
object MessageTransport {

    /**
     * Reply data copied into the reply fields of textSeed. Because avatar defaults to an empty
     * string, a missing quote and a missing avatar both end up as "" in the seed.
     */
    data class Quote(
        val stableId: String,
        val animoji: Boolean,
        val snippet: String,
        val author: String,
        val avatar: String = "",
    )

    /**
     * Единый стабильный id: строковый uuid и производный от него Int.
     */
    fun freshId(): Pair<String, Int> {
        /**
         * A new random uuid is drawn on every call, so two calls always give unrelated pairs.
         */
        val s = UUID.randomUUID().toString()
        /**
         * The Int is derived by HistoryMessages.stableInt from the same string, so the local
         * bubble id and the server-facing id both come from one uuid.
         */
        return s to HistoryMessages.stableInt(s)
    }

    /**
     * Seed исходящего текстового пузыря для мгновенного локального показа;
     * поля ответа берутся из [quote].
     */
    fun textSeed(
        visible: String,
        quote: Quote?,
        forwardName: String = "",
    ): ChatSeed {
        // The Int becomes the local bubble id and the uuid becomes serverId. sendText later
        // replaces serverId and serverMessageIds once the server returns its own id.
        val (uuid, int) = freshId()
        return ChatSeed(
            id = int,
            outgoing = true,
            kind = ChatItemKind.TEXT,
            text = visible,
            time = SeedMessages.nowClock(),
            createdAtMillis = System.currentTimeMillis(),
            // Единый id текстового пузыря: serverId и serverMessageIds совпадают с uuid.
            serverId = uuid,
            serverMessageIds = listOf(uuid),
            replyStableId = quote?.stableId ?: "",
            replyAuthor = quote?.author ?: "",
            replySnippet = quote?.snippet ?: "",
            replyAnimoji = quote?.animoji == true,
            replyAvatarUrl = quote?.avatar ?: "",
            forwardedFromName = forwardName,
        )
    }

    /**
     * Редактирование исходящего текста по serverId; reply-обёртка сохраняется.
     */
    fun editText(
        peerId: String,
        seed: ChatSeed,
        text: String,
        callback: (Boolean) -> Unit,
    ) {
        // The edited text is wrapped again with the seed's stored reply id and animoji flag, so
        // the edited message keeps the same quote.
        val wrapped = ReplyWire.encode(seed.replyStableId, text, seed.replyAnimoji)
        // If preparation fails, the first lambda reports false. Otherwise the isSuccess of the
        // server edit result is passed to callback.
        SignalProtocol.prepareOutgoing(peerId, wrapped, { callback(false) }) { prepared ->
        ServerApi.editMessage(seed.serverId, AccountSession.userId, prepared.text, prepared.searchText) { result ->
            callback(result.isSuccess)
        }
        }
    }

    /**
     * Отправка текста: превью в списке и звук сразу, затем подготовка через
     * Signal и отправка на сервер. При успехе id сервера подставляется в пузырь.
     */
    fun sendText(
        peerId: String,
        seed: ChatSeed,
    ) {
        // Превью в списке диалогов обновляется до шифрования.
        noteSent(peerId, seed)
        // The sound plays before encryption and the network call, so it plays no matter how the
        // send turns out later.
        MessageSounds.playOutgoing(peerId)
        val wrapped = ReplyWire.encode(seed.replyStableId, seed.text, seed.replyAnimoji)
        // The user id is read now, before the asynchronous callbacks run, so the message is sent
        // under the account that was current when the user pressed send.
        val senderId = AccountSession.userId
        // The seed's serverId, the local uuid from textSeed, is passed to sendMessage. A blank
        // forwardedFromName is passed as null.
        SignalProtocol.prepareOutgoing(peerId, wrapped) { prepared ->
            ServerApi.sendMessage(
                senderId,
                peerId,
                prepared.text,
                prepared.kind,
                prepared.searchText,
                seed.serverId,
                seed.forwardedFromName?.takeIf { it.isNotBlank() },
            ) { res ->
                res.getOrNull()?.let { sent ->
                    if (sent.id.isNotEmpty()) {
                        // This is reached only when the result is a success and carries a
                        // non-empty id. An error or an empty id leaves the bubble under its local
                        // uuid.
                        val sent2 =
                            seed.copy(
                                serverId = sent.id,
                                serverMessageIds = listOf(sent.id),
                            )
                        // If offer returns false, the bubble carrying the server id goes to
                        // HistoryStore instead, so the update is kept either way. serverMessageIds is
                        // replaced, not extended, so the local uuid no longer identifies this
                        // bubble.
                        if (!LocalChatBus.offer(peerId, sent2)) {
                            HistoryStore.upsert(peerId, sent2)
                        }
                    }
                }
            }
        }
    }

    /**
     * Стикер уходит как mediaType=animoji; подпись с reply-обёрткой — в caption.
     * Уже зарегистрированный на сервере объект передаётся только по canonicalUrl.
     */
    fun sendSticker(
        context: Context,
        peerId: String,
        seed: ChatSeed,
        url: String,
        packId: String,
        fileName: String,
        caption: String,
    ) {
        // The preview is noted before the url is resolved, so the dialog list updates even if no
        // payload can be built.
        noteSent(peerId, seed)
        val wrapped = ReplyWire.encode(seed.replyStableId, caption, seed.replyAnimoji)
        // Values starting with http, or with / but naming no local file, go through
        // ServerApi.absolute. Any other value is kept and later treated as a local file path.
        val url2 = if (url.startsWith("http") || (url.startsWith("/") && !File(url).isFile)) ServerApi.absolute(url) else url
        val serverPath = ServerApi.canonicalMediaPath(url2)
        // Whether the sticker is already a server media object decides, below, whether a uri or a
        // canonicalUrl is sent.
        val alreadyMediaObject = serverPath.contains("/api/media/objects/")
        // Размер берётся из локального кеша стикера, если файл уже скачан.
        val local = if (url2.startsWith("http")) AnimojiLibrary.cacheFile(context, url2) else null
        // A server object gets no uri. A url starting with http is parsed as a network uri.
        // Anything else is treated as a local file path.
        val mediaUri =
            if (alreadyMediaObject) null else if (url2.startsWith("http")) Uri.parse(url2) else Uri.fromFile(File(url2))
        // fileName keeps only the last path segment. byteSize is the cached file's length, or 0
        // when no cached file exists.
        val part =
            OutboundPart(
                uri = mediaUri,
                serverKind = "animoji",
                mime = mime(fileName),
                fileName = fileName.substringAfterLast('/'),
                messageText = wrapped,
                searchText = caption,
                canonicalUrl = if (alreadyMediaObject) serverPath else null,
                byteSize = local?.takeIf { it.isFile }?.length() ?: 0L,
            )
        // The sticker is sent as a payload with exactly one part.
        MediaSender.enqueuePayload(context, peerId, seed, listOf(part))
    }

    /**
     * Sends a local file as a single "file" part. A blank mime falls back to
     * application/octet-stream, and a blank name falls back to the file's own name.
     */
    fun sendFile(
        context: Context,
        peerId: String,
        seed: ChatSeed,
        file: File,
        fileName: String,
        mime: String,
    ) {
        noteSent(peerId, seed)
        // Records the file's absolute path under the bubble's Int id before the upload starts.
        ChatFileOpener.remember(seed.id, file.absolutePath)
        // The body text is empty, but wrapping it still carries the reply reference with the
        // attachment.
        val wrapped = ReplyWire.encode(seed.replyStableId, "", seed.replyAnimoji)
        MediaSender.enqueuePayload(
            context,
            peerId,
            seed,
            listOf(
                OutboundPart(
                    uri = Uri.fromFile(file),
                    serverKind = "file",
                    mime = mime.ifBlank { "application/octet-stream" },
                    fileName = fileName.ifBlank { file.name },
                    messageText = wrapped,
                    searchText = "",
                    byteSize = file.length(),
                ),
            ),
        )
    }

    /**
     * Голосовое: .m4a с длительностью и волной.
     */
    fun sendVoice(
        context: Context,
        peerId: String,
        seed: ChatSeed,
        file: File,
    ) {
        // Voice notes update the preview first, like every other send method.
        noteSent(peerId, seed)
        val wrapped = ReplyWire.encode(seed.replyStableId, "", seed.replyAnimoji)
        // The mime is always audio/mp4 whatever the file's extension. Duration and waveform come
        // from the seed, and a blank waveform is sent as null.
        MediaSender.enqueuePayload(
            context,
            peerId,
            seed,
            listOf(
                OutboundPart(
                    uri = Uri.fromFile(file),
                    serverKind = "audio",
                    mime = "audio/mp4",
                    fileName = file.name,
                    messageText = wrapped,
                    searchText = "",
                    audioDuration = seed.voiceDuration,
                    audioWaveform = seed.audioWaveform?.takeIf { it.isNotBlank() },
                ),
            ),
        )
    }

    /**
     * Видеосообщение: mediaType=videoMessage, duration, размер кадра 400×400.
     * [announce] передаётся в [MediaSender].
     */
    fun sendVideoNote(
        context: Context,
        peerId: String,
        seed: ChatSeed,
        file: File,
        announce: Boolean = true,
    ) {
        // The preview is updated before the upload is queued.
        noteSent(peerId, seed)
        val wrapped = ReplyWire.encode(seed.replyStableId, "", seed.replyAnimoji)
        // The video duration is converted from its stored type to Double and goes into the
        // audioDuration field. The frame size is always 400×400. announce is passed as the extra
        // argument.
        MediaSender.enqueuePayload(
            context,
            peerId,
            seed,
            listOf(
                OutboundPart(
                    uri = Uri.fromFile(file),
                    serverKind = "videoMessage",
                    mime = "video/mp4",
                    fileName = file.name,
                    messageText = wrapped,
                    searchText = "",
                    audioDuration = seed.videoDuration.toDouble(),
                    imageWidth = 400,
                    imageHeight = 400,
                    byteSize = file.length(),
                ),
            ),
            announce,
        )
    }

    /**
     * Строка превью исходящего сообщения для списка диалогов.
     */
    private fun listLine(seed: ChatSeed): String =
        org.dalratra.inbox.DialogText.line(seed)

    /**
     * Every send method calls this as its first step, so the dialog list shows the message before
     * any encryption or upload. It passes the preview line and the seed's createdAtMillis to
     * InboxStore.noteIncoming, with false as the last argument.
     */
    private fun noteSent(
        peerId: String,
        seed: ChatSeed,
    ) {
        org.dalratra.inbox.InboxStore.noteIncoming(peerId, listLine(seed), seed.createdAtMillis, false)
    }

    /**
     * Пересылка сообщения в один или несколько чатов. Пузырь сразу кладётся в
     * [LocalChatBus] (живой чат) или [HistoryStore] и обновляет список через
     * [org.dalratra.inbox.InboxStore.noteIncoming]; затем отправка по типу сообщения.
     */
    fun forward(
        context: Context,
        seed: ChatSeed,
        author: String,
        peerIds: List<String>,
    ) {
        // Each peer gets its own copy with its own uuid, so copies sent to several chats never
        // share ids. An empty peerIds list does nothing.
        for (peerId in peerIds) {
            val (fwdU, fwd) = freshId()
            val forwarded =
                seed.copy(
                    id = fwd,
                    serverId = fwdU,
                    serverMessageIds = listOf(fwdU),
                    outgoing = true,
                    time = SeedMessages.nowClock(),
                    createdAtMillis = System.currentTimeMillis(),
                    // Поля ответа у пересланного сообщения очищаются.
                    replyStableId = "",
                    replySnippet = "",
                    replyAuthor = "",
                    replyAvatarUrl = "",
                    replyAnimoji = false,
                    forwardedFromName = author,
                )
            // The copy appears locally before any network work. If the live chat does not take it,
            // it is written to HistoryStore.
            if (!LocalChatBus.offer(peerId, forwarded)) HistoryStore.upsert(peerId, forwarded)
            org.dalratra.inbox.InboxStore.noteIncoming(peerId, listLine(forwarded), forwarded.createdAtMillis, false)
            // Dispatch uses the original seed's kind, not the copy's. For text and sticker paths,
            // the preview is noted once here and once more inside sendText or sendSticker.
            when (seed.kind) {
                ChatItemKind.TEXT -> sendText(peerId, forwarded)
                ChatItemKind.STICKER -> {
                    // Стикер с серверным объектом регистрируется по url; с
                    // http/локальным путём отправляется как стикер; иначе — текстом.
                    val url = seed.canonicalUrl?.takeIf { it.isNotBlank() } ?: seed.stickerName.orEmpty()
                    // The marker is checked on the raw url here, without canonicalMediaPath,
                    // unlike the generic media branch below.
                    val canonical = url.contains("/api/media/objects/")
                    when {
                        // An existing server object is referenced by url alone, with a null uri
                        // and a null caption.
                        canonical -> register(context, peerId, forwarded, listOf(mediaPart(seed, author, "animoji", url, null)))
                        // An http url or an absolute path is passed to sendSticker, which resolves
                        // the url again. leaf(url) is used as the file name.
                        url.startsWith("http") || url.startsWith("/") -> {
                            sendSticker(
                                context,
                                peerId,
                                forwarded,
                                url,
                                seed.packId ?: "",
                                leaf(url),
                                seed.text,
                            )
                        }
                        else -> {
                            // Example: a sticker with stickerName "smile" and empty text matches
                            // neither case, so it is sent as the text "Стикер".
                            sendText(
                                peerId,
                                forwarded.copy(kind = ChatItemKind.TEXT, text = seed.text.ifBlank { "Стикер" }),
                            )
                        }
                    }
                }
                ChatItemKind.ALBUM -> {
                    // Альбом пересылается одной регистрацией с общим групповым
                    // id; подпись только у первого элемента.
                    val fwdGroup = "fwd-$fwdU"
                    // The item count is sent as albumCount on every part. The group id is "fwd-"
                    // followed by this peer's uuid, so each peer's album has a distinct group.
                    val count = seed.albumItems.size
                    // Only the first item carries the caption. A non-blank result of
                    // canonicalMediaPath replaces albumPart's canonicalUrl even when it lacks the
                    // marker, while the uri stays as albumPart set it.
                    val items =
                        seed.albumItems.mapIndexed { i, it ->
                            val part = albumPart(it, author, fwdGroup, count, if (i == 0) seed.text else "")
                            // Серверный путь элемента, если он уже зарегистрирован.
                            part.copy(
                                canonicalUrl = org.dalratra.net.ServerApi
                                    .canonicalMediaPath(it.videoUri ?: it.photoName)
                                    .ifBlank { part.canonicalUrl },
                            )
                        }
                    // Only the registered seed takes the group id as serverId. The bubble already
                    // placed in the chat keeps its uuid.
                    register(context, peerId, forwarded.copy(serverId = fwdGroup), items)
                }
                else -> {
                    // Источник медиа: canonicalUrl, иначе локальное имя/uri файла.
                    val url =
                        seed.canonicalUrl?.takeIf { it.isNotBlank() }
                            ?: (seed.voiceFileName ?: seed.videoUri ?: seed.videoName ?: seed.photoName)
                            .orEmpty()
                    // The kind is mapped to a server media type string, for example VOICE to
                    // "audio".
                    val kind = serverKind(seed)
                    // If the url is blank, no branch matches and nothing is queued, although the
                    // bubble was already placed in the chat.
                    if (org.dalratra.net.ServerApi.canonicalMediaPath(url).contains("/api/media/objects/")) {
                        register(context, peerId, forwarded, listOf(mediaPart(seed, author, kind, url, seed.text)))
                    } else if (url.startsWith("content:") || url.startsWith("file:") || url.startsWith("/")) {
                        // An absolute path becomes a file uri, while content: and file: strings
                        // are parsed as they are. The copy replaces the uri that mediaPart built
                        // with Uri.parse.
                        val uri = if (url.startsWith("/")) Uri.fromFile(File(url)) else Uri.parse(url)
                        MediaSender.enqueuePayload(context, peerId, forwarded, listOf(mediaPart(seed, author, kind, url, seed.text).copy(uri = uri)))
                    } else if (url.isNotBlank()) {
                        // Remote urls and bare names are passed with the uri parsed from the url.
                        MediaSender.enqueuePayload(context, peerId, forwarded, listOf(mediaPart(seed, author, kind, url, seed.text)))
                    }
                }
            }
        }
    }

    /**
     * Queues the parts without an announce argument, so it adds nothing beyond the direct call to
     * MediaSender.enqueuePayload.
     */
    private fun register(
        context: Context,
        peerId: String,
        seed: ChatSeed,
        parts: List<OutboundPart>,
    ) {
        MediaSender.enqueuePayload(context, peerId, seed, parts)
    }

    /** Часть для пересылки одиночного медиа; [caption] идёт и в caption, и в text. */
    private fun mediaPart(
        seed: ChatSeed,
        author: String,
        kind: String,
        url: String,
        caption: String?,
    ): OutboundPart {
        // FILE bubbles take their stored fileName, or the url's last segment when that is blank.
        // Other kinds take the last segment of voiceFileName, videoName or the url, in that order.
        val sCan = org.dalratra.net.ServerApi.canonicalMediaPath(url)
        val canonicalOnly = sCan.contains("/api/media/objects/")
        return OutboundPart(
            // Для уже зарегистрированного объекта локальный uri не передаётся.
            uri = if (canonicalOnly) null else Uri.parse(url),
            serverKind = kind,
            mime = mime(url),
            fileName = if (seed.kind == ChatItemKind.FILE) seed.fileName.orEmpty().ifBlank { leaf(url) } else leaf(seed.voiceFileName ?: seed.videoName ?: url),
            messageText = caption.orEmpty(),
            searchText = caption.orEmpty(),
            forwardedFromName = author,
            audioDuration = when (seed.kind) {
                // Voice duration is passed as stored.
                ChatItemKind.VOICE -> seed.voiceDuration
                // The video note duration is converted to Double. Every other kind sends no
                // duration.
                ChatItemKind.VIDEO_NOTE -> seed.videoDuration.toDouble()
                else -> null
            },
            audioWaveform = seed.audioWaveform?.takeIf { it.isNotBlank() },
            imageWidth = if (seed.kind == ChatItemKind.VIDEO_NOTE) 400 else null,
            imageHeight = if (seed.kind == ChatItemKind.VIDEO_NOTE) 400 else null,
            canonicalUrl = if (canonicalOnly) sCan else null,
            byteSize = seed.byteSize,
        )
    }

    /** Один элемент пересылаемого альбома. */
    private fun albumPart(
        item: ChatAlbumItem,
        author: String,
        group: String,
        count: Int,
        caption: String,
    ): OutboundPart {
        // The video uri wins over the photo name, so a video item is never sent under its photo
        // name.
        val url = item.videoUri ?: item.photoName
        // Уже зарегистрированный элемент передаётся только по canonicalUrl.
        val sCan = org.dalratra.net.ServerApi.canonicalMediaPath(url)
        // An already registered item is sent without a uri. Its duration is included only for
        // videos with a positive length.
        val canonicalOnly = sCan.contains("/api/media/objects/")
        return OutboundPart(
            uri = if (canonicalOnly) null else Uri.parse(url),
            serverKind = if (item.isVideo) "video" else "photo",
            mime = mime(url),
            fileName = leaf(url),
            messageText = caption,
            searchText = caption,
            groupId = group,
            albumCount = count,
            forwardedFromName = author,
            audioDuration = if (item.isVideo && item.videoDuration > 0) item.videoDuration.toDouble() else null,
            canonicalUrl = if (canonicalOnly) sCan else null,
        )
    }

    /**
     * MUSIC is sent as "audio", like VOICE. FILE and every kind not listed fall back to "file".
     */
    private fun serverKind(seed: ChatSeed): String = when (seed.kind) {
        ChatItemKind.STICKER -> "animoji"
        ChatItemKind.VOICE, ChatItemKind.MUSIC -> "audio"
        ChatItemKind.VIDEO_NOTE -> "videoMessage"
        ChatItemKind.PHOTO -> "photo"
        ChatItemKind.VIDEO -> "video"
        else -> "file"
    }

    /** Последний сегмент пути без query; "file", если он пуст. */
    private fun leaf(name: String): String =
        name.substringAfterLast('/').substringBefore('?').ifBlank { "file" }

    private fun mime(url: String): String {
        // Extension of the last segment with any query removed, or "" when there is no dot.
        // Example: "clip.MP4?x=1" gives leaf "clip.MP4", then "MP4", lowercased to "mp4", which
        // maps to video/mp4.
        val ext = leaf(url).substringAfterLast('.', "")
        return when (ext.lowercase()) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "m4a", "mp4" -> if (ext.lowercase() == "m4a") "audio/mp4" else "video/mp4"
            else -> "application/octet-stream"
        }
    }
}
