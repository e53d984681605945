/*
 * Runs message encryption end to end against the StandIn server. One account uploads its keys with
 * SignalProtocol.uploadIfNeeded. The other prepares an outgoing message, which must be of kind
 * encrypted with text different from the words, and sends it. The stored copy is then decrypted
 * with revealText. A second test checks the order of callbacks when a bundle fetch fails.
 */
package org.dalratra.signal

import java.util.UUID
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerMessage
import org.dalratra.net.StandIn
import org.dalratra.net.StandIn.asUser
import org.dalratra.net.StandIn.call
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Key upload, bundle fetch and an encrypted message read back by the peer, via the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SignalExchangeTest {
    /**
     * JUnit builds a new instance for each test, so these initializers run again for every test.
     */
    private val ann = StandIn.account("Анна")
    private val bob = StandIn.account("Борис")

    @After fun tearDown() = AccountSession.logout()

    @Test fun encryptedMessageIsReadBackByThePeer() {
        AccountSession.apply(bob)
        SignalProtocol.uploadIfNeeded()
        var bundles = JSONObject()
        // Polls until the upload reaches the server; the first bundle must carry
        // SignalProtocol.DEVICE_ID.
        StandIn.until {
            bundles = JSONObject(call<String> { ServerApi.signalBundles(bob.user.id, it) })
            (bundles.optJSONArray("bundles")?.length() ?: 0) > 0
        }
        val bundle = bundles.getJSONArray("bundles").getJSONObject(0)
        assertEquals(SignalProtocol.DEVICE_ID, bundle.getInt("deviceId"))

        // asUser returns the block's value, here the sent message, whose id is read later as the
        // recipient.
        val sent = asUser(ann) {
            val out = StandIn.await<SignalProtocol.Outgoing> { SignalProtocol.prepareOutgoing(bob.user.id, "тайна", it) }
            assertEquals("encrypted", out.kind)
            assertNotEquals("тайна", out.text)
            call<ServerMessage> { ServerApi.sendMessage(ann.user.id, bob.user.id, out.text, out.kind, out.searchText, UUID.randomUUID().toString(), null, it) }
        }
        val stored = call<ServerMessage> { ServerApi.message(sent.id, bob.user.id, it) }
        // Decrypted with the sender's id; it must yield the original words.
        assertEquals("тайна", StandIn.await<String> { SignalProtocol.revealText(ann.user.id, stored.text, it) })
    }

    @Test fun aFailedBundleFetchSendsNoPlaintext() {
        AccountSession.apply(ann)
        var prepared: SignalProtocol.Outgoing? = null
        // The server answers this bundle fetch with an error: no such account.
        SignalProtocol.prepareOutgoing("u" + UUID.randomUUID(), "тайна") { prepared = it }
        // A peer without keys still gets plain text; its answer comes after the first one's.
        assertEquals("text", StandIn.await<SignalProtocol.Outgoing> { SignalProtocol.prepareOutgoing(bob.user.id, "привет", it) }.kind)
        // Once the second answer is in, the first has come back too; prepared must still be null,
        // so the failed fetch handed its callback nothing to send.
        assertNull(prepared)
    }
}
