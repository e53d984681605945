@file:JvmName("SpringHandoffKt")

package org.dalratra.anim.spring

import android.animation.ValueAnimator
import org.dalratra.anim.IosAnimation
import kotlin.math.abs
import kotlin.math.sign

/**
 * Caps a [velocity] heading toward rest at `ω·|distance|`, where ω is this spring's natural
 * frequency adjusted for animation speed and duration scale. Velocities pointing away from rest,
 * or any velocity when the duration scale is 0, are returned unchanged.
 *
 * [distance] is the finite offset from rest.
 */
fun Spring.arrivalVelocity(velocity: Float, distance: Float): Float {
    val scale = ValueAnimator.getDurationScale()
    if (scale <= 0f) return velocity
    // ω is scaled by the same speed / scale factor as SpringAnimator's tempo. The cap therefore
    // matches the spring-time velocity it will run with.
    return arrivalVelocity(velocity, distance, omega = naturalFrequency * IosAnimation.speed / scale)
}

/** Spring-independent core of the velocity cap. */
internal fun arrivalVelocity(velocity: Float, distance: Float, omega: Double): Float {
    // A product of zero or less covers zero velocity, zero distance and opposite signs. Only a
    // velocity sharing distance's sign is capped.
    if (velocity * distance <= 0f) return velocity // moving away from rest, or no motion/offset
    // Example: ω ≈ 12.57 and distance 10 give a ceiling of about 125.7 per second.
    val ceiling = (omega * abs(distance)).toFloat()
    return if (abs(velocity) <= ceiling) velocity else ceiling * sign(velocity)
}
