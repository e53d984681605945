/*
 * Turns a source bitmap and a ChatMediaEditState into a new edited bitmap, and makes square
 * previews for the filter choices. render rotates first, then draws through one color matrix built
 * from the preset filter followed by the tone sliders, then crops, so crop fractions refer to the
 * rotated frame. thumbnail reuses render on a copy of the state with tones and crop cleared. One
 * shared Paint is changed only under a lock, and each intermediate bitmap is recycled once the
 * next stage has copied it.
 */
package org.dalratra.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Renders an edit state onto a bitmap, and builds square filter thumbnails. */
object ChatMediaEditRender {
    /**
     * Shared by every call; its color filter is set and cleared inside synchronized blocks so
     * concurrent renders do not draw with each other's filter.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /**
     * Returns the same instance when the longest side already fits, so a caller must check before
     * recycling the result; otherwise scales proportionally, e.g. 4000x3000 with maxSide 1280
     * gives scale 0.32 and 1280x960, each side at least 1.
     */
    fun scaled(source: Bitmap, maxSide: Int): Bitmap {
        val longest = max(source.width, source.height)
        if (longest <= maxSide) return source
        val scale = maxSide.toFloat() / longest.toFloat()
        return Bitmap.createScaledBitmap(
            source,
            max(1, (source.width * scale).roundToInt()),
            max(1, (source.height * scale).roundToInt()),
            true,
        )
    }

