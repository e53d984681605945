package org.dalratra.media

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import kotlin.math.abs
import org.dalratra.theme.ChatPalette
import org.dalratra.util.AndroidUtilities.dpf

/** Scrub-able waveform: samples 0…1 drawn as rounded-rect bars. */
@SuppressLint("ViewConstructor")
class WaveformView(context: Context) : View(context) {
    var samples: FloatArray = floatArrayOf()

    /** Played fraction 0…1; the played bars are drawn with a stronger alpha, the rest dimmer. */
    var progress: Double = 0.0

    var barColor: Int = ChatPalette.text
    /** Called with the new played fraction whenever the user seeks by tap or drag. */
    var onSeek: ((Double) -> Unit)? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val barWidth = dpf(3f)
    private val spacing = dpf(2f)

    // Scrubbing inside a list: the list claims every vertical stroke for scrolling, so only a
    // horizontal drag beyond the touch slop is captured as a scrub.
    private val slop = android.view.ViewConfiguration.get(context).scaledTouchSlop
    private var tracking = false
    private var dragging = false
    private var downX = 0f
    private var downY = 0f
    // Own tap detection, so a tap seeks to the tapped point.
    private val tapDetector = android.view.GestureDetector(
        context,
        object : android.view.GestureDetector.SimpleOnGestureListener() {
            // must claim the down, or onSingleTapConfirmed never fires
            override fun onDown(e: android.view.MotionEvent) = true
            override fun onSingleTapConfirmed(e: android.view.MotionEvent): Boolean {
                // ignore taps while the list is scrolling
                if (!org.dalratra.util.ChatListGestures.isListScrolling(this@WaveformView)) seekTo(e.x)
                return true
            }
        },
    )

    override fun onDraw(canvas: Canvas) {
        if (samples.isEmpty() || width <= 0) return
        val step = barWidth + spacing
        // The bar count follows the view width, not the sample count: a 300 px width with a 5 px
        // step gives 60 bars.
        val barCount = maxOf(1, (width / step).toInt())
        // Truncated, so a bar only counts as played once fully passed: progress 0.5 over 60 bars
        // gives 30.
        val playedBars = (barCount * progress.coerceIn(0.0, 1.0)).toInt()
        for (index in 0 until barCount) {
            val sample = if (samples.size > 1 && barCount > 1) {
                // lerp between neighbors
                val source = index.toFloat() / (barCount - 1) * (samples.size - 1)
                val low = source.toInt()
                // The last bar maps exactly to lastIndex, so high is clamped there.
                val high = minOf(low + 1, samples.lastIndex)
                val fraction = source - low
                samples[low] * (1 - fraction) + samples[high] * fraction
            } else {
                samples.firstOrNull() ?: 0.5f
            }
            // taller relative variation (min 6dp, max ~30dp) — reads as "voice", not a soft smear
            val barHeight = minOf(
                dpf(30f),
                maxOf(dpf(6f), dpf(8f) + sample * dpf(18f)),
            )
            val left = index * step
            val top = (height - barHeight) / 2f
            // played by position, NOT by the bar's level — a quiet-but-played bar must still read
            // as played
            val isPlayed = index < playedBars
            // Every third unplayed bar is slightly brighter.
            val alpha = if (isPlayed) 0.95f else if (index % 3 == 0) 0.62f else 0.45f
            paint.color = barColor
            // Set after the color, because setting a Paint color also overwrites its alpha.
            paint.alpha = (alpha * 255).toInt()
            canvas.drawRoundRect(left, top, left + barWidth, top + barHeight, barWidth / 2, barWidth / 2, paint)
        }
    }

    override fun onTouchEvent(event: android.view.MotionEvent): Boolean {
        when (event.actionMasked) {
            android.view.MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                dragging = false
                tracking = true
                // the parent may still intercept until a horizontal drag is captured
                org.dalratra.util.ChatListGestures.allowParentIntercept(this)
                // The detector must see the down to begin a gesture.
                tapDetector.onTouchEvent(event)
                // Claiming the down is what delivers the later moves and the up to this view.
                return true
            }
            android.view.MotionEvent.ACTION_MOVE -> {
                if (!tracking) return false
                // the tap detector sees the moves too, so it can tell a tap from a drag
                tapDetector.onTouchEvent(event)
                val dx = event.x - downX
                val dy = event.y - downY
                if (!dragging) {
                    // a vertical drag belongs to the list (signal stays RELEASED so it can scroll),
                    // only a horizontal one is ours
                    if (abs(dy) > slop && abs(dy) > abs(dx)) {
                        org.dalratra.util.ChatListGestures.allowParentIntercept(this)
                        return true
                    }
                    // A stroke with equal dx and dy past the slop counts as horizontal.
                    if (abs(dx) > slop && abs(dx) >= abs(dy)) {
                        dragging = true
                        org.dalratra.util.ChatListGestures.captureHorizontal(this)
                        // Seeks on the first captured move, so the scrub starts without waiting
                        // for another event.
                        seekTo(event.x)
                    } else {
                        org.dalratra.util.ChatListGestures.allowParentIntercept(this)
                    }
                } else {
                    seekTo(event.x)
                }
                return true
            }
            android.view.MotionEvent.ACTION_UP -> {
                // resume parent handling whatever happens with the seek, or the list stays frozen
                org.dalratra.util.ChatListGestures.allowParentIntercept(this)
                if (!tracking) return false
                tracking = false
                return if (dragging) {
                    seekTo(event.x)
                    dragging = false
                    true
                } else {
                    // a tap: let the detector confirm one and seek to the tapped point
                    tapDetector.onTouchEvent(event)
                    true
                }
            }
            android.view.MotionEvent.ACTION_CANCEL -> {
                tracking = false
                dragging = false
                // a cancel must still reach the tap detector, so it resets its tracked gesture
                tapDetector.onTouchEvent(event)
                org.dalratra.util.ChatListGestures.allowParentIntercept(this)
                return false
            }
        }
        // Other actions, such as extra pointers, fall through to the default handling.
        return super.onTouchEvent(event)
    }

    private fun seekTo(x: Float) {
        // Using maxOf avoids a division by zero before layout, and the clamp keeps a drag past
        // either edge inside 0…1. On a 300 px view, x = 150 gives 0.5.
        val fraction = (x / maxOf(width, 1)).toDouble().coerceIn(0.0, 1.0)
        progress = fraction
        invalidate()
        onSeek?.invoke(fraction)
    }
}
