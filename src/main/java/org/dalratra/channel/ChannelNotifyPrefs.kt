package org.dalratra.channel

import android.content.Context

/**
 * Per-channel notification mode: all / silent / off, kept in shared preferences.
 */
object ChannelNotifyPrefs {
    enum class Mode { ALL, SILENT, OFF }

    private const val PREFS = "dalratra.channel.notify"
    private const val MUTED = "muted"
    private const val SILENT = "silent"

    /**
     * An empty id is always ALL. Muted is checked first, so OFF wins if an id is in both sets.
     */
    fun mode(context: Context, channelId: String): Mode = when {
        channelId.isEmpty() -> Mode.ALL
        ids(context, MUTED).contains(channelId) -> Mode.OFF
        ids(context, SILENT).contains(channelId) -> Mode.SILENT
        else -> Mode.ALL
    }

    fun set(context: Context, channelId: String, mode: Mode) {
        if (channelId.isEmpty()) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // These are copies, because the set returned by getStringSet must not be modified in
        // place.
        val muted = ids(context, MUTED)
        val silent = ids(context, SILENT)
        // After a write the id is in at most one set. ALL removes it from both.
        if (mode == Mode.OFF) muted += channelId else muted -= channelId
        if (mode == Mode.SILENT) silent += channelId else silent -= channelId
        prefs.edit().putStringSet(MUTED, muted).putStringSet(SILENT, silent).apply()
    }

    private fun ids(context: Context, key: String): MutableSet<String> {
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(key, emptySet())
        return HashSet(stored ?: emptySet())
    }
}
