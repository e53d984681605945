/*
 * Plays the audio of feed clips through one shared ExoPlayer with video tracks disabled. One
 * string key owns the player at a time. sync decides for each caller whether to pause, leave
 * ended, resume, or load and start its source, and it may refuse while other audio is audible.
 * claim tells listeners that an owner has taken over. The player is built lazily and dropped by
 * release, and seek and positionIfPlaying answer only the current owner.
 */
package org.dalratra.media

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

internal object FeedPlaybackAudio {
    private var player: ExoPlayer? = null

    private var owner: String? = null

    /**
     * URI string of the loaded source, compared against each sync request to decide whether to
     * reload.
     */
    private var loaded: String? = null
    /**
     * Set by the player listener: true only in STATE_READY. It gates drift correction in sync.
     */
    private var ready: Boolean = false
    /**
     * Stops a listener that calls claim from recursing.
     */
    private var claiming: Boolean = false
    private val claimListeners = CopyOnWriteArrayList<(String) -> Unit>()

    fun addClaimListener(listener: (String) -> Unit) {
        if (listener !in claimListeners) claimListeners += listener
    }

    fun removeClaimListener(listener: (String) -> Unit) {
        claimListeners -= listener
    }

    fun claim(ownerKey: String) {
        if (ownerKey.isBlank() || claiming) return
        claiming = true
        try {
            claimListeners.toList().forEach { it(ownerKey) }
        } finally {
            claiming = false
        }
    }

    fun sync(
        context: Context,
        ownerKey: String,
        assetName: String?,
        uriString: String?,
        positionMs: Int,
        playing: Boolean,
        muted: Boolean,
        allowSteal: Boolean = false,
        restartIfEnded: Boolean = false,
    ): Boolean {
        // Pauses only if this caller owns the player, and a muted request is skipped when
        // VideoNotePlayerManager.rejectsLeaveMute(ownerKey) holds. It returns true because the
        // request needs nothing more.
        if (!playing || muted) {
            val shouldKeepHiddenClip =
                muted && (
                    VideoNotePlayerManager.rejectsLeaveMute(ownerKey)
                )
            if (owner == ownerKey && !shouldKeepHiddenClip) quiet()
            return true
        }

        // Keys starting with "note:" look in the VIDEO_NOTE cache. With no source, the player is
        // left untouched.
        val uri =
            sourceUri(context, assetName, uriString, if (ownerKey.startsWith("note:")) MediaCache.Kind.VIDEO_NOTE else MediaCache.Kind.VIDEO)
                ?: return true
        val uriKey = uri.toString()
        val exo = ensurePlayer(context)

        // An ended source for the same owner restarts at positionMs only if restartIfEnded;
        // otherwise it stays ended.
        if (owner == ownerKey && loaded == uriKey && exo.playbackState == Player.STATE_ENDED) {
            if (restartIfEnded) {
                exo.seekTo(positionMs.coerceAtLeast(0).toLong())
                exo.play()
            }
            return true
        }

        // Already loaded and active: this path restores full volume, matches the note speed when
        // it is off by more than 0.01, and resumes. quiet keeps owner and loaded, so a paused
        // owner comes back here.
        if (owner == ownerKey && loaded == uriKey && exo.playbackState != Player.STATE_IDLE && exo.playbackState != Player.STATE_ENDED) {
            if (exo.volume != 1f) exo.volume = 1f
            val noteUrl = VideoNotePlayerManager.state.url
            if (noteUrl != null && ownerKey == "note:$noteUrl") {
                val speed = VideoNotePlayerManager.state.playbackSpeed
                if (abs(exo.playbackParameters.speed - speed) > 0.01f) {
                    exo.setPlaybackSpeed(speed)
                }
            }
            if (!exo.isPlaying) exo.play()
            return true
        }

        val ownerChanged = owner != ownerKey
        val videoNoteAudible = VideoNotePlayerManager.isAudible() && !ownerKey.startsWith("note:")
        // Refuses with false when another owner is playing, or when a video note is audible to a
        // non-note caller, unless allowSteal is set. A refused caller that still owns the player
        // is quietened.
        if (!allowSteal && ((ownerChanged && exo.isPlaying) || videoNoteAudible)) {
            if (owner == ownerKey) quiet()
            return false
        }
        // Listeners hear of the takeover before the new source loads.
        if (ownerChanged || allowSteal || videoNoteAudible) claim(ownerKey)

        // A new owner or source resets ready and starts at positionMs, clamped to 0.
        if (owner != ownerKey || loaded != uriKey) {
            owner = ownerKey
            loaded = uriKey
            ready = false
            exo.setMediaItem(MediaItem.fromUri(uri))
            exo.prepare()
            exo.seekTo(positionMs.coerceAtLeast(0).toLong())
        }

        owner = ownerKey
        // VideoNotePlayerManager.playsOnce turns looping off for that owner, which lets the end
        // listener fire.
        exo.repeatMode = if (VideoNotePlayerManager.playsOnce(ownerKey)) Player.REPEAT_MODE_OFF else Player.REPEAT_MODE_ONE
        exo.volume = 1f
        val noteUrl = VideoNotePlayerManager.state.url
        if (noteUrl != null && ownerKey == "note:$noteUrl") {
            exo.setPlaybackSpeed(VideoNotePlayerManager.state.playbackSpeed)
        }
        exo.play()

        // Drift corrects only after ready and while heavy work runs. For example, a player at 3000
        // ms with a caller at 3600 seeks; a caller at 3400 is left alone.
        if (ready && !FeedHeavyOps.stopped && abs(exo.currentPosition - positionMs) > 500L) {
            exo.seekTo(positionMs.coerceAtLeast(0).toLong())
        }

        return true
    }

