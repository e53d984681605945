/*
 * Draws a round-capped black stroke glyph, chosen by kind, over a translucent disc centred in the
 * view. The disc radius comes from the smaller side, so it fits inside a non-square view. Each
 * glyph is measured in dp from the view centre, so it keeps the same size at any screen density.
 */
package org.dalratra.inbox

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import org.dalratra.util.AndroidUtilities
import kotlin.math.min

/** Small vector chrome icons drawn on a translucent circle. */
internal class ChromeIcon(
    context: Context,
    private val kind: Kind,
) : View(context) {
    enum class Kind { SEARCH, PLUS, CLOSE }

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xB8ffffff.toInt() }
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xff000000.toInt()
        style = Paint.Style.STROKE
        strokeWidth = AndroidUtilities.dpf(1.7f)
        strokeCap = Paint.Cap.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        canvas.drawCircle(cx, cy, min(width, height) / 2f, fill)
        when (kind) {
            Kind.SEARCH -> {
                // The lens is centred 1dp up and to the left with a 6dp radius, so it spans -7dp
                // to +5dp. The handle runs from +3dp to +7dp. Together the glyph covers -7dp to
                // +7dp around the centre.
                canvas.drawCircle(cx - AndroidUtilities.dpf(1f), cy - AndroidUtilities.dpf(1f), AndroidUtilities.dpf(6f), ink)
                canvas.drawLine(cx + AndroidUtilities.dpf(3f), cy + AndroidUtilities.dpf(3f), cx + AndroidUtilities.dpf(7f), cy + AndroidUtilities.dpf(7f), ink)
            }
            Kind.PLUS -> {
                // Each arm reaches 7dp from the centre, so the plus is 14dp across.
                val r = AndroidUtilities.dpf(7f)
                canvas.drawLine(cx - r, cy, cx + r, cy, ink)
                canvas.drawLine(cx, cy - r, cx, cy + r, ink)
            }
            Kind.CLOSE -> {
                // Both diagonals end 6dp from the centre on each axis.
                val r = AndroidUtilities.dpf(6f)
                canvas.drawLine(cx - r, cy - r, cx + r, cy + r, ink)
                canvas.drawLine(cx + r, cy - r, cx - r, cy + r, ink)
            }
        }
    }
}
