/*
 * Builds a chat of 42 rows in which both media rows have scrolled out of view, then checks that
 * choosing an entry in the peer overview brings the chat's list to that row. ann's side first
 * queues a photo through MediaSender, waits for the server to hold it, and sends 20 texts. Only
 * then is bob's session applied and the chat with ann opened. From bob's chat a file goes out
 * through the attachment menu's picker, followed by 20 more texts. jump() drives the title tap,
 * the overview and the result handoff by hand, and visible() reads the layout manager's visible
 * range afterwards.
 */
package org.dalratra.chat

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.dalratra.ChatActivity
import org.dalratra.PeerOverviewActivity
import org.dalratra.chrome.ChatAttachmentMenu
import org.dalratra.chrome.ChatTopChromeView
import org.dalratra.media.ChatPhotoStore
import org.dalratra.media.MediaSender
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatPickedMedia
import org.dalratra.model.ChatSeed
import org.dalratra.model.HistoryStore
import org.dalratra.net.AccountSession
import org.dalratra.net.ChatRealtime
import org.dalratra.net.StandIn
import org.dalratra.settings.Screen
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The peer overview, opened from the chat's title, scrolls the chat to an own sent file and to a received photo. */
@RunWith(RobolectricTestRunner::class)
class ChatOverviewJumpTest {
    private val ann = StandIn.signIn("Анна")
    private val bob = StandIn.account("Борис")

    /**
     * Logging out after each test keeps bob's session, applied midway through the test, from
     * carrying into the next one.
     */
    @After fun tearDown() = AccountSession.logout()

    /**
     * True only if the newest row of [kind] lies inside the layout manager's visible range. rows()
     * lists newest first, so the index is an adapter position. A missing kind gives -1, which lies
     * outside any range of real positions.
     */
    private fun visible(chat: ChatActivity, kind: ChatItemKind): Boolean {
        val manager = chat.list.layoutManager as LinearLayoutManager
        return ChatScreen.rows(chat).indexOfFirst { it.kind == kind } in manager.findFirstVisibleItemPosition()..manager.findLastVisibleItemPosition()
    }

    /** Taps the title, then in the overview the app started the entry whose label starts with [label], and hands its result back. */
    private fun jump(chat: ChatActivity, label: String) {
        // The title tap is the chat's own callback; the `!!` fails the test at once if the chat
        // never set it.
        Screen.find<ChatTopChromeView>(chat).onTitle!!.invoke()
        // Robolectric records the started intent instead of launching it, so the overview is built
        // from that same intent and its result can be handed back to match the request.
        val asked = shadowOf(chat).nextStartedActivityForResult
        val overview = Robolectric.buildActivity(PeerOverviewActivity::class.java, asked.intent).setup().get()
        // The entry label is matched by prefix, since the overview may add more text after the
        // name.
        Screen.all(overview.window.decorView).first { it is TextView && it.text.startsWith(label) }.performClick()
        // The result is delivered against the original intent, which lets the chat's result
        // handling match it to its request.
        shadowOf(chat).receiveResult(asked.intent, shadowOf(overview).resultCode, shadowOf(overview).resultIntent)
        // Gives the scroll that the result starts time to finish before the visible range is read.
        Screen.idle(600)
    }

    @Test fun ownAndReceivedFilesScrollTheChatToThem() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // Anna sends Boris a photo from her device, then a run of texts.
        val picture = File(context.cacheDir, "pic.jpg").also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        // Maps the key "pic" to the written file, so the ChatPickedMedia below can resolve that
        // key. 64f / 48f is that image's width over height, about 1.333.
        ChatPhotoStore.rememberSource("pic", Uri.fromFile(picture))
        MediaSender.enqueue(context, bob.user.id, ChatSeed(id = 1, outgoing = true, kind = ChatItemKind.PHOTO, text = "", time = "12:00"),
            listOf(ChatPickedMedia("pic", 64f / 48f, false, 0)))
        // The photo must be on the server before the texts go out, so it ends up the oldest row.
        ChatScreen.until(30_000) { ChatScreen.server(ann, bob).isNotEmpty() }
        (1..20).forEach { ChatScreen.send(ann, bob, "a$it") }

        // Boris sends a file from the chat, and Anna writes on.
        AccountSession.apply(bob)
        // bob's chat must be connected in real time to receive ann's later texts while it is open.
        StandIn.until { ChatRealtime.isConnected() }
        val chat = ChatScreen.open(ann).get()
        // 21 rows: the photo plus 20 texts.
        ChatScreen.until { ChatScreen.rows(chat).size == 21 }
        // This file name is the label that jump() later looks for in the overview.
        val picked = File(chat.filesDir, "отчёт.txt").apply { writeText("содержимое") }
        Screen.find<ChatAttachmentMenu>(chat).onPickFile!!.invoke()
        Screen.idle(300)
        // Taps index 1 in the dialog the menu opened; the flow below expects this choice to start
        // a picker for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val picker = shadowOf(chat).nextStartedActivityForResult
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // A non-empty serverId shows that the upload was acknowledged, not merely shown locally.
        ChatScreen.until(30_000) { ChatScreen.rows(chat).any { it.kind == ChatItemKind.FILE && it.serverId.isNotEmpty() } }
        (21..40).forEach { ChatScreen.send(ann, bob, "a$it") }
        // 42 = 21 + the file + 20 texts. Waiting until the stored history also holds 42 means the
        // list and the history agree before the jumps.
        ChatScreen.until { ChatScreen.rows(chat).size == 42 && HistoryStore.load(ann.user.id).seeds.size == 42 }

        // The file row starts off-screen, so any later visibility comes from the jump itself.
        assertFalse(visible(chat, ChatItemKind.FILE))
        jump(chat, "отчёт.txt")
        assertTrue(visible(chat, ChatItemKind.FILE))
        // The photo is older than the file and is still off-screen after the first jump.
        assertFalse(visible(chat, ChatItemKind.PHOTO))
        jump(chat, "Фото · ")
        assertTrue(visible(chat, ChatItemKind.PHOTO))
    }
}
