/*
 * Paints the whole picture in onDraw from the view's current size, so it scales to any bounds and
 * needs no measuring code. One Paint and one Path are reused across frames.
 */
package org.dalratra.inbox

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

/**
 * A stylised phone: gradient body, white pill near the top and a light triangle at the
 * bottom-right corner.
 */
class DeviceHero(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Example: a 200×300 view gives a body from 48 to 152 horizontally and 24 to 276
        // vertically, with a corner radius of 24.
        val body = RectF(w * 0.24f, h * 0.08f, w * 0.76f, h * 0.92f)
        val corner = w * 0.12f
        paint.shader = LinearGradient(
            body.left, body.top, body.right, body.bottom,
            intArrayOf(0xFFE4C6FF.toInt(), 0xFF8A78FF.toInt(), 0xFF4E86FF.toInt()),
            floatArrayOf(0f, 0.42f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRoundRect(body, corner, corner, paint)
        // The gradient shader must be cleared, or the pill and triangle would be painted with it
        // instead of the solid colour.
        paint.shader = null
        paint.color = 0xFFFFFFFF.toInt()
        canvas.drawRoundRect(
            RectF(body.centerX() - w * 0.07f, body.top + h * 0.055f,
                body.centerX() + w * 0.07f, body.top + h * 0.11f),
            h * 0.02f, h * 0.02f, paint,
        )
        // The triangle's points are offsets from the body's bottom-right corner, in multiples of
        // the corner radius, so it scales with the view.
        path.reset()
        path.moveTo(body.right - corner * 0.2f, body.bottom - corner * 1.15f)
        path.lineTo(body.right - corner * 0.15f, body.bottom - corner * 0.15f)
        path.lineTo(body.right - corner * 1.2f, body.bottom - corner * 0.1f)
        path.close()
        paint.color = 0xF2FFFFFF.toInt()
        canvas.drawPath(path, paint)
    }
}
