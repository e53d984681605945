/*
 * Keeps the owner's cloud chat rooms in memory and mirrors them to SharedPreferences as a single
 * JSON string. It merges three sources into that state: the server room list (refresh/absorb),
 * per-room history pages (refreshRoom/applyHistory) and live WebSocket events (onSocketEvent).
 * Server calls go through withTicket, which reuses the cached owner ticket or requests a new one.
 * When the server reports "Сессия истекла", the ticket is cleared, and history and uploads retry
 * once. Outgoing texts and files appear at once as "local:" messages. A matching server message
 * replaces them (confirms), or they are dropped when the send fails. restore must run before rooms
 * are read, and hooks must run before the socket is used.
 */
package org.dalratra.inbox

import android.content.Context
import android.graphics.BitmapFactory
import android.os.SystemClock
import java.io.File
import java.io.InputStream
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.dalratra.call.CallEngine
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.model.HistoryMessages
import org.dalratra.net.AccountSession
import org.dalratra.net.CloudChatSocket
import org.dalratra.net.CloudHistory
import org.dalratra.net.CloudMessage
import org.dalratra.net.CloudRoomLink
import org.dalratra.net.ServerApi
import org.dalratra.util.AndroidUtilities

/**
 * Облачные чаты владельца. Комнаты и история запрашиваются через [ServerApi],
 * новые сообщения приходят через WebSocket.
 */
object CloudChatStore {
    /** Префикс id облачного диалога (см. [roomId]). */
    const val PREFIX = "cloud:"
    /**
     * SharedPreferences file name. The whole store is kept under the single key "store" by persist
     * and read back by restore.
     */
    private const val FILE = "dalratra.cloud"

    /**
     * Immutable snapshot of one room. Every update builds a new instance with copy and writes it
     * back into rooms at the same index.
     */
    data class Room(
        val id: String,
        val url: String,
        val title: String,
        val lastMessage: String = "",
        val lastMessageAt: String = "",
        val createdAt: String = "",
        val unread: Int = 0,
        val messages: List<CloudMessage> = emptyList(),
    )

    /**
     * Copy-on-write, so a listener can add or remove itself during notifyListeners without
     * breaking the iteration. addIfAbsent ignores a second registration of the same lambda
     * instance.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * Stored order follows the server list after absorb, and create puts new rooms at the front.
     * dialogs() sorts by sortAt on its own, so what the user sees does not depend on this order.
     */
    private val rooms = mutableListOf<Room>()
    /**
     * Set at the start of restore, even when nothing is read, so preferences are parsed at most
     * once. Logout also sets it, so a later restore cannot reload the cleared data.
     */
    private var loaded = false
    /**
     * Prevents overlapping list requests. It is reset both in the list callback and in the
     * ticket-failure path of refresh.
     */
    private var refreshing = false
    /**
     * Makes hooks register the logout handler and the socket callbacks only once.
     */
    private var hooksReady = false
    /**
     * Bumped by create and delete. refresh captures the value and discards a response if it has
     * changed. Example: refresh captures 3 and create bumps it to 4, so the list that arrives
     * tagged 3 is ignored and cannot drop the new room.
     */
    private var listGeneration = 0
    /** Кэш ticket'а владельца. Пустой — ещё не получен/сброшен. */
    private var ownerTicket = ""
    /** Учётная запись, к которой относятся сохранённые [rooms] и ticket. */
    private var boundUserId = ""
    /** Id комнат, запрос истории которых уже завершился (успешно или с ошибкой). */
    private val historyReady = HashSet<String>()
    /** Время последнего запроса истории комнаты — для ограничения частоты в [refreshRoom]. */
    private val historyAt = HashMap<String, Long>()
    /** Локальные id, уже отправленные через socket. */
    private val queued = HashSet<String>()
    /** Id облачных вложений, которые сейчас скачиваются. */
    private val fetchingFiles = HashSet<String>()
    /** Id вложений, скачать которые не удалось — не повторять до следующего [refreshRoom]. */
    private val failedFiles = HashSet<String>()
    /**
     * Width/height ratios keyed by absolute file path, so aspectOf decodes each image header only
     * once.
     */
    private val aspects = HashMap<String, Float>()
    /**
     * Lowercase extensions, matched by isImageName after it lowercases with Locale.ROOT.
     */
    private val IMAGE_EXT = setOf("jpg", "jpeg", "png", "gif", "webp", "heic", "heif")

    /** Облачный ли это диалог. `cloud:create` — заглушка-строка, НЕ комната. */
    fun isCloud(id: String): Boolean = id.startsWith(PREFIX) && id != "cloud:create"

    /** Id комнаты из dialog-id, или null если диалог не облачный. */
    fun roomId(conversationId: String): String? =
        if (!isCloud(conversationId)) null else conversationId.removePrefix(PREFIX).ifBlank { null }

    /** dialog-id из id комнаты. */
    fun conversationId(roomId: String): String = PREFIX + roomId

    /**
     * Отправляет сигнализацию звонка (offer/answer/candidate/end) через
     * WebSocket облачной комнаты.
     */
    fun sendSignaling(conversationId: String, event: JSONObject) {
        // roomId yields null for non-cloud ids, for "cloud:create" and for a bare "cloud:" prefix,
        // so those signals are silently dropped.
        val id = roomId(conversationId) ?: return
        val type = event.optString("type")
        // Only these four signaling types are forwarded; any other type is ignored.
        if (type != "offer" && type != "answer" && type != "candidate" && type != "end") return
        // Accepts either key spelling, but the wire form always uses "callId".
        val callId = event.optString("callId").ifBlank { event.optString("call_id") }
        if (callId.isEmpty()) return

        // The original signaling type moves into "event" inside a "call" envelope. deliverCall
        // parses the same shape on the way in.
        val wire = JSONObject().put("type", "call").put("roomId", id)
            .put("callId", callId).put("event", type)
        // copyText skips absent, JSON-null and empty values, so the wire never carries empty
        // strings.
        copyText(event, wire, "sdp")
        copyText(event, wire, "candidate")
        copyText(event, wire, "sdpMid")
        // sdpMLineIndex can legitimately be 0, so presence is checked with has/isNull instead of
        // by value.
        if (event.has("sdpMLineIndex") && !event.isNull("sdpMLineIndex")) {
            wire.put("sdpMLineIndex", event.optInt("sdpMLineIndex"))
        }
        // Socket callbacks are wired before sending. connectSocket then connects once a ticket is
        // available.
        hooks()
        CloudChatSocket.send(wire)
        connectSocket()
    }

