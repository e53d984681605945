/*
 * Builds a row of emoji TextViews inside a HorizontalScrollView, set in a rounded, elevated
 * capsule that is capped at the screen width minus 24dp. Each option's touch listener drives
 * highlight(), which tracks one pressed view. highlight() springs the previous view back down,
 * then pops the new one up with a haptic tick. The touch listener returns false, so the click
 * listener still fires. playEntrance() schedules a delayed spring for each item and records it in
 * entrances, so a later pop, clearPressed or a repeated entrance can cancel it first. Option ids
 * are stored as view tags, which optionScreenRect searches.
 */
package org.dalratra.chrome

import android.content.Context
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import org.dalratra.anim.IosAnimation
import org.dalratra.anim.IosSpring
import org.dalratra.anim.effects.scaleOnLayer
import org.dalratra.anim.haptics.IosHaptics
import org.dalratra.anim.spring.ViewProperty
import org.dalratra.anim.spring.springSnap
import org.dalratra.anim.spring.springTo
import org.dalratra.model.ChatReactionOption
import org.dalratra.util.AndroidUtilities.dp
import org.dalratra.util.AndroidUtilities.dpf

/**
 * Quick-reaction picker: a horizontally scrolling capsule of emoji options.
 * The pressed option pops up and enlarges; a tap reports the option id.
 */
class ChatReactionStrip(context: Context) : FrameLayout(context) {
    /**
     * Holds one 42dp square view per ChatReactionOption.all entry, in that order.
     */
    private val row = LinearLayout(context)
    private val scroller = HorizontalScrollView(context)
    /**
     * Pending entrance runnables keyed by view; an entry is removed when it runs or is cancelled,
     * so each view has at most one.
     */
    private val entrances = HashMap<View, Runnable>()
    /**
     * At most one item is raised at a time, and it is compared by identity.
     */
    private var pressed: View? = null

    /** Invoked with the option id when a reaction is tapped. */
    var onSelect: ((String) -> Unit)? = null

    init {
        // Clipping is off here and on the scroller and row, so a popped item (scaled 1.38 and
        // raised 7dp) can draw past the capsule bounds.
        clipChildren = false
        clipToPadding = false
        isClickable = true
        setPadding(dp(10f), dp(6f), dp(10f), dp(6f))
        background = GradientDrawable().apply {
            setColor(0xFAFAFAFA.toInt())
            cornerRadius = dpf(27f)
            setStroke(dp(1f) / 2, 0x1A000000)
        }
        elevation = dpf(10f)

        scroller.isHorizontalScrollBarEnabled = false
        scroller.overScrollMode = HorizontalScrollView.OVER_SCROLL_NEVER
        scroller.clipToPadding = false
        scroller.clipChildren = false
        row.orientation = LinearLayout.HORIZONTAL
        row.clipChildren = false
        ChatReactionOption.all.forEach { reaction ->
            val view = TextView(context).apply {
                text = reaction.emoji
                // optionScreenRect matches against this tag.
                tag = reaction.id
                textSize = 22f
                includeFontPadding = false
                gravity = Gravity.CENTER
                setPadding(0, 0, 0, 0)
                setOnClickListener { onSelect?.invoke(reaction.id) }
                // Returns false so the TextView's own click handling still receives the events and
                // onSelect fires.
                setOnTouchListener { target, event ->
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> highlight(target)
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            // Clears the highlight only if this view is still the pressed one.
                            if (pressed === target) highlight(null)
                        }
                    }
                    false
                }
            }
            row.addView(view, LinearLayout.LayoutParams(dp(42f), dp(42f)))
        }
        scroller.addView(row, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(scroller, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width is capped at the screen width minus 24dp, whatever the parent's width spec.
        // With AT_MOST the capsule can shrink to its content, and the scroller handles any
        // overflow.
        val maxWidth = resources.displayMetrics.widthPixels - dp(24f)
        super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        repeat(row.childCount) { index ->
            row.getChildAt(index).apply {
                // Pivots are re-centered after every layout, so each item scales about its own
                // center.
                pivotX = width / 2f
                pivotY = height / 2f
            }
        }
    }

    /** Screen rect of one quick reaction, by option id, or null if absent. */
    fun optionScreenRect(id: String): RectF? {
        // A linear search by tag; returns null when no option carries that id.
        val view = (0 until row.childCount)
            .map { row.getChildAt(it) }
            .firstOrNull { it.tag == id } ?: return null
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return RectF(
            location[0].toFloat(),
            location[1].toFloat(),
            location[0] + view.width.toFloat(),
            location[1] + view.height.toFloat(),
        )
    }

    /** Pop the items in with a short stagger. */
    fun playEntrance() {
        repeat(row.childCount) { index ->
            val view = row.getChildAt(index)
            // Cancels any entrance still pending, so repeated calls do not stack callbacks.
            cancelEntrance(view)
            // Each item starts shrunk to 0.2 and 10dp low, then springs back to rest.
            view.springSnap(ViewProperty.SCALE, 0.2f)
            view.springSnap(ViewProperty.TRANSLATION_Y, dpf(10f))
            val action = Runnable {
                entrances.remove(view)
                view.scaleOnLayer(1f, IosSpring.bouncy)
                view.springTo(ViewProperty.TRANSLATION_Y, 0f, IosSpring.bouncy)
            }
            entrances[view] = action
            // The delay grows by 18ms per index through IosAnimation.duration, so the fourth item
            // (index 3) waits duration(54).
            view.postDelayed(action, IosAnimation.duration(ENTRANCE_STAGGER_MS * index))
        }
    }

    /** Clears the pressed item and snaps every item back to rest. */
    fun clearPressed() {
        // Clears the press without running highlight(), so no rest springs or haptics fire.
        pressed = null
        repeat(row.childCount) { index ->
            val view = row.getChildAt(index)
            cancelEntrance(view)
            view.springSnap(ViewProperty.SCALE, 1f)
            view.springSnap(ViewProperty.TRANSLATION_Y, 0f)
            // Drops any layer left by scaleOnLayer, since the snaps above end all motion.
            view.setLayerType(LAYER_TYPE_NONE, null)
        }
        invalidate()
    }

    private fun cancelEntrance(view: View) = entrances.remove(view)?.let { view.removeCallbacks(it) }

    private fun highlight(target: View?) {
        // A repeated DOWN on the same view does nothing, so the haptic tick does not repeat.
        if (pressed === target) return
        val previous = pressed
        pressed = target
        // The previous item rests before the new target pops.
        previous?.let(::rest)
        target?.let(::pop)
        invalidate()
    }

    private fun pop(view: View) {
        // Cancels a pending entrance so its delayed spring cannot override the pop.
        cancelEntrance(view)
        IosHaptics.selection(view)
        view.scaleOnLayer(HOVER_SCALE, IosSpring.snappy)
        view.springTo(ViewProperty.TRANSLATION_Y, -dpf(7f), IosSpring.snappy)
    }

    private fun rest(view: View) {
        view.scaleOnLayer(1f, IosSpring.snappy)
        view.springTo(ViewProperty.TRANSLATION_Y, 0f, IosSpring.snappy)
    }

    private companion object {
        const val HOVER_SCALE = 1.38f
        const val ENTRANCE_STAGGER_MS = 18L
    }
}
