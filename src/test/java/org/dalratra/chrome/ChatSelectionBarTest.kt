/*
 * Checks that the selection bar's delete and forward buttons stay disabled until setCount reports
 * selected items, and that each of its three buttons calls its own callback once.
 */
package org.dalratra.chrome

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatSelectionBarTest {
    @Test
    fun selectionBarEnablesActionsOnlyWithASelection() {
        val bar = ChatSelectionBar(ApplicationProvider.getApplicationContext())
        val calls = ArrayList<String>()
        bar.onCancel = { calls += "cancel" }
        bar.onDelete = { calls += "delete" }
        bar.onForward = { calls += "forward" }
        // Runs any work the bar posted while being built, so the buttons are read in their settled
        // state.
        shadowOf(Looper.getMainLooper()).idle()
        val (cancel, delete, forward) = buttons(bar)
        assertFalse(delete.isEnabled)
        assertFalse(forward.isEnabled)

        // A count of 2 enables both actions; a count of 1, or a return to 0, is not probed here.
        bar.setCount(2)
        assertTrue(delete.isEnabled && forward.isEnabled)
        cancel.performClick(); delete.performClick(); forward.performClick()
        assertEquals(listOf("cancel", "delete", "forward"), calls)
    }

    /** The cancel, delete and forward buttons, in the order the bar adds them. */
    private fun buttons(bar: ViewGroup): List<View> =
        (0 until bar.childCount).map { bar.getChildAt(it) }.filter { it is ImageView }
}
