/*
 * Draws a heart that fills the view's bounds, switching between a white 2 dp outline and a solid
 * fill whenever filled changes, with a soft dark shadow under either.
 */
package org.dalratra.channel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import org.dalratra.util.AndroidUtilities

/** Heart-shaped toggle drawn from bezier curves, outlined or filled. */
class HeartButton(context: Context) : View(context) {
    var filled = false
        set(value) {
            field = value
            invalidate()
        }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The 4 dp shadow blur surrounds both the outline and the fill.
        setShadowLayer(AndroidUtilities.dpf(4f), 0f, 0f, 0x66000000)
    }
    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // The path starts at the bottom tip at 82% of height, curves up the left lobe to the top
        // at 12%, dips to the center notch at 24%, and mirrors down the right lobe back to the
        // tip.
        path.rewind()
        val cx = w * 0.5f
        path.moveTo(cx, h * 0.82f)
        path.cubicTo(cx, h * 0.82f, w * 0.12f, h * 0.58f, w * 0.12f, h * 0.36f)
        path.cubicTo(w * 0.12f, h * 0.2f, w * 0.24f, h * 0.12f, w * 0.36f, h * 0.12f)
        path.cubicTo(w * 0.44f, h * 0.12f, w * 0.48f, h * 0.18f, cx, h * 0.24f)
        path.cubicTo(w * 0.52f, h * 0.18f, w * 0.56f, h * 0.12f, w * 0.64f, h * 0.12f)
        path.cubicTo(w * 0.76f, h * 0.12f, w * 0.88f, h * 0.2f, w * 0.88f, h * 0.36f)
        path.cubicTo(w * 0.88f, h * 0.58f, cx, h * 0.82f, cx, h * 0.82f)
        path.close()
        paint.style = if (filled) Paint.Style.FILL else Paint.Style.STROKE
        paint.strokeWidth = AndroidUtilities.dpf(2f)
        paint.color = if (filled) 0xFFFF2D55.toInt() else 0xFFFFFFFF.toInt()
        canvas.drawPath(path, paint)
    }
}
