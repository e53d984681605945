package org.dalratra

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.roundToInt
import org.dalratra.chrome.ChatAttachmentMenu
import org.dalratra.chrome.ChatContextMenuOverlay
import org.dalratra.chrome.ChatEmptyPlaceholder
import org.dalratra.chrome.ChatHistoryNavigationButtons
import org.dalratra.chrome.ChatStickerPicker
import org.dalratra.chrome.ImeInteractiveDismiss
import org.dalratra.layout.ChatVideoNoteMetrics
import org.dalratra.list.ChatListAdapter
import org.dalratra.list.ChatMessageCell
import org.dalratra.list.ChatScrollHelper
import org.dalratra.media.ChatVideoNoteOverlayView
import org.dalratra.media.ChatVideoNotePipView
import org.dalratra.media.VideoNotePlayerManager
import org.dalratra.util.AndroidUtilities

/**
 * Экран чата.
 */
class ChatActivity : ComponentActivity()
{
    private var stickToNewest = true
    private fun refreshStickToNewest()
    {
        // While the keyboard-dismiss gesture, a pin, a restore or a scroll to the newest item is
        // in progress, the list is between positions, so the flag keeps its last value.
        if (imeDismiss.isControlling || pinAfterImeDismiss || restoringNewest || scrollingToNewest) return
        if (adapter.isEmpty())
        {
            stickToNewest = true
            return
        }
        // Position 0 is the newest item, the one scrollToNewestAnimated targets; with no holder it
        // is off screen, so the list is not stuck to it.
        val holder = list.findViewHolderForAdapterPosition(0)
        if (holder == null)
        {
            stickToNewest = false
            return
        }
        // Прилипание, пока самый новый элемент касается нижнего края списка
        val bottomEdge = list.height - list.paddingBottom
        // The newest item must cross the bottom edge, with 24dp of slack. For example, with a
        // bottom edge at 1000 and dp(24) = 48, an item ending at 952 still counts.
        stickToNewest = holder.itemView.top < bottomEdge && holder.itemView.bottom >= bottomEdge - AndroidUtilities.dp(24f)
    }
    private fun scrollToNewestAnimated()
    {
        // The flag stops a second scroll from starting while one is already running.
        if (adapter.itemCount > 0 && !scrollingToNewest)
        {
            scrollingToNewest = true
            scrollHelper.scrollToPosition(0, 0)
        }
    }
    private fun updateDownButton()
    {
        // The down button stays hidden while the attachment menu or the sticker picker is open.
        if (adapter.isEmpty() || attach.isPresented || stickers.isPresented)
        {
            shouldShowDown = false
            down.setVisible(false)
            return
        }
        shouldShowDown = !stickToNewest
        down.setVisible(shouldShowDown)
        if (!shouldShowDown)
        {
            unread = 0
            down.setUnreadCount(0)
        }
    }
    
    inner class ChatRootLayout(context: Context) : FrameLayout(context)
    {
        override fun dispatchTouchEvent(ev: MotionEvent): Boolean
        {
            // The dismiss helper sees every touch first, including touches that children later
            // consume.
            imeDismiss.onTouch(ev)
            return super.dispatchTouchEvent(ev)
        }
    }
    
    private lateinit var adapter: ChatListAdapter
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var scrollHelper: ChatScrollHelper
    lateinit var list: RecyclerView
    private lateinit var empty: ChatEmptyPlaceholder
    private lateinit var attach: ChatAttachmentMenu
    private lateinit var stickers: ChatStickerPicker
    private lateinit var contextMenu: ChatContextMenuOverlay
    private lateinit var down: ChatHistoryNavigationButtons

    private var shouldShowDown = false
    private var unread = 0
    private var restoringNewest = false
    private var scrollingToNewest = false
    private var pinAfterImeDismiss = false

    private lateinit var imeDismiss: ImeInteractiveDismiss

