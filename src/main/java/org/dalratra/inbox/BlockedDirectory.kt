package org.dalratra.inbox

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.util.AndroidUtilities

/**
 * The list of peers *I* have blocked, local to this device.
 *
 * Verified per peer against the server (`ServerApi.blockRelation`, "blockedByMe")
 * rather than trusted from local flags.
 *
 * Candidates come from the cached `history-<uid>-<peer>.json` files, the known
 * entries, and the live contact and recent-conversation lists; each is then checked
 * individually server-side. The result is persisted per account in shared preferences.
 */
object BlockedDirectory {
    data class Person(val id: String, val name: String, val avatarUrl: String)

    /**
     * Insertion order is the display order, and finish rebuilds the map sorted by lowercased name.
     */
    private val people = LinkedHashMap<String, Person>()
    /**
     * When AccountSession.userId differs from this, ensureLoaded discards the map and reloads that
     * account's stored entry.
     */
    private var loadedFor = ""                              // uid the in-memory map was loaded for
    private var refreshing = false
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    /** Bump on every mutation so an in-flight `refresh` can detect it raced one. */
    private var generation = 0
    /**
     * Each refresh takes a new ticket, and any callback whose ticket no longer equals scan returns
     * without touching state.
     */
    private var scan = 0

    fun listen(listener: () -> Unit) { if (!listeners.contains(listener)) listeners.add(listener) }
    fun unlisten(listener: () -> Unit) { listeners.remove(listener) }

    /** How many peers this account has blocked (0 if unknown). */
    fun count(): Int { ensureLoaded(); return people.size }

    fun snapshot(): List<Person> { ensureLoaded(); return people.values.toList() }

    /** Record [id] as blocked by me. */
    fun remember(id: String, name: String = "", avatarUrl: String = "") {
        // Only direct peers are kept; empty ids and ids starting with "cloud:" or "ch" are
        // ignored.
        if (!direct(id)) return
        ensureLoaded()
        val old = people[id]
        // A blank name falls back to the stored name, then to the fixed placeholder; a blank
        // avatar keeps the stored URL.
        val resolvedName = name.trim().ifBlank { old?.name.orEmpty() }.ifBlank { "Пользователь" }
        val updated = Person(id, resolvedName, avatarUrl.trim().ifBlank { old?.avatarUrl.orEmpty() })
        // For an unchanged entry there is no generation bump, no write and no listener call.
        if (old == updated) return
        people[id] = updated
        generation++
        persist()
        publish()
    }

    /** Forget [id] once unblocked. */
    fun forget(id: String) {
        if (id.isEmpty()) return
        ensureLoaded()
        if (people.remove(id) == null) return
        generation++
        persist()
        publish()
    }

    /**
     * Reconcile against the server (guarded against re-entry). A scan that raced a
     * local mutation is re-run once so a block toggled mid-refresh isn't resurrected
     * or dropped by the stale scan.
     */
    fun refresh(context: Context) = refresh(context, retryOnRace = true)

    private fun refresh(context: Context, retryOnRace: Boolean) {
        ensureLoaded()
        // A call made while a scan is in flight returns at once and is not queued.
        if (refreshing) return
        val me = AccountSession.userId
        if (me.isEmpty()) return
        refreshing = true
        val ticket = ++scan
        val genAtStart = generation

        val candidates = LinkedHashSet<String>()
        // Known entries are rechecked too, so a peer no longer blocked server-side drops out in
        // finish.
        candidates.addAll(people.keys)
        val prefix = "history-$me-"
        context.applicationContext.filesDir.list()?.forEach { f ->
            if (f.startsWith(prefix) && f.endsWith(".json")) {
                val peer = f.removePrefix(prefix).removeSuffix(".json")
                if (direct(peer) && peer != me) candidates.add(peer)
            }
        }
        ServerApi.contacts(me) { contacts ->
            if (ticket != scan) return@contacts
            // A failed contacts or conversations call is skipped, and the scan goes on with the
            // candidates gathered so far.
            contacts.onSuccess { it.forEach { u -> if (direct(u.id) && u.id != me) candidates.add(u.id) } }
            ServerApi.conversations(me) { convs ->
                if (ticket != scan) return@conversations
                convs.onSuccess { it.forEach { u -> if (direct(u.id) && u.id != me) candidates.add(u.id) } }
                check(context, me, candidates.toList(), ticket, genAtStart, retryOnRace)
            }
        }
    }

