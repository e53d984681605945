package org.dalratra

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.dalratra.anim.spring.ViewProperty
import org.dalratra.anim.spring.springSnap
import org.dalratra.call.CallMiniBarHost
import org.dalratra.chrome.ChatCallPromptView
import org.dalratra.chrome.ChatContextMenuOverlay
import org.dalratra.chrome.ChatDraftMediaPreviewOverlay
import org.dalratra.chrome.ChatDustOverlay
import org.dalratra.chrome.ChatEmptyPlaceholder
import org.dalratra.chrome.ChatMediaEditorOverlay
import org.dalratra.chrome.ChatMusicMiniMetrics
import org.dalratra.chrome.ChatMusicMiniPlayer
import org.dalratra.chrome.ChatPinnedBar
import org.dalratra.chrome.ChatReactionBurstOverlay
import org.dalratra.chrome.ChatRecordHud
import org.dalratra.chrome.ChatStrangerBanner
import org.dalratra.chrome.ChatTopChromeView
import org.dalratra.chrome.ChatVideoNoteMiniPlayer
import org.dalratra.chrome.ChatVoiceMiniPlayer
import org.dalratra.chrome.ForwardSheet
import org.dalratra.chrome.FullMusicPlayerView
import org.dalratra.chrome.ImeInteractiveDismiss
import org.dalratra.inbox.ChatPeerPlates
import org.dalratra.inbox.CloudChatStore
import org.dalratra.layout.ChatTopChromeMetrics
import org.dalratra.list.ChatListAdapter
import org.dalratra.media.ChatVideoNoteOverlayView
import org.dalratra.media.ChatVideoNotePipView
import org.dalratra.media.viewer.PhotoViewerOverlay
import org.dalratra.media.viewer.VideoViewerOverlay
import org.dalratra.util.AndroidUtilities

class ChatActivity : ComponentActivity() {

    private lateinit var adapter: ChatListAdapter
    private var bottomChromeTop = 0
    private lateinit var callPrompt: ChatCallPromptView
    private lateinit var chrome: ChatTopChromeView
    private lateinit var contextMenu: ChatContextMenuOverlay
    private lateinit var draftPreview: ChatDraftMediaPreviewOverlay
    private lateinit var dust: ChatDustOverlay
    private lateinit var empty: ChatEmptyPlaceholder
    private lateinit var forwardSheet: ForwardSheet
    private var heldListTranslation = 0f
    private var heldStickToNewest = false
    private var imeBottom = 0
    private lateinit var imeDismiss: ImeInteractiveDismiss
    private var insetsBottom = 0
    private var insetsLeft = 0
    private var insetsRight = 0
    private var insetsTop = 0
    private lateinit var layoutManager: LinearLayoutManager
    internal lateinit var list: RecyclerView
    private lateinit var mediaEditor: ChatMediaEditorOverlay
    internal var menuHoldsList = false
    private lateinit var musicFull: FullMusicPlayerView
    private lateinit var musicMini: ChatMusicMiniPlayer
    private lateinit var photoViewer: PhotoViewerOverlay
    private lateinit var pinnedBar: ChatPinnedBar
    private lateinit var reactionBurst: ChatReactionBurstOverlay
    private lateinit var recordHud: ChatRecordHud
    private var restoringNewest = false
    private var scrollingToNewest = false
    private lateinit var stranger: ChatStrangerBanner
    private var suppressPadScroll = false
    private lateinit var videoNoteMini: ChatVideoNoteMiniPlayer
    private lateinit var videoNoteOverlay: ChatVideoNoteOverlayView
    private lateinit var videoNotePip: ChatVideoNotePipView
    private lateinit var videoViewer: VideoViewerOverlay
    private lateinit var voiceMini: ChatVoiceMiniPlayer
    private lateinit var wallpaper: ImageView
    private var peerId = ""
    private var historySettled = true
    private var stickToNewest = true
    private var heldListPadBottom = -1

