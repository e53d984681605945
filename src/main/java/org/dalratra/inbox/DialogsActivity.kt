/*
 * Runs the main inbox screen, which has four panes picked by the tab bar: the chat list, the
 * channel feed, contacts and settings, with popovers, music players and a media host layered above
 * them. Stores and feeds (inbox, channels, cloud chats, flags, drafts, link state, activity) are
 * subscribed in onStart and unsubscribed in onStop, and most of them end in publish(). publish()
 * merges personal, channel and cloud dialogs, applies pin and mute flags, sorts, filters by the
 * search text and hands rows to the adapter. refresh() pulls conversations from the server, then
 * fills InboxStore, the disk cache and presence. Two UI-thread runnables, poll and health, repeat
 * while started, and counters let late callbacks be dropped.
 */
package org.dalratra.inbox

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File

import org.dalratra.ChatActivity
import org.dalratra.auth.LoginActivity
import org.dalratra.call.CallMiniBarHost
import org.dalratra.call.CallNotifier
import org.dalratra.call.CallStarter
import org.dalratra.channel.ChannelActivity
import org.dalratra.channel.ChannelCommentsActivity
import org.dalratra.channel.ChannelFeedView
import org.dalratra.channel.ChannelMediaHost
import org.dalratra.channel.ChannelStore
import org.dalratra.channel.StoryCameraActivity
import org.dalratra.channel.StoryClip
import org.dalratra.channel.StoryIntake
import org.dalratra.channel.StoryPick
import org.dalratra.channel.StoryStore
import org.dalratra.channel.StoryViewerActivity
import org.dalratra.chrome.ChatMusicMiniPlayer
import org.dalratra.chrome.FullMusicPlayerView
import org.dalratra.media.ChatPhotoStore
import org.dalratra.model.ChatDraftStore
import org.dalratra.net.AccountSession
import org.dalratra.net.ChatRealtime
import org.dalratra.net.PremiumStore
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerException
import org.dalratra.net.ServerUser
import org.dalratra.share.ShareTargets
import org.dalratra.signal.SignalProtocol
import org.dalratra.theme.AppearanceStore
import org.dalratra.theme.ChatPalette
import org.dalratra.util.AndroidUtilities

