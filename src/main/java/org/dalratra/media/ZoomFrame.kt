/*
 * Wraps one child view so the user can pinch it between 1x and 4x and drag it sideways while
 * zoomed. Each touch goes first to a ScaleGestureDetector, whose listener rescales the first child
 * around its top centre. Single-finger moves then shift that child's horizontal translation. Both
 * paths end in clampPan, so the shared scale and lastX decide how far the child may slide.
 */
package org.dalratra.media

import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout

internal class ZoomFrame(context: Context) : FrameLayout(context) {
  private val detector: ScaleGestureDetector
  private var scale = 1f
  private var lastX = 0f
  init {
    detector = ScaleGestureDetector(
      context,
      object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(scaleDetector: ScaleGestureDetector): Boolean {
          val target = getChildAt(0) ?: return false
          scale = (scale * scaleDetector.scaleFactor).coerceIn(1f, 4f)
          target.pivotX = width / 2f
          target.pivotY = 0f
          target.scaleX = scale
          target.scaleY = scale
          clampPan(target, target.translationX)
          return true
        }
      }
    )
  }

  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    detector.onTouchEvent(event)
    val target = getChildAt(0)
    if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) {
      // Continue the pan from a finger that stays down, not from where the lifted one was.
      lastX = event.getX(if (event.actionIndex == 0) 1 else 0)
    }
    // Panning happens only when zoomed and with one finger, so two-finger gestures are left to the
    // detector.
    if (target != null && scale > 1f && event.pointerCount == 1) {
      when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> lastX = event.x
        MotionEvent.ACTION_MOVE -> {
          clampPan(target, target.translationX + event.x - lastX)
          lastX = event.x
        }
      }
    }
    // While a pinch is in progress the event is consumed here, so children do not also react to
    // it.
    return if (detector.isInProgress) true else super.dispatchTouchEvent(event)
  }

  private fun clampPan(target: View, wanted: Float) {
    // For example, width 400 at scale 2 gives maxPan 200, which keeps the scaled child's edges at
    // or beyond the frame's edges.
    val maxPan = width * (scale - 1f) / 2f
    target.translationX = wanted.coerceIn(-maxPan, maxPan)
  }
}