    /**
     * Removal matches by reference, so the caller must pass the same lambda instance it added.
     */
    fun addListener(listener: () -> Unit) { listeners.addIfAbsent(listener) }
    fun removeListener(listener: () -> Unit) { listeners.remove(listener) }

    /**
     * restore runs first so the persisted boundUserId is known before it is compared with the
     * current account. Without a logged-in user, the socket is closed and nothing is fetched.
     */
    fun start() {
        hooks()
        restore()
        val userId = AccountSession.userId
        if (userId.isEmpty()) {
            CloudChatSocket.disconnect()
            return
        }
        // Сохранённые комнаты и ticket относятся только к той учётной записи,
        // для которой выпущен ticket.
        if (boundUserId.isNotEmpty() && boundUserId != userId) {
            // Data from another account is discarded, and the new user id is persisted
            // immediately, before any fetch.
            rooms.clear(); ownerTicket = ""; historyReady.clear()
            boundUserId = userId; persist(); notifyListeners()
        } else if (boundUserId.isEmpty()) boundUserId = userId
        // Both calls go through withTicket, so each may request a ticket if none is cached yet.
        refresh()
        connectSocket()
    }

    /**
     * A cached ticket only needs the socket revived. Without one, a full start fetches a ticket,
     * the room list and a connection.
     */
    fun onForeground() {
        if (AccountSession.userId.isEmpty()) return
        restore()
        if (ownerTicket.isEmpty()) start() else CloudChatSocket.revive()
    }

    /**
     * restore first, so callers that run before start still see persisted rooms.
     */
    fun room(id: String): Room? { restore(); return rooms.firstOrNull { it.id == id } }

    /**
     * True once a history request for the room has finished (with either outcome) or any message
     * has been absorbed. This lets the UI tell "still loading" from "empty".
     */
    fun historyReady(roomId: String): Boolean = roomId in historyReady

    /**
     * openRoomId becomes null for a null or non-cloud id. applyHistory and absorbMessage keep the
     * open room's unread count at 0, and markRead clears the badge it already has.
     */
    fun setOpen(conversationId: String?) {
        openRoomId = roomId(conversationId.orEmpty())
        conversationId?.let { markRead(it) }
    }

    /** Преобразует облачные сообщения комнаты в [ChatSeed] для отрисовки, от новых к старым. */
    fun seeds(room: Room): List<ChatSeed> = room.messages.asReversed().map { message ->
        val rawAt = DialogText.millis(message.createdAt)
        // Both "file" and "photo" count as attachments. One is drawn as a picture only when
        // isImage holds and a cached copy exists; otherwise it shows as FILE until a prefetch
        // finishes and listeners re-render.
        val attachment = message.kind == "file" || message.kind == "photo"
        val showImage = attachment && isImage(message)
        // Server messages may omit fileId, so the message id is used instead. Local uploads set
        // fileId equal to their local id.
        val fileId = message.fileId.ifBlank { message.id }
        val cached = if (showImage) cachedImage(fileId, message.text) else null
        // "local:" ids do not exist on the server and are never downloaded. Their preview was
        // already written by rememberFile at send time.
        if (showImage && cached == null && !fileId.startsWith("local:")) {
            prefetchImage(fileId, message.text)
        }
        // Stable integer derived from the id, or from createdAt when the id is blank.
        val fallbackId = message.id.ifBlank { message.createdAt }.let(HistoryMessages::stableInt)
        ChatSeed(
            id = fallbackId,
            outgoing = message.sender == "owner",
            kind = when {
                // A cached image wins; any other attachment becomes FILE; everything else is TEXT.
                cached != null -> ChatItemKind.PHOTO
                attachment -> ChatItemKind.FILE
                else -> ChatItemKind.TEXT
            },
            text = if (attachment) "" else message.text,
            time = HistoryMessages.clock(rawAt),
            createdAtMillis = rawAt.takeIf { it > 0 } ?: System.currentTimeMillis(),
            photoName = cached?.absolutePath,
            photoAspect = cached?.let(::aspectOf) ?: 1f,
            serverId = message.id,
            serverMessageIds = listOf(message.id).filter { it.isNotBlank() },
            fileName = if (attachment && cached == null) message.text.ifBlank { "Файл" } else "",
        )
    }

    fun refreshRoom(roomId: String, force: Boolean = false) {
        if (roomId.isEmpty()) return
        // Каждый вызов снимает отметку о неудачной загрузке с файлов комнаты,
        // чтобы их можно было скачать снова.
        room(roomId)?.messages?.forEach { message ->
            failedFiles.remove(message.fileId.ifBlank { message.id })
        }
        // elapsedRealtime is monotonic, so the throttle is unaffected by wall-clock changes.
        val now = SystemClock.elapsedRealtime()
        val last = historyAt[roomId] ?: 0L
        // Non-forced calls within 800 ms of the last request for the same room are dropped.
        // Example: last request at 10000, a call at 10500 gives 500 < 800 and is skipped, while a
        // call at 10900 proceeds. Forced calls always pass and reset the timestamp.
        if (!force && now - last < 800L) return
        historyAt[roomId] = now
        // retried = true still allows one ticket renewal inside fetchHistory.
        withTicket({ ticket ->
            fetchHistory(ticket, roomId, retried = true)
        }, {
            // A ticket failure still marks history as ready, so the UI stops waiting for it.
            historyReady.add(roomId)
            notifyListeners()
        })
    }

