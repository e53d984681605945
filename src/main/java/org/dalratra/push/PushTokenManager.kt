package org.dalratra.push

import android.content.Context

import com.google.firebase.messaging.FirebaseMessaging

import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.util.AndroidUtilities

/** Registers this device's push token with the backend for the signed-in account, and removes it. */
object PushTokenManager {
    private const val SENT = "sent"

    private fun prefs() = AndroidUtilities.appContext?.getSharedPreferences("push_token", Context.MODE_PRIVATE)

    /** Sends the token unless this account already has it; [force] sends it again. */
    fun register(force: Boolean = false) {
        if (!AccountSession.isLoggedIn()) return
        val prefs = prefs() ?: return
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) return@addOnCompleteListener
            val token = task.result ?: return@addOnCompleteListener
            val key = AccountSession.userId + ":" + token
            if (!force && prefs.getString(SENT, null) == key) return@addOnCompleteListener
            ServerApi.registerPushToken(token) { result ->
                if (result.isSuccess) prefs.edit().putString(SENT, key).apply()
            }
        }
    }

    /** Removes the token at the backend; runs before logout wipes the session. */
    fun unregister() {
        val prefs = prefs() ?: return
        val token = prefs.getString(SENT, null)?.substringAfter(':') ?: return
        ServerApi.unregisterPushToken(token)
        prefs.edit().remove(SENT).apply()
        FirebaseMessaging.getInstance().deleteToken()
    }
}
