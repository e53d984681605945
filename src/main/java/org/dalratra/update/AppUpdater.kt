/*
 * Polls a JSON manifest on the update site while the app is in the foreground, offers a newer
 * build through UpdatePrompt, and on request downloads the APK into the cache, checks it against
 * the installed package and installs it through a PackageInstaller session. Network, file and
 * session work run on one single-thread worker, and each result is posted back to the main looper,
 * where phase, release and the downloaded file are updated and the prompt is refreshed. The path
 * runs onForeground → fetch → offer, then updateNow → download → fetchApk → verify → install →
 * commitSession, with onInstallStatus reporting back. When install permission is missing,
 * installAfterPermission remembers the request so the next onForeground resumes the install.
 * Snooze and ignore choices persist in shared preferences; all other state lives only in memory.
 */
package org.dalratra.update

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject
import org.dalratra.inbox.AppForeground

/**
 * Самообновление M-Chat напрямую со своего сервера, без магазинов: APK качаем
 * по HTTPS, проверяем по подписи (сверяем с уже установленной версией), ставим
 * через сессию [PackageInstaller] с разрешением «Установка неизвестных приложений».
 */
object AppUpdater {

    private const val SITE = "https://updates.example"
    private const val MANIFEST = "$SITE/api/site/downloads"
    private const val PREFS = "mchat.update"
    /**
     * Six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms, added to the wall clock by later().
     */
    private const val SNOOZE_MS = 6L * 60 * 60 * 1000

    /** Как часто опрашиваем манифест, пока приложение на переднем плане. */
    private const val CHECK_EVERY_MS = 15L * 60 * 1000
    private const val TAG = "MChatUpdate"

    /** Сборка, которая лежит на сайте. */
    data class Release(
        val version: String,
        val url: String,
        val size: Long,
        val uploadedAt: String
    ) {
        /**
         * A re-upload with the same version but a different upload time or size produces a
         * different key, so an ignored build is offered again once the site replaces it.
         */
        val key: String get() = "$version|$uploadedAt|$size"
    }

    /**
     * Normal order is IDLE → DOWNLOADING → READY → INSTALLING; a failed download returns to IDLE,
     * a failed install returns to READY if the file still exists.
     */
    enum class Phase { IDLE, DOWNLOADING, READY, INSTALLING }

    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread, so a manifest fetch, a download and a session commit never run at the same time
     * and execute in submission order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Every method that reads preferences, the cache dir or the package manager needs this;
     * onForeground initialises it lazily if init was not called.
     */
    private lateinit var app: Context

    @Volatile
    var phase: Phase = Phase.IDLE
        private set

    /** Доля скачанного, 0..1. */
    @Volatile
    var progress: Float = 0f
        private set

    private var release: Release? = null
    /**
     * readyFile and readyFor together record which release the downloaded file belongs to, so
     * updateNow reuses it only for that exact release.
     */
    private var readyFile: File? = null
    private var readyFor: Release? = null

    /** Время последней проверки по [SystemClock.elapsedRealtime]. */
    private var lastCheckAt = 0L

    /**
     * Blocks a second manifest fetch while one is in flight; cleared on the main thread when the
     * fetch result arrives.
     */
    private var checking = false

    private val listeners = mutableSetOf<() -> Unit>()

    val available: Release? get() = release

    fun listen(block: () -> Unit) {
        listeners += block
    }

    fun unlisten(block: () -> Unit) {
        listeners -= block
    }

    private fun setRelease(value: Release?) {
        if (release != value) {
            release = value
            // Iterates over a copy, so a listener may unlisten itself during the callback;
            // listeners fire only when the release really changes, compared by data-class
            // equality.
            listeners.toList().forEach { it() }
        }
    }

    fun init(context: Context) {
        // Keeps the application context so the singleton does not hold on to an activity.
        app = context.applicationContext
    }

