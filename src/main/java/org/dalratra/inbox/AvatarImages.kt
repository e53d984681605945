package org.dalratra.inbox

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import org.dalratra.util.AndroidUtilities
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

internal object AvatarImages {
    // Sized by bitmap memory in kilobytes (24MB total), not by entry count.
    private val cache = object : LruCache<String, Bitmap>(24 * 1024) {
        // Bitmaps under 1KB count as size zero.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    // Callbacks waiting on an in-flight load, keyed by URL; requests may come
    // from several threads.
    private val waiters = ConcurrentHashMap<String, MutableList<Waiter>>()
    private val executor = Executors.newFixedThreadPool(2)

    // URLs already checked against the network in this process.
    private val revalidated: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun peek(url: String): Bitmap? {
        if (url.isEmpty()) return null
        return cache[url]
    }

    fun load(url: String, onReady: (Bitmap) -> Unit) = fetch(url, onReady, null)

    fun fetch(url: String, onReady: (Bitmap) -> Unit, onMissing: (() -> Unit)?) {
        if (url.isEmpty()) {
            onMissing?.invoke()
            return
        }
        peek(url)?.let {
            onReady(it)
            return
        }
        var pending: MutableList<Waiter>
        var first: Boolean?
        do {
            pending = waiters.getOrPut(url) { mutableListOf() }
            val candidate = pending
            first = synchronized(candidate) {
                // A list already taken by dispatch is not notified again, so join a fresh one.
                if (waiters[url] !== candidate) {
                    null
                } else {
                    candidate.add(Waiter(onReady, onMissing))
                    candidate.size == 1
                }
            }
        } while (first == null)
        val joined = pending
        // Only the first waiter for a URL starts a load; later callers join the same list and are
        // notified by that load's dispatch.
        if (first == true) executor.execute { fetchInBackground(url, joined) }
    }

    private fun fetchInBackground(url: String, pending: MutableList<Waiter>) {
        // Disk first, then network. A disk hit is served immediately and
        // also schedules one background check against the network.
        val fromDisk = runCatching { readDisk(url) }.getOrNull()
        val bitmap = fromDisk ?: runCatching { download(url) }.getOrNull()
        if (bitmap != null) cache.put(url, bitmap)
        // Waiters still receive the disk bitmap; a changed network copy only replaces the cache
        // entry and is seen by later peeks.
        if (fromDisk != null) revalidate(url)
        AndroidUtilities.runOnUiThread({ dispatch(pending, url, bitmap) })
    }

    private fun dispatch(pending: MutableList<Waiter>, url: String, bitmap: Bitmap?) {
        val toNotify: List<Waiter>
        synchronized(pending) {
            // Removing the entry under the list's lock means a fetch arriving after this starts a
            // fresh list and load instead of joining one already notified.
            waiters.remove(url)
            toNotify = pending.toList()
        }
        for (waiter in toNotify) {
            if (bitmap != null) waiter.ready(bitmap) else waiter.missing?.invoke()
        }
    }

    /**
     * Install bytes already fetched elsewhere under [url], so later fetches
     * for this key use them. Also persists them to disk.
     */
    fun replace(url: String, bytes: ByteArray) {
        if (url.isEmpty()) return
        val bitmap = decodeBytes(bytes) ?: return
        cache.put(url, bitmap)
        executor.execute { runCatching { writeDisk(url, bytes) } }
    }

    // At most one background re-check per URL per process.
    private fun revalidate(url: String) {
        if (!revalidated.add(url)) return
        executor.execute { revalidateFromNetwork(url) }
    }

    private fun revalidateFromNetwork(url: String) {
        val bytes = runCatching { fetchBytes(url) }.getOrNull() ?: return
        val existing = runCatching { diskFile(url)?.readBytes() }.getOrNull()
        if (existing != null && existing.contentEquals(bytes)) return
        // Only rewrite and refresh when the bytes actually differ.
        val bitmap = decodeBytes(bytes) ?: return
        runCatching { writeDisk(url, bytes) }
        cache.put(url, bitmap)
    }

    private fun download(url: String): Bitmap? {
        val bytes = fetchBytes(url) ?: return null
        val bitmap = decodeBytes(bytes) ?: return null
        // Freshly downloaded, so no further revalidation is needed this process.
        revalidated.add(url)
        runCatching { writeDisk(url, bytes) }
        return bitmap
    }

    private fun fetchBytes(url: String): ByteArray? {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 12_000
        connection.readTimeout = 12_000
        connection.instanceFollowRedirects = true
        connection.useCaches = false
        try {
            // A non-2xx status yields null, which callers report as missing.
            if (connection.responseCode !in 200..299) return null
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    private fun diskFile(url: String): File? {
        val appContext = AndroidUtilities.appContext ?: return null
        // A hex SHA-1 gives a 40-character file name whatever characters the URL contains.
        val key = MessageDigest.getInstance("SHA-1")
            .digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val dir = File(appContext.filesDir, "avatars").apply { mkdirs() }
        return File(dir, key)
    }

    private fun readDisk(url: String): Bitmap? {
        val file = diskFile(url) ?: return null
        // An empty file counts as a miss and falls through to the network.
        if (!file.isFile || file.length() <= 0) return null
        return decodeBytes(file.readBytes())
    }

    private fun writeDisk(url: String, bytes: ByteArray) {
        val file = diskFile(url) ?: return
        // Temp + rename: an interrupted write must not leave a truncated file
        // in place of the real one.
        val temporary = File(file.parentFile, file.name + ".part")
        temporary.writeBytes(bytes)
        temporary.renameTo(file)
    }

    private fun decodeBytes(bytes: ByteArray): Bitmap? {
        // Halve the sample size until one side fits within four times the
        // 64dp avatar size.
        val target = AndroidUtilities.dp(64f) * 4
        var sample = 1
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // On undecodable bytes the bounds stay negative, so the loop is skipped and the decode
        // below returns null.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, probe)
        // Stops once either side fits. If dp(64f) is 128px, the target is 512: a 2048x1536 image
        // goes to sample 2 (1024x768), then 4 (512x384) and stops at 4.
        while (probe.outWidth / sample > target && probe.outHeight / sample > target) {
            sample *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    private data class Waiter(val ready: (Bitmap) -> Unit, val missing: (() -> Unit)?)
}
