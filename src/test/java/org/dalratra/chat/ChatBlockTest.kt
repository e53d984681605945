/*
 * Checks that a block works one way only. Boris writes to Anna first; Anna opens his chat, sees
 * the stranger banner, blocks him from it and confirms. She can still send to him, while his own
 * send to her gets 403 from the server.
 */
package org.dalratra.chat

import android.app.AlertDialog
import android.view.View
import java.util.UUID
import org.dalratra.chrome.ChatStrangerBanner
import org.dalratra.inbox.ChatBlockDirectory
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerException
import org.dalratra.net.ServerMessage
import org.dalratra.net.StandIn
import org.dalratra.settings.Screen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/** Blocking a stranger from the chat's banner: the blocker still writes to them, they no longer write back. */
@RunWith(RobolectricTestRunner::class)
class ChatBlockTest {
    private val bob = StandIn.account("Борис")
    /**
     * Anna's account is the one whose chat screen is driven, since the chat opened is the one with
     * Boris.
     */
    private val ann = StandIn.online("Анна")

    @After fun tearDown() = AccountSession.logout()

    @Test fun theBlockerStillWritesToTheBlockedOne() {
        ChatScreen.send(bob, ann, "привет")
        val chat = ChatScreen.open(bob).get()
        // The banner shows for a peer who wrote first, and waiting for it makes sure its block
        // button exists before the tap.
        ChatScreen.until { Screen.find<ChatStrangerBanner>(chat).visibility == View.VISIBLE }
        Screen.tap(chat, "Заблокировать")
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits until ChatBlockDirectory records the block before Anna writes on.
        ChatScreen.until { ChatBlockDirectory.relation(bob.user.id)?.blockedByMe == true }

        ChatScreen.typeAndSend(chat, "всё равно пишу")
        ChatScreen.until { ChatScreen.server(ann, bob).any { it.text == "всё равно пишу" } }
        // Boris's view holds both of Anna's messages in order, so the blocker's message got
        // through.
        assertEquals(listOf("привет", "всё равно пишу"), ChatScreen.server(bob, ann).map { it.text })
        val refused = StandIn.asUser(bob) {
            // StandIn.await returns a Result rather than throwing, so the refusal's
            // ServerException code can be read and compared with 403.
            StandIn.await<Result<ServerMessage>> { ServerApi.sendMessage(bob.user.id, ann.user.id, "эй", "text", "эй", UUID.randomUUID().toString(), null, it) }
        }
        assertEquals(403, (refused.exceptionOrNull() as ServerException).code)
    }
}
