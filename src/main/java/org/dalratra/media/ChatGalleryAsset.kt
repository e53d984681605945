package org.dalratra.media

import android.net.Uri

/** One gallery item: an image or a video. */
data class ChatGalleryAsset(
    val id: Long,
    val uri: Uri,
    val isVideo: Boolean,
    val durationSec: Int,
    val dateAdded: Long,
)
