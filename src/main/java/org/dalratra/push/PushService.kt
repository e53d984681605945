/*
 * Handles data pushes by their "type" field: "call" makes CallEngine ring with the caller and call
 * details, and "message" puts a notification in the tray through CallNotifier. Other types are
 * ignored. Missing fields become empty strings, and video is on only for the exact string "true".
 */
package org.dalratra.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.dalratra.call.CallEngine
import org.dalratra.call.CallNotifier

/** Receives pushes: a ring starts the incoming call, a message goes to the tray. */
class PushService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val from = data["from"].orEmpty()
        when (data["type"]) {
            "call" -> CallEngine.ringFromPush(from, data["callId"].orEmpty(), data["name"].orEmpty(),
                data["avatar"].orEmpty(), data["video"] == "true")
            "message" -> CallNotifier.message(from, data["name"].orEmpty(), data["avatar"].orEmpty(),
                data["text"].orEmpty(), null)
        }
    }

    override fun onNewToken(token: String) {
        // Force skips the already-sent check, so a fresh token reaches the backend even when an
        // earlier token was recorded as sent.
        PushTokenManager.register(true)
    }
}
