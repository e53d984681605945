/*
 * Runs one conversation screen. onCreate builds a ChatRootLayout holding the wallpaper, a
 * reverse-ordered RecyclerView, the chrome, the composer and a stack of overlays, and wires their
 * callbacks to bridge functions in the companion object. Messages live in catalog, newest first,
 * and only its first shown entries feed the adapter. Disk history, server pages, realtime pushes,
 * upload results and local echoes are all merged into catalog and saved back through HistoryStore.
 * ChatRootLayout.onLayout places every child from cached insets, and the insets animation callback
 * moves the composer and the list while the keyboard animates. stickToNewest, guarded by keyboard,
 * menu-hold and delete-glide flags, decides whether the list stays on the newest message.
 */
package org.dalratra

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.OpenableColumns
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.dalratra.anim.IosSpring
import org.dalratra.anim.haptics.IosHaptics
import org.dalratra.anim.spring.ViewProperty
import org.dalratra.anim.spring.spring
import org.dalratra.anim.spring.springSnap
import org.dalratra.anim.spring.springTo
import org.dalratra.call.CallMiniBarHost
import org.dalratra.call.CallNotifier
import org.dalratra.call.CallStarter
import org.dalratra.channel.ChannelActivity
import org.dalratra.channel.ChannelForward
import org.dalratra.channel.ChannelStore
import org.dalratra.channel.StoryViewerActivity
import org.dalratra.chrome.ChatAttachmentMenu
import org.dalratra.chrome.ChatBlockedComposer
import org.dalratra.chrome.ChatCallPromptView
import org.dalratra.chrome.ChatContextMenuOverlay
import org.dalratra.chrome.ChatDraftMediaPreviewOverlay
import org.dalratra.chrome.ChatDustOverlay
import org.dalratra.chrome.ChatEmptyPlaceholder
import org.dalratra.chrome.ChatHistoryNavigationButtons
import org.dalratra.chrome.ChatInputPanel
import org.dalratra.chrome.ChatMediaEditorOverlay
import org.dalratra.chrome.ChatMusicMiniMetrics
import org.dalratra.chrome.ChatMusicMiniPlayer
import org.dalratra.chrome.ChatPinnedBar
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
import org.dalratra.chrome.GlassChoicePrompt
import org.dalratra.chrome.ImeInteractiveDismiss
import org.dalratra.inbox.ChatBlockDirectory
import org.dalratra.inbox.ChatContactDirectory
import org.dalratra.inbox.ChatPeerPlates
import org.dalratra.inbox.CloudChatStore
import org.dalratra.inbox.DialogText
import org.dalratra.inbox.InboxStore
import org.dalratra.inbox.MessageSounds
import org.dalratra.inbox.PremiumNotice
import org.dalratra.layout.ChatTopChromeMetrics
import org.dalratra.layout.ChatVideoNoteMetrics
import org.dalratra.list.ChatListAdapter
import org.dalratra.list.ChatListItemAnimator
import org.dalratra.list.ChatMessageCell
import org.dalratra.list.ChatScrollHelper
import org.dalratra.media.AnimojiLibrary
import org.dalratra.media.AnnotatedPhoto
import org.dalratra.media.ChatFileOpener
import org.dalratra.media.ChatMediaPermissions
import org.dalratra.media.ChatPhotoStore
import org.dalratra.media.ChatStickerItem
import org.dalratra.media.ChatStickerSelection
import org.dalratra.media.ChatVideoNoteOverlayView
import org.dalratra.media.ChatVideoNotePipView
import org.dalratra.media.ChatVoicePlayback
import org.dalratra.media.FeedHeavyOps
import org.dalratra.media.MediaSender
import org.dalratra.media.MessageTransport
import org.dalratra.media.UploadIndicator
import org.dalratra.media.UploadSnap
import org.dalratra.media.VideoNotePlayerManager
import org.dalratra.media.VideoNotePosterStore
import org.dalratra.media.VoiceListenStore
import org.dalratra.media.viewer.PhotoViewerOverlay
import org.dalratra.media.viewer.VideoViewerOverlay
import org.dalratra.media.viewer.ViewerMediaItem
import org.dalratra.media.viewer.viewerMediaItems
import org.dalratra.model.ChatAlbumItem
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatPickedMedia
import org.dalratra.model.ChatReactionOption
import org.dalratra.model.ChatReactions
import org.dalratra.model.ChatSeed
import org.dalratra.model.DeletedMessages
import org.dalratra.model.HistoryMessages
import org.dalratra.model.HistoryStore
import org.dalratra.model.PinStore
import org.dalratra.model.SeedMessages
import org.dalratra.net.AccountSession
import org.dalratra.net.ChatRealtime
import org.dalratra.net.LocalChatBus
import org.dalratra.net.MessagePage
import org.dalratra.net.PremiumStore
import org.dalratra.net.ReplyWire
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerException
import org.dalratra.net.ServerMessage
import org.dalratra.signal.SignalProtocol
import org.dalratra.theme.AppearanceStore
import org.dalratra.theme.ChatPalette
import org.dalratra.theme.Icons
import org.dalratra.util.AndroidUtilities
import org.dalratra.util.ChatMotion

/**
 * Экран чата.
 */
class ChatActivity : ComponentActivity() {
    /**
     * Bridge functions that the view callbacks call with this activity. Because they are members
     * of the companion object, they can reach the activity's private fields and methods.
     */
    companion object {
        private const val ALBUM_LIMIT = 10
        const val EXTRA_AVATAR = "peer_avatar"
        const val EXTRA_PEER_ID = "peer_id"
        const val EXTRA_PEER_NAME = "peer_name"
        const val EXTRA_PROMPT_CALL = "prompt_call"

        /**
         * Touch handler of the transparent cover laid over the send button during a locked
         * recording, and it consumes every event. Until the cover is armed, only the UP or CANCEL
         * of the gesture that locked the recording arms it. Once armed, the next DOWN sends the
         * locked recording. The sequence is: slide to lock, release (arms), tap (sends).
         */
        internal fun lockedSendTouch(activity: ChatActivity,
            view: View, e: MotionEvent): Boolean {
            if (!activity.lockedSendArmed) {
            if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) {
                activity.lockedSendArmed = true
            }
            return true
            }
            if (e.actionMasked != MotionEvent.ACTION_DOWN) return true
            activity.recordHud.sendLocked()
            return true
        }

        internal fun applyScrollLocked(activity: ChatActivity, locked: Boolean) {
            activity.scrollLocked = locked
        }

        /**
         * Called by ChatScrollHelper when its animated scroll to the newest row ends.
         * scrollingToNewest is cleared first because refreshStickToNewest returns early while it
         * is set. Stickiness and the down button are then recomputed from the settled position.
         */
        internal fun settleAtNewest(activity: ChatActivity) {
            activity.scrollingToNewest = false
            activity.refreshStickToNewest()
            activity.updateDownButton()
        }

