package org.dalratra.anim.overlay

import android.graphics.Rect
import android.view.MotionEvent

import org.dalratra.anim.haptics.IosHaptics

/**
 * Hit-test manager for a slide-select action list.
 *
 * Tracks which [ActionRowView] the finger is currently over and fires one callback on
 * release. Register rows in [rows], then forward raw touch coordinates via [onTouch].
 */
internal class SlideSelectTracker(private val onSelect: (ActionRowView) -> Unit) {

    val rows = ArrayList<ActionRowView>()
    private var highlighted: ActionRowView? = null
    private val rect = Rect()
    private val loc = IntArray(2)

    /** Returns the visible row whose on-screen bounds contain (rawX, rawY), or null. */
    fun rowAt(rawX: Float, rawY: Float): ActionRowView? {
        for (row in rows) {
            // Hidden rows never match. The first visible match in list order wins.
            if (!row.isShown) continue
            row.getLocationOnScreen(loc)
            // Bounds are on-screen so they match raw coordinates. Rect.contains excludes the right
            // and bottom edges.
            rect.set(loc[0], loc[1], loc[0] + row.width, loc[1] + row.height)
            if (rect.contains(rawX.toInt(), rawY.toInt())) return row
        }
        return null
    }

    /**
     * Feeds a raw touch event. Handles ACTION_DOWN/MOVE (highlight tracking) and
     * ACTION_UP/CANCEL (selection commit). Returns true only on ACTION_UP when a row was under
     * the finger and [onSelect] was invoked.
     */
    fun onTouch(action: Int, rawX: Float, rawY: Float): Boolean {
        when (action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val row = rowAt(rawX, rawY)
                if (row !== highlighted) {
                    highlighted?.setHighlighted(false)
                    row?.setHighlighted(true)
                    // A tick fires only when moving from one row straight to another, not on the
                    // first highlight or when leaving all rows.
                    if (row != null && highlighted != null) IosHaptics.selection(row)
                    highlighted = row
                }
                return false
            }
            MotionEvent.ACTION_UP -> {
                // The commit uses the row hovered at the last DOWN or MOVE, not the release
                // coordinates.
                val selected = highlighted
                highlighted?.setHighlighted(false)
                // State is cleared before onSelect runs.
                highlighted = null
                return if (selected != null) {
                    onSelect(selected)
                    true
                } else {
                    false
                }
            }
            // A cancel clears the highlight without selecting.
            MotionEvent.ACTION_CANCEL -> {
                highlighted?.setHighlighted(false)
                highlighted = null
                return false
            }
        }
        return false
    }
}
