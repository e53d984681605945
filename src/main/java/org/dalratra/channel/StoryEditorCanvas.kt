/*
 * Edits one story page. The black canvas draws the page through StoryScene.draw. On video pages a
 * TextureView plays the clip beneath a StrokeLayer that paints strokes on top, and MarkView
 * children sit at each mark's fractional position. show() swaps pages: it drops the mark views,
 * releases the old MediaPlayer and binds a new one, whose prepare callback and the texture
 * listener each try to attach the surface, with pendingStart carrying the start across. Touches go
 * to drawTouch while drawing, otherwise to photoTouch, whose transient zoom, rotation and drag are
 * added to the page's stored values during the gesture and written into the page on release.
 */
package org.dalratra.channel

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.RenderEffect
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Build
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min
import org.dalratra.util.AndroidUtilities

class StoryEditorCanvas(context: Context) : FrameLayout(context) {
    private val videoView = TextureView(context)

    private val strokeLayer = StrokeLayer(context)

    private var player: MediaPlayer? = null

    private var videoSurface: Surface? = null

    /**
     * Set by a data-source, prepare or playback error. Once true, resumePlayback, applyVideoFrame
     * and StrokeLayer do nothing until show() clears it.
     */
    private var videoFailed = false

    /**
     * True when the player finished preparing before the texture had a surface, so
     * onSurfaceTextureAvailable starts playback instead.
     */
    private var pendingStart = false

    /**
     * Filter index last pushed into the video's render effect. show() sets it to -2, so the next
     * applyVideoFrame reapplies the effect whenever the page's filterIndex differs from that.
     */
    private var appliedFilter = -2

    var page: StoryPage? = null

    var drawing = false

    var drawColor = Color.WHITE

    var drawWidth = AndroidUtilities.dpf(7f)

    /**
     * Called after undo and after every finished stroke, including a release that stored nothing.
     */
    var onStrokes: (() -> Unit)? = null

    var onMarkDrag: ((overBin: Boolean, inside: Boolean) -> Unit)? = null

    /**
     * Receives 1 for a leftward swipe and -1 for a rightward one.
     */
    var onFilterStep: ((Int) -> Unit)? = null