    fun sendText(roomId: String, text: String) {
        val body = text.trim()
        // The message is trimmed first; a blank message or an empty room id is ignored.
        if (roomId.isEmpty() || body.isEmpty()) return
        hooks()
        // A local placeholder stamped with the current time, shown immediately. It is later
        // replaced by the server copy that confirms matches, within a 15-second window.
        val msg = CloudMessage(
            id = "local:${UUID.randomUUID()}",
            roomId = roomId,
            sender = "owner",
            name = "",
            text = body,
            kind = "text",
            fileId = "",
            createdAt = Instant.now().toString(),
        )
        // Marked as sent before sending, so retryLocal, which runs after each history load, does
        // not send it again.
        queued.add(msg.id)
        // A null title leaves the room title unchanged. If the room is unknown, absorbMessage
        // returns without showing anything.
        absorbMessage(msg, title = null)
        connectSocket()
        // Texts travel only over the socket, as a "message" payload; no HTTP upload is involved.
        CloudChatSocket.send(wireText(roomId, body))
        MessageSounds.playOutgoing(conversationId(roomId))
        // 900 ms later a forced history refresh fetches the server copy, so merge can retire the
        // local entry.
        AndroidUtilities.runOnUiThread({ refreshRoom(roomId, force = true) }, 900)
    }

    /**
     * The byte array serves both as the upload source (a fresh stream per open call) and as the
     * preview cache.
     */
    fun upload(roomId: String, name: String, bytes: ByteArray, onDone: (Boolean) -> Unit = {}) =
        sendFile(roomId, cleanUploadName(name), bytes.size.toLong(), { bytes.inputStream() }, bytes, onDone)

    /**
     * The file is read on a worker thread; sendFile then moves the bookkeeping to the UI thread.
     */
    fun upload(roomId: String, name: String, file: File, onDone: (Boolean) -> Unit = {}) {
        val clean = cleanUploadName(name)
        Thread({
            // Небольшие изображения читаются целиком, чтобы сразу положить их
            // в кэш превью; сама отправка читает файл потоком.
            val cachedBytes = if (isImageName(clean) && file.length() in 33..(12L * 1024 * 1024)) {
                // A read failure yields null, and the upload goes ahead without a cached preview.
                runCatching { file.readBytes() }.getOrNull()
            } else null
            sendFile(
                roomId,
                clean,
                file.length(),
                { file.inputStream() },
                cachedBytes,
                onDone,
            )
        }).start()
    }

    /** Общий путь отправки: данные читаются через [open], размер передаётся отдельно. */
    private fun sendFile(
        roomId: String,
        name: String,
        length: Long,
        open: () -> InputStream,
        cacheBytes: ByteArray?,
        onDone: (Boolean) -> Unit,
    ) = AndroidUtilities.runOnUiThread({
        // Checked inside the UI-thread block, so onDone(false) is also delivered on the UI thread.
        if (roomId.isEmpty() || name.isEmpty() || length <= 0L) { onDone(false); return@runOnUiThread }
        hooks()
        val image = isImageName(name)
        // The same local id serves as message id and fileId, so cachedImage finds the preview that
        // rememberFile wrote under it.
        val id = "local:${UUID.randomUUID()}"
        val msg = CloudMessage(
            id = id,
            roomId = roomId,
            sender = "owner",
            name = "",
            text = name,
            kind = if (image) "photo" else "file",
            fileId = id,
            createdAt = Instant.now().toString(),
        )
        // The preview is written before the message is inserted, so the first render already draws
        // it as a picture.
        if (cacheBytes != null && image) rememberFile(id, name, cacheBytes)
        absorbMessage(msg, title = null)
        MessageSounds.playOutgoing(conversationId(roomId))
        // If no ticket can be obtained, the placeholder and its preview are removed.
        withTicket({ ticket ->
            postFile(ticket, roomId, name, length, open, cacheBytes, id, retried = true, onDone = onDone)
        }, {
            dropLocal(roomId, id)
            onDone(false)
        })
    })

    private fun postFile(
        ticket: String,
        roomId: String,
        name: String,
        length: Long,
        open: () -> InputStream,
        cacheBytes: ByteArray?,
        localId: String,
        retried: Boolean,
        onDone: (Boolean) -> Unit,
    ) {
        // open is a factory, so a retry after ticket renewal reads a fresh stream instead of a
        // consumed one.
        ServerApi.uploadCloudFile(ticket, roomId, name, length, open) { result ->
            result.onSuccess { message ->
                // Загруженное изображение кладём в кэш под серверным id,
                // чтобы не скачивать его заново.
                val storedId = message.fileId.ifBlank { message.id }
                val storedName = message.text.ifBlank { name }
                // Caches only when bytes were read up front and the server item is a photo or has
                // an image name.
                if (cacheBytes != null && storedId.isNotEmpty()
                    && (message.kind == "photo" || isImageName(storedName))
                ) {
                    rememberFile(storedId, storedName, cacheBytes)
                }
                // A server message with an id is inserted directly; otherwise a forced refresh
                // fetches it. The placeholder is dropped only afterwards, so the file never
                // vanishes from the list in between.
                if (message.id.isNotEmpty()) absorbMessage(message, title = null)
                else refreshRoom(roomId, force = true)
                dropLocal(roomId, localId)
                onDone(true)
            }.onFailure { err ->
                if (retried && err.message == "Сессия истекла") {
                    ownerTicket = ""; persist()
                    withTicket({ fresh ->
                        postFile(fresh, roomId, name, length, open, cacheBytes, localId, false, onDone)
                    }, {
                        dropLocal(roomId, localId); onDone(false)
                    })
                } else {
                    // Any other failure removes the placeholder and re-reads the history.
                    dropLocal(roomId, localId)
                    refreshRoom(roomId, force = true) // журнал сервера решает — удалять или оставить
                    onDone(false)
                }
            }
        }
    }

