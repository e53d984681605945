/*
 * Draws a rounded gradient bar with a circular thumb and turns horizontal touches into a fraction
 * from 0 to 1. The fraction is stored, redrawn and passed to onHue. setValue moves the thumb
 * without calling onHue, and onDraw uses the same fraction for both the thumb's position and its
 * fill colour.
 */
package org.dalratra.inbox

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View
import org.dalratra.theme.AppearanceStore
import org.dalratra.util.AndroidUtilities

/** Rainbow hue-picker slider — drags a thumb across the spectrum and reports the chosen hue (0..1). */
class HueSlider(context: Context, private val onHue: (Float) -> Unit) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var value = 0.52f
    fun setValue(next: Float) { value = next.coerceIn(0f, 1f); invalidate() }
    override fun onDraw(canvas: Canvas) {
        val h = AndroidUtilities.dpf(10f)
        val top = (height - h) / 2f
        val bar = RectF(0f, top, width.toFloat(), top + h)
        val colors = IntArray(10)
        colors[0] = Color.WHITE
        // Slots 1..8 step the hue by 360/7, so both 0 and 360 give red, between white and black;
        // null positions spread the ten colours evenly.
        for (i in 1..8) colors[i] = Color.HSVToColor(floatArrayOf((i - 1) / 7f * 360f, 0.78f, 0.96f))
        colors[9] = Color.BLACK
        paint.style = Paint.Style.FILL
        paint.shader = LinearGradient(0f, 0f, width.toFloat(), 0f, colors, null, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(bar, h / 2f, h / 2f, paint)
        paint.shader = null
        // thumb — the chosen colour with a white ring, centred so it never sticks off the bar
        val r = AndroidUtilities.dpf(28f) / 2f
        // Keeps the thumb centre within [r, width - r]; for example, with width 300 and r 42 px, a
        // value of 0.5 gives 42 + 216 * 0.5 = 150.
        val cx = r + (width - 2 * r) * value
        val cy = height / 2f
        paint.color = AppearanceStore.colorFor(value)
        canvas.drawCircle(cx, cy, r, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = AndroidUtilities.dpf(2f)
        paint.color = Color.WHITE
        canvas.drawCircle(cx, cy, r - paint.strokeWidth, paint)
    }
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN ||
            event.action == MotionEvent.ACTION_MOVE ||
            event.action == MotionEvent.ACTION_UP) {
            // Dividing by at least 1 avoids a zero divisor before layout, and handling ACTION_UP
            // means a tap without movement still reports.
            value = (event.x / width.coerceAtLeast(1)).coerceIn(0f, 1f)
            invalidate()
            onHue(value)
            return true
        }
        return super.onTouchEvent(event)
    }
}
