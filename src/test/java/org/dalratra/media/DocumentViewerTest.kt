/*
 * Tests DocumentViewerActivity against small files built in the cache directory. A docx or xlsx is
 * just a zip with the XML parts the reader needs, and a file that is not a zip stands in for an
 * unreadable one. Loading finishes off the main thread. A helper therefore polls the view tree
 * until the loading text disappears, then returns every TextView's text for the assertions.
 */
package org.dalratra.media

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DocumentViewerTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * Writes each path and body pair as one zip entry, replacing any earlier file of that name.
     */
    private fun zip(name: String, vararg entries: Pair<String, String>): File =
        File(context.cacheDir, name).also { file ->
            ZipOutputStream(file.outputStream()).use { out ->
                for ((path, body) in entries) {
                    out.putNextEntry(ZipEntry(path))
                    out.write(body.toByteArray())
                    out.closeEntry()
                }
            }
        }

    /** Shows [file] as the app opens it and returns the page's text. */
    private fun shown(file: File, name: String): String {
        assertTrue(DocumentViewerActivity.supports(name))
        val activity = Robolectric.buildActivity(DocumentViewerActivity::class.java,
            DocumentViewerActivity.intent(context, file, name)).setup().get()
        // A 10-second limit on real time, since loading runs beside the paused main looper.
        val deadline = System.currentTimeMillis() + 10_000
        fun texts(view: android.view.View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        val root = activity.window.decorView
        // Sleeps for real time to let the background load progress, then drains the main looper so
        // its result is posted to the views.
        while (texts(root).any { it == "Загрузка…" } && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // On timeout it returns whatever is shown, placeholder included, so the caller's contains
        // check fails.
        return texts(root).joinToString("\n")
    }

    /** Open a file: docx and xlsx are read into text; an unreadable file says so. */
    @Test
    fun showsDocumentsAsText() {
        // A minimal docx: only word/document.xml, holding one paragraph with one run of text.
        val docx = zip("report.docx", "word/document.xml" to
            """<w:document><w:body><w:p><w:r><w:t>Отчёт за май</w:t></w:r></w:p></w:body></w:document>""")
        assertTrue(shown(docx, "report.docx").contains("Отчёт за май"))

        // A1 is a shared string with index 0, which is "Итого", and B1 holds 42.0. The sheet must
        // show as "Лист 1" followed by a tab-separated row, with 42.0 written as 42.
        val xlsx = zip("table.xlsx",
            "xl/sharedStrings.xml" to """<sst><si><t>Итого</t></si></sst>""",
            "xl/worksheets/sheet1.xml" to
                """<worksheet><sheetData><row r="1"><c r="A1" t="s"><v>0</v></c><c r="B1"><v>42.0</v></c></row></sheetData></worksheet>""")
        val table = shown(xlsx, "table.xlsx")
        assertTrue(table, table.contains("Лист 1\nИтого\t42"))

        // Has a docx name but is not a zip, so the viewer must show its error text.
        val broken = File(context.cacheDir, "broken.docx").apply { writeText("not a zip") }
        assertTrue(shown(broken, "broken.docx").contains("Не удалось открыть документ"))
        assertFalse(DocumentViewerActivity.supports("movie.mkv"))
    }
}
