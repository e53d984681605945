package org.dalratra.inbox

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import org.dalratra.ChatActivity
import org.dalratra.auth.LoginActivity
import org.dalratra.net.AccountSession
import org.dalratra.net.AuthEnvelope
import org.dalratra.net.PushMutedLists
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerMessage
import org.dalratra.net.ServerUser
import org.dalratra.net.StandIn
import org.dalratra.net.StandIn.asUser
import org.dalratra.net.StandIn.call
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The inbox screen against the stand-in server: list, row actions, live messages, menus, tabs. */
@RunWith(RobolectricTestRunner::class)
class DialogsActivityTest {
    private lateinit var ann: AuthEnvelope
    private lateinit var bob: AuthEnvelope
    private lateinit var cara: AuthEnvelope
    private var screen: ActivityController<DialogsActivity>? = null

    @Before fun setUp() {
        StandIn.ensure()
        ann = StandIn.signUp("Анна")
        bob = StandIn.signUp("Борис")
        cara = StandIn.signUp("Вера")
    }

    @After fun tearDown() {
        screen?.pause()?.stop()?.destroy()
        AccountSession.logout()
    }

    private fun send(from: AuthEnvelope, to: AuthEnvelope, text: String): ServerMessage = asUser(from) {
        call { ServerApi.sendMessage(from.user.id, to.user.id, text, "text", text, UUID.randomUUID().toString(), null, it) }
    }

    private fun open(who: AuthEnvelope): DialogsActivity {
        AccountSession.apply(who)
        val controller = Robolectric.buildActivity(DialogsActivity::class.java).setup()
        screen = controller
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get()
    }

    private fun rows(activity: DialogsActivity): List<Dialog> = (activity.list.adapter as DialogsAdapter).currentList

    private fun views(root: View): Sequence<View> = sequence {
        yield(root)
        if (root is android.view.ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }

    // Taps the view showing [label], or the nearest parent that handles the tap.
    private fun tap(root: View, label: String) {
        var view: View = views(root).first { it is android.widget.TextView && it.text.toString() == label }
        while (!view.hasOnClickListeners() && view !== root) view = view.parent as View
        view.performClick()
    }

    @Test fun signedOutStartGoesToLogin() {
        val activity = Robolectric.buildActivity(DialogsActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test fun listMergesServerChatsAndCloudRoomsNewestFirstAndCachesThem() {
        send(bob, ann, "первое")
        send(cara, ann, "второе")
        val activity = open(ann)
        StandIn.until { rows(activity).size == 2 }
        assertEquals(listOf(cara.user.id, bob.user.id), rows(activity).map { it.id })
        val room = StandIn.await<Result<CloudChatStore.Room>> { CloudChatStore.create(it) }.getOrThrow()
        StandIn.until { rows(activity).any { it.cloud } }
        assertEquals(CloudChatStore.conversationId(room.id), rows(activity).first().id)
        // The next start shows the cached list before the server answers.
        assertTrue(ServerApi.loadCachedInbox(AccountSession.inboxCacheFile()!!).map { it.id }.contains(bob.user.id))
        // Starting signed in uploads this device's Signal keys.
        StandIn.until { runCatching { call<String> { ServerApi.signalBundles(ann.user.id, it) }.contains("identityKey") }.getOrDefault(false) }
    }

    @Test fun searchPinMuteAndDeleteForBoth() {
        send(bob, ann, "про кино")
        send(cara, ann, "про театр")
        val activity = open(ann)
        StandIn.until { rows(activity).size == 2 }
        val search = views(activity.chrome).filterIsInstance<SearchField>().first()
        search.setText("кино")
        // The list adapter diffs off the main thread, so rows settle a moment later.
        StandIn.until { rows(activity).map { it.id } == listOf(bob.user.id) }
        search.setText("")
        StandIn.until { rows(activity).size == 2 }
        InboxFlags.togglePin(bob.user.id, false)
        StandIn.until { rows(activity).first().let { it.id == bob.user.id && it.pinned } }
        assertTrue(InboxFlags.togglePeerMute(cara.user.id))
        StandIn.until {
            call<PushMutedLists> { ServerApi.fetchPushMuted(ann.user.id, it) }.peers.contains(cara.user.id)
        }
        StandIn.until { rows(activity).first { it.id == cara.user.id }.muted }
        StandIn.await<Result<Unit>> { ServerApi.deleteConversation(ann.user.id, bob.user.id, "both", it) }.getOrThrow()
        assertTrue(asUser(bob) { call<List<ServerUser>> { ServerApi.conversations(bob.user.id, it) } }.none { it.id == ann.user.id })
    }

    @Test fun tappingARowOpensTheChatWithItsExtras() {
        send(bob, ann, "привет")
        val activity = open(ann)
        StandIn.until { rows(activity).isNotEmpty() }
        activity.list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        activity.list.layout(0, 0, 1080, 1920)
        activity.list.getChildAt(0).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, intent.component?.className)
        assertEquals(bob.user.id, intent.getStringExtra("peer_id"))
        assertEquals("Борис", intent.getStringExtra("peer_name"))
    }

    @Test fun liveMessageMovesItsRowUpCountsItAndNotifiesInTheBackground() {
        send(bob, ann, "раньше")
        send(cara, ann, "позже")
        val activity = open(ann)
        StandIn.until { rows(activity).size == 2 && org.dalratra.net.ChatRealtime.isConnected() }
        AppForeground.started = 0
        send(bob, ann, "новое")
        StandIn.until { rows(activity).first().id == bob.user.id }
        assertEquals(1, rows(activity).first().unread)
        assertEquals("новое", rows(activity).first().preview)
        val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java)
        assertEquals(1, shadowOf(manager).allNotifications.size)
        PeerActivity.apply(bob.user.id, PeerActivity.Kind.TYPING)
        assertEquals("печатает…", PeerActivity.label(PeerActivity.kind(rows(activity).first().id)))
    }

    @Test fun composeMenuCreatesACloudRoomAndKeepsTheChannelGate() {
        val activity = open(ann)
        activity.composeMenu.present(android.graphics.Rect())
        tap(activity.composeMenu, "Облачный чат")
        StandIn.until { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertTrue(CloudChatStore.isCloud(intent.getStringExtra("peer_id").orEmpty()))
        tap(activity.composeMenu, "Новый канал")
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(org.dalratra.net.PremiumStore.denial("createChannels"))
        tap(activity.composeMenu, "Новое сообщение")
        assertEquals(View.VISIBLE, activity.contacts.visibility)
    }

    @Test fun contactsTabListsAddedContactsAndLogoutEndsTheSession() {
        call<Unit> { ServerApi.addContact(ann.user.id, bob.user.id, it) }
        val activity = open(ann)
        tap(activity.tabs, "Контакты")
        StandIn.until { ChatContactDirectory.contains(bob.user.id, ann.user.id) == true }
        tap(activity.tabs, "Настройки")
        tap(activity.settings, "Выйти")
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertFalse(AccountSession.isLoggedIn())
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
