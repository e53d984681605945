/*
 * Describes one album entry, a photo or a video, with its file names and length.
 */
package org.dalratra.model

data class ChatAlbumItem(
    val photoName: String,
    val aspect: Float,
    val isVideo: Boolean = false,
    val videoName: String? = null,
    val videoUri: String? = null,
    val videoDuration: Int = 0,
    val serverId: String = "",
) {
    /**
     * Example: 125 seconds gives 2:05; a zero or negative length gives an empty string.
     */
    val durationText: String
        get() = if (videoDuration > 0) "%d:%02d".format(videoDuration / 60, videoDuration % 60) else ""
}
