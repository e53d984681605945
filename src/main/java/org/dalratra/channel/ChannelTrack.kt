/*
 * Describes an audio track of a channel post and derives its display title and info line.
 */
package org.dalratra.channel

import org.dalratra.model.ChatMusicFormatting

data class ChannelTrack(
    val fileName: String,
    val url: String,
    val duration: Double,
    val sizeBytes: Long
) {
    val title: String get() = fileName.ifBlank { "Аудио" }

    val meta: String
        get() = buildList {
            // Only positive values are joined, so meta is empty when both are zero.
            if (duration > 0) add(ChatMusicFormatting.duration(duration))
            if (sizeBytes > 0) add(ChatMusicFormatting.size(sizeBytes))
        }.joinToString(" · ")
}
