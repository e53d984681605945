/*
 * Renders a tile in three layers: a placeholder shape, then the bitmap center-cropped into the
 * view bounds with the view's corner radii through a MediaFrameRenderer, then the optional play
 * and badge overlays. setBitmap drives a spring from 0 to 1, and its current value becomes the
 * bitmap's alpha. Every spring tick invalidates the view so that onDraw reads the new value. The
 * frame, bounds, path and paints are fields that are rewritten on each draw rather than allocated.
 */
package org.dalratra.anim.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import org.dalratra.anim.IosSpring
import org.dalratra.anim.internal.dp
import org.dalratra.anim.internal.sp
import org.dalratra.anim.spring.SpringAnimator

/**
 * A rounded media tile that fades a [Bitmap] in.
 *
 * The image is drawn into a [MediaFrame] and clipped to rounded corners on one [Path]; a placeholder
 * is drawn first so there is never a hole before the bitmap lands, then the bitmap reveals over a
 * spring rather than popping in. A play badge and a kind [badgeText] can be overlaid.
 * */
class MediaTileView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
) : View(context, attrs) {
  /** Background color shown until the bitmap has fully revealed. */
  var placeholderColor: Int = Color.rgb(229, 229, 234)
    set(value) {
      field = value
      // The paint takes the color only at construction, so every later change must be pushed into
      // it here.
      placeholderPaint.color = value
      invalidate()
    }

  private val renderer = MediaFrameRenderer()
  private val frame = MediaFrame()
  private val bounds = RectF()

  private val placeholderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = placeholderColor }
  private val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE
    typeface = Typeface.DEFAULT_BOLD
    textSize = context.sp(12f)
  }
  private val triangle = Path()
  private val pill = RectF()

  /**
   * It starts at 1, so a bitmap shown without animation is fully opaque from the first draw.
   */
  private val reveal = SpringAnimator(1f, IosSpring.smooth, 0.004f) { invalidate() }

  var bitmap: Bitmap? = null
    private set

  /** Per-corner radii `[topLeft, topRight, bottomRight, bottomLeft]`, in pixels. */
  val cornerRadii = FloatArray(4)

  /** Optional small kind label drawn in the top-left corner, e.g. `"GIF"`. */
  var badgeText: String? = null
    set(value) {
      field = value
      invalidate()
    }

  /** Draw the centered play badge. */
  var showsPlayButton: Boolean = false
    set(value) {
      field = value
      invalidate()
    }

  /** Sets the same corner radius on all four corners. */
  fun setCorners(radius: Float) = setCorners(radius, radius, radius, radius)

  /** Sets individual corner radii, in pixels, as `[topLeft, topRight, bottomRight, bottomLeft]`. */
  fun setCorners(topLeft: Float, topRight: Float, bottomRight: Float, bottomLeft: Float) {
    cornerRadii[0] = topLeft
    cornerRadii[1] = topRight
    cornerRadii[2] = bottomRight
    cornerRadii[3] = bottomLeft
    invalidate()
  }

  /**
   * Assigns [value], optionally fading it in over a spring (only when attached to a window);
   * otherwise it is shown at once.
   * */
  fun setBitmap(value: Bitmap?, animated: Boolean = false) {
    // Reassigning the same bitmap object neither restarts the fade nor redraws.
    if (bitmap === value) return
    bitmap = value
    // A null bitmap, a detached view or animated = false all snap to 1, so the new state appears
    // at once.
    if (animated && value != null && isAttachedToWindow) {
      reveal.snapTo(0f)
      reveal.animateTo(1f)
    } else {
      reveal.snapTo(1f)
    }
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    bounds.set(0f, 0f, width.toFloat(), height.toFloat())
    val img = bitmap
    // It is clamped so the alpha stays within 0..255 and the placeholder test stays meaningful,
    // whatever value the spring reports.
    val t = reveal.value.coerceIn(0f, 1f)

    // Placeholder under the bitmap until it has fully revealed.
    if (img == null || t < 1f) {
      renderer.drawShape(canvas, bounds, cornerRadii, placeholderPaint)
    }
    if (img != null) {
      frame.clip.set(bounds)
      cornerRadii.copyInto(frame.radii)
      MediaGeometry.centerCrop(img.width, img.height, bounds, frame.image)
      // Example: t = 0.5 gives alpha 127; t = 1 gives 255.
      renderer.alpha = (255f * t).toInt()
      renderer.draw(canvas, img, frame)
    }

    if (showsPlayButton) drawPlayButton(canvas)
    badgeText?.let { drawBadge(canvas, it) }
  }

  private fun drawPlayButton(canvas: Canvas) {
    // The triangle's half-height s is 0.42 of the circle radius, its tip is at cx + s and its back
    // edge at cx − 0.7s. With r = 22 dp, s ≈ 9.2 dp and the triangle spans from about cx − 6.5 to
    // cx + 9.2.
    val r = dp(22f)
    val cx = width / 2f
    val cy = height / 2f
    overlayPaint.color = Color.argb(115, 0, 0, 0)
    canvas.drawCircle(cx, cy, r, overlayPaint)

    val s = r * 0.42f
    triangle.reset()
    triangle.moveTo(cx - s * 0.7f, cy - s)
    triangle.lineTo(cx + s, cy)
    triangle.lineTo(cx - s * 0.7f, cy + s)
    triangle.close()
    overlayPaint.color = Color.WHITE
    canvas.drawPath(triangle, overlayPaint)
  }

  private fun drawBadge(canvas: Canvas, label: String) {
    val pad = dp(6f)
    // These local width and height shadow the view's own properties inside this method.
    val width = pad * 2 + badgePaint.measureText(label)
    val height = dp(20f)
    val margin = dp(6f)
    pill.set(margin, margin, margin + width, margin + height)
    overlayPaint.color = Color.argb(115, 0, 0, 0)
    canvas.drawRoundRect(pill, height / 2f, height / 2f, overlayPaint)

    // Ascent is negative, so this centers the glyphs vertically: with ascent −11 and descent 3,
    // the baseline sits 4 px below the pill's center.
    val baseline = pill.centerY() - (badgePaint.descent() + badgePaint.ascent()) / 2f
    canvas.drawText(label, pill.left + pad, baseline, badgePaint)
  }
}
