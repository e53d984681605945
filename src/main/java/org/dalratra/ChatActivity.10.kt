package org.dalratra

import android.content.ClipData
import android.content.ClipboardManager
import android.view.View
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import org.dalratra.chrome.ChatEmptyPlaceholder
import org.dalratra.chrome.ChatHistoryNavigationButtons
import org.dalratra.chrome.ChatTopChromeView
import org.dalratra.inbox.CloudChatStore
import org.dalratra.list.ChatListAdapter
import org.dalratra.media.MediaSender
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.model.DeletedMessages
import org.dalratra.model.HistoryMessages
import org.dalratra.model.HistoryStore
import org.dalratra.net.AccountSession
import org.dalratra.net.MessagePage
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerMessage
import org.dalratra.signal.SignalProtocol

class ChatActivity : ComponentActivity() {

    private var peerId = ""
    private var peerName = ""
    private var peerAvatar = ""
    private val catalog = ArrayList<ChatSeed>()
    private var shown = 0

    internal lateinit var list: RecyclerView

    private var historySettled = true
    private var historyCursor: String? = null
    private var historyHasMore = false

    /**
     * Merges a live album part into the catalog entries it matches, by album group or by any
     * shared server id. Returns false when nothing matches, so the caller can add the seed itself.
     */
    private fun foldLiveAlbum(group: String, seed: ChatSeed): Boolean {
        val ids = (seed.serverMessageIds + seed.serverId)
            .filter { it.isNotBlank() }.toSet()
        val hits = catalog.indices.filter {
            val c = catalog[it]
            (c.kind == ChatItemKind.ALBUM && c.serverId == group) ||
                c.serverId in ids || (c.serverMessageIds.any { m -> m in ids })
        }
        if (hits.isEmpty()) return false
        val keep = hits.first()
        val cur = catalog[keep]
        // The existing album is kept unless the seed is also an album with more items. Otherwise
        // the seed replaces it but keeps any reply fields the seed leaves blank.
        val merged = if (cur.kind == ChatItemKind.ALBUM &&
            (seed.kind != ChatItemKind.ALBUM || cur.albumItems.size >= seed.albumItems.size)) {
            // The group id only identifies the album, so it is kept out of the message id list.
            val folded = (cur.serverMessageIds + ids).filter { it != group }.distinct()
            // The same instance is returned when no ids were added, so the equality check below
            // can skip the redraw and save.
            if (folded == cur.serverMessageIds) cur else cur.copy(serverMessageIds = folded)
        } else
            seed.copy(
                replyStableId = seed.replyStableId.ifBlank { cur.replyStableId },
                replySnippet = seed.replySnippet.ifBlank { cur.replySnippet },
                replyAuthor = seed.replyAuthor.ifBlank { cur.replyAuthor },
                replyAvatarUrl = seed.replyAvatarUrl.ifBlank { cur.replyAvatarUrl },
            )
        // The seed is still reported as handled, even though nothing is written.
        if (merged == cur && hits.size == 1) return true
        catalog[keep] = merged
        // Later duplicates are removed from the highest index down, so the indices still to be
        // removed stay valid.
        for (i in hits.drop(1).sortedDescending()) catalog.removeAt(i)
        // `shown` stays between 1 and the catalog size. For example, 0 shown with 5 entries
        // becomes 1.
        shown = minOf(catalog.size, shown.coerceAtLeast(1))
        showWindow(stickToNewest)
        HistoryStore.save(peerId, catalog, historyCursor, historyHasMore)
        return true
    }

    // Отбрасывает сообщения альбомов, которые сейчас отправляет MediaSender.
    private fun withoutOwnUploads(messages: List<ServerMessage>): List<ServerMessage> =
        messages.filterNot {
            MediaSender.ownsGroup(HistoryMessages.albumGroup(it))
        }

    private fun pullNewest() {
        if (cloudChat()) return
        val me = AccountSession.userId
        if (me.isEmpty() || peerId.isEmpty() || !::adapter.isInitialized) return
        // Один запрос в полёте на чат; повторный вызов откладывается
        // и выполняется после завершения текущего.
        if (newestLoading) {
            newestPending = true
            return
        }
        newestLoading = true
        ServerApi.messages(me, peerId, null) { r ->
            newestLoading = false
            if (isDestroyed) return@messages
            r.onSuccess { page -> mergeNewest(page, me) }
            // A call that arrived during the request takes priority over loading older pages.
            if (newestPending) {
                newestPending = false
                pullNewest()
            } else if (nearOlderEdge()) {
                maybeLoadOlder()
            }
        }
    }