        /**
         * Opens the long-press menu for a bubble. Order matters: the list is latched first so
         * later layouts keep the bubble in place, the keyboard is hidden if it was up, the menu
         * and the layers that belong above it are raised, and after show the anchored bubble is
         * scrolled back to its latched top.
         */
        internal fun showMessageMenu(activity: ChatActivity, cell: ChatMessageCell, index: Int) {
            val item = cell.seed ?: return
            activity.holdListForMenu(cell)
            // An IME inset of more than 8 dp counts as an open keyboard, the same threshold
            // several other checks in this class use.
            val keyboardWasVisible = activity.imeBottom > AndroidUtilities.dp(8f)
            if (keyboardWasVisible) activity.input.hideKeyboard()
            // With the keyboard being hidden only the system insets guard the menu's bottom;
            // otherwise the larger of the system and IME insets does.
            val bottomGuard = (if (keyboardWasVisible) activity.insetsBottom else max(activity.insetsBottom, activity.imeBottom)) + AndroidUtilities.dp(10f)
            activity.contextMenu.setBottomGuard(bottomGuard)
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

        /**
         * Tap on a bubble's upload dial. On the video-note row still being recorded, it drops that
         * row. Otherwise a failed upload is retried, and an upload that is running, preparing or
         * has no snapshot is cancelled.
         */
        internal fun handleUploadTap(activity: ChatActivity, messageId: Int) {
            if (messageId == activity.pendingNoteId) {
            activity.dropPendingNote()
            return
            }
            val snap = UploadIndicator.get(messageId)
            if (snap != null && snap.failed) MediaSender.retry(messageId)
            else MediaSender.cancel(messageId)
        }

        internal fun beginReplyTo(activity: ChatActivity, item: ChatSeed) { activity.beginReply(item) }

        /**
         * Precedence: a pin-notice quote jumps to the pinned message, a quote whose reply target
         * resolves to a story opens the story viewer, and any other quote scrolls to the quoted
         * message or loads it.
         */
        internal fun handleQuoteTap(activity: ChatActivity, quote: ChatSeed) {
            val story = ReplyWire.story(quote.replyStableId)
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

        /**
         * Raises the cover again when the record HUD reports its camera settled, so the cover
         * stays above the HUD during a locked recording.
         */
        internal fun bringCoverFront(activity: ChatActivity) {
            if (activity.recordHud.isLockedRecording()) {
            activity.root.bringChildToFront(activity.lockedSendCover)
            }
        }

        /**
         * Asks for the microphone, plus the camera for a video note. The result comes back through
         * onRequestPermissionsResult, which hands it to CallStarter.
         */
        internal fun requestRecordPermissions(activity: ChatActivity, video: Boolean) {
            @Suppress("DEPRECATION")
            activity.requestPermissions(
            if (video) arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            else arrayOf(Manifest.permission.RECORD_AUDIO),
            4410
            )
        }

        /**
         * Sends every seed chosen for forwarding. The sender name comes from the account for our
         * own messages and from the peer for others, with a fallback when the peer name is blank.
         * Selection mode ends afterwards.
         */
        internal fun forwardSelected(activity: ChatActivity, chats: List<String>) {
            activity.forwardSeeds.forEach {
            val from = if (it.outgoing) activity.myName()
                else activity.peerName.ifBlank { "Собеседник" }
            MessageTransport.forward(activity, it, from, chats)
            }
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

        /**
         * A drawing from the photo viewer is converted by AnnotatedPhoto; when that yields null,
         * nothing is sent.
         */
        internal fun sendPhoto(activity: ChatActivity, src: Bitmap) {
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
            // Returns false, letting the keyboard open as usual, when no note is expanded or the
            // IME is already above 8 dp. Otherwise it collapses the note, schedules showKeyboard
            // after the list's spring settle time and returns true.
            if (id == null || activity.imeBottom > AndroidUtilities.dp(8f)) return false
            VideoNotePlayerManager.collapse(id)
            activity.input.postDelayed({ activity.input.showKeyboard() },
            ChatMotion.settleMillis(ChatMotion.list, 0.05))
            return true
        }

        internal fun sendText(activity: ChatActivity, body: String) { activity.send(body) }

        internal fun commitEditText(activity: ChatActivity, item: ChatSeed, newText: String) { activity.commitEdit(item, newText) }

        internal fun abandonRecord(activity: ChatActivity) { activity.recordHud.abandon() }

        internal fun sendLockedRecord(activity: ChatActivity) { activity.recordHud.sendLocked() }

        // A live message for the open peer.
        private fun liveMessageAccepted(activity: ChatActivity, event: ChatRealtime.LiveDm): Boolean {
            // An event is taken only if ChatRealtime treats its peer as the open one, and only
            // while the activity is alive with its adapter created. In every other case it is
            // reported as not applied.
            if (ChatRealtime.isOpenPeer(event.peerId)) {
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

    /**
     * Views are lateinit because onCreate creates them; callbacks that can run outside that window
     * check isInitialized before touching them.
     */
    private lateinit var adapter: ChatListAdapter
    private lateinit var layoutManager: LinearLayoutManager
    lateinit var list: RecyclerView
    private lateinit var scrollHelper: ChatScrollHelper
    private lateinit var chrome: ChatTopChromeView
    private lateinit var pinnedBar: ChatPinnedBar
    private lateinit var down: ChatHistoryNavigationButtons
    private lateinit var input: ChatInputPanel
    private lateinit var attach: ChatAttachmentMenu
    private lateinit var stickers: ChatStickerPicker
    private lateinit var selectBar: ChatSelectionBar
    private lateinit var contextMenu: ChatContextMenuOverlay
    private lateinit var forwardSheet: ForwardSheet
    private lateinit var photoViewer: PhotoViewerOverlay
    private lateinit var videoViewer: VideoViewerOverlay
    private lateinit var mediaEditor: ChatMediaEditorOverlay
    private lateinit var draftPreview: ChatDraftMediaPreviewOverlay
    private lateinit var recordHud: ChatRecordHud
    private lateinit var dust: ChatDustOverlay
    private lateinit var reactionBurst: ChatReactionBurstOverlay
    private lateinit var callPrompt: ChatCallPromptView
    private lateinit var musicMini: ChatMusicMiniPlayer
    private lateinit var musicFull: FullMusicPlayerView
    private lateinit var voiceMini: ChatVoiceMiniPlayer
    private lateinit var videoNoteMini: ChatVideoNoteMiniPlayer
    private lateinit var videoNotePip: ChatVideoNotePipView
    private lateinit var videoNoteOverlay: ChatVideoNoteOverlayView
    private lateinit var stickerPrompt: ChatStickerPackPrompt
    private lateinit var stranger: ChatStrangerBanner
    private lateinit var blockedNotice: ChatBlockedComposer
    private lateinit var wallpaper: ImageView
    private lateinit var imeDismiss: ImeInteractiveDismiss
    /**
     * The custom FrameLayout whose onLayout places every other child.
     */
    private lateinit var root: ChatRootLayout

    /**
     * Transparent, clickable view placed over the send button only during a locked recording; see
     * placeLockedSend and lockedSendTouch.
     */
    private lateinit var lockedSendCover: View
    /**
     * Stays false until the touch that locked the recording has ended. It is set from
     * lockedSendTouch and from a post in placeLockedSend, and reset whenever the cover is hidden.
     */
    private var lockedSendArmed = false

    // Top of the bottom chrome and the cached bar and keyboard insets.
    /** Верхняя граница нижней панели (поле ввода, плашка блокировки или панель выбора) в координатах root. */
    private var bottomChromeTop = 0

    // Empty state
    private lateinit var empty: ChatEmptyPlaceholder

    /**
     * Last system-bar insets seen. applyWindowInsets compares new insets with these four and with
     * imeBottom, and returns early when nothing changed.
     */
    private var insetsTop = 0
    private var insetsBottom = 0
    private var insetsLeft = 0
    private var insetsRight = 0
    /**
     * IME bottom inset, measured from the window bottom, so it overlaps insetsBottom; imeLiftPx
     * subtracts that part.
     */
    private var imeBottom = 0
    /**
     * Count of messages that arrived while the list was away from the newest end. It is shown on
     * the down button and reset when the button hides.
     */
    private var unread = 0

    // Reapplies this chat's appearance: wallpaper, list and chrome that depend on it.
    private val onLook: () -> Unit = {
        if (!isDestroyed && ::wallpaper.isInitialized) {
            // The store is activated for this peer before its bitmap is requested. With no saved
            // wallpaper, ChatPhotoStore's default is used.
            AppearanceStore.activate(peerId)
            wallpaper.setImageBitmap(
                AppearanceStore.bitmapFor(peerId) ?: ChatPhotoStore.wallpaper(),
            )
            if (::list.isInitialized) list.invalidate()
            if (::stranger.isInitialized) stranger.applyChrome()
            if (::blockedNotice.isInitialized) blockedNotice.apply(AppearanceStore.dark)
            if (::root.isInitialized) root.requestLayout()
        }
    }

    // The relation with this peer changed: close the pickers a blocked composer
    // can't use and reapply the chrome.
    private val onPeerRelation: () -> Unit = {
        if (!isDestroyed && ::root.isInitialized) {
            val blocked = composerBlocked()
            // The attachment and sticker pickers are closed only when the new relation blocks the
            // composer. The input's own presented flags are cleared alongside, so the composer
            // buttons match the pickers.
            if (blocked) {
                if (::attach.isInitialized && attach.isPresented) {
                    attach.setPresented(false)
                    input.setAttachmentMenuPresented(false)
                }
                if (::stickers.isInitialized && stickers.isPresented) {
                    stickers.setPresented(false)
                    input.setStickerPickerPresented(false)
                }
            }
            if (::stranger.isInitialized) stranger.applyChrome()
            root.requestLayout()
        }
    }

    // The auto-play callbacks and the expand guard this screen installed, so onStop and onDestroy
    // clear only its own.
    private var ownVoiceEnded: Any? = null
    private var ownNoteEnded: Any? = null
    private var ownExpandAllowed: Any? = null

    /**
     * Channel data changed, so channel-forward bubbles are rebound. Calls after destroy or before
     * the adapter exists are ignored.
     */
    private val onChannels: () -> Unit = {
        if (!isDestroyed && ::adapter.isInitialized) adapter.refreshChannelForwards()
    }

    /**
     * Set whenever the list scrolls vertically or goes idle, marking that the set of visible media
     * may have changed.
     */
    var visibleMediaDirty = true

    private var peerId = ""
    private var peerName = ""
    private var peerAvatar = ""
    /**
     * Server id from which the next older page is requested, and null until history is loaded.
     * healHistoryCursor and absorb move it to the oldest known server entry.
     */
    private var historyCursor: String? = null
    private var historyHasMore = false
    private var historyLoading = false
    /**
     * Allows one newest-page request at a time. A call made while one is in flight only sets
     * newestPending, and the running request's callback then performs one more pull.
     */
    private var newestLoading = false
    private var newestPending = false
    /**
     * True while the list springs its translation back after the keyboard moves. Several inset and
     * translation paths skip their own work while it is set.
     */
    private var restoringNewest = false
    /**
     * True during the animated scroll started by the down button. refreshStickToNewest ignores
     * positions until settleAtNewest clears it.
     */
    private var scrollingToNewest = false
    /**
     * While true, the item touch listener intercepts every touch so the rows cannot be dragged.
     * ChatScrollHelper drives it through applyScrollLocked.
     */
    private var scrollLocked = false
    /**
     * One-shot flag set just before releaseMenuListHold changes the list padding. It stops the
     * next onLayout from also scrolling by that padding change, and onLayout clears it.
     */
    private var suppressPadScroll = false
    /**
     * Whether the list moves up with the keyboard through translationY rather than through bottom
     * padding; see updateListFollowsIme and currentListPadBottom.
     */
    private var listFollowsIme = false
    /**
     * Blocks a second channel join request while one is in flight.
     */
    private var channelJoinBusy = false
    /**
     * False until the first cloud render, which then forces the list to the newest entry. Later
     * renders keep the reader's position unless the list is stuck.
     */
    private var cloudPinned = false
    /**
     * Set once the cloud room has been found. After that, a room that disappears closes the
     * screen, while a room that has not loaded yet does not.
     */
    private var cloudSeen = false
    /**
     * Previous blocked state. placeComposer compares against it so the keyboard is hidden only on
     * the transition into the blocked state.
     */
    private var composerWasBlocked = false
    // Набор стикеров, для которого сейчас показана плашка.
    private var promptedPackId: String? = null
    /**
     * Uptime deadline after which revealVisibleReactions stops replaying unseen reactions.
     */
    private var reactionRevealUntil = 0L

    // Message ids pinned in this conversation; each resolves to a ChatSeed.
    private var pinIds: List<String> = emptyList()
    /** Seeds of pinned messages, used when a pinned message is not in [catalog]. */
    private val pinSeeds = HashMap<String, ChatSeed>()

    /**
     * Realtime pin change; pins are reloaded only when the change is for this peer.
     */
    private val livePins = { peer: String ->
        if (peer == peerId) loadPins()
    }

    /**
     * Local ids of the selected bubbles, in the order they were picked.
     */
    private val selectedIds = LinkedHashSet<Int>()
    /**
     * Seeds the forward sheet will send. openForward sets them and forwardSelected reads them.
     */
    private var forwardSeeds: List<ChatSeed> = emptyList()

    /**
     * Callbacks are kept as fields so the same instance can be passed to both register and
     * unregister.
     */
    // Accepts a locally produced seed only while this chat for that peer is alive and bound.
    private val localBus: (String, ChatSeed) -> Boolean = { peer, seed ->
        if (peer == peerId && !isDestroyed && ::adapter.isInitialized) {
            acceptLocal(seed)
            true
        } else {
            false
        }
    }

    /**
     * Result of the peer overview. A non-zero focus_id scrolls to that message. Any other result
     * that is not a cancel closes this chat screen too.
     */
    private val overviewLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val focusId = result.data?.getIntExtra("focus_id", 0) ?: 0
            if (focusId != 0 && ::adapter.isInitialized) focusSeed(focusId)
            else if (result.resultCode != RESULT_CANCELED) finish()
        }
    private val catalog = ArrayList<ChatSeed>() // all known chat entries, newest first
    /**
     * catalog and shown are kept so that adapter positions 0 until shown mirror catalog indices 0
     * until shown. This is why several methods test index < shown before calling
     * adapter.replaceAt.
     */
    private var shown = 0 // how many of the newest entries the adapter shows

    /**
     * Linear scan. Returns null when the id isn't in the catalog.
     * Null when no seed in catalog has this id. The first match wins on duplicates.
     */
    private val seedLookup: (Int) -> ChatSeed? = { id ->
        catalog.firstOrNull { it.id == id }
    }
    /**
     * Whether loading has progressed far enough to show the empty placeholder. It stays false
     * while a first load is pending, so an empty adapter does not show the placeholder too early.
     */
    private var historySettled = true
    /**
     * True when the newest row sits at the list's bottom edge. New messages then pin to it instead
     * of counting as unread.
     */
    private var stickToNewest = true
    // Set while the keyboard animates; window insets are not applied meanwhile.
    private var imeAnimating = false
    /**
     * Stickiness captured when an interactive keyboard drag starts, and reused when that drag
     * dismisses the keyboard.
     */
    private var imeDismissBeganAtNewest = false
    /**
     * Reply target chosen by beginReply. withQuote attaches it to the next outgoing seed and
     * clears it.
     */
    private var pendingQuote: MessageTransport.Quote? = null
    /**
     * Counter for local ids of seeds made here without MessageTransport.freshId. It starts at 300,
     * and showWindow raises it to the largest shown id so new local ids do not reuse a shown one.
     */
    private var nextMessageId = 300

    /**
     * Last visibility decided for the down button. insertIncoming reads it to count an unread
     * message instead of pinning.
     */
    private var shouldShowDown = false

    /**
     * List bottom padding latched when a menu opens, where -1 means nothing is latched. onLayout
     * reuses it while the menu holds the list.
     */
    private var heldListPadBottom = -1
    /**
     * Translation latched with the padding. onLayout reapplies it while the hold lasts and the
     * list was not at the newest end.
     */
    private var heldListTranslation = 0f
    // Whether the held list counts as pinned to the newest message.
    private var heldStickToNewest = false
    /**
     * Drawn top of the menu's bubble when the menu opened; null means there is no anchor to
     * restore.
     */
    var heldLayoutTop: Float? = null

    /**
     * Adapter position of that bubble, used when its view is no longer laid out.
     */
    private var heldAnchorPos = -1
    // The bubble the menu targets.
    var heldAnchorId = -1L
    /**
     * Height of the anchored bubble; 0 turns off the position-based restore.
     */
    private var heldAnchorHeight = 0

    /**
     * Delete-glide anchor: the id, drawn top and height of the row nearest the list centre when
     * the glide began. applyGlideTarget keeps that row's bottom at the same place.
     */
    private var glideAnchorId = -1L
    private var glideAnchorTop = 0
    private var glideAnchorHeight = 0
    /**
     * Number of glides still running; the last finishGlideAnchor call clears the glide state.
     */
    private var glideDepth = 0
    /**
     * Whether the glide keeps the newest row at the bottom instead of holding an anchor row.
     */
    private var glidePinBottom = false
    // Delete glide state: the row the list is kept anchored to while rows settle.
    var deleteGlide = false
    // Long-press menu state.
    var menuHoldsList = false

    /**
     * Key code and uptime of the last volume press, read by handlePreviewVolumeDoubleTap.
     */
    private var lastVolumeKeyCode = 0
    private var lastVolumeAt = 0L
    /**
     * Set when the keyboard goes away while the list was at the newest end. The list is stuck to
     * the newest row again once the IME is fully closed, and the flag is dropped if the keyboard
     * rises again first.
     */
    private var pinAfterImeDismiss = false

// Кружок на стадии записи: строка уже в каталоге, постер лежит
// в реестре по локальному id, а окончательный файл появится позже.
    private var pendingNoteId: Int? = null
    /**
     * Set when the recording row was removed before the recorder finished, so commitOutgoingNote
     * discards the file.
     */
    private var pendingNoteDropped = false
    /**
     * Last expanded video-note id seen, so a listener call without a change does nothing.
     */
    private var lastExpandedVideoNoteId: String? = null

    /**
     * playDust sets these and the next keepBottomAnchor reads and clears them once.
     * pendingDustGlide chooses the animated glide path, and pendingDustRemovesRow hands the row to
     * the dust animation.
     */
    private var pendingDustGlide = false
    private var pendingDustRemovesRow = false

    /**
     * anchorRestoreArmed prevents registering the anchor-restore pre-draw listener twice.
     * anchorRestorePasses is reset each time a menu hold begins.
     */
    var anchorRestoreArmed = false
    var anchorRestorePasses = 0

    /**
     * Any change in the shared video-note player refreshes the expanded row, the
     * picture-in-picture view and the overlay.
     */
    private val videoNoteListener: () -> Unit = {
        updateExpandedVideoNote()
        updateVideoNotePip()
        updateVideoNoteOverlay()
    }

    /**
     * Up to ALBUM_LIMIT items from the system media picker. Each item is delivered through
     * deliverPickedFile as a file bubble, not as a photo.
     */
    private val pickGalleryFiles = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(ALBUM_LIMIT),
    ) { uris -> uris.forEach { deliverPickedFile(it) } }

    private val pickDocuments = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        uris.forEach { uri ->
            runCatching {
                // Some providers refuse persistable grants, so a failure is ignored and the file
                // is still copied.
                contentResolver.takePersistableUriPermission(uri,
                    android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            deliverPickedFile(uri)
        }
    }

    /**
     * Tells the attachment menu whether media access is now held, whatever the user granted.
     */
    private val requestMediaPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        attach.onPermissionResult(ChatMediaPermissions.hasAccess(this))
    }

    private var pendingLegacyWriteResult: ((Boolean) -> Unit)? = null
    private val requestLegacyWritePermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        pendingLegacyWriteResult?.invoke(granted)
        // Cleared after the call so the callback runs once per request and a later result
        // cannot reach a stale caller.
        // The callback is delivered at most once. A second request made before the result arrives
        // replaces the first callback.
        pendingLegacyWriteResult = null
    }
    private val liveMessage: (ChatRealtime.LiveDm) -> Boolean = { event -> liveMessageAccepted(this, event) }

    /**
     * Per-row counter of local reaction toggles. A server reply whose captured value no longer
     * matches the counter is ignored.
     */
    private val reactionEpoch = HashMap<Int, Int>()
    private val liveReaction: (ChatRealtime.LiveReaction) -> Boolean = { event -> liveReactionAccepted(this, event) }
    private val liveEdit: (String, String, String) -> Boolean = { peer, messageId, text ->
        liveEditAccepted(this, peer, messageId, text)
    }
    private val liveCatchUp = Runnable { liveCatchUpPull(this) }
    /**
     * Parts of incoming albums, keyed by album group id, so each new part rebuilds the album seed
     * from every part seen so far.
     */
    private val liveAlbums = HashMap<String, MutableList<ServerMessage>>()
    private val onCloudChat: () -> Unit = { onCloudChat() }

    private fun onCloudChat() {
        if (isDestroyed || !::adapter.isInitialized) return
        renderCloud()
    }

    /**
     * Receives upload events for every chat. Each callback ignores other peers, and calls made
     * after destroy or before the adapter exists.
     */
    private val uploadListener = object : MediaSender.Listener {
        override fun onProgress(peerMatch: String, localMessageId: Int, snapshot: UploadSnap) {
            if (peerMatch != peerId || isDestroyed || !::adapter.isInitialized) return
            adapter.setUpload(localMessageId, snapshot)
        }

        // An upload finished with its final seed, which replaces the row with the same id or is
        // inserted as the newest. An album may now duplicate server echoes, so collapseEchoes
        // runs. If rows merged, the window is rebuilt; otherwise only that row is rebound.
        override fun onFinished(peerMatch: String, seed: ChatSeed): Boolean {
            if (peerMatch != peerId || isDestroyed || !::adapter.isInitialized) return false
            val replaced = catalog.indexOfFirst { it.id == seed.id }
            if (replaced >= 0) catalog[replaced] = seed else {
                catalog.add(0, seed)
                shown += 1
            }
            adapter.setUpload(seed.id, null)
            val collapsed = if (seed.kind == ChatItemKind.ALBUM) {
                HistoryMessages.collapseEchoes(catalog)
            } else {
                catalog
            }
            if (collapsed.size != catalog.size) {
                // Collapsing echoes changed the catalog, so rebuild the whole window.
                val settled = collapsed.toList()
                catalog.clear()
                catalog.addAll(settled)
                // Example: 12 entries with shown 12, and one echo merges into the album. The
                // catalog drops to 11 entries and shown becomes 11, kept between 1 and the catalog
                // size.
                shown = shown.coerceAtLeast(1).coerceAtMost(catalog.size)
                showWindow(stickToNewest)
            } else {
                adapter.replaceById(seed.id, seed)
            }
            HistoryStore.save(peerMatch, catalog, historyCursor, historyHasMore)
            return true
        }

        // Marks the row as failed. The toast is skipped when PremiumStore has its own notice for
        // the message.
        override fun onFailed(peerMatch: String, localMessageId: Int, message: String): Boolean {
            if (peerMatch != peerId || isDestroyed || !::adapter.isInitialized) return false
            adapter.setUpload(localMessageId, UploadSnap.failed())
            if (PremiumStore.noticeFor(message) == null) Toast.makeText(this@ChatActivity, message, Toast.LENGTH_LONG).show()
            return true
        }

        // A cancelled upload's row is removed inside keepBottomAnchor so the list keeps its
        // anchor. shown drops by one but not below 0, and the placeholder shows if no rows are
        // left.
        override fun onCancelled(peerMatch: String, localMessageId: Int): Boolean {
            if (peerMatch != peerId || isDestroyed || !::adapter.isInitialized) return false
            keepBottomAnchor(localMessageId) {
                val removed = catalog.indexOfFirst { it.id == localMessageId }
                if (removed >= 0) {
                    catalog.removeAt(removed)
                    shown = (shown - 1).coerceAtLeast(0)
                }
                adapter.removeById(localMessageId)
                empty.visibility = if (adapter.isEmpty && historySettled) View.VISIBLE else View.GONE
                HistoryStore.save(peerId, catalog, historyCursor, historyHasMore)
            }
            return true
        }
    }

/**
 * Keeps the newest row pinned after an insertion. While the item animator runs, this reposts
 * itself for the next animation frame; once the animator stops, it scrolls position 0 to the
 * bottom edge. It gives up if the screen is destroyed, stickiness was lost or the list is empty.
 */
private val pinWhenIdle = object : Runnable {
    override fun run() {
        if (isDestroyed || !stickToNewest || adapter.itemCount <= 0) return
        val animator = list.itemAnimator
        if (animator != null && animator.isRunning) {
            list.postOnAnimation(this)
            return
        }
        layoutManager.scrollToPositionWithOffset(0, 0)
    }
}

    /**
     * Builds the whole screen: views, callbacks, the root's child order, insets handling and the
     * first content. That content is cloud room data, cached and server history, or demo seeds
     * when there is no peer.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cover consumes touches over the send button while a locked recording runs, and it
        // starts hidden.
        lockedSendCover = View(this).apply {
            isVisible = false
            isClickable = true
            setOnTouchListener { v, e -> lockedSendTouch(this@ChatActivity, v, e) }
        }
        peerId = intent.getStringExtra("peer_id").orEmpty()
        // With no peer, or for a cloud room, history counts as settled at once; a direct chat
        // waits for openHistory. The cloud branch below resets this to false until the room
        // renders.
        historySettled = peerId.isEmpty() || peerId.startsWith("cloud:")
        // Global hook through which voice listening state looks up seeds of this chat. onDestroy
        // clears it only if it still points here.
        VoiceListenStore.seedLookup = seedLookup
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )
        if (Build.VERSION.SDK_INT >= 29) window.isNavigationBarContrastEnforced = false
        AndroidUtilities.applyMaxRefreshRate(window)

        root = ChatRootLayout(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            clipChildren = false
            clipToPadding = false
        }
        wallpaper = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            val saved = AppearanceStore.bitmapFor(peerId)
            setImageBitmap(saved ?: ChatPhotoStore.wallpaper())
            setBackgroundColor(ChatPalette.wallpaperTop)
        }
        // The layout manager below uses reverse layout, so adapter position 0 (the newest message)
        // sits at the bottom and higher positions go up into older history.
        list = MediaAwareRecyclerView(this).apply {
            clipToPadding = false
            clipChildren = false
            overScrollMode = View.OVER_SCROLL_NEVER
            setHasFixedSize(true)
            // A larger view cache, and a larger pool for view type 0, reduce rebinding while
            // scrolling back and forth.
            setItemViewCacheSize(14)
            recycledViewPool.setMaxRecycledViews(0, 18)
            itemAnimator = ChatListItemAnimator()
            isNestedScrollingEnabled = false
            setMotionEventSplittingEnabled(false)
            setBackgroundColor(Color.TRANSPARENT)
        }
        layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true).apply {
            stackFromEnd = false
            recycleChildrenOnDetach = true
            initialPrefetchItemCount = 4
        }
        list.layoutManager = layoutManager
        // The helper reports scroll locking and the end of its animated scroll back through the
        // companion bridges.
        scrollHelper = ChatScrollHelper(list, layoutManager, { applyScrollLocked(this, it) }, { settleAtNewest(this) })
        adapter = ChatListAdapter(
            { cell, position -> showMessageMenu(this, cell, position) },
            { position, reactionId -> reactFromMenu(this, position, reactionId) },
            { seed, position -> openMediaAt(this, seed, position) }
        ).also { created ->
            created.onStickerTap = { presentPackFromSeed(this, it) }
            created.onUploadDial = { handleUploadTap(this, it) }
            created.onSwipeReply = { beginReplyTo(this, it) }
            created.onQuoteTap = { handleQuoteTap(this, it) }
            created.onOpenChannel = { id, title -> openChannel(this, id, title) }
            created.onChannelMedia = { seed, media, index ->
                openChannelMediaAt(this, seed, media, index)
                FeedHeavyOps.onPreviewOpen()
            }
            created.onOpenChannelPost = { id, title, postId -> openChannelPost(this, id, title, postId) }
            created.onOpenMusic = {
                presentMusicFull(this)
                FeedHeavyOps.onPreviewOpen()
            }
            created.onFileTap = { openFile(this, it) }
            created.onChannelJoin = { id, title -> joinChannel(this, id, title) }
            created.onToggleSelect = { toggleSeedSelection(this, it) }
        }
        list.adapter = adapter
        list.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            // Returning scrollLocked from the intercept keeps every touch away from the rows while
            // the lock is on.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean = scrollLocked
        })
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy != 0) visibleMediaDirty = true
                maybeLoadOlder()
                // Stickiness is recomputed here only while a drag or fling runs. Programmatic
                // jumps arrive in the idle state, and those paths set stickToNewest themselves.
                if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) refreshStickToNewest()
                updateDownButton()
                if (VideoNotePlayerManager.state.isActive || videoNoteOverlay.visibility == View.VISIBLE) {
                    updateVideoNotePip()
                    updateVideoNoteOverlay()
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                FeedHeavyOps.onScrollState(newState)
                // When scrolling comes to rest, the visible media are marked dirty, the list is
                // redrawn and stickiness is recomputed from the final position.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    visibleMediaDirty = true
                    recyclerView.invalidate()
                    refreshStickToNewest()
                }
                updateDownButton()
                if (VideoNotePlayerManager.state.isActive || videoNoteOverlay.visibility == View.VISIBLE) {
                    updateVideoNotePip()
                    updateVideoNoteOverlay()
                }
            }
        })

        chrome = ChatTopChromeView(this)
        musicMini = ChatMusicMiniPlayer(this)
        musicFull = FullMusicPlayerView(this)
        musicMini.setOnExpand {
            presentMusicFullLater(this)
            FeedHeavyOps.onPreviewOpen()
        }
        musicFull.onVisibility = {
            requestRootLayout(this)
            FeedHeavyOps.onPreviewClose()
        }
        voiceMini = ChatVoiceMiniPlayer(this)
        videoNoteMini = ChatVideoNoteMiniPlayer(this)
        pinnedBar = ChatPinnedBar(this)
        videoNotePip = ChatVideoNotePipView(this).apply {
            setOnDismissRequested { dismissVideoNote() }
        }
        videoNoteOverlay = ChatVideoNoteOverlayView(this)
        input = ChatInputPanel(this)
        stranger = ChatStrangerBanner(this)
        blockedNotice = ChatBlockedComposer(this)
        recordHud = ChatRecordHud(this).apply {
            // Recording results: a finished voice is sent or kept as a draft. A video note first
            // opens a placeholder row from its poster and is then committed or abandoned.
            onVoice = { file, duration, wave -> deliverVoiceNote(this@ChatActivity, file, duration, wave) }
            onVoiceDraft = { file, duration, wave -> acceptVoiceDraft(this@ChatActivity, file, duration, wave) }
            onVideoOpening = { duration, poster -> openNoteFromPoster(this@ChatActivity, duration, poster) }
            onVideo = { file, duration -> commitNote(this@ChatActivity, file, duration) }
            onVideoAbandoned = { abandonNote(this@ChatActivity); updateVideoNoteOverlay() }
            onCameraSettled = { bringCoverFront(this@ChatActivity); updateVideoNoteOverlay() }
            onNeedPermission = { video -> requestRecordPermissions(this@ChatActivity, video) }
        }
        forwardSheet = ForwardSheet(this).apply { setOnSend { forwardSelected(this@ChatActivity, it) } }
        selectBar = ChatSelectionBar(this).apply {
            isGone = true
            onCancel = { clearSelectionAction(this@ChatActivity) }
            onForward = { openForwardEmpty(this@ChatActivity) }
            onDelete = { confirmDelete(this@ChatActivity) }
        }
        down = ChatHistoryNavigationButtons(this)
        empty = ChatEmptyPlaceholder(this)
        contextMenu = ChatContextMenuOverlay(this)
        reactionBurst = ChatReactionBurstOverlay(this)
        attach = ChatAttachmentMenu(this)
        stickers = ChatStickerPicker(this)
        stickerPrompt = ChatStickerPackPrompt(this).apply {
            onAdd = { installPack(this@ChatActivity) }
            onDismiss = { hidePackPrompt(this@ChatActivity) }
        }
        photoViewer = PhotoViewerOverlay(this)
        callPrompt = ChatCallPromptView(this).apply { setOnConfirm { startCallAction(this@ChatActivity) } }
        videoViewer = VideoViewerOverlay(this)
        draftPreview = ChatDraftMediaPreviewOverlay(this).apply { onHostHidden = { key, hidden -> hideDraft(this@ChatActivity, key, hidden) } }
        mediaEditor = ChatMediaEditorOverlay(this).apply { onTileHidden = { key, hidden -> hideDraftAgain(this@ChatActivity, key, hidden) } }
        photoViewer.setRequestLegacyWritePermission(PhotoViewerLegacyWriteRequest(this))
        videoViewer.requestLegacyWritePermission = VideoViewerLegacyWriteRequest(this)
        photoViewer.setOnVideoRequested { item -> openVideoItem(this, item) }
        photoViewer.setOnSendDrawing { drawing -> sendPhoto(this, drawing) }
        musicMini.setOnVisibilityChanged { relayoutRootA(this) }
        voiceMini.setOnVisibilityChanged { relayoutRootB(this) }
        videoNoteMini.setOnVisibilityChanged { relayoutRootC(this) }
        pinnedBar.setOnVisibilityChanged { relayoutRootD(this) }
        pinnedBar.setOnOpen { item -> jumpToPinned(this, item) }
        pinnedBar.setOnIcon { item -> unpinItem(this, item) }
        input.onHeightChanged = { relayoutRootE(this) }
        input.onBeforeKeyboardOpen = { collapseExpandedNote(this) }
        input.onSend = { sendText(this, it) }
        input.onEdit = { seed, text -> commitEditText(this, seed, text) }
        input.onRecordCancel = { abandonRecord(this) }
        input.onLockedSend = { sendLockedRecord(this) }
        // These flags are captured by the recording callback below, so pausing, resuming and
        // raising run once per transition.
        val wasRecording = Ref.BooleanRef()
        val wasLocked = Ref.BooleanRef()
        recordHud.onRecording = { recording, locked, elapsed ->
            onRecordingChanged(this, wasRecording, wasLocked, recording, locked, elapsed)
        }
        input.onMicGesture = { event -> onRecordTouch(this, event) }
        input.onReplyCleared = { clearPendingQuote(this) }
        input.onSendSticker = { sticker, caption -> onStickerSent(this, sticker, caption) }
        input.onSendMedia = { media, caption -> onPicksSent(this, media, caption) }
        input.onSendVoiceDraft = { file, duration, wave -> onVoiceSent(this, file, duration, wave) }
        input.onPreviewMedia = { media, anchor -> onEditMedia(this, media, anchor) }
        input.onAttach = { onAttachToggle(this) }
        input.onStickers = { onStickersToggle(this) }
        down.setDownPressed { onScrollDownClick(this) }
        // Root touches reach imeDismiss first, and a completed drag hides the keyboard.
        imeDismiss = ImeInteractiveDismiss(root, input) { onHideKeyboard(this) }
        imeDismiss.onTrackingStarted = { onImeDismissBegin(this) }
        imeDismiss.onGestureFinished = { dismissed -> if (dismissed) onImeDismissed(this) }
        attach.onDismiss = { onAttachDismissed(this) }
        attach.onNeedPermission = { onRequestMediaPermission(this) }
        attach.onPickMedia = { media -> onMediaPicked(this, media) }
        attach.onPickFile = { onFileSourceRequested(this) }
        stickers.setOnSelect { sticker -> onStickerPicked(this, sticker) }
        stickers.setOnDismiss { onStickerPickerDismissed(this) }
        input.onDismissStickers = { onStickerPickerHidden(this) }
        contextMenu.setOnReactionId { id, name, origin -> onReactionPicked(this, id, name, origin) }
        contextMenu.setOnDelete { id, mediaIndex, forBoth -> onDeleteRequested(this, id, mediaIndex, forBoth) }
        contextMenu.setOnReply { seed -> onReplyRequested(this, seed) }
        contextMenu.setOnForward { seed -> onForwardRequested(this, seed) }
        contextMenu.setOnSelect { seed -> onSelectRequested(this, seed) }
        contextMenu.setOnEdit { seed -> onEditRequested(this, seed) }
        contextMenu.setOnPin { seed -> onPinRequested(this, seed) }
        contextMenu.setPinState { seed -> onPinStateRequested(this, seed) ?: false }
        contextMenu.setOnDismiss { onMenuHoldReleased(this) }
        contextMenu.setOnHidden { onComposerRaised(this); onMenuHoldReleased(this) }
        contextMenu.setHideForBlur(videoNoteOverlay)

        // The add order sets the initial stacking, with later children drawn above earlier ones.
        // raiseContextMenu, raiseComposerOverMenu and the recording paths reorder the children at
        // run time.
        root.addView(wallpaper)
        root.addView(list)
        dust = ChatDustOverlay(this)
        root.addView(dust)
        root.addView(videoNoteOverlay)
        root.addView(empty)
        root.addView(chrome)
        root.addView(musicMini)
        root.addView(voiceMini)
        root.addView(videoNoteMini)
        root.addView(pinnedBar)
        root.addView(stranger)
        root.addView(blockedNotice)
        root.addView(input)
        root.addView(stickerPrompt)
        root.addView(down)
        root.addView(attach)
        root.addView(stickers)
        root.addView(videoNotePip)
        root.addView(contextMenu)
        root.addView(recordHud)
        root.addView(forwardSheet)
        root.addView(selectBar)
        // The reaction burst layer covers the whole chat.
        root.addView(
            reactionBurst,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        root.addView(draftPreview)
        root.addView(mediaEditor)
        root.addView(photoViewer)
        root.addView(videoViewer)
        root.addView(callPrompt)
        root.addView(musicFull)
        // Added last so the locked-send cover starts above every other child.
        root.addView(lockedSendCover)
        setContentView(root)
        // Back presses go to handleBack, which closes the topmost open surface.
        onBackPressedDispatcher.addCallback(this) { handleBack(this) }

        // Insets outside a keyboard animation go to onRootInsets; during one, onProgress applies
        // them every frame instead.
        ViewCompat.setOnApplyWindowInsetsListener(root, ::onRootInsets)
        ViewCompat.setWindowInsetsAnimationCallback(
            root,
            object : WindowInsetsAnimationCompat.Callback(
                WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE
            ) {
                override fun onPrepare(animation: WindowInsetsAnimationCompat) {
                    // Only IME animations count here; system-bar animations pass without touching
                    // these flags.
                    if (animation.typeMask and WindowInsetsCompat.Type.ime() != 0) {
                        imeAnimating = true
                        // An expanded video note collapses as soon as the keyboard starts to move.
                        if (VideoNotePlayerManager.state.expandedMessageId != null) VideoNotePlayerManager.collapse()
                        // A gesture-driven or settling IME, or one that is nearly closed, drops the pending pin.
                        if (imeDismiss.isControlling || imeDismiss.isSettling ||
                            imeBottom <= AndroidUtilities.dp(40f)
                        ) {
                            pinAfterImeDismiss = false
                            if (restoringNewest) {
                                restoringNewest = false
                                stopListSettle()
                            }
                        }
                        // A list at the newest end follows the keyboard through translation for
                        // the whole animation.
                        if (stickToNewest) listFollowsIme = true
                    }
                }

                override fun onProgress(
                    insets: WindowInsetsCompat,
                    runningAnimations: MutableList<WindowInsetsAnimationCompat>
                ) = insets.also(::applyWindowInsets)

                // End of an IME animation. A pin pending from a dismissal is applied unless a
                // restore spring still runs. The final root insets are then applied, because
                // onRootInsets ignored them during the animation, and a menu hold may now be
                // released.
                override fun onEnd(animation: WindowInsetsAnimationCompat) {
                    if (animation.typeMask and WindowInsetsCompat.Type.ime() == 0) return
                    imeAnimating = false
                    if (pinAfterImeDismiss && !restoringNewest) {
                        stickToNewest = true
                        pinAfterImeDismiss = false
                        updateDownButton()
                    }
                    ViewCompat.getRootWindowInsets(root)?.let(::applyWindowInsets)
                    maybeReleaseMenuListHold()
                }
            }
        )

        chrome.onBack = { onBackClick() }
        chrome.onCall = { onCallClick() }
        // Open the peer's card from the chat top bar.
        chrome.onTitle = { onPeerClick() }

        peerId = intent.getStringExtra("peer_id").orEmpty()
        peerName = intent.getStringExtra("peer_name").orEmpty()
        // Without a passed avatar, fall back to the one in the inbox store.
        peerAvatar = intent.getStringExtra("peer_avatar").orEmpty().ifBlank {
            InboxStore.snapshot().find { it.id == peerId }?.avatarUrl.orEmpty()
        }
        ChatReactions.bindPeer(peerId, peerName, peerAvatar)
        // A cloud room shows its title and id and publishes no typing activity. A direct chat
        // binds the composer and the record HUD to the peer.
        if (cloudChat()) {
            chrome.showCloud(peerName.ifBlank { "Облачный чат" }, peerId.removePrefix("cloud:"))
            input.activityPeerId = ""
            recordHud.activityPeerId = ""
        } else if (peerName.isNotBlank() || peerId.isNotEmpty()) {
            chrome.showPeer(peerName, peerId, peerAvatar)
            input.activityPeerId = peerId
            input.bindConversation(peerId)
            recordHud.activityPeerId = peerId
        }
        // Show the call prompt once the list has been posted to.
        if (intent.getBooleanExtra("prompt_call", false) && !cloudChat()) {
            list.post { showCallPromptIfAlive() }
        }
        when {
            cloudChat() -> {
                historySettled = false
                adapter.replace(emptyList())
                empty.setOnCopyLink { url -> onCloudLinkCopy(url) }
                CloudChatStore.addListener(onCloudChat)
                CloudChatStore.setOpen(peerId)
                CloudChatStore.start()
                renderCloud()
                CloudChatStore.refreshRoom(CloudChatStore.roomId(peerId).orEmpty())
            }
            peerId.isNotEmpty() -> {
                CallNotifier.clearMessage(peerId)
                historySettled = false
                adapter.replace(emptyList())
                openHistory()
            }
            else -> adapter.replace(SeedMessages.make())
        }
        list.scrollToPosition(0)
        stickToNewest = true
        // Video notes may expand only while no attachment menu, viewer, sticker picker, context
        // menu or reaction burst is up. The provider is remembered so onDestroy clears only its
        // own.
        VideoNotePlayerManager.setExpandAllowedProvider {
            !attach.isVisible && !photoViewer.isReallyOpen && !videoViewer.isReallyOpen &&
                !stickers.isVisible && !contextMenu.isVisible && !reactionBurst.isVisible
        }
        ownExpandAllowed = VideoNotePlayerManager.expandAllowed
        VideoNotePlayerManager.addListener(videoNoteListener)
    }

    private fun onDeleteRequested(activity: ChatActivity, localId: Int, mediaIndex: Int, forBoth: Boolean) =
        activity.deleteMessage(localId, mediaIndex, forBoth)

    private fun onReactionPicked(activity: ChatActivity, id: Int, name: String, originScreen: RectF?) =
        activity.toggleReaction(id, name, originScreen)

    /**
     * Called on every recording update from the record HUD. The captured flags turn it into edge
     * detection: media pause once when recording starts, and resume once when it stops unless a
     * viewer is open. The input is raised once on locking, while the cover is raised on every
     * update.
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
                activity.root.bringChildToFront(activity.input)
            }
            activity.root.bringChildToFront(activity.lockedSendCover)
        } else {
            // Leaving the locked state disarms and hides the cover.
            wasLocked.element = false
            activity.lockedSendArmed = false
            activity.lockedSendCover.visibility = View.GONE
        }
    }

    /**
     * On touch down, the record HUD and the input are raised, and the HUD gets the touch point in
     * its own coordinates. For example, raw x 900 over a HUD at screen x 0 gives anchorX 900.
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
        return activity.recordHud.onMicEvent(event)
    }

    private fun onStickerSent(activity: ChatActivity, selection: ChatStickerSelection, text: String) =
        activity.sendSticker(selection, text)

    private fun onPicksSent(activity: ChatActivity, items: List<ChatPickedMedia>, caption: String) =
        activity.sendPicked(items, caption)

    private fun onEditRequested(activity: ChatActivity, seed: ChatSeed) = activity.beginEdit(seed)

    /**
     * Sending a voice draft also clears the composer's reply strip.
     */
    private fun onVoiceSent(activity: ChatActivity, file: File, duration: Double, wave: String?) {
        activity.deliverVoice(file, duration, wave)
        activity.input.setReply("", "")
    }

    /**
     * Opens the media editor on the composer's pending media, focused on the chosen item, and
     * writes the edited result back into the composer.
     */
    private fun onEditMedia(activity: ChatActivity, item: ChatPickedMedia, anchor: View) {
        activity.mediaEditor.show(
            activity.input.pendingSnapshot(),
            item.imageKey,
            activity.input.mediaEditRecords(),
        ) { edited, records ->
            activity.input.applyEditorResult(edited, records)
        }
    }

    /**
     * Toggles the attachment menu. Opening it first closes the sticker picker and the pack prompt,
     * so one bottom picker shows at a time.
     */
    private fun onAttachToggle(activity: ChatActivity) {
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

    /**
     * Toggles the sticker picker; the attachment menu closes in both cases.
     */
    private fun onStickersToggle(activity: ChatActivity) {
        val next = !activity.stickers.isPresented
        activity.attach.setPresented(false)
        activity.input.setAttachmentMenuPresented(false)
        if (next) activity.hideStickerPackPrompt()
        activity.stickers.setPresented(next)
        activity.input.setStickerPickerPresented(next)
        activity.updateDownButton()
    }

    /**
     * The down button sticks the list again, starts the animated scroll and clears the unread
     * counter.
     */
    private fun onScrollDownClick(activity: ChatActivity) {
        activity.stickToNewest = true
        activity.scrollToNewestAnimated()
        activity.unread = 0
        activity.down.setUnreadCount(0)
        activity.updateDownButton()
    }

    private fun onHideKeyboard(activity: ChatActivity) {
        activity.input.hideKeyboard()
    }

    /**
     * Records whether the list was at the newest end when the keyboard drag started.
     */
    private fun onImeDismissBegin(activity: ChatActivity) {
        activity.imeDismissBeganAtNewest = activity.stickToNewest
    }

    /**
     * The drag dismissed the keyboard, so any fling stops. A list that was at the newest end is
     * marked to pin again once the IME is fully closed.
     */
    private fun onImeDismissed(activity: ChatActivity) {
        activity.list.stopScroll()
        if (activity.imeDismissBeganAtNewest) {
            activity.stickToNewest = true
            activity.pinAfterImeDismiss = true
        }
    }

    private fun onImeVisibilityChanged(activity: ChatActivity, visible: Boolean) {
        if (visible && (activity.imeDismissBeganAtNewest || activity.pinAfterImeDismiss)) {
            activity.stickToNewest = true
            activity.pinAfterImeDismiss = true
            activity.restoreNewestSmooth()
        } else if (!visible) {
            activity.pinAfterImeDismiss = false
            if (activity.restoringNewest) {
                activity.restoringNewest = false
                activity.stopListSettle()
            }
            // Without IME tracking the list springs back to its resting offset.
            if (!activity.listFollowsIme) {
                activity.list.springTo(ViewProperty.TRANSLATION_Y, 0f, IosSpring.sheet)
            }
        }
    }

    private fun onAttachDismissed(activity: ChatActivity) {
        activity.input.setAttachmentMenuPresented(false)
        activity.updateDownButton()
    }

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

    private fun clearPendingQuote(activity: ChatActivity) {
        activity.pendingQuote = null
    }

    /**
     * null hides the pin action for cloud chats and for seeds without a pinnable server id; the
     * menu maps null to not pinned.
     */
    private fun onPinStateRequested(activity: ChatActivity, seed: ChatSeed): Boolean? =
        if (activity.cloudChat() || activity.pinTarget(seed) == null) null else activity.isPinned(seed)

    private fun onReplyRequested(activity: ChatActivity, seed: ChatSeed) = activity.beginReply(seed)

    private fun onForwardRequested(activity: ChatActivity, seed: ChatSeed) = activity.openForward(listOf(seed))

    private fun onSelectRequested(activity: ChatActivity, seed: ChatSeed) = activity.enterSelection(seed)

    private fun onPinRequested(activity: ChatActivity, seed: ChatSeed) = activity.askPin(seed)

    private fun onMenuHoldReleased(activity: ChatActivity) {
        activity.maybeReleaseMenuListHold()
    }

    private fun onComposerRaised(activity: ChatActivity) {
        activity.raiseComposerOverMenu()
        activity.updateVideoNoteOverlay()
    }

    // Closes the topmost open surface; with none open, passes back on to the dispatcher.
    private fun handleBack(callback: OnBackPressedCallback) {
        when {
            forwardSheet.visibility == View.VISIBLE -> forwardSheet.hide()
            // The record HUD is abandoned only when keepInterrupted returns false.
            recordHud.visibility == View.VISIBLE -> if (!recordHud.keepInterrupted()) recordHud.abandon()
            contextMenu.isShowing() -> contextMenu.dismiss()
            mediaEditor.isShowing() -> mediaEditor.dismiss()
            draftPreview.isShowing() -> draftPreview.dismiss()
            videoViewer.isShowing -> videoViewer.handleBack()
            photoViewer.isShowing -> photoViewer.dismiss()
            musicFull.isShowing -> musicFull.dismiss()
            else -> {
                // Disabling this callback for one dispatch lets the dispatcher fall through to the
                // default back handling. The callback is re-enabled for later presses.
                callback.isEnabled = false
                onBackPressedDispatcher.onBackPressed()
                callback.isEnabled = true
            }
        }
    }

    private fun onRootInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // While the keyboard animates, the animation callback owns inset updates, so these insets
        // are ignored.
        if (!imeAnimating) applyWindowInsets(insets)
        return insets
    }

    private fun onBackClick() {
        finish()
    }

    private fun onCallClick() {
        startCall()
    }

    private fun onPeerClick() {
        openPeerOverview()
    }

    private fun showCallPromptIfAlive() {
        if (!isDestroyed) showCallPrompt()
    }

    private fun onCloudLinkCopy(url: String) {
        copyCloudLink(url)
    }

    private fun isKeyboardSettledClosed(): Boolean =
        imeBottom <= AndroidUtilities.dp(8f) && !imeAnimating

    /**
     * Hooks in shared players and stores are cleared only if they still hold this screen's
     * instance, because another chat screen may have installed its own.
     */
    override fun onDestroy() {
        if (cloudChat()) {
            CloudChatStore.setOpen(null)
            CloudChatStore.removeListener(onCloudChat)
        }
        if (::scrollHelper.isInitialized) scrollHelper.cancel()
        if (::dust.isInitialized) dust.release()
        videoViewer.releaseFromHost()
        VideoNotePlayerManager.removeListener(videoNoteListener)
        if (VideoNotePlayerManager.expandAllowed === ownExpandAllowed) VideoNotePlayerManager.setExpandAllowedProvider(null)
        VideoNotePlayerManager.release()
        if (VoiceListenStore.seedLookup === seedLookup) VoiceListenStore.seedLookup = null
        super.onDestroy()
    }

    override fun onPause() {
        // An active recording gets keepInterrupted and the composer draft is flushed before
        // visible media pause.
        if (::recordHud.isInitialized) recordHud.keepInterrupted()
        if (::input.isInitialized) input.flushDraft()
        pauseVisibleMedia()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (cloudChat()) {
            CloudChatStore.refreshRoom(CloudChatStore.roomId(peerId) ?: "")
        }
        AndroidUtilities.applyMaxRefreshRate(window)
        val preview = photoViewer.isShowing || videoViewer.isShowing
        // Media resume only when no viewer is up and the record HUD is hidden.
        if (!preview && recordHud.visibility != View.VISIBLE) resumeVisibleMedia()
    }

    /**
     * Sizes are re-read, and the root, the viewers and the list are laid out again for the new
     * configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AndroidUtilities.init(this)
        root.requestLayout()
        photoViewer.invalidate()
        videoViewer.requestLayout()
    }

    /**
     * Joins a channel from a bubble. A channel already requested opens directly; otherwise one
     * request runs at a time. On success the channel opens only once the record lists this account
     * as subscribed, and a failure shows the server's message or a fallback text.
     */
    private fun requestChannelJoin(chatId: String, peerName: String) {
        val existing = ChannelStore.channel(chatId)
        if (existing != null && existing.joinRequested) {
            startActivity(ChannelActivity.intent(this, chatId, peerName))
            return
        }
        if (channelJoinBusy) return
        channelJoinBusy = true
        ChannelStore.join(chatId) { result ->
            channelJoinBusy = false
            if (isDestroyed) return@join
            result.onSuccess { record ->
                if (record.isSubscribed(AccountSession.userId)) {
                    val name = record.name.ifBlank { peerName }
                    startActivity(ChannelActivity.intent(this, chatId, name))
                }
            }
            result.onFailure { error ->
                Toast.makeText(this, error.message ?: "Не удалось отправить заявку", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Starts every listener this screen needs while visible, then applies the current appearance,
     * pins and read state; onStop undoes each one. Media resume only if no viewer is open.
     */
    override fun onStart() {
        super.onStart()
        AppearanceStore.listen(onLook)
        onLook()
        ChatContactDirectory.listen(onPeerRelation)
        ChatBlockDirectory.listen(onPeerRelation)
        refreshPeerPlates()
        ChatRealtime.openPeer(peerId)
        ChatRealtime.addChatListener(liveMessage)
        ChatRealtime.addReactionListener(liveReaction)
        ChatRealtime.addPinListener(livePins)
        loadPins()
        ChatRealtime.addEditListener(liveEdit)
        ChatRealtime.addCatchUp(liveCatchUp)
        InboxStore.markRead(peerId)
        MediaSender.addListener(uploadListener)
        LocalChatBus.listen(localBus)
        // Installs autoplay of the next voice message and the next video note. The installed
        // lambdas are kept so onStop can compare against them.
        ChatVoicePlayback.shared.onEnded = { id -> playNextVoice(id) }
        ownVoiceEnded = ChatVoicePlayback.shared.onEnded
        VideoNotePlayerManager.onEnded = { id -> playNextNote(id) }
        ownNoteEnded = VideoNotePlayerManager.onEnded
        PremiumStore.refresh()
        ChannelStore.addListener(onChannels)
        DeletedMessages.flush()
        videoViewer.onHostStart()
        if (photoViewer.isShowing || videoViewer.isShowing) return
        resumeVisibleMedia()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Volume double taps reach previews only when no full-screen viewer is open; other key
        // presses go to the default handling.
        val overlayOpen = photoViewer.isShowing || videoViewer.isShowing
        if (!overlayOpen && handlePreviewVolumeDoubleTap(event)) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        CallStarter.onResult(this, requestCode, permissions, grantResults)
    }

  /**
   * Mirrors onStart. It removes listeners and releases the open-peer marker only if it still names
   * this peer. It clears the autoplay hooks only if they are still ours, and frees media held by
   * visible cells.
   */
  override fun onStop() {
    ChatContactDirectory.unlisten(onPeerRelation)
    ChatBlockDirectory.unlisten(onPeerRelation)
    AppearanceStore.deactivate(peerId)
    AppearanceStore.unlisten(onLook)
    ChannelStore.removeListener(onChannels)
    ChatRealtime.removeChatListener(liveMessage)
    ChatRealtime.removeReactionListener(liveReaction)
    ChatRealtime.removePinListener(livePins)
    ChatRealtime.removeEditListener(liveEdit)
    ChatRealtime.removeCatchUp(liveCatchUp)
    if (ChatRealtime.openPeerId == peerId) ChatRealtime.openPeer(null)
    input.stopPeerActivity()
    MediaSender.removeListener(uploadListener)
    LocalChatBus.unlisten(localBus)
    if (ChatVoicePlayback.shared.onEnded === ownVoiceEnded) ChatVoicePlayback.shared.onEnded = null
    if (VideoNotePlayerManager.onEnded === ownNoteEnded) VideoNotePlayerManager.onEnded = null
    pauseVisibleMedia()
    contextMenu.onHostStop()
    draftPreview.onHostStop()
    for (i in 0 until list.childCount) {
      (list.getChildAt(i) as? ChatMessageCell)?.releaseMediaForHostStop()
    }
    videoViewer.onHostStop()
    super.onStop()
  }

  /**
   * Opens a bubble's media. A photo opens the photo viewer. An album opens it at startIndex and,
   * when that item is a video, opens the video viewer above it on the next frame. A call bubble
   * shows the call prompt.
   */
  private fun openMedia(seed: ChatSeed, startIndex: Int = 0) {
    if (seed.kind == ChatItemKind.ALBUM && seed.albumItems.isEmpty()) return
    input.hideKeyboard()
    pauseVisibleMedia()
    when (seed.kind) {
      ChatItemKind.PHOTO -> {
        val items = seed.viewerMediaItems()
        // A single photo opens at index 0 whatever startIndex was passed.
        photoViewer.show(items, 0) { resumeVisibleMedia() }
      }
      ChatItemKind.VIDEO -> openVideo(seed)
      ChatItemKind.ALBUM -> {
        val items = seed.viewerMediaItems()
        photoViewer.show(items, startIndex) { resumeVisibleMedia() }
        val selected = items.getOrNull(startIndex)
        if (selected?.isVideo == true) photoViewer.post { openVideo(items[startIndex].asVideoSeed()) }
      }
      ChatItemKind.CALL -> showCallPrompt()
      else -> Unit
    }
  }

  /**
   * Opens media from a forwarded channel post, mapping each part to a viewer item. A single video
   * goes straight to the video viewer. Otherwise the photo viewer opens at the clamped start, and
   * a video at that start opens the video viewer on top.
   */
  private fun openChannelMedia(
    seed: ChatSeed,
    media: List<ChannelForward.Media>,
    startIndex: Int,
  ) {
    if (media.isEmpty()) return
    // The aspect comes from the part's size: 1920 by 1080 gives about 1.78, and a missing
    // dimension gives 1.
    val items = media.mapIndexed { index, part ->
      ViewerMediaItem(
        // Positive, non-zero id derived from the message id and the media position
        messageId = "${seed.id}#ch$index".hashCode().and(Integer.MAX_VALUE).let { if (it == 0) 1 else it },
        outgoing = seed.outgoing,
        kind = if (part.isVideo) ChatItemKind.VIDEO else ChatItemKind.PHOTO,
        photoName = part.url,
        aspect = if (part.width > 0 && part.height > 0) part.width.toFloat() / part.height.toFloat() else 1f,
        videoUri = if (part.isVideo) part.videoUrl ?: part.url else null,
        time = seed.time,
        createdAtMillis = seed.createdAtMillis,
      )
    }
    // media is not empty here, so lastIndex is at least 0; a start of 7 with 3 items becomes 2.
    val safeStart = startIndex.coerceIn(0, items.lastIndex)
    input.hideKeyboard()
    pauseVisibleMedia()
    if (items.size == 1 && items[0].isVideo) {
      openVideo(items[0].asVideoSeed())
      return
    }
    photoViewer.show(items, safeStart) { resumeVisibleMedia() }
    if (items[safeStart].isVideo) photoViewer.post { openVideo(items[safeStart].asVideoSeed()) }
  }

  /**
   * The caption formats the seed's creation time as day, month and two-digit year in the default
   * locale, then appends the seed's own time text after a comma.
   */
  private fun openVideo(seed: ChatSeed) {
    val dateTime = SimpleDateFormat("dd.MM.yy", Locale.getDefault())
      .format(Date(seed.createdAtMillis)) + ", " + seed.time
    // The "show in chat" callback scrolls to the bubble only if the adapter still holds it, and
    // closing the video resumes list media unless the photo viewer is still open.
    videoViewer.show(
      item = seed,
      senderName = chrome.titleText,
      date = dateTime,
      dismissCallback = { if (!photoViewer.isShowing) resumeVisibleMedia() },
      showInChatCallback = {
        val pos = adapter.positionOf(seed.id)
        if (pos >= 0) list.smoothScrollToPosition(pos)
      },
    )
  }

  /**
   * Stores the callback for the next WRITE_EXTERNAL_STORAGE result; the launcher clears it after
   * one call.
   */
  internal fun requestLegacyWrite(callback: (Boolean) -> Unit) {
    pendingLegacyWriteResult = callback
    requestLegacyWritePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
  }

  // Two presses of the same volume key within 500 ms mute (down) or unmute (up) the active preview
  private fun handlePreviewVolumeDoubleTap(event: KeyEvent): Boolean {
    // Repeats from a held key are ignored, so only separate presses count.
    if (event.repeatCount != 0) return false
    val mute = when (event.keyCode) {
      KeyEvent.KEYCODE_VOLUME_UP -> false
      KeyEvent.KEYCODE_VOLUME_DOWN -> true
      else -> return false
    }
    if (!hasActiveVideoPreview()) return false
    val now = SystemClock.uptimeMillis()
    // Example: volume down at 1000 ms and again at 1400 ms is a quick repeat and mutes. The stored
    // key and time then reset, so a third press starts a new pair. Pressing the other key in
    // between breaks the pair.
    val quickRepeat = event.keyCode == lastVolumeKeyCode && now - lastVolumeAt <= 500L
    lastVolumeKeyCode = event.keyCode
    lastVolumeAt = now
    if (!quickRepeat) return false
    lastVolumeKeyCode = 0
    lastVolumeAt = 0L
    return setPreviewMuted(mute)
  }

  /**
   * Checks preview owners in the same order setPreviewMuted uses: draft preview, context menu,
   * video-note overlay, then list cells.
   */
  private fun hasActiveVideoPreview(): Boolean {
    if (draftPreview.isShowing() && draftPreview.hasVideoPreview()) return true
    if (::contextMenu.isInitialized && contextMenu.hasVideoPreview()) return true
    if (::videoNoteOverlay.isInitialized && videoNoteOverlay.isPreviewActive) return true
    for (i in 0 until list.childCount) {
      val cell = list.getChildAt(i) as? ChatMessageCell ?: continue
      if (cell.videoPreviewIfActive() != null || cell.videoNotePreviewIfActive() != null) return true
    }
    return false
  }

  /**
   * The first active owner in that order takes the mute. Returning false leaves the key press to
   * the default handling.
   */
  private fun setPreviewMuted(muted: Boolean): Boolean {
    if (draftPreview.isShowing() && draftPreview.hasVideoPreview()) return draftPreview.setMutedIfChanged(muted)
    if (::contextMenu.isInitialized && contextMenu.hasVideoPreview()) return contextMenu.setMutedIfChanged(muted)
    if (::videoNoteOverlay.isInitialized && videoNoteOverlay.isPreviewActive) return videoNoteOverlay.setMutedIfChanged(muted)
    // Otherwise pick the most visible list cell with an active preview
    var bestCell: ChatMessageCell? = null
    var bestFraction = 0f
    for (i in 0 until list.childCount) {
      val cell = list.getChildAt(i) as? ChatMessageCell ?: continue
      if (cell.videoPreviewIfActive() == null && cell.videoNotePreviewIfActive() == null) continue
      val top = cell.top.coerceAtLeast(0)
      val bottom = cell.bottom.coerceAtMost(list.height)
      // Visible fraction of a cell clipped to the list. A cell with top -50, bottom 150 and height
      // 200 gives 150/200 = 0.75, and the cell with the largest fraction is muted.
      val fraction = (bottom - top).toFloat() / cell.height.coerceAtLeast(1)
      if (fraction > bestFraction) {
        bestFraction = fraction
        bestCell = cell
      }
    }
    return bestCell?.setAnyPreviewMuted(muted) == true
  }

    /**
     * Tells each visible cell the padded band of the list in which its media count as visible;
     * skipped while the context menu is showing.
     */
    fun publishVisibleMedia() {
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

    /**
     * Unsuspends the visible cells and resyncs their visible fraction, so playback matches what is
     * on screen.
     */
    private fun resumeVisibleMedia() {
        for (i in 0 until list.childCount) {
            (list.getChildAt(i) as? ChatMessageCell)?.apply {
                setMediaSuspended(false)
                syncVisibleFraction()
            }
        }
    }

    /**
     * Caches the new system-bar and IME insets, then chooses between a full root layout and the
     * fast IME path. A keyboard that rises again cancels a pending pin. A fully closed keyboard
     * applies the pin unless a drag or a restore still runs.
     */
    private fun applyWindowInsets(insets: WindowInsetsCompat) {
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
        val systemChanged = systemBars.top != insetsTop || systemBars.bottom != insetsBottom ||
            systemBars.left != insetsLeft || systemBars.right != insetsRight
        val prevIme = imeBottom
        val imeChanged = ime.bottom != imeBottom

        if (!systemChanged && !imeChanged) return

        insetsTop = systemBars.top
        insetsBottom = systemBars.bottom
        insetsLeft = systemBars.left
        insetsRight = systemBars.right
        imeBottom = ime.bottom

        // Клавиатура снова поднимается, пока ждали её закрытия: ожидание снимаем.
        if (imeBottom > prevIme + 1 && pinAfterImeDismiss &&
            !imeDismiss.isControlling) {
            pinAfterImeDismiss = false
            if (restoringNewest) {
                restoringNewest = false; stopListSettle() }
        }

        // Клавиатура закрылась до конца: снова держимся у новых сообщений.
        if (pinAfterImeDismiss && imeBottom <= AndroidUtilities.dp(8f)) {
            if (!imeDismiss.isControlling && !imeDismiss.isSettling
                && !restoringNewest) {
                stickToNewest = true
                pinAfterImeDismiss = false
            }
        }

        // listFollowsIme is refreshed before the path is chosen, because the fast path depends on
        // it.
        updateListFollowsIme()

        // Если изменилась только высота IME, сдвигаем зависящие от неё элементы без полного layout.
        if (systemChanged || !root.isLaidOut ||
            (!listFollowsIme && !restoringNewest && !pinAfterImeDismiss)) {
            root.requestLayout()
            return
        }

        // A keyboard-only change while the list follows the IME, a restore runs or a pin is
        // pending: applyImeLiftFast moves the composer, the list translation and the dependent
        // overlays without a full layout.
        applyImeLiftFast()
    }

    /**
     * Keyboard height above the navigation bar. imeBottom 900 with insetsBottom 48 gives 852; with
     * the keyboard closed it is 0, never negative.
     */
    private val imeLiftPx get() = (imeBottom - insetsBottom).coerceAtLeast(0)

    /**
     * With the keyboard down, the list stops following it and its translation returns to 0. That
     * reset is skipped if a menu holds an unstuck list, a restore spring runs or a pin is pending.
     * With the keyboard up, only a list stuck to the newest row starts following; an unstuck list
     * keeps its previous flag.
     */
    private fun updateListFollowsIme() {
        val keyboardUp = imeLiftPx > 0
        if (!keyboardUp) {
            listFollowsIme = false
            if (menuHoldsList && !heldStickToNewest) return
            if (restoringNewest) return
            if (pinAfterImeDismiss) return
            if (list.translationY != 0f) { assignListTranslation(0f) }
            return
        }
        if (stickToNewest) listFollowsIme = true
    }

    /**
     * Partial relayout for each IME frame. It needs a laid-out root and otherwise falls back to
     * requestLayout. It places the composer, hands the heights to imeDismiss, and updates the list
     * translation, pack prompt, down button, pickers, menu guards and full-screen overlays the
     * same way onLayout does.
     */
    private fun applyImeLiftFast() {
        val w = root.width
        val h = root.height
        if (w <= 0 || h <= 0) {
            root.requestLayout()
            return
        }
        val composerHeight = placeComposer(w, h)
        val ins = maxOf(insetsBottom, imeBottom)

        imeDismiss.imeHeight = imeBottom
        imeDismiss.composerHeight = composerHeight
        applyListImeTranslation()
        layoutStickerPackPrompt(w)
        layoutDownButton(w)
        if (forwardSheet.visibility == View.VISIBLE) layoutFullscreenOverlay(forwardSheet, w, h)

        layoutAttachment(w, bottomChromeTop, chrome.contentHeight)
        layoutStickerPicker(w, bottomChromeTop, chrome.contentHeight)
        contextMenu.setTopGuard(insetsTop + AndroidUtilities.dp(8f))
        if (!menuHoldsList && !contextMenu.isShowing()) {
            contextMenu.setBottomGuard(ins + AndroidUtilities.dp(10f))
        }
        contextMenu.layout(0, 0, w, h)
        if (::reactionBurst.isInitialized) reactionBurst.layout(0, 0, w, h)
        draftPreview.topGuard = insetsTop + AndroidUtilities.dp(8f)
        layoutFullscreenOverlay(draftPreview, w, h)
        mediaEditor.topGuard = insetsTop + AndroidUtilities.dp(8f)
        mediaEditor.bottomGuard = maxOf(insetsBottom, imeBottom)
        layoutFullscreenOverlay(mediaEditor, w, h)
    }

    /**
     * The attachment menu covers the area above the composer. Its reveal height leaves room under
     * the chrome but is at least 160 dp. At density 1, composerTop 1800 and chromeH 200 give 1800
     * - 10 - 200 - 8 = 1582.
     */
    private fun layoutAttachment(w: Int, composerTop: Int, chromeH: Int) {
        attach.layout(0, 0, w, (composerTop + 1).coerceAtLeast(0))
        // Рамка кнопки вложений в координатах корня.
        val circle = input.attachButtonFrame()
        // The button frame is in input coordinates, so adding the input's top moves it into root
        // coordinates.
        circle.offset(0, input.top)
        val revealMax = composerTop - AndroidUtilities.dp(10f) - chromeH - AndroidUtilities.dp(8f)
        attach.applyLayout(w, composerTop, circle, maxOf(AndroidUtilities.dp(160f), revealMax))
    }

    /**
     * Tap on a sticker offers its pack unless the pack is installed. Both pickers close, the pack
     * id is remembered and the prompt is shown. If the pack title is unknown it is fetched, and
     * the reply is ignored when the screen is gone or another pack is prompted by then.
     */
    private fun presentStickerPack(seed: ChatSeed) {
        val packId = AnimojiLibrary.packIdOf(seed) ?: return

        if (AnimojiLibrary.isInstalled(packId)) {
            hideStickerPackPrompt()
            return
        }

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
                if (pack.isInstalled || AnimojiLibrary.isInstalled(packId)) {
                    hideStickerPackPrompt()
                } else {
                    AnimojiLibrary.rememberTitle(packId, pack.title)
                    stickerPrompt.updateTitle(pack.title)
                }
            }
        }
    }

    /**
     * Installs the prompted pack, dropping the callback if another pack is prompted by then.
     * Success hides the prompt; failure shows it again with an error line.
     */
    private fun installPromptedPack() {
        val packId = promptedPackId ?: return
        stickerPrompt.setLoading(true)
        AnimojiLibrary.install(packId) { result ->
            if (isDestroyed || promptedPackId != packId) return@install
            result.onSuccess {
                hideStickerPackPrompt()
            }
            result.onFailure {
                stickerPrompt.show(
                    stickerPrompt.shownSticker(),
                    AnimojiLibrary.packTitle(packId),
                    "Не удалось добавить набор. Попробуйте ещё раз",
                )
            }
        }
    }

    /**
     * Clears the remembered pack even when the prompt is already hidden.
     */
    private fun hideStickerPackPrompt() {
        promptedPackId = null
        if (this::stickerPrompt.isInitialized && stickerPrompt.visibility == View.VISIBLE) {
            stickerPrompt.hide()
            root.requestLayout()
        }
    }

    /**
     * Places the prompt just above the bottom chrome, inset by the side insets and 12 dp. At
     * density 1 with w 1080 and no side insets, the width is 1056 and the top is bottomChromeTop -
     * 84. A hidden prompt is laid out with zero size.
     */
    private fun layoutStickerPackPrompt(w: Int) {
        if (this::stickerPrompt.isInitialized && stickerPrompt.visibility == View.VISIBLE) {
            val p = AndroidUtilities.dp(12f)
            val gap = AndroidUtilities.dp(8f)
            val h = AndroidUtilities.dp(76f)
            val width = (w - insetsLeft - insetsRight - p * 2).coerceAtLeast(1)
            val top = bottomChromeTop - gap - h
            stickerPrompt.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY)
            )
            stickerPrompt.layout(insetsLeft + p, top, insetsLeft + p + width, top + h)
        } else if (this::stickerPrompt.isInitialized) {
            stickerPrompt.layout(0, 0, 0, 0)
        }
    }

    /**
     * A 40 dp button at the right edge, 20 dp above the composer or above the pack prompt when it
     * shows. When both bottom insets are 32 dp or less, the button moves 18 dp further left.
     */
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
        val top = composerTop - bs - AndroidUtilities.dp(20f)
        down.layout(left, top, left + bs, top + bs)
    }

    /**
     * Extra list padding for the pack prompt while it shows: 76 dp of height plus an 8 dp gap.
     */
    private fun stickerPromptExtra(): Int =
        if (this::stickerPrompt.isInitialized && stickerPrompt.visibility == View.VISIBLE)
            AndroidUtilities.dp(76f) + AndroidUtilities.dp(8f) else 0

    /**
     * The sticker panel height is clamped between 176 and 264 dp by the room under the chrome. At
     * density 1, upper 300 gives min(264, 292) = 264; upper 150 gives min(264, 142) = 142, which
     * is raised to 176.
     */
    private fun layoutStickerPicker(w: Int, composerTop: Int, chromeH: Int) {
        stickers.layout(0, 0, w, composerTop.coerceAtLeast(0))
        val upper = composerTop - AndroidUtilities.dp(10f) - chromeH
        val maxPanel = Math.min(AndroidUtilities.dp(264f), upper - AndroidUtilities.dp(8f))
        val h = Math.max(AndroidUtilities.dp(176f), maxPanel)
        stickers.applyLayout(w, composerTop, h)
    }

    /**
     * Lays the cover over the send button with 8 dp of slack, widened to reach the input's right
     * edge. Bounds under 2 px mean the button is not placed yet, so the pass is skipped. When the
     * cover first appears it is disarmed, and it arms on the next frame if the recording is still
     * locked.
     */
    private fun placeLockedSend() {
        if (!recordHud.isLockedRecording()) {
            if (lockedSendCover.visibility != View.GONE) {
                lockedSendCover.visibility = View.GONE
                lockedSendArmed = false
            }
            return
        }
        val r = input.sendButtonBounds()
        if (r.width() < 2 || r.height() < 2) return
        val pad = AndroidUtilities.dp(8f)
        val left = input.left + r.left - pad
        val top = input.top + r.top - pad
        val right = (input.left + r.right + pad).coerceAtLeast(input.right)
        val bottom = input.top + r.bottom + pad
        lockedSendCover.layout(left, top, right, bottom)
        if (lockedSendCover.visibility != View.VISIBLE) {
            lockedSendArmed = false
            lockedSendCover.visibility = View.VISIBLE
            lockedSendCover.post { lockedSendArmed = recordHud.isLockedRecording() }
        }
    }

    /**
     * Measures an overlay exactly to the root size and lays it over the whole root.
     */
    private fun layoutFullscreenOverlay(overlay: View, w: Int, h: Int) {
        overlay.measure(
            View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY)
        )
        overlay.layout(0, 0, w, h)
    }

    // Adds or refreshes a live message for the open chat.
    private fun acceptLive(message: ServerMessage) {
        // Deleted messages and parts of albums we are uploading are skipped, and album parts fold
        // into a matching album row. A matching row is refreshed in place, though a plain seed
        // never replaces an album. A new message is inserted as newest, quotes are resolved and
        // echoes collapsed. It is then pinned or counted as unread, saved, decrypted and reported
        // read.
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
            // A row matches by the message's own comparison or by the seed's local id.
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
            // Refreshing produced the same seed, so nothing is rebound or saved.
            if (refreshed == catalog[existing]) return
            catalog[existing] = refreshed
            // Swap the bubble in place when it is inside the shown window.
            if (existing < shown) adapter.replaceAt(existing, refreshed)
            HistoryStore.save(peerId, catalog, historyCursor, historyHasMore)
            return
        }
        catalog.add(0, seeds)
        // resolveQuotes may hand back the list it was given, so it is copied before the clear.
        val annotated = HistoryMessages.resolveQuotes(catalog, peerAvatar).toList()
        catalog.clear()
        catalog.addAll(annotated)
        val collapsed = HistoryMessages.collapseEchoes(catalog)
        // Collapsing merged an echo of the new message, so the window is rebuilt instead of
        // inserting one row.
        if (collapsed.size != catalog.size) {
            catalog.clear()
            catalog.addAll(collapsed)
            shown = Math.min(catalog.size, shown.coerceAtLeast(1))
            showWindow(reset = stickToNewest)
        } else {
            // The window grows by one, capped at the catalog size; for example, shown 30 of 31
            // entries becomes 31.
            shown = Math.min(catalog.size, shown + 1)
            // Annotate the newest seed against its neighbour and refresh that neighbour too.
            val head = HistoryMessages.annotate(catalog.take(shown))
            adapter.insertNewest(head.first())
            if (head.size > 1) adapter.replaceAt(1, head[1])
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
        // A part pushed twice is kept once, matched by message id.
        if (parts.none { it.id == message.id }) parts.add(message)
        val seed = HistoryMessages.toSeeds(parts.toList(), AccountSession.userId, peerAvatar)
            .firstOrNull() ?: return null
        return DeletedMessages.scrub(seed)
    }

    /**
     * Folds an album seed into catalog rows of the same group: an album row with the group id, or
     * any row sharing one of its server ids. The first hit, the newest, is kept. An existing album
     * at least as large only gains the new ids; otherwise the new seed replaces it, keeping reply
     * fields it lacks. Other hits are removed and the window is rebuilt.
     */
    private fun foldLiveAlbum(group: String, seed: ChatSeed): Boolean {
        val ids = (seed.serverMessageIds + seed.serverId)
            .filter { it.isNotBlank() }.toSet()
        val hits = catalog.indices.filter {
            val c = catalog[it]
            (c.kind == ChatItemKind.ALBUM && c.serverId == group) ||
                c.serverId in ids || (c.serverMessageIds.any { m -> m in ids })
        }
        if (hits.isEmpty()) return false
        val keep = hits.first()
        val cur = catalog[keep]
        val merged = if (cur.kind == ChatItemKind.ALBUM &&
            (seed.kind != ChatItemKind.ALBUM || cur.albumItems.size >= seed.albumItems.size)) {
            // The group id itself is not kept among the member ids.
            val folded = (cur.serverMessageIds + ids).filter { it != group }.distinct()
            if (folded == cur.serverMessageIds) cur else cur.copy(serverMessageIds = folded)
        } else
            seed.copy(
                replyStableId = seed.replyStableId.ifBlank { cur.replyStableId },
                replySnippet = seed.replySnippet.ifBlank { cur.replySnippet },
                replyAuthor = seed.replyAuthor.ifBlank { cur.replyAuthor },
                replyAvatarUrl = seed.replyAvatarUrl.ifBlank { cur.replyAvatarUrl },
            )
        // A single hit with nothing to change still counts as folded, so the caller stops there.
        if (merged == cur && hits.size == 1) return true
        catalog[keep] = merged
        // Rows are removed from the highest index down, so the lower indices stay valid.
        for (i in hits.drop(1).sortedDescending()) catalog.removeAt(i)
        shown = minOf(catalog.size, shown.coerceAtLeast(1))
        showWindow(stickToNewest)
        HistoryStore.save(peerId, catalog, historyCursor, historyHasMore)
        return true
    }

    // Отбрасывает сообщения альбомов, которые сейчас отправляет MediaSender.
    private fun withoutOwnUploads(messages: List<ServerMessage>): List<ServerMessage> =
        messages.filterNot {
            MediaSender.ownsGroup(HistoryMessages.albumGroup(it))
        }

    private fun pullNewest() {
        if (cloudChat()) return
        val me = AccountSession.userId
        if (me.isEmpty() || peerId.isEmpty() || !::adapter.isInitialized) return
        // Один запрос в полёте на чат; повторный вызов откладывается
        // и выполняется после завершения текущего.
        if (newestLoading) {
            newestPending = true
            return
        }
        newestLoading = true
        ServerApi.messages(me, peerId, null) { r ->
            newestLoading = false
            if (isDestroyed) return@messages
            r.onSuccess { page -> mergeNewest(page, me) }
            if (newestPending) {
                newestPending = false
                pullNewest()
            } else if (nearOlderEdge()) {
                maybeLoadOlder()
            }
        }
    }

    /**
     * Merges the newest page. Incoming seeds first refresh matching rows through patchMedia. Seeds
     * whose server ids are all unknown are appended; then echoes collapse, quotes resolve and the
     * catalog is sorted again. A stuck list rebuilds its window; otherwise rows are inserted one
     * by one and counted as unread.
     */
    private fun mergeNewest(page: MessagePage, me: String) {
        val fresh = HistoryMessages
            .toSeeds(withoutOwnUploads(page.messages.filter(DeletedMessages::allow)), me, peerAvatar)
            .mapNotNull(DeletedMessages::scrub)
        patchMedia(fresh)
        val known = HashSet<String>()
        catalog.forEach { m ->
            if (m.serverId.isNotEmpty()) known.add(m.serverId)
            for (id in m.serverMessageIds) known.add(id)
        }
        val unseen = fresh.filter { seed ->
            val ids = (seed.serverMessageIds + seed.serverId).filter { it.isNotBlank() }
            // A seed with no server ids is never unseen, and a seed sharing any known id counts as
            // known. With known ids {a, b}, a seed with ids [c] is new and one with [b, d] is not.
            ids.isNotEmpty() && ids.none { it in known }
        }
        if (unseen.isEmpty()) return
        catalog.addAll(unseen)
        // Эхо-дубли схлопываются во всём каталоге, а не только среди новых.
        val uniq = HistoryMessages.resolveQuotes(
            HistoryMessages.collapseEchoes(catalog),
            peerAvatar,
        ).toList()
        catalog.clear()
        catalog.addAll(uniq)
        // Newest first, by time.
        catalog.sortWith(MergeNewestDescComparator())
        // The window grows by the number of new seeds, capped at the catalog size.
        shown = minOf(catalog.size, shown + unseen.size)
        if (stickToNewest) {
            showWindow(reset = true)
        } else {
            // Позицию списка не трогаем — копим счётчик непрочитанных на [down].
            unread += unseen.size
            down.setUnreadCount(unread)
            // Вставляем по одному, от старых к новым.
            unseen.sortedWith(MergeNewestAscComparator()).forEach {
                adapter.insertNewest(it)
            }
            updateDownButton()
        }
        HistoryStore.save(peerId, catalog, historyCursor, historyHasMore)
        // Every message on the page is decrypted, including ones already known.
        page.messages.forEach { m ->
            SignalProtocol.reveal(peerId, m) { applyRevealed(m.id, it) }
        }
        empty.visibility = View.GONE
        historySettled = true
        // The newest catalog entry is reported as read.
        catalog.firstOrNull()?.serverId?.let { ServerApi.markDmRead(AccountSession.userId, peerId, it) }
    }

    /**
     * Mirrors the cloud room into the catalog. A missing room closes the screen only after it was
     * seen once. An empty room whose history is not ready leaves history unsettled. Once rendered,
     * a re-render is skipped when ids, texts, kinds and photo names are all unchanged.
     */
    private fun renderCloud() {
        if (!cloudChat() || !::adapter.isInitialized || !::chrome.isInitialized) return
        val id = CloudChatStore.roomId(peerId) ?: return
        val room = CloudChatStore.room(id)
        if (room == null) {
            if (cloudSeen && !isFinishing) finish()
            return
        }
        cloudSeen = true
        val title = room.title.ifBlank { "Облачный чат" }
        if (title != peerName) {
            peerName = title
            chrome.showCloud(title, id)
        }
        val fresh = CloudChatStore.seeds(room)
        if (fresh.isEmpty() && !CloudChatStore.historyReady(id)) {
            historySettled = false
            return
        }
        if (cloudPinned && fresh.map { it.serverId } == catalog.map { it.serverId } &&
            fresh.map { it.text } == catalog.map { it.text } &&
            fresh.map { it.kind } == catalog.map { it.kind } &&
            fresh.map { it.photoName } == catalog.map { it.photoName }) return
        // The first render lands on the newest entry; later renders keep the position unless the
        // list is stuck.
        val stick = !cloudPinned || stickToNewest
        cloudPinned = true
        catalog.clear()
        catalog.addAll(fresh)
        // Cloud rooms show the whole catalog, with no paging window.
        shown = catalog.size
        showWindow(reset = stick)
    }

    private fun cloudChat(): Boolean = peerId.startsWith("cloud:")

    private fun copyCloudLink(url: String) {
        val cb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cb.setPrimaryClip(ClipData.newPlainText("Ссылка", url))
        Toast.makeText(this, "Ссылка скопирована", Toast.LENGTH_SHORT).show()
    }

    /**
     * Loads cached history. Deleted rows are scrubbed, echoes collapsed and quotes resolved, and
     * uploads still in flight go back at the newest end. The cursor is healed, and the cache is
     * rewritten if any of that changed it. The first window holds up to 44 entries, and then the
     * newest page is fetched.
     */
    private fun openHistory() {
        if (cloudChat()) {
            historySettled = true
            historyHasMore = false
            return
        }
        // Историю читаем с диска вне main-треда, список заполняем на UI-потоке.
        Thread {
            val state = HistoryStore.load(peerId)
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                catalog.clear()
                val seeds = state.seeds.mapNotNull(DeletedMessages::scrub)
                val deduped = HistoryMessages.collapseEchoes(seeds)
                catalog.addAll(HistoryMessages.resolveQuotes(deduped, peerAvatar))
                // Сообщения, которые ещё отправляются, добавляем, если их нет в каталоге.
                for (s in MediaSender.inflight(peerId)) {
                    if (catalog.none { it.id == s.id }) catalog.add(0, s)
                }
                // A cache without a cursor starts paging from its oldest row's server id.
                historyCursor = state.cursor ?: catalog.lastOrNull()?.serverId
                historyHasMore = state.hasMore
                healHistoryCursor()
                // Если что-то схлопнулось или изменился курсор — перезаписываем кэш.
                if (deduped.size < seeds.size || historyCursor != state.cursor ||
                    historyHasMore != state.hasMore)
                    HistoryStore.save(peerId, catalog, historyCursor, historyHasMore)
                shown = minOf(44, catalog.size)
                if (shown > 0) showWindow(reset = true)
                armReactionReveal()
                refreshHead()
            }
        }.start()
    }

