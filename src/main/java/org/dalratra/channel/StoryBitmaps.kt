package org.dalratra.channel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.ByteArrayInputStream

// EXIF-correct + size-bounded bitmap loader for full-bleed story media.
// Phone cameras write the rotation into EXIF, not the pixel data; ignoring it
// makes portraits load sideways.
object StoryBitmaps {
    /** Decode [bytes] in-memory, sample down for OOM safety, then bake the EXIF
     *  rotation into the bitmap. Returns an upright bitmap whose long edge is
     *  at most 1920 px, or null on any failure. The input byte array is not
     *  modified. */
    fun decode(bytes: ByteArray): Bitmap? = try {
        // Empty input returns null before BitmapFactory is called.
        if (bytes.isEmpty()) {
            null
        } else {
            // Two-pass decode for memory: first reads bounds only, then samples
            // down so the full-size source is never held in memory.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // Non-positive bounds mean the bytes were not a decodable image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                null
            } else {
                // Largest power-of-two sample size that keeps the long edge
                // at or above 1920 px.
                val target = 1920
                var ratio = 1
                // For 4000x3000, 4000/2 = 2000 is at least 1920, so the ratio becomes 2. Then
                // 4000/4 = 1000 stops the loop, and the decode yields 2000x1500.
                while (Math.max(bounds.outWidth, bounds.outHeight) / (ratio * 2) >= target) ratio *= 2
                val opts = BitmapFactory.Options().apply {
                    inSampleSize = ratio
                }
                // A failed decode makes the whole function return null.
                var bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return null
                val orient = try {
                    // EXIF is read from a separate stream over the same bytes.
                    ExifInterface(ByteArrayInputStream(bytes))
                        .getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL
                        )
                } catch (_: Throwable) { 1 }
                val rotation = when (orient) {
                    ExifInterface.ORIENTATION_ROTATE_90,
                    ExifInterface.ORIENTATION_TRANSPOSE -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270,
                    ExifInterface.ORIENTATION_TRANSVERSE -> 270f
                    else -> 0f
                }
                if (rotation != 0f) {
                    val m = Matrix().apply { postRotate(rotation) }
                    val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
                    // createBitmap can hand back the same instance. Recycling only a replaced
                    // bitmap keeps the returned one usable.
                    if (rotated != bmp) bmp.recycle()
                    bmp = rotated
                }
                // Final long-edge clamp, since power-of-two sampling can leave
                // the bitmap above [target].
                val longEdge = Math.max(bmp.width, bmp.height)
                if (longEdge > target) {
                    // Continuing the example, 2000x1500 is scaled by 0.96 to 1920x1440.
                    val s = target.toFloat() / longEdge
                    // The floor of 1 matters for extreme strips. A 5000 px by 1 px image would
                    // otherwise scale to 0 px tall, a size a bitmap cannot have.
                    val down = Bitmap.createScaledBitmap(
                        bmp,
                        (bmp.width * s).toInt().coerceAtLeast(1),
                        (bmp.height * s).toInt().coerceAtLeast(1),
                        true
                    )
                    if (down != bmp) bmp.recycle()
                    bmp = down
                }
                bmp
            }
        }
    } catch (_: Throwable) {
        // Decoding can throw on truncated or unsupported data; never crash
        // the editor over it.
        null
    }
}
