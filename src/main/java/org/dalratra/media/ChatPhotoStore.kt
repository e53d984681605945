/*
 * Loads, caches and saves chat images. A name may be an absolute file path, an http(s) URL, a
 * registered content or video Uri, or a bundled asset name. Requests check the in-memory LruCache
 * first, then share one background decode per request key through inflight, on a two-thread pool,
 * and deliver callbacks on the main thread. Remote images are downloaded into a hashed disk cache
 * capped at DISK_CAP, with least-recently-modified eviction, and are decoded with power-of-two
 * subsampling to fit the requested side. init must run before any method that reads appContext;
 * only clearCached, cachedBytes and decodePreview check whether it has run.
 */
package org.dalratra.media

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.MediaStore
import android.util.Log
import android.util.LruCache

import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.theme.AppearanceStore

object ChatPhotoStore {
    /**
     * 64 MiB, or 67,108,864 bytes. trimDisk compares the summed file lengths against this after
     * each new file is written.
     */
    private const val DISK_CAP = 64L * 1024 * 1024
    private const val TAG = "ChatPhotoStore"
    private lateinit var appContext: Context
    /**
     * Sizes are counted in kilobytes because sizeOf returns byteCount / 1024. A 1000x1000
     * ARGB_8888 bitmap (4,000,000 bytes) therefore uses 3906 units of the memoryBudgetKb budget.
     */
    private val cache = object : LruCache<String, Bitmap>(memoryBudgetKb()) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }
    /**
     * Maps a request key to the callbacks waiting on it. The first caller schedules the decode,
     * later callers only append, and the main-thread post removes the list and calls every waiter
     * with the same result.
     */
    private val inflight = ConcurrentHashMap<String, MutableList<(Bitmap?) -> Unit>>()
    /**
     * Content Uris registered through rememberSource. openImage, saveToGallery and
     * hasReloadableSource all consult this map.
     */
    private val sourceUris = ConcurrentHashMap<String, Uri>()
    /**
     * For names in this map, decode extracts a video frame instead of decoding an image.
     */
    private val videoPosterUris = ConcurrentHashMap<String, Uri>()
    /**
     * load, loadFull and saveToGallery all share these two threads, so at most two decodes or
     * saves run at once.
     */
    private val executor = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())

    /**
     * Clears the memory cache and every file in the photo directory, including .tmp files. The
     * disk step is skipped before init. Registered Uris and pending requests are kept.
     */
    fun clearCached() {
        cache.evictAll()
        if (::appContext.isInitialized) {
            MediaCache.directory(appContext, MediaCache.Kind.PHOTO).listFiles()?.forEach { it.delete() }
        }
    }

    /** Size of the photo disk cache, ignoring in-flight `.tmp` writes. */
    fun cachedBytes(): Long {
        if (!::appContext.isInitialized) return 0L
        val files = MediaCache.directory(appContext, MediaCache.Kind.PHOTO).listFiles() ?: return 0L
        return files.sumOf { if (it.isFile && !it.name.endsWith(".tmp")) it.length() else 0L }
    }

    /**
     * Keeps the application context, which later calls use for assets, the content resolver and
     * the cache directory.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        AppearanceStore.attach(appContext)
    }

    fun remember(bitmap: Bitmap, key: String) {
        // Unlike cacheIfLarger, this replaces any existing entry, even a larger one.
        cache.put(key, bitmap)
    }

    fun rememberSource(key: String, uri: Uri) {
        sourceUris.put(key, uri)
    }

    fun source(key: String): Uri? = sourceUris[key]

    fun rememberVideoPosterSource(key: String, uri: Uri) {
        videoPosterUris.put(key, uri)
    }

    fun videoUri(key: String): Uri? = videoPosterUris[key]

    /**
     * Checks memory only; disk-cached files are found only through decode.
     */
    fun getCached(name: String): Bitmap? = cache[name]

    fun load(name: String, maxSide: Int, callback: (Bitmap?) -> Unit) =
        load(name, maxSide, false, callback)

    /** [ignoreDataMode] decodes previews even when the data-saving mode defers media. */
    fun load(
        name: String,
        maxSide: Int,
        ignoreDataMode: Boolean,
        callback: (Bitmap?) -> Unit,
    ) {
        // Values below 1 become 1, so the sample-size calculation and the request key get a
        // positive side.
        val target = maxSide.coerceAtLeast(1)
        getCached(name)?.let { bitmap ->
            callback(bitmap)
            // A cached bitmap is delivered at once. A decode still runs if that bitmap is smaller
            // than target and the name can be reloaded, so the callback can fire twice. For
            // example, a cached 320 px image, a target of 1080 and a URL name give one call now
            // and one after the decode.
            if (maxOf(bitmap.width, bitmap.height) >= target || !hasReloadableSource(name)) return
        }
        // The key includes the size and the mode, so different sizes of one name decode separately
        // while identical requests share one decode.
        val key = "image:$name:$target:$ignoreDataMode"
        val waiters = inflight.getOrPut(key) { mutableListOf() }
        waiters.add(callback)
        // Only the caller that created the waiter list schedules work.
        if (waiters.size > 1) return
        executor.execute {
            // preview is true, so URL names try the preview rendition first. Exceptions are logged
            // and become a null result.
            val bitmap = runCatching { decode(name, target, true, ignoreDataMode) }
                .onFailure { Log.e(TAG, "Unable to decode image '$name'", it) }
                .getOrNull()
            bitmap?.let { cacheIfLarger(name, it) }
            // The list is removed on the main thread just before delivery. A request for the same
            // key that arrives after this starts a new decode.
            main.post { inflight.remove(key)?.forEach { it(bitmap) } }
        }
    }

    /**
     * Blocking preview decode of a remote image. Bypasses the data-saving mode and
     * returns null for non-URL names or on failure.
     */
    fun decodePreview(name: String, maxSide: Int): Bitmap? {
        if (!::appContext.isInitialized) return null
        if (!name.startsWith("http://") && !name.startsWith("https://")) return null
        // Runs on the calling thread and does not store the result in the memory cache.
        return runCatching { decode(name, maxSide.coerceAtLeast(1), true, true) }.getOrNull()
    }

    fun loadFull(name: String, callback: (Bitmap?) -> Unit) {
        val metrics = appContext.resources.displayMetrics
        // Uses the longer screen side; a 1080x2400 display gives 2400.
        val maxSide = maxOf(metrics.widthPixels, metrics.heightPixels)
        getCached(name)?.let { bitmap ->
            callback(bitmap)
            if (maxOf(bitmap.width, bitmap.height) >= maxSide || !hasReloadableSource(name)) return
        }
        // Reached with a non-reloadable name only when nothing was cached, so the caller gets null
        // at once.
        if (!hasReloadableSource(name)) {
            callback(null)
            return
        }
        // No size is in the key because the size always comes from the display.
        val key = "full:$name"
        val waiters = inflight.getOrPut(key) { mutableListOf() }
        waiters.add(callback)
        if (waiters.size > 1) return
        executor.execute {
            // preview is false, so the original URL is fetched rather than the preview rendition,
            // and the data-saving branch in decode does not apply.
            val bitmap = runCatching { decode(name, maxSide, false, false) }
                .onFailure { Log.e(TAG, "Unable to decode full image '$name'", it) }
                .getOrNull()
            bitmap?.let { cacheIfLarger(name, it) }
            main.post { inflight.remove(key)?.forEach { it(bitmap) } }
        }
    }

    fun saveToGallery(name: String, callback: (Boolean) -> Unit) {
        executor.execute {
            val saved = runCatching {
                // Bytes come from the asset first, then the registered Uri, and otherwise from
                // re-encoding the memory bitmap as JPEG at quality 95. Any error() here makes
                // getOrDefault return false.
                val asset = resolveAssetPath(name)
                val source = sourceUris[name]
                val cached = getCached(name)
                if (asset == null && source == null && cached == null) error("Missing image")
                // Only Uri sources get a real MIME type; assets and cached bitmaps are labelled
                // image/jpeg.
                val mimeType = source?.let { appContext.contentResolver.getType(it) } ?: "image/jpeg"
                val extension = when (mimeType) {
                    "image/png" -> "png"
                    "image/webp" -> "webp"
                    "image/heic", "image/heif" -> "heic"
                    else -> "jpg"
                }
                // Slashes become underscores so the result is a single file name; "album/42" saved
                // as JPEG becomes "album_42.jpg".
                val displayName = "${name.replace('/', '_')}.$extension"
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
                    put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                    // On Q and later, the item goes to Pictures/Mchat and stays pending until it
                    // is written. Older versions need an absolute path in DATA.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Mchat")
                        put(MediaStore.Images.Media.IS_PENDING, 1)
                    } else {
                        @Suppress("DEPRECATION")
                        val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Mchat")
                        directory.mkdirs()
                        put(MediaStore.Images.Media.DATA, File(directory, displayName).absolutePath)
                    }
                }
                val resolver = appContext.contentResolver
                val target = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: error("Unable to create MediaStore item")
                try {
                    resolver.openOutputStream(target)?.use { output ->
                        if (asset != null) appContext.assets.open(asset).use { it.copyTo(output) }
                        else if (source != null) (appContext.contentResolver.openInputStream(source)
                            ?: error("Unable to read source image"))
                            .use { it.copyTo(output) }
                        else check(cached!!.compress(Bitmap.CompressFormat.JPEG, 95, output)) {
                            "Unable to encode image"
                        }
                    } ?: error("Unable to open MediaStore item")
                    // Clearing IS_PENDING publishes the item, and the update must affect exactly
                    // one row.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        values.clear()
                        values.put(MediaStore.Images.Media.IS_PENDING, 0)
                        check(resolver.update(target, values, null, null) == 1) {
                            "Unable to publish image"
                        }
                    }
                } catch (t: Throwable) {
                    // Deleting the inserted row on any failure means no empty or pending entry is
                    // left behind. The rethrow turns the result into false.
                    resolver.delete(target, null, null)
                    throw t
                }
                true
            }.getOrDefault(false)
            // The callback receives true only when every step succeeded.
            main.post { callback(saved) }
        }
    }

    private fun decode(
        name: String,
        maxSide: Int,
        preview: Boolean,
        ignoreDataMode: Boolean = false,
    ): Bitmap? {
        // Files shorter than 32 bytes are treated as missing throughout this class.
        if (name.startsWith("/")) {
            // Local files are never deferred by the data-saving mode.
            return File(name).takeIf { it.isFile && it.length() >= 32L }
                ?.let { decodeFile(it, maxSide) }
        }
        if (!name.startsWith("http://") && !name.startsWith("https://")) {
            // A video registration takes precedence over an asset with the same name.
            videoPosterUris[name]?.let { return decodeVideoPoster(it, maxSide) }
            val asset = resolveAssetPath(name)
            if (asset != null) return appContext.assets.open(asset).use {
                decodeBytes(it.readBytes(), maxSide)
            }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Asset names have already returned above, so only a registered Uri yields a stream
            // here. The stream cannot be rewound after the bounds pass, so it is opened a second
            // time below.
            val boundsInput = openImage(name) ?: return null
            val sample = boundsInput.use { input ->
                BitmapFactory.decodeStream(input, null, bounds)
                calculateSampleSize(bounds.outWidth, bounds.outHeight, maxSide)
            }
            val options = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val input = openImage(name) ?: return null
            return input.use { BitmapFactory.decodeStream(it, null, options) }
        }
        // Data-saving mode: previews are only served from the disk cache and
        // never downloaded.
        if (preview && !ignoreDataMode && DataMode.deferMedia(appContext)) {
            // If the preview rendition is already on disk, execution falls through and uses it
            // without any network access. Otherwise only an already-cached original is decoded,
            // and null is returned when none exists.
            val previewCached = diskFile(withPreview(name)).let { it.isFile && it.length() >= 32L }
            if (!previewCached) {
                return diskFile(name).takeIf { it.isFile && it.length() >= 32L }
                    ?.let { decodeFile(it, maxSide) }
            }
        }
        // Previews fetch the downsized `preview=1` rendition first.
        val downloadUrl = if (preview) withPreview(name) else name
        // Returns the cached file or downloads it. Exceptions from the download propagate to the
        // caller's runCatching.
        var file = cachedDownload(downloadUrl)
        var bitmap = file?.let { decodeFile(it, maxSide) }
        // The retry happens only when a preview URL was actually derived; a name already
        // containing preview=1 gets no second attempt.
        if (bitmap == null && preview && downloadUrl != name) {
            // A corrupt cache entry must not shadow the original: evict the
            // bad copy, then try the full URL once.
            file?.delete()
            file = cachedDownload(name)
            bitmap = file?.let { decodeFile(it, maxSide) }
        }
        return bitmap
    }

    /**
     * This is the same two-pass decode as decodeFile, but from memory. A zero size from the bounds
     * pass means the data is not a decodable image.
     */
    private fun decodeBytes(encoded: ByteArray, maxSide: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(encoded, 0, encoded.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val options = BitmapFactory.Options().apply {
            inSampleSize = calculateSampleSize(bounds.outWidth, bounds.outHeight, maxSide)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return BitmapFactory.decodeByteArray(encoded, 0, encoded.size, options)
    }

    /**
     * Doubles sample while halving again would still leave at least target pixels. For a 4000 px
     * source and a 1080 target: 4000/2 = 2000 ≥ 1080 gives 2, but 4000/4 = 1000 < 1080 stops
     * there, so the decode is about 2000 px. The bound keeps sample * 2 from overflowing, and the
     * result is at least 1.
     */
    private fun calculateSampleSize(width: Int, height: Int, maxSide: Int): Int {
        val source = maxOf(1, width, height)
        val target = maxOf(1, maxSide)
        var sample = 1
        while (sample <= Int.MAX_VALUE / 2 && source / (sample * 2) >= target) sample *= 2
        return sample
    }

    private fun cacheIfLarger(name: String, bitmap: Bitmap) {
        val existing = cache[name]
        // On equal sizes the new bitmap replaces the old one.
        if (existing == null || maxOf(bitmap.width, bitmap.height) >=
            maxOf(existing.width, existing.height)) cache.put(name, bitmap)
    }

    /**
     * True when the name can be decoded again from some source. Asset checks open files, so this
     * can cost up to three asset opens.
     */
    private fun hasReloadableSource(name: String) =
        name.startsWith("http://") || name.startsWith("https://") ||
            (name.startsWith("/") && File(name).isFile) ||
            sourceUris.containsKey(name) ||
            videoPosterUris.containsKey(name) ||
            resolveAssetPath(name) != null

    private fun cachedDownload(name: String): File? {
        val target = diskFile(name)
        if (target.isFile && target.length() >= 32L) {
            // trimDisk evicts the oldest modification times first, so touching a file on a hit
            // keeps it.
            target.setLastModified(System.currentTimeMillis())  // mark as recently used
            return target
        }
        val bytes = download(name) ?: return null
        val directory = target.parentFile ?: return null
        if (!directory.isDirectory) directory.mkdirs()
        // Whole-file atomic write: a crash mid-download can never leave a
        // truncated "$name" that a later load would decode as a half image.
        val temporary = File(directory, "${target.name}.${Thread.currentThread().id}.tmp")
        return try {
            temporary.writeBytes(bytes)
            // Another thread finished this file first, so its copy is kept and this one is
            // discarded.
            if (target.isFile && target.length() >= 32L) {
                temporary.delete()
                target
            } else if (target.exists() && !target.delete()) {
                null
            } else if (temporary.renameTo(target)) {
                trimDisk(directory)
                target.takeIf { it.isFile && it.length() >= 32L }
            } else {
                // If the rename fails, the bytes are written directly to the target, which is not
                // atomic.
                target.writeBytes(bytes)
                temporary.delete()
                trimDisk(directory)
                target.takeIf { it.isFile && it.length() >= 32L }
            }
        } catch (_: Exception) {
            temporary.delete()
            null
        }
    }

    private fun diskFile(name: String): File =
        File(MediaCache.directory(appContext, MediaCache.Kind.PHOTO), diskKey(name))

    /** Appends the `preview=1` query parameter unless it is already present. */
    private fun withPreview(name: String): String =
        if (name.contains("preview=1")) name
        else "$name${if (name.contains('?')) "&" else "?"}preview=1"

    /**
     * The first 32 hex characters of SHA-256 give a fixed-length file name that is safe whatever
     * characters the URL contains. Preview and full URLs hash to different files.
     */
    private fun diskKey(name: String) =
        MessageDigest.getInstance("SHA-256")
            .digest(name.toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(32)

    // Evicts the least recently modified files until the cache is within DISK_CAP.
    private fun trimDisk(directory: File) {
        // Exclude in-flight *.tmp writes: deleting one mid-rename would fail the
        // rename and force the non-atomic fallback write.
        val files = directory.listFiles { f -> f.isFile && !f.name.endsWith(".tmp") } ?: return
        var total = files.sumOf { it.length() }
        if (total <= DISK_CAP) return
        // Deletes the oldest files first. The newly written file has the latest time, so it goes
        // last. A failed delete does not reduce total.
        for (file in files.sortedBy { it.lastModified() }) {
            if (total <= DISK_CAP) return
            val size = file.length()
            if (file.delete()) total -= size
        }
    }

    private fun decodeFile(file: File, maxSide: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val options = BitmapFactory.Options().apply {
            inSampleSize = calculateSampleSize(bounds.outWidth, bounds.outHeight, maxSide)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return BitmapFactory.decodeFile(file.absolutePath, options)
    }

    /**
     * A non-2xx status returns null, while connection errors throw. The whole body is buffered in
     * memory.
     */
    private fun download(name: String): ByteArray? {
        val connection = URL(name).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 20_000
        connection.instanceFollowRedirects = true
        // Server-hosted media is requested with the session bearer token.
        if (name.startsWith(ServerApi.BASE)) {
            AccountSession.token?.let {
                connection.setRequestProperty("Authorization", "Bearer $it")
            }
        }
        try {
            if (connection.responseCode !in 200..299) return null
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    private fun decodeVideoPoster(uri: Uri, maxSide: Int): Bitmap? {
        // The requested side is clamped to 1..1440.
        val targetSide = maxSide.coerceIn(1, 1_440)
        // Pool threads are reused, so the original priority is restored in finally.
        val previousPriority = Process.getThreadPriority(Process.myTid())
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(appContext, uri)
            // getScaledFrameAtTime needs API 27; older versions take a full frame and scale it
            // below. Time 0 with OPTION_CLOSEST_SYNC asks for the sync frame nearest the start.
            val scaled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                retriever.getScaledFrameAtTime(
                    0,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    targetSide,
                    targetSide,
                )
            } else {
                null
            }
            val bitmap = scaled ?: retriever.getFrameAtTime(
                0,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
            ) ?: return null
            val largestSide = maxOf(bitmap.width, bitmap.height)
            if (largestSide <= targetSide) return bitmap
            // A 1920x1080 frame with a target of 1440 gives a scale of 0.75, so the result is
            // 1440x810.
            val scale = targetSide.toFloat() / largestSide
            val width = (bitmap.width * scale).toInt().coerceAtLeast(1)
            val height = (bitmap.height * scale).toInt().coerceAtLeast(1)
            val resized = Bitmap.createScaledBitmap(bitmap, width, height, true)
            // createScaledBitmap can return the same instance, so the source is recycled only when
            // a new bitmap was made.
            if (resized !== bitmap) bitmap.recycle()
            return resized
        } finally {
            retriever.release()
            Process.setThreadPriority(previousPriority)
        }
    }

    /**
     * The caller closes the returned stream.
     */
    private fun openImage(name: String): InputStream? {
        sourceUris[name]?.let { return appContext.contentResolver.openInputStream(it) }
        resolveAssetPath(name)?.let { asset ->
            return appContext.assets.open(asset)
        }
        return null
    }

    /**
     * Looks in Photos/, then Videos/, then the asset root, each time for name plus .jpg.
     */
    private fun resolveAssetPath(name: String) =
        when {
            assetExists("Photos/$name.jpg") -> "Photos/$name.jpg"
            assetExists("Videos/$name.jpg") -> "Videos/$name.jpg"
            assetExists("$name.jpg") -> "$name.jpg"
            else -> null
        }

    /**
     * Tries the AppearanceStore bitmap, then the cached entry, then a full-size decode of the
     * bundled Wallpaper.jpg with no subsampling. The result is cached under "Wallpaper", a key
     * shared with image names.
     */
    fun wallpaper(): Bitmap? {
        AppearanceStore.appBitmap()?.let { return it }
        getCached("Wallpaper")?.let { return it }
        val bitmap = try {
            appContext.assets.open("Wallpaper.jpg").use { BitmapFactory.decodeStream(it) }
        } catch (_: Exception) {
            null
        }
        bitmap?.let { cache.put("Wallpaper", it) }
        return bitmap
    }

    private fun assetExists(path: String) =
        try {
            appContext.assets.open(path).close()
            true
        } catch (_: Exception) {
            false
        }

    /**
     * A quarter of the maximum heap in KB, clamped to 16–96 MiB. A 256 MB heap gives 65,536 KB,
     * while a 512 MB heap gives 131,072 KB, which is clamped to 98,304.
     */
    private fun memoryBudgetKb(): Int =
        (Runtime.getRuntime().maxMemory() / 4L / 1024L).toInt().coerceIn(16 * 1024, 96 * 1024)
}
