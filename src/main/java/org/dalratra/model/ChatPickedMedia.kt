package org.dalratra.model

/** A picked chat media entry. */
data class ChatPickedMedia(
    val imageKey: String,
    val aspect: Float,
    val isVideo: Boolean,
    val duration: Int,
    /** URI of the picked video, if any. */
    val videoUri: String? = null,
)
