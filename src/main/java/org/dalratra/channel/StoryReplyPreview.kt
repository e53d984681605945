/*
 * Loads a thumbnail for a replied-to story once and keeps the outcome in memory. load queues every
 * caller's callback and starts at most one server lookup per id, then decodes the image on a
 * two-thread pool. finish stores the bitmap or marks the id missing, then runs all queued
 * callbacks. image and missing read that cached outcome, so callers check them once their callback
 * has fired.
 */
package org.dalratra.channel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.dalratra.net.ServerApi
import org.dalratra.util.AndroidUtilities
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.Executors

/**
 * Fetches and caches the media of a replied-to story inside the reply bubble's
 * thumbnail.
 */
object StoryReplyPreview {
    private val images = HashMap<String, Bitmap>()
    private val missing = HashSet<String>()
    private val inflight = HashSet<String>()
    private val waiters = HashMap<String, MutableList<() -> Unit>>()
    private val executor = Executors.newFixedThreadPool(2)

    fun image(storyId: String): Bitmap? = images[storyId]
    fun missing(storyId: String): Boolean = missing.contains(storyId)

    fun load(storyId: String, onDone: () -> Unit) {
        if (storyId.isEmpty() || images.containsKey(storyId) || missing.contains(storyId)) {
            onDone()
            return
        }
        waiters.getOrPut(storyId) { mutableListOf() }.add(onDone)
        // Every caller is queued first; only the first call for an id starts the fetch, and later
        // ones just wait for finish.
        if (!inflight.add(storyId)) return
        ServerApi.fetchStory(storyId) { result ->
            val story = result.getOrNull()
            val expiresAt = story?.expiresAtMillis ?: 0L
            // An expiry of 0, which is also the value when it is absent, never counts as expired;
            // any positive time already in the past does.
            val expired = expiresAt in 1 until System.currentTimeMillis()
            if (story == null || expired || story.mediaUrl.isBlank()) {
                finish(storyId, null)
                return@fetchStory
            }
            val url = poster(story)
            executor.execute {
                val bitmap = runCatching { decode(url) }.getOrNull()
                AndroidUtilities.runOnUiThread({ finish(storyId, bitmap) })
            }
        }
    }

    private fun finish(storyId: String, bitmap: Bitmap?) {
        // Failures are cached as missing and never retried. The waiter list is removed before it
        // runs, so a callback that calls load again gets an immediate answer from the cache.
        inflight.remove(storyId)
        if (bitmap != null) images[storyId] = bitmap else missing.add(storyId)
        val listeners = waiters.remove(storyId) ?: return
        for (listener in listeners) listener()
    }

    private fun poster(story: StoryItem): String {
        val url = ServerApi.absolute(story.mediaUrl)
        return if (story.isVideo && !url.contains("preview=1")) {
            // For example, clip.mp4 becomes clip.mp4?preview=1, and clip.mp4?a=1 becomes
            // clip.mp4?a=1&preview=1.
            url + (if (url.contains('?')) "&" else "?") + "preview=1"
        } else {
            url
        }
    }

    private fun decode(url: String): Bitmap? {
        if (url.isEmpty()) return null
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 20_000
            instanceFollowRedirects = true
        }
        try {
            if (connection.responseCode !in 200..299) return null
            val bytes = connection.inputStream.use { it.readBytes() }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sample = 1
            val max = AndroidUtilities.dp(360f)
            // Doubles the sample while both sides still exceed 360dp. With a max of 720, a
            // 4000x3000 image tries 2 and 4, then stops at 8 (500x375). A failed bounds decode
            // leaves the sizes negative, so the sample stays 1.
            while (bounds.outWidth / sample > max && bounds.outHeight / sample > max) sample *= 2
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        } finally {
            connection.disconnect()
        }
    }
}
