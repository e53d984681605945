/*
 * Shows a centered modal alert: a dim layer under a rounded box holding an optional title and
 * message, then a group of action rows. show() builds the views, registers each row with the
 * slide-select tracker, adds dim and box to the root, calls attach() and starts the entry
 * animations. A chosen row and the back action both go through choose(), which starts dismissal
 * and then runs the handler. dismiss() fades everything out once and detaches when the box fade
 * ends.
 */
package org.dalratra.anim.overlay

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import org.dalratra.anim.IosAnimation
import org.dalratra.anim.IosCurves
import org.dalratra.anim.IosSpring
import org.dalratra.anim.internal.dp
import org.dalratra.anim.spring.ViewProperty
import org.dalratra.anim.spring.springSnap
import org.dalratra.anim.spring.springTo
import org.dalratra.anim.spring.stopSprings

/**
 * Center modal alert, iOS style: a rounded material box with title,
 * message and a group of action rows.
 *
 * - two actions sit side by side with CANCEL first; otherwise they
 *   stack with CANCEL last;
 * - the box settles from 1.2 scale to 1 while its opacity fades in;
 * - dismissal fades the dim and the box out together.
 */
public class IosAlert(
    anchor: View,
    private val title: String?,
    private val message: String?,
    private val actions: List<IosAction>,
) : IosOverlay(anchor) {

    /**
     * Black at alpha 51 of 255, roughly a 20% shade.
     */
    private val dim = View(context).apply { setBackgroundColor(Color.argb(51, 0, 0, 0)) }

    /** The alert box. */
    private val box = LinearLayout(context)

    /**
     * Rows are appended during show(); the tracker calls choose for the row under the finger when
     * the gesture ends.
     */
    private val tracker = SlideSelectTracker { row -> choose(row.action) }
    private var dismissing = false

    /**
     * Dismissal starts before the handler runs; a null handler means the action only closes the
     * alert.
     */
    private fun choose(action: IosAction) {
        dismiss()
        action.handler?.invoke()
    }

    public fun show(): IosAlert {
        // Rounded box filled with the thick material color.
        box.orientation = LinearLayout.VERTICAL
        box.background = GradientDrawable().apply {
            setColor(IosColors.materialThick); cornerRadius = context.dp(14f)
        }
        // Clips the child rows to the 14dp rounded corners of the background.
        box.clipToOutline = true

        box.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val pad = dpi(16)
            setPadding(pad, dpi(19), pad, dpi(19))
            if (title != null) addView(TextView(context).apply {
                text = title; textSize = 17f; setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD))
                setTextColor(IosColors.label)
                gravity = Gravity.CENTER
            })
            if (message != null) addView(TextView(context).apply {
                text = message; textSize = 13f; setTextColor(IosColors.label)
                gravity = Gravity.CENTER
                // The small top gap is only needed when a title sits above the message.
                setPadding(0, if (title != null) dpi(3) else 0, 0, 0)
            })
        })

        // sortedBy is stable, so only CANCEL moves: [OK, CANCEL] becomes [CANCEL, OK] side by
        // side, while [CANCEL, A, B] becomes [A, B, CANCEL] stacked.
        val sorted = if (actions.size == 2) actions.sortedBy { if (it.style == IosAction.Style.CANCEL) 0 else 1 }
        else actions.sortedBy { if (it.style == IosAction.Style.CANCEL) 1 else 0 }
        val row = LinearLayout(context).apply { orientation = if (actions.size == 2) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL }
        sorted.forEachIndexed { index, action ->
            if (actions.size == 2) {
                // The separator goes only between the two buttons; zero width with weight 1 splits
                // the row into equal halves.
                if (index > 0) row.addView(hairline(context, true))
                ActionRowView(context, action, ActionRowView.Kind.ALERT).also { tracker.rows += it }
                    .let { row.addView(it, LinearLayout.LayoutParams(0, -2, 1f)) }
            } else {
                // Every stacked row gets a separator above it, the first one included, which also
                // divides it from the header.
                row.addView(hairline(context))
                ActionRowView(context, action, ActionRowView.Kind.ALERT).also { tracker.rows += it }
                    .let { row.addView(it) }
            }
        }
        // Side-by-side buttons get one separator across the box, under the header.
        if (actions.size == 2) box.addView(hairline(context))
        box.addView(row)
        // Consuming the event keeps the whole gesture on the row group, so sliding between buttons
        // stays tracked.
        row.setOnTouchListener { _, event ->
            tracker.onTouch(event.actionMasked, event.rawX, event.rawY); true
        }

        // Dim layer; the root swallows outside touches so the page beneath stays inert.
        root.addView(dim, FrameLayout.LayoutParams(-1, -1))
        root.addView(box, FrameLayout.LayoutParams(dpi(270), -2, Gravity.CENTER))
        // Claiming ACTION_DOWN takes the rest of the gesture, and nothing here dismisses, so
        // tapping outside does nothing.
        root.setOnTouchListener { _, event ->
            event.actionMasked == MotionEvent.ACTION_DOWN
        }

        attach()

        // 200ms easeOut scrim; the board floats in from 1.2 on the alert spring.
        dim.alpha = 0f
        dim.animate().alpha(1f)
            .setDuration(IosAnimation.duration(200))
            .setInterpolator(IosCurves.easeOut).start()
        // Snapping sets the start values without animating, so the box first appears at 1.2 scale
        // and fully transparent.
        box.springSnap(ViewProperty.SCALE, 1.2f)
        box.springSnap(ViewProperty.ALPHA, 0f)
        box.springTo(ViewProperty.SCALE, 1f, IosSpring.alert)
        box.springTo(ViewProperty.ALPHA, 1f, IosSpring.alert)
        return this
    }

    /**
     * Back picks CANCEL, or the sole action if there is exactly one; with two or more actions and
     * no CANCEL it does nothing.
     */
    override fun onBackPressed() {
        (actions.firstOrNull { it.style == IosAction.Style.CANCEL } ?: actions.singleOrNull())
            ?.let { choose(it) }
    }

    override fun dismiss() {
        if (!isShowing || dismissing) return
        dismissing = true
        // Fade the dim and the box out together.
        box.stopSprings()
        val exit = IosAnimation.duration(180)
        dim.animate().alpha(0f).setDuration(exit).setInterpolator(IosCurves.easeOut).start()
        // The dim uses the same duration, so detach() runs when both fades have finished.
        box.animate().alpha(0f)
            .setDuration(exit).setInterpolator(IosCurves.easeOut)
            .withEndAction { detach() }.start()
    }

    public companion object {
        /**
         * Turns the varargs into a list and returns the alert already shown.
         */
        public fun show(anchor: View, title: String?, message: String?,
                        vararg actions: IosAction): IosAlert =
            IosAlert(anchor, title, message, actions.toList()).show()
    }
}
