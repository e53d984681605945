package org.dalratra.layout

import android.graphics.RectF
import android.text.StaticLayout
import org.dalratra.channel.ChannelForward

/**
 * Precomputed geometry and text for one chat bubble cell. Absent parts use a null frame or an
 * empty default, so callers pass only the arguments that apply. As a data class, copy() is
 * shallow: the RectF, StaticLayout and list instances are shared with the original, so changing a
 * RectF in place through one copy also changes it in the other.
 */
data class ChatBubblePreparedLayout(
    val cellWidth: Int,
    val cellHeight: Int,
    val bubble: RectF,
    val mediaFrame: RectF?,
    val musicFrame: RectF?,
    val voiceFrame: RectF?,
    val textFrame: RectF,
    val timeFrame: RectF,
    val checksFrame: RectF?,
    val textLayout: StaticLayout?,
    val timeText: String,
    val checksText: String?,
    val timeOnPhoto: Boolean,
    val photoName: String?,
    val videoName: String?,
    val durationText: String,
    val reactionFrame: RectF?,
    val plateWidth: Int,
    val plateHeight: Int,
    val stickerFrame: RectF? = null,
    val showsPlate: Boolean = true,
    val videoNoteFrame: RectF? = null,
    val videoUri: String? = null,
    // Grouped media (album). Empty when there is no album.
    val albumTileFrames: List<RectF> = emptyList(),
    val albumExtraCount: Int = 0,
    // Forwarded-message header. Null / empty when the message is not a forward.
    val forwardLayout: StaticLayout? = null,
    val forwardLabel: String = "",
    val chromeHeight: Float = 0f,
    val chromeInside: Boolean = false,
    // Channel post. Empty when the message is not a channel post.
    val channelId: String = "",
    val channelName: String = "",
    val channelHeader: RectF? = null,
    val channelNameHit: RectF? = null,
    val channelShowsVideo: Boolean = false,
    val channelLocked: Boolean = false,
    val channelStub: Boolean = false,
    val channelTrackFrames: List<RectF> = emptyList(),
    // Channel media: channelTiles, channelTileUrls and channelTileVideo are parallel lists.
    val channelMessageId: String = "",
    val channelTiles: List<RectF> = emptyList(),
    val channelTileUrls: List<String> = emptyList(),
    val channelTileVideo: List<Boolean> = emptyList(),
    // Channel media items.
    val channelMedia: List<ChannelForward.Media> = emptyList(),
    val linkFrame: RectF? = null,
    val linkUrl: String = "",
    // Frame of the "edited" pencil marker.
    val editedPencilFrame: RectF? = null,
    val fileFrame: RectF? = null
)
