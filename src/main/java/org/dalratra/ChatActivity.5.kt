package org.dalratra

import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlin.jvm.internal.Ref
import org.dalratra.anim.IosSpring
import org.dalratra.anim.spring.ViewProperty
import org.dalratra.anim.spring.springTo
import org.dalratra.chrome.ChatAttachmentMenu
import org.dalratra.chrome.ChatHistoryNavigationButtons
import org.dalratra.chrome.ChatInputPanel
import org.dalratra.chrome.ChatMediaEditorOverlay
import org.dalratra.chrome.ChatRecordHud
import org.dalratra.chrome.ChatStickerPicker
import org.dalratra.media.ChatMediaPermissions
import org.dalratra.media.ChatStickerSelection
import org.dalratra.media.MessageTransport
import org.dalratra.media.viewer.PhotoViewerOverlay
import org.dalratra.media.viewer.VideoViewerOverlay
import org.dalratra.model.ChatPickedMedia
import org.dalratra.model.ChatSeed

class ChatActivity : ComponentActivity() {

    private lateinit var root: ChatRootLayout
    internal lateinit var list: RecyclerView
    private lateinit var input: ChatInputPanel
    private lateinit var attach: ChatAttachmentMenu
    private lateinit var stickers: ChatStickerPicker
    private lateinit var photoViewer: PhotoViewerOverlay
    private lateinit var videoViewer: VideoViewerOverlay
    private lateinit var mediaEditor: ChatMediaEditorOverlay
    private lateinit var down: ChatHistoryNavigationButtons
    private lateinit var recordHud: ChatRecordHud

    private fun onDeleteRequested(activity: ChatActivity, localId: Int, mediaIndex: Int, forBoth: Boolean) =
        activity.deleteMessage(localId, mediaIndex, forBoth)

    private fun onReactionPicked(activity: ChatActivity, id: Int, name: String, originScreen: RectF?) =
        activity.toggleReaction(id, name, originScreen)

    private var unread = 0

    /**
     * The Ref flags make the pause, resume and bring-to-front steps run once per transition
     * instead of on every elapsed-time update.
     */
    private fun onRecordingChanged(
        activity: ChatActivity,
        wasRecording: Ref.BooleanRef,
        wasLocked: Ref.BooleanRef,
        recording: Boolean,
        locked: Boolean,
        elapsed: Int,
    ) {
        activity.input.setRecording(recording, locked, elapsed)
        // Media playback pauses while recording and resumes only if no viewer is open.
        if (recording && !wasRecording.element) {
            wasRecording.element = true
            activity.pauseVisibleMedia()
        } else if (!recording && wasRecording.element) {
            wasRecording.element = false
            if (!activity.photoViewer.isShowing && !activity.videoViewer.isShowing) {
                activity.resumeVisibleMedia()
            }
        }
        if (recording && locked) {
            if (!wasLocked.element) {
                wasLocked.element = true
                // The input is raised only when locking starts. The cover is raised after it on
                // every update, so the cover stays above the input.
                activity.root.bringChildToFront(activity.input)
            }
            activity.root.bringChildToFront(activity.lockedSendCover)
        } else {
            // Leaving the locked state for any reason disarms locked send and hides its cover.
            wasLocked.element = false
            activity.lockedSendArmed = false
            activity.lockedSendCover.visibility = View.GONE
        }
    }

