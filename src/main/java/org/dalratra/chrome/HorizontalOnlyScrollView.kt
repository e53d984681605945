package org.dalratra.chrome

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.HorizontalScrollView
import kotlin.math.abs

/**
 * A strip that scrolls horizontally only: once a swipe reads as vertical, it is left to the
 * ancestors and the strip itself doesn't scroll; once it reads as horizontal, ancestors are kept
 * from intercepting it.
 */
internal class HorizontalOnlyScrollView(context: Context) : HorizontalScrollView(context) {
  private var downX = 0f
  private var downY = 0f
  /**
   * This is in pixels, scaled for the display, so it compares directly with the raw ev.x and ev.y
   * deltas.
   */
  private val touchSlop = android.view.ViewConfiguration.get(context).scaledTouchSlop

  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
    when (ev.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        downX = ev.x
        downY = ev.y
        // Let ancestors intercept until the direction of this touch is known.
        parent?.requestDisallowInterceptTouchEvent(false)
      }
      MotionEvent.ACTION_MOVE -> {
        val dx = abs(ev.x - downX)
        val dy = abs(ev.y - downY)
        // The vertical test runs first, and an exact tie between dx and dy matches neither branch,
        // leaving the decision to the next move.
        if (dy > touchSlop && dy > dx) {
          // Vertical: hand the gesture to the ancestors — don't scroll, don't keep stealing.
          parent?.requestDisallowInterceptTouchEvent(false)
          return false
        }
        if (dx > touchSlop && dx > dy) {
          // Horizontal: keep it for the strip so an ancestor can't yank it to a vertical drag later.
          parent?.requestDisallowInterceptTouchEvent(true)
        }
      }
    }
    // Horizontal drags still go through HorizontalScrollView's own slop logic to start scrolling.
    return super.onInterceptTouchEvent(ev)
  }

  override fun onTouchEvent(ev: MotionEvent): Boolean {
    // A mostly vertical move past the touch slop never moves the strip itself.
    if (ev.actionMasked == MotionEvent.ACTION_MOVE) {
      val dx = abs(ev.x - downX)
      val dy = abs(ev.y - downY)
      // This relies on downX and downY recorded in onInterceptTouchEvent, which sees every
      // ACTION_DOWN.
      if (dy > touchSlop && dy > dx) return false
    }
    return super.onTouchEvent(ev)
  }
}
