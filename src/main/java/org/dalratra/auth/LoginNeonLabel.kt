package org.dalratra.auth

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

import org.dalratra.util.AndroidUtilities

/**
 * One centred line of neon text: white letters with a pink glow. The view is the line plus
 * [PAD] above and below, room for the glow. While [pulse] is on, the glow breathes.
 */
class LoginNeonLabel(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    private var text = ""
    private var glow = 1f
    private var breathing: ValueAnimator? = null

    var pulse = false
        set(value) {
            if (field == value) return
            field = value
            breathing?.cancel()
            breathing = null
            glow = 1f
            if (value) breathing = ValueAnimator.ofFloat(0.45f, 1f).apply {
                duration = 700
                repeatMode = ValueAnimator.REVERSE
                repeatCount = ValueAnimator.INFINITE
                addUpdateListener { glow = it.animatedValue as Float; invalidate() }
                start()
            }
            invalidate()
        }

    fun apply(value: String, sizeSp: Float, bold: Boolean) {
        text = value
        paint.textSize = AndroidUtilities.sp(sizeSp)
        paint.typeface = loginFont(bold)
        requestLayout()
        invalidate()
    }

    /** Height of one text line in pixels, without the padding. */
    fun lineHeight(): Int = paint.fontMetricsInt.let { it.descent - it.ascent }

    override fun onDraw(canvas: Canvas) {
        val metrics = paint.fontMetrics
        val baseline = PAD - metrics.ascent
        paint.setShadowLayer(AndroidUtilities.dpf(10f) * glow, 0f, 0f, 0xFFFF3B8A.toInt())
        canvas.drawText(text, (width - paint.measureText(text)) / 2f, baseline, paint)
    }

    override fun onDetachedFromWindow() {
        pulse = false
        super.onDetachedFromWindow()
    }

    companion object {
        val PAD: Int get() = AndroidUtilities.dp(12f)
    }
}
