/*
 * Keeps one owner's contact id set in memory and tells registered listeners after each change to
 * it. ensure starts a ServerApi.contacts fetch whose success goes through replace, which fills the
 * set and marks it loaded. insert and remove then adjust the set one id at a time. contains
 * answers only for a loaded set of the same owner and returns null otherwise, so callers can tell
 * "unknown" from "not a contact".
 */
package org.dalratra.inbox

import java.util.concurrent.CopyOnWriteArrayList
import org.dalratra.net.ServerApi

/** Process-local cache of the contact ids of one owner. */
object ChatContactDirectory {
    private val ids = HashSet<String>()
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private var ownerId = ""
    private var loaded = false
    /**
     * Owner whose fetch is pending. If ensure("A") and then ensure("B") are called before A's
     * reply arrives, this becomes "B" and A's reply is dropped by the check in the callback.
     */
    private var loadingOwner: String? = null

    fun listen(listener: () -> Unit) {
        // Listeners are compared by equality, so the same lambda instance is registered once.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun unlisten(listener: () -> Unit) {
        listeners.remove(listener)
    }

    /** null means the cache has not proved this decision yet. */
    fun contains(peerId: String, ownerId: String): Boolean? {
        return if (!loaded || this.ownerId != ownerId) null else peerId in ids
    }

    fun ensure(ownerId: String) {
        if (ownerId.isEmpty()) return
        if (loaded && this.ownerId == ownerId) return
        // Stops a second request for an owner whose fetch has not returned yet.
        if (loadingOwner == ownerId) return
        loadingOwner = ownerId
        ServerApi.contacts(ownerId) { result ->
            if (loadingOwner != ownerId) return@contacts
            result.onSuccess { list -> replace(ownerId, list.map { it.id }.toSet()) }
            // Clearing the marker lets a later ensure for this owner request again.
            result.onFailure { if (loadingOwner == ownerId) loadingOwner = null }
        }
    }

    fun replace(ownerId: String, contactIds: Set<String>) {
        if (ownerId.isEmpty()) return
        this.ownerId = ownerId
        ids.clear()
        ids.addAll(contactIds)
        loaded = true
        loadingOwner = null
        publish()
    }

    fun insert(peerId: String, ownerId: String) {
        if (ownerId.isEmpty() || peerId.isEmpty()) return
        // Switching owner discards the old ids. The set then stays unloaded until the full list
        // arrives.
        if (this.ownerId != ownerId) {
            this.ownerId = ownerId
            ids.clear()
            loaded = false
        }
        // Listeners run only when the id was not already present.
        if (ids.add(peerId)) {
            publish()
        }
    }

    fun remove(peerId: String, ownerId: String) {
        // Ignored unless the full list for this same owner is loaded.
        if (!loaded || this.ownerId != ownerId) return
        if (ids.remove(peerId)) publish()
    }

    private fun publish() {
        listeners.forEach { it() }
    }
}
