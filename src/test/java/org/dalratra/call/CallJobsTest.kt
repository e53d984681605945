package org.dalratra.call

import android.app.Activity
import android.media.AudioManager
import android.media.projection.MediaProjectionManager
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import java.util.Locale
import java.util.UUID
import org.dalratra.model.ChatItemKind
import org.dalratra.model.HistoryStore
import org.dalratra.inbox.InboxStore
import org.dalratra.net.AccountSession
import org.dalratra.net.AuthEnvelope
import org.dalratra.net.PremiumStore
import org.dalratra.net.ServerApi
import org.dalratra.net.StandIn
import org.dalratra.net.StandIn.asUser
import org.dalratra.net.StandIn.call
import org.dalratra.signal.SignalProtocol
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Calls between two app instances: this JVM is the caller (Анна), a second JVM started by
 * [SecondApp] is the callee (Борис); they meet only through the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCallEncoder::class, ShadowCallCameraSession::class])
class CallJobsTest {
    private lateinit var ann: AuthEnvelope
    private lateinit var bob: AuthEnvelope
    private lateinit var bobLogin: String
    private lateinit var home: Activity

    @Before fun setUp() {
        StandIn.ensure()
        SecondApp.devices()
        ann = StandIn.signUp("Анна")
        SecondApp.signUp("Борис").let { (login, envelope) -> bobLogin = login; bob = envelope }
        AccountSession.apply(ann)
        home = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        SignalProtocol.uploadIfNeeded()
        SecondApp.awaitReady(ann)
    }

    @After fun tearDown() {
        SecondApp.stopAll()
        if (CallEngine.current().phase != CallPhase.IDLE) CallEngine.hangUp()
        AccountSession.logout()
    }

    private fun state() = CallEngine.current()

    /** Calls Борис from the home screen, as the chat and contact rows do. */
    private fun place(video: Boolean = false) {
        CallStarter.start(home, bob.user.id, "Борис", "", video)
        SecondApp.until(15_000) { state().phase == CallPhase.OUTGOING }
        assertTrue(CallLayer.showing())
    }

    /** Starts Борис's app in [mode], then calls him once it is ready. */
    private fun callBob(mode: String, video: Boolean = false): Process {
        val peer = SecondApp.start(mode, bobLogin)
        SecondApp.awaitReady(bob)
        place(video)
        return peer
    }

    /** Both sides active: this side heard the callee, and the callee reported its start time on hearing this side. */
    private fun connect() {
        SecondApp.until(60_000) { state().phase == CallPhase.ACTIVE }
        SecondApp.until(30_000) {
            Thread.sleep(200)
            call<List<JSONObject>> { ServerApi.callEvents(ann.user.id, null, null, bob.user.id, it) }
                .any { it.optString("type") == "timer-sync" && it.optString("fromUserId") == bob.user.id }
        }
    }

    private fun screen() = (ShadowDialog.getLatestDialog() as android.app.Dialog).window!!.decorView

    /** Whether the call layer's window shows the premium notice of [feature]. */
    private fun notice(feature: String): Boolean {
        shadowOf(Looper.getMainLooper()).idle()
        val found = ArrayList<View>()
        screen().findViewsWithText(found, PremiumStore.denial(feature)!!.message, View.FIND_VIEWS_WITH_TEXT)
        return found.any { it.isShown }
    }

    private fun hangUp() {
        SecondApp.tap("Завершить")
        assertEquals(CallPhase.IDLE, state().phase)
        assertEquals("Call ended", state().status)
    }

    @Test fun audioCallRingsTheOtherAppAndCarriesAudioBothWays() {
        val peer = callBob("answer")
        connect()
        hangUp()
        SecondApp.assertPassed(peer, "answer")
    }

    @Test fun declinedCallEndsOnTheCallerSide() {
        val peer = callBob("decline")
        SecondApp.until(60_000) { state().phase == CallPhase.IDLE }
        assertEquals("declined", state().status)
        SecondApp.assertPassed(peer, "decline")
    }

    // The ring lasts the engine's own 60 s before it gives up.
    @Test fun unansweredCallTimesOut() {
        val peer = callBob("ignore")
        SecondApp.until(90_000) { state().phase == CallPhase.IDLE }
        assertEquals("Call timeout", state().status)
        SecondApp.assertPassed(peer, "ignore")
    }

    @Test fun busyPeerAnswersBusy() {
        val cara = StandIn.signUp("Вера")
        val peer = SecondApp.start("busy", bobLogin, cara.user.id)
        SecondApp.awaitReady(bob)
        // Вера's call reaches Борис first; her app is driven through the server API here.
        val id = UUID.randomUUID().toString().uppercase(Locale.US)
        val offer = SecureCallDescriptor(id, SecureCallKeyExchange().ephemeralPublicKey, SignalProtocol.DEVICE_ID)
        asUser(cara) {
            call<Unit> {
                ServerApi.postCallEvent(JSONObject().put("callId", id).put("fromUserId", cara.user.id).put("toUserId", bob.user.id)
                    .put("type", "offer").put("sdp", offer.getSignalingText()).put("hasVideo", false), it)
            }
        }
        place()
        SecondApp.until(60_000) { state().phase == CallPhase.IDLE }
        assertEquals("Busy", state().status)
        SecondApp.assertPassed(peer, "busy")
    }

