/*
 * Opens chat file attachments: it first looks for a usable local copy (a remembered path, an
 * absolute canonical path, or the cache file), and otherwise downloads the file on one background
 * thread into the app cache, tracking per-id busy and progress state. The finished file then goes
 * either to the in-app document viewer or to a menu that offers to install, open externally, save
 * or share it. The maps local, busy and loading are each guarded by synchronizing on the map
 * itself. pendingInstall keeps an APK waiting for the unknown-sources permission so resumeInstall
 * can retry it later. Saving tries SaveFileActivity first and falls back to copying into an MChat
 * folder under public Downloads.
 */
package org.dalratra.media

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors

import org.dalratra.inbox.AppForeground
import org.dalratra.model.ChatMusicFormatting
import org.dalratra.model.ChatSeed
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.util.AndroidUtilities

object ChatFileOpener {
    /**
     * A single thread runs downloads and Downloads copies one at a time in the order they are
     * submitted, so a long download delays a later save.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Maps a seed id to an absolute path already on disk; ready checks it before anything else.
     */
    private val local = HashMap<Int, String>()
    /**
     * Holds the ids whose download is in flight; open returns early for these, so a repeated tap
     * does not queue a second download.
     */
    private val busy = HashSet<Int>()
    /**
     * Holds a two-element array of received and total bytes per id; each update stores a new array
     * rather than mutating the old one, so progress always reads a consistent pair.
     */
    private val loading = HashMap<Int, LongArray>()
    private var pendingInstall: File? = null

    /**
     * Falls back from fileName to the trimmed text, then to "Файл"; for example an empty fileName
     * with text " report.pdf " gives "report.pdf".
     */
    fun title(seed: ChatSeed): String {
        val raw = seed.fileName.ifBlank { seed.text.trim() }
        return raw.ifBlank { "Файл" }
    }

    /**
     * A positive size is formatted; otherwise the extension of at most five characters is shown
     * uppercased, so ("scan.pdf", 0) gives "PDF", while "data.backup" (six characters) or a name
     * without a dot gives "Файл".
     */
    fun detail(bytes: Long, name: String): String = when {
        bytes > 0L -> ChatMusicFormatting.size(bytes)
        else -> name.substringAfterLast('.', "")
            .trim()
            .takeIf { it.isNotEmpty() && it.length <= 5 && !it.equals(name, true) }
            ?.uppercase(java.util.Locale.getDefault())
            ?: "Файл"
    }

    fun remember(id: Int, path: String) {
        // A blank path is ignored so it never replaces a known path.
        if (path.isBlank()) return
        synchronized(local) { local[id] = path }
    }

    fun busy(id: Int): Boolean = synchronized(busy) { id in busy }

    /**
     * Returns null when no download is tracked for the id; the total may be 0 when the size is
     * unknown.
     */
    fun progress(id: Int): Pair<Long, Long>? = synchronized(loading) {
        loading[id]?.let { it[0] to it[1] }
    }

    fun open(context: Context, seed: ChatSeed) {
        val app = context.applicationContext
        // A file already on disk opens at once, even if a download for the same id is still
        // running.
        ready(app, seed)?.let {
            present(context, it, title(seed))
            return
        }
        if (busy(seed.id)) return
        val source = ServerApi.absolute(seed.canonicalUrl)
        // The canonical URL is made absolute first; anything that is not http(s) is treated as not
        // yet uploaded.
        if (!source.startsWith("http://") && !source.startsWith("https://")) {
            Toast.makeText(app, "Файл ещё не загружен", Toast.LENGTH_SHORT).show()
            return
        }
        // busy and loading are set before the task is queued, so UI polling sees the download
        // immediately; the initial total is byteSize clamped to zero.
        synchronized(busy) { busy += seed.id }
        synchronized(loading) { loading[seed.id] = longArrayOf(0L, seed.byteSize.coerceAtLeast(0L)) }
        // The target path is computed on the calling thread, which also creates the cache
        // directory.
        val target = cached(app, seed)
        executor.execute {
            val downloaded = download(source, target) { received, total ->
                synchronized(loading) { loading[seed.id] = longArrayOf(received, total) }
            }
            // Both entries are cleared on the worker thread before the UI callback, on success and
            // on failure alike.
            synchronized(busy) { busy -= seed.id }
            synchronized(loading) { loading.remove(seed.id) }
            AndroidUtilities.runOnUiThread({
                if (downloaded != null) {
                    // Remembering the path lets the next open find the file through ready without
                    // checking the cache name again.
                    remember(seed.id, downloaded.absolutePath)
                    // Prefer the original activity if it is still alive, then the resumed one.
                    present(
                        context.takeIf { it is android.app.Activity && !it.isFinishing && !it.isDestroyed }
                            ?: AppForeground.resumed ?: app,
                        downloaded,
                        title(seed),
                    )
                } else {
                    // Removes any leftover target after a failed download, before the error toast.
                    target.delete()
                    Toast.makeText(app, "Не удалось скачать файл", Toast.LENGTH_SHORT).show()
                }
            })
        }
    }

