package org.dalratra.media

import android.net.Uri

/**
 * A media part to be sent, with its display name, texts and optional media metadata.
 */
data class OutboundPart(
    val uri: Uri?,
    val serverKind: String,
    val mime: String,
    val fileName: String,
    val messageText: String,
    val searchText: String,
    val groupId: String? = null,
    val albumCount: Int? = null,
    val forwardedFromName: String? = null,
    val audioDuration: Double? = null,
    val audioWaveform: String? = null,
    val imageWidth: Int? = null,
    val imageHeight: Int? = null,
    val canonicalUrl: String? = null,
    val byteSize: Long = 0L,
)
