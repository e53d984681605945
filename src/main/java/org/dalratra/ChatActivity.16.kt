package org.dalratra

import android.view.View
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.dalratra.chrome.ChatEmptyPlaceholder
import org.dalratra.chrome.ChatInputPanel
import org.dalratra.chrome.ChatStickerPicker
import org.dalratra.list.ChatListAdapter
import org.dalratra.media.ChatVoicePlayback
import org.dalratra.media.MessageTransport
import org.dalratra.media.VideoNotePlayerManager
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.model.DeletedMessages
import org.dalratra.model.HistoryMessages
import org.dalratra.model.HistoryStore
import org.dalratra.net.AccountSession
import org.dalratra.net.ReplyWire
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerMessage

class ChatActivity : ComponentActivity() {
    private lateinit var empty: ChatEmptyPlaceholder
    private lateinit var adapter: ChatListAdapter
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var input: ChatInputPanel
    private lateinit var list: RecyclerView
    private lateinit var stickers: ChatStickerPicker
    private var shown = 0
    private var peerId = ""
    private var peerName = ""
    private var peerAvatar = ""
    private val catalog = ArrayList<ChatSeed>()
    private var stickToNewest = true
    private var historySettled = true
    private var historyCursor: String? = null
    private var historyHasMore = false
    private var pendingQuote: MessageTransport.Quote? = null

    // Inserts our own message as the newest one and, if asked, persists
    // the history.
    private fun placeOutgoing(seed: ChatSeed, persist: Boolean) {
        catalog.add(0, seed)
        // Grows the shown window so the new row does not push an older row out of it.
        shown += 1
        adapter.insertNewest(seed)
        stickers.setPresented(false)
        input.setStickerPickerPresented(false)
        pinToNewest()
        historySettled = true
        empty.visibility = View.GONE
        // Without a peer id there is no history key to save under.
        if (persist && peerId.isNotEmpty()) {
            HistoryStore.save(
                peerId,
                catalog,
                historyCursor,
                historyHasMore
            )
        }
        updateDownButton()
    }

    private fun withQuote(seed: ChatSeed): ChatSeed {
        val q = takeQuote() ?: return seed
        return seed.copy(
            replyStableId = q.stableId,
            replySnippet = q.snippet,
            replyAuthor = q.author,
            replyAvatar = q.avatar,
            replyAnimoji = q.animoji,
        )
    }

    /**
     * Clears the pending quote and the reply bar together, so a quote is attached to one message
     * only.
     */
    private fun takeQuote(): MessageTransport.Quote? {
        val q = pendingQuote
        pendingQuote = null
        input.clearReply()
        return q
    }

    private fun beginReply(seed: ChatSeed) {
        val snippet = ReplyWire.snippet(seed)
        val author = if (seed.outgoing) myName()
        else peerName.ifBlank { "Собеседник" }
        val avatar = if (seed.outgoing) AccountSession.user?.avatarUrl.orEmpty()
        else peerAvatar
        pendingQuote = MessageTransport.Quote(
            ReplyWire.targetId(seed),
            false,
            snippet,
            author,
            avatar,
        )
        input.setReply(author, snippet)
        input.showKeyboard()
    }

    private fun myName(): String {
        val u = AccountSession.user
        return u?.displayName?.takeIf { it.isNotBlank() } ?: "Вы"
    }

    // Upsert: match by local id or server id, otherwise insert as the
    // newest message.
    private fun acceptLocal(seed: ChatSeed) {
        val idx = catalog.indexOfFirst {
            it.id == seed.id ||
                (seed.serverId.isNotEmpty() &&
                    (it.serverId == seed.serverId ||
                        seed.serverId in it.serverMessageIds))
        }
        if (idx >= 0) {
            val old = catalog[idx]
            // Blank or empty ids in the incoming seed keep the values already stored.
            val merged = old.copy(
                serverId = seed.serverId.ifBlank { old.serverId },
                serverMessageIds =
                    seed.serverMessageIds.ifEmpty { old.serverMessageIds }
            )
            catalog[idx] = merged
            adapter.replaceById(merged.id, merged)
        } else {
            catalog.add(0, seed)
            shown += 1
            adapter.insertNewest(seed)
            if (stickToNewest) pinToNewest() else updateDownButton()
        }
        empty.visibility = View.GONE
        HistoryStore.save(
            peerId,
            catalog,
            historyCursor,
            historyHasMore
        )
    }

    // Swaps the revealed plain text into the matching message in place.
    private fun applyRevealed(serverId: String, plain: String) {
        if (isDestroyed || !::adapter.isInitialized) return
        val idx = catalog.indexOfFirst {
            it.serverId == serverId || serverId in it.serverMessageIds
        }
        if (idx < 0) return
        catalog[idx] = HistoryMessages.applyPlain(catalog[idx], plain)
        // Quotes are resolved over the whole catalog, but only the revealed row is written back;
        // this relies on resolved keeping the catalog's order.
        val resolved =
            HistoryMessages.resolveQuotes(catalog, peerAvatar)
        catalog[idx] = resolved[idx]
        adapter.replaceById(resolved[idx].id, resolved[idx])
    }

