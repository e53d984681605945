package org.dalratra.media

import android.content.Context
import org.dalratra.net.AccountSession
import org.dalratra.util.AndroidUtilities
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Единый обзор кэша вкладки «Хранение» поверх директорий, которыми и так
 * пользуется Android-кэш. Отдельных индексов нет: размер = фактически лежащие
 * на диске байты.
 */
object MediaCache {

    /** Категории строк меню. */
    enum class Kind { PHOTO, VIDEO, VOICE, VIDEO_NOTE, MUSIC, STICKER, STORY, MESSAGE, SAVED }

    /** Файл видео-кружка: может лежать среди видео, но считается и чистится как кружок. */
    private const val CIRCLE_FILE = "circle-test.mp4"

    /**
     * One worker thread runs measure and clear tasks in the order they were queued, so a scan
     * queued after a clear sees the already-emptied directories.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /** Корень категории на диске. История хранится в filesDir. */
    fun directory(context: Context, kind: Kind): File {
        val dir = when (kind) {
            Kind.PHOTO -> File(context.cacheDir, "chat-photos")
            Kind.VIDEO -> File(context.cacheDir, "media/video")
            Kind.VOICE -> File(context.cacheDir, "media/voice")
            Kind.VIDEO_NOTE -> File(context.cacheDir, "media/video-note")
            Kind.MUSIC -> File(context.cacheDir, "media/music")
            Kind.STICKER -> File(context.cacheDir, "media/sticker")
            Kind.STORY -> File(context.cacheDir, "media/story")
            // история лежит в filesDir и не имеет своего каталога: обзор сканирует его напрямую.
            Kind.MESSAGE, Kind.SAVED -> context.filesDir
        }
        // Only this object's own subdirectories are created. The shared filesDir for MESSAGE and
        // SAVED is returned as it is.
        if (kind != Kind.MESSAGE && kind != Kind.SAVED && !dir.isDirectory) dir.mkdirs()
        return dir
    }

    /**
     * Путь файла в категории. Имя берётся как есть, но URL, путь или слишком
     * длинное имя заменяются безопасным именем из хэша.
     */
    fun file(context: Context, kind: Kind, leaf: String): File =
        File(directory(context, kind), safeLeaf(leaf))

    /** Посчитать размеры в фоновом потоке, результат — на main. */
    fun measure(context: Context, callback: (Map<Kind, Long>) -> Unit) {
        // The application context keeps a queued task from holding on to an Activity.
        val app = context.applicationContext
        executor.execute {
            val sizes = scan(app)
            AndroidUtilities.runOnUiThread({ callback(sizes) })
        }
    }

    /** Очистить одну категорию; колбэк вызывается на main после удаления. */
    fun clear(context: Context, kind: Kind, callback: () -> Unit) {
        val app = context.applicationContext
        executor.execute {
            when (kind) {
                // Players are stopped before their files are deleted below. A failed stop for
                // voice or music is swallowed so the deletion still runs.
                Kind.VOICE -> runCatching { ChatVoicePlayback.shared.stop() }
                Kind.VIDEO_NOTE -> VideoNotePlayerManager.stop()
                Kind.MUSIC -> runCatching { ChatMusicPlayback.shared.stop() }
                else -> Unit
            }
            when (kind) {
                Kind.PHOTO -> ChatPhotoStore.clearCached()
                // Видео-кружок в каталоге видео не трогаем: он относится к категории кружков.
                Kind.VIDEO -> {
                    // listFiles returns null for a missing or unreadable directory, and then
                    // nothing is deleted.
                    directory(app, Kind.VIDEO).listFiles()?.filterNot { it.name == CIRCLE_FILE }
                        ?.forEach { it.delete() }
                    // Кэш прежних версий лежал в корне cacheDir: убираем и его, иначе категория не обнулится.
                    legacyMedia(app, ".mp4").filterNot { it.name == CIRCLE_FILE }.forEach { it.delete() }
                }
                Kind.VIDEO_NOTE -> {
                    deleteContents(directory(app, Kind.VIDEO_NOTE))
                    // Кружок мог лежать и в каталоге видео, и в корне cacheDir.
                    File(directory(app, Kind.VIDEO), CIRCLE_FILE).delete()
                    File(app.cacheDir, CIRCLE_FILE).delete()
                }
                Kind.MUSIC -> {
                    deleteContents(directory(app, Kind.MUSIC))
                    legacyMedia(app, ".mp3").forEach { it.delete() }
                }
                // История лежит в общем filesDir: удаляем только файлы истории, прочие данные не трогаем.
                Kind.MESSAGE -> historyFiles(app).filterNot(::savedFile).forEach { it.delete() }
                Kind.SAVED -> historyFiles(app).filter(::savedFile).forEach { it.delete() }
                else -> deleteContents(directory(app, kind))
            }
            AndroidUtilities.runOnUiThread({ callback() })
        }
    }

    /** Очистить всё целиком — и диск, и проигрыватели. */
    fun clearAll(context: Context, callback: () -> Unit) {
        val app = context.applicationContext
        executor.execute {
            runCatching { ChatMusicPlayback.shared.stop() }
            runCatching { ChatVoicePlayback.shared.stop() }
            VideoNotePlayerManager.stop()
            ChatPhotoStore.clearCached()
            historyFiles(app).forEach { it.delete() }
            for (kind in Kind.entries) {
                if (kind == Kind.MESSAGE || kind == Kind.SAVED) continue
                deleteContents(directory(app, kind))
            }
            // Файлы кэша прежних версий тоже удаляем, иначе они опять попадают в обзор.
            legacyMedia(app, ".mp4").forEach { it.delete() }
            legacyMedia(app, ".mp3").forEach { it.delete() }
            File(app.cacheDir, CIRCLE_FILE).delete()
            AndroidUtilities.runOnUiThread({ callback() })
        }
    }

