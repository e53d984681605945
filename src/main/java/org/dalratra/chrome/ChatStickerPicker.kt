/*
 * Shows a sticker panel above the composer, inside a full-size overlay that closes the panel when
 * tapped. Each time the picker opens, and whenever packs change while it is open, the list is
 * rebuilt from three sources: recent selections, installed AnimojiLibrary packs, and
 * ChatStickerCatalog packs. The panel height starts at restingHeight and can grow up to
 * panelMaxHeight. PackScrollView reports drag amounts through onExpandDelta and onCollapseDelta,
 * which either resize the panel or build up a pull that closes it. applyLayout supplies
 * composerTop, and the panel is always placed just above it. A pick goes to the one-shot receiver
 * from show if one is set, otherwise to onSelect.
 */
package org.dalratra.chrome

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.LinearLayout
import kotlin.math.abs
import org.dalratra.media.AnimojiLibrary
import org.dalratra.media.ChatRecentStickers
import org.dalratra.media.ChatStickerCatalog
import org.dalratra.media.ChatStickerItem
import org.dalratra.media.ChatStickerSelection
import org.dalratra.theme.ChatPalette

/**
 * The sticker panel above the composer: recently sent stickers, then the installed packs, then the
 * built-in ones. Dragging the list up grows the panel to its maximum, pulling down at the top
 * shrinks it and far enough closes it; a tap outside closes it too.
 */
class ChatStickerPicker(context: Context) : FrameLayout(context) {
    /**
     * The standing receiver; it is used only when no one-shot receiver is pending.
     */
    private var onSelect: ((ChatStickerSelection) -> Unit)? = null
    private var onDismiss: (() -> Unit)? = null
    /** One-shot receiver given to [show]; it wins over [onSelect] for the next pick. */
    private var pending: ((ChatStickerSelection) -> Unit)? = null

    /**
     * Changes as soon as setPresented runs, while the view stays VISIBLE until the slide-out
     * animation ends.
     */
    var isPresented: Boolean = false
        private set

    private val panel = FrameLayout(context).apply {
        background = GradientDrawable().apply {
            cornerRadius = ChatStickerPickerLayout.cornerRadius
            setColor(ChatPalette.contextBackground)
        }
        clipToOutline = true
        // Being clickable, the panel consumes its own taps, so only taps outside it reach the
        // overlay's dismiss listener.
        isClickable = true
    }
    private val scroll = PackScrollView(context)
    private val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * The composer's top edge in this view's coordinates, set by applyLayout; the panel's bottom
     * sits overlayGap above it.
     */
    private var composerTop = 0
    /**
     * The height the panel opens at; panelHeight can only exceed it by dragging up, and it never
     * goes below it.
     */
    private var restingHeight = ChatStickerPickerLayout.panelMinHeight
    private var panelHeight = restingHeight
    /**
     * Downward pull built up while the panel is at resting height; it resets on every ACTION_DOWN
     * and on every open.
     */
    private var pulled = 0f
    /**
     * Kept in a field so the same function instance is added on attach and removed on detach.
     */
    private val packsChanged: () -> Unit = { if (isPresented) rebuild() }

    init {
        visibility = GONE
        scroll.addView(rows)
        panel.addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(panel)
        setOnClickListener { dismiss() }
        // Grows the panel by delta, capped at panelMaxHeight, and returns how much was actually
        // used. For example, at 300 with a max of 500, a delta of 250 gives 500 and returns 200.
        scroll.onExpandDelta = { delta ->
            val grown = (panelHeight + delta).coerceAtMost(ChatStickerPickerLayout.panelMaxHeight.toFloat())
            val used = grown - panelHeight
            panelHeight = grown.toInt()
            placePanel()
            used
        }
        // Shrinking comes first; the pull builds up only once the panel is back at resting height.
        // The full delta is returned in both branches.
        scroll.onCollapseDelta = { delta ->
            if (panelHeight > restingHeight) {
                // For example, at 400 with a resting height of 300, a delta of 150 gives 250,
                // which is clamped to 300.
                panelHeight = (panelHeight - delta.toInt()).coerceAtLeast(restingHeight)
                placePanel()
            } else {
                pulled += delta
                // A pull of a third of the panel closes it.
                if (pulled > restingHeight / 3f) dismiss()
            }
            delta
        }
    }

    fun setOnSelect(action: (ChatStickerSelection) -> Unit) { onSelect = action }
    fun setOnDismiss(action: () -> Unit) { onDismiss = action }

    /** Opens the panel; the next pick goes to [receiver]. */
    fun show(receiver: (ChatStickerSelection) -> Unit) {
        // This is set before the early return in setPresented, so calling show on an open picker
        // just replaces the receiver.
        pending = receiver
        setPresented(true)
    }

