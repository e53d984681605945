package org.dalratra.chrome

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Owns the delete animation: captured views go through the GL dust renderer, or through a
 * plain alpha fade ([DustFadeView]) when the device has no GL support or the renderer has
 * reported a failure.
 */
@SuppressLint("ViewConstructor")
class ChatDustOverlay(context: Context) : FrameLayout(context) {

    private val thanos: ChatThanosView? = if (ChatThanosView.deviceSupportsGl(context)) {
        ChatThanosView(context) { shots, broken ->
            if (broken) glBroken = true
            // Shots the renderer hands back are played through the fade instead.
            if (shots.isEmpty()) {
                // An empty hand-back hides the overlay only when nothing else is still in flight.
                if (live == 0) visibility = INVISIBLE
            } else {
                for (shot in shots) {
                    fade.play(
                        shot.bitmap,
                        RectF(shot.left, shot.top, shot.left + shot.width, shot.top + shot.height),
                        shot.onStarted,
                        shot.onDone
                    )
                }
            }
        }
    } else null
    private val fade = DustFadeView(context)
    /**
     * Without a renderer this starts true, so every shot takes the fade path.
     */
    private var glBroken: Boolean = thanos == null

    init {
        setWillNotDraw(false)
        isClickable = false
        isLongClickable = false
        visibility = INVISIBLE
        clipChildren = false
        clipToPadding = false
        thanos?.let { addView(it, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
        addView(fade, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private var live = 0

    /** Plays one captured view; several can be in flight at once. [onStarted] fires when the
      * animation takes over, [onDone] when it has finished. Frames under 2px and recycled
      * bitmaps are skipped. */
    fun play(bitmap: Bitmap, frame: RectF, onStarted: () -> Unit = {}, onDone: () -> Unit = {}) {
        // Skipped shots never touch live, but the bitmap is still recycled and onDone still fires
        // so the caller's cleanup runs.
        if (frame.width() < 2f || frame.height() < 2f || bitmap.isRecycled) {
            if (!bitmap.isRecycled) bitmap.recycle()
            onDone()
            return
        }
        visibility = VISIBLE
        live++
        val started: () -> Unit = { onStarted() }
        // Each shot's completion is wrapped so live drops exactly once per shot, whichever path
        // plays it.
        val done: () -> Unit = { onDone(); finishOne() }
        val renderer = thanos
        // Once the renderer has reported a failure, every later shot goes straight to the fade.
        if (renderer != null && !glBroken) {
            renderer.play(ChatThanosView.DustShot(
                bitmap, frame.left, frame.top, frame.width(), frame.height(), started, done))
        } else {
            fade.play(bitmap, frame, started, done)
        }
    }

    /** Releases the GL renderer and ends any running fades. */
    fun release() {
        thanos?.release()
        fade.clear()
        // fade.clear fires the onDone of pending fades, which decrements live; it is then reset to
        // zero in case renderer shots never report back.
        live = 0
        visibility = INVISIBLE
    }

    private fun finishOne() {
        // Clamped because completions can arrive after release has already reset the count.
        live = (live - 1).coerceAtLeast(0)
        // Fades handed back by the renderer can outlive the live count, so the overlay stays
        // visible while any fade is drawing.
        if (live == 0 && !fade.isPlaying) visibility = INVISIBLE
    }

    /**
     * The overlay never takes touches; they fall through to the views beneath.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean = false
    override fun onTouchEvent(event: MotionEvent): Boolean = false

    /** Fallback: fades each captured bitmap out over [FADE_MS]. */
    @SuppressLint("ViewConstructor")
    private class DustFadeView(context: Context) : View(context) {

        private class Shot(val bitmap: Bitmap, val frame: RectF, val born: Long, val onDone: () -> Unit)

        private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        private val shots = ArrayList<Shot>()

        init {
            setWillNotDraw(false)
            isClickable = false
            isLongClickable = false
            visibility = INVISIBLE
        }

        val isPlaying: Boolean get() = shots.isNotEmpty()

        fun play(bitmap: Bitmap, frame: RectF, onStarted: () -> Unit, onDone: () -> Unit) {
            if (bitmap.isRecycled) {
                onDone()
                return
            }
            onStarted()
            // The frame is copied so later changes to the caller's RectF don't move the shot.
            shots += Shot(bitmap, RectF(frame), SystemClock.uptimeMillis(), onDone)
            visibility = VISIBLE
            invalidate()
        }

        fun clear() {
            shots.forEach { if (!it.bitmap.isRecycled) it.bitmap.recycle(); it.onDone() }
            shots.clear()
            visibility = INVISIBLE
        }

        override fun onDraw(canvas: Canvas) {
            if (shots.isEmpty()) return
            val now = SystemClock.uptimeMillis()
            var stillGoing = false
            val it = shots.iterator()
            while (it.hasNext()) {
                val shot = it.next()
                // Progress over 280ms, e.g. 140ms elapsed gives t = 0.5 and alpha 127.
                val t = ((now - shot.born) / FADE_MS).coerceIn(0f, 1f)
                if (t >= 1f) {
                    if (!shot.bitmap.isRecycled) shot.bitmap.recycle()
                    // Removed before onDone, so the overlay's finishOne sees the fade as idle.
                    it.remove()
                    shot.onDone()
                    continue
                }
                paint.alpha = ((1f - t) * 255f).toInt()
                canvas.drawBitmap(shot.bitmap, null, shot.frame, paint)
                stillGoing = true
            }
            // Keeps requesting frames while any shot is drawing, and hides once the last one has
            // finished.
            if (stillGoing) postInvalidateOnAnimation() else visibility = INVISIBLE
        }

        companion object { private const val FADE_MS = 280f }
    }
}
