package org.dalratra

import android.Manifest
import android.graphics.Bitmap
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import java.io.File
import kotlin.math.max
import org.dalratra.channel.ChannelActivity
import org.dalratra.channel.ChannelForward
import org.dalratra.channel.StoryViewerActivity
import org.dalratra.chrome.ChatContextMenuOverlay
import org.dalratra.chrome.ChatInputPanel
import org.dalratra.chrome.ChatPinnedBar
import org.dalratra.chrome.ChatRecordHud
import org.dalratra.chrome.FullMusicPlayerView
import org.dalratra.list.ChatMessageCell
import org.dalratra.media.AnnotatedPhoto
import org.dalratra.media.ChatFileOpener
import org.dalratra.media.MediaSender
import org.dalratra.media.MessageTransport
import org.dalratra.media.UploadIndicator
import org.dalratra.media.VideoNotePlayerManager
import org.dalratra.media.viewer.ViewerMediaItem
import org.dalratra.model.ChatSeed
import org.dalratra.net.ReplyWire
import org.dalratra.util.AndroidUtilities
import org.dalratra.util.ChatMotion

class ChatActivity : ComponentActivity() {

    private lateinit var root: ChatRootLayout
    private lateinit var contextMenu: ChatContextMenuOverlay
    private lateinit var lockedSendCover: View
    private var lockedSendArmed: Boolean = false
    private lateinit var musicFull: FullMusicPlayerView

    private var insetsBottom: Int = 0
    private var imeBottom: Int = 0
    private var scrollLocked: Boolean = false
    private var scrollingToNewest: Boolean = false

    private var peerName: String = ""
    private var pendingNoteId: Int? = null
    private var forwardSeeds: List<ChatSeed> = emptyList()
    private lateinit var input: ChatInputPanel
    private lateinit var recordHud: ChatRecordHud

    companion object {

        /**
         * Consumes every touch on the locked-send cover by always returning true. After arming,
         * the first gesture only arms on its UP or CANCEL, so the touch that raised the cover
         * never sends.
         */
        internal fun lockedSendTouch(activity: ChatActivity,
            view: View, e: MotionEvent): Boolean {
            // Until armed, events are swallowed. Only the end of that gesture (UP or CANCEL) arms
            // the cover.
            if (!activity.lockedSendArmed) {
            if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) {
                activity.lockedSendArmed = true
            }
            return true
            }
            // Once armed, only a fresh ACTION_DOWN sends. MOVE, UP and CANCEL are consumed without
            // effect.
            if (e.actionMasked != MotionEvent.ACTION_DOWN) return true
            activity.recordHud.sendLocked()
            return true
        }

        internal fun applyScrollLocked(activity: ChatActivity, locked: Boolean) {
            activity.scrollLocked = locked
        }

        internal fun settleAtNewest(activity: ChatActivity) {
            // The flag is cleared before refreshing, so the stick-to-newest state and the down
            // button see the scroll as finished.
            activity.scrollingToNewest = false
            activity.refreshStickToNewest()
            activity.updateDownButton()
        }

        internal fun showMessageMenu(activity: ChatActivity, cell: ChatMessageCell, index: Int) {
            val item = cell.seed ?: return
            activity.holdListForMenu(cell)
            // An IME inset above dp(8) counts as an open keyboard. Smaller values are treated as
            // no keyboard.
            val keyboardWasVisible = activity.imeBottom > AndroidUtilities.dp(8f)
            if (keyboardWasVisible) activity.input.hideKeyboard()
            // With the keyboard being hidden only the system insets guard the menu's bottom;
            // otherwise the larger of the system and IME insets does.
            val bottomGuard = (if (keyboardWasVisible) activity.insetsBottom else max(activity.insetsBottom, activity.imeBottom)) + AndroidUtilities.dp(10f)
            // Example at density 3: system inset 48 px, IME 900 px, keyboard open. The guard is 48
            // + 30 = 78, because the IME is being hidden. The guard is stored on the overlay and
            // also passed to show().
            activity.contextMenu.bottomGuard = bottomGuard
            activity.raiseContextMenu()
            activity.contextMenu.show(cell, item, index, bottomGuard)
            activity.restoreMenuAnchorLayout()
            activity.updateVideoNoteOverlay()
        }

