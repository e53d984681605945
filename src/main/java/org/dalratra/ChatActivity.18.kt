package org.dalratra

import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.roundToInt
import org.dalratra.chrome.ChatHistoryNavigationButtons
import org.dalratra.chrome.ChatInputPanel
import org.dalratra.list.ChatListAdapter
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.model.SeedMessages
import org.dalratra.util.AndroidUtilities

class ChatActivity : ComponentActivity() {

    private lateinit var list: RecyclerView
    private lateinit var input: ChatInputPanel
    private lateinit var down: ChatHistoryNavigationButtons
    private lateinit var adapter: ChatListAdapter
    private lateinit var layoutManager: LinearLayoutManager

    private var unread = 0
    private var nextMessageId = 300
    private var shouldShowDown = false
    private var stickToNewest = true

    // Long-press menu state.
    var menuHoldsList = false

    // The bubble the menu targets.
    var heldAnchorId = -1L
    private var heldAnchorPos = -1
    var heldLayoutTop: Float? = null
    private var heldAnchorHeight = 0

    // Whether the held list counts as pinned to the newest message.
    private var heldStickToNewest = false

    // Delete glide state: the row the list is kept anchored to while rows settle.
    var deleteGlide = false
    private var glideAnchorId = -1L
    private var glideAnchorHeight = 0
    private var glideAnchorTop = 0
    private var glideDepth = 0
    private var glidePinBottom = false

    /**
     * Runs [block] with list animation turned off. With the chat at the newest message
     * the block ends pinned to it; in the middle of the chat the block ends where the
     * user was reading.
     *
     * A held menu anchor whose row was removed moves to the reading-position row, or is
     * dropped if there is none.
     */
    private inline fun <T> pinListNow(changingId: Int, block: () -> T): T {
        val pin = chatIsAtBottom()
        val held = if (pin) null else readingAnchor(changingId)
        val animator = list.itemAnimator
        // Animation is off so the changes in the block land in one layout, and rows can be
        // measured right after it; the old animator is put back further down.
        list.itemAnimator = null
        val result = try {
            block()
        } finally {
            // This runs in finally so a block that throws still leaves a chat that was at the
            // newest message pinned there.
            if (pin) {
                stickToNewest = true
                if (adapter.itemCount > 0) layoutManager.scrollToPositionWithOffset(0, 0)
            }
        }

        // A negative position means the menu's row is no longer in the adapter.
        if (adapter.positionOf(changingId) < 0 && heldAnchorId == changingId.toLong()) {
            // The row is going, so the menu anchors to the reading-position row instead.
            if (pin || held == null || adapter.positionOf(held.first.toInt()) < 0) {
                forgetMenuAnchor()
            } else {
                heldAnchorId = held.first
                heldAnchorPos = adapter.positionOf(heldAnchorId.toInt())
                heldLayoutTop = held.second.toFloat()
                heldAnchorHeight = 0
            }
        }

        // Lays out the list now so the replacement row's top below reflects the block's changes
        // instead of waiting for the next frame.
        forceListLayout()
        if (pin) pullNewestAboveComposer()
        if (!pin && held != null) {
            list.findViewHolderForItemId(held.first)?.let { replacement ->
                val now = (replacement.itemView.top +
                    replacement.itemView.translationY).roundToInt()
                // If the reading row was at 400 and is now drawn at 460, scrolling by 60 puts it
                // back at 400.
                val by = now - held.second
                if (by != 0) list.scrollBy(0, by)
            }
        }
        list.itemAnimator = animator

        if (pin) {
            // Pins again after the next layout pass, because content can still move once the frame
            // is drawn.
            list.post {
                if (!isDestroyed && adapter.itemCount > 0) {
                    stickToNewest = true
                    layoutManager.scrollToPositionWithOffset(0, 0)
                }
            }
        }
        return result
    }

    /**
     * Points the chat at the remembered delete anchor: the newest bubble if the user
     * was following it, else the anchor bubble at its remembered place. Does nothing
     * once the glide has ended.
     */
    private fun applyGlideTarget() {
        if (!deleteGlide || adapter.itemCount <= 0) return
        if (glidePinBottom) {
            stickToNewest = true
            layoutManager.scrollToPositionWithOffset(0, 0)
            return
        }
        if (glideAnchorId == -1L || glideAnchorHeight <= 0) return
        val position = adapter.positionOf(glideAnchorId.toInt())
        if (position < 0) return
        // With height 1000, bottom padding 100, anchor top 300 and anchor height 200, this is 1000
        // - 100 - 500 = 400.
        val offsetFromEnd = list.height - list.paddingBottom -
            (glideAnchorTop + glideAnchorHeight)
        layoutManager.scrollToPositionWithOffset(position, offsetFromEnd)
    }

    /**
     * Ends one settle-watch. The last one off ends the glide.
     */
    fun finishGlideAnchor() {
        // Extra calls with no watch open are ignored, so the depth never goes below zero.
        if (glideDepth <= 0) return
        glideDepth--
        val pinBottom = glidePinBottom
        if (glideDepth > 0) return

        deleteGlide = false
        glidePinBottom = false
        glideAnchorId = -1L
        glideAnchorHeight = 0
        if (pinBottom && !isDestroyed) {
            list.post {
                if (!isDestroyed) pullNewestAboveComposer()
            }
        }
    }