    /**
     * The returned bitmap is newly created and owned by the caller; source is not recycled here.
     */
    fun render(source: Bitmap, state: ChatMediaEditState, applyCrop: Boolean): Bitmap {
        val rotated = rotated(source, state.rotation)
        val toned = Bitmap.createBitmap(rotated.width, rotated.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(toned)
        synchronized(paint) {
            paint.colorFilter = ColorMatrixColorFilter(colorMatrix(state))
            canvas.drawBitmap(rotated, 0f, 0f, paint)
            paint.colorFilter = null
        }
        // rotated is source itself when no turn is needed, and source must survive for the caller.
        if (rotated !== source && rotated !== toned) rotated.recycle()
        if (!applyCrop || !state.hasCrop) return toned
        // The fractional crop is mapped onto the rotated, toned pixels.
        val rect = cropPixels(toned.width, toned.height, state.crop) ?: return toned
        val result = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
        Canvas(result).drawBitmap(toned, -rect.left.toFloat(), -rect.top.toFloat(), null)
        // toned is dropped once it has been copied into the cropped result.
        toned.recycle()
        return result
    }

    /**
     * Keeps the rotation and swaps in only filterId, so each thumbnail shows just that preset on
     * the current orientation, center-cropped and scaled to a side x side square.
     */
    fun thumbnail(source: Bitmap, state: ChatMediaEditState, filterId: String, side: Int): Bitmap {
        val preview = state.copy().apply {
            this.filterId = filterId
            brightness = 0f
            contrast = 0f
            saturation = 0f
            warmth = 0f
            crop.set(0f, 0f, 1f, 1f)
        }
        val full = render(source, preview, applyCrop = false)
        // Takes the middle square of the frame, e.g. 400x300 gives the source rect 50,0,350,300.
        val crop = min(full.width, full.height)
        val square = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        synchronized(paint) {
            Canvas(square).drawBitmap(
                full,
                Rect((full.width - crop) / 2, (full.height - crop) / 2, (full.width + crop) / 2, (full.height + crop) / 2),
                Rect(0, 0, side, side),
                paint,
            )
        }
        if (full !== source) full.recycle()
        return square
    }

    private fun rotated(source: Bitmap, rotation: Int): Bitmap {
        // Normalizes any integer, including negatives, to 0..3 quarter turns, e.g. -1 becomes 3
        // and renders as 270 degrees.
        val quarterTurns = ((rotation % 4) + 4) % 4
        if (quarterTurns == 0) return source
        return Bitmap.createBitmap(
            source,
            0,
            0,
            source.width,
            source.height,
            Matrix().apply { postRotate(quarterTurns * 90f) },
            true,
        )
    }

    /**
     * Maps fractional crop edges to pixels, clamping so left and top stay inside and the rect is
     * at least one pixel wide and tall, e.g. width 1000 with left 0.25 and right 0.75 gives
     * columns 250 to 750.
     */
    private fun cropPixels(width: Int, height: Int, crop: RectF): Rect? {
        val left = (crop.left * width).roundToInt().coerceIn(0, width - 1)
        val top = (crop.top * height).roundToInt().coerceIn(0, height - 1)
        val right = (crop.right * width).roundToInt().coerceIn(left + 1, width)
        val bottom = (crop.bottom * height).roundToInt().coerceIn(top + 1, height)
        return if (right - left >= 1 && bottom - top >= 1) Rect(left, top, right, bottom) else null
    }

    private fun colorMatrix(state: ChatMediaEditState): ColorMatrix {
        val matrix = filterMatrix(state.filterId)
        // postConcat applies the tone adjustments after the preset, so the sliders act on already
        // filtered colors.
        matrix.postConcat(toneMatrix(state))
        return matrix
    }

    private fun filterMatrix(id: String): ColorMatrix {
        val result = ColorMatrix()
        // Any other id, including ORIGINAL, leaves the identity matrix.
        when (id) {
            "mono" -> result.setSaturation(0f)
            "noir" -> {
                // Desaturates, raises contrast, then darkens every channel by 18 on the 0..255
                // scale.
                result.setSaturation(0f)
                result.postConcat(contrast(1.45f))
                result.postConcat(brightness(-18f))
            }

            "tonal" -> {
                result.setSaturation(0.15f)
                result.postConcat(contrast(1.12f))
            }

            "sepia" -> result.mix(sepia(), 0.85f)
            "vivid" -> result.setSaturation(1.55f)
            "warm" -> result.postConcat(temperature(28f))
            "cool" -> result.postConcat(temperature(-28f))
            "chrome" -> {
                result.setSaturation(1.35f)
                result.postConcat(contrast(1.22f))
                result.postConcat(temperature(-12f))
            }

            "fade" -> {
                result.setSaturation(0.82f)
                result.postConcat(contrast(0.82f))
                result.postConcat(brightness(16f))
            }

            "instant" -> {
                result.setSaturation(1.12f)
                result.postConcat(contrast(1.08f))
                result.postConcat(temperature(18f))
            }

            "process" -> {
                result.setSaturation(0.9f)
                result.postConcat(contrast(1.28f))
                result.postConcat(temperature(-16f))
            }

            "transfer" -> {
                // Blends identity toward sepia by 0.45 on a fresh matrix, then applies the shared
                // contrast and brightness helpers.
                result.set(ColorMatrix().apply { mix(sepia(), 0.45f) })
                result.postConcat(contrast(0.92f))
                result.postConcat(brightness(8f))
            }
        }
        return result
    }

    private fun toneMatrix(state: ChatMediaEditState): ColorMatrix {
        val result = ColorMatrix()
        fun concat(value: ColorMatrix) { result.postConcat(value) }
        // Zero sliders are skipped; the saturation factor 1 + s is clamped to 0..2, so s = -1
        // gives grayscale.
        if (state.saturation != 0f) concat(ColorMatrix().apply { setSaturation((1f + state.saturation).coerceIn(0f, 2f)) })
        // For example contrast 1 gives scale 1.35, brightness 1 adds 63.75 per channel, and warmth
        // 1 moves red up and blue down by 36.
        if (state.contrast != 0f) concat(contrast(1f + state.contrast * 0.35f))
        if (state.brightness != 0f) concat(brightness(state.brightness * 0.25f * 255f))
        if (state.warmth != 0f) concat(temperature(state.warmth * 36f))
        return result
    }

    /**
     * Scales each color channel around mid gray 128 and leaves alpha alone: out = scale*in + (1 -
     * scale)*128, so with 1.45 a value of 128 stays 128 and 200 becomes 232.4.
     */
    private fun contrast(scale: Float): ColorMatrix {
        val translate = (1f - scale) * 128f
        return ColorMatrix(floatArrayOf(
            scale, 0f, 0f, 0f, translate,
            0f, scale, 0f, 0f, translate,
            0f, 0f, scale, 0f, translate,
            0f, 0f, 0f, 1f, 0f,
        ))
    }

    private fun brightness(amount: Float): ColorMatrix = ColorMatrix(floatArrayOf(
        1f, 0f, 0f, 0f, amount,
        0f, 1f, 0f, 0f, amount,
        0f, 0f, 1f, 0f, amount,
        0f, 0f, 0f, 1f, 0f,
    ))

    /**
     * Adds shift to red and subtracts it from blue; positive warms, negative cools.
     */
    private fun temperature(shift: Float): ColorMatrix = ColorMatrix(floatArrayOf(
        1f, 0f, 0f, 0f, shift,
        0f, 1f, 0f, 0f, 0f,
        0f, 0f, 1f, 0f, -shift,
        0f, 0f, 0f, 1f, 0f,
    ))

    private fun sepia(): ColorMatrix = ColorMatrix(floatArrayOf(
        0.393f, 0.769f, 0.189f, 0f, 0f,
        0.349f, 0.686f, 0.168f, 0f, 0f,
        0.272f, 0.534f, 0.131f, 0f, 0f,
        0f, 0f, 0f, 1f, 0f,
    ))

    /**
     * Linearly interpolates all 20 entries between the current matrix and effect, so amount 0
     * keeps it and 1 replaces it; sepia at 0.85 on identity gives a red-to-red weight of 0.15 +
     * 0.393*0.85, about 0.484.
     */
    private fun ColorMatrix.mix(effect: ColorMatrix, amount: Float) {
        val base = array
        val target = effect.array
        val mixed = FloatArray(base.size) { index -> base[index] * (1f - amount) + target[index] * amount }
        set(ColorMatrix(mixed))
    }
}