    /** Fetches the newest history page and merges it, then tops up older history. */
    private fun refreshHead() {
        if (cloudChat()) return
        val myId = AccountSession.userId
        if (myId.isEmpty() || peerId.isEmpty()) {
            prefetch()
            return
        }
        // If a history request is already running, this returns without fetching or prefetching.
        if (historyLoading) return
        historyLoading = true
        ServerApi.messages(myId, peerId, cursor = null) { result ->
            historyLoading = false
            if (isDestroyed) return@messages
            result.onSuccess { page -> mergeNewest(page, myId) }
            prefetch()
        }
    }

    /** Updates catalog entries that also appear in [fresh]; a grown album regroups the catalog. */
    private fun patchMedia(fresh: List<ChatSeed>) {
        // An empty page changes nothing. Each catalog row is matched against the fresh seeds with
        // sameMessage.
        if (fresh.isEmpty()) return
        var regrouped = false
        var changed = false
        for (i in catalog.indices) {
            val old = catalog[i]
            val remote = fresh.firstOrNull { HistoryMessages.sameMessage(old, it) } ?: continue
            // An album counts as grown when the row was not an album before or the server album
            // has more items, for example 2 items locally and 4 from the server. A grown album
            // takes the server seed, with local reply fields filling its blanks, and forces a
            // regroup. Other changes go through refreshMedia and rebind in place when shown.
            val growsAlbum = remote.kind == ChatItemKind.ALBUM &&
                (old.kind != ChatItemKind.ALBUM || old.albumItems.size < remote.albumItems.size)
            val next = when {
                growsAlbum -> remote.copy(
                    replyStableId = remote.replyStableId.ifBlank { old.replyStableId },
                    replySnippet = remote.replySnippet.ifBlank { old.replySnippet },
                    replyAuthor = remote.replyAuthor.ifBlank { old.replyAuthor },
                    replyAvatarUrl = remote.replyAvatarUrl.ifBlank { old.replyAvatarUrl },
                )
                else -> HistoryMessages.refreshMedia(old, remote)
            }
            if (next != old) {
                catalog[i] = next
                if (growsAlbum) {
                    regrouped = true
                    changed = true
                } else {
                    changed = true
                    if (i < shown && ::adapter.isInitialized) adapter.replaceAt(i, next)
                }
            }
        }
        if (regrouped) {
            val merged = HistoryMessages.resolveQuotes(
                HistoryMessages.collapseEchoes(catalog),
                peerAvatar,
            ).toList()
            catalog.clear()
            catalog.addAll(merged)
            // After regrouping, shown stays within the catalog but is at least 1 while any entry
            // is left; shown 10 with 8 entries becomes 8.
            shown = shown.coerceAtMost(catalog.size).coerceAtLeast(min(catalog.size, 1))
            if (::adapter.isInitialized) showWindow(stickToNewest)
        }
        if (changed && peerId.isNotEmpty()) {
            HistoryStore.save(peerId, catalog, historyCursor, historyHasMore)
        }
        if (changed) {
            // reveal reactions again once the list has been updated
            list.post { revealVisibleReactions() }
        }
    }