    private lateinit var videoNotePip: ChatVideoNotePipView
    private lateinit var videoNoteOverlay: ChatVideoNoteOverlayView

    private var lastExpandedVideoNoteId: String? = null

    private fun isVideoNoteOnScreen(id: Int): Boolean
    {
        val pos = adapter.positionOf(id)
        if (pos < 0) return false
        val child = list.findViewHolderForAdapterPosition(pos)?.itemView as? ChatMessageCell ?: return false
        val r = child.videoNoteScreenRect() ?: return false
        val top = child.top + child.translationY + r.top
        val bottom = child.top + child.translationY + r.bottom
        // Only the part inside the list's bounds counts, and it must be more than 8dp tall.
        // translationY is included so that animated cells are measured where they are drawn.
        return bottom.coerceAtMost(list.height.toFloat()) - top.coerceAtLeast(0f) > AndroidUtilities.dp(8f)
    }
    private fun updateVideoNotePip()
    {
        if (!this::videoNotePip.isInitialized || !this::list.isInitialized) return
        val active = VideoNotePlayerManager.state
        val id = active.expandedMessageId?.toIntOrNull()
        // The picture-in-picture view shows only while the expanded note's own cell is off screen
        // and the context menu is not showing that note.
        val visible = active.isActive && id != null && !isVideoNoteOnScreen(id) && (!this::contextMenu.isInitialized || !contextMenu.isShowingVideoNote())
        videoNotePip.setPresented(visible)
        if (visible) updateVideoNoteOverlay()
    }
    private fun updateVideoNoteOverlay() { if (this::videoNoteOverlay.isInitialized) videoNoteOverlay.hide() }

    private fun updateExpandedVideoNote()
    {
        if (!this::list.isInitialized) return
        val expandedId = VideoNotePlayerManager.state.expandedMessageId
        val previousId = lastExpandedVideoNoteId
        if (expandedId == previousId) return
        lastExpandedVideoNoteId = expandedId
        relayoutVideoNotes(previousId?.toIntOrNull(), expandedId?.toIntOrNull())
        // Posting lets the relayout take effect before centring.
        expandedId?.let { id -> list.post { centerExpandedVideoNote(id) } }
    }

    private fun centerExpandedVideoNote(messageId: String, attempt: Int = 0)
    {
        // A pending retry stops if another note has been expanded since it was posted.
        if (VideoNotePlayerManager.state.expandedMessageId != messageId) return
        val id = messageId.toIntOrNull() ?: return
        val pos = adapter.positionOf(id)
        if (pos < 0) return
        val holder = list.findViewHolderForAdapterPosition(pos)
        val child = holder?.itemView as? ChatMessageCell
        val expandedSize = ChatVideoNoteMetrics.expandedDiameter(list.width).toInt()
        // If the cell is missing or not yet near its expanded size (below 85%), scroll to it once,
        // then retry on later frames up to five calls in total.
        if (child == null || child.height < (expandedSize * 0.85f).toInt())
        {
            if (attempt == 0) layoutManager.scrollToPosition(pos)
            if (attempt < 4) list.post { centerExpandedVideoNote(messageId, attempt + 1) }
            return
        }
        val target = child.videoNoteTargetRect() ?: return
        val childCenter = child.top + child.translationY + target.centerY()
        val viewportCenter = list.paddingTop + (list.height - list.paddingTop - list.paddingBottom) / 2f
        val dy = (childCenter - viewportCenter).roundToInt()
        // Offsets under 8px are ignored. For example, a child centre at 700 and a viewport centre
        // at 500 give a scroll of 200.
        if (abs(dy) < 8) return
        stickToNewest = false
        list.scrollBy(0, dy)
    }

    /**
     * The set merges equal ids, so one note changing to itself is notified only once.
     */
    private fun relayoutVideoNotes(previousId: Int?, nextId: Int?) = setOf(previousId, nextId).filterNotNull().forEach { id ->
        adapter.notifyVideoNoteSize(id)
    }
}
