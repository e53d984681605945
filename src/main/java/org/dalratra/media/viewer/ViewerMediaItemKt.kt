/*
 * Turns one chat message into the list of entries the media viewer pages through. An album gives
 * one entry per album item, and every entry shares the message's id, direction and timestamps. Any
 * other message gives one entry, or none when it has no photo.
 */
@file:JvmName("ViewerMediaItemKt")

package org.dalratra.media.viewer

import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed

fun ChatSeed.viewerMediaItems(): List<ViewerMediaItem> {
    // Each album item becomes PHOTO or VIDEO from its own isVideo flag, not from the message kind.
    if (kind == ChatItemKind.ALBUM) {
        return albumItems.map { item ->
            ViewerMediaItem(
                messageId = id,
                outgoing = outgoing,
                kind = if (item.isVideo) ChatItemKind.VIDEO else ChatItemKind.PHOTO,
                photoName = item.photoName,
                aspect = item.aspect,
                videoName = item.videoName,
                videoUri = item.videoUri,
                videoDuration = item.videoDuration,
                time = time,
                createdAtMillis = createdAtMillis
            )
        }
    }

    // For a message that is not an album, the kind is copied unchanged.
    val name = photoName ?: return emptyList()
    return listOf(
        ViewerMediaItem(
            messageId = id,
            outgoing = outgoing,
            kind = kind,
            photoName = name,
            aspect = photoAspect,
            videoName = videoName,
            videoUri = videoUri,
            videoDuration = videoDuration,
            time = time,
            createdAtMillis = createdAtMillis
        )
    )
}
