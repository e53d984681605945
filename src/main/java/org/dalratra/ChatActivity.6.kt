package org.dalratra

import android.content.res.Configuration
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowInsetsCompat
import org.dalratra.call.CallStarter
import org.dalratra.channel.ChannelActivity
import org.dalratra.channel.ChannelStore
import org.dalratra.chrome.ChatContextMenuOverlay
import org.dalratra.chrome.ChatDraftMediaPreviewOverlay
import org.dalratra.chrome.ChatDustOverlay
import org.dalratra.chrome.ChatInputPanel
import org.dalratra.chrome.ChatMediaEditorOverlay
import org.dalratra.chrome.ChatRecordHud
import org.dalratra.chrome.ForwardSheet
import org.dalratra.chrome.FullMusicPlayerView
import org.dalratra.inbox.ChatBlockDirectory
import org.dalratra.inbox.ChatContactDirectory
import org.dalratra.inbox.CloudChatStore
import org.dalratra.inbox.InboxStore
import org.dalratra.list.ChatScrollHelper
import org.dalratra.media.ChatVoicePlayback
import org.dalratra.media.MediaSender
import org.dalratra.media.VideoNotePlayerManager
import org.dalratra.media.VoiceListenStore
import org.dalratra.media.viewer.PhotoViewerOverlay
import org.dalratra.media.viewer.VideoViewerOverlay
import org.dalratra.model.ChatSeed
import org.dalratra.model.DeletedMessages
import org.dalratra.net.AccountSession
import org.dalratra.net.ChatRealtime
import org.dalratra.net.LocalChatBus
import org.dalratra.net.PremiumStore
import org.dalratra.theme.AppearanceStore
import org.dalratra.util.AndroidUtilities

class ChatActivity : ComponentActivity() {

    private lateinit var mediaEditor: ChatMediaEditorOverlay
    private lateinit var draftPreview: ChatDraftMediaPreviewOverlay
    private lateinit var root: ChatRootLayout
    private lateinit var input: ChatInputPanel
    private lateinit var forwardSheet: ForwardSheet
    private lateinit var recordHud: ChatRecordHud
    private lateinit var dust: ChatDustOverlay
    private lateinit var musicFull: FullMusicPlayerView
    private lateinit var videoViewer: VideoViewerOverlay
    private lateinit var contextMenu: ChatContextMenuOverlay
    private lateinit var photoViewer: PhotoViewerOverlay
    private lateinit var scrollHelper: ChatScrollHelper

    private var channelJoinBusy = false
    // Set while the keyboard animates; window insets are not applied meanwhile.
    private var imeAnimating = false
    private var imeBottom = 0

    /**
     * Callbacks are held in fields so the same instance is registered and later compared or
     * removed; a fresh lambda would never match.
     */
    private val onLook: () -> Unit = { onLookCallback(this) }
    private val onPeerRelation: () -> Unit = { onPeerRelationCallback(this) }
    private val onChannels: () -> Unit = { onChannelsCallback(this) }
    private val livePins: (String) -> Unit = { peer -> livePinsCallback(this, peer) }
    private val localBus: (String, ChatSeed) -> Boolean = { peer, seed -> localBusCallback(this, peer, seed) }
    private var peerId = ""
    private val seedLookup: (Int) -> ChatSeed = { i -> seedLookupCallback(this, i) }
    private val videoNoteListener: () -> Unit = { videoNoteCallback(this) }
    private val liveMessage: (ChatRealtime.LiveDm) -> Boolean = { event -> liveMessageCallback(this, event) }
    private val liveReaction: (ChatRealtime.LiveReaction) -> Boolean = { event -> liveReactionCallback(this, event) }
    private val liveEdit: (String, String, String) -> Boolean = { peer, messageId, text ->
        liveEditCallback(this, peer, messageId, text)
    }
    private val liveCatchUp = Runnable { liveCatchUpCallback(this) }
    private val onCloudChat: () -> Unit = { onCloudChatCallback(this) }