    /**
     * Newest first by sortAt; rooms with neither date parseable get 0 and sort last.
     */
    fun dialogs(): List<Dialog> {
        restore()
        return rooms.sortedByDescending { sortAt(it) }.map { it.toDialog() }
    }

    fun link(conversationId: String): String {
        // Empty string for non-cloud ids and unknown rooms.
        val id = roomId(conversationId) ?: return ""
        restore()
        return rooms.firstOrNull { it.id == id }?.url.orEmpty()
    }

    fun markRead(conversationId: String) {
        // Works on in-memory rooms without restore.
        val id = roomId(conversationId) ?: return
        val index = rooms.indexOfFirst { it.id == id }
        // Nothing is written or announced when the room is unknown or already read.
        if (index < 0 || rooms[index].unread == 0) return
        rooms[index] = rooms[index].copy(unread = 0)
        persist()
        notifyListeners()
    }

    fun create(callback: (Result<Room>) -> Unit) {
        restore()
        // Bumped before the request, so any list response already in flight is discarded by
        // refresh.
        listGeneration++
        withTicket({ ticket ->
            ServerApi.createCloudRoom(ticket) { result ->
                result.onSuccess { callback(Result.success(remember(it, front = true))) }
                result.onFailure {
                    // The cached ticket is cleared but not persisted, and there is no retry; the
                    // caller receives the failure.
                    if (it.message == "Сессия истекла") ownerTicket = ""
                    callback(Result.failure(it))
                }
            }
        }) { err -> callback(Result.failure(err)) }
    }

    fun delete(roomId: String, callback: (Result<Unit>) -> Unit) {
        restore()
        listGeneration++
        withTicket({ ticket ->
            ServerApi.deleteCloudRoom(ticket, roomId) { result ->
                result.onSuccess {
                    // The room is removed locally only after the server confirms deletion.
                    rooms.removeAll { it.id == roomId }
                    persist()
                    notifyListeners()
                    callback(Result.success(Unit))
                }
                result.onFailure {
                    if (it.message == "Сессия истекла") ownerTicket = ""
                    callback(Result.failure(it))
                }
            }
        }) { err -> callback(Result.failure(err)) }
    }

    /**
     * A call made while a list request is pending is ignored, not queued.
     */
    private fun refresh() {
        if (refreshing) return
        refreshing = true
        val generation = listGeneration
        withTicket({ ticket ->
            ServerApi.listCloudRooms(ticket) { result ->
                refreshing = false
                // refreshing is cleared before the generation check, so a discarded response still
                // frees the next refresh.
                if (generation != listGeneration) return@listCloudRooms
                // absorb replaces the room list with the server's.
                result.onSuccess(::absorb)
                result.onFailure {
                    if (it.message == "Сессия истекла") { ownerTicket = ""; persist() }
                }
            }
        }) { refreshing = false }
    }

    private fun withTicket(onReady: (String) -> Unit, onError: (Throwable) -> Unit) {
        // With a cached ticket, onReady runs synchronously on the caller's thread; return exits
        // withTicket.
        ownerTicket.takeIf { it.isNotEmpty() }?.let { onReady(it); return }
        ServerApi.cloudOwnerTicket { result ->
            result.onSuccess {
                // The ticket is bound to the account current at that moment and saved before
                // onReady runs.
                ownerTicket = it; boundUserId = AccountSession.userId; persist(); onReady(it)
            }
            result.onFailure(onError)
        }
    }

    /**
     * Merges a server link into rooms. Blank link fields keep the stored values. A new room gets
     * the default title and, when createdAt is blank, the current time for both dates. front
     * controls insertion at the head.
     */
    private fun remember(link: CloudRoomLink, front: Boolean): Room {
        val now = Instant.now().toString()
        val index = rooms.indexOfFirst { it.id == link.id }
        val updated = if (index >= 0) {
            rooms[index].copy(
                url = link.url.ifBlank { rooms[index].url },
                title = link.title.ifBlank { rooms[index].title },
                createdAt = link.createdAt.ifBlank { rooms[index].createdAt },
            )
        } else {
            Room(link.id, link.url, link.title.ifBlank { "Облачный чат" },
                lastMessageAt = link.createdAt.ifBlank { now },
                createdAt = link.createdAt.ifBlank { now })
        }
        if (index >= 0) rooms[index] = updated
        else if (front) rooms.add(0, updated)
        else rooms.add(updated)
        persist()
        notifyListeners()
        return updated
    }

    /**
     * The server list decides which rooms exist and in what order; rooms it omits are dropped
     * along with their messages. Local fields (preview, unread, messages) carry over by id.
     * Example: stored [A, B] and listed [B, C] give [B with its old messages, C empty].
     */
    private fun absorb(listed: List<CloudRoomLink>) {
        val byId = rooms.associateBy { it.id }
        rooms.clear()
        listed.mapTo(rooms) { item ->
            val old = byId[item.id]
            val created = item.createdAt.ifBlank { old?.createdAt.orEmpty() }
            Room(item.id, item.url.ifBlank { old?.url.orEmpty() }, item.title.ifBlank { old?.title ?: "Облачный чат" },
                lastMessage = old?.lastMessage.orEmpty(),
                lastMessageAt = old?.lastMessageAt?.ifBlank { created } ?: created,
                createdAt = created,
                unread = old?.unread ?: 0,
                messages = old?.messages ?: emptyList())
        }
        persist()
        notifyListeners()
    }

