package org.dalratra

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.dalratra.call.CallNotifier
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
import org.dalratra.inbox.CloudChatStore
import org.dalratra.inbox.InboxStore
import org.dalratra.list.ChatListAdapter
import org.dalratra.list.ChatListItemAnimator
import org.dalratra.list.ChatScrollHelper
import org.dalratra.media.ChatPhotoStore
import org.dalratra.media.ChatVideoNoteOverlayView
import org.dalratra.media.ChatVideoNotePipView
import org.dalratra.media.FeedHeavyOps
import org.dalratra.media.VideoNotePlayerManager
import org.dalratra.media.VoiceListenStore
import org.dalratra.media.viewer.PhotoViewerOverlay
import org.dalratra.media.viewer.VideoViewerOverlay
import org.dalratra.model.ChatReactions
import org.dalratra.model.ChatSeed
import org.dalratra.model.SeedMessages
import org.dalratra.theme.AppearanceStore
import org.dalratra.theme.ChatPalette
import org.dalratra.util.AndroidUtilities

class ChatActivity : ComponentActivity() {
    private lateinit var root: ChatRootLayout
    internal lateinit var list: RecyclerView
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: ChatListAdapter
    private lateinit var scrollHelper: ChatScrollHelper
    private lateinit var wallpaper: ImageView
    private lateinit var chrome: ChatTopChromeView
    private lateinit var musicMini: ChatMusicMiniPlayer
    private lateinit var musicFull: FullMusicPlayerView
    private lateinit var voiceMini: ChatVoiceMiniPlayer
    private lateinit var videoNoteMini: ChatVideoNoteMiniPlayer
    private lateinit var pinnedBar: ChatPinnedBar
    private lateinit var videoNotePip: ChatVideoNotePipView
    private lateinit var videoNoteOverlay: ChatVideoNoteOverlayView
    private lateinit var input: ChatInputPanel
    private lateinit var stranger: ChatStrangerBanner
    private lateinit var blockedNotice: ChatBlockedComposer
    private lateinit var recordHud: ChatRecordHud
    private lateinit var forwardSheet: ForwardSheet
    private lateinit var selectBar: ChatSelectionBar
    private lateinit var down: ChatHistoryNavigationButtons
    private lateinit var empty: ChatEmptyPlaceholder
    private lateinit var contextMenu: ChatContextMenuOverlay
    private lateinit var reactionBurst: ChatReactionBurstOverlay
    private lateinit var attach: ChatAttachmentMenu
    private lateinit var stickers: ChatStickerPicker
    private lateinit var stickerPrompt: ChatStickerPackPrompt
    private lateinit var photoViewer: PhotoViewerOverlay
    private lateinit var callPrompt: ChatCallPromptView
    private lateinit var videoViewer: VideoViewerOverlay
    private lateinit var draftPreview: ChatDraftMediaPreviewOverlay
    private lateinit var mediaEditor: ChatMediaEditorOverlay
    private lateinit var dust: ChatDustOverlay
    private lateinit var imeDismiss: ImeInteractiveDismiss
    private lateinit var lockedSendCover: View
    /**
     * While true, the item touch listener swallows every list gesture.
     */
    private var scrollLocked = false
    private var imeAnimating = false
    /**
     * The current keyboard inset in pixels. A value of 40 dp or less counts as nearly closed when
     * an IME animation starts.
     */
    private var imeBottom = 0
    private var listFollowsIme = false
    private var pinAfterImeDismiss = false
    private var restoringNewest = false
    /**
     * Starts as true so the first frame evaluates the visible media.
     */
    internal var visibleMediaDirty = true
    private var peerId = ""
    private var peerName = ""
    private var peerAvatar = ""

