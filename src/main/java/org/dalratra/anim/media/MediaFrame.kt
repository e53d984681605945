/*
 * Holds the mutable geometry of one drawn media element (image rect, clip rect and four corner
 * radii) and fills it in place, either by copying another frame or by interpolating between two.
 * Callers keep one instance and rewrite it on each draw, so no frame objects are allocated while
 * animating.
 */
package org.dalratra.anim.media

import android.graphics.RectF

/**
 * Geometry for one media element in the space it is drawn into: where its source is mapped, what it
 * is clipped to, and with what corner radii.
 *
 * Two frames describe the two ends of an animation; [lerp] interpolates every channel between them
 * with the same progress value.
 *
 * All rects are in one coordinate space (typically the surface view's own).
 * */
class MediaFrame(
  /** Where the source image is drawn. Anything outside [clip] gets cropped. */
  val image: RectF = RectF(),
  /** The visible region; everything outside it is discarded. */
  val clip: RectF = RectF(),
  /** Corner radii as `[topLeft, topRight, bottomRight, bottomLeft]`, in pixels (0 = square). */
  val radii: FloatArray = FloatArray(4),
) {
  /** Copies [other] into this frame. Used as a lerp destination. */
  fun set(other: MediaFrame): MediaFrame {
    // Values are copied, not references, so this frame stays independent of other after the call.
    image.set(other.image)
    clip.set(other.clip)
    other.radii.copyInto(radii)
    return this
  }

  /** Writes `lerp(from, to, t)` of every channel (rects channel-wise, radii linearly). */
  fun lerp(from: MediaFrame, to: MediaFrame, t: Float): MediaFrame {
    lerp(image, from.image, to.image, t)
    lerp(clip, from.clip, to.clip, t)
    // Example: from radius 0 to radius 24 at t = 0.5 gives 12; a t outside 0..1 extrapolates past
    // either end.
    for (i in 0 until 4) radii[i] = from.radii[i] + (to.radii[i] - from.radii[i]) * t
    return this
  }
}

/** Writes the channel-wise interpolation of [a] and [b] at [t] into [out]. */
internal fun lerp(out: RectF, a: RectF, b: RectF, t: Float) {
  out.set(
    a.left + (b.left - a.left) * t,
    a.top + (b.top - a.top) * t,
    a.right + (b.right - a.right) * t,
    a.bottom + (b.bottom - a.bottom) * t,
  )
}
