package org.dalratra.auth

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View

/** Soft coloured orbs behind the logo: three radial blobs in pink, violet and blue. */
class LoginOrbsView(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /** Centre x, centre y and radius as fractions of the width, and the colour. */
    private val orbs = listOf(
        floatArrayOf(0.34f, 0.38f, 0.30f) to 0x66FF3B8A,
        floatArrayOf(0.66f, 0.42f, 0.28f) to 0x668A5CFF,
        floatArrayOf(0.50f, 0.68f, 0.26f) to 0x663B7BFF,
    )

    override fun onDraw(canvas: Canvas) {
        val size = width.toFloat()
        if (size <= 0f) return
        for ((spot, color) in orbs) {
            val x = spot[0] * size
            val y = spot[1] * height
            val r = spot[2] * size
            paint.shader = RadialGradient(x, y, r, color, color and 0x00FFFFFF, Shader.TileMode.CLAMP)
            canvas.drawCircle(x, y, r, paint)
        }
        paint.shader = null
    }
}