    private fun check(
        context: Context,
        me: String,
        peers: List<String>,
        ticket: Int,
        genAtStart: Int,
        retryOnRace: Boolean,
    ) {
        if (ticket != scan) return
        if (peers.isEmpty()) { finish(context, ticket, genAtStart, retryOnRace, emptyList()); return }
        val confirmed = ArrayList<Person>()
        // Counts outstanding replies, so finish runs once, on the last reply in any order; with 3
        // peers it runs on the third reply.
        var remaining = peers.size
        peers.forEach { peer ->
            ServerApi.blockRelation(me, peer) { result ->
                if (ticket != scan) return@blockRelation
                val relation = result.getOrNull()
                if (relation == null) {
                    // Transient failure: keep whatever we already knew rather than dropping it.
                    people[peer]?.let(confirmed::add)
                    if (--remaining == 0) finish(context, ticket, genAtStart, retryOnRace, confirmed)
                    return@blockRelation
                }
                val (blockedByMe, _) = relation
                // A peer not blocked by me is counted down but left out of confirmed, so finish
                // removes it.
                if (!blockedByMe) {
                    if (--remaining == 0) finish(context, ticket, genAtStart, retryOnRace, confirmed)
                    return@blockRelation
                }
                resolve(peer) { person ->
                    if (ticket != scan) return@resolve
                    confirmed.add(person)
                    if (--remaining == 0) finish(context, ticket, genAtStart, retryOnRace, confirmed)
                }
            }
        }
    }

    /** Best name/avatar for [peer]: cached row → server profile → neutral fallback. */
    private fun resolve(peer: String, done: (Person) -> Unit) {
        val cached = people[peer]
        // The cached row is used only when it has a real name (not the placeholder) and an avatar;
        // otherwise the profile is fetched.
        if (cached != null && cached.name.isNotBlank() && cached.name != "Пользователь" &&
            cached.avatarUrl.isNotBlank()
        ) { done(cached); return }
        ServerApi.profile(peer) { result ->
            val fetched = result.getOrNull()
            // The server name wins, then the cached name, then the placeholder, so a failed
            // profile call still yields a Person.
            val name = fetched?.displayName?.trim().orEmpty().ifBlank { cached?.name.orEmpty() }
                .ifBlank { "Пользователь" }
            val avatar = fetched?.avatarUrl?.trim().orEmpty().ifBlank { cached?.avatarUrl.orEmpty() }
            done(Person(peer, name, avatar))
        }
    }

    private fun finish(
        context: Context,
        ticket: Int,
        genAtStart: Int,
        retryOnRace: Boolean,
        kept: List<Person>,
    ) {
        ensureLoaded()
        if (ticket != scan) return
        refreshing = false
        // The map is replaced only if no remember or forget ran since the scan began; otherwise
        // the scan result is stale and is dropped.
        if (generation == genAtStart) {
            people.clear()
            kept.sortedBy { it.name.lowercase() }.forEach { people[it.id] = it }
            persist()
            publish()
        } else if (retryOnRace) {
            // A block/unblock landed while we were scanning — one more pass with fresh state.
            refresh(context, retryOnRace = false)
        }
    }

    private fun direct(id: String): Boolean =
        id.isNotEmpty() && !id.startsWith("cloud:") && !id.startsWith("ch")

    private fun ensureLoaded() {
        val me = AccountSession.userId
        if (me.isEmpty()) return
        if (loadedFor == me) return
        people.clear()
        scan++
        refreshing = false
        loadedFor = me
        // A missing prefs, entry or unparseable JSON leaves the map empty but still marks it
        // loaded for this uid.
        val prefs = prefs() ?: return
        val raw = prefs.getString(me, null) ?: return
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val id = obj.optString("id")
            if (!direct(id)) continue
            people[id] = Person(
                id,
                obj.optString("name").ifBlank { "Пользователь" },
                obj.optString("avatarUrl"),
            )
        }
    }

    private fun persist() {
        val me = AccountSession.userId
        if (me.isEmpty()) return
        val array = JSONArray()
        people.values.forEach { p ->
            array.put(JSONObject().put("id", p.id).put("name", p.name).put("avatarUrl", p.avatarUrl))
        }
        // Stored as one JSON array under the uid key, for example
        // [{"id":"42","name":"Ann","avatarUrl":""}]; apply() writes asynchronously.
        prefs()?.edit()?.putString(me, array.toString())?.apply()
    }

    private fun prefs(): SharedPreferences? =
        AndroidUtilities.appContext?.getSharedPreferences("dalratra.blocks", Context.MODE_PRIVATE)

    private fun publish() { listeners.forEach { it() } }
}
