package org.dalratra.call

import android.app.KeyguardManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.dalratra.net.AccountSession
import org.dalratra.net.AuthEnvelope
import org.dalratra.net.ChatRealtime
import org.dalratra.net.ServerApi
import org.dalratra.net.StandIn
import org.dalratra.signal.SignalProtocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The second app instance of CallJobsTest, run only in the JVM SecondApp starts (its name matches
 * none of Surefire's test patterns, and it skips without the properties the parent sets). It signs
 * in as the callee, waits for the ring over the realtime socket and acts as `callee.mode` says.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCallEncoder::class, ShadowCallCameraSession::class])
class CallCallee {
    @Test fun actAsCallee() {
        val mode = System.getProperty("callee.mode").orEmpty()
        assumeTrue(mode.isNotEmpty())
        StandIn.ensure()
        SecondApp.devices()
        val me = StandIn.call<AuthEnvelope> { ServerApi.login(System.getProperty("callee.login"), SecondApp.PASSWORD, it) }
        AccountSession.apply(me)
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        if (mode == "locked") shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        Robolectric.buildActivity(ComponentActivity::class.java).setup()
        SecondApp.until(30_000) { ChatRealtime.isConnected() }
        SignalProtocol.uploadIfNeeded()

        SecondApp.until(60_000) { CallEngine.current().phase == CallPhase.INCOMING }
        // An idle app never polls: the ring came over the realtime socket.
        assertEquals(mode == "video", CallEngine.current().video)
        val other = System.getProperty("callee.other").orEmpty()
        val root = if (mode == "locked") {
            // Locked: the call screen is CallActivity over the keyguard, not the in-app layer.
            assertFalse(CallLayer.showing())
            val started = shadowOf(app).nextStartedActivity
            assertEquals(CallActivity::class.java.name, started.component?.className)
            Robolectric.buildActivity(CallActivity::class.java, started).setup().get().window.decorView
        } else {
            assertTrue(CallLayer.showing())
            null
        }
        fun tap(label: String) = if (root != null) SecondApp.tap(label, root) else SecondApp.tap(label)
        when (mode) {
            "answer", "video", "locked" -> {
                tap("Принять")
                SecondApp.until(30_000) { CallEngine.current().phase == CallPhase.ACTIVE }
                if (mode == "video") {
                    // The caller's camera frames are decoded here; only then does this camera go on, so the
                    // caller, which waits for it, turns its own camera off only after its frames arrived.
                    VideoDevices.draw((org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.Dialog).window!!.decorView)
                    SecondApp.until(60_000) { CallEngine.current().remoteCamera }
                    tap("Камера")
                    SecondApp.until(120_000) { !CallEngine.current().peerCamera }
                }
                SecondApp.until(120_000) { CallEngine.current().phase == CallPhase.IDLE }
                assertEquals("Call ended", CallEngine.current().status)
            }
            "decline" -> {
                tap("Отклонить")
                assertEquals(CallPhase.IDLE, CallEngine.current().phase)
                assertEquals("declined", CallEngine.current().status)
            }
            "ignore" -> {
                SecondApp.until(120_000) {
                    assertTrue(CallEngine.current().phase != CallPhase.ACTIVE)
                    CallEngine.current().phase == CallPhase.IDLE
                }
                assertEquals("Call timeout", CallEngine.current().status)
            }
            "busy" -> {
                // Ringing for [other]'s call, this side answers the next caller busy, then declines.
                assertEquals(other, CallEngine.current().peerId)
                SecondApp.until(60_000) {
                    Thread.sleep(200)
                    StandIn.call<List<org.json.JSONObject>> { ServerApi.callEvents(me.user.id, null, null, null, it) }
                        .any { it.optString("fromUserId") == me.user.id && it.optString("state") == "Busy" }
                }
                assertEquals(CallPhase.INCOMING, CallEngine.current().phase)
                tap("Отклонить")
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