    /**
     * Checks three sources in order and treats a zero-length file as missing.
     */
    private fun ready(context: Context, seed: ChatSeed): File? {
        synchronized(local) {
            local[seed.id]?.let {
                val file = File(it)
                if (file.isFile && file.length() > 0L) return file
            }
        }
        // A canonical URL that starts with "/" is read as a local filesystem path.
        if (seed.canonicalUrl.startsWith("/")) {
            File(seed.canonicalUrl).takeIf { it.isFile && it.length() > 0L }?.let { return it }
        }
        return cached(context, seed).takeIf { it.isFile && it.length() > 0L }
    }

    private fun cached(context: Context, seed: ChatSeed): File {
        val dir = File(context.cacheDir, "media/files").apply { if (!isDirectory) mkdirs() }
        // The stem is serverId, or the local id when serverId is blank; path and reserved
        // characters become "_" and the name is cut to 120 characters, so id 42 with title
        // "a/b.txt" gives "42-a_b.txt".
        val stamp = seed.serverId.ifBlank { seed.id.toString() }
        val name = "$stamp-${title(seed)}"
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
            .take(120)
        return File(dir, name)
    }

    private fun download(url: String, dest: File, onProgress: (Long, Long) -> Unit): File? {
        // Data is written to a ".part" sibling, so dest only appears once the body has been fully
        // read.
        val part = File(dest.parentFile, "${dest.name}.part")
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 120_000
            instanceFollowRedirects = true
            // The bearer token is attached only to URLs under ServerApi.BASE, never to other
            // hosts.
            if (url.startsWith(ServerApi.BASE)) {
                AccountSession.token?.let { setRequestProperty("Authorization", "Bearer $it") }
            }
        }
        return try {
            // Reading responseCode sends the request; any non-2xx status returns null.
            if (connection.responseCode !in 200..299) {
                connection.disconnect()
                null
            } else {
                // totalHint is 0 when the server sends no length.
                val totalHint = connection.contentLengthLong.takeIf { it > 0L } ?: 0L
                var written = 0L
                var lastReport = 0L
                connection.inputStream.use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            written += read
                            // Report progress every 128 KiB and once the expected size is reached.
                            if (written - lastReport >= 128L * 1024L || written == totalHint) {
                                lastReport = written
                                onProgress(written, totalHint.coerceAtLeast(written))
                            }
                        }
                    }
                }
                // An empty body counts as a failure.
                if (part.length() <= 0L) {
                    connection.disconnect()
                    null
                } else {
                    // An existing dest is deleted before the rename, and if the rename fails the
                    // data is copied and the part file removed.
                    if (dest.exists()) dest.delete()
                    if (!part.renameTo(dest)) {
                        part.copyTo(dest, overwrite = true)
                        part.delete()
                    }
                    connection.disconnect()
                    dest.takeIf { it.isFile && it.length() > 0L }
                }
            }
        } catch (e: Exception) {
            part.delete()
            connection.disconnect()
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Names the viewer supports open in-app; FLAG_ACTIVITY_NEW_TASK is needed when starting from a
     * non-Activity context.
     */
    fun present(context: Context, file: File, name: String) {
        if (DocumentViewerActivity.supports(name)) {
            val intent = DocumentViewerActivity.intent(context, file, name)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } else {
            offer(context, file, name)
        }
    }

    /**
     * Without an Activity no dialog can be shown, so the file is opened directly if some app
     * resolves the view intent, and saved otherwise.
     */
    fun offer(context: Context, file: File, name: String) {
        val view = viewIntent(context, file, name)
        val canOpen = view != null &&
            context.packageManager.queryIntentActivities(view, 0).isNotEmpty()
        val activity = context as? Activity
        if (activity == null) {
            if (canOpen) {
                runCatching {
                    context.startActivity(view!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            } else {
                save(context, file, name)
            }
            return
        }
        val apk = isApk(name)
        val items = ArrayList<Pair<String, () -> Unit>>()
        // An APK gets Install instead of Open; Save and Share are always offered, and the
        // explanatory message appears only when neither Open nor Install is available.
        if (apk) items += "Установить" to { install(activity, file) }
        if (canOpen && !apk) {
            items += "Открыть в приложении" to { openOutside(activity, file, name) }
        }
        items += "Сохранить на телефон" to { save(activity, file, name) }
        items += "Поделиться" to { share(activity, file, name) }
        AlertDialog.Builder(activity)
            .setTitle(name)
            .setMessage(
                if (!canOpen && !apk) "Этот файл нельзя открыть в MChat. Сохраните его на телефон."
                else null,
            )
            .setItems(items.map { it.first }.toTypedArray()) { _, which ->
                items[which].second()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * Wraps the view intent in a chooser; a missing FileProvider URI or a failed start each shows
     * a toast.
     */
    fun openOutside(context: Context, file: File, name: String) {
        val intent = viewIntent(context, file, name)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ?: run {
            Toast.makeText(context, "Не удалось открыть файл", Toast.LENGTH_SHORT).show()
            return
        }
        val chooser = Intent.createChooser(intent, "Открыть с помощью")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (runCatching { context.startActivity(chooser) }.isFailure) {
            Toast.makeText(context, "Нет приложения для этого файла", Toast.LENGTH_SHORT).show()
        }
    }

    fun share(context: Context, file: File, name: String) {
        // Returns silently when FileProvider cannot map the file.
        val uri = uri(context, file) ?: return
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mime(name)
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        runCatching {
            context.startActivity(Intent.createChooser(send, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    fun isApk(name: String): Boolean = name.substringAfterLast('.', "").equals("apk", true)

    /**
     * Without permission to install packages, the file is parked in pendingInstall and the
     * unknown-sources settings screen opens; resumeInstall retries once the user comes back.
     */
    fun install(context: Context, file: File) {
        if (!context.packageManager.canRequestPackageInstalls()) {
            pendingInstall = file
            Toast.makeText(
                context,
                "Разрешите установку из MChat и вернитесь назад",
                Toast.LENGTH_LONG,
            ).show()
            runCatching {
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            return
        }
        pendingInstall = null
        val uri = uri(context, file) ?: return
        val install = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (runCatching { context.startActivity(install) }.isFailure) {
            Toast.makeText(context, "Не удалось открыть установщик", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Does nothing when no file is pending or permission is still missing, and drops the pending
     * file if it no longer exists.
     */
    fun resumeInstall(context: Context) {
        val file = pendingInstall ?: return
        if (!context.packageManager.canRequestPackageInstalls()) return
        if (file.isFile) install(context, file) else pendingInstall = null
    }

    fun save(context: Context, file: File, name: String) {
        // Falls back to a direct copy only when starting SaveFileActivity throws.
        val started = runCatching {
            context.startActivity(SaveFileActivity.intent(context, file, name, mime(name)))
        }
        if (started.isFailure) {
            saveToDownloads(context, file, name)
        }
    }

    fun saveToDownloads(context: Context, file: File, name: String) {
        val app = context.applicationContext
        // The copy runs on the shared executor, so it waits behind any running download; the
        // result toast uses the application context on the UI thread.
        executor.execute {
            val ok = runCatching { copyToDownloads(app, file, name) }.getOrDefault(false)
            AndroidUtilities.runOnUiThread({
                Toast.makeText(
                    app,
                    if (ok) "Сохранено в «Загрузки/MChat»" else "Не удалось сохранить файл",
                    Toast.LENGTH_SHORT,
                ).show()
            })
        }
    }

    private fun copyToDownloads(context: Context, file: File, name: String): Boolean {
        val safeName = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { file.name }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val dir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "MChat",
            ).apply { if (!isDirectory && !mkdirs()) return false }
            // Name collisions get a counter: "report.pdf" becomes "report (1).pdf", then "report
            // (2).pdf", and "notes" becomes "notes (1)".
            var target = File(dir, safeName)
            var index = 1
            while (target.exists()) {
                target = File(
                    dir,
                    safeName.substringBeforeLast('.') + " ($index)" +
                        safeName.substringAfterLast('.', "").takeIf { it.isNotEmpty() }?.let { ".$it" }.orEmpty(),
                )
                index++
            }
            file.copyTo(target)
            return true
        }
        val values = android.content.ContentValues().apply {
            put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, safeName)
            put(
                android.provider.MediaStore.MediaColumns.MIME_TYPE,
                mime(safeName).takeIf { it != "*/*" } ?: "application/octet-stream",
            )
            put(
                android.provider.MediaStore.MediaColumns.RELATIVE_PATH,
                "${Environment.DIRECTORY_DOWNLOADS}/MChat",
            )
            // IS_PENDING 1 keeps the entry hidden from other apps until the bytes are written.
            put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: return false
        val copied = runCatching {
            resolver.openOutputStream(uri)?.use { out ->
                file.inputStream().use { input -> input.copyTo(out) }
            } != null
        }.getOrDefault(false)
        // A failed or null stream deletes the pending row so no empty entry is left.
        if (!copied) {
            resolver.delete(uri, null, null)
            return false
        }
        // values is cleared so the update only changes IS_PENDING and publishes the file.
        values.clear()
        values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        return true
    }

    /**
     * The authority is the package name plus ".fileprovider"; a file outside the provider's
     * configured paths throws, which yields null.
     */
    private fun uri(context: Context, file: File): Uri? = runCatching {
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }.getOrNull()

    private fun viewIntent(context: Context, file: File, name: String): Intent? {
        val uri = uri(context, file) ?: return null
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime(name))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    fun mime(name: String): String {
        val ext = name.substringAfterLast('.', "").lowercase(Locale.US)
        if (ext.isEmpty() || ext.length > 8) return "*/*"
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "*/*"
    }
}
