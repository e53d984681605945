/*
 * Immutable video note playback state that counts as active only while both message id and URL are
 * non-blank.
 */
package org.dalratra.media

data class VideoNotePlayerState(
    val messageId: String? = null,
    val url: String? = null,
    val expandedMessageId: String? = null,
    val isPlaying: Boolean = false,
    val isScrubbing: Boolean = false,
    val durationMs: Int = 0,
    val playbackSpeed: Float = 1f,
) {
    val isActive: Boolean get() = !messageId.isNullOrBlank() && !url.isNullOrBlank()
}
