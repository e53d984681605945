/*
 * Produces a preview (title, site name, display URL, optional image) for a link, trying memory,
 * then disk, then a server-shared copy, then a direct fetch of YouTube oEmbed or the page's HTML
 * meta tags. Concurrent loads of one URL share a single background job: the first caller registers
 * in `inflight` under `lock` and starts work on a two-thread pool, and later callers only queue
 * their callbacks. `finish` caches the result in memory and delivers it to every queued callback
 * on the UI thread. Directly fetched previews that carry real information are written to disk and
 * uploaded with a Base64 JPEG. All network reads go through `httpBytes`, which applies the
 * public-URL check, byte caps and redirect limits.
 */
package org.dalratra.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.LruCache
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.dalratra.net.ServerApi
import org.dalratra.util.AndroidUtilities

object LinkPreviewLoader {
    /**
     * Keyed by the exact URL string and holds at most 24 entries, including fallback previews that
     * `finish` stores.
     */
    private val memory = LruCache<String, WebPreview>(24)
    private val lock = Any()
    /**
     * A key is present only while a job for that URL is running; its list holds every callback
     * waiting for the result. Access it only while holding `lock`.
     */
    private val inflight = mutableMapOf<String, MutableList<(WebPreview) -> Unit>>()
    private val executor = Executors.newFixedThreadPool(2)

    fun cached(url: String): WebPreview? = memory.get(url)

    /**
     * The callback runs synchronously on the caller's thread for non-public URLs and memory hits;
     * otherwise it runs later on the UI thread.
     */
    fun load(context: Context, url: String, callback: (WebPreview) -> Unit) {
        if (!LinkPreview.isPublic(url)) { callback(LinkPreview.fallback(url)); return }
        memory.get(url)?.let { callback(it); return }
        // The background job captures only the application context.
        val app = context.applicationContext
        val shouldStart = synchronized(lock) {
            val queue = inflight[url]
            // A repeat call for a URL that is already loading only appends its callback and
            // returns false, so no second job starts.
            if (queue != null) { queue += callback; false } else { inflight[url] = mutableListOf(callback); true }
        }
        if (!shouldStart) return
        executor.execute {
            val local = loadDisk(app, url)
            if (local != null) { finish(url, local); return@execute }
            // This call blocks one of the two pool threads for up to 12 seconds.
            val shared = fetchServer(url)
            if (shared != null) { runCatching { saveDisk(app, shared) }; finish(url, shared); return@execute }
            val result = fetchLocal(url)
            // Only a fetched preview with more than fallback data is persisted, so a bare fallback
            // is fetched again after it leaves memory. The upload's completion callback is
            // ignored.
            if (result.second) runCatching {
                saveDisk(app, result.first)
                ServerApi.storeLinkPreview(
                    result.first.url,
                    result.first.title,
                    result.first.siteName,
                    result.first.displayUrl,
                    result.first.image?.let { Base64.encodeToString(jpegBytes(it), Base64.NO_WRAP) }
                ) {}
            }
            finish(url, result.first)
        }
    }

    /**
     * The value goes into memory before the callbacks are removed, so a load arriving after the
     * removal gets a memory hit instead of starting a new job.
     */
    private fun finish(url: String, value: WebPreview) {
        memory.put(url, value)
        val callbacks = synchronized(lock) { inflight.remove(url) }.orEmpty()
        // Callbacks run in the order they were registered, and all of them receive the same value.
        AndroidUtilities.runOnUiThread({ callbacks.forEach { it(value) } })
    }