    /**
     * Watches the list before each draw while a glide runs and keeps it on its target.
     */
    private fun armGlideSettle() {
        val observer = list.viewTreeObserver
        observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (!deleteGlide || isDestroyed) {
                    // Removing a listener from an observer that is no longer alive throws, and
                    // this listener removes itself once the glide ends.
                    if (observer.isAlive) observer.removeOnPreDrawListener(this)
                    return true
                }
                applyGlideTarget()
                // Always lets the draw go ahead; it only corrects the scroll beforehand.
                return true
            }
        })
    }

    /**
     * The visible row nearest the centre of the list, other than [changingId]: its id,
     * its drawn top and its height.
     */
    private fun visualAnchor(changingId: Int): Triple<Long, Int, Int>? {
        val centre = list.height / 2
        var best: View? = null
        var nearest = Int.MAX_VALUE
        for (index in 0 until list.childCount) {
            val view = list.getChildAt(index) ?: continue
            if (list.getChildViewHolder(view).itemId == changingId.toLong()) continue
            val onScreen = view.bottom > list.paddingTop &&
                view.top < list.height - list.paddingBottom
            if (!onScreen) continue

            // Compares row midpoints with the list's half height, using integer division, so ties
            // keep the first row found.
            val distance = abs((view.top + view.bottom) / 2 - centre)
            if (distance < nearest) {
                nearest = distance
                best = view
            }
        }
        val row = best ?: return null
        return Triple(list.getChildViewHolder(row).itemId,
            (row.top + row.translationY).roundToInt(), row.height)
    }

    /**
     * Whether the newest message is at the bottom of the list, or sits against the
     * composer.
     */
    private fun chatIsAtBottom(): Boolean {
        if (adapter.isEmpty()) return true
        // A menu hold entered at the bottom counts as still at the bottom.
        if (menuHoldsList && heldStickToNewest) return true

        val newest = list.findViewHolderForAdapterPosition(0) ?: return false
        val bottom = list.height - list.paddingBottom
        val top = newest.itemView.top + newest.itemView.translationY
        val end = newest.itemView.bottom + newest.itemView.translationY
        // The newest row counts as at the bottom if it starts above the padded bottom and ends no
        // more than 24dp above it.
        if (top < bottom && end >= bottom - AndroidUtilities.dp(24f)) return true

        if (::input.isInitialized && input.height > 0) {
            val location = IntArray(2)
            val padTop = IntArray(2)
            list.getLocationOnScreen(location)
            input.getLocationOnScreen(padTop)
            // Despite the name, this is the newest row's bottom in screen coordinates, so it can
            // be compared with the composer's top.
            val rowHeight = end + location[1]
            val padY = padTop[1]
            // Accepted from 36dp above the composer's top down to one row height below it.
            if (rowHeight >= padY - AndroidUtilities.dp(36f) &&
                rowHeight <= padY + newest.itemView.height
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Scrolls the newest row up so its bottom is not below the list's padded bottom.
     * Skipped while the list is computing a layout.
     */
    private fun pullNewestAboveComposer() {
        // Scrolling is skipped while the list is computing a layout.
        if (list.isComputingLayout) return
        if (adapter.itemCount <= 0) return

        // Uses the drawn position, including translation.
        val newest = layoutManager.findViewByPosition(0) ?: return
        val fromEnd = list.height - list.paddingBottom
        val drop = (newest.bottom + newest.translationY).roundToInt() - fromEnd
        // A drop of one pixel or less is left alone, which allows for rounding the translation.
        if (drop > 1) list.scrollBy(0, drop)
    }

    /**
     * Measures and lays the list out again at its current size, unless it has no size
     * yet or is already computing a layout.
     */
    private fun forceListLayout() {
        if (list.width <= 0 || list.height <= 0) return
        if (list.isComputingLayout) return
        list.measure(
            View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY),
        )
        list.layout(list.left, list.top, list.right, list.bottom)
    }

    /**
     * The visible row nearest the centre of the list, other than [changingId]: its id
     * and its laid-out top.
     */
    private fun readingAnchor(changingId: Int): Pair<Long, Int>? {
        val centre = list.height / 2
        var best: View? = null
        var nearest = Int.MAX_VALUE
        for (index in 0 until list.childCount) {
            val view = list.getChildAt(index) ?: continue
            if (list.getChildViewHolder(view).itemId == changingId.toLong()) continue
            val onScreen = view.bottom > list.paddingTop &&
                view.top < list.height - list.paddingBottom
            if (!onScreen) continue

            val distance = abs((view.top + view.bottom) / 2 - centre)
            if (distance < nearest) {
                nearest = distance
                best = view
            }
        }
        val row = best ?: return null
        return list.getChildViewHolder(row).itemId to row.top
    }

    /**
     * Adds an incoming reply at the newest end. If the down button is showing, it counts
     * as unread; otherwise the chat is pinned to it.
     */
    private fun insertIncoming(replyingTo: String) {
        // Increments before use, so the first reply gets id 301.
        nextMessageId++
        adapter.insertNewest(ChatSeed(
            id = nextMessageId,
            isOwn = false,
            kind = ChatItemKind.TEXT,
            text = incomingReply(replyingTo),
            time = SeedMessages.nowClock(),
        ))
        if (shouldShowDown) {
            unread += 1
            down.setUnreadCount(unread)
        } else {
            pinToNewest()
        }
    }

}
