/*
 * Turns plain text files and zipped office documents into text for display. text() reads raw bytes
 * and picks the charset from a BOM. docx, pptx and odt each stream one or more XML entries through
 * a pull parser in a single forward loop and build a SpannableStringBuilder with bold and size
 * spans. xlsx and ods return one Sheet of string rows per sheet. In every loop, local flags and
 * depth counters decide which TEXT events are kept, and the zip-based readers use MAX_ROWS and
 * MAX_COLS to cap the rows and cells they store.
 */
package org.dalratra.media

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Xml
import java.io.File
import java.math.BigDecimal
import java.math.MathContext
import java.util.Locale
import java.util.zip.ZipFile
import org.xmlpull.v1.XmlPullParser

/**
 * Выгрузка документов в текст. Файлы читаются через [ZipFile] и pull-парсер
 * (android.util.Xml); лимиты по строкам/колонкам ограничивают размер вывода таблиц.
 *
 * Возвращают [CharSequence]: абзацы/заголовки несут реальные span-атрибуты
 * (полужирный/курсив/размер), а не «видимые» символы разметки.
 */
object Office {

    /** Лимит строк/колонок при выгрузке таблиц. */
    private const val MAX_ROWS = 3000
    /**
     * Also caps how many spaces one text:s element may expand to in the odt and ods readers.
     */
    private const val MAX_COLS = 120

    /** Текстовый/код-файл: до 2 МБ сырого текста (UTF-16 по BOM, иначе UTF-8);
     *  обрезанный текст помечается «…». */
    fun text(file: File): String {
        // The loop keeps reading because one read() may return fewer bytes than asked. A 5 MB file
        // gives a limit of 2097152, so only the first 2 MiB are decoded.
        val bytes = file.inputStream().use { input ->
            val limit = minOf(file.length(), 2L * 1024 * 1024).toInt()
            val buffer = ByteArray(limit)
            var read = 0
            while (read < limit) {
                val chunk = input.read(buffer, read, limit - read)
                if (chunk < 0) break
                read += chunk
            }
            // Keeps only the bytes actually read, in case the stream ended before the limit.
            buffer.copyOf(read)
        }
        // Both BOM orders go to the UTF_16 decoder, which reads the BOM to pick little- or
        // big-endian order. Any other start is decoded as UTF-8.
        val text = if (bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()) {
            String(bytes, Charsets.UTF_16)
        } else if (bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte()) {
            String(bytes, Charsets.UTF_16)
        } else {
            String(bytes, Charsets.UTF_8)
        }
        // Compares the file length with the decoded byte count. A 3 MB file read as 2 MiB gets a
        // newline and "…" appended.
        return if (file.length() > bytes.size) "$text\n…" else text
    }

    /** Parser к одной записи zip; null если записи нет. Namespaces выключены умышленно —
     *  нам нужны имена тегов как есть. */
    private fun ZipFile.parser(entryName: String): XmlPullParser? {
        // Returning null lets each caller bail out with an empty result when the entry is absent.
        val entry = getEntry(entryName) ?: return null
        val parser = Xml.newPullParser()
        // Because namespaces are not processed, tag names keep their prefixes ("w:p", "a:t",
        // "text:p"), and attributes must be looked up by their full prefixed name with a null
        // namespace.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(getInputStream(entry), "UTF-8")
        return parser
    }

    /** Истинность OOXML ON/OFF-атрибута: w:b, w:i и т.п. включены, если значение отсутствует
     *  или не равно явно-выключающим значениям. */
    private fun on(value: String?): Boolean {
        // Examples: a bare element such as w:b with no w:val gives null, which counts as on; "0"
        // is off; "1" or "true" is on.
        return value == null || value != "0" && value != "false" && value != "none"
    }

