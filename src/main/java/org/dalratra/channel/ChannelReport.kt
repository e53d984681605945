/*
 * Lets the user report a channel post. ask shows a dialog listing fixed reasons, and picking one
 * calls send, which submits a support ticket of kind "channel" with the channel id and name, the
 * post id and the reason text. A toast then shows success or the error message, unless the
 * activity is already destroyed.
 */
package org.dalratra.channel

import android.app.Activity
import android.app.AlertDialog
import android.widget.Toast
import org.dalratra.net.ServerApi

/**
 * Жалоба на сообщение канала. В тикет уходят идентификаторы канала,
 * сообщения и выбранная причина.
 */
object ChannelReport {
    /**
     * The chosen string is sent verbatim as the reason, and the dialog's index maps straight into
     * this array.
     */
    private val reasons = arrayOf(
        "Не нравится",
        "Жестокое обращение с детьми",
        "Насилие",
        "Незаконные товары и услуги",
        "Порнографические материалы",
        "Персональные данные",
        "Мошенничество",
        "Нарушение авторских прав",
        "Спам",
        "Другое",
        "Не нарушает закон, но надо удалить"
    )

    fun ask(activity: Activity, channelId: String, channelName: String, post: ChannelPost) {
        // Without both ids the report could not point at a post, so no dialog opens.
        if (channelId.isEmpty() || post.id.isEmpty()) return
        AlertDialog.Builder(activity)
            .setTitle("Пожаловаться на сообщение")
            .setItems(reasons) { _, which ->
                send(activity, channelId, channelName, post.id, reasons[which])
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun send(
        activity: Activity,
        channelId: String,
        channelName: String,
        messageId: String,
        reason: String
    ) {
        // Chat fields stay empty and progress is ignored; only the channel fields carry the
        // report.
        ServerApi.submitSupportTicket(
            kind = "channel",
            chatId = "",
            messageId = "",
            attachment = null,
            message = "",
            deviceId = "",
            onProgress = { _ -> },
            channelId = channelId,
            channelName = channelName,
            channelMessageId = messageId,
            reason = reason
        ) { result ->
            if (activity.isDestroyed) return@submitSupportTicket
            val error = result.exceptionOrNull()
            // A failure whose exception has no message falls back to a generic text.
            val text = if (error == null) "Жалоба отправлена" else error.message ?: "Не удалось отправить"
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
        }
    }
}
