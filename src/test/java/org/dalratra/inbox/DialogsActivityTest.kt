/*
 * Exercises the DialogsActivity inbox screen end to end, using accounts from StandIn.signUp and
 * server calls wrapped in asUser and call. Each test signs up three accounts, opens the screen as
 * one of them through open(), and then waits with StandIn.until until rows, dialogs or server
 * state match. Those results arrive asynchronously through the list adapter, the realtime socket
 * and server writes. Helpers walk the view tree to find labels, rows and cells, and read each
 * adapter's currentList directly. The assertions cover both what the screen holds and what the
 * server reports afterwards. tearDown aborts the device sockets, then stops and destroys the
 * screen, then signs out.
 */
package org.dalratra.inbox

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.os.VibrationEffect
import android.os.VibratorManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.time.Duration
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.dalratra.ChatActivity
import org.dalratra.auth.LoginActivity
import org.dalratra.channel.ChannelActivity
import org.dalratra.channel.ChannelPost
import org.dalratra.channel.ChannelRecord
import org.dalratra.channel.StoryItem
import org.dalratra.net.AccountSession
import org.dalratra.net.AuthEnvelope
import org.dalratra.net.ChatRealtime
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/** The inbox screen against the stand-in server: list, row actions, live messages, menus, tabs. */
@RunWith(RobolectricTestRunner::class)
class DialogsActivityTest {
    /**
     * All three accounts are made fresh in setUp, so no user, chat or contact carries over between
     * tests.
     */
    private lateinit var ann: AuthEnvelope
    private lateinit var bob: AuthEnvelope
    private lateinit var cara: AuthEnvelope
    /**
     * Holds whichever controller open() or a test built, so tearDown can stop and destroy it.
     */
    private var screen: ActivityController<DialogsActivity>? = null
    /**
     * Raw sockets opened by device(); tearDown aborts them.
     */
    private val sockets = ArrayList<WebSocket>()

    @Before fun setUp() {
        // A fresh process: no screen of an earlier test counts as started.
        AppForeground.started = 0
        StandIn.ensure()
        ann = StandIn.signUp("Анна")
        bob = StandIn.signUp("Борис")
        cara = StandIn.signUp("Вера")
    }

    @After fun tearDown() {
        sockets.forEach { it.abort() }
        // pause() and stop() run inside runCatching, so a failure there, for example on a screen
        // that already finished itself, still lets destroy and logout run.
        screen?.let { runCatching { it.pause().stop() }; it.destroy() }
        AccountSession.logout()
    }

    /**
     * Sends a text message through the server under the sender's token, with a fresh random UUID
     * for each send.
     */
    private fun send(from: AuthEnvelope, to: AuthEnvelope, text: String): ServerMessage = asUser(from) {
        call { ServerApi.sendMessage(from.user.id, to.user.id, text, "text", text, UUID.randomUUID().toString(), null, it) }
    }

    /**
     * Creates a channel owned by owner, posts one text so the channel has a latest message, then
     * has each member join under their own token.
     */
    private fun channel(owner: AuthEnvelope, name: String, vararg members: AuthEnvelope): ChannelRecord {
        val made = asUser(owner) { call<ChannelRecord> { ServerApi.createChannel(owner.user.id, name, it) } }
        asUser(owner) { call<Unit> { ServerApi.sendChannelText(made.id, owner.user.id, "пост", it) } }
        members.forEach { who -> asUser(who) { call<ChannelRecord> { ServerApi.joinChannel(made.id, who.user.id, it) } } }
        return made
    }

    // [who]'s other device on the realtime socket: it shows [who] online and carries its frames.
    private fun device(who: AuthEnvelope): WebSocket = HttpClient.newHttpClient().newWebSocketBuilder()
        .header("Authorization", "Bearer " + who.token)
        .buildAsync(URI(ServerApi.BASE.replace("https://", "wss://") + "/ws/messages"), object : WebSocket.Listener {})
        .get(10, TimeUnit.SECONDS).also { sockets += it }

    /**
     * Signs in as who, builds and resumes the screen, and runs pending looper work, so every later
     * started() call sees only intents the test caused.
     */
    private fun open(who: AuthEnvelope): DialogsActivity {
        AccountSession.apply(who)
        val controller = Robolectric.buildActivity(DialogsActivity::class.java).setup()
        screen = controller
        shadowOf(Looper.getMainLooper()).idle()
        // Drops the notification permission request that onCreate makes.
        while (shadowOf(controller.get()).nextStartedActivity != null) Unit
        return controller.get()
    }