    /** .docx: абзацы word/document.xml с настоящим форматированием —
     *  полужирный/курсив (`w:b`/`w:i` внутри `w:rPr`), заголовки стилями `Heading`/`Title`
     *  (`w:pStyle`) с пропорционально увеличенным шрифтом, маркированные пункты
     *  (`w:numPr` → префикс «• »), таблицы (ячейки одна строка через « │ »).
     *  Сноски/колонтитулы не тянем — только основное содержимое. */
    fun docx(file: File): CharSequence {
        // use closes the archive on every exit, including the early return when document.xml is
        // missing.
        ZipFile(file).use { zip ->
            val parser = zip.parser("word/document.xml") ?: return ""
            val out = SpannableStringBuilder()
            // Collects the runs of the current paragraph with their style spans until endParagraph
            // moves them into out or into the current cell.
            val para = SpannableStringBuilder()
            var tables = 0                       // глубина вложенности таблиц; 0 = не таблица
            val cell = StringBuilder()           // накопитель текущей ячейки таблицы
            val row = mutableListOf<String>()
            var bold = false
            var italic = false
            var heading = 0                      // 0 нет, 1 = Title/Heading1, 2 = Heading2+
            var listItem = false
            var inText = false
            var runProps = false                 // внутри w:rPr
            var inTabs = false                   // внутри w:tabs (позиции табуляции)

            // Called at each closing w:p. Inside a table, the paragraph text is flattened with
            // toString, so its spans are lost, and it is joined into the cell with a space.
            // Outside a table, the spanned text is copied into out. heading and listItem are reset
            // because they come from that paragraph's own properties.
            fun endParagraph() {
                if (tables > 0) {
                    // Внутри таблицы — в ячейку, в одну строку (абзацы схлопываются).
                    if (cell.isNotEmpty() && para.isNotEmpty()) cell.append(' ')
                    cell.append(para.toString().trim())
                } else {
                    val start = out.length
                    if (listItem) out.append("• ")
                    out.append(para)
                    if (heading > 0) {
                        // The span starts at start, so it also covers the bullet.
                        // EXCLUSIVE_EXCLUSIVE keeps later text from inheriting it.
                        out.setSpan(StyleSpan(Typeface.BOLD), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        out.setSpan(
                            RelativeSizeSpan(if (heading == 1) 1.40f else 1.20f),
                            start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                        )
                    }
                    out.append('\n')
                }
                para.clear()
                // Removes any spans left on the builder, so the next paragraph starts unstyled.
                para.clearSpans()
                heading = 0
                listItem = false
            }

            while (true) { when (parser.next()) {
                XmlPullParser.END_DOCUMENT -> break
                // bold and italic change only inside w:rPr, and each w:r resets them, so a run
                // never inherits formatting from the run before it. A w:tab inside w:tabs is a
                // tab-stop definition and adds no character.
                XmlPullParser.START_TAG -> when (parser.name) {
                    "w:tbl" -> tables++
                    "w:pStyle" -> {
                        // Lowercasing with Locale.US keeps the comparison independent of the
                        // device locale.
                        val style = (parser.getAttributeValue(null, "w:val") ?: "").lowercase(Locale.US)
                        // Traces: "Title" or "Heading1" give 1; "Heading2" or "Subtitle" give 2;
                        // "Заголовок1" gives 2, because the first branch requires the "heading"
                        // prefix; any other style keeps the current level.
                        heading = when {
                            style == "title" || style.endsWith("1") && style.startsWith("heading") -> 1
                            style.startsWith("heading") || style.startsWith("заголовок") || style == "subtitle" -> 2
                            else -> heading
                        }
                    }
                    "w:numPr" -> listItem = true
                    "w:rPr" -> runProps = true
                    "w:b" -> if (runProps) bold = on(parser.getAttributeValue(null, "w:val"))
                    "w:i" -> if (runProps) italic = on(parser.getAttributeValue(null, "w:val"))
                    "w:br", "w:cr" -> para.append('\n')
                    "w:tabs" -> inTabs = true
                    "w:tab" -> if (!inTabs) para.append('\t')
                    "w:r" -> { bold = false; italic = false }
                    "w:t" -> inText = true
                }
                // Only character data inside w:t is kept; whitespace between other tags is
                // ignored.
                XmlPullParser.TEXT -> if (inText) {
                    val from = para.length
                    para.append(parser.text)
                    // The flags of the current run pick the span style; for example, bold and
                    // italic together give BOLD_ITALIC.
                    val style = when {
                        bold && italic -> Typeface.BOLD_ITALIC
                        bold -> Typeface.BOLD
                        italic -> Typeface.ITALIC
                        else -> null
                    }
                    if (style != null) {
                        para.setSpan(StyleSpan(style), from, para.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                XmlPullParser.END_TAG -> when (parser.name) {
                    "w:t" -> inText = false
                    "w:rPr" -> runProps = false
                    "w:tabs" -> inTabs = false
                    "w:p" -> endParagraph()
                    "w:tc" -> {
                        // A cell's text is collected in cell by endParagraph and added to the row
                        // when the cell closes.
                        row += cell.toString()
                        cell.clear()
                    }
                    "w:tr" -> {
                        // Строка таблицы — ячейки в одну строку; полностью пустые пропускаем.
                        if (row.any { it.isNotBlank() }) out.append(row.joinToString("  │  ")).append('\n')
                        // Cleared even when the row was skipped, so its cells never spill into the
                        // next row.
                        row.clear()
                    }
                    "w:tbl" -> {
                        // Clamping at zero keeps a stray closing w:tbl from driving the depth
                        // negative. Only the outermost table adds a blank line after it.
                        tables = (tables - 1).coerceAtLeast(0)
                        if (tables == 0) out.append('\n')
                    }
                }
            } }
            return out
        }
    }

    /** .pptx: текст в каждом ppt/slides/slideN.xml — абзацы `a:p`, полужирный
     *  номер слайда. */
    fun pptx(file: File): CharSequence {
        // Slides are ordered by the number in their file name: "slide10.xml" gives 10, so it
        // follows slide2. A plain string sort would put it first.
        ZipFile(file).use { zip ->
            val slides = zip.entries().asSequence().map { it.name }
                .filter { it.matches(Regex("""ppt/slides/slide\d+\.xml""")) }
                .sortedBy { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
                .toList()
            val out = SpannableStringBuilder()
            slides.forEachIndexed { index, name ->
                val from = out.length
                // The label comes from the position in the sorted list, so files slide1 and slide3
                // are labelled 1 and 2.
                out.append("Слайд ${index + 1}\n")
                out.setSpan(StyleSpan(Typeface.BOLD), from, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                out.setSpan(RelativeSizeSpan(1.2f), from, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // Returning here skips only this slide's body; its header has already been
                // written.
                val parser = zip.parser(name) ?: return@forEachIndexed
                val paragraph = StringBuilder()
                var text = false
                while (true) { when (parser.next()) {
                    XmlPullParser.END_DOCUMENT -> break
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "a:t" -> text = true
                        "a:br" -> paragraph.append('\n')
                    }
                    XmlPullParser.TEXT -> if (text) paragraph.append(parser.text)
                    // At the end of each a:p, the paragraph is trimmed and written if it is not
                    // blank, and the buffer is always cleared.
                    XmlPullParser.END_TAG -> when (parser.name) {
                        "a:t" -> text = false
                        "a:p" -> { if (paragraph.isNotBlank()) out.append(paragraph.toString().trim()).append('\n'); paragraph.clear() }
                    }
                } }
                // Adds a blank line after each slide.
                out.append('\n')
            }
            return out
        }
    }

    /** .odt: абзацы text:p/text:h из `content.xml`; вложенные блоки сливаются
     *  во внешний. Заголовок text:h — полужирный, крупнее (аналог heading в docx). */
    fun odt(file: File): CharSequence {
        ZipFile(file).use { zip ->
            val parser = zip.parser("content.xml") ?: return ""
            val out = SpannableStringBuilder()
            val cur = StringBuilder()
            var inBlock = 0          // глубина text:p/text:h вложенности
            var isHeading = false    // в текущем блоке встретился text:h
            while (true) { when (parser.next()) {
                XmlPullParser.END_DOCUMENT -> break
                // A text:s element carries a space count in text:c. For example, c="4" adds four
                // spaces, a missing or bad value adds one, and counts above MAX_COLS (120) are
                // clamped.
                XmlPullParser.START_TAG -> when (parser.name) {
                    "text:p", "text:h" -> { inBlock++; if (parser.name == "text:h") isHeading = true }
                    "text:s" -> {
                        val c = (parser.getAttributeValue(null, "text:c")?.toIntOrNull() ?: 1)
                            .coerceIn(1, MAX_COLS)
                        cur.append(" ".repeat(c))
                    }
                    "text:tab" -> cur.append('\t')
                    "text:line-break" -> cur.append('\n')
                }
                // Character data outside any text:p or text:h is dropped.
                XmlPullParser.TEXT -> if (inBlock > 0) cur.append(parser.text)
                // Nested blocks only change the depth. Their text accumulates in cur, which is
                // flushed at the outermost close, and isHeading stays set if any text:h occurred
                // inside.
                XmlPullParser.END_TAG -> if (parser.name == "text:p" || parser.name == "text:h") {
                    inBlock--
                    if (inBlock == 0) {
                        val from = out.length
                        out.append(cur).append('\n')
                        // The heading spans cover the block and its trailing newline.
                        if (isHeading) {
                            out.setSpan(StyleSpan(Typeface.BOLD), from, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            out.setSpan(RelativeSizeSpan(1.25f), from, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        cur.clear()
                        isHeading = false
                    }
                }
            } }
            return out
        }
    }

    /** .xlsx: все листы книги. Значения из sharedStrings (<si>, в т.ч. rich-text
     *  из вложенных <r><t>), ячейки с t="b" — ИСТИНА/ЛОЖЬ, строки с r= (с пропусками)
     *  встают на свои места. Дробные числа округляются до 12 значащих цифр. */
    fun xlsx(file: File): List<Sheet> {
        ZipFile(file).use { zip ->
            val shared = mutableListOf<String>()
            zip.parser("xl/sharedStrings.xml")?.let { parser ->
                val item = StringBuilder()
                var text = false
                var phonetic = false    // <rPh> — фонетика, не учитываем
                while (true) { when (parser.next()) {
                    XmlPullParser.END_DOCUMENT -> break
                    // Each si resets item, so all t runs inside one si, including rich-text runs,
                    // are joined into a single string.
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "si" -> item.clear()
                        "rPh" -> phonetic = true
                        "t" -> text = true
                    }
                    // t elements inside rPh are excluded from the string.
                    XmlPullParser.TEXT -> if (text && !phonetic) item.append(parser.text)
                    XmlPullParser.END_TAG -> when (parser.name) {
                        "rPh" -> phonetic = false
                        "t" -> text = false
                        "si" -> shared += item.toString()
                    }
                } }
            }

            // Имена листов ↔ файлы — через workbook.xml и его связи: порядок файлов
            // в архиве не обязан совпадать с порядком листов.
            val rels = mutableMapOf<String, String>()  // rId → путь внутри zip
            zip.parser("xl/_rels/workbook.xml.rels")?.let { parser ->
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.eventType == XmlPullParser.START_TAG && parser.name == "Relationship") {
                        val id = parser.getAttributeValue(null, "Id") ?: ""
                        val target = parser.getAttributeValue(null, "Target") ?: ""
                        // Relative targets are resolved against xl/, and absolute ones lose their
                        // leading slash. "worksheets/sheet1.xml" becomes
                        // "xl/worksheets/sheet1.xml", and "/xl/worksheets/sheet2.xml" becomes
                        // "xl/worksheets/sheet2.xml".
                        rels[id] = if (target.startsWith("/")) target.removePrefix("/") else "xl/$target"
                    }
                }
            }
            val sheetFiles = mutableListOf<Pair<String, String>>()  // (имя, путь в zip)
            zip.parser("xl/workbook.xml")?.let { parser ->
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.eventType == XmlPullParser.START_TAG && parser.name == "sheet") {
                        val name = parser.getAttributeValue(null, "name") ?: ""
                        // "r:id" is matched by its literal prefixed name, because namespaces are
                        // not processed.
                        val rid = parser.getAttributeValue(null, "r:id") ?: ""
                        // A sheet whose r:id has no relationship entry is left out of sheetFiles.
                        rels[rid]?.let { sheetFiles += name to it }
                    }
                }
            }
            // The fallback sorts entry names as strings, so sheet10.xml comes before sheet2.xml.
            if (sheetFiles.isEmpty()) {
                // Листы не сопоставились — берём файлы листов по порядку имён.
                zip.entries().asSequence().map { it.name }
                    .filter { it.matches(Regex("""xl/worksheets/sheet\d+\.xml""")) }
                    .sorted().forEachIndexed { i, path -> sheetFiles += "Лист ${i + 1}" to path }
            }

            val result = mutableListOf<Sheet>()
            for ((sheetName, path) in sheetFiles) {
                val parser = zip.parser(path) ?: continue
                // Each row's position in the list is its 1-based row number minus one.
                val rows = mutableListOf<MutableList<String>>()
                var row: MutableList<String>? = null
                var col = 0
                var type = ""
                var cur = StringBuilder()
                var inCell = false
                loop@ while (true) { when (parser.next()) {
                    XmlPullParser.END_DOCUMENT -> break
                    // A c element takes its column from its reference through columnOf, for
                    // example "C7" gives 2. Without a reference, it takes the running counter.
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "row" -> {
                            // Example: with two rows stored, r="5" gives target 4, so two empty
                            // rows are added at indices 2 and 3 before the new row at index 4.
                            val idx = parser.getAttributeValue(null, "r")?.toIntOrNull() ?: (rows.size + 1)
                            val target = idx - 1
                            // Breaking the labelled loop stops parsing this sheet, but the rows
                            // read so far are kept.
                            if (target >= MAX_ROWS) break@loop  // лимит строк — дальше не читаем
                            while (rows.size < target) rows.add(mutableListOf())
                            row = mutableListOf()
                            rows.add(row)
                            col = 0
                        }
                        "c" -> {
                            // Позиция — из r= (пропуски пустых ячеек не съезжают), без
                            // r= — счётчик текущей позиции.
                            col = parser.getAttributeValue(null, "r")?.let(::columnOf) ?: col
                            // An empty type falls through to number() when the cell closes; cur is
                            // replaced so no text carries over from the previous cell.
                            type = parser.getAttributeValue(null, "t") ?: ""
                            cur = StringBuilder()
                        }
                        "v", "t" -> inCell = true
                    }
                    // Both v and t are read, so inline strings (is/t) are captured as well as
                    // stored values.
                    XmlPullParser.TEXT -> if (inCell) cur.append(parser.text)
                    XmlPullParser.END_TAG -> when (parser.name) {
                        "v", "t" -> inCell = false
                        "c" -> {
                            // row is null for a c element that appears before any row element, and
                            // such a cell is dropped. Columns at or beyond MAX_COLS are also
                            // dropped.
                            val target = row
                            if (target != null && col < MAX_COLS) {
                                val raw = cur.toString()
                                // Example: type "s" with raw "3" gives shared[3]. A non-numeric or
                                // out-of-range index gives "". Type "b" with "1" gives ИСТИНА, and
                                // anything else gives ЛОЖЬ.
                                val value = when (type) {
                                    "s" -> shared.getOrNull(raw.trim().toIntOrNull() ?: -1) ?: ""
                                    "inlineStr", "str", "e" -> raw
                                    "b" -> if (raw.trim() == "1") "ИСТИНА" else "ЛОЖЬ"
                                    else -> number(raw)
                                }
                                // Пропущенные ячейки заполняем пустыми, чтобы значения не съезжали влево.
                                while (target.size < col) target.add("")
                                // Example: a row holding two values with col = 5 is padded at
                                // indices 2 to 4, then the value is appended. If the column
                                // already exists, its value is replaced.
                                if (target.size == col) target.add(value) else target[col] = value
                            }
                            // Advancing after every cell lets a following c element without r land
                            // in the next column.
                            col++
                        }
                    }
                } }
                result += Sheet(sheetName, trim(rows))
            }
            return result
        }
    }

    /** .ods: таблицы content.xml. Повторы ячеек/строк (number-columns-repeated,
     *  number-rows-repeated) режутся лимитами: не больше MAX_COLS колонок на строку
     *  и MAX_ROWS строк на лист. Абзацы ячейки разделяются переносом строки. */
    fun ods(file: File): List<Sheet> {
        ZipFile(file).use { zip ->
            val parser = zip.parser("content.xml") ?: return emptyList()
            val result = mutableListOf<Sheet>()
            // A new list is created at each table start, so each Sheet keeps its own rows.
            var rows = mutableListOf<MutableList<String>>()
            var name = ""
            var row: MutableList<String>? = null
            var cellRepeat = 1
            var rowRepeat = 1
            val cell = StringBuilder()
            var paragraphs = 0
            var inCell = false
            while (true) { when (parser.next()) {
                XmlPullParser.END_DOCUMENT -> break
                XmlPullParser.START_TAG -> when (parser.name) {
                    "table:table" -> { name = parser.getAttributeValue(null, "table:name") ?: ""; rows = mutableListOf() }
                    "table:table-row" -> {
                        row = mutableListOf()
                        // Large repeat counts are capped at MAX_ROWS; for example, 1048000
                        // repeated empty rows become at most 3000.
                        rowRepeat = (parser.getAttributeValue(null, "table:number-rows-repeated")?.toIntOrNull() ?: 1)
                            .coerceIn(1, MAX_ROWS)
                    }
                    "table:table-cell", "table:covered-table-cell" -> {
                        cell.clear()
                        // The column repeat count is clamped to 1 through MAX_COLS, so a cell
                        // repeated 16000 times adds at most 120 copies.
                        cellRepeat = (parser.getAttributeValue(null, "table:number-columns-repeated")?.toIntOrNull() ?: 1)
                            .coerceIn(1, MAX_COLS)
                        paragraphs = 0
                        inCell = true
                    }
                    "text:p" -> if (inCell) {
                        // The paragraph counter puts a newline between the paragraphs of one cell,
                        // and no newline before the first.
                        if (paragraphs > 0) cell.append('\n')
                        paragraphs++
                    }
                    "text:s" -> if (inCell) {
                        val c = (parser.getAttributeValue(null, "text:c")?.toIntOrNull() ?: 1)
                            .coerceIn(1, MAX_COLS)
                        cell.append(" ".repeat(c))
                    }
                }
                // Text counts only after a text:p has opened inside the cell.
                XmlPullParser.TEXT -> if (inCell && paragraphs > 0) cell.append(parser.text)
                XmlPullParser.END_TAG -> when (parser.name) {
                    "table:table-cell", "table:covered-table-cell" -> {
                        val target = row
                        if (target != null) {
                            // For example, a cell "x" repeated 3 times adds three "x" values, but
                            // never beyond MAX_COLS in the row.
                            repeat(cellRepeat) { if (target.size < MAX_COLS) target.add(cell.toString()) }
                        }
                        inCell = false
                    }
                    "table:table-row" -> {
                        val target = row ?: mutableListOf()
                        // Each repetition stores its own copy of the row. This matters because
                        // trim later edits the rows in place, and shared lists would be trimmed
                        // together.
                        repeat(rowRepeat) { if (rows.size < MAX_ROWS) rows.add(ArrayList(target)) }
                        row = null
                    }
                    "table:table" -> result += Sheet(name, trim(rows))
                }
            } }
            return result
        }
    }

    /** Хвостовые пустые ячейки в строках и пустые хвостовые строки долой. */
    private fun trim(rows: MutableList<MutableList<String>>): List<List<String>> {
        // Blank trailing cells are removed from each row, then the empty rows left at the end are
        // dropped; empty rows in the middle stay. For example, [["a",""],[""]] becomes [["a"]].
        for (r in rows) while (r.isNotEmpty() && r.last().isBlank()) r.removeAt(r.lastIndex)
        while (rows.isNotEmpty() && rows.last().isEmpty()) rows.removeAt(rows.lastIndex)
        return rows
    }

    /** «B3» → индекс колонки 1; «AA12» → 26. */
    private fun columnOf(ref: String): Int {
        // Reads the leading letters as a base-26 number. "AA12" gives 1, then 1·26+1 = 27, and the
        // final minus one makes 26. A reference with no letters gives -1, which is clamped to 0.
        var idx = 0
        for (ch in ref) {
            if (!ch.isLetter()) break
            idx = idx * 26 + (ch.uppercaseChar() - 'A' + 1)
        }
        return (idx - 1).coerceAtLeast(0)  // A(1) → 0, ZZ(702) → 701
    }

    /** Числа из сырой <v>: целое остаётся целым, дробь режется до 12 значащих цифр
     *  (без среза вылезает хвост погрешности double), десятичный разделитель —
     *  запятая. Всё, что не число, — как лежит. */
    private fun number(raw: String): String {
        // Text that does not parse as a double is returned unchanged and untrimmed.
        val value = raw.trim().toDoubleOrNull() ?: return raw
        // Whole values below 1e15 print as longs, so "42.0" and "1e3" become "42" and "1000".
        if (value == Math.rint(value) && kotlin.math.abs(value) < 1e15) {
            return value.toLong().toString()
        }
        // BigDecimal(value) holds the exact binary value. For example, a stored
        // 0.30000000000000004 rounds at 12 digits to 0.300000000000, strips to "0.3" and is
        // returned as "0,3".
        return BigDecimal(value).round(MathContext(12))
            .stripTrailingZeros().toPlainString().replace('.', ',')
    }
}
