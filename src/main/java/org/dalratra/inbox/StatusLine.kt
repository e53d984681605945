/*
 * Draws one status row: a small round dot followed by a one-line label, both recoloured together
 * by apply(). The bold flag is read only at construction, where it picks the label's size and
 * weight, so it cannot change later.
 */
package org.dalratra.inbox

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.dalratra.util.AndroidUtilities

/** One line of the connection popover: an optional coloured dot and a coloured text. */
class StatusLine(context: Context, bold: Boolean) : LinearLayout(context) {
    private val dot = View(context)
    private val label = TextView(context).apply {
        textSize = if (bold) 16f else 14f
        if (bold) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        maxLines = 1
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val size = AndroidUtilities.dp(8f)
        addView(dot, LayoutParams(size, size).apply { rightMargin = AndroidUtilities.dp(8f) })
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * A new oval drawable is built on each call, so the dot always matches the label colour. With
     * dot false the dot is GONE, which frees its 8dp width and margin and moves the label flush
     * left.
     */
    fun apply(text: String, color: Int, dot: Boolean) {
        label.text = text
        label.setTextColor(color)
        this.dot.visibility = if (dot) View.VISIBLE else View.GONE
        this.dot.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
    }
}