    /**
     * Each pinch step multiplies gestureZoom, kept within 0.2..6 while fingers move. On release
     * photoTouch clamps the product with the page zoom to the narrower 0.35..4.
     */
    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            // A started pinch makes the release commit zoom and rotation rather than a pan or a
            // filter swipe.
            pinched = true
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            gestureZoom = (gestureZoom * detector.scaleFactor).coerceIn(0.2f, 6f)
            invalidate()
            return true
        }
    })

    private var downX = 0f

    private var downY = 0f

    private var pinched = false

    /**
     * gestureZoom, gestureRot, liveDx and liveDy are the in-progress gesture relative to the
     * page's stored zoom, rotation and offset. They return to identity on finger down and after
     * each commit.
     */
    private var gestureZoom = 1f

    private var gestureRot = 0f

    /**
     * Angle in radians of the line from pointer 0 to pointer 1 when the second finger landed.
     */
    private var angle0 = 0f

    /**
     * Stays out of page.strokes until the finger lifts.
     */
    private var liveStroke: StoryStroke? = null

    private var liveDx = 0f

    private var liveDy = 0f

    private val textureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            // With no player there is nothing to attach. A player prepared later attaches the
            // surface itself in its prepared listener.
            val mediaPlayer = player ?: return
            try {
                attachSurface(mediaPlayer, texture)
            } catch (e: Throwable) {
            }
            if (pendingStart) {
                pendingStart = false
                try {
                    mediaPlayer.start()
                } catch (e: Throwable) {
                }
            }
            applyVideoFrame()
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
            applyVideoFrame()
        }

        // Detaches the player before returning true, which lets the texture be released.
        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
            try {
                player?.setSurface(null)
            } catch (e: Throwable) {
            }
            videoSurface?.release()
            videoSurface = null
            return true
        }

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
    }

    init {
        // Without this a FrameLayout skips onDraw, which is where photo pages are rendered.
        setWillNotDraw(false)
        // Lets scaled or rotated mark views draw past their layout bounds.
        clipChildren = false
        setBackgroundColor(Color.BLACK)
        videoView.isOpaque = false
        videoView.visibility = View.GONE
        videoView.surfaceTextureListener = textureListener
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Added after videoView, so strokes draw above the video; mark views added later stack
        // above both.
        addView(strokeLayer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun show(next: StoryPage) {
        // Walks backwards so removing a child does not shift the indices still to be visited.
        for (i in childCount - 1 downTo 0) {
            if (getChildAt(i) is MarkView) {
                removeViewAt(i)
            }
        }
        // Clearing the player before switching makes any late prepared callback from the old
        // player fail its identity check.
        releasePlayer()
        page = next
        videoFailed = false
        appliedFilter = -2
        if (next.isVideo) {
            videoView.visibility = View.VISIBLE
            strokeLayer.visibility = View.VISIBLE
            bindPlayer(next)
        } else {
            // For photos the stroke layer is hidden because onDraw paints the strokes, including
            // the live one.
            videoView.visibility = View.GONE
            strokeLayer.visibility = View.GONE
        }
        for (mark in next.marks) {
            addView(MarkView(context, mark, this))
        }
        invalidate()
        strokeLayer.invalidate()
        requestLayout()
    }

    fun setMuted(muted: Boolean) {
        // Stored on the page so bindPlayer applies it when the page is shown again.
        page?.muted = muted
        val volume = if (muted) 0f else 1f
        player?.setVolume(volume, volume)
    }

    fun pausePlayback() {
        try {
            if (player?.isPlaying == true) {
                player?.pause()
            }
        } catch (e: Throwable) {
        }
    }

    fun resumePlayback() {
        val current = page ?: return
        if (!current.isVideo || videoFailed) {
            return
        }
        try {
            player?.start()
        } catch (e: Throwable) {
        }
    }

    fun releasePlayer() {
        val current = player ?: return
        // Nulled first, so a repeated call returns early and callbacks from this player are
        // ignored.
        player = null
        pendingStart = false
        try {
            current.setSurface(null)
        } catch (e: Throwable) {
        }
        videoSurface?.release()
        videoSurface = null
        try {
            current.release()
        } catch (e: Throwable) {
        }
    }

    override fun onDetachedFromWindow() {
        releasePlayer()
        super.onDetachedFromWindow()
    }

    fun addMark(mark: StoryMark) {
        val current = page ?: return
        current.marks.add(mark)
        addView(MarkView(context, mark, this))
        requestLayout()
    }

    /**
     * The model list changes at once, but the view is removed on a later main-thread pass. A mark
     * that is not in the list is ignored.
     */
    fun removeMark(mark: StoryMark) {
        val current = page ?: return
        if (!current.marks.remove(mark)) {
            return
        }
        post {
            for (i in childCount - 1 downTo 0) {
                val child = getChildAt(i) as? MarkView ?: continue
                if (child.mark === mark) {
                    removeView(child)
                    return@post
                }
            }
        }
    }

    fun undo() {
        val current = page ?: return
        // A page whose strokes list is null has nothing to undo. The last stroke added is the one
        // removed.
        val strokes = current.strokes ?: return
        if (strokes.isEmpty()) {
            return
        }
        strokes.removeAt(strokes.size - 1)
        invalidate()
        strokeLayer.invalidate()
        onStrokes?.invoke()
    }

    fun refreshClocks() {
        val now = StoryClock.text()
        // Updates the text of clock marks in the model, then asks each MarkView to refresh its
        // display.
        page?.marks?.forEach { mark ->
            if (mark.kind == "clock") {
                mark.text = now
            }
        }
        for (i in 0 until childCount) {
            (getChildAt(i) as? MarkView)?.refreshClock()
        }
    }

    /**
     * While drawing, every touch is taken from the mark children so strokes can pass over them.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return drawing
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false without a page lets the touch go to other views.
        if (page == null) {
            return false
        }
        if (drawing) {
            drawTouch(event)
        } else {
            photoTouch(event)
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val current = page ?: return
        // Live gesture values are added to the stored ones so the preview follows the fingers
        // before commit. For video pages the live stroke is painted by StrokeLayer instead.
        StoryScene.draw(
            canvas,
            current,
            width.toFloat(),
            height.toFloat(),
            width.toFloat().coerceAtLeast(1f),
            current.zoom * gestureZoom,
            current.offsetX + liveDx,
            current.offsetY + liveDy,
            current.rotation + gestureRot,
            if (current.isVideo) null else liveStroke
        )
        if (current.isVideo) {
            // The video transform depends on the same gesture fields, so it is refreshed on every
            // redraw.
            applyVideoFrame()
        }
    }

    /**
     * Non-mark children fill the view. Marks are measured up to the view size and centred on
     * mark.x*w, mark.y*h: with w=1080, x=0.5 and cw=301, cx=540 and the child spans 390..691,
     * keeping all 301 pixels.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val w = right - left
        val h = bottom - top
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child !is MarkView) {
                child.layout(0, 0, w, h)
                continue
            }
            child.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST)
            )
            val cw = child.measuredWidth
            val ch = child.measuredHeight
            val cx = (child.mark.x * w).toInt()
            val cy = (child.mark.y * h).toInt()
            child.layout(cx - cw / 2, cy - ch / 2, cx + (cw - cw / 2), cy + (ch - ch / 2))
            child.pivotX = cw / 2f
            child.pivotY = ch / 2f
            // A mark over the delete zone is shrunk to 92% and faded to 55% as feedback.
            val over = child.inDeleteZone
            val scale = child.mark.scale * (if (over) 0.92f else 1f)
            child.scaleX = scale
            child.scaleY = scale
            // Mark rotation is kept in radians, while View.rotation takes degrees.
            child.rotation = Math.toDegrees(child.mark.rotation.toDouble()).toFloat()
            child.alpha = if (over) 0.55f else 1f
        }
        if (page?.isVideo == true) {
            applyVideoFrame()
        }
    }

    private fun drawTouch(event: MotionEvent) {
        // Points are stored as fractions of the view size, clamped to 0..1; x=540 in a 1080-wide
        // view becomes 0.5. The floor of 1 avoids dividing by zero before layout.
        val w = width.toFloat().coerceAtLeast(1f)
        val h = height.toFloat().coerceAtLeast(1f)
        val fx = (event.x / w).coerceIn(0f, 1f)
        val fy = (event.y / h).coerceIn(0f, 1f)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // points is a flat list of alternating x and y, seeded with the down position.
                liveStroke = StoryStroke(drawColor, drawWidth, arrayListOf(fx, fy))
                invalidate()
            }

            MotionEvent.ACTION_MOVE -> {
                val stroke = liveStroke ?: return
                // Samples batched into a move event are added too, so fast strokes keep their
                // shape.
                for (i in 0 until event.historySize) {
                    stroke.points.add((event.getHistoricalX(i) / w).coerceIn(0f, 1f))
                    stroke.points.add((event.getHistoricalY(i) / h).coerceIn(0f, 1f))
                }
                stroke.points.add(fx)
                stroke.points.add(fy)
                invalidate()
                strokeLayer.invalidate()
                return
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val stroke = liveStroke
                liveStroke = null
                // Keeps only a stroke with at least one x,y pair; a release with no preceding down
                // has no stroke at all.
                if (stroke != null && stroke.points.size >= 2) {
                    page?.strokes?.add(stroke)
                }
                invalidate()
                strokeLayer.invalidate()
                onStrokes?.invoke()
            }
        }
        strokeLayer.invalidate()
    }

    private fun photoTouch(event: MotionEvent) {
        // The scale detector sees every event first, so gestureZoom is current before the action
        // is handled.
        scaler.onTouchEvent(event)
        val current = page ?: return
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                pinched = false
                gestureZoom = 1f
                gestureRot = 0f
                liveDx = 0f
                liveDy = 0f
            }

            // Setting pinched here means a pure two-finger rotation still commits on release.
            MotionEvent.ACTION_POINTER_DOWN -> if (event.pointerCount >= 2) {
                pinched = true
                angle0 = fingerAngle(event)
                gestureRot = 0f
            }

            // Two fingers rotate. One finger pans only when the media is placed; otherwise the
            // movement is judged on release as a filter swipe.
            MotionEvent.ACTION_MOVE -> if (event.pointerCount >= 2) {
                gestureRot = fingerAngle(event) - angle0
                invalidate()
                return
            } else if (!pinched && placed(current)) {
                liveDx = event.x - downX
                liveDy = event.y - downY
                invalidate()
                return
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Example: page zoom 1 with gestureZoom 1.04 gives 1.04, which is within 0.06 of
                // 1, so zoom becomes 1 and both offsets return to 0 while the added rotation is
                // kept.
                if (pinched || gestureZoom != 1f || gestureRot != 0f) {
                    val zoom = (current.zoom * gestureZoom)
                        .coerceIn(0.35f, 4f)
                    current.rotation += gestureRot
                    // Zoom close to 1 snaps back to the fitted, centred state.
                    if (abs(zoom - 1f) < 0.06f) {
                        current.zoom = 1f
                        current.offsetX = 0f
                        current.offsetY = 0f
                    } else {
                        current.zoom = zoom
                    }
                } else if (placed(current)) {
                    current.offsetX += liveDx
                    current.offsetY += liveDy
                } else {
                    val dx = event.x - downX
                    val dy = event.y - downY
                    // A swipe must exceed 50dp horizontally and be more horizontal than vertical.
                    if (abs(dx) > AndroidUtilities.dpf(50f) && abs(dx) > abs(dy)) {
                        onFilterStep?.invoke(if (dx < 0) 1 else -1)
                    }
                }
                gestureZoom = 1f
                gestureRot = 0f
                liveDx = 0f
                liveDy = 0f
                pinched = false
                invalidate()
            }
        }
    }

    /**
     * Media counts as placed when it is wider than square, zoomed or rotated; only then does a
     * one-finger drag pan rather than swipe filters.
     */
    private fun placed(current: StoryPage): Boolean {
        return mediaAspect(current) > 1.02f
            || abs(current.zoom - 1f) > 0.02f
            || abs(current.rotation) > 0.02f
    }

    /**
     * Prefers contentAspect when above 0.01, otherwise image width over height, and 1 when the
     * height is not positive.
     */
    private fun mediaAspect(current: StoryPage): Float {
        if (current.contentAspect > 0.01f) {
            return current.contentAspect
        }
        if (current.image.height <= 0) {
            return 1f
        }
        return current.image.width.toFloat() / current.image.height
    }

    private fun bindPlayer(current: StoryPage) {
        val path = current.videoPath ?: return
        val mediaPlayer = MediaPlayer()
        // On a bad source the player is released at once and never assigned, and the page is
        // marked failed with the video hidden.
        try {
            mediaPlayer.setDataSource(path)
        } catch (e: Exception) {
            mediaPlayer.release()
            videoFailed = true
            videoView.visibility = View.GONE
            return
        }
        player = mediaPlayer
        mediaPlayer.isLooping = true
        val volume = if (current.muted) 0f else 1f
        mediaPlayer.setVolume(volume, volume)
        mediaPlayer.setOnPreparedListener { prepared ->
            if (player !== prepared) {
                return@setOnPreparedListener
            }
            applyVideoFrame()
            // If the texture already has a surface, attach and start now; otherwise leave the
            // start to onSurfaceTextureAvailable.
            if (videoView.isAvailable && videoView.surfaceTexture != null) {
                try {
                    attachSurface(prepared, videoView.surfaceTexture!!)
                } catch (e: Throwable) {
                }
                try {
                    prepared.start()
                } catch (e: Throwable) {
                }
            } else {
                pendingStart = true
            }
        }
        mediaPlayer.setOnErrorListener { _, _, _ ->
            videoFailed = true
            videoView.visibility = View.GONE
            invalidate()
            true
        }
        // A synchronous prepareAsync failure is handled like an error callback.
        var failedToStart = false
        try {
            mediaPlayer.prepareAsync()
        } catch (e: Throwable) {
            failedToStart = true
        }
        if (failedToStart) {
            videoFailed = true
            videoView.visibility = View.GONE
            invalidate()
        }
    }

    /**
     * TextureView stretches frames to fill the view, so scaleX undoes that stretch for the media
     * aspect. For a 1080x1920 view and 16:9 video, fit is about 0.316, scaleY is 0.316 and scaleX
     * is 1.0: the video spans the full width and is about 607 pixels tall.
     */
    private fun applyVideoFrame() {
        val current = page ?: return
        if (!current.isVideo || videoFailed) {
            return
        }
        if (videoView.width <= 0 || videoView.height <= 0) {
            return
        }
        val aspect = mediaAspect(current).coerceAtLeast(0.01f)
        val viewW = videoView.width.toFloat()
        val viewH = videoView.height.toFloat()
        // Uses the live-pinch range 0.2..6 rather than the commit range.
        val zoom = (current.zoom * gestureZoom).coerceIn(0.2f, 6f)
        val fit = viewW / (aspect * viewH)
        // Landscape media is fitted inside the view, other media fills it.
        val scaleY = (if (aspect > 1.02f) min(fit, 1f) else max(fit, 1f)) * zoom
        val scaleX = aspect / (viewW / viewH) * scaleY
        val pivotX = viewW / 2f
        val pivotY = viewH / 2f
        val matrix = Matrix()
        matrix.setScale(scaleX, scaleY, pivotX, pivotY)
        matrix.postRotate(
            Math.toDegrees((current.rotation + gestureRot).toDouble()).toFloat(),
            pivotX,
            pivotY
        )
        matrix.postTranslate(current.offsetX + liveDx, current.offsetY + liveDy)
        videoView.setTransform(matrix)
        // Render effects need API 31. The effect is rebuilt only when the filter index changes,
        // and a null colour matrix clears it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && current.filterIndex != appliedFilter) {
            appliedFilter = current.filterIndex
            val filter = StoryFilters.all.getOrNull(current.filterIndex)?.first
            val color = StoryFilters.matrix(filter ?: "")?.let(::ColorMatrixColorFilter)
            videoView.setRenderEffect(color?.let(RenderEffect::createColorFilterEffect))
        }
    }

    private fun attachSurface(mediaPlayer: MediaPlayer, texture: SurfaceTexture) {
        val previous = videoSurface
        val next = Surface(texture)
        videoSurface = next
        try {
            mediaPlayer.setSurface(next)
        } finally {
            previous?.release()
        }
    }

    /**
     * Returns radians, so gestureRot is the change in this angle since angle0.
     */
    private fun fingerAngle(event: MotionEvent): Float {
        if (event.pointerCount < 2) {
            return 0f
        }
        return atan2(
            (event.getY(1) - event.getY(0)).toDouble(), (event.getX(1) - event.getX(0)).toDouble()
        ).toFloat()
    }

    /**
     * Paints the strokes above the playing video on video pages only. Photo pages hide it and draw
     * their strokes in the canvas's own onDraw.
     */
    private inner class StrokeLayer(context: Context) : View(context) {
        init {
            setWillNotDraw(false)
        }

        override fun onDraw(canvas: Canvas) {
            val current = page ?: return
            if (!current.isVideo || videoFailed) {
                return
            }
            StoryScene.paintStrokes(canvas, current, width.toFloat(), height.toFloat(), 1f, liveStroke)
        }
    }
}
