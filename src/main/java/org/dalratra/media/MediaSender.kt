/*
 * Uploads outgoing media for chat messages in the background and registers each uploaded object
 * with the server, turning a locally shown message seed into its server form. There are two entry
 * paths: enqueue builds a Job from picked photos and videos, which run and uploadJob send, while
 * enqueuePayload builds a FileJob from prepared outbound parts, which runFile and sendFiles send.
 * Both paths share the executor, the gate/running slot counter capped by PremiumStore.slots(), the
 * same presign, PUT and register sequence, and the listener callbacks, all posted to the UI
 * thread. A job stays in the jobs or files map until it finishes or is cancelled, so retry can
 * find a failed job by its localId and cancel can reach its live connection.
 */
package org.dalratra.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.OpenableColumns
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.dalratra.inbox.AppForeground
import org.dalratra.inbox.DialogText
import org.dalratra.inbox.InboxStore
import org.dalratra.inbox.MessageSounds
import org.dalratra.inbox.PremiumNotice
import org.dalratra.model.ChatAlbumItem
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatPickedMedia
import org.dalratra.model.ChatSeed
import org.dalratra.model.HistoryStore
import org.dalratra.net.AccountSession
import org.dalratra.net.MediaPresign
import org.dalratra.net.PremiumStore
import org.dalratra.net.ReplyWire
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerException
import org.dalratra.util.AndroidUtilities

object MediaSender {

    /**
     * Callbacks for upload state. Every method is invoked on the UI thread through
     * AndroidUtilities.runOnUiThread, never on the worker thread.
     */
    interface Listener {
        /** Новый статус загрузки для сообщения. */
        fun onProgress(peerId: String, localId: Int, snap: UploadSnap)
        /** Загрузка и регистрация прошли. true — сообщение принял UI,
         *  иначе оно сохраняется в HistoryStore. */
        fun onFinished(peerId: String, seed: ChatSeed): Boolean
        /** Сбой загрузки. true — сбой обработан слушателем. */
        fun onFailed(peerId: String, localId: Int, message: String): Boolean
        /** Загрузка отменена. */
        fun onCancelled(peerId: String, localId: Int): Boolean
        /** Сбой из-за тарифного лимита.
         *  true — лимит показал сам слушатель, глобальный попап не нужен. */
        fun onLimit(peerId: String, localId: Int, limit: PremiumStore.Limit): Boolean = false
    }

    /**
     * Copy-on-write, so the UI thread can iterate listeners while another thread adds or removes
     * one without a ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    /**
     * addIfAbsent keeps a listener from being registered twice, so it never receives the same
     * event twice.
     */
    fun addListener(listener: Listener) { listeners.addIfAbsent(listener) }
    fun removeListener(listener: Listener) { listeners.remove(listener) }

    // Два рабочих потока; сколько загрузок идёт одновременно, решает PremiumStore.slots().
    private val executor = Executors.newFixedThreadPool(2)
    /** Активные загрузки: localId → job (исходные байты). */
    private val jobs = HashMap<Int, Job>()
    /**
     * Jobs from enqueuePayload, keyed by localId. This map has its own lock, separate from the
     * jobs lock.
     */
    private val files = HashMap<Int, FileJob>()

    /** Загрузки диалога ещё в полёте — для UI-индикаторов поверх пузырей. */
    fun inflight(peerId: String): List<ChatSeed> = synchronized(jobs) {
        // Runs under the jobs lock and then takes the files lock inside it; no other shown method
        // holds both locks at once.
        val fromJobs = jobs.values.filter { it.peerId == peerId }.map { it.seed }
        val fromFiles = synchronized(files) { files.values.filter { it.peerId == peerId }.map { it.seed } }
        fromJobs + fromFiles
    }

    /** Поставить фото/видео в очередь: в ленте сообщение уже есть, за спиной грузится. */
    fun enqueue(context: Context, peerId: String, seed: ChatSeed, items: List<ChatPickedMedia>) {
        // The application context is kept instead of the caller's context, so a queued upload does
        // not hold on to an Activity.
        val app = context.applicationContext
        // Items that yield no URI are dropped silently. A video needs a parseable videoUri, and a
        // photo needs a source from ChatPhotoStore for its imageKey.
        val parts = items.mapNotNull { item ->
            val uri = if (item.isVideo) item.videoUri?.let(Uri::parse)
                else ChatPhotoStore.source(item.imageKey)
            uri?.let { Part(it, item.imageKey, item.isVideo, item.aspect, item.duration) }
        }
        // The failure is reported only when every item was dropped; a partial selection still
        // uploads whatever parts remain.
        if (parts.isEmpty()) {
            deliverFailed(peerId, seed.id, "Не удалось прочитать файл")
            return
        }
        MessageSounds.playOutgoing(peerId)
        // The dialog list is updated right away, before any bytes are sent, so the chat preview
        // shows the outgoing message at once.
        InboxStore.noteIncoming(peerId, DialogText.line(seed), seed.createdAtMillis, false)
        val job = Job(seed.id, peerId, seed.text, parts, seed)
        // An existing album keeps the seed's serverId as its group id. Otherwise uploadJob creates
        // an "album-" UUID once it knows there are several parts.
        if (parts.size > 1 && seed.kind == ChatItemKind.ALBUM) {
            job.groupId = seed.serverId.ifBlank { null }
        }
        // The job is registered before it is queued, so cancel, retry and inflight can see it even
        // while it waits for a slot.
        synchronized(jobs) { jobs[job.localId] = job }
        UploadIndicator.put(seed.id, UploadSnap.preparing())
        executor.execute { run(app, job) }
    }

    /** Есть ли активная загрузка с этим groupId. */
    fun ownsGroup(groupId: String?): Boolean {
        // Blank and null ids never match, so a message without a group id is never treated as
        // owned.
        val g = groupId?.trim().orEmpty()
        if (g.isEmpty()) return false
        synchronized(jobs) { return jobs.values.any { it.groupId == g } }
    }

