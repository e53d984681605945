package org.dalratra.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ImageView

import org.dalratra.layout.ChatVideoNoteMetrics

/**
 * Video-note preview player drawn into [target]. [takePlayback] hands the running decode to a
 * [NotePlayback] without reopening the clip.
 */
class ChatVideoNotePreview(
    private val context: Context,
    private val target: ImageView,
) {
    var videoName: String? = null
        private set
    var videoWidth: Int = 0
        private set
    var videoHeight: Int = 0
        private set

    /** Called with the video width and height whenever they change. */
    var onVideoSize: ((Int, Int) -> Unit)? = null

    private var movie: ChatAnimatedFile? = null
    private var muted = ChatVideoPreviewView.preferMuted
    /** Set by [setMuted] when unmuting with steal; consumed by the next audio sync. */
    private var allowSteal = false
    /** Last presented frame time; [smoothPositionMs] advances it with the wall clock between frames. */
    private var positionMs = 0
    private var positionAtNs = 0L
    private var drawnMs = 0
    /** Seek target held until a frame or the audio reaches it; -1 when no seek is pending. */
    private var seekHoldMs = -1
    private var seekAwaitingFrame = false
    private var durationMs = 0
    private var renderedFirst = false
    /** Set while audio is held elsewhere; clearing it resyncs audio. */
    private var audioSuppressed = false

    var onPlaying: (() -> Unit)? = null
    var onRenderedFirstFrame: (() -> Unit)? = null
    var onPeerSilenced: (() -> Unit)? = null
    var onFrame: (() -> Unit)? = null

    val hasPlayer: Boolean get() = movie != null
    val isMuted: Boolean get() = muted
    val isPlaying: Boolean get() = movie?.isRunning == true

    fun drawFrame(canvas: Canvas, width: Int, height: Int): Boolean =
        movie?.draw(canvas, 0f, 0f, width.toFloat(), height.toFloat()) ?: false

    fun copyFrame(): Bitmap? = movie?.copyFrame()

    /** Moves frame invalidation to another host while the decode keeps running. */
    fun retarget(host: () -> Unit) {
        movie?.invalidateHost = host
    }

    /** Hands the live decode to a [NotePlayback] without reopening the clip. */
    fun takePlayback(messageId: String): NotePlayback? {
        val file = movie ?: return null
        val videoName = this.videoName ?: return null
        // The fields are cleared before handing off so a later release or start here cannot
        // release the decode or the audio key that the playback now owns.
        movie = null
        this.videoName = null
        return NotePlayback(context, messageId, videoName, file, muted, positionMs, durationMs).also {
            it.listen()
        }
    }

    /** Takes over the open decode of [playback]. */
    fun adopt(playback: NotePlayback) {
        // The same decode passed back in must not be released while it is still being adopted.
        if (movie != null && movie !== playback.file) {
            movie?.release()
        }
        movie = playback.file
        videoName = playback.name
        muted = playback.muted
        positionMs = playback.positionMs
        positionAtNs = System.nanoTime()
        drawnMs = positionMs
        durationMs = playback.durationMs
        renderedFirst = true
        watch(playback.file, playback.name)
        applyLoopPolicy(playback.file)
        target.invalidate()
        onRenderedFirstFrame?.invoke()
    }

    /** Pauses frame presentation without releasing the decoder. */
    fun setSkipFrameUpdate(skip: Boolean) {
        val file = movie ?: return
        if (file.skipFrameUpdate == skip) return
        file.skipFrameUpdate = skip
        if (skip) file.stop() else file.start()
    }

    private var finishMessageId: String? = null

    /** One-shot note/video-note: stop on the last frame instead of looping. */
    fun setPlaysOnce(messageId: String?) {
        finishMessageId = messageId
        applyLoopPolicy(movie)
    }

    private fun applyLoopPolicy(file: ChatAnimatedFile?) {
        // Loops unless a one-shot message is set; the end callback exists only in one-shot mode.
        file?.loops = finishMessageId == null
        file?.onStreamEnded = finishMessageId?.let { messageId ->
            { VideoNotePlayerManager.clipFinished(messageId) }
        }
    }

    /** Audio-session key for this clip. */
    fun soundKey(): String? =
        videoName?.takeIf { it.isNotBlank() }?.let { "note:$it" }

    fun setMuted(muted: Boolean, steal: Boolean = true, remember: Boolean = true) {
        // Leaving mute without steal can be refused, and then nothing changes.
        if (muted && !steal && VideoNotePlayerManager.rejectsLeaveMute(soundKey())) return
        this.muted = muted
        if (steal) {
            if (remember) ChatVideoPreviewView.preferMuted = muted
            if (!muted) soundKey()?.let { FeedPlaybackAudio.claim(it) }
        }
        // Only an unmute with steal lets the next audio sync take sound from another player.
        allowSteal = steal && !muted
        // Unmuting only reaches the audio while the decode is running.
        if (!muted && !isPlaying) return
        syncAudio(isPlaying)
    }

    /**
     * Mutes because another player took the sound and notifies [onPeerSilenced].
     * Returns whether this call actually changed local mute.
     */
    fun silenceFromPeer(): Boolean {
        // An already muted preview makes no audio sync and no callback.
        if (muted) return false
        muted = true
        allowSteal = false
        syncAudio(isPlaying)
        onPeerSilenced?.invoke()
        return true
    }

    fun setAudioSuppressed(suppressed: Boolean) {
        if (audioSuppressed == suppressed) return
        audioSuppressed = suppressed
        if (!suppressed) syncAudio(isPlaying)
    }

    /** Last presented frame position. */
    fun currentPositionMs(): Int = positionMs

    /**
     * Smooth playhead for seek UI. Between frames it interpolates from the last presented frame
     * (or uses the audio clock when audio is playing); it never moves backwards except on loop.
     */
    fun smoothPositionMs(): Int {
        val decoding = movie?.isRunning == true
        if (!decoding) return positionMs

        if (seekHoldMs >= 0) {
            // Hold the seek target until the audio or a presented frame catches up with it.
            val heldKey = soundKey()
            val audioMs = if (heldKey != null) FeedPlaybackAudio.positionIfPlaying(heldKey) else null
            val reachedMs = when {
                audioMs != null -> audioMs
                !seekAwaitingFrame -> positionMs
                else -> -1
            }
            // Audio is not playing and no frame has reached the seek yet, so the playhead keeps
            // the seek target.
            if (reachedMs < 0) return drawnMs
            // Allows 40 ms of slack, so audio at 4965 releases a hold at 5000.
            if (reachedMs + 40 < seekHoldMs) return drawnMs
            seekHoldMs = -1
        }

        val soundKey = soundKey()
        val playing = if (soundKey != null) FeedPlaybackAudio.positionIfPlaying(soundKey) else null
        // Speed only applies while the manager's current clip is this one; otherwise interpolation
        // runs at 1x.
        val speed = if (VideoNotePlayerManager.state.url == videoName && videoName != null) {
            VideoNotePlayerManager.state.playbackSpeed
        } else {
            1f
        }

        // Uses the audio clock when audio is playing. Otherwise it takes the wall-clock time since
        // the last presented frame, scales it by speed, and caps it at 200 ms ahead. Example: a
        // frame at 3000 ms, 120 ms later at speed 1.5, gives 3180; a 300 ms stall gives 3200.
        var fromFrames = playing
            ?: ((((System.nanoTime() - positionAtNs) / 1e6 * speed)
                .toInt()
                .coerceIn(0, 200)) + positionMs)
        if (durationMs > 0) fromFrames = fromFrames.coerceAtMost(durationMs)
        // A loop wrap is the one case allowed to move backwards. Example: duration 10000, drawn
        // 9700, new position 120, so drawnMs drops to 120. Otherwise the playhead only moves
        // forward.
        if (durationMs > 0 && drawnMs > durationMs - 500 && fromFrames < 500) {
            drawnMs = fromFrames
        } else if (fromFrames > drawnMs) {
            drawnMs = fromFrames
        }
        return drawnMs
    }

    fun durationMs(): Int = durationMs

    /** Whether the decode reached the end of the clip. */
    fun hasReachedEnd(): Boolean = movie?.hasReachedEnd == true

    fun replayFromStart() {
        reviveAudio = true
        seekTo(0)
    }

    fun seekTo(ms: Int) {
        // Negative targets clamp to 0. The hold stays until a frame at or past the target is
        // presented.
        positionMs = ms.coerceAtLeast(0)
        positionAtNs = System.nanoTime()
        drawnMs = positionMs
        seekHoldMs = positionMs
        seekAwaitingFrame = true
        movie?.seekTo(positionMs)
        soundKey()?.let {
            FeedPlaybackAudio.seek(it, positionMs)
        }
    }

    /** Opens and starts the clip, or restarts the current one when it already ended. */
    fun start(name: String?) {
        if (name.isNullOrBlank()) {
            release()
            return
        }
        if (videoName == name && movie != null) {
            if (movie?.hasReachedEnd == true) replayFromStart()
            movie?.start()
            return
        }
        // releaseFile runs before videoName changes, because the audio key it releases comes from
        // the old name.
        releaseFile()
        videoName = name
        renderedFirst = false
        open(name, null)
    }

    /** Reopens the decode for the current clip, or restarts it if it is still open. */
    fun attachIfNeeded() {
        val name = videoName ?: return
        if (movie == null) open(name, null) else movie?.start()
    }

    fun pause(keepSound: Boolean = false) {
        movie?.stop()
        if (!keepSound) syncAudio(false)
    }

    fun setPlaybackSpeed(speed: Float) {
        movie?.setPlaybackSpeed(speed)
    }

    fun resume() {
        val file = movie
        if (file == null) attachIfNeeded() else {
            // A finished clip restarts from the top.
            if (file.hasReachedEnd) replayFromStart()
            file.start()
        }
        syncAudio(true)
    }

    fun release() {
        // Must run before videoName is cleared, or the audio key is null and the audio stays
        // claimed.
        releaseFile()
        videoName = null
        positionMs = 0
        drawnMs = 0
        seekHoldMs = -1
        seekAwaitingFrame = false
        durationMs = 0
        renderedFirst = false
    }

    private fun open(name: String?, thumb: String?) {
        // Uses the larger view side, or the collapsed diameter before layout (under 2 px), and
        // caps decode size at 640.
        val side = maxOf(target.width, target.height).takeIf { it >= 2 }
            ?: ChatVideoNoteMetrics.collapsedDiameter()
            .toInt()
        movie = ChatAnimatedFile(context, name, thumb, side.coerceAtMost(640), MediaCache.Kind.VIDEO_NOTE)
        watch(movie!!, name)
        applyLoopPolicy(movie)
        movie?.start()
    }

    /** Wire presentation callbacks once a decode exists (start, open, or adopt). */
    private fun watch(file: ChatAnimatedFile, expectedName: String?) {
        file.invalidateHost = {
            target.invalidate()
            onFrame?.invoke()
        }
        // Ignores callbacks from a decode whose clip no longer matches videoName.
        file.onPresented = { presentationMs, durationMs, width, height ->
            if (videoName == expectedName) {
                // Frames still behind a pending seek are ignored.
                if (seekHoldMs < 0 || presentationMs + 40 >= seekHoldMs) {
                    seekAwaitingFrame = false
                    positionMs = presentationMs
                    positionAtNs = System.nanoTime()
                    this.durationMs = durationMs
                    if (width != videoWidth || height != videoHeight) {
                        videoWidth = width
                        videoHeight = height
                        onVideoSize?.invoke(width, height)
                    }
                    target.visibility = View.VISIBLE
                    syncAudio(true)
                    if (!renderedFirst) {
                        renderedFirst = true
                        onRenderedFirstFrame?.invoke()
                        onPlaying?.invoke()
                    }
                }
            }
        }
    }

    private fun syncAudio(playing: Boolean) {
        // Both one-shot flags are cleared before the early returns so they never carry over to a
        // later sync.
        val fromChat = allowSteal
        allowSteal = false
        val revive = reviveAudio
        reviveAudio = false
        val videoName = this.videoName ?: return
        val soundKey = soundKey() ?: return
        val honored = FeedPlaybackAudio.sync(
            context,
            soundKey,
            videoName,
            null,
            positionMs,
            playing,
            muted,
            fromChat,
            revive,
        )
        // Audio refused the unmuted play, so local mute follows it and listeners are told.
        if (playing && !muted && !honored) {
            muted = true
            onPeerSilenced?.invoke()
        }
    }

    /** Set by [replayFromStart]; passed to the next audio sync. */
    private var reviveAudio = false

    private fun releaseFile() {
        soundKey()?.let { FeedPlaybackAudio.release(it) }
        movie?.release()
        movie = null
        videoWidth = 0
        videoHeight = 0
    }
}
