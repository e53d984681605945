package org.dalratra

import android.graphics.RectF
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt
import org.dalratra.anim.haptics.IosHaptics
import org.dalratra.anim.spring.ViewProperty
import org.dalratra.anim.spring.springSnap
import org.dalratra.chrome.ChatReactionBurstOverlay
import org.dalratra.chrome.ImeInteractiveDismiss
import org.dalratra.list.ChatListAdapter
import org.dalratra.list.ChatMessageCell
import org.dalratra.model.ChatReactionOption
import org.dalratra.model.ChatReactions
import org.dalratra.model.ChatSeed
import org.dalratra.model.HistoryMessages
import org.dalratra.model.HistoryStore
import org.dalratra.net.AccountSession
import org.dalratra.net.ChatRealtime
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerMessage

class ChatActivity : ComponentActivity() {
    private lateinit var adapter: ChatListAdapter
    private lateinit var list: RecyclerView
    private lateinit var imeDismiss: ImeInteractiveDismiss
    private var listFollowsIme = false
    private var menuHoldsList = false
    private var heldStickToNewest = false
    private var pinAfterImeDismiss = false
    private var restoringNewest = false
    private var stickToNewest = true

    private var historyCursor: String? = null
    private var historyHasMore = false

    private var nextMessageId = 300
    private var shown = 0

    private var peerId = ""
    private var peerName = ""
    private var peerAvatar = ""

    private val catalog = ArrayList<ChatSeed>()

    private fun incomingReply(text: String): String = when {
        // Texts of up to 24 characters are echoed back as they are. Longer ones pick a reply by
        // nextMessageId % 5, so id 302 gives "Ага".
        text.length > 24 -> listOf("Ок", "Понял", "Ага", "Сейчас гляну", "Хорошо")[nextMessageId % 5]
        else -> text
    }

    private lateinit var reactionBurst: ChatReactionBurstOverlay
    private var reactionRevealUntil = 0L
    private val reactionEpoch = HashMap<Int, Int>()

    private fun toggleReaction(id: Int, reactionName: String, clickedAt: RectF? = null) {
        ChatReactions.bindPeer(peerId, peerName, peerAvatar)
        val index = catalog.indexOfFirst { it.id == id }
        if (index < 0) {
            // Not in the paged catalog: apply the toggle to the live row so the bubble still reacts.
            val live = adapter.seedOf(id) ?: return
            // This row is outside the paged catalog, so it gets no epoch, is not saved to history
            // and sends nothing to the server; only the bound bubble changes.
            val updated = ChatReactions.toggleMine(live, reactionName)
            // This is false when the toggle cleared the pick or left a different one, so removing
            // a reaction never bursts.
            val landed = ChatReactions.mine(updated)?.let { ChatReactionOption.same(it, reactionName) } == true
            adapter.applyReaction(id, updated, true)
            if (landed) burstMine(id, reactionName, clickedAt)
            return
        }
        val seed = catalog[index]
        val updated = ChatReactions.toggleMine(seed, reactionName)
        val landed = ChatReactions.mine(updated)?.let { ChatReactionOption.same(it, reactionName) } == true
        // The epoch is bumped before the request goes out, so a reply that returns after a newer
        // toggle on this row no longer matches and is dropped.
        val version = (reactionEpoch[id] ?: 0) + 1
        reactionEpoch[id] = version
        catalog[index] = updated
        // Only rows already shown are bound in the adapter; the rest stay correct in `catalog`.
        if (index < shown) adapter.applyReaction(id, updated, true)
        if (peerId.isNotEmpty()) HistoryStore.save(peerId, catalog, historyCursor, historyHasMore)
        // Bursts only when the user's pick is now this reaction.
        if (landed) burstMine(id, reactionName, clickedAt)

        // Without a server target id the toggle stays local and is saved only to history.
        val targetId = ChatReactions.targetId(updated) ?: return
        val value = ChatReactions.mine(updated)
        ServerApi.setReaction(targetId, AccountSession.userId, value) { result ->
            if (isDestroyed) return@setReaction
            // A newer toggle on this row supersedes this response.
            if (reactionEpoch[id] != version) return@setReaction
            result.onSuccess { saved -> adoptServerReaction(id, saved, value) }
        }
    }

    /** Burst of the user's own emoji over the bubble. */
    private fun burstMine(id: Int, reactionName: String, clickedAt: RectF?) {
        IosHaptics.impact(list, IosHaptics.Impact.MEDIUM)
        val emoji = ChatReactionOption.emoji(reactionName) ?: return
        // The live bubble position is preferred. The tap rect is used only when the row is not
        // laid out.
        val rect = reactionLaunchScreenRect(id) ?: clickedAt ?: return
        reactionBurst.play(emoji, rect)
    }

    private fun adoptServerReaction(id: Int, serverMessage: ServerMessage, mine: String?) {
        val index = catalog.indexOfFirst { it.id == id }
        if (index < 0) return
        val server = HistoryMessages.seed(serverMessage, AccountSession.userId)
        // A cleared pick drops the user's own entry from the server's reactor list.
        val reactors = if (mine == null) {
            server.reactionReactors.filterNot { it.userId == AccountSession.userId }
        } else {
            server.reactionReactors
        }
        val adopted = catalog[index].copy(
            reaction = ChatReactions.summary(server.reaction, reactors),
            reactionReactors = reactors,
        )
        catalog[index] = adopted
        if (index < shown) adapter.applyReaction(id, adopted, false)
        if (peerId.isNotEmpty()) HistoryStore.save(peerId, catalog, historyCursor, historyHasMore)
    }

