package org.dalratra.anim.spring

import android.animation.ValueAnimator
import android.os.Looper
import android.view.Choreographer
import org.dalratra.anim.IosAnimation
import org.dalratra.anim.IosSpring
import kotlin.math.abs

/**
 * A spring-driven scalar. Advances [Spring] physics by Choreographer frame callbacks on the main
 * thread and reports each position through [onUpdate]. Retargeting mid-flight ([animateTo])
 * re-seeds the physics from the current position and velocity, so a thrown view keeps its
 * momentum into the retarget.
 *
 * The animator follows `ValueAnimator.getDurationScale()`. At scale 0 it snaps straight to the
 * target. Must be driven from the main thread.
 */
class SpringAnimator(
    initialValue: Float = 0f,
    spring: Spring = IosSpring.smooth,
    /** Position (points) within which the spring is treated as settled. */
    var restThreshold: Float = 0.001f,
    private val onUpdate: (Float) -> Unit,
) {
    /**
     * value, velocity and target change only through this class's own methods.
     */
    var value: Float = initialValue
        private set

    var velocity: Float = 0f
        private set

    var target: Float = initialValue
        private set

    var isRunning: Boolean = false
        private set

    var spring: Spring = spring

    /**
     * This solver keeps the spring it was built with until animateTo assigns solution.spring.
     * Assigning [spring] alone does not re-solve an in-flight animation.
     */
    private val solution = SpringSolution(spring)
    private var springTime = 0.0
    private var tempo = 1.0
    private var lastFrameNanos = -1L
    private var endAction: ((finished: Boolean) -> Unit)? = null
    private var frameListeners: MutableList<(SpringAnimator) -> Unit>? = null

    /**
     * A single callback instance is kept so removeFrameCallback can find the one that was posted.
     */
    private val frameCallback = Choreographer.FrameCallback { frameTimeNanos -> onFrame(frameTimeNanos) }

    /**
     * Springs [value] toward [target], seeded at the current [value] and [velocity]. Calling again
     * mid-flight retargets in place (the in-flight [onEnd] is delivered as cancelled).
     */
    fun animateTo(
        target: Float,
        spring: Spring = this.spring,
        velocity: Float = this.velocity,
        onEnd: ((finished: Boolean) -> Unit)? = null,
    ) {
        checkThread()
        // Replacing an in-flight completion is reported as a cancellation.
        val outgoingEnd = endAction
        // The handler is cleared before it runs. A handler that calls animateTo again therefore
        // sees no pending completion to cancel twice.
        endAction = null
        outgoingEnd?.invoke(false)
        this.spring = spring
        this.target = target
        this.velocity = velocity
        endAction = onEnd

        val scale = ValueAnimator.getDurationScale()
        // With the default threshold of 0.001, velocity must also be below 0.03 per second.
        val alreadyThere = abs(value - target) < restThreshold &&
            abs(velocity) < restThreshold * VELOCITY_FACTOR
        // At scale 0, or when already at rest, finish() reports the target through onUpdate and
        // delivers onEnd(true) synchronously.
        if (scale == 0f || alreadyThere) {
            finish()
            return
        }

        // Spring time runs faster or slower with the animation speed and the duration scale.
        tempo = IosAnimation.speed.toDouble() / scale
        solution.spring = spring
        // Velocity is converted into spring-time units. A real 100/s at tempo 0.5 becomes 200 per
        // spring-second. Displacement is measured from target, so position 0 means arrived.
        solution.reset(displacement = (value - target).toDouble(), velocity = velocity / tempo)
        springTime = 0.0
        // A negative value marks the next frame as the first one after a (re)seed.
        lastFrameNanos = -1L
        // A retarget while running reuses the callback already posted instead of posting a second
        // one.
        if (!isRunning) {
            isRunning = true
            Choreographer.getInstance().postFrameCallback(frameCallback)
        }
    }

    /** Jumps to [value] at rest and cancels any in-flight spring. */
    fun snapTo(value: Float) {
        checkThread()
        stopInternal()
        this.value = value
        target = value
        velocity = 0f
        onUpdate(value)
        // An end handler is still reported as cancelled even if no spring was running.
        dispatchEnd(finished = false)
    }

    /** Halts any in-flight spring at the current [value], cancelling it. */
    fun stop() {
        // When nothing is running, there is no end handler pending to report.
        if (!isRunning) return
        stopInternal()
        dispatchEnd(finished = false)
    }

    /** Skips an in-flight spring to rest at its target. */
    fun skipToEnd() {
        if (!isRunning) return
        finish()
    }

    /**
     * Adds a listener called once per frame after [onUpdate], for effects that share this
     * spring's clock but not its value. Listeners must not retarget the animator.
     */
    fun addFrameListener(listener: (SpringAnimator) -> Unit) {
        (frameListeners ?: mutableListOf<(SpringAnimator) -> Unit>().also { frameListeners = it }).add(listener)
    }

    private fun onFrame(frameTimeNanos: Long) {
        if (!isRunning) return

        // The first frame is credited one 120 Hz interval so it already moves instead of repeating
        // the start position.
        if (lastFrameNanos < 0L) lastFrameNanos = frameTimeNanos - FIRST_FRAME_ADVANCE_NANOS

        // Frame delta in seconds, capped so long pauses don't jump the spring.
        val dt = ((frameTimeNanos - lastFrameNanos) / 1_000_000_000.0).coerceIn(0.0, MAX_FRAME_SECONDS)
        lastFrameNanos = frameTimeNanos
        springTime += dt * tempo

        val position = solution.position(springTime)
        // Multiplying by tempo converts spring-time velocity back to real units per second.
        val velocity = solution.velocity(springTime) * tempo

        // A settled spring is snapped exactly onto target and reported as finished.
        if (abs(position) < restThreshold && abs(velocity) < restThreshold * VELOCITY_FACTOR) {
            finish()
            return
        }

        value = (target + position).toFloat()
        this.velocity = velocity.toFloat()
        onUpdate(value)
        frameListeners?.forEach { it(this) }

        // onUpdate or a listener may have stopped or snapped the animator. Only a still-running
        // animation posts the next frame.
        if (isRunning) {
            Choreographer.getInstance().postFrameCallback(frameCallback)
        }
    }

    private fun finish() {
        stopInternal()
        value = target
        velocity = 0f
        onUpdate(value)
        frameListeners?.forEach { it(this) }
        dispatchEnd(finished = true)
    }

    private fun stopInternal() {
        if (isRunning) {
            isRunning = false
            Choreographer.getInstance().removeFrameCallback(frameCallback)
        }
    }

    /** Clears the completion handler before invoking it, so re-entrant calls behave. */
    private fun dispatchEnd(finished: Boolean) {
        // A missing handler means nothing is pending, so a second dispatch is a no-op.
        val action = endAction ?: return
        endAction = null
        action(finished)
    }

    private fun checkThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "SpringAnimator must be used on the main thread"
        }
    }

    private companion object {
        /** Velocity settle threshold as a multiple of the position threshold. */
        const val VELOCITY_FACTOR = 30f

        /** Gap credited to the very first frame — one 120Hz frame. */
        const val FIRST_FRAME_ADVANCE_NANOS = 8_333_333L

        /** A single frame never credits more than this, whatever the cadence. */
        const val MAX_FRAME_SECONDS = 0.034
    }
}
