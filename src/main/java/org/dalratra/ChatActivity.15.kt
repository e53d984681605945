package org.dalratra

import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.FileOutputStream
import org.dalratra.chrome.ChatEmptyPlaceholder
import org.dalratra.inbox.CloudChatStore
import org.dalratra.inbox.DialogText
import org.dalratra.inbox.InboxStore
import org.dalratra.inbox.MessageSounds
import org.dalratra.list.ChatListAdapter
import org.dalratra.list.ChatMessageCell
import org.dalratra.media.MessageTransport
import org.dalratra.media.UploadIndicator
import org.dalratra.media.UploadSnap
import org.dalratra.media.VideoNotePosterStore
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.model.HistoryStore
import org.dalratra.model.SeedMessages
import kotlin.math.roundToInt

class ChatActivity : ComponentActivity() {

    internal lateinit var list: RecyclerView
    private lateinit var empty: ChatEmptyPlaceholder
    private var peerId: String = ""
    private val catalog = mutableListOf<ChatSeed>()
    private var historyCursor: String? = null
    private var historyHasMore: Boolean = false
    private var shown = 0
    private var historySettled: Boolean = true
// Кружок на стадии записи: строка уже в каталоге, постер лежит
// в реестре по локальному id, а окончательный файл появится позже.
private var pendingNoteId: Int? = null
private var pendingNoteDropped: Boolean = false
    private lateinit var adapter: ChatListAdapter
    private fun pickedDisplayName(uri: Uri): String {
        if (uri.scheme == "content") {
            try {
                contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cur ->
                        if (cur.moveToFirst()) {
                            val idx = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            if (idx >= 0) cur.getString(idx)?.takeIf { it.isNotBlank() }?.let { return it }
                        }
                    }
            } catch (_: Throwable) {
                // Имя файла не критично: дальше возьмём запасной вариант.
            }
        }
        // Fallback name from the URI path. For example, "docs/report.pdf?x=1" gives "report.pdf",
        // and a blank result gives "Файл".
        return uri.lastPathSegment?.substringAfterLast('/')?.substringBefore('?')?.takeIf { it.isNotBlank() }
            ?: "Файл"
    }


private fun copyPickedFile(uri: Uri, name: String): File? {
    // Replaces \ / : * ? " < > | with "_" and keeps at most 96 characters, so "a/b:c.txt" becomes
    // "a_b_c.txt". The millisecond prefix keeps repeated names apart.
    val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(96).ifBlank { "Файл" }
    val dest = File(cacheDir, "outbox/${System.currentTimeMillis()}-$safe")
    dest.parentFile?.mkdirs()
    return try {
        contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(dest).use { output -> input.copyTo(output) }
            // An empty copy counts as a failure. A null input stream also yields null.
            if (dest.length() <= 0L) {
                dest.delete()
                null
            } else {
                dest
            }
        }
    } catch (_: Throwable) {
        // Removes any partial copy left by a failed read or write.
        dest.delete()
        null
    }
}

private fun sendFileBubble(file: File, name: String, mime: String) {
    // This method owns the outbox copy, so every early exit deletes it.
    if (composerBlocked()) {
        file.delete()
        return
    }
    if (cloudChat()) {
        val room = CloudChatStore.roomId(peerId)
        if (room == null) {
            file.delete()
            return
        }
        CloudChatStore.upload(room, cloudFileName(name, "file"), file) { ok ->
            file.delete()
            // Skips the toast once the activity is destroyed.
            if (!ok && !isDestroyed) {
                android.widget.Toast.makeText(
                    this,
                    "Не удалось отправить",
                    android.widget.Toast.LENGTH_SHORT,
                ).show()
            }
        }
        return
    }
    val (messageId, localId) = MessageTransport.freshId()
    val seed = withQuote(
        ChatSeed(
            id = localId,
            isMine = true,
            kind = ChatItemKind.FILE,
            text = "",
            timeLabel = SeedMessages.nowClock(),
            createdAtMillis = System.currentTimeMillis(),
            clientMessageId = messageId,
            messageIds = listOf(messageId),
            fileUrl = file.absolutePath,
            fileName = name,
            fileSize = file.length(),
        ),
    )
    val active = peerId
    // Without a peer, the bubble is only shown locally. It is not placed in the catalog, persisted
    // or sent.
    if (active.isEmpty()) {
        adapter.insertNewest(seed)
        pinToNewest()
        updateDownButton()
        return
    }
    placeOutgoing(seed)
    MessageTransport.sendFile(this, active, seed, file, name, mime)
}

private fun deliverVoice(file: File, duration: Double, wave: String?) {
    if (composerBlocked()) {
        file.delete()
        return
    }
    if (cloudChat()) return
    val (messageId, localId) = MessageTransport.freshId()
    val seed = withQuote(
        ChatSeed(
            id = localId,
            isMine = true,
            kind = ChatItemKind.VOICE,
            text = "",
            timeLabel = SeedMessages.nowClock(),
            createdAtMillis = System.currentTimeMillis(),
            clientMessageId = messageId,
            messageIds = listOf(messageId),
            localMediaPath = file.absolutePath,
            mediaDuration = duration,
            waveform = wave.orEmpty(),
        ),
    )
    val active = peerId
    if (active.isEmpty()) {
        adapter.insertNewest(seed)
        pinToNewest()
        return
    }
    placeOutgoing(seed)
    MessageTransport.sendVoice(this, active, seed, file)
}


