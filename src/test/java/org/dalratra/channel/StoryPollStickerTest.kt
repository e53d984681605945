/*
 * Checks poll stickers on two paths. The first test sends a StoryMark through the same JSON form
 * the editor uploads and parses it back as a server story, checking that id, options, position and
 * style survive. It then shows that story in a StoryOverlayHost, casts one vote, and applies a
 * tally that locks the rows. The second test places a poll low on a StoryEditorCanvas and taps it
 * to change its style. Both views are measured and laid out at 1080 by 1920 by hand, so their
 * children have real bounds before any touch.
 */
package org.dalratra.channel

import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoryPollStickerTest {
    /**
     * Collects OptionRow views depth-first, without looking inside an OptionRow itself.
     */
    private fun optionRows(view: View): List<OptionRow> =
        if (view is OptionRow) listOf(view)
        else (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { optionRows(g.getChildAt(it)) } } ?: emptyList()

    @Test
    fun pollMadeInTheEditorIsVotedOnInTheViewerOnce() {
        // The editor uploads its marks as a JSON array string; the server hands it back as textOverlays.
        val mark = StoryMark(text = "Куда едем?", kind = "poll", pollOptions = listOf("Море", "Горы"), x = 0.4f, stickerStyle = 2)
        // A single mark becomes a JSON array string, the shape the editor uploads.
        val uploaded = JSONArray().put(mark.overlay().toJson()).toString()
        // textOverlays is set to the array's string form, not a nested array, matching what the
        // server hands back.
        val served = JSONObject().put("id", "s1").put("user_id", "u2").put("media_url", "/m/1.jpg").put("textOverlays", uploaded)
        // parseMine expects an object whose stories array holds the story objects.
        val story = StoryItem.parseMine(JSONObject().put("stories", JSONArray().put(served)).toString()).single()
        val overlay = story.overlays.single()
        // The parsed overlay keeps the mark's own id, which votes are keyed by below.
        assertEquals(mark.id, overlay.id)
        assertEquals(listOf("Море", "Горы"), overlay.pollOptions)
        assertEquals(0.4f, overlay.x, 0.0001f)
        assertEquals(2, overlay.stickerStyle)

        val host = StoryOverlayHost(ApplicationProvider.getApplicationContext())
        val votes = ArrayList<Pair<String, Int>>()
        // Records every vote as a pair of overlay id and option index.
        host.onVote = { id, index -> votes += id to index }
        host.show(story)
        host.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        host.layout(0, 0, 1080, 1920)
        // Runs work that show or layout posted, so the option rows exist before they are searched.
        shadowOf(Looper.getMainLooper()).idle()
        val rows = optionRows(host)
        assertEquals(2, rows.size)
        // Clicking the second row must report index 1 for this mark.
        assertTrue(rows[1].performClick())
        assertEquals(listOf(mark.id to 1), votes)

        // Once the tally says this viewer voted, the rows show results and take no second vote.
        host.applyPoll(mark.id, StoryPollTally.parse("""{"counts":{"0":1,"1":3},"my_vote":1}"""))
        optionRows(host)[0].performClick()
        assertEquals(1, votes.size)
        // The row loses its click listener once the tally marks this viewer as having voted, which
        // is why the earlier click added nothing.
        assertFalse(optionRows(host)[0].hasOnClickListeners())
    }

    @Test
    fun aTapOnAPollLowOnTheEditorCanvasChangesItsStyleAndKeepsIt() {
        val canvas = StoryEditorCanvas(ApplicationProvider.getApplicationContext())
        canvas.show(StoryPage(Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888)))
        // A y of 0.9 places the poll near the bottom of the canvas.
        val mark = StoryMark(text = "Куда едем?", kind = "poll", pollOptions = listOf("Море", "Горы"), y = 0.9f)
        canvas.addMark(mark)
        canvas.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        canvas.layout(0, 0, 1080, 1920)
        // Exactly one MarkView is expected among the canvas's direct children.
        val view = (0 until canvas.childCount).map { canvas.getChildAt(it) }.filterIsInstance<MarkView>().single()
        val t = SystemClock.uptimeMillis()
        // Down and up at the same point 50 ms apart make a tap with no drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20f, 20f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        // The tap must not add, remove or replace marks on the page.
        assertEquals(listOf(mark), canvas.page!!.marks)
        // After one tap the mark's own stickerStyle reads 1, so the change is written to the mark
        // itself.
        assertEquals(1, mark.stickerStyle)
    }
}
