/*
 * An owner ticket from ServerApi creates a cloud room and opens CloudChatSocket; a separate thread
 * then posts a guest message over plain HTTP with the room's token. The test waits for the
 * socket's event, parses it back with readCloudMessage and checks the room's history. It also
 * checks that a bad ticket yields the session-expired error text.
 */
package org.dalratra.net

import java.net.HttpURLConnection
import java.net.URL
import org.dalratra.net.StandIn.call
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A cloud room made by its owner; a guest's message reaches the owner's socket /ws/cloud. */
@RunWith(RobolectricTestRunner::class)
class CloudRoomTest {
    @Before fun setUp() {
        StandIn.ensure()
        AccountSession.apply(StandIn.signUp("Ева"))
    }

    @After fun tearDown() {
        CloudChatSocket.disconnect()
        AccountSession.logout()
    }

    @Test fun guestMessageArrivesOverTheOwnerSocket() {
        val ticket = call<String> { ServerApi.cloudOwnerTicket(it) }
        val room = call<CloudRoomLink> { ServerApi.createCloudRoom(ticket, it) }
        var ready = false
        var event: JSONObject? = null
        // Both callbacks are set before connect, so neither the ready signal nor the event can be
        // missed.
        CloudChatSocket.onReady = { ready = true }
        CloudChatSocket.onEvent = { event = it }
        CloudChatSocket.connect(ticket, "")
        StandIn.until { ready }

        // The guest side is the room's web page; here a plain POST with the room token.
        val guest = Thread {
            val conn = URL("${ServerApi.BASE}/api/cloud/rooms/${room.id}/guest").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(JSONObject().put("token", room.token).put("name", "Гость").put("text", "привет").toString().toByteArray()) }
            check(conn.responseCode == 200)
        }
        guest.start()
        // The POST runs off the test thread and is joined before the wait for the socket event.
        guest.join()
        StandIn.until { event != null }
        val message = ServerApi.readCloudMessage(event!!.getJSONObject("message"))
        assertEquals("привет", message.text)
        assertEquals(room.id, message.roomId)
        // History read with the same ticket holds just this one message.
        assertEquals(listOf("привет"), call<CloudHistory> { ServerApi.cloudHistory(ticket, room.id, it) }.messages.map { it.text })

        // A made-up ticket must fail with the server's session-expired message.
        val expired = StandIn.await<Result<CloudHistory>> { ServerApi.cloudHistory("stale", room.id, it) }
        assertEquals("Сессия истекла", expired.exceptionOrNull()?.message)
    }
}