    /**
     * Only ACTION_DOWN moves the HUD and input to the front and records the anchor, so later moves
     * reuse it. The input is raised last so it stays above the HUD. For example, with rawX 540 and
     * the HUD's left edge at 20 on screen, anchorX is 520.
     */
    private fun onRecordTouch(activity: ChatActivity, event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            activity.root.bringChildToFront(activity.recordHud)
            activity.root.bringChildToFront(activity.input)
            val anchor = IntArray(2)
            activity.recordHud.getLocationOnScreen(anchor)
            activity.recordHud.anchorX = event.rawX - anchor[0]
            activity.recordHud.anchorY = event.rawY - anchor[1]
        }
        // The HUD decides whether the event is consumed.
        return activity.recordHud.onMicEvent(event)
    }

    private fun onStickerSent(activity: ChatActivity, selection: ChatStickerSelection, text: String) =
        activity.sendSticker(selection, text)

    private fun onPicksSent(activity: ChatActivity, items: List<ChatPickedMedia>, caption: String) =
        activity.sendPicked(items, caption)

    private fun onEditRequested(activity: ChatActivity, seed: ChatSeed) = activity.beginEdit(seed)

    private fun onVoiceSent(activity: ChatActivity, file: File, duration: Double, wave: String?) {
        activity.deliverVoice(file, duration, wave)
        // Empty strings clear the reply once the voice message has been handed off.
        activity.input.setReply("", "")
    }

    private fun onEditMedia(activity: ChatActivity, item: ChatPickedMedia, anchor: View) {
        activity.mediaEditor.show(
            activity.input.pendingSnapshot(),
            item.imageKey,
            activity.input.mediaEditRecords(),
        ) { edited, records ->
            activity.input.applyEditorResult(edited, records)
        }
    }

    private fun onAttachToggle(activity: ChatActivity) {
        // Opening the attachment menu closes the sticker picker and pack prompt. Closing it leaves
        // the sticker picker alone.
        val next = !activity.attach.isPresented
        if (next) {
            activity.stickers.setPresented(false)
            activity.input.setStickerPickerPresented(false)
            activity.hideStickerPackPrompt()
        }
        activity.attach.setPresented(next)
        activity.input.setAttachmentMenuPresented(next)
        activity.updateDownButton()
    }

    private fun onStickersToggle(activity: ChatActivity) {
        val next = !activity.stickers.isPresented
        // The attachment menu is closed whether the sticker picker opens or closes.
        activity.attach.setPresented(false)
        activity.input.setAttachmentMenuPresented(false)
        if (next) activity.hideStickerPackPrompt()
        activity.stickers.setPresented(next)
        activity.input.setStickerPickerPresented(next)
        activity.updateDownButton()
    }

    private fun onScrollDownClick(activity: ChatActivity) {
        // Jumping to the newest message re-pins the list and clears the unread badge.
        activity.stickToNewest = true
        activity.scrollToNewestAnimated()
        activity.unread = 0
        activity.down.setUnreadCount(0)
        activity.updateDownButton()
    }

    private fun onHideKeyboard(activity: ChatActivity) {
        activity.input.hideKeyboard()
    }

    private var imeDismissBeganAtNewest = false
    private var pinAfterImeDismiss = false

    private var stickToNewest = true

    private fun onImeDismissBegin(activity: ChatActivity) {
        // This captures whether the list was pinned to the newest message when the dismiss gesture
        // began.
        activity.imeDismissBeganAtNewest = activity.stickToNewest
    }

    private fun onImeDismissed(activity: ChatActivity) {
        // Any running scroll is stopped so it cannot undo the re-pin below.
        activity.list.stopScroll()
        if (activity.imeDismissBeganAtNewest) {
            activity.stickToNewest = true
            activity.pinAfterImeDismiss = true
        }
    }

    private fun onImeVisibilityChanged(activity: ChatActivity, visible: Boolean) {
        // When the keyboard returns after a dismiss that began pinned, the list is re-pinned and
        // eased back to the newest message.
        if (visible && (activity.imeDismissBeganAtNewest || activity.pinAfterImeDismiss)) {
            activity.stickToNewest = true
            activity.pinAfterImeDismiss = true
            activity.restoreNewestSmooth()
        } else if (!visible) {
            // When the keyboard hides, any smooth restore still running is cancelled.
            activity.pinAfterImeDismiss = false
            if (activity.restoringNewest) {
                activity.restoringNewest = false
                activity.stopListSettle()
            }
            // Without IME tracking the list springs back to its resting offset.
            if (!activity.listFollowsIme) {
                springTo(activity.list, ViewProperty.TRANSLATION_Y, 0f, IosSpring.sheet)
            }
        }
    }

    private fun onAttachDismissed(activity: ChatActivity) {
        activity.input.setAttachmentMenuPresented(false)
        activity.updateDownButton()
    }

    /**
     * The launcher is registered in a property initializer so it exists before the activity is
     * started, which registerForActivityResult requires.
     */
    private val requestMediaPermission: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted -> onMediaPermissionResult(this, granted) }

    private fun onRequestMediaPermission(activity: ChatActivity) {
        activity.requestMediaPermission.launch(ChatMediaPermissions.required())
    }

    private fun onMediaPicked(activity: ChatActivity, items: List<ChatPickedMedia>) {
        activity.attach.setPresented(false)
        activity.input.setAttachmentMenuPresented(false)
        activity.input.attachMedia(items)
    }

    private fun onFileSourceRequested(activity: ChatActivity) {
        activity.askFileSource()
    }

    private fun onStickerPicked(activity: ChatActivity, selection: ChatStickerSelection) {
        activity.stickers.setPresented(false)
        activity.input.setStickerPickerPresented(false)
        activity.input.attachSticker(selection)
        activity.updateDownButton()
    }

    private fun onStickerPickerDismissed(activity: ChatActivity) {
        activity.input.setStickerPickerPresented(false)
        activity.updateDownButton()
    }

    private fun onStickerPickerHidden(activity: ChatActivity) {
        activity.stickers.setPresented(false)
    }

    private var pendingQuote: MessageTransport.Quote? = null

    private fun clearPendingQuote(activity: ChatActivity) {
        activity.pendingQuote = null
    }

    private fun onPinStateRequested(activity: ChatActivity, seed: ChatSeed): Boolean? =
        if (activity.cloudChat() || activity.pinTarget(seed) == null) null else activity.isPinned(seed)

    private fun onReplyRequested(activity: ChatActivity, seed: ChatSeed) = activity.beginReply(seed)

    private fun onForwardRequested(activity: ChatActivity, seed: ChatSeed) = activity.openForward(listOf(seed))

    private fun onSelectRequested(activity: ChatActivity, seed: ChatSeed) = activity.enterSelection(seed)

    private fun onPinRequested(activity: ChatActivity, seed: ChatSeed) = activity.askPin(seed)

    private var lockedSendArmed = false
    private lateinit var lockedSendCover: View

    private fun onMenuHoldReleased(activity: ChatActivity) {
        activity.maybeReleaseMenuListHold()
    }

    private var listFollowsIme = false
    private var restoringNewest = false

    private fun onComposerRaised(activity: ChatActivity) {
        activity.raiseComposerOverMenu()
        activity.updateVideoNoteOverlay()
    }
}
