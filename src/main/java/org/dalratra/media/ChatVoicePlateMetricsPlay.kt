package org.dalratra.media

import org.dalratra.layout.ChatVoicePlateMetrics

private object ChatVoicePlateMetricsPlay {
    /**
     * Read from ChatVoicePlateMetrics on every access and converted to Int.
     */
    val playSize: Int get() = ChatVoicePlateMetrics.playSize.toInt()
}
