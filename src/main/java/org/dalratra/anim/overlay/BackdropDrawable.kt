package org.dalratra.anim.overlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.View

/**
 * Draws the cached, already-blurred [snapshot], scaled back up to full size and
 * aligned to [view]'s position within [root], with a [tintColor] scrim over it.
 */
internal class BackdropDrawable(
    private val view: View,
    private val root: View,
    private val snapshot: BackdropSnapshot,
    tintColor: Int,
    private val cornerRadius: Float = 0f,
) : Drawable() {

    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val tintPaint =
        Paint().apply { color = tintColor }
    /**
     * Forcing full alpha keeps the fallback opaque even when the tint is translucent.
     */
    private val fallbackPaint = Paint().apply { color = 0xFF000000.toInt() or tintColor }

    init {
        // Repaints once the snapshot lands; if it is already done this runs at once.
        snapshot.doOnDone { invalidateSelf() }
    }

    override fun draw(canvas: Canvas) {
        val bitmap = snapshot.bitmap
        if (bitmap == null) {
            canvas.drawRect(bounds, fallbackPaint) // no snapshot: opaque tint only
            return
        }

        // Walk view's position up to root, accounting for each ancestor's scroll.
        var x = 0f
        var y = 0f
        var current: View = view
        // Stops at root, or at the first parent that is not a View.
        while (current != root) {
            val parent = current.parent as? View ?: break
            x += (current.left - parent.scrollX)
            y += (current.top - parent.scrollY)
            current = parent
        }

        canvas.save()
        canvas.clipRect(bounds)
        canvas.translate(-x, -y)
        // The bitmap is 1/8 size, so drawing at 1 / scale = 8 restores full size.
        canvas.scale(1f / snapshot.scale, 1f / snapshot.scale)
        canvas.drawBitmap(bitmap, 0f, 0f, bitmapPaint)
        canvas.restore()

        // A fully transparent tint is skipped.
        if (tintPaint.alpha > 0) canvas.drawRect(bounds, tintPaint)
    }

    // Rounded-rect outline with the given corner radius.
    override fun getOutline(outline: Outline) {
        outline.setRoundRect(bounds, cornerRadius)
        outline.alpha = 1f
    }

    override fun setAlpha(alpha: Int) {
        bitmapPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        bitmapPaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
