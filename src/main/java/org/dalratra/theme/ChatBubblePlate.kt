/*
 * Draws chat bubble bitmaps and caches them by size and drawing parameters. render first fills a
 * rounded rectangle, then paints a diagonal three-stop gradient in an offscreen layer and cuts it
 * down to a ring mask with DST_IN, so the colour shows only along the border. image hands back the
 * same cached Bitmap for equal keys, so callers share the instance.
 */
package org.dalratra.theme

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.util.LruCache

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

import org.dalratra.util.AndroidUtilities

/**
 * Битмапы пузырей: скруглённая заливка и градиентная обводка,
 * с LRU-кешем по размеру и параметрам отрисовки.
 */
object ChatBubblePlate {
    const val BORDER_WIDTH_DP = 0.8f
    const val CORNER_RADIUS_DP = 14f

    /**
     * Entries are weighed in kilobytes, so the capacity of 96 is a memory budget in KB, not a
     * bitmap count.
     */
    private val exactCache = object : LruCache<String, Bitmap>(96) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    /**
     * Битмап пузыря с заливкой colors.fill и градиентной обводкой; снаружи скругления прозрачный.
     */
    fun image(
        widthPx: Int,
        heightPx: Int,
        colors: GlassBubbleColors,
        cornerRadiusPx: Float = AndroidUtilities.dpf(CORNER_RADIUS_DP),
        borderWidthPx: Float = AndroidUtilities.dpf(BORDER_WIDTH_DP),
    ): Bitmap {
        val w = max(1, widthPx)
        val h = max(1, heightPx)
        // Density, radius and border width are part of the key, so a change in any of them makes a
        // new bitmap instead of reusing a stale one.
        val key = "v6:${w}x$h|${colors.hashId}|${AndroidUtilities.density}|$cornerRadiusPx|$borderWidthPx"
        exactCache.get(key)?.let { return it }
        val bitmap = render(w, h, colors, cornerRadiusPx, borderWidthPx)
        exactCache.put(key, bitmap)
        return bitmap
    }

    private fun render(
        w: Int,
        h: Int,
        colors: GlassBubbleColors,
        cornerRadiusPx: Float,
        borderWidthPx: Float,
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val rect = RectF(0f, 0f, w.toFloat(), h.toFloat())
        // Clamped to half the shorter side: a 40x20 bitmap with radius 14 gets radius 10.
        val radius = cornerRadiusPx.coerceAtMost(min(w, h) / 2f)
        val r = radius

        // 1) Заливка bubble-цветом. Снаружи pill прозрачный.
        canvas.drawRoundRect(rect, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colors.fill
        })

        // 2) Кольцо обводки как маска, полностью внутри pill.
        val maskBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val mask = Canvas(maskBmp)
        // The stroke is centred on a rect inset by half the border width, with the radius reduced
        // by the same amount, so the whole ring stays inside the filled shape.
        mask.drawRoundRect(
            RectF(
                borderWidthPx / 2f,
                borderWidthPx / 2f,
                w - borderWidthPx / 2f,
                h - borderWidthPx / 2f,
            ),
            r - borderWidthPx / 2f, r - borderWidthPx / 2f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                color = Color.BLACK
                strokeWidth = borderWidthPx
            },
        )

        // 3) Переливающаяся обводка: только внутри кольца, затем наложение.
        val save = canvas.saveLayer(rect, null)
        canvas.drawRect(rect, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f, 0f, w.toFloat(), h.toFloat(),
                intArrayOf(colors.borderStart, colors.borderMid, colors.borderEnd),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP,
            )
        })
        // DST_IN keeps the gradient only where the mask has alpha; restoring the layer then draws
        // that ring over the fill.
        canvas.drawBitmap(maskBmp, 0f, 0f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        })
        canvas.restoreToCount(save)
        maskBmp.recycle()
        return bitmap
    }

    /**
     * Rounds a pixel size up, so 10.2 becomes 11.
     */
    fun ceilSize(value: Float): Int = ceil(value.toDouble()).toInt()

}
