/*
 * Holds the shared list spring and turns a spring's settling duration into milliseconds,
 * multiplied by the animator duration scale and divided by IosAnimation.speed. For example, a
 * settling duration of 0.4 at scale 2 and speed 1 gives 800 ms.
 */
package org.dalratra.util

import android.animation.ValueAnimator
import kotlin.math.roundToLong
import org.dalratra.anim.IosAnimation
import org.dalratra.anim.IosSpring
import org.dalratra.anim.spring.Spring

/**
 * Shared list motion: the spring used for list animations and its settle time
 * as reported by [Spring.settlingDuration].
 */
object ChatMotion {
    val list: Spring = IosSpring.snappy

    /** Settle time of [spring] in milliseconds, scaled by the animator duration scale and [IosAnimation.speed]. */
    fun settleMillis(
        spring: Spring,
        epsilon: Double = 0.001,
    ): Long = (
        spring.settlingDuration(epsilon = epsilon) *
            ValueAnimator.getDurationScale() /
            IosAnimation.speed * 1_000.0
        ).roundToLong()
}
