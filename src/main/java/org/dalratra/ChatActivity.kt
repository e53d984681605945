package org.dalratra

import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import org.dalratra.chrome.ImeInteractiveDismiss
import org.dalratra.list.ChatListAdapter
import org.dalratra.list.ChatScrollHelper
import org.dalratra.media.ChatPhotoStore
import org.dalratra.media.ChatVideoNoteOverlayView
import org.dalratra.media.ChatVideoNotePipView
import org.dalratra.media.MediaSender
import org.dalratra.media.MessageTransport
import org.dalratra.media.UploadSnap
import org.dalratra.media.viewer.PhotoViewerOverlay
import org.dalratra.media.viewer.VideoViewerOverlay
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.model.HistoryMessages
import org.dalratra.model.HistoryStore
import org.dalratra.net.ChatRealtime
import org.dalratra.net.PremiumStore
import org.dalratra.net.ServerMessage
import org.dalratra.theme.AppearanceStore

class ChatActivity : ComponentActivity() {
    companion object {
        /**
         * Upper bound on items chosen in one gallery pick.
         */
        private const val ALBUM_LIMIT = 10
        const val EXTRA_AVATAR = "peer_avatar"
        const val EXTRA_PEER_ID = "peer_id"
        const val EXTRA_PEER_NAME = "peer_name"
        const val EXTRA_PROMPT_CALL = "prompt_call"
    }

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
    private lateinit var root: ChatRootLayout

    private lateinit var lockedSendCover: View
    private var lockedSendArmed = false

    private var bottomChromeTop = 0

    // Empty state
    private lateinit var empty: ChatEmptyPlaceholder

    private var insetsTop = 0
    private var insetsBottom = 0
    private var insetsLeft = 0
    private var insetsRight = 0
    private var imeBottom = 0
    private var unread = 0

    // Reapplies this chat's appearance: wallpaper, list and chrome that depend on it.
    private val onLook: () -> Unit = {
        if (!isDestroyed && ::wallpaper.isInitialized) {
            // The peer is activated before bitmapFor so the lookup resolves this chat's wallpaper.
            // The app-wide wallpaper is the fallback.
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
            // Pickers are closed only when blocked. The input panel is told too, so its toggles
            // match the closed menus.
            val blocked = composerBlocked()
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

    private val onChannels: () -> Unit = {
        if (!isDestroyed && ::adapter.isInitialized) adapter.refreshChannelForwards()
    }

    var visibleMediaDirty = true

    private var peerId = ""
    private var peerName = ""
    private var peerAvatar = ""
    private var historyCursor: String? = null
    private var historyHasMore = false
    private var historyLoading = false
    private var newestLoading = false
    private var newestPending = false
    private var restoringNewest = false
    private var scrollingToNewest = false
    private var scrollLocked = false
    private var suppressPadScroll = false
    private var listFollowsIme = false
    private var channelJoinBusy = false
    private var cloudPinned = false
    private var cloudSeen = false
    private var composerWasBlocked = false
    private var promptedPackId: String? = null
    private var reactionRevealUntil = 0L

    // Message ids pinned in this conversation; each resolves to a ChatSeed.
    private var pinIds: List<String> = emptyList()
    private val pinSeeds = HashMap<String, ChatSeed>()

    /**
     * Pin updates for other conversations are ignored.
     */
    private val livePins = { peer: String ->
        if (peer == peerId) loadPins()
    }

    /**
     * Insertion order is kept and duplicate ids collapse into one entry.
     */
    private val selectedIds = LinkedHashSet<Int>()
    private var forwardSeeds: List<ChatSeed> = emptyList()

    /**
     * Callbacks are kept as fields so the same instance can be passed to both register and
     * unregister.
     */
    private val localBus = { peer: String, seed: ChatSeed -> handleLocalBus(this, peer, seed) }

    private val overviewLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleOverviewResult(this, result)
        }

    /**
     * Newest first: finished uploads are inserted at index 0.
     */
    private val catalog = ArrayList<ChatSeed>()
    /**
     * Number of catalog entries in the visible window, kept within 0..catalog.size.
     */
    private var shown = 0

    /**
     * Linear scan. Returns null when the id isn't in the catalog.
     */
    private val seedLookup = { messageId: Int ->
        catalog.firstOrNull { it.id == messageId }
    }
    private var historySettled = true
    private var stickToNewest = true
    private var imeAnimating = false
    private var imeDismissBeganAtNewest = false
    private var pendingQuote: MessageTransport.Quote? = null
    private var nextMessageId = 300

    private var shouldShowDown = false

    /**
     * -1 is outside any valid padding, so it marks that no padding is held.
     */
    private var heldListPadBottom = -1
    private var heldListTranslation = 0f
    private var heldStickToNewest = false
    var heldLayoutTop: Float? = null

    /**
     * -1 for the position and the id means no anchor is held.
     */
    private var heldAnchorPos = -1
    var heldAnchorId = -1L
    private var heldAnchorHeight = 0

    private var glideAnchorId = -1L
    private var glideAnchorTop = 0
    private var glideAnchorHeight = 0
    private var glideDepth = 0
    private var glidePinBottom = false
    var deleteGlide = false
    var menuHoldsList = false

    private var lastVolumeKeyCode = 0
    private var lastVolumeAt = 0L
    private var pinAfterImeDismiss = false

    private var pendingNoteId: Int? = null
    private var pendingNoteDropped = false
    private var lastExpandedVideoNoteId: String? = null

    private var pendingDustGlide = false
    private var pendingDustRemovesRow = false

    var anchorRestoreArmed = false
    var anchorRestorePasses = 0

    private val videoNoteListener: () -> Unit = {
        handleVideoNote(this)
    }

    /**
     * Registered at construction, since result launchers must exist before the activity reaches
     * STARTED. A single pick returns at most ALBUM_LIMIT items.
     */
    private val pickGalleryFiles = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(ALBUM_LIMIT),
    ) { uris -> handleGalleryPick(this, uris) }

