package org.dalratra.media

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import org.dalratra.layout.ChatVideoNoteMetrics

/**
 * Circular note progress arc. The track is a low-alpha white ring and the value is a
 * rounded, continuous white stroke starting at twelve o'clock.
 */
fun Canvas.drawRoundVideoProgress(
    paint: Paint,
    rect: RectF,
    progress: Float,
    alpha: Float = 1f,
) {
    // This mutates the caller's paint and leaves it with a stroke style, width, round cap and
    // white color.
    val progressLineWidth = ChatVideoNoteMetrics.progressLineWidth
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = progressLineWidth
    paint.strokeCap = Paint.Cap.BUTT
    paint.color = Color.argb((255 * 0.28f * alpha).toInt(), 255, 255, 255)
    drawArc(rect, 0f, 360f, false, paint)

    paint.strokeCap = Paint.Cap.ROUND
    paint.color = Color.argb((255 * alpha).toInt(), 255, 255, 255)
    // A sweep of at least one degree keeps a round dot visible at zero progress.
    drawArc(rect, -90f, (360f * progress.coerceIn(0f, 1f)).coerceAtLeast(1f), false, paint)
}
