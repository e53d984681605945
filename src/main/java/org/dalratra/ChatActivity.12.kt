package org.dalratra

import android.view.View
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import java.util.UUID
import org.dalratra.anim.haptics.IosHaptics
import org.dalratra.chrome.ChatDustOverlay
import org.dalratra.chrome.ChatEmptyPlaceholder
import org.dalratra.chrome.ChatInputPanel
import org.dalratra.chrome.ChatStickerPicker
import org.dalratra.inbox.CloudChatStore
import org.dalratra.list.ChatListAdapter
import org.dalratra.list.ChatListItemAnimator
import org.dalratra.list.ChatMessageCell
import org.dalratra.media.MediaSender
import org.dalratra.media.MessageTransport
import org.dalratra.media.UploadIndicator
import org.dalratra.media.UploadSnap
import org.dalratra.model.ChatAlbumItem
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatPickedMedia
import org.dalratra.model.ChatSeed
import org.dalratra.model.DeletedMessages
import org.dalratra.model.HistoryMessages
import org.dalratra.model.HistoryStore
import org.dalratra.model.SeedMessages
import org.dalratra.util.AndroidUtilities

class ChatActivity : ComponentActivity() {
    private var shown = 0
    private var historyCursor: String? = null
    private var historyHasMore = false
    private var historySettled = true
    private var nextMessageId = 300
    private var peerId = ""
    private val catalog = ArrayList<ChatSeed>()
    private var pendingQuote: MessageTransport.Quote? = null

    internal lateinit var list: RecyclerView
    private lateinit var adapter: ChatListAdapter
    private lateinit var empty: ChatEmptyPlaceholder
    private lateinit var dust: ChatDustOverlay
    private lateinit var stickers: ChatStickerPicker
    private lateinit var input: ChatInputPanel

    private fun deleteMessage(localId: Int, mediaIndex: Int, forBoth: Boolean) {
        val seed = adapter.seedOf(localId) ?: return
        val albumItem = seed.kind == ChatItemKind.ALBUM && mediaIndex in seed.albumItems.indices
        val snap = UploadIndicator.get(localId)
        // An upload indicator entry means the message is still being sent. It is cancelled rather
        // than deleted, and nothing is queued for the server.
        if (snap != null) {
            // Still uploading: cancel the upload and dust the whole bubble.
            playDust(localId, -1)
            MediaSender.cancel(localId)
            // Clears the flags playDust just set on this path.
            pendingDustGlide = false
            pendingDustRemovesRow = false
            IosHaptics.impact(list, IosHaptics.Impact.MEDIUM)
            // The placeholder shows only once history loading has settled, so an empty list
            // mid-load stays blank.
            empty.setVisibility(if (adapter.isEmpty() && historySettled) View.VISIBLE else View.GONE)
            updateDownButton()
            return
        }
        input.cancelEdit(localId)
        // Dust runs before the adapter change so the snapshot comes from the still-bound cell. An
        // album item is scoped to its photo cell; anything else dusts the whole bubble.
        playDust(localId, if (albumItem) mediaIndex else -1)
        val removed = keepBottomAnchor(localId) { adapter.deleteMedia(localId, mediaIndex) }
        if (removed) {
            val idx = catalog.indexOfFirst { it.id == localId }
            if (idx >= 0) {
                val updated = adapter.seedOf(localId)
                // Null means the whole message left the adapter (non-album, or the last album
                // item). Otherwise the album only shrank, and the catalog takes the shrunk copy.
                if (updated == null) {
                    catalog.removeAt(idx)
                    // shown counts catalog entries from the head. Removing one inside that range
                    // shrinks it: shown 5, idx 2 removed, shown 4.
                    if (idx < shown) shown = (shown - 1).coerceAtLeast(0)
                } else catalog[idx] = updated
                if (peerId.isNotEmpty()) HistoryStore.save(peerId, catalog, historyCursor, historyHasMore)
            }
            if (peerId.isNotEmpty()) {
                // "everyone" applies only to the user's own outgoing messages. Incoming ones are
                // always deleted for "me".
                val scope = if (forBoth && seed.outgoing) "everyone" else "me"
                val ids = seed.remoteIds(mediaIndex).toMutableList()
                // Deleting a whole album also queues the album's own server id beside the per-item
                // ids. distinct() drops repeats.
                if (!albumItem && seed.kind == ChatItemKind.ALBUM && seed.serverId.isNotBlank()) ids += seed.serverId
                DeletedMessages.enqueue(ids.distinct(), scope)
            }
            IosHaptics.impact(list, IosHaptics.Impact.MEDIUM)
            empty.setVisibility(if (adapter.isEmpty() && historySettled) View.VISIBLE else View.GONE)
            updateDownButton()
        }
    }

