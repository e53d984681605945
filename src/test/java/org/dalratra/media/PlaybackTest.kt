package org.dalratra.media

import android.os.Looper
import java.io.File
import java.time.Duration
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.model.HistoryMessages
import org.dalratra.net.AccountSession
import org.dalratra.net.MessagePage
import org.dalratra.net.ServerApi
import org.dalratra.net.StandIn
import org.dalratra.net.StandIn.call
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Audio a peer sent, played on the receiving side: a voice note and a music playlist. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest : AnnSendsToBob() {
    @After fun stopPlayback() {
        ChatVoicePlayback.shared.stop()
        ChatMusicPlayback.shared.stop()
    }

    /** Ann sends audio files as the recorder does; Bob's chat then holds them as history seeds. */
    private fun sendAudio(vararg names: String): List<ChatSeed> {
        names.forEachIndexed { i, name ->
            val bytes = if (name.endsWith(".mp3")) MP3 else ByteArray(4096) { (it * 7 + i).toByte() }
            val file = File(context.cacheDir, name).apply { writeBytes(bytes) }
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
        assertEquals(MP3.size.toLong(), player.shareFile()!!.length())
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

    /** With repeat on (what FullMusicPlayerView's repeat button sets), a track's end replays it. */
    @Test fun repeatReplaysTheTrackAtItsEnd() {
        val player = ChatMusicPlayback.shared
        player.toggle(7, sendAudio("one.mp3", "two.mp3").flatMap { it.tracks }, 0)
        player.repeatTrack = true
        play { player.currentTime > 0.2 }
        play { player.currentTime < 0.15 }
        assertEquals(0, player.index)
        assertTrue(player.isPlaying)
    }

    /** Without repeat a track's end starts the next one, and the last one's end stops playback. */
    @Test fun withoutRepeatTheListAdvancesAndStopsAfterTheLast() {
        val player = ChatMusicPlayback.shared
        player.toggle(7, sendAudio("one.mp3", "two.mp3").flatMap { it.tracks }, 0)
        play { player.index == 1 && player.isPlaying }
        play { !player.isPlaying }
        assertEquals("two.mp3", player.currentTrack!!.title)
    }

    /**
     * Lets the player run: the clock steps on while the main looper runs what falls due. Robolectric
     * lists no audio decoder, so ExoPlayer enables no renderer and times the track on its own clock,
     * which follows Robolectric's SystemClock: the track ends once that has passed its length.
     */
    private fun play(done: () -> Boolean) = StandIn.until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40)); done() }

    private companion object {
        /** 12 silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono): 0.31 s that ExoPlayer can parse. */
        val MP3 = ByteArray(12 * 417).also { b ->
            for (f in 0 until 12) listOf(0xFF, 0xFB, 0x90, 0xC0).forEachIndexed { i, v -> b[f * 417 + i] = v.toByte() }
        }
    }
}
