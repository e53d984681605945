package org.dalratra

import android.view.View
import androidx.activity.ComponentActivity
import org.dalratra.chrome.ChatAttachmentMenu
import org.dalratra.chrome.ChatBlockedComposer
import org.dalratra.chrome.ChatContextMenuOverlay
import org.dalratra.chrome.ChatDraftMediaPreviewOverlay
import org.dalratra.chrome.ChatHistoryNavigationButtons
import org.dalratra.chrome.ChatInputPanel
import org.dalratra.chrome.ChatMediaEditorOverlay
import org.dalratra.chrome.ChatMusicMiniPlayer
import org.dalratra.chrome.ChatReactionBurstOverlay
import org.dalratra.chrome.ChatRecordHud
import org.dalratra.chrome.ChatSelectionBar
import org.dalratra.chrome.ChatStickerPackPrompt
import org.dalratra.chrome.ChatStickerPicker
import org.dalratra.chrome.ChatStrangerBanner
import org.dalratra.chrome.ChatTopChromeView
import org.dalratra.chrome.ChatVideoNoteMiniPlayer
import org.dalratra.chrome.ChatVoiceMiniPlayer
import org.dalratra.chrome.ForwardSheet
import org.dalratra.chrome.FullMusicPlayerView
import org.dalratra.media.ChatVideoNotePipView
import org.dalratra.media.viewer.PhotoViewerOverlay
import org.dalratra.media.viewer.VideoViewerOverlay
import org.dalratra.util.AndroidUtilities

class ChatActivity : ComponentActivity() {
  private var peerId: String = ""

    private lateinit var root: ChatRootLayout
    private lateinit var photoViewer: PhotoViewerOverlay
    private lateinit var videoViewer: VideoViewerOverlay
    private lateinit var reactionBurst: ChatReactionBurstOverlay
    private lateinit var contextMenu: ChatContextMenuOverlay
    private lateinit var chrome: ChatTopChromeView
    private lateinit var down: ChatHistoryNavigationButtons
    private lateinit var input: ChatInputPanel
    private lateinit var stickers: ChatStickerPicker
    private lateinit var attach: ChatAttachmentMenu
    private lateinit var recordHud: ChatRecordHud
    private lateinit var voiceMini: ChatVoiceMiniPlayer
    private lateinit var videoNotePip: ChatVideoNotePipView
    private lateinit var videoNoteMini: ChatVideoNoteMiniPlayer
    private lateinit var blockedNotice: ChatBlockedComposer
    private lateinit var selectBar: ChatSelectionBar
    private lateinit var draftPreview: ChatDraftMediaPreviewOverlay
    private lateinit var mediaEditor: ChatMediaEditorOverlay
    private lateinit var musicMini: ChatMusicMiniPlayer
    private lateinit var musicFull: FullMusicPlayerView
    private lateinit var stranger: ChatStrangerBanner
    private lateinit var stickerPrompt: ChatStickerPackPrompt
    private lateinit var forwardSheet: ForwardSheet
    private lateinit var lockedSendCover: View
    private var insetsLeft: Int = 0
    private var insetsRight: Int = 0
    private var insetsBottom: Int = 0
    private var imeBottom: Int = 0
    private var listFollowsIme: Boolean = false
    private var composerWasBlocked: Boolean = false
    /** Верхняя граница нижней панели (поле ввода, плашка блокировки или панель выбора) в координатах root. */
    private var bottomChromeTop: Int = 0