        internal fun reactFromMenu(activity: ChatActivity, index: Int, id: String) {
            activity.toggleReaction(index, id)
        }

        internal fun openMediaAt(activity: ChatActivity, item: ChatSeed, index: Int) {
            activity.openMedia(item, index)
        }

        internal fun presentPackFromSeed(activity: ChatActivity, item: ChatSeed) {
            activity.presentStickerPack(item)
        }

        internal fun handleUploadTap(activity: ChatActivity, messageId: Int) {
            // A tap on the pending note's upload indicator discards that note instead of retrying
            // or cancelling.
            if (messageId == activity.pendingNoteId) {
            activity.dropPendingNote()
            return
            }
            val snap = UploadIndicator.get(messageId)
            // Only a snapshot marked failed is retried. A missing snapshot or one still in
            // progress is cancelled.
            if (snap != null && snap.failed) MediaSender.retry(messageId)
            else MediaSender.cancel(messageId)
        }

        internal fun beginReplyTo(activity: ChatActivity, item: ChatSeed) { activity.beginReply(item) }

        internal fun handleQuoteTap(activity: ChatActivity, quote: ChatSeed) {
            // The story lookup runs on every tap, even when the pin notice wins below.
            val story = ReplyWire.story(quote.replyStableId)
            // Priority is pin notice first, then a replied-to story, then scrolling to the quoted
            // message in this chat.
            if (quote.pinNotice.isNotEmpty()) {
                activity.jumpToMessage(quote.pinNotice)
            } else if (story != null) activity.startActivity(
                StoryViewerActivity.intent(activity, story.storyId))
            else activity.scrollToQuote(quote)
        }

        internal fun openChannel(activity: ChatActivity, channelId: String, title: String) {
            activity.startActivity(ChannelActivity.intent(activity, channelId, title))
        }

        internal fun openChannelMediaAt(activity: ChatActivity, item: ChatSeed, media: List<ChannelForward.Media>, index: Int) {
            activity.openChannelMedia(item, media, index)
        }

        internal fun openChannelPost(activity: ChatActivity, channelId: String, title: String, postId: String) {
            activity.startActivity(ChannelActivity.intent(activity, channelId, title, postId))
        }

        internal fun presentMusicFull(activity: ChatActivity) {
            activity.musicFull.present()
        }

        internal fun openFile(activity: ChatActivity, item: ChatSeed) {
            ChatFileOpener.open(activity, item)
        }

        internal fun joinChannel(activity: ChatActivity, channelId: String, title: String) {
            activity.requestChannelJoin(channelId, title)
        }

        internal fun toggleSeedSelection(activity: ChatActivity, item: ChatSeed) { activity.toggleSelected(item) }

        internal fun presentMusicFullLater(activity: ChatActivity) { activity.musicFull.present() }

        /**
         * May run before root is assigned. The isInitialized check avoids an
         * UninitializedPropertyAccessException.
         */
        internal fun requestRootLayout(activity: ChatActivity) { if (activity::root.isInitialized) activity.root.requestLayout() }

        internal fun dismissVideoNote() { VideoNotePlayerManager.dismiss() }

        internal fun deliverVoiceNote(activity: ChatActivity, file: File, duration: Double, wave: String?) { activity.deliverVoice(file, duration, wave) }

        internal fun acceptVoiceDraft(activity: ChatActivity, file: File, duration: Double, wave: String?) {
            activity.input.acceptVoiceDraft(file, duration, wave)
        }

        internal fun openNoteFromPoster(activity: ChatActivity, ms: Double, poster: Bitmap?) {
            activity.openOutgoingNote(ms, poster)
        }

        internal fun commitNote(activity: ChatActivity, file: File, ms: Double) {
            activity.commitOutgoingNote(file, ms)
        }

        internal fun abandonNote(activity: ChatActivity) { activity.abandonOutgoingNote() }

        internal fun bringCoverFront(activity: ChatActivity) {
            // The cover is raised only during a locked recording. Otherwise the view order is left
            // unchanged.
            if (activity.recordHud.isLockedRecording) {
            activity.root.bringChildToFront(activity.lockedSendCover)
            }
        }

