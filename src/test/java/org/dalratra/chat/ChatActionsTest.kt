/*
 * Drives Boris's open chat with Anna through Robolectric: sending, replying, editing, deleting,
 * deleting a selection, reacting and pinning. Each test checks both the chat's rows and what
 * ServerApi or PinStore report afterwards. setUp sets the Russian locale, because menu items and
 * dialog choices are picked by their Russian labels. It then signs Boris in and waits for
 * ChatRealtime to connect before any test opens the chat. openWith opens the chat and blocks until
 * the history has loaded, and tearDown logs out so the next test starts from a fresh session.
 */
package org.dalratra.chat

import android.app.AlertDialog
import android.widget.TextView
import java.util.Locale
import org.dalratra.chrome.ChatContextMenuOverlay
import org.dalratra.chrome.ChatSelectionBar
import org.dalratra.model.PinStore
import org.dalratra.net.AccountSession
import org.dalratra.net.ChatRealtime
import org.dalratra.net.ServerApi
import org.dalratra.net.StandIn
import org.dalratra.settings.Screen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/** What the user does in an open chat: send, reply, delete, react and pin, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ChatActionsTest {
    /**
     * Anna is the peer of every chat opened here; Boris is the signed-in account, applied in
     * setUp.
     */
    private val ann = StandIn.account("Анна")
    private val bob = StandIn.account("Борис")

    @Before fun setUp() {
        Locale.setDefault(Locale("ru"))
        AccountSession.apply(bob)
        // Waits for the realtime connection, so messages sent by the test during setup are not
        // raced by a connect still in progress.
        StandIn.until { ChatRealtime.isConnected() }
    }

    @After fun tearDown() = AccountSession.logout()

    /**
     * Opens the chat with Anna and waits until its list holds exactly the given number of rows,
     * for example 31 for one question plus thirty fillers.
     */
    private fun openWith(rows: Int) = ChatScreen.open(ann).get().also { chat ->
        ChatScreen.until { ChatScreen.rows(chat).size == rows }
    }

    @Test fun sendsTextAndNotAnEmptyMessage() {
        val chat = openWith(0)
        ChatScreen.typeAndSend(chat, "Привет, Анна")
        ChatScreen.until { ChatScreen.server(bob, ann).isNotEmpty() }
        // The idle gives a whitespace-only send time to reach the server if it were sent, so the
        // asserts below show it was dropped rather than merely slow.
        ChatScreen.typeAndSend(chat, "   ")
        Screen.idle(500)
        assertEquals(listOf("Привет, Анна"), ChatScreen.server(bob, ann).map { it.text })
        assertEquals(listOf("Привет, Анна"), ChatScreen.texts(chat))
        // The one remaining row is marked outgoing, since Boris wrote it.
        assertTrue(ChatScreen.rows(chat).single().outgoing)
    }

    @Test fun repliesToAMessage() {
        val question = ChatScreen.send(ann, bob, "вопрос")
        (1..30).forEach { ChatScreen.send(ann, bob, "f$it") }
        // One question plus thirty fillers makes 31 rows and puts the question far above the
        // newest ones, which the quote-tap check below relies on.
        val chat = openWith(31)
        // Choosing "Ответить" in the question's menu makes the next send go out as a reply to it.
        ChatScreen.menu(chat, ChatScreen.row(chat, "вопрос"), "Ответить")
        ChatScreen.typeAndSend(chat, "ответ")
        // The fillers are all Anna's, so a last server message from Boris can only be the reply.
        ChatScreen.until { ChatScreen.server(bob, ann).last().fromUserId == bob.user.id }
        val reply = ChatScreen.server(bob, ann).last()
        // The reply row links to the question by its server id, and the reply's server text also
        // carries that id.
        assertEquals(question.id, ChatScreen.row(chat, "ответ").replyStableId)
        assertTrue(reply.text.contains(question.id))

        // Tapping the quote brings the quoted row, far up the history, on screen.
        ChatScreen.cell(chat, ChatScreen.row(chat, "ответ")).onQuoteTap!!.invoke(ChatScreen.row(chat, "ответ"))
        // Lets the scroll started by the quote tap settle before the visible range is read.
        Screen.idle(800)
        val manager = chat.list.layoutManager as androidx.recyclerview.widget.LinearLayoutManager
        // Rows are ordered newest first, so the question sits near the end of the list and must
        // fall inside the visible range after the jump.
        val target = ChatScreen.rows(chat).indexOfFirst { it.text == "вопрос" }
        assertTrue(target in manager.findFirstVisibleItemPosition()..manager.findLastVisibleItemPosition())
    }

    @Test fun editsOwnText() {
        val chat = openWith(0)
        ChatScreen.typeAndSend(chat, "черновик")
        // Editable once the send's answer gave the row its server id.
        ChatScreen.until { ChatScreen.server(bob, ann).singleOrNull()?.id == ChatScreen.row(chat, "черновик").serverId }
        // "Редактировать" puts the composer in edit mode, so the following send replaces the text
        // instead of adding a message.
        ChatScreen.menu(chat, ChatScreen.row(chat, "черновик"), "Редактировать")
        ChatScreen.typeAndSend(chat, "чистовик")
        // Read with Boris's own token: asUser(ann) would lend hers to the edit still in flight.
        ChatScreen.until { ChatScreen.server(bob, ann).map { it.text } == listOf("чистовик") }
        // Only the edited text shows on screen as well, with no second row for the edit.
        assertEquals(listOf("чистовик"), ChatScreen.texts(chat))
    }

    @Test fun deletesOneForMeAndOneForBoth() {
        ChatScreen.send(ann, bob, "её")
        ChatScreen.send(bob, ann, "моё")
        val chat = openWith(2)
        // Anna's message is deleted only on Boris's side, while his own message is deleted for
        // both.
        ChatScreen.menu(chat, ChatScreen.row(chat, "её"), "Удалить у меня")
        ChatScreen.menu(chat, ChatScreen.row(chat, "моё"), "Удалить у обоих")
        // Both rows leave Boris's chat and his server view of it is empty.
        ChatScreen.until { ChatScreen.rows(chat).isEmpty() && ChatScreen.server(bob, ann).isEmpty() }
        // Deleted for me stays with Ann; deleted for both leaves her too.
        ChatScreen.until { ChatScreen.server(ann, bob).map { it.text } == listOf("её") }
    }

    @Test fun selectsSeveralAndDeletesThemForBoth() {
        ChatScreen.send(bob, ann, "раз")
        ChatScreen.send(bob, ann, "два")
        ChatScreen.send(bob, ann, "три")
        val chat = openWith(3)
        // Selects two of the three rows, leaving "три" as the only one expected to survive.
        ChatScreen.select(chat, "раз", "два")
        // The selection bar's delete opens a confirmation dialog, and the idle lets it show before
        // its positive button is pressed.
        Screen.find<ChatSelectionBar>(chat).onDelete!!.invoke()
        Screen.idle(200)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Screen and server are checked together: each keeps only "три".
        ChatScreen.until { ChatScreen.texts(chat) == listOf("три") && ChatScreen.server(bob, ann).map { it.text } == listOf("три") }
    }

    @Test fun reactsToAMessage() {
        val hers = ChatScreen.send(ann, bob, "смешно")
        val chat = openWith(1)
        val cell = ChatScreen.cell(chat, ChatScreen.row(chat, "смешно"))
        // Opens the message's context overlay by long press, and the idle lets it lay out before
        // its reaction views are searched.
        cell.onLongPress!!.invoke(cell, -1)
        Screen.idle(400)
        // The reaction is found by its view tag "fire" among the overlay's TextViews.
        Screen.all(Screen.find<ChatContextMenuOverlay>(chat)).filterIsInstance<TextView>().first { it.tag == "fire" }.performClick()
        Screen.idle(600)
        // Reads the message from the server with Anna's token until it lists Boris's fire
        // reaction, so the check waits on the server and not just the local row.
        ChatScreen.until {
            StandIn.asUser(ann) { StandIn.call<org.dalratra.net.ServerMessage> { ServerApi.message(hers.id, ann.user.id, it) } }
                .reactionReactors.any { it.userId == bob.user.id && it.reaction == "fire" }
        }
        // Locally exactly one reactor is shown, with the same reaction.
        assertEquals("fire", ChatScreen.row(chat, "смешно").reactionReactors.single().reaction)
    }

    @Test fun pinsForBothUnpinsAndUnpinsAll() {
        val first = ChatScreen.send(ann, bob, "первый")
        val second = ChatScreen.send(ann, bob, "второй")
        val chat = openWith(2)
        // Pinning asks for a scope; "Закрепить для обоих" pins for both, which the server's pin
        // list then shows.
        ChatScreen.menu(chat, ChatScreen.row(chat, "первый"), "Закрепить")
        ChatScreen.choose("Закрепить для обоих")
        // Queried with Anna's token for Boris's id, this is the server's shared pin list for the
        // chat, expected to hold only the first message.
        ChatScreen.until { StandIn.asUser(ann) { StandIn.call<List<ServerApi.ServerPin>> { ServerApi.pins(bob.user.id, it) } }.map { it.messageId } == listOf(first.id) }
        ChatScreen.menu(chat, ChatScreen.row(chat, "второй"), "Закрепить")
        ChatScreen.choose("Только у себя")
        // After the "Только у себя" pin, PinStore under Anna's id holds both ids: the shared pin
        // and the local one.
        ChatScreen.until { PinStore.load(ann.user.id).toSet() == setOf(first.id, second.id) }
        // Pinned already: the menu unpins it at once.
        ChatScreen.menu(chat, ChatScreen.row(chat, "второй"), "Открепить")
        // Unpinning the second message leaves only the first, the shared pin.
        ChatScreen.until { PinStore.load(ann.user.id) == listOf(first.id) }
        ChatScreen.menu(chat, ChatScreen.row(chat, "второй"), "Закрепить")
        ChatScreen.choose("Только у себя")
        // The second message is pinned locally again so that two pins exist, which the unpin-all
        // action below needs.
        ChatScreen.until { PinStore.load(ann.user.id).size == 2 }

        // The bar's pin icon offers "unpin all" once two are pinned.
        Screen.find<org.dalratra.chrome.ChatPinnedBar>(chat).let { bar ->
            Screen.all(bar).filterIsInstance<android.widget.ImageView>().single().performClick()
        }
        // Lets the bar's menu show before its "Открепить все" choice is picked.
        Screen.idle(400)
        ChatScreen.choose("Открепить все")
        // Unpinning all clears the local store and then the server's shared pin, so both lists are
        // awaited empty.
        ChatScreen.until { PinStore.load(ann.user.id).isEmpty() }
        ChatScreen.until { StandIn.asUser(ann) { StandIn.call<List<ServerApi.ServerPin>> { ServerApi.pins(bob.user.id, it) } }.isEmpty() }
    }
}