    /** Rebuilds the adapter from the shown part of the catalog. */
    private fun showWindow(reset: Boolean) {
        val window = HistoryMessages.annotate(catalog.take(shown))
        adapter.replace(window)
        if (window.isNotEmpty()) {
            // nextMessageId is raised to the largest shown id so later local ids do not collide;
            // with shown ids up to 512, the next local id is 513.
            nextMessageId = max(nextMessageId, window.maxOf { it.id })
        }
        // reset jumps to the newest row and makes the list stick to it.
        if (reset) {
            list.scrollToPosition(0)
            stickToNewest = true
        }
        historySettled = true
        root.requestLayout()
    }

    /** Server id of the oldest catalog entry that has one; null if none has. */
    private fun olderAnchor(): String? =
        catalog.lastOrNull { it.serverId.isNotBlank() }?.serverId

    /** Re-anchors the history cursor at the oldest known server entry and re-enables paging. */
    private fun healHistoryCursor() {
        // With no server-backed entry there is nothing to anchor on. Moving to a new anchor also
        // turns paging back on.
        val anchor = olderAnchor() ?: return
        if (historyCursor != anchor) {
            historyCursor = anchor
            historyHasMore = true
        }
    }

    /** Loads the next older history page while fewer than 44 entries are buffered beyond the shown ones. */
    private fun prefetch() {
        if (cloudChat()) return
        val myId = AccountSession.userId
        healHistoryCursor()
        // Nothing is fetched without an account or peer, while a request runs, or when no more
        // history exists. An empty catalog is then marked settled so the placeholder can show.
        if (myId.isEmpty() || peerId.isEmpty() || historyLoading || !historyHasMore) {
            if (catalog.isEmpty()) {
                historySettled = true
                root.requestLayout()
            }
            return
        }
        val buffered = catalog.size - shown
        // Example: a catalog of 100 with shown 60 leaves 40 buffered, under 44, so the next page
        // is fetched. With 104 entries, 44 are buffered and fetching stops.
        if (buffered >= 44) return

        val anchor = olderAnchor()
        // The oldest known server id takes precedence over the stored cursor.
        val cursor = anchor ?: historyCursor

        historyLoading = true
        ServerApi.messages(myId, peerId, cursor = cursor) { result ->
            historyLoading = false
            if (isDestroyed) return@messages
            result.onSuccess { page -> absorb(page, myId, cursor) }
            result.onFailure {
                historySettled = true
                root.requestLayout()
                // A 401 shows the login screen only when the session is logged out.
                if (it is ServerException && it.code == 401 && !AccountSession.isLoggedIn()) {
                    AccountSession.showLoginIfVisible()
                }
            }
        }
    }

