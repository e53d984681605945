/*
 * Holds one photo's edit settings, which ChatMediaEditRender reads to draw its output without
 * altering the source bitmap.
 */
package org.dalratra.media

import android.graphics.RectF

/** Non-destructive edit settings for one photo. */
class ChatMediaEditState {
    /**
     * Counted in quarter turns; render multiplies by 90 degrees.
     */
    var rotation = 0
    var filterId = ChatMediaFilter.ORIGINAL
    /**
     * Edges as fractions 0..1 of the rotated image.
     */
    val crop = RectF(0f, 0f, 1f, 1f)
    var brightness = 0f
    var contrast = 0f
    var saturation = 0f
    var warmth = 0f
    /**
     * Edges within 0.001 of the frame count as uncropped.
     */
    val hasCrop: Boolean get() = crop.left > 0.001f || crop.top > 0.001f ||
        crop.right < 0.999f || crop.bottom < 0.999f
    fun isIdentity(): Boolean = rotation == 0 && filterId == ChatMediaFilter.ORIGINAL && !hasCrop &&
        brightness == 0f && contrast == 0f && saturation == 0f && warmth == 0f

    /**
     * crop is copied with set, not shared.
     */
    fun copy(): ChatMediaEditState = ChatMediaEditState().also {
        it.rotation = rotation
        it.filterId = filterId
        it.brightness = brightness
        it.contrast = contrast
        it.saturation = saturation
        it.warmth = warmth
        it.crop.set(crop)
    }

    fun reset() {
        rotation = 0
        filterId = ChatMediaFilter.ORIGINAL
        brightness = 0f
        contrast = 0f
        saturation = 0f
        warmth = 0f
        crop.set(0f, 0f, 1f, 1f)
    }
}
