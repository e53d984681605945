package org.dalratra.call

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import org.dalratra.inbox.PremiumNotice
import org.dalratra.net.PremiumStore

/**
 * The one place an outgoing call begins: checks the premium allowance for
 * video calls, requests the needed permissions and then starts [CallEngine].
 */
object CallStarter {

    const val CODE = 9104

    /**
     * Holds at most one pending start; a newer request replaces an unanswered one.
     */
    private var after: (() -> Unit)? = null

    /** Start an audio (or video) call to a peer, requesting permissions first if needed. */
    fun start(activity: Activity, id: String, name: String, avatar: String, video: Boolean) {
        if (video) {
            // Video calls are gated on the premium allowance, so it's refreshed
            // and checked before the call begins.
            PremiumStore.refresh {
                // The activity may have closed while the allowance refreshed.
                if (activity.isFinishing || activity.isDestroyed) return@refresh
                val limit = PremiumStore.denial("videoCalls")
                if (limit != null) {
                    PremiumNotice.show(activity, limit)
                    return@refresh
                }
                begin(activity, id, name, avatar, true)
            }
        } else {
            begin(activity, id, name, avatar, false)
        }
    }

    private fun begin(
        activity: Activity, id: String, name: String, avatar: String, video: Boolean,
    ) {
        val needed = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (video) add(Manifest.permission.CAMERA)
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
        val go: () -> Unit = { CallEngine.start(activity, id, name, avatar, video) }
        // Only the microphone, and the camera for video, hold the call back; a missing
        // notification permission alone is still requested, but the call starts at once.
        if (needed.any {
                it == Manifest.permission.RECORD_AUDIO ||
                    (video && it == Manifest.permission.CAMERA)
            }
        ) {
            // The call starts only once the permission result comes back.
            after = go
            activity.requestPermissions(needed.toTypedArray(), CODE)
        } else {
            if (needed.isNotEmpty()) activity.requestPermissions(needed.toTypedArray(), CODE)
            go()
        }
    }

    /** Route a permission result. Returns true when it belonged to a call. */
    fun onResult(
        activity: Activity,
        code: Int,
        permissions: Array<out String>,
        results: IntArray,
    ): Boolean {
        if (code == 41) {
            // The call screen's own permission request.
            CallScreen.onPermission(code, results)
            return true
        }
        if (code != CODE) return false
        // The pending start is cleared before it runs, so a repeated result with CODE cannot
        // launch the call twice.
        val launch = after
        after = null
        // Whether the call launches depends only on the microphone's current state; the results
        // array is not read.
        val granted = ContextCompat.checkSelfPermission(
            activity, Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) launch?.invoke()
        return true
    }
}
