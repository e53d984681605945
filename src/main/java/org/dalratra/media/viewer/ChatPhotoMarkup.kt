/*
 * Draws freehand strokes over a photo. Each stroke stores its points and width as fractions of a
 * destination rectangle. The same strokes can therefore be drawn through draw onto any canvas, or
 * burned into a full-size copy through render. Points become a smoothed Path of quadratic curves.
 * Light colours are drawn twice, with a translucent dark line beneath.
 */
package org.dalratra.media.viewer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.max

object ChatPhotoMarkup {
  val colors = intArrayOf(
    Color.WHITE, Color.BLACK, Color.rgb(255, 59, 48), Color.rgb(255, 149, 0),
    Color.rgb(255, 204, 0), Color.rgb(52, 199, 89), Color.rgb(10, 132, 255),
    Color.rgb(191, 89, 242)
  )

  class Stroke(val color: Int, val width: Float, val points: ArrayList<Pair<Float, Float>> = arrayListOf())

  fun render(source: Bitmap, strokes: List<Stroke>): Bitmap {
    // Drawing goes into this new bitmap, so the source bitmap is left untouched.
    val bitmap = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawBitmap(source, 0f, 0f, null)
    // Normalised points map onto the whole bitmap, so point (0.5, 0.5) lands at its centre.
    val dest = RectF(0f, 0f, source.width.toFloat(), source.height.toFloat())
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      strokeCap = Paint.Cap.ROUND
      strokeJoin = Paint.Join.ROUND
    }
    // One Paint is shared, and draw sets colour and width for every stroke, so no stroke inherits
    // another's settings.
    for (stroke in strokes) draw(canvas, stroke, dest, paint)
    return bitmap
  }

  fun draw(canvas: Canvas, stroke: Stroke, dest: RectF, paint: Paint) {
    val path = path(stroke, dest) ?: return
    // For example, width 0.01 on a 1000-pixel-wide dest gives 10 px, and anything smaller than 1.5
    // px is raised to 1.5.
    val width = max(stroke.width * dest.width(), 1.5f)
    // Light colours get a dark outline underneath so they stay visible.
    if (isLight(stroke.color)) {
      paint.color = Color.argb(115, 0, 0, 0)
      paint.strokeWidth = width + 1.4f
      canvas.drawPath(path, paint)
    }
    paint.color = stroke.color
    paint.strokeWidth = width
    canvas.drawPath(path, paint)
  }

  private fun path(stroke: Stroke, dest: RectF): Path? {
    val points = stroke.points
    if (points.isEmpty()) return null
    val path = Path()
    val first = pathMap(dest, points[0])
    path.moveTo(first.first, first.second)
    // A single point becomes a zero-length line, so the round cap renders it as a dot.
    if (points.size == 1) {
      path.lineTo(first.first, first.second)
      return path
    }
    if (points.size == 2) {
      val second = pathMap(dest, points[1])
      path.lineTo(second.first, second.second)
      return path
    }
    // Each earlier point is the control point and the curve ends midway to the next point. With A,
    // B, C this gives a curve to mid(A,B) and then one to mid(B,C).
    for (i in 1 until points.size) {
      val previous = pathMap(dest, points[i - 1])
      val point = pathMap(dest, points[i])
      val mid = (previous.first + point.first) / 2f to (previous.second + point.second) / 2f
      path.quadTo(previous.first, previous.second, mid.first, mid.second)
    }
    // Curves stop at the last midpoint, so a straight segment finishes the stroke on the final
    // point.
    val last = pathMap(dest, points.last())
    path.lineTo(last.first, last.second)
    return path
  }

  // Maps a normalised point into the destination rectangle.
  private fun pathMap(f: RectF, pair: Pair<Float, Float>): Pair<Float, Float> =
    f.left + pair.first * f.width() to f.top + pair.second * f.height()

  /**
   * Weighted luminance from 0 to 1, where white scores 1.0. Yellow (255,204,0) scores about 0.77
   * and counts as light, while orange (255,149,0) scores about 0.64 and does not.
   */
  private fun isLight(color: Int): Boolean {
    val value = 0.299f * (Color.red(color) / 255f) + 0.587f * (Color.green(color) / 255f) +
      0.114f * (Color.blue(color) / 255f)
    return value > 0.72f
  }
}
