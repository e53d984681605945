/*
 * Draws a rounded glass plate on a canvas: first a solid tint fill, then, if the border width is
 * positive, a stroked border with a diagonal three-colour gradient. The border is inset by half
 * its width so the stroke stays inside the rect. The paints and stroke rect are reused across
 * calls. The border gradient is cached and rebuilt only when the rect's edges change or a
 * different colors object is passed.
 */
package org.dalratra.theme

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

/**
 * Общая отрисовка стеклянной плиты: единый тинт + кайма с бликом по
 * диагонали. Шейдер каймы пересоздаётся только при смене размеров или цветов.
 */
class GlassPlatePainter {
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val strokeRect = RectF()
    /**
     * NaN never equals anything, so the very first draw always fails the cache check below and
     * builds a shader.
     */
    private var shaderLeft = Float.NaN
    private var shaderTop = Float.NaN
    private var shaderRight = Float.NaN
    private var shaderBottom = Float.NaN
    private var shaderColors: GlassBubbleColors? = null

    fun draw(
        canvas: Canvas,
        rect: RectF,
        colors: GlassBubbleColors,
        cornerRadiusPx: Float,
        borderWidthPx: Float,
    ) {
        // A rect under one pixel on either side draws nothing at all, not even the fill.
        if (rect.width() < 1f || rect.height() < 1f) return
        // Радиус не больше половины меньшей стороны.
        val radius = cornerRadiusPx.coerceAtMost(minOf(rect.width(), rect.height()) / 2f)
        fillPaint.color = colors.fill
        canvas.drawRoundRect(rect, radius, radius, fillPaint)
        // With no positive border width only the fill is drawn, and the cached shader is left
        // untouched.
        if (borderWidthPx <= 0f) return
        val inset = borderWidthPx / 2f
        strokeRect.set(
            rect.left + inset, rect.top + inset,
            rect.right - inset, rect.bottom - inset,
        )
        // Shrinking the radius by the inset keeps the stroke's centre line concentric with the
        // fill's corner; e.g. radius 20 and border 4 give inset 2 and stroke radius 18, and the
        // value is clamped at 0.
        val strokeRadius = (radius - inset).coerceAtLeast(0f)
        // Colors are compared by reference, so a new but equal GlassBubbleColors object still
        // forces a rebuild.
        if (
            shaderLeft != rect.left || shaderTop != rect.top ||
            shaderRight != rect.right || shaderBottom != rect.bottom ||
            shaderColors !== colors
        ) {
            // The gradient runs from the outer rect's top-left to its bottom-right corner, with
            // the middle colour exactly halfway along.
            strokePaint.shader = LinearGradient(
                rect.left, rect.top, rect.right, rect.bottom,
                intArrayOf(colors.borderStart, colors.borderMid, colors.borderEnd),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP,
            )
            shaderLeft = rect.left
            shaderTop = rect.top
            shaderRight = rect.right
            shaderBottom = rect.bottom
            shaderColors = colors
        }
        strokePaint.strokeWidth = borderWidthPx
        canvas.drawRoundRect(strokeRect, strokeRadius, strokeRadius, strokePaint)
    }
}
