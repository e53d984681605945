package org.dalratra.auth

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

import org.dalratra.util.AndroidUtilities

/** Round translucent back button with a left chevron. */
class LoginBackButton(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    init {
        contentDescription = "Назад"
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        paint.style = Paint.Style.FILL
        paint.color = 0x33FFFFFF
        canvas.drawCircle(cx, cy, minOf(cx, cy), paint)
        val arm = AndroidUtilities.dpf(7f)
        path.reset()
        path.moveTo(cx + arm * 0.45f, cy - arm)
        path.lineTo(cx - arm * 0.55f, cy)
        path.lineTo(cx + arm * 0.45f, cy + arm)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = AndroidUtilities.dpf(2.4f)
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        paint.color = 0xFFFFFFFF.toInt()
        canvas.drawPath(path, paint)
    }
}
