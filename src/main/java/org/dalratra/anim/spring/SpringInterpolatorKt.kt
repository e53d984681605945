@file:JvmName("SpringInterpolatorKt")

package org.dalratra.anim.spring

import android.view.ViewPropertyAnimator
import android.animation.ValueAnimator
import org.dalratra.anim.IosAnimation

/**
 * Animates with `View.animate()` under [spring]'s shape, with the duration passed through
 * [IosAnimation.duration].
 */
fun ViewPropertyAnimator.spring(spring: Spring, initialVelocity: Float = 0f): ViewPropertyAnimator {
    // The duration comes from the spring's settling time, not from the caller. initialVelocity is
    // in unit deltas per second.
    val curve = SpringInterpolator(spring, initialVelocity)
    return setInterpolator(curve).setDuration(IosAnimation.duration(curve.durationMillis))
}

/**
 * Drives this [ValueAnimator] with [spring]'s shape, with the duration passed through
 * [IosAnimation.duration]. Prefer [SpringAnimator] where gesture velocity handoff matters.
 */
fun ValueAnimator.spring(spring: Spring, initialVelocity: Float = 0f): ValueAnimator {
    // Both the interpolator and the duration are replaced, overriding any earlier settings on this
    // animator.
    val curve = SpringInterpolator(spring, initialVelocity)
    interpolator = curve
    duration = IosAnimation.duration(curve.durationMillis)
    return this
}
