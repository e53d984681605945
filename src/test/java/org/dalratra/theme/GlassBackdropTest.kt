/*
 * Checks GlassBackdrop.apply on a 16×16 bitmap that is opaque white on the left and fully
 * transparent on the right. It must return the same bitmap, and the frosting must lower alpha at
 * x=6 and raise it at x=9.
 */
package org.dalratra.theme

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlassBackdropTest {
    @Test
    fun backdropFrostsTheSnapshotInPlace() {
        val raw = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)
        for (x in 0 until 8) for (y in 0 until 16) raw.setPixel(x, y, Color.WHITE)
        val frosted = GlassBackdrop.apply(raw, 16)
        assertSame(raw, frosted)
        assertTrue(Color.alpha(frosted.getPixel(6, 8)) < 255 && Color.alpha(frosted.getPixel(9, 8)) > 0)
    }
}
