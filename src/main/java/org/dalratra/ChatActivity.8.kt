package org.dalratra

import android.view.View
import androidx.activity.ComponentActivity
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import org.dalratra.chrome.ChatAttachmentMenu
import org.dalratra.chrome.ChatContextMenuOverlay
import org.dalratra.chrome.ChatDraftMediaPreviewOverlay
import org.dalratra.chrome.ChatInputPanel
import org.dalratra.chrome.ChatMediaEditorOverlay
import org.dalratra.chrome.ChatReactionBurstOverlay
import org.dalratra.chrome.ChatStickerPackPrompt
import org.dalratra.chrome.ChatStickerPicker
import org.dalratra.chrome.ChatTopChromeView
import org.dalratra.chrome.ForwardSheet
import org.dalratra.chrome.ImeInteractiveDismiss
import org.dalratra.list.ChatMessageCell
import org.dalratra.media.AnimojiLibrary
import org.dalratra.model.ChatSeed
import org.dalratra.util.AndroidUtilities

class ChatActivity : ComponentActivity() {

    private lateinit var root: ChatRootLayout
    lateinit var list: RecyclerView
    private lateinit var chrome: ChatTopChromeView
    private lateinit var input: ChatInputPanel
    private lateinit var attach: ChatAttachmentMenu
    private lateinit var stickers: ChatStickerPicker
    private lateinit var stickerPrompt: ChatStickerPackPrompt
    private lateinit var contextMenu: ChatContextMenuOverlay
    private lateinit var reactionBurst: ChatReactionBurstOverlay
    private lateinit var draftPreview: ChatDraftMediaPreviewOverlay
    private lateinit var mediaEditor: ChatMediaEditorOverlay
    private lateinit var forwardSheet: ForwardSheet

    private var imeBottom = 0

    private lateinit var imeDismiss: ImeInteractiveDismiss

    private var insetsTop = 0
    private var insetsBottom = 0
    private var insetsLeft = 0
    private var insetsRight = 0

    private var stickToNewest = true

    private var listFollowsIme = false
    private var bottomChromeTop = 0
    private var pinAfterImeDismiss = false
    private var restoringNewest = false
    var menuHoldsList = false
    private var heldStickToNewest = false

    // Набор стикеров, для которого сейчас показана плашка.
    private var promptedPackId: String? = null

    fun publishVisibleMedia() {
        // While the context menu is open, cells keep their current media state.
        if (::contextMenu.isInitialized && contextMenu.isShowing()) return
        val t = list.paddingTop
        val b = list.height - list.paddingBottom
        for (i in 0 until list.childCount) {
            (list.getChildAt(i) as? ChatMessageCell)?.updateVisibleMedia(t, b)
        }
    }

    private fun pauseVisibleMedia() {
        for (i in 0 until list.childCount) {
            (list.getChildAt(i) as? ChatMessageCell)?.setMediaSuspended(true)
        }
    }

    private fun resumeVisibleMedia() {
        for (i in 0 until list.childCount) {
            (list.getChildAt(i) as? ChatMessageCell)?.apply {
                setMediaSuspended(false)
                syncVisibleFraction()
            }
        }
    }

    private fun applyWindowInsets(insets: WindowInsetsCompat) {
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
        val systemChanged = systemBars.top != insetsTop || systemBars.bottom != insetsBottom ||
            systemBars.left != insetsLeft || systemBars.right != insetsRight
        // Captured before imeBottom is overwritten, so the rising-keyboard check below compares
        // against the previous height.
        val prevIme = imeBottom
        val imeChanged = ime.bottom != imeBottom

        // Repeated dispatches with identical insets do nothing, so they never trigger a relayout.
        if (!systemChanged && !imeChanged) return

        insetsTop = systemBars.top
        insetsBottom = systemBars.bottom
        insetsLeft = systemBars.left
        insetsRight = systemBars.right
        imeBottom = ime.bottom

        // Клавиатура снова поднимается, пока ждали её закрытия: ожидание снимаем.
        if (imeBottom > prevIme + 1 && pinAfterImeDismiss &&
            !imeDismiss.isControlling) {
            // The "+ 1" ignores one-pixel jitter. An interactive dismiss gesture in control is not
            // treated as the keyboard rising.
            pinAfterImeDismiss = false
            if (restoringNewest) {
                restoringNewest = false; stopListSettle() }
        }

        // Клавиатура закрылась до конца: снова держимся у новых сообщений.
        if (pinAfterImeDismiss && imeBottom <= AndroidUtilities.dp(8f)) {
            // While the dismiss gesture controls or settles the keyboard, or the list is still
            // restoring, the wait stays pending and is retried on the next insets pass.
            if (!imeDismiss.isControlling && !imeDismiss.isSettling
                && !restoringNewest) {
                stickToNewest = true
                pinAfterImeDismiss = false
            }
        }

        updateListFollowsIme()

        // Если изменилась только высота IME, сдвигаем зависящие от неё элементы без полного layout.
        if (systemChanged || !root.isLaidOut ||
            (!listFollowsIme && !restoringNewest && !pinAfterImeDismiss)) {
            // A full layout is needed when the bars changed, before the first layout, or when
            // nothing tracks the keyboard.
            root.requestLayout()
            return
        }

        applyImeLiftFast()
    }

