/*
 * Plays a short fan of fading hearts from a point. play seeds seven particles and stamps the start
 * time. onDraw places them by elapsed time over 700 ms and invalidates itself each frame until
 * progress reaches 1, then clears them so later draws do nothing.
 */
package org.dalratra.channel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.os.SystemClock
import android.view.View
import org.dalratra.util.AndroidUtilities

class Burst(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFF2D55.toInt() }
    private val path = Path(); private val spots = ArrayList<Spot>(); private var started = 0L
    private class Spot(val x: Float, val y: Float, val dx: Float, val dy: Float)
    /**
     * Without this, onDraw would not run for this view.
     */
    init { setWillNotDraw(false) }
    fun play(x: Float, y: Float) {
        spots.clear(); val t = SystemClock.uptimeMillis()
        repeat(7) { i ->
            val angle = -Math.PI / 2 + (i - 3) * 0.38
            // Horizontal reach is scaled by 90dp and vertical by 120dp, so the fan is taller than
            // wide.
            spots.add(Spot(x, y, kotlin.math.cos(angle).toFloat() * AndroidUtilities.dpf(90f), kotlin.math.sin(angle).toFloat() * AndroidUtilities.dpf(120f)))
        }
        started = t; invalidate()
    }
    override fun onDraw(canvas: Canvas) {
        if (spots.isEmpty()) return
        val progress = ((SystemClock.uptimeMillis() - started) / 700f).coerceIn(0f, 1f)
        for (spot in spots) {
            // An extra 20dp upward drift is added on top of each particle's own travel.
            val x = spot.x + spot.dx * progress; val y = spot.y + spot.dy * progress - AndroidUtilities.dpf(20f) * progress
            // Alpha falls linearly from 255 to 0, and the heart size shrinks to 60% of 10dp by the
            // end.
            paint.alpha = (255f * (1f - progress)).toInt(); heart(canvas, x, y, AndroidUtilities.dpf(10f) * (1f - progress * 0.4f))
        }
        if (progress < 1f) invalidate() else spots.clear()
    }
    private fun heart(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        // One shared path is rewound and rebuilt for each heart instead of allocating a new one.
        path.rewind(); path.moveTo(cx, cy + r * 0.7f)
        path.cubicTo(cx, cy + r * 0.7f, cx - r, cy, cx - r, cy - r * 0.35f)
        path.cubicTo(cx - r, cy - r, cx, cy - r * 0.7f, cx, cy - r * 0.15f)
        path.cubicTo(cx, cy - r * 0.7f, cx + r, cy - r, cx + r, cy - r * 0.35f)
        path.cubicTo(cx + r, cy, cx, cy + r * 0.7f, cx, cy + r * 0.7f)
        canvas.drawPath(path, paint)
    }
}
