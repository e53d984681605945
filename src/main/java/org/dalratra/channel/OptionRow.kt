/*
 * Draws one poll-result row in a single View: a rounded background, an optional accent bar
 * covering fraction of the width, a bold label on the left and an optional percent on the right.
 * Callers set the public fields and onDraw reads them, so changes show only once the view is
 * invalidated.
 */
package org.dalratra.channel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import org.dalratra.util.AndroidUtilities

/** One results row: an accent bar fills [fraction] of the width behind the option label. */
internal class OptionRow(context: Context) : View(context) {
    var label = ""
    var percent = ""
    var fill = color("#242428")
    var accent = color("#F58529")
    var textColor = -1
    var fraction = 0f
    var showBar = false
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD }
    private val rect = RectF()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // Width is the parent's size, or 208dp when unspecified or zero; height is always 40dp.
        setMeasuredDimension(
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || w == 0) AndroidUtilities.dp(208f) else w,
            AndroidUtilities.dp(40f)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val r = AndroidUtilities.dpf(10f)
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        fillPaint.color = fill
        canvas.drawRoundRect(rect, r, r, fillPaint)
        if (showBar && fraction > 0f) {
            barPaint.color = accent
            // Fraction is clamped, e.g. 0.5 on a 200 px row gives 100 px, and 1.3 fills the whole
            // row.
            rect.set(0f, 0f, width * fraction.coerceIn(0f, 1f), height.toFloat())
            canvas.drawRoundRect(rect, r, r, barPaint)
        }
        textPaint.color = textColor
        textPaint.textSize = AndroidUtilities.dpf(15f)
        val pctW = if (percent.isEmpty()) 0f else textPaint.measureText(percent)
        // Label room is width minus 12dp padding each side, minus the percent width plus an 8dp
        // gap; e.g. a 208dp row with a 40dp percent leaves 136dp.
        val labelW = (width - AndroidUtilities.dpf(24f) - if (pctW > 0) pctW + AndroidUtilities.dpf(8f) else 0f)
        // A 20dp floor keeps a narrow row from passing a non-positive width to ellipsize.
        val ell = TextUtils.ellipsize(label, textPaint, labelW.coerceAtLeast(AndroidUtilities.dpf(20f)), TextUtils.TruncateAt.END)
        // Centers text vertically by placing the midpoint of ascent and descent on the row's
        // middle.
        val baseline = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(ell, 0, ell.length, AndroidUtilities.dpf(12f), baseline, textPaint)
        if (percent.isNotEmpty()) canvas.drawText(percent, width - AndroidUtilities.dpf(12f) - pctW, baseline, textPaint)
    }
}
