// Stand-in for tess-two's ResultIterator over the system Tesseract (see TessBaseAPI.kt).
package com.googlecode.tesseract.android

import android.graphics.Rect
import java.nio.IntBuffer
import net.sourceforge.tess4j.ITessAPI
import net.sourceforge.tess4j.TessAPI

/**
 * Walks Tesseract's results through tess4j's C API, reading each element's text, confidence and
 * box at the given level.
 */
class ResultIterator internal constructor(private val api: TessAPI, private val iterator: ITessAPI.TessResultIterator) {
    private val page = api.TessResultIteratorGetPageIterator(iterator)

    fun begin() = api.TessPageIteratorBegin(page)

    fun next(level: Int): Boolean = api.TessPageIteratorNext(page, level) != 0

    fun getUTF8Text(level: Int): String? {
        val text = api.TessResultIteratorGetUTF8Text(iterator, level) ?: return null
        return try { text.getString(0, "UTF-8") } finally { api.TessDeleteText(text) }
    }

    fun confidence(level: Int): Float = api.TessResultIteratorConfidence(iterator, level)

    fun getBoundingRect(level: Int): Rect? {
        val box = IntArray(4).map { IntBuffer.allocate(1) }
        if (api.TessPageIteratorBoundingBox(page, level, box[0], box[1], box[2], box[3]) == 0) return null
        return Rect(box[0].get(0), box[1].get(0), box[2].get(0), box[3].get(0))
    }

    fun delete() = api.TessResultIteratorDelete(iterator)
}