    /**
     * Turns the asynchronous server call into a blocking one with a latch. It returns null on
     * timeout, on a failed call, or when no "preview" object is present; fields that are missing
     * or blank take the fallback's values.
     */
    private fun fetchServer(url: String): WebPreview? {
        val done = CountDownLatch(1)
        var body: String? = null
        ServerApi.fetchLinkPreviewBody(url) { result ->
            body = result.getOrNull()
            done.countDown()
        }
        if (!done.await(12, TimeUnit.SECONDS)) return null
        // Here `return null` inside the lambda returns from `fetchServer` itself, not just from
        // `runCatching`.
        val preview = runCatching { JSONObject(body ?: return null).optJSONObject("preview") }.getOrNull() ?: return null
        val fallback = LinkPreview.fallback(url)
        val title = preview.optString("title").trim().ifEmpty { fallback.title }
        val site = preview.optString("siteName").trim().ifEmpty { fallback.siteName }
        val display = preview.optString("displayURL").trim().ifEmpty { fallback.displayUrl }
        // An empty field means no image is used, and an undecodable string also yields a null
        // image.
        val image = preview.optString("imageBase64").takeIf { it.isNotEmpty() }?.let { bitmapFromBase64(it) }
        return WebPreview(url, site, title, display, image)
    }

    /**
     * The Boolean tells `load` whether the preview is worth saving. A YouTube result is kept only
     * if it adds a title or an image; otherwise the page HTML is tried.
     */
    private fun fetchLocal(url: String): Pair<WebPreview, Boolean> {
        val fallback = LinkPreview.fallback(url)
        val youtube = if (LinkPreview.isYouTube(url)) {
            runCatching { fetchYouTube(url, fallback) }.getOrNull()
                ?.takeIf { it.title != fallback.title || it.image != null }
        } else null
        if (youtube != null) return youtube to true
        val html = runCatching { fetchHtml(url, fallback) }.getOrNull() ?: return fallback to false
        // A page that yields only an image still counts as informative, because `html.image` is
        // not null.
        val hasInformation = html.title != fallback.title || html.image != null || html.siteName != fallback.siteName
        return html to hasInformation
    }

    /**
     * The response is capped at 64 KiB, and the site name is fixed. `decorateVideo` is true only
     * when the thumbnail downloaded. Malformed JSON throws, and `fetchLocal`'s `runCatching`
     * catches it.
     */
    private fun fetchYouTube(url: String, fallback: WebPreview): WebPreview? {
        val endpoint = "https://www.youtube.com/oembed?format=json&url=" + URLEncoder.encode(url, "UTF-8")
        val text = httpText(endpoint, 64 * 1024) ?: return null
        val json = JSONObject(text)
        val title = json.optString("title").trim().ifEmpty { fallback.title }
        val thumbnail = json.optString("thumbnail_url").trim().takeIf { LinkPreview.isPublic(it) }
        val image = thumbnail?.let(::downloadImage)
        return WebPreview(url, "youtube.com", title, fallback.displayUrl, image, image != null)
    }

    /**
     * Title sources are tried in order: og:title, twitter:title, `<title>`, then the fallback.
     * Only the first 96 KiB of the page is read, so meta tags past that point are not found.
     */
    private fun fetchHtml(url: String, fallback: WebPreview): WebPreview {
        val html = httpText(url, 96 * 1024) ?: return fallback
        val title = meta(html, "og:title") ?: meta(html, "twitter:title") ?: htmlTitle(html) ?: fallback.title
        val site = meta(html, "og:site_name")?.takeIf { it.isNotBlank() } ?: fallback.siteName
        val imageUrl = meta(html, "og:image") ?: meta(html, "twitter:image")
        val image = imageUrl?.let { resolve(url, it) }
            ?.takeIf { LinkPreview.isPublic(it) }
            ?.let { runCatching { downloadImage(it) }.getOrNull() }
        // Site names are cut to 80 characters and titles to 180. Video decoration applies only to
        // YouTube URLs that have an image.
        return WebPreview(url, site.take(80), title.trim().take(180).ifEmpty { fallback.title }, fallback.displayUrl, image, image != null && LinkPreview.isYouTube(url))
    }

    /**
     * A `<meta` tag matches when its lowercased text contains the key anywhere, whether in
     * `property` or `name`. The first match with non-blank content wins.
     */
    private fun meta(html: String, key: String): String? {
        val lower = html.lowercase()
        val wantedKey = key.lowercase()
        var start = 0
        while (start < html.length) {
            val tagStart = lower.indexOf("<meta", start).takeIf { it >= 0 } ?: return null
            val tagEnd = lower.indexOf('>', tagStart).takeIf { it >= 0 } ?: return null
            val tag = html.substring(tagStart, tagEnd)
            val taggedLower = tag.lowercase()
            if (taggedLower.contains(wantedKey)) {
                attr(tag, "content")?.takeIf { it.isNotBlank() }?.let { return decode(it.trim()) }
            }
            start = tagEnd + 1
        }
        return null
    }

