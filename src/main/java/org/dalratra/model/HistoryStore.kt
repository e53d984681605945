package org.dalratra.model

import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.util.AndroidUtilities

/**
 * Keeps per-account, per-peer chat history as JSON files. Every read-modify-write and every file
 * write is funnelled through one writer executor, while load reads the file directly on the
 * calling thread.
 */
object HistoryStore {

    /**
     * Result of load. seeds are sorted newest first, cursor is null when none was stored, and
     * hasMore defaults to true when the file is missing, unreadable or lacks the flag.
     */
    data class Snapshot(val seeds: List<ChatSeed>, val cursor: String?, val hasMore: Boolean)

    const val WINDOW = 44
    const val RESERVE = 44
    const val REVEAL = 16

    /** Single background writer so file writes never interleave. */
    @Volatile private var writerThread: Thread? = null
    /**
     * The thread factory records the thread it creates in writerThread, so save can tell when it
     * is already running inside a writer task. A single-thread executor runs queued tasks one at a
     * time in submission order.
     */
    private val writer = Executors.newSingleThreadExecutor { r -> Thread(r).also { writerThread = it } }

    /**
     * Returns null when there is no app context or either id is empty, and every caller then skips
     * the read or write. For account "u1" and peer "p9" the path is filesDir/history-u1-p9.json.
     */
    fun file(peerId: String): File? {
        // Scoped per account so local accounts on one device never share cached history.
        val account = AccountSession.userId
        val ctx = AndroidUtilities.appContext ?: return null
        if (account.isEmpty() || peerId.isEmpty()) return null
        return File(ctx.filesDir, "history-$account-$peerId.json")
    }

