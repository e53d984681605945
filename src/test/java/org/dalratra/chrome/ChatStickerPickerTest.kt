package org.dalratra.chrome

import android.os.Looper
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
        assertEquals(picked.first().sticker, ChatRecentStickers.selections(context).first().sticker)

        picker.dismiss()
        assertFalse(picker.isPresented)
        assertEquals(1, dismissed)
    }

    private fun stickerCells(root: View): List<View> = when {
        root is StickerCellView -> listOf(root)
        root is ViewGroup -> (0 until root.childCount).flatMap { stickerCells(root.getChildAt(it)) }
        else -> emptyList()
    }
}
