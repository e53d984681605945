/*
 * A NestedScrollView that, while a touch is active, offers upward content scroll to onExpandDelta
 * and pulls at the top to onCollapseDelta. The dragging flag is set on down and cleared on up or
 * cancel in both touch paths, and onScrollChanged uses it to ignore scroll that no touch drives.
 * Each callback returns how much it consumed. Expansion undoes that amount by scrolling back.
 * Collapse taken during nested pre-scroll is reported as consumed distance to the nested-scroll
 * caller.
 */
package org.dalratra.chrome

import android.content.Context
import android.view.ViewConfiguration
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import kotlin.math.roundToInt

/**
 * Vertical scroll view that offers its drag deltas to expand/collapse callbacks:
 * scrolling down feeds [onExpandDelta], pulling down at the top feeds [onCollapseDelta].
 */
internal class PackScrollView(context: Context) : NestedScrollView(context) {

    /**
     * Both callbacks receive a positive pixel amount.
     */
    var onExpandDelta: ((Float) -> Float)? = null  // return consumed amount
    var onCollapseDelta: ((Float) -> Float)? = null

    private var dragging = false
    private var downX = 0f
    private var downY = 0f

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    override fun onInterceptTouchEvent(ev: android.view.MotionEvent): Boolean {
        when (ev.actionMasked) {
            android.view.MotionEvent.ACTION_DOWN -> {
                dragging = true
                downX = ev.x
                downY = ev.y
            }
            android.view.MotionEvent.ACTION_MOVE -> {
                val dx = Math.abs(ev.x - downX)
                val dy = Math.abs(ev.y - downY)
                // The vertical move must pass the slop and also be larger than the horizontal
                // move, so sideways swipes stay with children such as the sticker strips.
                if (dy > touchSlop && dy > dx) {
                    // A vertical drag past the slop is taken over from the children.
                    return true
                }
            }
            android.view.MotionEvent.ACTION_UP,
            android.view.MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: android.view.MotionEvent): Boolean {
        if (ev.actionMasked == android.view.MotionEvent.ACTION_DOWN) dragging = true
        if (ev.actionMasked == android.view.MotionEvent.ACTION_UP ||
            ev.actionMasked == android.view.MotionEvent.ACTION_CANCEL) dragging = false
        return super.onTouchEvent(ev)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Scroll changes with no touch and no press are ignored, so they never feed either
        // callback.
        if (!dragging && !isPressed) return
        val delta = t - oldt
        if (delta > 0) {
            val consumed = onExpandDelta?.invoke(delta.toFloat()) ?: 0f
            // The consumed amount is scrolled back so the content stays put: t 40, oldt 10,
            // consumed 30 gives scrollTo 10. Amounts of 0.5 or less are ignored, and the target
            // never goes below 0.
            if (consumed > 0.5f) scrollTo(0, (t - consumed).roundToInt().coerceAtLeast(0))
        } else if (t <= 0 && oldt <= 0 && delta < 0) {
            onCollapseDelta?.invoke((-delta).toFloat())
        }
    }

    override fun dispatchNestedPreScroll(
        dx: Int,
        dy: Int,
        consumed: IntArray?,
        offsetInWindow: IntArray?,
        type: Int
    ): Boolean {
        val handled = super.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, type)
        // A touch pull above the top that is left after the parents goes to collapse first.
        if (type != ViewCompat.TYPE_TOUCH || consumed == null) return handled
        // consumed[1] is trusted only when the parents reported handling; otherwise it counts as
        // zero.
        val parentY = if (handled) consumed[1] else 0
        val remaining = dy - parentY
        // A negative remaining dy is a downward pull; it feeds collapse only while the content
        // sits at the top.
        if (remaining >= 0 || scrollY > 0) return handled
        val taken = onCollapseDelta?.invoke((-remaining).toFloat()) ?: 0f
        if (taken <= 0.5f) return handled
        if (!handled) {
            // When no parent handled the scroll, the arrays are cleared before this view reports
            // its own consumption.
            consumed[0] = 0
            offsetInWindow?.let { it[0] = 0; it[1] = 0 }
        }
        // Adds the collapse amount, capped at what was left, to the parents' share. For dy -30
        // with parents taking -10 and collapse taking 15, consumed[1] becomes -25.
        consumed[1] = parentY - taken.roundToInt().coerceAtMost(-remaining)
        return true
    }
}
