/*
 * Shows a popover menu of tappable rows beside an anchor view inside the overlay root. show()
 * builds the card, measures it, places it above the anchor when there is room and below otherwise,
 * then springs it in. Rows enter one after another, starting with the row nearest the anchor. The
 * shared dismissing flag stops row entry animations and click handling once closing begins, and
 * dismiss() detaches the overlay in the block passed to the fade-out spring.
 */
package org.dalratra.anim.overlay

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import org.dalratra.anim.IosAnimation
import org.dalratra.anim.IosSpring
import org.dalratra.anim.effects.iosPress
import org.dalratra.anim.effects.scaleOnLayer
import org.dalratra.anim.haptics.IosHaptics
import org.dalratra.anim.internal.dp
import org.dalratra.anim.spring.Spring
import org.dalratra.anim.spring.ViewProperty
import org.dalratra.anim.spring.springSnap
import org.dalratra.anim.spring.springTo

/**
 * Compact attached glass menu for secondary actions. Presentation origin follows the anchor.
 */
class IosPopoverMenu(private val anchor: View, private val items: List<Item>) : IosOverlay(anchor) {
    class Item(val title: String, val icon: Int, val color: Int, val onClick: () -> Unit)

    private val card = LinearLayout(context)
    private val rows = ArrayList<View>()
    private var above = true
    private val openSpring = Spring.of(0.44f, 0.74f)
    private val rowSpring = Spring.of(0.4f, 0.72f)
    private val closeSpring = Spring.of(0.26f, 1f)
    /**
     * Set once by dismiss() and never cleared, so each instance closes at most once.
     */
    private var dismissing = false
    var onDismiss: (() -> Unit)? = null

    fun show(): IosPopoverMenu {
        val backdrop = BackdropSnapshot(host, context.dp(30f))
        buildCard(backdrop)
        val m = dpi(12)
        val gap = dpi(10)
        val insets = systemInsets
        // A zero measure spec is UNSPECIFIED, so the size comes from the fixed row sizes and
        // padding. For example, three items give 3*44 + 2*7 + 16 = 162dp of height.
        card.measure(0, 0)
        val w = card.measuredWidth
        val h = card.measuredHeight
        val anchorRect = IntArray(2)
        val hostRect = IntArray(2)
        anchor.getLocationOnScreen(anchorRect)
        host.getLocationOnScreen(hostRect)
        val ax = anchorRect[0] - hostRect[0]
        val ay = anchorRect[1] - hostRect[1]
        // The card goes above only if its top stays at least m below the top inset. For example,
        // with ay=400, gap=10, h=200 and top inset 24, 190 >= 36 holds, so it goes above.
        above = ay - gap - h >= insets.top + m
        // Clamps the card horizontally inside the host with margin m. The upper bound is raised to
        // at least m so coerceIn cannot get an empty range when the card is wider than the host.
        val x = ax.coerceIn(m, (host.width - m - w).coerceAtLeast(m))
        val y = if (above) ay - gap - h else ay + anchor.height + gap
        root.addView(card, FrameLayout.LayoutParams(w, h).apply {
            leftMargin = x
            topMargin = y
        })
        // Puts the scale pivot under the anchor's horizontal center, clamped to the card. With
        // pivotY on the edge facing the anchor, the card grows out of the anchor.
        card.pivotX = (ax + anchor.width / 2f - x).coerceIn(0f, w.toFloat())
        card.pivotY = if (above) h.toFloat() else 0f
        // A release anywhere on the root closes the menu. The card is clickable, so touches on it
        // are consumed before they reach this listener.
        root.setOnTouchListener { _, e -> if (e.actionMasked == MotionEvent.ACTION_UP) dismiss(); true }
        attach()
        IosHaptics.impact(anchor, IosHaptics.Impact.LIGHT)
        animateIn()
        return this
    }

    override fun dismiss() {
        if (!isShowing || dismissing) return
        dismissing = true
        // Swallows all touches during the close animation so nothing behind the overlay reacts.
        root.setOnTouchListener { _, _ -> true }
        card.scaleOnLayer(0.6f, closeSpring)
        card.springTo(ViewProperty.ALPHA, 0f, closeSpring) {
            detach()
            onDismiss?.invoke()
        }
    }

    private fun animateIn() {
        card.springSnap(ViewProperty.SCALE, 0.2f)
        card.springSnap(ViewProperty.ALPHA, 0f)
        card.scaleOnLayer(1f, openSpring)
        card.springTo(ViewProperty.ALPHA, 1f, Spring.of(0.18f, 1f))
        val from = context.dp(10f)
        rows.forEachIndexed { i, row ->
            val order = if (above) rows.lastIndex - i else i
            val delay = IosAnimation.duration(order * 24L)
            // Each row starts (order+1)*10dp toward the anchor, so later rows travel farther. For
            // example, order 2 starts 30dp away.
            row.springSnap(ViewProperty.TRANSLATION_Y, (order + 1) * from * if (above) 1f else -1f)
            row.springSnap(ViewProperty.SCALE, 0.86f)
            row.springSnap(ViewProperty.ALPHA, 0f)
            row.postDelayed({
                // Skips the entry animation if dismissal began during the stagger delay.
                if (!dismissing) {
                    row.springTo(ViewProperty.TRANSLATION_Y, 0f, rowSpring)
                    row.scaleOnLayer(1f, rowSpring)
                    row.springTo(ViewProperty.ALPHA, 1f, IosSpring.smooth)
                }
            }, delay)
        }
    }

    private fun buildCard(backdrop: BackdropSnapshot) {
        val pad = dpi(8)
        card.orientation = LinearLayout.VERTICAL
        card.setPadding(pad, pad, pad, pad)
        card.background = BackdropDrawable(card, root, backdrop, Color.argb(200, 232, 232, 232), context.dp(26f))
        card.elevation = context.dp(18f)
        card.clipToOutline = true
        card.isClickable = true
        items.forEachIndexed { index, item ->
            val row = row(item)
            rows.add(row)
            card.addView(row, LinearLayout.LayoutParams(dpi(188), dpi(44)).apply {
                if (index > 0) topMargin = dpi(7)
            })
        }
    }

    private fun row(item: Item): View = FrameLayout(context).apply {
        background = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = context.dp(18f)
        }
        val glyph = ImageView(context).apply {
            setImageResource(item.icon)
            setColorFilter(Color.WHITE)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            val pad = dpi(5)
            setPadding(pad, pad, pad, pad)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(item.color)
            }
        }
        addView(glyph, FrameLayout.LayoutParams(dpi(28), dpi(28), Gravity.CENTER_VERTICAL).apply {
            leftMargin = dpi(8)
        })
        val labelView = TextView(context).apply {
            text = item.title
            textSize = 16f
            setTextColor(Color.argb(230, 0, 0, 0))
            typeface = Typeface.DEFAULT
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
        }
        addView(labelView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply {
            leftMargin = dpi(44)
        })
        // The callback runs before dismiss(). The dismissing guard ignores repeat taps once
        // closing has started.
        setOnClickListener {
            if (!dismissing) {
                IosHaptics.selection(this)
                item.onClick.invoke()
                dismiss()
            }
        }
        iosPress()
    }

    private companion object {
        const val ROW_STAGGER_MS = 24L
    }
}