    private fun attr(tag: String, name: String): String? {
        // Group 2 holds a double-quoted value, group 3 a single-quoted one and group 4 an unquoted
        // one. For example, content='A' fills only group 3. An empty quoted value gives "", which
        // `meta` then rejects as blank.
        val regex = Regex("""(?i)\b$name\s*=\s*(\"([^\"]*)\"|'([^']*)'|([^\s>]+))""")
        val match = regex.find(tag) ?: return null
        return match.groupValues[2].ifEmpty { match.groupValues[3].ifEmpty { match.groupValues[4] } }
    }

    /**
     * Takes the text between the first `<title` tag's closing `>` and the next `</title`. It
     * returns null if that text is blank once decoded.
     */
    private fun htmlTitle(html: String): String? {
        val start = html.indexOf("<title", ignoreCase = true).takeIf { it >= 0 } ?: return null
        val open = html.indexOf('>', start).takeIf { it >= 0 } ?: return null
        val close = html.indexOf("</title", open + 1, ignoreCase = true).takeIf { it >= 0 } ?: return null
        return decode(html.substring(open + 1, close)).trim().takeIf { it.isNotBlank() }
    }

    /**
     * `&amp;` is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<". Entities other than
     * these five are left as they are.
     */
    private fun decode(value: String): String {
        if (!value.contains('&')) return value
        return value.replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&apos;", "'")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&")
    }

    /**
     * A path starting with "/" keeps the base's scheme and host, while a bare file name resolves
     * next to the page. If resolution throws, the trimmed raw value is returned, and the public
     * check still applies to it.
     */
    private fun resolve(base: String, value: String): String {
        val cleaned = decode(value.trim())
        return runCatching { URL(URL(base), cleaned).toString() }.getOrDefault(value.trim())
    }

    /**
     * Bytes are always decoded as UTF-8, whatever charset the page declares.
     */
    private fun httpText(url: String, maxBytes: Int): String? {
        return httpBytes(url, maxBytes)?.toString(Charsets.UTF_8)
    }

