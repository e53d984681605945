/*
 * Covers the peer side of bob's chat with ann: jumping from the overview, the stranger banner, the
 * blocked composer, a cloud room and the call prompt. setUp sets a Russian locale, applies bob's
 * session and waits for the real-time connection, so that ann's messages sent through the server
 * arrive while a chat is open. Each test seeds the server first, opens the chat and then polls
 * with ChatScreen.until, which runs the screen's frames between checks. tearDown hangs up any call
 * that is not idle before logging out, because the call test leaves one in progress.
 */
package org.dalratra.chat

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.dalratra.PeerOverviewActivity
import org.dalratra.call.CallEngine
import org.dalratra.call.CallPhase
import org.dalratra.chrome.ChatBlockedComposer
import org.dalratra.chrome.ChatStrangerBanner
import org.dalratra.chrome.ChatTopChromeView
import org.dalratra.inbox.CloudChatStore
import org.dalratra.net.AccountSession
import org.dalratra.net.ChatRealtime
import org.dalratra.net.CloudHistory
import org.dalratra.net.ServerApi
import org.dalratra.net.StandIn
import org.dalratra.net.StandIn.asUser
import org.dalratra.net.StandIn.call
import org.dalratra.settings.Screen
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The chat's peer side: the overview from the title, blocked and stranger composers, cloud rooms and calls. */
@RunWith(RobolectricTestRunner::class)
class ChatPeerTest {
    private val ann = StandIn.account("Анна")
    private val bob = StandIn.account("Борис")

    @Before fun setUp() {
        // Labels matched later, such as "Пользователь не в контактах" and "Позвонить ", are the
        // Russian strings.
        Locale.setDefault(Locale("ru"))
        AccountSession.apply(bob)
        StandIn.until { ChatRealtime.isConnected() }
    }

    @After fun tearDown() {
        // A hang-up is issued only when the phase is not IDLE; after callsFromThePrompt the engine
        // has moved on to a call with ann.
        if (CallEngine.current().phase != CallPhase.IDLE) CallEngine.hangUp()
        AccountSession.logout()
    }

    @Test fun peerOverviewFromTheTitleFocusesTheChosenMessage() {
        // The link is sent first, and the 30 texts after it push it off-screen once the chat
        // opens.
        ChatScreen.send(ann, bob, "смотри https://example.org/doc")
        (1..30).forEach { ChatScreen.send(ann, bob, "f$it") }
        val chat = ChatScreen.open(ann).get()
        ChatScreen.until { ChatScreen.rows(chat).size == 31 }
        Screen.find<ChatTopChromeView>(chat).onTitle!!.invoke()
        val asked = shadowOf(chat).nextStartedActivityForResult
        // Checks only the started component's class name; the activity itself is built below from
        // this intent.
        assertEquals(PeerOverviewActivity::class.java.name, asked.intent.component?.className)

        val overview = Robolectric.buildActivity(PeerOverviewActivity::class.java, asked.intent).setup().get()
        // Tapping the link entry finishes the overview with a result instead of opening the link.
        Screen.tap(overview, "https://example.org/doc")
        assertTrue(overview.isFinishing)
        val result = shadowOf(overview)
        shadowOf(chat).receiveResult(asked.intent, result.resultCode, result.resultIntent)
        Screen.idle(600)
        // Handling the result scrolls the chat; it must not close it.
        assertFalse(chat.isFinishing)
        val manager = chat.list.layoutManager as androidx.recyclerview.widget.LinearLayoutManager
        val target = ChatScreen.rows(chat).indexOfFirst { it.text.startsWith("смотри") }
        assertTrue(target in manager.findFirstVisibleItemPosition()..manager.findLastVisibleItemPosition())
    }

