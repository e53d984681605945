package org.dalratra.theme

import android.graphics.Bitmap

import org.dalratra.anim.overlay.BoxBlur

/** Frosted backdrop behind glass overlays, made from a downscaled snapshot. */
object GlassBackdrop {
    /** Blurs [raw] in place with a blur of [radius] px and returns it. */
    fun apply(raw: Bitmap, radius: Int): Bitmap {
        BoxBlur.apply(raw, radius / 2f)
        return raw
    }
}
