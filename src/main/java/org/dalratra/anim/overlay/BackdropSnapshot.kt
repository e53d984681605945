package org.dalratra.anim.overlay

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/**
 * A downscaled, blurred snapshot of the window region under [host], captured once
 * with [PixelCopy.request] and blurred off the main thread.
 */
internal class BackdropSnapshot(host: View, blurRadius: Float) {

    /** Bitmap size relative to the host; draw the bitmap scaled by 1 / scale. */
    val scale = 1f / DOWNSCALE

    /** Null if window capture is unavailable — drawing code falls back to a flat fill. */
    var bitmap: Bitmap? = null
        private set

    private var done = false
    private val listeners = ArrayList<() -> Unit>()

    init {
        capture(host, blurRadius)
    }

    /** Fires immediately if already done, else when the snapshot finishes. */
    fun doOnDone(action: () -> Unit) {
        // Listeners and done are only touched on the main thread, so call this from main.
        if (done) action() else listeners.add(action)
    }

    private fun capture(host: View, blurRadius: Float) {
        val window = host.context.findActivity()?.window
        // Host 360×640 gives a 45×80 bitmap.
        val w = (host.width * scale).roundToInt()
        val h = (host.height * scale).roundToInt()
        // Before layout the size is 0; finishing with null still fires listeners so drawing falls
        // back.
        if (window == null || w <= 0 || h <= 0) {
            finish(null)
            return
        }
        val loc = IntArray(2).also { host.getLocationInWindow(it) }
        // Window coordinates, matching the window passed to PixelCopy.
        val src = Rect(loc[0], loc[1], loc[0] + host.width, loc[1] + host.height)
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // Blur strength derived from the radius, scaled down to the bitmap's size.
        val boxSigma = (blurRadius * 0.57735f + 0.5f) * scale
        try {
            PixelCopy.request(window, src, out, { result ->
                if (result != PixelCopy.SUCCESS) {
                    finish(null)
                } else {
                    // Blur off the UI thread, then deliver the result on main.
                    blurExecutor.execute {
                        BoxBlur.apply(out, boxSigma)
                        main.post { finish(out) }
                    }
                }
            }, main)
        } catch (_: IllegalArgumentException) {
            finish(null)
        }
    }

    private fun finish(result: Bitmap?) {
        bitmap = result
        done = true
        // Each listener runs once, and later ones run immediately via done.
        listeners.forEach { it() }
        listeners.clear()
    }

    private companion object {
        const val DOWNSCALE = 8f

        val main = Handler(Looper.getMainLooper())

        // One shared daemon worker thread for blurs.
        val blurExecutor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "miya-backdrop").apply { isDaemon = true }
        }
    }
}