    /**
     * Projects a room into the shared dialog list. It has fixed initials, a preview prefixed with
     * "облако", and a time taken from lastMessageAt or else createdAt.
     */
    private fun Room.toDialog() = Dialog(
        id = conversationId(id),
        name = title.ifBlank { "Облачный чат" },
        initials = "Об",
        avatarUrl = "",
        preview = if (lastMessage.isBlank()) "облако · ожидание гостя" else "облако · $lastMessage",
        time = DialogText.time(lastMessageAt.ifBlank { createdAt }), sortAt = sortAt(this),
        premium = false, color = DialogText.color(id), unread = unread,
        cloud = true,
    )

    /**
     * Falls back from lastMessageAt to createdAt to 0 when neither parses to a positive value.
     */
    internal fun sortAt(room: Room): Long =
        DialogText.millis(room.lastMessageAt).takeIf { it > 0 }
            ?: DialogText.millis(room.createdAt).takeIf { it > 0 }
            ?: 0

    // --- WebSocket ----------------------------------------------------------

    private fun hooks() {
        // Idempotent; every socket-using entry point calls it first.
        if (hooksReady) return
        hooksReady = true
        // On logout the socket closes and all account state is wiped. loaded = true keeps a later
        // restore from reading the old data back, and persist writes the empty state.
        AccountSession.onLogout {
            CloudChatSocket.disconnect()
            rooms.clear(); ownerTicket = ""; boundUserId = ""; openRoomId = null
            historyReady.clear(); queued.clear(); loaded = true
            persist(); notifyListeners()
        }
        // Socket callbacks are routed into this object's handlers.
        CloudChatSocket.onReady = { onSocketReady() }
        CloudChatSocket.onRejected = { onSocketRejected() }
        CloudChatSocket.onEvent = { onSocketEvent(it) }
    }

    /**
     * Id of the room currently on screen, or null.
     */
    private var openRoomId: String? = null
    /**
     * Consecutive ticket rejections; reset to 0 once the socket reports ready.
     */
    private var rejectedCount = 0
    /**
     * True while a ticket renewal is pending; further rejections are ignored until it ends.
     */
    private var reminting = false

    private fun connectSocket() {
        // Ticket errors are ignored here; no connection is attempted without a ticket.
        withTicket({ ticket ->
            CloudChatSocket.connect(ticket, AccountSession.user?.avatarUrl.orEmpty())
        }, {})
    }

    private fun onSocketReady() {
        // Successful connection resets the backoff.
        rejectedCount = 0; reminting = false
        // После подключения перезапрашиваем историю всех комнат.
        rooms.map { it.id }.forEach { refreshRoom(it, force = true) }
    }

    // Сокет отклонил ticket — выпускаем новый, с нарастающей задержкой
    // при повторных отказах.
    private fun onSocketRejected() {
        // Only one renewal runs at a time.
        if (reminting) return
        reminting = true
        rejectedCount++
        ownerTicket = ""; persist()
        // The first rejection retries at once; later ones wait 1000 shl min(n, 5) ms, capped at
        // 30000. Examples: n = 2 gives 4000, n = 3 gives 8000, n = 4 gives 16000, and n ≥ 5 gives
        // 32000, capped to 30000.
        val delay = if (rejectedCount <= 1) 0L
        else minOf(30_000L, 1_000L shl minOf(rejectedCount, 5))
        // Переподключаемся, только если за время задержки не сменилась учётная запись.
        val userId = AccountSession.userId
        AndroidUtilities.runOnUiThread({
            // The user captured before the delay must still be logged in and unchanged; otherwise
            // the renewal is abandoned.
            if (userId.isEmpty() || userId != AccountSession.userId) {
                reminting = false; return@runOnUiThread
            }
            // On success the flag clears and connectSocket uses the freshly cached ticket. On
            // failure the method recurses, raising rejectedCount and therefore the next delay.
            withTicket({ reminting = false; connectSocket() }) { reminting = false; onSocketRejected() }
        }, delay)
    }

    private fun onSocketEvent(event: JSONObject) {
        // Unknown event types are ignored.
        when (event.optString("type")) {
            "message" -> {
                val msg = event.optJSONObject("message") ?: return
                val parsed = ServerApi.readCloudMessage(msg)
                // Events lacking a message id or room id are dropped.
                if (parsed.id.isEmpty() || parsed.roomId.isEmpty()) return
                // A non-blank "title" in the event renames the room (see absorbMessage).
                absorbMessage(parsed, event.optString("title"))
            }
            "call" -> deliverCall(event)
            "deleted" -> {
                // Accepts either key spelling.
                val id = event.optString("roomId").ifBlank { event.optString("room_id") }
                if (id.isEmpty()) return
                // Local removal only, with no server call; the room disappears from the list at
                // once.
                rooms.removeAll { it.id == id }
                historyReady.remove(id)
                persist(); notifyListeners()
            }
        }
    }

    /**
     * Converts a socket call event into the JSON string passed to CallEngine.ingest. fromUserId is
     * the cloud conversation id, so the call is tied to the room; toUserId is the current account.
     */
    private fun deliverCall(event: JSONObject) {
        val roomId = event.optString("roomId").ifBlank { event.optString("room_id") }
        val callId = event.optString("callId").ifBlank { event.optString("call_id") }
        val type = event.optString("event")
        if (roomId.isEmpty() || callId.isEmpty() || type.isEmpty()) return
        val normalizedType = if (type == "candidate") "candidate" else type
        val sdp = jsonText(event, "sdp")
        val candidate = jsonText(event, "candidate")
        val normalized = JSONObject()
            // Повторы одного и того же candidate/sdp получают одинаковый id.
            .put("id", "$callId|$normalizedType|${candidate.ifBlank { sdp }}")
            .put("callId", callId)
            .put("fromUserId", conversationId(roomId))
            .put("toUserId", AccountSession.userId)
            .put("type", normalizedType)
            .put("peerName", jsonText(event, "name").ifBlank { room(roomId)?.title.orEmpty() }
                .ifBlank { "Облачный чат" })
        if (sdp.isNotEmpty()) normalized.put("sdp", sdp)
        if (candidate.isNotEmpty()) normalized.put("candidate", candidate)
        jsonText(event, "sdpMid").takeIf { it.isNotEmpty() }?.let { normalized.put("sdpMid", it) }
        // Index 0 is valid, so presence is checked instead of truthiness.
        if (event.has("sdpMLineIndex") && !event.isNull("sdpMLineIndex")) {
            normalized.put("sdpMLineIndex", event.optInt("sdpMLineIndex"))
        }
        CallEngine.ingest(normalized.toString())
    }

