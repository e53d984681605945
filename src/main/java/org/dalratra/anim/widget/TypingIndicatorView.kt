package org.dalratra.anim.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import org.dalratra.anim.IosAnimation
import org.dalratra.anim.internal.dp

/**
 * iOS Messages-style "bubble with a typing ellipsis": a rounded bubble (with the classic tail
 * dots) containing 3 dots that pulse in a staggered wave. The dot wave is time-based
 * and self-driving while visible.
 */
class TypingIndicatorView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * Only the bubble colour is cached in a paint; dotColor is applied on every draw.
     */
    var bubbleColor: Int = 0xFFE9E9EB.toInt(); set(v) { field = v; bubblePaint.color = v; invalidate() }
    var dotColor: Int = 0xFF8E8E93.toInt(); set(v) { field = v; invalidate() }

    private val bubblePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bubbleColor }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val bubbleW = dp(62f)
    private val bubbleH = dp(38f)
    private val dotR = dp(4.5f)
    private val dotGap = dp(5.5f)
    private val tail = dp(10f)
    private var startTime = 0L
    // Snapshotted at attach from IosAnimation.speed.
    private var speed = 1f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The size is fixed and ignores the measure specs. The extra tail margin holds the small
        // circles that sit left of and below the bubble.
        setMeasuredDimension((bubbleW + tail).roundToInt(), (bubbleH + tail).roundToInt())
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startTime = System.nanoTime()
        // The speed is read once per attach, so later changes wait for a re-attach.
        speed = IosAnimation.speed
    }

    override fun onDraw(canvas: Canvas) {
        val ox = tail * 0.6f
        val oy = 0f
        // Big bubble + the two tail dots (the classic "talking" bubble shape).
        rect.set(ox, oy, ox + bubbleW, oy + bubbleH)
        canvas.drawRoundRect(rect, bubbleH / 2, bubbleH / 2, bubblePaint)
        canvas.drawCircle(ox + dp(4f), oy + bubbleH - dp(2f), dp(6f), bubblePaint)
        canvas.drawCircle(ox - dp(2f), oy + bubbleH + dp(5f), dp(3f), bubblePaint)

        // Whole dot group dead-centred horizontally, vertically centred in the bubble.
        val t = (System.nanoTime() - startTime) / 1_000_000_000.0 * speed
        val groupCx = ox + bubbleW / 2f
        val groupCy = oy + bubbleH / 2f
        // 3 dots, iOS-iMessage wave: each rises for half the period then rests—true quiet beats
        // between the staggered dots rather than a continuous roll.
        for (i in 0 until 3) {
            // Each dot lags the one before by 0.15 of a period, about 0.2 s.
            val ph = (t / PERIOD - i * 0.15)
            // Early on ph is negative for later dots, so the double modulo keeps frac in [0, 1).
            val frac = ((ph % 1.0) + 1.0) % 1.0
            val up = if (frac < 0.5) sin(frac * 2.0 * PI).toFloat() else 0f
            dotPaint.color = dotColor
            // The alpha is set after the colour because setting the colour also replaces the
            // alpha. It ranges from about 114 to 255.
            dotPaint.alpha = (255 * (0.45f + 0.55f * up)).toInt()
            // Wide dot spread + a little hop + the bigger dotR = iOS-like motion.
            canvas.drawCircle(
                groupCx + (i - 1) * (dotR * 2 + dotGap),
                groupCy - dp(1.5f) * up,
                dotR * (1f + 0.12f * up), dotPaint,
            )
        }
        // Redraws stop while the view is hidden.
        if (isShown) postInvalidateOnAnimation()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Becoming visible again restarts the redraw loop that stopped while hidden.
        if (visibility == VISIBLE) invalidate()
    }

    private companion object {
        // Period (seconds) of one full rise-fall cycle.
        const val PERIOD = 1.3
    }
}
