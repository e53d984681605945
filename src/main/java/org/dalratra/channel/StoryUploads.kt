/*
 * Keeps an in-memory queue of story drafts and uploads them one at a time. enqueue and retry mark
 * a draft UPLOADING and call pump. pump starts the first such draft unless an upload is already
 * running. Its completion callback records DONE or FAILED, notifies StoryStore, refreshes the feed
 * on success and calls pump again, so the queue drains itself. Drafts appear in the feed through
 * items until pruneDone drops published ones.
 */
package org.dalratra.channel

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import org.json.JSONArray
import org.dalratra.inbox.AppForeground
import org.dalratra.inbox.PremiumNotice
import org.dalratra.net.AccountSession
import org.dalratra.net.PremiumStore
import org.dalratra.util.AndroidUtilities

// Локальная очередь публикации историй: черновики загружаются по одному,
// до завершения они показываются в ленте как локальные записи.
object StoryUploads {

    /**
     * A draft moves from UPLOADING to DONE or FAILED, and retry moves FAILED back to UPLOADING.
     */
    enum class Phase { UPLOADING, FAILED, DONE }

    /**
     * The id carries the prefix that isLocal checks. overlays is JSON array text parsed by items,
     * and doneAt is set only on success for pruneDone.
     */
    class Draft(
        val id: String,
        val file: File,
        val isVideo: Boolean,
        val filter: String,
        val overlays: String,
        val createdAt: Long,
        var phase: Phase,
        var error: String = "",
        var doneAt: Long = 0L,
    )

    private val drafts = ArrayList<Draft>()
    /**
     * True while one upload is in flight, which keeps pump from starting a second.
     */
    private var running = false

    fun isLocal(storyId: String): Boolean = storyId.startsWith("local-")

    /**
     * Null for any id not in the queue, such as server stories or pruned drafts.
     */
    fun phase(storyId: String): Phase? = drafts.find { it.id == storyId }?.phase

    // Локальные черновики в виде историй для ленты.
    fun items(): List<StoryItem> = drafts.map { draft ->
        StoryItem(
            id = draft.id,
            userId = AccountSession.userId,
            mediaUrl = draft.file.absolutePath,
            mediaType = if (draft.isVideo) "video" else "image",
            viewed = true,
            createdAtMillis = draft.createdAt,
            overlays = runCatching { StoryOverlay.parse(JSONArray(draft.overlays)) }.getOrDefault(emptyList()),
        )
    }

    // Декод файла под ограниченную сторону с прореживанием степенью двойки.
    fun decode(path: String, maxSide: Int): Bitmap? {
        var sample = 1
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, probe)
        // Example: for a 4000x3000 file with maxSide 1080, 4000/2=2000 passes but 4000/4=1000 does
        // not, so sample is 2 and the bitmap is about 2000x1500.
        while (Math.max(probe.outWidth, probe.outHeight) / (sample * 2) >= maxSide) sample *= 2
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    // Файл для нового снимка во внутреннем хранилище приложения.
    fun photoFile(context: Context): File {
        val dir = File(context.filesDir, "story-drafts").also { it.mkdirs() }
        // nanoTime keeps file names distinct between calls.
        return File(dir, "story-${System.nanoTime()}.jpg")
    }

    fun enqueue(file: File, isVideo: Boolean, filter: String, overlays: String) {
        val now = System.currentTimeMillis()
        // Adding the queue size keeps ids apart when two drafts are enqueued in the same
        // millisecond.
        drafts.add(Draft("local-$now-${drafts.size}", file, isVideo,
            filter, overlays, now, Phase.UPLOADING))
        changed()
        pump()
    }

    fun retry(storyId: String) {
        val draft = drafts.find { it.id == storyId && it.phase == Phase.FAILED } ?: return
        draft.phase = Phase.UPLOADING
        draft.error = ""
        changed()
        pump()
    }

    fun discard(storyId: String) {
        val draft = drafts.find { it.id == storyId } ?: return
        // An uploading draft is still held by pump's callback, which would later update it.
        if (draft.phase == Phase.UPLOADING) return
        drafts.remove(draft)
        draft.file.delete()
        changed()
    }

    // Удаляет опубликованные черновики, завершённые не позже начала загрузки ленты.
    internal fun pruneDone(fetchStartedAt: Long) {
        // Drafts finished after the fetch began are kept, since that fetch may not include their
        // server copy.
        val removed = drafts.filter { it.phase == Phase.DONE && it.doneAt <= fetchStartedAt }
        if (removed.isEmpty()) return
        drafts.removeAll(removed.toSet())
        removed.forEach { it.file.delete() }
    }

    private fun pump() {
        if (running) return
        // Takes the earliest uploading draft in insertion order.
        val draft = drafts.find { it.phase == Phase.UPLOADING } ?: return
        running = true
        // running is cleared before pump is called again, otherwise the next draft would never
        // start.
        val done: (Result<Unit>) -> Unit = { result ->
            running = false
            if (result.isSuccess) {
                draft.phase = Phase.DONE
                draft.doneAt = System.currentTimeMillis()
            }
            result.exceptionOrNull()?.let {
                draft.phase = Phase.FAILED
                draft.error = it.message.orEmpty()
                AndroidUtilities.runOnUiThread({ showFailure(draft.error) })
            }
            changed()
            if (result.isSuccess) StoryStore.refresh()
            pump()
        }
        // Файл сверх допустимого лимита загрузки сразу считается ошибкой.
        val denial = PremiumStore.uploadDenial(draft.file.length())
        if (denial != null) {
            // This calls done synchronously, which moves straight on to the next draft.
            done(Result.failure(IllegalStateException(denial.message)))
            return
        }
        if (draft.isVideo) {
            StoryStore.publishVideo(draft.file, draft.filter, draft.overlays, done)
        } else {
            Thread {
                // The file is read off the main thread, and the result is handed back to the UI
                // thread before publishing.
                val bytes = runCatching { draft.file.readBytes() }.getOrNull()
                AndroidUtilities.runOnUiThread({
                    if (bytes == null) done(Result.failure(IllegalStateException("Не удалось прочитать фото")))
                    else StoryStore.publishPrepared(bytes, draft.filter, draft.overlays, done)
                })
            }.start()
        }
    }

    private fun showFailure(text: String) {
        // Without a resumed activity, the failure shows only through the draft's phase and error.
        val activity: Activity = AppForeground.resumed ?: return
        PremiumStore.noticeFor(text)?.let { PremiumNotice.show(activity, it) }
    }

    private fun changed() {
        AndroidUtilities.runOnUiThread({ StoryStore.changed() })
    }
}
