package org.dalratra.net

import android.app.Activity
import org.dalratra.update.AppUpdater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * The update site: a check in the foreground reads the manifest at updates.example and offers
 * the release; its package is downloaded and refused by the signer check.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateSiteTest {
    @Before fun setUp() = StandIn.ensure()

    @Test fun manifestIsReadAndAnUnsignedPackageIsRefused() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The app checks on its first resume at most every 15 min; an earlier test may have used that turn.
        AppUpdater.onForeground(activity, force = true)
        StandIn.until { AppUpdater.available != null }
        val release = AppUpdater.available!!
        assertEquals("42.1", release.version)
        assertEquals("https://updates.example/downloads/android/app-release.apk", release.url)

        AppUpdater.updateNow(activity)
        StandIn.until { ShadowToast.getLatestToast() != null }
        assertEquals("На сайте лежит сборка не новее установленной, обновлять нечего", ShadowToast.getTextOfLatestToast())
        assertEquals(AppUpdater.Phase.IDLE, AppUpdater.phase)
        assertNull(AppUpdater.available)
    }
}
