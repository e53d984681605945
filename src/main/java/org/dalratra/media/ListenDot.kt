package org.dalratra.media

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.animation.DecelerateInterpolator
import org.dalratra.util.AndroidUtilities

// A small dot drawn on a host view that fades and grows in when shown and out when hidden.
class ListenDot(private val host: View, color: Int) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

    private var shown = false
    private var level = 0f // 0..1, the shown progress, animated
    private var animator: ValueAnimator? = null

    fun setShown(value: Boolean, animated: Boolean) {
        if (value == shown && (animated || animator == null)) return // nothing to do unless an instant set must cut a running tween
        shown = value
        animator?.cancel()
        animator = null
        val target = if (value) 1f else 0f
        if (!animated) {
            level = target
            host.invalidate()
            return
        }
        val a = ValueAnimator.ofFloat(level, target).apply {
            duration = 350
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                level = it.animatedValue as Float
                host.invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                // clear the field only if it still holds this animator
                override fun onAnimationEnd(animation: Animator) {
                    if (animator === animation) animator = null
                }
            })
        }
        a.start()
        animator = a
    }

    // jumps a running tween straight to its end value
    fun finish() {
        animator?.end()
    }

    // the radius grows from 40% to 100% of 3dp with the level; the alpha follows the level.
    fun draw(canvas: Canvas, cx: Float, cy: Float) {
        if (level <= 0.001f) return
        val radius = AndroidUtilities.dpf(3f) * (0.4f + 0.6f * level)
        val base = paint.alpha
        paint.alpha = (255f * level).toInt()
        canvas.drawCircle(cx, cy, radius, paint)
        paint.alpha = base
    }
}
