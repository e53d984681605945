package org.dalratra.media

import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.model.HistoryMessages
import org.dalratra.net.AccountSession
import org.dalratra.net.AuthEnvelope
import org.dalratra.net.MessagePage
import org.dalratra.net.ServerApi
import org.dalratra.net.StandIn
import org.dalratra.net.StandIn.call
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Audio a peer sent, played on the receiving side: a voice note and a music playlist. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var ann: AuthEnvelope
    private lateinit var bob: AuthEnvelope
    private val finished = ArrayList<ChatSeed>()
    private val listener = object : MediaSender.Listener {
        override fun onProgress(peerId: String, localId: Int, snap: UploadSnap) = Unit
        override fun onFinished(peerId: String, seed: ChatSeed): Boolean { finished += seed; return true }
        override fun onFailed(peerId: String, localId: Int, message: String) = false
        override fun onCancelled(peerId: String, localId: Int) = false
    }

    @Before fun setUp() {
        StandIn.ensure()
        ann = StandIn.signUp("Анна")
        bob = StandIn.signUp("Борис")
        AccountSession.apply(ann)
        MediaSender.addListener(listener)
    }

    @After fun tearDown() {
        MediaSender.removeListener(listener)
        ChatVoicePlayback.shared.stop()
        ChatMusicPlayback.shared.stop()
        AccountSession.logout()
    }

    /** Ann sends audio files as the recorder does; Bob's chat then holds them as history seeds. */
    private fun sendAudio(vararg names: String): List<ChatSeed> {
        names.forEachIndexed { i, name ->
            val file = File(context.cacheDir, name).apply { writeBytes(ByteArray(4096) { (it * 7 + i).toByte() }) }
            MessageTransport.sendVoice(context, bob.user.id,
                ChatSeed(id = 40 + i, outgoing = true, kind = ChatItemKind.VOICE, text = "", time = "12:00", voiceDuration = 4.0), file)
            // One at a time, so the server holds them in this order.
            StandIn.until(30_000) { finished.size == i + 1 }
        }
        AccountSession.apply(bob)
        val page = call<MessagePage> { ServerApi.messages(bob.user.id, ann.user.id, null) { r -> it(r) } }
        return HistoryMessages.toSeeds(page.messages, bob.user.id).reversed()
    }

    /** A voice note plays at 1.5× and 2×, seeks, and its first play is reported to the sender as listened. */
    @Test fun voiceNotePlaysWithSpeedAndSeekAndIsReportedListened() {
        val voice = sendAudio("voice.m4a").single()
        assertEquals(ChatItemKind.VOICE, voice.kind)
        VoiceListenStore.seedLookup = { id -> voice.takeIf { it.id == id } }
        val player = ChatVoicePlayback.shared
        player.toggle(voice.id, voice.voiceFileName!!, voice.voiceDuration)
        assertTrue(player.isPlaying)
        player.cycleSpeed()
        assertEquals(1.5f, player.speed)
        player.cycleSpeed()
        assertEquals(2f, player.speed)
        player.seek(0.5)
        assertEquals(2.0, player.currentTime, 0.05)
        assertTrue(VoiceListenStore.isListened(listOf(voice.serverId)))

        StandIn.until {
            StandIn.asUser(ann) { call<MessagePage> { ServerApi.messages(ann.user.id, bob.user.id, null) { r -> it(r) } } }
                .messages.single().voiceListened
        }
        player.toggle(voice.id, voice.voiceFileName!!, voice.voiceDuration)
        assertFalse(player.isPlaying)
    }

    /** Three tracks as one playlist: next, previous, a shuffled next that leaves the track, and a jump. */
    @Test fun musicPlaylistStepsAndShuffles() {
        val songs = sendAudio("one.mp3", "two.mp3", "three.mp3")
        assertTrue(songs.all { it.kind == ChatItemKind.MUSIC })
        val tracks = songs.flatMap { it.tracks }
        val player = ChatMusicPlayback.shared
        player.toggle(7, tracks, 0)
        StandIn.until { player.shareFile() != null }
        assertEquals(4096L, player.shareFile()!!.length())
        player.playNext()
        assertEquals("two.mp3", player.currentTrack!!.title)
        player.playPrevious()
        player.playPrevious()
        assertEquals(0, player.index)
        player.shuffle = true
        player.playNext()
        assertNotEquals(0, player.index)
        player.playAt(2)
        assertEquals("three.mp3", player.currentTrack!!.title)
    }
}
