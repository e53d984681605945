package org.dalratra.theme

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.widget.FrameLayout

import org.dalratra.layout.ChatTopChromeMetrics
import org.dalratra.util.AndroidUtilities

/**
 * A liquid-glass plate: a tinted rounded fill of [shape] with a hairline border, painted by
 * [GlassPlatePainter]; children sit on top of it.
 */
class GlassBackgroundView(
    context: Context,
    private val shape: GlassShape,
    private val strokeColor: Int,
    private val strokeWidth: Float,
) : FrameLayout(context) {

    /** Fill of the plate; null gives the default glass tint. */
    var tintColor: Int? = null
        set(value) {
            field = value
            colors = null
            invalidate()
        }

    private var highlightColor: Int? = null
    private var cornerRadiusOverride: Float? = null
    private var colors: GlassBubbleColors? = null
    private val painter = GlassPlatePainter()
    private val rect = RectF()

    init {
        setWillNotDraw(false)
    }

    /** Light edge at the ends of the border gradient, the stroke colour staying in the middle. */
    fun setHighlightColor(color: Int) {
        highlightColor = color
        colors = null
        invalidate()
    }

    fun setCornerRadiusOverride(radius: Float) {
        cornerRadiusOverride = radius
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        val radius = cornerRadiusOverride ?: when (shape) {
            GlassShape.CIRCLE, GlassShape.CAPSULE -> minOf(width, height) / 2f
            GlassShape.PLATE -> AndroidUtilities.dpf(PLATE_RADIUS_DP)
        }
        val edge = highlightColor ?: strokeColor
        val plate = colors ?: GlassBubbleColors(tintColor ?: DEFAULT_TINT, edge, strokeColor, edge)
            .also { colors = it }
        painter.draw(canvas, rect, plate, radius, strokeWidth)
    }

    private companion object {
        const val PLATE_RADIUS_DP = 20f
        val DEFAULT_TINT = Color.argb(0x8C, 0xFF, 0xFF, 0xFF)
    }
}

/** Glass plate of the top chrome (back, title, call). */
fun chromeGlass(context: Context, shape: GlassShape): GlassBackgroundView =
    GlassBackgroundView(context, shape, ChatPalette.chromeStroke, ChatTopChromeMetrics.strokeWidth)

/** Glass plate of the composer (attach, field, send). */
fun composerGlass(context: Context, shape: GlassShape): GlassBackgroundView =
    GlassBackgroundView(context, shape, ChatPalette.composerStroke, ChatTopChromeMetrics.strokeWidth)
