/*
 * Handles status broadcasts from the system PackageInstaller for the app's own install session.
 * When the system needs the user to confirm, it launches the confirmation activity the system
 * supplies. For every broadcast with the matching action it then forwards the raw status code to
 * AppUpdater.onInstallStatus.
 */
package org.dalratra.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Приёмник статуса установки обновления — ответ системного PackageInstaller
 * на нашу сессию установки.
 */
class UpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are dropped without notifying AppUpdater.
        if (intent.action != ACTION_STATUS) return
        // If the status extra is missing, the broadcast is treated as a failure.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Системное подтверждение установки: запускаем EXTRA_INTENT,
            // чтобы пользователь увидел системный диалог и мог завершить установку.
            val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(Intent.EXTRA_INTENT)
            }
            if (confirm != null) {
                // NEW_TASK is required because a receiver's context is not an activity.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // A failed launch is swallowed, and the status is still forwarded below.
                runCatching { context.startActivity(confirm) }
            }
        }
        AppUpdater.onInstallStatus(status)
    }

    companion object {
        const val ACTION_STATUS = "org.dalratra.update.INSTALL_STATUS"
    }
}
