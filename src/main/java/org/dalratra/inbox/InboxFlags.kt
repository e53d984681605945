package org.dalratra.inbox

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.util.AndroidUtilities

/**
 * Organization flags for inbox rows: pins and mutes. Stored per signed-in account on
 * this device; mute lists are also synced with the server.
 */
object InboxFlags {

    // Synthetic, non-tappable section headers. They are separators, never pins or mutes.
    const val PINNED_HEADER = "pinned-header"
    const val CHATS_HEADER = "chats-header"

    fun isHeader(id: String): Boolean = id == PINNED_HEADER || id == CHATS_HEADER

    private val listeners = mutableListOf<() -> Unit>()

    fun addListener(listener: () -> Unit) {
        ensure()
        // ensure() runs first, so the cache matches the current account before any callback.
        // Adding the same listener twice has no effect.
        if (listener !in listeners) listeners += listener
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    private var owner: String = ""
    private var epoch: Int = 0
    private val pins: ArrayList<String> = arrayListOf()
    private val peers: LinkedHashSet<String> = LinkedHashSet()
    private val channels: LinkedHashSet<String> = LinkedHashSet()
    private val silent: LinkedHashSet<String> = LinkedHashSet()

    // -- Pins -------------------------------------------------------------------------

    private fun key(id: String, channel: Boolean): String = if (channel) "c:$id" else "p:$id"

    fun isPinned(id: String, channel: Boolean): Boolean = key(id, channel) in pins

    /** The pin's position in [pins], or Int.MAX_VALUE when it is not pinned. */
    fun pinIndex(id: String, channel: Boolean): Int =
        pins.indexOf(key(id, channel)).let { if (it < 0) Int.MAX_VALUE else it }

    fun togglePin(id: String, channel: Boolean) {
        ensure()
        val k = key(id, channel)
        // remove() returns true when the key was pinned, which unpins it. Otherwise the key goes
        // to the front, so the newest pin gets index 0 and sorts first through pinIndex.
        if (!pins.remove(k)) pins.add(0, k)
        persist()
        notifyListeners()
    }

    /**
     * Adopt the given pinned list as the new [pins] order. Entries arrive typed
     * (not as prefixed keys) so this serializes them through [key]; header ids and blanks
     * are skipped.
     */
    fun replacePins(entries: List<Pair<String, Boolean>>) {
        ensure()
        pins.clear()
        entries.forEach { (id, channel) ->
            if (id.isNotEmpty() && !isHeader(id)) pins.add(key(id, channel))
        }
        // This only persists. Listeners are not called and the epoch is unchanged.
        persist()
    }

    // -- Peer mutes -------------------------------------------------------------------

    fun isPeerMuted(id: String): Boolean {
        ensure()
        return id in peers
    }

    fun togglePeerMute(id: String): Boolean {
        ensure()
        // Returns the new state: true means now muted.
        val muted = if (id in peers) { peers.remove(id); false } else { peers.add(id); true }
        changed()
        return muted
    }

    // -- Channel notification mode (All / Silent / Off) -------------------------------

    enum class ChannelMode { ALL, SILENT, OFF }

    fun channelMode(id: String): ChannelMode {
        ensure()
        return when (id) {
            in channels -> ChannelMode.OFF
            in silent -> ChannelMode.SILENT
            else -> ChannelMode.ALL
        }
    }

    fun setChannelMode(id: String, mode: ChannelMode) {
        ensure()
        // Both sets are cleared first, so a channel sits in at most one of them.
        channels.remove(id)
        silent.remove(id)
        when (mode) {
            ChannelMode.OFF -> channels.add(id)
            ChannelMode.SILENT -> silent.add(id)
            ChannelMode.ALL -> Unit
        }
        changed()
    }

    /** Drop every trace of a removed peer/channel so stale flags never linger. */
    fun forget(id: String, channel: Boolean) {
        ensure()
        pins.remove(key(id, channel))
        if (channel) {
            channels.remove(id); silent.remove(id)
        } else {
            peers.remove(id)
        }
        changed()
    }

    /**
     * Pull the account's mute lists from the server. A response arriving after a
     * sign-out/switch is discarded (owner check), as is any response that races a local
     * toggle (epoch check) so an in-flight fetch never clobbers it.
     */
    fun refreshFromServer() {
        ensure()
        val userId = owner
        if (userId.isEmpty()) return
        val gen = epoch
        ServerApi.fetchPushMuted(userId) { lists ->
            if (gen != epoch || userId != owner) return@fetchPushMuted
            lists.onSuccess { adopt(it.peers, it.channels, it.silent) }
        }
    }

    /** A channel id present in both the off and silent lists is treated as OFF. */
    private fun adopt(newPeers: List<String>, newChannels: List<String>, newSilent: List<String>) {
        val nextPeers = newPeers.filter { it.isNotBlank() }.toCollection(LinkedHashSet())
        val nextChannels = newChannels.filter { it.isNotBlank() }.toCollection(LinkedHashSet())
        // An id listed as both off and silent lands only in channels. For example, "x" in both
        // lists reads back as OFF.
        val nextSilent = newSilent.filter { it.isNotBlank() && it !in nextChannels }.toCollection(LinkedHashSet())
        // When nothing changed, this returns without persisting or calling listeners.
        if (nextPeers == peers && nextChannels == channels && nextSilent == silent) return
        peers.clear(); peers.addAll(nextPeers)
        channels.clear(); channels.addAll(nextChannels)
        silent.clear(); silent.addAll(nextSilent)
        persist()
        notifyListeners()
    }

    /** Persist locally, bump the epoch (so an older in-flight fetch is discarded), and
     *  send the account's full mute lists to the server. */
    private fun changed() {
        // The epoch is bumped before anything else, so a fetch begun before this toggle is dropped
        // when it answers, even if it answers later.
        epoch++
        persist()
        notifyListeners()
        val userId = owner
        // The full lists are sent, never a delta, and only while an account is signed in.
        if (userId.isEmpty()) return
        ServerApi.syncPushMuted(userId, peers.toList(), channels.toList(), silent.toList())
    }

    // -- Persistence (per signed-in account) ------------------------------------------

    /** Reconcile the cache to the current account, loading its stored flags. */
    private fun ensure() {
        val userId = AccountSession.userId
        if (owner == userId) return
        owner = userId
        pins.clear(); peers.clear(); channels.clear(); silent.clear()
        // A switch of account also bumps the epoch, and clears every set before loading the new
        // account's flags, so nothing carries over between accounts.
        epoch++
        if (userId.isEmpty()) return
        prefs()?.let { sp ->
            pins.addAll(read(sp.getString("pins", null)))
            peers.addAll(read(sp.getString("peers", null)))
            channels.addAll(read(sp.getString("channels", null)))
            silent.addAll(read(sp.getString("silent", null)))
        }
    }

    private fun persist() {
        prefs()?.edit()
            ?.putString("pins", JSONArray(pins).toString())
            ?.putString("peers", JSONArray(peers.toList()).toString())
            ?.putString("channels", JSONArray(channels.toList()).toString())
            ?.putString("silent", JSONArray(silent.toList()).toString())
            ?.apply()
    }

    private fun read(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        // Entries are trimmed and blanks dropped. Unparseable JSON yields an empty list instead of
        // throwing.
        return (0 until arr.length()).mapNotNull { arr.optString(it).trim().takeIf { s -> s.isNotEmpty() } }
    }

    /**
     * The file name includes the owner, so each account has its own store. Without an app context
     * nothing is loaded or saved.
     */
    private fun prefs(): SharedPreferences? =
        AndroidUtilities.appContext?.getSharedPreferences("dalratra.inbox.flags.$owner", Context.MODE_PRIVATE)

    private fun notifyListeners() {
        // Iterating a copy lets a listener remove itself during the callback.
        listeners.toList().forEach { it() }
    }
}
