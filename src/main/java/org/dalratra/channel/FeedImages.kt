/*
 * Fetches feed images over HTTP on a three-thread pool, decodes them at reduced size and keeps
 * them in a shared memory cache keyed by absolute URL. load merges concurrent requests for one URL
 * into a single download by queuing callbacks in waiters, then hands the bitmap to each of them on
 * the UI thread.
 */
package org.dalratra.channel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.dalratra.net.ServerApi
import org.dalratra.util.AndroidUtilities

/** Shared background loader for feed images, downsampling on decode and caching in memory. */
internal object FeedImages {
    /**
     * sizeOf counts kilobytes, so the cap of 48 * 1024 means 48 MB of bitmaps.
     */
    private val cache = object : LruCache<String, Bitmap>(48 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }
    private val waiters = ConcurrentHashMap<String, MutableList<(Bitmap) -> Unit>>()
    private val executor = Executors.newFixedThreadPool(3)

    fun peek(url: String): Bitmap? {
        val abs = ServerApi.absolute(url)
        if (abs.isEmpty()) return null
        return cache.get(abs)
    }

    fun load(url: String, onReady: (Bitmap) -> Unit) {
        val abs = ServerApi.absolute(url)
        if (abs.isEmpty()) return
        peek(abs)?.let { onReady(it); return }
        val list = waiters.getOrPut(abs) { mutableListOf() }
        synchronized(list) { list += onReady }
        // Only the caller that added the first callback starts a download; later callers just wait
        // for it.
        if (list.size > 1) return // already fetching
        executor.execute {
            val bmp = try { decode(abs) } catch (_: Throwable) { null }
            if (bmp != null) cache.put(abs, bmp)
            AndroidUtilities.runOnUiThread({
                // The waiter entry is cleared under the list lock before any callback runs, so a
                // later load starts a fresh fetch; on failure the queued callbacks are dropped
                // without being called.
                val ready = synchronized(list) {
                    waiters.remove(abs)
                    list.toList()
                }
                if (bmp != null) for (cb in ready) cb(bmp)
            })
        }
    }

    private fun decode(url: String): Bitmap? {
        val maxSide = AndroidUtilities.dp(360f) * 2
        val bytes = URL(url).openConnection().let {
            it as HttpURLConnection
            try {
                it.connectTimeout = 15_000
                it.readTimeout = 20_000
                it.instanceFollowRedirects = true
                if (it.responseCode !in 200..299) return null
                it.inputStream.use { s -> s.readBytes() }
            } finally {
                it.disconnect()
            }
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // Halves the decoded size until either side fits maxSide: if maxSide is 1440, a 4000x3000
        // image goes to 2000x1500, then 1000x750, so sample ends at 4.
        while (bounds.outWidth / sample > maxSide && bounds.outHeight / sample > maxSide) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
