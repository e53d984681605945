/*
 * Shows an image fitted on black and lets the user pinch-zoom it from 1x to 5x and drag it in both
 * directions while zoomed. The scale listener and single-finger moves both change the view's own
 * scale and translation. Each change then goes through clamp, so the scaled view never slides far
 * enough to uncover its original bounds.
 */
package org.dalratra.media

import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

internal class ZoomImage(context: Context) : ImageView(context) {
  private val detector: ScaleGestureDetector
  private var zoom = 1f
  private var lastX = 0f
  private var lastY = 0f
  /**
   * Set when a finger lifts mid-gesture, so the next move re-anchors instead of jumping by the
   * distance between the two fingers.
   */
  private var resetDrag = false
  init {
    detector = ScaleGestureDetector(
      context,
      object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(scaleDetector: ScaleGestureDetector): Boolean {
          zoom = (zoom * scaleDetector.scaleFactor).coerceIn(1f, 5f)
          scaleX = zoom
          scaleY = zoom
          clamp()
          return true
        }
      }
    )
    scaleType = ImageView.ScaleType.FIT_CENTER
    setBackgroundColor(Color.BLACK)
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    detector.onTouchEvent(event)
    if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) {
      resetDrag = true
    }
    if (event.pointerCount == 1 && !detector.isInProgress) {
      when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          // Raw screen coordinates are used because moving the view itself would shift event.x
          // under a still finger.
          lastX = event.rawX
          lastY = event.rawY
        }
        MotionEvent.ACTION_MOVE -> {
          if (resetDrag) {
            lastX = event.rawX
            lastY = event.rawY
            resetDrag = false
          } else if (zoom > 1f) {
            translationX += event.rawX - lastX
            translationY += event.rawY - lastY
            lastX = event.rawX
            lastY = event.rawY
            clamp()
          }
        }
      }
    }
    // Always claims the event, so the rest of the gesture keeps arriving here.
    return true
  }

  private fun clamp() {
    // For example, height 300 at zoom 3 allows translationY up to ±300; at zoom 1 both limits are
    // zero, so the image recentres.
    val maxX = width * (zoom - 1f) / 2f
    val maxY = height * (zoom - 1f) / 2f
    translationX = translationX.coerceIn(-maxX, maxX)
    translationY = translationY.coerceIn(-maxY, maxY)
  }
}
