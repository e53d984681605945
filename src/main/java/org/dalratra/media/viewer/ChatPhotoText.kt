/*
 * Finds words in a bitmap with Tesseract, using its Russian and English models, and returns each
 * word with its box given as fractions of the image size. recognize shrinks the bitmap on the
 * caller's thread and hands the work to one background thread. There, read gets the shared engine
 * from engine, which first calls prepare to copy the model files from assets into app storage. The
 * word list goes to the callback on the UI thread. An exception in read gives an empty list.
 */
package org.dalratra.media.viewer

import android.content.Context
import android.graphics.Bitmap
import com.googlecode.tesseract.android.TessBaseAPI
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.roundToInt
import org.dalratra.util.AndroidUtilities

object ChatPhotoText {
    class Word(
        val text: String,
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float
    )

    /**
     * A single worker runs the jobs one at a time in the order they were submitted, and it is the
     * only thread that reads or sets api.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private var api: TessBaseAPI? = null

    /**
     * The callback always runs on the UI thread. It gets an empty list if the models cannot be
     * prepared or recognition throws.
     */
    fun recognize(context: Context, bitmap: Bitmap, callback: (List<Word>) -> Unit) {
        val app = context.applicationContext
        val local = scale(bitmap)
        executor.execute {
            val words = runCatching { read(app, local) }.getOrDefault(emptyList())
            // Only the scaled copy made by scale is recycled, after read is done with it; the
            // caller's own bitmap is left alone.
            if (local !== bitmap) local.recycle()
            AndroidUtilities.runOnUiThread({ callback(words) })
        }
    }

    private fun read(context: Context, bitmap: Bitmap): List<Word> {
        val engine = engine(context) ?: return emptyList()

        synchronized(engine) {
            engine.setImage(bitmap)
            // Runs recognition so the result iterator is populated.
            engine.getUTF8Text()
            val iterator = engine.resultIterator ?: return emptyList()
            val result = ArrayList<Word>()
            // Clamping to 1 keeps the later division from using a zero size.
            val width = bitmap.width.toFloat().coerceAtLeast(1f)
            val height = bitmap.height.toFloat().coerceAtLeast(1f)

            iterator.begin()
            do {
                val text = iterator.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_WORD)
                    ?.trim()
                    .orEmpty()
                val box = iterator.getBoundingRect(TessBaseAPI.PageIteratorLevel.RIL_WORD)
                // A word is kept only if its confidence is at least 60, it has a letter or digit,
                // and its box is more than 1 pixel wide and tall; a lone dash is dropped.
                if (iterator.confidence(TessBaseAPI.PageIteratorLevel.RIL_WORD) >= 60f &&
                    text.any { it.isLetterOrDigit() } &&
                    box != null
                ) {
                    if (box.width() > 1 && box.height() > 1) {
                        // Coordinates are stored relative to the bitmap size.
                        result += Word(
                            text = text,
                            left = box.left / width,
                            top = box.top / height,
                            right = box.right / width,
                            bottom = box.bottom / height
                        )
                    }
                }
            } while (iterator.next(TessBaseAPI.PageIteratorLevel.RIL_WORD))
            iterator.delete()
            return result
        }
    }

    private fun engine(context: Context): TessBaseAPI? {
        // Only an engine that initialized is cached, so after a failed init the next call tries
        // again.
        api?.let { return it }
        if (!prepare(context)) return null

        val engine = TessBaseAPI()
        // init is given the parent of the tessdata folder that prepare fills, and "rus+eng" loads
        // both models into one engine.
        val root = File(context.filesDir, "tesseract").absolutePath
        if (!engine.init(root, "rus+eng")) {
            engine.recycle()
            return null
        }
        api = engine
        return engine
    }

    private fun prepare(context: Context): Boolean {
        val data = File(context.filesDir, "tesseract/tessdata")
        if (!data.isDirectory && !data.mkdirs()) return false

        listOf("eng", "rus").forEach { language ->
            val file = File(data, "$language.traineddata")
            // A file larger than MIN_MODEL_BYTES counts as already copied and is kept.
            if (file.isFile && file.length() > MIN_MODEL_BYTES) return@forEach
            // Copied under another name first, so a copy cut short is never taken for the model.
            val partial = File(data, "$language.traineddata.part")
            runCatching {
                context.assets.open("tessdata/$language.traineddata").use { input ->
                    partial.outputStream().use { output -> input.copyTo(output) }
                }
                // check throws if the rename fails, and runCatching turns that into null, so
                // prepare returns false.
                check(partial.renameTo(file))
            }.getOrNull() ?: return false
            if (!file.isFile || file.length() <= MIN_MODEL_BYTES) return false
        }
        return true
    }

    private fun scale(bitmap: Bitmap): Bitmap {
        val largest = maxOf(bitmap.width, bitmap.height)
        // For example, a 4000×3000 bitmap gives scale 0.4, so 1600×1200. With a 4000×1 bitmap the
        // height of 0.4 would round to 0, and max raises it to 1.
        if (largest <= MAX_SIDE) return bitmap
        val scale = MAX_SIDE.toFloat() / largest
        return Bitmap.createScaledBitmap(
            bitmap,
            max(1, (bitmap.width * scale).roundToInt()),
            max(1, (bitmap.height * scale).roundToInt()),
            true
        )
    }

    private const val MAX_SIDE = 1600
    private const val MIN_MODEL_BYTES = 10_000L
}