    fun load(peerId: String): Snapshot {
        // No resolvable file and a missing file both give the same empty snapshot with hasMore
        // true.
        val f = file(peerId) ?: return Snapshot(emptyList(), null, true)
        if (!f.exists()) return Snapshot(emptyList(), null, true)
        // Any failure while reading or parsing, such as malformed JSON, is swallowed and yields
        // the empty snapshot instead of throwing.
        return runCatching {
            val root = JSONObject(f.readText())
            val arr = root.optJSONArray("messages") ?: JSONArray()
            val out = ArrayList<ChatSeed>()
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped, and parse drops entries without a
                // serverId, so a partly bad file still loads its good messages.
                val obj = arr.optJSONObject(i) ?: continue
                parse(obj)?.let { out.add(it) }
            }
            // Always newest first, regardless of how the cache was written.
            val seeds = out.sortedByDescending { HistoryMessages.orderMillis(it.createdAtMillis) }
            Snapshot(
                seeds = seeds,
                cursor = root.optString("cursor").takeIf { it.isNotBlank() },
                hasMore = root.optBoolean("hasMore", true),
            )
        }.getOrElse { Snapshot(emptyList(), null, true) }
    }

    /** Stamp an edited message's new text into the on-disk cache and mark it edited. */
    fun updateEdited(peerId: String, messageId: String, text: String) =
        updateReaction(peerId, messageId) { it.copy(text = text, edited = true) }

    /** Asynchronously rewrites the single cached message whose [ChatSeed.serverId] or any
     *  merged [ChatSeed.serverMessageIds] entry matches [messageId], applying [apply] to it,
     *  and persists it through [save] on the single writer thread. No-op when the id can't
     *  be found in this peer's cache. */
    fun updateReaction(peerId: String, messageId: String, apply: (ChatSeed) -> ChatSeed) {
        // Empty ids return before anything is queued, so no file is touched.
        if (peerId.isEmpty() || messageId.isEmpty()) return
        writer.execute {
            // The load runs inside the writer task, so this read-modify-write cannot interleave
            // with other queued updates. Because save runs inline on the writer thread, the new
            // file is written before the next task loads.
            val snap = load(peerId)
            val idx = snap.seeds.indexOfFirst {
                // Matches either the primary serverId or any id merged into this message, so an
                // update addressed to a merged echo still finds it.
                messageId == it.serverId || it.serverMessageIds.contains(messageId)
            }
            if (idx < 0) return@execute
            // Only the first match is replaced. If no seed matches, the task returned above and
            // nothing is saved.
            val updated = snap.seeds.toMutableList().also { it[idx] = apply(it[idx]) }
            save(peerId, updated, snap.cursor, snap.hasMore)
        }
    }

    /** Add/replace a single message in the cached history. */
    fun upsert(peerId: String, seed: ChatSeed) {
        // Runs on the writer, so the load, merge and save below happen as one step relative to
        // other cache updates.
        writer.execute {
            val snap = load(peerId)
            // Match by local id or by echo collapse, and collapse in the same op so the cache
            // never persists a duplicate.
            val current = snap.seeds.toMutableList()
            // A seed matches when it shares the local id or when collapseEchoes folds the pair
            // into a single entry, meaning HistoryMessages treats the two as echoes of one
            // message.
            val match = current.indexOfFirst { it.id == seed.id || HistoryMessages.collapseEchoes(listOf(it, seed)).size == 1 }
            val stripped = seed
            // On a match the stored entry and the new seed are merged by collapseEchoes rather
            // than simply overwritten.
            if (match >= 0) current[match] = HistoryMessages.collapseEchoes(listOf(current[match], stripped)).first()
            else current.add(0, stripped) // newest first → insert at the front
            // Collapsing the whole list again removes any remaining echo pairs, and re-sorting
            // restores newest-first order after the front insert.
            val collapsed = HistoryMessages.collapseEchoes(current).sortedByDescending { HistoryMessages.orderMillis(it.createdAtMillis) }
            save(peerId, collapsed, snap.cursor, snap.hasMore)
        }
    }

    /**
     * The list is copied on the caller's thread, so the queued task never
     * sees later changes to the caller's list. The write itself always runs on the writer thread,
     * and runs inline when save is called from a writer task.
     */
    fun save(peerId: String, seeds: List<ChatSeed>, cursor: String?, hasMore: Boolean) {
        // Returns without writing when file gives null, for example when no account is signed in.
        val f = file(peerId) ?: return
        val snapshot = seeds.toList()
        val task = Runnable {
            val arr = JSONArray()
            for (s in snapshot) arr.put(write(s))
            val root = JSONObject()
                .put("cursor", cursor ?: "")
                .put("hasMore", hasMore)
                .put("messages", arr)
            // mkdirs guards against a missing parent directory. Write failures are swallowed, so a
            // failed save leaves the previous file and reports nothing.
            runCatching { f.parentFile?.mkdirs(); f.writeText(root.toString()) }
        }
        // Inline execution matters when save is called from updateReaction or upsert. Queued
        // instead, the write could run after a task already waiting in the queue loads the old
        // file, and that task's save would overwrite this change.
        if (Thread.currentThread() === writerThread) task.run() else writer.execute(task)
    }

    /**
     * Nullable strings are stored as "", and parse turns blank strings back into null. The
     * creation time goes under the key "at".
     */
    private fun write(s: ChatSeed): JSONObject {
        val albumArr = JSONArray()
        for (it in s.albumItems) albumArr.put(
            JSONObject()
                .put("photo", it.photoName)
                .put("aspect", it.aspect.toDouble())
                .put("video", it.isVideo)
                .put("videoName", it.videoName ?: "")
                .put("videoUri", it.videoUri ?: "")
                .put("duration", it.videoDuration)
                .put("id", it.serverId)
        )
        val reactorsArr = JSONArray()
        for (r in s.reactionReactors) reactorsArr.put(
            JSONObject()
                .put("userId", r.userId)
                .put("reaction", r.reaction)
                .put("username", r.username)
                .put("avatarUrl", r.avatarUrl)
        )
        return JSONObject()
            .put("serverId", s.serverId)
            .put("outgoing", s.outgoing)
            .put("kind", s.kind.name)
            .put("text", s.text)
            .put("time", s.time)
            .put("at", s.createdAtMillis)
            .put("photo", s.photoName ?: "")
            .put("aspect", s.photoAspect.toDouble())
            .put("video", s.videoName ?: "")
            .put("videoUri", s.videoUri ?: "")
            .put("videoDuration", s.videoDuration)
            .put("sticker", s.stickerName ?: "")
            .put("voice", s.voiceFileName ?: "")
            .put("voiceDuration", s.voiceDuration)
            .put("album", albumArr)
            .put("ids", JSONArray(s.serverMessageIds))
            // Reply/forward: persisted so a reply and its quoted line survive a cache round-trip.
            .put("anchorId", s.anchorId)
            .put("replyStableId", s.replyStableId)
            .put("replySnippet", s.replySnippet)
            .put("replyAuthor", s.replyAuthor)
            .put("replyAvatarUrl", s.replyAvatarUrl)
            .put("replyAnimoji", s.replyAnimoji)
            .put("forwardedFromName", s.forwardedFromName)
            .put("audioWaveform", s.audioWaveform)
            .put("canonicalUrl", s.canonicalUrl)
            .put("packId", s.packId)
            .put("byteSize", s.byteSize)
            .put("fileName", s.fileName)
            .put("edited", s.edited)
            // System "pinned a message" notice payload.
            .put("pinNotice", s.pinNotice)
            .put("reaction", s.reaction ?: "")
            // Reactor list ({userId,reaction,username,avatarUrl}).
            .put("reactors", reactorsArr)
    }

    /**
     * Returns null for entries without a serverId, which load then skips.
     */
    private fun parse(o: JSONObject): ChatSeed? {
        val serverId = o.optString("serverId")
        if (serverId.isEmpty()) return null
        // A missing or unknown kind name makes valueOf throw, which falls back to TEXT.
        val kind = runCatching { ChatItemKind.valueOf(o.optString("kind")) }.getOrDefault(ChatItemKind.TEXT)

        val albumArr = o.optJSONArray("album")
        val albumItems = ArrayList<ChatAlbumItem>()
        if (albumArr != null) for (i in 0 until albumArr.length()) {
            val x = albumArr.optJSONObject(i) ?: continue
            val photoName = x.optString("photo")
            // Album items without a photo name are dropped.
            if (photoName.isEmpty()) continue
            albumItems.add(
                ChatAlbumItem(
                    photoName = photoName,
                    aspect = x.optDouble("aspect", 1.0).toFloat(),
                    isVideo = x.optBoolean("video"),
                    videoName = x.optString("videoName").takeIf { it.isNotBlank() },
                    videoUri = x.optString("videoUri").takeIf { it.isNotBlank() },
                    videoDuration = x.optInt("duration"),
                    serverId = x.optString("id"),
                )
            )
        }
        // An album whose items were all dropped is discarded entirely rather than kept empty.
        if (kind == ChatItemKind.ALBUM && albumItems.isEmpty()) return null

        val photo = o.optString("photo").takeIf { it.isNotBlank() }
        // Re-resolve the cached photo name to its absolute URL.
        val photoUrl = photo?.let { ServerApi.absolute(it) }
        return ChatSeed(
            id = intId(serverId),
            outgoing = o.optBoolean("outgoing"),
            text = o.optString("text"),
            time = o.optString("time"),
            kind = kind,
            photoName = photoUrl,
            photoAspect = o.optDouble("aspect", 1.0).toFloat(),
            videoName = o.optString("video").takeIf { it.isNotBlank() },
            videoUri = o.optString("videoUri").takeIf { it.isNotBlank() },
            videoDuration = o.optInt("videoDuration"),
            stickerName = o.optString("sticker").takeIf { it.isNotBlank() },
            voiceFileName = o.optString("voice").takeIf { it.isNotBlank() },
            voiceDuration = o.optDouble("voiceDuration"),
            albumItems = albumItems,
            serverId = serverId,
            serverMessageIds = buildList {
                val a = o.optJSONArray("ids")
                // Blank or non-string entries are skipped, so serverMessageIds holds only
                // non-blank ids.
                if (a != null) for (i in 0 until a.length()) a.optString(i).takeIf { it.isNotBlank() }?.let(::add)
            },
            anchorId = o.optString("anchorId"),
            replyStableId = o.optString("replyStableId"),
            replySnippet = o.optString("replySnippet"),
            replyAuthor = o.optString("replyAuthor"),
            replyAvatarUrl = o.optString("replyAvatarUrl"),
            replyAnimoji = o.optBoolean("replyAnimoji"),
            forwardedFromName = o.optString("forwardedFromName"),
            audioWaveform = o.optString("audioWaveform"),
            canonicalUrl = o.optString("canonicalUrl"),
            packId = o.optString("packId"),
            byteSize = o.optLong("byteSize"),
            edited = o.optBoolean("edited"),
            fileName = o.optString("fileName"),
            pinNotice = o.optString("pinNotice"),
            // Reaction and the reactor list.
            reaction = o.optString("reaction").takeIf { it.isNotBlank() },
            reactionReactors = ChatReactions.decode(o.optJSONArray("reactors")),
            createdAtMillis = o.optLong("at"),
        )
    }

    /**
     * Masking the hash clears the sign bit, and zero becomes 1, so the id is always positive. For
     * example, a hash of -5 gives 2147483643. Different serverIds can still hash to the same id.
     */
    private fun intId(raw: String): Int = (raw.hashCode() and 0x7fffffff).let { if (it == 0) 1 else it }
}
