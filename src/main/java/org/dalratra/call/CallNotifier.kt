package org.dalratra.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import org.dalratra.ChatActivity
import org.dalratra.R
import org.dalratra.inbox.AvatarImages
import org.dalratra.inbox.MessageSounds
import org.dalratra.inbox.NotificationPrefs
import org.dalratra.util.AndroidUtilities

/**
 * The app's notification channels and its tray notifications for new messages, one per
 * conversation, replaced by each newer message and cleared when the conversation is opened.
 */
object CallNotifier {
    private const val MESSAGES = "messages"
    private const val TAG = "message"

    fun ensure(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(MESSAGES, "Сообщения", NotificationManager.IMPORTANCE_HIGH)
                .apply { setSound(MessageSounds.bellUri(), Notification.AUDIO_ATTRIBUTES_DEFAULT) }
        )
    }

    /** Posts or replaces the notification of conversation [id]. Without [deepLink] a tap opens the chat. */
    fun message(id: String, name: String, avatarUrl: String, preview: String, deepLink: Intent?) {
        val context = AndroidUtilities.appContext ?: return
        ensure(context)
        val open = (deepLink ?: Intent(context, ChatActivity::class.java)
            .putExtra("peer_id", id)
            .putExtra("peer_name", name)
            .putExtra("peer_avatar", avatarUrl))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val tap = PendingIntent.getActivity(
            context, id.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, MESSAGES)
            .setSmallIcon(R.drawable.ic_set_bell)
            .setContentTitle(name)
            .setContentText(preview)
            .setLargeIcon(avatarUrl.takeIf { it.isNotEmpty() }?.let { AvatarImages.peek(it) })
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .setSilent(!NotificationPrefs.bannerIsBell())
            .build()
        // Without the notification permission the post is refused; nothing else is lost.
        runCatching {
            context.getSystemService(NotificationManager::class.java)?.notify(TAG, id.hashCode(), notification)
        }
    }

    fun clearMessage(id: String) {
        val context = AndroidUtilities.appContext ?: return
        context.getSystemService(NotificationManager::class.java)?.cancel(TAG, id.hashCode())
    }
}
