/*
 * Loads sticker images by name for display, keeping decoded frame sets in one memory LRU keyed by
 * name and size, and raw bytes in a second LRU keyed by name only. The first request for a key
 * registers its callback in a waiter map and starts a background job. Later requests for that key
 * only join the list. The job fetches bytes from memory, then from the disk cache or an HTTP
 * download for remote names, or else from bundled assets. It decodes them and posts the result to
 * the main thread, where it is cached and handed to every waiting callback.
 */
package org.dalratra.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.LruCache
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi

/**
 * Loader + decoder for a composer sticker: a remote image (cached to disk by
 * [AnimojiLibrary.cacheFile]), else a bundled file from `assets/Stickers/`.
 * Returns a playback frame set; a single still becomes a one-frame set.
 */
object ChatStickerImage {
    /**
     * Stills built here hold exactly one bitmap with a frameMs of 80.
     */
    data class Frames(val bitmaps: List<Bitmap>, val frameMs: Int)
    class Playback(val frames: Frames? = null)

    /**
     * Capacity and sizeOf are both in KiB, so this holds about 8 MiB of pixels; a 256x256
     * ARGB_8888 bitmap is 262,144 bytes and counts as 256.
     */
    private val cache = object : LruCache<String, Frames>(8 * 1024) {
        override fun sizeOf(key: String, value: Frames): Int =
            value.bitmaps.sumOf { it.byteCount } / 1024
    }

    /** Raw sticker bytes kept in memory, sized in KiB. */
    private val bytes = object : LruCache<String, ByteArray>(12 * 1024) {
        // The floor of 1 makes a 500-byte array count as 1 KiB; a size of 0 would let tiny entries
        // pile up without ever being evicted.
        override fun sizeOf(key: String, value: ByteArray): Int =
            (value.size / 1024).coerceAtLeast(1)
    }