    // Closes the topmost open surface; with none open, passes back on to the dispatcher.
    private fun handleBack(callback: OnBackPressedCallback) {
        when {
            forwardSheet.visibility == View.VISIBLE -> forwardSheet.hide()
            // Back on the record HUD abandons the recording only when keepInterrupted() returns
            // false.
            recordHud.visibility == View.VISIBLE -> if (!recordHud.keepInterrupted()) recordHud.abandon()
            contextMenu.isShowing -> contextMenu.dismiss()
            mediaEditor.isShowing -> mediaEditor.dismiss()
            draftPreview.isShowing -> draftPreview.dismiss()
            videoViewer.isShowing -> videoViewer.handleBack()
            photoViewer.isShowing -> photoViewer.dismiss()
            musicFull.isShowing -> musicFull.dismiss()
            else -> {
                // Disabled while re-dispatching so the dispatcher skips this callback instead of
                // calling back into it; re-enabled so later presses reach it again.
                callback.isEnabled = false
                onBackPressedDispatcher.onBackPressed()
                callback.isEnabled = true
            }
        }
    }

    private fun onRootInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // Insets arriving mid-animation are skipped but still returned unconsumed, so child views
        // receive them.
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

    override fun onDestroy() {
        if (cloudChat()) {
            CloudChatStore.setOpen(null)
            CloudChatStore.removeListener(onCloudChat)
        }
        // Guarded because these may be unset if the screen is destroyed before setup finishes.
        if (::scrollHelper.isInitialized) scrollHelper.cancel()
        if (::dust.isInitialized) dust.release()
        videoViewer.releaseFromHost()
        VideoNotePlayerManager.removeListener(videoNoteListener)
        VideoNotePlayerManager.setExpandAllowedProvider(null)
        VideoNotePlayerManager.release()
        // Cleared only if still ours, so a lookup installed by another chat screen is left in
        // place.
        if (VoiceListenStore.seedLookup === seedLookup) VoiceListenStore.seedLookup = null
        super.onDestroy()
    }

    override fun onPause() {
        // Saves recording and draft state before the screen leaves the foreground.
        if (::recordHud.isInitialized) recordHud.keepInterrupted()
        if (::input.isInitialized) input.flushDraft()
        pauseVisibleMedia()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (cloudChat()) {
            // With no room for this peer, an empty id is passed.
            CloudChatStore.refreshRoom(CloudChatStore.roomId(peerId) ?: "")
        }
        AndroidUtilities.applyMaxRefreshRate(window)
        val preview = photoViewer.isShowing || videoViewer.isShowing
        // Media is not resumed behind an open viewer or while recording.
        if (!preview && recordHud.visibility != View.VISIBLE) resumeVisibleMedia()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Runs before the layout requests below, so that layout pass sees the new configuration.
        AndroidUtilities.init(this)
        root.requestLayout()
        photoViewer.invalidate()
        videoViewer.requestLayout()
    }

    private fun requestChannelJoin(chatId: String, peerName: String) {
        val existing = ChannelStore.channel(chatId)
        // A pending request opens the channel directly, without another join call.
        if (existing != null && existing.joinRequested) {
            startActivity(ChannelActivity.intent(this, chatId, peerName))
            return
        }
        // Only one join runs at a time; repeat taps are ignored until the callback clears the
        // flag.
        if (channelJoinBusy) return
        channelJoinBusy = true
        ChannelStore.join(chatId) { result ->
            channelJoinBusy = false
            // The busy flag is cleared before this check, so it resets even when the screen is
            // already gone.
            if (isDestroyed) return@join
            // The channel opens only once the current user is subscribed; otherwise nothing is
            // shown.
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

    override fun onStart() {
        super.onStart()
        AppearanceStore.listen(onLook)
        // Applied once at once so the current appearance shows without waiting for a change.
        onLook()
        ChatContactDirectory.listen(onPeerRelation)
        // One callback serves both contact and block changes.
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
        ChatVoicePlayback.shared.setOnEnded { id -> playNextVoice(id) }
        VideoNotePlayerManager.setOnEnded { id -> playNextNote(id) }
        PremiumStore.refresh()
        ChannelStore.addListener(onChannels)
        DeletedMessages.flush()
        videoViewer.onHostStart()
        // With a viewer open, playback in the list stays paused.
        if (photoViewer.isShowing || videoViewer.isShowing) return
        resumeVisibleMedia()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val overlayOpen = photoViewer.isShowing || videoViewer.isShowing
        // The volume double-tap is taken only with no viewer open; otherwise the key goes to the
        // default handling.
        if (!overlayOpen && handlePreviewVolumeDoubleTap(event)) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results are passed on to the call starter after the default handling.
        CallStarter.onResult(this, requestCode, permissions, grantResults)
    }

    companion object
}
