/*
 * Uploads a generated JPEG and an MP4 through MessageTransport and waits for the upload listener
 * to report each finished seed. It then loads them through ChatPhotoStore and ChatVideoStore and
 * checks which files appear in MediaCache's photo and video directories. A second photo is
 * uploaded after data saving is switched on, to show that a load of a preview not yet on disk
 * yields null and adds no file. StandIn.signIn runs before each test. tearDown removes the
 * listener, turns data saving off and logs out, so the next test starts from a signed-out,
 * data-saving-off state.
 */
package org.dalratra.media

import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.net.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Photos and videos from the server land in their disk caches; data saving keeps previews from downloading. */
@RunWith(RobolectricTestRunner::class)
class MediaCacheTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val finished = ArrayList<ChatSeed>()
    /**
     * Every finished upload's seed is appended to finished, and upload() counts that list to tell
     * when its own send is done.
     */
    private val listener = StandIn.listenUploads(finished)

    @Before fun setUp() {
        StandIn.signIn("Анна")
    }

    @After fun tearDown() {
        MediaSender.removeListener(listener)
        DataMode.setEnabled(context, false)
        AccountSession.logout()
    }

    /** Uploads [file] as a file message to a fresh peer; returns its absolute server URL. */
    private fun upload(file: File, mime: String): String {
        val peer = StandIn.signUp("Борис").user.id
        // Seed ids come from the number of finished uploads, so the test's three uploads get ids
        // 50, 51 and 52.
        MessageTransport.sendFile(context, peer, ChatSeed(id = 50 + finished.size, outgoing = true, kind = ChatItemKind.FILE,
            text = "", time = "12:00"), file, file.name, mime)
        val before = finished.size
        // Waits up to 30 seconds for finished to grow, after which last() is this upload's seed.
        StandIn.until(30_000) { finished.size > before }
        // canonicalUrl is a server path, and absolute() turns it into the full URL the stores
        // download from.
        return ServerApi.absolute(finished.last().canonicalUrl)
    }

    private fun photo(name: String) = File(context.filesDir, name).also {
        ImageIO.write(BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }

    @Test fun photoAndVideoLandInTheirCachesAndDataSavingDefersPreviews() {
        val photoUrl = upload(photo("sea.jpg"), "image/jpeg")
        val videoUrl = upload(File(context.filesDir, "clip.mp4").apply { writeBytes(ByteArray(30_000) { 1 }) }, "video/mp4")

        val bitmap = StandIn.await<Bitmap?> { ChatPhotoStore.load(photoUrl, 60, it) }
        // The 120×80 source is asked for at 60 and comes back 60 pixels wide.
        assertEquals(60, bitmap!!.width)
        // One load leaves exactly one file in the photo cache directory.
        assertEquals(1, MediaCache.directory(context, MediaCache.Kind.PHOTO).listFiles()!!.size)
        val video = StandIn.await<File?> { ChatVideoStore.cachedFileAsync(context, videoUrl, it) }
        assertEquals(30_000L, video!!.length())
        assertEquals(MediaCache.directory(context, MediaCache.Kind.VIDEO), video.parentFile)

        // With data saving on, a preview that is not on disk yet is not downloaded.
        val other = upload(photo("hill.jpg"), "image/jpeg")
        DataMode.setEnabled(context, true)
        assertNull(StandIn.await<Bitmap?> { ChatPhotoStore.load(other, 60, it) })
        // The count is still one, so the deferred preview wrote nothing to disk.
        assertEquals(1, MediaCache.directory(context, MediaCache.Kind.PHOTO).listFiles()!!.size)
    }
}
