package org.dalratra.anim.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.view.View
import org.dalratra.anim.IosSpring
import org.dalratra.anim.physics.IosPhysics
import org.dalratra.anim.spring.Spring
import org.dalratra.anim.spring.SpringAnimator

/**
 * A view that draws one bitmap with zoom & pan: pinch / double-tap
 * scale (rubber-banded past `[1, maxScale]` and spring-settled), drag while zoomed
 * with vertical edge rubber-banding, a momentum fling after release, and a spring
 * snap-back to the fit.
 *
 * Coordinates are view-local px.
 */
public class ZoomableImageView(context: Context) : View(context) {

    /** The bitmap to display. Swapping one bitmap for another keeps the zoom; otherwise it resets to fit. */
    public var bitmap: Bitmap? = null
        set(value) {
            // Only a change to or from null resets the zoom; swapping one bitmap for another keeps
            // it.
            val changed = field == null || value == null
            field = value
            if (changed) resetZoom()
            invalidate()
        }

    /** Whether pinch and double-tap zoom are honored. */
    public var zoomEnabled: Boolean = true
    public var maxScale: Float = 4f

    private val renderer = MediaFrameRenderer()
    private val frame = MediaFrame()
    private val fitted = RectF()
    private val viewBounds = RectF()

    private val scale = SpringAnimator(1f, IosSpring.snappy, restThreshold = 0.001f) { invalidate() }
    private val tx = SpringAnimator(0f, IosSpring.smooth, restThreshold = 0.5f) { invalidate() }
    private val ty = SpringAnimator(0f, IosSpring.smooth, restThreshold = 0.5f) { invalidate() }
    private val flingSpring = Spring.of(0.6f, 1f)

    /**
     * The target is also checked, so a zoom still animating in counts as zoomed.
     */
    public val isZoomed: Boolean get() = scale.value > 1.01f || scale.target > 1.01f

    /** The view-space rectangle the image currently occupies. */
    public fun displayRect(out: RectF): RectF {
        computeFitted()
        val s = scale.value
        val w = fitted.width() * s
        val h = fitted.height() * s
        // tx/ty offset the image center from the view center.
        val cx = width / 2f + tx.value
        val cy = height / 2f + ty.value
        out.set(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f)
        return out
    }

    /** The unzoomed fit rectangle (letterboxed). */
    public fun fittedRect(out: RectF): RectF {
        computeFitted()
        out.set(fitted)
        return out
    }

    /** Snap the zoom back to fit with no animation. */
    public fun resetZoom() {
        scale.snapTo(1f)
        tx.snapTo(0f)
        ty.snapTo(0f)
    }

    /** Apply one pinch step: multiply by [factor] about view point [focusX]/[focusY]. */
    public fun zoomBy(factor: Float, focusX: Float, focusY: Float) {
        if (!zoomEnabled) return
        stopAll()
        val old = scale.value
        // Undo the rubber band to get the raw finger scale, multiply, then band again, so
        // resistance does not compound across pinch steps.
        val raw = IosPhysics.rubberBandUnclamp(old, 1f, maxScale, 1f) * factor
        // Keep the content point under the fingers: content ∝ (center − t).
        val ox = width / 2f
        val oy = height / 2f
        // Focus point in content units relative to the center. Solving for t keeps it under the
        // fingers: focus 100px right of center, t 0, scale 1→2 gives tx = 100 − 200 = −100.
        val cx0 = (focusX - ox - tx.value) / old
        val cy0 = (focusY - oy - ty.value) / old
        val s = IosPhysics.rubberBandClamp(raw, 1f, maxScale, 1f)
        scale.snapTo(s)
        tx.snapTo(focusX - ox - cx0 * s)
        ty.snapTo(focusY - oy - cy0 * s)
    }

    /**
     * Pan by a finger delta in view px. Returns how far x overshoots the
     * horizontal limit; within the limit it returns 0.
     */
    public fun panBy(dx: Float, dy: Float): Float {
        stopAll()
        val (maxTx, maxTy) = limits(scale.value)
        val rawX = tx.value + dx
        // X is hard-clamped and the overshoot is handed back to the caller; y rubber-bands
        // instead.
        val over = when {
            rawX > maxTx -> rawX - maxTx
            rawX < -maxTx -> rawX + maxTx
            else -> 0f
        }
        val rawY = IosPhysics.rubberBandUnclamp(ty.value, -maxTy, maxTy, height.toFloat()) + dy
        tx.snapTo(rawX.coerceIn(-maxTx, maxTx))
        ty.snapTo(IosPhysics.rubberBandClamp(rawY, -maxTy, maxTy, height.toFloat()))
        return over
    }

