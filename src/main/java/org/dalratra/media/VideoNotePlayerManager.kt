/*
 * Coordinates playback of one video note at a time: an optional ExoPlayer, the texture views it
 * renders into, an expanded or collapsed state, and an optional parked NotePlayback that serves
 * picture-in-picture. Public calls replace the immutable VideoNotePlayerState and then call
 * notifyListeners, so observers re-read state rather than receiving values. Position and video
 * size live in volatile fields outside the state object. A 100 ms ticker refreshes them while a
 * player runs, and notePosition pushes them when no player exists. A player is created only
 * through bindPipTexture from a cached file. When a clip finishes, the note collapses first and is
 * stopped after the list settle delay unless it was expanded again. stopInternal resets every
 * field.
 */
package org.dalratra.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.TextureView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import org.dalratra.util.AndroidUtilities
import org.dalratra.util.ChatMotion
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

object VideoNotePlayerManager {
    /**
     * A copy-on-write list lets a listener add or remove listeners while notifyListeners is
     * iterating, without a ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private var player: ExoPlayer? = null
    /**
     * Holds the view the player should render into, weakly so that a detached view can still be
     * collected.
     */
    private var boundTexture: WeakReference<TextureView>? = null
    /**
     * While this reference is alive it takes priority: bindTextureView refuses every other view,
     * and isVideoDrawingReady reports false.
     */
    private var pipTexture: WeakReference<TextureView>? = null
    /**
     * A null provider counts as allowing expansion; see canExpand.
     */
    var expandAllowed: (() -> Boolean)? = null
        private set
    /**
     * Blocks clipFinished from finishing the same message twice. play clears it.
     */
    private var finishedId: String? = null
    /**
     * Stays true while collapseThenStop and onEnded run, so clipFinished re-entered from those
     * callbacks returns at once.
     */
    private var finishing = false

    // Runs after the collapse animation settles; skipped if the note was expanded again meanwhile.
    private val finishStop = Runnable { finishStopIfIdle() }

    /**
     * The delayed stop only happens if nothing is expanded by the time it runs.
     */
    private fun finishStopIfIdle() {
        if (state.expandedMessageId == null) {
            stopInternal()
        }
    }

    fun setExpandAllowedProvider(provider: (() -> Boolean)?) {
        expandAllowed = provider
    }

    /**
     * Returns true when the provider is null or returns true. For example, with no provider, null
     * != false gives true.
     */
    private fun canExpand(): Boolean = expandAllowed?.invoke() != false

    var state: VideoNotePlayerState = VideoNotePlayerState()
        private set

    /**
     * The view currently set as the player's output, held strongly. Unbinding and stopInternal
     * clear it.
     */
    private var attachedTexture: TextureView? = null

    /**
     * Becomes true after the first frame renders into attachedTexture. It is reset whenever the
     * output surface changes.
     */
    @Volatile private var drawingReadyInternal = false

    fun isVideoDrawingReady(): Boolean =
        drawingReadyInternal && attachedTexture != null && pipTexture?.get() == null

    /**
     * Ignores stale views and the case where a picture-in-picture texture is alive. It notifies
     * only on the false-to-true transition, so repeated first-frame callbacks do not repeat
     * notifications.
     */
    fun markDrawingReady(view: TextureView) {
        if (attachedTexture !== view) return
        if (pipTexture?.get() != null) return
        if (drawingReadyInternal) return
        drawingReadyInternal = true
        notifyListeners()
    }

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    /**
     * These stay 0 until onVideoSizeChanged reports a size, and stopInternal resets them to 0.
     */
    @Volatile private var videoWidthInternal = 0
    @Volatile private var videoHeightInternal = 0
    @Volatile private var positionMsInternal = 0

    fun videoWidth(): Int = videoWidthInternal

    fun videoHeight(): Int = videoHeightInternal

    /**
     * Any message other than the current one reads as position 0.
     */
    fun currentPositionMs(messageId: String): Int =
        if (state.messageId == messageId) positionMsInternal else 0

    /**
     * Duration is floored at 1 to avoid dividing by zero. For example, position 2500 with duration
     * 10000 gives 0.25. With an unknown duration of 0, the divisor becomes 1 and the result is
     * clamped to 1f.
     */
    fun progressFor(messageId: String): Float {
        if (state.messageId != messageId) return 0f
        val duration = state.durationMs.coerceAtLeast(1)
        return (positionMsInternal.toFloat() / duration).coerceIn(0f, 1f)
    }

