package org.dalratra.chrome

import android.graphics.Insets
import android.os.Build
import android.os.CancellationSignal
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsAnimationControlListener
import android.view.WindowInsetsAnimationController
import android.view.animation.LinearInterpolator
import androidx.annotation.RequiresApi
import kotlin.math.abs
import kotlin.math.roundToInt
import org.dalratra.anim.IosSpring
import org.dalratra.anim.spring.SpringAnimator
import org.dalratra.util.AndroidUtilities

/**
 * Interactive keyboard dismissal: dragging down from above the composer pulls the keyboard
 * down with the finger.
 *
 * The keyboard height follows the finger so that the composer stays pinned to the keyboard top.
 *
 * How the keyboard moves depends on the platform:
 *  - API 30+ uses a real `WindowInsetsAnimationController`, so the keyboard follows the finger
 *    and on release springs to open or closed.
 *  - Older systems have no controller API; there the keyboard is simply hidden once the drag
 *    takes over.
 */
internal class ImeInteractiveDismiss(
    private val host: View,
    private val composer: View,
    /** Hides the keyboard; also the fallback when the keyboard cannot be controlled. */
    private val hideKeyboard: () -> Unit,
) {

    /** Fires once when a drag is first armed. */
    var onTrackingStarted: (() -> Unit)? = null

    /** Fires once when a tracking drag takes over real keyboard control. */
    var onControlStarted: (() -> Unit)? = null

    /**
     * Fires when a keyboard drag ends: `true` when that gesture dismisses the keyboard, `false`
     * otherwise.
     */
    var onGestureFinished: ((Boolean) -> Unit)? = null

    private var tracking = false
    private var controlling = false
    private var pointerId = MotionEvent.INVALID_POINTER_ID

    private var velocityTracker: VelocityTracker? = null

    /**
     * Finger velocity (px/s, +Y down) captured at release; the settle spring starts with it.
     */
    private var releaseVelocityY = 0f

    /** Current keyboard height in px. */
    var imeHeight = 0
    var composerHeight = 0
    private var fullIme = 0
    private var accessory = 0

    private var controller: WindowInsetsAnimationController? = null
    private var cancellation: CancellationSignal? = null
    private var pendingY: Float? = null

    /** Spring settling the keyboard to its destination after release. */
    private var settle: SpringAnimator? = null
    private var settling = false

    val isActive: Boolean get() = tracking || controlling || settling
    val isControlling: Boolean get() = controlling
    val isSettling: Boolean get() = settling

    /** Feed every touch event; never consumes. */
    fun onTouch(ev: MotionEvent) {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> begin(ev)
            MotionEvent.ACTION_MOVE -> {
                if (!tracking) return
                val index = ev.findPointerIndex(pointerId)
                if (index < 0) return
                velocityTracker?.addMovement(ev)
                move(ev.getY(index))
            }
            MotionEvent.ACTION_POINTER_DOWN -> if (!tracking) begin(ev)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                if (!tracking) return
                val cancelled = ev.actionMasked == MotionEvent.ACTION_CANCEL
                // Another finger lifting is not a release.
                if (!cancelled && ev.getPointerId(ev.actionIndex) != pointerId) return
                // On cancel the tracked pointer may be missing from the event; index 0 stands in
                // so a position can still be read.
                val index = ev.findPointerIndex(pointerId).coerceAtLeast(0)
                // Velocity is read before the tracker is recycled; 1000 gives px per second, so a
                // 0.05 px/ms drag reads as 50.
                releaseVelocityY = velocityTracker?.run {
                    addMovement(ev)
                    computeCurrentVelocity(1000)
                    getYVelocity(pointerId)
                } ?: 0f
                recycleVelocityTracker()
                end(ev.getY(index), cancelled)
            }
        }
    }

    private fun begin(ev: MotionEvent) {
        // A new touch drops any drag still in progress.
        if (tracking || controlling) resetControl()
        // While a release spring runs, a new touch neither interrupts it nor starts a drag.
        if (settling) return
        // dp(80) is the smallest keyboard height worth dragging; with imeHeight 0 no drag ever
        // starts.
        if (imeHeight <= AndroidUtilities.dp(80f)) return // no meaningful keyboard to drag down
        val index = ev.actionIndex
        if (ev.getY(index) >= composer.top) return // keyboard drag starts above the composer
        // Heights are snapshotted here so the whole drag measures against the keyboard as it was
        // at touch-down.
        tracking = true
        controlling = false
        pointerId = ev.getPointerId(index)
        releaseVelocityY = 0f
        recycleVelocityTracker()
        velocityTracker = VelocityTracker.obtain().also { it.addMovement(ev) }
        fullIme = imeHeight
        accessory = composerHeight
        pendingY = null
        onTrackingStarted?.invoke()
    }

    /** Keyboard height the finger position asks for, clamped to the full keyboard height. */
    private fun desiredIme(y: Float): Int =
        (host.height - y - accessory).toInt().coerceIn(0, fullIme)

    private fun move(y: Float) {
        if (!controlling) {
            // Take over only once the finger clearly leaves full keyboard height;
            // the slop avoids reclassifying the opening tap as a drag.
            val baselineTop = host.height - accessory - fullIme
            // Example: host 2000, accessory 150, fullIme 800 gives baselineTop 1050; the finger
            // must pass 1050 + 2dp before control starts.
            if (y < baselineTop + AndroidUtilities.dpf(2f)) return
            controlling = true
            // Below API 30 this hides the keyboard and clears tracking, so later moves of this
            // gesture return early.
            startControl()
            onControlStarted?.invoke()
        }
        apply(y)
    }

    private fun end(y: Float, cancelled: Boolean) {
        apply(y)
        val ime = desiredIme(y)
        // Fraction closed: fullIme 800 and ime 500 give 0.375, which dismisses; a fullIme of 1 or
        // less counts as 0.
        val progress =
            if (fullIme > 1) (fullIme - ime).toFloat() / fullIme else 0f
        // A downward fling faster than 100dp/s dismisses once the keyboard has moved past 5%.
        val flickedDown = releaseVelocityY > AndroidUtilities.dpf(100f)
        // A cancelled gesture never dismisses; it springs back open.
        val dismiss = !cancelled && fullIme > 0 &&
            (ime <= 0 || progress >= 0.3f || (flickedDown && progress > 0.05f))
        // A dismissal is reported before the keyboard settles.
        if (dismiss) onGestureFinished?.invoke(true)
        finish(dismiss)
        // Cleared after finish() so the settle spring starts while this drag still counts as
        // active.
        tracking = false
        pointerId = MotionEvent.INVALID_POINTER_ID
        if (!dismiss) onGestureFinished?.invoke(false)
    }

    /** Pre-R has no controller: hide the keyboard instead of faking a drag it cannot follow. */
    private fun startControl() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            hideKeyboard()
            tracking = false
            controlling = false
            return
        }

        startControlApiR()
    }

    /** Start a real controller: the keyboard follows the finger and releases on the spring. */
    @RequiresApi(Build.VERSION_CODES.R)
    private fun startControlApiR() {
        val controller = host.windowInsetsController
        if (controller == null) {
            hideKeyboard()
            tracking = false
            controlling = false
            return
        }
        cancellation?.cancel()
        val signal = CancellationSignal()
        cancellation = signal
        try {
            controller.controlWindowInsetsAnimation(
                WindowInsets.Type.ime(),
                -1L,
                LinearInterpolator(),
                signal,
                object : WindowInsetsAnimationControlListener {
                    override fun onReady(c: WindowInsetsAnimationController, types: Int) {
                        this@ImeInteractiveDismiss.controller = c
                        // Apply any move that landed before the controller was ready.
                        pendingY?.let { apply(it) }
                    }

                    override fun onFinished(c: WindowInsetsAnimationController) {
                        // Identity check: a late callback from an earlier controller must not
                        // clear a newer one.
                        if (this@ImeInteractiveDismiss.controller === c) {
                            this@ImeInteractiveDismiss.controller = null
                        }
                    }

                    override fun onCancelled(c: WindowInsetsAnimationController?) {
                        if (this@ImeInteractiveDismiss.controller === c) {
                            this@ImeInteractiveDismiss.controller = null
                        }
                    }
                },
            )
        } catch (_: Exception) {
            // Keyboard control refused: hide instead.
            hideKeyboard()
            tracking = false
            controlling = false
        }
    }

    private fun apply(y: Float) {
        val ime = desiredIme(y)
        val c = controller
        // A controller can be set but not yet ready; until it is, only the latest y is kept and
        // replayed in onReady.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && c != null && c.isReady) {
            c.setInsetsAndAlpha(
                Insets.of(0, 0, 0, ime),
                1f,
                if (fullIme > 0) ime.toFloat() / fullIme else 0f,
            )
        } else {
            // Stash until the controller is ready.
            pendingY = y
        }
    }

    private fun finish(dismiss: Boolean) {
        settle?.let { settle = null; it.stop() }
        settling = false
        val c = controller
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && c != null && c.isReady) {
            val from = c.currentInsets.bottom
            val to = if (dismiss) 0 else fullIme
            // Within 1px there is nothing to animate; finish(true) leaves the keyboard shown,
            // finish(false) hidden.
            if (abs(from - to) <= 1) {
                // Already where it belongs (e.g. no drag happened): release directly.
                c.finish(!dismiss)
                controller = null
                cancellation = null
                if (dismiss) hideKeyboard()
                controlling = false
                pendingY = null
                return
            }

            controlling = false
            settling = true
            // Captured so the spring clamps to the height of this drag even if a later begin()
            // changes fullIme.
            val fullHeight = fullIme
            // The spring value is keyboard height in px, clamped to 0..fullHeight before it
            // reaches the controller.
            val spring = SpringAnimator(from.toFloat(), IosSpring.sheet, 0.5f) { value ->
                if (c.isReady) {
                    val clamped = value.roundToInt().coerceIn(0, fullHeight)
                    c.setInsetsAndAlpha(
                        Insets.of(0, 0, 0, clamped),
                        1f,
                        if (fullHeight > 0) {
                            clamped.toFloat() / fullHeight
                        } else {
                            0f
                        },
                    )
                }
            }
            settle = spring
            // Negated: finger velocity is +Y down, while a growing value raises the keyboard, so a
            // downward fling shrinks it.
            spring.animateTo(to.toFloat(), velocity = -releaseVelocityY) { completed ->
                if (settle === spring) settle = null
                settling = false
                // A stopped spring has been replaced by finish() or resetControl(), which then own
                // the controller.
                if (!completed) return@animateTo
                // The controller may have been cancelled during the spring; finishing it then is
                // skipped.
                if (c.isReady) c.finish(!dismiss)
                if (controller === c) controller = null
                cancellation = null
                if (dismiss) hideKeyboard()
                pendingY = null
            }
            return
        }
        // No ready controller: drop any pending request and hide the keyboard if dismissing.
        cancellation?.cancel()
        cancellation = null
        controller = null
        if (dismiss) hideKeyboard()
        controlling = false
        pendingY = null
    }

    private fun resetControl() {
        settle?.let { settle = null; it.stop() }
        settling = false
        controller?.let { controller ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && controller.isReady) {
                // finish(true) leaves the keyboard shown; a failure here is ignored so the rest of
                // the reset still runs.
                runCatching { controller.finish(true) }
            }
        }
        cancellation?.cancel()
        cancellation = null
        controller = null
        tracking = false
        controlling = false
        pendingY = null
    }

    private fun recycleVelocityTracker() {
        velocityTracker?.recycle()
        velocityTracker = null
    }
}
