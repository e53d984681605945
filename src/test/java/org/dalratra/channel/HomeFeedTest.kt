/*
 * Builds a home feed end to end and checks what it shows and in what order. A channel gets three
 * text posts sent under ann's user id. The session then switches to bob, who joins the channel and
 * publishes a profile post through the composer activity. A bare activity then hosts a
 * ChannelFeedView, and the visible texts are collected and compared by index. The ChannelStore,
 * StoryStore and AccountSession singletons carry state between these steps, and tearDown resets
 * them.
 */
package org.dalratra.channel

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.dalratra.inbox.PostComposerActivity
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.net.StandIn
import org.dalratra.net.StandIn.await
import org.dalratra.net.StandIn.call
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The home feed tab: the story strip, then posts of joined channels and profile posts, newest first. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class HomeFeedTest {
    /**
     * ann is used only as a user id until bob's session is applied, so every channel post is sent
     * as ann while the feed is later read as bob.
     */
    private val ann = StandIn.signIn("Анна")
    private val bob = StandIn.account("Борис")

    /**
     * The stores and the session are process-wide singletons, so without this reset a later test
     * would start with this test's channels, stories and login.
     */
    @After fun tearDown() {
        ChannelStore.clear()
        StoryStore.clear()
        AccountSession.logout()
    }

    /**
     * Flattens the tree depth-first, parent before children, and keeps hidden views as well, so
     * single() below also counts views that are not shown.
     */
    private fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /**
     * A subtree whose root is not shown is pruned whole. Otherwise TextViews come out in tree
     * order, which is what the indexOf comparisons at the end rely on.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test fun feedShowsJoinedChannelPostsAndANewProfilePostFromTheComposer() {
        // The nanoTime suffix gives each run its own channel name.
        val record = await<Result<ChannelRecord>> { ChannelStore.create("Лента " + System.nanoTime(), it) }.getOrThrow()
        listOf("Старый пост", "Второй пост", "Новый пост").forEach { text ->
            call<Unit> { ServerApi.sendChannelText(record.id, ann.user.id, text, it) }
        }
        // Joining happens under bob's session, so the channel counts as joined for the account
        // whose feed is checked.
        AccountSession.apply(bob)
        await<Result<ChannelRecord>> { ChannelStore.join(record.id, it) }.getOrThrow()

        // A profile post written in the composer of the inbox's compose menu.
        val composer = Robolectric.buildActivity(PostComposerActivity::class.java).setup().get()
        // single() fails if the composer has no text field or more than one.
        val field = all(composer.window.decorView).filterIsInstance<EditText>().single()
        field.setText("Мой первый пост")
        all(composer.window.decorView).filterIsInstance<TextView>().single { it.text == "Опубликовать" }.performClick()
        // The composer finishing is the only sign that the publish went through, so the test polls
        // for it.
        StandIn.until { composer.isFinishing }

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val feed = ChannelFeedView(host)
        host.setContentView(feed)
        // Refreshing the store before reload lets the feed see the channel joined above.
        ChannelStore.refresh()
        feed.reload()
        // The feed fills in asynchronously, so the test polls until all three expected texts
        // appear.
        StandIn.until {
            val shown = texts(feed)
            "Мой первый пост" in shown && "Новый пост" in shown && "Второй пост" in shown
        }
        val shown = texts(feed)
        // The own bubble leads the strip; each channel gives its two newest posts, the newest on top.
        assertEquals("Вы", shown.first { it == "Вы" })
        // The three posts were sent oldest first, so the first one is the only post the
        // two-per-channel limit drops.
        assertTrue("Старый пост" !in shown)
        // The profile post was published after all channel posts, so newest-first puts it above
        // them.
        assertTrue(shown.indexOf("Мой первый пост") < shown.indexOf("Новый пост"))
        assertTrue(shown.indexOf("Новый пост") < shown.indexOf("Второй пост"))
    }
}
