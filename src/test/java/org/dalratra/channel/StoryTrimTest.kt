package org.dalratra.channel

import android.app.Activity
import android.content.Intent
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.time.Duration
import org.dalratra.inbox.DialogsActivity
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.net.StandIn
import org.dalratra.net.StandIn.call
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The clip's demuxer, the part Robolectric lacks (its extractor has no sample times, flags or
 * seeking): serves the samples registered in [clips] for a path, per track, interleaved by time,
 * and seeks each selected track to its last sync sample at or before the asked time. Robolectric's
 * own MediaMuxer then writes each sample's bytes to the output file.
 */
@Implements(MediaExtractor::class)
class ShadowClipExtractor {
    class Sample(val timeUs: Long, val sync: Boolean, val bytes: ByteArray)
    class Track(val format: MediaFormat, val samples: List<Sample>)

    companion object {
        val clips = HashMap<String, List<Track>>()
    }

    private var tracks = emptyList<Track>()
    private val selected = sortedSetOf<Int>()
    private var at = IntArray(0)

    @Implementation fun setDataSource(path: String) {
        tracks = clips[path] ?: throw IOException("no clip at $path")
        at = IntArray(tracks.size)
    }

    @Implementation fun getTrackCount(): Int = tracks.size
    @Implementation fun getTrackFormat(index: Int): MediaFormat = tracks[index].format
    @Implementation fun selectTrack(index: Int) { selected.add(index) }

    @Implementation fun seekTo(timeUs: Long, mode: Int) {
        for (t in selected) at[t] = tracks[t].samples.indexOfLast { it.sync && it.timeUs <= timeUs }.coerceAtLeast(0)
    }

    private fun track(): Int = selected.filter { at[it] < tracks[it].samples.size }.minByOrNull { tracks[it].samples[at[it]].timeUs } ?: -1
    private fun sample() = track().let { if (it < 0) null else tracks[it].samples[at[it]] }

    @Implementation fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        val s = sample() ?: return -1
        buffer.clear()
        buffer.position(offset)
        buffer.put(s.bytes)
        buffer.limit(offset + s.bytes.size).position(offset)
        return s.bytes.size
    }

    @Implementation fun getSampleTime(): Long = sample()?.timeUs ?: -1
    @Implementation fun getSampleTrackIndex(): Int = track()
    @Implementation fun getSampleFlags(): Int = if (sample()?.sync == true) MediaExtractor.SAMPLE_FLAG_SYNC else 0
    @Implementation fun advance(): Boolean = track().let { if (it < 0) false else { at[it]++; track() >= 0 } }
    @Implementation fun release() = Unit
}

