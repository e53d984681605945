/*
 * Caches, per peer, the block relation in both directions between the current owner and that peer,
 * and notifies listeners after each change. Local toggles go through setBlockedByMe, which also
 * updates BlockedDirectory; refresh fetches from the server at most once per 30 seconds per owner
 * and peer, and mirrors confirmed blocks into BlockedDirectory.
 */
package org.dalratra.inbox

import java.util.concurrent.CopyOnWriteArrayList
import org.dalratra.net.ServerApi

object ChatBlockDirectory {
    private val relations = HashMap<String, ChatBlockRelation>()
    private val loading = HashSet<String>()
    private val fetchedAt = HashMap<String, Long>()
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private const val REFETCH_MS = 30_000L
    private var currentOwner = ""

    fun listen(listener: () -> Unit) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun unlisten(listener: () -> Unit) {
        listeners.remove(listener)
    }

    fun relation(peerId: String): ChatBlockRelation? = relations[peerId]

    fun apply(peerId: String, blockedMe: Boolean?, blockedByMe: Boolean?) {
        if (peerId.isEmpty()) return
        // A null argument keeps the current value, so a caller can change one direction alone; a
        // peer with no entry starts from a default-constructed relation.
        val current = relations[peerId] ?: ChatBlockRelation()
        relations[peerId] = ChatBlockRelation(
            blockedByMe = blockedByMe ?: current.blockedByMe,
            blockedMe = blockedMe ?: current.blockedMe,
        )
        publish()
    }

    /**
     * Sets the in-memory relation immediately and notifies listeners.
     *
     * On block this also records the peer in [BlockedDirectory] with the given
     * name/avatar; on unblock the peer is removed from it.
     */
    fun setBlockedByMe(peerId: String, blocked: Boolean, name: String = "", avatarUrl: String = "") {
        apply(peerId, blockedMe = null, blockedByMe = blocked)
        if (blocked) {
            BlockedDirectory.remember(peerId, name, avatarUrl)
        } else {
            BlockedDirectory.forget(peerId)
        }
    }

    fun refresh(ownerId: String, peerId: String) {
        if (ownerId.isEmpty() || peerId.isEmpty() || ownerId == peerId) return
        // Relations are keyed by peer only, so a new owner empties them, while fetchedAt and
        // loading are keyed by owner and peer and survive the switch.
        if (ownerId != currentOwner) {
            currentOwner = ownerId
            relations.clear()
        }
        val key = "$ownerId|$peerId"
        val last = fetchedAt[key]
        // Example: fetched at 10000 ms and now 35000 ms gives 25000 < 30000, so no request is
        // made; a relation set only through apply has no timestamp and is still fetched.
        if (relations[peerId] != null && last != null && System.currentTimeMillis() - last < REFETCH_MS) return
        // add returns false while the same pair is already in flight, so overlapping calls make
        // one request.
        if (!loading.add(key)) return
        ServerApi.blockRelation(ownerId, peerId) { result ->
            loading.remove(key)
            result.onSuccess { (blockedByMe, blockedMe) ->
                if (ownerId != currentOwner) return@onSuccess
                fetchedAt[key] = System.currentTimeMillis()
                relations[peerId] = ChatBlockRelation(blockedByMe, blockedMe)
                // Mirror a server-confirmed block into the "Blocked users" list.
                if (blockedByMe) BlockedDirectory.remember(peerId)
                publish()
            }
        }
    }

    private fun publish() {
        listeners.forEach { it() }
    }
}