    /**
     * Lays out the bottom panel (composer, blocked notice or selection bar) flush with the bottom
     * edge of the root. Returns the panel's content height without imePad. For example, h = 2000,
     * contentH = 150 and a 300 px keyboard place the composer at 1550..2000 and return 150.
     */
    private fun placeComposer(w: Int, h: Int): Int {
        // The panel extends below its content by whichever is taller, the system bottom inset or
        // the keyboard.
        val imePad = maxOf(insetsBottom, imeBottom)
        val selecting = selectingMessages()
        val showSelectBar = selecting
        // Selection mode takes precedence: a blocked composer is not shown while messages are
        // selected.
        val blocked = composerBlocked() && !selecting
        // The keyboard is dismissed only on the transition into the blocked state, not on every
        // layout pass.
        if (blocked && !composerWasBlocked) {
            dismissComposerKeyboard()
        }
        composerWasBlocked = blocked
        // Содержимое поля ввода отступает от боковых вставок.
        input.setPadding(insetsLeft, 0, insetsRight, 0)
        val contentH = input.contentHeight(w)
        val composerH = contentH + imePad
        val selectBarH = AndroidUtilities.dp(56f)
        val selectH = selectBarH + imePad
        return when {
            blocked -> {
                val noticeContentH = AndroidUtilities.dp(64f)
                val noticeH = noticeContentH + imePad
                input.visibility = View.INVISIBLE
                // Collapsing to a zero rect keeps the hidden composer from taking touches in its
                // old bounds.
                input.layout(0, 0, 0, 0)
                blockedNotice.setBottomInset(imePad)
                blockedNotice.setNotice(
                    if (peerId == "support-mchat-dev") "Сюда нельзя написать"
                    else "Пользователь добавил вас в черный список",
                )
                blockedNotice.visibility = View.VISIBLE
                blockedNotice.measure(
                    View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(noticeH, View.MeasureSpec.EXACTLY),
                )
                blockedNotice.layout(0, h - noticeH, w, h)
                selectBar.layout(0, 0, 0, 0)
                bottomChromeTop = h - noticeH
                noticeContentH
            }
            showSelectBar -> {
                blockedNotice.visibility = View.GONE
                blockedNotice.layout(0, 0, 0, 0)
                input.measure(
                    View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(composerH, View.MeasureSpec.EXACTLY),
                )
                val composerTop = h - composerH
                input.layout(0, composerTop, w, h)
                // The composer keeps its laid-out place under the selection bar, so leaving
                // selection does not need a re-layout to show it.
                input.visibility = if (selecting) View.INVISIBLE else View.VISIBLE

                selectBar.setBottomInset(imePad)
                selectBar.setPadding(insetsLeft, 0, insetsRight, 0)
                selectBar.measure(
                    View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(selectH, View.MeasureSpec.EXACTLY),
                )
                val selectTop = h - selectH
                selectBar.layout(0, selectTop, w, h)
                bottomChromeTop = selectTop
                // Returns the bar height without imePad, like the other branches.
                selectBarH
            }
            else -> {
                blockedNotice.visibility = View.GONE
                blockedNotice.layout(0, 0, 0, 0)
                input.measure(
                    View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(composerH, View.MeasureSpec.EXACTLY),
                )
                val composerTop = h - composerH
                input.layout(0, composerTop, w, h)
                input.visibility = View.VISIBLE
                selectBar.layout(0, 0, 0, 0)
                bottomChromeTop = composerTop
                contentH
            }
        }
    }

    /** Нижний padding списка сообщений под нижнюю панель. */
    private fun currentListPadBottom(panelH: Int): Int =
        panelH + AndroidUtilities.dp(9.5f) + stickerPromptExtra() + if (listFollowsIme) insetsBottom else maxOf(insetsBottom, imeBottom)

    /**
     * Each bringChildToFront puts the view on top, so the last call ends topmost. The viewers and
     * editor stay above the context menu.
     */
    private fun raiseContextMenu() {
        root.bringChildToFront(contextMenu)
        root.bringChildToFront(reactionBurst)
        root.bringChildToFront(draftPreview)
        root.bringChildToFront(mediaEditor)
        root.bringChildToFront(photoViewer)
        root.bringChildToFront(videoViewer)
    }

    /**
     * The order sets the final z-order: overlays raised later cover earlier ones, and
     * lockedSendCover ends above everything.
     */
    private fun raiseComposerOverMenu() {
        root.bringChildToFront(chrome)
        root.bringChildToFront(musicMini)
        root.bringChildToFront(voiceMini)
        root.bringChildToFront(videoNoteMini)
        root.bringChildToFront(stranger)
        // The full player is raised only while showing, so a hidden one does not cover the top
        // chrome.
        if (musicFull.isShowing) root.bringChildToFront(musicFull)
        root.bringChildToFront(input)
        root.bringChildToFront(blockedNotice)
        root.bringChildToFront(stickerPrompt)
        root.bringChildToFront(selectBar)
        root.bringChildToFront(down)
        root.bringChildToFront(attach)
        root.bringChildToFront(stickers)
        root.bringChildToFront(videoNotePip)
        root.bringChildToFront(reactionBurst)
        root.bringChildToFront(draftPreview)
        root.bringChildToFront(mediaEditor)
        root.bringChildToFront(photoViewer)
        root.bringChildToFront(videoViewer)
        root.bringChildToFront(recordHud)
        root.bringChildToFront(forwardSheet)
        root.bringChildToFront(lockedSendCover)
    }
}