    @Test fun aStrangerGetsTheBanner() {
        ChatScreen.send(ann, bob, "привет")
        val chat = ChatScreen.open(ann).get()
        ChatScreen.until { ChatScreen.rows(chat).isNotEmpty() }
        // On timeout, the state lambda reports whether ann is in bob's contact directory along
        // with the row count. The banner should show only while ann is not in that directory.
        ChatScreen.until(state = { "contact=${org.dalratra.inbox.ChatContactDirectory.contains(ann.user.id, bob.user.id)} rows=${ChatScreen.rows(chat).size}" }) {
            Screen.find<ChatStrangerBanner>(chat).visibility == View.VISIBLE
        }
        assertTrue(Screen.hasText(chat, "Пользователь не в контактах"))
    }

    @Test fun aBlockedChatGetsNoComposer() {
        ChatScreen.send(ann, bob, "привет")
        // ann blocks bob on the server, acting with ann's credentials.
        asUser(ann) { call<Unit> { ServerApi.blockUser(ann.user.id, bob.user.id, it) } }
        val blocked = ChatScreen.open(ann).get()
        ChatScreen.until { Screen.find<ChatBlockedComposer>(blocked).visibility == View.VISIBLE }
        // The send is attempted anyway, to show that nothing reaches the server.
        ChatScreen.typeAndSend(blocked, "ответь")
        Screen.idle(500)
        // Only the seeded "привет" remains, in the server's oldest-first order; "ответь" never
        // went out.
        assertEquals(listOf("привет"), ChatScreen.server(ann, bob).map { it.text })
    }

    @Test fun cloudRoomSendsAndReceives() {
        // getOrThrow fails the test right away if the room cannot be created.
        val room = StandIn.await<Result<CloudChatStore.Room>> { CloudChatStore.create(it) }.getOrThrow()
        val chat = ChatScreen.open(CloudChatStore.conversationId(room.id), "Облако").get()
        ChatScreen.typeAndSend(chat, "в облако")
        ChatScreen.until { ChatScreen.texts(chat).contains("в облако") }
        // An owner ticket is needed to read the room's history as the server stores it.
        val ticket = call<String> { ServerApi.cloudOwnerTicket(it) }
        ChatScreen.until { call<CloudHistory> { ServerApi.cloudHistory(ticket, room.id, it) }.messages.any { it.text == "в облако" } }

        // The guest's POST runs on its own thread, which is joined. A failed check there throws
        // only in that thread, so the test then fails by the timeout in the wait below.
        val guest = Thread {
            val conn = URL("${ServerApi.BASE}/api/cloud/rooms/${room.id}/guest").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            // The guest token is whatever follows "?t=" in the room's URL.
            val token = room.url.substringAfter("?t=")
            conn.outputStream.use { it.write(JSONObject().put("token", token).put("name", "Гость").put("text", "из браузера").toString().toByteArray()) }
            check(conn.responseCode == 200)
        }
        guest.start()
        guest.join()
        // rows() lists newest first, so the guest's text must become the first row.
        ChatScreen.until { ChatScreen.texts(chat).firstOrNull() == "из браузера" }
    }

    @Test fun callsFromThePrompt() {
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
        // Recording audio and posting notifications are granted before the call starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val network = app.getSystemService(ConnectivityManager::class.java)
        // The active network is given the INTERNET capability so that the call is not refused for
        // want of a connection.
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        // promptCall = true sets the "prompt_call" extra, which makes the chat open with a
        // "Позвонить …?" prompt.
        val chat = ChatScreen.open(ann, promptCall = true).get()
        Screen.idle(300)
        assertTrue(Screen.all(chat.window.decorView).any { it is TextView && it.text.startsWith("Позвонить ") && it.text.endsWith("?") })
        // The call engine takes the call to Анна (here it fails later for want of a relay).
        val idle = CallEngine.current()
        Screen.tap(chat, "Позвонить")
        // The wait compares by identity: it ends once current() returns a different object from
        // the idle one, and that object's peerId is ann's.
        ChatScreen.until(state = { CallEngine.current() }) { CallEngine.current().let { it !== idle && it.peerId == ann.user.id } }
    }
}
