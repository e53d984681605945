/*
 * Draws a bitmap through a BitmapShader whose local matrix stretches the whole bitmap onto the
 * frame's image rect, then fills the frame's clip shape with that paint. Only the part of the
 * mapped image inside the clip appears, with the requested corners. The shader is rebuilt only
 * when a different bitmap arrives, and the path, matrix and radii buffers are reused across calls,
 * so one renderer serves one caller's draws in sequence.
 */
package org.dalratra.anim.media

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader

/**
 * Paints a [Bitmap] into a [MediaFrame] on a [Canvas], mapping it onto the frame's image rect and
 * clipping it to the frame's clip rect.
 *
 * It is deliberately a plain class, not a `View` — a view (see [MediaTileView]) owns one and calls
 * [draw] from its own `onDraw`.
 *
 * The corner geometry is a single [Path]. If any radius is positive, the shape is built with the
 * per-corner [Path.addRoundRect]; otherwise a plain rect is drawn. The radii array is allocated
 * once, not per draw.
 * */
class MediaFrameRenderer {
  private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
  private val matrix = Matrix()
  private val bitmapRect = RectF()
  private val path = Path()
  // Eight corner-radius components, allocated once and reused — not built per corner per frame.
  private val cornerRadii = FloatArray(8)

  private var shaderBitmap: Bitmap? = null

  /** Global opacity of drawn media, `0..255` (frames fading in/out use this). */
  var alpha: Int
    get() = paint.alpha
    set(value) { paint.alpha = value }

  /** Draws [bitmap] into [frame] on [canvas]. */
  fun draw(canvas: Canvas, bitmap: Bitmap, frame: MediaFrame) {
    // The check is by identity: the same bitmap object reuses the cached shader, and any other
    // object gets a new one.
    if (shaderBitmap !== bitmap) {
      paint.shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
      shaderBitmap = bitmap
    }
    bitmapRect.set(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
    // FILL scales x and y independently, so the aspect ratio holds only if the image rect already
    // has the bitmap's aspect, as centerCrop produces. Example: a 100×50 bitmap onto a 200×100
    // rect scales by 2 on both axes.
    matrix.setRectToRect(bitmapRect, frame.image, Matrix.ScaleToFit.FILL)
    paint.shader.setLocalMatrix(matrix)
    drawShape(canvas, frame.clip, frame.radii, paint)
  }

  /**
   * Fills [rect] with [paint], rounded by [radii]. All-zero radii go straight to [Canvas.drawRect];
   * otherwise the radii fold into one [Path.addRoundRect] with per-corner radii.
   */
  fun drawShape(canvas: Canvas, rect: RectF, radii: FloatArray, paint: Paint) {
    // Negative radii also count as square; if even one corner is positive, the path branch handles
    // all four.
    if (radii.all { it <= 0f }) {
      canvas.drawRect(rect, paint)
      return
    }
    // addRoundRect takes 8 floats: (x,y) pairs for top-left, top-right, bottom-right, bottom-left.
    for (i in 0 until 4) {
      val r = radii[i]
      // Each corner gets equal x and y radii, so the corners are circular; radii [8,0,8,0] become
      // [8,8,0,0,8,8,0,0].
      cornerRadii[i * 2] = r
      cornerRadii[i * 2 + 1] = r
    }
    path.reset()
    path.addRoundRect(rect, cornerRadii, Path.Direction.CW)
    canvas.drawPath(path, paint)
  }
}
