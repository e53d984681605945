/*
 * Drives real activities under Robolectric and follows what reaches them from the server without a
 * reload. The compose menu of DialogsActivity, ChannelActivity and ChatActivity are each checked
 * in this way. Views are found by walking the window's view tree with all, pressed by their
 * visible label through tap, and checked with shows. Conditions that settle later go through
 * StandIn.until. The test switches accounts with AccountSession.apply, while asUser lets Ann post
 * during a stretch where Bob stays the session account.
 */
package org.dalratra.channel

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.dalratra.ChatActivity
import org.dalratra.inbox.DialogsActivity
import org.dalratra.list.ChatMessageCell
import org.dalratra.media.MessageTransport
import org.dalratra.net.ReplyWire
import org.dalratra.net.AccountSession
import org.dalratra.net.ChatRealtime
import org.dalratra.net.ServerApi
import org.dalratra.net.StandIn
import org.dalratra.net.StandIn.asUser
import org.dalratra.net.StandIn.await
import org.dalratra.net.StandIn.call
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Channel creation from the inbox under the premium gate, and live posts with unread counts over the socket. */
@RunWith(RobolectricTestRunner::class)
class ChannelLiveTest {
    private val ann = StandIn.account("Анна")
    private val bob = StandIn.account("Борис")

    @After fun tearDown() {
        ChannelStore.clear()
        AccountSession.logout()
    }

