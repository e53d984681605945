/*
 * Draws a loudness envelope as a row of rounded bars and lets a horizontal drag seek within it.
 * Raw samples are kept and reduced, by taking the peak of each bucket, to as many bars as fit the
 * padded width; this is redone whenever size, bar width or gap changes. Each frame scales bar
 * heights by a reveal spring and a scrub-highlight spring, whose update callbacks redraw the view,
 * and tints each bar by how far playback has passed it. While a drag is active, the drag position
 * is drawn instead of `progress`; on release it is written back to `progress` and reported.
 */
package org.dalratra.anim.media

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import org.dalratra.anim.IosSpring
import org.dalratra.anim.haptics.IosHaptics
import org.dalratra.anim.internal.dp
import org.dalratra.anim.spring.Spring
import org.dalratra.anim.spring.SpringAnimator

/**
 * A voice-clip scrubber: a centered row of rounded bars that reveals
 * left to right when samples are set, and lets you grab anywhere to scrub.
 * Bars up to the playback point are tinted with the played color.
 */
public class VoiceWaveformView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** Bar color up to the played point. */
    public var playedColor: Int = Color.WHITE
        set(value) { field = value; invalidate() }
    /** Bar color ahead of the playhead. */
    public var unplayedColor: Int = Color.argb(110, 255, 255, 255)
        set(value) { field = value; invalidate() }
    /**
     * Bar width and gap decide how many bars fit, so their setters rebuild the bars from the
     * stored samples.
     */
    public var barWidth: Float = dp(3f)
        set(value) { field = value; bars = resample(samples, barCount()); invalidate() }
    public var barGap: Float = dp(2f)
        set(value) { field = value; bars = resample(samples, barCount()); invalidate() }
    public var minBarHeight: Float = dp(2.5f)

    /**
     * Raw envelope, kept so the bars can be rebuilt after any layout change.
     */
    private var samples: FloatArray = FloatArray(0)
    /**
     * One peak per bar, each clamped to 0..1.
     */
    private var bars: FloatArray = FloatArray(0)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Starts at 1, so bars show at full height unless `setSamples` asks for the reveal.
     */
    private val reveal = SpringAnimator(1f, Spring.of(0.9f, 1f), restThreshold = 0.002f) { invalidate() }
    /**
     * Goes from 0 to 1 during a drag and raises bar amplitudes by up to 12%.
     */
    private val scrubHighlight = SpringAnimator(0f, IosSpring.snappy, restThreshold = 0.002f) { invalidate() }

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var scrubbing = false
    private var scrubProgress = 0f

    /** Playback position 0..1. Redraws only while not scrubbing. */
    public var progress: Float = 0f
        set(value) {
            field = value.coerceIn(0f, 1f)
            if (!scrubbing) invalidate()
        }

    /** User started dragging (e.g. to pause playback). */
    public var onScrubStart: (() -> Unit)? = null
    /** Live position 0..1 while dragging. */
    public var onScrub: ((Float) -> Unit)? = null
    /** Final position 0..1 when the drag releases. */
    public var onScrubEnd: ((Float) -> Unit)? = null

    /**
     * Set the loaded loudness envelope (any length; resampled to the bar count).
     * Plays the load-in reveal when [animated] is true and the view is attached.
     */
    public fun setSamples(values: FloatArray, animated: Boolean = false) {
        samples = values
        // Before layout the width is 0, so this yields no bars; `onSizeChanged` rebuilds them
        // later.
        bars = resample(values, barCount())
        if (animated && isAttachedToWindow) {
            reveal.snapTo(0f)
            reveal.animateTo(1f)
        } else {
            reveal.snapTo(1f)
        }
        invalidate()
    }

    private fun barCount(): Int {
        val usable = width - paddingLeft - paddingRight
        if (usable <= 0) return 0
        // Adding one gap accounts for n bars having n−1 gaps: with 100 px, a 3 px bar and a 2 px
        // gap, (100+2)/5 = 20.4, so 20 bars span 98 px.
        return ((usable + barGap) / (barWidth + barGap)).toInt().coerceAtLeast(1)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        bars = resample(samples, barCount())
    }

    override fun onDraw(canvas: Canvas) {
        val count = bars.size
        if (count == 0) return
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        val maxH = (height - paddingTop - paddingBottom).toFloat()
        // Position in bar units: progress 0.5 over 20 bars gives 10.
        val p = (if (scrubbing) scrubProgress else progress) * count
        val highlight = scrubHighlight.value

        for (i in 0 until count) {
            // Load-in: bar i is visible once reveal passes its position (staggered wave).
            val pos = i / count.toFloat() * 0.6f
            // Bar 10 of 20 has pos 0.3, so at reveal 0.5 it is half grown (0.8−0.3). At reveal 1
            // even the last bar reaches 1, because pos stays below 0.6.
            val enter = (reveal.value * 1.6f - pos).coerceIn(0f, 1f)
            // The clamp keeps the highlight boost within the drawable height.
            val amp = (minBarHeight + (maxH - minBarHeight) * bars[i] * (1f + 0.12f * highlight))
                .coerceAtMost(maxH)
            val h = minBarHeight + (amp - minBarHeight) * enter

            val x = paddingLeft + i * (barWidth + barGap)
            // With p = 10.4, bars 0–9 are fully played, bar 10 is blended 40% toward the played
            // color, and the rest stay unplayed.
            val played = (p - i).coerceIn(0f, 1f)
            paint.color = blend(unplayedColor, playedColor, played)
            val y0 = cy - h / 2f
            canvas.drawRoundRect(x, y0, x + barWidth, cy + h / 2f, barWidth / 2f, barWidth / 2f, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With neither callback set, touches are declined and go to the parent.
        if (onScrub == null && onScrubEnd == null) return false
        when (event.actionMasked) {
            // Claiming the down event is what delivers the later move and up events.
            MotionEvent.ACTION_DOWN -> { downX = event.x; return true }
            MotionEvent.ACTION_MOVE -> {
                // Only horizontal travel past the slop starts a scrub.
                if (!scrubbing && abs(event.x - downX) > touchSlop) {
                    scrubbing = true
                    // Keeps scrolling parents from stealing the drag once it has begun.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    scrubHighlight.animateTo(1f)
                    IosHaptics.selection(this)
                    onScrubStart?.invoke()
                }
                if (scrubbing) {
                    scrubProgress = progressAt(event.x)
                    onScrub?.invoke(scrubProgress)
                    invalidate()
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                // A tap without a drag seeks straight to the tapped position.
                val p = if (scrubbing) scrubProgress else progressAt(event.x)
                endScrub()
                // This runs after `endScrub` has cleared `scrubbing`, so the setter redraws.
                progress = p
                onScrubEnd?.invoke(p)
                return true
            }
            // Cancel leaves `progress` unchanged and does not call `onScrubEnd`.
            MotionEvent.ACTION_CANCEL -> { endScrub(); return true }
        }
        return true
    }

    private fun endScrub() {
        if (scrubbing) scrubHighlight.animateTo(0f)
        scrubbing = false
        invalidate()
    }

    private fun progressAt(x: Float): Float {
        // The minimum of 1 prevents division by zero before layout.
        val usable = (width - paddingLeft - paddingRight).coerceAtLeast(1)
        return ((x - paddingLeft) / usable).coerceIn(0f, 1f)
    }

    private fun blend(from: Int, to: Int, t: Float): Int {
        // Channels are interpolated linearly and truncated to ints.
        if (t <= 0f) return from
        if (t >= 1f) return to
        val a = Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * t
        val r = Color.red(from) + (Color.red(to) - Color.red(from)) * t
        val g = Color.green(from) + (Color.green(to) - Color.green(from)) * t
        val b = Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t
        return Color.argb(a.toInt(), r.toInt(), g.toInt(), b.toInt())
    }

    private companion object {
        /** Resample [source] to [count] bars by peak analysis (keeps transients). */
        fun resample(source: FloatArray, count: Int): FloatArray {
            if (count <= 0) return FloatArray(0)
            // With no samples every bar is 0, so each is drawn at `minBarHeight`.
            if (source.isEmpty()) return FloatArray(count)
            val out = FloatArray(count)
            for (i in 0 until count) {
                val start = floor(i.toFloat() * source.size / count.toFloat()).toInt()
                // With 10 samples and 4 bars the buckets are [0,2), [2,5), [5,7) and [7,10). When
                // there are fewer samples than bars, the minimum of one sample per bucket makes
                // samples repeat across bars.
                val end = floor((i + 1).toFloat() * source.size / count.toFloat()).toInt()
                    .coerceAtLeast(start + 1).coerceAtMost(source.size)
                var peak = 0f
                for (j in start until end) peak = max(peak, source[j])
                out[i] = peak.coerceIn(0f, 1f)
            }
            return out
        }
    }
}
