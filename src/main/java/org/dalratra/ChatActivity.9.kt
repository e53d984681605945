package org.dalratra

import android.view.View
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import org.dalratra.chrome.ChatEmptyPlaceholder
import org.dalratra.chrome.ChatHistoryNavigationButtons
import org.dalratra.chrome.ChatInputPanel
import org.dalratra.chrome.ChatRecordHud
import org.dalratra.chrome.ChatStickerPackPrompt
import org.dalratra.chrome.ChatStickerPicker
import org.dalratra.list.ChatListAdapter
import org.dalratra.media.MediaSender
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.model.DeletedMessages
import org.dalratra.model.HistoryMessages
import org.dalratra.model.HistoryStore
import org.dalratra.net.AccountSession
import org.dalratra.net.ChatRealtime
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerMessage
import org.dalratra.signal.SignalProtocol
import org.dalratra.util.AndroidUtilities

class ChatActivity : ComponentActivity() {

    private lateinit var adapter: ChatListAdapter
    private lateinit var root: ChatRootLayout
    private lateinit var down: ChatHistoryNavigationButtons
    private lateinit var empty: ChatEmptyPlaceholder
    private lateinit var input: ChatInputPanel
    internal lateinit var list: RecyclerView
    // Top of the bottom chrome and the cached bar and keyboard insets.
    private var bottomChromeTop = 0
    private var imeBottom = 0
    private var insetsLeft = 0
    private var insetsBottom = 0
    private var insetsRight = 0
    private lateinit var recordHud: ChatRecordHud
    private lateinit var stickers: ChatStickerPicker
    private lateinit var stickerPrompt: ChatStickerPackPrompt
    private var promptedPackId: String? = null
    private lateinit var lockedSendCover: View
    private var lockedSendArmed = false
    private var unread = 0
    private var shown = 0
    private var historyCursor: String? = null
    private var historyHasMore = false
    private var peerId = ""
    private var peerAvatar = ""
    private val catalog = ArrayList<ChatSeed>()
    private var historySettled = true
    private var stickToNewest = true
    private val liveAlbums = HashMap<String, MutableList<ServerMessage>>()

    private fun hideStickerPackPrompt() {
        promptedPackId = null
        // The pack id is cleared even when the prompt is not shown; relayout is requested only if
        // it was visible.
        if (this::stickerPrompt.isInitialized && stickerPrompt.visibility == View.VISIBLE) {
            stickerPrompt.hide()
            root.requestLayout()
        }
    }