    fun isExpanded(messageId: String): Boolean = state.expandedMessageId == messageId

    fun isActiveMessage(messageId: String): Boolean = state.messageId == messageId && state.isActive

    /**
     * Skips work when this view is already attached and available. If the surface is not ready
     * yet, it retries once after a post, and only if the view is still bound and no
     * picture-in-picture texture appeared meanwhile. Without a player, attachSurface does nothing,
     * so the view stays stored until rebindActiveTexture attaches it.
     */
    fun bindTextureView(view: TextureView) {
        if (pipTexture?.get()?.let { it != view } == true) return
        boundTexture = WeakReference(view)
        val exo = player
        if (exo != null && attachedTexture === view && view.isAvailable) return
        if (view.isAvailable) {
            attachSurface(view)
            return
        }
        view.post {
            if (boundTexture?.get() === view && pipTexture?.get() == null && view.isAvailable) {
                attachSurface(view)
            }
        }
    }

    /**
     * Releases the whole player and saves its position first, so a later startPipPlayer resumes
     * from that position.
     */
    fun unbindPipTexture(view: TextureView) {
        if (pipTexture?.get() !== view) return
        releaseSurfacePlayer(view)
        pipTexture = null
        if (boundTexture?.get() === view) {
            boundTexture = null
        }
        if (attachedTexture === view) {
            attachedTexture = null
            drawingReadyInternal = false
        }
        // Listeners are notified on a later looper pass instead of synchronously.
        view.post { notifyListeners() }
    }

    fun unbindTextureView(view: TextureView) {
        // Picture-in-picture views are released only through unbindPipTexture.
        if (pipTexture?.get() === view) return
        if (boundTexture?.get() === view) {
            player?.clearVideoTextureView(view)
            boundTexture = null
        }
        if (attachedTexture === view) {
            attachedTexture = null
            drawingReadyInternal = false
        }
    }

    /**
     * Claims both the bound slot and the picture-in-picture slot. A player starts only if none
     * exists and the note's file is already cached. Volume is then applied according to the mute
     * flag and presentation.
     */
    fun bindPipTexture(view: TextureView) {
        pipTexture = WeakReference(view)
        boundTexture = WeakReference(view)
        drawingReadyInternal = false
        if (player == null) {
            startPipPlayer(view.context.applicationContext)
        }
        applyPipVolume()
        notifyListeners()
        attachSurface(view)
    }

    /**
     * Does nothing without a player. When switching views, it clears the previous view from the
     * player and resets drawing readiness, because the new view has no frame yet.
     */
    private fun attachSurface(view: TextureView) {
        val exo = player ?: return
        if (attachedTexture === view && view.isAvailable) return
        attachedTexture?.let { previous ->
            if (previous !== view) {
                exo.clearVideoTextureView(previous)
                drawingReadyInternal = false
            }
        }
        if (view.isAvailable) {
            exo.setVideoTextureView(view)
            attachedTexture = view
        }
    }

    /**
     * Blank URLs are ignored. Any pending delayed stop is cancelled and other chat audio is
     * stopped. If the same active message and URL are requested again, it resumes in place from
     * startAtMs and re-expands if allowed. Otherwise state is rebuilt from scratch. No player is
     * created here.
     */
    fun play(
        context: Context,
        messageId: String,
        url: String,
        startAtMs: Int = 0,
    ) {
        if (url.isBlank()) return
        AndroidUtilities.cancelRunOnUiThread(finishStop)
        ChatMusicPlayback.shared.stopIfNeeded()
        ChatVoicePlayback.shared.stopIfNeeded()
        finishedId = null
        pendingFinish = false
        // Numeric message ids are recorded as played; non-numeric ids are skipped.
        messageId.toIntOrNull()?.let { VoiceListenStore.notePlayed(it) }
        if (state.messageId == messageId && state.url == url && state.isActive) {
            positionMsInternal = startAtMs.coerceAtLeast(0)
            state = state.copy(expandedMessageId = if (canExpand()) messageId else null, isPlaying = true)
            player?.play()
            notifyListeners()
            return
        }
        // notify = false means listeners see only the single update for the new note below, not an
        // intermediate empty state.
        stopInternal(notify = false)
        positionMsInternal = startAtMs.coerceAtLeast(0)
        playbackMuted = false
        state = VideoNotePlayerState(
            messageId = messageId,
            url = url,
            expandedMessageId = if (canExpand()) messageId else null,
            isPlaying = true,
            isScrubbing = false,
        )
        notifyListeners()
    }

