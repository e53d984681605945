/*
 * Resolves a video name to a local file in the media cache, and runs the work for each kind and
 * name under its own lock. cachedFile first moves any copy left in the plain cache directory. It
 * returns the cached file if its header passes videoBytes; otherwise it downloads http(s) names
 * through downloadVideo or copies the bundled asset through a temp file that is renamed into
 * place. cachedFileAsync runs the same lookup on a two-thread pool and posts the result to the
 * main handler, and any failure yields null instead of an exception.
 */
package org.dalratra.media

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.util.AndroidUtilities

object ChatVideoStore {
    /**
     * Holds one lock per "kind:name" key, so concurrent requests for the same video wait instead
     * of writing one output file twice.
     */
    private val copyLocks = ConcurrentHashMap<String, Any>()
    private val copyExecutor = Executors.newFixedThreadPool(2)

    fun assetPath(name: String): String = "Videos/$name.mp4"

    fun cachedFile(context: Context, name: String, kind: MediaCache.Kind = MediaCache.Kind.VIDEO): File? {
        // "circle-test" is always stored as VIDEO_NOTE, whatever kind is passed.
        val mediaKind = if (name == "circle-test") MediaCache.Kind.VIDEO_NOTE else kind
        val lock = copyLocks.getOrPut("$mediaKind:$name") { Any() }
        synchronized(lock) {
            return try {
                // Names containing "://", "/" or "\\" use the file name that MediaCache.file
                // yields for them; plain names map straight to "<name>.mp4".
                val cacheName = if (name.contains("://") || name.contains("/") || name.contains("\\")) {
                    MediaCache.file(context, mediaKind, "$name.mp4").name
                } else {
                    "$name.mp4"
                }
                val output = MediaCache.file(context, mediaKind, cacheName)
                // Move a copy left in the plain cache directory into the media cache.
                val legacy = File(context.cacheDir, cacheName)
                // Moving runs only when the cached file is missing or under 16 bytes; rename is
                // tried first, with copy-then-delete when it fails.
                if (!output.isFile || output.length() < 16L) {
                    if (
                        legacy.isFile &&
                        legacy.length() >= 16L &&
                        legacy.absolutePath != output.absolutePath &&
                        !legacy.renameTo(output)
                    ) {
                        legacy.copyTo(output, overwrite = true)
                        legacy.delete()
                    }
                }
                val cached = output.isFile && output.length() >= 16L && videoBytes(output)
                // A cached file counts only if it has at least 16 bytes and does not start like
                // JSON or markup.
                if (cached) return output
                if (name.startsWith("http://") || name.startsWith("https://")) {
                    // URL names never fall back to assets; a failed download returns null.
                    return if (downloadVideo(name, output)) output else null
                }
                // For asset names, an existing file of at least 16 bytes is returned here even
                // when its header check failed.
                if (output.isFile && output.length() >= 16L) return output
                val parent = output.parentFile ?: context.cacheDir
                // The temp file sits in the output's directory, so publishing it is a rename
                // within one directory.
                val temp = File.createTempFile(".video-", ".tmp", parent)
                try {
                    context.assets.open(assetPath(name)).use { input ->
                        FileOutputStream(temp).use { stream ->
                            input.copyTo(stream)
                            // Syncing before the rename puts the bytes on disk before the file
                            // becomes visible under its final name.
                            stream.fd.sync()
                        }
                    }
                    check(temp.length() >= 16L) { "Incomplete video asset" }
                    // Each check throws IllegalStateException, which the outer catch turns into
                    // null.
                    check(!output.exists() || output.delete()) { "Unable to replace video cache" }
                    check(temp.renameTo(output)) { "Unable to publish video cache" }
                } finally {
                    // After a successful rename the temp path is gone, so this only removes
                    // leftovers from a failed copy.
                    temp.delete()
                }
                output.takeIf { it.isFile && it.length() >= 16L }
            } catch (e: Exception) {
                null
            }
        }
    }

    fun cachedFileAsync(context: Context, name: String, callback: (File?) -> Unit) {
        // Keeps only the application context in the background task.
        val appContext = context.applicationContext
        copyExecutor.execute {
            val file = cachedFile(appContext, name)
            // The callback always runs on the main thread and may receive null.
            AndroidUtilities.mainHandler.post { callback(file) }
        }
    }

    @Throws(IOException::class)
    private fun downloadVideo(url: String, out: File): Boolean {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.instanceFollowRedirects = true
        // The bearer token is attached only to URLs under ServerApi.BASE.
        if (url.startsWith(ServerApi.BASE)) {
            AccountSession.token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        }
        val parent = out.parentFile ?: return false
        if (!parent.isDirectory) parent.mkdirs()
        val tmp = File(parent, "${out.name}.tmp")
        return try {
            val code = connection.responseCode
            // Any early return still reaches finally, which disconnects.
            if (code !in 200..299) return false
            val type = connection.contentType.orEmpty().lowercase()
            // JSON and text content types are treated as error bodies, not video.
            if ("json" in type || type.startsWith("text/")) return false
            var bytes = 0L
            connection.inputStream.use { input ->
                FileOutputStream(tmp).use { output ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        bytes += read
                        // Past 80 MiB the check throws, and the catch deletes tmp and returns
                        // false.
                        check(bytes <= 80L * 1024L * 1024L) { "video too large" }
                        output.write(buffer, 0, read)
                    }
                    output.fd.sync()
                }
            }
            if (!videoBytes(tmp)) {
                tmp.delete()
                return false
            }
            if (out.exists() && !out.delete()) return false
            if (!tmp.renameTo(out)) {
                tmp.copyTo(out, overwrite = true)
                tmp.delete()
            }
            out.isFile && videoBytes(out)
        } catch (e: Exception) {
            tmp.delete()
            false
        } finally {
            connection.disconnect()
        }
    }

    // Rejects files that start like a JSON or HTML/XML response instead of video data.
    private fun videoBytes(file: File): Boolean {
        if (!file.isFile || file.length() < 16L) return false
        val head = ByteArray(8)
        // A read failure maps to -1, so unreadable files count as not video.
        val read = runCatching { file.inputStream().use { it.read(head) } }.getOrDefault(-1)
        if (read < 8) return false
        val b0 = head[0].toInt()
        return b0 != '{'.code && b0 != '<'.code
    }
}
