package org.dalratra

import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import kotlin.math.min
import org.dalratra.list.ChatListAdapter
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.model.DeletedMessages
import org.dalratra.model.HistoryMessages
import org.dalratra.model.HistoryStore
import org.dalratra.net.AccountSession
import org.dalratra.net.MessagePage
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerException
import org.dalratra.signal.SignalProtocol

class ChatActivity : ComponentActivity() {

    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: ChatListAdapter
    private lateinit var list: RecyclerView
    private lateinit var root: ChatRootLayout
    private val catalog = ArrayList<ChatSeed>() // all known chat entries, newest first
    private var shown = 0 // how many of the newest entries the adapter shows
    private var nextMessageId = 300
    private var peerId = ""
    private var peerAvatar = ""
    private var historyCursor: String? = null
    private var historyHasMore = false
    private var historyLoading = false
    private var historySettled = true
    private var stickToNewest = true

    /** Fetches the newest history page and merges it, then tops up older history. */
    private fun refreshHead() {
        if (cloudChat()) return
        val myId = AccountSession.userId
        if (myId.isEmpty() || peerId.isEmpty()) {
            prefetch()
            return
        }
        // refreshHead and prefetch share this flag, so only one page request is in flight at a
        // time.
        if (historyLoading) return
        historyLoading = true
        ServerApi.messages(myId, peerId, cursor = null) { result ->
            historyLoading = false
            // The callback can arrive after the activity is gone. The flag above is still cleared
            // first.
            if (isDestroyed) return@messages
            result.onSuccess { page -> mergeNewest(page, myId) }
            // Runs after both success and failure, so older history still tops up.
            prefetch()
        }
    }

    /** Updates catalog entries that also appear in [fresh]; a grown album regroups the catalog. */
    private fun patchMedia(fresh: List<ChatSeed>) {
        if (fresh.isEmpty()) return
        var regrouped = false
        var changed = false
        for (i in catalog.indices) {
            val old = catalog[i]
            val remote = fresh.firstOrNull { HistoryMessages.sameMessage(old, it) } ?: continue
            // The album grows when an album replaces a non-album or has more items. The catalog is
            // regrouped in that case.
            val growsAlbum = remote.kind == ChatItemKind.ALBUM &&
                (old.kind != ChatItemKind.ALBUM || old.albumItems.size < remote.albumItems.size)
            val next = when {
                // Reply fields the server left blank keep the values already known locally.
                growsAlbum -> remote.copy(
                    replyStableId = remote.replyStableId.ifBlank { old.replyStableId },
                    replySnippet = remote.replySnippet.ifBlank { old.replySnippet },
                    replyAuthor = remote.replyAuthor.ifBlank { old.replyAuthor },
                    replyAvatarUrl = remote.replyAvatarUrl.ifBlank { old.replyAvatarUrl },
                )
                else -> HistoryMessages.refreshMedia(old, remote)
            }
            if (next != old) {
                catalog[i] = next
                if (growsAlbum) {
                    regrouped = true
                    changed = true
                } else {
                    changed = true
                    // Only entries inside the shown window have adapter rows to patch in place.
                    if (i < shown && ::adapter.isInitialized) adapter.replaceAt(i, next)
                }
            }
        }
        if (regrouped) {
            val merged = HistoryMessages.resolveQuotes(
                HistoryMessages.collapseEchoes(catalog),
                peerAvatar,
            )
            catalog.clear()
            catalog.addAll(merged)
            // The regroup can shrink the catalog, so shown is clamped to its size. It stays at
            // least 1 while the catalog is non-empty: shown 50 with 40 entries becomes 40, and
            // shown 0 with 5 entries becomes 1.
            shown = shown.coerceAtMost(catalog.size).coerceAtLeast(min(catalog.size, 1))
            if (::adapter.isInitialized) showWindow(stickToNewest)
        }
        if (changed && peerId.isNotEmpty()) {
            HistoryStore.save(peerId, catalog, historyCursor, historyHasMore)
        }
        if (changed) {
            // reveal reactions again once the list has been updated
            list.post { revealVisibleReactions() }
        }
    }

    /** Rebuilds the adapter from the shown part of the catalog. */
    private fun showWindow(reset: Boolean) {
        // nextMessageId is never lowered. It stays at least the largest id shown.
        val window = HistoryMessages.annotate(catalog.take(shown))
        adapter.replace(window)
        if (window.isNotEmpty()) {
            nextMessageId = max(nextMessageId, window.maxOf { it.id })
        }
        if (reset) {
            // Position 0 is the newest entry, since the catalog is newest first.
            list.scrollToPosition(0)
            stickToNewest = true
        }
        historySettled = true
        root.requestLayout()
    }

    /** Server id of the oldest catalog entry that has one; null if none has. */
    private fun olderAnchor(): String? =
        catalog.lastOrNull { it.serverId.isNotBlank() }?.serverId

    /** Re-anchors the history cursor at the oldest known server entry and re-enables paging. */
    private fun healHistoryCursor() {
        val anchor = olderAnchor() ?: return
        if (historyCursor != anchor) {
            historyCursor = anchor
            historyHasMore = true
        }
    }

