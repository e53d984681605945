package org.dalratra.anim.overlay

import android.graphics.Bitmap
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * A separable box blur: three box-blur passes approximate a Gaussian.
 * Works directly on packed ARGB int pixels.
 */
internal object BoxBlur {

    /** Blurs [bitmap] in place with strength [sigma]. */
    fun apply(bitmap: Bitmap, sigma: Float) {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        blur(pixels, w, h, sigma)
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    fun blur(pixels: IntArray, w: Int, h: Int, sigma: Float) {
        // Three box passes ≈ Gaussian. Box radius from sigma:  r = (sqrt(4σ²+1) − 1) / 2
        val r = (((sqrt(4f * sigma * sigma + 1f) - 1f) / 2f)).roundToInt()
        if (r < 1) return
        val temp = IntArray(w * h)
        repeat(3) {
            pass(pixels, temp, w, h, r) // horizontal, written transposed
            // Each pass transposes, so swapping w and h blurs columns and restores the original
            // layout.
            pass(temp, pixels, h, w, r) // vertical, transposed back
        }
    }

    /** One sliding-window pass along the rows of [src], written transposed into [dst] (both w*h ARGB). */
    private fun pass(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int) {
        val window = r * 2 + 1
        for (y in 0 until h) {
            val row = y * w
            var a = 0
            var rr = 0
            var g = 0
            var b = 0
            for (i in -r..r) {
                // Samples past either edge reuse the edge pixel.
                val c = src[row + i.coerceIn(0, w - 1)]
                // ushr avoids sign extension, since alpha sits in the sign bit.
                a += c ushr 24
                rr += (c shr 16) and 0xFF
                g += (c shr 8) and 0xFF
                b += c and 0xFF
            }
            for (x in 0 until w) {
                // Integer division truncates; each channel sum stays at most 255 × window, so the
                // result fits in 8 bits.
                dst[x * h + y] = (a / window shl 24) or (rr / window shl 16) or
                    (g / window shl 8) or (b / window)
                val drop = src[row + (x - r).coerceAtLeast(0)]
                val add = src[row + (x + r + 1).coerceAtMost(w - 1)]
                a += (add ushr 24) - (drop ushr 24)
                rr += ((add shr 16) and 0xFF) - ((drop shr 16) and 0xFF)
                g += ((add shr 8) and 0xFF) - ((drop shr 8) and 0xFF)
                b += (add and 0xFF) - (drop and 0xFF)
            }
        }
    }
}
