/*
 * Builds a PhotoViewerOverlay at 1080×1920 with two in-memory 200×100 bitmaps and opens a
 * two-photo album on its second item. It then drives drawing mode with synthetic touches and the
 * labelled buttons. The helpers walk the view tree to find visible TextViews by label, measure and
 * lay out the overlay at an exact size, and dispatch single-pointer motion events. The main looper
 * is idled after show and after sending, so queued work has run before the asserts.
 */
package org.dalratra.media

import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.dalratra.media.viewer.PhotoViewerOverlay
import org.dalratra.media.viewer.viewerMediaItems
import org.dalratra.model.ChatAlbumItem
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.util.AndroidUtilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoViewerTest {
    /**
     * Returns root followed by all its descendants, depth first in child order.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /**
     * Finds the first TextView with this label that is visible and whose direct parent is visible.
     * It throws NoSuchElementException if there is none.
     */
    private fun button(viewer: View, label: String) =
        views(viewer).filterIsInstance<TextView>().first { it.text == label && it.visibility == View.VISIBLE && (it.parent as View).visibility == View.VISIBLE }

    private fun layout(viewer: View) {
        viewer.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        viewer.layout(0, 0, 1080, 1920)
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Down and event time are both now, and metaState is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    /** An album opens on its item; a drawing on the photo is handed on as the photo with the drawing, and the viewer closes. */
    @Test
    fun showsAnAlbumAndSendsADrawing() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        AndroidUtilities.init(context)
        ChatPhotoStore.init(context)
        for (key in listOf("p1", "p2")) ChatPhotoStore.remember(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), key)
        val album = ChatSeed(id = 3, outgoing = false, kind = ChatItemKind.ALBUM, text = "", time = "09:30",
            albumItems = listOf(ChatAlbumItem("p1", 2f), ChatAlbumItem("p2", 2f)))
        val viewer = PhotoViewerOverlay(context)
        layout(viewer)
        var closed = false
        var sent: Bitmap? = null
        viewer.setOnSendDrawing { sent = it }
        // Index 1 is the second item, which is why the counter reads "2 из 2".
        viewer.show(album.viewerMediaItems(), 1) { closed = true }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(viewer.isReallyOpen)
        assertTrue(views(viewer).filterIsInstance<TextView>().any { it.text == "2 из 2" })

        button(viewer, "Рисовать").performClick()
        // The overlay is laid out again after entering drawing mode, so the drawing surface has
        // its size before the touches arrive.
        layout(viewer)
        touch(viewer, MotionEvent.ACTION_DOWN, 300f, 900f)
        touch(viewer, MotionEvent.ACTION_MOVE, 600f, 1000f)
        touch(viewer, MotionEvent.ACTION_UP, 800f, 1000f)
        button(viewer, "Отправить").performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val drawing = sent
        assertNotNull(drawing)
        // The sent bitmap keeps the photo's 200×100 size, not the 1080-pixel screen width.
        assertEquals(200, drawing!!.width)
        assertEquals(100, drawing.height)
        assertTrue(closed)
        assertFalse(viewer.isShowing)
    }
}
