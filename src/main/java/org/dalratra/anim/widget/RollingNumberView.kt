package org.dalratra.anim.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import kotlin.math.max
import kotlin.math.roundToInt
import org.dalratra.anim.IosSpring
import org.dalratra.anim.internal.sp
import org.dalratra.anim.spring.SpringAnimator

/**
 * iOS-style rolling numeric counter. On a value change the digits that change
 * roll vertically (the old one drifts out, the new one slides in) under a shared
 * spring; unchanged digits stay put.
 */
open class RollingNumberView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    protected val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Tabular figures give every digit the same advance, so a change such as 19 to 23 usually
        // keeps the width and the per-slot layout steady.
        textSize = context.sp(17f); color = 0xFF000000.toInt(); fontFeatureSettings = "tnum"
    }
    var gravity: Int = Gravity.CENTER
    var textSize: Float
        get() = textPaint.textSize; set(v) { textPaint.textSize = v; requestLayout(); invalidate() }
    var textColor: Int
        get() = textPaint.color; set(v) { textPaint.color = v; invalidate() }
    var typeface: Typeface?
        get() = textPaint.typeface; set(v) { textPaint.typeface = v; requestLayout(); invalidate() }

    var text: String = ""
        private set
    private var oldText: String = ""
    private var direction = 1f
    private val progress = SpringAnimator(1f, IosSpring.snappy) { invalidate() }

    fun setValue(value: Long, animated: Boolean = true) {
        // The text is parsed back after removing everything except digits and '-', so grouped text
        // like "1,234" still compares. Empty text gives null, which rolls upward.
        val prev = text.filter { it.isDigit() || it == '-' }.toLongOrNull()
        setText(value.toString(), animated, if (prev != null && value < prev) -1 else 1)
    }

    fun setText(value: String, animated: Boolean = true, direction: Int = 1) {
        if (value == text) return
        // Widths are compared before text is replaced, so this is new against current.
        val sameWidth = measureText(value) == measureText(text)
        // If a roll is interrupted before halfway, the earlier old text is still mostly visible,
        // so it stays as the outgoing text. Otherwise the current text becomes the old one.
        oldText = if (progress.isRunning && progress.value < 0.5f) oldText else text
        text = value
        this.direction = direction.toFloat()
        if (animated && isAttachedToWindow) {
            progress.snapTo(0f)
            // Once settled, old and new match, so onMeasure can shrink from the wider of the two
            // back to the new width.
            progress.animateTo(1f) { done -> if (done) { oldText = text; requestLayout() } }
        } else {
            // Without animation, or while detached, both strings match and nothing rolls.
            oldText = value; progress.snapTo(1f)
        }
        if (!sameWidth) requestLayout()
        invalidate()
    }

    // Single measurement touch point for the text width.
    protected fun measureText(s: String) = textPaint.measureText(s)

    protected val animatedTextWidth: Float
        get() {
            // The spring may overshoot, so the width blend is clamped. For example, old 30px, new
            // 40px and p 0.5 give 35px.
            val p = progress.value.coerceIn(0f, 1f)
            return measureText(oldText) + (measureText(text) - measureText(oldText)) * p
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val fm = textPaint.fontMetrics
        // The view must be wide enough for both strings while they roll, so neither is clipped.
        val w = max(measureText(text), measureText(oldText)) + horizontalPadding * 2 +
            paddingLeft + paddingRight
        val h = (fm.descent - fm.ascent) + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(w.roundToInt(), widthMeasureSpec), resolveSize(h.roundToInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val width = animatedTextWidth
        val inner = this.width - paddingLeft - paddingRight
        // Honor the gravity (defaults to CENTER).
        val tx = paddingLeft + when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
            Gravity.LEFT, Gravity.START -> horizontalPadding
            Gravity.RIGHT, Gravity.END -> inner - width - horizontalPadding
            else -> (inner - width) / 2 // CENTER / CENTER_HORIZONTAL
        }
        val textRight = tx + width
        // Subclass draws its own background behind the digits (pill / card).
        drawBackground(canvas, tx - horizontalPadding, textRight + horizontalPadding)
        val fm = textPaint.fontMetrics
        val lineHeight = fm.descent - fm.ascent
        // ascent is negative, so subtracting it moves from the centred line's top down to the
        // baseline.
        val baselineY = paddingTop + (height - paddingTop - paddingBottom - lineHeight) / 2 - fm.ascent
        val p = progress.value
        val maxLen = max(text.length, oldText.length)
        val baseAlpha = textPaint.alpha
        // Right-align each digit.
        var nx = textRight                  // new (keep) layout cursor, walking leftward
        var ox = textRight                  // pending-old layout cursor (only for rolling slots)
        for (i in 0 until maxLen) {
            val nc = text.getOrNull(text.length - 1 - i)
            val oc = oldText.getOrNull(oldText.length - 1 - i)
            val nw = nc?.let { textPaint.measureText(it.toString()) } ?: 0f
            val ow = oc?.let { textPaint.measureText(it.toString()) } ?: 0f
            nx -= nw
            ox -= ow
            // Left edge of the cell: blend the two anchored positions while rolling so it doesn't jump.
            val cx = ox + (nx - ox) * p.coerceIn(0f, 1f)
            // p is not clamped here, so any value at or past 1 draws plain glyphs.
            if (nc == oc || p >= 1f) {
                if (nc != null) { textPaint.alpha = baseAlpha; canvas.drawText(nc.toString(), cx, baselineY, textPaint) }
            } else {
                // Old drifts out the hit direction; new slides in from the opposite side.
                val drift = lineHeight * 0.7f * direction
                if (oc != null) drawRolling(canvas, oc, cx, baselineY - drift * p, 1f - p, baseAlpha, lineHeight)
                if (nc != null) drawRolling(canvas, nc, cx, baselineY + drift * (1f - p), p, baseAlpha, lineHeight)
            }
        }
        // drawRolling changes the shared paint's alpha, so it is restored for the next frame.
        textPaint.alpha = baseAlpha
    }

    private fun drawRolling(canvas: Canvas, ch: Char, cx: Float, baseline: Float, visibility: Float, baseAlpha: Int, lineH: Float) {
        val a = visibility.coerceIn(0f, 1f)
        if (a <= 0.01f) return
        textPaint.alpha = (baseAlpha * a).toInt()
        // Glyphs shrink to 60% as they fade, pivoting at the glyph's centre about 0.35 line
        // heights above the baseline.
        val s = 0.6f + 0.4f * a
        val charW = textPaint.measureText(ch.toString())
        canvas.save()
        canvas.scale(s, s, cx + charW / 2, baseline - lineH * 0.35f)
        canvas.drawText(ch.toString(), cx, baseline, textPaint)
        canvas.restore()
    }

    /** Horizontal padding baked into the view's width measurement. Default 0. */
    protected open val horizontalPadding: Float get() = 0f

    /** Draw a background behind the digits (left/right are the text's horizontal extent plus [horizontalPadding]). */
    protected open fun drawBackground(canvas: Canvas, left: Float, right: Float) {}
}
