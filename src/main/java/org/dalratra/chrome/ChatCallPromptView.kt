/*
 * Builds a dimmed, full-screen overlay with a centred card that holds a title and two buttons. On
 * the first show it attaches itself to the activity's content view and then fades in. Confirming
 * closes the overlay before it runs the confirm callback, while cancelling or tapping the backdrop
 * only closes it. Closing fades the view out and sets it to GONE, but leaves it attached, so later
 * calls to show reuse the same view.
 */
package org.dalratra.chrome

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.dalratra.theme.ChatPalette
import org.dalratra.util.AndroidUtilities

/**
 * Full-screen "call?" confirmation shown when a chat opens with a call request. It adds itself
 * over the activity content on [show]; a tap outside or "Отмена" closes it.
 */
class ChatCallPromptView(context: Context) : FrameLayout(context) {
    /**
     * Stays null until setOnConfirm is called, and in that case confirming only closes the prompt.
     */
    private var onConfirm: (() -> Unit)? = null
    private val title = TextView(context).apply {
        setTextColor(ChatPalette.contextPrimary)
        textSize = 17f
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
    }
    private val card = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        val pad = AndroidUtilities.dp(20f)
        setPadding(pad, pad, pad, pad / 2)
        background = GradientDrawable().apply {
            cornerRadius = AndroidUtilities.dpf(22f)
            setColor(Color.argb(0xF5, 0xF9, 0xF9, 0xF9))
        }
        // A clickable card consumes its own taps, so a tap inside the card never reaches the
        // backdrop listener that closes the prompt.
        isClickable = true
    }

    init {
        setBackgroundColor(ChatPalette.contextDim)
        card.addView(title)
        // close() runs first, so the fade-out starts even if the confirm callback opens another
        // screen.
        card.addView(button("Позвонить", ChatPalette.send) { close(); onConfirm?.invoke() })
        card.addView(button("Отмена", ChatPalette.secondaryLabel) { close() })
        addView(card, LayoutParams(AndroidUtilities.dp(280f), LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Any tap that reaches the backdrop, meaning outside the card, dismisses the prompt.
        setOnClickListener { close() }
        visibility = GONE
    }

    fun setOnConfirm(action: () -> Unit) {
        onConfirm = action
    }

    /** Asks whether to call [name]. */
    fun show(name: String) {
        title.text = "Позвонить $name?"
        // The view attaches itself only once. If the context is not an Activity, nothing is added
        // and the view stays detached.
        if (parent == null) {
            (context as? Activity)?.findViewById<ViewGroup>(android.R.id.content)
                ?.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        visibility = VISIBLE
        // Alpha is reset to 0 so that every show fades in from fully transparent.
        alpha = 0f
        animate().alpha(1f).setDuration(180L).start()
    }

    private fun close() {
        // GONE is set only at the end of the fade, so the view stays visible, and can still take
        // taps, for those 150 ms.
        animate().alpha(0f).setDuration(150L).withEndAction { visibility = GONE }.start()
    }

    private fun button(text: String, color: Int, action: () -> Unit) = TextView(context).apply {
        this.text = text
        setTextColor(color)
        textSize = 17f
        gravity = Gravity.CENTER
        minHeight = AndroidUtilities.dp(46f)
        setOnClickListener { action() }
    }
}
