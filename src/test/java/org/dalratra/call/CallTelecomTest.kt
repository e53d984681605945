/*
 * Checks through Robolectric's shadow TelecomManager that the app registers exactly one
 * self-managed phone account at start, served by CallConnectionService and labelled "mchat". It
 * also checks that CallTelecom moves a call's Connection through its states: placeOutgoing records
 * a call that allowOutgoingCall admits, which yields a MiyaConnection in DIALING. markActive then
 * moves it to ACTIVE and finish to DISCONNECTED.
 */
package org.dalratra.call

import android.os.Looper
import android.telecom.Connection
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallTelecomTest {
    /** The app registers its self-managed account at start; calls placed through it get their connection from CallConnectionService. */
    @Test fun selfManagedAccountIsRegisteredAtStartAndCarriesCalls() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Runs any start-up work still queued on the main looper before the accounts are read.
        shadowOf(Looper.getMainLooper()).idle()
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        val handle = telecom.selfManagedPhoneAccounts.single()
        assertEquals(CallConnectionService::class.java.name, handle.componentName.className)
        val account = app.getSystemService(TelecomManager::class.java).getPhoneAccount(handle)
        assertTrue(account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED))
        assertEquals("mchat", account.label.toString())

        CallTelecom.placeOutgoing(app, "C1", "Борис", false)
        val outgoing = telecom.onlyOutgoingCall
        // The call id "C1" becomes the handle's address under the sip scheme.
        assertEquals("sip:C1", outgoing.address.toString())
        val connection = telecom.allowOutgoingCall(outgoing)!!
        assertTrue(connection is MiyaConnection)
        assertEquals(Connection.STATE_DIALING, connection.state)
        CallTelecom.markActive()
        assertEquals(Connection.STATE_ACTIVE, connection.state)
        CallTelecom.finish()
        assertEquals(Connection.STATE_DISCONNECTED, connection.state)
    }
}
