package org.dalratra

import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.roundToInt
import org.dalratra.anim.IosSpring
import org.dalratra.anim.spring.ViewProperty
import org.dalratra.anim.spring.spring
import org.dalratra.anim.spring.springSnap
import org.dalratra.anim.spring.springTo
import org.dalratra.chrome.ChatContextMenuOverlay
import org.dalratra.chrome.ChatInputPanel
import org.dalratra.chrome.ChatSelectionBar
import org.dalratra.chrome.ImeInteractiveDismiss
import org.dalratra.inbox.ChatBlockDirectory
import org.dalratra.inbox.ChatContactDirectory
import org.dalratra.inbox.ChatPeerPlates
import org.dalratra.list.ChatListAdapter
import org.dalratra.list.ChatListItemAnimator
import org.dalratra.net.AccountSession
import org.dalratra.util.AndroidUtilities

class ChatActivity : ComponentActivity() {

    private lateinit var root: ChatRootLayout
    internal lateinit var list: RecyclerView
    private lateinit var input: ChatInputPanel
    private lateinit var contextMenu: ChatContextMenuOverlay
    private lateinit var imeDismiss: ImeInteractiveDismiss
    private lateinit var adapter: ChatListAdapter
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var selectBar: ChatSelectionBar
    private var imeBottom = 0
    private var imeAnimating = false
    private var listFollowsIme = false
    internal var anchorRestoreArmed = false
    internal var anchorRestorePasses = 0
    internal var heldLayoutTop: Float? = null
    internal var heldAnchorId: Long = RecyclerView.NO_ID
    internal var deleteGlide = false
    internal var menuHoldsList = false
    private var peerId = ""
    private var stickToNewest = true
    private var pinAfterImeDismiss = false
    private var heldListPadBottom = -1
    private var heldListTranslation = 0f
    private var heldAnchorPos = RecyclerView.NO_POSITION
    private var heldAnchorHeight = 0
    private var heldStickToNewest = false
    private var restoringNewest = false
    private var suppressPadScroll = false

