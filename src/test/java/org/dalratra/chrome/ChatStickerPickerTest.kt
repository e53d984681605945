/*
 * Tests the two ways the sticker picker closes. Picking a cell hands the selection to the show
 * callback and puts the same sticker first in ChatRecentStickers. A downward pull on the list
 * dismisses the picker. Each test shows the picker, lays it out, and advances the main looper
 * before touching it. Both dismiss() and the pull fire the setOnDismiss listener exactly once.
 */
package org.dalratra.chrome

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import org.dalratra.media.ChatRecentStickers
import org.dalratra.media.ChatStickerSelection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatStickerPickerTest {
    @Test
    fun pickedStickerGoesToTheCallerAndToRecents() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val picker = ChatStickerPicker(context)
        var dismissed = 0
        picker.setOnDismiss { dismissed++ }
        val picked = ArrayList<ChatStickerSelection>()
        picker.show { picked += it }
        picker.applyLayout(1080, 1800, 600)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(picker.isPresented)

        val cells = stickerCells(picker)
        assertTrue(cells.isNotEmpty())
        cells.first().performClick()
        assertEquals(1, picked.size)
        // The recents are read back from the context, and their first entry must be the sticker
        // just picked.
        assertEquals(picked.first().sticker, ChatRecentStickers.selections(context).first().sticker)

        picker.dismiss()
        assertFalse(picker.isPresented)
        assertEquals(1, dismissed)
    }

    @Test
    fun pullingTheListDownAtItsTopClosesThePicker() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val picker = ChatStickerPicker(context)
        var dismissed = 0
        picker.setOnDismiss { dismissed++ }
        picker.show { }
        picker.applyLayout(1080, 1800, 600)
        shadowOf(Looper.getMainLooper()).idle()

        // A finger on the list drags 360 px down, more than a third of the panel.
        val t = SystemClock.uptimeMillis()
        // Moves are sent 16 ms apart, so the twelve steps take 192 ms and the finger ends at y =
        // 1660 before the UP at 220 ms.
        var y = 1300f
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 540f, y, 0))
        for (step in 1..12) {
            y += 30f
            picker.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 16L, MotionEvent.ACTION_MOVE, 540f, y, 0))
        }
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 220L, MotionEvent.ACTION_UP, 540f, y, 0))
        // The picker closes on the UP without any call to dismiss(), and the dismiss listener
        // still fires once.
        assertFalse(picker.isPresented)
        assertEquals(1, dismissed)
    }

    /**
     * Walks the view tree depth first and collects every StickerCellView in child order, so
     * first() is the earliest cell added.
     */
    private fun stickerCells(root: View): List<View> = when {
        root is StickerCellView -> listOf(root)
        root is ViewGroup -> (0 until root.childCount).flatMap { stickerCells(root.getChildAt(it)) }
        else -> emptyList()
    }
}