    /**
     * Лёгкий опрос манифеста на переднем плане не чаще раза в [CHECK_EVERY_MS]:
     * ничего не качает. Сам APK скачивается, только когда юзер нажал «обновить».
     */
    fun onForeground(activity: Activity, force: Boolean = false) {
        if (!::app.isInitialized) init(activity)

        // Вернулись из настроек с разрешением — продолжаем установку.
        if (resumeInstallIfAllowed(activity)) return

        val now = SystemClock.elapsedRealtime()
        // && binds tighter than ||, so an in-flight check blocks even a forced call. lastCheckAt
        // of 0 means never checked. Example: checked at 100,000 ms, now 700,000 ms → 600,000 <
        // 900,000, so no fetch and the earlier release is re-offered.
        if (checking || !force && lastCheckAt != 0L && now - lastCheckAt < CHECK_EVERY_MS) {
            // Проверяли недавно — предлагаем найденное ранее.
            release?.let { offer(it) }
            return
        }
        checking = true
        // Stamped before the fetch, so a failed fetch also counts toward the interval.
        lastCheckAt = now
        worker.execute {
            val fetched = runCatching { fetch() }.getOrNull()
            main.post {
                checking = false
                // Any exception or null from fetch leaves the previously found release untouched.
                if (fetched == null) return@post
                // The release must be newer than the installed version by isNewer and must not
                // match the key stored by ignore().
                if (isNewer(fetched.version, installedVersion()) && !ignored(fetched)) {
                    setRelease(fetched)
                    offer(fetched)
                } else {
                    // Up to date or ignored: clearing the release notifies listeners and makes
                    // updateNow, later and showPrompt no-ops.
                    setRelease(null)
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun installedVersion(): String =
        runCatching { app.packageManager.getPackageInfo(app.packageName, 0).versionName }.getOrNull() ?: "0"

    private fun offer(found: Release) {
        // The prompt appears only when the version is not snoozed, an activity is resumed and
        // UpdatePrompt allows it on that activity.
        if (snoozed(found.version)) return
        val activity = AppForeground.resumed ?: return
        if (!UpdatePrompt.canShowOn(activity)) return
        UpdatePrompt.show(activity, found.version, found.size)
    }

    private fun fetch(): Release? {
        val connection = (URL(MANIFEST).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            useCaches = false
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            // Returns null for a non-2xx reply, a missing android object, available=false, an
            // empty version or URL, or a URL outside SITE; malformed JSON throws and the caller
            // turns that into null.
            if (connection.responseCode !in 200..299) return null
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            val android = JSONObject(text).optJSONObject("android") ?: return null
            if (!android.optBoolean("available")) return null
            // One leading v and one leading V are stripped: "v1.4.2" → "1.4.2".
            val version = android.optString("version").trim().removePrefix("v").removePrefix("V")
            var fileUrl = android.optString("url").trim()
            if (version.isEmpty() || fileUrl.isEmpty()) return null
            // Относительный путь — на своём же сайте. Чужих ссылок не принимаем.
            if (!fileUrl.startsWith("http")) {
                // A relative path is joined to SITE: "files/m.apk" and "/files/m.apk" both become
                // SITE + "/files/m.apk".
                fileUrl = SITE + (if (fileUrl.startsWith("/")) fileUrl else "/$fileUrl")
            }
            // Absolute URLs survive only if they begin with SITE followed by a slash.
            if (!fileUrl.startsWith("$SITE/")) return null
            return Release(
                version = version,
                url = fileUrl,
                size = android.optLong("size", -1),
                uploadedAt = android.optString("uploaded_at")
            )
        } finally {
            connection.disconnect()
        }
    }

    /** Скачать и установить найденную сборку. */
    fun updateNow(activity: Activity) {
        val target = release ?: return
        // Уже скачано — просто ставим, не качаем второй раз.
        readyFile?.let {
            // The cached file is reused only when it is still on disk, the phase is READY and it
            // was downloaded for the release now offered.
            if (phase == Phase.READY && it.isFile && readyFor == target) {
                install(activity, it)
                return
            }
        }
        download(target, installWhenDone = true)
    }

    fun later() {
        val target = release ?: return
        // Both the version and a deadline are stored, so snoozed() suppresses only this version
        // and only until the deadline; a different version is offered at once.
        prefs().edit()
            .putString("snoozedVersion", target.version)
            .putLong("snoozedUntil", System.currentTimeMillis() + SNOOZE_MS)
            .apply()
    }

    /** Показать окно обновления для найденной сборки. */
    fun showPrompt(activity: Activity) {
        val target = release ?: return
        UpdatePrompt.show(activity, target.version, target.size)
    }

    private fun download(target: Release, installWhenDone: Boolean) {
        // A second request during a download can only switch it to install-when-done; it never
        // starts a parallel download. A call during INSTALLING is ignored.
        if (phase == Phase.DOWNLOADING) {
            if (installWhenDone) installAfterPermission = true
            return
        }
        if (phase == Phase.INSTALLING) return
        installAfterPermission = installWhenDone
        phase = Phase.DOWNLOADING
        progress = 0f
        publish()

        worker.execute {
            Log.i(TAG, "download ${target.version} from ${target.url}")
            // Reset on the worker before each attempt; fetchApk sets it only when a complete file
            // fails verify, and the main-thread post reads it afterwards.
            rejected = false
            val file = runCatching { fetchApk(target) }
                .onFailure { Log.w(TAG, "download failed", it) }
                .getOrNull()
            main.post {
                if (file == null) {
                    phase = Phase.IDLE
                    // A rejected build is stored as ignored so it is not offered again; other
                    // failures leave the release in place for another try, with a toast only when
                    // the user asked to install.
                    if (rejected) {
                        // На сайте нет ничего новее — больше эту сборку не предлагаем.
                        ignore(target)
                        UpdatePrompt.close()
                        Toast.makeText(
                            app,
                            "На сайте лежит сборка не новее установленной, обновлять нечего",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        publish()
                        if (installAfterPermission) {
                            Toast.makeText(
                                app,
                                "Не удалось скачать обновление, попробуйте ещё раз",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                    installAfterPermission = false
                    return@post
                }
                readyFile = file
                readyFor = target
                phase = Phase.READY
                progress = 1f
                publish()
                if (installAfterPermission) {
                    // Installs only if some activity is resumed right now; otherwise the phase
                    // stays READY and updateNow installs later without downloading again.
                    AppForeground.resumed?.let { install(it, file) }
                }
            }
        }
    }

    @Volatile
    private var rejected = false

    /** Качает APK с докачкой: оборванная закачка продолжится со следующей попытки. */
    private fun fetchApk(target: Release): File? {
        val dir = File(app.cacheDir, "updates").apply { mkdirs() }
        // Characters outside digits, letters, dot, underscore and hyphen become underscores: "1.4
        // beta" → "mchat-1.4_beta.apk".
        val file = File(dir, "mchat-${target.version.replace(Regex("[^0-9A-Za-z._-]"), "_")}.apk")

        // Убираем файлы других версий.
        dir.listFiles()?.forEach {
            // Keeps only this version's APK and its .part file, so an interrupted download of the
            // same version can resume.
            if (it.name != file.name && it.name != file.name + ".part") it.delete()
        }
        // A complete file that still passes verify is returned without network access; one that
        // fails is deleted and downloaded again.
        if (file.isFile && verify(file) != null) return file
        file.delete()

        val part = File(dir, file.name + ".part")
        val resumeFrom = if (part.isFile) part.length() else 0L

        val connection = (URL(target.url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            if (resumeFrom > 0) setRequestProperty("Range", "bytes=$resumeFrom-")
        }
        try {
            val code = connection.responseCode
            // 206 means the server honoured the Range header and the body is appended; a plain 200
            // carries the whole file, so the .part file is overwritten from the start.
            val resumed = code == HttpURLConnection.HTTP_PARTIAL
            if (code != HttpURLConnection.HTTP_OK && !resumed) {
                Log.w(TAG, "download http $code")
                return null
            }
            // The manifest size wins; otherwise the remaining Content-Length plus the resume
            // offset. Example: 10 MB already on disk, 40 MB remaining → total 50 MB.
            val total = when {
                target.size > 0 -> target.size
                resumed -> connection.contentLengthLong + resumeFrom
                else -> connection.contentLengthLong
            }
            var written = if (resumed) resumeFrom else 0L
            var lastTick = 0L
            connection.inputStream.use { input ->
                FileOutputStream(part, resumed).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        written += read
                        val now = SystemClock.elapsedRealtime()
                        // Progress is posted at most about every 120 ms and only when a total is
                        // known, so the main thread is not flooded.
                        if (total > 0 && now - lastTick > 120) {
                            lastTick = now
                            progress = (written.toFloat() / total).coerceIn(0f, 0.99f)
                            main.post { publish() }
                        }
                    }
                }
            }
            // A short file is kept as .part for the next attempt; a longer one cannot be completed
            // by resuming, so it is deleted.
            if (target.size > 0 && part.length() != target.size) {
                Log.w(TAG, "size ${part.length()} != ${target.size}")
                // Больше заявленного — кусок испорчен; недокачанное оставляем для докачки.
                if (part.length() > target.size) part.delete()
                return null
            }
            if (!part.renameTo(file)) return null

            // Чужой пакет, другой ключ или не новее — не ставим.
            if (verify(file) != null) return file
            Log.w(TAG, "apk ${target.version} rejected: other package, key or not newer")
            file.delete()
            rejected = true
            return null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Сверяет пакет, подписи и versionCode файла с установленным приложением.
     * @return сведения о файле либо null, если ставить его нельзя.
     */
    private fun verify(file: File): PackageInfo? {
        // Accepts the archive only when its package name matches this app, its signer set equals
        // the installed one, and its versionCode is strictly higher.
        val pm = app.packageManager
        val signing =
            if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
            else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

        val apk = runCatching {
            if (Build.VERSION.SDK_INT >= 33) {
                pm.getPackageArchiveInfo(file.absolutePath, PackageManager.PackageInfoFlags.of(signing.toLong()))
            } else {
                @Suppress("DEPRECATION") pm.getPackageArchiveInfo(file.absolutePath, signing)
            }
        }.getOrNull() ?: return null
        if (apk.packageName != app.packageName) return null

        val current = runCatching {
            if (Build.VERSION.SDK_INT >= 33) {
                pm.getPackageInfo(app.packageName, PackageManager.PackageInfoFlags.of(signing.toLong()))
            } else {
                @Suppress("DEPRECATION") pm.getPackageInfo(app.packageName, signing)
            }
        }.getOrNull() ?: return null

        val signers = signers(apk)
        // An empty set rejects the file, so unreadable signatures never pass even if the installed
        // package also yields none.
        if (signers.isEmpty() || signers != signers(current)) return null

        val newer =
            if (Build.VERSION.SDK_INT >= 28) apk.longVersionCode > current.longVersionCode
            else @Suppress("DEPRECATION") (apk.versionCode > current.versionCode)
        return if (newer) apk else null
    }

    private fun signers(info: PackageInfo): Set<String> {
        // The digest is reused for every certificate; each digest() call resets it.
        val digest = MessageDigest.getInstance("SHA-256")
        val list = (if (Build.VERSION.SDK_INT >= 28) {
            // При нескольких подписантах берём их, иначе — историю ключа.
            val signing = info.signingInfo ?: return emptySet()
            // With one signer the whole rotation history is used, so the comparison by set
            // equality requires identical histories, not just a shared current key.
            if (signing.hasMultipleSigners()) {
                signing.apkContentsSigners
            } else {
                signing.signingCertificateHistory
            }
        } else {
            @Suppress("DEPRECATION") info.signatures
        }) ?: return emptySet()
        // Each certificate becomes lowercase hex of its SHA-256 hash, two characters per byte.
        return list.map { sig ->
            digest.digest(sig.toByteArray()).joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    /**
     * Set when the user asked to install but downloading or permission is pending; cleared once
     * install proceeds or the download fails.
     */
    private var installAfterPermission = false

    private fun install(activity: Activity, file: File) {
        // Without permission the phase stays READY and the flag stays set, so
        // resumeInstallIfAllowed can continue when the user comes back from settings.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            installAfterPermission = true
            Toast.makeText(
                activity,
                "Разрешите установку обновлений M-Chat и вернитесь назад",
                Toast.LENGTH_LONG
            ).show()
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}")
            )
            runCatching { activity.startActivity(intent) }
            return
        }
        installAfterPermission = false

        // INSTALLING persists after a successful commit until onInstallStatus reports a failure; a
        // commit exception returns to READY with a toast.
        phase = Phase.INSTALLING
        publish()
        worker.execute {
            val session = runCatching { commitSession(file) }
                .onFailure { Log.w(TAG, "install session failed", it) }
                .getOrDefault(false)
            main.post {
                if (session) return@post
                phase = Phase.READY
                publish()
                Toast.makeText(app, "Не удалось запустить установку", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun commitSession(file: File): Boolean {
        val installer = app.packageManager.packageInstaller
        // A full install for this package with its size declared in advance; on API 31+ it asks to
        // skip user confirmation, and on API 34+ marks the source as a downloaded file.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(app.packageName)
            setSize(file.length())
            if (Build.VERSION.SDK_INT >= 31) {
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            if (Build.VERSION.SDK_INT >= 34) {
                setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE)
            }
        }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            file.inputStream().use { input ->
                session.openWrite("base.apk", 0, file.length()).use { output ->
                    input.copyTo(output, 256 * 1024)
                    // The written bytes are flushed to storage before the session is committed.
                    session.fsync(output)
                }
            }
            var flags = PendingIntent.FLAG_UPDATE_CURRENT
            // Mutable on API 31+ so the installer can add its status extras to the broadcast; the
            // session id as request code gives each session its own PendingIntent.
            if (Build.VERSION.SDK_INT >= 31) flags = flags or PendingIntent.FLAG_MUTABLE
            val intent = Intent(app, UpdateInstallReceiver::class.java)
                .setAction("org.dalratra.update.INSTALL_STATUS")
            val pending = PendingIntent.getBroadcast(app, sessionId, intent, flags)
            session.commit(pending.intentSender)
        }
        // True only means the session was committed; the result arrives later through
        // UpdateInstallReceiver.
        return true
    }

    /** Статус сессии установки, приходит из [UpdateInstallReceiver]. */
    internal fun onInstallStatus(status: Int) {
        Log.i(TAG, "install status $status")
        // Success and pending user action leave the phase as it is; any other status is a failure.
        if (status == PackageInstaller.STATUS_SUCCESS || status == PackageInstaller.STATUS_PENDING_USER_ACTION) return
        main.post {
            // After a failure the phase returns to READY while the APK is still on disk, so
            // updateNow retries without downloading; otherwise it returns to IDLE.
            readyFile?.let {
                if (it.isFile) {
                    phase = Phase.READY
                    publish()
                    return@post
                }
            }
            phase = Phase.IDLE
            publish()
        }
    }

    /** Юзер вернулся из настроек с разрешением — ставим скачанное. */
    private fun resumeInstallIfAllowed(activity: Activity): Boolean {
        // Continues only a pending install request whose download finished, and only once
        // permission has actually been granted and the file still exists.
        if (!installAfterPermission || phase != Phase.READY) return false
        if (!activity.packageManager.canRequestPackageInstalls()) return false
        val file = readyFile ?: return false
        if (!file.isFile) return false
        install(activity, file)
        return true
    }

    private fun publish() {
        // Only the prompt is refreshed here; listeners are notified separately, and only when the
        // release changes.
        UpdatePrompt.refresh()
    }

    private fun prefs() = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun snoozed(version: String): Boolean {
        val p = prefs()
        // Matches the exact version string, and only before the stored deadline; a missing
        // deadline reads as 0, so the check fails.
        return p.getString("snoozedVersion", null) == version &&
            System.currentTimeMillis() < p.getLong("snoozedUntil", 0)
    }

    private fun ignore(target: Release) {
        prefs().edit().putString("ignoredRelease", target.key).apply()
        // Clearing the release also notifies listeners, so UI bound to it hides the update.
        setRelease(null)
    }

    private fun ignored(target: Release): Boolean =
        prefs().getString("ignoredRelease", null) == target.key

    fun isNewer(candidate: String, current: String): Boolean {
        // Each part keeps only its leading digits, and parts without them are dropped: "1.3-beta"
        // → [1, 3], "2rc1" → [2].
        fun parts(version: String) = version.split('.', '-', ' ').mapNotNull {
            it.takeWhile { ch -> ch.isDigit() }.toIntOrNull()
        }
        val a = parts(candidate)
        val b = parts(current)
        // Missing parts count as 0: "1.2.0" vs "1.2" is equal → false; "1.10" vs "1.9" → 10 > 9 →
        // true.
        for (index in 0 until maxOf(a.size, b.size)) {
            val left = a.getOrElse(index) { 0 }
            val right = b.getOrElse(index) { 0 }
            if (left != right) return left > right
        }
        return false
    }
}
