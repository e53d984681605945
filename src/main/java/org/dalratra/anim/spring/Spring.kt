package org.dalratra.anim.spring

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * A damped spring of mass `m`, stiffness `k` and damping `c`:
 *
 * ```
 * m·x'' + c·x' + k·(x - x_target) = 0
 * ```
 *
 * [of] derives the parameters from physical quantities:
 *
 * - **response** — `response = 2π/ω₀`
 * - **dampingRatio** — `c = ζ·2√(k·m)`
 *
 * `dampingRatio < 1` oscillates and overshoots, `= 1` is critically damped (the lightest motion
 * that never overshoots), `> 1` is overdamped.
 */
class Spring(
    /** Mass of the spring. */
    val mass: Float,
    val stiffness: Float,
    val damping: Float,
) {
    init {
        // Positive mass and stiffness keep naturalFrequency and dampingRatio finite. Zero damping
        // is allowed and never settles.
        require(mass > 0f && stiffness > 0f && damping >= 0f) {
            "Invalid spring $mass/$stiffness/$damping"
        }
    }

    /** Undamped natural frequency ω₀ = √(k/m), in rad/s. */
    val naturalFrequency: Double = sqrt(stiffness.toDouble() / mass)

    /** Damping ratio ζ = c / (2·√(k·m)). < 1 overshoots, = 1 critical, > 1 overdamped. */
    val dampingRatio: Double = damping / (2.0 * sqrt(stiffness.toDouble() * mass))

    /** Response in seconds: `2π/ω₀`. */
    val response: Double get() = 2.0 * PI / naturalFrequency

    /**
     * Bounce: positive = overshoot, 0 = critically damped, negative = overdamped
     * (`bounce = 1-ζ` under critical, `1/ζ - 1` over).
     */
    val bounce: Double get() = if (dampingRatio <= 1.0) 1.0 - dampingRatio else 1.0 / dampingRatio - 1.0

    /**
     * Time, in seconds, until this spring comes to rest after a unit from-to delta: the point after
     * which position stays within [epsilon] and velocity within `10 · epsilon` for more than a
     * quarter second. The result is capped at [MAX_SETTLE_SECONDS].
     */
    fun settlingDuration(initialVelocity: Float = 0f, epsilon: Double = 1e-3): Double {
        val solution = SpringSolution(this)
        // A displacement of -1 starts one unit short of the target, as in a 0 → 1 animation.
        solution.reset(displacement = -1.0, velocity = initialVelocity.toDouble())
        // Sampled at 240 Hz, so the result has a resolution of about 4.2 ms.
        val dt = 1.0 / 240.0
        var t = 0.0
        // Last sample time at which the spring was still outside the settle band.
        var previous = 0.0
        // A spring that never settles, such as one with zero damping, runs to the cap and returns
        // 10.
        while (t < MAX_SETTLE_SECONDS) {
            t += dt
            val p = solution.position(t)
            if (abs(p) > epsilon || abs(solution.velocity(t)) > epsilon * 10.0) {
                previous = t
                continue
            }
            // The settled state must hold for a quarter second before it counts.
            if (t - previous > 0.25) break
        }
        // previous is the last unsettled sample, so adding dt lands on the first settled one.
        return (previous + dt).coerceAtMost(MAX_SETTLE_SECONDS)
    }

    override fun toString(): String =
        "Spring(response=%.3f, dampingRatio=%.3f, m=%.2f k=%.1f c=%.2f)"
            .format(response, dampingRatio, mass, stiffness, damping)

    companion object {
        /** Upper bound for [settlingDuration]. */
        private const val MAX_SETTLE_SECONDS = 10.0

        /**
         * Builds a spring from [response] (seconds) and [dampingRatio]. Lower [response] stiffens
         * the spring; lower [dampingRatio] raises overshoot.
         */
        fun of(response: Float, dampingRatio: Float, mass: Float = 1f): Spring {
            // Example: response 0.5, ζ 1, mass 1 gives ω ≈ 12.57, k ≈ 157.9 and c ≈ 25.13. That
            // matches c = ζ·2√(k·m).
            val omega = 2.0 * PI / response
            return Spring(
                mass = mass,
                stiffness = (omega * omega * mass).toFloat(),
                damping = (dampingRatio * (4.0 * PI) * mass / response).toFloat(),
            )
        }

        /** Construction from a [duration] in seconds and a [bounce] in [-1, 1]. */
        fun withBounce(duration: Float, bounce: Float = 0f): Spring =
            of(response = duration, dampingRatio = if (bounce >= 0f) 1f - bounce else 1f / (1f + bounce))
    }
}
