/*
 * Exposes ChatVoicePlateMetrics.playSize as an Int for the media code.
 */
package org.dalratra.media

import org.dalratra.layout.ChatVoicePlateMetrics

internal object ChatVoicePlateMetricsPlay {
    val playSize: Int get() = ChatVoicePlateMetrics.playSize.toInt()
}