    // Click on the quoted card: scroll to the target if it is loaded,
    // otherwise pull the slice around it from the server first.
    private fun scrollToQuote(seed: ChatSeed) {
        val target = seed.replyStableId
        if (target.isBlank()) return
        val idx = quoteIndex(target)
        if (idx >= 0) {
            revealQuote(idx)
            return
        }
        // Fetching the slice around the target needs a signed-in user id.
        if (AccountSession.userId.isEmpty()) return
        loadQuoteWindow(target)
    }

    private fun loadQuoteWindow(target: String) {
        val accountUserId = AccountSession.userId
        // One count per request below; each callback calls settle() whether it succeeded or
        // failed, so the merge, scroll and save run once, after all three have answered.
        var pending = 3
        fun absorb(vararg pages: List<ServerMessage>) {
            // Deleted messages are dropped both before and after conversion;
            // already known server ids are not added again.
            val seeds = pages.flatMap { page ->
                HistoryMessages.toSeeds(
                    page.filter(DeletedMessages::allow),
                    accountUserId, peerAvatar
                ).mapNotNull(DeletedMessages::scrub)
            }
            val known = HashSet<String>()
            catalog.forEach {
                if (it.serverId.isNotBlank()) known += it.serverId
                known += it.serverMessageIds
            }
            for (seed in seeds) {
                val ids = seed.serverMessageIds + seed.serverId
                val fresh = ids.filter { it.isNotBlank() }
                // Seeds without any server id cannot be matched against known ones and are
                // skipped.
                if (fresh.isEmpty()) continue
                // A seed sharing any server id with a known message is skipped; adding its ids to
                // known also drops duplicates between the three pages.
                if (fresh.any { it in known }) continue
                catalog.add(seed)
                known += fresh
            }
        }
        fun settle() {
            // Runs only on the last of the three callbacks, and not once the activity is
            // destroyed.
            if (--pending > 0 || isDestroyed) return
            if (catalog.size > 1) {
                // Absorbed seeds were appended at the end, so sorting newest-first restores the
                // order that index 0 is the newest message.
                catalog.sortWith(compareByDescending {
                    HistoryMessages.orderMillis(it.createdAtMillis)
                })
            }
            val idx = quoteIndex(target)
            if (idx >= 0) revealQuote(idx)
            // Persist the extended slice.
            HistoryStore.save(
                peerId,
                catalog,
                historyCursor,
                historyHasMore
            )
        }
        ServerApi.message(target, accountUserId) { result ->
            if (result.isSuccess) absorb(listOf(result.getOrThrow()))
            settle()
        }
        ServerApi.messages(
            accountUserId, peerId, target, "older"
        ) { result ->
            if (result.isSuccess) absorb(result.getOrThrow().messages)
            settle()
        }
        ServerApi.messages(
            accountUserId, peerId, target, "newer"
        ) { result ->
            if (result.isSuccess) absorb(result.getOrThrow().messages)
            settle()
        }
    }

    private fun quoteIndex(target: String): Int =
        catalog.indexOfFirst {
            // A quote may point at a server id, one of the grouped server ids, an anchor id or the
            // local id as text.
            it.serverId == target ||
                target in it.serverMessageIds ||
                it.anchorId == target ||
                it.id.toString() == target
        }

    private fun revealQuote(idx: Int) {
        // Rows past shown are not bound yet, so the window is widened to include the target first.
        if (idx >= shown) {
            shown = idx + 1
            showWindow(reset = false)
        }
        // A frame for the rebind to land, then scroll; the flash retries
        // until the target row is laid out.
        list.post {
            if (isDestroyed) return@post
            if (idx >= adapter.itemCount) return@post
            // Places the target at 42% of the list height from the top, e.g. 420 px in a 1000 px
            // list.
            val offset = (list.height * 0.42f).toInt()
            layoutManager.scrollToPositionWithOffset(idx, offset)
            list.post { flashQuote(idx, tries = 0) }
        }
    }

    private fun flashQuote(idx: Int, tries: Int) {
        // At most nine attempts, about 320 ms of 40 ms waits, before giving up on the highlight.
        if (isDestroyed || tries > 8) return
        val holder = list.findViewHolderForAdapterPosition(idx)
        val cell = (holder as? ChatListAdapter.Holder)?.cell
        if (cell != null) {
            cell.flashHighlight()
        } else {
            // Not laid out yet.
            list.postDelayed({ flashQuote(idx, tries + 1) }, 40)
        }
    }

    private fun playNextVoice(endedId: Int) {
        // Continue with the next chronologically newer voice message.
        val i = catalog.indexOfFirst { it.id == endedId }
        // The catalog is newest-first, so i - 1 is the next newer message; -1 means not found and
        // 0 means nothing newer exists.
        if (i <= 0) return
        val next = catalog[i - 1]
        if (next.kind != ChatItemKind.VOICE) return
        val fileName = next.voiceFileName ?: return
        ChatVoicePlayback.shared.toggle(
            next.id,
            fileName,
            next.voiceDuration
        )
    }

    // Отдельный трек кружков — никакого пересечения с голосовыми.
    private fun playNextNote(endedId: String) {
        val i = catalog.indexOfFirst {
            it.id.toString() == endedId || it.serverId == endedId
        }
        if (i <= 0) return
        val next = catalog[i - 1]
        if (next.kind != ChatItemKind.VIDEO_NOTE) return
        VideoNotePlayerManager.play(
            this,
            next.id.toString(),
            next.videoUri ?: next.videoName ?: return
        )
    }

}
