package org.dalratra.call

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle

/**
 * Servicio de telecom que crea las conexiones de las llamadas y las entrega a CallTelecom.
 */
class CallConnectionService : ConnectionService() {
    /**
     * Outgoing calls are MiyaConnection(false) and incoming calls are MiyaConnection(true).
     * CallTelecom receives each one before telecom gets it.
     */
    override fun onCreateOutgoingConnection(
        account: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ): Connection = MiyaConnection(false).also { CallTelecom.attach(it) }

    override fun onCreateIncomingConnection(
        account: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ): Connection = MiyaConnection(true).also { CallTelecom.attach(it) }
}