    @Test fun videoCallCarriesCameraFramesAndFollowsThePremiumGates() {
        // The stand-in reports videoCalls open to free accounts, so a free account may place one.
        val peer = callBob("video", video = true)
        assertTrue(state().video && state().cameraOn)
        VideoDevices.draw(screen())
        connect()
        // The callee turns its camera on once it decodes this side's frames: its frames are encoded there, sent, and decoded here.
        SecondApp.until(60_000) { state().remoteCamera }
        assertTrue(VideoDevices.decoded > 0)
        assertEquals("0", VideoDevices.streaming)
        SecondApp.tap("Повернуть")
        assertFalse(state().frontCamera)
        SecondApp.until(10_000) { VideoDevices.streaming == "1" }
        // screenShare and hdCalls are premium-only: refused for the free account with a notice in the call layer, allowed once it is premium.
        val app = home.application
        while (shadowOf(app).nextStartedActivity != null) Unit
        SecondApp.tap("Экран")
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(notice("screenShare"))
        SecondApp.tap("HD")
        assertFalse(state().hd)
        assertTrue(notice("hdCalls"))
        StandIn.setPremium(ann.user.id, true)
        StandIn.await<Unit> { done -> PremiumStore.refresh { done(Unit) } }
        SecondApp.tap("HD")
        assertTrue(state().hd)
        SecondApp.tap("Экран")
        val share = shadowOf(app).nextStartedActivity
        assertEquals(ScreenShareActivity::class.java.name, share.component?.className)
        val consent = shadowOf(Robolectric.buildActivity(ScreenShareActivity::class.java, share).setup().get()).nextStartedActivityForResult
        val projection = app.getSystemService(MediaProjectionManager::class.java)!!
        assertEquals(projection.createScreenCaptureIntent().component, consent.intent.component)
        // Camera off: the lens stops and the callee sees it go (checked there).
        SecondApp.tap("Камера")
        assertFalse(state().cameraOn)
        SecondApp.until(10_000) { VideoDevices.streaming == null }
        hangUp()
        SecondApp.assertPassed(peer, "video")
    }

    @Test fun muteAndSpeakerInAnActiveCall() {
        val peer = callBob("answer")
        connect()
        val audio = home.getSystemService(AudioManager::class.java)!!
        SecondApp.tap("Микрофон")
        assertTrue(state().muted)
        SecondApp.tap("Динамик")
        assertTrue(state().speaker)
        assertTrue(audio.isSpeakerphoneOn)
        SecondApp.tap("Динамик")
        assertFalse(state().speaker)
        assertFalse(audio.isSpeakerphoneOn)
        // Muted, this side still sends (silent) frames, so the call stays up.
        Thread.sleep(2_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CallPhase.ACTIVE, state().phase)
        hangUp()
        SecondApp.assertPassed(peer, "answer")
    }

    @Test fun minimizeToTheMiniBarAndExpand() {
        val peer = callBob("answer")
        connect()
        SecondApp.tap("Свернуть")
        assertFalse(CallLayer.showing())
        assertTrue(CallMiniBarHost.occupied() > 0)
        val decor = home.window.decorView as ViewGroup
        val bar = (0 until decor.childCount).map(decor::getChildAt).single { it.javaClass.name.endsWith("\$Bar") }
        bar.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(CallEngine.minimized)
        assertTrue(CallLayer.showing())
        assertEquals(0, CallMiniBarHost.occupied())
        hangUp()
        SecondApp.assertPassed(peer, "answer")
    }

    @Test fun callFollowsOtherScreensAndShowsOnTheLockScreen() {
        // The callee's phone is locked: it answers from CallActivity.
        val peer = callBob("locked")
        connect()
        // Another screen of this app comes to the front: the call layer moves onto it.
        val before = ShadowDialog.getLatestDialog()
        val other = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val layer = ShadowDialog.getLatestDialog()
        assertTrue(CallLayer.showing() && layer.isShowing && !before.isShowing)
        assertTrue((layer.context as ContextThemeWrapper).baseContext === other)
        hangUp()
        SecondApp.assertPassed(peer, "locked")
    }

    @Test fun finishedCallIsLoggedInHistoryChatAndInbox() {
        val peer = callBob("answer")
        connect()
        hangUp()
        SecondApp.assertPassed(peer, "answer")
        val entry = CallLog.entries().first()
        assertEquals(bob.user.id, entry.peerId)
        assertTrue(entry.outgoing)
        assertFalse(entry.missed)
        assertTrue(entry.status.toInt() >= 1)
        // The chat history is written on its own thread.
        SecondApp.until(10_000) { HistoryStore.load(bob.user.id).seeds.isNotEmpty() }
        val row = HistoryStore.load(bob.user.id).seeds.first()
        assertEquals(ChatItemKind.CALL, row.kind)
        assertEquals(entry.label, row.text)
        assertEquals(entry.label, InboxStore.snapshot().first { it.id == bob.user.id }.preview)
    }

    @Test fun volumeKeysLeaveTheCallStreamWhenTheCallEnds() {
        val peer = callBob("decline")
        assertEquals(AudioManager.STREAM_VOICE_CALL, home.volumeControlStream)
        SecondApp.until(60_000) { state().phase == CallPhase.IDLE }
        assertFalse(CallLayer.showing())
        assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, home.volumeControlStream)
        SecondApp.assertPassed(peer, "decline")
    }
}
