package org.dalratra.model

import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerMessage
import org.dalratra.util.AndroidUtilities

/**
 * The durable tombstone set: message ids that must never be shown again.
 * Deleted ids get a tombstone and a pending server delete; both are persisted
 * and the pending deletes are retried on every flush.
 *
 * Per account (file named by user id), best effort, writes run off the caller's thread.
 */
object DeletedMessages {
    private val writer = Executors.newSingleThreadExecutor()
    private val tombstones = HashSet<String>()
    private val pending = ArrayList<Pending>()
    private val inflight = HashSet<String>()
    private var loadedFor = ""

    /** Whether a freshly fetched server row may be shown: not if its id or
     *  its group id is tombstoned. */
    internal fun allow(message: ServerMessage): Boolean {
        ensure()
        if (tombstones.contains(message.id)) return false
        // A tombstoned group id hides every message in that group.
        return message.groupId.isBlank() || !tombstones.contains(message.groupId)
    }

    /** Drops tombstoned messages from the seed: null when nothing is left,
     *  a reduced album when only some album items are gone. */
    fun scrub(seed: ChatSeed): ChatSeed? {
        ensure()
        if (seed.kind == ChatItemKind.ALBUM &&
            seed.serverId.isNotBlank() && tombstones.contains(seed.serverId)) return null
        if (seed.kind == ChatItemKind.ALBUM) {
            // Items without a server id are never tombstoned, so they stay.
            val kept = seed.albumItems.filter { it.serverId.isBlank() || !tombstones.contains(it.serverId) }
            if (kept.isEmpty()) return null
            return if (kept.size != seed.albumItems.size) seed.withAlbum(kept) else seed
        }
        val ids = ArrayList<String>(seed.serverMessageIds.size + 1)
        ids.addAll(seed.serverMessageIds)
        if (seed.serverId.isNotBlank()) ids.add(seed.serverId)
        // Any tombstoned id drops the whole seed, not just that id.
        return if (ids.any { tombstones.contains(it) }) null else seed
    }

    /** Tombstone the ids and persist immediately, then send the deletes to
     *  the server with the given `scope`. */
    fun enqueue(ids: List<String>, scope: String) {
        if (ids.isEmpty()) return
        ensure()
        synchronized(tombstones) {
            for (id in ids) {
                if (id.isBlank()) continue
                // add is false for a known id, so a repeat is never queued twice, even under
                // another scope.
                if (tombstones.add(id)) pending.add(Pending(id, scope))
            }
        }
        // Persisted before sending, so the tombstone does not wait on the server reply.
        persist()
        flush()
    }

    fun flush() {
        ensure()
        val userId = AccountSession.userId
        if (userId.isEmpty()) return
        val work = synchronized(tombstones) {
            // inflight.add fails for ids already being sent, so overlapping flushes send each
            // delete once.
            pending.filter { inflight.add(it.id) }
        }
        work.forEach { item ->
            ServerApi.deleteMessage(item.id, userId, item.scope) { result ->
                synchronized(tombstones) { inflight.remove(item.id) }
                if (result.isSuccess) {
                    synchronized(tombstones) { pending.removeAll { it.id == item.id && it.scope == item.scope } }
                    persist()
                }
                // Failure keeps it tombstoned and pending; the next flush retries.
            }
        }
    }

    private fun ensure() {
        val userId = AccountSession.userId
        // Reloads only when the user id changes, discarding the previous account's sets.
        if (userId == loadedFor) return
        loadedFor = userId
        tombstones.clear()
        pending.clear()
        val file = file() ?: return
        if (!file.exists()) return
        // An unreadable file leaves the sets empty.
        val json = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return
        json.optJSONArray("gone")?.let { gone ->
            for (i in 0 until gone.length()) {
                val id = gone.optString(i)
                if (id.isNotBlank()) tombstones.add(id)
            }
        }
        json.optJSONArray("pending")?.let { queue ->
            for (i in 0 until queue.length()) {
                val obj = queue.optJSONObject(i) ?: continue
                val id = obj.optString("id")
                if (id.isBlank()) continue
                pending.add(Pending(id, obj.optString("scope").ifBlank { "me" }))
                // Every pending id is also tombstoned.
                tombstones.add(id)
            }
        }
    }

    private fun persist() {
        val file = file() ?: return
        val gone = JSONArray()
        val queue = JSONArray()
        synchronized(tombstones) {
            tombstones.forEach { gone.put(it) }
            pending.forEach { queue.put(JSONObject().put("id", it.id).put("scope", it.scope)) }
        }
        val body = JSONObject().put("gone", gone).put("pending", queue).toString()
        // One writer thread keeps writes in order, so the newest snapshot lands last; errors are
        // ignored.
        writer.execute {
            runCatching {
                file.parentFile?.mkdirs()
                file.writeText(body)
            }
        }
    }

    private fun file(): File? {
        val userId = AccountSession.userId
        val context = AndroidUtilities.appContext ?: return null
        if (userId.isEmpty()) return null
        return File(context.filesDir, "deleted-$userId.json")
    }

    private data class Pending(val id: String, val scope: String)
}
