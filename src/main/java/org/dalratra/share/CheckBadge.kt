/*
 * Draws a circular badge: a ring disc filling the view, a smaller filled disc inset by 3 dp, and a
 * white check stroke with rounded caps and joins whose points are placed as fractions of the
 * view's width and height.
 */
package org.dalratra.share

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

import org.dalratra.util.AndroidUtilities

// Круглый бейдж с кольцом и белой галочкой.
internal class CheckBadge(context: Context) : View(context) {
    private val disc = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF34C759.toInt() }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF2C2C2E.toInt() }
    private val tick = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = AndroidUtilities.dpf(3f)
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        // Half the width is both the radius and the centre coordinate on each axis, so the circles
        // fit only a square view.
        val r = width / 2f
        canvas.drawCircle(r, r, r, ring)
        // The ring paint stays visible as a 3 dp band between the two radii, which matches the
        // tick's stroke width.
        canvas.drawCircle(r, r, r - AndroidUtilities.dpf(3f), disc)
        val path = Path().apply {
            moveTo(width * 0.30f, height * 0.52f)
            lineTo(width * 0.44f, height * 0.66f)
            lineTo(width * 0.71f, height * 0.37f)
        }
        canvas.drawPath(path, tick)
    }
}