    /** Копирует непустое строковое поле [key] из [from] в [to]. */
    private fun copyText(from: JSONObject, to: JSONObject, key: String) {
        jsonText(from, key).takeIf { it.isNotEmpty() }?.let { to.put(key, it) }
    }

    /**
     * Absent keys and JSON null both become "", rather than whatever optString would coerce a null
     * into.
     */
    private fun jsonText(event: JSONObject, key: String): String =
        if (!event.has(key) || event.isNull(key)) "" else event.optString(key)

    /**
     * [retried] false означает, что ticket уже перевыпускали один раз: повторная
     * ошибка «Сессия истекла» больше не вызывает перевыпуск, иначе получился бы цикл.
     */
    private fun fetchHistory(ticket: String, roomId: String, retried: Boolean) {
        // Only a success reaches applyHistory; every failure path still marks the room ready.
        ServerApi.cloudHistory(ticket, roomId) { result ->
            result.onSuccess { page -> applyHistory(roomId, page) }
            result.onFailure {
                if (retried && it.message == "Сессия истекла") {
                    ownerTicket = ""; persist()
                    // Second attempt with retried = false. If renewal itself fails, the room is
                    // marked ready anyway.
                    withTicket({ fresh -> fetchHistory(fresh, roomId, retried = false) }) {
                        historyReady.add(roomId); notifyListeners()
                    }
                } else {
                    // Other errors keep the current messages and only end the loading state.
                    historyReady.add(roomId); notifyListeners()
                }
            }
        }
    }

    private fun applyHistory(roomId: String, page: CloudHistory) {
        val index = rooms.indexOfFirst { it.id == roomId }
        historyReady.add(roomId)
        // The room was removed while the request ran; only the loading state is cleared.
        if (index < 0) { notifyListeners(); return }
        val old = rooms[index]
        // Непрочитанными считаются только новые сообщения гостя, которых ещё не было
        // в комнате; при первой загрузке истории бейдж не растёт.
        val known = old.messages.mapTo(HashSet()) { it.id }
        // Example: known {s1, s2} and a page [s1, s2, s3 from the guest, s4 from the owner] give
        // 1. With no known messages, or with the room open, the count is 0.
        val newFromPeer = if (known.isEmpty() || openRoomId == roomId) 0 else page.messages.count {
            it.id !in known && it.sender != "owner"
        }
        // sortedBy is stable, so messages with equal timestamps keep merge order: server, then
        // live, then local.
        val messages = merge(page.messages, old.messages).sortedBy { DialogText.millis(it.createdAt) }
        val latest = messages.lastOrNull()
        rooms[index] = old.copy(
            title = page.title.ifBlank { old.title },
            lastMessage = latest?.let { previewOf(it) } ?: old.lastMessage,
            lastMessageAt = latest?.createdAt?.ifBlank { old.lastMessageAt } ?: old.lastMessageAt,
            unread = if (openRoomId == roomId) 0 else old.unread + newFromPeer,
            messages = messages,
        )
        persist()
        notifyListeners()
        // Runs after the state is saved, so unsent local texts are re-sent over the socket.
        retryLocal(roomId, messages)
    }

    /**
     * Переотправляет локальные тексты, которые ещё не отправлялись в этой сессии;
     * [queued] не даёт отправить одно и то же сообщение дважды.
     */
    private fun retryLocal(roomId: String, messages: List<CloudMessage>) {
        // queued.add returns false for ids already present, so the filter checks and marks in one
        // step. After a restart queued is empty, so persisted local texts still pending are sent
        // once.
        messages.asSequence()
            .filter { it.id.startsWith("local:") && it.kind == "text" && it.text.isNotBlank() }
            .filter { queued.add(it.id) }
            .forEach { CloudChatSocket.send(wireText(roomId, it.text)) }
    }

    private fun absorbMessage(message: CloudMessage, title: String?) {
        val index = rooms.indexOfFirst { it.id == message.roomId }
        // Messages for unknown rooms are ignored.
        if (index < 0) return
        val old = rooms[index]
        val list = old.messages.toMutableList()
        val exists = list.any { it.id == message.id }
        // An exact id match changes only room metadata. Otherwise the newest local placeholder
        // this message confirms is replaced in place.
        val local = if (exists) -1 else list.indexOfLast { confirms(message, it) }
        var isNew = false
        if (local >= 0) list[local] = message
        else if (!exists) {
            // Вставляем по времени: после последнего сообщения, созданного не позже.
            val at = DialogText.millis(message.createdAt)
            // Example: times [10, 20, 30] and a message at 25 give match 1, so it goes in at index
            // 2. A message at 5 gives -1 and goes to the front.
            val match = list.indexOfLast { DialogText.millis(it.createdAt) <= at }
            list.add(if (match < 0) 0 else match + 1, message)
            isNew = true
        }
        // An explicit event title wins. Otherwise a guest's name replaces the default title, but
        // only while the room still has the default title.
        val effectiveTitle = title?.takeIf { it.isNotBlank() }
            ?: if (message.sender == "guest" && message.name.isNotBlank() && old.title == "Облачный чат") message.name else old.title
        val out = message.sender == "owner"
        rooms[index] = old.copy(
            title = effectiveTitle,
            lastMessage = previewOf(message),
            lastMessageAt = message.createdAt.ifBlank { old.lastMessageAt },
            unread = when {
                openRoomId == message.roomId -> 0
                out -> old.unread
                isNew -> old.unread + 1
                else -> old.unread
            },
            messages = list,
        )
        // Any absorbed message also ends the room's loading state.
        historyReady.add(message.roomId)
        persist(); notifyListeners()
        // The incoming sound plays only for new peer messages while an activity is resumed; the
        // send paths play the outgoing sound themselves.
        if (!out && isNew && AppForeground.resumed != null) {
            MessageSounds.playIncoming(false, conversationId(message.roomId))
        }
    }

