/*
 * Describes one music attachment and builds its display text; for example, 185 seconds and
 * 2,097,152 bytes give 3:05 · 2.0 MB.
 */
package org.dalratra.model

data class ChatMusicTrack(
    val fileName: String,
    val title: String,
    val duration: Double,
    val sizeBytes: Long,
) {
    val durationText: String get() = ChatMusicFormatting.duration(duration)
    val sizeText: String get() = ChatMusicFormatting.size(sizeBytes)
    val metaText: String get() = "$durationText · $sizeText"
}