    /**
     * Waits until the activity has started something, then pops that intent, so successive calls
     * consume started intents in order.
     */
    private fun started(activity: DialogsActivity): Intent {
        StandIn.until { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Reads the list the adapter holds rather than its views, so it works without any layout.
     */
    private fun rows(activity: DialogsActivity): List<Dialog> = (activity.list.adapter as DialogsAdapter).currentList

    /**
     * Keeps only the given ids, in list order, so unrelated rows never disturb an order check; for
     * rows [cloud, cara, x, bob], asking for bob and cara gives [cara, bob].
     */
    private fun ids(activity: DialogsActivity, vararg only: String): List<String> = rows(activity).map { it.id }.filter { it in only }

    /**
     * Lazy depth-first walk that yields the root, then each child's subtree in child order.
     */
    private fun views(root: View): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }

    private fun shows(root: View, label: String) = views(root).any { it is TextView && it.text.toString() == label }

    // Taps the view showing [label], or the nearest parent that handles the tap.
    private fun tap(root: View, label: String) {
        // Takes the first TextView whose whole text equals the label, then climbs to the first
        // ancestor with a click listener; the climb stops at root, which is clicked even without a
        // listener.
        var view: View = views(root).first { it is TextView && it.text.toString() == label }
        while (!view.hasOnClickListeners() && view !== root) view = view.parent as View
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A fixed 1080 by 1920 measure and layout makes a RecyclerView bind its visible rows during
     * the test.
     */
    private fun layout(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    // The chats-list row of conversation [id].
    private fun cell(activity: DialogsActivity, id: String): DialogCell {
        // The match uses each child's adapter position, so only rows that fit within the 1920 px
        // laid out can be found.
        layout(activity.list)
        return views(activity.list).filterIsInstance<DialogCell>()
            .first { rows(activity).getOrNull(activity.list.getChildAdapterPosition(it))?.id == id }
    }

    /**
     * Reads the list held by the ContactsAdapter of the first RecyclerView inside the contacts
     * tab.
     */
    private fun contactRows(activity: DialogsActivity): List<ContactRow> =
        (views(activity.contacts).filterIsInstance<RecyclerView>().first().adapter as ContactsAdapter).currentList

    private fun contactCell(activity: DialogsActivity, name: String): ContactCell {
        layout(views(activity.contacts).filterIsInstance<RecyclerView>().first())
        return views(activity.contacts).filterIsInstance<ContactCell>().first { shows(it, name) }
    }

    /**
     * The AlertDialog shown most recently, used to answer confirmation and choice dialogs.
     */
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * The contact ids of of, as the server reports them under that user's token.
     */
    private fun contacts(of: AuthEnvelope) = asUser(of) { call<List<ServerUser>> { ServerApi.contacts(of.user.id, it) } }.map { it.id }

    private fun muted(of: AuthEnvelope) = asUser(of) { call<PushMutedLists> { ServerApi.fetchPushMuted(of.user.id, it) } }

    /**
     * Nothing calls open() here, so no account is applied; screen still keeps the controller so
     * tearDown can clean it up.
     */
    @Test fun signedOutStartGoesToLogin() {
        val activity = Robolectric.buildActivity(DialogsActivity::class.java).setup().also { screen = it }.get()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test fun listMergesChatsChannelsAndCloudRoomsNewestFirstAndCachesThem() {
        send(bob, ann, "первое")
        val news = channel(cara, "Новости", ann)
        val activity = open(ann)
        // The channel's post is sent after bob's message, so the channel row ranks above bob's.
        StandIn.until { ids(activity, bob.user.id, news.id).size == 2 }
        assertEquals(listOf(news.id, bob.user.id), ids(activity, bob.user.id, news.id))
        assertTrue(rows(activity).first { it.id == news.id }.channel)
        // A cloud room created while the screen is open still reaches the top of the list.
        val room = StandIn.await<Result<CloudChatStore.Room>> { CloudChatStore.create(it) }.getOrThrow()
        val cloudId = CloudChatStore.conversationId(room.id)
        StandIn.until { rows(activity).firstOrNull()?.id == cloudId }
        assertTrue(rows(activity).first().cloud)
        // The next start shows the cached list before the server answers.
        assertTrue(ServerApi.loadCachedInbox(AccountSession.inboxCacheFile()!!).map { it.id }.contains(bob.user.id))
    }

    @Test fun searchThenPinMuteAndDeleteForMeOrForBothFromTheRow() {
        send(bob, ann, "про кино")
        send(cara, ann, "про театр")
        val activity = open(ann)
        StandIn.until { ids(activity, bob.user.id, cara.user.id) == listOf(cara.user.id, bob.user.id) }
        val search = views(activity.chrome).filterIsInstance<SearchField>().first()
        // Filtering matches the previews: "кино" appears only in bob's message, so his row is the
        // only one left.
        search.setText("кино")
        // The list adapter diffs off the main thread, so rows settle a moment later.
        StandIn.until { rows(activity).map { it.id } == listOf(bob.user.id) }
        search.setText("")
        StandIn.until { ids(activity, bob.user.id, cara.user.id).size == 2 }

        // Pinning lifts bob above the newer cara; unpinning brings back the order by time.
        tap(cell(activity, bob.user.id), "Закрепить")
        StandIn.until { rows(activity).first().let { it.id == bob.user.id && it.pinned } }
        tap(cell(activity, bob.user.id), "Открепить")
        StandIn.until { ids(activity, bob.user.id, cara.user.id) == listOf(cara.user.id, bob.user.id) }

        // Muting is checked on the server's list first and then in the row's muted flag.
        tap(cell(activity, cara.user.id), "Без звука")
        StandIn.until { muted(ann).peers.contains(cara.user.id) }
        StandIn.until { rows(activity).first { it.id == cara.user.id }.muted }

        tap(cell(activity, cara.user.id), "Удалить")
        // The neutral button deletes the chat for ann alone: the server drops it from her
        // conversations while cara still keeps hers.
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        StandIn.until { cara.user.id !in ids(activity, cara.user.id) }
        StandIn.until { asUser(ann) { call<List<ServerUser>> { ServerApi.conversations(ann.user.id, it) } }.none { it.id == cara.user.id } }
        assertTrue(asUser(cara) { call<List<ServerUser>> { ServerApi.conversations(cara.user.id, it) } }.any { it.id == ann.user.id })

        // The second delete must open a new dialog, and its positive button deletes for both, so
        // bob loses the conversation too.
        val forMe = latestDialog()
        tap(cell(activity, bob.user.id), "Удалить")
        assertTrue(latestDialog() !== forMe)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StandIn.until { ids(activity, bob.user.id).isEmpty() }
        StandIn.until { asUser(bob) { call<List<ServerUser>> { ServerApi.conversations(bob.user.id, it) } }.none { it.id == ann.user.id } }
    }

    @Test fun editModeDragsAPinAboveAnother() {
        send(bob, ann, "раз")
        send(cara, ann, "два")
        val activity = open(ann)
        StandIn.until { ids(activity, bob.user.id, cara.user.id).size == 2 }
        tap(cell(activity, bob.user.id), "Закрепить")
        StandIn.until { rows(activity).first { it.id == bob.user.id }.pinned }
        tap(cell(activity, cara.user.id), "Закрепить")
        StandIn.until { rows(activity).take(2).map { it.id } == listOf(cara.user.id, bob.user.id) }
        // "Изм." enters edit mode, which puts the pinned header row first.
        tap(activity.chrome, "Изм.")
        StandIn.until { rows(activity).firstOrNull()?.id == InboxFlags.PINNED_HEADER }
        val from = cell(activity, cara.user.id)
        // The "≡" text serves as the drag handle of cara's row.
        val handle = views(from).filterIsInstance<TextView>().first { it.text.toString() == "≡" }
        var x = handle.width / 2f
        var y = handle.height / 2f
        var view: View = handle
        // Adds the offset of each ancestor up to the list, which gives the handle's centre in the
        // list's own coordinates for the touch events.
        while (view !== activity.list) { x += view.left; y += view.top; view = view.parent as View }
        // Six steps of a quarter row each move the finger 1.5 rows down, past bob's pinned row
        // below.
        val step = from.height / 4f
        fun touch(action: Int, at: Float) {
            val event = android.view.MotionEvent.obtain(0L, 0L, action, x, at, 0)
            activity.list.dispatchTouchEvent(event)
            event.recycle()
        }
        touch(android.view.MotionEvent.ACTION_DOWN, y)
        for (i in 1..6) {
            touch(android.view.MotionEvent.ACTION_MOVE, y + step * i)
            // Runs the work posted by each move before the next one is sent.
            shadowOf(Looper.getMainLooper()).idle()
        }
        touch(android.view.MotionEvent.ACTION_UP, y + step * 6)
        shadowOf(Looper.getMainLooper()).idle()
        // "Готово" leaves edit mode, after which the new pin order shows bob before cara.
        tap(activity.chrome, "Готово")
        StandIn.until { rows(activity).take(2).map { it.id } == listOf(bob.user.id, cara.user.id) }
    }

    @Test fun tappingRowsOpensTheChatOrTheChannelWithTheirExtras() {
        send(bob, ann, "привет")
        val news = channel(cara, "Новости", ann)
        val activity = open(ann)
        StandIn.until { ids(activity, bob.user.id, news.id).size == 2 }
        // The chat intent carries the peer id and name; the channel intent is checked through
        // EXTRA_ID.
        cell(activity, bob.user.id).performClick()
        val chat = started(activity)
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        assertEquals(bob.user.id, chat.getStringExtra("peer_id"))
        assertEquals("Борис", chat.getStringExtra("peer_name"))
        cell(activity, news.id).performClick()
        val channel = started(activity)
        assertEquals(ChannelActivity::class.java.name, channel.component?.className)
        assertEquals(news.id, channel.getStringExtra(ChannelActivity.EXTRA_ID))
    }

    @Test fun channelMuteCyclesThroughItsThreeModesAndSyncsThem() {
        val news = channel(cara, "Новости", ann)
        val activity = open(ann)
        StandIn.until { ids(activity, news.id).isNotEmpty() }
        // ALL -> SILENT
        tap(cell(activity, news.id), "Без звука")
        // Item 0 of the mute choices puts the channel in the server's silent list and marks the
        // row muted.
        shadowOf(latestDialog()).clickOnItem(0)
        StandIn.until { muted(ann).let { news.id in it.silent && news.id !in it.channels } }
        StandIn.until { rows(activity).first { it.id == news.id }.muted }
        // SILENT -> OFF
        tap(cell(activity, news.id), "Со звуком")
        // The choices depend on the current mode: from SILENT, item 1 switches the channel off;
        // from OFF, item 0 removes it from both lists, which is ALL.
        shadowOf(latestDialog()).clickOnItem(1)
        StandIn.until { muted(ann).let { news.id in it.channels && news.id !in it.silent } }
        // OFF -> ALL
        tap(cell(activity, news.id), "Со звуком")
        shadowOf(latestDialog()).clickOnItem(0)
        StandIn.until { muted(ann).let { news.id !in it.channels && news.id !in it.silent } }
        StandIn.until { !rows(activity).first { it.id == news.id }.muted }
    }

    @Test fun liveMessageMovesItsRowUpWithSoundBannerTypingAndATrayNoticeInTheBackground() {
        send(bob, ann, "раньше")
        send(cara, ann, "позже")
        val activity = open(ann)
        // The wait covers the realtime socket as well as the rows, because the live message below
        // arrives over that socket.
        StandIn.until { ids(activity, bob.user.id, cara.user.id).size == 2 && ChatRealtime.isConnected() }
        send(bob, ann, "новое")
        // The new message lifts bob above cara, who wrote later, with one unread and the new text
        // as preview.
        StandIn.until { rows(activity).first().id == bob.user.id }
        assertEquals(1, rows(activity).first().unread)
        assertEquals("новое", rows(activity).first().preview)
        // The incoming cue: its haptic click (the sound plays with it).
        val context = ApplicationProvider.getApplicationContext<Context>()
        val vibrator = context.getSystemService(VibratorManager::class.java).defaultVibrator
        // Only the haptic effect is checked: the default vibrator's last effect must be a click.
        assertEquals(VibrationEffect.EFFECT_CLICK, shadowOf(vibrator).effectId)
        // The banner drops over the open screen; a tap opens that chat.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // The banner is taken to be the last child added to the content frame.
        val banner = content.getChildAt(content.childCount - 1)
        assertTrue(shows(banner, "Борис") && shows(banner, "новое"))
        banner.performClick()
        assertEquals(bob.user.id, started(activity).getStringExtra("peer_id"))

        // Bob typing on his own device shows in his row.
        device(bob).sendText("""{"type":"activity","peerUserId":"${ann.user.id}","activity":"typing"}""", true).get(5, TimeUnit.SECONDS)
        // A raw typing frame from bob's second socket, naming ann as peer, must show as
        // "печатает…" in his row.
        StandIn.until { shows(cell(activity, bob.user.id), "печатает…") }

        // In the background a message goes to the tray instead.
        screen!!.pause().stop()
        // With the screen paused and stopped, cara's message must post a notification whose title
        // is her name.
        send(cara, ann, "ночью")
        val manager = context.getSystemService(NotificationManager::class.java)
        StandIn.until { shadowOf(manager).allNotifications.any { it.extras.getCharSequence("android.title")?.toString() == "Вера" } }
    }

    @Test fun activityPopoverListsStoryAndLiveChannelActivityAndOpensThem() {
        // A 9 by 16 JPEG made in memory serves as the story image.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(9, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        asUser(ann) { call<Unit> { ServerApi.uploadStory(ann.user.id, jpeg, cb = it) } }
        val story = asUser(ann) { call<List<StoryItem>> { ServerApi.myStories(ann.user.id, it) } }.single()
        asUser(bob) { call<Boolean> { ServerApi.likeStory(story.id, bob.user.id, it) } }
        val club = channel(ann, "Клуб", cara)
        val activity = open(ann)
        // Waits until both the realtime socket and InboxLink are connected before opening the
        // popover, so its activity rows can arrive.
        StandIn.until { ChatRealtime.isConnected() && InboxLink.phase == InboxLink.Phase.CONNECTED }
        // Tapping "Чаты" in the chrome opens the activity popover inside the connection card.
        tap(activity.chrome, "Чаты")
        fun rowOf(name: String) = views(activity.connectionCard).filterIsInstance<ActivityRow>()
            .firstOrNull { row -> views(row).any { it is TextView && it.text.startsWith(name) } }
        // bob's like of ann's story shows as a row.
        StandIn.until { rowOf("Борис") != null }
        // Cara's like of a post in Ann's channel arrives over the socket while the popover is open.
        val post = asUser(cara) { call<List<ChannelPost>> { ServerApi.channelMessages(club.id, cara.user.id, 10, it) } }.first()
        asUser(cara) { call<Pair<Boolean, Int>> { ServerApi.toggleChannelLike(club.id, post.id, cara.user.id, it) } }
        StandIn.until { rowOf("Вера") != null }
        rowOf("Вера")!!.performClick()
        assertEquals(club.id, started(activity).getStringExtra(ChannelActivity.EXTRA_ID))
        // The popover is reopened after 300 ms of looper time, and the next wait requires bob's
        // row to be on screen again, not merely present.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        tap(activity.chrome, "Чаты")
        StandIn.until { rowOf("Борис")?.isShown == true }
        rowOf("Борис")!!.performClick()
        assertEquals(bob.user.id, started(activity).getStringExtra("peer_id"))
    }

    @Test fun composeMenuOpensPostContactsAndCloudRoom() {
        val activity = open(ann)
        // The "+" menu has to be reopened before each compose choice.
        tap(activity.chrome, "+")
        tap(activity.composeMenu, "Новый пост")
        assertEquals(PostComposerActivity::class.java.name, started(activity).component?.className)
        tap(activity.chrome, "+")
        tap(activity.composeMenu, "Облачный чат")
        val cloud = started(activity)
        assertEquals(ChatActivity::class.java.name, cloud.component?.className)
        // The new cloud room opens as a chat whose peer id CloudChatStore recognises as a cloud
        // id.
        assertTrue(CloudChatStore.isCloud(cloud.getStringExtra("peer_id").orEmpty()))
        tap(activity.chrome, "+")
        tap(activity.composeMenu, "Новое сообщение")
        assertEquals(View.VISIBLE, activity.contacts.visibility)
    }

    @Test fun contactsTabGroupsByPresenceOpensAChatAndStartsACall() {
        asUser(ann) { call<Unit> { ServerApi.addContact(ann.user.id, bob.user.id, it) } }
        asUser(ann) { call<Unit> { ServerApi.addContact(ann.user.id, cara.user.id, it) } }
        // bob's open socket shows him online, so he sorts under "В сети" while cara falls under
        // "Недавно".
        device(bob)
        val activity = open(ann)
        tap(activity.tabs, "Контакты")
        StandIn.until {
            contactRows(activity).map { row ->
                when (row) {
                    is ContactRow.Header -> row.title
                    is ContactRow.Person -> row.user.id
                    is ContactRow.Empty -> row.title
                }
            } == listOf("В сети", bob.user.id, "Недавно", cara.user.id)
        }
        contactCell(activity, "Борис").performClick()
        val chat = started(activity)
        assertEquals(bob.user.id, chat.getStringExtra("peer_id"))
        // A tap on the row opens the chat without a call prompt; the default of true makes a
        // missing extra fail.
        assertFalse(chat.getBooleanExtra("prompt_call", true))
        // The call button starts a voice call; without the microphone it asks for it first. The
        // notification prompt of onCreate counts as answered, as the system would have it.
        android.app.Activity::class.java.getDeclaredField("mHasCurrentPermissionsRequest")
            .apply { isAccessible = true }.setBoolean(activity, false)
        views(contactCell(activity, "Борис")).filterIsInstance<ImageView>().first { it.hasOnClickListeners() }.performClick()
        val ask = started(activity)
        // The microphone request is started as an intent, and its names extra must include
        // RECORD_AUDIO.
        assertTrue(ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.contains(Manifest.permission.RECORD_AUDIO))
    }

    @Test fun contactsSearchAddsThenRemovesAndRemovesWithABlock() {
        // The base-36 nanoTime suffix makes the name unique per run, so the server search finds
        // just this one person.
        val danName = "Дмитрий " + System.nanoTime().toString(36)
        val dan = StandIn.signUp(danName)
        asUser(ann) { call<Unit> { ServerApi.addContact(ann.user.id, bob.user.id, it) } }
        asUser(ann) { call<Unit> { ServerApi.addContact(ann.user.id, cara.user.id, it) } }
        val activity = open(ann)
        tap(activity.tabs, "Контакты")
        StandIn.until { contactRows(activity).filterIsInstance<ContactRow.Person>().size == 2 }
        val field = views(activity.contacts).filterIsInstance<SearchField>().first()
        field.setText(danName)
        // Typing is debounced before the server search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // The single result must be dan, offered with the add action.
        StandIn.until { contactRows(activity).filterIsInstance<ContactRow.Person>().singleOrNull()?.let { it.user.id == dan.user.id && it.canAdd } == true }
        tap(contactCell(activity, danName), "Добавить")
        StandIn.until { dan.user.id in contacts(ann) }
        field.setText("")
        StandIn.until { contactRows(activity).filterIsInstance<ContactRow.Person>().size == 3 }

        contactCell(activity, "Борис").performLongClick()
        // A long press opens a choice dialog in which item 0 removes the contact without blocking.
        shadowOf(latestDialog()).clickOnItem(0)
        StandIn.until { bob.user.id !in contacts(ann) }
        // The first flag of the block relation stays false, because ann has not blocked bob.
        assertFalse(asUser(ann) { call<Pair<Boolean, Boolean>> { ServerApi.blockRelation(ann.user.id, bob.user.id, it) } }.first)

        contactCell(activity, "Вера").performLongClick()
        // Item 1 removes the contact and also blocks, which turns that first flag true for cara.
        shadowOf(latestDialog()).clickOnItem(1)
        StandIn.until { asUser(ann) { call<Pair<Boolean, Boolean>> { ServerApi.blockRelation(ann.user.id, cara.user.id, it) } }.first }
        assertFalse(cara.user.id in contacts(ann))
    }

    @Test fun signedInStartUploadsSignalKeysAndSettingsLogsOut() {
        val activity = open(ann)
        // Waits until the server holds ann's signal bundle containing identityKey; a failed call
        // before the upload counts as not yet.
        StandIn.until { runCatching { call<String> { ServerApi.signalBundles(ann.user.id, it) }.contains("identityKey") }.getOrDefault(false) }
        tap(activity.tabs, "Настройки")
        tap(activity.settings, "Выйти")
        // Confirming logout clears the session, starts LoginActivity and finishes this screen.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(AccountSession.isLoggedIn())
        assertEquals(LoginActivity::class.java.name, started(activity).component?.className)
        assertTrue(activity.isFinishing)
    }
}
