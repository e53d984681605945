/*
 * Drives LoginActivity under Robolectric for sign-in, sign-up with a gallery or camera avatar, the
 * checked error messages and a saved session. Each test taps tabs by label and feeds the one
 * LoginField a value at a time through enter, which sets the text and fires IME_ACTION_NEXT.
 * awaitHint then waits until the field's hint names the value the screen expects next. Outcomes
 * are read from AccountSession and from the activity the screen started. Tests share
 * AccountSession, so tearDown logs out after each one.
 */
package org.dalratra.auth

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.inputmethod.EditorInfo
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.dalratra.inbox.DialogsActivity
import org.dalratra.media.AvatarEditorActivity
import org.dalratra.net.AccountSession
import org.dalratra.net.StandIn
import org.dalratra.settings.Screen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sign-in and sign-up on LoginActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Before fun setUp() = StandIn.ensure()

    /**
     * A session left from one test would make the next LoginActivity skip its form, as
     * aSavedSessionSkipsTheFormUntilLogout shows.
     */
    @After fun tearDown() = AccountSession.logout()

    private fun open(): LoginActivity =
        Robolectric.buildActivity(LoginActivity::class.java).setup().get().also { Screen.idle(3000) }

    private fun tap(activity: Activity, title: String) = Screen.tap(activity, title)

    /**
     * The same field is found again for every step, so its hint, not a new view, tells which step
     * is showing.
     */
    private fun field(activity: Activity) = Screen.find<LoginField>(activity)

    /** Types [value] into the field and presses the keyboard's action key. */
    private fun enter(activity: Activity, value: String) {
        field(activity).input.setText(value)
        // The action is sent straight to the EditText, as the keyboard's action key would send it.
        field(activity).input.onEditorAction(EditorInfo.IME_ACTION_NEXT)
        Screen.idle(500)
    }

    private fun awaitHint(activity: Activity, hint: String) = Screen.until { field(activity).input.hint == hint }

    /**
     * Robolectric removes the intent it returns, so a second read of the same start gives null; it
     * also gives null when nothing was started.
     */
    private fun opened(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className

    private fun photo(): Uri {
        val file = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "face.png")
        // A 900 by 700 PNG stands for the photo a gallery pick would return as a file URI.
        ImageIO.write(BufferedImage(900, 700, BufferedImage.TYPE_INT_RGB), "png", file)
        return Uri.fromFile(file)
    }

    /** Runs the avatar editor the screen started and hands its result back. */
    private fun cropIn(activity: Activity) {
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AvatarEditorActivity::class.java.name, started.intent.component?.className)
        // The editor is built from the very intent the login screen sent, so it receives the photo
        // that screen chose.
        val editor = Robolectric.buildActivity(AvatarEditorActivity::class.java, started.intent).setup().get()
        Screen.idle(100)
        Screen.tap(editor, "Готово")
        // Robolectric does not pass results between activities, so the editor's result intent is
        // handed back to the login screen by hand, matched to the request intent.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(editor).resultIntent)
    }

    /**
     * Sign-up asks for the name, the login, the password and its repeat, in that order. The wait
     * ends only once the avatar step's text shows and its "Медиатека" option has begun to appear,
     * with alpha above 0.
     */
    private fun signUpUntilAvatar(activity: Activity, login: String) {
        tap(activity, "Регистрация")
        enter(activity, "Дина")
        enter(activity, login)
        awaitHint(activity, "Пароль")
        enter(activity, "secret1")
        enter(activity, "secret1")
        Screen.until { Screen.hasText(activity, "Добавьте аватар") && Screen.text(activity, "Медиатека").alpha > 0f }
    }

    @Test fun signInWithAKnownLoginStoresTheSessionAndOpensDialogs() {
        val known = StandIn.signUp("Анна")
        val activity = open()
        tap(activity, "Вход")
        enter(activity, known.user.login)
        awaitHint(activity, "Пароль")
        enter(activity, "secret1")
        Screen.until { AccountSession.isLoggedIn() }
        assertEquals(known.user.id, AccountSession.userId)
        assertEquals(DialogsActivity::class.java.name, opened(activity))
        assertTrue(activity.isFinishing)
    }

    @Test fun signUpWithAGalleryAvatarRegistersWithTheCroppedPhoto() {
        // The login comes from the current nanoTime in base 36, so repeated runs don't pick a
        // login that is already taken.
        val login = "d" + System.nanoTime().toString(36)
        val activity = open()
        signUpUntilAvatar(activity, login)
        tap(activity, "Медиатека")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // The gallery picker's result carries the test photo's URI as its data.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photo()))
        cropIn(activity)
        Screen.until { AccountSession.isLoggedIn() }
        assertEquals(login, AccountSession.user?.login)
        assertEquals("Дина", AccountSession.user?.displayName)
        assertTrue(AccountSession.user!!.avatarUrl.contains("/api/media/objects/"))
        assertEquals(DialogsActivity::class.java.name, opened(activity))
    }

    @Test fun theCameraPhotoReachesTheEditorThroughTheFileProvider() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Camera permission is granted and a FileProvider is created under the authority the
        // screen asks for, so the camera intent's output URI can be made and read back.
        Robolectric.buildContentProvider(FileProvider::class.java)
            .create(android.content.pm.ProviderInfo().apply { authority = "org.dalratra.fileprovider"; grantUriPermissions = true })
        val activity = open()
        signUpUntilAvatar(activity, "c" + System.nanoTime().toString(36))
        tap(activity, "Камера")
        val camera = shadowOf(activity).nextStartedActivityForResult
        // "output" is the key of MediaStore.EXTRA_OUTPUT; the camera app writes the photo where
        // this URI points.
        val output = camera.intent.getParcelableExtra<Uri>("output")!!
        assertEquals("org.dalratra.fileprovider", output.authority)
        // Writing a JPEG into cacheDir under the URI's last segment plays the camera app's part.
        ImageIO.write(BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", File(app.cacheDir, output.lastPathSegment!!))
        // The camera's result carries no data, because the photo exists only at the output URI.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        cropIn(activity)
        Screen.until { AccountSession.isLoggedIn() }
        assertTrue(AccountSession.user!!.avatarUrl.contains("/api/media/objects/"))
    }

    @Test fun checkedMistakesShowTheirMessageAndStayOnTheForm() {
        val known = StandIn.signUp("Борис")
        val activity = open()
        tap(activity, "Вход")
        enter(activity, "nobody" + System.nanoTime().toString(36))
        Screen.until { Screen.hasText(activity, "Пользователь не найден") }
        // The hint is still "Логин", which shows that an unknown login keeps the form on the login
        // step.
        assertEquals("Логин", field(activity).input.hint)

        enter(activity, known.user.login)
        awaitHint(activity, "Пароль")
        enter(activity, "wrong-one")
        Screen.until { Screen.hasText(activity, "Неверный пароль") }
        assertEquals("Пароль", field(activity).input.hint)
        assertFalse(AccountSession.isLoggedIn())

        // Two back presses, each followed by idling, lead from the password step to where the
        // "Регистрация" tab can be tapped.
        Screen.find<LoginBackButton>(activity).performClick()
        Screen.idle(500)
        Screen.find<LoginBackButton>(activity).performClick()
        Screen.idle(500)
        tap(activity, "Регистрация")
        enter(activity, "Вера")
        enter(activity, known.user.login)
        Screen.until { Screen.hasText(activity, "Логин уже занят") }
        enter(activity, "v" + System.nanoTime().toString(36))
        awaitHint(activity, "Пароль")
        enter(activity, "secret1")
        enter(activity, "secret2")
        // The mismatch is checked right after enter, with no wait, and the field stays on the
        // repeat step.
        assertTrue(Screen.hasText(activity, "Пароли не совпадают"))
        assertEquals("Повторите пароль", field(activity).input.hint)
        // Null means no screen was started during the whole test.
        assertNull(opened(activity))
    }

    @Test fun aSavedSessionSkipsTheFormUntilLogout() {
        // The session is applied and then restored, so the next LoginActivity finishes during
        // setup and forwards to DialogsActivity.
        AccountSession.apply(StandIn.signUp("Глеб"))
        AccountSession.restore()
        val next = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(next.isFinishing)
        assertEquals(DialogsActivity::class.java.name, opened(next))

        AccountSession.logout()
        // After logout, restore finds no session, so the form shows again with its "Вход" tab
        // visible.
        AccountSession.restore()
        val after = open()
        assertFalse(after.isFinishing)
        assertTrue(Screen.text(after, "Вход").alpha > 0f)
    }
}
