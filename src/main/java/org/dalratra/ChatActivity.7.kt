package org.dalratra

import android.Manifest
import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.dalratra.channel.ChannelForward
import org.dalratra.channel.ChannelStore
import org.dalratra.chrome.ChatContextMenuOverlay
import org.dalratra.chrome.ChatDraftMediaPreviewOverlay
import org.dalratra.chrome.ChatInputPanel
import org.dalratra.chrome.ChatTopChromeView
import org.dalratra.inbox.ChatBlockDirectory
import org.dalratra.inbox.ChatContactDirectory
import org.dalratra.list.ChatListAdapter
import org.dalratra.list.ChatMessageCell
import org.dalratra.media.ChatVideoNoteOverlayView
import org.dalratra.media.ChatVoicePlayback
import org.dalratra.media.MediaSender
import org.dalratra.media.VideoNotePlayerManager
import org.dalratra.media.viewer.PhotoViewerOverlay
import org.dalratra.media.viewer.VideoViewerOverlay
import org.dalratra.media.viewer.ViewerMediaItem
import org.dalratra.media.viewer.viewerMediaItems
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.net.ChatRealtime
import org.dalratra.net.LocalChatBus
import org.dalratra.theme.AppearanceStore

class ChatActivity : ComponentActivity() {
  private lateinit var list: RecyclerView
  private lateinit var adapter: ChatListAdapter
  private lateinit var chrome: ChatTopChromeView
  private lateinit var input: ChatInputPanel
  private lateinit var contextMenu: ChatContextMenuOverlay
  private lateinit var draftPreview: ChatDraftMediaPreviewOverlay
  private lateinit var videoNoteOverlay: ChatVideoNoteOverlayView
  private lateinit var photoViewer: PhotoViewerOverlay
  private lateinit var videoViewer: VideoViewerOverlay
  private var lastVolumeKeyCode = 0
  private var lastVolumeAt = 0L
  private var peerId = ""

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
    // Only clears the open peer if it is still this chat, so a chat opened since then stays marked
    // as open.
    if (ChatRealtime.openPeerId == peerId) ChatRealtime.openPeer(null)
    input.stopPeerActivity()
    MediaSender.removeListener(uploadListener)
    LocalChatBus.unlisten(localBus)
    ChatVoicePlayback.shared.setOnEnded(null)
    VideoNotePlayerManager.setOnEnded(null)
    pauseVisibleMedia()
    contextMenu.onHostStop()
    draftPreview.onHostStop()
    for (i in 0 until list.childCount) {
      (list.getChildAt(i) as? ChatMessageCell)?.releaseMediaForHostStop()
    }
    videoViewer.onHostStop()
    super.onStop()
  }

  private fun openMedia(seed: ChatSeed, startIndex: Int = 0) {
    // An empty album returns before the keyboard is hidden or any media is paused.
    if (seed.kind == ChatItemKind.ALBUM && seed.albumItems.isEmpty()) return
    input.hideKeyboard()
    pauseVisibleMedia()
    when (seed.kind) {
      ChatItemKind.PHOTO -> {
        val items = seed.viewerMediaItems()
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

  private fun openChannelMedia(
    seed: ChatSeed,
    media: List<ChannelForward.Media>,
    startIndex: Int,
  ) {
    if (media.isEmpty()) return
    val items = media.mapIndexed { index, part ->
      ViewerMediaItem(
        // Positive, non-zero id derived from the message id and the media position
        id = "${seed.id}#ch$index".hashCode().and(Integer.MAX_VALUE).let { if (it == 0) 1 else it },
        outgoing = seed.outgoing,
        kind = if (part.isVideo) ChatItemKind.VIDEO else ChatItemKind.PHOTO,
        url = part.url,
        aspectRatio = if (part.width > 0 && part.height > 0) part.width.toFloat() / part.height.toFloat() else 1f,
        videoUrl = if (part.isVideo) part.videoUrl ?: part.url else null,
        time = seed.time,
        createdAtMillis = seed.createdAtMillis,
      )
    }
    // media is non-empty here, so lastIndex is at least 0; with an empty list coerceIn would get
    // the range 0..-1 and throw.
    val safeStart = startIndex.coerceIn(0, items.lastIndex)
    input.hideKeyboard()
    pauseVisibleMedia()
    // A lone video opens straight in the video viewer, with no photo viewer behind it.
    if (items.size == 1 && items[0].isVideo) {
      openVideo(items[0].asVideoSeed())
      return
    }
    photoViewer.show(items, safeStart) { resumeVisibleMedia() }
    // post defers the video viewer until after the photo viewer has been shown, so the video opens
    // on top of it.
    if (items[safeStart].isVideo) photoViewer.post { openVideo(items[safeStart].asVideoSeed()) }
  }

  private fun openVideo(seed: ChatSeed) {
    // For example, "05.03.24, " followed by seed.time.
    val dateTime = SimpleDateFormat("dd.MM.yy", Locale.getDefault())
      .format(Date(seed.createdAtMillis)) + ", " + seed.time
    videoViewer.show(
      item = seed,
      headerTitle = chrome.titleText,
      headerTime = dateTime,
      onClosed = { if (!photoViewer.isShowing) resumeVisibleMedia() },
      onOpenOriginal = {
        val pos = adapter.positionOf(seed.id)
        if (pos >= 0) list.smoothScrollToPosition(pos)
      },
    )
  }

  private var pendingLegacyWriteResult: ((Boolean) -> Unit)? = null

  internal fun requestLegacyWrite(callback: (Boolean) -> Unit) {
    pendingLegacyWriteResult = callback
    requestLegacyWritePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
  }

  private val requestLegacyWritePermission =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
      pendingLegacyWriteResult?.invoke(granted)
      // The callback is delivered at most once. A second request made before the result arrives
      // replaces the first callback.
      pendingLegacyWriteResult = null
    }

  // Two presses of the same volume key within 500 ms mute (down) or unmute (up) the active preview
  private fun handlePreviewVolumeDoubleTap(event: KeyEvent): Boolean {
    // Auto-repeats from holding the key down never count as a second press.
    if (event.repeatCount != 0) return false
    val mute = when (event.keyCode) {
      KeyEvent.KEYCODE_VOLUME_UP -> false
      KeyEvent.KEYCODE_VOLUME_DOWN -> true
      else -> return false
    }
    // Without a preview, returns before recording the press, so volume keys keep their normal
    // behaviour.
    if (!hasActiveVideoPreview()) return false
    val now = SystemClock.uptimeMillis()
    val quickRepeat = event.keyCode == lastVolumeKeyCode && now - lastVolumeAt <= 500L
    lastVolumeKeyCode = event.keyCode
    lastVolumeAt = now
    if (!quickRepeat) return false
    // The pair is consumed, so a third quick press starts a new pair instead of toggling again.
    lastVolumeKeyCode = 0
    lastVolumeAt = 0L
    return setPreviewMuted(mute)
  }

  private fun hasActiveVideoPreview(): Boolean {
    if (draftPreview.isShowing && draftPreview.hasVideoPreview()) return true
    if (::contextMenu.isInitialized && contextMenu.hasVideoPreview()) return true
    if (::videoNoteOverlay.isInitialized && videoNoteOverlay.isPreviewActive) return true
    for (i in 0 until list.childCount) {
      val cell = list.getChildAt(i) as? ChatMessageCell ?: continue
      if (cell.videoPreviewIfActive() != null || cell.videoNotePreviewIfActive() != null) return true
    }
    return false
  }

  private fun setPreviewMuted(muted: Boolean): Boolean {
    // Same priority order as hasActiveVideoPreview: draft preview, then context menu, then video
    // note overlay, then list cells.
    if (draftPreview.isShowing && draftPreview.hasVideoPreview()) return draftPreview.setMutedIfChanged(muted)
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
      // cell.height is clamped to at least 1 to avoid dividing by zero. For a cell with top -50,
      // bottom 150 and height 200 in a list taller than 150, the fraction is (150 - 0) / 200 =
      // 0.75.
      val fraction = (bottom - top).toFloat() / cell.height.coerceAtLeast(1)
      if (fraction > bestFraction) {
        bestFraction = fraction
        bestCell = cell
      }
    }
    return bestCell?.setAnyPreviewMuted(muted) == true
  }
}
