package org.dalratra.chrome

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatInputPanelTest {
    @Test
    fun composerSendsTextEditsAndHandsTheMicGestureToTheRecorder() {
        val panel = ChatInputPanel(ApplicationProvider.getApplicationContext())
        val sent = ArrayList<String>()
        val edits = ArrayList<Pair<Int, String>>()
        val mic = ArrayList<Int>()
        panel.onSend = { sent += it }
        panel.onEdit = { seed, text -> edits += seed.id to text }
        panel.onMicGesture = { mic += it.actionMasked; true }
        val field = find<EditText>(panel)

        // An empty field turns the send button into the microphone.
        layout(panel)
        tapSend(panel)
        assertEquals(MotionEvent.ACTION_DOWN, mic.first())

        field.setText("  Привет  ")
        layout(panel)
        tapSend(panel)
        assertEquals(listOf("Привет"), sent)
        assertEquals("", field.text.toString())

        val mine = ChatSeed(7, true, ChatItemKind.TEXT, "старый текст", "10:00", serverId = "s7")
        panel.beginEdit(mine)
        assertEquals("старый текст", field.text.toString())
        field.setText("новый текст")
        layout(panel)
        tapSend(panel)
        assertEquals(listOf(7 to "новый текст"), edits)
        assertEquals(listOf("Привет"), sent)
    }

    private fun layout(panel: ChatInputPanel) {
        val h = panel.contentHeight(1080)
        panel.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY),
        )
        panel.layout(0, 0, 1080, h)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun tapSend(panel: ChatInputPanel) {
        val r = panel.sendButtonBounds()
        assertTrue(r.width() > 0)
        val x = r.exactCenterX()
        val y = r.exactCenterY()
        val t = SystemClock.uptimeMillis()
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private inline fun <reified T : View> find(root: View): T = find(root, T::class.java)

    private fun <T : View> find(root: View, c: Class<T>): T = when {
        c.isInstance(root) -> c.cast(root)
        root is ViewGroup -> (0 until root.childCount).firstNotNullOf { runCatching { find(root.getChildAt(it), c) }.getOrNull() }
        else -> throw NoSuchElementException()
    }
}
