/*
 * Each test signs up a new account and applies it; tearDown hangs up any call left running and
 * logs out. The first test forces a new push token, restarts the app and watches the server's
 * token list gain that token and then lose it on logout. The second hands a call push straight to
 * a created PushService and checks that CallEngine is ringing.
 */
package org.dalratra.push

import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.dalratra.DalraTraApp
import org.dalratra.call.CallEngine
import org.dalratra.call.CallPhase
import org.dalratra.net.AccountSession
import org.dalratra.net.AuthEnvelope
import org.dalratra.net.StandIn
import org.dalratra.settings.Screen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The device's push token at the backend, and pushes handed to the app. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app get() = ApplicationProvider.getApplicationContext<DalraTraApp>()
    private lateinit var me: AuthEnvelope

    @Before fun setUp() {
        StandIn.ensure()
        me = StandIn.signUp("Лев")
        AccountSession.apply(me)
    }

    @After fun tearDown() {
        if (CallEngine.current().phase != CallPhase.IDLE) CallEngine.hangUp()
        AccountSession.logout()
    }

    /**
     * Reads the account's registered push tokens from the server's test route.
     */
    private fun tokens(): List<String> = Screen.standIn("GET", "/api/test/push-tokens", token = me.token)
        .getJSONArray("tokens").let { array -> List(array.length()) { array.getString(it) } }

    @Test fun theTokenIsRegisteredAtStartWhenSignedInAndRemovedAtLogout() {
        // The push service hands out a new token; the next start of the signed-in app sends it.
        FirebaseMessaging.getInstance().deleteToken()
        // Calling onCreate again acts as a fresh start with the session already applied.
        app.onCreate()
        val token = FirebaseMessaging.getInstance().token.result
        Screen.until { token in tokens() }
        // Lets the registration's answer reach the main thread, where the sent token is kept.
        Thread.sleep(300)
        Screen.idle(10)
        AccountSession.logout()
        // Logout must remove the same token from the server.
        Screen.until { token !in tokens() }
    }

    @Test fun aRingPushStartsRinging() {
        val caller = StandIn.signUp("Ира")
        val service = Robolectric.buildService(PushService::class.java).create().get()
        // The call id carries nanoTime, so each run rings a new call.
        service.onMessageReceived(RemoteMessage(mapOf("type" to "call", "from" to caller.user.id,
            "callId" to "ring-" + System.nanoTime(), "name" to "Ира", "video" to "false")))
        Screen.idle(300)
        assertEquals(CallPhase.INCOMING, CallEngine.current().phase)
        assertEquals(caller.user.id, CallEngine.current().peerId)
        // The status text shown while the call rings.
        assertEquals("Входящий звонок", CallEngine.current().status)
    }
}
