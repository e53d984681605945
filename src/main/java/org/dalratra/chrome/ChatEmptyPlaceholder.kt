package org.dalratra.chrome

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.dalratra.theme.ChatPalette
import org.dalratra.theme.Icons
import org.dalratra.util.AndroidUtilities

/**
 * The empty-chat placeholder in the conversation space: an icon and a hint, and for a cloud chat
 * its link, which copies on tap.
 */
class ChatEmptyPlaceholder(context: Context) : LinearLayout(context) {
    private var onCopyLink: ((String) -> Unit)? = null
    private var link: String? = null
    private val icon = ImageView(context).apply { setImageBitmap(Icons.tray(ChatPalette.emptyIcon)) }
    private val title = TextView(context).apply {
        text = "Сообщений пока нет"
        textSize = 17f
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        setTextColor(ChatPalette.emptyTitle)
    }
    private val subtitle = TextView(context).apply {
        text = "Напишите что-нибудь или отправьте стикер"
        textSize = 14f
        gravity = Gravity.CENTER
        setTextColor(ChatPalette.emptySubtitle)
    }
    private val caption = TextView(context).apply {
        textSize = 14f
        gravity = Gravity.CENTER
        setTextColor(ChatPalette.send)
        visibility = GONE
        setOnClickListener { link?.let { onCopyLink?.invoke(it) } }
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(icon)
        addView(title, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = AndroidUtilities.dp(12f) })
        addView(subtitle, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = AndroidUtilities.dp(4f) })
        addView(caption, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = AndroidUtilities.dp(12f) })
    }

    fun setOnCopyLink(action: (String) -> Unit) {
        onCopyLink = action
    }

    /**
     * Lays the content out in a [height] x [width] space less the side insets; it shows only when
     * [resting] (history settled with no messages). A non-null [caption] is the cloud chat link.
     */
    fun apply(height: Int, width: Int, insetLeft: Int, insetRight: Int, resting: Boolean, caption: String?) {
        link = caption
        this.caption.text = caption.orEmpty()
        this.caption.visibility = if (caption.isNullOrEmpty()) GONE else VISIBLE
        setPadding(insetLeft, 0, insetRight, 0)
        alpha = if (resting) 1f else 0f
        measure(
            MeasureSpec.makeMeasureSpec(width.coerceAtLeast(0), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height.coerceAtLeast(0), MeasureSpec.EXACTLY),
        )
        layout(left, top, left + width.coerceAtLeast(0), top + height.coerceAtLeast(0))
    }
}
