/*
 * Checks how ChatDustOverlay plays a deleted bubble's snapshot as a plain fade. play calls the
 * start callback at once and makes the overlay visible. After 300 ms of looper time and one draw,
 * the done callback has run, the snapshot bitmap is recycled and the overlay is invisible again.
 */
package org.dalratra.chrome

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatDustOverlayTest {
    @Test
    fun deletedBubbleFadesOutWhenThereIsNoGl() {
        val overlay = ChatDustOverlay(ApplicationProvider.getApplicationContext())
        val exactly = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY)
        overlay.measure(exactly, exactly)
        overlay.layout(0, 0, 400, 400)
        val shot = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888)
        var started = 0
        var done = 0
        // The target rect is 100×40, the same size as the bitmap.
        overlay.play(shot, RectF(10f, 10f, 110f, 50f), { started++ }, { done++ })
        assertEquals(1, started)
        assertEquals(View.VISIBLE, overlay.visibility)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        overlay.draw(Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)))
        assertEquals(1, done)
        assertTrue(shot.isRecycled)
        assertEquals(View.INVISIBLE, overlay.visibility)

        // A degenerate frame is skipped at once, its bitmap recycled.
        val tiny = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // started stays at 1 here, so a skipped play never reports a start, while done still fires
        // once and reaches 2.
        overlay.play(tiny, RectF(0f, 0f, 1f, 1f), { started++ }, { done++ })
        assertEquals(1, started)
        assertEquals(2, done)
        assertTrue(tiny.isRecycled)
    }
}
