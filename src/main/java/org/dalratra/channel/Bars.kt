/*
 * Draws a row of equal rounded segments that fill like a progress track: bars before index are
 * full, the one at index is filled by fraction, and later ones show only the track. Setting count,
 * index or fraction does not redraw, so callers must invalidate the view.
 */
package org.dalratra.channel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import org.dalratra.util.AndroidUtilities

class Bars(context: Context) : View(context) {
    var count = 1
    var index = 0
    var fraction = 0f
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x59FFFFFF }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    override fun onDraw(canvas: Canvas) {
        // A count of zero or less still draws one bar.
        val bars = count.coerceAtLeast(1)
        // Each bar gets an equal share of the width left after count-1 gaps; with 300px width, 3
        // bars and a 12px gap, each is (300-24)/3 = 92px, clamped to zero when gaps take the whole
        // width.
        val gap = AndroidUtilities.dpf(4f); val width = ((this.width - gap * (bars - 1)) / bars).coerceAtLeast(0f)
        val radius = height / 2f
        for (i in 0 until bars) {
            val left = i * (width + gap)
            canvas.drawRoundRect(left, 0f, left + width, height.toFloat(), radius, radius, track)
            val progress = when { i < index -> width; i == index -> width * fraction.coerceIn(0f, 1f); else -> 0f }
            if (progress > 0f) canvas.drawRoundRect(left, 0f, left + progress, height.toFloat(), radius, radius, fill)
        }
    }
}