    /** Settle after a pinch/pan gesture; [vx]/[vy] are the release velocities. */
    public fun endGesture(vx: Float = 0f, vy: Float = 0f) {
        // A pinch may leave scale rubber-banded outside [1, maxScale]; only then does it spring
        // back.
        val s = scale.value.coerceIn(1f, maxScale)
        if (s == scale.value) {
            // Scale already in range: settle the pan with a fling.
            fling(vx, vy)
            return
        }
        // Carry content positions through the scale settle.
        val ratio = s / scale.value
        val (maxTx, maxTy) = limits(s)
        scale.animateTo(s, IosSpring.snappy, 0f)
        tx.animateTo((tx.value * ratio).coerceIn(-maxTx, maxTx), IosSpring.snappy, 0f)
        ty.animateTo((ty.value * ratio).coerceIn(-maxTy, maxTy), IosSpring.snappy, 0f)
    }

    /** Momentum pan after a release; the projected target is clamped to the limits. */
    public fun fling(vx: Float, vy: Float) {
        val (maxTx, maxTy) = limits(scale.value)
        // The landing point is projected from velocity and clamped, so a fling never rests outside
        // the limits.
        tx.animateTo(
            (tx.value + IosPhysics.project(vx)).coerceIn(-maxTx, maxTx),
            flingSpring, velocity = vx,
        )
        ty.animateTo(
            (ty.value + IosPhysics.project(vy)).coerceIn(-maxTy, maxTy),
            flingSpring, velocity = vy,
        )
    }

    /** Double-tap: toggle fit ↔ a comfortable zoom about the tap point. */
    public fun toggleZoom(x: Float, y: Float) {
        if (!zoomEnabled) return
        if (isZoomed) {
            scale.animateTo(1f, IosSpring.snappy, 0f)
            tx.animateTo(0f, IosSpring.snappy, 0f)
            ty.animateTo(0f, IosSpring.snappy, 0f)
        } else {
            val s = 2.5f.coerceAtMost(maxScale)
            val ox = width / 2f
            val oy = height / 2f
            val (maxTx, maxTy) = limits(s)
            scale.animateTo(s, IosSpring.snappy, 0f)
            // (ox − x)(s − 1) keeps the tapped point fixed when zooming from fit with no offset.
            tx.animateTo(((ox - x) * (s - 1f)).coerceIn(-maxTx, maxTx), IosSpring.snappy, 0f)
            ty.animateTo(((oy - y) * (s - 1f)).coerceIn(-maxTy, maxTy), IosSpring.snappy, 0f)
        }
    }

    /** Max |tx|,|ty| at scale [s]. */
    private fun limits(s: Float): Pair<Float, Float> {
        computeFitted()
        // Half the overflow past the view. It is 0 when the image is narrower than the view, so
        // the image stays centered. A 1080px fit in a 1080px view at 2× allows ±540.
        val maxTx = ((fitted.width() * s - width) / 2f).coerceAtLeast(0f)
        val maxTy = ((fitted.height() * s - height) / 2f).coerceAtLeast(0f)
        return maxTx to maxTy
    }

    private fun stopAll() {
        scale.stop()
        tx.stop()
        ty.stop()
    }

    private fun computeFitted() {
        val bmp = bitmap
        if (bmp == null) {
            // With no bitmap, the whole view acts as the fit.
            fitted.set(0f, 0f, width.toFloat(), height.toFloat())
        } else {
            viewBounds.set(0f, 0f, width.toFloat(), height.toFloat())
            MediaGeometry.fitCenter(bmp.width, bmp.height, viewBounds, fitted)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val bmp = bitmap ?: return
        displayRect(frame.image)
        frame.clip.set(frame.image)
        renderer.draw(canvas, bmp, frame)
    }

    private companion object {
        const val SCALE_BAND = 1f
    }
}
