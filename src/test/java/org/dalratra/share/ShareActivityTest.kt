/*
 * Runs a system share through ShareActivity. A peer first writes to the account so a conversation
 * exists. The inbox is saved to the account's cache file and InboxStore is emptied, then an
 * ACTION_SEND with text and a PNG stream opens the activity. After the peer is tapped in its list,
 * the test waits until the server holds both this account's text and photo messages, and the
 * activity must then finish.
 */
package org.dalratra.share

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import java.util.UUID
import javax.imageio.ImageIO
import org.dalratra.inbox.InboxStore
import org.dalratra.net.AccountSession
import org.dalratra.net.AuthEnvelope
import org.dalratra.net.MessagePage
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerMessage
import org.dalratra.net.ServerUser
import org.dalratra.net.StandIn
import org.dalratra.net.StandIn.asUser
import org.dalratra.net.StandIn.call
import org.dalratra.settings.Screen
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The system share sheet's target: a chat is picked and the shared text and image are sent there. */
@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {
    /**
     * Logs out so no session carries over to the next test.
     */
    @After fun tearDown() = AccountSession.logout()

    @Test fun sharedTextAndImageGoToTheChosenChat() {
        StandIn.ensure()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val me = StandIn.signUp("Майя")
        val peer = StandIn.signUp("Олег")
        // The peer's message creates the conversation that conversations() returns below.
        asUser(peer) { call<ServerMessage> { ServerApi.sendMessage(peer.user.id, me.user.id, "Привет", "text", "Привет", UUID.randomUUID().toString(), null, it) } }
        AccountSession.apply(me)
        // The inbox an earlier run of the app left on disk; the process the share sheet starts holds none yet.
        ServerApi.storeCachedInbox(AccountSession.inboxCacheFile()!!, call<List<ServerUser>> { ServerApi.conversations(me.user.id, it) })
        InboxStore.clear()
        val photo = File(app.cacheDir, "shared.png")
        ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", photo)
        val intent = Intent(app, ShareActivity::class.java).setAction(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_TEXT, "Смотри, что нашёл").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo))

        val share = Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()
        Screen.until { Screen.hasText(share, "Олег") }
        Screen.tap(share, "Олег")
        // Reads every message between the two and keeps only this account's own.
        fun sent(): List<ServerMessage> = call<MessagePage> { ServerApi.messages(me.user.id, peer.user.id, null, null, it) }
            .messages.filter { it.fromUserId == me.user.id }
        // The text and the photo arrive as separate messages; the wait ends only when both are
        // present.
        Screen.until { sent().any { it.searchText == "Смотри, что нашёл" } && sent().any { it.kind == "photo" } }
        // 700 ms of clock time lets the activity's delayed closing step run.
        Screen.idle(700)
        assertTrue(share.isFinishing)
    }
}
