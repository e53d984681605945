/*
 * Maps each animatable property to the View value it reads and writes, with a per-property rest
 * threshold in that value's own units. Writes to SCALE set both axes, and ALPHA writes are
 * clamped.
 */
package org.dalratra.anim.spring

import android.view.View

/**
 * Animatable [View] properties used by the `View.spring*` helpers.
 */
public enum class ViewProperty(internal val threshold: Float) {
    TRANSLATION_X(0.5f),
    TRANSLATION_Y(0.5f),
    TRANSLATION_Z(0.5f),
    SCALE(0.002f),
    SCALE_X(0.002f),
    SCALE_Y(0.002f),
    ALPHA(0.004f),
    ROTATION(0.1f);

    internal fun get(view: View): Float = when (this) {
        TRANSLATION_X -> view.translationX
        TRANSLATION_Y -> view.translationY
        TRANSLATION_Z -> view.translationZ
        // SCALE reads only scaleX, so a view whose axes differ reports its X scale.
        SCALE, SCALE_X -> view.scaleX
        SCALE_Y -> view.scaleY
        ALPHA -> view.alpha
        ROTATION -> view.rotation
    }

    internal fun set(view: View, value: Float) {
        when (this) {
            TRANSLATION_X -> view.translationX = value
            TRANSLATION_Y -> view.translationY = value
            TRANSLATION_Z -> view.translationZ = value
            SCALE -> {
                view.scaleX = value
                view.scaleY = value
            }
            SCALE_X -> view.scaleX = value
            SCALE_Y -> view.scaleY = value
            // Clamping keeps spring overshoot below 0 or above 1 off the view.
            ALPHA -> view.alpha = value.coerceIn(0f, 1f)
            ROTATION -> view.rotation = value
        }
    }
}
