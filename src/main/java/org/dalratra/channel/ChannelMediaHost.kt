/*
 * Shows a channel post's media full-screen by stacking a photo viewer and a video viewer in one
 * host frame. open turns the post into media URLs with a video flag for each. If the tapped item
 * is a video, it goes straight to the video viewer. Otherwise the photo viewer gets only the
 * non-video items and opens at the tapped photo. Both viewers share the host frame, and reveal
 * brings whichever one is shown to the front and sizes it. The photo viewer can hand one of its
 * videos to the video viewer, and handleBack closes the video viewer before the photo viewer.
 */
package org.dalratra.channel

import android.content.Context
import android.view.View
import android.widget.FrameLayout

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.dalratra.media.viewer.PhotoViewerOverlay
import org.dalratra.media.viewer.VideoViewerOverlay
import org.dalratra.media.viewer.ViewerMediaItem
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.net.ServerApi

/**
 * Hosts the full-screen overlays for channel posts: [PhotoViewerOverlay] for
 * photos / albums and [VideoViewerOverlay] for videos. Both fill the host frame.
 */
internal class ChannelMediaHost(
    context: Context,
    private val root: FrameLayout,
) {
    private val photos = PhotoViewerOverlay(context)
    private val videos = VideoViewerOverlay(context)

    init {
        // A video item inside the photo viewer is played in the video viewer.
        photos.setOnVideoRequested { showVideoSeed(it.asVideoSeed(), "") }
        root.addView(photos, FrameLayout.LayoutParams(-1, -1))
        // The video viewer is added last, so it starts above the photo viewer; after that, reveal
        // decides which one is on top.
        root.addView(videos, FrameLayout.LayoutParams(-1, -1))
    }

    fun place(width: Int, height: Int) {
        photos.layout(0, 0, width, height)
        videos.layout(0, 0, width, height)
    }

    fun handleBack(): Boolean = when {
        // The video viewer is checked first, because a video opened from inside the album sits
        // over the photo viewer.
        videos.isShowing -> { videos.handleBack(); true }
        photos.isShowing -> { photos.dismiss(); true }
        else -> false
    }

    fun onHostStop() = videos.onHostStop()

    /** Opens [post] full-screen — its album or its video — on the matching viewer. */
    fun open(post: ChannelPost, channelName: String) {
        // If mediaUrls is empty or holds only blank entries, the single imageUrl is used; if that
        // is blank too, nothing opens.
        val urls = post.mediaUrls.filter { it.isNotBlank() }.ifEmpty {
            listOf(post.imageUrl).filter { it.isNotBlank() }
        }
        if (urls.isEmpty()) return

        // A per-item mediaVideo entry wins; past its end the post kind decides. For example, three
        // URLs, mediaVideo [false, true] and kind "photo" give [false, true, false].
        val videoFlags = urls.indices.map { index ->
            post.mediaVideo.getOrNull(index)
                ?: (
                    post.kind.equals("video", ignoreCase = true) ||
                        post.kind.equals("videomessage", ignoreCase = true)
                    )
        }
        // albumIndex is clamped, so an out-of-range index opens the first or last item.
        val tapped = post.albumIndex.coerceIn(0, urls.lastIndex)
        if (videoFlags[tapped]) {
            // The tapped media is itself a video — IT is what must play.
            showVideo(post, urls[tapped], channelName)
            return
        }

        val photoUrls = urls.filterIndexed { index, _ -> !videoFlags[index] }
        // This counts the photos before the tapped index. With flags [true, false, true, false]
        // and tapped 3, the photo list holds URLs 1 and 3, and startIndex is 1.
        val startIndex = (0 until tapped).count { !videoFlags[it] }
        // Ids come from the index in the filtered photo list, not the original album position.
        // Every item reuses the post's single image size for its aspect.
        val items = photoUrls.mapIndexed { index, url ->
            ViewerMediaItem(
                messageId = messageId(post.id, index),
                outgoing = false,
                kind = ChatItemKind.PHOTO,
                photoName = ServerApi.absolute(url),
                aspect = if (post.imageWidth > 0 && post.imageHeight > 0) {
                    post.imageWidth.toFloat() / post.imageHeight
                } else {
                    1f
                },
                time = CLOCK.format(Date(post.createdAtMillis)),
                createdAtMillis = post.createdAtMillis,
            )
        }
        if (items.isEmpty()) return

        reveal(photos)
        val bound = startIndex.coerceIn(0, items.lastIndex)
        photos.show(
            items = items,
            startIndex = bound,
            onBind = {},
        )
    }

    private fun showVideo(post: ChannelPost, url: String, channelName: String) {
        showVideoSeed(
            ChatSeed(
                id = messageId(post.id, 0),
                outgoing = false,
                kind = ChatItemKind.VIDEO,
                text = "",
                time = CLOCK.format(Date(post.createdAtMillis)),
                createdAtMillis = post.createdAtMillis,
                videoUri = ServerApi.absolute(url),
            ),
            channelName,
        )
    }

    /** Shows [seed] in the full-screen video viewer. */
    private fun showVideoSeed(seed: ChatSeed, channelName: String) {
        // The subtitle is the date as dd.MM.yy, a comma, then the seed's HH:mm time.
        val subtitle = "${DATE.format(Date(seed.createdAtMillis))}, ${seed.time}"
        reveal(videos)
        videos.show(
            item = seed,
            senderName = channelName,
            date = subtitle,
            dismissCallback = {}, showInChatCallback = {},
        )
    }

    private fun reveal(view: View) {
        root.bringChildToFront(view)
        // The viewer is laid out here only if the host already has a size; otherwise place sizes
        // it later.
        if (root.width > 0 && root.height > 0) view.layout(0, 0, root.width, root.height)
    }

    /**
     * The hash of "postId#index" is masked to a non-negative value, and 0 is mapped to 1, so every
     * id is positive.
     */
    private fun messageId(postId: String, index: Int): Int =
        ("$postId#$index".hashCode() and 0x7fffffff).let { if (it == 0) 1 else it }

    private companion object {
        /**
         * Both formats use the default locale and the device's default time zone.
         */
        val CLOCK = SimpleDateFormat("HH:mm", Locale.getDefault())
        val DATE = SimpleDateFormat("dd.MM.yy", Locale.getDefault())
    }
}
