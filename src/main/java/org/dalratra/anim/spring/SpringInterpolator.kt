package org.dalratra.anim.spring

import android.view.animation.Interpolator
import kotlin.math.roundToLong

/**
 * A damped spring compiled into a two-point [Interpolator] so it can drive `View.animate()`,
 * transitions, and keyframe animations. The animation's 0..1 progress is mapped onto the spring's
 * settling time.
 *
 * The returned value is `1 + displacementFromTarget(progress)`: 0 at progress 0 and exactly 1 at
 * progress 1, possibly overshooting in between.
 *
 * [initialVelocity] is the spring's starting velocity, in unit deltas per second.
 */
class SpringInterpolator(
    val spring: Spring,
    val initialVelocity: Float = 0f,
) : Interpolator {
    private val solution = SpringSolution(spring).apply {
        // Starting at -1 makes 1 + position equal 0 at progress 0.
        reset(displacement = -1.0, velocity = initialVelocity.toDouble())
    }

    /** Settling time of the spring, in seconds. */
    val durationSeconds: Double = spring.settlingDuration(initialVelocity)

    /** Settling time of the spring, in milliseconds, at least 1. */
    val durationMillis: Long = (durationSeconds * 1000.0).roundToLong().coerceAtLeast(1L)

    override fun getInterpolation(input: Float): Float {
        // The endpoints are pinned exactly, hiding whatever residual displacement remains at the
        // settling time.
        if (input >= 1f) return 1f
        if (input <= 0f) return 0f
        // Progress maps linearly onto seconds. Example: with 0.6 s settling, input 0.5 samples the
        // spring at 0.3 s.
        return (solution.position(input * durationSeconds) + 1.0).toFloat()
    }
}
