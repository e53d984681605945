/*
 * Checks the forward sheet against an InboxStore holding two dialogs. The sheet shows one
 * DialogCell per stored dialog. A tap on a cell selects that chat and updates the count on the
 * confirm button. Confirming passes the chosen ids to setOnSend, fires setOnHide once, and leaves
 * the sheet GONE.
 */
package org.dalratra.chrome

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.dalratra.inbox.Dialog
import org.dalratra.inbox.DialogCell
import org.dalratra.inbox.InboxStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ForwardSheetTest {
    @Test
    fun forwardSheetSendsThePickedChats() {
        // Clearing first keeps dialogs from other tests out, so the count of two holds.
        InboxStore.clear()
        InboxStore.ensure(Dialog("u1", "Алиса", "А", "", "привет", "10:00", 1L, false, 0))
        InboxStore.ensure(Dialog("u2", "Борис", "Б", "", "пока", "11:00", 2L, false, 0))
        val sheet = ForwardSheet(ApplicationProvider.getApplicationContext())
        var sent: List<String>? = null
        var hidden = 0
        sheet.setOnSend { sent = it }
        sheet.setOnHide { hidden++ }
        sheet.show()
        shadowOf(Looper.getMainLooper()).idle()

        val cells = all<DialogCell>(sheet)
        assertEquals(2, cells.size)
        // Cells carry their dialog id as their tag, which is how the u2 row is picked.
        cells.first { it.tag == "u2" }.performClick()
        val confirm = all<TextView>(sheet).first { it.text.startsWith("Переслать ·") }
        // With one chat selected, the confirm label ends in 1.
        assertEquals("Переслать · 1", confirm.text.toString())
        confirm.performClick()
        assertEquals(listOf("u2"), sent)
        assertEquals(1, hidden)
        assertEquals(View.GONE, sheet.visibility)
    }

    /**
     * Reified wrapper, so callers write all<DialogCell>(sheet) instead of passing a Class.
     */
    private inline fun <reified T : View> all(root: View): List<T> = all(root, T::class.java)

    /**
     * Collects the root and then every descendant of type c, each parent before its children.
     */
    private fun <T : View> all(root: View, c: Class<T>): List<T> =
        (if (c.isInstance(root)) listOf(c.cast(root)) else emptyList()) +
            ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it), c) } } ?: emptyList())
}