private fun openOutgoingNote(duration: Double, poster: Bitmap?) {
    if (composerBlocked() || cloudChat()) return
    val (messageId, localId) = MessageTransport.freshId()
    pendingNoteId = localId
    pendingNoteDropped = false
    if (poster != null) VideoNotePosterStore.hold(localId, poster)
    // Rounded, then held to 1..60 seconds. For example, 0.4 becomes 1 and 75.2 becomes 60.
    val length = duration.roundToInt().coerceIn(1, 60)
    val seed = withQuote(
        ChatSeed(
            id = localId,
            isMine = true,
            kind = ChatItemKind.VIDEO_NOTE,
            text = "",
            timeLabel = SeedMessages.nowClock(),
            createdAtMillis = System.currentTimeMillis(),
            durationSec = length,
            clientMessageId = messageId,
            messageIds = listOf(messageId),
        ),
    )
    val active = peerId
    if (active.isNotEmpty()) {
        // Пока кружок пишется, показываем стадию подготовки.
        UploadIndicator.put(localId, UploadSnap.preparing())
        // The sound and the inbox preview fire when recording starts, before the file exists.
        MessageSounds.playOutgoing(active)
        InboxStore.noteIncoming(active, DialogText.line(seed), seed.createdAtMillis, false)
    }
    // The row is placed without persisting because it has no file yet. History is saved in
    // commitOutgoingNote once the video path is filled in.
    placeOutgoing(seed, persist = false)
}


/**
 * Pending state is read and cleared before any branch, so each recording is committed once. With
 * no pending row, the file goes out as a fresh note through deliverNote.
 */
private fun commitOutgoingNote(file: File, duration: Double) {
    val pendingId = pendingNoteId
    val dropped = pendingNoteDropped
    pendingNoteId = null
    pendingNoteDropped = false
    if (pendingId == null) {
        deliverNote(file, duration)
        return
    }
    val index = catalog.indexOfFirst { it.id == pendingId }
    // The row was dropped during recording or is no longer in the catalog. The poster and the
    // finished file are discarded instead of being sent.
    if (dropped || index < 0) {
        VideoNotePosterStore.release(pendingId.toString())
        file.delete()
        return
    }
    val seed = catalog[index].copy(
        videoUrl = file.absolutePath,
        videoPath = file.absolutePath,
        durationSec = duration.roundToInt().coerceIn(1, 60),
    )
    catalog[index] = seed
    adapter.updateSeed(pendingId, seed)
    // Если ячейка этого кружка на экране, сразу подключаем к ней запись.
    val live = list.findViewHolderForItemId(pendingId.toLong())?.itemView as? ChatMessageCell
    if (live?.seed?.id == pendingId) live.attachVideoNote(seed)
    val active = peerId
    if (active.isEmpty()) return
    HistoryStore.save(active, catalog, historyCursor, historyHasMore)
    MessageTransport.sendVideoNote(this, active, seed, file, staged = false)
}


private fun abandonOutgoingNote() {
    val id = pendingNoteId ?: return
    // Clearing the id first means no later commit or drop can refer to the removed row.
    pendingNoteId = null
    pendingNoteDropped = false
    VideoNotePosterStore.release(id.toString())
    UploadIndicator.put(id, null)
    removeNoteRow(id)
    Toast.makeText(this, "Не удалось записать кружок", Toast.LENGTH_SHORT).show()
}


private fun dropPendingNote() {
    val id = pendingNoteId ?: return
    // The id stays set and is only flagged. The commit that arrives later then deletes the file
    // rather than falling back to deliverNote.
    pendingNoteDropped = true
    VideoNotePosterStore.release(id.toString())
    UploadIndicator.put(id, null)
    removeNoteRow(id)
}


private fun removeNoteRow(id: Int) {
    keepBottomAnchor(changingId = id) {
        val index = catalog.indexOfFirst { it.id == id }
        if (index >= 0) {
            catalog.removeAt(index)
            // Never goes below zero.
            shown = (shown - 1).coerceAtLeast(0)
        }
        adapter.removeById(id)
        // The placeholder waits for history to settle, so it does not show while loading.
        empty.visibility = if (adapter.isEmpty() && historySettled) View.VISIBLE else View.GONE
        val active = peerId
        if (active.isNotEmpty()) HistoryStore.save(active, catalog, historyCursor, historyHasMore)
    }
    updateDownButton()
}

private fun deliverNote(file: File, duration: Double) {
    if (composerBlocked()) {
        file.delete()
        return
    }
    if (cloudChat()) return
    val (messageId, localId) = MessageTransport.freshId()
    val length = duration.roundToInt().coerceIn(1, 60)
    val seed = withQuote(
        ChatSeed(
            id = localId,
            isMine = true,
            kind = ChatItemKind.VIDEO_NOTE,
            text = "",
            timeLabel = SeedMessages.nowClock(),
            createdAtMillis = System.currentTimeMillis(),
            videoUrl = file.absolutePath,
            videoPath = file.absolutePath,
            durationSec = length,
            clientMessageId = messageId,
            messageIds = listOf(messageId),
        ),
    )
    val active = peerId
    if (active.isEmpty()) {
        adapter.insertNewest(seed)
        pinToNewest()
        return
    }
    placeOutgoing(seed)
    MessageTransport.sendVideoNote(this, active, seed, file)
}

companion object

}