    /**
     * Socket payload for a text; sendText and retryLocal share it.
     */
    private fun wireText(roomId: String, text: String) =
        JSONObject().put("type", "message").put("roomId", roomId)
            .put("text", text)

    /**
     * Returns server messages, then held live messages the page lacks, then unconfirmed
     * placeholders, unsorted; applyHistory sorts the result.
     */
    private fun merge(server: List<CloudMessage>, current: List<CloudMessage>): List<CloudMessage> {
        val serverIds = server.mapTo(HashSet()) { it.id }
        val currentIds = current.mapTo(HashSet()) { it.id }
        // Каждое новое серверное сообщение снимает не более одной подтверждённой
        // им локальной записи.
        val retained = current.filter { it.id.startsWith("local:") }.toMutableList()
        server.forEach { serverMsg ->
            if (serverMsg.id !in currentIds) {
                // Picks the newest matching placeholder. Example: two local "hi" entries and one
                // new server "hi" leave one local "hi".
                val index = retained.indexOfLast { confirms(serverMsg, it) }
                if (index >= 0) retained.removeAt(index)
            }
        }
        // Keeps held server messages that the page lacks and that are at least as new as the
        // page's newest, as when a socket message arrives after the page was built. Example:
        // newest at 1000, so a held 1200 stays and a held 900 is dropped. An empty page keeps
        // none.
        val latestServerAt = server.maxOfOrNull { DialogText.millis(it.createdAt) } ?: 0L
        val liveFiles = current.filter { message ->
            !message.id.startsWith("local:") && message.id !in serverIds && latestServerAt > 0 &&
                DialogText.millis(message.createdAt) >= latestServerAt
        }
        return server + liveFiles + retained
    }

    private fun confirms(arrived: CloudMessage, held: CloudMessage): Boolean {
        // Only a server message can confirm, and only a local one can be confirmed.
        if (!held.id.startsWith("local:") || arrived.id.startsWith("local:")) return false
        // Sender must be the owner, and kind and text must match exactly.
        if (arrived.sender != "owner" || arrived.kind != held.kind || arrived.text != held.text) return false
        val arrivedAt = DialogText.millis(arrived.createdAt)
        val heldAt = DialogText.millis(held.createdAt)
        // Both times must parse, and the server copy may be at most 15 s older than the local one.
        // Example: held 100000, arrived 86000 gives 86000 ≥ 85000 and matches; 84000 does not.
        return arrivedAt > 0 && heldAt > 0 && arrivedAt >= heldAt - 15_000
    }

    /**
     * Text after the last dot, lowercased. With no dot the extension is "", which never matches.
     * Example: "a.JPG" matches "jpg".
     */
    private fun isImageName(name: String): Boolean =
        name.substringAfterLast('.', missingDelimiterValue = "").lowercase(Locale.ROOT) in IMAGE_EXT

    /**
     * Strips control characters U+0000–U+001F, turns both slashes into "_", trims, caps at 120
     * characters, and falls back to "file". Example: "../x/b.png" becomes ".._x_b.png".
     */
    private fun cleanUploadName(name: String): String =
        name.replace(Regex("[\\u0000-\\u001F]"), "")
            .replace('/', '_').replace('\\', '_').trim().take(120).ifBlank { "file" }

    private fun rememberFile(fileId: String, name: String, bytes: ByteArray) {
        // Files of 32 bytes or less are skipped, matching the threshold cachedImage requires.
        if (fileId.isEmpty() || bytes.size <= 32) return
        val target = imageFile(fileId, name)
        runCatching {
            target.parentFile?.mkdirs()
            // Bytes go to a ".part" file first, so cachedImage never sees a half-written target.
            val temporary = File(target.parentFile, "${target.name}.part")
            temporary.writeBytes(bytes)
            // If an existing target cannot be deleted, the temporary file is discarded and the old
            // copy kept. runCatching swallows I/O errors.
            if (!target.exists() || target.delete()) {
                if (!temporary.renameTo(target)) {
                    // Переименовать не удалось — копируем и удаляем временный файл.
                    temporary.copyTo(target, overwrite = true)
                    temporary.delete()
                }
            } else temporary.delete()
        }
    }

    private fun dropLocal(roomId: String, localId: String) {
        val index = rooms.indexOfFirst { it.id == roomId }
        if (index < 0) return
        val old = rooms[index]
        // An unknown room or an already removed message leaves everything unchanged.
        val failed = old.messages.firstOrNull { it.id == localId } ?: return
        // Also deletes the cached preview written for the placeholder.
        if (failed.kind == "photo" || isImage(failed)) {
            imageFile(failed.fileId.ifBlank { failed.id }, failed.text).delete()
        }
        val messages = old.messages.filterNot { it.id == localId }
        // The preview is recomputed from the last remaining message. An emptied room gets an empty
        // preview but keeps lastMessageAt.
        val latest = messages.lastOrNull()
        rooms[index] = old.copy(
            lastMessage = latest?.let { previewOf(it) }.orEmpty(),
            lastMessageAt = latest?.createdAt ?: old.lastMessageAt,
            messages = messages,
        )
        persist(); notifyListeners()
    }

