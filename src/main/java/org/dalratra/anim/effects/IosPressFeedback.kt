/*
 * Turns one view's touch events into a pressed or released state and springs its scale, alpha or
 * both toward pressed or rest values. onTouch sets pressed on down, keeps it on move only while
 * the finger stays inside the view grown by a slop margin, and releases on up or cancel.
 * setPressed ignores repeated states, so springs start only on a change.
 */
package org.dalratra.anim.effects

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import org.dalratra.anim.IosSpring
import org.dalratra.anim.internal.dp
import org.dalratra.anim.spring.ViewProperty
import org.dalratra.anim.spring.springTo

/**
 * Tracks press state for one view. Driven from an [android.view.View.OnTouchListener].
 */
internal class IosPressFeedback(
    private val view: View,
    private val style: PressStyle = PressStyle.SCALE,
    private val pressedScale: Float = 0.96f,
    private val pressedAlpha: Float = 0.2f,
) {
    private var pressed = false
    private val bounds = Rect()
    private val slop = view.dp(70f).toInt() // forgiving reclaim zone
    /**
     * Read once at construction, so release returns here and the pressed target is restAlpha times
     * pressedAlpha, e.g. 1.0 × 0.2 = 0.2.
     */
    private val restAlpha = view.alpha

    fun onTouch(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> setPressed(true)
            MotionEvent.ACTION_MOVE -> {
                // Event coordinates are relative to the view, so the zone runs from -slop to size
                // plus slop.
                bounds.set(-slop, -slop, view.width + slop, view.height + slop)
                setPressed(bounds.contains(event.x.toInt(), event.y.toInt()))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> setPressed(false)
        }
    }

    fun cancel() = setPressed(false)

    private fun setPressed(value: Boolean) {
        if (pressed == value) return
        pressed = value
        // HIGHLIGHT skips scale, SCALE skips alpha, and SCALE_AND_HIGHLIGHT animates both.
        val doScale = style != PressStyle.HIGHLIGHT
        val doAlpha = style != PressStyle.SCALE
        if (value) {
            if (doScale) view.springTo(ViewProperty.SCALE, pressedScale, IosSpring.pressDown)
            if (doAlpha) {
                view.springTo(ViewProperty.ALPHA, restAlpha * pressedAlpha, IosSpring.pressDown, velocity = 0f)
            }
        } else {
            if (doScale) view.springTo(ViewProperty.SCALE, 1f, IosSpring.pressUp)
            if (doAlpha) view.springTo(ViewProperty.ALPHA, restAlpha, IosSpring.smooth, velocity = 0f)
        }
    }
}
