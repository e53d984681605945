/*
 * Publishes a photo story as ann through StoryEditorActivity and reads it back from the server.
 * The session then switches to bob, who finds the story through StoryStore, marks it viewed and
 * likes it. Back as ann, the test polls until the story's counts reflect those two actions. The
 * StoryStore and session singletons are shared across these steps and reset in tearDown.
 */
package org.dalratra.channel

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.dalratra.net.AccountSession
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

/** A photo story published from the editor, seen and liked by a second account, counted for the author. */
@RunWith(RobolectricTestRunner::class)
class StoryJobsTest {
    private val ann = StandIn.signIn("Анна")
    private val bob = StandIn.account("Борис")

    @After fun tearDown() {
        StoryStore.clear()
        AccountSession.logout()
    }

    /**
     * Searches depth-first for the first TextView whose text equals the label exactly, and returns
     * null if none matches, which the !! below turns into a failure.
     */
    private fun find(view: View, text: String): TextView? = when {
        view is TextView && view.text == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    @Test fun publishFromTheEditorThenViewLikeAndCount() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val photo = File(context.cacheDir, "story-test.jpg")
        photo.outputStream().use {
            // A solid 90 by 160 bitmap compressed at JPEG quality 90 gives the editor a real image
            // file to load.
            Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        val editor = Robolectric.buildActivity(
            StoryEditorActivity::class.java, StoryEditorActivity.intent(context, photo.path, false, false),
        ).setup().get()
        find(editor.window.decorView, "Опубликовать")!!.performClick()
        // Publishing is asynchronous, so the test waits until the server lists one story for ann.
        StandIn.until { call<List<StoryItem>> { ServerApi.myStories(ann.user.id, it) }.isNotEmpty() }
        val story = call<List<StoryItem>> { ServerApi.myStories(ann.user.id, it) }.single()

        AccountSession.apply(bob)
        // bob's store must reload before it can hold ann's new story, so focus is polled until it
        // succeeds.
        StoryStore.refresh()
        StandIn.until { StoryStore.focus(ann.user.id) }
        // The focused bubble holds exactly the one story just published.
        assertEquals(story.id, StoryStore.focused().single().id)
        StoryStore.markViewed(story.id)
        assertTrue(call<Boolean> { ServerApi.likeStory(story.id, bob.user.id, it) })

        AccountSession.apply(ann)
        // One view and one like from bob should yield the pair 1 and 1; the test polls because
        // counting may lag.
        StandIn.until { call<Pair<Int, Int>> { ServerApi.storyCounts(story.id, ann.user.id, it) } == (1 to 1) }
    }
}