class DialogsActivity : AppCompatActivity() {
  internal lateinit var list: RecyclerView
  internal lateinit var chrome: InboxChromeView
  internal lateinit var connectionCard: InboxConnectionPopover
  internal lateinit var composeMenu: InboxComposeMenu
  internal lateinit var tabs: InboxTabBar
  internal lateinit var message: TextView
  private lateinit var settingsHome: SettingsHome
  internal lateinit var settings: ScrollView
  internal lateinit var contacts: ContactsPanel
  internal lateinit var feed: ChannelFeedView
  internal lateinit var musicMini: ChatMusicMiniPlayer
  internal lateinit var musicFull: FullMusicPlayerView
  internal var mediaHost: ChannelMediaHost? = null
  private var backdrop: ImageView? = null
  private lateinit var adapter: DialogsAdapter
  /**
   * Updated by the insets listener in onCreate; a layout pass is requested whenever any of them
   * changes, and callBarTop reads topInset.
   */
  internal var topInset = 0
  internal var bottomInset = 0
  internal var imeBottom = 0
  /**
   * Current search text from the chrome bar, read by publish for local filtering and by
   * channelSearch when its delayed run fires.
   */
  private var query = ""
  /**
   * Last activity snapshot, kept so the connection popover can be filled the moment it opens
   * without waiting for the feed.
   */
  private var activityItems = emptyList<InboxActivityItem>()
  private var editing = false
  /**
   * Raised on every loadPresence; a presence reply whose captured value no longer matches belongs
   * to an older round and is ignored.
   */
  private var presenceToken = 0
  /**
   * Set once the first presence round starts, so publish only triggers presence loading until a
   * round has begun.
   */
  private var presenceStarted = false
  /**
   * True while a conversations request is in flight; refresh returns early instead of sending an
   * overlapping request.
   */
  private var loading = false
  /**
   * Cleared in onStop so a ping already in flight does not schedule another health run after the
   * screen stops.
   */
  private var healthArmed = false
  /**
   * Raised in each onStart; a ping callback that captured an older value stops its loop, so a stop
   * and restart never leaves two health loops running.
   */
  private var healthToken = 0
  /**
   * Blocks a second cloud chat creation while one request is pending.
   */
  private var creatingCloud = false
  /**
   * Visible pane index as set by selectTab: 0 chats, 1 feed, 2 contacts, 3 settings.
   */
  internal var tab = 0

  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    // Without a session, the login screen opens and no views are built; onStart and the listeners
    // check whether chrome is initialized for this case.
    if (!AccountSession.isLoggedIn()) {
      startActivity(Intent(this, LoginActivity::class.java))
      finish()
      return
    }
    enableEdgeToEdge(
      statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
      navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
    )
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      window.isNavigationBarContrastEnforced = false
    }
    AndroidUtilities.applyMaxRefreshRate(window)
    // Notification permission exists only from API 33. The result arrives in
    // onRequestPermissionsResult, which also forwards it to CallStarter.
    if (Build.VERSION.SDK_INT >= 33) {
      requestPermissions(
        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
        7
      )
    }
    val backdropView = ImageView(this).apply {
      scaleType = ImageView.ScaleType.CENTER_CROP
      // The appearance bitmap wins; the wallpaper is the fallback, and the background color fills
      // any area the image leaves uncovered.
      setImageBitmap(AppearanceStore.appBitmap() ?: ChatPhotoStore.wallpaper())
      setBackgroundColor(ChatPalette.wallpaperTop)
    }
    backdrop = backdropView
    adapter = DialogsAdapter { dialog ->
      openRow(dialog)
    }.apply {
      onLongClick = { dialog ->
        longPressRow(dialog)
      }
      // Pinning only changes InboxFlags; the list reorders when the onFlags listener calls
      // publish.
      onPin = { dialog ->
        InboxFlags.togglePin(dialog.id, dialog.channel)
      }
      onMute = { dialog ->
        toggleMute(dialog)
      }
      onDelete = { dialog ->
        confirmDelete(dialog)
      }
    }
    list = RecyclerView(this).apply {
      layoutManager = LinearLayoutManager(this@DialogsActivity)
      adapter = this@DialogsActivity.adapter
      setHasFixedSize(true)
      setItemViewCacheSize(12)
      // With no item animator, the row swaps from submitList and reordering apply without
      // animation.
      itemAnimator = null
      overScrollMode = View.OVER_SCROLL_NEVER
      clipToPadding = false
      addOnScrollListener(DialogsScrollListener())
      setRecycledViewPool(
        RecyclerView.RecycledViewPool().apply {
          // Keeps up to 20 spare views of view type 0 so fast scrolling can reuse cells instead of
          // inflating new ones.
          setMaxRecycledViews(0, 20)
        }
      )
    }
    // Reordering is attached only after the list exists and already has this adapter.
    this.adapter.attachReorder(list)
    chrome = InboxChromeView(this).apply {
      setOnQuery { text ->
        query = text
        // Channel search is debounced: each keystroke cancels the pending run, and a blank query
        // clears the channel search at once instead of waiting 320 ms.
        AndroidUtilities.cancelRunOnUiThread(channelSearch)
        if (text.isBlank()) {
          ChannelStore.search("")
        } else {
          AndroidUtilities.runOnUiThread(channelSearch, 320)
        }
        // Local filtering is not debounced; personal and cloud rows filter on every keystroke.
        publish()
      }
      setOnPlus {
        toggleCompose()
      }
      setOnStatus {
        toggleConnection()
      }
      setOnEdit {
        toggleEdit()
      }
    }
    connectionCard = InboxConnectionPopover(this).apply {
      visibility = View.GONE
      onOpen = { item -> openActivity(item) }
    }
    composeMenu = InboxComposeMenu(this).apply {
      visibility = View.GONE
      setOnAction { action ->
        when (action) {
          // The message action switches to the contacts pane, where a person is picked to chat
          // with.
          InboxComposeMenu.Action.MESSAGE -> selectTab(2)
          InboxComposeMenu.Action.POST -> startActivity(Intent(this@DialogsActivity, PostComposerActivity::class.java))
          InboxComposeMenu.Action.CHANNEL -> promptCreateChannel()
          InboxComposeMenu.Action.CLOUD -> promptCloudChat()
        }
      }
    }
    tabs = InboxTabBar(this).apply {
      setOnSelect { selectTab(it) }
    }
    message = TextView(this).apply {
      setTextColor(Color.WHITE)
      textSize = 17f
      typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
      gravity = Gravity.CENTER
      visibility = View.GONE
    }
    settingsHome = SettingsHome(this).apply {
      setOnPage { id -> startActivity(SettingsPage.intent(this@DialogsActivity, id)) }
      setOnSaved { openSaved() }
      setOnLogout { confirmLogout() }
    }
    settings = ScrollView(this).apply {
      visibility = View.GONE
      isFillViewport = true
      clipToPadding = false
      addView(settingsHome)
    }
    contacts = ContactsPanel(this).apply {
      visibility = View.GONE
      onOpen = { openChat(it, false) }
      onQr = { startActivity(SettingsPage.intent(this@DialogsActivity, "qr")) }
      onCall = { user, video -> CallStarter.start(this@DialogsActivity, user.id, user.displayName, user.avatarUrl, video) }
    }
    feed = ChannelFeedView(this).apply {
      visibility = View.GONE
      onCallSlotMoved = {
        if (tab == 1) CallMiniBarHost.place(this@DialogsActivity, callBarTop())
      }
      onOpenChannel = { id, name ->
        startActivity(ChannelActivity.intent(this@DialogsActivity, id, name))
      }
      onOpenComments = { channelId, messageId, name ->
        startActivity(ChannelCommentsActivity.intent(this@DialogsActivity, channelId, messageId, name))
      }
      onAddStory = { beginStory() }
      // The story viewer opens only when StoryStore accepts the author as its focus.
      onOpenStories = { author -> if (StoryStore.focus(author)) startActivity(Intent(this@DialogsActivity, StoryViewerActivity::class.java)) }
      onOpenMedia = { post, name ->
        mediaHost?.open(post, name)
      }
      onOpenMusic = {
        musicFull.present()
      }
    }
    musicMini = ChatMusicMiniPlayer(this).apply {
      setOnExpand {
        musicFull.present()
      }
      setOnVisibilityChanged {
        (parent as? View)?.requestLayout()
      }
    }
    musicFull = FullMusicPlayerView(this).apply {
      onVisibility = {
        (musicMini.parent as? View)?.requestLayout()
      }
    }
    // Children are added back to front, so later children draw above earlier ones and the full
    // music player, added last, covers everything else.
    val content = DialogsRoot(this, backdropView)
    content.addView(backdropView)
    content.addView(list)
    content.addView(feed)
    content.addView(message)
    content.addView(contacts)
    content.addView(settings)
    content.addView(chrome)
    content.addView(musicMini)
    content.addView(tabs)
    content.addView(connectionCard)
    content.addView(composeMenu)
    // The media host gets the root container before the full music player is added.
    mediaHost = ChannelMediaHost(this, content)
    content.addView(musicFull)
    setContentView(content)
    onBackPressedDispatcher.addCallback(
      this,
      object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
          // Back closes the topmost open layer in this order: full player, media host, compose
          // menu, connection card.
          when {
            musicFull.isShowing -> musicFull.dismiss()
            mediaHost?.handleBack() == true -> {}
            composeMenu.visibility == View.VISIBLE -> composeMenu.dismiss()
            connectionCard.visibility == View.VISIBLE -> connectionCard.dismiss()
            else -> {
              // With nothing open, the callback disables itself and re-dispatches so the default
              // back handling runs. It then re-enables so the next back press reaches it again.
              isEnabled = false
              onBackPressedDispatcher.onBackPressed()
              isEnabled = true
            }
          }
        }
      }
    )
    ViewCompat.setOnApplyWindowInsetsListener(content) { _, windowInsets ->
      val bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
      val ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom
      // Layout is requested only when a bar or keyboard inset actually changed, which avoids a
      // relayout on every inset dispatch.
      if (bars.top != topInset ||
        bars.bottom != bottomInset ||
        ime != imeBottom
      ) {
        topInset = bars.top
        bottomInset = bars.bottom
        imeBottom = ime
        chrome.setSafeTop(topInset)
        content.requestLayout()
      }
      // Insets are returned unconsumed so child views still receive them.
      windowInsets
    }
    // Cached conversations are shown from disk before the first network refresh in onStart.
    showCache()
  }

  override fun onStart() {
    super.onStart()
    // Skips all wiring when onCreate returned early for a logged-out user.
    if (!::chrome.isInitialized) return
    AppearanceStore.listen(onLook)
    onLook()
    InboxStore.addListener(onInbox)
    ChatDraftStore.listen(onDrafts)
    CloudChatStore.addListener(onCloud)
    CloudChatStore.start()
    ChannelStore.addListener(onChannels)
    InboxFlags.addListener(onFlags)
    InboxFlags.refreshFromServer()
    InboxLink.start(this)
    InboxLink.addListener(onLink)
    // Any connection callback delivered while the listener is being added is ignored;
    // refresh(true) below covers the initial load.
    acceptSocketRefresh = false
    ChatRealtime.addConnectionListener(onSocket)
    acceptSocketRefresh = true
    ChatRealtime.start()
    publish()
    refreshDraftRows()
    // Passing true marks the link as refreshing so the status reflects the forced load.
    refresh(true)
    ChannelStore.loadCache()
    ChannelStore.refresh()
    StoryStore.refresh()
    InboxActivityFeed.addListener(onActivity)
    refreshActivity()
    if (tab == 2) contacts.reload()
    if (tab == 3) settingsHome.reload()
    SignalProtocol.uploadIfNeeded()
    PremiumStore.refresh()
    // Both runnables are cancelled before rescheduling, so repeated onStart calls never stack a
    // second poll or health loop.
    AndroidUtilities.cancelRunOnUiThread(poll)
    AndroidUtilities.cancelRunOnUiThread(health)
    healthArmed = true
    healthToken++
    AndroidUtilities.runOnUiThread(poll, 20000)
    // Health runs immediately; poll waits its first 20 seconds because refresh(true) just ran.
    AndroidUtilities.runOnUiThread(health)
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(
      requestCode,
      permissions,
      grantResults
    )
    // Permission results are also passed to CallStarter, which may have made its own request.
    CallStarter.onResult(
      this,
      requestCode,
      permissions,
      grantResults
    )
  }

  override fun onStop() {
    AppearanceStore.unlisten(onLook)
    InboxLink.removeListener(onLink)
    InboxStore.removeListener(onInbox)
    ChatDraftStore.unlisten(onDrafts)
    CloudChatStore.removeListener(onCloud)
    ChannelStore.removeListener(onChannels)
    InboxFlags.removeListener(onFlags)
    InboxActivityFeed.removeListener(onActivity)
    ChatRealtime.removeConnectionListener(onSocket)
    // Disarming before cancelling stops a ping reply that is still in flight from rescheduling
    // health.
    healthArmed = false
    AndroidUtilities.cancelRunOnUiThread(poll)
    AndroidUtilities.cancelRunOnUiThread(health)
    AndroidUtilities.cancelRunOnUiThread(channelSearch)
    // Lets the media host pause or release what it holds while the screen is not visible.
    mediaHost?.onHostStop()
    super.onStop()
  }

  private val onLook = {
    if (!isDestroyed) {
      backdrop?.setImageBitmap(AppearanceStore.appBitmap() ?: ChatPhotoStore.wallpaper())
      // Invalidates the list so cells redraw against the new look.
      if (::list.isInitialized) list.invalidate()
    }
  }
  private val onInbox = { publish() }
  private val onDrafts = { refreshDraftRows() }
  private val onCloud = { if (!isDestroyed) publish() }
  private val onFlags = { publish() }
  private val onChannels = {
    if (!isDestroyed && (tab == 0 || tab == 1)) publish()
  }
  /**
   * Reads query when it runs, so the search uses the latest text after the debounce delay.
   */
  private val channelSearch = Runnable { ChannelStore.search(query) }
  private val storyCamera = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult()
  ) { result ->
    val path = result.data?.getStringExtra("path").orEmpty()
    if (path.isEmpty() || isDestroyed) return@registerForActivityResult
    val video = result.data?.getBooleanExtra("video", false) == true
    val file = File(path)
    // A video counts as video only if its measured duration is positive; for example, a clip
    // measured at 0.0 s is passed as a non-video pick.
    val length = if (video) StoryClip.durationSeconds(file) else 0.0
    openStory(StoryPick(file, video && length > 0, length))
  }
  private val trimStory = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult()
  ) { result ->
    val out = result.data?.getStringExtra("out").orEmpty()
    if (out.isNotEmpty() && !isDestroyed) {
      startActivity(StoryIntake.editorIntent(this, out, true))
    }
  }
  private var acceptSocketRefresh = false
  /**
   * Only a transition to ready triggers a forced reload, and only once registration in onStart has
   * finished.
   */
  private val onSocket = { ready: Boolean ->
    if (acceptSocketRefresh && ready) refresh(true)
  }

  private val onLink = { phase: InboxLink.Phase ->
    if (!isDestroyed && ::chrome.isInitialized) {
      chrome.setPhase(phase)
      // The popover phase is updated only while it is visible; present() passes the current phase
      // when it opens.
      if (::connectionCard.isInitialized && connectionCard.visibility == View.VISIBLE) {
        connectionCard.setPhase(phase)
      }
    }
  }

  private val onActivity = {
    if (!isDestroyed && ::chrome.isInitialized) {
      // The snapshot is always stored, so a later popover open shows it even if the card was
      // hidden when it arrived.
      activityItems = InboxActivityFeed.snapshot()
      chrome.setActivityBell(InboxActivityFeed.showsBell)
      if (::connectionCard.isInitialized && connectionCard.visibility == View.VISIBLE) {
        connectionCard.setItems(activityItems)
      }
    }
  }

  // Reloads the inbox every 20 seconds while the screen is started.
  private val poll = object : Runnable {
    override fun run() {
      refresh()
      AndroidUtilities.runOnUiThread(this, 20000)
    }
  }

  // Pings the server: every 15 s while connected, every 3 s otherwise.
  private val health: Runnable = Runnable {
    // Captures the token at send time so the reply can tell whether the loop has been restarted
    // since.
    val token = healthToken
    ServerApi.ping { healthy ->
      if (!healthArmed || isDestroyed || token != healthToken) return@ping
      InboxLink.noteHealth(healthy)
      val delay = if (
        InboxLink.phase == InboxLink.Phase.CONNECTED
      ) {
        15_000L
      } else {
        3_000L
      }
      AndroidUtilities.runOnUiThread(health, delay)
    }
  }

  private fun selectTab(index: Int) {
    // Switching tabs closes both popovers first so neither stays anchored over a pane that is now
    // hidden.
    if (::composeMenu.isInitialized &&
      composeMenu.visibility == View.VISIBLE
    ) {
      composeMenu.dismiss()
    }
    if (::connectionCard.isInitialized &&
      connectionCard.visibility == View.VISIBLE
    ) {
      connectionCard.dismiss()
    }
    val changed = tab != index
    tab = index
    tabs.setSelected(index)
    // The search resets only on an actual tab change, so selecting the current tab keeps the typed
    // text.
    if (changed) {
      chrome.resetSearch()
    }
    val chats = index == 0
    list.visibility = if (chats) View.VISIBLE else View.GONE
    // The chrome bar with search and status shows only on the chat tab.
    chrome.visibility = if (chats) View.VISIBLE else View.GONE
    feed.visibility = if (index == 1) View.VISIBLE else View.GONE
    contacts.visibility = if (index == 2) View.VISIBLE else View.GONE
    settings.visibility = if (index == 3) View.VISIBLE else View.GONE
    if (index == 1) feed.reload()
    if (index == 2) contacts.reload()
    if (index == 3) settingsHome.reload()
    // publish hides the empty-state message on non-chat tabs and rebuilds rows on the chat tab.
    publish()
    (feed.parent as? View)?.requestLayout()
  }

  /**
   * Gives the y offset for the floating call bar on each tab; for example, on settings with a 60
   * px top inset it returns 60 plus 8 dp.
   */
  internal fun callBarTop(): Int {
    return when (tab) {
      1 -> feed.callBarTop()
      2 -> contacts.headerBottom() + AndroidUtilities.dp(8f)
      3 -> topInset + AndroidUtilities.dp(8f)
      else -> chrome.contentHeight()
    }
  }

  private fun toggleEdit() {
    // Whether the list was at the top is captured before editing flips, so publish can keep the
    // new section header in view.
    val top = !list.canScrollVertically(-1)
    editing = !editing
    chrome.setEditing(editing)
    adapter.editing = editing
    // Fixed size is turned off while editing because header rows are inserted and the content
    // changes.
    list.setHasFixedSize(!editing)
    DialogCell.closeOpen()
    publish(top)
  }

  private fun openRow(dialog: Dialog) {
    // Section header rows exist only in edit mode and open nothing.
    if (InboxFlags.isHeader(dialog.id)) return
    CallNotifier.clearMessage(dialog.id)
    // Channel lookup comes first, so an id known to ChannelStore opens the channel screen even if
    // the row also looks like a chat.
    if (ChannelStore.channel(dialog.id) != null) {
      ChannelStore.markRead(dialog.id)
      startActivity(
        ChannelActivity.intent(this, dialog.id, dialog.name)
      )
      return
    }
    if (dialog.cloud) {
      CloudChatStore.markRead(dialog.id)
      openCloud(dialog.id, dialog.name)
      return
    }
    InboxStore.markRead(dialog.id)
    startActivity(
      Intent(this, ChatActivity::class.java)
        .putExtra("peer_id", dialog.id)
        .putExtra("peer_name", dialog.name)
        .putExtra("peer_avatar", dialog.avatarUrl)
    )
  }

  /**
   * Returning false leaves the long press to default handling; only subscribed channels outside
   * edit mode get the leave dialog.
   */
  private fun longPressRow(dialog: Dialog): Boolean {
    if (editing || InboxFlags.isHeader(dialog.id)) return false
    val channel = ChannelStore.channel(dialog.id) ?: return false
    if (!channel.isSubscribed(AccountSession.userId)) return false
    AlertDialog.Builder(this)
      .setTitle("Выйти из «${dialog.name}»?")
      .setNegativeButton("Отмена", null)
      .setPositiveButton("Выйти") { _, _ ->
        ChannelStore.leave(dialog.id) { result ->
          if (isDestroyed) return@leave
          result.exceptionOrNull()?.let {
            Toast.makeText(
              this,
              it.message ?: "Не удалось выйти",
              Toast.LENGTH_LONG
            ).show()
          }
        }
      }
      .show()
    return true
  }

  private fun toggleConnection() {
    if (connectionCard.visibility == View.VISIBLE) {
      connectionCard.dismiss()
      return
    }
    if (composeMenu.visibility == View.VISIBLE) composeMenu.dismiss()
    // Activity is marked seen before the card opens; refreshActivity then fetches fresh items,
    // which arrive through onActivity.
    InboxActivityFeed.markSeen()
    connectionCard.present(
      chrome.statusBounds(),
      InboxLink.phase,
      activityItems
    )
    refreshActivity()
  }

  private fun toggleCompose() {
    if (composeMenu.visibility == View.VISIBLE) {
      composeMenu.dismiss()
      return
    }
    if (connectionCard.visibility == View.VISIBLE) connectionCard.dismiss()
    composeMenu.present(chrome.plusBounds())
  }

  private fun refreshActivity() {
    val viewer = AccountSession.userId
    // An empty user id means there is no session to query.
    if (viewer.isEmpty()) return
    ServerApi.storyActivity(viewer) { result ->
      if (isDestroyed) return@storyActivity
      result.onSuccess(InboxActivityFeed::replace)
    }
  }

  private fun openActivity(item: InboxActivityItem) {
    connectionCard.dismiss()
    val channelId = item.channelId.trim()
    // Activity types starting with "channel" that have a channel id open the channel; anything
    // else falls back to a user chat, or does nothing when the user id is blank.
    if (
      item.type.startsWith("channel") &&
      channelId.isNotEmpty()
    ) {
      startActivity(
        ChannelActivity.intent(
          this,
          channelId,
          item.channelName.ifBlank { "Канал" }
        )
      )
      return
    }
    if (item.userId.isBlank()) return
    InboxStore.markRead(item.userId)
    startActivity(
      Intent(this, ChatActivity::class.java)
        .putExtra("peer_id", item.userId)
        .putExtra(
          "peer_name",
          item.username.ifBlank { "Пользователь" }
        )
        .putExtra(
          "peer_avatar",
          ServerApi.absolute(item.avatarUrl)
        )
    )
  }

  private fun promptCloudChat() {
    if (creatingCloud) return
    creatingCloud = true
    CloudChatStore.create { result ->
      creatingCloud = false
      if (isDestroyed) return@create
      result.onSuccess { room ->
        openCloud(CloudChatStore.conversationId(room.id), room.title)
      }
      result.exceptionOrNull()?.let {
        Toast.makeText(
          this,
          it.message ?: "Не удалось создать облачный чат",
          Toast.LENGTH_LONG
        ).show()
      }
    }
  }

  private fun openCloud(id: String, title: String) {
    startActivity(
      Intent(this, ChatActivity::class.java)
        .putExtra("peer_id", id)
        .putExtra(
          "peer_name",
          title.ifBlank { "Облачный чат" }
        )
    )
  }

  /**
   * Header rows reuse Dialog with blank text fields, zero counts and no subscription, told apart
   * by their id through InboxFlags.isHeader.
   */
  private fun sectionHeader(
    id: String,
    title: String
  ) = Dialog(id, title, "", "", "", "", 0, false, 0, subscribed = false)

  private fun flagged(
    dialog: Dialog,
    channel: Boolean
  ): Dialog {
    val entry = if (channel) ChannelStore.channel(dialog.id) else null
    // Personal chats always count as subscribed; a channel needs its store entry to report the
    // current user as subscribed.
    val subscribed =
      !channel || entry?.isSubscribed(AccountSession.userId) == true
    // && binds tighter than ||: a channel is muted in any mode other than ALL, a person when the
    // peer mute flag is set. For example, a SILENT channel shows as muted.
    val muted =
      channel &&
        InboxFlags.channelMode(dialog.id) != InboxFlags.ChannelMode.ALL ||
        !channel &&
        InboxFlags.isPeerMuted(dialog.id)
    return dialog.copy(
      channel = channel,
      pinned = InboxFlags.isPinned(dialog.id, channel),
      muted = muted,
      subscribed = subscribed
    )
  }

  private fun toggleMute(dialog: Dialog) {
    if (dialog.channel) {
      promptChannelMute(dialog)
      return
    }
    // The toggle returns the new state, which picks the toast text.
    val muted = InboxFlags.togglePeerMute(dialog.id)
    Toast.makeText(
      this,
      if (muted) {
        "Звук для аккаунта «${dialog.name}» отключён"
      } else {
        "Звук для аккаунта «${dialog.name}» включён"
      },
      Toast.LENGTH_SHORT
    ).show()
  }

  private fun promptChannelMute(dialog: Dialog) {
    val name = dialog.name
    val current = InboxFlags.channelMode(dialog.id)
    // Each mode offers the two other modes; the option order here must match the index mapping in
    // the click handler.
    val options = when (current) {
      InboxFlags.ChannelMode.ALL -> arrayOf(
        "Отключить звук",
        "Отключить уведомления"
      )
      InboxFlags.ChannelMode.SILENT -> arrayOf(
        "Включить звук",
        "Отключить уведомления"
      )
      InboxFlags.ChannelMode.OFF -> arrayOf(
        "Включить уведомления",
        "Включить без звука"
      )
    }
    AlertDialog.Builder(this)
      .setTitle("Уведомления «$name»")
      .setItems(options) { _, which ->
        val mode = when (InboxFlags.channelMode(dialog.id)) {
          InboxFlags.ChannelMode.ALL ->
            if (which == 0) {
              InboxFlags.ChannelMode.SILENT
            } else {
              InboxFlags.ChannelMode.OFF
            }
          InboxFlags.ChannelMode.SILENT ->
            if (which == 0) {
              InboxFlags.ChannelMode.ALL
            } else {
              InboxFlags.ChannelMode.OFF
            }
          InboxFlags.ChannelMode.OFF ->
            if (which == 0) {
              InboxFlags.ChannelMode.ALL
            } else {
              InboxFlags.ChannelMode.SILENT
            }
        }
        InboxFlags.setChannelMode(dialog.id, mode)
        val message = when (mode) {
          InboxFlags.ChannelMode.ALL ->
            "Уведомления канала «$name» включены"
          InboxFlags.ChannelMode.SILENT ->
            "Уведомления канала «$name» будут приходить без звука"
          InboxFlags.ChannelMode.OFF ->
            "Уведомления канала «$name» отключены"
        }
        Toast.makeText(
          this,
          message,
          Toast.LENGTH_SHORT
        ).show()
      }
      .setNegativeButton("Отмена", null)
      .show()
  }

  private fun confirmDelete(dialog: Dialog) {
    // Three cases: cloud chats are deleted by room id, channels are left, and personal chats offer
    // a choice of deletion scope.
    if (dialog.cloud) {
      val roomId =
        CloudChatStore.roomId(dialog.id) ?: return
      AlertDialog.Builder(this)
        .setMessage(
          "Удалить «${dialog.name}»? " +
            "Ссылка перестанет открывать переписку."
        )
        .setNegativeButton("Отмена", null)
        .setPositiveButton("Удалить") { _, _ ->
          CloudChatStore.delete(roomId) { result ->
            if (isDestroyed) return@delete
            result.onSuccess {
              Toast.makeText(
                this,
                "Облачный чат удалён",
                Toast.LENGTH_SHORT
              ).show()
            }
            result.exceptionOrNull()?.let {
              Toast.makeText(
                this,
                it.message ?: "Не удалось удалить облачный чат",
                Toast.LENGTH_LONG
              ).show()
            }
          }
        }
        .show()
      return
    }
    if (dialog.channel) {
      val channel = ChannelStore.channel(dialog.id)
      // Private channels get wording saying that rejoining needs a new request.
      val hidden = channel?.isPrivate == true
      AlertDialog.Builder(this)
        .setMessage(
          if (hidden) {
            "Покинуть «${dialog.name}»? Чтобы вернуться, " +
              "нужно будет снова подать заявку."
          } else {
            "Отписаться от «${dialog.name}»? " +
              "Канал пропадёт из списка."
          }
        )
        .setNegativeButton("Отмена", null)
        .setPositiveButton(
          if (hidden) "Покинуть канал" else "Отписаться"
        ) { _, _ ->
          ChannelStore.leave(dialog.id) { result ->
            if (isDestroyed) return@leave
            result
              .onSuccess {
                // Local pin and mute flags for the channel are dropped only after the server
                // confirms the leave.
                InboxFlags.forget(dialog.id, true)
                Toast.makeText(
                  this,
                  "Вы отписались от канала",
                  Toast.LENGTH_SHORT
                ).show()
              }
              .onFailure {
                Toast.makeText(
                  this,
                  it.message ?: "Не удалось отписаться",
                  Toast.LENGTH_LONG
                ).show()
              }
          }
        }
        .show()
      return
    }
    AlertDialog.Builder(this)
      .setMessage(
        "«У меня» — чат пропадёт у вас. «У обоих» — " +
          "удалит диалог у вас и у собеседника."
      )
      .setNegativeButton("Отмена", null)
      .setNeutralButton("Удалить у меня") { _, _ ->
        deleteChat(dialog, "me")
      }
      .setPositiveButton("Удалить у обоих") { _, _ ->
        deleteChat(dialog, "both")
      }
      .show()
  }

  private fun deleteChat(dialog: Dialog, scope: String) {
    val viewer = AccountSession.userId
    if (viewer.isEmpty()) return
    // The row is removed locally before the server answers; on failure, refresh() below reloads
    // conversations so the row can come back.
    InboxStore.remove(dialog.id)
    ServerApi.deleteConversation(
      viewer,
      dialog.id,
      scope
    ) { result ->
      if (isDestroyed) return@deleteConversation
      result
        .onSuccess {
          // Flags are forgotten only on success, so a failed delete keeps the chat's pin and mute
          // state.
          InboxFlags.forget(dialog.id, false)
          Toast.makeText(
            this,
            "Чат удалён",
            Toast.LENGTH_SHORT
          ).show()
        }
        .onFailure {
          Toast.makeText(
            this,
            it.message ?: "Не удалось удалить чат",
            Toast.LENGTH_LONG
          ).show()
          refresh()
        }
    }
  }

  private fun promptCreateChannel() {
    // Premium status is refreshed before the check, so the denial reflects the current plan.
    PremiumStore.refresh {
      if (isDestroyed) return@refresh
      PremiumStore.denial("createChannels")?.let {
        PremiumNotice.show(this, it)
        return@refresh
      }
      askChannelName()
    }
  }

  private fun askChannelName() {
    val field = EditText(this).apply {
      hint = "Название"
      setSingleLine(true)
      setTextColor(Color.BLACK)
    }
    val padding = AndroidUtilities.dp(20f)
    val box = FrameLayout(this).apply {
      setPadding(padding, padding / 2, padding, 0)
      addView(field)
    }
    AlertDialog.Builder(this)
      .setTitle("Новый канал")
      .setView(box)
      .setNegativeButton("Отмена", null)
      .setPositiveButton("Создать") { _, _ ->
        val title = field.text?.toString()?.trim().orEmpty()
        // A blank title only shows a toast; the dialog has already closed, so the user must start
        // again.
        if (title.isEmpty()) {
          Toast.makeText(
            this,
            "Введите название",
            Toast.LENGTH_SHORT
          ).show()
          return@setPositiveButton
        }
        ChannelStore.create(title) { result ->
          if (isDestroyed) return@create
          result
            .onSuccess {
              startActivity(ChannelActivity.intent(this, it.id, it.name))
            }
            .onFailure {
              Toast.makeText(
                this,
                it.message ?: "Не удалось создать канал",
                Toast.LENGTH_LONG
              ).show()
            }
        }
      }
      .show()
  }

  private fun beginStory() {
    PremiumStore.refresh {
      if (isDestroyed) return@refresh
      PremiumStore.denial("publishStories")?.let {
        PremiumNotice.show(this, it)
        return@refresh
      }
      // The camera's result arrives in storyCamera.
      storyCamera.launch(StoryCameraActivity.intent(this))
    }
  }

  private fun openStory(pick: StoryPick?) {
    if (isDestroyed) return
    // A null pick only shows a toast and opens nothing.
    if (pick == null) {
      Toast.makeText(
        this,
        "Не удалось открыть",
        Toast.LENGTH_LONG
      ).show()
      return
    }
    // The trim launcher is passed along so a clip that needs trimming returns through trimStory.
    StoryIntake.present(this, pick, trimStory)
  }

  private fun openChat(
    user: ServerUser,
    call: Boolean
  ) {
    InboxStore.markRead(user.id)
    startActivity(
      Intent(this, ChatActivity::class.java)
        .putExtra("peer_id", user.id)
        .putExtra("peer_name", user.displayName)
        .putExtra("peer_avatar", ServerApi.absolute(user.avatarUrl))
        .putExtra("prompt_call", call)
    )
  }

  private fun openSaved() {
    val user = AccountSession.user ?: return
    startActivity(
      Intent(this, ChatActivity::class.java)
        .putExtra("peer_id", user.id)
        .putExtra("peer_name", "Избранное")
    )
  }

  private fun confirmLogout() {
    AlertDialog.Builder(this)
      .setTitle("Выйти?")
      .setMessage("Нужно будет войти снова.")
      .setNegativeButton("Отмена", null)
      .setPositiveButton("Выйти") { _, _ ->
        AccountSession.logout()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
      }
      .show()
  }

  private fun showCache() {
    val file = AccountSession.inboxCacheFile() ?: return
    // The cache file is read off the main thread; InboxStore is seeded back on the UI thread, and
    // an empty cache leaves it untouched.
    Thread {
      val cached = ServerApi.loadCachedInbox(file)
      if (cached.isEmpty()) return@Thread
      runOnUiThread { InboxStore.seed(cached) }
    }.start()
  }

  private fun refresh(retry: Boolean = false) {
    // Channels refresh on every call, even when the conversation request below is skipped.
    ChannelStore.refresh()
    val viewer = AccountSession.userId
    if (viewer.isEmpty() || loading) return
    loading = true
    if (retry) InboxLink.markRefreshing()
    ServerApi.conversations(viewer) { result ->
      loading = false
      if (isDestroyed) {
        // After destruction only the shared link state is updated; store, cache and presence are
        // left untouched.
        if (result.isSuccess) {
          InboxLink.markReady()
        } else {
          InboxLink.markFailed()
        }
        return@conversations
      }
      result.onSuccess { users ->
        InboxLink.markReady()
        InboxStore.applyServer(users)
        // Share targets are published from the merged store snapshot, not the raw reply.
        ShareTargets.publish(this, InboxStore.snapshot())
        AccountSession.inboxCacheFile()?.let { cache ->
          ServerApi.storeCachedInbox(cache, users)
        }
        loadPresence()
        // Prefetches avatars for the first 12 conversations, the ones most likely to be on screen.
        for (user in users.take(12)) {
          val url = ServerApi.absolute(user.avatarUrl)
          AvatarImages.load(url) { }
        }
      }.onFailure {
        InboxLink.markFailed()
        // The login screen is offered only when a 401 has also ended the session.
        if (it is ServerException && it.code == 401 && !AccountSession.isLoggedIn()) {
          AccountSession.showLoginIfVisible()
        }
      }
    }
  }

  private fun loadPresence() {
    val ids = InboxStore.snapshot().map { it.id }
    // With no conversations, no round starts and presenceStarted stays false, so a later publish
    // can try again.
    if (ids.isEmpty()) return
    presenceStarted = true
    val token = ++presenceToken
    for (id in ids) {
      // Sends one presence request per conversation; replies apply one by one as they arrive.
      ServerApi.presence(id) { result ->
        if (token != presenceToken || isDestroyed) return@presence
        result.onSuccess { presence ->
          InboxStore.applyPresence(
            id,
            DialogText.presence(
              presence.online,
              presence.lastSeenMillis
            ),
            presence.online
          )
        }
      }
    }
  }

  private fun refreshDraftRows() {
    if (!::list.isInitialized) return
    // Only attached cells are updated; recycled cells get their draft when they bind again.
    for (index in 0 until list.childCount) {
      (list.getChildAt(index) as? DialogCell)?.refreshDraft()
    }
  }

  private fun publish(top: Boolean = false) {
    if (!::adapter.isInitialized) return
    // Non-chat tabs only hide the empty-state message; the adapter keeps its last rows.
    if (tab == 1) {
      message.visibility = View.GONE
      return
    }
    if (tab != 0) {
      message.visibility = View.GONE
      return
    }
    val personal = InboxStore.snapshot()
    val channels = ChannelStore.dialogs(query)
    val cloud = CloudChatStore.dialogs()
    val channelIds = channels.map { it.id }.toHashSet()
    val cloudIds = cloud.map { it.id }.toHashSet()
    // Personal chats whose id also appears among channels or cloud chats are dropped, so each id
    // shows once. Cloud rows skip flagged and keep their own pin and mute fields.
    val dialogs = (
      personal.filterNot {
        it.id in channelIds || it.id in cloudIds
      }.map { flagged(it, false) } +
        channels.map { flagged(it, true) } + cloud
      )
      .sortedWith(
        compareBy<Dialog> {
          if (it.pinned) {
            InboxFlags.pinIndex(it.id, it.channel)
          } else {
            Int.MAX_VALUE
          }
        }.thenBy { -it.sortAt }
      )
    val filtered = if (query.isBlank()) {
      dialogs
    } else {
      val needle = query.trim().lowercase()
      // The match is case-insensitive on the name, the preview or the saved draft, so a chat is
      // also found by unsent text.
      dialogs.filter { dialog ->
        val draft = ChatDraftStore
          .preview(dialog.id)
          ?.lowercase()
          .orEmpty()
        dialog.name.lowercase().contains(needle) ||
          dialog.preview.lowercase().contains(needle) ||
          draft.contains(needle)
      }
    }
    // Edit mode groups rows under pinned and chats headers, adding each header only if its group
    // is non-empty.
    val rows = if (!editing) {
      filtered
    } else {
      val pinned = filtered.filter { it.pinned }
      val unpinned = filtered.filterNot { it.pinned }
      buildList {
        if (pinned.isNotEmpty()) {
          add(sectionHeader("pinned-header", "Закреплённые"))
          addAll(pinned)
        }
        if (unpinned.isNotEmpty()) {
          add(sectionHeader("chats-header", "Чаты"))
          addAll(unpinned)
        }
      }
    }
    adapter.submitList(rows) {
      // Scrolling runs after the diff is applied. A posted second check scrolls again if the first
      // row still sits above the top padding after layout.
      if (top) {
        val manager = list.layoutManager as? LinearLayoutManager
        manager?.scrollToPositionWithOffset(0, 0)
        list.post {
          val latest = list.layoutManager as? LinearLayoutManager
          val header = latest?.findViewByPosition(0)
          if (header != null && header.top < list.paddingTop) {
            latest.scrollToPositionWithOffset(0, 0)
          }
        }
      }
    }
    // The first presence round starts once rows exist, covering chats seeded from cache before any
    // refresh succeeded.
    if (!presenceStarted && rows.isNotEmpty()) loadPresence()
    // The empty text separates no search match from an empty inbox, and it shows only when there
    // are no rows.
    message.text = if (query.isNotBlank()) {
      "Ничего не найдено"
    } else {
      "Нет чатов"
    }
    message.visibility =
      if (rows.isEmpty()) View.VISIBLE else View.GONE
  }
}
