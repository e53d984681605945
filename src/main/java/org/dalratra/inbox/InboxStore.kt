package org.dalratra.inbox

import android.os.Looper
import java.time.Instant
import org.dalratra.net.ServerUser
import org.dalratra.util.AndroidUtilities

/**
 * The personal conversations of the inbox, in server order. Unread counts, reactions and presence
 * are kept here between server loads, since the conversation list does not carry them.
 */
object InboxStore {
    private val rows = ArrayList<Dialog>()
    private val listeners = ArrayList<() -> Unit>()
    // True once a server list has arrived; a later disk seed is then stale and ignored.
    private var fresh = false

    @Synchronized
    fun snapshot(): List<Dialog> = rows.toList()

    fun addListener(listener: () -> Unit) { if (listener !in listeners) listeners.add(listener) }
    fun removeListener(listener: () -> Unit) { listeners.remove(listener) }

    /** The cached list read from disk, shown only until the first server list. */
    fun seed(users: List<ServerUser>) {
        synchronized(this) {
            if (fresh) return
            replace(users)
        }
        changed()
    }

    fun applyServer(users: List<ServerUser>) {
        synchronized(this) {
            fresh = true
            replace(users)
        }
        changed()
    }

    // Local counts, presence and any row newer than the server's copy survive the reload.
    private fun replace(users: List<ServerUser>) {
        val old = rows.associateBy { it.id }
        rows.clear()
        for (user in users) {
            if (user.id.isEmpty()) continue
            val prev = old[user.id]
            val next = user.toDialog(prev?.unread ?: 0)
            rows.add(
                if (prev == null) next
                else if (prev.sortAt > next.sortAt) next.copy(
                    preview = prev.preview, time = prev.time, sortAt = prev.sortAt,
                    reactions = maxOf(prev.reactions, next.reactions), status = prev.status, online = prev.online,
                )
                else next.copy(reactions = maxOf(prev.reactions, next.reactions), status = prev.status, online = prev.online)
            )
        }
    }

    /**
     * A new last message for [peerId]. Returns false when the conversation is not in the list yet,
     * so the caller reloads it from the server.
     */
    fun noteIncoming(peerId: String, preview: String, atMillis: Long, countUnread: Boolean): Boolean {
        synchronized(this) {
            val index = rows.indexOfFirst { it.id == peerId }
            if (index < 0) return false
            val row = rows[index]
            // An older event never moves the row back.
            val newer = atMillis >= row.sortAt
            rows[index] = row.copy(
                preview = if (newer) preview else row.preview,
                time = if (newer && atMillis > 0) DialogText.time(Instant.ofEpochMilli(atMillis).toString()) else row.time,
                sortAt = maxOf(row.sortAt, atMillis),
                unread = row.unread + if (countUnread) 1 else 0,
            )
        }
        changed()
        return true
    }

    fun noteReaction(peerId: String) = update(peerId) { it.copy(reactions = it.reactions + 1) }

    fun markRead(id: String) = update(id) { if (it.unread == 0 && it.reactions == 0) it else it.copy(unread = 0, reactions = 0) }

    fun applyPresence(id: String, status: String, online: Boolean) =
        update(id) { if (it.status == status && it.online == online) it else it.copy(status = status, online = online) }

    /** Adds [dialog] when its id is not listed yet. */
    fun ensure(dialog: Dialog) {
        synchronized(this) {
            if (rows.any { it.id == dialog.id }) return
            rows.add(0, dialog)
        }
        changed()
    }

    fun remove(id: String) {
        synchronized(this) { if (!rows.removeAll { it.id == id }) return }
        changed()
    }

    fun clear() {
        synchronized(this) {
            rows.clear()
            fresh = false
        }
        changed()
    }

    private fun update(id: String, change: (Dialog) -> Dialog) {
        synchronized(this) {
            val index = rows.indexOfFirst { it.id == id }
            if (index < 0) return
            val next = change(rows[index])
            if (next == rows[index]) return
            rows[index] = next
        }
        changed()
    }

    // Listeners run on the main thread; a copy lets one remove itself.
    private fun changed() {
        val run = Runnable { listeners.toList().forEach { it() } }
        if (Looper.myLooper() == Looper.getMainLooper()) run.run() else AndroidUtilities.runOnUiThread(run)
    }
}
