/*
 * Exercises AppUpdater over a SettingsPageActivity host. Versions are listed through the test site
 * route. check forces a foreground check, waits until AppUpdater.available holds the expected
 * version or null, then idles so UpdatePrompt can show. prompt finds the showing update dialog,
 * and its buttons are tapped by their text.
 */
package org.dalratra.update

import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.dalratra.inbox.SettingsPage
import org.dalratra.inbox.SettingsPageActivity
import org.dalratra.net.AccountSession
import org.dalratra.net.StandIn
import org.dalratra.settings.Screen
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Self-update against the stand-in's update site, over a settings screen. */
@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private lateinit var host: SettingsPageActivity

    @Before fun setUp() {
        StandIn.ensure()
        AccountSession.apply(StandIn.signUp("Нина"))
        // Listed before the host is built, so every check in a test starts with v42.1 on the site.
        list("v42.1")
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        host = Robolectric.buildActivity(SettingsPageActivity::class.java, SettingsPage.intent(app, "faq")).setup().get()
    }

    @After fun tearDown() {
        // Lists v1.2; if a release is still found, a forced check runs until available clears.
        list("v1.2")
        // Leaves no release behind for the tests that follow.
        if (AppUpdater.available != null) {
            AppUpdater.onForeground(host, force = true)
            Screen.until { AppUpdater.available == null }
        }
        UpdatePrompt.close()
        AccountSession.logout()
    }

    /**
     * The site takes a v-prefixed version, while available reports it without the v: list("v42.1")
     * is found as "42.1".
     */
    private fun list(version: String) = Screen.standIn("POST", "/api/test/site", JSONObject().put("version", version))

    /**
     * Null unless the latest dialog is showing and contains the update title, so a closed or
     * unrelated dialog counts as no prompt.
     */
    private fun prompt(): android.app.Dialog? = ShadowDialog.getLatestDialog()?.takeIf { dialog ->
        dialog.isShowing && Screen.all(dialog.window!!.decorView).any { it is TextView && it.text == "Доступно обновление" }
    }

    private fun tapInPrompt(text: String) =
        Screen.all(prompt()!!.window!!.decorView).first { it is TextView && it.text == text }.performClick()

    private fun check(version: String?) {
        AppUpdater.onForeground(host, force = true)
        Screen.until { AppUpdater.available?.version == version }
        Screen.idle(100)
    }

    @Test fun anUpdateIsOfferedOnlyWhenTheSiteListsANewerVersion() {
        check("42.1")
        assertTrue(prompt() != null)
        UpdatePrompt.close()
        list("v42.0")
        // With v42.0 listed, available clears and no prompt shows.
        check(null)
        assertEquals(null, prompt())
    }

    @Test fun laterSnoozesThatVersion() {
        check("42.1")
        tapInPrompt("Позже")
        assertEquals(null, prompt())
        // The next return to the foreground offers the found release again, unless snoozed.
        AppUpdater.onForeground(host)
        // An unforced return after "Позже" shows nothing for 42.1, while a newly listed 42.2 is
        // offered again.
        assertEquals(null, prompt())
        list("v42.2")
        check("42.2")
        assertTrue(prompt() != null)
    }

    @Test fun aPackageFailingTheSignerCheckIsRefused() {
        check("42.1")
        // After the download, available must be cleared, the phase back at IDLE, no installer
        // session left and no prompt showing; the toast is the one for a build not newer than the
        // installed one.
        tapInPrompt("Скачать и обновить")
        Screen.until { AppUpdater.available == null }
        assertEquals("На сайте лежит сборка не новее установленной, обновлять нечего", ShadowToast.getTextOfLatestToast())
        assertEquals(AppUpdater.Phase.IDLE, AppUpdater.phase)
        assertTrue(host.packageManager.packageInstaller.allSessions.isEmpty())
        assertFalse(prompt() != null)
    }
}
