/*
 * Collects a support request of kind request: free text, an optional file, and a send button that
 * uploads both through ServerApi. The host must open its picker when onAttach fires, then hand the
 * result to attach(). submit() copies that file into the cache before sending and reports progress
 * and the outcome on the status line. It resets the form only on success.
 */
package org.dalratra.inbox

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout

import java.io.File

import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.signal.SignalProtocol
import org.dalratra.theme.ChatPalette
import org.dalratra.util.AndroidUtilities

/**
 * A support ticket: the text, an optional image or video attached through [onAttach], and
 * «Отправить». [request] is the ticket kind, "problem" or "copyright".
 */
class SupportTicketForm(
    context: Context,
    private val request: String,
    private val onAttach: () -> Unit,
) : LinearLayout(context) {

    private val text = EditText(context).apply {
        hint = if (request == "copyright") "Какой материал нарушает ваши права и где он размещён" else "Опишите проблему"
        setTextColor(0xFF000000.toInt())
        setHintTextColor(ChatPalette.secondaryLabel)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        background = settingsPlate(22f)
        val pad = AndroidUtilities.dp(16f)
        setPadding(pad, pad, pad, pad)
        minLines = 5
        gravity = Gravity.TOP or Gravity.START
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    }
    private val attachment = actionPlate(context, "Приложить файл")
    private val status = settingsLabel(context, 13f, ChatPalette.secondaryLabel, false)
    private var file: Uri? = null

    init {
        orientation = VERTICAL
        addView(text)
        attachment.setOnClickListener { onAttach() }
        addView(attachment, gap(12f, AndroidUtilities.dp(48f)))
        val send = actionPlate(context, "Отправить")
        send.setOnClickListener { submit(send) }
        addView(send, gap(12f, AndroidUtilities.dp(48f)))
        addView(status, gap(8f, LayoutParams.WRAP_CONTENT))
    }

    private fun gap(top: Float, height: Int) =
        LayoutParams(LayoutParams.MATCH_PARENT, height).apply { topMargin = AndroidUtilities.dp(top) }

    /** Takes the picked file as the ticket's attachment and shows its name. */
    fun attach(uri: Uri) {
        file = uri
        attachment.text = "📎 " + name(uri)
    }

    /**
     * Asks the content resolver for the display name. If the query throws, finds no row or gives
     * null, the URI's last path segment is used, and a fixed word when that is blank.
     */
    private fun name(uri: Uri): String = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }.getOrNull() ?: uri.lastPathSegment.orEmpty().ifBlank { "файл" }

    private fun submit(send: android.widget.TextView) {
        val message = text.text.toString().trim()
        // Blank text or an empty AccountSession user id makes the click do nothing, with no
        // message shown.
        if (message.isEmpty() || AccountSession.userId.isEmpty()) return
        // The picked document is copied into the cache under its own name, since the ticket
        // carries a file; the copy is removed once the ticket is answered.
        val copy = file?.let { uri ->
            runCatching {
                // Slashes in the display name become underscores, so the copy stays one file
                // directly in cacheDir. For example "a/b.png" becomes "ticket-a_b.png".
                val target = File(context.cacheDir, "ticket-" + name(uri).replace('/', '_'))
                // The !! makes a null stream throw inside runCatching, so an unopenable URI takes
                // the same error path as a failed copy.
                context.contentResolver.openInputStream(uri)!!.use { input -> target.outputStream().use { input.copyTo(it) } }
                target
            }.getOrNull() ?: run {
                status.setTextColor(ChatPalette.contextDestructive)
                status.text = "Не удалось прочитать файл"
                // Returning here sends nothing and leaves the button enabled, so the user can pick
                // another file and retry.
                return
            }
        }
        // The button stays disabled until the callback runs, so a double tap cannot send the
        // ticket twice.
        send.isEnabled = false
        status.setTextColor(ChatPalette.secondaryLabel)
        status.text = "Отправляем…"
        ServerApi.submitSupportTicket(
            kind = request,
            chatId = "",
            messageId = "",
            attachment = copy,
            message = message,
            deviceId = SignalProtocol.localInstallId(),
            onProgress = { percent -> status.text = "Отправляем… $percent%" },
        ) { result ->
            copy?.delete()
            send.isEnabled = true
            // On success the text, the picked URI and the attachment label are all cleared. On
            // failure they are kept for a retry, and the server's error message is shown when
            // there is one.
            if (result.isSuccess) {
                status.text = "Обращение отправлено"
                text.setText("")
                file = null
                attachment.text = "Приложить файл"
            } else {
                status.setTextColor(ChatPalette.contextDestructive)
                status.text = result.exceptionOrNull()?.message ?: "Не удалось отправить"
            }
        }
    }
}
