package org.dalratra.chrome

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import org.dalratra.theme.ChatPalette
import org.dalratra.theme.Icons
import org.dalratra.util.AndroidUtilities

/** The round jump-to-newest button over the list, with an unread badge. */
class ChatHistoryNavigationButtons(context: Context) : FrameLayout(context) {
    private var onDown: (() -> Unit)? = null
    private var shown = false
    private val arrow = ImageView(context).apply {
        setImageBitmap(Icons.chevronDown(ChatPalette.chromeIcon))
        scaleType = ImageView.ScaleType.CENTER
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(ChatPalette.lightweightGlass)
            setStroke(AndroidUtilities.dp(1f), ChatPalette.chromeStroke)
        }
        setOnClickListener { if (shown) onDown?.invoke() }
    }
    private val badge = TextView(context).apply {
        setTextColor(Color.WHITE)
        textSize = 12f
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        minWidth = AndroidUtilities.dp(20f)
        val pad = AndroidUtilities.dp(5f)
        setPadding(pad, 0, pad, 0)
        background = GradientDrawable().apply {
            cornerRadius = AndroidUtilities.dpf(10f)
            setColor(ChatPalette.send)
        }
        visibility = GONE
    }

    init {
        clipChildren = false
        addView(arrow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(badge, LayoutParams(LayoutParams.WRAP_CONTENT, AndroidUtilities.dp(20f), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            topMargin = -AndroidUtilities.dp(8f)
        })
        alpha = 0f
        applyInteractionState()
    }

    fun setDownPressed(action: () -> Unit) {
        onDown = action
    }

    fun setVisible(visible: Boolean) {
        if (shown == visible) return
        shown = visible
        animate().alpha(if (visible) 1f else 0f).scaleX(if (visible) 1f else 0.8f).scaleY(if (visible) 1f else 0.8f)
            .setDuration(180L).start()
        applyInteractionState()
    }

    /** 0 hides the badge; above 99 shows "99+". */
    fun setUnreadCount(count: Int) {
        badge.visibility = if (count > 0) VISIBLE else GONE
        badge.text = if (count > 99) "99+" else count.toString()
    }

    /** Takes touches only while shown. */
    fun applyInteractionState() {
        arrow.isClickable = shown
        arrow.isEnabled = shown
    }

    /** Back while the button shows means "to the newest": true when it handled the press. */
    fun handleBack(): Boolean = shown
}
