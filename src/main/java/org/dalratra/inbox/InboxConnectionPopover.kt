/*
 * Shows a full-screen overlay that dims the screen and places a card just below an anchor
 * rectangle. The card holds two status rows. When there are activity sections, it also shows a
 * divider and a scrollable list grouped by status. `present` loads the anchor, phase and items,
 * then fades the overlay in; `setPhase` and `setItems` update it in place, and `dismiss` fades it
 * out. `onLayout` positions the card by hand and caps the list height so the card fits below the
 * anchor. Taps on the scrim dismiss the overlay, and taps on a row report its item through
 * `onOpen`.
 */
package org.dalratra.inbox

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.dalratra.util.AndroidUtilities

/**
 * Полноэкранный оверлей под баром: капсула соединения + (если есть) сегментированный список
 * активности под ней.
 */
class InboxConnectionPopover(context: Context) : FrameLayout(context) {

    /**
     * Invoked with the item of the tapped row; each row built in rebuild captures its own item.
     */
    var onOpen: (InboxActivityItem) -> Unit = {}
    var onDismiss: () -> Unit = {}

    /**
     * Translucent scrim covering the whole overlay; onLayout sizes it to the full bounds even
     * while the card is hidden.
     */
    private val dim = View(context).apply { setBackgroundColor(0x38000000) }
    // Капсула: белая поверхность, скругление, тень.
    private val card = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(10f), dp(10f), dp(10f), dp(10f))
        background = GradientDrawable().apply { cornerRadius = dpf(16f); setColor(0xF5FFFFFF.toInt()) }
        outlineProvider = ViewOutlineProvider.BACKGROUND
        clipToOutline = true
        elevation = dpf(8f)
    }
    private val connectedRow = StatusLine(context, bold = true)
    private val secureRow = StatusLine(context, bold = false)
    private val divider = View(context).apply { setBackgroundColor(0x14000000) }
    private val scroll = ScrollView(context).apply {
        isVerticalScrollBarEnabled = true
        overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
    }
    private val activity = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    /**
     * The card's top is placed 6dp below anchor.bottom, and the card is centred horizontally on
     * anchor.centerX().
     */
    private val anchor = Rect()
    private var items: List<InboxActivityItem> = emptyList()
    /**
     * True between fadeIn and dismiss; the fade-out end action checks it so a present() during the
     * fade is not hidden afterwards.
     */
    private var shown = false

    init {
        clipChildren = false
        clipToPadding = false
        addView(dim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Капсула: сначала строки статуса, потом (если есть активность) тонкая разделительная линия
        // и список активности.
        card.addView(connectedRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(20f)))
        card.addView(
            secureRow,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(20f)).apply { topMargin = dp(10f) },
        )
        card.addView(
            divider,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, hairline()).apply { topMargin = dp(10f) },
        )
        scroll.addView(activity, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        card.addView(
            scroll,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(10f) },
        )
        addView(card, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        dim.setOnClickListener { dismiss() }
        card.setOnClickListener { /* поглощает, не пробрасывает к dim */ }
        // Starts hidden, with UPDATING status text already applied so the rows are filled before
        // the first present().
        visibility = View.GONE
        applyStatus(InboxLink.Phase.UPDATING)
    }

    /**
     * Only stores the rectangle; since no layout is requested here, the card moves on the next
     * layout pass.
     */
    fun anchorTo(rect: Rect) { anchor.set(rect) }

    /**
     * Status and rows are rebuilt before fadeIn, so the layout that fadeIn requests measures the
     * new list.
     */
    fun present(rect: Rect, phase: InboxLink.Phase, next: List<InboxActivityItem>) {
        anchor.set(rect)
        items = next
        applyStatus(phase)
        rebuild()
        fadeIn()
    }

    fun setPhase(phase: InboxLink.Phase) { applyStatus(phase) } // без повторного появления

    fun setItems(next: List<InboxActivityItem>) {
        items = next
        rebuild()
        requestLayout() // пересчитать размер капсулы под новый список
    }

    fun dismiss() {
        // Does nothing unless visible, so repeated calls do not restart the fade.
        if (visibility != View.VISIBLE) return
        animate().cancel()
        shown = false
        // The end action hides the view only if nothing showed it again meanwhile, and resets
        // alpha to 1.
        animate().alpha(0f).setDuration(140L).withEndAction {
            if (!shown) {
                visibility = View.GONE
                alpha = 1f
            }
        }.start()
    }

    private fun fadeIn() {
        // Any running fade is cancelled first, and shown is set before visibility changes.
        animate().cancel()
        shown = true
        alpha = 0f
        visibility = View.VISIBLE
        animate().alpha(1f).setDuration(180L).start()
        requestLayout()
    }

    /**
     * Only CONNECTED counts as online: green title and "secure" line; every other phase gets an
     * orange title and a grey "not secure" line.
     */
    private fun applyStatus(phase: InboxLink.Phase) {
        val online = phase == InboxLink.Phase.CONNECTED
        connectedRow.apply(InboxLink.title(phase), if (online) 0xFF34C759.toInt() else 0xFFFF9500.toInt(), online)
        secureRow.apply(
            if (online) "Подключение безопасно" else "Подключение не защищено",
            if (online) 0xEB34C759.toInt() else 0x993C3C43.toInt(),
            false,
        )
    }

    /**
     * Clears and re-creates one bold header plus rows per section from
     * InboxActivityItem.sections(items); with no sections, the divider and scroll are hidden.
     */
    private fun rebuild() {
        activity.removeAllViews()
        val sections = InboxActivityItem.sections(items)
        val hasActivity = sections.isNotEmpty()
        divider.visibility = if (hasActivity) View.VISIBLE else View.GONE
        scroll.visibility = if (hasActivity) View.VISIBLE else View.GONE
        for ((index, pair) in sections.withIndex()) {
            val (status, group) = pair
            // Жирный заголовок секции с большим отступом между секциями.
            val header = TextView(context).apply {
                text = status
                setTextColor(0xFF8E8E93.toInt())
                textSize = 13f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            activity.addView(
                header,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    // Headers after the first get 18dp above; the first row of a section gets 8dp,
                    // and later rows get 14dp.
                    if (index > 0) topMargin = dp(18f)
                },
            )
            for ((ri, item) in group.withIndex()) {
                val row = ActivityRow(context).apply {
                    bind(item)
                    setOnClickListener { onOpen(item) }
                }
                activity.addView(
                    row,
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        .apply { topMargin = dp(if (ri == 0) 8f else 14f) },
                )
            }
        }
    }

    /**
     * Example at 1px per dp: h=800, anchor.bottom=100 gives cardTop=106 and available=678, so
     * scrollCap=min(400, 606)=400, and a 900px list is cut to 400.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l
        val h = b - t
        dim.layout(0, 0, w, h)
        // The card is neither measured nor laid out while hidden.
        if (visibility != View.VISIBLE) return

        val cardWidth = cardWidth(w)
        val gap = dp(6f)
        val cardTop = anchor.bottom + gap
        val available = (h - cardTop - dp(16f)).coerceAtLeast(dp(80f))

        // Высоту скролла списка ограничиваем до measure карточки, чтобы карточка умещалась под якорем.
        if (scroll.visibility == View.VISIBLE) {
            val innerWidth = (cardWidth - card.paddingLeft - card.paddingRight).coerceAtLeast(1)
            activity.measure(
                MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            )
            val scrollCap = minOf(dp(400f), (available - dp(72f)).coerceAtLeast(dp(48f)))
            // Set before card.measure below, so the card's measurement uses the capped height.
            scroll.layoutParams.height = activity.measuredHeight.coerceAtMost(scrollCap).coerceAtLeast(1)
        }

        // Ширина фиксированная, по горизонтали — по центру якоря с отступами от краёв;
        // высота по факту, но не больше доступной под якорем.
        card.measure(MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        // A card measured taller than the space under the anchor is cut to available, and
        // clipToOutline clips its content.
        val cardHeight = card.measuredHeight.coerceAtMost(available)
        // The lower bound is limited to the upper one so the range is never inverted: w=20 gives
        // width 1, upper 3, lower min(16,3)=3, and left=3.
        val cardLeft = (anchor.centerX() - cardWidth / 2).coerceIn(
            dp(16f).coerceAtMost((w - cardWidth - dp(16f)).coerceAtLeast(0)),
            (w - cardWidth - dp(16f)).coerceAtLeast(0),
        )
        card.layout(cardLeft, cardTop, cardLeft + cardWidth, cardTop + cardHeight)
    }

    /**
     * Decides by items.isEmpty(), not by sections: 283dp when empty, otherwise 360dp, capped at
     * parent width minus 32dp (at least 1).
     */
    private fun cardWidth(parentWidth: Int): Int {
        val maxWidth = (parentWidth - dp(32f)).coerceAtLeast(1)
        // Без активности — узкая капсула, с активностью — шире под её контент.
        val target = dp(if (items.isEmpty()) 283f else 360f)
        return target.coerceAtMost(maxWidth)
    }

    /**
     * 0.6dp rounded down but at least 1px, e.g. density 2 gives 1.2, which becomes 1px.
     */
    private fun hairline(): Int = (0.6f * resources.displayMetrics.density).toInt().coerceAtLeast(1)

    private fun dp(value: Float): Int = AndroidUtilities.dp(value)
    private fun dpf(value: Float): Float = AndroidUtilities.dpf(value)
}
