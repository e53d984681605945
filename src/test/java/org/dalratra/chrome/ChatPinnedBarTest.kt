/*
 * Checks the pinned-message bar. Binding two pins shows the bar and fires the visibility listener
 * once. Each tap opens a pin, walking from the last item back to the first and then around again.
 * The clickable icon reports the pin now in focus for unpinning. Binding an empty list hides the
 * bar again.
 */
package org.dalratra.chrome

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.test.core.app.ApplicationProvider
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatPinnedBarTest {
    @Test
    fun pinnedBarOpensPinsNewestFirstAndUnpinsFromItsIcon() {
        val bar = ChatPinnedBar(ApplicationProvider.getApplicationContext())
        val opened = ArrayList<String>()
        val unpinned = ArrayList<String>()
        var changes = 0
        bar.setOnOpen { opened += it.messageId }
        bar.setOnIcon { unpinned += it.messageId }
        bar.setOnVisibilityChanged { changes++ }

        val older = ChatSeed(1, true, ChatItemKind.TEXT, "Встреча в 10", "09:00")
        // Item b has no seed, yet the bar still lists it; as the last item, it is the first one
        // opened.
        bar.bind(listOf(ChatPinnedBar.Item("a", older), ChatPinnedBar.Item("b", null)), focus = null)
        bar.applyLayout(1080, 200, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(1, changes)
        assertEquals(ChatPinnedMetrics.blockHeight, bar.extraHeight())

        // The first tap opens b and the second opens a; focus then wraps back to b, which is why
        // the icon unpins b.
        bar.performClick()
        bar.performClick()
        assertEquals(listOf("b", "a"), opened)
        icon(bar).performClick()
        assertEquals(listOf("b"), unpinned)

        bar.bind(emptyList(), focus = null)
        // An empty list brings the extra height down to 0 and fires the visibility listener a
        // second time.
        assertEquals(0, bar.extraHeight())
        assertEquals(2, changes)
    }

    /**
     * The unpin icon is taken to be the first ImageView child that has a click listener.
     */
    private fun icon(group: ViewGroup): View =
        (0 until group.childCount).map { group.getChildAt(it) }.first { it is ImageView && it.hasOnClickListeners() }
}
