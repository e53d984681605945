/*
 * Tests inline playback of a received video across two accounts. The sender uploads a 12-frame
 * clip through MediaSender and then sends texts until the video is off screen. The receiver opens
 * the chat with Robolectric's extractor and codec shadows serving the clip from its server URL.
 * ShadowFrameDecoder turns each output buffer into a YUV image, so the preview's decoded frame can
 * be checked pixel by pixel. Drawing the window on every step of the wait loops drives the
 * preview, and scrolling or stopping the activity must stop its decoder.
 */
package org.dalratra.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.media.Image
import android.media.MediaCodec
import android.media.MediaFormat
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import org.dalratra.chat.ChatScreen
import org.dalratra.list.ChatMessageCell
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatPickedMedia
import org.dalratra.model.ChatSeed
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.net.StandIn
import org.dalratra.settings.Screen
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** A received video plays inline in the chat while its bubble shows, and stops when scrolled away or when the screen stops. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFrameDecoder::class])
class InlineVideoTest {
    /**
     * Logs out after each test so the next one starts without a session.
     */
    @After fun tearDown() = AccountSession.logout()

    @Test fun aReceivedVideoPlaysInlineWhileShown() {
        StandIn.ensure()
        val ann = StandIn.signUp("Анна")
        val bob = StandIn.signUp("Борис")
        // Boris sends a clip of red 16x16 frames, then enough texts to push it off the screen.
        AccountSession.apply(bob)
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // One frame's bytes in three runs, matching the plane offsets 0, 256 and 320 that
        // ShadowFrameDecoder reads.
        val red = ByteArray(FRAME) { if (it < 256) 76 else if (it < 320) 85 else -1 }
        // Twelve copies of the frame back to back: 12 × 384 = 4608 bytes.
        val clip = File(context.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(FRAME * 12) { red[it % FRAME] }) }
        MediaSender.enqueue(context, ann.user.id, ChatSeed(id = 5, outgoing = true, kind = ChatItemKind.VIDEO, text = "", time = "12:00"),
            listOf(ChatPickedMedia("clip", 1f, true, 3, Uri.fromFile(clip).toString())))
        // Waits up to 30 seconds until the server holds the sent video message.
        StandIn.until(30_000) { ChatScreen.server(bob, ann).isNotEmpty() }
        val url = ServerApi.absolute(ChatScreen.server(bob, ann).single().fileUrl)
        // These texts come after the video, so at the bottom of the chat its bubble is off screen.
        repeat(10) { ChatScreen.send(bob, ann, "Сообщение $it") }
        // Switches to the receiving account, whose view of the chat is tested.
        AccountSession.logout()
        AccountSession.apply(ann)

        // The device's demuxer and decoder for the clip: one raw I420 frame per sample.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(url), MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16), clip.readBytes())
        // Input and output buffers of one frame each. Copying input to output unchanged makes
        // every decoded frame the raw bytes of the clip.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(FRAME, FRAME) { input, output -> output.put(input) })

        val controller = ChatScreen.open(bob)
        val chat = controller.get()
        val scratch = Canvas(Bitmap.createBitmap(chat.window.decorView.width, chat.window.decorView.height, Bitmap.Config.ARGB_8888))
        // Robolectric draws nothing: each frame draws the screen as the display would.
        fun frames(done: () -> Boolean) = ChatScreen.until { chat.window.decorView.draw(scratch); done() }
        // Null when no preview, or more than one, is shown inside a message cell.
        fun preview() = Screen.all(chat.list).filterIsInstance<ChatVideoPreviewView>().singleOrNull { it.isShown && it.parent is ChatMessageCell }
        fun scroll(dy: Int) { chat.list.scrollBy(0, dy); Screen.idle(100) }

        // A large upward scroll reaches the top of the chat, where the video's row is.
        scroll(-100_000)
        frames { preview()?.captureFrame() != null }
        val playing = preview()!!
        assertTrue(playing.isPreviewActive && playing.isPlaying())
        // The centre pixel of the decoded 16x16 frame must come out strongly red.
        val pixel = playing.captureFrame()!!.getPixel(8, 8)
        assertTrue("decoded ${Integer.toHexString(pixel)}", Color.red(pixel) > 200 && Color.green(pixel) < 40 && Color.blue(pixel) < 40)

        // Scrolled away the decoder stops; scrolled back the same row plays again.
        scroll(100_000)
        // The same view object that played must report it stopped once its row is scrolled away.
        frames { !playing.isPlaying() }

        scroll(-100_000)
        frames { preview()?.isPlaying() == true }
        // Found again, because the row may be bound to a different preview view after scrolling
        // back.
        val again = preview()!!
        controller.pause().stop()
        assertFalse(again.isPlaying())
    }

    private companion object {
        /**
         * One I420 frame: 16 × 16 = 256 luma bytes plus two 64-byte chroma planes, 384 in all.
         */
        const val FRAME = 16 * 16 * 3 / 2
    }
}

/** The device decoder's output as images: each output buffer holds one 16x16 I420 frame. */
@Implements(MediaCodec::class)
class ShadowFrameDecoder : ShadowMediaCodec() {
    @Implementation
    protected fun getOutputImage(index: Int): Image {
        val out = getBuffer(false, index)!!
        // Reads through a rewound duplicate, so the codec buffer's own position and limit stay
        // untouched.
        val bytes = ByteArray(16 * 16 * 3 / 2).also { out.duplicate().apply { rewind() }.get(it) }
        fun plane(offset: Int, size: Int, row: Int) = object : Image.Plane() {
            override fun getRowStride() = row
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes, offset, size).slice()
        }
        // The Y plane has row stride 16, and each chroma plane is 8x8 with row stride 8 and pixel
        // stride 1.
        val planes = arrayOf(plane(0, 256, 16), plane(256, 64, 8), plane(320, 64, 8))
        return object : Image() {
            // Marks the image valid, since Image's own accessors refuse an image that is not.
            init { mIsImageValid = true }
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = 16
            override fun getHeight() = 16
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = planes
            override fun close() = Unit
        }
    }
}
