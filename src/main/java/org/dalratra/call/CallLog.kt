/*
 * Records finished calls as a JSON list in SharedPreferences, newest first and capped at 50, and
 * mirrors each one into chat history and the inbox. record derives a status with token, stores the
 * entry, then sends a CALL chat item to LocalChatBus, or to HistoryStore when offer returns false.
 * It then updates InboxStore and notifies listeners on the UI thread. read and write share one
 * preferences key, and missed is applied both when recording and when reloading.
 */
package org.dalratra.call

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.dalratra.inbox.Dialog
import org.dalratra.inbox.DialogText
import org.dalratra.inbox.InboxStore
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.model.HistoryMessages
import org.dalratra.model.HistoryStore
import org.dalratra.net.LocalChatBus
import org.dalratra.util.AndroidUtilities

@Suppress("unused")
object CallLog {
    private const val KEY = "dalratra.callHistory"
    private const val LIMIT = 50
    /**
     * Duplicates are skipped by equality in listen, so the same lambda instance is registered only
     * once.
     */
    private val listeners = ArrayList<() -> Unit>()

    data class Entry(
        val id: String,
        val peerId: String,
        val peerName: String,
        val avatarUrl: String,
        val video: Boolean,
        val outgoing: Boolean,
        val missed: Boolean,
        val at: Long,
        val duration: Double,
        val status: String,
    ) {
        // Computed on each access from outgoing and status rather than stored.
        val label: String get() = HistoryMessages.callLabel(outgoing, status)
    }

    fun listen(listener: () -> Unit) { if (!listeners.contains(listener)) listeners.add(listener) }

    fun unlisten(listener: () -> Unit) { listeners.remove(listener) }

    fun entries(): List<Entry> = read()

    /// A call that actually connected stores its duration in seconds as its
    /// status; one that never connected stores "missed"/"declined"/"no_answer"
    /// derived from who called and the reason string. Only incoming missed
    /// calls are marked unread in the inbox.
    fun record(snapshot: CallSnapshot, callId: String, outgoing: Boolean, localHangup: Boolean, reason: String) {
        // An empty peerId ends the call early, so nothing is stored, posted or notified.
        val peerId = snapshot.peerId.ifEmpty { return }
        val connected = snapshot.connectedAt > 0L
        // connectedAt is in milliseconds; for example, connectedAt 10_000 with now 73_500 gives 63
        // seconds, because integer division truncates.
        val seconds = if (connected) {
            ((System.currentTimeMillis() - snapshot.connectedAt) / 1000L).toInt()
        } else 0
        val status = token(outgoing, connected = connected, seconds = seconds, localHangup = localHangup, reason = reason)
        val now = System.currentTimeMillis() / 1000L
        val entry = Entry(
            id = callId.ifBlank { UUID.randomUUID().toString() },
            peerId = peerId,
            peerName = snapshot.name,
            avatarUrl = snapshot.avatarUrl,
            video = snapshot.video,
            outgoing = outgoing,
            missed = missed(status) && !outgoing,
            at = now,
            duration = seconds.toDouble(),
            status = status,
        )
        // Prepending and then filtering by id means recording the same callId again moves it to
        // the top instead of duplicating it; take(LIMIT) drops the oldest entries beyond 50.
        write((listOf(entry) + read().filterNot { it.id == entry.id }).take(LIMIT))
        val stableId = "call-${entry.id}"
        // The id is hashed from a stable string, so repeated records of one call map to the same
        // chat item.
        val messageId = HistoryMessages.stableInt(stableId)
        val item = ChatSeed(
            id = messageId,
            outgoing = outgoing,
            kind = ChatItemKind.CALL,
            text = entry.label,
            time = HistoryMessages.clock(now * 1000L),
            createdAtMillis = now * 1000L,
            serverId = stableId,
            serverMessageIds = listOf(stableId),
        )
        if (!LocalChatBus.offer(entry.peerId, item)) HistoryStore.upsert(entry.peerId, item)
        // The unread flag is set only for incoming calls whose label exactly equals this string,
        // so it depends on what callLabel returns.
        InboxStore.noteIncoming(entry.peerId, entry.label, now * 1000L, !outgoing && entry.label == "Пропущенный")
        InboxStore.ensure(
            Dialog(
                id = entry.peerId,
                name = entry.peerName.ifBlank { "Звонок" },
                initials = DialogText.initials(entry.peerName),
                avatarUrl = entry.avatarUrl,
                preview = entry.label,
                time = DialogText.time(Instant.ofEpochSecond(now).toString()),
                sortAt = now * 1000L,
                premium = false,
                pinned = false,
                color = DialogText.color(entry.peerId),
            ),
        )
        // Iterating over a copy lets a listener call unlisten during the callback without a
        // concurrent modification error.
        AndroidUtilities.runOnUiThread({ listeners.toList().forEach { it() } })
    }

    fun missed(status: String): Boolean {
        val value = status.trim().lowercase(Locale.ROOT)
        // These prefixes are checked before the substring list below, so such statuses are never
        // treated as missed. A numeric duration status such as "63" matches no pattern and is not
        // missed.
        if (value.startsWith("входящий") || value.startsWith("исходящий")) return false
        return listOf("missed", "проп", "no_answer", "no answer", "unanswered", "cancelled", "canceled", "declined", "rejected", "busy", "failed", "отмен", "отклон").any { value.contains(it) }
    }

    private fun token(
        outgoing: Boolean,
        connected: Boolean,
        seconds: Int,
        localHangup: Boolean,
        reason: String,
    ): String {
        // Clamped to at least 1, so a call that connected never stores "0".
        if (connected) return maxOf(1, seconds).toString()
        val text = reason.lowercase(Locale.ROOT)
        // An incoming call hung up locally before connecting counts as declined whatever the
        // reason says.
        if (!outgoing && localHangup) return "declined"
        // Decline keywords are checked before timeout keywords, so a reason containing both, such
        // as "busy timeout", yields declined.
        if (listOf("decline", "reject", "busy", "занят", "отклон").any { it in text }) return "declined"
        if (listOf("timeout", "no answer", "no_answer", "unanswered").any { it in text }) return "no_answer"
        return "missed"
    }

    private fun read(): List<Entry> {
        // With no app context, no stored key or unparsable JSON, the result is an empty list.
        val raw = prefs()?.getString(KEY, null) ?: return emptyList()
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val status = item.optString("status")
                val outgoing = item.optBoolean("outgoing")
                // The stored flag is OR'd with a recomputed one, so entries saved without the
                // missed field still count when incoming.
                add(Entry(item.optString("id"), item.optString("peerId"), item.optString("peerName"), item.optString("avatarUrl"), item.optBoolean("video"), outgoing, item.optBoolean("missed") || (missed(status) && !outgoing), item.optLong("at"), item.optDouble("duration"), status))
            }
        }
    }

    private fun write(entries: List<Entry>) {
        val array = JSONArray()
        entries.forEach { entry ->
            array.put(JSONObject().put("id", entry.id).put("peerId", entry.peerId).put("peerName", entry.peerName).put("avatarUrl", entry.avatarUrl).put("video", entry.video).put("outgoing", entry.outgoing).put("missed", entry.missed).put("at", entry.at).put("duration", entry.duration).put("status", entry.status))
        }
        // When there is no app context, nothing is saved and no error is raised.
        prefs()?.edit()?.putString(KEY, array.toString())?.apply()
    }

    private fun prefs(): SharedPreferences? = AndroidUtilities.appContext?.getSharedPreferences("dalratra", Context.MODE_PRIVATE)
}
