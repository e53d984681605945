/*
 * Draws a horizontal seek bar whose played and buffered values are clamped to the range 0 to 1,
 * and turns touches into seek fractions. Values come in through apply, which redraws only when
 * something changed. Touches also go through apply, so the bar moves at once, and then onSeek
 * reports the fraction.
 */
package org.dalratra.chrome

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import kotlin.math.max

import org.dalratra.theme.ChatPalette

// Thin capsule track: a pale buffer layer with the played portion drawn over it and a
// tap/drag seek surface. Callers drive it through [apply] and receive seeks through [onSeek].
internal class ChatScrubber(context: Context) : View(context) {
 private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x1A000000 }
 private val bufferPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x33000000 }
 private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ChatPalette.musicAccent }
 private var progress = 0.0
 private var bufferProgress = 0.0
 var onSeek: ((Double) -> Unit)? = null

 init {
  setWillNotDraw(false)
 }

 fun apply(progress: Double, bufferProgress: Double) {
  val played = progress.coerceIn(0.0, 1.0)
  val buffered = bufferProgress.coerceIn(0.0, 1.0)
  // Returning early on identical values avoids an invalidate each time a caller pushes an
  // unchanged position.
  if (this.progress == played && this.bufferProgress == buffered) return
  this.progress = played
  this.bufferProgress = buffered
  invalidate()
 }

 override fun onTouchEvent(event: MotionEvent): Boolean {
  if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE || event.action == MotionEvent.ACTION_UP) {
   // max(width, 1) prevents division by zero before layout. For example, x = 150 on a 300px track
   // gives 0.5, and drags past either end clamp to 0 or 1.
   val fraction = (event.x / max(width, 1)).toDouble().coerceIn(0.0, 1.0)
   // The buffer is raised to at least the touched point, so the played fill never reaches past the
   // buffer layer.
   apply(fraction, max(bufferProgress, fraction))
   onSeek?.invoke(fraction)
   return true
  }
  return super.onTouchEvent(event)
 }

 override fun onDraw(canvas: Canvas) {
  val h = height.toFloat()
  val w = width.toFloat()
  if (h <= 0f || w <= 0f) return
  val corner = h / 2f
  canvas.drawRoundRect(0f, 0f, w, h, corner, corner, trackPaint)
  // Each layer is at least corner * 2 wide, which equals the track height, so zero progress still
  // draws a round cap instead of a squashed rectangle.
  canvas.drawRoundRect(0f, 0f, max(corner * 2f, w * bufferProgress.toFloat()), h, corner, corner, bufferPaint)
  canvas.drawRoundRect(0f, 0f, max(corner * 2f, w * progress.toFloat()), h, corner, corner, fillPaint)
 }
}