    private fun restoreNewestSmooth() {
        if (adapter.itemCount == 0) return
        stickToNewest = true
        pinAfterImeDismiss = true
        // Flags are set before this guard, so a repeat call during a running settle still marks
        // the list as pinned without restarting the spring.
        if (restoringNewest) return
        stopListSettle()
        // With no IME follow and no leftover offset, jump to the newest message at once and spring
        // only the drift the jump leaves behind.
        if (!listFollowsIme && abs(list.translationY) <= 1f) {
            val driftTranslation = newestOverscroll()
            layoutManager.scrollToPositionWithOffset(0, 0)
            updateDownButton()
            if (abs(driftTranslation) < 1f && abs(list.translationY) < 1f) {
                list.springSnap(ViewProperty.TRANSLATION_Y, 0f)
                restoringNewest = false
                // Keep the pin while the keyboard is more than 8dp open or an interactive dismiss
                // is in progress, so the list stays pinned until the dismiss ends.
                if (imeBottom <= AndroidUtilities.dp(8f) && !imeDismiss.isControlling && !imeDismiss.isSettling) {
                    pinAfterImeDismiss = false
                }
                return
            }
            restoringNewest = true
            val observer = list.viewTreeObserver
            observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // One-shot listener: it removes itself on the first frame so the drift is
                    // applied exactly once.
                    if (observer.isAlive) observer.removeOnPreDrawListener(this)
                    // Start the first frame from the drift, then spring back to rest.
                    list.translationY = driftTranslation
                    settleListToNewest()
                    return true
                }
            })
            list.invalidate()
            return
        }
        restoringNewest = true
        settleListToNewest()
        updateDownButton()
    }

    internal fun settleListToNewest() {
        list.springTo(
            ViewProperty.TRANSLATION_Y,
            0f,
            IosSpring.sheet
        ) { finished ->
            if (!finished) return@springTo
            restoringNewest = false
            layoutManager.scrollToPositionWithOffset(0, 0)
            if (imeBottom <= AndroidUtilities.dp(8f) && !imeDismiss.isControlling) pinAfterImeDismiss = false
            updateDownButton()
        }
    }

    private fun stopListSettle() {
        list.spring(ViewProperty.TRANSLATION_Y).stop()
    }

    private fun holdListForMenu(cell: View) {
        menuHoldsList = true
        heldListTranslation = list.translationY
        heldListPadBottom = list.paddingBottom
        heldAnchorPos = list.getChildAdapterPosition(cell)
        heldAnchorId = list.findContainingViewHolder(cell)?.itemId ?: RecyclerView.NO_ID
        heldStickToNewest = stickToNewest
        // The captured top includes translation, so the item's on-screen position is what gets
        // held.
        heldLayoutTop = cell.top + cell.translationY
        heldAnchorHeight = cell.height
        anchorRestorePasses = 0
        list.itemAnimator?.endAnimations()
        armAnchorRestore()
    }

    private fun forgetMenuAnchor() {
        heldLayoutTop = null
        heldAnchorId = RecyclerView.NO_ID
        heldAnchorPos = RecyclerView.NO_POSITION
        heldAnchorHeight = 0
    }

    private fun maybeReleaseMenuListHold() {
        // The hold stays while the menu is shown, the keyboard animates, or it is more than 8dp
        // open.
        if (!menuHoldsList || contextMenu.isShowing || imeAnimating ||
            imeBottom > AndroidUtilities.dp(8f)
        ) {
            return
        }
        releaseMenuListHold()
    }

    internal fun restoreMenuAnchorLayout() {
        val wantedTop = heldLayoutTop ?: return
        // The held item is gone from the adapter, so there is nothing to re-anchor; fall back to
        // the newest message if the list was pinned before or during the hold.
        if (heldAnchorId != RecyclerView.NO_ID && ::adapter.isInitialized &&
            adapter.positionOf(heldAnchorId.toInt()) < 0
        ) {
            val shouldStick = stickToNewest || heldStickToNewest
            forgetMenuAnchor()
            if (shouldStick && adapter.itemCount > 0) {
                stickToNewest = true
                layoutManager.scrollToPositionWithOffset(0, 0)
            }
            return
        }
        val child = anchoredMenuChild()
        if (child != null) {
            // Positive drift means the item sits lower than when the menu opened; scrolling by it
            // moves it back to the held top.
            val drift = (child.top + child.translationY - wantedTop).roundToInt()
            if (drift != 0) list.scrollBy(0, drift)
            return
        }
        if (heldAnchorPos != RecyclerView.NO_POSITION && heldAnchorHeight > 0 &&
            list.height > 0
        ) {
            // E.g. height 1000, paddingBottom 100 gives 900; wantedTop 600 and item height 120
            // give offset 180, the gap between the item's bottom and the padded bottom edge.
            val bottomInset = list.height - list.paddingBottom
            val offset = (bottomInset - (wantedTop + heldAnchorHeight)).roundToInt()
            layoutManager.scrollToPositionWithOffset(heldAnchorPos, offset)
        }
    }

    private fun anchoredMenuChild(): View? {
        if (heldAnchorId != RecyclerView.NO_ID) {
            // Look up by stable id first, since positions can shift while the menu is open.
            list.findViewHolderForItemId(heldAnchorId)?.itemView?.let { return it }
        }
        val child = layoutManager.findViewByPosition(heldAnchorPos) ?: return null
        // The view now at the held position belongs to another item, so it must not be used as the
        // anchor.
        if (heldAnchorId != RecyclerView.NO_ID &&
            list.getChildViewHolder(child).itemId != heldAnchorId
        ) {
            return null
        }
        return child
    }

    internal fun armAnchorRestore() {
        // The armed flag stops a second pre-draw listener from being queued before the first has
        // run.
        if (anchorRestoreArmed || heldLayoutTop == null) return
        anchorRestoreArmed = true
        val observer = list.viewTreeObserver
        observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (observer.isAlive) observer.removeOnPreDrawListener(this)
                anchorRestoreArmed = false
                restoreMenuAnchorLayout()
                return true
            }
        })
    }

    private fun releaseMenuListHold() {
        if (!menuHoldsList) return
        menuHoldsList = false
        val listWidth = list.width
        val listHeight = list.height
        // Not measured yet: request layout and retry the anchor restore on the next pre-draw.
        if (listWidth <= 0 || listHeight <= 0) {
            root.requestLayout()
            armAnchorRestore()
            return
        }
        updateListFollowsIme()
        // In selection mode the bar replaces the composer with a fixed 56dp height.
        val composerHeight = if (selectingMessages()) AndroidUtilities.dp(56f)
        else input.contentHeight(listWidth)
        val targetPadBottom = currentListPadBottom(composerHeight)
        val keepBottomCluster = listFollowsIme
        // A negative lift keeps the list above the open keyboard.
        val restoreTranslation = if (keepBottomCluster) -imeLiftPx().toFloat() else 0f
        val animator = list.itemAnimator
        val canStageLanding = animator is ChatListItemAnimator &&
            animator.hasThanosHold()
        // The animator is detached during the padding and scroll jump so they don't animate,
        // except when a delete glide or a staged landing needs it running.
        val preserveAnimator = deleteGlide || canStageLanding
        if (!preserveAnimator) list.itemAnimator = null
        suppressPadScroll = true
        list.setPadding(
            list.paddingLeft,
            list.paddingTop,
            list.paddingRight,
            targetPadBottom
        )
        list.springSnap(ViewProperty.TRANSLATION_Y, restoreTranslation)
        if (deleteGlide) {
            applyGlideTarget()
            forceListLayout()
        } else if (heldLayoutTop != null) {
            forceListLayout()
            restoreMenuAnchorLayout()
        } else if (heldStickToNewest) {
            if (adapter.itemCount > 0) {
                stickToNewest = true
                layoutManager.scrollToPositionWithOffset(0, 0)
                forceListLayout()
                if (!canStageLanding) pullNewestAboveComposer()
            } else {
                forceListLayout()
            }
        } else {
            forceListLayout()
        }
        if (!preserveAnimator) list.itemAnimator = animator
        armAnchorRestore()
    }

    private fun selectingMessages(): Boolean =
        ::selectBar.isInitialized && selectBar.visibility == View.VISIBLE

    private fun composerBlocked(): Boolean {
        if (peerId == "support-mchat-dev") return true
        // Block state is checked only for direct peers; an unknown relation counts as not blocked.
        if (!ChatPeerPlates.direct(peerId)) return false
        return ChatBlockDirectory.relation(peerId)?.blockedMe == true
    }

    private fun refreshPeerPlates() {
        if (!ChatPeerPlates.direct(peerId)) return
        val me = AccountSession.userId
        ChatContactDirectory.ensure(me)
        ChatBlockDirectory.refresh(me, peerId)
    }

    private fun dismissComposerKeyboard() {
        currentFocus?.clearFocus()
        getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

}
