package org.dalratra.layout

import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import kotlin.math.ceil

/**
 * Text measurement with [StaticLayout]; a right cutout is applied through
 * [StaticLayout.Builder.setIndents].
 */
object TextMeasure {

    /** Number of indent slots passed to [StaticLayout.Builder.setIndents]; only the last one carries the cutout. */
    private const val MAX_INDENT_LINES = 48

    fun measure(
        text: CharSequence,
        paint: TextPaint,
        width: Int,
        /** Horizontal space reserved on the right, applied from the last indent slot onward. */
        cutoutRight: Float = 0f,
    ): MeasuredText {
        if (text.isEmpty() || width <= 0) {
            return MeasuredText(null, 0f, 0f, 0, 0f)
        }

        // Adds 12% of the font spacing between lines.
        val extra = paint.fontSpacing * 0.12f
        // Cutouts of 1 px or less are dropped; larger ones are truncated to whole pixels.
        val cutout = cutoutRight
            .takeIf { it > 1f }
            ?.toInt()

        val builder = StaticLayout.Builder.obtain(text, 0, text.length, paint, maxOf(1, width))
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false)
            .setLineSpacing(extra, 1f)
            .setMaxLines(Int.MAX_VALUE)
            .setEllipsize(null)

        if (cutout != null) {
            val indents = IntArray(MAX_INDENT_LINES) { 0 }
            indents[indents.lastIndex] = cutout
            builder.setIndents(null, indents)
        }

        val layout = builder.build()

        // The reported width is the widest line, which may be less than the layout width.
        var maxLineWidth = 0f
        for (i in 0 until layout.lineCount) {
            maxLineWidth = maxOf(maxLineWidth, layout.getLineWidth(i))
        }

        val lastIdx = layout.lineCount - 1
        val trailing = if (layout.lineCount == 0) 0f else layout.getLineWidth(lastIdx)

        return MeasuredText(
            layout = layout,
            width = maxLineWidth,
            height = layout.height.toFloat(),
            lineCount = layout.lineCount,
            trailingLineWidth = trailing,
        )
    }

    /**
     * Single-line label size: width from the full text width, height at least the time row height.
     */
    fun measureSingle(text: CharSequence, paint: TextPaint): Pair<Float, Float> {
        val w = ceil(paint.measureText(text, 0, text.length).toDouble()).toFloat()
        // Never shorter than the time row height.
        val h = ceil(paint.fontSpacing.toDouble()).toFloat().coerceAtLeast(ChatBubbleMetrics.timeH)
        return w to h
    }
}