    /**
     * Подпись размера: ненулевое занятое место никогда не показываем как «0 КБ» —
     * до первого КБ остаётся 1.
     */
    fun label(bytes: Long): String {
        // Examples: 500 bytes gives "1 КБ", and 1536 bytes gives kb = 1.5, which rounds to "2 КБ".
        if (bytes <= 0) return "0 КБ"
        if (bytes < 1024L) return "1 КБ"
        val kb = bytes / 1024.0
        // Math.rint rounds halves to even, so 2560 bytes (2.5) gives "2 КБ".
        if (kb < 1024.0) return maxOf(1, Math.rint(kb).toInt()).toString() + " КБ"
        // The Russian locale prints a decimal comma, so 1048576 bytes gives "1,0 МБ".
        return String.format(Locale("ru", "RU"), "%.1f МБ", kb / 1024.0)
    }

    /** Пустой раздел меню показывается как «Пусто», ненулевой — размером из [label]. */
    fun rowLabel(bytes: Long): String = if (bytes <= 0L) "Пусто" else label(bytes)

    private fun scan(context: Context): Map<Kind, Long> {
        // Every kind starts at 0, so getValue below never throws and empty categories still appear
        // in the map.
        val totals = Kind.entries.associateWith { 0L }.toMutableMap()
        for (kind in Kind.entries) {
            if (kind == Kind.MESSAGE || kind == Kind.SAVED) continue
            directory(context, kind).listFiles()?.forEach { file ->
                if (!countable(file)) return@forEach
                // Видео-кружок может лежать в каталоге «Видео», но в обзоре считается отдельной строкой.
                val owner = if (kind == Kind.VIDEO && file.name == CIRCLE_FILE) Kind.VIDEO_NOTE else kind
                totals[owner] = totals.getValue(owner) + file.length()
            }
        }
        // Прежние версии писали видео и аудио прямо в корень cacheDir.
        for (file in legacyMedia(context, ".mp4")) {
            val owner = if (file.name == CIRCLE_FILE) Kind.VIDEO_NOTE else Kind.VIDEO
            // A root file that also has a copy with the same name in the category directory is
            // skipped, so it is not counted twice.
            if (File(directory(context, Kind.VIDEO), file.name).isFile ||
                File(directory(context, owner), file.name).isFile) continue
            totals[owner] = totals.getValue(owner) + file.length()
        }
        for (file in legacyMedia(context, ".mp3")) {
            if (File(directory(context, Kind.MUSIC), file.name).isFile) continue
            totals[Kind.MUSIC] = totals.getValue(Kind.MUSIC) + file.length()
        }
        historyFiles(context).forEach { file ->
            val owner = if (savedFile(file)) Kind.SAVED else Kind.MESSAGE
            totals[owner] = totals.getValue(owner) + file.length()
        }
        return totals
    }

    /**
     * Файлы истории и «Избранного» текущего аккаунта. Имя содержит id владельца,
     * поэтому посторонние аккаунты и прочие файлы эта выборка не задевает.
     */
    private fun historyFiles(context: Context): List<File> {
        val userId = AccountSession.userId
        // With no current user, history is neither counted nor deleted.
        if (userId.isEmpty()) return emptyList()
        // The trailing dash keeps user "12" from matching files of user "123".
        val prefix = "history-$userId-"
        return context.filesDir.listFiles { file ->
            file.isFile && file.name.startsWith(prefix) && file.name.endsWith(".json")
        }?.toList() ?: emptyList()
    }

    /** «Избранное» хранится отдельным файлом `history-<user>-<user>.json`; остальное — это чаты. */
    private fun savedFile(file: File): Boolean {
        val userId = AccountSession.userId
        return userId.isNotEmpty() && file.name == "history-$userId-$userId.json"
    }

    private fun legacyMedia(context: Context, suffix: String): List<File> =
        context.cacheDir.listFiles { file ->
            file.isFile && file.name.endsWith(suffix) && !file.name.startsWith(".video-")
        }?.toList() ?: emptyList()

    /** Не считаем недокачанные `.tmp`. */
    private fun countable(file: File): Boolean = file.isFile && !file.name.endsWith(".tmp")

    /** Удаляет содержимое каталога, сам каталог оставляет. */
    private fun deleteContents(dir: File) {
        // Not recursive. delete() fails on a non-empty subdirectory, so a subdirectory that has
        // files in it stays.
        dir.listFiles()?.forEach { it.delete() }
    }

    /**
     * Безопасное имя файла кэша: URL, путь или слишком длинное имя заменяются
     * началом SHA-256 с сохранением короткого расширения.
     */
    private fun safeLeaf(leaf: String): String {
        // Names with no separators and at most 120 chars pass through unchanged.
        val hostile = leaf.contains("://") || leaf.contains('/') || leaf.contains('\\') || leaf.length > 120
        if (!hostile) return leaf
        // The first 32 hex chars are 16 bytes of the digest. The same leaf always maps to the same
        // name, so later lookups find the file again.
        val digest = MessageDigest.getInstance("SHA-256").digest(leaf.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(32)
        val extension = leaf.substringAfterLast('.', "")
            .takeIf { it.length in 1..4 && it.all(Char::isLetterOrDigit) }
        return if (extension != null) "$digest.$extension" else digest
    }
}