    private fun isImage(message: CloudMessage): Boolean =
        message.kind == "photo" || isImageName(message.text)

    /** Файл вложения из кэша, если он есть и больше 32 байт. */
    private fun cachedImage(fileId: String, name: String): File? {
        // Returns null for an empty id, a missing file, or one of 32 bytes or less.
        if (fileId.isEmpty()) return null
        val target = imageFile(fileId, name)
        return target.takeIf { it.isFile && it.length() > 32 }
    }

    private fun imageFile(fileId: String, name: String): File {
        // rememberFile, prefetchImage, dropLocal and cachedImage all use this function, so a given
        // id and name always map to the same path. The path is
        // "<cacheDir>/cloud-chat/<fileId>-<name>", with "/" and ":" replaced, the name capped at
        // 80 characters, and "photo" as the fallback name.
        val root = File(AndroidUtilities.appContext?.cacheDir ?: File("."), "cloud-chat")
        val safeName = name.replace("/", "_").replace(":", "_").take(80).ifBlank { "photo" }
        return File(root, "$fileId-$safeName")
    }

    private fun aspectOf(file: File): Float = aspects.getOrPut(file.absolutePath) {
        // inJustDecodeBounds reads only the header. An unreadable file leaves the dimensions at 0,
        // which yields 1f.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth > 0 && bounds.outHeight > 0) bounds.outWidth.toFloat() / bounds.outHeight
        else 1f
    }

    private fun prefetchImage(fileId: String, name: String) {
        // Already cached: nothing to do.
        if (fileId.isEmpty() || cachedImage(fileId, name) != null) return
        synchronized(fetchingFiles) {
            // Skips ids that already failed (until refreshRoom clears them) and ids whose download
            // is in progress. add returns false when one is running.
            if (fileId in failedFiles || !fetchingFiles.add(fileId)) return
        }
        withTicket({ ticket ->
            ServerApi.downloadCloudFile(ticket, fileId, imageFile(fileId, name)) { result ->
                synchronized(fetchingFiles) { fetchingFiles.remove(fileId) }
                if (result.isSuccess) notifyListeners()
                else {
                    imageFile(fileId, name).delete()
                    synchronized(fetchingFiles) { failedFiles.add(fileId) }
                }
            }
        }) {
            // Without a ticket the id is also marked failed, so seeds() stops requesting it until
            // the next refreshRoom.
            synchronized(fetchingFiles) { fetchingFiles.remove(fileId); failedFiles.add(fileId) }
        }
    }

    /**
     * Photos get a fixed label; files get a label plus the file name when it is present.
     */
    private fun previewOf(message: CloudMessage): String = when (message.kind) {
        "photo" -> "Фото"
        "file" -> if (message.text.isBlank()) "Файл" else "Файл: ${message.text}"
        else -> message.text
    }

    private fun readMessages(array: JSONArray?, roomId: String): List<CloudMessage> {
        if (array == null) return emptyList()
        // Non-object entries and entries with empty ids are skipped. The stored room id is passed
        // along with each entry.
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val message = ServerApi.readCloudMessage(item, roomId)
                if (message.id.isNotEmpty()) add(message)
            }
        }
    }

    private fun writeMessages(messages: List<CloudMessage>): JSONArray = JSONArray().also { array ->
            // Из локальных записей сохраняются только тексты — их можно переотправить.
            messages.filter { !it.id.startsWith("local:") || it.kind == "text" }.forEach { message ->
                array.put(
                    JSONObject()
                        .put("id", message.id)
                        .put("roomId", message.roomId)
                        .put("sender", message.sender)
                        .put("name", message.name)
                        .put("text", message.text)
                        .put("kind", message.kind)
                        .put("fileId", message.fileId)
                        .put("createdAt", message.createdAt)
                )
            }
        }

    /**
     * Listeners run synchronously on the calling thread.
     */
    private fun notifyListeners() { listeners.forEach { it() } }

    private fun restore() {
        if (loaded) return
        // Set before any early return, so a missing or corrupt store is not re-read on every call.
        loaded = true
        val context = AndroidUtilities.appContext ?: return
        val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val root = prefs.getString("store", null) ?: return
        // Missing or unparsable JSON leaves the in-memory defaults untouched.
        val json = runCatching { JSONObject(root) }.getOrNull() ?: return
        boundUserId = json.optString("userId")
        ownerTicket = json.optString("ticket")
        // userId and ticket are applied even when the rooms array is missing; rooms are cleared
        // only when it exists.
        val items = json.optJSONArray("rooms") ?: return
        rooms.clear()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            // Entries with a blank id are skipped.
            val id = item.optString("id"); if (id.isBlank()) continue
            rooms.add(Room(
                id = id, url = item.optString("url"),
                title = item.optString("title").ifBlank { "Облачный чат" },
                lastMessage = item.optString("lastMessage"),
                lastMessageAt = item.optString("lastMessageAt"),
                createdAt = item.optString("createdAt"),
                unread = item.optInt("unread"),
                messages = readMessages(item.optJSONArray("messages"), id),
            ))
        }
    }

    private fun persist() {
        // Without an application context nothing is written.
        val context = AndroidUtilities.appContext ?: return
        val items = JSONArray().also { array ->
            rooms.forEach { room ->
                array.put(JSONObject()
                    .put("id", room.id).put("url", room.url).put("title", room.title)
                    .put("lastMessage", room.lastMessage)
                    .put("lastMessageAt", room.lastMessageAt)
                    .put("createdAt", room.createdAt)
                    .put("unread", room.unread)
                    .put("messages", writeMessages(room.messages)))
            }
        }
        // The whole store is rewritten on every call; apply() commits it asynchronously.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putString("store", JSONObject()
                .put("userId", boundUserId)
                .put("ticket", ownerTicket)
                .put("rooms", items)
                .toString())
            .apply()
    }
}
