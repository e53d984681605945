/*
 * Supplies video note poster bitmaps. A load is answered from an in-memory LRU cache when
 * possible. Otherwise its callback is queued, and the first caller for a name starts a decode on a
 * single background thread; any bitmap produced is cached and delivered to every queued callback
 * on the main thread. Decoding tries a preview for http(s) names, then the first frame of an
 * already cached local file. A separate map keeps bitmaps by message id until they are released.
 */
package org.dalratra.media

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.LruCache
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.dalratra.layout.ChatVideoNoteMetrics

/** Постеры видеосообщений: кэш в памяти и декодирование кадра из уже скачанного файла. */
object VideoNotePosterStore {
    /**
     * Capacity is one sixteenth of the maximum heap in KB, and sizeOf also reports KB, so the two
     * units match.
     */
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 16 / 1024).toInt()) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }
    /**
     * A name's callback list exists only while a decode for that name is pending.
     */
    private val inflight = ConcurrentHashMap<String, MutableList<(Bitmap?) -> Unit>>()

    private val executor: ExecutorService = Executors.newFixedThreadPool(1) { r ->
        Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            r.run()
        }, "video-note-poster")
    }
    private val main = Handler(Looper.getMainLooper())

    /** Постеры, удерживаемые по id сообщения. */
    private val holds = ConcurrentHashMap<String, Bitmap>()
    /**
     * The bitmap is stored under the Int's decimal string, so held and release must be given that
     * same string.
     */
    fun hold(messageId: Int, bitmap: Bitmap) {
        holds[messageId.toString()] = bitmap
    }

    fun held(messageId: String): Bitmap? = holds[messageId]

    fun release(messageId: String) {
        holds.remove(messageId)
    }

    /** Постер из кэша в памяти. */
    fun getCached(name: String): Bitmap? = cache[name]

    fun load(context: Context, name: String, onResult: (Bitmap?) -> Unit) {
        cache[name]?.let {
            onResult(it)
            return
        }
        val callbacks = inflight.getOrPut(name) { mutableListOf() }
        callbacks.add(onResult)
        // Only the caller that created the list, leaving it at size 1, starts a decode; later
        // callers just wait for that result.
        if (callbacks.size > 1) {
            return
        }
        val appContext = context.applicationContext
        executor.execute {
            val bitmap = decode(appContext, name)
            // A null result is not cached, so a later load retries, while the waiting callbacks
            // receive null.
            if (bitmap != null) {
                cache.put(name, bitmap)
            }
            main.post {
                // The list is removed before the callbacks run, so a load issued from a callback
                // starts a fresh request.
                inflight.remove(name).orEmpty().forEach { it(bitmap) }
            }
        }
    }

    private fun decode(context: Context, name: String): Bitmap? {
        if (name.startsWith("http://") || name.startsWith("https://")) {
            // If the preview yields nothing, decoding falls through to the local file.
            ChatPhotoStore.decodePreview(name, ChatVideoNoteMetrics.posterDecodePx())?.let { return it }
        }

        // только уже скачанный файл на диске
        val file = ChatVideoStore.cachedFile(context, name, MediaCache.Kind.VIDEO_NOTE) ?: return null
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)

            val maxSize = ChatVideoNoteMetrics.posterDecodePx()
            // Any exception during extraction yields null, and the finally block releases the
            // retriever in every case.
            extractFrame(retriever, maxSize)?.let { frame -> scaleToSide(frame, maxSize) }
        } catch (_: Exception) {
            null
        } finally {
            try { retriever.release() } catch (_: Exception) { }
        }
    }

    private fun extractFrame(retriever: MediaMetadataRetriever, maxSize: Int): Bitmap? {
        // Scaled extraction requires API 27; if it returns null, or on older devices, a full-size
        // frame at time 0 is taken and scaleToSide shrinks it.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            retriever.getScaledFrameAtTime(
                /* timeUs = */ 0,
                /* option = */ MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                /* dstWidth = */ maxSize,
                /* dstHeight = */ maxSize,
            ) ?: retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } else {
            retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        }
    }

    /** Компактный ARGB_8888 в пределах [maxSide]. */
    private fun scaleToSide(raw: Bitmap, maxSide: Int): Bitmap {
        val src = if (raw.config == Bitmap.Config.ARGB_8888) {
            raw
        } else {
            // The ARGB_8888 copy replaces the original, which is then recycled; if copying fails,
            // the original is used unchanged.
            raw.copy(Bitmap.Config.ARGB_8888, false)?.also { if (it != raw) raw.recycle() } ?: raw
        }
        val w0 = src.width
        val h0 = src.height
        val side = maxOf(w0, h0)
        if (side <= maxSide) {
            return src
        }
        // For example, a 1920×1080 frame with maxSide 480 gives scale 0.25 and a 480×270 result;
        // coerceAtLeast keeps very thin frames at least 1 pixel wide.
        val scale = maxSide.toFloat() / side
        val w = (w0 * scale).toInt().coerceAtLeast(1)
        val h = (h0 * scale).toInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(src, w, h, true)
        // createScaledBitmap can return the same object, so src is recycled only when a new bitmap
        // was made.
        if (scaled != src) {
            src.recycle()
        }
        return scaled
    }
}
