/*
 * Drives the chat screen's three mini player bars for music, voice and video notes, plus the full
 * music player, inside a Robolectric activity. It checks that each bar is visible only while its
 * playback runs, and that the bar's buttons act on the shared playback objects. A local place()
 * lays every bar out and then advances the main looper; each visibility check follows a call to
 * it, so that check sees the state after the latest playback change. The music part reads private
 * hit rectangles of FullMusicPlayerView by reflection, so it can aim a tap at the next button and
 * a swipe at the cover.
 */
package org.dalratra.chrome

import android.graphics.RectF
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import java.io.File
import java.time.Duration
import org.dalratra.media.ChatMusicPlayback
import org.dalratra.media.ChatVoicePlayback
import org.dalratra.media.MediaCache
import org.dalratra.media.VideoNotePlayerManager
import org.dalratra.model.ChatMusicTrack
import org.dalratra.net.StandIn
import org.dalratra.util.AndroidUtilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatMiniPlayersTest {
    @Test
    fun miniPlayersDriveTheirPlaybackAndOpenTheFullPlayer() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The utility and both playback singletons are set up with the activity before any bar is
        // built, because later steps change ChatMusicPlayback.shared and ChatVoicePlayback.shared
        // and expect the bars to follow.
        AndroidUtilities.init(activity)
        ChatMusicPlayback.init(activity)
        ChatVoicePlayback.init(activity)
        val root = FrameLayout(activity)
        val music = ChatMusicMiniPlayer(activity)
        val full = FullMusicPlayerView(activity)
        val voice = ChatVoiceMiniPlayer(activity)
        val note = ChatVideoNoteMiniPlayer(activity)
        // The test wires this link itself, so the later click on the music bar's body checks
        // exactly this callback.
        music.setOnExpand { full.present() }
        listOf(music, voice, note, full).forEach { root.addView(it) }
        activity.setContentView(root)
        val bars = listOf(music, voice, note)
        fun place() {
            // The music bar gets false as its last argument while the full player shows, and the
            // test then expects that bar to be GONE.
            music.applyLayout(1080, 100, 0, 0, !full.isShowing)
            voice.applyLayout(1080, 250, 0, 0)
            note.applyLayout(1080, 400, 0, 0)
            settle()
        }
        place()
        // With no playback started yet, all three bars start hidden.
        assertTrue(bars.all { it.visibility == View.GONE })

        // Music: a two-track playlist from the server (already cached).
        val url = "https://api.chat.example/api/media/objects/song-${System.nanoTime()}.mp3"
        // Writes 4096 bytes at the cache path for the URL so playback finds the file already
        // cached; the nanoTime suffix gives each run its own path.
        MediaCache.file(activity, MediaCache.Kind.MUSIC, url).apply { parentFile?.mkdirs(); writeBytes(ByteArray(4096)) }
        // Both tracks point at the same cached file; only their titles and durations differ.
        val tracks = listOf(ChatMusicTrack(url, "Первая", 120.0, 4096), ChatMusicTrack(url, "Вторая", 90.0, 4096))
        val playback = ChatMusicPlayback.shared
        playback.toggle(1, tracks, 0)
        StandIn.until { playback.isPlaying }
        place()
        assertEquals(View.VISIBLE, music.visibility)
        // Child 1 of the music bar holds the title. Below, a click on child 0 pauses and a click
        // on child 3 moves to the next track.
        assertEquals("Первая", (music.getChildAt(1) as TextView).text.toString())
        music.getChildAt(0).performClick()
        assertFalse(playback.isPlaying)
        // Next moves to index 1 and plays, even though the bar had just been paused.
        music.getChildAt(3).performClick()
        StandIn.until { playback.index == 1 && playback.isPlaying }
        // A click on the bar's body runs the setOnExpand callback; once the full player shows,
        // place() passes false and the music bar hides.
        music.performClick()
        assertTrue(full.isShowing)
        place()
        assertEquals(View.GONE, music.visibility)

        // Shuffle on the last track: a tap on next, and a swipe left on the cover, still move on.
        playback.shuffle = true
        // Shuffle is now on while index 1, the last of two tracks, plays; touch() sends a
        // single-pointer event at (x, y) straight to the full player.
        fun touch(action: Int, x: Float, y: Float) = full.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        touch(MotionEvent.ACTION_CANCEL, 0f, 0f)
        // Reads a private RectF of the full player by reflection to get the area that touches must
        // hit; renaming those fields breaks this test.
        fun rect(name: String) = FullMusicPlayerView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(full) as RectF
        val next = rect("nextRect")
        touch(MotionEvent.ACTION_DOWN, next.centerX(), next.centerY())
        touch(MotionEvent.ACTION_UP, next.centerX(), next.centerY())
        // With shuffle on and the last track playing, next still moves on, and in a two-track list
        // that lands on index 0.
        StandIn.until { playback.index == 0 }
        // Goes back to the last track so the swipe starts from the same point as the tap did.
        playback.playAt(1)
        val art = rect("artRect")
        // The finger ends 100 dp left of the cover's centre, for example 100 px at density 1.0 or
        // 300 px at density 3.0.
        val left = art.centerX() - 100 * activity.resources.displayMetrics.density
        touch(MotionEvent.ACTION_DOWN, art.centerX(), art.centerY())
        touch(MotionEvent.ACTION_MOVE, left, art.centerY())
        touch(MotionEvent.ACTION_UP, left, art.centerY())
        // A left swipe on the cover acts like next and also lands on index 0.
        StandIn.until { playback.index == 0 }
        playback.shuffle = false
        // After the full player is dismissed and the looper is advanced, place() passes true again
        // and the music bar returns.
        full.dismiss()
        settle()
        place()
        assertEquals(View.VISIBLE, music.visibility)

        // Voice: starting it stops the music; the side button cycles the speed.
        val clip = File(activity.cacheDir, "voice-test.m4a").apply { writeBytes(ByteArray(2048)) }
        // Voice playback starts on a fresh 2048-byte file; this stops the music, so its bar hides
        // while the voice bar shows.
        ChatVoicePlayback.shared.toggle(6, clip.absolutePath, 7.0)
        place()
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(music.visibility, voice.visibility))
        // Child 3 of the voice bar steps the speed; a single press from the start gives 1.5.
        voice.getChildAt(3).performClick()
        assertEquals(1.5f, ChatVoicePlayback.shared.speed)
        voice.getChildAt(0).performClick()
        assertFalse(ChatVoicePlayback.shared.isPlaying)
        // Child 4 closes voice playback, so the bar is GONE after the next layout.
        voice.getChildAt(4).performClick()
        place()
        assertEquals(View.GONE, voice.visibility)

        // Video note: pause, speed, close.
        VideoNotePlayerManager.play(activity, "8", "https://api.chat.example/api/media/objects/note.mp4")
        place()
        assertEquals(View.VISIBLE, note.visibility)
        note.getChildAt(0).performClick()
        assertFalse(VideoNotePlayerManager.state.isPlaying)
        note.getChildAt(3).performClick()
        assertEquals(1.5f, VideoNotePlayerManager.state.playbackSpeed)
        note.getChildAt(4).performClick()
        place()
        // Once the note is closed, no playback is left and all three bars are hidden again.
        assertTrue(bars.all { it.visibility == View.GONE })
    }

    /**
     * Advances the main looper's clock by 800 ms and runs every task due in that window, so
     * delayed work the views post has finished before the assertions.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
}
