package org.dalratra.inbox

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.dalratra.util.AndroidUtilities

/** The "+" menu: a card under the plus button over a dimmed screen; a tap outside closes it. */
class InboxComposeMenu(context: Context) : FrameLayout(context) {
    enum class Action(val title: String) {
        MESSAGE("Новое сообщение"),
        POST("Новый пост"),
        CHANNEL("Новый канал"),
        CLOUD("Облачный чат"),
    }

    private var onAction: (Action) -> Unit = {}
    private val anchor = Rect()
    private val dim = View(context).apply {
        setBackgroundColor(0x38000000)
        setOnClickListener { dismiss() }
    }
    private val card = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply { cornerRadius = AndroidUtilities.dpf(14f); setColor(0xF5FFFFFF.toInt()) }
        elevation = AndroidUtilities.dpf(8f)
        Action.values().forEach { action ->
            addView(TextView(context).apply {
                text = action.title
                setTextColor(Color.BLACK)
                textSize = 17f
                val pad = AndroidUtilities.dp(16f)
                setPadding(pad, AndroidUtilities.dp(12f), pad, AndroidUtilities.dp(12f))
                setOnClickListener {
                    dismiss()
                    onAction(action)
                }
            })
        }
    }

    init {
        addView(dim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(card, LayoutParams(AndroidUtilities.dp(250f), LayoutParams.WRAP_CONTENT))
    }

    fun setOnAction(action: (Action) -> Unit) { onAction = action }

    fun present(rect: Rect) {
        anchor.set(rect)
        visibility = VISIBLE
        requestLayout()
    }

    fun dismiss() { visibility = GONE }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        dim.layout(0, 0, r - l, b - t)
        val margin = AndroidUtilities.dp(8f)
        val left = (anchor.right - card.measuredWidth).coerceIn(margin, maxOf(margin, r - l - card.measuredWidth - margin))
        val top = anchor.bottom + AndroidUtilities.dp(4f)
        card.layout(left, top, left + card.measuredWidth, top + card.measuredHeight)
    }
}