    private fun layoutStickerPackPrompt(w: Int) {
        if (this::stickerPrompt.isInitialized && stickerPrompt.visibility == View.VISIBLE) {
            val p = AndroidUtilities.dp(12f)
            val gap = AndroidUtilities.dp(8f)
            val h = AndroidUtilities.dp(76f)
            // Width never drops below 1px, so the EXACTLY spec stays positive on very narrow
            // windows.
            val width = (w - insetsLeft - insetsRight - p * 2).coerceAtLeast(1)
            val top = bottomChromeTop - gap - h
            stickerPrompt.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY)
            )
            stickerPrompt.layout(insetsLeft + p, top, insetsLeft + p + width, top + h)
        } else if (this::stickerPrompt.isInitialized) {
            // A hidden prompt gets an empty frame so stale bounds cannot take touches.
            stickerPrompt.layout(0, 0, 0, 0)
        }
    }

    private fun layoutDownButton(w: Int) {
        val bs = AndroidUtilities.dp(40f)
        val ml = AndroidUtilities.dp(8f)
        var left = w - insetsRight - bs - ml
        // With only a small bottom inset the button moves further left.
        val collapsed = Math.max(insetsBottom, imeBottom) <= AndroidUtilities.dp(32f)
        if (collapsed) left -= AndroidUtilities.dp(18f)
        val composerTop = if (this::stickerPrompt.isInitialized && stickerPrompt.visibility == View.VISIBLE) {
            stickerPrompt.top
        } else {
            bottomChromeTop
        }
        // The button sits 20dp above the sticker prompt when it is visible, else 20dp above the
        // bottom chrome.
        val top = composerTop - bs - AndroidUtilities.dp(20f)
        down.layout(left, top, left + bs, top + bs)
    }

    private fun stickerPromptExtra(): Int =
        if (this::stickerPrompt.isInitialized && stickerPrompt.visibility == View.VISIBLE)
            /**
             * Must stay equal to the prompt height plus gap used in layoutStickerPackPrompt (76dp
             * + 8dp).
             */
            AndroidUtilities.dp(76f) + AndroidUtilities.dp(8f) else 0

    private fun layoutStickerPicker(w: Int, composerTop: Int, chromeH: Int) {
        stickers.layout(0, 0, w, composerTop.coerceAtLeast(0))
        val upper = composerTop - AndroidUtilities.dp(10f) - chromeH
        val maxPanel = Math.min(AndroidUtilities.dp(264f), upper - AndroidUtilities.dp(8f))
        // The 176dp floor wins over the space limit: if upper is 150dp, maxPanel is 142dp but the
        // panel is still 176dp tall. With ample room it is capped at 264dp.
        val h = Math.max(AndroidUtilities.dp(176f), maxPanel)
        stickers.applyLayout(w, composerTop, h)
    }

    private fun placeLockedSend() {
        if (!recordHud.isLockedRecording()) {
            if (lockedSendCover.visibility != View.GONE) {
                lockedSendCover.visibility = View.GONE
                lockedSendArmed = false
            }
            return
        }
        val r = input.sendButtonBounds()
        // Send button bounds under 2px are treated as not laid out yet, and the cover keeps its
        // last position and visibility.
        if (r.width() < 2 || r.height() < 2) return
        val pad = AndroidUtilities.dp(8f)
        val left = input.left + r.left - pad
        val top = input.top + r.top - pad
        // The cover always reaches at least the panel's right edge, even when the send button plus
        // 8dp padding ends short of it.
        val right = (input.left + r.right + pad).coerceAtLeast(input.right)
        val bottom = input.top + r.bottom + pad
        lockedSendCover.layout(left, top, right, bottom)
        if (lockedSendCover.visibility != View.VISIBLE) {
            lockedSendArmed = false
            lockedSendCover.visibility = View.VISIBLE
            // Arming waits for a later main-thread pass and only takes effect if locked recording
            // is still on then, so the cover is visible but unarmed until that runs.
            lockedSendCover.post { lockedSendArmed = recordHud.isLockedRecording() }
        }
    }

    private fun layoutFullscreenOverlay(overlay: View, w: Int, h: Int) {
        overlay.measure(
            View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY)
        )
        overlay.layout(0, 0, w, h)
    }

    // Adds or refreshes a live message for the open chat.
    private fun acceptLive(message: ServerMessage) {
        if (!DeletedMessages.allow(message)) return
        // Album parts of a group we are sending ourselves are skipped.
        val groupId = HistoryMessages.albumGroup(message)
        if (groupId != null && MediaSender.ownsGroup(groupId)) return
        val seeds = if (groupId != null) {
            liveAlbumSeed(groupId, message)
        } else {
            DeletedMessages.scrub(HistoryMessages.seed(message, AccountSession.userId))
        }
        if (seeds == null) return
        if (groupId != null && foldLiveAlbum(groupId, seeds)) {
            SignalProtocol.reveal(peerId, message) { plain -> applyRevealed(message.id, plain) }
            return
        }
        var existing = -1
        for (j in catalog.indices) {
            val bubble = catalog[j]
            if (message.matches(bubble) || bubble.id == seeds.id) {
                existing = j
                break
            }
        }
        if (existing >= 0) {
            // A non-album seed never replaces a cached album.
            if (catalog[existing].kind == ChatItemKind.ALBUM &&
                seeds.kind != ChatItemKind.ALBUM
            ) return
            val refreshed = HistoryMessages.refreshMedia(catalog[existing], seeds)
            // An unchanged refresh skips the rebind and the store write.
            if (refreshed == catalog[existing]) return
            catalog[existing] = refreshed
            // Swap the bubble in place when it is inside the shown window.
            if (existing < shown) adapter.replaceAt(existing, refreshed)
            HistoryStore.save(peerId, catalog, historyCursor, historyHasMore)
            return
        }
        // Index 0 is the newest message.
        catalog.add(0, seeds)
        val annotated = HistoryMessages.resolveQuotes(catalog, peerAvatar)
        catalog.clear()
        catalog.addAll(annotated)
        val collapsed = HistoryMessages.collapseEchoes(catalog)
        // Collapsing echoes changes indices, so the window is rebuilt rather than updated row by
        // row.
        if (collapsed.size != catalog.size) {
            catalog.clear()
            catalog.addAll(collapsed)
            // At least one item is shown, never more than the catalog holds.
            shown = Math.min(catalog.size, shown.coerceAtLeast(1))
            showWindow(reset = stickToNewest)
        } else {
            shown = Math.min(catalog.size, shown + 1)
            // Annotate the newest seed against its neighbour and refresh that neighbour too.
            val head = HistoryMessages.annotate(catalog.take(shown))
            adapter.insertNewest(head.first())
            // Row 1 is the previous newest item, rebound with its new annotation.
            if (head.size > 1) adapter.replaceAt(1, head[1])
            // Unread grows only while the list is not pinned to the newest item.
            if (stickToNewest) pinToNewest() else { unread++; down.setUnreadCount(unread) }
        }
        updateDownButton()
        HistoryStore.save(peerId, catalog, historyCursor, historyHasMore)
        // Replace the bubble's text once the message decrypts.
        SignalProtocol.reveal(peerId, message) { plain -> applyRevealed(message.id, plain) }
        empty.visibility = View.GONE
        historySettled = true
        ServerApi.markDmRead(AccountSession.userId, peerId, message.id)
    }

    // Registers one live album part and rebuilds a single seed from every part held
    // for that group.
    private fun liveAlbumSeed(groupId: String, message: ServerMessage): ChatSeed? {
        val parts = liveAlbums.getOrPut(groupId) { ArrayList() }
        // A repeated part with the same id is ignored, so each part counts once.
        if (parts.none { it.id == message.id }) parts.add(message)
        val seed = HistoryMessages.toSeeds(parts.toList(), AccountSession.userId, peerAvatar)
            .firstOrNull() ?: return null
        return DeletedMessages.scrub(seed)
    }

    companion object {
        // A live message for the open peer.
        private fun liveMessageAccepted(activity: ChatActivity, event: ChatRealtime.LiveDm): Boolean {
            if (ChatRealtime.isOpenPeer(event.peerId)) {
                // Returns false while the activity is destroyed or not yet set up, so the message
                // is reported as not accepted.
                if (activity.isDestroyed || !activity::adapter.isInitialized) return false
                activity.acceptLive(event.message)
                return true
            }
            return false
        }

        // Pulls the newest messages unless the activity is gone.
        private fun liveCatchUpPull(activity: ChatActivity) {
            if (!activity.isDestroyed) activity.pullNewest()
        }

        // A live reaction echoed from the server for this open chat.
        private fun liveReactionAccepted(activity: ChatActivity, event: ChatRealtime.LiveReaction): Boolean {
            if (event.peerId == activity.peerId) {
                if (activity.isDestroyed || !activity::adapter.isInitialized) return false
                return activity.applyLiveReaction(event)
            }
            return false
        }

        // A live edit echoed from the server for this open chat.
        private fun liveEditAccepted(activity: ChatActivity, peer: String, messageId: String, text: String): Boolean {
            if (peer == activity.peerId) {
                if (activity.isDestroyed || !activity::adapter.isInitialized) return false
                return activity.applyLiveEdit(messageId, text)
            }
            return false
        }

    }

}
