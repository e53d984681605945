/*
 * A rounded video preview that draws a decoded clip over a poster image, with a mute and
 * elapsed-time cluster at the bottom start and a duration badge at the bottom end. apply binds the
 * source, poster and chrome, then applyPlayback opens, restarts or releases a ChatAnimatedFile
 * based on wantsPlayback and on whether a name or uri exists. Each presented frame updates
 * positionMs and the elapsed text and syncs sound through FeedPlaybackAudio under a "video:" key.
 * Unmuting broadcasts a claim so other previews mute themselves. takeLivePlayback and
 * adoptLivePlayback move state between views, and beginReparent/endReparent keep the decoder
 * across one detach.
 */
package org.dalratra.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.dalratra.theme.ChatPalette
import org.dalratra.theme.Icons
import org.dalratra.util.AndroidUtilities

/**
 * Chat video attachment preview: poster, mute/elapsed cluster and duration badge.
 * Playback can be handed over via [takeLivePlayback] / [adoptLivePlayback].
 */
class ChatVideoPreviewView(context: Context) : FrameLayout(context) {

    /**
     * Bottom layer: the background colour shows until a bitmap arrives, and drawChild paints
     * decoder frames right after this child.
     */
    private val poster = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        setBackgroundColor(ChatPalette.media)
    }

    private val mute = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    private val elapsed = TextView(context).apply {
        setTextColor(0xFFFFFFFF.toInt())
        textSize = 11f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        includeFontPadding = false
        text = "0:00"
        // These params are replaced when init adds the view to the cluster with a start margin.
        layoutParams = LinearLayout.LayoutParams(AndroidUtilities.dp(40f), AndroidUtilities.dp(14f))
    }

    /**
     * Clickable and focusable so taps reach the mute toggle set in init rather than the parent.
     */
    private val muteCluster = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = overlayBadge()
        setPadding(AndroidUtilities.dp(5f), AndroidUtilities.dp(3f), AndroidUtilities.dp(7f), AndroidUtilities.dp(3f))
        isClickable = true
        isFocusable = true
    }

    private val badge = TextView(context).apply {
        setTextColor(0xFFFFFFFF.toInt())
        textSize = 11f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        includeFontPadding = false
        setPadding(AndroidUtilities.dp(6f), AndroidUtilities.dp(3f), AndroidUtilities.dp(6f), AndroidUtilities.dp(3f))
        background = overlayBadge()
    }

    /**
     * Current decoder; null whenever playback is not wanted, there is no source, or the view was
     * detached outside a reparent.
     */
    private var movie: ChatAnimatedFile? = null
    private var posterName: String? = null
    private var videoName: String? = null
    private var videoUri: String? = null
    /**
     * Caller's intent; applyPlayback opens a decoder only when this is true and a source exists.
     */
    private var wantsPlayback = false
    /**
     * New views start from the shared preference in the companion object.
     */
    private var mutedPlayback = preferMuted
    private var chromeVisible = false
    private var lastElapsed = "0:00"
    /**
     * Last presented position, reused as the seek target when a decoder is reopened and when state
     * is handed over.
     */
    private var positionMs = 0
    /** Start position requested by the last bind. */
    private var startPositionMs = 0
    /**
     * Frame copied from a decoder or supplied by a caller; while it is set, poster loads do not
     * replace it.
     */
    private var lastFrame: Bitmap? = null
    private var reparenting = false
    /**
     * registerClaim runs from both init and onAttachedToWindow, so this flag keeps the listener
     * from being added twice.
     */
    private var claimRegistered = false
    /**
     * One-shot flag consumed by the next syncAudio call.
     */
    private var allowSteal = false

    // Another clip claimed the sound: mute this one.
    private val onSoundClaimed: (String) -> Unit = { claimKey ->
        val key = audioKey()
        if (key != null && key != claimKey && !mutedPlayback) {
            // Written directly rather than through setMuted, so preferMuted is left alone and no
            // new claim is broadcast.
            mutedPlayback = true
            allowSteal = false
            refreshMuteIcon()
            syncAudio(wantsPlayback && movie?.isRunning == true)
            onMutedChanged?.invoke(true)
        }
    }

    init {
        // Clips the poster and decoder frames to the same 10dp rounded corners.
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, AndroidUtilities.dpf(10f))
            }
        }

        muteCluster.addView(mute, LinearLayout.LayoutParams(AndroidUtilities.dp(13f), AndroidUtilities.dp(13f)))
        muteCluster.addView(
            elapsed,
            LinearLayout.LayoutParams(AndroidUtilities.dp(40f), AndroidUtilities.dp(14f)).apply {
                marginStart = AndroidUtilities.dp(4f)
            },
        )

        addView(poster, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(
            muteCluster,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.BOTTOM or Gravity.START
                leftMargin = AndroidUtilities.dp(6f)
                bottomMargin = AndroidUtilities.dp(6f)
            },
        )
        addView(
            badge,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                rightMargin = AndroidUtilities.dp(6f)
                bottomMargin = AndroidUtilities.dp(6f)
            },
        )

        muteCluster.setOnClickListener {
            // The public path uses notify, so unmuting here broadcasts a claim and records
            // preferMuted.
            setMuted(!mutedPlayback)
        }
        refreshMuteIcon()
        registerClaim()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Re-adds the listener that onDetachedFromWindow removed.
        registerClaim()
    }

    private fun registerClaim() {
        if (claimRegistered) return
        claimRegistered = true
        FeedPlaybackAudio.addClaimListener(onSoundClaimed)
    }

    private fun unregisterClaim() {
        if (!claimRegistered) return
        claimRegistered = false
        FeedPlaybackAudio.removeClaimListener(onSoundClaimed)
    }

    var onElapsedChanged: ((String) -> Unit)? = null
    var onMutedChanged: ((Boolean) -> Unit)? = null

    /** Binds clip source and UI chrome. */
    fun apply(
        videoName: String?,
        videoUri: String?,
        posterName: String?,
        durationText: String,
        muted: Boolean = true,
        startAtMs: Int = 0,
    ) {
        // Negative starts are clamped to 0.
        startPositionMs = startAtMs.coerceAtLeast(0)
        positionMs = startPositionMs
        // The source counts as the same only if both name and uri match; then the decoder and mute
        // state are kept.
        val sourceChanged = this.videoName != videoName || this.videoUri != videoUri
        if (sourceChanged) {
            wantsPlayback = false
            // remember=false keeps a bind-time mute out of preferMuted, and notify=false sends no
            // claim or callback.
            setMuted(muted, notify = false, remember = false)
            releaseMovie()
            this.videoName = videoName
            this.videoUri = videoUri
            // For example, startAtMs 75000 shows "1:15".
            setElapsedText(
                if (startPositionMs > 0) formatElapsed(startPositionMs) else "0:00",
            )
        }
        // Same clip and same poster, so a captured frame stays instead of reverting to the poster.
        val keepLastFrame = !sourceChanged && this.posterName == posterName
        this.posterName = posterName
        val side = frameSide()
        if (posterName != null) {
            val cached = ChatPhotoStore.getCached(posterName)
            if (!keepLastFrame) lastFrame = null
            if (cached != null && lastFrame == null) {
                poster.setImageBitmap(cached)
            }
            val name = posterName
            // The callback checks posterName again, so a load that finishes after a rebind to
            // another poster is dropped.
            ChatPhotoStore.load(name, side) { bitmap ->
                if (this.posterName == name && bitmap != null) {
                    if (lastFrame == null) poster.setImageBitmap(bitmap)
                }
            }
        } else if (!keepLastFrame && (sourceChanged || lastFrame == null)) {
            lastFrame = null
            poster.setImageDrawable(null)
        }

        // An empty duration hides both the badge and the mute cluster.
        chromeVisible = durationText.isNotEmpty()
        badge.visibility = if (chromeVisible) VISIBLE else GONE
        muteCluster.visibility = if (chromeVisible) VISIBLE else GONE
        if (chromeVisible) badge.text = durationText
        applyPlayback()
    }

    /** Starts or stops preview playback; going inactive silences the clip. */
    fun setPreviewActive(active: Boolean) {
        if (wantsPlayback == active) return
        // True only on an active-to-inactive change, which mutes without changing preferMuted.
        val wasActive = wantsPlayback && !active
        wantsPlayback = active
        if (wasActive) silenceOffScreen()
        applyPlayback()
    }

    /** Pauses frame updates while the view stays in the hierarchy. */
    fun setSkipFrameUpdate(skip: Boolean) {
        val m = movie
        // With no decoder, un-skipping opens one if playback is still wanted.
        if (m == null) {
            if (!skip && wantsPlayback) openMovie()
            return
        }
        if (m.skipFrameUpdate == skip) return
        m.skipFrameUpdate = skip
        // Skipping stops decoding and mutes the clip because it is treated as off screen.
        if (skip) {
            m.stop()
            muteBecauseOffScreen()
        } else if (wantsPlayback) {
            m.start()
        }
    }

    val isPreviewActive: Boolean get() = wantsPlayback && visibility == VISIBLE

    fun togglePlayback(): Boolean {
        // Based on whether the decoder is actually running, not on the stored intent.
        wantsPlayback = !isPlaying()
        applyPlayback()
        return wantsPlayback
    }

    fun isPlaying(): Boolean = movie?.isRunning == true

    fun setMuted(muted: Boolean) = setMuted(muted, notify = true)

    val isMuted: Boolean get() = mutedPlayback

    fun elapsedText(): String = lastElapsed

    fun durationText(): String = badge.text?.toString() ?: ""

    fun positionMs(): Int = positionMs

    /**
     * Prefers a live copy from the decoder and falls back to the last kept frame.
     */
    fun captureFrame(): Bitmap? = movie?.copyFrame() ?: lastFrame

    /** Shows [frame] on the poster. */
    fun setPlaceholderFrame(frame: Bitmap?) {
        if (frame == null) return
        lastFrame = frame
        poster.setImageBitmap(frame)
    }

    fun takeLivePlayback(): LivePlayback {
        val state = LivePlayback(
            videoName = videoName,
            videoUri = videoUri,
            posterName = posterName,
            muted = mutedPlayback,
            positionMs = positionMs,
            durationText = durationText(),
            elapsed = lastElapsed,
            wantsPlayback = wantsPlayback,
            frame = captureFrame(),
        )
        // releaseMovie also drops the audio key and leaves the copied frame on the poster.
        wantsPlayback = false
        releaseMovie()
        return state
    }

    /** Pauses decode but keeps [movie]. */
    fun lendPlayback() {
        // The decoder is kept, but with wantsPlayback false the next applyPlayback releases it.
        wantsPlayback = false
        movie?.stop()
    }

    fun clearPlaybackLent() {}

    fun restoreSurfaceForReparent() {}

    fun adoptLivePlayback(live: LivePlayback) {
        // Released before the names are overwritten so the audio release uses the old key.
        releaseMovie()
        videoName = live.videoName
        videoUri = live.videoUri
        posterName = live.posterName
        startPositionMs = live.positionMs
        positionMs = live.positionMs
        // notify=false but remember stays true, so the adopted mute is written to preferMuted.
        setMuted(live.muted, notify = false)
        wantsPlayback = live.wantsPlayback
        setElapsedText(live.elapsed)
        chromeVisible = live.durationText.isNotEmpty()
        badge.visibility = if (chromeVisible) VISIBLE else GONE
        muteCluster.visibility = if (chromeVisible) VISIBLE else GONE
        if (chromeVisible) badge.text = live.durationText
        // Set after releaseMovie so the frame copied during release is replaced by the handed-over
        // one.
        live.frame?.let { frame ->
            lastFrame = frame
            poster.setImageBitmap(frame)
        }
        applyPlayback()
    }

    /** True when the touch lands on the mute/elapsed cluster. */
    fun hitMuteControl(x: Float, y: Float): Boolean {
        if (muteCluster.visibility != VISIBLE) return false
        // Cluster bounds are in this view's coordinates, so x and y must be too.
        return x >= muteCluster.left && x <= muteCluster.right &&
            y >= muteCluster.top && y <= muteCluster.bottom
    }

    /** Keeps playback alive across the next detach until [endReparent]. */
    fun beginReparent() {
        reparenting = true
    }

    fun endReparent() {
        reparenting = false
        applyPlayback()
    }

    /** Pauses or resumes frames without touching the mute state. */
    fun freezeForSnapshot(freeze: Boolean) {
        if (freeze) {
            movie?.stop()
        } else if (wantsPlayback) {
            movie?.start()
        }
    }

    /**
     * The decoder frame is painted right after the poster and before the cluster and badge, so the
     * overlays stay on top.
     */
    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        val more = super.drawChild(canvas, child, drawingTime)
        if (child === poster) {
            movie?.draw(canvas, 0f, 0f, width.toFloat(), height.toFloat())
        }
        return more
    }

    /** Stops playback and releases the decoder. */
    fun releaseForHostStop() {
        wantsPlayback = false
        releaseMovie()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // While reparenting nothing is released; endReparent reapplies playback later.
        if (!reparenting) {
            muteBecauseOffScreen()
            unregisterClaim()
            // Not wanted any more, so setPreviewActive(true) on reattach opens a new decoder.
            wantsPlayback = false
            releaseMovie()
        }
    }

    private fun applyPlayback() {
        val hasSource = videoName != null || videoUri != null
        // Releasing here also covers a source that was cleared by a bind.
        if (!wantsPlayback || !hasSource) {
            releaseMovie()
            return
        }
        val m = movie
        if (m == null) openMovie() else m.start()
    }

    private fun frameSide(): Int {
        // The larger side capped at 1080, or 280dp before layout; for example, 720x405 gives 720
        // and 1440x810 gives 1080.
        val span = maxOf(width, height)
        return if (span >= 2) span.coerceAtMost(1080) else AndroidUtilities.dp(280f)
    }

    private fun openMovie() {
        val name = videoName
        val uri = videoUri
        if (name == null && uri == null) return
        val anim = ChatAnimatedFile(context, name, uri, frameSide())
        anim.invalidateHost = { invalidate() }
        anim.onPresented = { position, _, _, _ ->
            if (videoName == name && videoUri == uri) {
                positionMs = position
                setElapsedText(formatElapsed(position))
                syncAudio(true)
            }
        }
        movie = anim
        // Resumes from the saved position before starting.
        if (positionMs > 0) anim.seekTo(positionMs)
        anim.start()
    }

    private fun releaseMovie() {
        // Uses the current key, so callers must release before changing videoName or videoUri.
        audioKey()?.let(FeedPlaybackAudio::release)
        movie?.let { anim ->
            anim.copyFrame()?.let { frame ->
                lastFrame = frame
                poster.setImageBitmap(frame)
            }
        }
        movie?.release()
        movie = null
    }

    private fun audioKey(): String? {
        val name = videoName
        val uri = videoUri
        if (name == null && uri == null) return null
        // The name wins over the uri when both are set.
        return "video:${name ?: uri}"
    }

    private fun syncAudio(playing: Boolean) {
        val claim = allowSteal
        // Cleared before any early return, so a claim applies to one sync only.
        allowSteal = false
        val key = audioKey() ?: return
        val active = playing && wantsPlayback
        val muteForGesture = FeedPlaybackAudio.sync(
            context,
            key,
            videoName,
            videoUri,
            positionMs,
            active,
            mutedPlayback,
            allowSteal = claim,
        )
        // When sync returns false for an audible active clip, the view forces mute and reports it
        // without changing preferMuted.
        if (active && !mutedPlayback && !muteForGesture) {
            mutedPlayback = true
            refreshMuteIcon()
            onMutedChanged?.invoke(true)
        }
    }

    private fun setMuted(muted: Boolean, notify: Boolean, remember: Boolean = true) {
        val changed = mutedPlayback != muted
        mutedPlayback = muted
        // preferMuted is shared by all instances and seeds the mute state of new views.
        if (remember) preferMuted = muted
        refreshMuteIcon()
        // One-shot claim: other previews mute themselves when they hear it.
        if (!muted && notify) {
            // Set before syncAudio below, so that sync passes allowSteal=true.
            allowSteal = true
            audioKey()?.let(FeedPlaybackAudio::claim)
        }
        syncAudio(wantsPlayback)
        // The callback fires only on a real change, while the claim is sent on every notified
        // unmute.
        if (notify && changed) onMutedChanged?.invoke(muted)
    }

    private fun silenceOffScreen() {
        muteBecauseOffScreen()
    }

    /** Silences without writing the global preference. */
    private fun muteBecauseOffScreen() {
        // Already muted: nothing is sent.
        if (mutedPlayback) return
        setMuted(true, notify = true, remember = false)
    }

    private fun refreshMuteIcon() {
        mute.setImageDrawable(
            BitmapDrawable(
                resources,
                if (mutedPlayback) {
                    Icons.speakerSlash(0xFFFFFFFF.toInt(), 12f)
                } else {
                    Icons.speaker(0xFFFFFFFF.toInt(), 12f)
                },
            ),
        )
    }

    private fun setElapsedText(text: String) {
        // Skips duplicates so the callback fires only when the shown second changes, not on every
        // frame.
        if (lastElapsed == text) return
        lastElapsed = text
        elapsed.text = text
        onElapsedChanged?.invoke(text)
    }

    class LivePlayback(
        val videoName: String?,
        val videoUri: String?,
        val posterName: String?,
        val muted: Boolean,
        val positionMs: Int,
        val durationText: String,
        val elapsed: String,
        val wantsPlayback: Boolean,
        val frame: Bitmap?,
    )

    companion object {
        var preferMuted = true

        private fun overlayBadge(): GradientDrawable =
            GradientDrawable().apply {
                // Translucent black behind the white badge text.
                setColor(0x8C000000.toInt())
                cornerRadius = AndroidUtilities.dpf(10f)
            }

        fun formatElapsed(positionMs: Int): String {
            // Minutes are not wrapped into hours; 65999 ms gives "1:05", 3725000 gives "62:05" and
            // negatives give "0:00".
            val totalSeconds = (positionMs / 1000).coerceAtLeast(0)
            val minutes = totalSeconds / 60
            val seconds = totalSeconds % 60
            return String.format("%d:%02d", minutes, seconds)
        }
    }
}
