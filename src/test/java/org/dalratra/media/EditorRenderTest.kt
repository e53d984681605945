package org.dalratra.media

import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The photo editor's render: a filter, a quarter turn and a crop, and the square filter thumbnails. */
@RunWith(RobolectricTestRunner::class)
class EditorRenderTest {
    @Test fun rendersTurnCropAndThumbnails() {
        val photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        val state = ChatMediaEditState().apply {
            filterId = "sepia"
            rotation = 1
            crop.set(0.25f, 0f, 0.75f, 0.5f)
            warmth = 20f
        }
        val out = ChatMediaEditRender.render(photo, state, applyCrop = true)
        assertNotSame(photo, out)
        assertEquals(150, out.width)
        assertEquals(200, out.height)
        // Without the crop only the turn changes the shape; the source stays as it was.
        val uncropped = ChatMediaEditRender.render(photo, state, applyCrop = false)
        assertEquals(300, uncropped.width)
        assertEquals(400, uncropped.height)
        assertFalse(photo.isRecycled)
        assertEquals(400, photo.width)

        val thumb = ChatMediaEditRender.thumbnail(photo, state, "mono", 96)
        assertEquals(96, thumb.width)
        assertEquals(96, thumb.height)
        assertEquals("sepia", state.filterId)
        assertEquals(0.25f, state.crop.left)
    }
}
