/*
 * Two accounts are made for each test instance, and send posts a direct message with the sender's
 * token swapped in by asUser. The first test signs in as Борис, waits for the ChatRealtime socket
 * and catches the live message through a chat listener, then checks the conversation list and the
 * message page. The second test edits, reacts to, pins, clears the pins of and deletes one
 * message. The third posts a call offer as Анна and reads it as Борис.
 */
package org.dalratra.net

import java.util.UUID
import org.dalratra.net.StandIn.asUser
import org.dalratra.net.StandIn.call
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Direct messages, their realtime delivery and changes, and call events, on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ServerMessagesTest {
    /**
     * Field initializers run for each test, so every test gets two new accounts and starts the
     * server if needed.
     */
    private val ann = StandIn.account("Анна")
    private val bob = StandIn.account("Борис")

    @After fun tearDown() = AccountSession.logout()

    private fun send(from: AuthEnvelope, to: AuthEnvelope, text: String): ServerMessage = asUser(from) {
        // The text goes in both text slots with type "text" and a random UUID, so no two sends
        // share that id.
        call { ServerApi.sendMessage(from.user.id, to.user.id, text, "text", text, UUID.randomUUID().toString(), null, it) }
    }

    @Test fun directMessageArrivesOverTheSocketAndIsListed() {
        AccountSession.apply(bob)
        StandIn.until { ChatRealtime.isConnected() }
        var live: ChatRealtime.LiveDm? = null
        // Records the latest live message; it is removed in finally, so a failed test leaves no
        // listener behind.
        val listener: (ChatRealtime.LiveDm) -> Boolean = { live = it; true }
        ChatRealtime.addChatListener(listener)
        try {
            val sent = send(ann, bob, "Привет, Борис")
            StandIn.until { live != null }
            assertEquals(ann.user.id, live!!.peerId)
            assertEquals(sent.id, live!!.message.id)
            assertEquals("Привет, Борис", live!!.message.text)
        } finally {
            ChatRealtime.removeChatListener(listener)
        }
        val dialogs = call<List<ServerUser>> { ServerApi.conversations(bob.user.id, it) }
        assertEquals(ann.user.id, dialogs.first().id)
        assertEquals("Привет, Борис", dialogs.first().lastMessage)
        // The lambda only forwards the result to call's callback.
        val page = call<MessagePage> { ServerApi.messages(bob.user.id, ann.user.id, null) { r -> it(r) } }
        assertEquals(listOf("Привет, Борис"), page.messages.map { it.text })
    }

    @Test fun editReactPinAndDeleteAMessage() {
        AccountSession.apply(ann)
        val a = ann.user.id
        val b = bob.user.id
        val sent = send(ann, bob, "черновик")
        call<Unit> { ServerApi.editMessage(sent.id, a, "итог", "итог", it) }
        val edited = call<ServerMessage> { ServerApi.message(sent.id, a, it) }
        assertEquals("итог", edited.text)
        assertTrue(edited.editedAt.isNotBlank())

        val reacted = asUser(bob) { call<ServerMessage> { ServerApi.setReaction(sent.id, b, "like", it) } }
        // Борис's reaction is the only one, given as a user id and reaction pair.
        assertEquals(listOf(b to "like"), reacted.reactionReactors.map { it.userId to it.reaction })

        val pinned = call<ServerApi.PinState> { ServerApi.setPinned(sent.id, true, true, it) }
        assertEquals(listOf(sent.id), pinned.pins.map { it.messageId })
        assertEquals("pin", pinned.notice?.kind)
        assertEquals(listOf(sent.id), asUser(bob) { call<List<ServerApi.ServerPin>> { ServerApi.pins(a, it) } }.map { it.messageId })
        // Runs with Анна's token and names Борис as the peer; the returned pin list is empty.
        assertTrue(call<ServerApi.PinState> { ServerApi.clearPins(b, it) }.pins.isEmpty())

        call<Unit> { ServerApi.deleteMessage(sent.id, a, "everyone", it) }
        // Once the message is deleted for "everyone", Борис gets 404 for the same id.
        val gone = asUser(bob) { StandIn.await<Result<ServerMessage>> { ServerApi.message(sent.id, b, it) } }
        assertEquals(404, (gone.exceptionOrNull() as ServerException).code)
    }

    @Test fun callEventPostedByOneIsReadByTheOther() {
        AccountSession.apply(ann)
        val callId = UUID.randomUUID().toString()
        val offer = JSONObject().put("callId", callId).put("fromUserId", ann.user.id).put("toUserId", bob.user.id)
            .put("type", "offer").put("sdp", "v=0").put("hasVideo", true)
        call<Unit> { ServerApi.postCallEvent(offer, it) }
        // Борис reads the call's events with both trailing arguments null and gets only the offer.
        val events = asUser(bob) { call<List<JSONObject>> { ServerApi.callEvents(bob.user.id, callId, null, null, it) } }
        assertEquals(listOf("offer"), events.map { it.getString("type") })
        assertEquals(ann.user.id, events.single().getString("fromUserId"))
        assertTrue(events.single().getBoolean("hasVideo"))
    }
}
