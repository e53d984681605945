/*
 * Draws a row of small circles that mark the current page among several, with one of them
 * highlighted. set stores a checked count and page and asks for layout and redraw only when either
 * changes, while onMeasure and onDraw use the same dot and gap sizes.
 */
package org.dalratra.channel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import org.dalratra.theme.ChatPalette
import org.dalratra.util.AndroidUtilities

/** Page indicator dots for 2 up to [MAX] pages. */
internal class FeedPageDots(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var count = 0
    private var page = 0

    fun set(count: Int, page: Int) {
        // A count outside 2..MAX becomes 0, which hides the view; the page is clamped into range.
        val safe = if (count in 2..MAX) count else 0
        val safePage = page.coerceIn(0, (safe - 1).coerceAtLeast(0))
        if (safe == this.count && safePage == this.page) return
        this.count = safe
        this.page = safePage
        visibility = if (safe == 0) GONE else VISIBLE
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val dot = AndroidUtilities.dp(6f)
        val gap = AndroidUtilities.dp(4f)
        // For 3 dots, with a 12 px dot and an 8 px gap, the width is 36 + 16 = 52.
        val w = if (count == 0) 0 else count * dot + (count - 1) * gap
        setMeasuredDimension(w, dot)
    }

    override fun onDraw(canvas: Canvas) {
        val dot = AndroidUtilities.dp(6f).toFloat()
        val gap = AndroidUtilities.dp(4f).toFloat()
        val radius = dot / 2f
        for (index in 0 until count) {
            paint.color = if (index == page) ChatPalette.send else INACTIVE
            // Each circle's center sits one dot-plus-gap step to the right of the previous one.
            canvas.drawCircle(index * (dot + gap) + radius, radius, radius, paint)
        }
    }

    private companion object {
        // Counts outside 2..MAX hide the dots
        const val MAX = 10
        val INACTIVE = Color.argb(89, 60, 60, 67)
    }
}
