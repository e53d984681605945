package org.dalratra.media

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.util.AndroidUtilities

/**
 * Local store of the voice notes the user has listened to. Listened ids are persisted so their
 * unplayed wave dot clears immediately, and any played before their report reached the server are
 * queued here and flushed later, so a dropped request is retried instead of lost.
 */
object VoiceListenStore {
    /**
     * Preferences file holding one JSON blob per user id, with "listened" and "unreported" arrays.
     */
    private const val PREFS = "dalratra.voiceListened"
    /// Upper bound of remembered listened ids, so the persisted set stays bounded; the oldest
    /// entries are dropped first.
    private const val KEEP_LIMIT = 4_000
    /// The store can only remember plays made while the app runs. Anything created before this
    /// moment is left undecidable instead of guessed, so only newer voice notes ever show a dot.
    private const val TRACKED_SINCE_MILLIS = 1_792_927_200_000L

    /**
     * Guards listened, listenedSet, unreported, reporting and loadedUserId; every read or write of
     * them happens under it.
     */
    private val lock = Any()
    /**
     * Insertion order is kept so the oldest ids can be trimmed first; listenedSet mirrors it for
     * fast lookup, and the two must always change together.
     */
    private val listened = ArrayList<String>()
    private val listenedSet = HashSet<String>()
    /**
     * Insertion-ordered so reports flush in play order; queuing an id twice keeps one entry.
     */
    private val unreported = LinkedHashSet<String>()
    /**
     * Ids with a request in flight, so an overlapping flush does not post them a second time.
     * Never persisted, so after a reload every unreported id is eligible again.
     */
    private val reporting = HashSet<String>()
    /**
     * Cache key for the loaded state: a different AccountSession.userId makes loadIfNeeded drop
     * everything and reload.
     */
    private var loadedUserId: String? = null
    private val listeners = CopyOnWriteArrayList<(Set<String>) -> Unit>()

    /**
     * Ids a voice-note seed is tracked under — server id plus every merged-album id.
     * `null` = not a voice note of the tracked era, so it has NO dot at all: an unmarked but played
     * voice note must not get one just because the store doesn't remember it.
     */
    fun trackedIds(seed: ChatSeed): List<String>? {
        if (seed.kind != ChatItemKind.VOICE && seed.kind != ChatItemKind.VIDEO_NOTE) return null
        if (seed.createdAtMillis < TRACKED_SINCE_MILLIS) return null
        // Album ids and the server id are trimmed and deduplicated, so " 7" and "7" count once; no
        // non-blank id gives null, meaning no dot.
        val ids = (seed.serverMessageIds + seed.serverId)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        return if (ids.isEmpty()) null else ids
    }

    /** True when any of the message's ids is already listened — drives the unplayed-dot suppression. */
    fun isListened(ids: List<String>): Boolean = synchronized(lock) {
        loadIfNeeded()
        ids.any { listenedSet.contains(it) }
    }

    /**
     * Subscribe to newly listened ids (UI thread), so bubbles re-bind and clear their dot live —
     * essential when the listen lands on a voice note already on screen.
     */
    fun addListener(listener: (Set<String>) -> Unit) {
        // Adding the same listener twice would notify it twice per listen.
        if (listeners.contains(listener)) return
        listeners.add(listener)
    }

    fun removeListener(listener: (Set<String>) -> Unit) {
        listeners.remove(listener)
    }

    /**
     * Adds already-listened ids so their dots clear without any in-session play, and notifies the
     * listeners of the newly added ones.
     */
    fun markListened(messageIds: Collection<String>) {
        val added = LinkedHashSet<String>()
        synchronized(lock) {
            loadIfNeeded()
            for (raw in messageIds) {
                val id = raw.trim()
                // A false add means the id is already known, so listened never holds repeats and
                // added holds only new ids.
                if (id.isEmpty() || !listenedSet.add(id)) continue
                listened += id
                added += id
            }
            // Oldest first: at 4,000 ids, adding 3 new ones drops the first 3.
            while (listened.size > KEEP_LIMIT) {
                listenedSet.remove(listened.removeAt(0))
            }
        }
        // Nothing new means no disk write and no notification.
        if (added.isEmpty()) return
        save()
        // Listeners run on the UI thread and receive only the newly added ids.
        AndroidUtilities.runOnUiThread({
            for (listener in listeners) listener(added)
        })
    }