    /** Loads the next older history page while fewer than 44 entries are buffered beyond the shown ones. */
    private fun prefetch() {
        if (cloudChat()) return
        val myId = AccountSession.userId
        // Healing runs before the guard, so the cursor follows the oldest entry even when no
        // request is made.
        healHistoryCursor()
        if (myId.isEmpty() || peerId.isEmpty() || historyLoading || !historyHasMore) {
            // With nothing to show and nothing loading, layout must not keep waiting for history.
            if (catalog.isEmpty()) {
                historySettled = true
                root.requestLayout()
            }
            return
        }
        val buffered = catalog.size - shown
        if (buffered >= 44) return

        val anchor = olderAnchor()
        // The oldest known server id takes precedence over the stored cursor.
        val cursor = anchor ?: historyCursor

        historyLoading = true
        ServerApi.messages(myId, peerId, cursor = cursor) { result ->
            historyLoading = false
            if (isDestroyed) return@messages
            result.onSuccess { page -> absorb(page, myId, cursor) }
            result.onFailure {
                historySettled = true
                root.requestLayout()
                if (it is ServerException && it.code == 401 && !AccountSession.isLoggedIn()) {
                    AccountSession.showLoginIfVisible()
                }
            }
        }
    }

    /** Merges an older history page into the catalog, advances the cursor and starts decryption. */
    private fun absorb(page: MessagePage, userId: String, anchor: String?) {
        val fresh = HistoryMessages.toSeeds(
            withoutOwnUploads(page.messages.filter { DeletedMessages.allow(it) }),
            userId,
            peerAvatar
        ).mapNotNull(DeletedMessages::scrub)
        patchMedia(fresh)
        val had = catalog.mapTo(HashSet()) { it.serverId }
        // had.add drops both entries already in the catalog and duplicates inside this page.
        // Entries without a server id are never added.
        val newForCatalog = fresh.filter { it.serverId.isNotEmpty() && had.add(it.serverId) }
        val nextCursor = page.nextCursor

        // An empty page whose cursor is missing or unchanged would repeat the same request. Paging
        // retries once from the oldest known server id, and stops if that is already the cursor.
        if (newForCatalog.isEmpty() && (nextCursor == null || nextCursor == anchor)) {
            // Nothing new behind the cursor: re-anchor at the oldest known entry, or stop paging.
            val widen = olderAnchor()
            if (widen != null && anchor != widen) {
                historyCursor = widen
                historyHasMore = true
            } else {
                historyHasMore = false
                historyCursor = widen ?: historyCursor
            }
        } else {
            val shownBefore = catalog.take(shown).map { it.serverId }
            catalog.addAll(newForCatalog)
            val merged = HistoryMessages.resolveQuotes(
                HistoryMessages.collapseEchoes(catalog),
                peerAvatar,
            )
            catalog.clear()
            catalog.addAll(merged)
            // Appended entries break newest-first order, so it is restored here.
            if (catalog.size > 1) catalog.sortByDescending { it.id }
            // hasMore alone is not enough: a blank cursor would have nowhere to continue from.
            historyHasMore = page.hasMore && !nextCursor.isNullOrBlank()
            historyCursor = olderAnchor() ?: nextCursor

            // Rebuild the list only on the first page or when the shown entries changed.
            val shownAfter = catalog.take(shown).map { it.serverId }
            if (shown == 0) {
                // First page: show up to 44 entries.
                shown = min(44, catalog.size)
                showWindow(reset = true)
            } else if (shownBefore != shownAfter && stickToNewest) {
                showWindow(reset = true)
            }
        }
        HistoryStore.save(peerId, catalog, historyCursor, historyHasMore)
        for (wire in page.messages) {
            SignalProtocol.reveal(peerId, wire) { plain -> applyRevealed(wire.id, plain) }
        }
        historySettled = true
        root.requestLayout()
        if (nearOlderEdge()) revealOlder()
        else if (historyHasMore && catalog.size - shown < 44) prefetch()
    }

    private fun nearOlderEdge(): Boolean {
        if (!::adapter.isInitialized || adapter.itemCount == 0) return false
        val oldest = layoutManager.findLastVisibleItemPosition()
        // Higher positions are older. With 100 rows, a last visible position of 76 or more counts
        // as near.
        return oldest >= 0 && oldest >= adapter.itemCount - 24
    }

    /** Shows up to 16 more catalog entries at the older end of the list. */
    private fun revealOlder() {
        // When every catalog entry is already shown, the next page is loaded instead.
        val more = min(16, catalog.size - shown)
        if (more <= 0) {
            prefetch()
            return
        }
        val seedsBefore = shown
        shown += more
        val window = HistoryMessages.annotate(catalog.take(shown))
        // The previously oldest row is annotated again. Its annotation is recomputed with older
        // entries now after it in the window, and that result can differ.
        if (seedsBefore > 0) adapter.replaceAt(seedsBefore - 1, window[seedsBefore - 1])
        adapter.appendOlder(window.subList(seedsBefore, shown))
        if (historyHasMore && catalog.size - shown < 44) prefetch()
    }

    /** Shows or loads older entries once the list is scrolled near its older end. */
    private fun maybeLoadOlder() {
        if (peerId.isEmpty() || !::adapter.isInitialized || adapter.itemCount == 0) return
        if (!nearOlderEdge()) return
        if (catalog.size > shown) revealOlder() else prefetch()
    }

}