    /** Повторить неудачную загрузку (или файловую) с тем же сообщением. */
    fun retry(localId: Int) {
        // File jobs are checked first. A file job with this id returns here whether or not it had
        // failed, so the jobs map is never consulted for it.
        synchronized(files) { files[localId] }?.let { job ->
            if (job.failed) {
                job.failed = false; job.cancelled = false
                // Only jobs marked failed are restarted. Flags are reset before the job is queued
                // again, and cancelled is cleared so the new run does not stop at once.
                val app = AndroidUtilities.appContext ?: return
                UploadIndicator.put(localId, UploadSnap.preparing())
                deliverProgress(job.peerId, localId, UploadSnap.preparing())
                executor.execute { runFile(app, job) }
            }
            return
        }
        // A Job that failed is still in the jobs map, because uploadJob removes it only after
        // success, so it can be found here. Its done list keeps the parts already registered.
        val job = synchronized(jobs) { jobs[localId] } ?: return
        if (!job.failed) return
        job.failed = false
        job.cancelled = false
        val app = AndroidUtilities.appContext ?: return
        UploadIndicator.put(localId, UploadSnap.preparing())
        deliverProgress(job.peerId, localId, UploadSnap.preparing())
        executor.execute { run(app, job) }
    }

    /** Отменить загрузку: токен + жёсткий обрыв сокета (read прервётся тут же). */
    fun cancel(localId: Int) {
        // The job is removed from its map before it is stopped, so retry and inflight no longer
        // see it. The worker learns of the cancel only through the cancelled flag and the dropped
        // connection.
        synchronized(files) { files.remove(localId) }?.let { job ->
            job.cancelled = true
            stop(job.connection, localId, job.peerId)
            return
        }
        val job = synchronized(jobs) { jobs.remove(localId) } ?: return
        job.cancelled = true
        stop(job.connection, localId, job.peerId)
    }

    /**
     * Dropping the connection makes a blocked write or read on the worker throw. The worker's
     * catch then sees cancelled and returns without reporting a failure.
     */
    private fun stop(connection: HttpURLConnection?, localId: Int, peerId: String) {
        runCatching { connection?.disconnect() }
        // Будим потоки, ждущие слот, чтобы они увидели отмену.
        synchronized(gate) { gate.notifyAll() }
        UploadIndicator.put(localId, null)
        deliverCancelled(peerId, localId)
    }

    /**
     * Every exception is turned into a failure report unless the job was cancelled. The slot is
     * released in finally only if acquire actually took it.
     */
    private fun run(context: Context, job: Job) {
        // Слот конкурентности возвращается и при сбое.
        var held = false
        try {
            acquire(job)
            // held is copied from the job after acquire, because acquire returns without taking a
            // slot when the job is cancelled while it waits.
            held = job.held
            if (!uploadJob(context, job)) return
        } catch (e: Exception) {
            if (job.cancelled) return
            job.failed = true
            UploadIndicator.put(job.localId, UploadSnap.failed())
            deliverFailed(job.peerId, job.localId, (e as? ServerException)?.message ?: "Не удалось отправить")
        } finally {
            if (held) release()
        }
    }

    /**
     * Returns false when the upload stopped because of a cancel, and true once the message is
     * handed to a listener or saved. Any other problem is thrown to run.
     */
    private fun uploadJob(context: Context, job: Job): Boolean {
        if (job.cancelled) return false

        // Фото сначала копируем локально и переводим HEIC в JPEG.
        for (part in job.parts) if (!part.isVideo) stabilizePhoto(context, part)

        // Sizes are read after stabilizePhoto, so a transcoded HEIC is measured as its JPEG. A
        // size of 0 or -1, meaning unknown, fails the whole job before any byte is sent.
        val sizes = job.parts.map { fileSize(context, it.uri) }
        if (sizes.any { it <= 0L }) throw ServerException("Файл пустой")
        sizes.forEach { bytes ->
            PremiumStore.notice(bytes)?.let { throw ServerException(it) }
        }
        // Total album bytes, used as the denominator for progress. For example, parts of 3 MB and
        // 1 MB give 4 MB; halfway through the second part the snapshot is sending(3.5 MB, 4 MB).
        val total = sizes.sum()
        if (job.groupId == null && job.parts.size > 1) {
            job.groupId = "album-" + UUID.randomUUID().toString()
        }
        // При повторе уже зарегистрированные части пропускаются.
        var doneBytes = job.done.sumOf { it.size }
        // Parts are uploaded in order and done grows in the same order, so its size is the count
        // of leading parts to skip on a retry.
        job.parts.forEachIndexed { index, part ->
            if (index < job.done.size) return@forEachIndexed
            if (job.cancelled) return false
            val bytes = sizes[index]
            val name = fileName(context, part.uri, part.isVideo)
            val mime = mime(context, part.uri, name, part.isVideo)
            val serverKind = if (part.isVideo) "video" else "photo"
            val base = doneBytes
            // base is fixed per part, so the onSent lambda adds this part's sent bytes to the
            // bytes of all earlier parts.
            val presign = putWithFreshPresign(job, context, part.uri, name, mime, bytes,
                category = if (part.isVideo) "videos" else "photos",
                onSent = { sent ->
                    // Прогресс считается по байтам всего альбома.
                    val snap = UploadSnap.sending(base + sent, total)
                    UploadIndicator.put(job.localId, snap)
                    deliverProgress(job.peerId, job.localId, snap)
                })
            if (job.cancelled) return false
            // The canonical path is preferred, with the raw public URL as the fallback when
            // canonicalization gives a blank string.
            val url = ServerApi.canonicalMediaPath(presign.publicUrl).ifBlank { presign.publicUrl }
            val dimensions = pixelSize(context, part)
            val groupId = job.groupId
            // The body carries each field in both camelCase and snake_case spellings where the two
            // appear below. The messageText set here is overwritten a few lines later.
            val body = JSONObject()
                .put("fromUserId", AccountSession.userId)
                .put("toUserId", job.peerId)
                .put("messageText", job.caption)
                .put("kind", serverKind)
                .put("fileName", name)
                .put("fileUrl", url)
                .put("storedFileName", presign.objectKey)
                .put("size", bytes)
                .put("storagePool", presign.storagePool)
            if (!groupId.isNullOrEmpty()) {
                body.put("groupId", groupId)
                body.put("group_id", groupId)
                body.put("albumCount", job.parts.size)
                body.put("album_count", job.parts.size)
            }
            if (dimensions != null) {
                body.put("imageWidth", dimensions.first).put("imageHeight", dimensions.second)
                body.put("image_width", dimensions.first).put("image_height", dimensions.second)
            }
            // Подпись и ответ передаются только с первой частью.
            val registrationText = if (index == 0)
                ReplyWire.encode(job.seed.replyStableId, job.caption, job.seed.replyAnimoji)
            else ""
            if (registrationText.isNotEmpty()) body.put("searchText", registrationText)
            body.put("messageText", registrationText)
            if (job.seed.forwardedFromName.isNotBlank()) {
                body.put("forwardedFromName", job.seed.forwardedFromName)
            }
            val cke = job.seed.serverId
            // The client stable id is sent only for ungrouped messages; album parts are tied
            // together by groupId instead.
            if (cke.isNotBlank() && groupId.isNullOrEmpty()) body.put("clientStableId", cke)
            val media = ServerApi.registerMedia(body)
            // The part is recorded only after registration succeeds, so a retry re-uploads a part
            // whose PUT succeeded but whose registration failed.
            job.done.add(Uploaded(part, url.ifBlank { media.fileUrl }, media.id, bytes))
            doneBytes += bytes
        }
        if (job.cancelled) return false

        // The seed is updated before delivery, so a later retry or inflight call sees the server
        // form of the message.
        val final = applyUploaded(job.seed, job.done, job.groupId)
        job.seed = final
        UploadIndicator.put(job.localId, null)
        val handled = deliverFinished(job.peerId, final)
        // The job leaves the map after the listeners have been asked, so inflight still lists it
        // while delivery is in progress. If no listener takes the message it is written to
        // HistoryStore.
        synchronized(jobs) { jobs.remove(job.localId) }
        if (handled) return true
        HistoryStore.upsert(job.peerId, final)
        return true
    }

