/*
 * Turns a channel post into a chat message that carries a JSON snapshot, and reads that message
 * back. encode writes the snapshot as Base64 after MARKER, and present hands the resulting text to
 * a ForwardSheet, which sends it through MessageTransport. decode parses the token back into a
 * Snap. From a Snap, playableTracks, viewerMedia and pictureUrl choose what to show, and isLocked
 * gates private channels using ChannelStore and AccountSession. The lazily built paints are shared
 * by every caller and measure the header width.
 */
package org.dalratra.channel

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.util.Base64
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import android.app.Activity
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject
import org.dalratra.chrome.ForwardSheet
import org.dalratra.media.MessageTransport
import org.dalratra.model.ChatMusicFormatting
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.theme.ChatPalette
import org.dalratra.util.AndroidUtilities

/** «Переслано из канала» inside a group/private chat. */
object ChannelForward {
    /**
     * matches and decode look for this text anywhere in the message, and decode reads the token
     * that starts right after it.
     */
    const val MARKER = "chfwd:"

    data class Track(
        val fileName: String,
        val url: String,
        val duration: Double,
        val sizeBytes: Long,
    ) {
        val title: String get() = fileName.ifBlank { "Аудио" }
        /**
         * Only positive values are joined, so a track with zero duration and zero size gives an
         * empty string.
         */
        val meta: String
            get() = buildList {
                if (duration > 0) add(ChatMusicFormatting.duration(duration))
                if (sizeBytes > 0) add(ChatMusicFormatting.size(sizeBytes))
            }.joinToString(" · ")
    }

    /** One picture of a forwarded channel post album. */
    data class Media(
        val url: String,
        val isVideo: Boolean,
        val width: Int,
        val height: Int,
        /** Playable file for video pictures. */
        val videoUrl: String? = null,
    )

    /**
     * The decoded form of an encoded snapshot. isPrivate is null when the snapshot has no
     * isPrivate key, because encode writes that key only as true.
     */
    data class Snap(
        val channelId: String,
        val channelName: String,
        val messageId: String,
        val text: String,
        val mediaUrl: String?,
        val showsVideo: Boolean,
        val imageWidth: Int,
        val imageHeight: Int,
        val isPrivate: Boolean?,
        val tracks: List<Track>,
        val album: List<Media> = emptyList(),
        /** Playable file backing the video picture. */
        val videoUrl: String? = null,
    ) {
        val trackNames: List<String> get() = tracks.map { it.fileName }

        /** The pictures the album viewer pages through. */
        val viewerMedia: List<Media>
            get() {
                // decode keeps an album only when it has at least two pictures, so a post with one
                // picture reaches the fallback below.
                if (album.isNotEmpty()) return album
                val picture = pictureUrl(this) ?: return emptyList()
                // For a video, the playable URL falls back to the picture URL when videoUrl is
                // null.
                return listOf(
                    Media(
                        url = picture,
                        isVideo = showsVideo,
                        width = imageWidth,
                        height = imageHeight,
                        videoUrl = if (showsVideo) videoUrl ?: picture else null,
                    ),
                )
            }
    }

    /**
     * prefixPaint and namePaint differ only in weight. Both are 13sp medium sans-serif.
     */
    val prefixPaint by lazy { paint(13f, false) }

    val namePaint by lazy { paint(13f, true) }

    /**
     * Returns null for a blank or audio URL, so an audio file in mediaUrl is never shown as a
     * picture.
     */
    fun pictureUrl(snap: Snap): String? {
        val url = snap.mediaUrl
        if (url.isNullOrBlank() || isAudio(url)) return null
        return url
    }

    val captionPaint by lazy { paint(16f, false).apply { color = ChatPalette.text } }

    /**
     * Returns only the first part of the pair that ChannelTextFold.caption returns.
     */
    fun foldedCaption(body: String): String = ChannelTextFold.caption(body, false).first

