/*
 * Opens the system create-document picker with the name and MIME type from its extras. It then
 * copies the file at the path extra into the picked document and reports the outcome in a toast.
 * It finishes itself on success, failure and cancel alike, so it shows no screen of its own.
 */
package org.dalratra.media

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import java.io.File

/** Asks the user where to save a file (the system's create-document picker) and copies it there. */
class SaveFileActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored instance does not launch the picker again, so no second picker opens, and the
        // result still reaches onActivityResult.
        if (savedInstanceState != null) return
        val pick = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(intent.getStringExtra(EXTRA_MIME) ?: "application/octet-stream")
            .putExtra(Intent.EXTRA_TITLE, intent.getStringExtra(EXTRA_NAME))
        // When no activity can take the picker, startActivityForResult throws; the failure is
        // reported and the activity closes.
        if (runCatching { startActivityForResult(pick, REQUEST) }.isFailure) {
            Toast.makeText(applicationContext, "Не удалось сохранить файл", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val target = data?.data
        if (requestCode == REQUEST && resultCode == RESULT_OK && target != null) {
            // A null output stream trips !! and, like any copy error, counts as a failure.
            val ok = runCatching {
                contentResolver.openOutputStream(target)!!.use { out -> file().inputStream().use { it.copyTo(out) } }
            }.isSuccess
            Toast.makeText(applicationContext, if (ok) "Файл сохранён" else "Не удалось сохранить файл",
                Toast.LENGTH_SHORT).show()
        }
        // Also reached when the user cancels or the result belongs to another request.
        finish()
    }

    private fun file() = File(intent.getStringExtra(EXTRA_PATH).orEmpty())

    companion object {
        private const val REQUEST = 1
        private const val EXTRA_PATH = "path"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_MIME = "mime"

        fun intent(context: Context, file: File, name: String, mime: String): Intent =
            Intent(context, SaveFileActivity::class.java)
                .putExtra(EXTRA_PATH, file.absolutePath)
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_MIME, mime)
    }
}
