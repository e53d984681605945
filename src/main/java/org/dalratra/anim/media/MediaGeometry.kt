/*
 * Computes where an image of a given pixel size lands inside target bounds under one uniform
 * scale, always centered. The image either covers the bounds (centerCrop) or fits inside them
 * (fitCenter). Both write into a caller-supplied rect, so callers that run every frame can pass a
 * reused one.
 */
package org.dalratra.anim.media

import android.graphics.RectF

/**
 * Frame math: how a source image is mapped into a target region on screen.
 * */
object MediaGeometry {
  /**
   * Maps an image of [imageW]×[imageH] into [bounds] at a uniform scale, cropping any overflow
   * (center crop). Writes the result into [out] and returns it.
   *
   * The result is generally wider/taller than [bounds]; the overflow is clipped by the caller.
   * An empty or unknown-sized image falls back to the whole [bounds].
   * */
  fun centerCrop(imageW: Int, imageH: Int, bounds: RectF, out: RectF = RectF()): RectF {
    if (imageW <= 0 || imageH <= 0) {
      out.set(bounds)
      return out
    }
    // The larger ratio makes both sides reach the bounds: 100×50 into 200×200 gives scale max(2,
    // 4) = 4, an image of 400×200, spanning x from -100 to 300.
    val scale = maxOf(bounds.width() / imageW, bounds.height() / imageH)
    val w = imageW * scale
    val h = imageH * scale
    out.set(
      bounds.centerX() - w / 2f, bounds.centerY() - h / 2f,
      bounds.centerX() + w / 2f, bounds.centerY() + h / 2f,
    )
    return out
  }

  /**
   * Maps an image of [imageW]×[imageH] into [bounds] at a uniform scale, fully contained and
   * centered; the letterbox area stays empty. Writes into [out] and returns it.
   * An empty or unknown-sized image falls back to the whole [bounds].
   * */
  fun fitCenter(imageW: Int, imageH: Int, bounds: RectF, out: RectF = RectF()): RectF {
    if (imageW <= 0 || imageH <= 0) {
      out.set(bounds)
      return out
    }
    // The smaller ratio keeps both sides inside: the same 100×50 into 200×200 gives scale 2, an
    // image of 200×100, spanning y from 50 to 150.
    val scale = minOf(bounds.width() / imageW, bounds.height() / imageH)
    val w = imageW * scale
    val h = imageH * scale
    out.set(
      bounds.centerX() - w / 2f, bounds.centerY() - h / 2f,
      bounds.centerX() + w / 2f, bounds.centerY() + h / 2f,
    )
    return out
  }
}
