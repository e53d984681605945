package org.dalratra.channel

import org.dalratra.net.AccountSession
import org.dalratra.net.AuthEnvelope
import org.dalratra.net.ServerApi
import org.dalratra.net.StandIn
import org.dalratra.net.StandIn.await
import org.dalratra.net.StandIn.call
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Channels between two accounts on the stand-in server, through ChannelStore as the screens use it. */
@RunWith(RobolectricTestRunner::class)
class ChannelJobsTest {
    private lateinit var ann: AuthEnvelope
    private lateinit var bob: AuthEnvelope

    @Before fun setUp() {
        StandIn.ensure()
        ann = StandIn.signUp("Анна")
        bob = StandIn.signUp("Борис")
        AccountSession.apply(ann)
    }

    @After fun tearDown() {
        ChannelStore.clear()
        AccountSession.logout()
    }

    @Test fun createFindJoinReadLikeAndLeave() {
        val name = "Новости " + System.nanoTime()
        val created = await<Result<ChannelRecord>> { ChannelStore.create(name, it) }.getOrThrow()
        assertTrue(created.containsAdmin(ann.user.id))
        call<Unit> { ServerApi.sendChannelText(created.id, ann.user.id, "Первый пост", it) }

        AccountSession.apply(bob)
        ChannelStore.search(name)
        StandIn.until { ChannelStore.dialogs(name).any { it.id == created.id } }
        val joined = await<Result<ChannelRecord>> { ChannelStore.join(created.id, it) }.getOrThrow()
        assertTrue(joined.isSubscribed(bob.user.id))
        ChannelStore.refresh()
        StandIn.until { ChannelStore.channel(created.id)?.unreadCount == 1 }

        val page = call<ChannelHistoryPage> { ServerApi.channelHistory(created.id, bob.user.id, cb = it) }
        val post = page.posts.single()
        assertEquals("Первый пост", post.text)
        var painted: Pair<Boolean, Int>? = null
        ChannelStore.toggleLike(created.id, post) { liked, count -> painted = liked to count }
        assertEquals(true to 1, painted)
        // The server's answer repaints the same state once it has counted the like.
        StandIn.until { call<ChannelHistoryPage> { ServerApi.channelHistory(created.id, bob.user.id, cb = it) }.posts.single().likedByMe }

        await<Result<Unit>> { ChannelStore.leave(created.id, it) }.getOrThrow()
        assertFalse(ChannelStore.dialogs().any { it.id == created.id })
        assertFalse(call<List<ChannelRecord>> { ServerApi.channels(bob.user.id, it) }.any { it.id == created.id })
    }
}
