/*
 * Builds a floating bar for selection mode: a glass plate with a cancel icon on the left, a title
 * in the middle and delete and forward icons on the right. setCount rewrites the title and enables
 * the two action icons only when the count is positive. Taps leave through three nullable
 * callbacks. onLayout places every child by hand from the two edges inward, with the title taking
 * whatever width is left.
 */
package org.dalratra.chrome

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import org.dalratra.R
import org.dalratra.theme.ChatPalette
import org.dalratra.theme.GlassShape
import org.dalratra.theme.composerGlass
import org.dalratra.util.AndroidUtilities.dp

internal class ChatSelectionBar(context: Context) : FrameLayout(context) {
    private val plate = composerGlass(context, GlassShape.PLATE).apply { tintColor = ChatPalette.lightweightGlass }
    /**
     * The click lambdas read the callbacks at tap time, so assigning onCancel, onDelete or
     * onForward after construction still takes effect.
     */
    private val cancel = icon(R.drawable.ic_close, ChatPalette.navigationTitle) { onCancel?.invoke() }
    private val title = TextView(context).apply {
        setTextColor(ChatPalette.navigationTitle)
        textSize = 16f
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        gravity = Gravity.CENTER_VERTICAL
        text = "Выбрано: 0"
    }
    private val delete = icon(R.drawable.ic_delete, ChatPalette.contextDestructive) { onDelete?.invoke() }
    private val forward = icon(R.drawable.ic_forward, ChatPalette.send) { onForward?.invoke() }

    var bottomInset = 0

    var onCancel: (() -> Unit)? = null
    var onDelete: (() -> Unit)? = null
    var onForward: (() -> Unit)? = null

    init {
        setBackgroundColor(Color.TRANSPARENT)
        addView(plate)
        addView(cancel)
        addView(title)
        addView(delete)
        addView(forward)
        // Running the count path once at start leaves delete and forward disabled and dimmed until
        // a positive count arrives.
        setCount(0)
    }

    /**
     * A zero or negative count disables both actions and fades them to 0.45 alpha, and a disabled
     * ImageView does not fire its click listener.
     */
    fun setCount(count: Int) {
        title.text = "Выбрано: $count"
        val enabled = count > 0
        delete.isEnabled = enabled
        forward.isEnabled = enabled
        delete.alpha = if (enabled) 1f else 0.45f
        forward.alpha = if (enabled) 1f else 0.45f
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val side = dp(8f)
        val height = dp(44f)
        // This local top hides the parameter of the same name, so the plate always sits 6dp below
        // the bar's own top, whatever the bar's position in its parent.
        val top = dp(6f)
        val start = side + paddingLeft
        val end = right - left - paddingRight - side
        // coerceAtLeast keeps the plate at least 1px wide when the bar is narrower than its
        // padding plus the side margins.
        plate.layout(start, top, end.coerceAtLeast(start + 1), top + height)
        val icon = dp(36f)
        val pad = dp(8f)
        val y = top + (height - icon) / 2
        cancel.layout(start + pad, y, start + pad + icon, y + icon)
        forward.layout(end - pad - icon, y, end - pad, y + icon)
        // Delete is anchored to forward's left edge with a 4dp gap, so forward must be laid out
        // first.
        delete.layout(forward.left - dp(4f) - icon, y, forward.left - dp(4f), y + icon)
        val titleStart = cancel.right + dp(8f)
        val titleEnd = delete.left - dp(8f)
        // The title is measured with an exact width and the 44dp plate height, so CENTER_VERTICAL
        // centres the text within the plate. Width is forced to at least 1px when cancel and
        // delete leave no room.
        title.measure(
            MeasureSpec.makeMeasureSpec((titleEnd - titleStart).coerceAtLeast(1), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        )
        title.layout(titleStart, top, titleEnd, top + height)
    }

    private fun icon(res: Int, color: Int, action: () -> Unit) =
        ImageView(context).apply {
            setImageResource(res)
            // SRC_IN paints the given colour over the icon's opaque pixels and keeps its shape.
            setColorFilter(color, PorterDuff.Mode.SRC_IN)
            scaleType = ImageView.ScaleType.CENTER
            setOnClickListener { action() }
        }
}
