/*
 * Keeps display metrics read by init (density, font-scaled density and full display size) and uses
 * them for dp and sp conversion, alongside main-thread scheduling and small math helpers. init has
 * to run before dp, dpf, sp or displaySize are read: until then density stays 1 and displaySize
 * stays 0×0. applyMaxRefreshRate does not use that state. It reads the window's own display,
 * writes a preferred mode into the window attributes, and then defers a view-level frame-rate
 * request until the decor view is attached.
 */
package org.dalratra.util

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.WindowManager

/**
 * Dimensions and UI-thread helpers shared across the UI, plus the window
 * refresh-rate setup in [applyMaxRefreshRate].
 */
object AndroidUtilities {

    /** Application context, set via [init]. */
    var appContext: Context? = null
        /**
         * Only init assigns it, so it is null until init has run.
         */
        private set

    /** `(displayWidthPx, displayHeightPx)` */
    @Suppress("DEPRECATION")
    val displaySize: Point = Point()

    /** Device density factor (dp → px). */
    var density: Float = 1f
        private set
    /**
     * Set in init as density times font scale; for example, density 2.75 with font scale 1.2 gives
     * 3.3.
     */
    var scaledDensity: Float = 1f
        private set

    /**
     * runOnUiThread and cancelRunOnUiThread share this handler, so removeCallbacks sees the
     * runnables that were posted through it.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /** Call once from Application.onCreate or Activity.onCreate before use. */
    fun init(context: Context) {
        // Keeps the application context rather than the one passed in, so an Activity passed here
        // is not held.
        appContext = context.applicationContext
        val dm = context.resources.displayMetrics
        density = dm.density
        // The font scale is read only here, so a later font-size change is not reflected until
        // init runs again.
        scaledDensity = density * context.resources.configuration.fontScale

        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Both branches measure the whole display rather than the current app window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = wm.maximumWindowMetrics.bounds
            displaySize.set(bounds.width(), bounds.height())
        } else {
            @Suppress("DEPRECATION")
            val display = wm.defaultDisplay
            @Suppress("DEPRECATION")
            display.getRealSize(displaySize)
        }
    }

    /**
     * Asks [window] for the highest-refresh display mode at the current physical
     * resolution, turns off frame-rate power savings on API 35+, and requests that
     * rate for the decor view's surface once it is attached to a window.
     */
    fun applyMaxRefreshRate(window: Window) {
        // On API 30+ the window context may have no display (getDisplay then throws); in that
        // case the method returns without touching the window.
        val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching { window.context.display }.getOrNull()
        } else {
            @Suppress("DEPRECATION")
            window.windowManager.defaultDisplay
        } ?: return

        // The current mode seeds the fold, so the mode stays unchanged unless a faster one exists.
        // For example, with modes at 60, 59.94, 90 and 120 Hz, 90 beats 60.08, then 120 beats
        // 90.08 and wins, while a 60.05 mode would never replace 60.
        val currentMode = display.mode
        // Picks the highest-refresh mode at the *same* physical resolution only.
        @Suppress("InlinedApi")
        val highestAtNativeSize = display.supportedModes
            .filter {
                it.physicalWidth == currentMode.physicalWidth &&
                    it.physicalHeight == currentMode.physicalHeight
            }
            // A mode only wins if its rate beats the best so far by more than the margin.
            .fold(currentMode) { best, c ->
                if (c.refreshRate > best.refreshRate + MODE_REFRESH_RATE_JITTER_HZ) c else best
            }

        val lp = window.attributes
        lp.preferredDisplayModeId = highestAtNativeSize.modeId
        lp.preferredRefreshRate = highestAtNativeSize.refreshRate
        // Assigning the attributes back is what applies the changed mode id and rate to the
        // window.
        window.attributes = lp
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Passing false turns off balanced frame-rate power savings for this window.
            window.setFrameRatePowerSavingsBalanced(false)
        }

        val refreshRate = highestAtNativeSize.refreshRate
        val decorView = window.decorView
        val applyFrameRate = Runnable { applySurfaceFrameRate(decorView, refreshRate) }
        // When already attached, the request is posted to run later. Otherwise the listener
        // removes itself before running, so a later re-attach does not repeat it.
        if (decorView.isAttachedToWindow) {
            decorView.post(applyFrameRate)
        } else {
            decorView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {
                    view.removeOnAttachStateChangeListener(this)
                    applyFrameRate.run()
                }

                override fun onViewDetachedFromWindow(view: View) = Unit
            })
        }
    }

    /**
     * Rates under 90 Hz are ignored, so on a 60 Hz display nothing is requested, while 120 Hz
     * becomes setRequestedFrameRate(120).
     */
    private fun applySurfaceFrameRate(view: View, hz: Float) {
        // Only high rates are requested, and only where the view API exists (API 35+).
        if (hz < 90f || Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return
        view.setRequestedFrameRate(hz)
    }

    /**
     * Converts density-independent pixels (dp) to device pixels (px).
     */
    fun dp(value: Float): Int = (value * density + if (value >= 0f) 0.5f else -0.5f).toInt()

    /**
     * Returns the unrounded product. dp instead adds ±0.5 before truncating, so at density 3,
     * dp(1.5) gives 5 and dp(-1.5) gives -5.
     */
    fun dpf(value: Float): Float = value * density

    /** scale-sensitive px — e.g. text size derived from an scaling `sp` value */
    fun sp(value: Float): Float = value * scaledDensity

    /**
     * Runs inline only for a zero or negative delay on the main thread. Otherwise it posts, so an
     * inline run can go ahead of runnables already queued on mainHandler.
     */
    fun runOnUiThread(runnable: Runnable, delay: Long = 0) {
        if (delay <= 0 && Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            mainHandler.postDelayed(runnable, delay)
        }
    }

    /** Cancels a [runOnUiThread]-scheduled [runnable] that hasn't run yet.
     * No-op if [runnable] already ran or wasn't posted. */
    fun cancelRunOnUiThread(runnable: Runnable) = mainHandler.removeCallbacks(runnable)

    /**
     * coerceIn throws IllegalArgumentException when min is greater than max.
     */
    fun clamp(v: Float, min: Float, max: Float): Float = v.coerceIn(min, max)

    fun clamp01(v: Float): Float = clamp(v, 0f, 1f)

    /** True for right-to-left layout directions (Arabic, Hebrew, Persian). */
    fun isRtl(view: View): Boolean =
        view.layoutDirection == View.LAYOUT_DIRECTION_RTL

    /**
     * t is not clamped: lerp(10, 20, 0.25) gives 12.5, while t = 2 extrapolates to 30.
     */
    fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    private const val MODE_REFRESH_RATE_JITTER_HZ = 0.08f
}
