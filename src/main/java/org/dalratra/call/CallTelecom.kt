/*
 * Registers a self-managed Telecom phone account and asks TelecomManager to place outgoing calls
 * or announce incoming ones, with the call id, name, video flag and direction packed into an
 * extras bundle. The one live MiyaConnection arrives through attach and then receives route,
 * activation and end commands, and finish drops it. wantedRoute keeps the requested route even
 * when no connection is attached.
 */
package org.dalratra.call

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

/** Registers the call account and drives InCall UI through Telecom. */
object CallTelecom {
    /**
     * Holds at most one connection: attach replaces it and finish clears it, so every command
     * below is a no-op while it is null.
     */
    private var connection: MiyaConnection? = null
    var wantedRoute: Int = 1

    /**
     * Route retries are reset only on a real change, but the route is pushed every time: from 1,
     * setRoute(2) resets and pushes, and a second setRoute(2) only pushes.
     */
    fun setRoute(route: Int) {
        val changed = wantedRoute != route
        wantedRoute = route
        if (changed) connection?.resetRouteTries()
        connection?.pushRoute()
    }

    /** Registers the self-managed phone account. */
    fun register(context: Context) {
        val manager = context.getSystemService(TelecomManager::class.java) ?: return
        // Any registration failure is swallowed, leaving the account unregistered without notice.
        runCatching {
            val account = PhoneAccount.builder(handle(context), "mchat")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .build()
            manager.registerPhoneAccount(account)
        }
    }

    fun placeOutgoing(context: Context, callId: String, name: String, video: Boolean) {
        val manager = context.getSystemService(TelecomManager::class.java) ?: return
        val extras = Bundle().apply {
            putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle(context))
            // Video calls start on the speakerphone and audio calls do not.
            putBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, video)
            putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, details(callId, name, video, false))
        }
        // The call id becomes the scheme-specific part of a sip URI, and a failed placeCall is
        // ignored.
        runCatching { manager.placeCall(Uri.fromParts("sip", callId, null), extras) }
    }

    fun addIncoming(context: Context, callId: String, name: String, video: Boolean) {
        val manager = context.getSystemService(TelecomManager::class.java) ?: return
        val extras = Bundle().apply {
            putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle(context))
            putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, details(callId, name, video, true))
        }
        runCatching { manager.addNewIncomingCall(handle(context), extras) }
    }

    /**
     * Voice is enabled before the connection goes active, and the route is pushed last; a failing
     * setActive does not stop the route push.
     */
    fun markActive() {
        connection?.enableVoice()
        runCatching { connection?.setActive() }
        connection?.pushRoute()
    }

    fun finish() {
        connection?.end()
        connection = null
    }

    internal fun attach(next: MiyaConnection) { connection = next }

    /**
     * The handle is rebuilt on each call, and the component plus the id "miya" ties registration
     * and call requests to the same account.
     */
    private fun handle(context: Context) = PhoneAccountHandle(
        ComponentName(context, CallConnectionService::class.java),
        "miya",
    )

    private fun details(callId: String, name: String, video: Boolean, incoming: Boolean) = Bundle().apply {
        putString("callId", callId)
        putString("name", name)
        putBoolean("video", video)
        putBoolean("incoming", incoming)
    }
}