    /**
     * Accepted only while no ExoPlayer exists. A backward jump of more than 500 ms is ignored
     * unless scrubbing or wrapping from the end. For example, with duration 10000, stored 9800 and
     * reported 100, atEnd is true and the value is accepted. Stored 5000 and reported 3000 gives
     * 3500 < 5000, so it is ignored.
     */
    fun notePosition(messageId: String, positionMs: Int, durationMs: Int) {
        if (state.messageId != messageId) return
        if (player != null) return
        val safe = positionMs.coerceAtLeast(0)
        val duration = if (durationMs > 0) durationMs else state.durationMs
        val atEnd = duration > 0 && positionMsInternal > duration - 500 && safe < 500
        if (!state.isScrubbing && !atEnd && positionMsInternal > 0 && safe + 500 < positionMsInternal) {
            return
        }
        positionMsInternal = safe
        if (durationMs > 0 && durationMs != state.durationMs) {
            state = state.copy(durationMs = durationMs)
        }
    }

    /**
     * Starts muted. play sets it to false, and stopInternal sets it back to true.
     */
    private var playbackMuted = true

    fun isPlaybackMuted(): Boolean = playbackMuted

    fun setPlayerMuted(muted: Boolean) {
        playbackMuted = muted
        applyPipVolume()
    }

    /**
     * Sound plays only when unmuted and picture-in-picture is presented. For example, unmuted with
     * picture-in-picture concealed gives volume 0.
     */
    private fun applyPipVolume() {
        player?.volume = if (!playbackMuted && pipOwnsTexture()) 1f else 0f
    }

    /**
     * Reads the player's volume, so with no player this is false even if a parked playback is
     * sounding.
     */
    fun isAudible(): Boolean =
        state.isActive && state.isPlaying && (player?.volume ?: 0f) > 0.01f

    /**
     * A different or inactive message goes through play. Without a player, it flips the state and
     * forwards the flag to the parked playback's transport. With a player, it pauses, or, if the
     * clip has ended, rewinds to 0 and plays.
     */
    fun toggle(
        context: Context,
        messageId: String,
        url: String,
    ) {
        AndroidUtilities.cancelRunOnUiThread(finishStop)
        if (state.messageId != messageId || !state.isActive) {
            play(context, messageId, url)
            return
        }
        val current = player
        if (current == null) {
            state = state.copy(isPlaying = !state.isPlaying)
            transport?.invoke(state.isPlaying)
            notifyListeners()
            return
        }
        if (current.isPlaying) {
            current.pause()
            state = state.copy(isPlaying = false)
            stopPositionUpdates()
            notifyListeners()
            return
        }
        if (current.playbackState == Player.STATE_ENDED) {
            current.seekTo(0)
            positionMsInternal = 0
        }
        current.play()
        state = state.copy(isPlaying = true)
        startPositionUpdates()
        notifyListeners()
    }

    /**
     * While set and a note is expanded, reaching the end pauses instead of finishing, and
     * pendingFinish records the deferred finish.
     */
    private var holdExpanded = false
    private var pendingFinish = false

    /**
     * Releasing the hold completes a deferred finish. Repeat mode is forced off on every call.
     */
    fun setHoldExpanded(hold: Boolean) {
        holdExpanded = hold
        player?.repeatMode = Player.REPEAT_MODE_OFF
        if (!hold && pendingFinish) {
            pendingFinish = false
            state.messageId?.let { clipFinished(it) }
        }
    }

    var onEnded: ((String) -> Unit)? = null

    /**
     * A finish held back by holdExpanded pauses both the player and the parked transport.
     * Otherwise it marks the message finished, collapses with a delayed stop, and then reports
     * onEnded.
     */
    fun clipFinished(messageId: String) {
        if (finishedId == messageId) return
        if (state.messageId != messageId || !state.isActive) return
        if (finishing) return
        if (holdExpanded && state.expandedMessageId?.isNotBlank() == true) {
            pendingFinish = true
            player?.pause()
            transport?.invoke(false)
            state = state.copy(isPlaying = false)
            stopPositionUpdates()
            notifyListeners()
            return
        }
        pendingFinish = false
        finishedId = messageId
        finishing = true
        collapseThenStop()
        onEnded?.invoke(messageId)
        finishing = false
    }

    fun isHoldingExpanded(): Boolean = holdExpanded

