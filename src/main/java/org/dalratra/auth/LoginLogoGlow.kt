package org.dalratra.auth

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View

/** A white halo around the logo; [strength] from 0 to 1 sets how bright it is. */
class LoginLogoGlow(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var strength = 0f
        set(value) {
            field = value.coerceIn(0f, 1f)
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        val r = minOf(width, height) / 2f
        if (r <= 0f || strength <= 0f) return
        val alpha = (strength * 150).toInt()
        val cx = width / 2f
        val cy = height / 2f
        paint.shader = RadialGradient(cx, cy, r, (alpha shl 24) or 0xFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, r, paint)
    }
}
