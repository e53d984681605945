// Stand-in for com.googlecode.tesseract.android.TessBaseAPI (tess-two / Tesseract4Android), whose
// native libraries only load on Android. It keeps the members ChatPhotoText calls and hands the
// recognition to the system's Tesseract (Debian's libtesseract5) through tess4j's JNA binding.
package com.googlecode.tesseract.android

import android.graphics.Bitmap
import java.io.File
import java.nio.ByteBuffer
import net.sourceforge.tess4j.ITessAPI
import net.sourceforge.tess4j.TessAPI

class TessBaseAPI {
    /** Iterator levels, as tess-two numbers them. */
    object PageIteratorLevel {
        const val RIL_WORD = ITessAPI.TessPageIteratorLevel.RIL_WORD
    }

    private val api: TessAPI = TessAPI.INSTANCE
    private var handle: ITessAPI.TessBaseAPI? = api.TessBaseAPICreate()

    /** [datapath] is the folder that holds tessdata/, as in tess-two. */
    fun init(datapath: String, language: String): Boolean {
        val tessdata = File(datapath, "tessdata")
        if (!tessdata.isDirectory) return false
        return api.TessBaseAPIInit3(handle, tessdata.absolutePath, language) == 0
    }

    fun setImage(bitmap: Bitmap) {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val rgb = ByteBuffer.allocateDirect(pixels.size * 3)
        for (p in pixels) {
            rgb.put((p shr 16).toByte()).put((p shr 8).toByte()).put(p.toByte())
        }
        rgb.flip()
        api.TessBaseAPISetImage(handle, rgb, width, height, 3, width * 3)
    }

    fun getUTF8Text(): String? {
        val text = api.TessBaseAPIGetUTF8Text(handle) ?: return null
        return try { text.getString(0, "UTF-8") } finally { api.TessDeleteText(text) }
    }

    val resultIterator: ResultIterator?
        get() = api.TessBaseAPIGetIterator(handle)?.let { ResultIterator(api, it) }

    fun recycle() {
        handle?.let { api.TessBaseAPIEnd(it); api.TessBaseAPIDelete(it) }
        handle = null
    }
}
