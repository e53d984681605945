package org.dalratra.media

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.TextureView
import android.widget.FrameLayout
import kotlin.math.abs
import org.dalratra.util.AndroidUtilities

/**
 * The floating circle that keeps a video note playing while its cell is off screen. It draws the
 * parked decode of [VideoNotePlayerManager]; without one it shows the manager's player on a
 * TextureView. Tap pauses/plays, a fling sideways asks to dismiss.
 */
class ChatVideoNotePipView(context: Context) : FrameLayout(context) {
    private val texture = TextureView(context)
    private val clip = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = RectF()
    private var presented = false
    private var textureBound = false
    private var onDismissRequested: (() -> Unit)? = null
    private val listener: () -> Unit = { invalidate() }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val state = VideoNotePlayerManager.state
            val id = state.messageId ?: return false
            VideoNotePlayerManager.toggle(context, id, state.url.orEmpty())
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (abs(velocityX) < abs(velocityY)) return false
            onDismissRequested?.invoke()
            return true
        }
    })

    init {
        setWillNotDraw(false)
        visibility = GONE
        texture.visibility = GONE
        addView(texture, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setOnDismissRequested(callback: () -> Unit) {
        onDismissRequested = callback
    }

    fun setPresented(visible: Boolean) {
        if (presented == visible) return
        presented = visible
        if (visible) {
            visibility = VISIBLE
            VideoNotePlayerManager.addListener(listener)
            VideoNotePlayerManager.presentPip { invalidate() }
        } else {
            VideoNotePlayerManager.concealPip()
            VideoNotePlayerManager.removeListener(listener)
            if (textureBound) VideoNotePlayerManager.unbindPipTexture(texture)
            textureBound = false
            texture.visibility = GONE
            visibility = GONE
        }
    }

    /** Places the circle at the bottom end of the space between [top] and [bottomInset]. */
    fun layoutInHost(width: Int, height: Int, top: Int, bottomInset: Int) {
        val side = AndroidUtilities.dp(128f)
        val margin = AndroidUtilities.dp(12f)
        val right = width - margin
        val bottom = (height - bottomInset - margin).coerceAtLeast(top + margin + side)
        measure(MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY))
        layout(right - side, bottom - side, right, bottom)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = gestures.onTouchEvent(event)

    override fun dispatchDraw(canvas: Canvas) {
        clip.reset()
        clip.addOval(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clip)
        paint.color = Color.BLACK
        paint.style = Paint.Style.FILL
        canvas.drawCircle(width / 2f, height / 2f, width / 2f, paint)
        if (!VideoNotePlayerManager.drawPip(canvas, width, height) && presented && !textureBound) {
            // Nothing parked to draw: the manager plays the note on this view's texture.
            textureBound = true
            texture.visibility = VISIBLE
            post { if (presented) VideoNotePlayerManager.bindPipTexture(texture) }
        }
        super.dispatchDraw(canvas)
        canvas.restore()
        val state = VideoNotePlayerManager.state
        state.messageId?.let { id ->
            val inset = AndroidUtilities.dpf(3f)
            ring.set(inset, inset, width - inset, height - inset)
            canvas.drawRoundVideoProgress(paint, ring, VideoNotePlayerManager.progressFor(id))
        }
    }
}
