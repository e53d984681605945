/*
 * Keeps a draft for each conversation of the signed-in account, made of text, one recorded voice
 * clip, or both. Drafts are held in memory as one JSON object keyed by conversation id. That
 * object is loaded lazily from private SharedPreferences under the account's id, and mutate writes
 * it back in full after each change. Voice audio lives as files in the app's chat-drafts
 * directory, while the JSON keeps only the file name, duration and waveform. init must run first;
 * until then reads return nothing and writes are dropped. Voice changes call publish to notify
 * listeners, but setText does not.
 */
package org.dalratra.model

import android.content.Context
import org.json.JSONObject
import org.dalratra.net.AccountSession
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** Локальный черновик для каждой беседы текущей учётной записи. */
object ChatDraftStore {
    const val PREFIX = "Черновик:"
    /**
     * Label that preview returns when a conversation has a voice draft whose file still exists.
     */
    private const val VOICE_LINE = "Голосовое сообщение"

    private lateinit var app: Context
    /**
     * Draft map of loadedAccount: each conversation id maps to an object with optional text and
     * voice keys.
     */
    private var entries = JSONObject()
    /**
     * Account key that entries belongs to; when it differs from the current account, load rereads
     * storage.
     */
    private var loadedAccount: String? = null
    /**
     * Copy-on-write list, so a listener may call unlisten on itself while publish is iterating.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun init(context: Context) {
        app = context.applicationContext
    }

    fun listen(listener: () -> Unit) {
        // Duplicates are found by equality, so unlisten needs the same lambda instance that was
        // passed here.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun unlisten(listener: () -> Unit) {
        listeners.remove(listener)
    }

    fun text(conversationId: String): String {
        if (conversationId.isEmpty()) return ""
        return load().optJSONObject(conversationId)?.optString("text").orEmpty()
    }

    fun setText(text: String, conversationId: String) {
        if (conversationId.isEmpty()) return
        // Whitespace-only text clears the draft, but non-blank text is stored untrimmed, keeping
        // the user's spacing.
        val persisted = text.trim().takeIf { it.isNotEmpty() }
        mutate(conversationId) { entry ->
            if (persisted == null) entry.remove("text") else entry.put("text", text)
        }
    }

    fun voice(conversationId: String): ChatVoiceDraft? {
        if (conversationId.isEmpty()) return null
        val record = load().optJSONObject(conversationId)?.optJSONObject("voice") ?: return null
        val fileName = record.optString("fileName")
        val file = File(directory(), fileName)
        // A record whose file is missing is dropped from storage, so later reads stop reporting
        // it.
        if (fileName.isEmpty() || !file.isFile) {
            mutate(conversationId) { it.remove("voice") }
            return null
        }
        return ChatVoiceDraft(
            fileName = fileName,
            duration = record.optDouble("duration"),
            waveform = record.optString("waveform").takeIf { it.isNotBlank() },
            file = file,
        )
    }

    fun setVoice(recorded: File, duration: Double, waveform: String?, conversationId: String): ChatVoiceDraft? {
        // The recording is deleted on each rejected path, so the caller should not reuse the file
        // after this call.
        if (!::app.isInitialized || conversationId.isEmpty()) {
            recorded.delete(); return null
        }
        // A fresh random name for each recording keeps the new clip from overwriting the file of
        // the draft it replaces.
        val fileName = "chat-draft-${UUID.randomUUID()}.m4a"
        val destination = File(directory(), fileName)
        val stored = runCatching {
            directory().mkdirs()
            if (destination.exists()) destination.delete()
            // renameTo can fail, for example across mount points; copying and then deleting the
            // source reaches the same result.
            if (!recorded.renameTo(destination)) {
                recorded.copyTo(destination, overwrite = true)
                recorded.delete()
            }
            destination.isFile
        }.getOrDefault(false)
        // Results shorter than 32 bytes are rejected, and both the source and the destination are
        // removed.
        if (!stored || !destination.isFile || destination.length() < 32L) {
            recorded.delete(); destination.delete(); return null
        }
        // The old draft is read before mutate so that its file can be deleted once the new record
        // has replaced it.
        val previous = voice(conversationId)
        val record = JSONObject()
            .put("fileName", fileName)
            .put("duration", duration)
            .put("waveform", waveform.orEmpty())
        mutate(conversationId) { it.put("voice", record) }
        if (previous != null && previous.fileName != fileName) previous.file.delete()
        publish()
        return ChatVoiceDraft(fileName, duration, waveform, destination)
    }

    /** Переносит голосовой черновик в файл кэша и снимает его с локального хранилища. */
    fun takeVoice(conversationId: String): ChatVoiceDraftTaken? {
        val draft = voice(conversationId) ?: return null
        val outbound = File(app.cacheDir, "dalratra-voice-${UUID.randomUUID()}.m4a")
        // Moving the file into the cache directory hands it to the caller; if copying also fails,
        // null is returned and the draft stays.
        if (!draft.file.renameTo(outbound)) {
            val copied = runCatching {
                draft.file.copyTo(outbound, overwrite = true)
                draft.file.delete()
                outbound.isFile
            }.getOrDefault(false)
            if (!copied) return null
        }
        mutate(conversationId) { it.remove("voice") }
        publish()
        return ChatVoiceDraftTaken(outbound, draft.duration, draft.waveform)
    }

    fun discardVoice(conversationId: String) {
        val draft = voice(conversationId) ?: return
        draft.file.delete()
        mutate(conversationId) { it.remove("voice") }
        publish()
    }

    fun preview(conversationId: String): String? {
        val entry = load().optJSONObject(conversationId) ?: return null
        // A voice draft takes precedence over text; calling voice() also confirms that the audio
        // file still exists.
        if (entry.has("voice") && voice(conversationId) != null) return VOICE_LINE
        // Newlines become spaces so that the preview fits on one line.
        val cleaned = entry.optString("text").replace('\n', ' ').trim()
        return cleaned.takeIf { it.isNotEmpty() }
    }

    fun publish() {
        for (listener in listeners) listener()
    }

    private fun directory(): File = File(app.filesDir, "chat-drafts")

    private fun load(): JSONObject {
        if (!::app.isInitialized) return JSONObject()
        // Every signed-out session shares one "signed-out" bucket; switching accounts replaces the
        // whole in-memory map.
        val account = AccountSession.userId.ifBlank { "signed-out" }
        if (account == loadedAccount) return entries
        loadedAccount = account
        val raw = app.getSharedPreferences("mchatChatDrafts", Context.MODE_PRIVATE).getString(account, null)
        // Stored JSON that fails to parse starts an empty map, which the next mutate writes over.
        entries = if (raw.isNullOrBlank()) JSONObject()
        else runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
        return entries
    }

    private fun mutate(conversationId: String, body: (JSONObject) -> Unit) {
        if (!::app.isInitialized || conversationId.isEmpty()) return
        load()
        val entry = entries.optJSONObject(conversationId) ?: JSONObject()
        body(entry)
        // Entries with neither text nor voice are removed rather than stored empty.
        if (entry.optString("text").isEmpty() && !entry.has("voice")) {
            entries.remove(conversationId)
        } else {
            entries.put(conversationId, entry)
        }
        // The full map is saved with apply, which writes to disk asynchronously.
        app.getSharedPreferences("mchatChatDrafts", Context.MODE_PRIVATE)
            .edit().putString(loadedAccount, entries.toString()).apply()
    }
}