    /** Превратить локальный seed отправки в сообщение итоговой раскладки. */
    private fun applyUploaded(seed: ChatSeed, items: List<Uploaded>, groupId: String?): ChatSeed {
        // A single part that is not already an album becomes a plain photo or video message.
        // Everything else becomes an album built from every uploaded part.
        if (items.size == 1 && seed.kind != ChatItemKind.ALBUM) {
            val item = items.first()
            val file = ServerApi.absolute(item.fileUrl)
            // If ChatPhotoStore holds a cached preview for the local key, it is handed to
            // ChatPhotoStore.remember together with the absolute server URL.
            ChatPhotoStore.getCached(item.part.imageKey)?.let { ChatPhotoStore.remember(it, file) }
            val serverId = item.serverId.ifBlank { seed.serverId }
            val serverIds = listOf(serverId).filter { it.isNotBlank() }
            return if (item.part.isVideo) seed.copy(videoUri = file, serverId = serverId, serverMessageIds = serverIds)
            else seed.copy(photoName = file, serverId = serverId, serverMessageIds = serverIds)
        }
        // A video album item keeps its local imageKey as photoName, while its videoUri points at
        // the server file.
        val albumItems = items.map { item ->
            val file = ServerApi.absolute(item.fileUrl)
            ChatPhotoStore.getCached(item.part.imageKey)?.let { ChatPhotoStore.remember(it, file) }
            ChatAlbumItem(
                photoName = if (item.part.isVideo) item.part.imageKey else file,
                aspect = item.part.aspect, isVideo = item.part.isVideo,
                videoUri = if (item.part.isVideo) file else null,
                videoDuration = item.part.duration,
                serverId = item.serverId)
        }
        // The album id is the group id, else the first part's server id, else the seed's existing
        // serverId.
        val serverId = groupId ?: items.firstOrNull()?.serverId.orEmpty()
        return seed.copy(albumItems = albumItems,
            serverId = serverId.ifBlank { seed.serverId },
            serverMessageIds = items.map { it.serverId }.filter { it.isNotBlank() })
    }

    /**
     * Asks for an upload URL, PUTs the file, and asks again when the URL has expired. After the
     * first expiry and the second expiry it fetches a new URL; a third expiry makes attempts 3,
     * which is above 2, and it throws. A blank uploadUrl throws straight away.
     */
    private fun putWithFreshPresign(
        job: Job, context: Context, uri: Uri, name: String, mime: String, size: Long,
        category: String, onSent: (Long) -> Unit
    ): MediaPresign {
        var presign = ServerApi.presignMedia(name, mime, size, category, AccountSession.userId)
        var attempts = 0
        while (presign.uploadUrl.isNotBlank()) {
            val url = presign.uploadUrl
            // The server may report a per-object byte limit. A larger file fails with the premium
            // size notice before any byte is sent.
            presign.maxBytes?.let { objectLimit ->
                if (size > objectLimit) {
                    throw ServerException(PremiumStore.sizeNotice(objectLimit, PremiumStore.isPremium))
                }
            }
            try {
                put(job, url, context, uri, size, mime, onSent)
                return presign
            } catch (_: PresignExpired) {
                if (++attempts > 2) throw ServerException("Не удалось подготовить загрузку")
                // Ссылка на загрузку истекла — запрашиваем новую.
                presign = ServerApi.presignMedia(name, mime, size, category, AccountSession.userId)
            }
        }
        throw ServerException("Не удалось подготовить загрузку")
    }