/** A 45 s clip trimmed to a 30 s window in the trimmer the inbox starts, then published from the editor. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowClipExtractor::class])
class StoryTrimTest {
    private var screen: ActivityController<DialogsActivity>? = null

    @After fun tearDown() {
        screen?.let { runCatching { it.pause().stop() }; it.destroy() }
        StoryStore.clear()
        AccountSession.logout()
    }

    private fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun tap(root: View, label: String) {
        var view = all(root).first { it is TextView && it.text.toString() == label && it.isShown }
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Each sample's bytes name its track and time, so the cut file tells which samples it kept.
    private fun sample(track: Int, timeUs: Long, sync: Boolean) =
        ShadowClipExtractor.Sample(timeUs, sync, ByteBuffer.allocate(9).put(track.toByte()).putLong(timeUs).array())

    @Test fun theChosenWindowIsCutFromTheKeyFrameBeforeItAndPublished() {
        StandIn.ensure()
        val ann = StandIn.signUp("Анна")
        AccountSession.apply(ann)
        val inbox = Robolectric.buildActivity(DialogsActivity::class.java).setup().also { screen = it }.get()
        shadowOf(Looper.getMainLooper()).idle()
        tap(inbox.tabs, "Лента")
        StandIn.until { all(inbox.window.decorView).any { it is TextView && it.text == "+" && it.isShown } }
        tap(inbox.window.decorView, "+")
        // The camera opens (the inbox's notification permission request may come first).
        val camera = generateSequence { StandIn.until { shadowOf(inbox).peekNextStartedActivityForResult() != null }; shadowOf(inbox).nextStartedActivityForResult }
            .first { it.intent.component?.className == StoryCameraActivity::class.java.name }

        // The camera hands back 45 s of video: a frame each second, a key frame every 5 s, and
        // audio at a quarter past each second.
        val clip = File(inbox.cacheDir, "story-cam.mp4").apply { writeBytes(ByteArray(64)) }
        ShadowMediaMetadataRetriever.addMetadata(clip.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "45000")
        ShadowClipExtractor.clips[clip.path] = listOf(
            ShadowClipExtractor.Track(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1280), (0L until 45).map { sample(0, it * 1_000_000, it % 5 == 0L) }),
            ShadowClipExtractor.Track(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), (0L until 45).map { sample(1, it * 1_000_000 + 250_000, true) }),
        )
        shadowOf(inbox).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("path", clip.path).putExtra("video", true))
        // A free account sees the longStories notice first, then the trimmer with its 30 s cap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val trimIntent = shadowOf(inbox).nextStartedActivityForResult.intent
        val trimmer = Robolectric.buildActivity(StoryVideoTrimActivity::class.java, trimIntent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        // One drag of the end handle to 43.5 s pulls the start along to 13.5 s.
        dragEnd(trimmer, 43.5f)
        assertTrue(all(trimmer.window.decorView).any { it is TextView && it.text == "30.0 с" })
        tap(trimmer.window.decorView, "Готово")
        StandIn.until { trimmer.isFinishing }
        assertFalse(clip.exists())
        shadowOf(inbox).receiveResult(trimIntent, shadowOf(trimmer).resultCode, shadowOf(trimmer).resultIntent)

        val editor = Robolectric.buildActivity(StoryEditorActivity::class.java, shadowOf(inbox).nextStartedActivity).setup().get()
        tap(editor.window.decorView, "Опубликовать")
        StandIn.until { call<List<StoryItem>> { ServerApi.myStories(ann.user.id, it) }.isNotEmpty() }
        val story = call<List<StoryItem>> { ServerApi.myStories(ann.user.id, it) }.single()
        val bytes = (URL(ServerApi.absolute(story.mediaUrl)).openConnection() as HttpURLConnection).inputStream.use { it.readBytes() }
        val kept = bytes.toList().chunked(9).map { ByteBuffer.wrap(it.toByteArray()).let { b -> b.get().toInt() to b.getLong() / 1000 } }
        // Video from the key frame at 10 s, audio from 13.25 s, both up to 43.5 s.
        val expected = ((10L..43L).map { 0 to it * 1000 } + (13L..43L).map { 1 to it * 1000 + 250 }).sortedBy { it.second }
        assertEquals(expected, kept)
    }

    @Test fun aWindowChosenBeforeThePlayerPreparesAgainIsTheOneCut() {
        StandIn.signIn("Анна")
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val clip = File(context.cacheDir, "story-long.mp4").apply { writeBytes(ByteArray(64)) }
        ShadowMediaMetadataRetriever.addMetadata(clip.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "45000")
        ShadowClipExtractor.clips[clip.path] = listOf(
            ShadowClipExtractor.Track(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1280), (0L until 45).map { sample(0, it * 1_000_000, true) }),
        )
        val trimmer = Robolectric.buildActivity(StoryVideoTrimActivity::class.java, StoryVideoTrimActivity.intent(context, clip.path)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The end handle is dragged from 30 s to 20.5 s.
        dragEnd(trimmer, 20.5f)
        assertTrue(all(trimmer.window.decorView).any { it is TextView && it.text == "20.5 с" })

        // Back from the background, the video view prepares its player again.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.path), ShadowMediaPlayer.MediaInfo(45000, 0))
        val player = MediaPlayer().apply { setDataSource(clip.path); prepare() }
        val video = all(trimmer.window.decorView).filterIsInstance<VideoView>().single()
        shadowOf(video).onPreparedListener.onPrepared(player)
        tap(trimmer.window.decorView, "Готово")
        StandIn.until { trimmer.isFinishing }
        val bytes = File(shadowOf(trimmer).resultIntent.getStringExtra(StoryVideoTrimActivity.EXTRA_OUT)!!).readBytes()
        assertEquals(20_000L, bytes.toList().chunked(9).maxOf { ByteBuffer.wrap(it.toByteArray()).getLong(1) / 1000 })
    }

    /** Drags the trimmer's end handle to the given second of the 45 s clip in one touch. */
    private fun dragEnd(trimmer: StoryVideoTrimActivity, seconds: Float) {
        val bar = all(trimmer.window.decorView).single { it.javaClass.simpleName == "TrimBar" }
        val x = bar.width * seconds / 45f
        val t = SystemClock.uptimeMillis()
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 10f, 0))
    }
}
