/*
 * Tests the per-user activity state in PeerActivity: a frame is parsed into a Kind, or a Kind is
 * given directly, and applied under a user id. A registered Runnable counts every change of state.
 * Time-based lapses are driven by advancing the Robolectric main looper. Each test registers its
 * listener first and unregisters it last, so its counter sees only its own calls, and each test
 * uses its own user ids.
 */
package org.dalratra.inbox

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PeerActivityTest {
    @Test
    fun typingFrameShowsUntilNoneOrItLapses() {
        var changes = 0
        val listener = Runnable { changes++ }
        PeerActivity.listen(listener)
        PeerActivity.apply("u2", PeerActivity.parse("typing"))
        assertEquals("печатает…", PeerActivity.label(PeerActivity.kind("u2")))
        // Exactly one change so far, u2 going from no activity to typing.
        assertEquals(1, changes)
        // A repeat of the same state is no change; "none" ends it at once.
        PeerActivity.apply("u2", PeerActivity.parse("typing"))
        PeerActivity.apply("u2", PeerActivity.parse("none"))
        assertEquals(PeerActivity.Kind.NONE, PeerActivity.kind("u2"))
        // Two changes in all: the repeated typing frame added none, and "none" added one.
        assertEquals(2, changes)
        // Recording lapses by itself when the sender stops repeating it.
        PeerActivity.apply("u3", PeerActivity.parse("recording_voice"))
        assertEquals(PeerActivity.Kind.VOICE, PeerActivity.kind("u3"))
        // Advancing the main looper 7 seconds runs the pending lapse for u3 without any further
        // frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertEquals(PeerActivity.Kind.NONE, PeerActivity.kind("u3"))
        assertNull(PeerActivity.label(PeerActivity.kind("u3")))
        // Four changes: u2 started, u2 ended, u3 started and u3 lapsed.
        assertEquals(4, changes)
        PeerActivity.unlisten(listener)
    }

    @Test
    fun aPeerThatStopsTypingLapsesWhileAnotherKeepsTyping() {
        var changes = 0
        val listener = Runnable { changes++ }
        PeerActivity.listen(listener)
        PeerActivity.apply("u4", PeerActivity.Kind.TYPING)
        // u5 repeats its frame every 2.5 s for 10 s in all, while u4 never repeats. The assertion
        // holds only while 2.5 s stays under the typing lapse; otherwise u5 would lapse too and
        // the count would be 4.
        repeat(4) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
            PeerActivity.apply("u5", PeerActivity.Kind.TYPING)
        }
        // u4 started, u5 started, u4 lapsed while u5 still repeats its frame.
        assertEquals(3, changes)
        // Clears u5, which would otherwise still be typing when the test ends.
        PeerActivity.apply("u5", PeerActivity.Kind.NONE)
        PeerActivity.unlisten(listener)
    }
}