    /**
     * Streams one file to the presigned URL with a plain HTTP PUT. The connection is published on
     * the job so cancel can disconnect it from another thread.
     */
    private fun put(
        job: Job, url: String, context: Context, uri: Uri, size: Long, mime: String,
        onSent: (Long) -> Unit
    ) {
        val connection = (URL(url).openConnection() as HttpURLConnection)
        job.connection = connection
        try {
            connection.connectTimeout = 20000
            connection.readTimeout = 120000
            connection.doOutput = true
            connection.requestMethod = "PUT"
            // Fixed-length streaming sends the body without buffering it in memory, so size must
            // match the number of bytes actually written.
            connection.setFixedLengthStreamingMode(size)
            connection.setRequestProperty("Content-Type", mime)
            connection.instanceFollowRedirects = true
            context.contentResolver.openInputStream(uri)?.use { input ->
                connection.outputStream.use { output ->
                    copy(job, input, output, size, onSent)
                }
            } ?: throw ServerException("Не удалось прочитать файл")
            val code = connection.responseCode
            // A cancel found after the response returns silently; the caller checks job.cancelled
            // next and stops.
            if (job.cancelled) return
            // 403/410 — ссылка на загрузку истекла.
            if (code == 403 || code == 410) throw PresignExpired()
            if (code !in 200..299) {
                // The server's error text becomes the user-facing message, cut to 180 characters,
                // with the status code used when the body is empty.
                val text = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                throw ServerException(text.ifBlank { "Ошибка загрузки ($code)" }.take(180))
            }
        } finally {
            // The field is cleared before the disconnect, so a later cancel never touches a
            // connection that is already closed.
            job.connection = null
            connection.disconnect()
        }
    }

    /**
     * Private marker exception that only signals an expired upload URL to the presign retry loops.
     */
    private class PresignExpired : Exception()

    /**
     * Copies in 64 KiB chunks and checks the cancel flag before each read. Progress goes out at
     * most every 80 ms, plus once when exactly total bytes have been sent.
     */
    private fun copy(job: Job, input: InputStream, output: OutputStream, total: Long, onSent: (Long) -> Unit) {
        val buffer = ByteArray(64 * 1024)
        var sent = 0L
        var lastTime = 0L
        while (!job.cancelled) {
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            sent += read
            val now = SystemClock.uptimeMillis()
            // ~12 обновлений в секунду достаточно глазу и не спамит главный поток.
            if (sent == total || now - lastTime >= 80) {
                lastTime = now
                onSent(sent)
            }
        }
    }

    /** Занять слот конкурентности (блокирует, пока все заняты). */
    private fun acquire(job: Job) {
        // The 250 ms timed wait rechecks both PremiumStore.slots() and the cancel flag even
        // without a notify, so a change in the slot count is picked up. running is guarded by
        // gate.
        synchronized(gate) {
            while (running >= PremiumStore.slots() && !job.cancelled) gate.wait(250)
            if (job.cancelled) return
            running++
            job.held = true
        }
    }

    /**
     * maxOf keeps running from going below zero. notifyAll wakes every waiter so each one rechecks
     * the slot count for itself.
     */
    private fun release() {
        synchronized(gate) { running = maxOf(0, running - 1); gate.notifyAll() }
    }

    /**
     * Monitor shared by acquire, acquireSlot, release and stop; every read and write of running
     * happens while holding it.
     */
    private val gate = Object()
    /**
     * Number of uploads holding a slot, across both the Job and FileJob paths.
     */
    private var running = 0

    /** Скопировать фото локально и при необходимости перевести HEIC в JPEG. */
    private fun stabilizePhoto(context: Context, part: Part) {
        val local = spool(context, part.uri)
        val jpeg = if (isHeic(context, part.uri, local.file)) transcodeHeic(local.file) else null
        val outbound = jpeg ?: local.file
        if (jpeg != null && local.owned && jpeg != local.file) local.file.delete()
        // The part now points at a local file, so a retry of this Job reads the local copy rather
        // than the original content URI.
        part.uri = Uri.fromFile(outbound)
    }

