/*
 * Prepares the window to show over the lock screen, turn the panel on and stay lit, then hands all
 * content to a CallScreen: it is started only after it becomes the content view and stopped in
 * onDestroy. Every resume promotes CallService, and permission results are forwarded to
 * CallStarter. The companion's present opens the activity from any context or brings a running one
 * forward.
 */
package org.dalratra.call

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity

/**
 * The call screen, shown over the lock screen. All of the UI and logic lives
 * in [CallScreen]; this only prepares the window for it.
 */
class CallActivity : AppCompatActivity() {

    /**
     * Kept only so onDestroy can stop the screen that onCreate started; it is null before creation
     * and after destruction.
     */
    private var screen: CallScreen? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw over the lock screen and light the panel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        wake()

        val created = CallScreen(this).also { screen = it }
        setContentView(created)
        created.start()
    }

    override fun onResume() {
        super.onResume()
        // The activity is in front now: promote the call service.
        CallService.promote(this)
    }

    /**
     * Lights the panel only when the device is not interactive, and does nothing if there is no
     * PowerManager. The lock is never released here; its 5,000 ms timeout ends it.
     */
    private fun wake() {
        val pm = getSystemService(PowerManager::class.java) ?: return
        if (pm.isInteractive) return
        @Suppress("DEPRECATION")
        pm.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "miya:call",
        ).acquire(5_000)
    }

    override fun onDestroy() {
        screen?.stop()
        screen = null
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        CallStarter.onResult(this, requestCode, permissions, grantResults)
    }

    companion object {
        /**
         * Brings the call screen to the front, starting it if needed. Failures
         * to start the activity are ignored.
         */
        fun present(context: Context) {
            // NEW_TASK lets a non-activity context start it, and SINGLE_TOP with CLEAR_TOP reuse
            // an existing call screen instead of stacking a second one.
            val intent = Intent(context, CallActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
            runCatching { context.startActivity(intent) }
        }
    }
}
