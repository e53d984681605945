/*
 * Paints a story page: first a background (black, a cropped image, a gradient or a filtered blur
 * plate), then, for photo pages only, the positioned photo and the freehand strokes. export runs
 * this pass into a fixed 9:16 bitmap, while draw serves a canvas of any size. Offsets and stroke
 * widths are measured against a reference width and rescaled by the target width divided by it.
 */
package org.dalratra.channel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader

object StoryScene {

    /**
     * Renders the page at 9:16. Text and stickers are not drawn.
     */
    fun export(page: StoryPage, canvasWidth: Int, canvasHeight: Int, highQuality: Boolean = false): Bitmap {
        // canvasWidth only sets the reference width. For example, an editor 540 pixels wide gives
        // a factor of 2 at 1080, so a 10-pixel offset moves 20.
        val w = if (highQuality) 2160 else 1080
        val h = if (highQuality) 3840 else 1920
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        draw(
            canvas = Canvas(bitmap),
            page = page,
            width = w.toFloat(),
            height = h.toFloat(),
            referenceWidth = canvasWidth.coerceAtLeast(1).toFloat(),
            zoom = page.zoom,
            offsetX = page.offsetX,
            offsetY = page.offsetY,
            rotation = page.rotation,
            liveStroke = null,
        )
        return bitmap
    }

    /** Background, then the photo and its strokes unless the page is a video. */
    fun draw(
        canvas: Canvas,
        page: StoryPage,
        width: Float,
        height: Float,
        referenceWidth: Float,
        zoom: Float,
        offsetX: Float,
        offsetY: Float,
        rotation: Float,
        liveStroke: StoryStroke?,
    ) {
        drawBackground(canvas, page, width, height)
        // Video pages get only the background; their frames are not painted here.
        if (!page.isVideo) {
            drawMedia(canvas, page, width, height, referenceWidth, zoom, offsetX, offsetY, rotation)
            paintStrokes(canvas, page, width, height, width / referenceWidth.coerceAtLeast(1f), liveStroke)
        }
    }

    fun paintStrokes(
        canvas: Canvas,
        page: StoryPage,
        width: Float,
        height: Float,
        scale: Float,
        liveStroke: StoryStroke?,
    ) {
        for (stroke in page.strokes) drawStroke(canvas, stroke, width, height, scale)
        if (liveStroke != null) drawStroke(canvas, liveStroke, width, height, scale)
    }