        internal fun requestRecordPermissions(activity: ChatActivity, video: Boolean) {
            // The result comes back under request code 4410, so the result handler must match that
            // code. Camera access is requested only for video notes. Audio is always requested.
            @Suppress("DEPRECATION")
            activity.requestPermissions(
            if (video) arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            else arrayOf(Manifest.permission.RECORD_AUDIO),
            4410
            )
        }

        internal fun forwardSelected(activity: ChatActivity, chats: List<Any>) {
            // An empty selection forwards nothing but still clears the selection.
            activity.forwardSeeds.forEach {
            // Outgoing messages are credited to the local user. Incoming ones use the peer name,
            // or the fixed fallback when that name is blank.
            val from = if (it.outgoing) activity.myName()
                else activity.peerName.ifBlank { "Собеседник" }
            MessageTransport.forward(activity, it, from, chats)
            }
            // The selection is cleared only after every selected message has been handed to the
            // transport.
            activity.clearSelection()
        }

        internal fun clearSelectionAction(activity: ChatActivity) { activity.clearSelection() }

        internal fun openForwardEmpty(activity: ChatActivity) { activity.openForward(emptyList()) }

        internal fun confirmDelete(activity: ChatActivity) { activity.confirmDeleteSelection() }

        internal fun installPack(activity: ChatActivity) { activity.installPromptedPack() }

        internal fun hidePackPrompt(activity: ChatActivity) { activity.hideStickerPackPrompt() }

        internal fun startCallAction(activity: ChatActivity) { activity.startCall() }

        internal fun hideDraft(activity: ChatActivity, fileName: String, clearVoice: Boolean) { activity.input.hideDraftTile(fileName, clearVoice) }
        internal fun hideDraftAgain(activity: ChatActivity, fileName: String, clearVoice: Boolean) { activity.input.hideDraftTile(fileName, clearVoice) }

        internal fun openVideoItem(activity: ChatActivity, item: ViewerMediaItem) {
            activity.openVideo(item.asVideoSeed())
        }

        internal fun sendPhoto(activity: ChatActivity, src: Bitmap) {
            // If picking yields null, nothing is sent.
            AnnotatedPhoto.picked(activity, src)?.let { activity.sendPicked(listOf(it)) }
        }

        internal fun relayoutRootA(activity: ChatActivity) { activity.root?.requestLayout() }

        internal fun relayoutRootB(activity: ChatActivity) { activity.root?.requestLayout() }

        internal fun relayoutRootC(activity: ChatActivity) { activity.root?.requestLayout() }

        internal fun relayoutRootD(activity: ChatActivity) { activity.root?.requestLayout() }

        internal fun jumpToPinned(activity: ChatActivity, item: ChatPinnedBar.Item) {
            activity.jumpToMessage(item.messageId)
        }

        internal fun unpinItem(activity: ChatActivity, item: ChatPinnedBar.Item) {
            activity.askUnpin(item.messageId)
        }

        internal fun relayoutRootE(activity: ChatActivity) { activity.root.requestLayout() }

        // Collapses an expanded video note while the keyboard is down, then brings the keyboard back.
        internal fun collapseExpandedNote(activity: ChatActivity): Boolean {
            val id = VideoNotePlayerManager.state.expandedMessageId
            // Returns false when no note is expanded or the keyboard is already up. The caller
            // then handles the event itself.
            if (id == null || activity.imeBottom > AndroidUtilities.dp(8f)) return false
            VideoNotePlayerManager.collapse(id)
            // The keyboard is reopened only after the list motion settles, so the collapse
            // animation runs first.
            activity.input.postDelayed({ activity.input.showKeyboard() },
            ChatMotion.settleMillis(ChatMotion.list, 0.05))
            return true
        }

        internal fun sendText(activity: ChatActivity, body: String) { activity.send(body) }

        internal fun commitEditText(activity: ChatActivity, item: ChatSeed, newText: String) { activity.commitEdit(item, newText) }

        internal fun abandonRecord(activity: ChatActivity) { activity.recordHud.abandon() }

        internal fun sendLockedRecord(activity: ChatActivity) { activity.recordHud.sendLocked() }

    }
}
