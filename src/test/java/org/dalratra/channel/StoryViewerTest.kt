/*
 * Exercises StoryViewerActivity from two sides. In one, ann's stories are opened by bob from the
 * ChannelFeedView strip; in the other, ann opens her own. Each test first uploads ann's stories
 * straight through ServerApi, then picks the account with AccountSession.apply and loads
 * StoryStore. The viewer's controls are reached by child position under the Bars view's parent: 4
 * for the tap area, 11 for the bell and 22 for delete. Any reordering of that layout therefore
 * breaks these tests. Results are checked on the server with StandIn.until polls, because the
 * viewer's actions complete asynchronously.
 */
package org.dalratra.channel

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.dalratra.inbox.InboxActivityItem
import org.dalratra.inbox.StoryNotifyPerson
import org.dalratra.net.AccountSession
import org.dalratra.model.HistoryStore
import org.dalratra.net.ReplyWire
import org.dalratra.net.ServerApi
import org.dalratra.net.StandIn
import org.dalratra.net.StandIn.call
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog

/** Another account's stories in the viewer, and the author's own: playback, like, reply, question, bell, stats, delete. */
@RunWith(RobolectricTestRunner::class)
class StoryViewerTest {
    /**
     * ann comes from signIn and bob from account. bob becomes the session only where a test
     * applies him, and the last test runs with no switch at all.
     */
    private val ann = StandIn.signIn("Анна")
    private val bob = StandIn.account("Борис")
    /**
     * A getter, so each use fetches the application context anew.
     */
    private val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * Clears the story store and the session so no test sees another's stories or login.
     */
    @After fun tearDown() {
        StoryStore.clear()
        AccountSession.logout()
    }

