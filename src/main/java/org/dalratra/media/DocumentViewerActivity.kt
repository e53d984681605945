/*
 * Opens a local document whose path and display name arrive as intent extras and shows the name as
 * a title above a placeholder. It then reads the file on a single background thread and puts the
 * result into the body on the UI thread. The reader is chosen only by the name's extension, not by
 * the file's contents. Spreadsheets become one text block per sheet, with a bold sheet name and
 * tab-separated rows. Callers check supports before building the launch intent with intent.
 */
package org.dalratra.media

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.util.concurrent.Executors

/** Shows a document's text as [Office] reads it; spreadsheets are shown sheet by sheet. */
class DocumentViewerActivity : Activity() {
    /**
     * A single worker thread keeps reading off the UI thread; onDestroy shuts it down.
     */
    private val io = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing path extra becomes an empty path, so the read fails and the error text is
        // shown.
        val file = File(intent.getStringExtra(EXTRA_PATH).orEmpty())
        val name = intent.getStringExtra(EXTRA_NAME).orEmpty()
        val pad = (16 * resources.displayMetrics.density).toInt()
        val title = TextView(this).apply {
            text = name
            textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.BLACK)
            setPadding(pad, pad, pad, pad / 2)
        }
        val body = TextView(this).apply {
            text = "Загрузка…"
            textSize = 15f
            setTextColor(Color.BLACK)
            setTextIsSelectable(true)
            setPadding(pad, 0, pad, pad)
        }
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            // Inside the horizontal scroller, long lines such as sheet rows run past the screen
            // width and can be scrolled sideways.
            addView(HorizontalScrollView(this@DocumentViewerActivity).apply { addView(body) })
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.WHITE)
            addView(page, ViewGroup.LayoutParams(-1, -2))
        })
        // Any exception while reading becomes null, so a failed read and an empty document both
        // show the same error text.
        io.execute {
            val text = runCatching { read(file, name) }.getOrNull()
            runOnUiThread {
                // The activity may be gone by the time the read ends, and its views must not be
                // touched then.
                if (isDestroyed) return@runOnUiThread
                body.text = if (text.isNullOrEmpty()) "Не удалось открыть документ" else text
                // A fixed-width font keeps tab-separated columns closer to aligned.
                if (isSheet(name)) body.typeface = Typeface.MONOSPACE
            }
        }
    }

    override fun onDestroy() {
        io.shutdownNow()
        super.onDestroy()
    }

    /**
     * Example: "Report.DOCX" lowercases to "docx"; a name with no dot yields "" and falls through
     * to plain-text reading.
     */
    private fun read(file: File, name: String): CharSequence = when (extension(name)) {
        "docx" -> Office.docx(file)
        "pptx" -> Office.pptx(file)
        "odt" -> Office.odt(file)
        "xlsx" -> sheets(Office.xlsx(file))
        "ods" -> sheets(Office.ods(file))
        else -> Office.text(file)
    }

    private fun sheets(list: List<Sheet>): CharSequence {
        val out = SpannableStringBuilder()
        for (sheet in list) {
            // Puts a blank line between sheets, but none before the first sheet.
            if (out.isNotEmpty()) out.append("\n\n")
            val from = out.length
            out.append(sheet.name)
            out.setSpan(StyleSpan(Typeface.BOLD), from, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Each row goes on its own line with its cells joined by tabs, so ["a","b"] becomes
            // "a\tb".
            for (row in sheet.rows) out.append('\n').append(row.joinToString("\t"))
        }
        return out
    }

    companion object {
        private const val EXTRA_PATH = "path"
        private const val EXTRA_NAME = "name"
        private val TEXT = setOf("txt", "log", "md", "csv", "json", "xml", "kt", "java", "py", "js", "html", "css")

        private fun extension(name: String) = name.substringAfterLast('.', "").lowercase()

        private fun isSheet(name: String) = extension(name) == "xlsx" || extension(name) == "ods"

        /**
         * Decides which names may open at all: the TEXT extensions plus the office formats that
         * read handles by name; read itself sends every other extension to plain-text reading.
         */
        fun supports(name: String): Boolean =
            extension(name).let { it in TEXT || it in setOf("docx", "pptx", "odt", "xlsx", "ods") }

        fun intent(context: Context, file: File, name: String): Intent =
            Intent(context, DocumentViewerActivity::class.java)
                .putExtra(EXTRA_PATH, file.absolutePath)
                .putExtra(EXTRA_NAME, name)
    }
}
