package org.dalratra.chrome

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.dalratra.inbox.DialogText
import org.dalratra.model.ChatSeed
import org.dalratra.theme.ChatPalette
import org.dalratra.theme.Icons
import org.dalratra.util.AndroidUtilities

/**
 * The pinned-message strip under the top bar. It shows one pin at a time; a tap opens that pin
 * and moves the bar on to the next older one, the pin icon asks to unpin it. With several pins a
 * segmented line on the left tells which one shows.
 */
class ChatPinnedBar(context: Context) : FrameLayout(context) {
    /** One pinned message; [seed] is null while the message isn't loaded. */
    data class Item(val messageId: String, val seed: ChatSeed?)

    private var onOpen: ((Item) -> Unit)? = null
    private var onIcon: ((Item) -> Unit)? = null
    private var onVisibilityChanged: (() -> Unit)? = null

    private var items: List<Item> = emptyList()
    private var index = 0
    private var shown = false
    private val motion = MiniBarMotion(this)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val segment = RectF()

    private val title = TextView(context).apply {
        textSize = 13f
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(ChatPalette.send)
        maxLines = 1
    }
    private val snippet = TextView(context).apply {
        textSize = 14f
        setTextColor(ChatPalette.text)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    private val icon = ImageView(context).apply {
        setImageBitmap(Icons.pin(ChatPalette.chromeStatus, 18f))
        scaleType = ImageView.ScaleType.CENTER
        setOnClickListener { current()?.let { onIcon?.invoke(it) } }
    }

    init {
        setWillNotDraw(false)
        visibility = GONE
        background = GradientDrawable().apply {
            cornerRadius = AndroidUtilities.dpf(16f)
            setColor(ChatPalette.lightweightGlass)
            setStroke(AndroidUtilities.dp(1f), ChatPalette.chromeStroke)
        }
        val texts = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            addView(title)
            addView(snippet)
        }
        addView(texts, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            leftMargin = AndroidUtilities.dp(16f)
            rightMargin = AndroidUtilities.dp(44f)
        })
        addView(icon, LayoutParams(AndroidUtilities.dp(40f), LayoutParams.MATCH_PARENT, Gravity.END))
        setOnClickListener {
            val item = current() ?: return@setOnClickListener
            // Newest pin is last; each tap steps to the next older one, wrapping round.
            if (items.size > 1) {
                index = if (index == 0) items.lastIndex else index - 1
                render()
            }
            onOpen?.invoke(item)
        }
    }

    fun setOnOpen(action: (Item) -> Unit) { onOpen = action }
    fun setOnIcon(action: (Item) -> Unit) { onIcon = action }
    fun setOnVisibilityChanged(action: () -> Unit) { onVisibilityChanged = action }

    /** Shows [items] (oldest first); [focus] picks the message id to show, else the newest. */
    fun bind(items: List<Item>, focus: String?) {
        this.items = items
        val focused = focus?.let { id -> items.indexOfFirst { it.messageId == id } } ?: -1
        index = if (focused >= 0) focused else items.lastIndex
        render()
        val visible = items.isNotEmpty()
        if (visible == shown) return
        shown = visible
        if (visible) motion.show(ChatPinnedMetrics.barHeight) else motion.hide(ChatPinnedMetrics.barHeight)
        onVisibilityChanged?.invoke()
    }

    /** Places the bar at [top], full width less the side insets. */
    fun applyLayout(width: Int, top: Int, insetLeft: Int, insetRight: Int) {
        val side = ChatMusicMiniMetrics.horizontalInset
        layoutChild(this, insetLeft + side, top, width - insetLeft - insetRight - side * 2, ChatPinnedMetrics.barHeight)
    }

    /** Height the bar takes in the dock stack: its block while shown, else 0. */
    fun extraHeight(): Int = if (shown) ChatPinnedMetrics.blockHeight else 0

    private fun current(): Item? = items.getOrNull(index)

    private fun render() {
        val item = current() ?: return
        title.text = if (items.size > 1) "Закреплённое сообщение #${index + 1}" else "Закреплённое сообщение"
        snippet.text = item.seed?.let { DialogText.line(it) } ?: "Загрузка…"
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val count = items.size
        if (count == 0) return
        // One segment per pin (at most 4 drawn), the shown one in the accent colour.
        val slots = count.coerceAtMost(4)
        val x = AndroidUtilities.dpf(8f)
        val w = AndroidUtilities.dpf(2.5f)
        val top = AndroidUtilities.dpf(8f)
        val total = height - top * 2
        val gap = AndroidUtilities.dpf(2f)
        val h = (total - gap * (slots - 1)) / slots
        val active = (index * slots / count).coerceIn(0, slots - 1)
        for (i in 0 until slots) {
            val y = top + i * (h + gap)
            segment.set(x, y, x + w, y + h)
            linePaint.color = if (i == active) ChatPalette.send else ChatPalette.divider
            canvas.drawRoundRect(segment, w / 2, w / 2, linePaint)
        }
    }
}
