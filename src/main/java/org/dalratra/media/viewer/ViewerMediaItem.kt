/*
 * Holds one photo or video shown in the media viewer, tagged with its message's id, direction and
 * time. asVideoSeed turns it back into a ChatSeed so a video can be handled as a single-video
 * message.
 */
package org.dalratra.media.viewer

import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed

data class ViewerMediaItem(
    val messageId: Int,
    val outgoing: Boolean,
    val kind: ChatItemKind,
    val photoName: String,
    val aspect: Float,
    val videoName: String? = null,
    val videoUri: String? = null,
    val videoDuration: Int = 0,
    val time: String,
    val createdAtMillis: Long
) {
    val isVideo: Boolean
        get() = kind == ChatItemKind.VIDEO

    /**
     * The seed always has VIDEO kind and empty text, whatever kind this item holds.
     */
    fun asVideoSeed(): ChatSeed {
        return ChatSeed(
            id = messageId,
            outgoing = outgoing,
            kind = ChatItemKind.VIDEO,
            text = "",
            time = time,
            createdAtMillis = createdAtMillis,
            photoName = photoName,
            photoAspect = aspect,
            videoName = videoName,
            videoUri = videoUri,
            videoDuration = videoDuration
        )
    }
}
