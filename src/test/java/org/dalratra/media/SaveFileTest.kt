/*
 * Launches SaveFileActivity with a text file and checks that it requests a create-document target
 * carrying the file's name and MIME type. It then answers that request with a file URI under
 * filesDir and verifies that the contents were copied there and that the activity finishes.
 */
package org.dalratra.media

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SaveFileTest {
    /** Save a file: the user picks a place, the file is copied there and the screen closes. */
    @Test
    fun copiesTheFileWhereTheUserPicks() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val source = File(context.cacheDir, "notes.txt").apply { writeText("список покупок") }
        val controller = Robolectric.buildActivity(SaveFileActivity::class.java,
            SaveFileActivity.intent(context, source, "notes.txt", "text/plain")).setup()
        val activity = controller.get()
        // setup() has already run the launch, and the picker was started for a result during it.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.action)
        assertEquals("notes.txt", pick.intent.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("text/plain", pick.intent.type)

        val target = File(context.filesDir, "picked/notes.txt").apply { parentFile!!.mkdirs() }
        // Delivers RESULT_OK with a file URI as the chosen place. Idling the main looper
        // afterwards lets the copy and the finish run before the asserts.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("список покупок", target.readText())
        assertTrue(activity.isFinishing)
    }
}
