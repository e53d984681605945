/*
 * Starts the app through its launcher intent under Robolectric and checks how DalraTraApp routes
 * and reacts to the activity lifecycle. Covered cases: a signed-out launch goes to the login form,
 * a signed-in launch shows the inbox, a background flip reconnects the realtime socket, a message
 * arriving while another screen is resumed shows a banner, and an incoming call appears over the
 * resumed screen. AccountSession, CallEngine and ChatRealtime are called as singletons, so their
 * state carries from one test to the next. Each test signs in, or deliberately doesn't, before it
 * launches anything.
 */
package org.dalratra

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import org.dalratra.auth.LoginActivity
import org.dalratra.call.CallEngine
import org.dalratra.call.CallLayer
import org.dalratra.inbox.DialogsActivity
import org.dalratra.net.AccountSession
import org.dalratra.net.AuthEnvelope
import org.dalratra.net.ChatRealtime
import org.dalratra.net.ServerApi
import org.dalratra.net.StandIn
import org.dalratra.settings.Screen
import org.dalratra.inbox.SettingsPage
import org.dalratra.inbox.SettingsPageActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app as a whole: DalraTraApp's start and its activity lifecycle callbacks. */
@RunWith(RobolectricTestRunner::class)
class AppLifecycleTest {
    private val app = ApplicationProvider.getApplicationContext<DalraTraApp>()

    @Before fun setUp() = StandIn.ensure()

    /**
     * Resets the call and the login held by the singletons, so a ringing call or a signed-in
     * account from one test cannot change where the next test's launcher lands.
     */
    @After fun tearDown() {
        CallEngine.hangUp()
        CallEngine.hangUp()
        AccountSession.logout()
    }

    /** Starts the activity the launcher starts. */
    private fun launch(): ActivityController<out Activity> {
        // The !! fails the test outright if the package declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(DialogsActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(DialogsActivity::class.java, intent).setup().also { Screen.idle(300) }
    }

    /**
     * Registers a fresh user, then applies and restores the session; this has to happen before
     * launch(), because a signed-out inbox finishes itself at once.
     */
    private fun signIn(name: String): AuthEnvelope = StandIn.signUp(name).also {
        AccountSession.apply(it)
        AccountSession.restore()
    }

    /**
     * Sends as the sender's account, and every call gets a new random UUID for the message.
     */
    private fun send(from: AuthEnvelope, to: AuthEnvelope, text: String) = StandIn.asUser(from) {
        StandIn.call { ServerApi.sendMessage(from.user.id, to.user.id, text, "text", text, UUID.randomUUID().toString(), null, it) }
    }

    /**
     * Opens the profile settings page as a second, resumed activity that is not the inbox.
     */
    private fun otherScreen(): Activity =
        Robolectric.buildActivity(SettingsPageActivity::class.java, SettingsPage.intent(app, "profile", "")).setup().get()

    /**
     * With no session, the inbox finishes itself and hands over to LoginActivity as the next
     * started activity.
     */
    @Test fun signedOutTheLauncherGoesToTheLoginForm() {
        val inbox = launch().get()
        assertTrue(inbox.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(inbox).nextStartedActivity.component?.className)
    }

    /**
     * The peer's message is sent before launch, so the peer's name can only appear if the inbox
     * loads its chats from the server.
     */
    @Test fun signedInTheLauncherShowsTheInboxWithTheServersChats() {
        val me = signIn("Алла")
        val peer = StandIn.signUp("Пётр")
        send(peer, me, "Привет из сети")
        val inbox = launch().get()
        assertFalse(inbox.isFinishing)
        Screen.until { Screen.hasText(inbox, "Пётр") }
    }

    /**
     * Listens to connection changes only after the socket is up. The wait passes once a false was
     * recorded at some index after the first and the latest state is true, meaning the socket
     * dropped and then came back.
     */
    @Test fun comingBackFromTheBackgroundReconnectsTheRealtimeSocket() {
        signIn("Вика")
        val inbox = launch()
        Screen.until { ChatRealtime.isConnected() }
        val states = mutableListOf<Boolean>()
        val listener: (Boolean) -> Unit = { states += it }
        ChatRealtime.addConnectionListener(listener)
        inbox.pause().stop()
        // The socket outlives background flips of 2 s or less, by the wall clock.
        Thread.sleep(2_100)
        inbox.start().resume()
        Screen.until { states.lastIndexOf(false) > 0 && states.last() }
        ChatRealtime.removeConnectionListener(listener)
    }

    /**
     * Waits for the socket before the second send, so the message reaches the settings screen live
     * and its text and sender name show in that screen's banner.
     */
    @Test fun aMessageWhileAnotherScreenIsResumedShowsTheBanner() {
        val me = signIn("Галя")
        val peer = StandIn.signUp("Денис")
        send(peer, me, "Привет")
        val inbox = launch().get()
        Screen.until { Screen.hasText(inbox, "Денис") }
        val settings = otherScreen()
        Screen.until { ChatRealtime.isConnected() }
        send(peer, me, "Есть минутка?")
        Screen.until { Screen.hasText(settings, "Есть минутка?") }
        assertTrue(Screen.hasText(settings, "Денис"))
    }

    /**
     * A call rung from a push shows nothing while no activity is resumed; opening and resuming the
     * settings page is what brings the call layer up.
     */
    @Test fun aLiveCallShowsOverTheResumedScreen() {
        signIn("Егор")
        val peer = StandIn.signUp("Жора")
        CallEngine.ringFromPush(peer.user.id, "call-" + System.nanoTime(), "Жора", "", false)
        assertFalse(CallLayer.showing())
        otherScreen()
        assertTrue(CallLayer.showing())
    }
}
