/*
 * Drives each settings page in Robolectric against the StandIn server. setUp signs up a fresh
 * account and applies it to AccountSession. Each test then opens a SettingsPageActivity, either
 * through SettingsPage.intent (page) or by tapping a row of the DialogsActivity settings tab
 * (fromSettings), acts on its views through Screen, and checks the result on the server, in
 * AccountSession or in a local store. Effects that go through the server are waited for with
 * Screen.until. Purely local preferences are asserted right after the tap, since Screen.tap
 * already idles the main looper for 300 ms.
 */
package org.dalratra.settings

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.text.format.DateUtils
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.dalratra.ChatActivity
import org.dalratra.anim.widget.IosSegmentedControl
import org.dalratra.auth.LoginActivity
import org.dalratra.call.CallLog
import org.dalratra.call.CallP2PSettings
import org.dalratra.call.CallSnapshot
import org.dalratra.call.SecureCallRelay
import org.dalratra.inbox.BlockedDirectory
import org.dalratra.inbox.DialogsActivity
import org.dalratra.inbox.HueSlider
import org.dalratra.inbox.NotificationPrefs
import org.dalratra.inbox.QrBitmap
import org.dalratra.inbox.SettingsPage
import org.dalratra.inbox.SettingsPageActivity
import org.dalratra.inbox.StoryNotifyPerson
import org.dalratra.media.AnimojiLibrary
import org.dalratra.media.AvatarEditorActivity
import org.dalratra.media.ChatPhotoStore
import org.dalratra.media.DataMode
import org.dalratra.media.MediaCache
import org.dalratra.net.AccountSession
import org.dalratra.net.AuthEnvelope
import org.dalratra.net.PremiumStore
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerUser
import org.dalratra.net.StandIn
import org.dalratra.net.StandIn.call
import org.dalratra.theme.AppearanceStore
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowDialog

