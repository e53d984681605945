/*
 * Holds a base class that signs two fresh accounts up on the StandIn server, applies Ann's
 * session, and collects MediaSender's progress snapshots and finished seeds. PlaybackTest extends
 * it too. StickerPackTest builds on it to send a pack sticker by reference. It also checks, with a
 * local ServerSocket, the request ChatStickerImage makes for an http address. Subclasses rely on
 * signIn running before each test, and on signOut removing the listener and logging out after it.
 */
package org.dalratra.media

import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.model.HistoryMessages
import org.dalratra.net.AccountSession
import org.dalratra.net.AuthEnvelope
import org.dalratra.net.MessagePage
import org.dalratra.net.ServerApi
import org.dalratra.net.StandIn
import org.dalratra.net.StandIn.call
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Ann, signed in, sends to Bob; what MediaSender reports for her sends is kept. */
abstract class AnnSendsToBob {
    protected val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    protected lateinit var ann: AuthEnvelope
    protected lateinit var bob: AuthEnvelope
    protected val finished = ArrayList<ChatSeed>()
    protected val progress = ArrayList<UploadSnap>()
    /**
     * Failures and cancellations are not recorded.
     */
    private val listener = object : MediaSender.Listener {
        override fun onProgress(peerId: String, localId: Int, snap: UploadSnap) { progress += snap }
        override fun onFinished(peerId: String, seed: ChatSeed): Boolean { finished += seed; return true }
        override fun onFailed(peerId: String, localId: Int, message: String) = false
        override fun onCancelled(peerId: String, localId: Int) = false
    }

    @Before fun signIn() {
        StandIn.ensure()
        ann = StandIn.signUp("Анна")
        bob = StandIn.signUp("Борис")
        AccountSession.apply(ann)
        MediaSender.addListener(listener)
    }

    @After fun signOut() {
        MediaSender.removeListener(listener)
        AccountSession.logout()
    }
}

/** A sticker from an installed pack is sent by reference: registered for the peer, not uploaded again. */
@RunWith(RobolectricTestRunner::class)
class StickerPackTest : AnnSendsToBob() {
    @Test fun aPackStickerIsSentWithoutUploadingIt() {
        // call blocks until install reports back through its callback.
        call<String> { AnimojiLibrary.install("p1", it) }
        val sticker = AnimojiLibrary.installed().single().stickers.first()
        val seed = ChatSeed(id = 31, outgoing = true, kind = ChatItemKind.STICKER, text = "", time = "12:00", stickerName = sticker.url, packId = "p1")
        // The file name is the last path segment of the sticker's URL.
        MessageTransport.sendSticker(context, bob.user.id, seed, sticker.url, "p1", sticker.url.substringAfterLast('/'), "")
        StandIn.until(30_000) { finished.isNotEmpty() }
        // The pack's sticker is already a server object: it is registered, not uploaded again.
        assertTrue(progress.none { it.fraction > 0.027f })
        val got = StandIn.asUser(bob) { call<MessagePage> { ServerApi.messages(bob.user.id, ann.user.id, null) { r -> it(r) } } }
        val received = HistoryMessages.toSeeds(got.messages, bob.user.id).single()
        assertEquals(ChatItemKind.STICKER, received.kind)
        assertEquals(sticker.url, received.stickerName)
    }

    /** A sticker at a plain http address on the API host is fetched without the session token. */
    @Test fun theSessionTokenIsNotSentOverPlainHttp() {
        val host = URI(ServerApi.BASE).host
        // Port 0 picks a free port. Binding to the API host's address makes the http URL's host
        // match the API host, with a backlog of 1.
        ServerSocket(0, 1, InetAddress.getByName(host)).use { server ->
            server.soTimeout = 20_000
            // The callback is ignored. Only the outgoing request is inspected.
            ChatStickerImage.load(context, "http://$host:${server.localPort}/stickers/cat.gif", 64) {}
            server.accept().use { socket ->
                val head = socket.getInputStream().bufferedReader().lineSequence().takeWhile { it.isNotEmpty() }.toList()
                // Answers 404 with an empty body so the loader's request completes.
                socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray())
                // On failure, the assertion message shows all the received headers.
                assertTrue(head.joinToString("\n"), head.none { it.startsWith("Authorization:", ignoreCase = true) })
            }
        }
    }
}