    private var pendingDustGlide = false
    private var pendingDustRemovesRow = false

    /** Thanos: snapshot the bubble, vanish it, burst grains over the gone rect. Runs while
     * the cell is still bound (before the rebind) so the bitmap is view-derived; `mediaIndex`
     * scopes the snap to the deleted photo cell (-1 = whole bubble). When the burst ends the
     * item animator finishes the row's removal. */
    private fun playDust(localId: Int, mediaIndex: Int) {
        // Rows are looked up by stable item id, so the adapter's ids must equal localId. A row
        // that is not bound (off screen) gets no dust, and the pending flags keep their previous
        // values.
        val vh = list.findViewHolderForItemId(localId.toLong()) ?: return
        val cell = vh.itemView as? ChatMessageCell ?: return
        val bitmap = cell.snapshotExtracted(mediaIndex) ?: return
        val rect = cell.bubbleScreenRect(mediaIndex)
        // A degenerate rect is never handed to the overlay, so its bitmap is recycled here.
        if (rect.width() < 2f || rect.height() < 2f) { bitmap.recycle(); return }
        val loc = IntArray(2)
        dust.getLocationOnScreen(loc)
        // Converts the screen rect into the overlay's local coordinates.
        rect.offset(-loc[0].toFloat(), -loc[1].toFloat())
        // The row goes away unless one item of a multi-item album is deleted.
        val removesRow = mediaIndex < 0 || cell.seed?.kind != ChatItemKind.ALBUM ||
            (cell.seed?.albumItems?.size ?: 0) <= 1
        pendingDustGlide = true
        pendingDustRemovesRow = removesRow
        dust.play(bitmap, rect, {
            // Whole-bubble delete: hide the cell, scoped to `localId` so a recycled cell is left alone.
            if (mediaIndex < 0 && cell.seed?.id == localId) { cell.alpha = 0f; cell.visibility = View.INVISIBLE }
        }, {
            (list.itemAnimator as? ChatListItemAnimator)?.finishThanos(vh)
        })
    }

    private fun beginEdit(seed: ChatSeed) {
        if (!seed.canEdit()) return
        // Starting an edit drops any pending reply quote.
        pendingQuote = null
        input.beginEdit(seed)
    }