    private fun mergeNewest(page: MessagePage, me: String) {
        val fresh = HistoryMessages
            .toSeeds(withoutOwnUploads(page.messages.filter(DeletedMessages::allow)), me, peerAvatar)
            .mapNotNull(DeletedMessages::scrub)
        patchMedia(fresh)
        val known = HashSet<String>()
        catalog.forEach { m ->
            if (m.serverId.isNotEmpty()) known.add(m.serverId)
            for (id in m.serverMessageIds) known.add(id)
        }
        // A seed with no server id is never treated as new. A seed counts as new only if none of
        // its ids is already known.
        val unseen = fresh.filter { seed ->
            val ids = (seed.serverMessageIds + seed.serverId).filter { it.isNotBlank() }
            ids.isNotEmpty() && ids.none { it in known }
        }
        if (unseen.isEmpty()) return
        catalog.addAll(unseen)
        // Эхо-дубли схлопываются во всём каталоге, а не только среди новых.
        val uniq = HistoryMessages.resolveQuotes(
            HistoryMessages.collapseEchoes(catalog),
            peerAvatar,
        )
        catalog.clear()
        catalog.addAll(uniq)
        // Newest first. Entries without a numeric id sort to the end.
        catalog.sortByDescending { it.numericId() ?: Long.MIN_VALUE }
        shown = minOf(catalog.size, shown + unseen.size)
        if (stickToNewest) {
            showWindow(reset = true)
        } else {
            // Позицию списка не трогаем — копим счётчик непрочитанных на [down].
            unread += unseen.size
            down.setUnreadCount(unread)
            // Вставляем по одному, от старых к новым.
            unseen.sortedBy { it.numericId() ?: Long.MIN_VALUE }.forEach {
                adapter.insertNewest(it)
            }
            updateDownButton()
        }
        HistoryStore.save(peerId, catalog, historyCursor, historyHasMore)
        // Reveal runs for every message on the page, not only the unseen ones.
        page.messages.forEach { m ->
            SignalProtocol.reveal(peerId, m) { applyRevealed(m.id, it) }
        }
        empty.visibility = View.GONE
        historySettled = true
        // After the sort, the first entry is the newest, so the read mark points at the newest
        // message.
        catalog.firstOrNull()?.serverId?.let { ServerApi.markDmRead(AccountSession.userId, peerId, it) }
    }

    private fun onCloudChat() {
        if (isDestroyed || !::adapter.isInitialized) return
        renderCloud()
    }

    private fun renderCloud() {
        if (!cloudChat() || !::adapter.isInitialized || !::chrome.isInitialized) return
        val id = CloudChatStore.roomId(peerId) ?: return
        val room = CloudChatStore.room(id)
        if (room == null) {
            // The chat closes only if the room vanishes after it has been shown once. Before that,
            // a missing room just means it is not loaded yet.
            if (cloudSeen && !isFinishing) finish()
            return
        }
        cloudSeen = true
        val title = room.title.ifBlank { "Облачный чат" }
        if (title != peerName) {
            peerName = title
            chrome.showCloud(title, id)
        }
        val fresh = CloudChatStore.seeds(room)
        // An empty room whose history is not ready yet is left unrendered and unsettled.
        if (fresh.isEmpty() && !CloudChatStore.historyReady(id)) {
            historySettled = false
            return
        }
        // The list is not rebuilt when ids, text, kind and photo match in the same order.
        if (cloudPinned && fresh.map { it.serverId } == catalog.map { it.serverId } &&
            fresh.map { it.text } == catalog.map { it.text } &&
            fresh.map { it.kind } == catalog.map { it.kind } &&
            fresh.map { it.photoName } == catalog.map { it.photoName }) return
        // The first render always jumps to the newest message. Later renders do so only if the
        // user was already at the newest.
        val stick = !cloudPinned || stickToNewest
        cloudPinned = true
        catalog.clear()
        catalog.addAll(fresh)
        shown = catalog.size
        showWindow(reset = stick)
    }

    private fun cloudChat(): Boolean = peerId.startsWith("cloud:")

    private fun copyCloudLink(url: String) {
        val cb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cb.setPrimaryClip(ClipData.newPlainText("Ссылка", url))
        Toast.makeText(this, "Ссылка скопирована", Toast.LENGTH_SHORT).show()
    }

    private fun openHistory() {
        if (cloudChat()) {
            historySettled = true
            historyHasMore = false
            return
        }
        // Историю читаем с диска вне main-треда, список заполняем на UI-потоке.
        Thread {
            val state = HistoryStore.load(peerId)
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                catalog.clear()
                val seeds = state.seeds.mapNotNull(DeletedMessages::scrub)
                val deduped = HistoryMessages.collapseEchoes(seeds)
                catalog.addAll(HistoryMessages.resolveQuotes(deduped, peerAvatar))
                // Сообщения, которые ещё отправляются, добавляем, если их нет в каталоге.
                for (s in MediaSender.inflight(peerId)) {
                    // Uploads still in flight that are absent from the cache go to the front.
                    if (catalog.none { it.id == s.id }) catalog.add(0, s)
                }
                // Without a stored cursor, the last catalog entry's server id is used.
                historyCursor = state.cursor ?: catalog.lastOrNull()?.serverId
                historyHasMore = state.hasMore
                healHistoryCursor()
                // Если что-то схлопнулось или изменился курсор — перезаписываем кэш.
                if (deduped.size < seeds.size || historyCursor != state.cursor ||
                    historyHasMore != state.hasMore)
                    HistoryStore.save(peerId, catalog, historyCursor, historyHasMore)
                // The first window shows at most 44 entries.
                shown = minOf(44, catalog.size)
                if (shown > 0) showWindow(reset = true)
                armReactionReveal()
                refreshHead()
            }
        }.start()
    }

    private lateinit var empty: ChatEmptyPlaceholder

    private var newestLoading = false
    private var newestPending = false
    private var stickToNewest = true
    private var unread = 0
    private lateinit var adapter: ChatListAdapter
    private lateinit var down: ChatHistoryNavigationButtons
    private lateinit var chrome: ChatTopChromeView
    private var cloudSeen = false
    private var cloudPinned = false
}