    /** Merges an older history page into the catalog, advances the cursor and starts decryption. */
    private fun absorb(page: MessagePage, userId: String, anchor: String?) {
        val fresh = HistoryMessages.toSeeds(
            withoutOwnUploads(page.messages.filter { DeletedMessages.allow(it) }),
            userId,
            peerAvatar
        ).mapNotNull(DeletedMessages::scrub)
        patchMedia(fresh)
        val had = catalog.mapTo(HashSet()) { it.serverId }
        // had.add returns false for ids already present, so duplicates inside the page are dropped
        // too.
        val newForCatalog = fresh.filter { it.serverId.isNotEmpty() && had.add(it.serverId) }
        val nextCursor = page.nextCursor

        // The page added nothing and gave no new cursor. If the oldest known entry now differs
        // from the anchor that was used, paging restarts from it; otherwise paging stops and the
        // cursor settles on the oldest known entry.
        if (newForCatalog.isEmpty() && (nextCursor == null || nextCursor == anchor)) {
            // Nothing new behind the cursor: re-anchor at the oldest known entry, or stop paging.
            val widen = olderAnchor()
            if (widen != null && anchor != widen) {
                historyCursor = widen
                historyHasMore = true
            } else {
                historyHasMore = false
                historyCursor = widen ?: historyCursor
            }
        } else {
            val shownBefore = catalog.take(shown).map { it.serverId }
            catalog.addAll(newForCatalog)
            val merged = HistoryMessages.resolveQuotes(
                HistoryMessages.collapseEchoes(catalog),
                peerAvatar,
            ).toList()
            catalog.clear()
            catalog.addAll(merged)
            if (catalog.size > 1) catalog.sortWith(AbsorbDescComparator())
            // More pages exist only if the server says so and returned a cursor.
            historyHasMore = page.hasMore && !nextCursor.isNullOrBlank()
            historyCursor = olderAnchor() ?: nextCursor

            // Rebuild the list only on the first page or when the shown entries changed.
            val shownAfter = catalog.take(shown).map { it.serverId }
            // The first page fills the initial window of up to 44. Later pages rebuild only when
            // the shown slice changed and the list is stuck, so a list away from the newest end
            // keeps its rows.
            if (shown == 0) {
                shown = min(44, catalog.size)
                showWindow(reset = true)
            } else if (shownBefore != shownAfter && stickToNewest) {
                showWindow(reset = true)
            }
        }
        HistoryStore.save(peerId, catalog, historyCursor, historyHasMore)
        for (wire in page.messages) {
            SignalProtocol.reveal(peerId, wire) { plain -> applyRevealed(wire.id, plain) }
        }
        historySettled = true
        root.requestLayout()
        // Near the older end, the new entries are revealed now; otherwise prefetching continues
        // until 44 are buffered.
        if (nearOlderEdge()) revealOlder()
        else if (historyHasMore && catalog.size - shown < 44) prefetch()
    }

    /**
     * In the reversed list, the last visible position is the oldest row on screen. With 100 items
     * and last visible 80, 80 >= 76, so the list is near the edge.
     */
    private fun nearOlderEdge(): Boolean {
        if (!::adapter.isInitialized || adapter.itemCount == 0) return false
        val oldest = layoutManager.findLastVisibleItemPosition()
        return oldest >= 0 && oldest >= adapter.itemCount - 24
    }

    /** Shows up to 16 more catalog entries at the older end of the list. */
    private fun revealOlder() {
        // Example: shown 44 of 70 reveals 16 more, bringing shown to 60. With nothing buffered, it
        // fetches instead.
        val more = min(16, catalog.size - shown)
        if (more <= 0) {
            prefetch()
            return
        }
        val seedsBefore = shown
        shown += more
        val window = HistoryMessages.annotate(catalog.take(shown))
        // The previously oldest shown row is rebound with its annotation computed against the
        // newly revealed neighbour.
        if (seedsBefore > 0) adapter.replaceAt(seedsBefore - 1, window[seedsBefore - 1])
        adapter.appendOlder(window.subList(seedsBefore, shown))
        if (historyHasMore && catalog.size - shown < 44) prefetch()
    }

    /** Shows or loads older entries once the list is scrolled near its older end. */
    private fun maybeLoadOlder() {
        if (peerId.isEmpty() || !::adapter.isInitialized || adapter.itemCount == 0) return
        if (!nearOlderEdge()) return
        if (catalog.size > shown) revealOlder() else prefetch()
    }

    /**
     * Deletes a bubble, or one album item when mediaIndex is valid. A bubble still uploading is
     * cancelled and dusted whole. Otherwise the adapter row changes inside keepBottomAnchor and
     * the catalog follows the adapter's result. The server ids are then queued for deletion, for
     * everyone or only for this account.
     */
    private fun deleteMessage(localId: Int, mediaIndex: Int, forBoth: Boolean) {
        val seed = adapter.seedOf(localId) ?: return
        val albumItem = seed.kind == ChatItemKind.ALBUM && mediaIndex in seed.albumItems.indices
        val snap = UploadIndicator.get(localId)
        if (snap != null) {
            // Still uploading: cancel the upload and dust the whole bubble.
            playDust(localId, -1)
            MediaSender.cancel(localId)
            // The cancel path does not run keepBottomAnchor, so the pending dust flags are cleared
            // here.
            pendingDustGlide = false
            pendingDustRemovesRow = false
            IosHaptics.impact(list, IosHaptics.Impact.MEDIUM)
            empty.setVisibility(if (adapter.isEmpty && historySettled) View.VISIBLE else View.GONE)
            updateDownButton()
            return
        }
        input.cancelEdit(localId)
        playDust(localId, if (albumItem) mediaIndex else -1)
        // playDust set the pending flags just before, so keepBottomAnchor takes the glide path
        // when a snapshot was made.
        val removed = keepBottomAnchor(localId) { adapter.deleteMedia(localId, mediaIndex) }
        if (removed) {
            val idx = catalog.indexOfFirst { it.id == localId }
            if (idx >= 0) {
                val updated = adapter.seedOf(localId)
                // No seed left means the whole row went; otherwise the shrunk album replaces the
                // catalog entry.
                if (updated == null) {
                    catalog.removeAt(idx)
                    if (idx < shown) shown = (shown - 1).coerceAtLeast(0)
                } else catalog[idx] = updated
                if (peerId.isNotEmpty()) HistoryStore.save(peerId, catalog, historyCursor, historyHasMore)
            }
            if (peerId.isNotEmpty()) {
                // Deleting for everyone applies only to our own messages.
                val scope = if (forBoth && seed.outgoing) "everyone" else "me"
                val ids = seed.remoteIds(mediaIndex).toMutableList()
                // Deleting a whole album also queues the album's own server id alongside its
                // members.
                if (!albumItem && seed.kind == ChatItemKind.ALBUM && seed.serverId.isNotBlank()) ids += seed.serverId
                DeletedMessages.enqueue(ids.distinct(), scope)
            }
            IosHaptics.impact(list, IosHaptics.Impact.MEDIUM)
            empty.setVisibility(if (adapter.isEmpty && historySettled) View.VISIBLE else View.GONE)
            updateDownButton()
        }
    }

    /** Thanos: snapshot the bubble, vanish it, burst grains over the gone rect. Runs while
     * the cell is still bound (before the rebind) so the bitmap is view-derived; `mediaIndex`
     * scopes the snap to the deleted photo cell (-1 = whole bubble). When the burst ends the
     * item animator finishes the row's removal. */
    private fun playDust(localId: Int, mediaIndex: Int) {
        val vh = list.findViewHolderForItemId(localId.toLong()) ?: return
        val cell = vh.itemView as? ChatMessageCell ?: return
        val bitmap = cell.snapshotExtracted(mediaIndex) ?: return
        val rect = cell.bubbleScreenRect(mediaIndex)
        if (rect.width() < 2f || rect.height() < 2f) { bitmap.recycle(); return }
        val loc = IntArray(2)
        dust.getLocationOnScreen(loc)
        // The bubble rect is moved from screen coordinates into the dust overlay's coordinates.
        rect.offset(-loc[0].toFloat(), -loc[1].toFloat())
        // The row goes away unless one item of a multi-item album is deleted.
        val removesRow = mediaIndex < 0 || cell.seed?.kind != ChatItemKind.ALBUM ||
            (cell.seed?.albumItems?.size ?: 0) <= 1
        // These flags are read by the next keepBottomAnchor call, which deleteMessage makes right
        // after.
        pendingDustGlide = true
        pendingDustRemovesRow = removesRow
        dust.play(bitmap, rect, {
            // Whole-bubble delete: hide the cell, scoped to `localId` so a recycled cell is left alone.
            if (mediaIndex < 0 && cell.seed?.id == localId) { cell.alpha = 0f; cell.visibility = View.INVISIBLE }
        }, {
            (list.itemAnimator as? ChatListItemAnimator)?.finishThanos(vh)
        })
    }

    /**
     * Entering edit mode drops a pending reply.
     */
    private fun beginEdit(seed: ChatSeed) {
        if (!seed.canEdit()) return
        pendingQuote = null
        input.beginEdit(seed)
    }

