package org.dalratra.call

import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Screen sharing: mirrors the screen through [projection] into a virtual display whose surface is
 * a [CallVideoEncoder] input, and hands every access unit to [onEncoded] marked as screen video.
 * [onStopped] reports a capture that ended on its own (the system revoked the projection or the
 * encoder failed); [release] stops everything without reporting.
 */
internal class CallScreenCapture(
    private val context: Context,
    private val projection: MediaProjection,
    private val onEncoded: (CallEncodedVideo) -> Unit,
    private val onStopped: (String) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    private var encoder: CallVideoEncoder? = null
    private var display: VirtualDisplay? = null
    private var profile: CallVideoProfile.Profile? = null
    private var bitrate = 0
    @Volatile private var released = false

    private val callback = object : MediaProjection.Callback() {
        override fun onStop() {
            if (!released) stopped("projection stopped")
        }
    }

    fun start(hd: Boolean, cellular: Boolean, bps: Int) {
        if (released) return
        bitrate = bps
        // The callback must be registered before the virtual display is created (API 34).
        projection.registerCallback(callback, main)
        setQuality(hd, cellular)
    }

    /** Rebuilds the encoder when the sharing profile's size or frame rate changes. */
    fun setQuality(hd: Boolean, cellular: Boolean) {
        if (released) return
        val metrics = context.resources.displayMetrics
        val next = CallVideoProfile.screen(hd, cellular, metrics.widthPixels, metrics.heightPixels)
        if (next == profile && encoder != null) return
        profile = next
        val limits = CallVideoProfile.limits(next)
        val fresh = try {
            CallVideoEncoder(
                next.width, next.height, bitrate.coerceIn(limits.minBps, limits.maxBps), next.fps,
                onFrame = { au, key ->
                    if (!released) onEncoded(CallEncodedVideo(au, key, false, 0, next.width, next.height, screen = true))
                },
                onError = { reason -> main.post { if (!released) stopped(reason) } },
            )
        } catch (e: Exception) {
            Log.w(TAG, "screen encoder: ${e.message}")
            stopped("encoder: ${e.message}")
            return
        }
        val old = encoder
        encoder = fresh
        val current = display
        if (current == null) {
            display = runCatching {
                projection.createVirtualDisplay(
                    "call-screen", next.width, next.height, metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, fresh.inputSurface, null, main,
                )
            }.getOrNull()
            if (display == null) {
                stopped("virtual display refused")
                return
            }
        } else {
            current.resize(next.width, next.height, metrics.densityDpi)
            current.surface = fresh.inputSurface
        }
        old?.release()
        Log.i(TAG, "screen share ${next.width}x${next.height}@${next.fps}")
    }

    fun requestKeyframe() {
        encoder?.requestKeyframe()
    }

    fun setBitrate(bps: Int) {
        bitrate = bps
        encoder?.setBitrate(bps)
    }

    fun release() {
        if (released) return
        released = true
        runCatching { display?.release() }
        display = null
        encoder?.release()
        encoder = null
        runCatching { projection.unregisterCallback(callback) }
        runCatching { projection.stop() }
    }

    private fun stopped(reason: String) {
        if (released) return
        release()
        onStopped(reason)
    }

    private companion object {
        const val TAG = "CallScreen"
    }
}