    /**
     * Resolves an adapter position to its seed. It reads the current adapter, so replacing the
     * list contents needs no re-registration.
     */
    private val seedLookup: (Int) -> ChatSeed = { index ->
        adapter.getSeed(index)
    }
    private var historySettled = true
    private var stickToNewest = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built before the other views so it can go on top of the z-order later. Being clickable
        // and consuming every touch, it blocks all input while visible.
        lockedSendCover = View(this).apply {
            isVisible = false
            isClickable = true
            setOnTouchListener { _, _ -> true }
        }
        peerId = intent.getStringExtra("peer_id").orEmpty()
        // A first guess only. The branch further down sets it to false again for both cloud and
        // regular peers, so it stays true only for the built-in seed messages.
        historySettled = peerId.isEmpty() || peerId.startsWith("cloud:")
        // The lookup reads adapter lazily. Calling it before adapter is assigned, further down,
        // would throw UninitializedPropertyAccessException.
        VoiceListenStore.setSeedLookup(seedLookup)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )
        // isNavigationBarContrastEnforced exists from API 29. Setting it to false stops the system
        // drawing a contrast scrim behind the transparent navigation bar.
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
        list = ChatMessageList(this).apply {
            clipToPadding = false
            clipChildren = false
            overScrollMode = View.OVER_SCROLL_NEVER
            // Adapter updates never change the list's own size, so item changes skip a full
            // relayout of the RecyclerView.
            setHasFixedSize(true)
            // Keeps 14 off-screen rows bound, and pools up to 18 detached views of view type 0.
            setItemViewCacheSize(14)
            recycledViewPool.setMaxRecycledViews(0, 18)
            itemAnimator = ChatListItemAnimator()
            isNestedScrollingEnabled = false
            // A multi-finger touch stays with a single child rather than being split across cells.
            setMotionEventSplittingEnabled(false)
            setBackgroundColor(Color.TRANSPARENT)
        }
        // With reverseLayout set to true, adapter position 0 sits at the bottom and is the newest
        // message. This is why scrollToPosition(0) shows the latest message, and why stickToNewest
        // refers to position 0.
        layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true).apply {
            stackFromEnd = false
            recycleChildrenOnDetach = true
            initialPrefetchItemCount = 4
        }
        list.layoutManager = layoutManager
        scrollHelper = ChatScrollHelper(list, layoutManager, { settled -> historySettled = settled }, ::updateDownButton)
        adapter = ChatListAdapter(
            { cell, position -> showMenuFor(cell, position) },
            { position, reactionId -> toggleReactionAt(position, reactionId) },
            { seed, position -> openSeedMedia(seed, position) }
        ).also { created ->
            created.setOnStickerTap(::replyWithSticker)
            created.setOnUploadDial(::showUploadDialForSeed)
            created.setOnSwipeReply(::replyToSeed)
            created.setOnQuoteTap(::seedAt)
            created.setOnOpenChannel { sender, id -> ProfileRouter.openPeer(this, id, sender, "channel") }
            created.setOnChannelMedia { seed, url, video ->
                photoViewer.openChannelMedia(seed, url, video)
                FeedHeavyOps.onPreviewOpen()
            }
            created.setOnOpenChannelPost { sender, id, postId ->
                if (peerId.startsWith("cloud:")) ProfileRouter.openHubChannel(this, sender, id, postId)
                else ProfileRouter.openPeer(this, peerId, peerName, "channel", postId)
            }
            created.setOnOpenMusic {
                musicFull.openLast()
                FeedHeavyOps.onPreviewOpen()
            }
            created.setOnFileTap(::openFileSeed)
            created.setOnChannelJoin { seed, button -> joinChannel(seed, button) }
            created.setOnToggleSelect(::toggleSelection)
        }
        list.adapter = adapter
        // While scrollLocked is true, this listener claims every gesture. Its onTouchEvent does
        // nothing, so the list neither scrolls nor lets its cells get the touch.
        list.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean = scrollLocked
        })
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only real vertical movement marks the visible media for re-evaluation.
                if (dy != 0) visibleMediaDirty = true
                maybeLoadOlder()
                // onScrolled also fires while idle after layout changes or scrollToPosition. Those
                // calls leave stickToNewest alone; only real drags and flings recompute it.
                if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) refreshStickToNewest()
                updateDownButton()
                // The picture-in-picture and the overlay are repositioned only while a video note
                // plays or the overlay is shown. This avoids doing that work on every scroll
                // frame.
                if (VideoNotePlayerManager.state.isActive || videoNoteOverlay.visibility == View.VISIBLE) {
                    updateVideoNotePip()
                    updateVideoNoteOverlay()
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                FeedHeavyOps.onScrollState(newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    visibleMediaDirty = true
                    // On idle, the list redraws so that dirty visible media are refreshed.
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
            musicFull.openLast()
            FeedHeavyOps.onPreviewOpen()
        }
        musicFull.setOnVisibility { FeedHeavyOps.onPreviewClose() }
        voiceMini = ChatVoiceMiniPlayer(this)
        videoNoteMini = ChatVideoNoteMiniPlayer(this)
        pinnedBar = ChatPinnedBar(this)
        videoNotePip = ChatVideoNotePipView(this).apply {
            setOnDismissRequested { VideoNotePlayerManager.dismiss() }
        }
        videoNoteOverlay = ChatVideoNoteOverlayView(this)
        input = ChatInputPanel(this)
        stranger = ChatStrangerBanner(this)
        blockedNotice = ChatBlockedComposer(this)
        recordHud = ChatRecordHud(this).apply {
            setOnVoice { path, ms, preview -> sendVoice(path, ms, preview) }
            setOnVoiceDraft(::openVoiceDraftFromRecording)
            setOnVideoOpening { path, duration -> openVideoNoteDraftFromRecording(path, duration) }
            setOnVideo { path, duration -> sendVideoNote(path, duration) }
            setOnVideoAbandoned { updateVideoNoteOverlay() }
            setOnCameraSettled { updateVideoNoteOverlay() }
            // Settings are opened for the missing permission. The recording resumes through
            // granted() only when access was given; otherwise returnFromSettings() runs.
            setOnNeedPermission { granted -> attach.openPermissionSettings { ok -> if (ok) granted() else returnFromSettings() } }
        }
        forwardSheet = ForwardSheet(this).apply { setOnSend(::sendForwardTargets) }
        selectBar = ChatSelectionBar(this).apply {
            isGone = true
            setOnCancel(::exitSelection)
            setOnForward(::showForwardSheet)
            setOnDelete(::deleteSelection)
        }
        down = ChatHistoryNavigationButtons(this)
        empty = ChatEmptyPlaceholder(this)
        contextMenu = ChatContextMenuOverlay(this)
        reactionBurst = ChatReactionBurstOverlay(this)
        attach = ChatAttachmentMenu(this)
        stickers = ChatStickerPicker(this)
        stickerPrompt = ChatStickerPackPrompt(this).apply {
            setOnAdd { stickerTarget?.let { chat ->
                prompts.addStickerPack(chat.packRef) { added ->
                    chat.packAdded = added
                    prompts.cleanupStickerTarget(chat)
                    stickerPrompt.isGone = true
                } } }
            setOnDismiss {
                stickerTarget?.let(prompts::cleanupStickerTarget)
                stickerPrompt.isGone = true
            }
        }
        photoViewer = PhotoViewerOverlay(this)
        callPrompt = ChatCallPromptView(this).apply { setOnConfirm { startCall(true) } }
        videoViewer = VideoViewerOverlay(this)
        draftPreview = ChatDraftMediaPreviewOverlay(this).apply { setOnHostHidden(::setChatHeavyReveal) }
        mediaEditor = ChatMediaEditorOverlay(this).apply { setOnTileHidden(::setChatHeavyReveal) }
        photoViewer.setRequestLegacyWritePermission(::requestLegacyWritePermission)
        videoViewer.setRequestLegacyWritePermission(::requestLegacyWritePermission)
        photoViewer.setOnVideoRequested { shouldPlay ->
            if (shouldPlay) {
                // INVISIBLE keeps the photo viewer laid out while the pending video opens. It only
                // becomes GONE once the video viewer reports it is open.
                photoViewer.visibility = View.INVISIBLE
                photoViewer.openPendingVideo { photoViewer.visibility = View.GONE }
            } else {
                videoViewer.close(immediate = true)
            }
        }
        photoViewer.setOnSendDrawing { media ->
            sendDraftMediaWithOptions(media, ChatMediaSendOptions())
        }
        musicMini.setOnVisibilityChanged { input.refreshMessageMargin() }
        voiceMini.setOnVisibilityChanged { input.refreshMessageMargin() }
        videoNoteMini.setOnVisibilityChanged { input.refreshMessageMargin() }
        pinnedBar.setOnVisibilityChanged { updateListPadding() }
        pinnedBar.setOnOpen(::scrollToMessage)
        pinnedBar.setOnIcon { seed -> unpinMessage(seed) }
        input.setOnHeightChanged(::updateListPadding)
        input.setOnBeforeKeyboardOpen(::beforeKeyboardOpen)
        input.setOnSend(::send)
        input.setOnEdit(::editTargetText)
        input.setOnRecordCancel(AudioPlaybackManager::cancelRecordingExitTransition)
        input.setOnLockedSend(::sendLockedRecording)
        // These locals are captured by the recording callback below. The swipe hint is shown at
        // most once per activity creation. recordingSwipeResolved resets whenever recording stops,
        // so each recording counts its start only once.
        var recordingHintShown = false
        var recordingSwipeResolved = false
        recordHud.setOnRecording { recording, cancel, offset ->
            if (recording && !recordingSwipeResolved) {
                recordingSwipeResolved = true
                if (!recordingHintShown) {
                    recordingHintShown = true
                    maybeShowRecordingSwipeHint()
                }
            } else if (!recording) recordingSwipeResolved = false
            // While recording, the top chrome and the interactive keyboard dismiss are locked, and
            // the keyboard is hidden.
            input.setRecordingCancelled(cancel)
            input.setRecording(recording)
            chrome.setLocked(recording)
            imeDismiss.setLocked(recording)
            if (recording) {
                if (imeVisible()) hideKeyboard()
                hideRecordingDismissControls()
            } else {
                input.cancelPressedTouch()
                // When recording ends, the input slides back to x = 0 over 90 ms.
                input.animate().translationX(0f).setDuration(90L).start()
                imeDismiss.setMotionDisabled(false)
                dust.stop()
                if (::down.isInitialized) down.applyInteractionState()
            }
        }
        input.setOnMicGesture { event ->
            recordHud.offerGesture(event)
        }
        input.setOnReplyCleared(::clearReply)
        input.setOnSendSticker { sticker, replyId ->
            CloudChatHistoryStore.addOptimisticSticker(peerId, sticker, replyId)
            sendSticker(sticker, replyId)
        }
        input.setOnSendMedia { media, options -> sendSelectedMedia(media, options) }
        input.setOnSendVoiceDraft { path, duration, wave ->
            CloudChatHistoryStore.addOptimisticVoice(peerId, path, duration, wave)
            sendRecordedVoice(path, duration, wave)
        }
        input.setOnPreviewMedia { media, options -> showDraftMediaPreview(media, options) }
        // The attach menu stays closed while a recording is in progress.
        input.setOnAttach { if (recordHud.isRecording) return@setOnAttach; attach.show() }
        input.setOnStickers {
            input.dismissStickerKeyboardImmediately()
            dismissKeyboard()
            photoViewer.close()
            videoViewer.close(immediate = true)
            stickers.show(::replyWithSticker)
        }
        down.setDownPressed {
            PlatformHaptics.perform(this, PlatformHaptics.Kind.BUTTON)
            scrollHelper.scrollToNewest()
        }
        imeDismiss = ImeInteractiveDismiss(root, input) { recordHud.isRecording || recordHud.isDraftOpen }
        imeDismiss.setOnTrackingStarted {
            stickers.dismiss()
            draftPreview.isGone = true
            reactionBurst.dismiss()
            if (::musicFull.isInitialized) musicFull.dismissTouches()
            if (::videoViewer.isInitialized) videoViewer.dismissTouches()
            if (::photoViewer.isInitialized) photoViewer.dismissTouches()
            input.dismissStickerKeyboardImmediately()
        }
        imeDismiss.setOnControlStarted {
            input.getHitRect(velocityRect)
            stickers.dismissByScroll(velocityRect.top.toFloat())
            reactionBurst.dismissByScroll()
        }
        imeDismiss.setOnGestureFinished { settle ->
            if (settle) pinAfterImeDismiss = true
            hideKeyboardAndRestoreNewest(unpin = !settle)
        }
        attach.setOnDismiss(::dismissPendingAttachmentRequest)
        attach.setOnNeedPermission {
            attach.openPermissionSettings { granted ->
                if (granted) showPendingAttachment()
                else returnFromSettings()
            }
        }
        attach.setOnPickMedia { media ->
            selectedMedia = media
            showDraftMediaPreview(media)
        }
        attach.setOnPickFile { showFilePreview() }
        stickers.setOnSelect { sticker ->
            replyWithSticker(sticker)
        }
        stickers.setOnDismiss(::dismissStickerMenu)
        input.setOnDismissStickers(::dismissStickerMenu)
        contextMenu.setOnReactionId { seed, emoji, anchor ->
            anchor?.let(::lockListForMenu)
            ChatReactions.toggle(seed, emoji)
        }
        contextMenu.setOnDelete { seed, forAll, anchor ->
            anchor?.let(::lockListForMenu)
            deleteMessage(seed, forAll)
        }
        contextMenu.setOnReply { seed ->
            prepareReply(seed)
        }
        contextMenu.setOnForward { seed ->
            forwardMessage(seed)
        }
        contextMenu.setOnSelect { seed ->
            enterSelection(seed)
        }
        contextMenu.setOnEdit { seed ->
            editMessage(seed)
        }
        contextMenu.setOnPin { seed ->
            pinMessage(seed)
        }
        // Pinning is offered only when the input can record and the message has non-blank text.
        contextMenu.setPinState { seed -> input.canRecord && seed.text.isNotBlank() }
        contextMenu.setOnDismiss {
            menuListHold = false
            maybeReleaseMenuListHold()
        }
        contextMenu.setOnHidden {
            maybeReleaseMenuListHold()
            menuSnapshot?.let { PlatformText.releaseCopyTarget(contextMenu, it.peerId, it.isMine) }
            menuSnapshot = null
        }
        contextMenu.setHideForBlur(videoNoteOverlay)

        // Children are drawn in the order they are added, so this sequence is the z-order:
        // wallpaper at the bottom, then the list, then bars, then menus, then full-screen viewers.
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
        // Added last so it sits above every other child. While visible, its touch listener returns
        // true for every event, so nothing underneath receives touches.
        root.addView(lockedSendCover)
        setContentView(root)
        // Each back press goes to the first layer that is open, top-most first, and finish() runs
        // only when none handle it. target is read before any handler runs, because the handlers
        // can change menu state.
        onBackPressedDispatcher.addCallback(this) {
            val target = menuSnapshot?.target
            // Called on every back press. The isOpen check right below then decides whether that
            // press is used up.
            videoViewer.handleBack()
            when {
                videoViewer.isOpen -> Unit
                attach.isVisible -> attach.close()
                stickers.isVisible -> dismissStickerMenu()
                stickerPrompt.isVisible -> stickerPrompt.isGone = true
                photoViewer.handleBack() -> Unit
                reactionBurst.isVisible -> reactionBurst.dismiss()
                // Reopens the menu for the remembered target cell before an open context menu is
                // simply dismissed.
                targetShouldShowMenu(target, forceRevealCell = true) -> showMenuFor(target!!)
                contextMenu.isVisible -> contextMenu.dismiss()
                mediaEditor.isVisible -> mediaEditor.close()
                draftPreview.handleBack() -> Unit
                musicFull.handleBack() -> Unit
                selectionIds.isNotEmpty() -> exitSelection()
                down.handleBack() -> scrollHelper.scrollToNewest()
                input.handleBack() -> Unit
                else -> finish()
            }
        }

        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            applyWindowInsets(insets)
            // Returned unconsumed, so children still see the same insets.
            insets
        }
        ViewCompat.setWindowInsetsAnimationCallback(
            root,
            object : WindowInsetsAnimationCompat.Callback(
                WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE
            ) {
                override fun onPrepare(animation: WindowInsetsAnimationCompat) {
                    if (animation.typeMask and WindowInsetsCompat.Type.ime() != 0) {
                        imeAnimating = true
                        // Any keyboard movement collapses an expanded video note.
                        if (VideoNotePlayerManager.state.expandedMessageId != null) VideoNotePlayerManager.collapse()
                        // A gesture-driven or settling IME, or one that is nearly closed, drops the pending pin.
                        if (imeDismiss.isControlling || imeDismiss.isSettling ||
                            imeBottom <= AndroidUtilities.dp(40f)
                        ) {
                            // Dropping the pin also cancels an in-flight restore, so the list
                            // stops settling instead of fighting the keyboard.
                            pinAfterImeDismiss = false
                            if (restoringNewest) {
                                restoringNewest = false
                                stopListSettle()
                            }
                        }
                        // Only a list already pinned to the newest message follows the keyboard as
                        // it moves.
                        if (stickToNewest) listFollowsIme = true
                    }
                }

                override fun onProgress(
                    insets: WindowInsetsCompat,
                    runningAnimations: MutableList<WindowInsetsAnimationCompat>
                ) = insets.also(::applyWindowInsets)

                override fun onEnd(animation: WindowInsetsAnimationCompat) {
                    // Non-IME animations, such as system bars, leave all keyboard state untouched.
                    if (animation.typeMask and WindowInsetsCompat.Type.ime() == 0) return
                    imeAnimating = false
                    // The pin requested by a settled dismiss gesture applies only after the IME
                    // animation has ended. It is skipped while a newest-restore is still running.
                    if (pinAfterImeDismiss && !restoringNewest) {
                        stickToNewest = true
                        pinAfterImeDismiss = false
                        updateDownButton()
                    }
                    // Re-applies the final root insets, because the last onProgress frame may not
                    // match where the keyboard came to rest.
                    ViewCompat.getRootWindowInsets(root)?.let(::applyWindowInsets)
                    maybeReleaseMenuListHold()
                }
            }
        )

        chrome.setOnBack { finish() }
        chrome.setOnCall { callFromTopBar() }
        chrome.setOnTitle {
            // Open the peer's card from the chat top bar.
            if (peerId.isNotBlank()) ProfileRouter.openPeer(this, peerId, peerName, peerAvatar)
        }

        peerId = intent.getStringExtra("peer_id").orEmpty()
        peerName = intent.getStringExtra("peer_name").orEmpty()
        // Without a passed avatar, fall back to the one in the inbox store.
        peerAvatar = intent.getStringExtra("peer_avatar").orEmpty().ifBlank {
            // Falls back to an empty avatar when the peer is not in the inbox snapshot.
            InboxStore.snapshot().find { it.id == peerId }?.avatarUrl.orEmpty()
        }
        ChatReactions.bindPeer(peerId, peerName, peerAvatar)
        // Cloud chats pass an empty activity peer id to the input and the record HUD. The header
        // shows the id without its "cloud:" prefix.
        if (cloudChat()) {
            chrome.showCloud(peerName.ifBlank { "Облачный чат" }, peerId.removePrefix("cloud:"))
            input.setActivityPeerId("")
            recordHud.setActivityPeerId("")
        } else if (peerName.isNotBlank() || peerId.isNotEmpty()) {
            chrome.showPeer(peerName, peerId, peerAvatar)
            input.setActivityPeerId(peerId)
            input.bindConversation(peerId)
            recordHud.setActivityPeerId(peerId)
        }
        // Show the call prompt once the list has been posted to.
        if (intent.getBooleanExtra("prompt_call", false) && !cloudChat()) {
            list.post { showCallPrompt() }
        }
        when {
            cloudChat() -> {
                // The history is not settled until the cloud room has rendered its messages.
                historySettled = false
                adapter.replace(emptyList())
                empty.setOnCopyLink { url ->
                    prompts.copyLink(this, empty, peerId.removePrefix("cloud:"), url)
                }
                // The listener is registered before start() and renderCloud(), so any update fired
                // while starting is not missed. The room refresh gets an empty id when roomId()
                // returns null.
                CloudChatStore.addListener(onCloudChat)
                CloudChatStore.setOpen(peerId)
                CloudChatStore.start()
                renderCloud()
                CloudChatStore.refreshRoom(CloudChatStore.roomId(peerId).orEmpty())
            }
            peerId.isNotEmpty() -> {
                // Clears the message notification for this peer once the chat is opened.
                CallNotifier.clearMessage(peerId)
                // The list starts empty and stays unsettled until openHistory() fills it.
                historySettled = false
                adapter.replace(emptyList())
                openHistory()
            }
            else -> adapter.replace(SeedMessages.make())
        }
        list.scrollToPosition(0)
        stickToNewest = true
        // A video note may expand only while no attach menu, viewer, sticker picker, context menu
        // or reaction burst is showing.
        VideoNotePlayerManager.setExpandAllowedProvider {
            !attach.isVisible && !photoViewer.isReallyOpen && !videoViewer.isReallyOpen &&
                !stickers.isVisible && !contextMenu.isVisible && !reactionBurst.isVisible
        }
        VideoNotePlayerManager.addListener(videoNoteListener)
    }

    /**
     * A field holds one lambda instance, so registration and any later removal refer to the same
     * object. Property initializers run at construction, before onCreate uses this field.
     */
    private val videoNoteListener = { updateVideoNotePip() }

    private val onCloudChat: () -> Unit = { renderCloud() }

}