    /**
     * Applies the edit locally first, then sends it. On failure the previous row is restored in
     * catalog and adapter and a toast is shown. Without a peer, only the local change happens.
     */
    private fun commitEdit(seed: ChatSeed, text: String) {
        val idx = catalog.indexOfFirst { it.id == seed.id || it.serverId == seed.serverId }
        val current = if (idx >= 0) catalog[idx] else seed
        val edited = current.copy(text = text, edited = true)
        if (idx >= 0) {
            catalog[idx] = edited
            adapter.replaceById(edited.id, edited)
            if (peerId.isNotEmpty()) HistoryStore.save(peerId, catalog, historyCursor, historyHasMore)
        }
        if (peerId.isEmpty()) return
        MessageTransport.editText(peerId, edited, text) { ok ->
            if (!isDestroyed && !ok) {
                val rollbackIdx = catalog.indexOfFirst { it.id == edited.id }
                if (rollbackIdx >= 0) {
                    catalog[rollbackIdx] = current
                    adapter.replaceById(current.id, current)
                    HistoryStore.save(peerId, catalog, historyCursor, historyHasMore)
                }
                Toast.makeText(this, "Не удалось изменить сообщение", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Applies an edit received for [messageId]. Returns false when no loaded message
     * matches it. */
    private fun applyLiveEdit(messageId: String, text: String): Boolean {
        val idx = catalog.indexOfFirst { it.serverId == messageId || messageId in it.serverMessageIds }
        if (idx < 0) return false
        val cur = catalog[idx]
        // Already shown as edited with this text, so nothing changes and the edit still counts as
        // applied.
        if (cur.text == text && cur.edited) return true
        val updated = cur.copy(text = text, edited = true)
        catalog[idx] = updated
        adapter.replaceById(updated.id, updated)
        // Ends a local edit of the same message, if one is open.
        input.cancelEdit(updated.id)
        HistoryStore.save(peerId, catalog, historyCursor, historyHasMore)
        return true
    }

    /**
     * Sends text. A cloud room sends through CloudChatStore. With no peer, a local echo is shown
     * and a demo reply arrives 650 ms later. Otherwise the seed, with any pending quote, is placed
     * and sent.
     */
    private fun send(text: String) {
        if (composerBlocked()) return
        if (cloudChat()) {
            val roomId = CloudChatStore.roomId(peerId) ?: return
            CloudChatStore.sendText(roomId, text)
            return
        }
        val seed = if (peerId.isEmpty()) {
            // No chat identity: a local echo only. Any pending quote is dropped.
            takeQuote()
            nextMessageId += 1
            ChatSeed(nextMessageId, true, ChatItemKind.TEXT, text, SeedMessages.nowClock())
        } else withQuote(MessageTransport.textSeed(text, null)).also { placeOutgoing(it) }
        if (peerId.isEmpty()) {
            adapter.insertNewest(seed)
            stickers.setPresented(false)
            input.setStickerPickerPresented(false)
            pinToNewest()
            // Demo-only: a reply bubble arrives shortly after the local echo.
            AndroidUtilities.runOnUiThread({ insertIncoming(text) }, 650L)
            return
        }
        MessageTransport.sendText(peerId, seed)
    }

    /**
     * Cloud rooms upload instead. For example, 23 items go out as groups of 10, 10 and 3, and only
     * the first group is quoted.
     */
    private fun sendPicked(items: List<ChatPickedMedia>, caption: String = "") {
        if (composerBlocked()) return
        if (items.isEmpty()) return
        if (cloudChat()) { sendCloudPicked(items, caption); return }
        // Albums of up to 10 items; the caption rides the first chunk.
        items.chunked(10).forEachIndexed { index, chunk ->
            sendPickedGroup(chunk, if (index == 0) caption else "", quoted = index == 0)
        }
    }

    /** One picked item becomes a photo/video bubble, several become an album. */
    private fun sendPickedGroup(items: List<ChatPickedMedia>, caption: String, quoted: Boolean) {
        var seed = if (items.size == 1) {
            nextMessageId += 1
            val media = items.first()
            ChatSeed(
                nextMessageId,
                true,
                if (media.isVideo) ChatItemKind.VIDEO else ChatItemKind.PHOTO,
                caption,
                SeedMessages.nowClock(),
                photoName = media.imageKey,
                photoAspect = media.aspect,
                videoUri = media.videoUri,
                videoDuration = media.duration,
            )
        } else {
            // A random album id becomes the seed's server id, and its stable integer becomes the
            // local id.
            val albumId = "album-" + UUID.randomUUID()
            ChatSeed(
                HistoryMessages.stableInt(albumId),
                true,
                ChatItemKind.ALBUM,
                caption,
                SeedMessages.nowClock(),
                albumItems = items.map { media ->
                    ChatAlbumItem(
                        media.imageKey,
                        media.aspect,
                        media.isVideo,
                        videoUri = media.videoUri,
                        videoDuration = media.duration,
                    )
                },
                serverId = albumId,
            )
        }
        if (quoted) seed = withQuote(seed)
        if (peerId.isEmpty()) {
            adapter.insertNewest(seed)
            pinToNewest()
            return
        }
        catalog.add(0, seed)
        shown += 1
        // The upload state is set before insertion, so the new bubble binds with the preparing
        // dial.
        UploadIndicator.put(seed.id, UploadSnap.preparing())
        adapter.insertNewest(seed)
        pinToNewest()
        historySettled = true
        empty.setVisibility(View.GONE)
        MediaSender.enqueue(this, peerId, seed, items)
    }

    /** Cloud chat: the picked media is handled for the room on a background thread. */
    private fun sendCloudPicked(items: List<ChatPickedMedia>, caption: String) {
        // Resolves the room, then runs the preparation on a background thread.
        val roomId = CloudChatStore.roomId(peerId) ?: return
        Thread { sendCloudPicked(items, caption, roomId) }.start()
    }

    // Prepares the picked media off the main thread, then uploads photos and videos
    // and sends the text. A premium limit notice is shown at most once per batch.
    private fun sendCloudPicked(items: List<ChatPickedMedia>, text: String, chatId: String) {
        Thread {
            val photos = ArrayList<ByteArray>()
            val files = ArrayList<Pair<String, File>>()
            var failed = false
            var noticeShown = false
            for (media in items) {
                try {
                    if (media.isVideo) {
                        val uri = media.videoUri?.let { Uri.parse(it) }
                        if (uri == null) {
                            failed = true
                            continue
                        }
                        // Videos are checked against PremiumStore by byte size, which is -1 when
                        // unknown. A denied video is skipped, and a notice shows once per batch.
                        val denial = PremiumStore.uploadDenial(openLength(uri))
                        if (denial != null) {
                            if (!noticeShown) {
                                noticeShown = true
                                AndroidUtilities.runOnUiThread({
                                    if (!isDestroyed) PremiumNotice.show(this, denial)
                                })
                            }
                            continue
                        }
                        // The copy gets a cleaned display name, with a .mp4 fallback.
                        val name = cloudFileName(pickedDisplayName(uri), "video.mp4")
                        val file = copyPickedFile(uri, name)
                        if (file == null) {
                            failed = true
                            continue
                        }
                        files.add(name to file)
                        continue
                    }
                    // Photos are re-encoded to JPEG. A denied or unreadable photo is skipped, and
                    // only an unreadable one counts as failed.
                    val bytes = cloudPhotoJpeg(media)
                    val denial = bytes?.let { PremiumStore.uploadDenial(it.size.toLong()) }
                    if (denial == null) {
                        if (bytes == null) {
                            failed = true
                            continue
                        }
                        photos.add(bytes)
                        continue
                    }
                    if (!noticeShown) {
                        noticeShown = true
                        AndroidUtilities.runOnUiThread({
                            if (!isDestroyed) PremiumNotice.show(this, denial)
                        })
                    }
                } catch (e: Exception) {
                    failed = true
                }
            }
            // Back on the UI thread: if the screen is gone, the copied files are deleted;
            // otherwise the uploads start and the caption goes out as text.
            AndroidUtilities.runOnUiThread({
                if (isDestroyed) {
                    for (pair in files) {
                        pair.second.delete()
                    }
                } else {
                    // pending counts the uploads still to finish. With nothing to upload and a
                    // failure, the toast shows at once.
                    var pending = photos.size + files.size
                    var failedAny = failed
                    if (pending == 0 && failed) {
                        Toast.makeText(this, "Не удалось отправить", Toast.LENGTH_SHORT).show()
                    }

                    // Counts finished uploads and reports a failure once all are done.
                    fun finishOne(ok: Boolean) {
                        // One toast follows the last upload if anything failed. For 2 photos and 1
                        // video, pending starts at 3, and after one failure the toast comes with
                        // the third callback.
                        if (!ok) failedAny = true
                        pending--
                        if (pending <= 0 && !isDestroyed && failedAny) {
                            Toast.makeText(this, "Не удалось отправить", Toast.LENGTH_SHORT).show()
                        }
                    }

                    for (bytes in photos) {
                        CloudChatStore.upload(chatId, "photo.jpg", bytes) { ok -> finishOne(ok) }
                    }
                    for ((name, file) in files) {
                        // The temporary copy is deleted whatever the outcome.
                        CloudChatStore.upload(chatId, name, file) { ok ->
                            file.delete()
                            finishOne(ok)
                        }
                    }
                    if (text.isNotBlank()) {
                        CloudChatStore.sendText(chatId, text)
                    }
                }
            })
        }.start()
    }

    // Re-encodes the picked photo as JPEG, from its source or from the cached bitmap.
    private fun cloudPhotoJpeg(item: ChatPickedMedia): ByteArray? {
        // A photo with a source URI is read and decoded with EXIF rotation. Otherwise a copy of
        // the cached bitmap is used, so the recycle below leaves the cache untouched. Input of 32
        // bytes or fewer counts as unreadable.
        val source = ChatPhotoStore.source(item.imageKey)
        val bitmap = if (source != null) {
            val bytes = contentResolver.openInputStream(source).use { it?.readBytes() }
                ?: return null
            if (bytes.size <= 32) return null
            decodeOriented(bytes)
        } else {
            ChatPhotoStore.getCached(item.imageKey)?.let {
                it.copy(it.config ?: Bitmap.Config.ARGB_8888, false)
            }
        } ?: return null
        val out = java.io.ByteArrayOutputStream()
        // Encodes at JPEG quality 86.
        val ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 86, out)
        bitmap.recycle()
        return if (ok && out.size() > 32) out.toByteArray() else null
    }

    // Decodes downsampled by powers of two, then applies the EXIF rotation.
    private fun decodeOriented(raw: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Halves the sample until the longer side would drop below 2560 px. An 8000 px image gives
        // sample 2 (4000 px), and a 4000 px image stays at sample 1.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 2560) sample *= 2
        val bitmap = BitmapFactory.Options().let {
            it.inSampleSize = sample
            BitmapFactory.decodeByteArray(raw, 0, raw.size, it)
        } ?: return null
        val degrees = runCatching {
            when (android.media.ExifInterface(raw.inputStream()).getAttributeInt(
                android.media.ExifInterface.TAG_ORIENTATION,
                android.media.ExifInterface.ORIENTATION_NORMAL,
            )) {
                android.media.ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                android.media.ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                android.media.ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        }.getOrDefault(0f)
        if (degrees == 0f) return bitmap
        val rotated = Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height,
            android.graphics.Matrix().apply { postRotate(degrees) }, true,
        )
        // createBitmap may hand back the same instance, so the source is recycled only when a new
        // bitmap was made.
        if (rotated != bitmap) bitmap.recycle()
        return rotated
    }

    /**
     * Size of the picked file in bytes, or -1 when it cannot be opened or measured.
     */
    private fun openLength(uri: Uri): Long =
        runCatching { contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } }
            .getOrNull() ?: -1L

    // Strips control characters and path separators; a name without an extension
    // takes the one of the fallback name.
    private fun cloudFileName(raw: String, fallback: String): String {
        // Example: "clip" with fallback "video.mp4" becomes "clip.mp4", and a blank name becomes
        // the fallback. Names are cut to 120 characters.
        val cleaned = raw.replace(Regex("[\\u0000-\\u001f]"), "").replace('/', '_').replace('\\', '_').trim()
            .take(120).ifBlank { fallback }
        if (cleaned.contains('.')) return cleaned
        val extension = fallback.substringAfterLast('.', "")
        return if (extension.isNotEmpty() && extension != fallback) "$cleaned.$extension" else cleaned
    }

    /**
     * Opens the peer overview; overviewLauncher handles its result.
     */
    private fun openPeerOverview() {
        if (peerId.isEmpty()) return
        overviewLauncher.launch(PeerOverviewActivity.intent(this, peerId, peerName, peerAvatar))
    }

    private fun focusSeed(id: Int) {
        // The overview reads HistoryStore, whose ids derive from server ids; a sent row keeps its local id.
        val index = quoteIndex(id.toString()).takeIf { it >= 0 }
            ?: catalog.indexOfFirst { it.serverId.isNotEmpty() && HistoryMessages.stableInt(it.serverId) == id }
        // A found row is revealed even when it lies beyond the current window.
        if (index >= 0) revealQuote(index)
    }

    // Scrolls to the message if it is loaded, otherwise loads the window around it.
    private fun jumpToMessage(serverId: String) {
        val index = quoteIndex(serverId)
        if (index >= 0) {
            revealQuote(index)
        } else {
            loadQuoteWindow(serverId)
        }
    }

    // Server id to pin for a seed: an album uses its first member's id; "album-" ids can't be pinned.
    private fun pinTarget(seed: ChatSeed): String? {
        // An album with members ["m1", "m2"] pins "m1". A seed whose only id begins with "album-"
        // gives null.
        val members = seed.serverMessageIds.filter { it.isNotBlank() }
        val id = if (seed.kind == ChatItemKind.ALBUM || seed.serverId.isBlank()) {
            members.firstOrNull()
        } else {
            seed.serverId
        }
        return id.takeUnless { it.isNullOrBlank() || it.startsWith("album-") }
    }

    /**
     * A seed is pinned when any pin id matches one of its server ids.
     */
    private fun isPinned(seed: ChatSeed): Boolean {
        val ids = seed.serverMessageIds + seed.serverId
        return pinIds.any { it in ids }
    }

    /**
     * Loads pins for a direct chat. Stored pins come first when none are loaded, and the server
     * list then replaces them.
     */
    private fun loadPins() {
        if (cloudChat()) return
        if (peerId.isEmpty() || !::pinnedBar.isInitialized) return
        // Stored pins first, then the server list.
        if (pinIds.isEmpty()) {
            pinIds = PinStore.load(peerId)
            renderPins()
        }
        ServerApi.pins(peerId) { result -> result.onSuccess { applyPins(it) } }
    }

    /**
     * Keeps the server's pins in order, caching a seed for each pin message that is not deleted,
     * and stores the ids.
     */
    private fun applyPins(pins: List<ServerApi.ServerPin>) {
        if (isDestroyed) return
        val myId = AccountSession.userId
        pins.forEach { pin ->
            val msg = pin.message ?: return@forEach
            if (!DeletedMessages.allow(msg)) return@forEach
            val seed = HistoryMessages.toSeeds(listOf(msg), myId, peerAvatar).firstOrNull()
                ?.let { DeletedMessages.scrub(it) } ?: return@forEach
            pinSeeds[pin.messageId] = seed
        }
        pinIds = pins.map { it.messageId }
        PinStore.save(peerId, pinIds)
        renderPins()
    }

    /**
     * Each pin resolves to its catalog seed, or to the cached seed when the message is not loaded.
     */
    private fun renderPins(focus: String? = null) {
        if (!::pinnedBar.isInitialized) return
        val items = pinIds.map { id ->
            val index = quoteIndex(id)
            ChatPinnedBar.Item(
                id,
                if (index >= 0) catalog[index] else pinSeeds[id],
            )
        }
        pinnedBar.bind(items, focus)
    }

    /**
     * Unpinning needs no choice; pinning asks whether to pin for both sides or only here.
     */
    private fun askPin(seed: ChatSeed) {
        if (isPinned(seed)) {
            togglePin(seed, forBoth = false)
            return
        }
        val name = peerName.ifBlank { chrome.titleText }.ifBlank { "Собеседник" }
        GlassChoicePrompt.show(
            this,
            Icons.pinnedClip(48f),
            "Закрепить сообщение",
            "Для обоих — $name тоже увидит закреп, а в чате появится отметка. " +
                "Только у себя — увидите только вы.",
            listOf(
                GlassChoicePrompt.Choice("Закрепить для обоих") { togglePin(seed, forBoth = true) },
                GlassChoicePrompt.Choice("Только у себя") { togglePin(seed, forBoth = false) },
            ),
        )
    }

    /**
     * Optimistic toggle: the local pin list changes first, sorted newest first by message time,
     * and an unpin also drops the album's member ids. The server reply replaces the list and may
     * carry a notice message shown in the chat. A failure restores the previous list.
     */
    private fun togglePin(seed: ChatSeed, forBoth: Boolean) {
        val messageId = pinTarget(seed) ?: return
        val wasPinned = isPinned(seed)
        val nextPinned = !wasPinned
        val previous = pinIds

        pinSeeds[messageId] = seed
        pinIds = if (nextPinned) {
            (pinIds + messageId).distinct()
                .sortedByDescending { id ->
                    val index = quoteIndex(id)
                    val pinned = if (index >= 0) catalog[index] else pinSeeds[id]
                    // Pins whose seed is unknown sort last, with time 0.
                    pinned?.let { HistoryMessages.orderMillis(it.createdAtMillis) } ?: 0L
                }
        } else {
            pinIds.filterNot {
                it == messageId || seed.serverMessageIds.contains(it)
            }
        }
        renderPins(focus = if (nextPinned) messageId else null)

        ServerApi.setPinned(messageId, nextPinned, forBoth) { result ->
            result.onSuccess { pins ->
                applyPins(pins.pins)
                pins.notice?.takeIf { !isDestroyed }?.let(::acceptLive)
            }
            if (result.isFailure && !isDestroyed) {
                pinIds = previous
                renderPins()
                Toast.makeText(
                    this,
                    if (nextPinned) "Не удалось закрепить сообщение"
                    else "Не удалось открепить сообщение",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }

    /**
     * The unpin sheet offers the single pin, plus unpinning all when more than one pin exists.
     */
    private fun askUnpin(messageId: String) {
        val choices = mutableListOf(
            GlassChoicePrompt.Choice("Открепить", destructive = true) {
                val index = quoteIndex(messageId)
                val seed = if (index >= 0) catalog[index] else pinSeeds[messageId]
                if (seed != null) {
                    togglePin(seed, forBoth = false)
                } else {
                    unpinById(messageId)
                }
            },
        )
        if (pinIds.size > 1) {
            choices.add(
                GlassChoicePrompt.Choice("Открепить все", destructive = true) {
                    unpinAll()
                },
            )
        }
        GlassChoicePrompt.show(
            this@ChatActivity,
            Icons.pinnedClip(48f),
            "Закреплённое сообщение",
            "",
            choices,
        )
    }

    /**
     * Unpins by id when no seed is known, rolling back on failure.
     */
    private fun unpinById(messageId: String) {
        val previous = pinIds
        pinIds = pinIds - messageId
        renderPins()
        ServerApi.setPinned(messageId, pinned = false, forBoth = false) { result ->
            result.onSuccess { pins ->
                applyPins(pins.pins)
                pins.notice?.takeIf { !isDestroyed }?.let(::acceptLive)
            }
            if (result.isFailure && !isDestroyed) {
                pinIds = previous
                renderPins()
            }
        }
    }

    /**
     * Clears all pins locally and then on the server; a failure restores them.
     */
    private fun unpinAll() {
        val previous = pinIds
        pinIds = emptyList()
        renderPins()
        ServerApi.clearPins(peerId) { result ->
            if (isDestroyed) return@clearPins
            result.onSuccess { pins ->
                applyPins(pins.pins)
                pins.notice?.let(::acceptLive)
            }.onFailure {
                pinIds = previous
                renderPins()
                Toast.makeText(
                    this,
                    "Не удалось открепить сообщения",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }

    /**
     * Starts an audio call; the keyboard is hidden and an active recording handled first.
     */
    private fun startCall() {
        if (peerId.isEmpty()) return
        input.hideKeyboard()
        if (::recordHud.isInitialized) recordHud.keepInterrupted()
        CallStarter.start(
            this,
            id = peerId,
            name = peerName.ifBlank { chrome.titleText },
            avatar = peerAvatar,
            video = false,
        )
    }

    private fun showCallPrompt() {
        if (peerId.isEmpty()) return
        input.hideKeyboard()
        callPrompt.show(peerName.ifBlank { chrome.titleText })
    }

    /**
     * Sends a sticker. A caption that only repeats the sticker's name, id or file name is dropped,
     * such as "cat.gif" for a sticker named cat with a gif extension. A server-relative URL is
     * made absolute for the bubble.
     */
    private fun sendSticker(selection: ChatStickerSelection, caption: String) {
        if (composerBlocked()) return
        if (cloudChat()) return
        stickers.setPresented(false)
        input.setStickerPickerPresented(false)
        val item = selection.sticker
        val fileName = item.fileName
        // A caption that only repeats the sticker's own name or file name is dropped.
        val cleaned = caption.trim().takeIf { text ->
            text.isNotEmpty() &&
                text != item.name &&
                text != fileName &&
                text != item.stickerId &&
                text != "${item.stickerId}.gif" &&
                text != "${item.name}.${item.fileExtension}"
        }.orEmpty()
        val (messageId, seq) = MessageTransport.freshId()
        val seed = withQuote(ChatSeed(
            id = seq,
            outgoing = true,
            kind = ChatItemKind.STICKER,
            text = cleaned,
            time = SeedMessages.nowClock(),
            createdAtMillis = System.currentTimeMillis(),
            serverId = messageId,
            serverMessageIds = listOf(messageId),
            stickerName = item.url.takeIf { it.isNotBlank() }?.let(ServerApi::absolute) ?: item.name,
            packId = item.packId,
        ))
        if (peerId.isEmpty()) {
            adapter.insertNewest(seed)
            pinToNewest()
            updateDownButton()
            return
        }
        placeOutgoing(seed)
        val source = stickerSource(item).takeIf { it.isNotEmpty() } ?: return
        MessageTransport.sendSticker(this, peerId, seed, source, item.packId, fileName, cleaned)
    }

    /**
     * "Галерея" picks images and videos, and "Файлы" opens any document type.
     */
    private fun askFileSource() {
        AlertDialog.Builder(this)
            .setTitle("Отправить файл")
            .setItems(arrayOf("Галерея", "Файлы")) { _, which ->
                if (which == 0) {
                    pickGalleryFiles.launch(PickVisualMediaRequest(
                        ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                } else {
                    pickDocuments.launch(arrayOf("*/*"))
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /** Copies one picked file off the main thread, then sends it as a file bubble. */
    private fun deliverPickedFile(uri: Uri) {
        val name = pickedDisplayName(uri)
        val mime = contentResolver.getType(uri) ?: ""
        Thread {
            val copy = copyPickedFile(uri, name)
            AndroidUtilities.runOnUiThread({
                if (isDestroyed) {
                    copy?.delete()
                    return@runOnUiThread
                }
                if (copy == null) {
                    Toast.makeText(this, "Не удалось прочитать файл", Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                sendFileBubble(copy, name, mime)
            })
        }.start()
    }
    /**
     * Display name from the content provider, else the last path segment without its query, else
     * "Файл".
     */
    private fun pickedDisplayName(uri: Uri): String {
        if (uri.scheme == "content") {
            try {
                contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cur ->
                        if (cur.moveToFirst()) {
                            val idx = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            if (idx >= 0) cur.getString(idx)?.takeIf { it.isNotBlank() }?.let { return it }
                        }
                    }
            } catch (_: Throwable) {
                // Имя файла не критично: дальше возьмём запасной вариант.
            }
        }
        return uri.lastPathSegment?.substringAfterLast('/')?.substringBefore('?')?.takeIf { it.isNotBlank() }
            ?: "Файл"
    }

/**
 * Copies into the cache outbox. Characters not allowed in file names become underscores, and the
 * name is cut to 96 characters. The millisecond prefix keeps two picks with the same name apart.
 * An empty or failed copy is deleted and null returned.
 */
private fun copyPickedFile(uri: Uri, name: String): File? {
    val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(96).ifBlank { "Файл" }
    val dest = File(cacheDir, "outbox/${System.currentTimeMillis()}-$safe")
    dest.parentFile?.mkdirs()
    return try {
        contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(dest).use { output -> input.copyTo(output) }
            if (dest.length() <= 0L) {
                dest.delete()
                null
            } else {
                dest
            }
        }
    } catch (_: Throwable) {
        dest.delete()
        null
    }
}

/**
 * Sends a copied file. A blocked composer or a missing cloud room deletes the copy, and a cloud
 * room uploads it and deletes it afterwards. A direct chat places a file bubble with the file's
 * size and hands the file to MessageTransport.
 */
private fun sendFileBubble(file: File, name: String, mime: String) {
    if (composerBlocked()) {
        file.delete()
        return
    }
    if (cloudChat()) {
        val room = CloudChatStore.roomId(peerId)
        if (room == null) {
            file.delete()
            return
        }
        CloudChatStore.upload(room, cloudFileName(name, "file"), file) { ok ->
            file.delete()
            if (!ok && !isDestroyed) {
                android.widget.Toast.makeText(
                    this,
                    "Не удалось отправить",
                    android.widget.Toast.LENGTH_SHORT,
                ).show()
            }
        }
        return
    }
    val (messageId, localId) = MessageTransport.freshId()
    val seed = withQuote(
        ChatSeed(
            id = localId,
            outgoing = true,
            kind = ChatItemKind.FILE,
            text = "",
            time = SeedMessages.nowClock(),
            createdAtMillis = System.currentTimeMillis(),
            serverId = messageId,
            serverMessageIds = listOf(messageId),
            fileName = name,
            byteSize = file.length(),
        ),
    )
    val active = peerId
    if (active.isEmpty()) {
        adapter.insertNewest(seed)
        pinToNewest()
        updateDownButton()
        return
    }
    placeOutgoing(seed)
    MessageTransport.sendFile(this, active, seed, file, name, mime)
}

/**
 * Sends a recorded voice as a VOICE seed pointing at the local file. Cloud rooms and blocked
 * composers discard the recording.
 */
private fun deliverVoice(file: File, duration: Double, wave: String?) {
    if (composerBlocked()) {
        file.delete()
        return
    }
    if (cloudChat()) {
        file.delete()
        return
    }
    val (messageId, localId) = MessageTransport.freshId()
    val seed = withQuote(
        ChatSeed(
            id = localId,
            outgoing = true,
            kind = ChatItemKind.VOICE,
            text = "",
            time = SeedMessages.nowClock(),
            createdAtMillis = System.currentTimeMillis(),
            serverId = messageId,
            serverMessageIds = listOf(messageId),
            voiceFileName = file.absolutePath,
            voiceDuration = duration,
            audioWaveform = wave.orEmpty(),
        ),
    )
    val active = peerId
    if (active.isEmpty()) {
        adapter.insertNewest(seed)
        pinToNewest()
        return
    }
    placeOutgoing(seed)
    MessageTransport.sendVoice(this, active, seed, file)
}

/**
 * A video-note recording has opened. A placeholder row is placed at once, with the poster held
 * under its local id and a preparing dial, and the note is announced to the inbox with a sound.
 * The row is not saved until the file arrives.
 */
private fun openOutgoingNote(duration: Double, poster: Bitmap?) {
    if (composerBlocked() || cloudChat()) return
    val (messageId, localId) = MessageTransport.freshId()
    pendingNoteId = localId
    pendingNoteDropped = false
    if (poster != null) VideoNotePosterStore.hold(localId, poster)
    // Clamped to 1..60: 0.4 rounds to 0 and becomes 1, and 75.2 becomes 60.
    val length = duration.roundToInt().coerceIn(1, 60)
    val seed = withQuote(
        ChatSeed(
            id = localId,
            outgoing = true,
            kind = ChatItemKind.VIDEO_NOTE,
            text = "",
            time = SeedMessages.nowClock(),
            createdAtMillis = System.currentTimeMillis(),
            videoDuration = length,
            serverId = messageId,
            serverMessageIds = listOf(messageId),
        ),
    )
    val active = peerId
    if (active.isNotEmpty()) {
        // Пока кружок пишется, показываем стадию подготовки.
        UploadIndicator.put(localId, UploadSnap.preparing())
        MessageSounds.playOutgoing(active)
        InboxStore.noteIncoming(active, DialogText.line(seed), seed.createdAtMillis, false)
    }
    placeOutgoing(seed, persist = false)
}

/**
 * The recorder finished. Without a placeholder, the note is sent as new. A placeholder that was
 * dropped or is missing from the catalog discards the file and the poster. Otherwise the row gains
 * the file, a visible cell attaches it at once, and the note is saved and sent without a second
 * announcement.
 */
private fun commitOutgoingNote(file: File, duration: Double) {
    val pendingId = pendingNoteId
    val dropped = pendingNoteDropped
    pendingNoteId = null
    pendingNoteDropped = false
    if (pendingId == null) {
        deliverNote(file, duration)
        return
    }
    val index = catalog.indexOfFirst { it.id == pendingId }
    if (dropped || index < 0) {
        VideoNotePosterStore.release(pendingId.toString())
        file.delete()
        return
    }
    val seed = catalog[index].copy(
        videoName = file.absolutePath,
        videoUri = file.absolutePath,
        videoDuration = duration.roundToInt().coerceIn(1, 60),
    )
    catalog[index] = seed
    adapter.updateSeed(pendingId, seed)
    // Если ячейка этого кружка на экране, сразу подключаем к ней запись.
    val live = list.findViewHolderForItemId(pendingId.toLong())?.itemView as? ChatMessageCell
    if (live?.seed?.id == pendingId) live.attachVideoNote(seed)
    val active = peerId
    if (active.isEmpty()) return
    HistoryStore.save(active, catalog, historyCursor, historyHasMore)
    MessageTransport.sendVideoNote(this, active, seed, file, announce = false)
}

/**
 * Recording failed, so the placeholder, poster and dial are removed and the user is told.
 */
private fun abandonOutgoingNote() {
    val id = pendingNoteId ?: return
    pendingNoteId = null
    pendingNoteDropped = false
    VideoNotePosterStore.release(id.toString())
    UploadIndicator.put(id, null)
    removeNoteRow(id)
    Toast.makeText(this, "Не удалось записать кружок", Toast.LENGTH_SHORT).show()
}

/**
 * Tap on the placeholder's dial removes the row and flags the later commit to discard the file.
 */
private fun dropPendingNote() {
    val id = pendingNoteId ?: return
    pendingNoteDropped = true
    VideoNotePosterStore.release(id.toString())
    UploadIndicator.put(id, null)
    removeNoteRow(id)
}

/**
 * Removes a placeholder row while keeping the bottom anchor, then saves history.
 */
private fun removeNoteRow(id: Int) {
    keepBottomAnchor(changingId = id) {
        val index = catalog.indexOfFirst { it.id == id }
        if (index >= 0) {
            catalog.removeAt(index)
            shown = (shown - 1).coerceAtLeast(0)
        }
        adapter.removeById(id)
        empty.visibility = if (adapter.isEmpty && historySettled) View.VISIBLE else View.GONE
        val active = peerId
        if (active.isNotEmpty()) HistoryStore.save(active, catalog, historyCursor, historyHasMore)
    }
    updateDownButton()
}

/**
 * Sends a finished video note that had no placeholder, with the same clamp as openOutgoingNote.
 */
private fun deliverNote(file: File, duration: Double) {
    if (composerBlocked()) {
        file.delete()
        return
    }
    if (cloudChat()) {
        file.delete()
        return
    }
    val (messageId, localId) = MessageTransport.freshId()
    val length = duration.roundToInt().coerceIn(1, 60)
    val seed = withQuote(
        ChatSeed(
            id = localId,
            outgoing = true,
            kind = ChatItemKind.VIDEO_NOTE,
            text = "",
            time = SeedMessages.nowClock(),
            createdAtMillis = System.currentTimeMillis(),
            videoName = file.absolutePath,
            videoUri = file.absolutePath,
            videoDuration = length,
            serverId = messageId,
            serverMessageIds = listOf(messageId),
        ),
    )
    val active = peerId
    if (active.isEmpty()) {
        adapter.insertNewest(seed)
        pinToNewest()
        return
    }
    placeOutgoing(seed)
    MessageTransport.sendVideoNote(this, active, seed, file)
}

    // Inserts our own message as the newest one and, if asked, persists
    // the history.
    private fun placeOutgoing(seed: ChatSeed, persist: Boolean = true) {
        catalog.add(0, seed)
        shown += 1
        adapter.insertNewest(seed)
        stickers.setPresented(false)
        input.setStickerPickerPresented(false)
        // Every call brings the list to the newest end for our own message.
        pinToNewest()
        historySettled = true
        empty.visibility = View.GONE
        if (persist && peerId.isNotEmpty()) {
            HistoryStore.save(
                peerId,
                catalog,
                historyCursor,
                historyHasMore
            )
        }
        updateDownButton()
    }

    /**
     * Consumes the pending quote; without one, the seed is returned unchanged.
     */
    private fun withQuote(seed: ChatSeed): ChatSeed {
        val q = takeQuote() ?: return seed
        return seed.copy(
            replyStableId = q.stableId,
            replySnippet = q.snippet,
            replyAuthor = q.author,
            replyAvatarUrl = q.avatar,
            replyAnimoji = q.animoji,
        )
    }

    /**
     * Returns the quote once, clearing it and the composer's reply strip.
     */
    private fun takeQuote(): MessageTransport.Quote? {
        val q = pendingQuote
        pendingQuote = null
        input.clearReply()
        return q
    }

    /**
     * Prepares a reply: the snippet and author come from the bubble, with our name and avatar for
     * our own messages, and the keyboard opens.
     */
    private fun beginReply(seed: ChatSeed) {
        val snippet = ReplyWire.snippet(seed)
        val author = if (seed.outgoing) myName()
        else peerName.ifBlank { "Собеседник" }
        val avatar = if (seed.outgoing) AccountSession.user?.avatarUrl.orEmpty()
        else peerAvatar
        pendingQuote = MessageTransport.Quote(
            ReplyWire.targetId(seed).orEmpty(),
            false,
            snippet,
            author,
            avatar,
        )
        input.setReply(author, snippet)
        input.showKeyboard()
    }

    /**
     * Account display name, or "Вы" when it is blank.
     */
    private fun myName(): String {
        val u = AccountSession.user
        return u?.displayName?.takeIf { it.isNotBlank() } ?: "Вы"
    }

    // Upsert: match by local id or server id, otherwise insert as the
    // newest message.
    private fun acceptLocal(seed: ChatSeed) {
        // Matches by local id, or by server id when the seed has one.
        val idx = catalog.indexOfFirst {
            it.id == seed.id ||
                (seed.serverId.isNotEmpty() &&
                    (it.serverId == seed.serverId ||
                        seed.serverId in it.serverMessageIds))
        }
        if (idx >= 0) {
            val old = catalog[idx]
            // Only the server ids are taken from the echo; the rest of the existing row stays.
            val merged = old.copy(
                serverId = seed.serverId.ifBlank { old.serverId },
                serverMessageIds =
                    seed.serverMessageIds.ifEmpty { old.serverMessageIds }
            )
            catalog[idx] = merged
            adapter.replaceById(merged.id, merged)
        } else {
            catalog.add(0, seed)
            shown += 1
            adapter.insertNewest(seed)
            // A new row pins only when the list is stuck; otherwise only the down button updates.
            if (stickToNewest) pinToNewest() else updateDownButton()
        }
        empty.visibility = View.GONE
        HistoryStore.save(
            peerId,
            catalog,
            historyCursor,
            historyHasMore
        )
    }

    // Swaps the revealed plain text into the matching message in place.
    private fun applyRevealed(serverId: String, plain: String) {
        if (isDestroyed || !::adapter.isInitialized) return
        val idx = catalog.indexOfFirst {
            it.serverId == serverId || serverId in it.serverMessageIds
        }
        if (idx < 0) return
        // Quotes are resolved over the whole catalog, but only the decrypted row is written back
        // and rebound.
        catalog[idx] = HistoryMessages.applyPlain(catalog[idx], plain)
        val resolved =
            HistoryMessages.resolveQuotes(catalog, peerAvatar)
        catalog[idx] = resolved[idx]
        adapter.replaceById(resolved[idx].id, resolved[idx])
    }

    // Click on the quoted card: scroll to the target if it is loaded,
    // otherwise pull the slice around it from the server first.
    private fun scrollToQuote(seed: ChatSeed) {
        val target = seed.replyStableId
        if (target.isBlank()) return
        val idx = quoteIndex(target)
        if (idx >= 0) {
            revealQuote(idx)
            return
        }
        if (AccountSession.userId.isEmpty()) return
        loadQuoteWindow(target)
    }

    /**
     * Loads the slice around a quoted message with three requests: the message itself, an older
     * page and a newer page from it. Each result adds seeds not yet known. settle counts down from
     * 3 and, after the last reply, sorts the catalog newest first, reveals the target if found and
     * saves.
     */
    private fun loadQuoteWindow(target: String) {
        val accountUserId = AccountSession.userId
        var pending = 3
        fun absorb(vararg pages: List<ServerMessage>) {
            // Deleted messages are dropped both before and after conversion;
            // already known server ids are not added again.
            val seeds = pages.flatMap { page ->
                HistoryMessages.toSeeds(
                    page.filter(DeletedMessages::allow),
                    accountUserId, peerAvatar
                ).mapNotNull(DeletedMessages::scrub)
            }
            val known = HashSet<String>()
            catalog.forEach {
                if (it.serverId.isNotBlank()) known += it.serverId
                known += it.serverMessageIds
            }
            for (seed in seeds) {
                val ids = seed.serverMessageIds + seed.serverId
                val fresh = ids.filter { it.isNotBlank() }
                if (fresh.isEmpty()) continue
                if (fresh.any { it in known }) continue
                catalog.add(seed)
                known += fresh
            }
        }
        fun settle() {
            // Only the third reply, on a live screen, runs the rest.
            if (--pending > 0 || isDestroyed) return
            if (catalog.size > 1) {
                catalog.sortWith(compareByDescending {
                    HistoryMessages.orderMillis(it.createdAtMillis)
                })
            }
            val idx = quoteIndex(target)
            if (idx >= 0) revealQuote(idx)
            // Persist the extended slice.
            HistoryStore.save(
                peerId,
                catalog,
                historyCursor,
                historyHasMore
            )
        }
        ServerApi.message(target, accountUserId) { result ->
            if (result.isSuccess) absorb(listOf(result.getOrThrow()))
            settle()
        }
        ServerApi.messages(
            accountUserId, peerId, target, "older"
        ) { result ->
            if (result.isSuccess) absorb(result.getOrThrow().messages)
            settle()
        }
        ServerApi.messages(
            accountUserId, peerId, target, "newer"
        ) { result ->
            if (result.isSuccess) absorb(result.getOrThrow().messages)
            settle()
        }
    }

    /**
     * A target matches by server id, album member id, anchor id or local id as text.
     */
    private fun quoteIndex(target: String): Int =
        catalog.indexOfFirst {
            it.serverId == target ||
                target in it.serverMessageIds ||
                it.anchorId == target ||
                it.id.toString() == target
        }

    /**
     * Widens the window to include the row if needed. On the next frame it scrolls the row to 42%
     * of the list height from the bottom edge, 840 px on a 2000 px list, and flashes it.
     */
    private fun revealQuote(idx: Int) {
        if (idx >= shown) {
            shown = idx + 1
            showWindow(reset = false)
        }
        // A frame for the rebind to land, then scroll; the flash retries
        // until the target row is laid out.
        list.post {
            if (isDestroyed) return@post
            if (idx >= adapter.itemCount) return@post
            val offset = (list.height * 0.42f).toInt()
            layoutManager.scrollToPositionWithOffset(idx, offset)
            list.post { flashQuote(idx, tries = 0) }
        }
    }

    /**
     * Retries every 40 ms until the row is laid out, with at most 9 attempts.
     */
    private fun flashQuote(idx: Int, tries: Int) {
        if (isDestroyed || tries > 8) return
        val holder = list.findViewHolderForAdapterPosition(idx)
        val cell = (holder as? ChatListAdapter.Holder)?.cell
        if (cell != null) {
            cell.flashHighlight()
        } else {
            // Not laid out yet.
            list.postDelayed({ flashQuote(idx, tries + 1) }, 40)
        }
    }

    private fun playNextVoice(endedId: Int) {
        // Continue with the next chronologically newer voice message.
        val i = catalog.indexOfFirst { it.id == endedId }
        // catalog is newest first, so i - 1 is the next newer row; -1 (unknown) and 0 (already
        // newest) stop. Playback continues only into a voice row that has a file.
        if (i <= 0) return
        val next = catalog[i - 1]
        if (next.kind != ChatItemKind.VOICE) return
        val fileName = next.voiceFileName ?: return
        ChatVoicePlayback.shared.toggle(
            next.id,
            fileName,
            next.voiceDuration
        )
    }

    // Отдельный трек кружков — никакого пересечения с голосовыми.
    private fun playNextNote(endedId: String) {
        // The ended id may be the local id as text or a server id.
        val i = catalog.indexOfFirst {
            it.id.toString() == endedId || it.serverId == endedId
        }
        if (i <= 0) return
        val next = catalog[i - 1]
        if (next.kind != ChatItemKind.VIDEO_NOTE) return
        VideoNotePlayerManager.play(
            this,
            next.id.toString(),
            next.videoUri ?: next.videoName ?: return
        )
    }

    /**
     * Forwards the selection plus the given seeds, taken from the catalog in catalog order. If
     * none are in the catalog, the given seeds are used as they are.
     */
    private fun openForward(seeds: List<ChatSeed>) {
    val merged = selectedIds + seeds.map { it.id }
    val fromCatalog = catalog.filter { it.id in merged }
    forwardSeeds = if (fromCatalog.isNotEmpty()) fromCatalog else seeds
    root.bringChildToFront(forwardSheet)
    forwardSheet.show()
}

/**
 * Selection mode starts from the long-pressed bubble. The pickers and keyboard close, and the
 * select bar replaces the composer at the next layout.
 */
private fun enterSelection(seed: ChatSeed) {
    selectedIds += seed.id
    adapter.selectionMode = true
    adapter.selectedIds = selectedIds.toSet()

    attach.setPresented(false)
    input.setAttachmentMenuPresented(false)
    stickers.setPresented(false)
    input.setStickerPickerPresented(false)
    hideStickerPackPrompt()
    input.hideKeyboard()

    selectBar.visibility = View.VISIBLE
    selectBar.setCount(selectedIds.size)
    adapter.notifyDataSetChanged()
    root.requestLayout()
}

private fun toggleSelected(seed: ChatSeed) {
    // add returns false for an id already present, which is then removed. An empty selection
    // leaves selection mode.
    if (!selectedIds.add(seed.id)) {
        selectedIds.remove(seed.id)
    }
    adapter.selectedIds = selectedIds.toSet()
    if (selectedIds.isEmpty()) {
        clearSelection()
    } else {
        selectBar.setCount(selectedIds.size)
        adapter.notifyDataSetChanged()
    }
}

private fun clearSelection() {
    selectedIds.clear()
    adapter.selectedIds = emptySet()
    adapter.selectionMode = false
    if (::selectBar.isInitialized) selectBar.visibility = View.GONE
    adapter.notifyDataSetChanged()
    if (::root.isInitialized) root.requestLayout()
}

/**
 * Deleting for both is offered only when the selection holds one of our messages, and both delete
 * buttons get the destructive tint.
 */
private fun confirmDeleteSelection() {
    val chosen = catalog.filter { it.id in selectedIds }
    if (chosen.isEmpty()) return

    val message = when {
        chosen.size == 1 ->
            "Сообщение можно удалить только у себя или у обоих."
        else ->
            "Можно удалить ${chosen.size} сообщений только у себя или у обоих."
    }

    val builder = AlertDialog.Builder(this)
        .setMessage(message)
        .setNeutralButton("Удалить у меня") { _, _ -> deleteSelection(forBoth = false) }
        .setNegativeButton("Отмена", null)
    if (chosen.any { it.outgoing }) {
        builder.setPositiveButton("Удалить у обоих") { _, _ -> deleteSelection(forBoth = true) }
    }

    val dlg = builder.show()
    val tint = ChatPalette.contextDestructive
    dlg.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(tint)
    dlg.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(tint)
}

private fun deleteSelection(forBoth: Boolean) {
    // The ids are copied before clearSelection empties the set.
    val ids = selectedIds.toList()
    clearSelection()
    ids.forEach { deleteMessage(it, -1, forBoth = forBoth) }
}

/**
 * Source for a sticker send: a remote or absolute path is used as is, then a cached copy.
 * Otherwise the first bundled asset under Stickers with the sticker's extension, gif, png or webp
 * is copied into the cache. Empty when nothing is found.
 */
private fun stickerSource(item: ChatStickerItem): String {
    if (item.url.startsWith("http://") || item.url.startsWith("https://") || item.url.startsWith("/")) {
        return item.url
    }
    val ext = item.fileExtension.ifBlank { "gif" }
    val out = File(cacheDir, "dalratra-sticker-${item.name}.$ext")
    if (out.length() > 0) return out.absolutePath
    for (path in listOf("Stickers/${item.name}.$ext", "Stickers/${item.name}.gif", "Stickers/${item.name}.png", "Stickers/${item.name}.webp")) {
        val bytes = runCatching { assets.open(path).use { it.readBytes() } }.getOrNull() ?: continue
        out.writeBytes(bytes)
        return out.absolutePath
    }
    return ""
}

/**
 * Marks the list stuck and jumps to the newest row now, then again through pinWhenIdle once
 * animations end.
 */
private fun pinToNewest() {
    stickToNewest = true
    if (adapter.itemCount <= 0) return
    layoutManager.scrollToPositionWithOffset(0, 0)
    // Pin again once the item animator is idle.
    list.post(pinWhenIdle)
}

/**
 * Runs a change that removes or reshapes a row while keeping the view steady. Without pending dust
 * it delegates to pinListNow. With dust, a glide keeps the newest row down if the chat was at the
 * bottom, or else holds the row nearest the centre in place. The removed row goes to the dust
 * animation, and the animator ends the glide when it settles.
 */
private fun <T> keepBottomAnchor(changingId: Int, block: () -> T): T {
    val dust = pendingDustGlide
    val useThanos = pendingDustRemovesRow
    pendingDustGlide = false
    pendingDustRemovesRow = false
    if (!dust) return pinListNow(changingId, block)

    val pinBottom = chatIsAtBottom()
    glidePinBottom = pinBottom
    if (pinBottom) {
        glideAnchorId = RecyclerView.NO_ID
        glideAnchorHeight = 0
        stickToNewest = true
    } else {
        visualAnchor(changingId)?.let { (id, y, h) ->
            glideAnchorId = id
            glideAnchorTop = y
            glideAnchorHeight = h
        } ?: run {
            glideAnchorId = RecyclerView.NO_ID
            glideAnchorTop = 0
            glideAnchorHeight = 0
        }
    }
    // Glides can overlap: each call adds one, and each finishGlideAnchor call removes one.
    glideDepth++
    deleteGlide = true
    forgetMenuAnchor()
    list.stopScroll()
    val dustAnimator = list.itemAnimator as? ChatListItemAnimator
    if (useThanos) {
        // Hand the removed row's holder to the dust animation before the change is applied.
        list.findViewHolderForItemId(changingId.toLong())?.let { holder ->
            dustAnimator?.prepareThanos(holder)
        }
    }
    // Settle the glide anchor once the animator reports the glide has finished.
    dustAnimator?.notifyWhenGlideSettles { finishGlideAnchor() }
    armGlideSettle()
    val result = block()
    applyGlideTarget()
    return result
}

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
        // With the item animator off, the change lands in one layout, so positions can be
        // corrected right away.
        list.itemAnimator = null
        val result = try {
            block()
        } finally {
            if (pin) {
                stickToNewest = true
                if (adapter.itemCount > 0) layoutManager.scrollToPositionWithOffset(0, 0)
            }
        }

        // The menu's bubble was removed, so the menu re-anchors to the reading row if that row is
        // still in the adapter, and forgets its anchor otherwise.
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

        // A forced layout places the new rows before offsets are measured.
        forceListLayout()
        if (pin) pullNewestAboveComposer()
        if (!pin && held != null) {
            list.findViewHolderForItemId(held.first)?.let { replacement ->
                val now = (replacement.itemView.top +
                    replacement.itemView.translationY).roundToInt()
                // Scrolls by the difference between the reading row's new and old top; a row that
                // was at 600 and is now at 680 gives 80.
                val by = now - held.second
                if (by != 0) list.scrollBy(0, by)
            }
        }
        list.itemAnimator = animator

        // A second pin on the next frame catches rows laid out after this call.
        if (pin) {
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
        // In reverse layout the offset counts from the padded bottom. With height 2000, bottom
        // padding 200, anchor top 1200 and height 300, the offset is 2000 - 200 - 1500 = 300.
        val offsetFromEnd = list.height - list.paddingBottom -
            (glideAnchorTop + glideAnchorHeight)
        layoutManager.scrollToPositionWithOffset(position, offsetFromEnd)
    }

    /**
     * Ends one settle-watch. The last one off ends the glide.
     */
    fun finishGlideAnchor() {
        // Extra calls after the glide ended are ignored.
        if (glideDepth <= 0) return
        glideDepth--
        val pinBottom = glidePinBottom
        if (glideDepth > 0) return

        deleteGlide = false
        glidePinBottom = false
        glideAnchorId = -1L
        glideAnchorHeight = 0
        // A bottom glide finishes by pulling the newest row above the composer on the next frame.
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
        // Reapplies the glide target before every draw until the glide ends, then removes itself.
        val observer = list.viewTreeObserver
        observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (!deleteGlide || isDestroyed) {
                    if (observer.isAlive) observer.removeOnPreDrawListener(this)
                    return true
                }
                applyGlideTarget()
                return true
            }
        })
    }

    /**
     * The visible row nearest the centre of the list, other than [changingId]: its id,
     * its drawn top and its height.
     */
    private fun visualAnchor(changingId: Int): Triple<Long, Int, Int>? {
        // Distance uses layout edges: with centre 1000, a row from 900 to 1060 has midpoint 980
        // and is 20 away.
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
        return Triple(list.getChildViewHolder(row).itemId,
            (row.top + row.translationY).roundToInt(), row.height)
    }

    /**
     * Whether the newest message is at the bottom of the list, or sits against the
     * composer.
     */
    private fun chatIsAtBottom(): Boolean {
        // An empty list counts as at the bottom.
        if (adapter.isEmpty) return true
        // A menu hold entered at the bottom counts as still at the bottom.
        if (menuHoldsList && heldStickToNewest) return true

        val newest = list.findViewHolderForAdapterPosition(0) ?: return false
        val bottom = list.height - list.paddingBottom
        val top = newest.itemView.top + newest.itemView.translationY
        val end = newest.itemView.bottom + newest.itemView.translationY
        // At the bottom when the newest row crosses the padded bottom and ends no more than 24 dp
        // above it.
        if (top < bottom && end >= bottom - AndroidUtilities.dp(24f)) return true

        // Otherwise the check is done on screen: a row whose bottom lies between 36 dp above the
        // composer's top and one row height below it also counts.
        if (::input.isInitialized && input.height > 0) {
            val location = IntArray(2)
            val padTop = IntArray(2)
            list.getLocationOnScreen(location)
            input.getLocationOnScreen(padTop)
            val rowHeight = end + location[1]
            val padY = padTop[1]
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
        // Example: newest bottom at 1830 with the padded bottom at 1800 gives drop 30, and the
        // list scrolls by it; 1 px or less is ignored.
        if (list.isComputingLayout) return
        if (adapter.itemCount <= 0) return

        // Uses the drawn position, including translation.
        val newest = layoutManager.findViewByPosition(0) ?: return
        val fromEnd = list.height - list.paddingBottom
        val drop = (newest.bottom + newest.translationY).roundToInt() - fromEnd
        if (drop > 1) list.scrollBy(0, drop)
    }

    /**
     * Measures and lays the list out again at its current size, unless it has no size
     * yet or is already computing a layout.
     */
    private fun forceListLayout() {
        // A pass at the current size, so the list settles without waiting for the next frame.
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
        // Unlike visualAnchor, the top returned here excludes translation.
        return list.getChildViewHolder(row).itemId to row.top
    }

    /**
     * Adds an incoming reply at the newest end. If the down button is showing, it counts
     * as unread; otherwise the chat is pinned to it.
     */
    private fun insertIncoming(replyingTo: String) {
        // Demo reply used without a peer. It counts as unread while the down button shows;
        // otherwise the list pins to it.
        nextMessageId++
        adapter.insertNewest(ChatSeed(
            id = nextMessageId,
            outgoing = false,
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

    /**
     * Texts of up to 24 characters are echoed back. Longer ones get a canned reply picked by
     * nextMessageId modulo 5, so id 302 gives index 2.
     */
    private fun incomingReply(text: String): String = when {
        text.length > 24 -> listOf("Ок", "Понял", "Ага", "Сейчас гляну", "Хорошо")[nextMessageId % 5]
        else -> text
    }

    /**
     * Toggles our reaction. A row outside the catalog only updates the adapter. Otherwise the row
     * is updated, rebound if shown and saved, bursts if the reaction is now ours, and is sent to
     * the server.
     */
    private fun toggleReaction(id: Int, reactionName: String, clickedAt: RectF? = null) {
        ChatReactions.bindPeer(peerId, peerName, peerAvatar)
        val index = catalog.indexOfFirst { it.id == id }
        if (index < 0) {
            // Not in the paged catalog: apply the toggle to the live row so the bubble still reacts.
            val live = adapter.seedOf(id) ?: return
            val updated = ChatReactions.toggleMine(live, reactionName)
            val landed = ChatReactions.mine(updated)?.let { ChatReactionOption.same(it, reactionName) } == true
            adapter.applyReaction(id, updated, true)
            if (landed) burstMine(id, reactionName, clickedAt)
            return
        }
        val seed = catalog[index]
        val updated = ChatReactions.toggleMine(seed, reactionName)
        val landed = ChatReactions.mine(updated)?.let { ChatReactionOption.same(it, reactionName) } == true
        // Example: two quick toggles set the version to 1 and then 2; the reply to the first finds
        // 2 and is ignored.
        val version = (reactionEpoch[id] ?: 0) + 1
        reactionEpoch[id] = version
        catalog[index] = updated
        // Only rows already shown are bound in the adapter; the rest stay correct in `catalog`.
        if (index < shown) adapter.applyReaction(id, updated, true)
        if (peerId.isNotEmpty()) HistoryStore.save(peerId, catalog, historyCursor, historyHasMore)
        // Bursts only when the user's pick is now this reaction.
        if (landed) burstMine(id, reactionName, clickedAt)

        // Rows without a server target stay local.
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
        // The burst starts from the bubble's reaction anchor, or else from the tapped point.
        val emoji = ChatReactionOption.emoji(reactionName) ?: return
        val rect = reactionLaunchScreenRect(id) ?: clickedAt ?: return
        reactionBurst.play(emoji, rect)
    }

    /**
     * Takes the server's reactions, dropping our own entry when we cleared ours, and keeps the
     * local row's other fields.
     */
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
        // No visible change: the push counts as applied, but nothing is rebound or played.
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
        // Without an on-screen bubble nothing plays, and the arrivals stay unmarked.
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
            // Three arrivals burst at 0, 50 and 100 ms.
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
        reactionRevealUntil = SystemClock.uptimeMillis() + 1_300L
        list.postDelayed({ revealVisibleReactions() }, 280L)
    }

    /**
     * Replays reactions not yet seen on each visible bubble, once per key, with one burst per
     * reaction name.
     */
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

    /**
     * Reaction anchor of the visible cell bound to this id, or null when that cell is off screen.
     */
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
        return (first.bottom - (list.height - list.paddingBottom)).toFloat()
    }

    /**
     * Chooses the translation that keeps the list above the keyboard: minus imeLiftPx while
     * following it, else 0.
     */
    private fun applyListImeTranslation() {
        // While the newest row is being restored, leave the translation alone.
        if (restoringNewest) return
        // A held list only follows the keyboard when it sticks to the newest row.
        if (menuHoldsList && !heldStickToNewest) return
        val target = if (listFollowsIme) -imeLiftPx.toFloat() else 0f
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
        // Example: an unstuck list moving from 0 to -852 springs there and scrolls by shift -852,
        // then stickiness is recomputed.
        val previous = list.translationY
        if (previous == target) return
        list.springSnap(ViewProperty.TRANSLATION_Y, target)
        if (stickToNewest) return
        val shift = target - previous
        if (kotlin.math.abs(shift) < 1f) return
        list.scrollBy(0, shift.roundToInt())
        refreshStickToNewest()
    }

    /**
     * Brings the list back to the newest row after the keyboard moves. If the list is untranslated
     * and not following, it jumps there; if the newest row had drifted past the edge, a pre-draw
     * listener animates from that drift. Otherwise the translation springs to 0 and the jump
     * happens at the end.
     */
    private fun restoreNewestSmooth() {
        if (adapter.itemCount == 0) return
        stickToNewest = true
        pinAfterImeDismiss = true
        if (restoringNewest) return
        stopListSettle()
        if (!listFollowsIme && abs(list.translationY) <= 1f) {
            val driftTranslation = newestOverscroll()
            layoutManager.scrollToPositionWithOffset(0, 0)
            updateDownButton()
            if (abs(driftTranslation) < 1f && abs(list.translationY) < 1f) {
                list.springSnap(ViewProperty.TRANSLATION_Y, 0f)
                restoringNewest = false
                // Already in place: the pending pin is dropped if the keyboard is fully closed and
                // not being dragged.
                if (imeBottom <= AndroidUtilities.dp(8f) && !imeDismiss.isControlling && !imeDismiss.isSettling) {
                    pinAfterImeDismiss = false
                }
                return
            }
            restoringNewest = true
            val observer = list.viewTreeObserver
            // Start the first frame from the drift, then spring back to rest.
            observer.addOnPreDrawListener(RestoreNewestSmoothListener(observer, this, driftTranslation))
            list.invalidate()
            return
        }
        restoringNewest = true
        settleListToNewest()
        updateDownButton()
    }

    /**
     * Springs the translation to 0. When the spring finishes, the restore ends, the list jumps to
     * the newest row, and a pending pin is dropped if the keyboard is closed. If the spring does
     * not finish, the flags stay as they are.
     */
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

    /**
     * Stops any running translation spring on the list.
     */
    private fun stopListSettle() {
        list.spring(ViewProperty.TRANSLATION_Y).stop()
    }

    /**
     * Latches the list's translation and bottom padding, plus the bubble's id, position, drawn top
     * and height. Running item animations are ended so the top is final, and the restore listener
     * is armed.
     */
    private fun holdListForMenu(cell: View) {
        menuHoldsList = true
        heldListTranslation = list.translationY
        heldListPadBottom = list.paddingBottom
        heldAnchorPos = list.getChildAdapterPosition(cell)
        heldAnchorId = list.findContainingViewHolder(cell)?.itemId ?: RecyclerView.NO_ID
        heldStickToNewest = stickToNewest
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

    /**
     * The hold is released only once the menu is gone and the keyboard is down and not animating;
     * the IME end callback and the menu dismissal try again.
     */
    private fun maybeReleaseMenuListHold() {
        if (!menuHoldsList || contextMenu.isShowing() || imeAnimating ||
            imeBottom > AndroidUtilities.dp(8f)
        ) {
            return
        }
        releaseMenuListHold()
    }

    /**
     * Keeps the menu's bubble at its latched top. If the bubble left the adapter, the anchor is
     * dropped and a list that was stuck returns to the newest row. A laid-out bubble is scrolled
     * by its drift; otherwise the list jumps to its position, using the latched place as the
     * offset.
     */
    internal fun restoreMenuAnchorLayout() {
        val wantedTop = heldLayoutTop ?: return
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
            // A latched top of 500 with the bubble now at 540 gives a drift of 40.
            val drift = (child.top + child.translationY - wantedTop).roundToInt()
            if (drift != 0) list.scrollBy(0, drift)
            return
        }
        if (heldAnchorPos != RecyclerView.NO_POSITION && heldAnchorHeight > 0 &&
            list.height > 0
        ) {
            val bottomInset = list.height - list.paddingBottom
            val offset = (bottomInset - (wantedTop + heldAnchorHeight)).roundToInt()
            layoutManager.scrollToPositionWithOffset(heldAnchorPos, offset)
        }
    }

    /**
     * Finds the bubble by id first, and by position only when that view's id still matches.
     */
    private fun anchoredMenuChild(): View? {
        if (heldAnchorId != RecyclerView.NO_ID) {
            list.findViewHolderForItemId(heldAnchorId)?.itemView?.let { return it }
        }
        val child = layoutManager.findViewByPosition(heldAnchorPos) ?: return null
        if (heldAnchorId != RecyclerView.NO_ID &&
            list.getChildViewHolder(child).itemId != heldAnchorId
        ) {
            return null
        }
        return child
    }

    /**
     * Registers the pre-draw listener once, and only while an anchor is latched.
     */
    internal fun armAnchorRestore() {
        if (anchorRestoreArmed || heldLayoutTop == null) return
        anchorRestoreArmed = true
        val observer = list.viewTreeObserver
        observer.addOnPreDrawListener(AnchorRestoreListener(observer, this))
    }

    /**
     * Ends a menu hold. Padding and translation move to their current targets in one step, with
     * the item animator off unless a delete glide or a held dust removal needs it. The list is
     * then placed by the glide, the latched anchor or the newest row.
     */
    private fun releaseMenuListHold() {
        if (!menuHoldsList) return
        menuHoldsList = false
        val listWidth = list.width
        val listHeight = list.height
        if (listWidth <= 0 || listHeight <= 0) {
            root.requestLayout()
            armAnchorRestore()
            return
        }
        updateListFollowsIme()
        // The select bar is 56 dp tall; otherwise the input's content height is used.
        val composerHeight = if (selectingMessages()) AndroidUtilities.dp(56f)
        else input.contentHeight(listWidth)
        // Example: panel 120 at density 1, 9.5 dp, no prompt, nav inset 48 and IME 900. While
        // following the keyboard, only 48 is added because translation carries the lift; otherwise
        // 900 is added.
        val targetPadBottom = currentListPadBottom(composerHeight)
        val keepBottomCluster = listFollowsIme
        val restoreTranslation = if (keepBottomCluster) -imeLiftPx.toFloat() else 0f
        val animator = list.itemAnimator
        val canStageLanding = animator is ChatListItemAnimator &&
            animator.hasThanosHold()
        val preserveAnimator = deleteGlide || canStageLanding
        if (!preserveAnimator) list.itemAnimator = null
        // Keeps onLayout from also scrolling by this padding change.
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

    /**
     * One fixed peer id has the composer blocked. For a direct peer, the composer is blocked when
     * the peer has blocked us.
     */
    private fun composerBlocked(): Boolean {
        if (peerId == "support-mchat-dev") return true
        if (!ChatPeerPlates.direct(peerId)) return false
        return ChatBlockDirectory.relation(peerId)?.blockedMe == true
    }

    /**
     * Fetches contacts and the block relation for direct peers, so the composer and the banner can
     * update.
     */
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

    /**
     * Places the bottom chrome and returns its content height without insets. The blocked notice
     * (64 dp), the select bar (56 dp) or the input takes the bottom, each extended by the larger
     * of the nav-bar and keyboard insets, and its top becomes bottomChromeTop. With content 120,
     * inset 900 and h 2400, the input spans 1380 to 2400.
     */
    private fun placeComposer(w: Int, h: Int): Int {
        val imePad = maxOf(insetsBottom, imeBottom)
        val selecting = selectingMessages()
        val showSelectBar = selecting
        val blocked = composerBlocked() && !selecting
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
                input.visibility = if (selecting) View.INVISIBLE else View.VISIBLE

                selectBar.bottomInset = imePad
                selectBar.setPadding(insetsLeft, 0, insetsRight, 0)
                selectBar.measure(
                    View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(selectH, View.MeasureSpec.EXACTLY),
                )
                val selectTop = h - selectH
                selectBar.layout(0, selectTop, w, h)
                bottomChromeTop = selectTop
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
     * The menu goes above the composer layers, with the bursts, the draft and editor overlays and
     * the viewers kept above it.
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
     * Once the menu hides, puts the chrome and composer layers back over the list and menu, then
     * the overlays, with the locked-send cover last so it is topmost.
     */
    private fun raiseComposerOverMenu() {
        root.bringChildToFront(chrome)
        root.bringChildToFront(musicMini)
        root.bringChildToFront(voiceMini)
        root.bringChildToFront(videoNoteMini)
        root.bringChildToFront(stranger)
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
    /**
     * Stuck when the newest row crosses the padded bottom and ends no more than 24 dp above it. At
     * density 1 with the edge at 1800, a row from 1700 to 1790 sticks. Skipped during keyboard
     * drags, pending pins, restores and animated scrolls, and a newest row that is not laid out
     * means unstuck.
     */
    private fun refreshStickToNewest()
    {
        if (imeDismiss.isControlling || pinAfterImeDismiss || restoringNewest || scrollingToNewest) return
        if (adapter.isEmpty)
        {
            stickToNewest = true
            return
        }
        val holder = list.findViewHolderForAdapterPosition(0)
        if (holder == null)
        {
            stickToNewest = false
            return
        }
        // Прилипание, пока самый новый элемент касается нижнего края списка
        val bottomEdge = list.height - list.paddingBottom
        stickToNewest = holder.itemView.top < bottomEdge && holder.itemView.bottom >= bottomEdge - AndroidUtilities.dp(24f)
    }
    /**
     * Runs one animated scroll at a time.
     */
    private fun scrollToNewestAnimated()
    {
        if (adapter.itemCount > 0 && !scrollingToNewest)
        {
            scrollingToNewest = true
            scrollHelper.scrollToPosition(0, 0)
        }
    }
    /**
     * Hidden with an empty list or a picker open. Otherwise the button shows while the list is
     * unstuck, and hiding it clears the unread count.
     */
    private fun updateDownButton()
    {
        if (adapter.isEmpty || attach.isPresented || stickers.isPresented)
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

    /**
     * The root layout of the chat screen. Places and sizes every child view on each layout pass.
     */
    inner class ChatRootLayout(context: Context) : FrameLayout(context)
    {
        /**
         * Every touch goes to the keyboard drag tracker before normal dispatch.
         */
        override fun dispatchTouchEvent(ev: MotionEvent): Boolean
        {
            imeDismiss.onTouch(ev)
            return super.dispatchTouchEvent(ev)
        }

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
            // The value from CallMiniBarHost is added as height, pushing the mini-players below
            // the call bar.
            var musicTop = topBar + callBar
            musicMini.applyLayout(w, musicTop, insetsLeft, insetsRight,
                // Off while the full player is showing.
                !musicFull.isShowing)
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
            val pinnedBottom = musicTop + pinnedBar.extraHeight()

            // The stranger banner, directly under the pinned bar.
            stranger.bind(peerId, ChatPeerPlates.direct(peerId), !adapter.isEmpty)
            val stripH = stranger.applyLayout(w, pinnedBottom, insetsLeft, insetsRight)

            // The composer, bottom-anchored — see placeComposer.
            val panelH = placeComposer(w, h)

            // Hand the keyboard and composer heights to the interactive keyboard dismiss.
            val lift = h - bottomChromeTop
            imeDismiss.imeHeight = imeBottom
            imeDismiss.composerHeight = panelH

            updateListFollowsIme()

            // The recycler's footprint: under the chrome, over the composer, beside the bars.
            val listTop = if (stripH > 0) pinnedBottom + stripH + ChatTopChromeMetrics.listGap.toInt()
                else pinnedBottom + ChatTopChromeMetrics.listGap.toInt()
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
                if (list.translationY != heldListTranslation) {
                    list.springSnap(ViewProperty.TRANSLATION_Y, heldListTranslation)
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
                || imeDismiss.isControlling || scrollingToNewest || restoringNewest
            val setJustHappened = suppressPadScroll
            suppressPadScroll = false
            // Example: with the padding grown by 852, a stuck list jumps to the newest row, while
            // an unstuck list scrolls by 852.
            if (!setJustHappened && !menuHoldsList && !contextMenu.isShowing() && !settling
                && lifted != 0 && adapter.itemCount > 0
            ) {
                if (stickToNewest) {
                    layoutManager.scrollToPositionWithOffset(0, 0)
                } else {
                    list.scrollBy(0, lifted)
                }
            }
            layoutStickerPackPrompt(w)
            layoutDownButton(w)

            // The empty placeholder occupies the conversation space under the chrome.
            empty.layout(0, topBar, w, h)
            // Shown only when there are no messages and history has settled.
            val resting = adapter.isEmpty && historySettled
            // An empty cloud chat shows its link.
            val caption = if (cloudChat() && adapter.isEmpty) CloudChatStore.link(peerId) else null
            // lift is the bottom chrome's height from the root bottom, so the placeholder gets the
            // space between the chrome and the composer.
            empty.apply(h - lift - topBar, w, insetsLeft, insetsRight, resting, caption)
            layoutAttachment(w, bottomChromeTop, topBar)
            layoutStickerPicker(w, bottomChromeTop, topBar)
            // Menu guards: clear of the status bar, and of the keyboard or nav bar unless a menu
            // is already up.
            contextMenu.setTopGuard(insetsTop + AndroidUtilities.dp(8f))
            if (!menuHoldsList && !contextMenu.isShowing()) {
                contextMenu.setBottomGuard(Math.max(insetsBottom, imeBottom) + AndroidUtilities.dp(10f))
            }
            contextMenu.layout(0, 0, w, h)
            reactionBurst.layout(0, 0, w, h)
            // The video-note PiP, between the chrome and the composer.
            videoNotePip.layoutInHost(w, h, chrome.bottom, h - bottomChromeTop)
            // Fullscreen overlays: draft preview, media editor, viewers, call prompt, recording HUD,
            // forward sheet and the full music player.
            draftPreview.topGuard = insetsTop + AndroidUtilities.dp(8f)
            layoutFullscreenOverlay(draftPreview, w, h)
            mediaEditor.topGuard = insetsTop + AndroidUtilities.dp(8f)
            mediaEditor.bottomGuard = Math.max(insetsBottom, imeBottom)
            layoutFullscreenOverlay(mediaEditor, w, h)
            photoViewer.layout(0, 0, w, h)
            videoViewer.layout(0, 0, w, h)
            layoutFullscreenOverlay(callPrompt, w, h)
            // The recording HUD needs the composer top and the safe top.
            recordHud.composerTop = bottomChromeTop
            recordHud.safeTop = insetsTop
            layoutFullscreenOverlay(recordHud, w, h)
            layoutFullscreenOverlay(forwardSheet, w, h)
            layoutFullscreenOverlay(musicFull, w, h)
            placeLockedSend()

            updateDownButton()
            // Sync the shared call dock to this page.
            CallMiniBarHost.place(this@ChatActivity, chrome.contentHeight)
        }
    }

    /**
     * On screen when at least 8 dp of the note circle lies within the list's height.
     */
    private fun isVideoNoteOnScreen(id: Int): Boolean
    {
        val pos = adapter.positionOf(id)
        if (pos < 0) return false
        val child = list.findViewHolderForAdapterPosition(pos)?.itemView as? ChatMessageCell ?: return false
        val r = child.videoNoteScreenRect() ?: return false
        val top = child.top + child.translationY + r.top
        val bottom = child.top + child.translationY + r.bottom
        return bottom.coerceAtMost(list.height.toFloat()) - top.coerceAtLeast(0f) > AndroidUtilities.dp(8f)
    }
    /**
     * The picture-in-picture shows while a note plays whose row is off screen, unless the menu is
     * showing that note.
     */
    private fun updateVideoNotePip()
    {
        if (!this::videoNotePip.isInitialized || !this::list.isInitialized) return
        val active = VideoNotePlayerManager.state
        val id = active.expandedMessageId?.toIntOrNull()
        val visible = active.isActive && id != null && !isVideoNoteOnScreen(id) && (!this::contextMenu.isInitialized || !contextMenu.isShowingVideoNote)
        videoNotePip.setPresented(visible)
        if (visible) updateVideoNoteOverlay()
    }
    private fun updateVideoNoteOverlay() { if (this::videoNoteOverlay.isInitialized) videoNoteOverlay.hide() }

    /**
     * When the expanded note changes, the old and new rows remeasure and the new one is centred on
     * the next frame.
     */
    private fun updateExpandedVideoNote()
    {
        if (!this::list.isInitialized) return
        val expandedId = VideoNotePlayerManager.state.expandedMessageId
        val previousId = lastExpandedVideoNoteId
        if (expandedId == previousId) return
        lastExpandedVideoNoteId = expandedId
        relayoutVideoNotes(previousId?.toIntOrNull(), expandedId?.toIntOrNull())
        expandedId?.let { id -> list.post { centerExpandedVideoNote(id) } }
    }

    /**
     * Waits up to 4 more frames for the row to reach 85% of the expanded diameter, jumping to it
     * on the first try. It then scrolls so the note's centre meets the padded viewport centre,
     * leaving offsets under 8 px alone. Scrolling here makes the list unstuck.
     */
    private fun centerExpandedVideoNote(messageId: String, attempt: Int = 0)
    {
        if (VideoNotePlayerManager.state.expandedMessageId != messageId) return
        val id = messageId.toIntOrNull() ?: return
        val pos = adapter.positionOf(id)
        if (pos < 0) return
        val holder = list.findViewHolderForAdapterPosition(pos)
        val child = holder?.itemView as? ChatMessageCell
        val expandedSize = ChatVideoNoteMetrics.expandedDiameter(list.width.toFloat()).toInt()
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
        if (abs(dy) < 8) return
        stickToNewest = false
        list.scrollBy(0, dy)
    }

    /**
     * Each non-null id gets a size notification; the set drops duplicates, so a repeated id is
     * notified once.
     */
    private fun relayoutVideoNotes(previousId: Int?, nextId: Int?) = setOf(previousId, nextId).filterNotNull().forEach { id ->
        adapter.notifyVideoNoteSize(id)
    }
}
