/*
 * A horizontal segmented picker that lays out one equal-width label per title on a rounded track
 * and reports taps through onPick. It never changes its own highlight; the caller must call apply
 * to mark a position and set the colors.
 */
package org.dalratra.inbox

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import org.dalratra.util.AndroidUtilities.dp
import org.dalratra.util.AndroidUtilities.dpf

class ThemeSegment(context: Context, titles: Array<String>,
                           private val onPick: (Int) -> Unit) : LinearLayout(context) {

    private val labels = ArrayList<TextView>()
    private val track = GradientDrawable().apply { cornerRadius = dpf(9f) }
    /**
     * The selected position, set only by apply.
     */
    private var index = 0

    init {
        orientation = HORIZONTAL
        background = track
        val inset = dp(2f)
        setPadding(inset, inset, inset, inset)
        titles.forEachIndexed { position, title ->
            val label = TextView(context).apply {
                text = title
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                // Reports the tapped position and nothing else, so the highlight stays where it
                // was until apply is called with a new index.
                setOnClickListener { onPick(position) }
            }
            labels += label
            // Zero width with weight 1 gives every label an equal share of the row.
            addView(label, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
    }

    fun apply(next: Int, ink: Int, dark: Boolean) {
        index = next
        track.setColor(if (dark) 0x33FFFFFF else 0x14767680)
        labels.forEachIndexed { position, label ->
            label.setTextColor(ink)
            // Only the label at index gets a rounded plate; every other label's background is set
            // to null, which clears an earlier highlight.
            label.background = if (position == index) {
                GradientDrawable().apply {
                    cornerRadius = dpf(7f)
                    setColor(if (dark) 0xFF3A3A3C.toInt() else 0xFFFFFFFF.toInt())
                }
            } else null
        }
    }
}