/** The settings pages, each opened with its real intent, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SettingsPageTest {
    /**
     * A getter, so each access asks ApplicationProvider for the current application instead of
     * keeping one from an earlier test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * The account from setUp; its user id and login are what the ServerApi calls and login checks
     * below refer to.
     */
    private lateinit var me: AuthEnvelope

    /**
     * StandIn.ensure runs before any server call, and AccountSession.apply comes last, so every
     * page opened afterwards acts as this account.
     */
    @Before fun setUp() {
        StandIn.ensure()
        ChatPhotoStore.init(app)
        me = StandIn.signUp("Жанна")
        AccountSession.apply(me)
    }

    /**
     * Ends the session after each test, so the next setUp starts with no account applied.
     */
    @After fun tearDown() = AccountSession.logout()

    /**
     * Builds page [id] titled [title]; a non-null [key] goes in as the field_key extra that picks
     * what the page edits, e.g. page("field", "Город", "city") edits the city. setup() takes the
     * activity through create, start and resume, and the 300 ms idle lets its posted steps run
     * before any view is touched.
     */
    private fun page(id: String, title: String = "", key: String? = null): SettingsPageActivity {
        val intent = SettingsPage.intent(app, id, title).apply { key?.let { putExtra("field_key", it) } }
        return Robolectric.buildActivity(SettingsPageActivity::class.java, intent).setup().get()
            .also { Screen.idle(300) }
    }

    private fun tap(activity: Activity, text: String) = Screen.tap(activity, text)

    /** Opens the page that the settings tab's row [row] starts. */
    private fun fromSettings(row: String): SettingsPageActivity {
        // Idling after setup lets the inbox lay out its settings rows before one is tapped.
        val inbox = Robolectric.buildActivity(DialogsActivity::class.java).setup().get()
        Screen.idle(300)
        tap(inbox, row)
        // The tap only records the started intent; nextStartedActivity hands it back, so the page
        // is built from exactly the intent the row produced.
        return Robolectric.buildActivity(SettingsPageActivity::class.java, shadowOf(inbox).nextStartedActivity).setup().get()
            .also { Screen.idle(300) }
    }

    /**
     * Reads this account's profile back from the server, so assertions prove the save reached the
     * server and not just local state.
     */
    private fun server(): ServerUser = call { ServerApi.profile(me.user.id, it) }

    /**
     * Writes an 800×600 PNG (all pixels zero, so black) to the cache directory and returns its
     * file Uri, to be handed back as a picker's result.
     */
    private fun image(name: String): Uri {
        val file = File(app.cacheDir, name)
        ImageIO.write(BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", file)
        return Uri.fromFile(file)
    }

    /**
     * Each field page finishes itself after saving, so waiting for isFinishing comes before
     * reading the server.
     */
    @Test fun profileFieldsRelationshipAndBirthDateAreSaved() {
        val city = page("field", "Город", "city")
        Screen.find<EditText>(city).setText("Мариуполь")
        tap(city, "Сохранить")
        Screen.until { city.isFinishing }
        assertEquals("Мариуполь", server().city)

        val relationship = page("field", "Семейное положение", "relationship")
        tap(relationship, "В отношениях")
        Screen.until { relationship.isFinishing }
        assertEquals("В отношениях", server().relationshipStatus)

        val birth = page("field", "Дата рождения", "birthDate")
        // DatePicker months are zero-based: month 2 is the third month, so the server must hold "5
        // марта 1990".
        Screen.find<DatePicker>(birth).updateDate(1990, 2, 5)
        tap(birth, "Сохранить")
        Screen.until { birth.isFinishing }
        assertEquals("5 марта 1990", server().birthDate)
        // The city saved first must also be in the local AccountSession.user, not only on the
        // server.
        assertEquals("Мариуполь", AccountSession.user?.city)
    }

    /**
     * Two result round trips. The profile page first starts a picker; given the picked image, it
     * starts AvatarEditorActivity, and the editor's result goes back to the profile page for
     * upload.
     */
    @Test fun anAvatarCroppedInTheEditorIsUploaded() {
        val before = AccountSession.user!!.avatarUrl
        val profile = page("profile")
        tap(profile, "Изменить фото")
        // nextStartedActivityForResult pops the latest intent started for a result; receiveResult
        // replies to it as if the picker returned image("me.png").
        val picker = shadowOf(profile).nextStartedActivityForResult
        shadowOf(profile).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(image("me.png")))
        val edit = shadowOf(profile).nextStartedActivityForResult
        val editor = Robolectric.buildActivity(AvatarEditorActivity::class.java, edit.intent).setup().get()
        // Lets the editor load and lay out the image before "Готово" is tapped.
        Screen.idle(100)
        tap(editor, "Готово")
        // The editor's own result intent, set by its done button, is passed back unchanged.
        shadowOf(profile).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).resultIntent)
        // The upload is complete once AccountSession holds a different avatar URL; the server's
        // copy must then point under /api/media/objects/.
        Screen.until { AccountSession.user!!.avatarUrl != before }
        assertTrue(server().avatarUrl.contains("/api/media/objects/"))
    }

    /**
     * A privacy page saves on tap, with no save button; the stored codes differ from the labels
     * ("Никто" is nobody, "Мои контакты" is contacts).
     */
    @Test fun privacyChoicesReachTheServer() {
        val calls = page("privacy", "Звонки", "calls")
        tap(calls, "Никто")
        Screen.until { server().privacy?.calls == "nobody" }
        val lastSeen = page("privacy", "Время захода", "lastSeen")
        tap(lastSeen, "Мои контакты")
        Screen.until { server().privacy?.lastSeen == "contacts" }
        assertEquals("nobody", AccountSession.user?.privacy?.calls)
    }

    @Test fun passwordChangesOnlyWithTheRightOldPassword() {
        val screen = page("password")
        // The three inputs are taken in layout order: old password, new password, repeat.
        val inputs = Screen.all(screen.window.decorView).filterIsInstance<EditText>()
        inputs[0].setText("not-it")
        inputs[1].setText("secret2")
        inputs[2].setText("secret2")
        tap(screen, "Сменить пароль")
        // A wrong old password must leave "Неверный пароль" on screen; the same inputs are then
        // reused with secret1, the password the signed-up account logs in with elsewhere in these
        // tests.
        Screen.until { Screen.hasText(screen, "Неверный пароль") }
        inputs[0].setText("secret1")
        tap(screen, "Сменить пароль")
        Screen.until { Screen.hasText(screen, "Пароль изменён") }
        // The new password must log in; await yields the Result itself, so the old password's
        // refusal can be asserted as a failure.
        call<AuthEnvelope> { ServerApi.login(me.user.login, "secret2", it) }
        assertTrue(StandIn.await<Result<AuthEnvelope>> { ServerApi.login(me.user.login, "secret1", it) }.isFailure)
    }

    /**
     * Deleting takes the password. Once the session ends, the page must have started
     * LoginActivity, and the old password must no longer log in.
     */
    @Test fun deletingTheAccountSignsOutAndOpensTheLoginScreen() {
        val screen = page("delete")
        Screen.find<EditText>(screen).setText("secret1")
        tap(screen, "Удалить аккаунт")
        Screen.until { !AccountSession.isLoggedIn() }
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        assertTrue(StandIn.await<Result<AuthEnvelope>> { ServerApi.login(me.user.login, "secret1", it) }.isFailure)
    }

    @Test fun aBlockedContactIsListedAndUnblocked() {
        val other = StandIn.signUp("Зоя")
        // The contact result is mapped to null because only completion matters; the contact is
        // then blocked before the page opens.
        call<Any?> { cb -> ServerApi.addContact(me.user.id, other.user.id) { cb(it.map { null }) } }
        call<Unit> { ServerApi.blockUser(me.user.id, other.user.id, it) }
        val screen = page("blocked")
        Screen.until { Screen.hasText(screen, "Зоя") }
        tap(screen, "Разблокировать")
        Screen.until { !Screen.hasText(screen, "Зоя") }
        // After unblocking, the first flag of blockRelation for this pair must be false.
        assertFalse(call<Pair<Boolean, Boolean>> { ServerApi.blockRelation(me.user.id, other.user.id, it) }.first)
    }

    @Test fun callsPageListsTheHistoryAndSetsTheP2PAndRelaySwitches() {
        // CallLog.record is local, so the page already lists "Ирина" when it opens, with no
        // waiting.
        CallLog.record(CallSnapshot(peerId = "u-x", name = "Ирина"), "call-1", outgoing = true, localHangup = true, reason = "")
        val screen = page("calls")
        assertTrue(Screen.hasText(screen, "Ирина"))
        // The first two switches in layout order are P2P and relay; one click each must leave both
        // disabled.
        val switches = Screen.all(screen.window.decorView).filterIsInstance<Switch>()
        switches[0].performClick()
        switches[1].performClick()
        assertFalse(CallP2PSettings.isEnabled(app))
        assertFalse(SecureCallRelay.isEnabled(app))
    }

    @Test fun callHistoryDatesACallMadeNowAsTodayAndAnOlderOneByItsDay() {
        CallLog.record(CallSnapshot(peerId = "u-y", name = "Олег"), "call-old", outgoing = true, localHangup = true, reason = "")
        // Moves the stored call three days back, as if it had been recorded then.
        val old = System.currentTimeMillis() / 1000L - 3 * 86_400L
        // The history is JSON text under dalratra.callHistory in the dalratra preferences. The
        // regex rewrites every "at" seconds value, and at this point only the one old call is
        // stored. commit writes synchronously, before the next record.
        val prefs = app.getSharedPreferences("dalratra", 0)
        prefs.edit().putString("dalratra.callHistory", prefs.getString("dalratra.callHistory", "")!!.replace(Regex("\"at\":\\d+"), "\"at\":$old")).commit()
        // Recorded after the rewrite, so this call keeps the current time.
        CallLog.record(CallSnapshot(peerId = "u-x", name = "Ирина"), "call-now", outgoing = true, localHangup = true, reason = "")
        val screen = fromSettings("Недавние звонки")
        val lines = Screen.all(screen.window.decorView).filterIsInstance<android.widget.TextView>().map { it.text.toString() }
        // Each row ends with " · " and DateUtils' relative time. old is in seconds, hence ×1000.
        // No row may show 1970: a seconds value near 1.7e9 read as milliseconds falls in January
        // 1970.
        assertTrue(lines.toString(), lines.any { it.endsWith(" · " + DateUtils.getRelativeTimeSpanString(System.currentTimeMillis())) })
        assertTrue(lines.toString(), lines.any { it.endsWith(" · " + DateUtils.getRelativeTimeSpanString(old * 1000L)) })
        assertFalse(lines.toString(), lines.any { it.contains("1970") })
    }

    /**
     * Choosing a sound updates NotificationPrefs at once; the first switch on the message-sounds
     * page turns off the incoming-message sound key.
     */
    @Test fun soundsAreChosenAndSwitched() {
        val sounds = page("sounds")
        tap(sounds, "Без звука")
        assertFalse(NotificationPrefs.bannerIsBell())
        tap(sounds, "Колокольчик")
        assertTrue(NotificationPrefs.bannerIsBell())
        val messages = page("message-sounds")
        Screen.all(messages.window.decorView).filterIsInstance<Switch>().first().performClick()
        assertFalse(NotificationPrefs.enabled("mchatMsgSoundIncomingEnabled"))
    }

    @Test fun storageIsMeasuredClearedAndDataSavingSwitched() {
        // A 4096-byte file must show as "4 КБ" (4096 / 1024); tapping "Фото" empties that
        // directory, and list() may return null once it is gone, hence isNullOrEmpty.
        File(MediaCache.directory(app, MediaCache.Kind.PHOTO), "p.jpg").writeBytes(ByteArray(4096))
        val screen = page("cache")
        Screen.until { Screen.hasText(screen, "4 КБ") }
        tap(screen, "Фото")
        Screen.until { MediaCache.directory(app, MediaCache.Kind.PHOTO).list().isNullOrEmpty() }
        Screen.all(screen.window.decorView).filterIsInstance<Switch>().first().performClick()
        // The first switch on the page turns media deferral on.
        assertTrue(DataMode.deferMedia(app))
    }

    /**
     * The menu page sets the app theme and the app background kind. The chat-wall page sets only
     * the chat wallpaper, so appKind must still be fon2 at the end.
     */
    @Test fun appearanceSetsTheThemePresetAndChatWallpaper() {
        val menu = page("appearance")
        tap(menu, "Чёрная")
        assertEquals("black", AppearanceStore.theme)
        tap(menu, "Фон 2")
        assertEquals("fon2", AppearanceStore.appKind)

        val chat = page("chat-wall")
        val slider = Screen.find<HueSlider>(chat)
        // An ACTION_UP at half the laid-out width picks a hue and turns the chat wallpaper kind
        // into color.
        slider.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, slider.width / 2f, 5f, 0))
        assertEquals("color", AppearanceStore.kind(false))
        tap(chat, "Выбрать фото")
        val picker = shadowOf(chat).nextStartedActivityForResult
        // A picked image turns the chat wallpaper into custom at once, with no waiting.
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(image("wall.png")))
        assertEquals("custom", AppearanceStore.kind(false))
        assertEquals("fon2", AppearanceStore.appKind)
    }

    /**
     * After the catalogue loads, the first "Добавить" installs p1 or p2. Then tab 1 is selected
     * and "Удалить" is tapped until nothing is installed.
     */
    @Test fun stickerStoreInstallsAndRemovesAPack() {
        val store = page("animoji")
        Screen.until { Screen.hasText(store, "Котики") }
        tap(store, "Добавить")
        Screen.until { AnimojiLibrary.isInstalled("p1") || AnimojiLibrary.isInstalled("p2") }
        // onSelected is called directly instead of tapping a segment; the idle lets the tab's list
        // rebuild before the next tap.
        Screen.find<IosSegmentedControl>(store).onSelected!!(1)
        Screen.idle(300)
        tap(store, "Удалить")
        Screen.until { AnimojiLibrary.installed().isEmpty() }
    }

    @Test fun aPremiumCodeIsRefusedByTheServer() {
        val screen = page("premium")
        // Waits for the screen's content from the server before typing; any code must come back
        // refused and leave PremiumStore.isPremium false.
        Screen.until { Screen.hasText(screen, "mchat Premium") }
        Screen.find<EditText>(screen).setText("ANY-CODE")
        tap(screen, "Активировать")
        Screen.until { Screen.hasText(screen, "Код активации недействителен") }
        assertFalse(PremiumStore.isPremium)
    }

    @Test fun supportTicketIsSentWithItsAttachment() {
        val menu = page("support")
        // The support menu does not hold the form itself. It starts a ticket page, whose page and
        // field_key extras are checked before that intent is built into the form.
        tap(menu, "Сообщить о проблеме")
        val next = shadowOf(menu).nextStartedActivity
        assertEquals("ticket", next.getStringExtra("page"))
        assertEquals("problem", next.getStringExtra("field_key"))
        val form = Robolectric.buildActivity(SettingsPageActivity::class.java, next).setup().get()
        Screen.find<EditText>(form).setText("Не приходят уведомления")
        tap(form, "Приложить файл")
        val picker = shadowOf(form).nextStartedActivityForResult
        // Attaches image("shot.png") as the picker's result before sending; the confirmation text
        // marks the server's answer.
        shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(image("shot.png")))
        tap(form, "Отправить")
        Screen.until { Screen.hasText(form, "Обращение отправлено") }
    }

    @Test fun faqQrAndDebugPagesShowTheirContent() {
        // Content-only pages: a FAQ question, the login prefixed with @ on the QR page, and
        // ServerApi.BASE somewhere on the debug page.
        assertTrue(Screen.hasText(page("faq"), "Как удалить аккаунт?"))
        assertTrue(Screen.hasText(page("qr"), "@" + me.user.login))
        assertTrue(Screen.all(page("debug").window.decorView).filterIsInstance<android.widget.TextView>()
            .any { it.text.contains(ServerApi.BASE) })
    }

    @Test fun qrPageDrawsTheCodeOfTheLogin() {
        // Compares pixels. The login is encoded once by QrBitmap.encode, and some ImageView on the
        // page must hold a bitmap with identical pixels.
        val screen = fromSettings("QR-код")
        // getPixels with stride b.width fills the array row by row, so equal size and content give
        // equal arrays; bitmaps of different sizes differ in length and fail contentEquals.
        val pixels = { b: android.graphics.Bitmap -> IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) } }
        val code = pixels(QrBitmap.encode(me.user.login))
        assertTrue(Screen.all(screen.window.decorView).filterIsInstance<ImageView>()
            .any { (it.drawable as? BitmapDrawable)?.bitmap?.let(pixels)?.contentEquals(code) == true })
    }

    @Test fun storyNotificationsAreSwitchedOffForAContact() {
        val other = StandIn.signUp("Зоя")
        call<Any?> { cb -> ServerApi.addContact(me.user.id, other.user.id) { cb(it.map { null }) } }
        val screen = page("story-notify")
        Screen.until { Screen.hasText(screen, "Зоя") }
        (Screen.text(screen, "Зоя").parent.parent as android.view.View).performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Picks position 2, the third option of the dialog's list. The contact must then appear in
        // the second list that storyNotifyLists returns.
        dialog.listView.performItemClick(null, 2, 2L)
        Screen.until {
            call<Pair<List<StoryNotifyPerson>, List<StoryNotifyPerson>>> { ServerApi.storyNotifyLists(me.user.id, it) }
                .second.any { it.userId == other.user.id }
        }
    }

    @Test fun stickerSearchKeepsTheMatchingPackWithItsStickers() {
        val store = page("animoji")
        Screen.until { Screen.hasText(store, "Сердечки") }
        // The search button is found by its content description, not by text.
        Screen.find<android.view.View>(store) { it.contentDescription == "Поиск" }.performClick()
        Screen.find<EditText>(store).setText("кот")
        // 400 ms of clock time lets any delayed filtering of the typed query run before the list
        // is checked.
        Screen.idle(400)
        Screen.until { !Screen.hasText(store, "Сердечки") && Screen.hasText(store, "Котики") }
        // The pack's details bring its stickers next to the cover.
        Screen.until { Screen.find<android.widget.LinearLayout>(store) { it.tag == "thumbs" && it.isShown }.childCount == 2 }
    }

    @Test fun aPrivateStickerCollectionIsPublishedThenDeleted() {
        // Creates a private collection for this account through the test-only route; mine() then
        // rereads the account's collections from the server on each call.
        Screen.standIn("POST", "/api/test/collection", JSONObject().put("userId", me.user.id).put("title", "Мои совы"))
        fun mine() = AnimojiLibrary.parsePacks(call { ServerApi.animojiGet("api/animoji/me/collections", it) })
        val store = page("animoji")
        Screen.find<IosSegmentedControl>(store).onSelected!!(1)
        // "Только для вас" marks the collection as not yet published on tab 1.
        Screen.until { Screen.hasText(store, "Только для вас") }
        tap(store, "Опубликовать")
        Screen.until { Screen.hasText(store, "Опубликован") }
        assertTrue(mine().single().isPublished)
        tap(store, "Удалить")
        Screen.until { !Screen.hasText(store, "Мои совы") }
        assertTrue(mine().isEmpty())
    }

    @Test fun devicesAreListedWithThisOneMarked() {
        val tablet = call<AuthEnvelope> { ServerApi.login(me.user.login, "secret1", it) }
        // A second login of the same account registers "Планшет" under its own session; the
        // current session registers "Android".
        StandIn.asUser(tablet) { call<Unit> { ServerApi.registerSignalDevice(2, "Планшет", "install-tablet", it) } }
        call<Unit> { ServerApi.registerSignalDevice(2, "Android", "install-phone", it) }
        val screen = page("devices")
        Screen.until { Screen.hasText(screen, "Планшет") && Screen.hasText(screen, "Это устройство") }
        // The marker's parent row holds the device name as its first child, which must be the
        // current session's "Android".
        assertEquals("Android", (Screen.text(screen, "Это устройство").parent as android.view.ViewGroup)
            .let { (it.getChildAt(0) as android.widget.TextView).text.toString() })
    }

    @Test fun savedMessagesOpenTheChatWithOneself() {
        val inbox = Robolectric.buildActivity(DialogsActivity::class.java).setup().get()
        Screen.idle(300)
        tap(inbox, "Избранное")
        val chat = shadowOf(inbox).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        // Saved messages open ChatActivity with this account's own id as the peer.
        assertEquals(me.user.id, chat.getStringExtra("peer_id"))
        assertEquals("Избранное", chat.getStringExtra("peer_name"))
    }

    /**
     * The search is opened on tab 0, tab 1 is selected, and the search is closed there. Back on
     * tab 0, the full catalogue, including "Сердечки", must show again.
     */
    @Test fun closingTheStickerSearchOnTheOwnTabBringsBackTheWholeCatalogue() {
        val store = page("animoji")
        Screen.until { Screen.hasText(store, "Сердечки") }
        val search = Screen.find<android.view.View>(store) { it.contentDescription == "Поиск" }
        search.performClick()
        Screen.find<EditText>(store).setText("кот")
        Screen.idle(400)
        Screen.until { !Screen.hasText(store, "Сердечки") }
        Screen.find<IosSegmentedControl>(store).onSelected!!(1)
        Screen.idle(300)
        search.performClick()
        Screen.find<IosSegmentedControl>(store).onSelected!!(0)
        Screen.until { Screen.hasText(store, "Сердечки") }
    }

    @Test fun anotherUsersPublishedStickerCollectionIsAddedFromTheCatalogue() {
        val other = StandIn.signUp("Зоя")
        // The other user creates and publishes the collection under their own session, so it shows
        // in this account's catalogue.
        val id = Screen.standIn("POST", "/api/test/collection", JSONObject().put("userId", other.user.id).put("title", "Совы Зои")).getString("id")
        StandIn.asUser(other) { call<Unit> { ServerApi.animojiSend("POST", "api/animoji/me/collections/$id/publish", it) } }
        val store = page("animoji")
        Screen.until { Screen.hasText(store, "Совы Зои") }
        // Catalogue cards are tagged with the collection id; the card's last child is its action
        // text.
        val card = Screen.find<android.widget.LinearLayout>(store) { it.tag == id }
        val action = card.getChildAt(card.childCount - 1) as android.widget.TextView
        assertEquals("Добавить", action.text.toString())
        action.performClick()
        Screen.until { AnimojiLibrary.isInstalled(id) }
    }

    @Test fun aBlockedListRefreshedForOneAccountStaysOutOfTheNextAccount() {
        val other = StandIn.signUp("Зоя")
        call<Unit> { ServerApi.addContact(me.user.id, other.user.id, it) }
        call<Unit> { ServerApi.blockUser(me.user.id, other.user.id, it) }
        val next = StandIn.signUp("Ия")
        val third = StandIn.signUp("Юля")
        StandIn.asUser(next) {
            call<Unit> { ServerApi.addContact(next.user.id, third.user.id, it) }
            call<Unit> { ServerApi.blockUser(next.user.id, third.user.id, it) }
        }
        // The first account's check is still in flight when the second account signs in.
        BlockedDirectory.refresh(app)
        // Switches account while the refresh is pending. snapshot must then hold only the third
        // user, so the first account's late answer must not end up in it.
        AccountSession.apply(next)
        val screen = page("blocked")
        Screen.until { Screen.hasText(screen, "Юля") }
        assertFalse(Screen.hasText(screen, "Зоя"))
        assertEquals(listOf(third.user.id), BlockedDirectory.snapshot().map { it.id })
    }
}
