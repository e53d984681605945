/*
 * Tests the pending-media flow between ChatInputPanel and the two overlays that open from its
 * pending strip. One is ChatMediaEditorOverlay, whose result replaces the pending item; the other
 * is ChatDraftMediaPreviewOverlay, whose delete action removes the item. Each test wires
 * onPreviewMedia to its overlay and stores a bitmap in ChatPhotoStore under the pick key before
 * attaching the media. Composer and overlay are laid out again after each step so the strip's
 * tiles and the overlay's controls exist. The overlays' hide callbacks are logged to check that
 * the tapped tile is hidden while the overlay shows it.
 */
package org.dalratra.chrome

import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.ComponentActivity
import java.time.Duration
import org.dalratra.media.ChatPhotoStore
import org.dalratra.model.ChatPickedMedia
import org.dalratra.net.StandIn
import org.dalratra.util.AndroidUtilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatMediaEditorTest {
    private lateinit var activity: ComponentActivity
    private lateinit var panel: ChatInputPanel

    @Before fun setUp() {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        AndroidUtilities.init(activity)
        ChatPhotoStore.init(activity)
        // Each test gets a fresh panel, and show adds it to a new root.
        panel = ChatInputPanel(activity)
    }

    @Test
    fun aPendingPhotoIsRotatedInTheEditorThenSent() {
        val editor = ChatMediaEditorOverlay(activity)
        val hidden = ArrayList<Pair<String, Boolean>>()
        val sent = ArrayList<List<ChatPickedMedia>>()
        // Wired as ChatActivity wires them.
        editor.onTileHidden = { key, hide -> hidden += key to hide }
        panel.onSendMedia = { media, _ -> sent += media }
        // The editor starts from the panel's current pending list, the tapped key and the existing
        // edit records; its result goes back to the panel through applyEditorResult.
        panel.onPreviewMedia = { item, _ ->
            editor.show(panel.pendingSnapshot(), item.imageKey, panel.mediaEditRecords()) { edited, records ->
                panel.applyEditorResult(edited, records)
            }
        }
        show(editor)
        // A 40×20 bitmap gives aspect 2, matching the 2f passed to ChatPickedMedia.
        ChatPhotoStore.remember(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), "pick-1")
        panel.attachMedia(listOf(ChatPickedMedia("pick-1", 2f, false, 0)))
        layout(editor)

        val strip = all(panel).filterIsInstance<ChatPendingMediaStrip>().single()
        ((strip.getChildAt(0) as ViewGroup).getChildAt(0)).performClick()
        layout(editor)
        assertTrue(editor.isShowing())
        assertEquals(listOf("pick-1" to true), hidden)

        // Tools are the editor's direct ImageView children that have click listeners; the second
        // one turns aspect 2 into the 0.5 asserted below.
        val tools = (0 until editor.childCount).map { editor.getChildAt(it) }.filter { it is ImageView && it.hasOnClickListeners() }
        tools[1].performClick()
        ArrayList<View>().also { editor.findViewsWithText(it, "Готово", View.FIND_VIEWS_WITH_TEXT) }.single().performClick()
        // The edited image gets a new key, so the wait ends once the pending item's key is no
        // longer "pick-1".
        StandIn.until { panel.pendingSnapshot().single().imageKey != "pick-1" }
        layout(editor)

        val edited = panel.pendingSnapshot().single()
        assertEquals(0.5f, edited.aspect)
        // The edit record stored under the new key points back to the original "pick-1" item.
        assertEquals("pick-1", panel.mediaEditRecords()[edited.imageKey]?.original?.imageKey)
        assertEquals(listOf("pick-1" to true, "pick-1" to false), hidden)
        assertTrue(!editor.isShowing())

        val r = panel.sendButtonBounds()
        val t = SystemClock.uptimeMillis()
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0))
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0))
        shadowOf(Looper.getMainLooper()).idle()
        // The send delivers exactly one batch, holding only the edited item.
        assertEquals(listOf(listOf(edited)), sent)
    }

    @Test
    fun theDraftPreviewExpandsAPendingTileAndDeletesIt() {
        val preview = ChatDraftMediaPreviewOverlay(activity)
        val hidden = ArrayList<Pair<String, Boolean>>()
        preview.onHostHidden = { key, hide -> hidden += key to hide }
        // Deleting from the preview removes the item from the panel by its key.
        panel.onPreviewMedia = { item, tile -> preview.show(item, tile) { panel.removePendingMedia(item.imageKey) } }
        show(preview)
        listOf("pick-1", "pick-2").forEach { ChatPhotoStore.remember(Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888), it) }
        panel.attachMedia(listOf(ChatPickedMedia("pick-1", 1f, false, 0), ChatPickedMedia("pick-2", 1f, false, 0)))
        layout(preview)

        val strip = all(panel).filterIsInstance<ChatPendingMediaStrip>().single()
        ((strip.getChildAt(0) as ViewGroup).getChildAt(0)).performClick()
        layout(preview)
        assertTrue(preview.isShowing())
        assertEquals("pick-1" to true, hidden.first())

        // Both titles are searched so the test holds in either locale, and the parent of the
        // matching text is the clickable row.
        val delete = ArrayList<View>().also {
            preview.findViewsWithText(it, "Удалить", View.FIND_VIEWS_WITH_TEXT)
            preview.findViewsWithText(it, "Delete", View.FIND_VIEWS_WITH_TEXT)
        }.first()
        (delete.parent as View).performClick()
        StandIn.until { !preview.isShowing() }
        assertEquals(listOf("pick-2"), panel.pendingSnapshot().map { it.imageKey })
        // Only hide events were reported, so the deleted tile was never shown again.
        assertTrue(hidden.none { !it.second })
    }

    /** The composer and [overlay] in a root that, like ChatActivity's, places its children itself. */
    private fun show(overlay: View) {
        val root = object : FrameLayout(activity) {
            override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) = Unit
        }
        // The height is WRAP_CONTENT here; layout sets the panel's real height from contentHeight.
        root.addView(panel, FrameLayout.LayoutParams(-1, -2))
        root.addView(overlay, FrameLayout.LayoutParams(-1, -1))
        activity.setContentView(root)
    }

    /** As ChatActivity's root layout: the composer at the bottom at its content height, the overlay over all. */
    private fun layout(overlay: View) {
        val decor = activity.window.decorView
        decor.measure(exactly(1080), exactly(2400))
        decor.layout(0, 0, 1080, 2400)
        overlay.measure(exactly(1080), exactly(2400))
        overlay.layout(0, 0, 1080, 2400)
        val h = panel.contentHeight(1080)
        panel.measure(exactly(1080), exactly(h))
        // The panel fills the bottom h pixels, from 2400 - h down to 2400.
        panel.layout(0, 2400 - h, 1080, 2400)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    private fun all(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { all(root.getChildAt(it)) } else listOf(root)

    private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
}
