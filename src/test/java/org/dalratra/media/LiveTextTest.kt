/*
 * Tests ChatPhotoText text recognition on a PNG from the test resources, decoded with ImageIO and
 * copied into a Bitmap. Recognition answers through a callback. The test polls it with real
 * sleeps, draining the main looper each time, for up to 60 seconds. It then checks the words in
 * reading order and their boxes as fractions of the image.
 */
package org.dalratra.media

import android.graphics.Bitmap
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import javax.imageio.ImageIO
import org.dalratra.media.viewer.ChatPhotoText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveTextTest {
    /** Live text: the photo's words come back with their boxes, Russian and English alike. */
    @Test
    fun recognizesWordsOnAPhoto() {
        val image = ImageIO.read(javaClass.getResourceAsStream("/media/live-text.png"))
        val bitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
        // getRGB returns packed ARGB ints row by row, in the same layout setPixels expects with
        // the image width as stride.
        bitmap.setPixels(image.getRGB(0, 0, image.width, image.height, null, 0, image.width), 0, image.width,
            0, 0, image.width, image.height)
        var words: List<ChatPhotoText.Word>? = null
        ChatPhotoText.recognize(ApplicationProvider.getApplicationContext(), bitmap) { words = it }
        val deadline = System.currentTimeMillis() + 60_000
        while (words == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val found = words!!
        assertEquals(listOf("Привет", "Hello"), found.map { it.text })
        // Every box must be well-formed and lie within the image, given as fractions no greater
        // than 1.
        assertTrue(found.all { it.left < it.right && it.right <= 1f && it.top < it.bottom && it.bottom <= 1f })
        // The first word ends before the second begins, so the words come back left to right.
        assertTrue(found[0].right <= found[1].left)
    }
}
