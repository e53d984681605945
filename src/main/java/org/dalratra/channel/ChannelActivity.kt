/*
 * Shows one channel's feed of posts in a screen built entirely in code, where a custom FrameLayout
 * measures and places a floating header, the post list, a composer or subscribe button, and music
 * players. bindChrome reads the cached channel from ChannelStore to pick the reader's role: admins
 * get the composer and settings button, non-members get the subscribe button, and private
 * non-members see a locked plate. reload fetches the newest history page and merges it into the
 * posts list. loadOlderIfNeeded pages backwards by cursor while keeping the anchored post in
 * place, and applyFocus drives that paging until a requested post appears. onStart registers the
 * store, realtime and appearance listeners and reloads; onStop removes them, so those callbacks
 * only arrive while the screen is started.
 */
package org.dalratra.channel

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Outline
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import org.dalratra.R
import org.dalratra.call.CallNotifier
import org.dalratra.chrome.ChatHistoryNavigationButtons
import org.dalratra.chrome.ChatInputPanel
import org.dalratra.chrome.ChatMusicMiniPlayer
import org.dalratra.chrome.FullMusicPlayerView
import org.dalratra.inbox.AvatarImages
import org.dalratra.inbox.MessageSounds
import org.dalratra.media.ChatPhotoStore
import org.dalratra.net.AccountSession
import org.dalratra.net.ChatRealtime
import org.dalratra.net.ServerApi
import org.dalratra.theme.AppearanceStore
import org.dalratra.theme.ChatPalette
import org.dalratra.theme.GlassShape
import org.dalratra.theme.Icons
import org.dalratra.theme.chromeGlass
import org.dalratra.util.AndroidUtilities

/**
 * Views are only created once onCreate passes its id and login check, so code that can run from
 * store or appearance callbacks guards the lateinit fields with isInitialized before touching
 * them.
 */
class ChannelActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_ID = "channel_id"
        const val EXTRA_NAME = "channel_name"
        const val EXTRA_FOCUS = "channel_focus_post"
        /**
         * The focus extra is only added when non-blank, so a null or whitespace id opens the
         * channel at its newest post.
         */
        fun intent(context: Context, id: String, name: String, focusPostId: String? = null): Intent {
            val intent = Intent(context, ChannelActivity::class.java)
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_NAME, name)
            if (!focusPostId.isNullOrBlank()) intent.putExtra(EXTRA_FOCUS, focusPostId)
            return intent
        }
    }

    private lateinit var root: FrameLayout
    private lateinit var backdrop: ImageView
    private lateinit var avatarLetter: TextView
    private lateinit var avatarPhoto: ImageView
    private lateinit var titleView: TextView
    private lateinit var subtitleView: TextView
    private lateinit var empty: TextView
    private lateinit var locked: LinearLayout
    private lateinit var lockedBody: TextView
    private lateinit var list: RecyclerView
    private lateinit var down: ChatHistoryNavigationButtons
    private lateinit var input: ChatInputPanel
    private lateinit var subscribe: TextView
    private lateinit var menuGlass: View
    private lateinit var menuButton: ImageView
    private lateinit var musicMini: ChatMusicMiniPlayer
    private lateinit var musicFull: FullMusicPlayerView
    private var mediaHost: ChannelMediaHost? = null
    /**
     * Ordered oldest first with the newest post at lastIndex; reload appends, loadOlderIfNeeded
     * prepends, and adapter positions equal indexes here, so each change is followed by the
     * matching notify call.
     */
    private val posts = mutableListOf<ChannelPost>()
    private val adapter = PostAdapter()
    /**
     * Stays empty until onCreate reads the extra; onStart treats empty as not set up and skips all
     * registration.
     */
    private var channelId = ""
    /**
     * Cursor for the next older page; it is set from the first reload page and then advanced by
     * each older page.
     */
    private var olderCursor: String? = null
    /**
     * Cleared when the server reports no more, returns only known posts, or repeats the cursor,
     * which ends backwards paging.
     */
    private var hasMoreOlder = true
    /**
     * In-flight guard so only one older-page request runs at a time.
     */
    private var loadingOlder = false
    private var showsComposer = false
    /**
     * Read during measure and layout to reserve 80dp of bottom padding and to lift the down button
     * above the subscribe button.
     */
    private var showsSubscribe = false
    /**
     * Post id to scroll to once it is loaded; set to null when found, abandoned or on a paging
     * failure.
     */
    private var focusId: String? = null
    /**
     * Counts forced older-page loads made while searching for focusId; applyFocus stops at 25.
     */
    private var focusPages = 0
    /**
     * Stays false until the list has first been scrolled to the newest or focused post; until then
     * reload always jumps to the newest post instead of keeping the reader's place.
     */
    private var openedAtEnd = false
    /**
     * Badge count for posts appended while the reader is scrolled away from the newest post.
     */
    private var unseenPosts = 0
    /**
     * Absolute avatar URL last requested; lets bindChrome skip reloading an unchanged avatar and
     * drop late bitmaps for an older URL.
     */
    private var shownAvatar = ""
    /**
     * One guard shared by sendText, join and cancelJoin, so while any of these requests is pending
     * the others return at once.
     */
    private var sending = false
    private var topInset = 0
    private var bottomInset = 0
    /**
     * Keyboard height from the insets listener; layout uses the larger of this and the navigation
     * bar inset as the bottom edge.
     */
    private var imeBottom = 0
    /**
     * Created lazily on the first openChannelInfo and reused afterwards.
     */
    private var info: ChannelInfoOverlay? = null
    /**
     * Listener lambdas are kept in fields so the exact same instances can be passed to the
     * unlisten and remove calls in onStop.
     */
    private val onStore = { bindChrome() }
    private val onLook = {
        if (::backdrop.isInitialized) backdrop.setImageBitmap(AppearanceStore.appBitmap() ?: ChatPhotoStore.wallpaper())
    }
    /**
     * Live events for other channels are ignored; a matching one reloads the newest page.
     */
    private val onLive = { event: ChatRealtime.LiveChannel ->
        if (event.channelId == channelId && !isDestroyed) reload()
    }
    /**
     * Registered as a field initializer so it exists before the activity starts; an OK result from
     * the settings screen closes this screen as well.
     */
    private val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both extras are read before anything else; without an id or a session the activity
        // finishes before any view field is assigned.
        channelId = intent.getStringExtra(EXTRA_ID).orEmpty()
        focusId = intent.getStringExtra(EXTRA_FOCUS)?.takeIf { it.isNotBlank() }
        if (channelId.isEmpty() || !AccountSession.isLoggedIn()) {
            finish()
            return
        }
        // Bars are drawn transparent over the content; their sizes reach the layout only through
        // the insets listener further down.
        enableEdgeToEdge(
            SystemBarStyle.dark(Color.TRANSPARENT),
            SystemBarStyle.dark(Color.TRANSPARENT),
        )
        // The contrast property only exists from API 29 onwards, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        AndroidUtilities.applyMaxRefreshRate(window)

        // Full-screen wallpaper: the app-wide bitmap is preferred over the chat wallpaper, and the
        // palette colour fills in when neither exists.
        backdrop = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageBitmap(AppearanceStore.appBitmap() ?: ChatPhotoStore.wallpaper())
            setBackgroundColor(ChatPalette.wallpaperTop)
        }
        // The back glass and its icon both finish the activity; the icon is laid out with the
        // glass's bounds on top of it, so a tap on either closes the screen.
        val back = chromeGlass(this, GlassShape.CIRCLE)
        val backIcon = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER
            setImageBitmap(Icons.chevronLeft(ChatPalette.chromeIcon))
            setOnClickListener { finish() }
        }
        back.setOnClickListener { finish() }
        // The settings glass and button stay hidden until bindChrome finds the reader is an admin.
        menuGlass = chromeGlass(this, GlassShape.CIRCLE)
        menuButton = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER
            setImageResource(R.drawable.ic_channel_sliders)
            setColorFilter(ChatPalette.chromeIcon, PorterDuff.Mode.SRC_IN)
            val pad = AndroidUtilities.dp(11f)
            setPadding(pad, pad, pad, pad)
            visibility = View.GONE
        }
        menuGlass.setOnClickListener { openSettings() }
        menuButton.setOnClickListener { openSettings() }
        menuGlass.visibility = View.GONE
        val title = chromeGlass(this, GlassShape.CAPSULE)
        // One listener shared by the capsule, avatar views and texts so a tap anywhere in the
        // header opens the info card.
        val openInfo = View.OnClickListener { openChannelInfo() }
        title.setOnClickListener(openInfo)
        // Letter avatar with an oval background and oval clip; it stays visible under the photo
        // and shows through whenever no bitmap has loaded.
        avatarLetter = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 15f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ChatPalette.chromeAvatar)
            }
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setOval(0, 0, view.width, view.height)
                }
            }
            clipToOutline = true
            setOnClickListener(openInfo)
        }
        // Photo avatar laid over the letter; bindChrome only makes it visible after a bitmap
        // arrives for the current URL.
        avatarPhoto = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            visibility = View.GONE
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setOval(0, 0, view.width, view.height)
                }
            }
            clipToOutline = true
            setOnClickListener(openInfo)
        }
        titleView = TextView(this).apply {
            // Starts with the name from the intent, or a placeholder, until bindChrome can use the
            // stored channel name.
            text = intent.getStringExtra(EXTRA_NAME).orEmpty().ifBlank { "Канал" }
            setTextColor(Color.BLACK)
            textSize = 15f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setOnClickListener { openChannelInfo() }
            // Long press offers leaving only to subscribers; for anyone else it returns false,
            // leaving the press unconsumed.
            setOnLongClickListener {
                val value = ChannelStore.channel(channelId)
                if (value?.isSubscribed(AccountSession.userId) == true) {
                    confirmLeave()
                    true
                } else {
                    false
                }
            }
        }
        subtitleView = TextView(this).apply {
            text = "канал"
            setTextColor(ChatPalette.secondaryLabel)
            textSize = 12f
            gravity = Gravity.START
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setOnClickListener { openChannelInfo() }
        }
        // Shows a loading text until reload replaces it with the no-posts or error text.
        empty = TextView(this).apply {
            text = "Загрузка…"
            setTextColor(Color.WHITE)
            textSize = 17f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.CENTER
        }
        // Body of the locked plate; its text is chosen in applyLockedPlate or in reload's error
        // branch.
        lockedBody = TextView(this).apply {
            setTextColor(0xFF737373.toInt())
            textSize = 16f
            gravity = Gravity.CENTER
        }
        // Rounded plate for private channels the reader cannot see; applyLockedPlate controls its
        // visibility.
        locked = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(
                AndroidUtilities.dp(24f),
                AndroidUtilities.dp(26f),
                AndroidUtilities.dp(24f),
                AndroidUtilities.dp(24f),
            )
            background = GradientDrawable().apply {
                cornerRadius = AndroidUtilities.dpf(28f)
                setColor(0xF2F2F2F7.toInt())
            }
            visibility = View.GONE
            addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.ic_call_lock)
                    setColorFilter(0xFF525252.toInt(), PorterDuff.Mode.SRC_IN)
                    scaleType = ImageView.ScaleType.CENTER
                },
                LinearLayout.LayoutParams(AndroidUtilities.dp(40f), AndroidUtilities.dp(40f))
            )
            addView(
                TextView(context).apply {
                    text = "Закрытый канал"
                    setTextColor(Color.BLACK)
                    textSize = 20f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                    gravity = Gravity.CENTER
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = AndroidUtilities.dp(14f) }
            )
            addView(
                lockedBody,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = AndroidUtilities.dp(8f) }
            )
        }
        // stackFromEnd keeps a short feed at the bottom next to the composer; with clipToPadding
        // off, posts scroll under the header and bottom controls, and a null item animator applies
        // inserts and changes without animation.
        list = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@ChannelActivity).apply { stackFromEnd = true }
            adapter = this@ChannelActivity.adapter
            itemAnimator = null
            overScrollMode = View.OVER_SCROLL_NEVER
            clipToPadding = false
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // Each scroll refreshes the down button, but only upward movement (negative dy)
                // can trigger loading older posts.
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    updateDownButton()
                    if (dy < 0) loadOlderIfNeeded()
                }
            })
        }
        down = ChatHistoryNavigationButtons(this).apply {
            setDownPressed { scrollToNewest() }
        }
        // onHeightChanged relayouts the root because the composer's top edge, and with it the
        // list's bottom, depend on the panel's measured height.
        input = ChatInputPanel(this).apply {
            onSend = { text -> sendText(text) }
            limitToChannelPost()
            onHeightChanged = { root.requestLayout() }
        }
        subscribe = TextView(this).apply {
            text = "Подписаться"
            setTextColor(ChatPalette.send)
            textSize = 16f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                cornerRadius = AndroidUtilities.dpf(25f)
                setColor(0xF2FFFFFF.toInt())
            }
            setOnClickListener { onSubscribe() }
            elevation = AndroidUtilities.dpf(8f)
            visibility = View.GONE
        }
        // Hidden until bindChrome confirms the reader is an admin.
        input.visibility = View.GONE
        // Header floats over the list; composer or subscribe button sits above the keyboard / nav bar.
        root = object : FrameLayout(this) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // Top padding reserves the header: status inset + 4dp + 50dp bar + 8dp, so with no
                // inset the first post starts 62dp down. Padding is only reset when it differs,
                // since setting it asks for another layout.
                val barHeight = AndroidUtilities.dp(50f)
                val listTop = topInset + AndroidUtilities.dp(4f) + barHeight + AndroidUtilities.dp(8f)
                val listBottom = if (showsSubscribe) AndroidUtilities.dp(80f) else AndroidUtilities.dp(8f)
                if (list.paddingTop != listTop || list.paddingBottom != listBottom) {
                    list.setPadding(0, listTop, 0, listBottom)
                }
                // FrameLayout measures every child first; the header pieces and controls are then
                // measured again below with exact sizes that override that pass.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
                val exact = { size: Int -> MeasureSpec.makeMeasureSpec(max(size, 0), MeasureSpec.EXACTLY) }
                val wrap = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                // Text may use the width minus 190dp so the capsule leaves room for the back and
                // menu circles; on a 400dp wide screen the title gets at most 210dp.
                val textSpec = MeasureSpec.makeMeasureSpec(
                    max(measuredWidth - AndroidUtilities.dp(190f), 0),
                    MeasureSpec.AT_MOST
                )
                titleView.measure(textSpec, wrap)
                subtitleView.measure(textSpec, wrap)
                val inner = max(titleView.measuredWidth, subtitleView.measuredWidth)
                // Capsule width is the wider text plus 60dp, which covers the 6dp left gap, the
                // 38dp avatar and the 8dp gap before the text, with 8dp left at the right end.
                title.measure(exact(AndroidUtilities.dp(60f) + inner), exact(barHeight))
                back.measure(exact(barHeight), exact(barHeight))
                backIcon.measure(exact(barHeight), exact(barHeight))
                menuGlass.measure(exact(barHeight), exact(barHeight))
                menuButton.measure(exact(barHeight), exact(barHeight))
                val avatarSize = AndroidUtilities.dp(38f)
                avatarLetter.measure(exact(avatarSize), exact(avatarSize))
                avatarPhoto.measure(exact(avatarSize), exact(avatarSize))
                empty.measure(exact(measuredWidth), wrap)
                // The locked plate and subscribe button are 56dp narrower than the screen, leaving
                // 28dp on each side once centred.
                locked.measure(exact(measuredWidth - AndroidUtilities.dp(56f)), wrap)
                input.measure(exact(measuredWidth), wrap)
                subscribe.measure(exact(measuredWidth - AndroidUtilities.dp(56f)), exact(barHeight))
                down.measure(exact(AndroidUtilities.dp(48f)), exact(AndroidUtilities.dp(48f)))
                // musicMini is a lateinit assigned later in onCreate, but before setContentView,
                // so it is set by the first measure pass.
                musicMini.measure(exact(measuredWidth - AndroidUtilities.dp(16f)), exact(AndroidUtilities.dp(54f)))
            }

            override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
                // super places children by gravity; every child placed below is then moved to
                // explicit bounds.
                super.onLayout(changed, left, top, right, bottom)
                backdrop.layout(0, 0, width, height)
                // Header row starts 4dp below the status-bar inset, matching the list's top
                // padding.
                val topBar = topInset + AndroidUtilities.dp(4f)
                val side = AndroidUtilities.dp(8f)
                back.layout(side, topBar, side + back.measuredWidth, topBar + back.measuredHeight)
                backIcon.layout(back.left, back.top, back.right, back.bottom)
                menuGlass.layout(width - side - menuGlass.measuredWidth, topBar, width - side, topBar + menuGlass.measuredHeight)
                menuButton.layout(menuGlass.left, menuGlass.top, menuGlass.right, menuGlass.bottom)
                // The capsule is centred horizontally, regardless of the back and menu circles.
                val capsuleLeft = (width - title.measuredWidth) / 2
                title.layout(capsuleLeft, topBar, capsuleLeft + title.measuredWidth, topBar + title.measuredHeight)
                val avatarLeft = capsuleLeft + AndroidUtilities.dp(6f)
                // The avatar sits 6dp inside the capsule's left edge and is centred vertically in
                // the 50dp bar.
                val avatarTop = topBar + (title.measuredHeight - avatarLetter.measuredHeight) / 2
                avatarLetter.layout(
                    avatarLeft,
                    avatarTop,
                    avatarLeft + avatarLetter.measuredWidth,
                    avatarTop + avatarLetter.measuredHeight,
                )
                avatarPhoto.layout(avatarLetter.left, avatarLetter.top, avatarLetter.right, avatarLetter.bottom)
                val textLeft = avatarLetter.right + AndroidUtilities.dp(8f)
                // Title and subtitle are centred as a pair, with the subtitle starting right at
                // the title's bottom.
                val titleTop = topBar + (title.measuredHeight - titleView.measuredHeight - subtitleView.measuredHeight) / 2
                titleView.layout(textLeft, titleTop, textLeft + titleView.measuredWidth, titleTop + titleView.measuredHeight)
                subtitleView.layout(textLeft, titleView.bottom, textLeft + subtitleView.measuredWidth, titleView.bottom + subtitleView.measuredHeight)
                // The bottom edge is the larger of the keyboard and navigation-bar insets; for
                // example a 900px keyboard over a 120px bar puts the composer's bottom 900px above
                // the screen's bottom.
                val keyboard = max(imeBottom, bottomInset)
                val composer = if (input.isVisible) input.measuredHeight else 0
                val composerTop = height - keyboard - composer
                input.layout(0, composerTop, width, composerTop + input.measuredHeight)
                // The list stops at the composer's top, so posts never scroll behind it; without a
                // composer that edge is just the keyboard or bar inset.
                list.layout(0, 0, width, composerTop)
                val emptyTop = (height - empty.measuredHeight) / 2
                empty.layout(0, emptyTop, width, emptyTop + empty.measuredHeight)
                val plateLeft = (width - locked.measuredWidth) / 2
                val plateTop = (height - locked.measuredHeight) / 2
                locked.layout(plateLeft, plateTop, plateLeft + locked.measuredWidth, plateTop + locked.measuredHeight)
                val subLeft = (width - subscribe.measuredWidth) / 2
                // The subscribe button floats 22dp above that same edge, over the list's reserved
                // 80dp padding.
                val subBottom = composerTop - AndroidUtilities.dp(22f)
                subscribe.layout(subLeft, subBottom - subscribe.measuredHeight, subLeft + subscribe.measuredWidth, subBottom)
                // The down button sits 12dp above the subscribe button when it shows, otherwise
                // 12dp above the composer edge, and 12dp in from the right.
                val floatBase = (if (showsSubscribe) subscribe.top else composerTop) - AndroidUtilities.dp(12f)
                val downLeft = width - AndroidUtilities.dp(12f) - down.measuredWidth
                down.layout(downLeft, floatBase - down.measuredHeight, downLeft + down.measuredWidth, floatBase)
                // The mini player hangs 8dp under the header capsule, centred.
                val miniTop = topBar + title.measuredHeight + AndroidUtilities.dp(8f)
                val miniLeft = (width - musicMini.measuredWidth) / 2
                musicMini.layout(miniLeft, miniTop, miniLeft + musicMini.measuredWidth, miniTop + musicMini.measuredHeight)
                musicFull.layout(0, 0, width, height)
            }
        }
        // Adding order is drawing order: wallpaper at the back, then list, placeholders, header,
        // controls, and the music players on top; the info overlay is added later, so it lands
        // above all of these.
        root.addView(backdrop)
        root.addView(list)
        root.addView(empty)
        root.addView(locked)
        root.addView(title)
        root.addView(avatarLetter)
        root.addView(avatarPhoto)
        root.addView(titleView)
        root.addView(subtitleView)
        root.addView(back)
        root.addView(backIcon)
        root.addView(menuGlass)
        root.addView(menuButton)
        root.addView(input)
        root.addView(subscribe)
        root.addView(down)
        mediaHost = ChannelMediaHost(this, root)
        musicMini = ChatMusicMiniPlayer(this)
        musicFull = FullMusicPlayerView(this)
        // Expanding the mini player opens the full player and relayouts, since the full player is
        // sized in onLayout.
        musicMini.setOnExpand {
            musicFull.present()
            root.requestLayout()
        }
        musicMini.setOnVisibilityChanged { root.requestLayout() }
        musicFull.onVisibility = { root.requestLayout() }
        root.addView(musicMini)
        root.addView(musicFull)
        setContentView(root)
        // Back closes the topmost layer first: full player, then whatever the media host handles,
        // then the info card. Otherwise the callback disables itself, redispatches so the default
        // back handling runs, and re-enables itself.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    musicFull.isShowing -> musicFull.dismiss()
                    mediaHost?.handleBack() == true -> Unit
                    info?.isVisible == true -> info?.dismiss()
                    else -> {
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                }
            }
        })
        // Stores system-bar and keyboard insets and relayouts only when one of them changed; the
        // insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val nextIme = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            val changed = bars.top != topInset || bars.bottom != bottomInset || nextIme != imeBottom
            if (changed) {
                topInset = bars.top
                bottomInset = bars.bottom
                imeBottom = nextIme
                root.requestLayout()
            }
            insets
        }
        // Requests fresh channel data early; bindChrome right after shows whatever the store
        // already has, and the store listener rebinds on updates.
        ChannelStore.loadPreview(channelId)
        bindChrome()
    }

    override fun onStart() {
        super.onStart()
        // The wallpaper listener is skipped if onCreate finished early; calling onLook right away
        // picks up appearance changes made while the screen was stopped.
        if (::backdrop.isInitialized) {
            AppearanceStore.listen(onLook)
            onLook()
        }
        // Without an id nothing is registered, which keeps onStop's removals harmless.
        if (channelId.isEmpty()) return
        ChatRealtime.openChannel(channelId)
        ChatRealtime.addChannelListener(onLive)
        ChannelStore.addListener(onStore)
        ChannelStore.loadPreview(channelId)
        // Opening the screen counts as reading the channel and clears its pending notification.
        ChannelStore.markRead(channelId)
        CallNotifier.clearMessage(channelId)
        bindChrome()
        reload()
    }

    override fun onStop() {
        AppearanceStore.unlisten(onLook)
        ChatRealtime.removeChannelListener(onLive)
        ChannelStore.removeListener(onStore)
        // The realtime channel is only closed if it is still this one, so a channel opened by
        // another screen in the meantime stays open.
        if (ChatRealtime.openChannelId == channelId) ChatRealtime.openChannel(null)
        mediaHost?.onHostStop()
        super.onStop()
    }

    /**
     * Applies the stored channel to the header and picks the role. For example an admin gets the
     * composer and settings button, a non-member non-admin gets the subscribe button, and a
     * subscribed non-admin gets neither.
     */
    private fun bindChrome() {
        if (!::titleView.isInitialized || isDestroyed) return
        val value = ChannelStore.channel(channelId)
        val name = value?.name?.trim().orEmpty().ifBlank {
            intent.getStringExtra(EXTRA_NAME).orEmpty().ifBlank { "Канал" }
        }
        titleView.text = name
        // Letter avatar is the first character of the trimmed name, uppercased, with a fixed
        // letter when the name is empty.
        avatarLetter.text = name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "К"
        val avatar = ServerApi.absolute(value?.avatarUrl.orEmpty())
        // The bitmap is cleared and hidden before loading a new URL, and the callback applies a
        // bitmap only if shownAvatar still equals the URL it was requested for, so a slow earlier
        // load cannot overwrite a newer avatar.
        if (avatar != shownAvatar) {
            shownAvatar = avatar
            avatarPhoto.setImageBitmap(null)
            avatarPhoto.visibility = View.GONE
            if (avatar.isNotEmpty()) AvatarImages.load(avatar) { bitmap ->
                if (shownAvatar == avatar && !isDestroyed) {
                    avatarPhoto.setImageBitmap(bitmap)
                    avatarPhoto.visibility = View.VISIBLE
                }
            }
        }
        val me = AccountSession.userId
        val joined = value?.isSubscribed(me) == true
        val admin = value?.containsAdmin(me) == true
        // Generic label while the store has no channel, request-sent text for a non-member with a
        // pending request, otherwise the subscriber line.
        subtitleView.text = when {
            value == null -> "канал"
            !joined && value.joinRequested -> "Заявка отправлена"
            else -> value.subscribersLine()
        }
        showsComposer = admin
        showsSubscribe = !admin && !joined
        val panelVisibility = if (admin) View.VISIBLE else View.GONE
        menuGlass.visibility = panelVisibility
        menuButton.visibility = panelVisibility
        input.visibility = if (showsComposer) View.VISIBLE else View.GONE
        subscribe.visibility = if (showsSubscribe) View.VISIBLE else View.GONE
        // A pending request turns the button into a cancel action, a private channel asks to
        // apply, and any other channel offers a plain subscribe.
        subscribe.text = when {
            value?.joinRequested == true -> "Заявка отправлена · Отменить"
            value?.isPrivate == true -> "Подать заявку"
            else -> "Подписаться"
        }
        applyLockedPlate()
        root.requestLayout()
    }

    /**
     * Returns false while the channel is not in the store, so the plate never appears before the
     * preview has loaded.
     */
    private fun isLockedOut(): Boolean {
        val value = ChannelStore.channel(channelId) ?: return false
        val me = AccountSession.userId
        return value.isPrivate && !value.isSubscribed(me) && !value.containsAdmin(me)
    }

    /**
     * Shows or hides the plate; when shown it also hides the empty label and picks the body text
     * by whether a join request is pending.
     */
    private fun applyLockedPlate() {
        if (!::locked.isInitialized) return
        val lockedOut = isLockedOut()
        locked.isVisible = lockedOut
        if (!lockedOut) return
        empty.isVisible = false
        val value = ChannelStore.channel(channelId)
        lockedBody.text = if (value?.joinRequested == true) {
            "Заявка отправлена. Посты станут доступны, когда администратор её одобрит."
        } else {
            "Посты видят только подписчики. Подайте заявку — администратор канала её рассмотрит."
        }
    }

    /**
     * The same button cancels a pending request or starts a join, matching the label bindChrome
     * chose.
     */
    private fun onSubscribe() {
        val value = ChannelStore.channel(channelId)
        if (value?.joinRequested == true) cancelJoin() else join()
    }

    /**
     * Ignores blank text, a pending request or a missing user; the outgoing sound plays before the
     * server answers, and on success the post arrives through reload rather than being inserted
     * locally.
     */
    private fun sendText(text: String) {
        val author = AccountSession.userId
        if (text.isBlank() || sending) return
        if (author.isEmpty()) return
        sending = true
        MessageSounds.playOutgoing(channelId, true)
        ServerApi.sendChannelText(channelId, author, text.trim()) { result ->
            sending = false
            if (isDestroyed) return@sendChannelText
            result.onSuccess { reload() }
            result.exceptionOrNull()?.let {
                Toast.makeText(this, it.message ?: "Не отправилось", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * On success both header and feed refresh, since membership changes what bindChrome shows and
     * what history the server returns.
     */
    private fun join() {
        if (sending) return
        sending = true
        ChannelStore.join(channelId) { result ->
            sending = false
            if (isDestroyed) return@join
            result.onSuccess {
                bindChrome()
                reload()
            }
            result.exceptionOrNull()?.let {
                Toast.makeText(this, it.message ?: "Не удалось подписаться", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The header is rebound whether cancelling succeeded or failed, after any error toast.
     */
    private fun cancelJoin() {
        if (sending) return
        sending = true
        ChannelStore.cancelJoin(channelId) { result ->
            sending = false
            if (isDestroyed) return@cancelJoin
            result.exceptionOrNull()?.let {
                Toast.makeText(this, it.message ?: "Не удалось отменить заявку", Toast.LENGTH_LONG).show()
            }
            bindChrome()
        }
    }

    /**
     * Shares using the header's current title, falling back to the placeholder, plus the stored
     * avatar URL.
     */
    private fun sharePost(post: ChannelPost) {
        val name = titleView.text.toString().trim().ifBlank { "Канал" }
        val avatar = ChannelStore.channel(channelId)?.avatarUrl.orEmpty()
        ChannelForward.present(this, post, channelId, name, avatar)
    }

    private fun reportPost(post: ChannelPost) {
        ChannelReport.ask(this, channelId, titleView.text.toString().trim(), post)
    }

    /**
     * The admin check is repeated here because the visible button only reflects the last
     * bindChrome.
     */
    private fun openSettings() {
        val value = ChannelStore.channel(channelId)
        if (value?.containsAdmin(AccountSession.userId) != true) return
        settingsLauncher.launch(ChannelSettingsActivity.intent(this, channelId))
    }

    /**
     * Only subscribers get the card; the overlay is built once, wired to leaveFromCard, added on
     * top of root and reused on later taps.
     */
    private fun openChannelInfo() {
        val value = ChannelStore.channel(channelId)
        if (value?.isSubscribed(AccountSession.userId) != true) return
        val panel = info ?: ChannelInfoOverlay(this).also {
            it.onLeave = { leaveFromCard() }
            info = it
            root.addView(it)
        }
        panel.present(value)
        root.requestLayout()
    }

    /**
     * Leaving from the card closes the screen on success; on failure the card's busy state is
     * reset and the error shown.
     */
    private fun leaveFromCard() {
        ChannelStore.leave(channelId) { result ->
            if (isDestroyed) return@leave
            result.onSuccess { finish() }
            result.exceptionOrNull()?.let {
                info?.stopLeaveBusy()
                Toast.makeText(this, it.message ?: "Не удалось выйти", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Same leave request as the card, reached by long-pressing the title and confirmed through a
     * dialog first.
     */
    private fun confirmLeave() {
        AlertDialog.Builder(this)
            .setTitle("Выйти из канала?")
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Выйти") { _, _ ->
                ChannelStore.leave(channelId) { result ->
                    if (isDestroyed) return@leave
                    result.onSuccess { finish() }
                    result.exceptionOrNull()?.let {
                        Toast.makeText(this, it.message ?: "Не удалось выйти", Toast.LENGTH_LONG).show()
                    }
                }
            }
            .show()
    }

    /**
     * True when empty or not laid out; false if the last visible item is before the newest post or
     * the newest is not laid out. Otherwise the newest post's bottom may hang up to 40dp below the
     * visible bottom: at 2x density with height 1800 and 16px bottom padding, bottoms up to 1864
     * count as newest.
     */
    private fun atNewest(): Boolean {
        if (posts.isEmpty()) return true
        val manager = list.layoutManager as? LinearLayoutManager ?: return true
        val last = manager.findLastVisibleItemPosition()
        if (last == RecyclerView.NO_POSITION) return true
        if (last < posts.lastIndex) return false
        val holder = manager.findViewByPosition(posts.lastIndex) ?: return false
        return holder.bottom <= list.height - list.paddingBottom + AndroidUtilities.dp(40f)
    }

    /**
     * The button shows only with two or more posts and the list away from the newest; hiding it
     * also resets the unseen count.
     */
    private fun updateDownButton() {
        if (!::down.isInitialized) return
        val visible = posts.size > 1 && !atNewest()
        down.setVisible(visible)
        if (!visible) unseenPosts = 0
        down.setUnreadCount(if (visible) unseenPosts else 0)
    }

    /**
     * Fetches 40 older posts when the first visible item is within the top 9 positions, or always
     * when forced; force uses position 0 if nothing is visible yet.
     */
    private fun loadOlderIfNeeded(force: Boolean = false) {
        if (!hasMoreOlder || loadingOlder || posts.isEmpty()) return
        val cursor = olderCursor
        if (cursor.isNullOrBlank()) return
        val manager = list.layoutManager as? LinearLayoutManager ?: return
        val first = manager.findFirstVisibleItemPosition().let { it.takeIf { p -> p != RecyclerView.NO_POSITION } ?: if (force) 0 else RecyclerView.NO_POSITION }
        if (first == RecyclerView.NO_POSITION || (!force && first > 8)) return
        val me = AccountSession.userId
        if (me.isEmpty()) return
        // The first visible post and its top are remembered so the view can be restored to the
        // same spot after posts are prepended above it.
        val anchorId = posts.getOrNull(first)?.id
        val anchorTop = manager.findViewByPosition(first)?.top ?: 0
        loadingOlder = true
        ServerApi.channelHistory(channelId, me, 40, cursor) { result ->
            loadingOlder = false
            if (isDestroyed) return@channelHistory
            result.onSuccess { page ->
                if (olderCursor != cursor) return@onSuccess
                val known = posts.map { it.id }.toHashSet()
                // The page is reversed to the list's oldest-first order and posts already present
                // are skipped.
                val older = page.posts.asReversed().filter { it.id !in known }
                // A page of only known posts ends paging; a pending focus search gets one more
                // check so it can stop and report the post as missing.
                if (older.isEmpty()) {
                    hasMoreOlder = false
                    if (focusId != null) applyFocus()
                    return@onSuccess
                }
                posts.addAll(0, older)
                adapter.notifyItemRangeInserted(0, older.size)
                val index = anchorId?.let { id -> posts.indexOfFirst { it.id == id } } ?: -1
                // Restores the anchor: a post at index 3 with top 120 after 40 inserts moves to
                // index 43, scrolled to offset 120 minus the top padding.
                if (index >= 0) {
                    (list.layoutManager as? LinearLayoutManager)
                        ?.scrollToPositionWithOffset(index, anchorTop - list.paddingTop)
                }
                // A new cursor is only accepted if non-blank and different from the one just used,
                // so a repeated cursor cannot loop forever.
                if (!page.nextCursor.isNullOrBlank() && page.nextCursor != cursor) {
                    olderCursor = page.nextCursor
                    hasMoreOlder = page.hasMore
                } else {
                    hasMoreOlder = false
                }
                // A focus search continues in applyFocus; otherwise the check repeats after layout
                // and may chain another page while the top is still near.
                if (focusId != null) {
                    applyFocus()
                } else {
                    list.post {
                        updateDownButton()
                        loadOlderIfNeeded()
                    }
                }
            }
            // On a failed page any pending focus is abandoned and the list jumps to the newest
            // post.
            if (result.exceptionOrNull() != null) {
                loadingOlder = false
                if (focusId != null) {
                    focusId = null
                    scrollToNewest()
                }
            }
        }
    }

    /**
     * Searches the loaded posts for focusId. If missing, it forces up to 25 more older pages, at
     * 40 posts each up to 1000 beyond the first page, before showing a not-found toast and jumping
     * to the newest.
     */
    private fun applyFocus() {
        val target = focusId ?: return
        val index = posts.indexOfFirst { it.id == target }
        if (index < 0) {
            if (hasMoreOlder && !olderCursor.isNullOrBlank() && focusPages < 25) {
                focusPages++
                list.post { loadOlderIfNeeded(force = true) }
                return
            }
            focusId = null
            Toast.makeText(this, "Пост не найден", Toast.LENGTH_SHORT).show()
            scrollToNewest()
            return
        }
        focusId = null
        openedAtEnd = true
        val manager = list.layoutManager as? LinearLayoutManager ?: return
        // First scrolls the post near the top, then adjusts after layout once its real height is
        // known.
        manager.scrollToPositionWithOffset(index, list.paddingTop + AndroidUtilities.dp(8f))
        list.post {
            val holder = manager.findViewByPosition(index)
            if (holder != null) {
                val visibleTop = list.paddingTop
                val visibleBottom = list.height - list.paddingBottom
                val visibleHeight = visibleBottom - visibleTop
                // A post taller than the visible area is top-aligned 8dp below the padding; a
                // shorter one is centred. For a visible range 100 to 1900 and a 400px post at top
                // 300, the centre 500 is 500px above the visible centre 1000, so delta is -500.
                val delta = if (holder.height >= visibleHeight) {
                    holder.top - visibleTop - AndroidUtilities.dp(8f)
                } else {
                    val center = holder.top + holder.height / 2
                    center - (visibleTop + visibleHeight / 2)
                }
                if (delta != 0) list.scrollBy(0, delta)
                (holder as? ChannelPostCell)?.flashHighlight()
            }
            updateDownButton()
        }
    }

    /**
     * Resets the unread badge; if the newest post is not laid out, it jumps there first and trims
     * the bottom edge after the next layout.
     */
    private fun scrollToNewest() {
        if (posts.isEmpty()) return
        unseenPosts = 0
        if (::down.isInitialized) down.setUnreadCount(0)
        val manager = list.layoutManager as? LinearLayoutManager ?: return
        if (manager.findViewByPosition(posts.lastIndex) == null) {
            list.scrollToPosition(posts.lastIndex)
            list.post { pinNewestEdge() }
        } else {
            pinNewestEdge()
        }
        openedAtEnd = true
    }

    /**
     * Smooth-scrolls only when the newest post's bottom overshoots the visible bottom by more than
     * 8dp, so small gaps are left alone.
     */
    private fun pinNewestEdge() {
        if (posts.isEmpty()) return
        val manager = list.layoutManager as? LinearLayoutManager ?: return
        val holder = manager.findViewByPosition(posts.lastIndex) ?: return
        val bottom = list.height - list.paddingBottom
        val overflow = holder.bottom - bottom
        if (overflow > AndroidUtilities.dp(8f)) {
            list.smoothScrollBy(0, overflow)
        }
    }

    /**
     * Fetches the newest page with no cursor. The first load fills the list and sets the paging
     * cursor; later loads replace changed posts in place and append unknown ones, and posts
     * missing from the page stay in the list.
     */
    private fun reload() {
        val me = AccountSession.userId
        if (me.isEmpty()) return
        ServerApi.channelHistory(channelId, me) { result ->
            if (isDestroyed) return@channelHistory
            result.onSuccess { page ->
                if (isLockedOut()) ChannelStore.loadPreview(channelId)
                val incoming = page.posts.asReversed()
                // Reader scrolled away from the newest post: new posts only bump the unread badge.
                val keepPosition = posts.isNotEmpty() && openedAtEnd && !atNewest()
                if (posts.isEmpty()) {
                    posts.addAll(incoming)
                    adapter.notifyDataSetChanged()
                    olderCursor = page.nextCursor
                    hasMoreOlder = page.hasMore
                } else {
                    val incomingById = incoming.associateBy { it.id }
                    for (index in posts.indices) {
                        // Only posts that differ by equality are replaced, so unchanged cells are
                        // not rebound.
                        val fresh = incomingById[posts[index].id] ?: continue
                        if (fresh != posts[index]) {
                            posts[index] = fresh
                            adapter.notifyItemChanged(index)
                        }
                    }
                    val known = posts.map { it.id }.toHashSet()
                    val appended = incoming.filter { it.id !in known }
                    if (appended.isNotEmpty()) {
                        val start = posts.size
                        posts.addAll(appended)
                        adapter.notifyItemRangeInserted(start, appended.size)
                        // With the reader scrolled up, for example, three new posts raise the
                        // badge by three and the position is kept.
                        if (keepPosition) unseenPosts += appended.size
                    }
                }
                applyLockedPlate()
                // The empty label shows only for an empty feed that is not locked, now with the
                // no-posts text instead of loading.
                empty.isVisible = posts.isEmpty() && locked.visibility != View.VISIBLE
                empty.text = "Пока нет постов"
                // A pending focus takes priority; otherwise the list jumps to the newest post,
                // repeats that after layout, then trims the bottom edge a pass later.
                if (focusId != null && posts.isNotEmpty()) {
                    applyFocus()
                } else if (posts.isNotEmpty() && !keepPosition) {
                    unseenPosts = 0
                    list.scrollToPosition(posts.lastIndex)
                    openedAtEnd = true
                    list.post {
                        list.scrollToPosition(posts.lastIndex)
                        list.post { pinNewestEdge() }
                    }
                }
                // After layout, refreshes the down button and may start loading older posts if the
                // top is already near.
                list.post {
                    updateDownButton()
                    loadOlderIfNeeded()
                }
            }
            // Errors are ignored once posts are on screen; otherwise a private channel is detected
            // from the store or from the word private in the message, and anything else shows the
            // message or a generic failure text.
            result.exceptionOrNull()?.let {
                if (posts.isNotEmpty()) return@channelHistory
                val text = it.message.orEmpty()
                val privateChannel = isLockedOut() || text.contains("private", ignoreCase = true)
                if (privateChannel) {
                    applyLockedPlate()
                    if (locked.visibility != View.VISIBLE) {
                        empty.visibility = View.GONE
                        locked.visibility = View.VISIBLE
                        lockedBody.text = "Посты видят только подписчики. Подайте заявку — администратор канала её рассмотрит."
                    } else {
                        empty.visibility = View.GONE
                    }
                } else {
                    locked.visibility = View.GONE
                    empty.visibility = View.VISIBLE
                    empty.text = text.ifBlank { "Не удалось загрузить" }
                }
            }
        }
    }

    /**
     * Single view type: each post gets a ChannelPostCell with 10dp side margins, 8dp above and 2dp
     * below.
     */
    private inner class PostAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = posts.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val cell = ChannelPostCell(parent.context)
            val side = AndroidUtilities.dp(10f)
            cell.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            ).apply {
                leftMargin = side
                rightMargin = side
                topMargin = AndroidUtilities.dp(8f)
                bottomMargin = AndroidUtilities.dp(2f)
            }
            return object : RecyclerView.ViewHolder(cell) {}
        }

        /**
         * All callbacks are set again on every bind because cells are recycled between posts.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val post = posts[position]
            val cell = holder.itemView as ChannelPostCell
            val value = ChannelStore.channel(channelId)
            cell.bind(post, titleView.text.toString(), value?.avatarUrl)
            cell.setOnOpen(null)
            cell.setOnShare { item -> sharePost(item) }
            cell.setOnReport { item -> reportPost(item) }
            cell.setOnOpenPlayer { musicFull.present() }
            cell.setOnMedia { clicked -> mediaHost?.open(clicked, titleView.text.toString()) }
            cell.setOnLike {
                // Uses the holder's current position, falling back to the bound post when that
                // position is no longer valid.
                val current = posts.getOrNull(holder.bindingAdapterPosition) ?: post
                ChannelStore.toggleLike(channelId, current) { liked, count ->
                    if (isDestroyed) return@toggleLike
                    // The post is found again by id because the list may have shifted while the
                    // like request ran; the stored post is replaced with a copy holding the
                    // server's liked state and count.
                    val index = posts.indexOfFirst { it.id == current.id }
                    if (index < 0) return@toggleLike
                    posts[index] = posts[index].copy(likedByMe = liked, likeCount = count)
                    adapter.notifyItemChanged(index)
                }
            }
            cell.setOnComment {
                // Opens the comments screen for the post at the holder's current position, passing
                // the channel title shown in the header.
                val current = posts.getOrNull(holder.bindingAdapterPosition) ?: post
                startActivity(ChannelCommentsActivity.intent(
                    this@ChannelActivity,
                    channelId,
                    current.id,
                    titleView.text.toString(),
                ))
            }
        }
    }
}
