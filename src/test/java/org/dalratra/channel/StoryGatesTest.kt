/*
 * Drives StoryIntake for a freshly signed-up account, once as free and once as premium. It checks
 * which activity each source leads to and which premium notice appears. The notice texts come from
 * PremiumStore.denial, so the assertions follow whatever message the gate holds. Premium is
 * switched on through StandIn.setPremium, and PremiumStore.refresh must complete before the caps
 * change. The second test carries a clip through StoryEditorActivity and reads the result back
 * from the server.
 */
package org.dalratra.channel

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.shadows.ShadowDialog
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File
import java.time.Duration
import org.dalratra.net.AccountSession
import org.dalratra.net.PremiumStore
import org.dalratra.net.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Story sources under the premium gates: HD and clips over 30 s are refused to a free account, allowed once premium. */
@RunWith(RobolectricTestRunner::class)
class StoryGatesTest {
    /**
     * Logging out keeps one test's account from being the session of the next.
     */
    @After fun tearDown() = AccountSession.logout()

    /**
     * With FIND_VIEWS_WITH_TEXT, matching is case-insensitive containment, so a notice counts as
     * long as any visible view contains the message.
     */
    private fun shown(activity: android.app.Activity, text: String) =
        ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.any { it.isShown }

    @Test fun hdAndLongClipsAreRefusedToAFreeAccountAndTheClipIsTrimmedTo30Seconds() {
        StandIn.ensure()
        val ann = StandIn.signUp("Анна")
        AccountSession.apply(ann)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Registering by key needs no lifecycle owner. The callback is empty because the test
        // reads the started intent instead of a result.
        val trim = activity.activityResultRegistry.register("trim", ActivityResultContracts.StartActivityForResult()) {}
        // Counts calls of the first callback given to ask, which a refused choice must never
        // reach.
        var gallery = 0
        StoryIntake.ask(activity, { gallery++ }, {}, {})
        // The chooser opens asynchronously, so the test polls the latest dialog before clicking
        // its item at position 3.
        StandIn.until { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it.adapter.getView(3, null, it), 3, 3L) }
        // Advances the main looper clock 300 ms so posted and delayed UI work runs before the
        // notice is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(shown(activity, PremiumStore.denial("storyHd")!!.message))
        // Zero confirms the refused choice stopped at the notice.
        assertEquals(0, gallery)

        // A 45 s clip: the notice first, then the trimmer with a 30 s window.
        val clip = File(activity.cacheDir, "long.mp4").apply { writeBytes(ByteArray(16)) }
        // A free account's clip cap is 30 s, so the 45 s pick below exceeds it.
        assertEquals(30.0, StoryClip.maxSeconds(), 0.0)
        StoryIntake.present(activity, StoryPick(clip, true, 45.0), trim)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(shown(activity, PremiumStore.denial("longStories")!!.message))
        // The trimmer is only expected after 5 more seconds of looper time, so the notice comes
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // The start is read from the for-result queue because present launches the trimmer through
        // the registered launcher.
        val next: Intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(StoryVideoTrimActivity::class.java.name, next.component?.className)

        // Premium lifts both: the same clip goes straight to the editor.
        StandIn.setPremium(ann.user.id, true)
        // await blocks until the refresh callback fires, so the new cap is in place before it is
        // read.
        StandIn.await<Unit> { done -> PremiumStore.refresh { done(Unit) } }
        // At 120 s the same 45 s clip fits, so no trimming is needed.
        assertEquals(120.0, StoryClip.maxSeconds(), 0.0)
        StoryIntake.present(activity, StoryPick(clip, true, 45.0), trim)
        assertEquals(StoryEditorActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The HD gate reads null once premium, as does the long-clip gate implied by the editor
        // start above.
        assertFalse(PremiumStore.denial("storyHd") != null)
    }

    /**
     * A 20 s clip is under the free 30 s cap, so present goes straight to the editor with no
     * notice.
     */
    @Test fun aClipWithinTheCapGoesThroughTheEditorWithAFilterAndAPoll() {
        StandIn.ensure()
        val ann = StandIn.signUp("Анна")
        AccountSession.apply(ann)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val trim = activity.activityResultRegistry.register("trim", ActivityResultContracts.StartActivityForResult()) {}
        val clip = File(activity.cacheDir, "short.mp4").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        StoryIntake.present(activity, StoryPick(clip, true, 20.0), trim)
        val editorIntent = shadowOf(activity).nextStartedActivity
        assertEquals(StoryEditorActivity::class.java.name, editorIntent.component?.className)

        // Building the editor from the exact intent present started gives it the same extras.
        val editor = Robolectric.buildActivity(StoryEditorActivity::class.java, editorIntent).setup().get()
        val views = ArrayList<View>()
        // The error message lists every candidate and whether the editor is finishing, to show why
        // a label was not clickable.
        fun tap(text: String) {
            views.clear()
            editor.window.decorView.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT)
            views.firstOrNull { it.isShown }?.performClick() ?: error("no $text among " + views + " finishing=" + editor.isFinishing)
        }
        tap("Ч/Б")
        tap("☺")
        // Picks the sticker menu item with id 1. The prompt it opens is the one whose two fields
        // are filled below.
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(1, 0)
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        // Walks the dialog level by level, and ifEmpty turns an empty level into null to end the
        // sequence. The result is breadth-first, so edits[0] is the first field and edits[1] the
        // second.
        val edits = generateSequence(listOf(prompt.window!!.decorView)) { level ->
            level.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null }
        }.flatten().filterIsInstance<android.widget.EditText>().toList()
        edits[0].setText("Куда едем?")
        // Options are typed comma-separated. The check at the end expects this string to become
        // the two entries with the space dropped.
        edits[1].setText("Море, Горы")
        prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work posted by the dialog's button before the publish tap.
        shadowOf(Looper.getMainLooper()).idle()
        tap("Опубликовать")
        // Publishing reaches the server asynchronously, so the test polls myStories until the
        // story shows up.
        StandIn.until { StandIn.call<List<StoryItem>> { org.dalratra.net.ServerApi.myStories(ann.user.id, it) }.isNotEmpty() }
        val story = StandIn.call<List<StoryItem>> { org.dalratra.net.ServerApi.myStories(ann.user.id, it) }.single()
        assertTrue(story.isVideo)
        assertEquals(listOf("Море", "Горы"), story.overlays.single { it.kind == "poll" }.pollOptions)
    }
}