    private fun commitEdit(seed: ChatSeed, text: String) {
        val idx = catalog.indexOfFirst { it.id == seed.id || it.serverId == seed.serverId }
        // If the message is not in the catalog, nothing changes locally, but the edit is still
        // sent when a peer exists.
        val current = if (idx >= 0) catalog[idx] else seed
        val edited = current.copy(text = text, edited = true)
        if (idx >= 0) {
            catalog[idx] = edited
            adapter.replaceById(edited.id, edited)
            if (peerId.isNotEmpty()) HistoryStore.save(peerId, catalog, historyCursor, historyHasMore)
        }
        if (peerId.isEmpty()) return
        MessageTransport.editText(peerId, edited, text) { ok ->
            if (!isDestroyed && !ok) {
                // Looks up the index again because the catalog may have shifted while the edit was
                // in flight.
                val rollbackIdx = catalog.indexOfFirst { it.id == edited.id }
                if (rollbackIdx >= 0) {
                    catalog[rollbackIdx] = current
                    adapter.replaceById(current.id, current)
                    HistoryStore.save(peerId, catalog, historyCursor, historyHasMore)
                }
                Toast.makeText(this, "Не удалось изменить сообщение", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Applies an edit received for [messageId]. Returns false when no loaded message
     * matches it. */
    private fun applyLiveEdit(messageId: String, text: String): Boolean {
        val idx = catalog.indexOfFirst { it.serverId == messageId || messageId in it.serverMessageIds }
        if (idx < 0) return false
        val cur = catalog[idx]
        // The edit is already applied, so it reports a match without rebinding or saving.
        if (cur.text == text && cur.edited) return true
        val updated = cur.copy(text = text, edited = true)
        catalog[idx] = updated
        adapter.replaceById(updated.id, updated)
        // Drops any local edit in progress on this message.
        input.cancelEdit(updated.id)
        HistoryStore.save(peerId, catalog, historyCursor, historyHasMore)
        return true
    }

    private fun send(text: String) {
        if (composerBlocked()) return
        if (cloudChat()) {
            val roomId = CloudChatStore.roomId(peerId) ?: return
            CloudChatStore.sendText(roomId, text)
            return
        }
        val seed = if (peerId.isEmpty()) {
            // No chat identity: a local echo only. Any pending quote is dropped.
            takeQuote()
            // Local ids count up from 300, so the first local message gets 301.
            nextMessageId += 1
            ChatSeed(nextMessageId, true, ChatItemKind.TEXT, text, SeedMessages.nowClock())
        } else withQuote(MessageTransport.textSeed(text, null)).also { placeOutgoing(it) }
        if (peerId.isEmpty()) {
            adapter.insertNewest(seed)
            stickers.setPresented(false)
            input.setStickerPickerPresented(false)
            pinToNewest()
            // Demo-only: a reply bubble arrives shortly after the local echo.
            AndroidUtilities.runOnUiThread({ insertIncoming(text) }, 650L)
            return
        }
        MessageTransport.sendText(peerId, seed)
    }

    private fun sendPicked(items: List<ChatPickedMedia>, caption: String = "") {
        if (composerBlocked()) return
        if (items.isEmpty()) return
        if (cloudChat()) { sendCloudPicked(items, caption); return }
        // Albums of up to 10 items; the caption rides the first chunk.
        items.chunked(10).forEachIndexed { index, chunk ->
            sendPickedGroup(chunk, if (index == 0) caption else "", quoted = index == 0)
        }
    }

    /** One picked item becomes a photo/video bubble, several become an album. */
    private fun sendPickedGroup(items: List<ChatPickedMedia>, caption: String, quoted: Boolean) {
        var seed = if (items.size == 1) {
            nextMessageId += 1
            val media = items.first()
            ChatSeed(
                nextMessageId,
                true,
                if (media.isVideo) ChatItemKind.VIDEO else ChatItemKind.PHOTO,
                caption,
                SeedMessages.nowClock(),
                imageKey = media.imageKey,
                aspect = media.aspect,
                videoUri = media.videoUri,
                duration = media.duration,
            )
        } else {
            // The random album id feeds stableInt to derive the item id.
            val albumId = "album-" + UUID.randomUUID()
            ChatSeed(
                HistoryMessages.stableInt(albumId),
                true,
                ChatItemKind.ALBUM,
                caption,
                SeedMessages.nowClock(),
                albumItems = items.map { media ->
                    ChatAlbumItem(
                        media.imageKey,
                        media.aspect,
                        media.isVideo,
                        videoUri = media.videoUri,
                        duration = media.duration,
                    )
                },
                albumId = albumId,
            )
        }
        if (quoted) seed = withQuote(seed)
        if (peerId.isEmpty()) {
            adapter.insertNewest(seed)
            pinToNewest()
            return
        }
        // The catalog is newest-first. shown grows so the new head stays within the shown range.
        catalog.add(0, seed)
        shown += 1
        // This entry is what deleteMessage checks to cancel an upload instead of deleting.
        UploadIndicator.put(seed.id, UploadSnap.preparing())
        adapter.insertNewest(seed)
        pinToNewest()
        historySettled = true
        empty.setVisibility(View.GONE)
        MediaSender.enqueue(this, peerId, seed, items)
    }

    /** Cloud chat: the picked media is handled for the room on a background thread. */
    private fun sendCloudPicked(items: List<ChatPickedMedia>, caption: String) {
        val roomId = CloudChatStore.roomId(peerId) ?: return
        // The worker runs off the main thread.
        Thread { sendCloudPickedWorker(items, this, caption, roomId) }.start()
    }

}