    /**
     * Cancels a pending stop before the already-expanded check, so expanding during the collapse
     * delay keeps the note alive.
     */
    fun expand(messageId: String) {
        if (!canExpand()) return
        if (state.messageId != messageId) return
        AndroidUtilities.cancelRunOnUiThread(finishStop)
        if (state.expandedMessageId == messageId) return
        state = state.copy(expandedMessageId = messageId)
        notifyListeners()
    }

    /**
     * Passing null collapses whatever is expanded. Collapsing does not pause or stop playback.
     */
    fun collapse(messageId: String? = null) {
        if (messageId != null && state.expandedMessageId != messageId) return
        state = state.copy(expandedMessageId = null, isScrubbing = false)
        notifyListeners()
    }

    fun stop() {
        stopInternal()
    }

    fun release() {
        stopInternal()
    }

    /**
     * The player seeks even when no message is set. The stored position, duration and notification
     * update only while a message is current.
     */
    fun seekTo(ms: Int, durationMs: Int = state.durationMs) {
        val safe = ms.coerceAtLeast(0)
        player?.seekTo(safe.toLong())
        if (state.messageId != null) {
            positionMsInternal = safe
            if (durationMs > 0 && durationMs != state.durationMs) {
                state = state.copy(durationMs = durationMs)
            }
            notifyListeners()
        }
    }

    /**
     * For example, progress 0.5 with duration 8000 seeks to 4000. With an unknown duration, the
     * floor of 1 makes every seek go to 0.
     */
    fun seekToProgress(progress: Float) {
        val duration = state.durationMs.coerceAtLeast(1)
        val ms = (progress.coerceIn(0f, 1f) * duration).toInt()
        seekTo(ms)
    }

    /**
     * Without a player, the state's flag decides. The returned value is meant to be passed to
     * resumeAfterScrub.
     */
    fun pauseForScrub(): Boolean {
        val current = player
        val wasPlaying = current?.isPlaying ?: state.isPlaying
        if (wasPlaying) {
            current?.pause()
            state = state.copy(isPlaying = false)
            stopPositionUpdates()
            notifyListeners()
        }
        return wasPlaying
    }

    fun resumeAfterScrub(wasPlaying: Boolean) {
        if (!wasPlaying || !state.isActive) return
        player?.play()
        state = state.copy(isPlaying = true)
        if (player != null) startPositionUpdates()
        notifyListeners()
    }

    fun setScrubbing(scrubbing: Boolean) {
        if (state.isScrubbing == scrubbing) return
        state = state.copy(isScrubbing = scrubbing)
        notifyListeners()
    }

    fun dismiss() {
        collapseThenStop()
    }

    /**
     * Cycles 1 → 1.5 → 2 → 1. An unrecognised current speed is treated as index 0, so the next
     * speed is 1.5. The new speed is applied to the player, the parked playback's file and feed
     * audio.
     */
    fun cycleSpeed() {
        val speeds = floatArrayOf(1f, 1.5f, 2f)
        val current = state.playbackSpeed
        val index = speeds.indexOfFirst { kotlin.math.abs(it - current) < 0.01f }.coerceAtLeast(0)
        val slow = speeds[(index + 1) % speeds.size]
        player?.setPlaybackSpeed(slow)
        parked?.let { it.file?.setPlaybackSpeed(slow) }
        org.dalratra.media.FeedPlaybackAudio.setPlaybackSpeed(slow)
        state = state.copy(playbackSpeed = slow)
        notifyListeners()
    }

    /**
     * Textures are cleared from the player before release. player is set to null before release()
     * so that any listener callback fired during release fails its player !== exo guard.
     */
    private fun stopInternal(notify: Boolean = true) {
        AndroidUtilities.cancelRunOnUiThread(finishStop)
        stopPositionUpdates()
        boundTexture?.get()?.let { player?.clearVideoTextureView(it) }
        pipTexture?.get()?.let { player?.clearVideoTextureView(it) }
        boundTexture = null
        pipTexture = null
        attachedTexture = null
        drawingReadyInternal = false
        videoWidthInternal = 0
        videoHeightInternal = 0
        val exo = player
        player = null
        exo?.release()
        parked?.close()
        parked = null
        frameDrawer = null
        frameCopier = null
        transport = null
        pipPresented = false
        pipHost = null
        positionMsInternal = 0
        playbackMuted = true
        state = VideoNotePlayerState()
        if (notify) notifyListeners()
    }

