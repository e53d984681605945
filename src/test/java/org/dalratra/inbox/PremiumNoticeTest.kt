/*
 * Tests that a free account refused the "storyHd" feature sees a notice added over the activity's
 * content view. The notice shows the premium title and the refusal's own message, then removes
 * itself and calls the dismiss callback. Time is driven only through the main looper.
 */
package org.dalratra.inbox

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import java.time.Duration
import org.dalratra.net.PremiumStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PremiumNoticeTest {
    @Test
    fun aFreeAccountDeniedHdStoriesSeesThePillUntilItHides() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // The child count before showing, so the final check can prove the notice removed its own
        // view.
        val base = content.childCount
        // Fails at once if PremiumStore gives no refusal for "storyHd".
        val limit = PremiumStore.denial("storyHd")!!
        var dismissed = false
        PremiumNotice.show(activity, limit) { dismissed = true }
        // Lets posted work run, so the notice is attached and visible before it is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

        val shown = ArrayList<View>()
        content.findViewsWithText(shown, "Доступно с Premium", View.FIND_VIEWS_WITH_TEXT)
        content.findViewsWithText(shown, limit.message, View.FIND_VIEWS_WITH_TEXT)
        // One view for the title and one for the message; findViewsWithText appends both searches
        // into the same list.
        assertEquals(2, shown.size)
        assertTrue(shown.all { it.isShown } && !dismissed)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(dismissed)
        // After 5.5 seconds in all, the notice has hidden itself and its view is gone from the
        // content.
        assertEquals(base, content.childCount)
    }
}
