package org.dalratra.inbox

import android.app.Activity
import android.media.SoundPool
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import org.dalratra.R
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.net.StandIn
import org.dalratra.settings.Screen
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The banner sound chosen on the sounds page, heard when a message's banner drops over another screen. */
@RunWith(RobolectricTestRunner::class)
class BannerSoundTest {
    private val ann = StandIn.online("Анна")
    private val bob = StandIn.account("Борис")

    /** The shadow of the pool MessageSounds plays its cues through. */
    private val pool get() = shadowOf(ReflectionHelpers.getStaticField<SoundPool>(MessageSounds::class.java, "pool"))

    @After fun tearDown() = AccountSession.logout()

    /** Bob writes [text] to Ann, whose [screen] stays resumed; waits for its banner there. */
    private fun message(screen: Activity, text: String) {
        pool.clearPlayed()
        StandIn.asUser(bob) {
            StandIn.call { ServerApi.sendMessage(bob.user.id, ann.user.id, text, "text", text, UUID.randomUUID().toString(), null, it) }
        }
        Screen.until { Screen.hasText(screen, text) }
    }

    @Test fun theBannerRingsTheBellOnlyWhenItIsChosen() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val sounds = Robolectric.buildActivity(SettingsPageActivity::class.java, SettingsPage.intent(app, "sounds", ""))
            .setup().get()
        Screen.tap(sounds, "Колокольчик")
        // The preview starts the bell's load; the pool reports it loaded, as a device would.
        pool.notifyResourceLoaded(R.raw.bell_notification, true)
        message(sounds, "Привет")
        assertTrue(pool.wasResourcePlayed(R.raw.bell_notification))
        Screen.tap(sounds, "Без звука")
        message(sounds, "Ты тут?")
        assertFalse(pool.wasResourcePlayed(R.raw.bell_notification))
    }
}