    /**
     * Solid-colour JPEG bytes; the tests upload red and blue so the two stories differ.
     */
    private fun jpeg(color: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /**
     * Depth-first collection of every view of the given type, hidden ones included, so callers
     * filter by isShown where it matters.
     */
    private fun <T : View> all(view: View, type: Class<T>): List<T> =
        (if (type.isInstance(view)) listOf(type.cast(view)) else emptyList()) +
            ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it), type) } } ?: emptyList())

    /**
     * first throws if no shown TextView has exactly this text, which fails the test at the missing
     * control.
     */
    private fun text(root: View, value: String): TextView = all(root, TextView::class.java).first { it.isShown && it.text == value }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Clicks a list entry the way a user would, passing the adapter's view for that position.
     */
    private fun pick(item: Int) = dialog().listView.let { it.performItemClick(it.adapter.getView(item, null, it), item, item.toLong()) }

    /**
     * With the default 0 this runs only tasks already due. A larger value also advances the clock,
     * so progress timers move.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Ann's two stories, the first with a question sticker; the viewer as it opens from the strip. */
    private fun annsStoriesOpenedByBob(): Pair<StoryViewerActivity, List<StoryItem>> {
        // The question sticker is encoded as a JSON array string, the form uploadStory takes for
        // overlays.
        val question = JSONArrayOf(StoryMark(text = "Что посмотреть?", kind = "question").overlay().toJson())
        call<Unit> { ServerApi.uploadStory(ann.user.id, jpeg(Color.RED), "", question, it) }
        call<Unit> { ServerApi.uploadStory(ann.user.id, jpeg(Color.BLUE), cb = it) }
        // Holds ann's stories as the server returns them. The assertions treat index 0 as the
        // story with the question sticker.
        val mine = call<List<StoryItem>> { ServerApi.myStories(ann.user.id, it) }

        AccountSession.apply(bob)
        StoryStore.refresh()
        // bob's store loads asynchronously, so the test waits until ann has a bubble in it.
        StandIn.until { StoryStore.bubbles().any { it.userId == ann.user.id } }
        val opened = ArrayList<String>()
        val host = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        // Records every id passed to onOpenStories, so the tap below can be checked.
        val feed = ChannelFeedView(host).apply { onOpenStories = { opened += it } }
        host.setContentView(feed)
        idle()
        // The strip holds one view per bubble, in the store's order.
        val strip = (text(feed, "Вы").parent as View).parent as ViewGroup
        // Child positions in the strip match bubbles() indexes, so this taps ann's bubble.
        strip.getChildAt(StoryStore.bubbles().indexOfFirst { it.userId == ann.user.id }).performClick()
        assertEquals(listOf(ann.user.id), opened)
        // The viewer intent carries only a context, so ann's bubble is focused in the store before
        // the viewer is built.
        assertTrue(StoryStore.focus(ann.user.id))
        val viewer = Robolectric.buildActivity(StoryViewerActivity::class.java, StoryViewerActivity.intent(context)).setup().get()
        return viewer to mine
    }

    private fun JSONArrayOf(vararg items: org.json.JSONObject) = org.json.JSONArray(items.toList()).toString()

    @Test fun viewerPlaysTapsHoldsLikesAnswersAndRepliesToAnotherAccountsStory() {
        val (viewer, stories) = annsStoriesOpenedByBob()
        val bars = all(viewer.window.decorView, Bars::class.java).single()
        // Two bars, one for each of ann's stories.
        assertEquals(2, bars.count)
        // Each poll advances the clock 200 ms, and the loop ends once the first story's progress
        // starts.
        StandIn.until { idle(200); bars.fraction > 0f }

        // Holding pauses the progress; a short tap on the right moves to the next story.
        val scrim = (bars.parent as ViewGroup).getChildAt(4)
        val t = SystemClock.uptimeMillis()
        // A down near the left edge, held without release, pauses playback.
        scrim.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 300f, 0))
        val held = bars.fraction
        idle(600)
        assertEquals(held, bars.fraction)
        // Released after more than 600 ms, this is a hold rather than a tap, so the story does not
        // change.
        scrim.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10f, 300f, 0))
        idle(200)
        // The fraction grows past the held value after 200 ms, so playback resumed on the same
        // story.
        assertTrue(bars.fraction > held)

        // The question sticker takes an answer that reaches the author.
        all(viewer.window.decorView, TextView::class.java).first { it.isShown && it.text == "Написать ответ…" }.performClick()
        // The answer prompt must hold exactly one text field.
        all(dialog().window!!.decorView, EditText::class.java).single().setText("Кино")
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()

        // Like, then a reply that travels as a DM quoting the story.
        all(viewer.window.decorView, HeartButton::class.java).single().performClick()
        text(viewer.window.decorView, "Ответить").performClick()
        // Among the viewer's text fields, the comment box is picked by its hint.
        all(viewer.window.decorView, EditText::class.java).single { it.hint == "Написать комментарий" }.setText("Красиво!")
        text(viewer.window.decorView, "Отправить").performClick()
        // The reply lands in the chat with Ann, quoting this story.
        val reply = HistoryStore.load(ann.user.id).seeds.single()
        assertEquals("Красиво!", reply.text)
        // ReplyWire decodes the reply's stable id back to the story it quotes, here the first
        // story.
        assertEquals(stories[0].id, ReplyWire.story(reply.replyStableId)?.storyId)

        // A point 10 px in from the right edge counts as a right-side tap.
        val right = scrim.width - 10f
        val t2 = SystemClock.uptimeMillis()
        scrim.dispatchTouchEvent(MotionEvent.obtain(t2, t2, MotionEvent.ACTION_DOWN, right, 300f, 0))
        scrim.dispatchTouchEvent(MotionEvent.obtain(t2, t2 + 50, MotionEvent.ACTION_UP, right, 300f, 0))
        idle()
        // Index 1 means the tap moved on to the second story.
        assertEquals(1, bars.index)

        AccountSession.apply(ann)
        StandIn.until {
            // Each activity item is reduced to a type and answer pair. A like carries an empty
            // answer, so both events must reach ann.
            call<List<InboxActivityItem>> { ServerApi.storyActivity(ann.user.id, it) }.map { it.type to it.answer }
                .containsAll(listOf("question" to "Кино", "like" to ""))
        }
        // After bob's view and like, the first story's counts read 1 and 1.
        assertEquals(1 to 1, call<Pair<Int, Int>> { ServerApi.storyCounts(stories[0].id, ann.user.id, it) })
    }

    @Test fun bellSetsTheAuthorsModeAndTheAuthorSeesStatsThenDeletes() {
        val (viewer, stories) = annsStoriesOpenedByBob()
        // The bell sits right after the title and time in the viewer's header.
        val header = all(viewer.window.decorView, Bars::class.java).single().parent as ViewGroup
        // Opens the bell's choices, and entry 2 is the one the poll below expects to set mode off.
        header.getChildAt(11).performClick()
        pick(2)
        StandIn.until {
            // The second list of the pair must show ann with mode off for bob.
            call<Pair<List<StoryNotifyPerson>, List<StoryNotifyPerson>>> { ServerApi.storyNotifyLists(bob.user.id, it) }
                .second.any { it.userId == ann.user.id && it.mode == "off" }
        }
        // Finishing bob's viewer before switching keeps it from acting under ann's session.
        viewer.finish()

        AccountSession.apply(ann)
        StoryStore.refresh()
        // The test waits until ann's own bubble is focused and holds both stories.
        StandIn.until { StoryStore.focus(ann.user.id) && StoryStore.focusBubble()?.stories?.size == 2 }
        val own = Robolectric.buildActivity(StoryViewerActivity::class.java, StoryViewerActivity.intent(context)).setup().get()
        text(own.window.decorView, "Статистика").performClick()
        StandIn.until { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        // bob only opened the viewer in this test and never liked, so the shown story has one view
        // and no likes.
        assertEquals("Просмотры: 1\nЛайки: 0", dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog().dismiss()

        // Adding another story from here is open to a free account: the camera starts.
        text(own.window.decorView, "+").performClick()
        // The camera start is polled for because the "+" tap may launch it asynchronously.
        StandIn.until { shadowOf(own).peekNextStartedActivity() != null }
        assertEquals(StoryCameraActivity::class.java.name, shadowOf(own).nextStartedActivity.component?.className)

        val header2 = all(own.window.decorView, Bars::class.java).single().parent as ViewGroup
        header2.getChildAt(22).performClick()
        // Deletion waits on a confirmation dialog, and the positive button confirms it.
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        StandIn.until { call<List<StoryItem>> { ServerApi.myStories(ann.user.id, it) }.size == 1 }
        // The remaining story is the second upload, so delete removed the story shown first.
        assertEquals(stories[1].id, call<List<StoryItem>> { ServerApi.myStories(ann.user.id, it) }.single().id)
    }

    @Test fun aShortTapShowsTheNextStoryAndItPlays() {
        val (viewer, _) = annsStoriesOpenedByBob()
        val bars = all(viewer.window.decorView, Bars::class.java).single()
        StandIn.until { idle(200); bars.fraction > 0f }
        val scrim = (bars.parent as ViewGroup).getChildAt(4)
        val t = SystemClock.uptimeMillis()
        scrim.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, scrim.width - 10f, 300f, 0))
        scrim.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, scrim.width - 10f, 300f, 0))
        idle()
        // A 50 ms press near the right edge is a short tap, so the viewer moves to the second
        // story.
        assertEquals(1, bars.index)
        // Progress must start again on the new story, not stay at zero.
        StandIn.until { idle(200); bars.fraction > 0f }
    }

    @Test fun afterTheAuthorDeletesOneStoryTheNextOnePlays() {
        // This test stays in ann's signed-in session throughout, so the viewer opened below is her
        // own.
        call<Unit> { ServerApi.uploadStory(ann.user.id, jpeg(Color.RED), cb = it) }
        call<Unit> { ServerApi.uploadStory(ann.user.id, jpeg(Color.BLUE), cb = it) }
        StoryStore.refresh()
        StandIn.until { StoryStore.focus(ann.user.id) && StoryStore.focusBubble()?.stories?.size == 2 }
        val own = Robolectric.buildActivity(StoryViewerActivity::class.java, StoryViewerActivity.intent(context)).setup().get()
        val bars = all(own.window.decorView, Bars::class.java).single()
        (bars.parent as ViewGroup).getChildAt(22).performClick()
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // After deletion the bars shrink to one, and the test then waits for the remaining story's
        // progress to start.
        StandIn.until { bars.count == 1 }
        StandIn.until { idle(200); bars.fraction > 0f }
    }
}
