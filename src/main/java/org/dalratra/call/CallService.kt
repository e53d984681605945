package org.dalratra.call

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import org.dalratra.R

/**
 * Keeps the process alive for the length of a call as a foreground service with the call's
 * notification. It starts as a phone-call service; [promote] adds the microphone (and camera)
 * types once the user is in front of the call, and [beginProjection] adds the media-projection
 * type that screen sharing needs before it may ask for a MediaProjection.
 */
class CallService : Service() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService obliges startForeground even for a call that has already ended,
        // which then leaves at once.
        post(this)
        if (!live()) stop()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "CallService"
        private const val CHANNEL = "calls"
        private const val CHANNEL_RING = "calls_ring"
        private const val ID = 7104

        private var instance: CallService? = null
        private var promoted = false
        private var projecting = false

        fun start(context: Context) {
            promoted = false
            projecting = false
            val app = context.applicationContext
            runCatching { ContextCompat.startForegroundService(app, Intent(app, CallService::class.java)) }
                .onFailure { Log.w(TAG, "start: ${it.message}") }
        }

        /** The user is in front of the call: microphone and camera may now run in the background. */
        fun promote(context: Context) {
            if (!live()) return
            val service = instance
            if (service == null) start(context)
            promoted = true
            service?.let(::post)
        }

        /** Re-posts the notification for the current call state. */
        fun refresh() {
            val service = instance ?: return
            if (!live()) return
            post(service)
        }

        fun stop() {
            promoted = false
            projecting = false
            // Not created yet: a start already sent finds no call and stops itself.
            val service = instance ?: return
            ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
            service.stopSelf()
        }

        /** Adds the media-projection type; false when no service runs or the system refuses it. */
        fun beginProjection(): Boolean {
            val service = instance ?: return false
            projecting = true
            if (post(service)) return true
            projecting = false
            post(service)
            return false
        }

        fun endProjection() {
            if (!projecting) return
            projecting = false
            instance?.let(::post)
        }

        private fun live(): Boolean {
            val phase = CallEngine.current().phase
            return phase != CallPhase.IDLE && phase != CallPhase.ENDED
        }

        private fun post(service: CallService): Boolean {
            val snapshot = CallEngine.current()
            var types = if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL else 0
            if (Build.VERSION.SDK_INT >= 30 && promoted) {
                types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                if (snapshot.cameraOn) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            }
            if (Build.VERSION.SDK_INT >= 29 && projecting) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            return runCatching { ServiceCompat.startForeground(service, ID, notification(service, snapshot), types) }
                .onFailure { Log.w(TAG, "startForeground: ${it.message}") }
                .isSuccess
        }

        private fun notification(context: Context, snapshot: CallSnapshot): android.app.Notification {
            // A ringing call with no screen of its own (minimized, locked) announces itself.
            val ringing = snapshot.phase == CallPhase.INCOMING && !CallEngine.notificationQuiet()
            val channel = if (ringing) CHANNEL_RING else CHANNEL
            if (Build.VERSION.SDK_INT >= 26) {
                context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                    if (ringing) NotificationChannel(CHANNEL_RING, "Входящие звонки", NotificationManager.IMPORTANCE_HIGH)
                    else NotificationChannel(CHANNEL, "Звонки", NotificationManager.IMPORTANCE_LOW),
                )
            }
            val open = PendingIntent.getActivity(
                context, 0,
                Intent(context, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val text = snapshot.status.ifBlank {
                if (snapshot.phase == CallPhase.ACTIVE) "Идёт звонок" else "Звонок"
            }
            return NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_phone)
                .setContentTitle(snapshot.name.ifBlank { "Звонок" })
                .setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setOnlyAlertOnce(!ringing)
                .setContentIntent(open)
                .apply { if (ringing) setFullScreenIntent(open, true) }
                .setPriority(if (ringing) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_LOW)
                .build()
        }
    }
}