    /**
     * Called from a voice bubble's first tap: marks every tracked id listened (clearing the dot on
     * all bubbles, the whole album included) and queues one report under the server id.
     */
    fun notePlayed(seedId: Int) {
        val lookup = seedLookup ?: return
        val seed = lookup.invoke(seedId) ?: return
        // Only the other side's voice notes leave marks; own ones are never reported.
        if (seed.outgoing) return
        val ids = trackedIds(seed) ?: return
        // An already listened note returns here, so replaying never queues a second report.
        if (isListened(ids)) return
        markListened(ids)
        // queue one report under the server id, falling back to the first tracked id
        val serverId = seed.serverId.trim().ifEmpty { ids.first() }
        synchronized(lock) { unreported += serverId }
        // Persisted before the request, so a queued report survives a restart if the request never
        // completes.
        save()
        flushReports()
    }

    /** Posts queued listens to the server; a success drops the id, a failure keeps it for retry. */
    fun flushReports() {
        val userId = AccountSession.userId
        // Without a signed-in user nothing is sent; the queue stays for a later flush.
        if (userId.isEmpty()) return
        val pending = synchronized(lock) {
            loadIfNeeded()
            // Picking the batch and marking it in flight happen under the same lock, so two
            // concurrent flushes never take the same id.
            val batch = unreported.filter { it !in reporting }
            reporting += batch
            batch
        }
        for (messageId in pending) {
            ServerApi.markVoiceListened(userId, messageId) { success ->
                synchronized(lock) {
                    reporting.remove(messageId)
                    if (success) unreported.remove(messageId)
                }
                // Only a success changes persisted state; a failed id stays queued for the next
                // flush.
                if (success) save()
            }
        }
    }

    // Resolves a seed id to its ChatSeed; wired from outside since the store has no Context of its own.
    var seedLookup: ((Int) -> ChatSeed?)? = null

    private fun loadIfNeeded() {
        val userId = AccountSession.userId
        // Must be called holding the lock.
        if (userId == loadedUserId) return
        loadedUserId = userId
        listened.clear(); listenedSet.clear(); unreported.clear(); reporting.clear()
        if (userId.isEmpty()) return
        // A missing or unparsable blob leaves the store empty for this user.
        val blob = prefs()?.getString(userId, null) ?: return
        val root = runCatching { JSONObject(blob) }.getOrNull() ?: return
        root.optJSONArray("listened")?.let { array ->
            for (i in 0 until array.length()) {
                val id = array.optString(i)
                if (id.isNotEmpty() && listenedSet.add(id)) listened += id
            }
        }
        root.optJSONArray("unreported")?.let { array ->
            for (i in 0 until array.length()) {
                val id = array.optString(i)
                if (id.isNotEmpty()) unreported += id
            }
        }
    }

    private fun save() {
        val (userId, blob) = synchronized(lock) {
            // This return leaves save itself, since synchronized is inline: nothing is written
            // before any load.
            val userId = loadedUserId ?: return
            userId to JSONObject()
                .put("listened", JSONArray(listened))
                .put("unreported", JSONArray(unreported.toList()))
                .toString()
        }
        // The snapshot is taken under the lock and written outside it; apply() writes
        // asynchronously.
        if (userId.isEmpty()) return
        prefs()?.edit()?.putString(userId, blob)?.apply()
    }

    private fun prefs() = AndroidUtilities.appContext
        ?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