    fun setPlaybackSpeed(speed: Float) {
        // Clamped, so 4f becomes 3f. Nothing happens without a player.
        player?.setPlaybackSpeed(speed.coerceIn(0.25f, 3f))
    }

    fun seek(
        ownerKey: String,
        positionMs: Int,
    ) {
        val exo = player ?: return
        if (owner != ownerKey) return
        exo.seekTo(positionMs.coerceAtLeast(0).toLong())
    }

    fun positionIfPlaying(ownerKey: String): Int? {
        val exo = player ?: return null
        if (owner != ownerKey || !exo.isPlaying) return null
        return exo.currentPosition.coerceAtLeast(0L).toInt()
    }

    fun release(ownerKey: String) {
        // Only the owner may release, and not while
        // VideoNotePlayerManager.keepsFeedAudio(ownerKey) holds.
        if (owner != ownerKey || VideoNotePlayerManager.keepsFeedAudio(ownerKey)) return
        player?.release()
        player = null
        owner = null
        loaded = null
        ready = false
    }

    private fun quiet() {
        player?.volume = 0f
        player?.pause()
    }

    private fun ensurePlayer(context: Context): ExoPlayer {
        player?.let { return it }
        val exo = ExoPlayer.Builder(context.applicationContext).build()
        exo.trackSelectionParameters =
            exo.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
                .build()
        exo.repeatMode = Player.REPEAT_MODE_ONE
        exo.addListener(
            object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // Ignores events from a player that has since been released or replaced.
                    if (player !== exo) return
                    ready = playbackState == Player.STATE_READY
                    if (playbackState != Player.STATE_ENDED) return
                    val key = owner ?: return
                    // The end of a play-once owner reports clipFinished for the current messageId.
                    if (!VideoNotePlayerManager.playsOnce(key)) return
                    val messageId = VideoNotePlayerManager.state.messageId ?: return
                    VideoNotePlayerManager.clipFinished(messageId)
                }
            },
        )
        player = exo
        return exo
    }

    private fun sourceUri(
        context: Context,
        assetName: String?,
        uriString: String?,
        kind: MediaCache.Kind,
    ): Uri? {
        // An explicit URI string wins; otherwise the asset's cached file is used, and null results
        // when neither is available.
        if (!uriString.isNullOrBlank()) return Uri.parse(uriString)
        if (assetName == null) return null
        val file = ChatVideoStore.cachedFile(context, assetName, kind) ?: return null
        return Uri.fromFile(file)
    }
}
