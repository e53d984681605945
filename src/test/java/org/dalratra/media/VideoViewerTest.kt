/*
 * Runs the video viewer end to end: the first test uploads a clip, waits for MediaSender to report
 * it finished, opens its server URL in VideoViewerOverlay, taps the controls row to skip and to
 * save, and closes with back. Taps are raw down/up events, so where they land depends on the
 * viewer's laid-out size and bottom inset. The second test fills the video cache directly and
 * checks a viewer that was detached and attached again.
 */
package org.dalratra.media

import android.app.Activity
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.ui.PlayerView
import java.io.ByteArrayOutputStream
import java.io.File
import org.dalratra.media.viewer.VideoViewerOverlay
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.net.StandIn
import org.dalratra.util.AndroidUtilities
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The full-screen video viewer on a video from the server: skip forward, save to the gallery, close. */
@RunWith(RobolectricTestRunner::class)
class VideoViewerTest {
    private val finished = ArrayList<ChatSeed>()
    /**
     * MediaSender holds this listener from the test's construction until tearDown removes it.
     */
    private val listener = StandIn.listenUploads(finished)

    @Before fun setUp() {
        StandIn.signIn("Анна")
    }

    @After fun tearDown() {
        MediaSender.removeListener(listener)
        AccountSession.logout()
    }

    /**
     * One tap: ACTION_DOWN, then ACTION_UP at the same point 50 ms later, both sharing one down
     * time.
     */
    private fun tap(view: View, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test fun videoSkipsSavesToTheGalleryAndCloses() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val bytes = ByteArray(40_000) { (it % 251).toByte() }
        val clip = File(activity.filesDir, "trip.mp4").apply { writeBytes(bytes) }
        MessageTransport.sendFile(activity, StandIn.signUp("Борис").user.id,
            ChatSeed(id = 61, outgoing = true, kind = ChatItemKind.FILE, text = "", time = "12:00"), clip, "trip.mp4", "video/mp4")
        // Waits up to 30 s; single() below also fails if more than one upload finished.
        StandIn.until(30_000) { finished.isNotEmpty() }
        val url = ServerApi.absolute(finished.single().canonicalUrl)

        // Auto-rotate on: the viewer follows the sensor.
        Settings.System.putInt(activity.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        val viewer = VideoViewerOverlay(activity)
        activity.setContentView(viewer)
        var closed = false
        val seed = ChatSeed(id = 62, outgoing = false, kind = ChatItemKind.VIDEO, text = "", time = "12:00", videoName = url, videoDuration = 30)
        viewer.show(seed, "Анна", "сегодня", { closed = true }, {})
        // Re-read on each call because the player appears only after the fetch; child 0 must be
        // the PlayerView or the cast fails.
        val player = { (viewer.getChildAt(0) as PlayerView).player }
        // The video is fetched into the video cache first, then played from there.
        StandIn.until { player() != null }
        assertTrue(viewer.isReallyOpen)

        // Bottom navigation-bar inset in pixels, or 0 when the view has no root insets.
        val inset = ViewCompat.getRootWindowInsets(viewer)?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0
        // Y of the controls row: a height of 800, an inset of 48 and dpf(50f) giving 50 put it at
        // 702.
        val controls = viewer.height - inset - AndroidUtilities.dpf(50f)
        tap(viewer, viewer.width / 2f + AndroidUtilities.dpf(92f), controls)
        // The tap right of centre must leave playback at exactly 10,000 ms.
        assertEquals(10_000L, player()!!.currentPosition)

        // The gallery item is this test's first insert; Robolectric numbers it 1.
        val resolver = shadowOf(activity.contentResolver)
        val saved = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("${MediaStore.Video.Media.EXTERNAL_CONTENT_URI}/1"), saved)
        tap(viewer, viewer.width - AndroidUtilities.dpf(41f), controls)
        // The first resolver update is taken as the end of the save, and only after it are the
        // written bytes compared.
        StandIn.until { resolver.updateStatements.isNotEmpty() }
        // The gallery copy equals the uploaded clip byte for byte.
        assertArrayEquals(bytes, saved.toByteArray())
        assertEquals("Movies/Mchat", resolver.insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))

        // handleBack returns true here, runs the first show callback and hides the viewer.
        assertTrue(viewer.handleBack())
        assertTrue(closed)
        assertFalse(viewer.isShowing)
    }

    /** A viewer taken off the screen and put back still opens a video from the cache. */
    @Test fun aReattachedViewerStillOpensACachedVideo() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Settings.System.putInt(activity.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        // The seed below names the video "walk" while the cache file is walk.mp4; no upload or
        // fetch takes part.
        MediaCache.file(activity, MediaCache.Kind.VIDEO, "walk.mp4").writeBytes(ByteArray(40_000) { (it % 251).toByte() })
        val viewer = VideoViewerOverlay(activity)
        activity.setContentView(viewer)
        // Swapping the content view out and back detaches the viewer and attaches it again before
        // show.
        activity.setContentView(View(activity))
        activity.setContentView(viewer)
        viewer.show(ChatSeed(id = 63, outgoing = false, kind = ChatItemKind.VIDEO, text = "", time = "12:00", videoName = "walk", videoDuration = 3),
            "Анна", "сегодня", {}, {})
        StandIn.until { (viewer.getChildAt(0) as PlayerView).player != null }
    }
}
