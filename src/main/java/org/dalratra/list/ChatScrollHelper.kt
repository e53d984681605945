/*
 * Animates a jump of a RecyclerView to a new position by keeping the previously visible children
 * on screen and sliding them out while the newly laid-out children slide in. scrollToPosition
 * records the children and their bounds, locks scrolling, forces a relayout at the target, and
 * waits for the next layout pass that has children before it calls animate. animate adds back the
 * detached snapshot views and drives both groups from one spring value. finish runs when the
 * spring completes, on cancel, or after repeated empty layout passes; it restores the views and
 * list state and calls onFinished.
 */
package org.dalratra.list

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import org.dalratra.anim.IosSpring
import org.dalratra.anim.spring.SpringAnimator

/**
 * Replaces ItemAnimator-driven scroll-to-position with a RecyclerView-owned transition.
 *
 * The flow:
 * 1. freeze the visible snapshot
 * 2. jump to the target position immediately
 * 3. detach pre-existing snapshot views before the second layout pass
 * 4. animate the snapshot out, and the final layout in, with a shared spring value
 */
class ChatScrollHelper(
    private val list: RecyclerView,
    private val layoutManager: LinearLayoutManager,
    private val setScrollLocked: (Boolean) -> Unit,
    private val onFinished: () -> Unit,
) {

    private var spring: SpringAnimator? = null
    /**
     * Set once the snapshot is taken and cleared by finish; it blocks a second transition from
     * starting, and makes animate and finish do nothing afterwards.
     */
    private var running = false
    private var scrollbarEnabled = true
    private var layoutListener: View.OnLayoutChangeListener? = null
    /**
     * Snapshot views added back to the list only for the animation; finish removes them again.
     */
    private val ignored = ArrayList<View>()

    fun scrollToPosition(position: Int, offset: Int) {
        if (running) return

        // Wait for an active ItemAnimator pass to finish so we capture a frozen snapshot.
        list.itemAnimator?.let { animator ->
            if (animator.isRunning) {
                // The listener runs once the current item animations end; the call is then
                // retried, or only onFinished runs if the list has left the window.
                animator.isRunning {
                    if (list.isAttachedToWindow) scrollToPosition(position, offset) else onFinished()
                }
                return
            }
        }

        val childCount = list.childCount
        // With nothing on screen there is no snapshot to animate, so the jump happens directly and
        // scrolling is never locked.
        if (childCount == 0) {
            layoutManager.scrollToPositionWithOffset(position, offset)
            onFinished()
            return
        }

        running = true
        // Saved so that finish can put the scrollbar setting back.
        scrollbarEnabled = list.isVerticalScrollBarEnabled
        list.isVerticalScrollBarEnabled = false
        setScrollLocked(true)

        val old = ArrayList<View>(childCount)
        val stableOld = HashMap<Long, View>(childCount)
        val oldBounds = HashMap<View, IntArray>(childCount)
        for (index in 0 until childCount) {
            val child = list.getChildAt(index)
            old.add(child)
            oldBounds[child] = intArrayOf(child.left, child.top, child.right, child.bottom)

            val stableId = list.getChildViewHolder(child).itemId
            // Only items with stable ids can be matched to their new view in animate.
            if (stableId != RecyclerView.NO_ID) {
                stableOld[stableId] = child
            }
        }

        var passes = 0
        val layoutChange = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (list.childCount == 0) {
                // Up to three empty layout passes are tolerated; the fourth ends the transition
                // without animating.
                if (++passes < 4) return@OnLayoutChangeListener
                list.removeOnLayoutChangeListener(layoutListener)
                layoutListener = null
                finish()
                return@OnLayoutChangeListener
            }

            list.removeOnLayoutChangeListener(layoutListener)
            layoutListener = null
            animate(old, stableOld, oldBounds)
        }
        layoutListener = layoutChange
        list.addOnLayoutChangeListener(layoutChange)

        // Recycles the current children and empties the pool, so the target layout is built from
        // new views rather than by rebinding the snapshot views.
        prepareForFastScroll()
        layoutManager.scrollToPositionWithOffset(position, offset)
        // This is positional animation work, not data work: force the pre-existing snapshot to detach.
        list.adapter?.notifyDataSetChanged()
    }

    /**
     * The listener and spring are cleared before finish, so no later layout pass or spring
     * callback acts on this transition; finish does nothing if no transition is running.
     */
    fun cancel() {
        list.removeOnLayoutChangeListener(layoutListener)
        layoutListener = null
        val animator = spring
        spring = null
        animator?.stop()
        finish()
    }

    private fun prepareForFastScroll() {
        val adapter = list.adapter ?: return
        list.stopScroll()
        list.swapAdapter(adapter, true)
        list.recycledViewPool.clear()
    }

    private fun animate(
        old: ArrayList<View>,
        stableOld: HashMap<Long, View>,
        oldBounds: HashMap<View, IntArray>,
    ) {
        if (!running) return

        val current = ArrayList<View>(list.childCount)
        var listTop = 0
        var delta = 0
        for (index in 0 until list.childCount) {
            val child = list.getChildAt(index)
            current.add(child)
            // listTop ends at the most negative child top, or stays 0 if no child starts above the
            // list.
            listTop = listTop.coerceAtMost(child.top)

            val stableId = list.getChildViewHolder(child).itemId
            val previous = stableOld[stableId] ?: continue
            // Matched views are dropped from old, so only unmatched snapshot views slide out.
            old.remove(previous)
            val oldTop = oldBounds[previous]?.get(1) ?: previous.top
            val shift = child.top - oldTop
            // delta keeps the last nonzero move; an item going from top 100 to top 400 gives 300.
            if (shift != 0) delta = shift
        }
        stableOld.clear()

        var oldBottom = 0
        for (view in old) {
            val bounds = oldBounds[view]
            oldBottom = oldBottom.coerceAtLeast(bounds?.get(3) ?: view.bottom)

            // Views detached by the relayout are added back and ignored by the layout manager, so
            // later layouts leave them at their saved bounds.
            if (view.parent == null) {
                layoutManager.addView(view)
                layoutManager.ignoreView(view)
                oldBounds[view]?.let { saved ->
                    view.left = saved[0]
                    view.top = saved[1]
                    view.right = saved[2]
                    view.bottom = saved[3]
                }
                ignored.add(view)
            }
        }

        // If every old view was matched, the new views start where their items used to be: a delta
        // of 300 gives a shift of -300. Otherwise they start below the lowest old bottom:
        // oldBottom 1800 and listTop -20 give 1820.
        val shift = if (old.isEmpty()) {
            (-delta).toFloat()
        } else {
            (oldBottom - listTop).coerceAtLeast(0).toFloat()
        }
        // A shift of less than one pixel leaves nothing visible to animate.
        if (abs(shift) < 1f) {
            finish()
            return
        }

        for (view in current) {
            view.translationY = shift
        }

        val oldPaddingBottom = list.paddingBottom
        val animator = SpringAnimator(shift, IosSpring.smooth, 0.5f) { value ->
            val paddingDelta = (oldPaddingBottom - list.paddingBottom).toFloat()
            for (view in old) {
                val top = view.y
                val bottom = top + view.measuredHeight
                // Views outside the list's visible height are skipped.
                if (bottom < 0f || top > list.measuredHeight) continue

                // Old views move from 0 toward -shift and scroll away while the new views settle
                // at 0.
                view.translationY = value - shift
            }
            for (view in current) {
                view.translationY = value + paddingDelta
            }
            list.invalidate()
        }
        spring = animator
        animator.animateTo(0f) { finished ->
            if (finished && spring === animator) {
                spring = null
                finish()
            }
        }
    }

    private fun finish() {
        if (!running) return
        running = false

        for (view in ignored) {
            view.translationY = 0f
            // Views that the list has already dropped only get their translation reset.
            if (view.parent === list) {
                layoutManager.stopIgnoringView(view)
                list.removeView(view)
            }
        }
        ignored.clear()

        // Children that were never ignored still carry translation from the spring.
        for (index in 0 until list.childCount) {
            list.getChildAt(index).translationY = 0f
        }
        list.isVerticalScrollBarEnabled = scrollbarEnabled
        setScrollLocked(false)
        onFinished()
    }
}