    private fun paint(sizeSp: Float, bold: Boolean): TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = AndroidUtilities.sp(sizeSp)
        typeface = Typeface.create("sans-serif-medium", if (bold) Typeface.BOLD else Typeface.NORMAL)
        isSubpixelText = true
    }

    /** The audio tracks a snapshot can play. */
    fun playableTracks(snap: Snap): List<Track> {
        // Empty unless mediaUrl itself ends in an audio extension.
        val audio = snap.mediaUrl?.takeIf { isAudio(it) }.orEmpty()
        if (snap.tracks.isNotEmpty()) {
            // A single track with a blank URL borrows the audio mediaUrl. Any other non-empty
            // track list is returned unchanged, even when some URLs are blank.
            return if (snap.tracks.size == 1 && snap.tracks[0].url.isBlank() && audio.isNotEmpty()) {
                listOf(snap.tracks[0].copy(url = audio))
            } else {
                snap.tracks
            }
        }
        if (audio.isEmpty()) return emptyList()
        // Example: ".../a/song.mp3?t=1" gives "song.mp3". Only the query is cut off here, not a
        // fragment.
        val name = audio.substringAfterLast('/').substringBefore('?').ifBlank { "Аудио" }
        // Duration and size are zero, so this track's meta is empty.
        return listOf(Track(name, audio, 0.0, 0))
    }

    fun matches(text: String) = text.contains(MARKER)

    /** Whether the url, without query and fragment, ends with an audio file extension. */
    fun isAudio(url: String): Boolean {
        // Lowercasing lets ".MP3" match. Example: "a.Ogg#x" becomes "a.ogg" and counts as audio.
        val bare = url.substringBefore('?').substringBefore('#').lowercase()
        return bare.endsWith(".mp3") || bare.endsWith(".m4a") || bare.endsWith(".aac") ||
            bare.endsWith(".wav") || bare.endsWith(".ogg") || bare.endsWith(".flac") ||
            bare.endsWith(".opus")
    }

    /** Encode one channel post as a «Переслано из канала» message. */
    fun encode(post: ChannelPost, channelId: String, channelName: String, avatarUrl: String): String {
        val name = channelName.trim().ifBlank { "Канал" }
        // The kind comparison ignores case, so "Video" and "VIDEOMESSAGE" both count as video.
        val showsVideo = post.kind.equals("video", true) || post.kind.equals("videomessage", true)
        val video = ServerApi.absolute(post.fileUrl)
        // Null when empty or audio, and then the mediaURL key is left out of the snapshot.
        val picture = ServerApi.absolute(post.imageUrl).takeIf { it.isNotEmpty() && !isAudio(it) }
        // At most eight tracks are sent. With none, a single track is built if fileUrl or the raw
        // imageUrl is audio, and its URL prefers fileUrl.
        val tracks = post.tracks.take(8).ifEmpty {
            if (isAudio(video) || isAudio(post.imageUrl)) {
                listOf(ChannelTrack(post.fileName.ifBlank { "Аудио" }, video.ifBlank { ServerApi.absolute(post.imageUrl) }, 0.0, 0))
            } else {
                emptyList()
            }
        }

        // videoURL is an empty string for non-video posts. sentAt is in seconds, so 1500 ms
        // becomes 1.5.
        val snapshot = JSONObject()
            .put("channelId", channelId)
            .put("channelName", name)
            .put("messageId", post.id)
            .put("avatarUrl", avatarUrl)
            .put("text", post.text)
            .put("showsVideo", showsVideo)
            .put("videoURL", if (showsVideo) video else "")
            .put("videoDuration", 0)
            .put("imageWidth", post.imageWidth)
            .put("imageHeight", post.imageHeight)
            .put("viewCount", post.viewCount)
            .put("likeCount", post.likeCount)
            .put("likedByMe", post.likedByMe)
            .put("commentCount", post.commentCount)
            .put("comments", JSONArray())
            .put(
                "tracks",
                JSONArray().also { array ->
                    tracks.forEach { track ->
                        array.put(
                            JSONObject()
                                .put("fileName", track.fileName)
                                .put("url", ServerApi.absolute(track.url))
                                .put("duration", track.duration)
                                .put("sizeBytes", track.sizeBytes),
                        )
                    }
                },
            )
            .put("sentAt", post.createdAtMillis / 1000.0)
        if (picture != null) snapshot.put("mediaURL", picture)
        // Blank entries are dropped first, and an album is written only for two or more URLs, the
        // same threshold decode uses.
        val album = post.mediaUrls.filter { it.isNotBlank() }
        if (album.size > 1) {
            snapshot.put(
                "album",
                JSONArray().also { array ->
                    album.forEachIndexed { index, rawUrl ->
                        val isVideo = post.mediaVideo.getOrElse(index) { false }
                        // A missing or non-positive aspect counts as 1. Width is fixed at 1000 and
                        // height is 1000/aspect, so 1.5 gives 666 and a huge aspect gives 0, which
                        // is raised to 1.
                        val aspect = post.mediaAspects.getOrElse(index) { 1f }.takeIf { it > 0f } ?: 1f
                        val pictureUrl = ServerApi.absolute(rawUrl)
                        array.put(
                            JSONObject()
                                .put("url", pictureUrl)
                                .put("isVideo", isVideo)
                                .put("videoURL", if (isVideo) pictureUrl else JSONObject.NULL)
                                .put("videoDuration", 0)
                                .put("width", 1000)
                                .put("height", (1000f / aspect).toInt().coerceAtLeast(1)),
                        )
                    }
                },
            )
            snapshot.put("albumStyle", if (post.albumCarousel) "carousel" else "grid")
        }
        // A closed channel's privacy travels with the forwarded card.
        val sourceChannel = ChannelStore.channel(channelId)
        // Only true is written, so a public or unknown channel leaves the key absent.
        if (sourceChannel?.isPrivate == true) snapshot.put("isPrivate", true)

        // NO_WRAP keeps the token free of line breaks. decode stops reading at the first character
        // that is not Base64, so a break would cut the token short.
        val token = Base64.encodeToString(
            snapshot.toString().toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP,
        )
        // The first line holds the name in « », which quotedName reads back when the token cannot
        // be used.
        return "Переслано из канала «$name»\n$MARKER$token"
    }

    /** The source string threaded through `MessageTransport.forward`. */
    fun source(channelId: String, channelName: String): String {
        val name = channelName.trim()
        val id = channelId.trim()
        if (id.isEmpty()) return "channel:$name"
        return "channel:$id\u001E$name"
    }

    /** Present the private-chat picker for one channel post. */
    fun present(
        activity: Activity,
        post: ChannelPost,
        channelId: String,
        channelName: String,
        avatarUrl: String,
    ) {
        // Nothing opens without both a channel ID and a post ID.
        if (channelId.isEmpty() || post.id.isEmpty()) return
        val text = encode(post, channelId, channelName, avatarUrl)
        val source = source(channelId, channelName)
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val sheet = ForwardSheet(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            // When hidden, the sheet detaches itself from whichever parent holds it.
            setOnHide { (parent as? ViewGroup)?.removeView(this) }
            setOnSend { recipients ->
                val seed = MessageTransport.textSeed(text, null, source)
                MessageTransport.forward(activity, seed, source, recipients)
                // forward is called even with no recipients, but the toast shows only when at
                // least one was chosen.
                if (recipients.isNotEmpty()) {
                    Toast.makeText(activity, "Переслано", Toast.LENGTH_SHORT).show()
                }
            }
        }
        root.addView(sheet)
        sheet.show()
    }

    /** The name inside « ». */
    fun quotedName(text: String): String {
        // Uses the first « and the first ». Example: "a «b» c" gives "b", and "»x«" gives "".
        val open = text.indexOf('«')
        val close = text.indexOf('»')
        return if (open >= 0 && close > open) text.substring(open + 1, close).trim() else ""
    }

    /** The preview line shown on a channel post in the chat list. */
    fun listPreview(raw: String): String? {
        if (!matches(raw)) return null
        // Prefers the decoded channel name and falls back to the name in the header line.
        val name = decode(raw)?.channelName?.trim()?.takeIf { it.isNotBlank() }
            ?: quotedName(raw).takeIf { it.isNotBlank() }
        return if (name == null) "Пост из канала" else "Пост из «$name»"
    }

    /** The snapshot when the text carries one, else null. */
    fun decode(text: String): Snap? {
        // Only the first marker in the text is decoded.
        val start = text.indexOf(MARKER)
        if (start < 0) return null
        val raw = text.substring(start + MARKER.length).trim()
        // The token is the Base64 run right after the marker.
        val token = raw.takeWhile { it.isLetterOrDigit() || it in "+/=-_" }
        if (token.isEmpty()) return null
        // Bad Base64 or bad JSON returns null instead of throwing.
        val bytes = decodeBase64(token) ?: return null
        val json = runCatching { JSONObject(bytes.toString(Charsets.UTF_8)) }.getOrNull() ?: return null

        val tracks = mutableListOf<Track>()
        json.optJSONArray("tracks")?.let { array ->
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // A null or blank fileName drops the track, even when it has a URL.
                val name = when {
  item.isNull("fileName") -> ""
  else -> item.optString("fileName").trim()
}
                if (name.isEmpty()) continue
                tracks += Track(
                    fileName = name,
                    url = ServerApi.absolute(if (item.isNull("url")) "" else item.optString("url")),
                    duration = item.optDouble("duration", 0.0),
                    sizeBytes = item.optLong("sizeBytes", 0),
                )
            }
        }
        // Accepts both the mediaURL and mediaUrl spellings.
        val picture = json.text("mediaURL").ifBlank { json.text("mediaUrl") }
        // Album cards: kept only with 2+ pictures.
        val album = mutableListOf<Media>()
        json.optJSONArray("album")?.let { array ->
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // Entries with a missing, null or blank URL are skipped.
                val url = (if (item.isNull("url")) "" else item.optString("url").trim()).takeIf { it.isNotEmpty() } ?: continue
                album += Media(
                    url = ServerApi.absolute(url),
                    isVideo = item.optBoolean("isVideo", false),
                    width = item.optInt("width", 0),
                    height = item.optInt("height", 0),
                    videoUrl = item.takeIf { !it.isNull("videoURL") }
                        ?.optString("videoURL")?.trim()?.takeIf { it.isNotBlank() }
                        ?.let(ServerApi::absolute),
                )
            }
        }
        // isPrivate stays null unless the key is present and not null. The album is emptied when
        // it has fewer than two pictures.
        return Snap(
            channelId = json.text("channelId"),
            channelName = json.text("channelName"),
            messageId = json.text("messageId"),
            text = json.optString("text", "").takeIf { json.has("text") && !json.isNull("text") } ?: "",
            mediaUrl = ServerApi.absolute(picture).takeIf { it.isNotBlank() },
            showsVideo = json.optBoolean("showsVideo", false),
            imageWidth = json.optInt("imageWidth", 0),
            imageHeight = json.optInt("imageHeight", 0),
            isPrivate = if (json.has("isPrivate") && !json.isNull("isPrivate")) json.optBoolean("isPrivate") else null,
            tracks = tracks,
            album = if (album.size > 1) album else emptyList(),
            videoUrl = json.text("videoURL").takeIf { it.isNotBlank() }?.let(ServerApi::absolute),
        )
    }

    /**
     * Returns "" for a missing or JSON-null key, and otherwise the trimmed string.
     */
    private fun JSONObject.text(key: String): String =
        if (has(key) && !isNull(key)) optString(key, "").trim() else ""

    /** Closed-channel gate for an embedded card: locked when the snapshot or the channel is
 * private, unless the viewer is subscribed, a member or an admin of the channel. */
    fun isLocked(snap: Snap): Boolean {
        // A subscription, membership or admin role each unlocks the card. Without one, the card is
        // locked when either the snapshot or the local channel is private, and an unknown channel
        // leaves only the snapshot flag.
        val id = snap.channelId.trim()
        val channel = ChannelStore.channel(id)
        val me = AccountSession.userId
        if (channel?.isSubscribed(me) == true) return false
        if (channel?.isMember == true) return false
        if (channel?.containsAdmin(me) == true) return false
        return (snap.isPrivate == true) || (channel?.isPrivate == true)
    }

    /** Bubble width of the «Переслано из канала» header for the given channel name, clamped to [maxWidth]. */
    fun headerWidth(name: String, maxWidth: Float): Float {
        // The width is the ceiling of the text width plus 22dp, raised to at least 132dp. maxWidth
        // is applied last, so it wins even when it is below 132dp.
        val label = if (name.isEmpty()) "Переслано из канала" else "Переслано из канала «$name»"
        val wanted = ceil(headerMeasurePaint.measureText(label).toDouble()).toFloat() + AndroidUtilities.dpf(22f)
        return minOf(maxWidth, maxOf(AndroidUtilities.dpf(132f), wanted))
    }

    /**
     * Uses the same settings as namePaint, but it is a separate instance.
     */
    private val headerMeasurePaint by lazy { paint(13f, true) }

    /**
     * The trailing space is part of the measured text, so the name can start right after it.
     */
    fun prefixWidth(): Float =
        ceil(prefixPaint.measureText("Переслано из канала ").toDouble()).toFloat()

    /**
     * Tries the default alphabet first and then URL_SAFE, and returns null when both fail.
     */
    private fun decodeBase64(token: String): ByteArray? = runCatching {
        Base64.decode(token, Base64.DEFAULT)
    }.getOrElse {
        runCatching { Base64.decode(token, Base64.URL_SAFE) }.getOrNull()
    }
}
