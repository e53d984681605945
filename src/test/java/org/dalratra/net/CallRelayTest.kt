/*
 * Three fresh accounts each open a CallMediaSocket to the main relay endpoint and try to join one
 * call id; the relay admits two and answers the third with room-full. A frame sent by one member
 * arrives only at the other, and this includes a 70,000-byte bulk frame. After one member leaves,
 * the third can join and reach the member who is left.
 */
package org.dalratra.net

import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.dalratra.call.CallMediaSocket
import org.dalratra.call.SecureCallRelay
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The call-media relay as the call code uses it: join, binary frames to the other member only, room-full, leave. */
@RunWith(RobolectricTestRunner::class)
class CallRelayTest {
    /**
     * Replies and frames are kept in blocking queues, which the test polls with timeouts.
     */
    private class Member(token: String) : CallMediaSocket.Listener {
        val texts = LinkedBlockingQueue<String>()
        val frames = LinkedBlockingQueue<ByteArray>()
        val socket = CallMediaSocket(URI(SecureCallRelay.MAIN.endpointUrl!!), token, this)
        override fun onOpen(socket: CallMediaSocket) = Unit
        override fun onText(socket: CallMediaSocket, text: String) { texts += text }
        override fun onBinary(socket: CallMediaSocket, data: ByteArray) { frames += data }
        override fun onPong(socket: CallMediaSocket) = Unit
        override fun onEnded(socket: CallMediaSocket, reason: String) = Unit

        fun join(callId: String): String {
            socket.sendText(JSONObject().put("type", "join").put("callId", callId).toString()) {}
            // Takes the next text within 10 s as the answer; a timeout surfaces as a null-pointer
            // failure.
            return JSONObject(texts.poll(10, TimeUnit.SECONDS)!!).getString("type")
        }
    }

    @Before fun setUp() = StandIn.ensure()

    @Test fun twoMembersExchangeFramesAndAThirdIsTurnedAway() {
        val (ann, bob, eve) = listOf("Анна", "Борис", "Ева").map { Member(StandIn.signUp(it).token) }
        listOf(ann, bob, eve).forEach { it.socket.start(10_000) }
        assertEquals("joined", ann.join("call-1"))
        assertEquals("joined", bob.join("call-1"))
        assertEquals("room-full", eve.join("call-1"))

        ann.socket.sendBinary(byteArrayOf(1, 2, 3)) {}
        bob.socket.sendBulkBinary(ByteArray(70_000) { it.toByte() }) {}
        assertArrayEquals(byteArrayOf(1, 2, 3), bob.frames.poll(10, TimeUnit.SECONDS))
        assertEquals(70_000, ann.frames.poll(10, TimeUnit.SECONDS)!!.size)
        // Nothing more may reach Анна within 300 ms, so her own frame is not echoed back to her.
        assertNull(ann.frames.poll(300, TimeUnit.MILLISECONDS))

        // Once one member leaves, the room has space again.
        ann.socket.closeAfter(JSONObject().put("type", "leave").put("callId", "call-1").toString())
        // No reply to leave is awaited, so this pause gives the relay time to free the slot.
        Thread.sleep(300)
        assertEquals("joined", eve.join("call-1"))
        eve.socket.sendBinary(byteArrayOf(9)) {}
        assertArrayEquals(byteArrayOf(9), bob.frames.poll(10, TimeUnit.SECONDS))
        listOf(bob, eve).forEach { it.socket.cancel() }
    }
}
