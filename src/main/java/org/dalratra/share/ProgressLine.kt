/*
 * Draws a thin rounded progress bar: a translucent full-width track with a fill on top whose
 * length follows fraction; setting failed swaps the fill colour, and both setters invalidate so
 * the next draw shows the change.
 */
package org.dalratra.share

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

// Тонкая линия прогресса; при ошибке становится красной.
internal class ProgressLine(context: Context) : View(context) {
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x33FFFFFF.toInt() }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    var fraction: Float = 0f
        set(value) { field = value; invalidate() }
    var failed: Boolean = false
        set(value) { field = value; fill.color = if (value) 0xFFFF453A.toInt() else 0xFFFFFFFF.toInt(); invalidate() }

    override fun onDraw(canvas: Canvas) {
        val r = height / 2f
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), r, r, track)
        // fraction is used unclamped, so callers keep it in 0..1; 0.5 on a 200 px view fills to x
        // = 100.
        canvas.drawRoundRect(0f, 0f, width * fraction, height.toFloat(), r, r, fill)
    }
}
