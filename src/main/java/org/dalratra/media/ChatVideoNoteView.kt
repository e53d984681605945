package org.dalratra.media

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import org.dalratra.util.AndroidUtilities

/**
 * A round video note: the poster, or the live decode of [ChatVideoNotePreview] while it plays as
 * a standalone preview, under the mute/elapsed chrome. Cells lend it to the context menu, which
 * reparents it and calls [endReparent].
 */
class ChatVideoNoteView(context: Context) : FrameLayout(context) {
    private val clip = Path()
    private val frame: ImageView = object : ImageView(context) {
        override fun onDraw(canvas: Canvas) {
            clip.reset()
            clip.addOval(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            canvas.save()
            canvas.clipPath(clip)
            if (!preview.drawFrame(canvas, width, height)) super.onDraw(canvas)
            canvas.restore()
        }
    }.apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val preview: ChatVideoNotePreview = ChatVideoNotePreview(context, frame)
    private val chrome = ChatVideoNotePreviewChrome(context)
    private var videoName: String? = null
    private var standalone = false

    init {
        addView(frame, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(chrome, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            .apply { bottomMargin = AndroidUtilities.dp(8f) })
        chrome.visibility = GONE
        chrome.onToggleMute = { setMuted(!isMuted) }
        preview.onFrame = { refreshChrome() }
        preview.onPeerSilenced = { refreshChrome() }
    }

    val isPreviewActive: Boolean get() = standalone && visibility == VISIBLE && preview.hasPlayer
    val isMuted: Boolean get() = preview.isMuted

    /** Shows the note [videoName]; the poster until a preview plays. */
    fun bind(videoName: String?) {
        if (this.videoName == videoName) return
        preview.release()
        this.videoName = videoName
        frame.setImageDrawable(null)
        videoName?.let { name ->
            VideoNotePosterStore.load(context, name) { poster ->
                if (this.videoName == name && poster != null) frame.setImageBitmap(poster)
            }
        }
        if (standalone) preview.start(videoName) else if (isAttachedToWindow) followPlayer()
    }

    fun setMuted(muted: Boolean) {
        preview.setMuted(muted)
        refreshChrome()
    }

    /** Plays the note on its own (looping, with its chrome), or stops it. */
    fun setStandalonePreview(active: Boolean) {
        standalone = active
        chrome.visibility = if (active) VISIBLE else GONE
        if (active) preview.start(videoName) else preview.release()
        frame.invalidate()
    }

    /** The circle the note is drawn in, in the parent's coordinates. */
    fun visualCircleRectInParent(): RectF {
        val side = minOf(frame.width, frame.height).toFloat()
        val cx = left + translationX + frame.left + frame.width / 2f
        val cy = top + translationY + frame.top + frame.height / 2f
        return RectF(cx - side * scaleX / 2f, cy - side * scaleY / 2f, cx + side * scaleX / 2f, cy + side * scaleY / 2f)
    }

    /** Called once the view sits in its new parent: playback carries on there. */
    fun endReparent() {
        if (standalone) preview.attachIfNeeded()
        frame.invalidate()
    }

    private val follow: () -> Unit = { followPlayer() }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        VideoNotePlayerManager.addListener(follow)
        followPlayer()
    }

    override fun onDetachedFromWindow() {
        VideoNotePlayerManager.removeListener(follow)
        // A note still playing when its cell leaves carries on in the PiP.
        val s = VideoNotePlayerManager.state
        if (!standalone && s.isActive && s.url == videoName) VideoNotePlayerManager.useLivePreview(s.messageId!!, preview)
        super.onDetachedFromWindow()
    }

    /** Plays the note once while it is the player's note; hands the decode to the PiP and takes it back. */
    private fun followPlayer() {
        if (standalone) return
        val s = VideoNotePlayerManager.state
        val id = s.messageId
        if (id == null || !s.isActive || s.url != videoName) {
            if (preview.hasPlayer) preview.release()
            return
        }
        preview.setPlaysOnce(id)
        if (preview.hasPlayer || !VideoNotePlayerManager.restore(id, videoName, preview)) {
            if (!s.isPlaying) preview.pause() else {
                preview.setMuted(VideoNotePlayerManager.isPlaybackMuted(), remember = false)
                preview.start(videoName)
            }
        }
        if (VideoNotePlayerManager.pipOwnsTexture()) VideoNotePlayerManager.useLivePreview(id, preview)
    }

    private fun refreshChrome() {
        if (!standalone) return
        val duration = preview.durationMs()
        chrome.apply(preview.isMuted, clock(preview.smoothPositionMs()), if (duration > 0) clock(duration) else "")
    }

    private fun clock(ms: Int): String = "%d:%02d".format(ms / 60000, ms / 1000 % 60)
}
