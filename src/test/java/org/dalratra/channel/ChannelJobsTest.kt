/*
 * Runs the channel lifecycle between two accounts, checking each step through ServerApi. Ann
 * creates channels through ChannelStore, and Bob finds, joins, reads, likes and leaves one. Server
 * rules on comments, usernames and deletion are then checked directly. ChannelStore calls take no
 * user id and follow whichever account AccountSession last applied, while ServerApi calls name the
 * acting user explicitly. Results that arrive later are checked with StandIn.until. tearDown
 * clears ChannelStore and logs out so the next test starts with no cached channels or session.
 */
package org.dalratra.channel

import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerException
import org.dalratra.net.StandIn
import org.dalratra.net.StandIn.await
import org.dalratra.net.StandIn.call
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Channels between two accounts on the stand-in server, through ChannelStore as the screens use it. */
@RunWith(RobolectricTestRunner::class)
class ChannelJobsTest {
    /**
     * Ann is signed in when the test is built, so ChannelStore calls run as her until
     * AccountSession.apply(bob) switches the session.
     */
    private val ann = StandIn.signIn("Анна")
    private val bob = StandIn.account("Борис")

    @After fun tearDown() {
        ChannelStore.clear()
        AccountSession.logout()
    }

    @Test fun createFindJoinReadLikeAndLeave() {
        // The nanoTime suffix keeps the name unique, so dialogs(name) below can match this channel
        // alone.
        val name = "Новости " + System.nanoTime()
        val created = await<Result<ChannelRecord>> { ChannelStore.create(name, it) }.getOrThrow()
        assertTrue(created.containsAdmin(ann.user.id))
        call<Unit> { ServerApi.sendChannelText(created.id, ann.user.id, "Первый пост", it) }

        AccountSession.apply(bob)
        ChannelStore.search(name)
        // The search result arrives after search returns, so its presence is waited for rather
        // than asserted.
        StandIn.until { ChannelStore.dialogs(name).any { it.id == created.id } }
        val joined = await<Result<ChannelRecord>> { ChannelStore.join(created.id, it) }.getOrThrow()
        assertTrue(joined.isSubscribed(bob.user.id))
        ChannelStore.refresh()
        // Ann's single post is unread for Bob once he has joined, so after the refresh the count
        // settles at 1.
        StandIn.until { ChannelStore.channel(created.id)?.unreadCount == 1 }

        val page = call<ChannelHistoryPage> { ServerApi.channelHistory(created.id, bob.user.id, cb = it) }
        val post = page.posts.single()
        assertEquals("Первый пост", post.text)
        var painted: Pair<Boolean, Int>? = null
        ChannelStore.toggleLike(created.id, post) { liked, count -> painted = liked to count }
        // Asserting right after toggleLike, with no wait, requires the callback to paint the new
        // state (liked, 1) before the server has answered.
        assertEquals(true to 1, painted)
        // The server's answer repaints the same state once it has counted the like.
        StandIn.until { call<ChannelHistoryPage> { ServerApi.channelHistory(created.id, bob.user.id, cb = it) }.posts.single().likedByMe }

        await<Result<Unit>> { ChannelStore.leave(created.id, it) }.getOrThrow()
        assertFalse(ChannelStore.dialogs().any { it.id == created.id })
        // Leaving must drop the channel both from the local dialogs, at once, and from Bob's
        // channel list on the server.
        assertFalse(call<List<ChannelRecord>> { ServerApi.channels(bob.user.id, it) }.any { it.id == created.id })
    }

    @Test fun commentOnPostThenSettingsAndDelete() {
        val first = await<Result<ChannelRecord>> { ChannelStore.create("Первый " + System.nanoTime(), it) }.getOrThrow()
        // Two channels are made so that the first one's username can collide when it is set on the
        // second.
        val second = await<Result<ChannelRecord>> { ChannelStore.create("Второй " + System.nanoTime(), it) }.getOrThrow()
        call<Unit> { ServerApi.sendChannelText(second.id, ann.user.id, "Пост", it) }
        val post = call<ChannelHistoryPage> { ServerApi.channelHistory(second.id, ann.user.id, cb = it) }.posts.single()
        val sent = call<ChannelComment> { ServerApi.sendChannelComment(second.id, post.id, ann.user.id, "Отлично", it) }
        assertEquals(listOf(sent), call<List<ChannelComment>> { ServerApi.channelComments(second.id, post.id, ann.user.id, it) })
        assertEquals(1, call<ChannelHistoryPage> { ServerApi.channelHistory(second.id, ann.user.id, cb = it) }.posts.single().commentCount)

        // A username another channel holds is refused; comments switched off refuse new ones.
        val taken = await<Result<ChannelRecord>> { ServerApi.updateChannel(second.id, ann.user.id, "Второй", first.username, false, true, it) }
        assertEquals("Это имя уже занято", taken.exceptionOrNull()?.message)
        val saved = call<ChannelRecord> { ServerApi.updateChannel(second.id, ann.user.id, "Второй", "vtoroy" + System.nanoTime(), true, false, it) }
        // The last two flags of updateChannel come back as isPrivate and commentsEnabled: passing
        // true, false gives a private channel with comments off.
        assertTrue(saved.isPrivate && !saved.commentsEnabled)
        assertTrue(await<Result<ChannelComment>> { ServerApi.sendChannelComment(second.id, post.id, ann.user.id, "Ещё", it) }.isFailure)

        call<Unit> { ServerApi.deleteChannel(second.id, ann.user.id, it) }
        // After deletion the preview fails with ServerException code 404; the safe cast yields
        // null for any other failure, so the assertion catches that too.
        assertEquals(404, (await<Result<ChannelRecord>> { ServerApi.channelPreview(second.id, ann.user.id, it) }.exceptionOrNull() as? ServerException)?.code)
    }
}
