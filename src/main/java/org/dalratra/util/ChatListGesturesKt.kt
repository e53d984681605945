/*
 * Attaches a touch listener that tracks whether the finger left the touch slop and passes every
 * event to a GestureDetector. The detector calls onTap only on a confirmed single tap with no
 * movement while the list is not scrolling. Every down, move, up and cancel also calls
 * ChatListGestures.allowParentIntercept.
 */
package org.dalratra.util

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

/**
 * Runs [onTap] on a confirmed single tap, unless the finger moved past the touch
 * slop or the enclosing list is scrolling.
 */
fun View.setTapIfListIdle(onTap: () -> Unit) {
    isClickable = true
    isFocusable = true
    val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    var downX = 0f
    var downY = 0f
    // Shared by the touch listener and the detector callback, and reset on each down.
    var moved = false
    val detector = android.view.GestureDetector(
        context,
        object : android.view.GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown keeps the detector tracking the gesture, so that a single
            // tap can be confirmed.
            override fun onDown(e: MotionEvent): Boolean = true
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (moved) return false
                if (ChatListGestures.isListScrolling(this@setTapIfListIdle)) return false
                performClick()
                onTap()
                return true
            }
        }
    )
    setOnClickListener(null)
    setOnTouchListener { _, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                moved = false
                ChatListGestures.allowParentIntercept(this)
            }
            MotionEvent.ACTION_MOVE -> {
                if (!moved) {
                    val dx = abs(event.x - downX)
                    val dy = abs(event.y - downY)
                    // Checked per axis and sticky until the next down; with a slop of 24, moving
                    // 20 px on both axes still counts as a tap.
                    moved = dx > touchSlop || dy > touchSlop
                }
                ChatListGestures.allowParentIntercept(this)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                ChatListGestures.allowParentIntercept(this)
        }
        detector.onTouchEvent(event)
        // Consuming every event keeps the view's own onTouchEvent from running, so clicks come
        // only through the detector.
        true
    }
}
