/*
 * Builds a 30-row RecyclerView under Robolectric and gives each row setTapIfListIdle with a
 * counting callback. It then taps the first row while the list is at rest and expects exactly one
 * callback, and finally starts and stops a scroll, checking ChatListGestures.isListScrolling for
 * that row in both states.
 */
package org.dalratra.util

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatListGesturesTest {
    @Test
    fun rowTapsGoThroughOnlyWhileTheListIsIdle() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var taps = 0
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount() = 30
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
                // Each row is 100 px tall in a 600 px list, so a touch at (50, 50) lands in the
                // row at position 0.
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                    View(activity).apply { layoutParams = ViewGroup.LayoutParams(-1, 100); setTapIfListIdle { taps++ } },
                ) {}
            }
        }
        activity.setContentView(list, ViewGroup.LayoutParams(400, 600))
        // Running the main looper lets the list measure and lay out its rows; until it does,
        // getChildAt(0) returns null.
        shadowOf(Looper.getMainLooper()).idle()
        val row = list.getChildAt(0)
        val now = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50f, 50f, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50f, 50f, 0))
        // Idling for a second lets any posted or delayed click handling run before taps is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1, taps)

        // smoothScrollBy puts the list into its settling state at once; the looper is not idled
        // here, so the list is still scrolling when checked, and stopScroll sets it back to idle.
        list.smoothScrollBy(0, 300)
        assertTrue(ChatListGestures.isListScrolling(row))
        list.stopScroll()
        assertFalse(ChatListGestures.isListScrolling(row))
    }
}
