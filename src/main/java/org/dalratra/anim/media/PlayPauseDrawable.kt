/*
 * Draws a play/pause icon as one path of two four-vertex quads whose corners are interpolated by a
 * spring value between the play and pause vertex tables, then scaled from the unit square into the
 * drawable's bounds. setPlaying picks the target and either animates or snaps the spring. Each
 * spring tick invalidates the drawable, and draw rebuilds the path from the current value. Alpha
 * and color filter are stored on the single paint and take effect on the next draw.
 */
package org.dalratra.anim.media

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt

import org.dalratra.anim.IosSpring
import org.dalratra.anim.spring.SpringAnimator

/**
 * An animated play ⇄ pause glyph that morphs its geometry continuously between the two shapes,
 * as a [Drawable] so any view or button can host it.
 *
 * A play triangle is two trapezoids and pause is two bars; each vertex of one travels in a straight
 * line to the matching vertex of the other as a spring moves from `0` (play) to `1` (pause). Drawing
 * the union of the two trapezoids with the non-zero fill rule yields a single region whose edges
 * morph continuously, not a crossfade. Geometry is normalised to the unit square and scaled by the
 * bounds, so the glyph is size-independent.
 * */
class PlayPauseDrawable(
  @ColorInt color: Int,
) : Drawable() {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

  /**
   * It starts at 0, so a new drawable shows play, matching isPlaying = false.
   */
  private val morph = SpringAnimator(0f, IosSpring.snappy, 1f / 500f) {
    invalidateSelf()
  }

  private val path = Path()

  /** Whether the target state is "playing" (the glyph shows pause bars). */
  var isPlaying = false
    private set

  /** Tint color of the glyph. */
  @get:ColorInt
  var color: Int
    get() = paint.color
    set(value) {
      paint.color = value
      invalidateSelf()
    }

  /** Sets the target state; animates by default. */
  fun setPlaying(playing: Boolean, animated: Boolean = true) {
    // An animated call to the current state is a no-op; a non-animated call always snaps.
    if (animated) {
      if (playing == isPlaying) return
    }
    isPlaying = playing
    val target = if (playing) 1f else 0f
    if (animated) morph.animateTo(target) else morph.snapTo(target)
  }

  override fun draw(canvas: Canvas) {
    val b = bounds
    val t = morph.value
    path.reset()
    // The path is reset each draw, and both quads go into it so that a single drawPath fills them
    // together.
    addQuad(PLAY_LEFT, PAUSE_LEFT, t, b.left.toFloat(), b.top.toFloat(), b.width().toFloat(), b.height().toFloat())
    addQuad(PLAY_RIGHT, PAUSE_RIGHT, t, b.left.toFloat(), b.top.toFloat(), b.width().toFloat(), b.height().toFloat())
    canvas.drawPath(path, paint)
  }

  /// Appends one morphing quad (4 interpolated vertices), scaled from the unit square to bounds.
  private fun addQuad(from: FloatArray, to: FloatArray, t: Float, left: Float, top: Float, w: Float, h: Float) {
    for (i in 0 until 4) {
      // Example: at t = 0.5 the left quad's first vertex moves from (0.28, 0.15) toward (0.22,
      // 0.17) and lands at (0.25, 0.16). In 100×100 bounds at the origin, that is the point (25,
      // 16).
      val x = from[i * 2] + (to[i * 2] - from[i * 2]) * t
      val y = from[i * 2 + 1] + (to[i * 2 + 1] - from[i * 2 + 1]) * t
      val px = left + x * w
      val py = top + y * h
      if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
    }
    path.close()
  }

  override fun setAlpha(alpha: Int) {
    paint.alpha = alpha
    invalidateSelf()
  }

  override fun setColorFilter(cf: ColorFilter?) {
    paint.colorFilter = cf
    invalidateSelf()
  }

  @Deprecated("Deprecated in Java")
  override fun getOpacity() = PixelFormat.TRANSLUCENT

  private companion object {
    // Unit-square (0..1) vertex tables for the two trapezoids of each shape. Paired index-by-index,
    // so the spring's straight-line interpolation moves every vertex continuously from play to pause.
    val PLAY_LEFT = floatArrayOf(0.28f, 0.15f, 0.565f, 0.325f, 0.565f, 0.675f, 0.28f, 0.85f)
    /**
     * The second and third vertices coincide at (0.85, 0.5), so in the play state this quad is a
     * triangle. It shares the edge at x = 0.565 with the left quad, and together they form one
     * triangle. As t rises, the two coincident vertices separate into the right bar's top and
     * bottom corners.
     */
    val PLAY_RIGHT = floatArrayOf(0.565f, 0.325f, 0.85f, 0.5f, 0.85f, 0.5f, 0.565f, 0.675f)
    val PAUSE_LEFT = floatArrayOf(0.22f, 0.17f, 0.42f, 0.17f, 0.42f, 0.83f, 0.22f, 0.83f)
    val PAUSE_RIGHT = floatArrayOf(0.58f, 0.17f, 0.78f, 0.17f, 0.78f, 0.83f, 0.58f, 0.83f)
  }
}