    /**
     * Walks the tree depth-first, each view before its children and children in index order.
     * first() on the result is therefore the earliest match in that order: for a root holding a
     * TextView and then a group with another TextView, the root's direct child comes first.
     */
    private fun <T : View> all(view: View, type: Class<T>): List<T> =
        (if (type.isInstance(view)) listOf(type.cast(view)) else emptyList()) +
            ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it), type) } } ?: emptyList())

    /**
     * A label often sits on a TextView inside a clickable row, so the walk climbs parents until
     * one has a click listener and clicks that. first throws if no TextView carries the label.
     */
    private fun tap(root: View, label: String) {
        var view: View = all(root, TextView::class.java).first { it.text.toString() == label }
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
    }

    /**
     * isShown needs the view and every ancestor visible, so a hidden view holding the same text
     * does not count.
     */
    private fun shows(root: View, text: String) = all(root, TextView::class.java).any { it.isShown && it.text.toString() == text }

    @Test fun composeMenuRefusesAFreeAccountAndAPremiumOneCreatesTheChannel() {
        AccountSession.apply(ann)
        val inbox = Robolectric.buildActivity(DialogsActivity::class.java).setup().get()
        // Idling the main looper runs the work the inbox posted during setup before the menu is
        // opened.
        shadowOf(Looper.getMainLooper()).idle()
        inbox.composeMenu.present(Rect())
        tap(inbox.composeMenu, "Новый канал")
        StandIn.until { shows(inbox.window.decorView, "Создание каналов доступно с Premium") }
        // A free account gets the premium message and no dialog at all.
        assertNull(ShadowDialog.getLatestDialog())

        // With premium set, the same menu path is taken again and must now reach the name dialog.
        StandIn.setPremium(ann.user.id, true)
        inbox.composeMenu.present(Rect())
        tap(inbox.composeMenu, "Новый канал")
        StandIn.until { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        val name = "Премиум " + System.nanoTime()
        all(ask.window!!.decorView, EditText::class.java).single().setText(name)
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The new channel opens at once (the inbox may have started other screens before).
        StandIn.until { generateSequence { shadowOf(inbox).nextStartedActivity }.any { it.component?.className == ChannelActivity::class.java.name } }
        // single with the unique name checks that exactly one such channel was made on the server.
        val made = call<List<ChannelRecord>> { ServerApi.channels(ann.user.id, it) }.single { it.name == name }
        assertTrue(made.containsAdmin(ann.user.id))
    }

    @Test fun anotherAccountsPostArrivesLiveAndCountsUnreadUntilRead() {
        AccountSession.apply(ann)
        val record = await<Result<ChannelRecord>> { ChannelStore.create("Живой " + System.nanoTime(), it) }.getOrThrow()
        AccountSession.apply(bob)
        await<Result<ChannelRecord>> { ChannelStore.join(record.id, it) }.getOrThrow()
        // The live post is expected over ChatRealtime, so the test waits for the connection before
        // posting.
        StandIn.until { ChatRealtime.isConnected() }
        // asUser(ann) sends as Ann while the session stays Bob's, so the post arrives as another
        // account's.
        fun post(text: String) = asUser(ann) { call<Unit> { ServerApi.sendChannelText(record.id, ann.user.id, text, it) } }
        // single throws unless the channel appears exactly once in the dialogs.
        fun unread() = ChannelStore.dialogs().single { it.id == record.id }.unread
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()

        // On the open screen the post appears without a reload from the reader and counts as read.
        val controller = Robolectric.buildActivity(ChannelActivity::class.java, ChannelActivity.intent(context, record.id, record.name)).setup()
        // The first RecyclerView in tree order is taken as the post list.
        val list = all(controller.get().window.decorView, RecyclerView::class.java).first()
        post("Пост при открытом канале")
        // A count of 1 means the only post is the one just sent live, since the new channel had
        // none before.
        StandIn.until { list.adapter?.itemCount == 1 }
        assertEquals(0, unread())

        // With the channel closed the next post raises the count in the channel list.
        controller.pause().stop().destroy()
        // The screen is destroyed before this post, so it must raise the unread count instead of
        // being read on arrival.
        post("Пост при закрытом канале")
        StandIn.until { unread() == 1 }
        // The dialog preview follows the newest post's text.
        assertEquals("Пост при закрытом канале", ChannelStore.dialogs().single { it.id == record.id }.preview)

        // Opening the channel reads it, here and on the server.
        val again = Robolectric.buildActivity(ChannelActivity::class.java, ChannelActivity.intent(context, record.id, record.name)).setup()
        // The local count is asserted right after setup with no wait, so opening must clear it at
        // once; the server's count is waited for.
        assertEquals(0, unread())
        StandIn.until { (call<Map<String, Int>> { ServerApi.channelUnread(bob.user.id, it) }[record.id] ?: 0) == 0 }
        again.pause().stop().destroy()
    }

    @Test fun aForwardedPostAndAStoryReplyShowInTheReceiversChat() {
        AccountSession.apply(ann)
        val record = await<Result<ChannelRecord>> { ChannelStore.create("Пересылка " + System.nanoTime(), it) }.getOrThrow()
        call<Unit> { ServerApi.sendChannelText(record.id, ann.user.id, "Пост для друзей", it) }
        // A 90×160 bitmap is compressed to JPEG in memory and used as the story image.
        val jpeg = java.io.ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(90, 160, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        call<Unit> { ServerApi.uploadStory(ann.user.id, jpeg, cb = it) }
        // single confirms Ann holds exactly one story, the one just uploaded.
        val story = call<List<StoryItem>> { ServerApi.myStories(ann.user.id, it) }.single()

        // Bob forwards the post and replies to the story, as the channel screen and the viewer send them.
        AccountSession.apply(bob)
        await<Result<ChannelRecord>> { ChannelStore.join(record.id, it) }.getOrThrow()
        val post = call<ChannelHistoryPage> { ServerApi.channelHistory(record.id, bob.user.id, cb = it) }.posts.single()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val source = ChannelForward.source(record.id, record.name)
        // The post is packed into message text by ChannelForward.encode and sent to Ann with the
        // channel as its source.
        MessageTransport.forward(context, MessageTransport.textSeed(ChannelForward.encode(post, record.id, record.name, ""), null, source), source, listOf(ann.user.id))
        // The quote carries a ReplyWire.storyToken built from the story id, its owner and its
        // expiry, which marks the reply as one to that story.
        MessageTransport.sendText(ann.user.id, MessageTransport.textSeed("Красиво!", MessageTransport.Quote(ReplyWire.storyToken(story.id, ann.user.id, story.expiresAtMillis), false, "", "")))
        // The send completes later, so the test waits until Bob's first conversation has a last
        // message.
        StandIn.until { call<List<org.dalratra.net.ServerUser>> { ServerApi.conversations(bob.user.id, it) }.firstOrNull()?.lastMessage?.isNotEmpty() == true }

        // Ann's chat with Bob shows the channel card and the reply quoting her story.
        AccountSession.apply(ann)
        val screen = Robolectric.buildActivity(ChatActivity::class.java,
            android.content.Intent(context, ChatActivity::class.java).putExtra("peer_id", bob.user.id).putExtra("peer_name", "Борис")).setup()
        val chat = screen.get()
        // Only cells that hold a seed are counted as messages.
        fun seeds() = all(chat.list, ChatMessageCell::class.java).mapNotNull { it.seed }
        // Two messages are expected: the forwarded card and the story reply.
        StandIn.until { seeds().size == 2 }
        // decode returns non-null only for a forwarded card, so single requires exactly one of the
        // two messages to be one.
        val card = seeds().mapNotNull { ChannelForward.decode(it.text) }.single()
        assertEquals(record.id to post.id, card.channelId to card.messageId)
        val reply = seeds().single { it.text == "Красиво!" }
        // ReplyWire.story reads the reply's stable id back into the story it quotes.
        assertEquals(story.id, ReplyWire.story(reply.replyStableId)?.storyId)
        screen.pause().stop().destroy()
    }
}