    fun setPresented(presented: Boolean) {
        // Repeated calls do nothing, so the open or close animation is never restarted.
        if (isPresented == presented) return
        isPresented = presented
        if (presented) {
            // The list is rebuilt on every open so the recent row reflects the latest picks.
            rebuild()
            pulled = 0f
            panelHeight = restingHeight
            visibility = VISIBLE
            // The panel starts pushed down by its own height, then slides up into place over 220
            // ms.
            panel.translationY = panelHeight.toFloat()
            panel.animate().translationY(0f).setDuration(220L).start()
        } else {
            // An unused one-shot receiver is dropped on close, so later picks go to onSelect.
            pending = null
            // The end action checks isPresented so that a reopen during the 180 ms slide-out is
            // not hidden when the animation finishes.
            panel.animate().translationY(panelHeight.toFloat()).setDuration(180L)
                .withEndAction { if (!isPresented) visibility = GONE }.start()
        }
    }

    /** Closes the panel and reports it. */
    fun dismiss() {
        // The guard makes onDismiss fire once per close, even though taps, pulls and scrolls can
        // all call this method.
        if (!isPresented) return
        setPresented(false)
        onDismiss?.invoke()
    }

    /** A list scroll of [dy] px while the panel is open closes it once past the touch slop. */
    fun dismissByScroll(dy: Float) {
        // Only the size of dy counts; a scroll in either direction closes the panel.
        if (isPresented && abs(dy) > touchSlop) dismiss()
    }

    /** The picker covers [width] x [composerTop]; its panel of [height] sits right above the composer. */
    fun applyLayout(width: Int, composerTop: Int, height: Int) {
        this.composerTop = composerTop
        // When the resting height changes, any extra expansion is kept: for example, old resting
        // 300, panel 400 and new resting 350 give 450. The upper bound is raised to at least
        // height so the clamp range is never empty.
        if (restingHeight != height) {
            panelHeight = (panelHeight - restingHeight + height).coerceIn(height, ChatStickerPickerLayout.panelMaxHeight.coerceAtLeast(height))
            restingHeight = height
        }
        placePanel(width)
    }

    private fun placePanel(width: Int = this.width) {
        val gap = ChatStickerPickerLayout.overlayGap
        // For example, composerTop 1000, gap 8 and panelHeight 300 give top 692. The width loses
        // the gap on both sides and never goes below zero.
        val top = composerTop - gap - panelHeight
        layoutChild(panel, gap, top, (width - gap * 2).coerceAtLeast(0), panelHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) = placePanel(right - left)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // A new gesture starts a new pull count. Interception itself is left to the superclass.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) pulled = 0f
        return super.onInterceptTouchEvent(ev)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        AnimojiLibrary.addListener(packsChanged)
    }

    override fun onDetachedFromWindow() {
        AnimojiLibrary.removeListener(packsChanged)
        super.onDetachedFromWindow()
    }

    private fun rebuild() {
        // Rows are rebuilt from scratch, so repeated rebuilds never stack duplicate rows.
        rows.removeAllViews()
        val recent = ChatRecentStickers.selections(context)
        if (recent.isNotEmpty()) addRow("Недавние", recent, ChatStickerPickerRowMetrics.frequent)
        for (pack in AnimojiLibrary.installed()) {
            val items = pack.stickers.map { s ->
                val ext = s.url.substringAfterLast('.', "").substringBefore('?')
                ChatStickerSelection(ChatStickerItem(s.id, ext, s.url, s.packId, s.id), pack.title)
            }
            if (items.isNotEmpty()) addRow(pack.title, items, ChatStickerPickerRowMetrics.regular)
        }
        for (pack in ChatStickerCatalog.packs) {
            // Catalog stickers with an empty name are left out. As with the installed packs, a
            // pack with no remaining items gets no row.
            val items = pack.stickers.filter { it.name.isNotEmpty() }.map { ChatStickerSelection(it, pack.title) }
            if (items.isNotEmpty()) addRow(pack.title, items, ChatStickerPickerRowMetrics.regular)
        }
    }

    private fun addRow(title: String, items: List<ChatStickerSelection>, metrics: ChatStickerPickerRowMetrics) {
        val row = PackRowView(context, title, items, metrics)
        row.setOnSelect { selection -> pick(selection) }
        // Each row starts playing as soon as it is added.
        row.setPlaying(true)
        rows.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = metrics.titleToRow
        })
    }

    private fun pick(selection: ChatStickerSelection) {
        ChatRecentStickers.record(context, selection)
        // The pick is recorded as recent before delivery, even when there is no receiver. The
        // one-shot receiver takes priority and is cleared, so it gets at most one pick.
        val receiver = pending ?: onSelect
        pending = null
        receiver?.invoke(selection)
    }
}