    /**
     * The root layout of the chat screen. Places and sizes every child view on each layout pass.
     */
    inner class ChatRootLayout : FrameLayout(this@ChatActivity) {
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            val w = right - left
            val h = bottom - top

            // Backdrop, edge to edge.
            wallpaper.layout(0, 0, w, h)

            // The chrome, top-anchored.
            val topBar = chrome.applyLayout(w, insetsTop, insetsLeft, insetsRight)
            chrome.layout(0, 0, w, chrome.measuredHeight)

            // The call dock, when occupied, sits under the chrome. The music mini-player sits below it.
            val callBar = CallMiniBarHost.occupied()
            // musicTop is a running cursor down the dock stack. Each visible dock moves it to its
            // own bottom plus belowHeaderGap, and a hidden dock leaves it unchanged. With topBar
            // 100, no call dock, a visible music bar ending at 156 and a gap of 8, the voice dock
            // starts at 164.
            var musicTop = topBar + callBar
            musicMini.applyLayout(w, musicTop, insetsLeft, insetsRight,
                // Off while the full player is showing.
                !musicFull.isShowing())
            // The voice dock follows the music dock in the stack.
            if (musicMini.visibility == View.VISIBLE) {
                musicTop = musicMini.bottom + ChatMusicMiniMetrics.belowHeaderGap
            }
            voiceMini.applyLayout(w, musicTop, insetsLeft, insetsRight)
            if (voiceMini.visibility == View.VISIBLE) {
                musicTop = voiceMini.bottom + ChatMusicMiniMetrics.belowHeaderGap
            }
            // The video-note mini-player continues the stack below voice.
            videoNoteMini.applyLayout(w, musicTop, insetsLeft, insetsRight)

            if (videoNoteMini.visibility == View.VISIBLE) {
                musicTop = videoNoteMini.bottom + ChatMusicMiniMetrics.belowHeaderGap
            }
            // The pinned bar, under the mini-players.
            pinnedBar.applyLayout(w, musicTop, insetsLeft, insetsRight)
            // extraHeight may be zero, in which case the banner starts right at the end of the
            // dock stack.
            val pinnedBottom = musicTop + pinnedBar.extraHeight()

            // The stranger banner, directly under the pinned bar.
            stranger.bind(peerId, ChatPeerPlates.direct(peerId), !adapter.isEmpty())
            val stripH = stranger.applyLayout(w, pinnedBottom, insetsLeft, insetsRight)

            // The composer, bottom-anchored — see placeComposer.
            val panelH = placeComposer(w, h)

            // Hand the keyboard and composer heights to the interactive keyboard dismiss.
            val lift = h - bottomChromeTop
            imeDismiss.setImeHeight(imeBottom)
            imeDismiss.setComposerHeight(panelH)

            updateListFollowsIme()

            // The recycler's footprint: under the chrome, over the composer, beside the bars.
            val listTop = if (stripH > 0) pinnedBottom + stripH + ChatTopChromeMetrics.listGap.toInt()
                else topBar + CallMiniBarHost.occupied() + pinnedBar.extraHeight() + ChatTopChromeMetrics.listGap.toInt()
            // While a menu holds the list, keep the latched pad so the anchored message does not move.
            val padBottom = if (menuHoldsList && heldListPadBottom >= 0) heldListPadBottom else currentListPadBottom(panelH)
            // Read the pad delta before setPadding overwrites it.
            val lifted = padBottom - list.paddingBottom
            // Only set the padding when it actually changes.
            if (list.paddingLeft != insetsLeft || list.paddingTop != listTop
                || list.paddingRight != insetsRight || list.paddingBottom != padBottom
            ) list.setPadding(insetsLeft, listTop, insetsRight, padBottom)
            // The list and the dust overlay span the whole window; padding keeps content clear of the bars.
            list.layout(0, 0, w, h)
            dust.layout(0, 0, w, h)
            // Holding a menu (and not holding the newest edge): snap the list to the held
            // translation instead of applying the keyboard chase.
            if (menuHoldsList && !heldStickToNewest) {
                // Comparing first means a pass with the list already at the held translation
                // starts no new snap.
                if (list.translationY != heldListTranslation) {
                    springSnap(list, ViewProperty.TRANSLATION_Y, heldListTranslation)
                }
            } else {
                applyListImeTranslation()
            }
            if (menuHoldsList) restoreMenuAnchorLayout()
            videoNoteOverlay.layoutInHost()
            updateVideoNoteOverlay()

            // If the pad changed while the list is at rest, keep the content in place: re-pin the
            // newest message, or scroll by the pad delta. Skipped mid-scroll, during the keyboard
            // drag, while a menu is up, and once after suppressPadScroll was set.
            val settling = list.scrollState != RecyclerView.SCROLL_STATE_IDLE
                || imeDismiss.isControlling() || scrollingToNewest || restoringNewest
            // The flag is read and cleared in the same pass, so setting it skips the pad scroll
            // for exactly one layout; a later pass with a pad change scrolls again.
            val setJustHappened = suppressPadScroll
            suppressPadScroll = false
            // A pad change of zero, or an empty adapter, needs no correction; a scroll here would
            // only disturb the rest position.
            if (!setJustHappened && !menuHoldsList && !contextMenu.isShowing && !settling
                && lifted != 0 && adapter.itemCount > 0
            ) {
                if (stickToNewest) {
                    // When following the newest message, position 0 is re-pinned at offset 0
                    // instead, so the list lands on the same edge however far the pad moved.
                    layoutManager.scrollToPositionWithOffset(0, 0)
                } else {
                    // Scrolling by the pad delta keeps visible messages where they were. For
                    // example, if the pad grows from 120 to 420, lifted is 300, and scrolling 300
                    // moves the content with the new bottom edge.
                    list.scrollBy(0, lifted)
                }
            }
            layoutStickerPackPrompt(w)
            layoutDownButton(w)

            // The empty placeholder occupies the conversation space under the chrome.
            empty.layout(0, topBar, w, h)
            // Shown only when there are no messages and history has settled.
            val resting = adapter.isEmpty() && historySettled
            // An empty cloud chat shows its link.
            val caption = if (cloudChat() && adapter.isEmpty()) CloudChatStore.link(peerId) else null
            // h - lift - topBar reduces to bottomChromeTop - topBar, the space between chrome and
            // composer. With h 2000, bottomChromeTop 1700 and topBar 200, the placeholder gets
            // 1500.
            empty.apply(h - lift - topBar, w, insetsLeft, insetsRight, resting, caption)
            layoutAttachment(w, bottomChromeTop, topBar)
            layoutStickerPicker(w, bottomChromeTop, topBar)
            // Menu guards: clear of the status bar, and of the keyboard or nav bar unless a menu
            // is already up.
            contextMenu.setTopGuard(insetsTop + AndroidUtilities.dp(8f))
            // While a menu holds the list or is showing, the guard keeps its last value, so
            // keyboard or inset changes during a pass do not move an open menu.
            if (!menuHoldsList && !contextMenu.isShowing) {
                contextMenu.setBottomGuard(Math.max(insetsBottom, imeBottom) + AndroidUtilities.dp(10f))
            }
            contextMenu.layout(0, 0, w, h)
            reactionBurst.layout(0, 0, w, h)
            // The video-note PiP, between the chrome and the composer.
            videoNotePip.layoutInHost(w, h, chrome.bottom, h - bottomChromeTop)
            // Fullscreen overlays: draft preview, media editor, viewers, call prompt, recording HUD,
            // forward sheet and the full music player.
            draftPreview.setTopGuard(insetsTop + AndroidUtilities.dp(8f))
            layoutFullscreenOverlay(draftPreview, w, h)
            mediaEditor.setTopGuard(insetsTop + AndroidUtilities.dp(8f))
            // The larger of the nav inset and the keyboard height is used, so the editor clears
            // whichever one currently covers the bottom.
            mediaEditor.setBottomGuard(Math.max(insetsBottom, imeBottom))
            layoutFullscreenOverlay(mediaEditor, w, h)
            photoViewer.layout(0, 0, w, h)
            videoViewer.layout(0, 0, w, h)
            layoutFullscreenOverlay(callPrompt, w, h)
            // The recording HUD needs the composer top and the safe top.
            recordHud.setComposerTop(bottomChromeTop)
            recordHud.setSafeTop(insetsTop)
            layoutFullscreenOverlay(recordHud, w, h)
            layoutFullscreenOverlay(forwardSheet, w, h)
            layoutFullscreenOverlay(musicFull, w, h)
            placeLockedSend()

            updateDownButton()
            // Sync the shared call dock to this page.
            CallMiniBarHost.place(this@ChatActivity, chrome.contentHeight)
        }
    }

}
