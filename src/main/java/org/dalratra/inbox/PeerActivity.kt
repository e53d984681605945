package org.dalratra.inbox

import android.os.SystemClock
import org.dalratra.util.AndroidUtilities

/**
 * What each peer is doing right now (typing, recording), from the realtime `peer_activity` frame.
 * A state lapses by itself when no new frame renews it. Main thread only.
 */
object PeerActivity {
    enum class Kind { NONE, TYPING, VOICE, VIDEO }

    // The sender repeats the frame while active; a state not renewed within this window ends.
    private const val LAPSE_MS = 6000L

    private val states = HashMap<String, Pair<Kind, Long>>()
    private val listeners = ArrayList<Runnable>()
    private val sweep = Runnable { expire() }

    /** Wire value of the `activity` field. */
    fun parse(raw: String): Kind = when (raw.trim().lowercase()) {
        "typing" -> Kind.TYPING
        "recording_voice" -> Kind.VOICE
        "recording_video" -> Kind.VIDEO
        else -> Kind.NONE
    }

    fun apply(peerId: String, kind: Kind) {
        if (peerId.isEmpty()) return
        val before = kind(peerId)
        if (kind == Kind.NONE) states.remove(peerId) else states[peerId] = kind to SystemClock.elapsedRealtime()
        AndroidUtilities.cancelRunOnUiThread(sweep)
        if (states.isNotEmpty()) AndroidUtilities.runOnUiThread(sweep, nextDelay())
        if (before != kind) notifyListeners()
    }

    fun kind(peerId: String): Kind {
        val (kind, at) = states[peerId] ?: return Kind.NONE
        return if (SystemClock.elapsedRealtime() - at < LAPSE_MS) kind else Kind.NONE
    }

    fun label(kind: Kind): String? = when (kind) {
        Kind.TYPING -> "печатает…"
        Kind.VOICE -> "записывает голосовое…"
        Kind.VIDEO -> "записывает видео…"
        Kind.NONE -> null
    }

    fun listen(listener: Runnable) { if (listener !in listeners) listeners.add(listener) }
    fun unlisten(listener: Runnable) { listeners.remove(listener) }

    private fun expire() {
        val now = SystemClock.elapsedRealtime()
        val lapsed = states.filterValues { now - it.second >= LAPSE_MS }.keys
        lapsed.forEach { states.remove(it) }
        if (states.isNotEmpty()) AndroidUtilities.runOnUiThread(sweep, LAPSE_MS)
        if (lapsed.isNotEmpty()) notifyListeners()
    }

    private fun notifyListeners() { listeners.toList().forEach { it.run() } }

    private fun nextDelay(): Long =
        (states.values.minOf { it.second } + LAPSE_MS - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
}
