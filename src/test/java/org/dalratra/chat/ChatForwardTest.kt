package org.dalratra.chat

import java.util.Locale
import org.dalratra.ChatActivity
import org.dalratra.chrome.ChatSelectionBar
import org.dalratra.chrome.ForwardSheet
import org.dalratra.inbox.DialogCell
import org.dalratra.inbox.InboxStore
import org.dalratra.net.AccountSession
import org.dalratra.net.AuthEnvelope
import org.dalratra.net.ChatRealtime
import org.dalratra.net.StandIn
import org.dalratra.settings.Screen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Forwarding from an open chat to another of the account's chats, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ChatForwardTest {
    private lateinit var ann: AuthEnvelope
    private lateinit var bob: AuthEnvelope
    private lateinit var kira: AuthEnvelope

    @Before fun setUp() {
        Locale.setDefault(Locale("ru"))
        StandIn.ensure()
        ann = StandIn.signUp("Анна")
        bob = StandIn.signUp("Борис")
        kira = StandIn.signUp("Кира")
        ChatScreen.send(kira, bob, "привет от Киры")
    }

    /**
     * Signs Boris in and opens his chat with Anna once the socket's first reload has listed Kira's
     * chat in the inbox store, which the forward sheet lists. The messages are sent before: a
     * StandIn.asUser meanwhile would lend another token to that reload.
     */
    private fun openWithAnna(rows: Int): ChatActivity {
        AccountSession.apply(bob)
        StandIn.until { ChatRealtime.isConnected() && InboxStore.snapshot().any { it.id == kira.user.id } }
        return ChatScreen.open(ann).get().also { chat -> ChatScreen.until { ChatScreen.rows(chat).size == rows } }
    }

    @After fun tearDown() = AccountSession.logout()

    /** Picks Kira's chat in the chat's forward sheet and confirms. */
    private fun pickKira(chat: ChatActivity) {
        val sheet = Screen.find<ForwardSheet>(chat)
        ChatScreen.until(state = { "sheet ${sheet.visibility}" }) {
            Screen.all(sheet).any { it is DialogCell && it.tag == kira.user.id }
        }
        Screen.all(sheet).first { it is DialogCell && it.tag == kira.user.id }.performClick()
        Screen.all(sheet).first { it is android.widget.TextView && it.text.toString() == "Переслать · 1" }.performClick()
        Screen.idle(300)
    }

    private fun kiraGot() = ChatScreen.server(bob, kira).filter { it.fromUserId == bob.user.id }

    @Test fun forwardsAMessageFromTheMenu() {
        ChatScreen.send(ann, bob, "новость")
        val chat = openWithAnna(1)
        ChatScreen.menu(chat, ChatScreen.row(chat, "новость"), "Переслать")
        pickKira(chat)
        ChatScreen.until(state = { ChatScreen.server(bob, kira) }) { kiraGot().isNotEmpty() }
        val sent = kiraGot().single()
        assertEquals("новость", sent.text)
        assertEquals("Анна", sent.forwardedFromName)
    }

    @Test fun forwardsASelectionFromTheSelectionBar() {
        ChatScreen.send(ann, bob, "раз")
        ChatScreen.send(ann, bob, "два")
        ChatScreen.send(ann, bob, "три")
        val chat = openWithAnna(3)
        ChatScreen.select(chat, "раз", "два")
        Screen.find<ChatSelectionBar>(chat).onForward!!.invoke()
        Screen.idle(300)
        pickKira(chat)
        ChatScreen.until(state = { ChatScreen.server(bob, kira) }) { kiraGot().size == 2 }
        Screen.idle(500)
        assertEquals(setOf("раз", "два"), kiraGot().map { it.text }.toSet())
        assertEquals(listOf("Анна", "Анна"), kiraGot().map { it.forwardedFromName })
        // The selection ends once the messages are handed over.
        assertFalse((chat.list.adapter as org.dalratra.list.ChatListAdapter).selectionMode)
    }
}