    /**
     * An inactive note is stopped immediately. Otherwise it pauses and collapses, then schedules
     * finishStop after ChatMotion's list settle delay; scheduling cancels any earlier timer first.
     */
    private fun collapseThenStop() {
        if (!state.isActive) {
            stopInternal()
            return
        }
        player?.pause()
        stopPositionUpdates()
        state = state.copy(expandedMessageId = null, isPlaying = false, isScrubbing = false)
        notifyListeners()
        AndroidUtilities.cancelRunOnUiThread(finishStop)
        AndroidUtilities.runOnUiThread(finishStop, ChatMotion.settleMillis(ChatMotion.list))
    }

    /**
     * The player starts silent with the speed from state, and volume is applied later by
     * applyPipVolume. player is assigned before prepare, and every callback ignores events from a
     * replaced player or a different message.
     */
    private fun startPlayer(
        context: Context,
        logicalUrl: String,
        playablePath: String,
        messageId: String,
        startAtMs: Int,
    ) {
        val exo =
            ExoPlayer
                .Builder(context)
                .build()
                .apply {
                    repeatMode = Player.REPEAT_MODE_OFF
                    videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
                    volume = 0f
                    setPlaybackSpeed(state.playbackSpeed)
                }
        exo.addListener(
            object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (player !== exo || state.messageId != messageId) return
                    when (playbackState) {
                        Player.STATE_READY -> {
                            // If the note is not expanded, it pauses and leaves state untouched.
                            if (state.expandedMessageId != messageId) {
                                exo.pause()
                                return
                            }
                            val duration = exo.duration
                            positionMsInternal = exo.currentPosition.coerceAtLeast(0L).toInt()
                            state =
                                state.copy(
                                    messageId = messageId,
                                    url = logicalUrl,
                                    isPlaying = exo.isPlaying,
                                    durationMs =
                                        if (duration > 0 && duration != C.TIME_UNSET) {
                                            duration.toInt()
                                        } else {
                                            state.durationMs
                                        },
                                )
                            if (exo.isPlaying) startPositionUpdates()
                            // Now that the player is ready, the bound view is attached if it had
                            // no surface earlier.
                            rebindActiveTexture()
                            notifyListeners()
                        }
                        Player.STATE_ENDED -> {
                            clipFinished(messageId)
                        }
                    }
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    if (player !== exo || state.messageId != messageId) return
                    state = state.copy(isPlaying = isPlaying)
                    if (isPlaying) startPositionUpdates() else stopPositionUpdates()
                    notifyListeners()
                }

                override fun onPlayerError(error: PlaybackException) {
                    if (player !== exo || state.messageId != messageId) return
                    stopInternal()
                }

                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    if (player !== exo || state.messageId != messageId) return
                    videoWidthInternal = videoSize.width
                    videoHeightInternal = videoSize.height
                    notifyListeners()
                }

