package org.dalratra.anim.physics

import org.dalratra.anim.spring.Spring
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.sign

/**
 * Small physics primitives for gesture mechanics: flick projection, rubber banding, snapping and
 * deceleration.
 */
object IosPhysics {
    /**
     * Scroll deceleration rates. The unit is dimensionless: per-millisecond friction applied across
     * an exponential slide, versus velocity in points/second.
     */
    const val DECELERATION_NORMAL = 0.998f

    /**
     * A lower rate decays faster. project(1000f) gives 99 points here versus 499 with
     * DECELERATION_NORMAL.
     */
    const val DECELERATION_FAST = 0.99f

    /** Default rubber-band coefficient. */
    const val RUBBER_BAND_COEFFICIENT = 0.55f

    /**
     * Projects a gesture velocity (pt/s) to the distance a decaying-exponential flick travels
     * before coming to rest.
     */
    fun project(velocity: Float, decelerationRate: Float = DECELERATION_NORMAL): Float =
        (velocity / 1000f) * decelerationRate / (1f - decelerationRate)

    /**
     * Rubber band: displacement beyond an edge is compressed asymptotically so it can approach,
     * but never exceed, `dimension` points. Returns 0 for a non-positive `dimension`.
     */
    fun rubberBand(offset: Float, dimension: Float, coefficient: Float = RUBBER_BAND_COEFFICIENT): Float {
        if (dimension <= 0f) return 0f
        // Example with the default coefficient: offset 100, dimension 100 gives (1 - 1/1.55)·100 ≈
        // 35.5. sign(offset) keeps the direction, and an offset of 0 returns 0.
        return (1f - 1f / (abs(offset) * coefficient / dimension + 1f)) * dimension * sign(offset)
    }

    /**
     * Rubber bands `value` if it lies outside `[min, max]`, leaves it untouched inside the range.
     * This is the inverse of [rubberBandUnclamp].
     */
    fun rubberBandClamp(value: Float, min: Float, max: Float, dimension: Float, coefficient: Float = RUBBER_BAND_COEFFICIENT): Float =
        when {
            // value - min is negative here, so the result stays below min by less than dimension.
            // The max branch mirrors this upward.
            value < min -> min + rubberBand(value - min, dimension, coefficient)
            value > max -> max + rubberBand(value - max, dimension, coefficient)
            else -> value
        }

    /** Inverse of [rubberBand]; the banded offset is capped just below `dimension`. */
    private fun rubberBandUnclampInverse(dimension: Float, coefficient: Float, offset: Float): Float {
        // Capping at 0.999·dimension keeps 1 - delta/dimension above zero. The recovered offset is
        // therefore at most 999·dimension/coefficient instead of infinite.
        val delta = abs(offset).coerceAtMost(0.999f * dimension)
        return dimension / coefficient * (1f / (1f - delta / dimension) - 1f) * sign(offset)
    }

    /**
     * The inverse of [rubberBandClamp]: given an *already displayed* (possibly rubber-banded)
     * value, recovers the logical value behind it.
     */
    fun rubberBandUnclamp(displayed: Float, min: Float, max: Float, dimension: Float, coefficient: Float = RUBBER_BAND_COEFFICIENT): Float =
        when {
            // Only values outside [min, max] are unbanded. Inside the range the displayed and
            // logical values coincide.
            displayed < min -> min + rubberBandUnclampInverse(dimension, coefficient, displayed - min)
            displayed > max -> max + rubberBandUnclampInverse(dimension, coefficient, displayed - max)
            else -> displayed
        }

    /**
     * The snap point nearest to `position + project(velocity)` — i.e. a fast flick targets where it
     * was *going*, not where it is.
     */
    fun nearestSnap(position: Float, velocity: Float, snapPoints: FloatArray, decelerationRate: Float = DECELERATION_NORMAL): Float {
        val target = position + project(velocity, decelerationRate)
        // snapPoints must hold at least one entry, or this throws. The strict < keeps the earlier
        // point on a tie.
        var best = snapPoints[0]
        for (point in snapPoints) if (abs(point - target) < abs(best - target)) best = point
        return best
    }

    /**
     * A critically damped [Spring] matched to a deceleration rate `r`: `c = -1000 · ln r`,
     * `response = 2π / c`, ζ = 1.
     */
    fun decelerationSpring(decelerationRate: Float = DECELERATION_NORMAL): Spring {
        // The rate must lie in (0, 1) so that c is positive. Example: 0.998 gives c ≈ 2.002 and
        // response ≈ 3.14 s.
        val c = -1000.0 * ln(decelerationRate.toDouble())
        return Spring.of((2.0 * PI / c).toFloat(), 1f)
    }

    /**
     * Normalized progress of `value` across `from → to`, clamped to `[0, 1]`; 1 when `from == to`.
     */
    fun progress(value: Float, from: Float, to: Float): Float =
        if (from == to) 1f else ((value - from) / (to - from)).coerceIn(0f, 1f)

    /** Linear interpolation. */
    fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t
}
