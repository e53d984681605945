package org.dalratra.chat

import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.model.HistoryMessages
import org.dalratra.model.HistoryStore
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerMessage
import org.dalratra.net.StandIn
import org.dalratra.net.StandIn.asUser
import org.dalratra.net.StandIn.call
import org.dalratra.settings.Screen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Opening a chat: the cached history, then the server's, older pages, the peer's live messages, edits and reactions, and read marks. */
@RunWith(RobolectricTestRunner::class)
class ChatHistoryTest {
    private val ann = StandIn.account("Анна")
    private val bob = StandIn.online("Борис")

    @After fun tearDown() = AccountSession.logout()

    @Test fun opensCachedThenServerHistoryPagesOlderAndMarksRead() {
        val sent = (0 until 60).map { ChatScreen.send(ann, bob, "m$it") }
        // An earlier visit left the newest message in the cache, in the words it had then.
        HistoryStore.save(ann.user.id, listOf(HistoryMessages.seed(sent.last(), bob.user.id).copy(text = "из кэша")), sent.last().id, true)

        val chat = ChatScreen.open(ann).get()
        ChatScreen.until { ChatScreen.texts(chat).let { it.firstOrNull() == "из кэша" && "m10" in it } && HistoryStore.load(ann.user.id).seeds.size == 60 }
        val shown = ChatScreen.rows(chat).size
        assertTrue(shown < 60)

        // Scrolling up to the oldest shown row reveals the older page.
        chat.list.scrollToPosition(shown - 1)
        Screen.idle(300)
        ChatScreen.until { ChatScreen.rows(chat).size == 60 }
        assertEquals(listOf("m1", "m0"), ChatScreen.texts(chat).takeLast(2))

        ChatScreen.until { ChatScreen.server(ann, bob).last().readByPeer }
    }

    @Test fun showsThePeersNewMessageEditAndReaction() {
        val mine = ChatScreen.send(bob, ann, "мой")
        val chat = ChatScreen.open(ann).get()
        ChatScreen.until { ChatScreen.texts(chat) == listOf("мой") }

        val fresh = ChatScreen.send(ann, bob, "новое")
        ChatScreen.until { ChatScreen.texts(chat).firstOrNull() == "новое" }
        ChatScreen.until { ChatScreen.server(ann, bob).last().readByPeer }

        asUser(ann) { call<Unit> { ServerApi.editMessage(fresh.id, ann.user.id, "исправлено", "исправлено", it) } }
        ChatScreen.until { ChatScreen.rows(chat).first().let { it.text == "исправлено" && it.edited } }

        asUser(ann) { call<ServerMessage> { ServerApi.setReaction(mine.id, ann.user.id, "like", it) } }
        ChatScreen.until { ChatScreen.row(chat, "мой").reactionReactors.any { it.userId == ann.user.id } }

        // Anna pins from her own device: a plain request with her token, since asUser would lend
        // it to Boris's app while his pins frame is handled.
        Thread {
            val conn = java.net.URL("${ServerApi.BASE}/api/messages/${mine.id}/pin").openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer ${ann.token}")
            conn.outputStream.use { it.write("""{"pinned":true,"forBoth":true}""".toByteArray()) }
            check(conn.responseCode == 200)
        }.apply { start(); join() }
        ChatScreen.until { org.dalratra.model.PinStore.load(ann.user.id) == listOf(mine.id) }
    }

    @Test fun keepsBothOfTwoMessagesCachedBackToBack() {
        // Two messages reach the cache one right after the other, as two quick incoming ones do.
        val first = ChatSeed(id = 1, outgoing = false, kind = ChatItemKind.TEXT, text = "раз", time = "12:00", serverId = "c1", serverMessageIds = listOf("c1"))
        HistoryStore.upsert(ann.user.id, first)
        HistoryStore.upsert(ann.user.id, first.copy(id = 2, text = "два", serverId = "c2", serverMessageIds = listOf("c2")))
        StandIn.until { HistoryStore.load(ann.user.id).seeds.map { it.text }.sorted() == listOf("два", "раз") }
    }
}