                // Only the player check applies here, not the message check.
                override fun onRenderedFirstFrame() {
                    if (player !== exo) return
                    attachedTexture?.let {
                        markDrawingReady(it)
                    }
                }
            },
        )
        player = exo
        val uri = Uri.fromFile(File(playablePath))
        exo.setMediaItem(MediaItem.fromUri(uri))
        exo.prepare()
        if (startAtMs > 0) {
            exo.seekTo(startAtMs.toLong())
        }
        exo.play()
        rebindActiveTexture()
    }

    /**
     * Requires an active note with a URL and a cached file, and resumes at the saved position.
     */
    private fun startPipPlayer(context: Context) {
        val messageId = state.messageId ?: return
        val url = state.url ?: return
        if (!state.isActive) return
        val cached =
            ChatVideoStore.cachedFile(context, url, MediaCache.Kind.VIDEO_NOTE) ?: return
        startPlayer(context, url, cached.absolutePath, messageId, positionMsInternal)
    }

    private fun releaseSurfacePlayer(view: TextureView) {
        val exo = player ?: return
        stopPositionUpdates()
        // Saves the position before release so a restarted player can seek back to it.
        positionMsInternal = exo.currentPosition.coerceAtLeast(0L).toInt()
        exo.clearVideoTextureView(view)
        player = null
        exo.release()
    }

    private fun rebindActiveTexture() {
        boundTexture?.get()?.let { attachSurface(it) }
    }

    /**
     * Cancels before scheduling, so at most one ticker chain is pending.
     */
    private fun startPositionUpdates() {
        stopPositionUpdates()
        AndroidUtilities.runOnUiThread(positionTicker, 100L)
    }

    private fun stopPositionUpdates() {
        AndroidUtilities.cancelRunOnUiThread(positionTicker)
    }

    private fun notifyListeners() {
        for (listener in listeners) {
            listener()
        }
    }

    private val positionTicker =
        object : Runnable {
            // Reschedules itself every 100 ms. The chain ends as soon as there is no player or the
            // state is not playing.
            override fun run() {
                val current = player ?: return
                if (!state.isPlaying) return
                positionMsInternal = current.currentPosition.coerceAtLeast(0L).toInt()
                notifyListeners()
                AndroidUtilities.runOnUiThread(this, 100L)
            }
        }

    /**
     * A NotePlayback taken over from a preview; it supplies frames and transport while
     * picture-in-picture is shown.
     */
    private var parked: NotePlayback? = null

    private var pipPresented = false

    private var pipHost: (() -> Unit)? = null

    private var frameDrawer: ((Canvas, Int, Int) -> Boolean)? = null

    private var frameCopier: (() -> Bitmap?)? = null

    private var transport: ((Boolean) -> Unit)? = null

    /**
     * Reports the presentation flag, not whether a picture-in-picture texture is bound.
     */
    fun pipOwnsTexture(): Boolean = pipPresented

    /**
     * Redirects the parked playback's invalidation to the new host and invalidates once
     * immediately.
     */
    fun presentPip(invalidate: () -> Unit) {
        pipPresented = true
        pipHost = invalidate
        applyPipVolume()
        parked?.retarget(invalidate)
        notifyListeners()
        invalidate()
    }

    fun concealPip() {
        pipPresented = false
        pipHost = null
        applyPipVolume()
        notifyListeners()
    }

    fun detachPipHost() {
        pipHost = null
    }

    /**
     * Returns false for an empty size or when nothing is parked to draw.
     */
    fun drawPip(canvas: Canvas, width: Int, height: Int): Boolean {
        if (width <= 0 || height <= 0) return false
        val drawer = frameDrawer ?: return false
        return drawer(canvas, width, height)
    }

    fun copyPipFrame(): Bitmap? = frameCopier?.invoke()

    /**
     * Does nothing while a playback is already parked. The frame is copied before the playback is
     * taken, so the last frame is returned even when takePlayback yields null.
     */
    fun useLivePreview(
        messageId: String,
        preview: ChatVideoNotePreview,
    ): Bitmap? {
        if (parked != null) return null
        val last = preview.copyFrame()
        val playback = preview.takePlayback(messageId) ?: return last
        park(playback)
        return last
    }

    /**
     * A different previously parked playback is closed; re-parking the same object does not close
     * it. The mute flag follows the playback, which also sets the player's volume.
     */
    fun park(playback: NotePlayback) {
        if (parked != null && parked !== playback) {
            parked?.close()
        }
        parked = playback
        frameDrawer = { canvas, width, height -> playback.draw(canvas, width, height) }
        frameCopier = { playback.copyFrame() }
        transport = { run -> playback.setRunning(run) }
        pipHost?.let { playback.retarget(it) }
        playback.holdSound(state.isPlaying)
        setPlayerMuted(playback.muted)
    }

    fun keepsFeedAudio(ownerKey: String): Boolean =
        parked?.ownsAudio(ownerKey) == true

    /**
     * The owner key must equal "note:" plus the current URL. The result is true only while the
     * note is active and expanded.
     */
    fun playsOnce(ownerKey: String): Boolean {
        val url = state.url ?: return false
        if (ownerKey != "note:$url") return false
        return state.isActive && !state.expandedMessageId.isNullOrBlank()
    }

    /**
     * Same match as playsOnce, but also false for a blank key or while muted.
     */
    fun rejectsLeaveMute(ownerKey: String?): Boolean {
        if (ownerKey.isNullOrBlank() || playbackMuted) return false
        val url = state.url ?: return false
        if (ownerKey != "note:$url") return false
        return state.isActive && !state.expandedMessageId.isNullOrBlank()
    }

    /**
     * Requires a non-null, matching name. While picture-in-picture is presented, it reports
     * success but keeps the playback parked. Otherwise it hands the playback back to the preview
     * and drops the parked closures.
     */
    fun restore(
        messageId: String,
        name: String?,
        preview: ChatVideoNotePreview,
    ): Boolean {
        val playback = parked ?: return false
        val matches = name != null && playback.messageId == messageId && playback.name == name
        if (!matches) return false
        if (pipPresented) return true
        parked = null
        frameDrawer = null
        frameCopier = null
        transport = null
        preview.adopt(playback)
        return true
    }

    /**
     * True only while a player exists and is rendering into this exact view.
     */
    fun ownsTexture(view: TextureView): Boolean =
        player != null && attachedTexture === view

}
