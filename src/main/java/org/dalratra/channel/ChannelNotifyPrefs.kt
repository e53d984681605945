package org.dalratra.channel

import org.dalratra.inbox.InboxFlags
import android.content.Context

/**
 * Per-channel notification mode: all / silent / off, kept in InboxFlags.
 */
object ChannelNotifyPrefs {
    enum class Mode { ALL, SILENT, OFF }

    /** An empty id is always ALL. The mode lives in InboxFlags, which the alert path reads and syncs. */
    fun mode(context: Context, channelId: String): Mode =
        if (channelId.isEmpty()) Mode.ALL else Mode.valueOf(InboxFlags.channelMode(channelId).name)

    fun set(context: Context, channelId: String, mode: Mode) {
        if (channelId.isEmpty()) return
        InboxFlags.setChannelMode(channelId, InboxFlags.ChannelMode.valueOf(mode.name))
    }
}