    /**
     * Folds a realtime reaction push into the matching catalog row and re-binds it.
     * Returns false when no row matches the pushed message.
     */
    private fun applyLiveReaction(event: ChatRealtime.LiveReaction): Boolean {
        ChatReactions.bindPeer(peerId, peerName, peerAvatar)
        val index = catalog.indexOfFirst { seed ->
            event.messageId == seed.serverId || event.messageId in seed.serverMessageIds
        }
        if (index < 0) return false
        val old = catalog[index]
        val merged = ChatReactions.mergeLive(
            old, event.reaction, event.reactors, event.snapshot, event.reactorsProvided, event.fromUserId,
        )
        // An unchanged merge still counts as matched, but it skips the rebind, the history save
        // and any burst.
        if (merged.reaction == old.reaction && merged.reactionReactors == old.reactionReactors) return true
        catalog[index] = merged
        if (index < shown) adapter.applyReaction(old.id, merged, false)
        if (peerId.isNotEmpty()) HistoryStore.save(peerId, catalog, historyCursor, historyHasMore)
        // Only newly arrived reactions play; a removal just rebinds.
        val arrived = ChatReactions.arrived(old, merged)
        if (arrived.isEmpty()) return true
        playRemoteReactions(old.id, merged, arrived)
        return true
    }

    private fun playRemoteReactions(id: Int, merged: ChatSeed, arrived: List<String>) {
        // When the bubble is off screen, nothing is marked, so these keys stay unseen and a later
        // reveal can still play them.
        val rect = reactionLaunchScreenRect(id) ?: return
        // Remote keys end in "|<reaction>"; mark those of the arrived reactions as seen.
        ChatReactions.mark(
            ChatReactions.remoteKeys(merged)
                .filter { key -> arrived.any { key.endsWith("|$it") } }
                .toSet()
        )
        if (arrived.isNotEmpty()) IosHaptics.impact(list, IosHaptics.Impact.LIGHT)
        // Staggered so several arrivals don't burst at once.
        arrived.forEachIndexed { index, name ->
            val glyph = ChatReactionOption.emoji(name) ?: return@forEachIndexed
            list.postDelayed({
                if (isDestroyed) return@postDelayed
                // Re-resolve at fire time so a burst tracks the bubble as it scrolls.
                val anchor = reactionLaunchScreenRect(id) ?: rect
                reactionBurst.play(glyph, anchor)
            }, index * 50L)
        }
    }

    /** Opens a short window in which unseen reactions on visible rows are replayed. */
    private fun armReactionReveal() {
        // The window lasts 1300 ms. The first pass runs 280 ms in, and any pass after the window
        // has closed does nothing.
        reactionRevealUntil = SystemClock.uptimeMillis() + 1_300L
        list.postDelayed({ revealVisibleReactions() }, 280L)
    }

    private fun revealVisibleReactions() {
        if (isDestroyed || SystemClock.uptimeMillis() > reactionRevealUntil) return
        // The list may not be set up yet.
        if (!::list.isInitialized) return
        if (peerId.isEmpty()) return
        ChatReactions.bindPeer(peerId, peerName, peerAvatar)
        for (i in 0 until list.childCount) {
            val cell = list.getChildAt(i) as? ChatMessageCell ?: continue
            val seed = cell.seed ?: continue
            val unseen = ChatReactions.unseen(seed)
            if (unseen.isEmpty()) continue
            val rect = cell.reactionLaunchScreenRect() ?: continue
            // Mark first so each key plays once; one burst per distinct reaction name.
            ChatReactions.mark(unseen)
            unseen
                .map { it.substringAfterLast('|') }
                .distinct()
                .forEach { name ->
                    val emoji = ChatReactionOption.emoji(name) ?: return@forEach
                    reactionBurst.play(emoji, rect)
                }
        }
    }

    private fun reactionLaunchScreenRect(id: Int): RectF? {
        for (i in 0 until list.childCount) {
            val cell = list.getChildAt(i) as? ChatMessageCell ?: continue
            if (cell.seed?.id == id) return cell.reactionLaunchScreenRect()
        }
        return null
    }

    private fun newestOverscroll(): Float {
        // How far the newest row (adapter position 0) reaches past the list's padded bottom.
        val first = list.findViewHolderForAdapterPosition(0)?.itemView ?: return 0f
        // For example, a row bottom of 1900 in a list 2000 high with 120 bottom padding gives 20.
        return (first.bottom - (list.height - list.paddingBottom)).toFloat()
    }

    private fun applyListImeTranslation() {
        // While the newest row is being restored, leave the translation alone.
        if (restoringNewest) return
        // A held list only follows the keyboard when it sticks to the newest row.
        if (menuHoldsList && !heldStickToNewest) return
        // A negative translation lifts the list by the keyboard height. A target of 0 drops it
        // back.
        val target = if (listFollowsIme) -imeLiftPx().toFloat() else 0f
        // An interactive dismiss is in progress: follow it.
        if (imeDismiss.isControlling) {
            assignListTranslation(target)
            return
        }
        // Pinned after a dismiss: keep the current offset.
        if (pinAfterImeDismiss) return
        assignListTranslation(target)
    }

    /**
     * Springs the list to [target]. When the thread isn't stuck to the newest row, the
     * offset difference is carried into scrollBy so the visible content stays in place.
     */
    private fun assignListTranslation(target: Float) {
        val previous = list.translationY
        if (previous == target) return
        springSnap(list, ViewProperty.TRANSLATION_Y, target)
        if (stickToNewest) return
        // For example, springing from 0 to -300 scrolls by -300, which offsets the lift so the
        // rows keep their place on screen.
        val shift = target - previous
        // Shifts under one pixel would round to no scroll, so they are skipped.
        if (kotlin.math.abs(shift) < 1f) return
        list.scrollBy(0, shift.roundToInt())
        refreshStickToNewest()
    }

}
