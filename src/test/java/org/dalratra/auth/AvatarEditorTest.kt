/*
 * Checks that the avatar editor turns a picked photo into a square avatar file. The test writes a
 * 1200 by 800 PNG to the cache dir and opens AvatarEditorActivity with the intent built for its
 * file URI. It taps the "Готово" label that find locates, then reads the result: RESULT_OK, a
 * non-empty file named by the avatar_path extra, a size of 640 by 640, and the activity finishing.
 */
package org.dalratra.auth

import android.app.Activity
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.dalratra.media.AvatarEditorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AvatarEditorTest {

    /**
     * Searches depth-first over children in order and returns the first TextView whose text equals
     * the label, or null when none does.
     */
    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun doneCropsThePhotoIntoASquareAvatarFile() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val photo = File(context.cacheDir, "picked.png")
        ImageIO.write(BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB), "png", photo)
        val activity = Robolectric.buildActivity(
            AvatarEditorActivity::class.java, AvatarEditorActivity.intent(context, Uri.fromFile(photo)),
        ).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        find(activity.window.decorView, "Готово")!!.performClick()

        val shadow = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        val avatar = File(shadow.resultIntent.getStringExtra("avatar_path")!!)
        assertTrue(avatar.length() > 0)
        // Bounds-only decoding fills outWidth and outHeight from the file header without building
        // the bitmap.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(avatar.path, bounds)
        assertEquals(640, bounds.outWidth)
        assertEquals(640, bounds.outHeight)
        assertTrue(activity.isFinishing)
    }
}