    private fun drawBackground(canvas: Canvas, page: StoryPage, width: Float, height: Float) {
        // Checks run in order: code 1 is black, 100 needs an image or falls through to the later
        // checks, a gradient code picks entry background - 2, and anything else uses the blur
        // plate.
        if (page.background == 1) {
            canvas.drawColor(Color.BLACK)
            return
        }
        // Background image, cropped to fill.
        if (page.background == 100 && page.backgroundImage != null) {
            val wall = page.backgroundImage ?: return
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            canvas.drawBitmap(wall, null, fill(wall.width.toFloat(), wall.height.toFloat(), width, height), paint)
            return
        }
        if (page.background in 2 until 2 + StoryGradients.all.size) {
            val colors = StoryGradients.all[page.background - 2]
            val paint =
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    // The gradient runs diagonally from the top-left to the bottom-right corner
                    // between the entry's first two colours, clamped at the ends.
                    shader = LinearGradient(0f, 0f, width, height, colors[0], colors[1], Shader.TileMode.CLAMP)
                }
            canvas.drawRect(0f, 0f, width, height, paint)
            return
        }
        val bitmap = page.blurPlate()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // The plate uses the same colour filter as the photo, and a fixed colour is then painted
        // over the whole canvas on top of it.
        val color = filterOf(page)
        if (color != null) paint.colorFilter = ColorMatrixColorFilter(color)
        canvas.drawBitmap(bitmap, null, fill(bitmap.width.toFloat(), bitmap.height.toFloat(), width, height), paint)
        canvas.drawColor(0x40000000)
    }

    /**
     * Draws the photo scaled by the zoom, moved by the offset and turned by
     * the rotation about its own centre.
     */
    private fun drawMedia(
        canvas: Canvas,
        page: StoryPage,
        width: Float,
        height: Float,
        referenceWidth: Float,
        zoom: Float,
        offsetX: Float,
        offsetY: Float,
        rotation: Float,
    ) {
        val image = page.image
        if (image.width <= 0 || image.height <= 0) return
        val aspect = image.width.toFloat() / image.height
        // Pages wider than 1.02:1 are fitted inside the canvas; others fill it. On 1080x1920 (slot
        // 0.5625), a 1600x900 photo fits to 1080x607.5, while a square one fills to 1920x1920 and
        // its sides are cropped.
        val (fitWidth, fitHeight) = placed(width, height, aspect, aspect > 1.02f)
        val drawWidth = fitWidth * zoom
        val drawHeight = fitHeight * zoom
        // raster converts reference-width pixels to target pixels; it is the same factor that draw
        // passes to paintStrokes.
        val raster = width / referenceWidth.coerceAtLeast(1f)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val color = filterOf(page)
        if (color != null) paint.colorFilter = ColorMatrixColorFilter(color)

        canvas.save()
        // Translating before rotating turns the photo about its own shifted centre. Rotation is
        // stored in radians.
        canvas.translate(width / 2f + offsetX * raster, height / 2f + offsetY * raster)
        canvas.rotate(Math.toDegrees(rotation.toDouble()).toFloat())
        canvas.drawBitmap(
            image,
            null,
            android.graphics.RectF(-drawWidth / 2f, -drawHeight / 2f, drawWidth / 2f, drawHeight / 2f),
            paint,
        )
        canvas.restore()
    }

    private fun drawStroke(canvas: Canvas, stroke: StoryStroke, width: Float, height: Float, scale: Float) {
        // Fewer than one full pair draws nothing. Exactly one pair becomes a filled dot whose
        // diameter equals the scaled stroke width.
        if (stroke.points.size < 2) return
        val paint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = stroke.color
                style = Paint.Style.STROKE
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
                strokeWidth = stroke.width * scale
            }
        // Points are stored as x,y pairs relative to the canvas size.
        if (stroke.points.size == 2) {
            paint.style = Paint.Style.FILL
            canvas.drawCircle(stroke.points[0] * width, stroke.points[1] * height, stroke.width * scale / 2f, paint)
            return
        }
        val path = Path()
        path.moveTo(stroke.points[0] * width, stroke.points[1] * height)
        var i = 2
        // Steps one pair at a time; a trailing unpaired value is ignored because i + 1 must stay
        // in range.
        while (i + 1 < stroke.points.size) {
            path.lineTo(stroke.points[i] * width, stroke.points[i + 1] * height)
            i += 2
        }
        canvas.drawPath(path, paint)
    }

    /** Fills the canvas by default; fits inside it when contained. */
    private fun placed(canvasW: Float, canvasH: Float, aspect: Float, contained: Boolean): Pair<Float, Float> {
        val slot = canvasW / canvasH.coerceAtLeast(1f)
        if (contained) {
            // When contained, the limiting side decides: an image wider than the slot takes the
            // full width, and a taller one takes the full height. Filling does the opposite, so
            // the other side overflows the canvas.
            return if (aspect >= slot) Pair(canvasW, canvasW / aspect) else Pair(canvasH * aspect, canvasH)
        }
        return if (aspect >= slot) Pair(canvasH * aspect, canvasH) else Pair(canvasW, canvasW / aspect)
    }

    /** Centre-crop to fill the whole canvas, like a wallpaper. */
    private fun fill(bitmapW: Float, bitmapH: Float, viewW: Float, viewH: Float): android.graphics.RectF {
        // Taking the larger ratio makes both sides cover the view. For example, 100x200 into
        // 1080x1920 uses 10.8, giving 1080x2160 with its top at -120.
        val scale = maxOf(viewW / bitmapW, viewH / bitmapH)
        val w = bitmapW * scale
        val h = bitmapH * scale
        val left = (viewW - w) / 2f
        val top = (viewH - h) / 2f
        return android.graphics.RectF(left, top, left + w, top + h)
    }

    /**
     * An index out of range yields null, so no colour filter is set.
     */
    private fun filterOf(page: StoryPage): ColorMatrix? =
        StoryFilters.all.getOrNull(page.filterIndex)?.first?.let(StoryFilters::matrix)
}
