package org.dalratra.anim.overlay

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import org.dalratra.anim.IosSpring
import org.dalratra.anim.internal.dp
import org.dalratra.anim.internal.dpi
import org.dalratra.anim.spring.ViewProperty
import org.dalratra.anim.spring.springSnap
import org.dalratra.anim.spring.springTo

/**
 * Bottom action sheet, iOS style: a floating rounded panel summoned
 * over a dimmed screen.
 *
 * - the panel rises on a spring from the bottom edge;
 * - press-slide selection: hold the finger and drag between items,
 *   lift on an item to choose it;
 * - CANCEL is a separate card below;
 * - an optional title + message header.
 */
public class IosActionSheet(
    anchor: View,
    private val title: String?,
    private val message: String?,
    private val actions: List<IosAction>,
) : IosOverlay(anchor) {

    /** The floating panel holding the action cards. */
    private val panel = LinearLayout(context)

    /**
     * Rows from both the main card and the CANCEL card register with this one tracker, so a
     * press-slide can cross between the cards.
     */
    private val tracker = SlideSelectTracker { row -> choose(row.action) }
    private var dismissing = false

    /**
     * Dismiss starts before the handler runs, so the exit animation is already under way when the
     * handler runs.
     */
    private fun choose(action: IosAction) {
        dismiss()
        action.handler?.invoke()
    }

    public fun show(): IosActionSheet {
        panel.orientation = LinearLayout.VERTICAL
        val corner = context.dp(14f) // card corner radius

        // One shared backdrop snapshot: every card paints its round-rect
        // against the same captured pixels.
        val backdrop = BackdropSnapshot(host, context.dp(30f))

        // Every card built here shares the one snapshot. clipToOutline clips the rows to the
        // outline of the card's background, keeping them inside the rounded corners.
        fun backdropCard(): LinearLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = BackdropDrawable(
                this, root, backdrop,
                Color.argb(205, 242, 242, 242),
                corner,
            )
            clipToOutline = true
        }

        // Header (title + message) goes into the first card.
        val firstCard = backdropCard()
        // Once a header exists, every item, including the first, gets a hairline above it to
        // separate it from the header.
        var first = true
        if (title != null || message != null) {
            firstCard.addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dpi(16), dpi(14), dpi(16), dpi(14))
                if (title != null) addView(TextView(context).apply {
                    text = title; textSize = 13f; typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                    setTextColor(IosColors.gray); gravity = Gravity.CENTER
                })
                if (message != null) addView(TextView(context).apply {
                    text = message; textSize = 13f; setTextColor(IosColors.gray)
                    gravity = Gravity.CENTER; setPadding(0, dpi(2), 0, 0)
                })
            })
            first = false
        }
        // CANCEL actions are left out of the main card. Only the first CANCEL is shown, in its own
        // card below.
        val items = actions.filter { it.style != IosAction.Style.CANCEL }
        items.forEachIndexed { index, it ->
            if (!first || index > 0) firstCard.addView(hairline(context))
            val row = ActionRowView(context, it, ActionRowView.Kind.SHEET)
            tracker.rows += row
            firstCard.addView(row)
        }
        panel.addView(firstCard)

        (actions.firstOrNull { it.style == IosAction.Style.CANCEL })?.let { cancel ->
            val cancelCard = backdropCard()
            // This replaces the backdrop background with an opaque white round rect of the same
            // radius.
            cancelCard.background = GradientDrawable().apply {
                setColor(Color.WHITE); cornerRadius = corner
            }
            val row = ActionRowView(context, cancel, ActionRowView.Kind.SHEET)
            tracker.rows += row
            cancelCard.addView(row)
            panel.addView(cancelCard, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dpi(8) })
        }
        // rawX/rawY are screen coordinates, so rows in different cards are tracked in one
        // coordinate space. Returning true keeps panel touches from reaching the root's
        // outside-tap handler.
        panel.setOnTouchListener { _, event ->
            tracker.onTouch(event.actionMasked, event.rawX, event.rawY); true
        }

        // Dim layer.
        root.addView(dim, FrameLayout.LayoutParams(-1, -1))

        // The bottom and side insets are added to the margins so the panel stays clear of the
        // system bars.
        val inset = systemInsets
        root.addView(panel, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply {
            leftMargin = dpi(8) + inset.left; rightMargin = dpi(8) + inset.right; bottomMargin = dpi(8) + inset.bottom
        })

        // Outside tap acts as back: picks CANCEL if present, else dismisses.
        root.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_UP) onBackPressed()
            // The root consumes every touch, so nothing beneath the sheet reacts while it is open.
            true
        }

        attach()

        // Dim fades in; panel rises on the sheet spring.
        dim.springSnap(ViewProperty.ALPHA, 0f)
        dim.springTo(ViewProperty.ALPHA, 1f, IosSpring.smooth)
        // Before layout the panel's height is zero. It stays invisible until post runs after
        // layout, when the real offscreen start position can be computed.
        panel.visibility = View.INVISIBLE
        panel.post {
            // The panel starts just below the screen edge. For example, a height of 300px, 8dp at
            // density 2 (16px) and an inset of 48px give a start offset of 364px.
            panel.springSnap(ViewProperty.TRANSLATION_Y, panel.height.toFloat() + dpi(8) + inset.bottom)
            panel.visibility = View.VISIBLE
            panel.springTo(ViewProperty.TRANSLATION_Y, 0f, IosSpring.sheet)
        }
        return this
    }

    override fun onBackPressed() {
        // A CANCEL action goes through choose, so its handler runs. Without one, the sheet just
        // closes.
        actions.firstOrNull { it.style == IosAction.Style.CANCEL }?.let { choose(it); return }
        dismiss()
    }

    override fun dismiss() {
        // This guard means the exit animation starts once, even if a tap and back both request
        // dismissal.
        if (!isShowing || dismissing) return
        dismissing = true
        // Same spring it rose on.
        dim.springTo(ViewProperty.ALPHA, 0f, IosSpring.smooth)
        // The exit target is the same offscreen offset the panel rose from. The panel is detached
        // only when the spring settles.
        panel.springTo(ViewProperty.TRANSLATION_Y,
            panel.height.toFloat() + dpi(8) + systemInsets.bottom, IosSpring.sheet) { detach() }
    }

    private val dim = View(context).apply { setBackgroundColor(Color.argb(51, 0, 0, 0)) }

    public companion object {
        public fun show(anchor: View, title: String?, message: String?,
                        vararg actions: IosAction): IosActionSheet =
            IosActionSheet(anchor, title, message, actions.toList()).show()
    }
}