    /**
     * Four worker threads, each named "animoji" and set to default priority before running its
     * task.
     */
    private val loader = Executors.newFixedThreadPool(4) { runnable ->
        Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT)
            runnable.run()
        }, "animoji")
    }
    private val main = Handler(Looper.getMainLooper())
    /**
     * Maps each cache key to the callbacks waiting on its load; every access is inside
     * synchronized(waiters), because load may run off the main thread while results are handled on
     * it.
     */
    private val waiters = HashMap<String, MutableList<(Playback?) -> Unit>>()

    /**
     * Decodes [name] at up to [maxPixelSize] px and passes the playback, or null,
     * to [callback]. Concurrent requests for the same key share one load.
     */
    fun load(
        context: Context,
        name: String,
        maxPixelSize: Int,
        callback: (Playback?) -> Unit,
    ) {
        // A blank name is answered at once, on the caller's thread.
        if (name.isBlank()) {
            callback(null); return
        }
        // The size is part of the key, so "smile:48" and "smile:96" are decoded separately but
        // share the bytes cached under "smile".
        val key = "$name:$maxPixelSize"
        // On a hit, deliver calls back immediately on the main thread or posts to it otherwise.
        cache.get(key)?.let { deliver(callback, Playback(it)); return }

        val app = context.applicationContext
        // True only for the first callback added for this key, so only that caller starts a job.
        val idle = synchronized(waiters) {
            val list = waiters.getOrPut(key) { mutableListOf() }
            list.add(callback)
            list.size == 1
        }
        if (!idle) return

        loader.execute {
            // Any exception from fetch becomes null, and so does a failed decode; every waiter
            // then gets null.
            val decoded = runCatching { fetch(app, name) }.getOrNull()?.let {
                decode(it, maxPixelSize)
            }
            main.post {
                if (decoded != null) cache.put(key, decoded)
                // The key is removed only after the cache is filled on the main thread, so a later
                // request either hits the cache or starts a fresh job.
                val callbacks = synchronized(waiters) { waiters.remove(key).orEmpty() }
                val playback = decoded?.let(::Playback)
                callbacks.forEach { it(playback) }
            }
        }
    }

    private fun deliver(callback: (Playback?) -> Unit, playback: Playback) {
        if (Looper.myLooper() == Looper.getMainLooper()) callback(playback)
        else main.post { callback(playback) }
    }

    private fun decode(data: ByteArray, maxPixelSize: Int): Frames? {
        // If GifFrames.decode yields nothing, the data is still tried as a single image.
        if (guessExt(data) == "gif") {
            GifFrames.decode(data, maxPixelSize)?.let { return it }
        }
        return loadStill(data, maxPixelSize)
    }

    /** Bytes for a sticker name: memory, then disk cache or download, else bundled asset. */
    private fun fetch(context: Context, name: String): ByteArray? {
        synchronized(bytes) { bytes.get(name) }?.let { return it }
        val remote = remoteUrl(name)
        val data = if (remote != null) {
            // The disk cache is checked before downloading, and only downloaded bytes are written
            // back.
            readCached(context, remote) ?: download(remote)?.also { storeCached(context, remote, it) }
        } else {
            // The catalog's file extension, if any, is tried first among the asset paths.
            val item = ChatStickerCatalog.item(name)
            readAsset(context, name, item?.fileExtension)
        } ?: return null
        synchronized(bytes) { bytes.put(name, data) }
        return data
    }

    /** A sticker name that points at the server (absolute or relative path). */
    private fun remoteUrl(name: String): String? = when {
        name.startsWith("http://") || name.startsWith("https://") -> name
        name.startsWith("//") -> "https:$name"
        name.startsWith("/") -> ServerApi.absolute(name)
        else -> null
    }

    private fun readCached(context: Context, url: String): ByteArray? {
        val file = AnimojiLibrary.cacheFile(context, url)
        // An empty file counts as a miss, so it is downloaded again.
        return if (file.isFile && file.length() > 0) runCatching { file.readBytes() }.getOrNull() else null
    }

    private fun storeCached(context: Context, url: String, data: ByteArray) {
        if (data.isEmpty()) return
        val file = AnimojiLibrary.cacheFile(context, url)
        runCatching {
            file.parentFile?.mkdirs()
            // Writing to a .tmp file and renaming it keeps a partly written file under the final
            // name from being read as the whole sticker; if the rename fails, the file is written
            // in place. All errors are swallowed.
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeBytes(data)
            if (file.exists()) file.delete()
            if (!tmp.renameTo(file)) file.writeBytes(data).also { tmp.delete() }
        }
    }

    private fun download(url: String): ByteArray? {
        val apiHost = runCatching { URI(ServerApi.BASE).host }.getOrNull()
        val urlHost = runCatching { URI(url).host }.getOrNull()
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 20_000
            instanceFollowRedirects = true
            // The session token is only sent over HTTPS to the API's own host.
            if (apiHost != null && apiHost.equals(urlHost, ignoreCase = true) &&
                url.startsWith("https://", ignoreCase = true)
            ) {
                AccountSession.token?.let { setRequestProperty("Authorization", "Bearer $it") }
            }
        }
        return try {
            // A non-2xx status gives null. The connection is always disconnected.
            if (connection.responseCode in 200..299) connection.inputStream.use { it.readBytes() } else null
        } catch (_: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }

    private fun readAsset(context: Context, name: String, ext: String?): ByteArray? {
        val candidates = buildList {
            ext?.let { add("Stickers/$name.$it") }
            add("Stickers/$name.gif")
            add("Stickers/$name.png")
        }
        // distinct drops the repeat when the catalog extension is gif or png; the first path that
        // opens wins.
        return candidates.distinct().firstNotNullOfOrNull { path ->
            runCatching { context.assets.open(path).use { it.readBytes() } }.getOrNull()
        }
    }

    private fun guessExt(data: ByteArray): String = when {
        // Only the first two bytes are checked for a GIF, and byte 0 and byte 8 for WebP; anything
        // else is called png. decode acts only on the "gif" result.
        data.size >= 6 && data[0] == 'G'.code.toByte() && data[1] == 'I'.code.toByte() -> "gif"
        data.size >= 12 && data[0] == 'R'.code.toByte() && data[8] == 'W'.code.toByte() -> "webp"
        else -> "png"
    }

    private fun loadStill(data: ByteArray, maxPixelSize: Int): Frames? {
        loadPng(data, maxPixelSize)?.let { return it }
        // The ImageDecoder fallback runs only on API 31 and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        return runCatching {
            val source = ImageDecoder.createSource(ByteBuffer.wrap(data))
            val bitmap = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                val longest = maxOf(info.size.width, info.size.height).coerceAtLeast(1)
                // For example, a 1000 px image at maxPixelSize 96 samples by 1000/96 = 10. The
                // software allocator keeps pixels readable for knockMatte.
                decoder.setTargetSampleSize(maxOf(1, longest / maxPixelSize.coerceAtLeast(1)))
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
            Frames(listOf(knockMatte(bitmap).scaleToMax(maxPixelSize)), 80)
        }.getOrNull()
    }

    private fun loadPng(data: ByteArray, maxPixelSize: Int): Frames? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        // If the bounds can't be read, outWidth is -1; it is floored to 1, giving sample 1, and
        // the real decode then returns null.
        val longest = maxOf(bounds.outWidth, bounds.outHeight).coerceAtLeast(1)
        val opts = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inSampleSize = sampleSize(longest, maxPixelSize)
        }
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, opts)
            ?: return null
        return Frames(listOf(knockMatte(bitmap).scaleToMax(maxPixelSize)), 80)
    }

    /**
     * Clears a background matte from a still via [GifFrames.clearStillMatte].
     * When the pixels can't be read or nothing is cleared, the bitmap is
     * returned untouched.
     */
    private fun knockMatte(src: Bitmap): Bitmap {
        if (src.width < 2 || src.height < 2) return src
        val pixels = IntArray(src.width * src.height)
        // Pixels of an immutable hardware bitmap can't be read, so it is returned unchanged.
        if (!src.isMutable && src.config == Bitmap.Config.HARDWARE) return src
        try {
            src.getPixels(pixels, 0, src.width, 0, 0, src.width, src.height)
        } catch (_: Throwable) {
            return src
        }
        if (!GifFrames.clearStillMatte(pixels, src.width, src.height)) return src
        val out = Bitmap.createBitmap(pixels, src.width, src.height, Bitmap.Config.ARGB_8888)
        // The matte-cleared copy replaces the source, which is recycled.
        if (out != src) src.recycle()
        return out
    }

    /**
     * Finds the largest power of two that keeps the sampled size at least maxPixel. For src 1000
     * and maxPixel 96: 500, 250 and 125 all pass, and 62 fails, so the sample is 8. scaleToMax
     * then brings the 125 px result down to 96.
     */
    private fun sampleSize(src: Int, maxPixel: Int): Int {
        var sample = 1
        while (src / (sample * 2) >= maxPixel) sample *= 2
        return sample
    }

    /**
     * Scales with the aspect ratio kept; for example, 125x100 at maxPx 96 uses f = 0.768 and gives
     * 96x76. The original bitmap is recycled.
     */
    private fun Bitmap.scaleToMax(maxPx: Int): Bitmap {
        val longest = maxOf(width, height)
        if (longest <= maxPx) return this
        val f = maxPx.toFloat() / longest
        val scaled = Bitmap.createScaledBitmap(
            this,
            (width * f).toInt().coerceAtLeast(1),
            (height * f).toInt().coerceAtLeast(1),
            true,
        )
        if (scaled != this) recycle()
        return scaled
    }
}