    /**
     * Keyboard height above the navigation bar. For example, IME 900 and bar 48 give 852. An IME
     * at or below the bar gives 0.
     */
    private val imeLiftPx get() = (imeBottom - insetsBottom).coerceAtLeast(0)

    private fun updateListFollowsIme() {
        val keyboardUp = imeLiftPx > 0
        if (!keyboardUp) {
            listFollowsIme = false
            // While the menu holds the list, a pending restore or a pending pin keeps its current
            // translation.
            if (menuHoldsList && !heldStickToNewest) return
            if (restoringNewest) return
            if (pinAfterImeDismiss) return
            if (list.translationY != 0f) { assignListTranslation(0f) }
            return
        }
        // Without stickToNewest the flag keeps its previous value rather than being cleared.
        if (stickToNewest) listFollowsIme = true
    }

    private fun applyImeLiftFast() {
        val w = root.width
        val h = root.height
        // Before the root has a size, positions cannot be computed, so a full layout is requested
        // instead.
        if (w <= 0 || h <= 0) {
            root.requestLayout()
            return
        }
        val composerHeight = placeComposer(w, h)
        // The bottom guard uses whichever of the navigation bar and keyboard covers more.
        val ins = maxOf(insetsBottom, imeBottom)

        imeDismiss.setImeHeight(imeBottom)
        imeDismiss.setComposerHeight(composerHeight)
        applyListImeTranslation()
        layoutStickerPackPrompt(w)
        layoutDownButton(w)
        if (forwardSheet.visibility == View.VISIBLE) layoutFullscreenOverlay(forwardSheet, w, h)

        layoutAttachment(w, bottomChromeTop, chrome.contentHeight)
        layoutStickerPicker(w, bottomChromeTop, chrome.contentHeight)
        contextMenu.setTopGuard(insetsTop + AndroidUtilities.dp(8f))
        // The guard is frozen while a menu is open or holds the list, so the open menu does not
        // jump with the keyboard.
        if (!menuHoldsList && !contextMenu.isShowing()) {
            contextMenu.setBottomGuard(ins + AndroidUtilities.dp(10f))
        }
        contextMenu.layout(0, 0, w, h)
        if (::reactionBurst.isInitialized) reactionBurst.layout(0, 0, w, h)
        draftPreview.setTopGuard(insetsTop + AndroidUtilities.dp(8f))
        layoutFullscreenOverlay(draftPreview, w, h)
        mediaEditor.setTopGuard(insetsTop + AndroidUtilities.dp(8f))
        mediaEditor.setBottomGuard(maxOf(insetsBottom, imeBottom))
        layoutFullscreenOverlay(mediaEditor, w, h)
    }


    private fun layoutAttachment(w: Int, composerTop: Int, chromeH: Int) {
        // coerceAtLeast(0) keeps the bottom edge non-negative when composerTop is above the root.
        attach.layout(0, 0, w, (composerTop + 1).coerceAtLeast(0))
        // Рамка кнопки вложений в координатах корня.
        val circle = input.attachButtonFrame()
        circle.offset(0, input.top)
        // For example, at density 3: 1800 - 30 - 200 - 24 = 1546. The result is never less than
        // dp(160).
        val revealMax = composerTop - AndroidUtilities.dp(10f) - chromeH - AndroidUtilities.dp(8f)
        attach.applyLayout(w, composerTop, circle, maxOf(AndroidUtilities.dp(160f), revealMax))
    }

    private fun presentStickerPack(seed: ChatSeed) {
        val packId = AnimojiLibrary.packIdOf(seed) ?: return

        if (AnimojiLibrary.isInstalled(packId)) {
            hideStickerPackPrompt()
            return
        }

        // Closes the attachment menu and sticker picker so only the prompt occupies the bottom
        // area.
        attach.setPresented(false)
        input.setAttachmentMenuPresented(false)
        stickers.setPresented(false)
        input.setStickerPickerPresented(false)
        promptedPackId = packId
        stickerPrompt.show(seed.stickerName, AnimojiLibrary.packTitle(packId), null)
        root.requestLayout()

        // Название набора ещё не известно: подгружаем его.
        if (AnimojiLibrary.packTitle(packId) == null) {
            AnimojiLibrary.details(packId) { pack ->
                if (isDestroyed || promptedPackId != packId || pack == null) return@details
                // The pack may have been installed while details loaded, so the prompt is hidden
                // rather than retitled.
                if (pack.isInstalled || AnimojiLibrary.isInstalled(packId)) {
                    hideStickerPackPrompt()
                } else {
                    AnimojiLibrary.rememberTitle(packId, pack.title)
                    stickerPrompt.updateTitle(pack.title)
                }
            }
        }
    }

    private fun installPromptedPack() {
        val packId = promptedPackId ?: return
        stickerPrompt.setLoading(true)
        AnimojiLibrary.install(packId) { result ->
            if (isDestroyed || promptedPackId != packId) return@install
            result.onSuccess {
                hideStickerPackPrompt()
            }
            result.onFailure {
                // The prompt is shown again with the same sticker and an error line.
                stickerPrompt.show(
                    stickerPrompt.shownSticker(),
                    AnimojiLibrary.packTitle(packId),
                    "Не удалось добавить набор. Попробуйте ещё раз",
                )
            }
        }
    }


}
