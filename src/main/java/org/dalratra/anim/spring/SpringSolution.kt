package org.dalratra.anim.spring

import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Closed-form solution of [Spring]: `x(t) - to` given an initial displacement `x0` and velocity
 * `v0` (units/s).
 *
 * Handles all three damping regimes. The underdamped branch is the standard decaying sinusoid; the
 * critically damped case is computed as `(A + B·t)·e^(-ω₀t)`. A band of ±1e-6 around ζ = 1 is
 * treated as critically damped.
 */
class SpringSolution(spring: Spring) {
    var spring: Spring = spring
        set(value) {
            field = value
            // This re-solves from the stored initial conditions, not the state at any later t.
            // Callers continuing mid-flight must call reset afterwards.
            reset(x0, v0)
        }

    /**
     * x0 and v0 keep the initial conditions so the spring setter can re-solve with them.
     */
    private var x0 = 0.0
    private var v0 = 0.0
    private var omega0 = 0.0
    private var zeta = 0.0
    private var omegaD = 0.0

    // Underdamped coefficients: x(t) = e^(-ζω₀t)·(A·cos(ωd·t) + B·sin(ωd·t))
    private var coefficientA = 0.0
    private var coefficientB = 0.0

    // Overdamped roots: r = -ζω₀ ± ω₀√(ζ² - 1)
    private var root1 = 0.0
    private var root2 = 0.0

    fun reset(displacement: Double, velocity: Double) {
        x0 = displacement
        v0 = velocity
        omega0 = spring.naturalFrequency
        zeta = spring.dampingRatio
        when {
            // ζ within ±1e-6 of 1 falls through to the critical branch. This avoids dividing by a
            // near-zero ωd or root difference.
            zeta < 0.999999 -> {
                omegaD = omega0 * sqrt(1.0 - zeta * zeta)
                coefficientA = x0
                // From x'(0) = -ζω₀A + ωd·B = v0.
                coefficientB = (v0 + zeta * omega0 * x0) / omegaD
            }
            zeta > 1.000001 -> {
                val s = omega0 * sqrt(zeta * zeta - 1.0)
                root1 = -zeta * omega0 + s
                root2 = -zeta * omega0 - s
                // Solve A + B = x0, r1·A + r2·B = v0
                coefficientB = (v0 - root1 * x0) / (root2 - root1)
                // Together with coefficientB this solves A + B = x0 at t = 0.
                coefficientA = x0 - coefficientB
            }
            else -> {
                coefficientA = x0
                // From x'(0) = -ω₀A + B = v0.
                coefficientB = v0 + omega0 * x0
            }
        }
    }

    /** Displacement `x(t) - to` at time [t]. */
    fun position(t: Double): Double = when {
        zeta < 0.999999 ->
            exp(-zeta * omega0 * t) * (coefficientA * cos(omegaD * t) + coefficientB * sin(omegaD * t))
        zeta > 1.000001 ->
            coefficientA * exp(root1 * t) + coefficientB * exp(root2 * t)
        else ->
            exp(-omega0 * t) * (coefficientA + coefficientB * t)
    }

    /** Velocity `x'(t)` at time [t] (units/s). */
    fun velocity(t: Double): Double = when {
        zeta < 0.999999 -> {
            val decay = exp(-zeta * omega0 * t)
            // The cosine term uses v0 directly because ωd·B - ζω₀A reduces to v0.
            decay * (
                v0 * cos(omegaD * t) -
                    (coefficientA * omegaD + zeta * omega0 * coefficientB) * sin(omegaD * t)
                )
        }
        zeta > 1.000001 ->
            coefficientA * root1 * exp(root1 * t) + coefficientB * root2 * exp(root2 * t)
        else ->
            exp(-omega0 * t) * (coefficientB - omega0 * (coefficientA + coefficientB * t))
    }
}