    /** Скопировать URI в локальный файл кэша до отправки; file:// используется как есть. */
    private fun spool(context: Context, uri: Uri): Spool {
        if (uri.scheme == "file") {
            val file = File(uri.path.orEmpty())
            if (!file.isFile || file.length() <= 0L) throw ServerException("Файл пустой")
            return Spool(file, false)
        }
        val directory = File(context.cacheDir, "outbound").apply { mkdirs() }
        // nanoTime gives each spooled copy its own name inside cacheDir/outbound.
        val file = File(directory, "photo-" + System.nanoTime())
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                file.outputStream().use { output -> input.copyTo(output) }
            } ?: throw ServerException("Не удалось прочитать файл")
        } catch (error: ServerException) {
            file.delete()
            throw error
        } catch (_: SecurityException) {
            file.delete()
            throw ServerException("Нет доступа к фото")
        } catch (_: Exception) {
            file.delete()
            throw ServerException("Не удалось прочитать файл")
        }
        if (file.length() <= 0L) {
            file.delete()
            throw ServerException("Файл пустой")
        }
        return Spool(file, true)
    }

    /**
     * Checks in order of cost: the resolver MIME type, then the display name's extension, then the
     * file header.
     */
    private fun isHeic(context: Context, uri: Uri, file: File): Boolean {
        val mime = context.contentResolver.getType(uri).orEmpty().lowercase()
        if (mime.contains("heic") || mime.contains("heif")) return true
        val name = fileName(context, uri).lowercase()
        if (name.endsWith(".heic") || name.endsWith(".heif")) return true
        // Иначе ищем ISOBMFF brand в первых байтах файла.
        return runCatching {
            file.inputStream().use { input ->
                val header = ByteArray(32)
                val size = input.read(header)
                size >= 12 && String(header, 0, size, Charsets.ISO_8859_1)
                    .let { "heic" in it || "heif" in it || "mif1" in it }
            }
        }.getOrDefault(false)
    }

    /** Декодировать HEIC системным ImageDecoder и сохранить рядом как JPEG. */
    private fun transcodeHeic(source: File): File? {
        // ImageDecoder exists only from API 28. On older devices this returns null, so the
        // original HEIC file is uploaded unchanged.
        if (Build.VERSION.SDK_INT < 28) return null
        return runCatching {
            val decoder = ImageDecoder.createSource(source)
            val bitmap = ImageDecoder.decodeBitmap(decoder) { image, info, _ ->
                image.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                // Уменьшаем вдвое, пока длинная сторона больше 4096 px.
                var sample = 1
                val maxEdge = maxOf(info.size.width, info.size.height).coerceAtLeast(1)
                // Example: a 12000×9000 photo gives maxEdge 12000. Sample 1 leaves 12000, sample 2
                // leaves 6000, sample 4 leaves 3000, and the loop stops at 4. The sample cap is
                // 64, once sample passes 32.
                while (maxEdge / sample > 4096 && sample <= 32) sample *= 2
                image.setTargetSampleSize(sample)
            }
            // The JPEG goes next to the source with a .jpg name. If the source already ends in
            // .jpg, output is the same file, which is why stabilizePhoto compares the two before
            // deleting.
            val output = File(source.parentFile, source.nameWithoutExtension + ".jpg")
            output.outputStream().use { stream ->
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)) {
                    bitmap.recycle(); output.delete(); return null
                }
            }
            bitmap.recycle()
            // An empty output or any decode failure gives null, and callers then fall back to the
            // untranscoded file.
            if (output.length() > 0L) output else { output.delete(); null }
        }.getOrNull()
    }

    /**
     * Returns the size in bytes, or -1 when it is unknown. It tries the file length, then the
     * provider's SIZE column, then the asset file descriptor.
     */
    private fun fileSize(context: Context, uri: Uri): Long {
        if (uri.scheme == "file") {
            val local = File(uri.path.orEmpty()).length()
            if (local > 0L) return local
        }
        context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0).takeIf { it > 0L }?.let { return it }
        }
        // Потоковые провайдеры часто не дают _size, но descriptor может знать длину.
        return runCatching {
            // AssetFileDescriptor reports an unknown length as -1, which passes through unchanged,
            // and callers treat it as unknown.
            context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length }
        }.getOrNull() ?: -1L
    }

    /**
     * Uses the provider's display name when there is one. Otherwise it falls back to a generic
     * name whose extension matches the media type, which mime() then reads.
     */
    private fun fileName(context: Context, uri: Uri, isVideo: Boolean = false): String {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0).takeIf { !it.isNullOrBlank() }?.let { return it } }
        return if (isVideo) "video.mp4" else "photo.jpg"
    }

    /**
     * The resolver's MIME type wins. Otherwise the extension decides, for example "clip.MOV" gives
     * "mov" and so video/quicktime, and an unknown extension falls back to mp4 or jpeg by media
     * type.
     */
    private fun mime(context: Context, uri: Uri, name: String, isVideo: Boolean): String =
        context.contentResolver.getType(uri)?.takeIf { it.isNotBlank() }
            ?: when (name.substringAfterLast('.', "").lowercase()) {
                "gif" -> "image/gif"
                "png" -> "image/png"
                "webp" -> "image/webp"
                "mp4" -> "video/mp4"
                "mov" -> "video/quicktime"
                "webm" -> "video/webm"
                else -> if (isVideo) "video/mp4" else "image/jpeg"
            }

    /**
     * Returns width to height, or null when it cannot be read. Null leaves the size fields out of
     * the registration body.
     */
    private fun pixelSize(context: Context, part: Part): Pair<Int, Int>? {
        if (!part.isVideo) {
            // Bounds-only decode читает только заголовок; полное фото здесь не грузим в память.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(part.uri)?.use {
                BitmapFactory.decodeStream(it, null, options)
            }
            return if (options.outWidth > 0 && options.outHeight > 0)
                options.outWidth to options.outHeight else null
        }
        // Videos are measured with MediaMetadataRetriever. Any exception gives null, and the
        // retriever is released in every case.
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, part.uri)
            val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()
            val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()
            if (width != null && height != null && width > 0 && height > 0) width to height else null
        } catch (_: Exception) {
            null
        } finally {
            runCatching { retriever.release() }
        }
    }

    /**
     * Progress is fire-and-forget: the worker posts it and carries on without waiting.
     */
    private fun deliverProgress(peerId: String, localId: Int, snap: UploadSnap) {
        AndroidUtilities.runOnUiThread({ for (listener in listeners) listener.onProgress(peerId, localId, snap) })
    }

    /**
     * Blocks the worker until the listeners have answered on the UI thread. If they take longer
     * than 2 seconds, handled is returned as false and the caller writes the message to
     * HistoryStore.
     */
    private fun deliverFinished(peerId: String, seed: ChatSeed): Boolean {
        var handled = false
        // Ждём ответа слушателей на главном потоке не дольше 2 секунд.
        val latch = CountDownLatch(1)
        AndroidUtilities.runOnUiThread({
            // Every listener is called, not only until the first true; handled is true if any of
            // them accepts the message.
            for (listener in listeners) if (listener.onFinished(peerId, seed)) handled = true
            latch.countDown()
        })
        latch.await(2, TimeUnit.SECONDS)
        return handled
    }

    /**
     * Runs wholly on the UI thread. The tariff limit is derived from the failure message text, and
     * each listener is offered the limit until one accepts it.
     */
    private fun deliverFailed(peerId: String, localId: Int, message: String) {
        AndroidUtilities.runOnUiThread({
            val limit = PremiumStore.noticeFor(message)
            val activity = AppForeground.resumed
            // Лимит показывает слушатель, а если никто не взял — глобальный попап.
            val handledByChat = limit != null && listeners.any { it.onLimit(peerId, localId, limit) }
            // The global popup needs a resumed activity; with none in the foreground the limit is
            // not shown anywhere.
            if (limit != null && activity != null && !handledByChat) PremiumNotice.show(activity, limit)
            // The first listener that handles the failure ends delivery. If none does, the failed
            // state is put on UploadIndicator here.
            for (listener in listeners) if (listener.onFailed(peerId, localId, message)) {
                return@runOnUiThread
            }
            UploadIndicator.put(localId, UploadSnap.failed())
        })
    }

    /**
     * Return values from onCancelled are ignored; every listener is told.
     */
    private fun deliverCancelled(peerId: String, localId: Int) {
        AndroidUtilities.runOnUiThread({
            for (listener in listeners) listener.onCancelled(peerId, localId)
        })
    }

    /**
     * State of one photo or video upload. The volatile flags are written by cancel and retry on
     * other threads and read by the worker. done persists across retries, so registered parts are
     * not sent again.
     */
    private class Job(
        val localId: Int,
        val peerId: String,
        val caption: String,
        val parts: List<Part>,
        var seed: ChatSeed,
        val done: ArrayList<Uploaded> = ArrayList(),
        @Volatile var cancelled: Boolean = false,
        @Volatile var failed: Boolean = false,
        @Volatile var connection: HttpURLConnection? = null,
        @Volatile var held: Boolean = false,
        var groupId: String? = null
    )

    /**
     * uri is mutable because stabilizePhoto swaps it for the local or transcoded copy.
     */
    private class Part(
        /** Локальный вход загрузки; HEIC здесь мог стать JPEG. */
        var uri: Uri,
        /** Ключ локального превью. */
        val imageKey: String,
        val isVideo: Boolean,
        val aspect: Float,
        val duration: Int
    )

    /**
     * owned is true only for copies made by spool, which may therefore be deleted after a
     * transcode.
     */
    private class Spool(
        val file: File,
        val owned: Boolean
    )

    /**
     * One part already registered on the server. size is counted into the progress base of later
     * parts and of retries.
     */
    private class Uploaded(
        val part: Part,
        /** Канонический путь загруженного файла. */
        val fileUrl: String,
        val serverId: String,
        val size: Long
    )

    // Произвольный outbound-контракт

    /** Зарегистрированный на сервере файл. */
    private class Registered(
        val fileUrl: String,
        val serverId: String,
        val size: Long
    )

    /**
     * State of one payload upload. It has no record of finished parts, so a retry uploads and
     * registers every part again from the first.
     */
    private class FileJob(
        val localId: Int,
        val peerId: String,
        var seed: ChatSeed,
        val parts: List<OutboundPart>,
        @Volatile var cancelled: Boolean = false,
        @Volatile var failed: Boolean = false,
        @Volatile var connection: HttpURLConnection? = null
    )

    /** Поставить произвольный исходящий payload: альбом, файл, голос, кружок или
     *  стикер. `announce` — проигрывать ли звук отправки. */
    fun enqueuePayload(context: Context, peerId: String, seed: ChatSeed,
                       parts: List<OutboundPart>, announce: Boolean = true) {
        /**
         * An empty payload is reported as unreadable and is never queued.
         */
        if (parts.isEmpty()) {
            deliverFailed(peerId, seed.id, "Не удалось прочитать файл")
            return
        }
        if (announce) {
            MessageSounds.playOutgoing(peerId)
        }
        InboxStore.noteIncoming(peerId, DialogText.line(seed), seed.createdAtMillis, false)
        val app = context.applicationContext
        val job = FileJob(seed.id, peerId, seed, parts)
        synchronized(files) { files[job.localId] = job }
        UploadIndicator.put(seed.id, UploadSnap.preparing())
        executor.execute { runFile(app, job) }
    }

    /**
     * Same shape as run, except that acquireSlot reports through its return value whether a slot
     * was taken.
     */
    private fun runFile(context: Context, job: FileJob) {
        var held = false
        try {
            held = acquireSlot { job.cancelled }
            // A job cancelled while it waited holds no slot and ends quietly.
            if (!held || job.cancelled) return
            if (!sendFiles(context, job)) return
        } catch (e: Exception) {
            if (job.cancelled) return
            job.failed = true
            UploadIndicator.put(job.localId, UploadSnap.failed())
            deliverFailed(job.peerId, job.localId, (e as? ServerException)?.message ?: "Не удалось отправить")
        } finally {
            if (held) release()
        }
    }

    /**
     * Registers parts in order. The finished seed is built only after every part has succeeded,
     * and any exception leaves the job in files for retry.
     */
    private fun sendFiles(context: Context, job: FileJob): Boolean {
        val uploaded = ArrayList<Registered>()
        job.parts.forEachIndexed { index, part ->
            if (job.cancelled) return false
            val canonical = part.canonicalUrl?.let(ServerApi::canonicalMediaPath).orEmpty()
            // Уже загруженный или пересланный файл не отправляется повторно.
            val item = if (canonical.contains("/api/media/objects/"))
                registerFile(job, part, canonical, index)
            else uploadFile(context, job, part, index)
            uploaded.add(item)
        }
        if (job.cancelled) return false
        val final = applyFiles(job.seed, job.parts, uploaded)
        job.seed = final
        UploadIndicator.put(job.localId, null)
        synchronized(files) { files.remove(job.localId) }
        // As in uploadJob, a message no listener accepts within the delivery wait goes to
        // HistoryStore.
        if (deliverFinished(job.peerId, final)) return true
        HistoryStore.upsert(job.peerId, final)
        return true
    }

    /**
     * Resolves the source, optionally copies it locally, checks limits, PUTs it to a presigned URL
     * and registers it. Progress is per part, sent out of this part's bytes, unlike the album-wide
     * count in uploadJob.
     */
    private fun uploadFile(context: Context, job: FileJob, source: OutboundPart,
                           itemIndex: Int): Registered {
        val uri = resolveOutboundUri(context, source) ?: throw ServerException("Не удалось прочитать файл")
        var name = source.fileName
        var mime = source.mime
        // A positive declared byteSize is trusted. Otherwise the size is measured from the URI,
        // and -1 forces a local copy below.
        var bytes = source.byteSize.takeIf { it > 0L } ?: fileSize(context, uri)
        // Фото не из file:// и файлы неизвестного размера сначала копируем локально;
        // HEIC-фото при этом переводим в JPEG.
        var upload = uri
        val isPhoto = source.serverKind == "photo"
        if ((isPhoto && upload.scheme != "file") || bytes <= 0L) {
            val local = spool(context, upload)
            var file = local.file
            if (isPhoto && isHeic(context, upload, file)) {
                val outbound = transcodeHeic(file)
                if (outbound != null) {
                    // A successful transcode replaces the copy. The name and MIME type switch to
                    // JPEG so presign and registration describe the bytes actually sent.
                    if (local.owned) file.delete()
                    name = "photo.jpg"
                    mime = "image/jpeg"
                    file = outbound
                }
            }
            upload = Uri.fromFile(file)
            bytes = file.length()
        }
        if (bytes <= 0L) throw ServerException("Файл пустой")
        PremiumStore.notice(bytes)?.let { throw ServerException(it) }
        val category = category(source.serverKind)
        var presign = ServerApi.presignMedia(name, mime, bytes, category, AccountSession.userId)
        var retries = 0
        while (presign.uploadUrl.isNotBlank()) {
            val url = presign.uploadUrl
            presign.maxBytes?.let { objectLimit ->
                if (bytes > objectLimit) {
                    throw ServerException(PremiumStore.sizeNotice(objectLimit, PremiumStore.isPremium))
                }
            }
            try {
                putFile(job, url, context, upload, bytes, mime) { sent ->
                    val snap = UploadSnap.sending(sent, bytes)
                    UploadIndicator.put(job.localId, snap)
                    deliverProgress(job.peerId, job.localId, snap)
                }
                // A cancel during the PUT becomes an exception; runFile sees job.cancelled and
                // returns without reporting a failure.
                if (job.cancelled) throw ServerException("Не удалось отправить")
                val canonical = ServerApi.canonicalMediaPath(presign.publicUrl).ifBlank { presign.publicUrl }
                return registerFile(
                    job,
                    source.copy(mime = mime, fileName = name),
                    canonical,
                    itemIndex,
                    storedFileName = presign.objectKey,
                    confirmedByteSize = bytes,
                    storagePool = presign.storagePool
                )
            } catch (_: PresignExpired) {
                // Same limit as putWithFreshPresign: two fresh URLs after expiry, so at most three
                // PUT attempts.
                if (++retries > 2) throw ServerException("Не удалось подготовить загрузку")
                presign = ServerApi.presignMedia(name, mime, bytes, category, AccountSession.userId)
            }
        }
        throw ServerException("Не удалось подготовить загрузку")
    }

    /**
     * Registers one uploaded or already hosted object. When no stored name is given, the object
     * key is derived from the canonical path.
     */
    private fun registerFile(
        job: FileJob,
        source: OutboundPart,
        canonical: String,
        itemIndex: Int,
        storedFileName: String? = null,
        confirmedByteSize: Long = 0L,
        storagePool: Int = 0
    ): Registered {
        // Size is never below 1: the confirmed upload size if known, else the declared size, else
        // 1.
        val size = maxOf(1L, if (confirmedByteSize > 0L) confirmedByteSize else source.byteSize)
        val body = JSONObject()
            .put("fromUserId", AccountSession.userId).put("toUserId", job.peerId)
            .put("messageText", source.messageText).put("kind", source.serverKind)
            .put("fileName", source.fileName).put("fileUrl", canonical)
            .put("storedFileName", storedFileName ?: ServerApi.objectKey(canonical))
            .put("size", size)
            .put("storagePool", storagePool)
        source.groupId?.takeIf { it.isNotBlank() }?.let { body.put("groupId", it).put("group_id", it) }
        source.albumCount?.let { body.put("albumCount", it).put("album_count", it) }
        source.forwardedFromName?.takeIf { it.isNotBlank() }?.let { body.put("forwardedFromName", it) }
        source.audioDuration?.let { body.put("audioDuration", it) }
        source.audioWaveform?.takeIf { it.isNotBlank() }?.let { body.put("audioWaveform", it) }
        source.imageWidth?.let { body.put("imageWidth", it).put("image_width", it) }
        source.imageHeight?.let { body.put("imageHeight", it).put("image_height", it) }
        // Текст для поиска — подпись, а без неё searchText части.
        val searchText = source.messageText.trim().ifBlank { source.searchText.trim() }
        if (searchText.isNotEmpty()) body.put("searchText", searchText)
        // Unlike uploadJob, the client stable id is sent for every part, grouped or not.
        if (job.seed.serverId.isNotBlank()) body.put("clientStableId", job.seed.serverId)
        val registered = ServerApi.registerMedia(body)
        // A blank server id falls back to the file name, so each part still has a non-blank id in
        // serverMessageIds.
        return Registered(canonical.ifBlank { registered.fileUrl },
            registered.id.ifBlank { source.fileName },
            size)
    }

    /**
     * Builds the final seed. A single non-album part fills the field for its message kind;
     * anything else becomes an album with one item per registered part.
     */
    private fun applyFiles(seed: ChatSeed, parts: List<OutboundPart>,
                           uploaded: List<Registered>): ChatSeed {
        if (uploaded.size == 1 && seed.kind != ChatItemKind.ALBUM) {
            val item = uploaded.first()
            val url = ServerApi.absolute(item.fileUrl)
            val serverId = item.serverId.ifBlank { seed.serverId }
            val serverIds = listOf(serverId).filter { it.isNotBlank() }
            val canonical = ServerApi.canonicalMediaPath(item.fileUrl)
            // MUSIC and FILE keep their local display fields and only gain server ids and the
            // canonical path; FILE also takes the confirmed size when it is positive.
            return when (seed.kind) {
                ChatItemKind.STICKER -> seed.copy(stickerName = url, serverId = serverId,
                    serverMessageIds = serverIds, canonicalUrl = canonical)
                ChatItemKind.VOICE -> seed.copy(voiceFileName = url.ifBlank { seed.voiceFileName },
                    serverId = serverId, serverMessageIds = serverIds, canonicalUrl = canonical)
                ChatItemKind.VIDEO_NOTE -> seed.copy(videoUri = url, serverId = serverId,
                    serverMessageIds = serverIds, canonicalUrl = canonical)
                ChatItemKind.VIDEO -> seed.copy(videoUri = url, serverId = serverId, serverMessageIds = serverIds,
                    canonicalUrl = canonical)
                ChatItemKind.MUSIC -> seed.copy(serverId = serverId, serverMessageIds = serverIds,
                    canonicalUrl = canonical)
                ChatItemKind.FILE -> seed.copy(serverId = serverId, serverMessageIds = serverIds,
                    canonicalUrl = canonical, byteSize = item.size.takeIf { it > 0L } ?: seed.byteSize)
                else -> seed.copy(photoName = url, serverId = serverId, serverMessageIds = serverIds,
                    canonicalUrl = canonical)
            }
        }
        val items = ArrayList<ChatAlbumItem>()
        // Items are matched to the parts and to the seed's previous album items by index. A
        // missing previous item gives aspect 1 and a duration taken from audioDuration, or 0.
        uploaded.forEachIndexed { index, item ->
            val source = parts.getOrNull(index)
            val previous = seed.albumItems.getOrNull(index)
            val url = ServerApi.absolute(item.fileUrl)
            val video = source?.serverKind == "video" || source?.serverKind == "videoMessage" ||
                previous?.isVideo == true
            items.add(ChatAlbumItem(
                photoName = url, aspect = previous?.aspect ?: 1f, isVideo = video,
                videoUri = url.takeIf { video },
                videoDuration = previous?.videoDuration
                    ?: source?.audioDuration?.toInt() ?: 0,
                serverId = item.serverId))
        }
        // The album id is the first part's groupId, else the first server id. Unlike applyUploaded
        // there is no fallback to the seed's serverId, so it can end up empty.
        val groupId = parts.firstOrNull()?.groupId.orEmpty()
            .ifBlank { uploaded.firstOrNull()?.serverId.orEmpty() }
        return seed.copy(
            albumItems = items, serverId = groupId,
            serverMessageIds = uploaded.map { it.serverId }.filter(String::isNotBlank))
    }

    /**
     * Returns null when the part has no URI, which uploadFile reports as unreadable. Non-HTTP URIs
     * pass through unchanged.
     */
    private fun resolveOutboundUri(context: Context, part: OutboundPart): Uri? {
        val source = part.uri ?: return null
        if (source.scheme != "http" && source.scheme != "https") return source
        // Remote sources are downloaded once into the file from AnimojiLibrary.cacheFile for that
        // URL. A non-empty cached file is reused with no network access.
        val cached = AnimojiLibrary.cacheFile(context, source.toString())
        if (!cached.isFile || cached.length() <= 0L) {
            val connection = (URL(source.toString()).openConnection() as HttpURLConnection)
            connection.connectTimeout = 20_000
            connection.readTimeout = 30_000
            connection.instanceFollowRedirects = true
            try {
                connection.inputStream.use { input -> cached.outputStream().use { output -> input.copyTo(output) } }
            } catch (error: Exception) {
                // A partial download is deleted before the error is rethrown, so the next attempt
                // does not reuse a truncated file.
                cached.delete()
                throw error
            } finally { connection.disconnect() }
        }
        return Uri.fromFile(cached)
    }

    /**
     * Same wait as acquire, but the cancel check is a lambda and the result reports whether
     * running was incremented.
     */
    private fun acquireSlot(cancelled: () -> Boolean): Boolean = synchronized(gate) {
        while (running >= PremiumStore.slots() && !cancelled()) gate.wait(250)
        if (cancelled()) false else { running++; true }
    }

    /**
     * Same protocol as put, with the copy loop inline. A cancel seen mid-stream returns without
     * reading the response.
     */
    private fun putFile(job: FileJob, url: String, context: Context, uri: Uri, size: Long, mime: String,
                        onSent: (Long) -> Unit) {
        val connection = (URL(url).openConnection() as HttpURLConnection)
        job.connection = connection
        try {
            connection.connectTimeout = 20_000
            connection.readTimeout = 120_000
            connection.doOutput = true
            connection.requestMethod = "PUT"
            connection.setFixedLengthStreamingMode(size)
            connection.setRequestProperty("Content-Type", mime)
            connection.instanceFollowRedirects = true
            context.contentResolver.openInputStream(uri)?.use { input ->
                connection.outputStream.use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var sent = 0L
                    var lastTime = 0L
                    while (true) {
                        // Отменено во время отправки — ответ сервера не ждём.
                        if (job.cancelled) return
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        sent += read
                        val now = SystemClock.uptimeMillis()
                        // Throttled like copy: a progress call at most every 80 ms, plus one when
                        // exactly size bytes have been sent.
                        if (sent == size || now - lastTime >= 80) {
                            lastTime = now
                            onSent(sent)
                        }
                    }
                }
            } ?: throw ServerException("Не удалось прочитать файл")
            val code = connection.responseCode
            if (job.cancelled) return
            if (code == 403 || code == 410) throw PresignExpired()
            if (code !in 200..299) {
                val text = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                throw ServerException(text.ifBlank { "Ошибка загрузки ($code)" }.take(180))
            }
        } finally {
            job.connection = null
            connection.disconnect()
        }
    }

    /**
     * Maps the server kind to the storage category sent to presignMedia. For example
     * "videoMessage" maps to "videos", and any unlisted kind maps to "files".
     */
    private fun category(kind: String): String = when (kind) {
        "photo" -> "photos"
        "video", "videoMessage" -> "videos"
        "audio" -> "audio"
        "animoji" -> "stickers"
        else -> "files"
    }
}