    /**
     * The URL is parsed and the connection opened before the `try`, so exceptions from those steps
     * reach the caller. Failures inside the `try` return null.
     */
    private fun httpBytes(url: String, maxBytes: Int, redirects: Int = 5): ByteArray? {
        if (!LinkPreview.isPublic(url)) return null
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            connectTimeout = 12_000
            readTimeout = 12_000
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
            setRequestProperty("Accept", "text/html,application/json,image/*;q=0.8,*/*;q=0.5")
        }
        return try {
            // A redirect is followed by the call itself, so its target passes the public check
            // before any request reaches it: at most five, and not between http and https.
            if (connection.responseCode in 300..399) return connection.getHeaderField("Location")?.let { URL(connection.url, it) }
                ?.takeIf { redirects > 0 && it.protocol == connection.url.protocol }?.let { httpBytes(it.toString(), maxBytes, redirects - 1) }
            // Non-redirect responses outside the 2xx range yield null without reading the body.
            if (connection.responseCode !in 200..299) return null
            connection.inputStream.use { input ->
                val out = java.io.ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                var total = 0
                // Reading stops silently at the cap and returns the truncated bytes.
                while (total < maxBytes) {
                    // `minOf` stops the last read from going past the cap. With `maxBytes` at
                    // 10000, the second read asks for only 1808 bytes.
                    val read = input.read(buffer, 0, minOf(buffer.size, maxBytes - total))
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    total += read
                }
                out.toByteArray()
            }
        } catch (_: Exception) {
            null
        } finally {
            // This also runs on the redirect path, after the recursive call has returned.
            connection.disconnect()
        }
    }

    private fun downloadImage(url: String): Bitmap? {
        // An image cut off at 1.5 MB may fail to decode, which gives null.
        val data = httpBytes(url, 1_500_000) ?: return null
        return decodeSampled(data)
    }

    /**
     * Standard Base64 is tried first, then the URL-safe alphabet. `Base64.decode` throws on
     * invalid input, which `runCatching` absorbs.
     */
    private fun bitmapFromBase64(value: String): Bitmap? {
        val data = runCatching { Base64.decode(value, Base64.DEFAULT) }.getOrNull()
            ?: runCatching { Base64.decode(value, Base64.URL_SAFE) }.getOrNull()
            ?: return null
        return decodeSampled(data)
    }

    /**
     * The first pass reads only the dimensions; non-image data leaves them non-positive, so the
     * method returns null. The sample size doubles until both sides fit in 1400: a 4000x3000 image
     * gives 2000x1500 at 2, then 1000x750 at 4.
     */
    private fun decodeSampled(data: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (bounds.outWidth / sample > 1400 || bounds.outHeight / sample > 1400) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeByteArray(data, 0, data.size, options)
    }

    /**
     * If the JPEG at quality 82 exceeds 500,000 bytes, it is re-encoded once at quality 60, and
     * that result is not size-checked again.
     */
    private fun jpegBytes(bitmap: Bitmap): ByteArray {
        val output = java.io.ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output)
        if (output.size() > 500_000) {
            output.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, output)
        }
        return output.toByteArray()
    }

    /**
     * The 64-hex-character SHA-256 is cut to 32 characters. `loadDisk` compares `sourceURL` to
     * reject a collision.
     */
    private fun fileKey(url: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }.take(32)
    }

    /**
     * `mkdirs` runs on every call and does nothing if the directory already exists.
     */
    private fun directory(context: Context): File = File(context.cacheDir, "link-previews").apply { mkdirs() }

    private fun loadDisk(context: Context, url: String): WebPreview? {
        val dir = directory(context)
        val key = fileKey(url)
        val metadata = File(dir, "$key.json")
        if (!metadata.isFile) return null
        val json = runCatching { JSONObject(metadata.readText()) }.getOrNull() ?: return null
        // A stored entry is used only if its `sourceURL` equals the requested URL exactly.
        if (json.optString("sourceURL") != url) return null
        val imageFile = File(dir, "$key.jpg")
        // A missing or undecodable image file gives a preview without an image.
        val image = if (imageFile.isFile) runCatching { BitmapFactory.decodeFile(imageFile.absolutePath) }.getOrNull() else null
        val fallback = LinkPreview.fallback(url)
        return WebPreview(
            url = url,
            siteName = json.optString("siteName").ifBlank { fallback.siteName },
            title = json.optString("title").ifBlank { fallback.title },
            displayUrl = json.optString("displayURL").ifBlank { fallback.displayUrl },
            image = image,
            decorateVideo = json.optBoolean("decorateVideo", false)
        )
    }

    /**
     * Metadata is written first, then the image, always at quality 82. When the preview has no
     * image, an older image file for the same key is deleted.
     */
    private fun saveDisk(context: Context, preview: WebPreview) {
        val dir = directory(context)
        val key = fileKey(preview.url)
        val metadata = JSONObject()
            .put("sourceURL", preview.url)
            .put("title", preview.title)
            .put("siteName", preview.siteName)
            .put("displayURL", preview.displayUrl)
            .put("decorateVideo", preview.decorateVideo)
        File(dir, "$key.json").writeText(metadata.toString())
        val imageFile = File(dir, "$key.jpg")
        if (preview.image != null) {
            FileOutputStream(imageFile).use { output -> preview.image.compress(Bitmap.CompressFormat.JPEG, 82, output) }
        } else if (imageFile.exists()) {
            imageFile.delete()
        }
        // Trim the cache by deleting the oldest files.
        val files = dir.listFiles()
        // Metadata and image files count separately toward the 160-file limit. Deleting the 40
        // oldest can split a pair: without its metadata a preview is not loaded, and without its
        // image it loads with no image.
        if (files != null && files.size > 160) {
            files.sortedBy { it.lastModified() }.take(40).forEach { it.delete() }
        }
    }
}