    private val pickDocuments = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris -> handleDocumentPick(this, uris) }

    private val requestMediaPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants -> handleMediaPermission(this, grants) }

    /**
     * Holds the caller's continuation until the legacy write permission result arrives.
     */
    private var pendingLegacyWriteResult: ((Boolean) -> Unit)? = null
    private val requestLegacyWritePermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> handleLegacyWritePermission(this, granted) }

    private val liveMessage = { event: ChatRealtime.LiveDm -> handleLiveMessage(this, event) }

    private val reactionEpoch = HashMap<Int, Int>()

    private val liveReaction =
        { reactionEvent: ChatRealtime.LiveReaction -> handleLiveReaction(this, reactionEvent) }

    private val liveEdit = { peer: String, cloudMessageId: String, editedText: String ->
        handleLiveEdit(this, peer, cloudMessageId, editedText)
    }

    private val liveCatchUp = Runnable {
        handleLiveCatchUp(this)
    }

    private val liveAlbums = HashMap<String, List<ServerMessage>>()

    private val onCloudChat: () -> Unit = {
        handleCloudChat(this)
    }

    private val uploadListener = object : MediaSender.Listener {
        override fun onProgress(peerMatch: String, localMessageId: Int, snapshot: UploadSnap) {
            if (peerMatch != peerId || isDestroyed || !::adapter.isInitialized) return
            adapter.setUpload(localMessageId, snapshot)
        }

        // Returning false tells the sender this screen didn't take the result, which happens for
        // another peer, after destroy, or before the list exists.
        override fun onFinished(peerMatch: String, seed: ChatSeed): Boolean {
            if (peerMatch != peerId || isDestroyed || !::adapter.isInitialized) return false
            // A seed already in the catalog is replaced in place. Otherwise it goes in at index 0
            // and the window grows by one so the new row stays visible.
            val replaced = catalog.indexOfFirst { it.id == seed.id }
            if (replaced >= 0) catalog[replaced] = seed else {
                catalog.add(0, seed)
                shown += 1
            }
            adapter.setUpload(seed.id, null)
            // Only albums can leave echo entries to merge, so other kinds skip the collapse pass.
            val collapsed = if (seed.kind == ChatItemKind.ALBUM) {
                HistoryMessages.collapseEchoes(catalog)
            } else {
                catalog
            }
            // The catalog shrinking means rows merged. Replacing one row by id would leave the
            // list out of step, so the whole window is rebuilt.
            if (collapsed.size != catalog.size) {
                // Collapsing echoes changed the catalog, so rebuild the whole window.
                val settled = collapsed.toList()
                catalog.clear()
                catalog.addAll(settled)
                // Keeps the window within 1..catalog.size after rows merged. For example, shown 12
                // over a catalog now holding 9 becomes 9.
                shown = shown.coerceAtLeast(1).coerceAtMost(catalog.size)
                showWindow(stickToNewest)
            } else {
                adapter.replaceById(seed.id, seed)
            }
            // Both paths persist the catalog, so a reopened chat starts from the finished seed.
            HistoryStore.save(peerMatch, catalog, historyCursor, historyHasMore)
            return true
        }

        override fun onFailed(peerMatch: String, localMessageId: Int, message: String): Boolean {
            if (peerMatch != peerId || isDestroyed || !::adapter.isInitialized) return false
            adapter.setUpload(localMessageId, UploadSnap.failed())
            // Failures that PremiumStore maps to a notice get no toast here.
            if (PremiumStore.noticeFor(message) == null) Toast.makeText(this@ChatActivity, message, Toast.LENGTH_LONG).show()
            return true
        }

        override fun onCancelled(peerMatch: String, localMessageId: Int): Boolean {
            if (peerMatch != peerId || isDestroyed || !::adapter.isInitialized) return false
            // The removal runs inside keepBottomAnchor so rows below the cancelled one don't jump.
            keepBottomAnchor(localMessageId) {
                val removed = catalog.indexOfFirst { it.id == localMessageId }
                if (removed >= 0) {
                    catalog.removeAt(removed)
                    // Never below zero, even if the window was already empty.
                    shown = (shown - 1).coerceAtLeast(0)
                }
                adapter.removeById(localMessageId)
                // The placeholder waits for history to settle, so an empty list during a load
                // doesn't show it.
                empty.visibility = if (adapter.isEmpty() && historySettled) View.VISIBLE else View.GONE
                HistoryStore.save(peerId, catalog, historyCursor, historyHasMore)
            }
            return true
        }
    }

    private val pinWhenIdle = Runnable {
        handlePinWhenIdle(this)
    }
}
