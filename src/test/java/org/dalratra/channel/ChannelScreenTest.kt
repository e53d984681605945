/*
 * Opens ChannelActivity and the screens it starts, and acts on them as Ann, the admin, and as Bob,
 * a reader. Each outcome is then confirmed through ServerApi, ChannelStore or local stores.
 * Channels are built by channel, which posts numbered texts as Ann. openedByBob then switches the
 * session to Bob and opens one for him. Screens that ChannelActivity starts are not launched by
 * Robolectric: each test reads the started intent with nextStartedActivity and builds that
 * activity itself. Views are located by text prefix within the shown view tree, and results that
 * settle later are awaited with StandIn.until.
 */
package org.dalratra.channel

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.dalratra.chrome.ChatHistoryNavigationButtons
import org.dalratra.chrome.ChatInputPanel
import org.dalratra.chrome.ChatMention
import org.dalratra.chrome.ChatMentionRouter
import org.dalratra.inbox.Dialog
import org.dalratra.inbox.DialogCell
import org.dalratra.inbox.InboxFlags
import org.dalratra.inbox.InboxStore
import org.dalratra.net.AccountSession
import org.dalratra.net.AuthEnvelope
import org.dalratra.model.HistoryStore
import org.dalratra.net.PushMutedLists
import org.dalratra.net.ServerApi
import org.dalratra.net.StandIn
import org.dalratra.net.StandIn.await
import org.dalratra.net.StandIn.call
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The channel screen and the screens it opens, driven as a reader and as the admin on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ChannelScreenTest {
    /**
     * Ann is signed in when the test is built, so channel() creates and posts as her unless a test
     * has switched the session first.
     */
    private val ann = StandIn.signIn("Анна")
    private val bob = StandIn.account("Борис")
    /**
     * A getter, so the application context is looked up on each use.
     */
    private val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    @After fun tearDown() {
        ChannelStore.clear()
        AccountSession.logout()
    }

    /**
     * Posts are sent oldest first and numbered from 1: posts = 3 leaves "Пост 1", "Пост 2" and
     * "Пост 3", with "Пост 3" newest.
     */
    private fun channel(posts: Int, name: String = "Канал " + System.nanoTime()): ChannelRecord {
        val made = await<Result<ChannelRecord>> { ChannelStore.create(name, it) }.getOrThrow()
        repeat(posts) { n -> call<Unit> { ServerApi.sendChannelText(made.id, ann.user.id, "Пост ${n + 1}", it) } }
        return made
    }

    /** Ann's channel of one post, open on Bob's screen once he has joined it. */
    private fun openedByBob(): Pair<ChannelRecord, ChannelActivity> {
        val record = channel(1)
        AccountSession.apply(bob)
        await<Result<ChannelRecord>> { ChannelStore.join(record.id, it) }.getOrThrow()
        val screen = open(record)
        // The screen is returned only once its single post is in the adapter.
        StandIn.until { screen.list().adapter?.itemCount == 1 }
        return record to screen
    }

    /**
     * Returns the first page as seen by who. The newest post comes first, which the admin test
     * relies on when it checks first() after sending, and last() is the oldest on the page.
     */
    private fun history(id: String, who: AuthEnvelope) =
        call<ChannelHistoryPage> { ServerApi.channelHistory(id, who.user.id, cb = it) }.posts

    /**
     * focus travels in the intent as the id of the post the screen should open at.
     */
    private fun open(record: ChannelRecord, focus: String? = null): ChannelActivity =
        Robolectric.buildActivity(ChannelActivity::class.java, ChannelActivity.intent(context, record.id, record.name, focus))
            .setup().get()

    private fun <T : View> all(view: View, type: Class<T>): List<T> =
        (if (type.isInstance(view)) listOf(type.cast(view)) else emptyList()) +
            ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it), type) } } ?: emptyList())

    /**
     * Matches by prefix, so "♥" finds "♥ 1", and takes the first shown match in tree order.
     */
    private fun text(root: View, prefix: String): TextView =
        all(root, TextView::class.java).first { it.isShown && it.text.startsWith(prefix) }

    private fun shows(root: View, prefix: String) = all(root, TextView::class.java).any { it.isShown && it.text.startsWith(prefix) }

    /**
     * The first RecyclerView in the window is taken as the post list.
     */
    private fun Activity.list(): RecyclerView = all(window.decorView, RecyclerView::class.java).first()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun adminPostsThenHistoryPagesBackAndJumpsToAnOldPost() {
        // With 44 posts the first page holds 40, so the adapter settles at 40.
        val record = channel(44)
        val admin = open(record)
        StandIn.until { admin.list().adapter?.itemCount == 40 }
        val panel = all(admin.window.decorView, ChatInputPanel::class.java).single()
        assertTrue(panel.isShown)
        // The composer hands its text to the screen (typing is left out: the panel can't measure text under Robolectric).
        panel.onSend!!.invoke("Свежий пост")
        // The sent post adds one to the loaded page: 40 + 1 = 41.
        StandIn.until { admin.list().adapter?.itemCount == 41 }
        assertEquals("Свежий пост", history(record.id, ann).first().text)

        // Scrolling up near the oldest post held fetches the older page.
        val list = admin.list()
        // Scrolling to position 2 and then 20 px up brings the oldest loaded post into reach. That
        // triggers the older page, which holds the remaining 4 posts, 41 + 4 = 45.
        list.scrollToPosition(2)
        idle()
        list.scrollBy(0, -20)
        StandIn.until { list.adapter?.itemCount == 45 }

        // A reader opened at the first post gets it pulled in from the older page and shown.
        AccountSession.apply(bob)
        await<Result<ChannelRecord>> { ChannelStore.join(record.id, it) }.getOrThrow()
        // The channel now holds 45 posts. Bob's first page covers the newest 40 down to "Пост 6".
        // This call passes 40 with that page's oldest id, so the older page holds "Пост 5" to
        // "Пост 1", and its last is "Пост 1".
        val oldest = call<ChannelHistoryPage> { ServerApi.channelHistory(record.id, bob.user.id, 40, history(record.id, bob).last().id, it) }.posts.last()
        assertEquals("Пост 1", oldest.text)
        val reader = open(record, oldest.id)
        // Reaching 45 items shows the reader loaded the older page to find the focused post.
        StandIn.until { reader.list().adapter?.itemCount == 45 }
        idle()
        val manager = reader.list().layoutManager as LinearLayoutManager
        assertTrue(manager.findFirstVisibleItemPosition() <= 0)
        // No toast appeared while the focused post was loaded and shown.
        assertEquals(null, ShadowToast.getTextOfLatestToast())

        // Reading on a little, away from the newest post, the down button takes the reader back to it.
        reader.list().scrollBy(0, 30)
        idle()
        all(reader.window.decorView, ChatHistoryNavigationButtons::class.java).single().getChildAt(0).performClick()
        // Each check idles 50 ms so the scroll can advance; it ends when the last visible item is
        // 44, the newest of the 45.
        StandIn.until { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); manager.findLastVisibleItemPosition() == 44 }
    }

    @Test fun readerLikesCommentsAndReportsAPost() {
        val (record, screen) = openedByBob()
        idle()
        val cell = all(screen.list(), ChannelPostCell::class.java).single()
        // An unliked post with no likes shows "♡ 0"; the tap must turn it into "♥ 1" both locally
        // and on the server.
        text(cell, "♡ 0").performClick()
        StandIn.until { history(record.id, bob).single().likeCount == 1 }
        assertTrue(history(record.id, bob).single().likedByMe)
        assertEquals("♥ 1", text(cell, "♥").text.toString())

        // The comments screen is started through an intent, which is taken from the shadow and
        // built by hand below.
        text(cell, "💬").performClick()
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(ChannelCommentsActivity::class.java.name, started.component?.className)
        val comments = Robolectric.buildActivity(ChannelCommentsActivity::class.java, started).setup().get()
        StandIn.until { shows(comments.window.decorView, "Пока нет комментариев") }
        all(comments.window.decorView, EditText::class.java).single().setText("Спасибо за пост")
        text(comments.window.decorView, "➤").performClick()
        // The comment's arrival is checked on the server, looking up the post's id afresh.
        StandIn.until { call<List<ChannelComment>> { ServerApi.channelComments(record.id, history(record.id, bob).single().id, bob.user.id, it) }.size == 1 }
        assertTrue(text(comments.window.decorView, "Спасибо за пост").isShown)

        // The "⋯" menu leads to the list of reasons; the server takes the complaint.
        text(cell, "⋯").performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(2, 0)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(8)
        StandIn.until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Жалоба отправлена", ShadowToast.getTextOfLatestToast())
    }

    @Test fun infoCardSetsNotificationModeAndLeaves() {
        val (record, screen) = openedByBob()
        // Tapping the channel name opens ChannelInfoOverlay over the screen; last picks the final
        // shown view in tree order holding that name.
        all(screen.window.decorView, TextView::class.java).last { it.isShown && it.text == record.name }.performClick()
        idle()
        val card = all(screen.window.decorView, ChannelInfoOverlay::class.java).single()
        (text(card, "Уведомления включены").parent as View).performClick()
        // The first option in the dialog is the one the assertions below expect to set SILENT
        // mode.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        idle()
        assertTrue(text(card, "Уведомления без звука").isShown)
        assertEquals(InboxFlags.ChannelMode.SILENT, InboxFlags.channelMode(record.id))
        // The server's silent list must hold exactly this channel.
        StandIn.until { call<PushMutedLists> { ServerApi.fetchPushMuted(bob.user.id, it) }.silent == listOf(record.id) }

        // Unsubscribing finishes the screen and removes the channel from Bob's server list.
        text(card, "Отписаться").performClick()
        StandIn.until { screen.isFinishing }
        assertFalse(call<List<ChannelRecord>> { ServerApi.channels(bob.user.id, it) }.any { it.id == record.id })
    }

    @Test fun readerJoinsByTheButtonAndAsksToJoinAPrivateOneThenCancels() {
        val public = channel(1)
        val closed = channel(1)
        // Per the order in the settings test, this keeps the name, sets no username, makes the
        // channel private and leaves comments on.
        call<ChannelRecord> { ServerApi.updateChannel(closed.id, ann.user.id, closed.name, "", true, true, it) }
        AccountSession.apply(bob)

        val screen = open(public)
        // A non-member opening a public channel sees the subscribe button, which must vanish once
        // the join has gone through.
        StandIn.until { shows(screen.window.decorView, "Подписаться") }
        text(screen.window.decorView, "Подписаться").performClick()
        StandIn.until { call<List<ChannelRecord>> { ServerApi.channels(bob.user.id, it) }.any { it.id == public.id } }
        StandIn.until { !shows(screen.window.decorView, "Подписаться") }

        val locked = open(closed)
        // A private channel instead offers a join request and shows it as closed.
        StandIn.until { shows(locked.window.decorView, "Подать заявку") }
        assertTrue(text(locked.window.decorView, "Закрытый канал").isShown)
        text(locked.window.decorView, "Подать заявку").performClick()
        StandIn.until { call<ChannelRecord> { ServerApi.channelPreview(closed.id, bob.user.id, it) }.joinRequested }
        StandIn.until { shows(locked.window.decorView, "Заявка отправлена · Отменить") }
        // The same button, relabelled after sending, cancels the request; the server flag and the
        // label both return.
        text(locked.window.decorView, "Заявка отправлена · Отменить").performClick()
        StandIn.until { !call<ChannelRecord> { ServerApi.channelPreview(closed.id, bob.user.id, it) }.joinRequested }
        StandIn.until { shows(locked.window.decorView, "Подать заявку") }
    }

    @Test fun adminSettingsKeepUsernameRulesAndTheChannelIsFoundByIt() {
        val other = channel(0)
        val record = channel(1)
        val screen = open(record)
        StandIn.until { screen.list().adapter?.itemCount == 1 }
        // The settings button is found as the first shown, clickable ImageView in the right half
        // of the window.
        all(screen.window.decorView, ImageView::class.java).first { it.isShown && it.hasOnClickListeners() && it.left > screen.window.decorView.width / 2 }.performClick()
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(ChannelSettingsActivity::class.java.name, started.component?.className)
        val settings = Robolectric.buildActivity(ChannelSettingsActivity::class.java, started).setup().get()
        // The second EditText in tree order is used as the username field.
        val username = all(settings.window.decorView, EditText::class.java)[1]

        // A username another channel holds is refused with the server's words; the "*" marker is dropped.
        username.setText("*" + other.username)
        // The field drops the leading "*", so only the bare username remains.
        assertEquals(other.username, username.text.toString())
        text(settings.window.decorView, "✓").performClick()
        StandIn.until { shows(settings.window.decorView, "Это имя уже занято") }
        val wanted = "novosti" + System.nanoTime()
        username.setText(wanted)
        // The field's caption shows the mention form of the username with "*" in front.
        assertTrue(text(settings.window.decorView, "Упоминание канала: *$wanted").isShown)
        text(settings.window.decorView, "✓").performClick()
        StandIn.until { settings.isFinishing }
        // Saving finishes the settings screen and updates the cached record in ChannelStore.
        assertEquals(wanted, ChannelStore.channel(record.id)?.username)

        // Another account finds it by its *username in a chat and by a search.
        AccountSession.apply(bob)
        // Clearing the store makes Bob's lookups go to the server instead of reusing Ann's cached
        // record.
        ChannelStore.clear()
        // A plain Activity serves as the host from which ChatMentionRouter starts the channel
        // screen.
        val chat = Robolectric.buildActivity(Activity::class.java).setup().get()
        ChatMentionRouter.open(ChatMention.Channel(wanted), chat)
        // peek waits without consuming the intent, so the next line can still read it.
        StandIn.until { shadowOf(chat).peekNextStartedActivity() != null }
        assertEquals(record.id, shadowOf(chat).nextStartedActivity.getStringExtra(ChannelActivity.EXTRA_ID))
        ChannelStore.search(wanted)
        // A search by the new username must return this channel alone.
        StandIn.until { ChannelStore.dialogs(wanted).map { it.id } == listOf(record.id) }
    }

    @Test fun aSharedPostArrivesInTheChatAsAChannelCard() {
        val (record, screen) = openedByBob()
        // A dialog with Ann is put in InboxStore so the share sheet lists her as a target.
        InboxStore.ensure(Dialog(ann.user.id, "Анна", "А", "", "", "", 1L, false, 0))
        idle()
        text(all(screen.list(), ChannelPostCell::class.java).single(), "↗").performClick()
        idle()
        // Share targets are DialogCells tagged with the peer's id.
        all(screen.window.decorView, DialogCell::class.java).first { it.tag == ann.user.id }.performClick()
        text(screen.window.decorView, "Переслать ·").performClick()
        idle()
        // The forward lands in the chat with Ann as a channel card.
        StandIn.until { HistoryStore.load(ann.user.id).seeds.isNotEmpty() }
        val shown = HistoryStore.load(ann.user.id).seeds.single().text
        // The chat list shows a forwarded card as "Пост из «name»" instead of its raw encoded
        // text.
        assertEquals("Пост из «${record.name}»", ChannelForward.listPreview(shown))
        val snap = ChannelForward.decode(shown)!!
        assertEquals(record.id to "Пост 1", snap.channelId to snap.text)
    }
}
