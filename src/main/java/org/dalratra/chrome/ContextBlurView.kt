/*
 * Draws a blurred snapshot of another view stretched over its own bounds, with a dim layer on top.
 * capture renders the host into a small bitmap while this view's parent and an optional view are
 * hidden. It then blurs the bitmap through GlassBackdrop and keeps the result until the next
 * capture or clear.
 */
package org.dalratra.chrome

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import org.dalratra.theme.GlassBackdrop

/**
 * Dimmed backdrop drawn from a blurred, 1/8-scale bitmap snapshot of a host view.
 */
internal class ContextBlurView(context: Context) : View(context) {
    private var snapshot: Bitmap? = null
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val dimPaint = Paint().apply { color = 0x66000A26 }

    fun capture(host: View, hide: View? = null) {
        val w = host.width
        val h = host.height
        // A host of 1 pixel or less on either side keeps the previous snapshot.
        if (w <= 1 || h <= 1) return
        val parentView = parent as? View
        val parentVisibility = parentView?.visibility
        val hideAlpha = hide?.alpha

        // The parent and hide are hidden for the capture so they are left out of it, then
        // restored.
        parentView?.visibility = View.INVISIBLE
        hide?.alpha = 0f
        val scaleW = 8
        val scaleH = 8
        // A 1080 x 2400 host gives a 135 x 300 bitmap, and no side falls below 2.
        val w2 = (w / scaleW).coerceAtLeast(2)
        val h2 = (h / scaleH).coerceAtLeast(2)
        val raw = Bitmap.createBitmap(w2, h2, Bitmap.Config.ARGB_8888)
        val blurSrc = Canvas(raw)
        val sx = w2.toFloat() / w
        val sy = h2.toFloat() / h
        blurSrc.scale(sx, sy)
        host.draw(blurSrc)
        parentView?.visibility = parentVisibility ?: View.VISIBLE
        hide?.alpha = hideAlpha ?: 1f

        snapshot?.recycle()
        snapshot = GlassBackdrop.apply(raw, 16)
        // GlassBackdrop may return the same bitmap or a new one; raw is recycled only when it was
        // replaced.
        if (snapshot !== raw) raw.recycle()
        invalidate()
    }

    fun clear() {
        // Nothing is invalidated here; the next draw shows only the dim layer.
        snapshot?.recycle()
        snapshot = null
    }

    override fun onDraw(canvas: Canvas) {
        val frame = snapshot
        if (frame != null) {
            val dst = android.graphics.Rect(0, 0, width, height)
            canvas.drawBitmap(frame, null, dst, bitmapPaint)
        }
        // The dim layer is drawn even when there is no snapshot.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), dimPaint)
    }
}
