/*
 * Plays a list of stories full screen, one at a time, in a view tree built entirely in code and
 * laid out by absolute coordinates. The list comes either from the story bubble in focus in
 * StoryStore or from a single story fetched from the server by id. A 40 ms tick posted on the root
 * view drives the progress bars and moves to the next story; holding the screen, dialogs, the
 * reply composer and the forward sheet pause it. When the author is the signed-in user, delete,
 * stats and add controls replace like, forward, reply and bell, and upload progress from
 * StoryUploads is shown. Most asynchronous callbacks check isDestroyed, and many also check that
 * the story at index is still the one they were started for, before touching views.
 */
package org.dalratra.channel

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.io.File

import org.dalratra.R
import org.dalratra.anim.haptics.IosHaptics
import org.dalratra.chrome.ForwardSheet
import org.dalratra.inbox.AvatarImages
import org.dalratra.inbox.InboxStore
import org.dalratra.inbox.PremiumNotice
import org.dalratra.media.MessageTransport
import org.dalratra.model.HistoryStore
import org.dalratra.net.AccountSession
import org.dalratra.net.LocalChatBus
import org.dalratra.net.PremiumStore
import org.dalratra.net.ReplyWire
import org.dalratra.net.ServerApi
import org.dalratra.theme.ChatPalette
import org.dalratra.util.AndroidUtilities

/**
 * Every lateinit view below is created in build(), which onCreate calls before anything else. None
 * of them may be touched earlier.
 */
class StoryViewerActivity : AppCompatActivity() {

    private lateinit var root: FrameLayout
    private lateinit var image: ImageView
    private lateinit var video: VideoView
    private lateinit var bars: Bars
    private lateinit var avatar: ImageView
    private lateinit var addMore: TextView
    private lateinit var titleView: TextView
    private lateinit var timeView: TextView
    private lateinit var bell: ImageView
    private lateinit var uploadSpinner: ProgressBar
    private lateinit var uploadLabel: TextView
    private lateinit var failBadge: TextView
    private lateinit var retry: TextView
    private lateinit var close: ImageView

    private lateinit var heart: HeartButton
    private lateinit var forward: ImageView
    private lateinit var reply: TextView
    private lateinit var mute: ImageView
    private lateinit var trash: ImageView
    private lateinit var stats: TextView
    private lateinit var overlays: StoryOverlayHost
    private lateinit var missing: TextView
    private lateinit var replyField: EditText
    private lateinit var composer: FrameLayout
    private lateinit var sheet: ForwardSheet
    private lateinit var burst: Burst

    /**
     * System bar insets in pixels, written by the insets listener in build(). Media is laid out
     * over the whole window, while controls stay inside the band from safeTop to height minus
     * safeBottom.
     */
    private var safeTop = 0
    private var safeBottom = 0

    /**
     * The stories being played. It is replaced as a whole by onCreate, onNewIntent, reloadMine and
     * deletion, so callbacks compare ids at index rather than keeping references.
     */
    private val stories = ArrayList<StoryItem>()
    /**
     * Position in stories. show() returns without doing anything when it is out of range.
     */
    private var index = 0
    /**
     * True while the user holds the screen or a dialog, composer or sheet is open. step() does
     * nothing while it is set, and the media load callbacks start the clock only when it is false.
     */
    private var paused = false
    /**
     * Separates a stopped clock from a paused one. A tick that runs after stopClock() returns at
     * once because of this flag.
     */
    private var clockOn = false
    /**
     * Time and x position of the last ACTION_DOWN on the scrim. onScrim uses them to tell a tap
     * from a hold and to pick the left third.
     */
    private var downAt = 0L
    private var downX = 0f
    /**
     * Milliseconds counted by step() in 40 ms increments, compared with duration, which startClock
     * clamps to 1 to 120 seconds.
     */
    private var elapsed = 0L
    private var duration = 5_000L
    /**
     * The MediaPlayer handed over by VideoView when the clip is prepared. It is kept only so the
     * mute toggle can change its volume, and it is cleared in show() and onStop().
     */
    private var player: MediaPlayer? = null
    /**
     * Kept across stories for the life of the activity, because applyMute reads it each time a new
     * clip is prepared.
     */
    private var muted = false

    private var authorId = ""
    private var authorName = ""
    private var authorAvatar = ""
    /**
     * Selects the owner controls in paintAuthor and gates reloadMine and the upload indicators.
     */
    private var mine = false
    /**
     * Holds one of the values in the modes array of notifyTapped. Only "off" changes the bell
     * icon.
     */
    private var notifyMode = "silent"
    /**
     * Ids liked during this session. show() adds stories flagged as liked, and the server reply in
     * likeTapped overwrites the optimistic entry.
     */
    private val liked = HashSet<String>()

    /**
     * Only one tick is pending at a time: each post either follows removeCallbacks or comes from
     * step() itself after it has run.
     */
    private val tick = Runnable { step() }

    /**
     * The camera returns a "path" and a "video" extra. A story counts as a video only when
     * StoryClip reports a positive length, so a clip whose length reads as 0.0 is handed on as a
     * still file, for example StoryPick(file, false, 0.0).
     */
    private val storyCamera =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            val path = r.data?.getStringExtra("path").orEmpty()
            // When nothing was captured, or the activity is gone, playback paused by beginStory
            // resumes here.
            if (path.isEmpty() || isDestroyed) resumePlayback()
            else {
                val isVideo = r.data?.getBooleanExtra("video", false) == true
                val file = File(path)
                val seconds = if (isVideo) StoryClip.durationSeconds(file) else 0.0
                openStory(
                    StoryPick(
                        file,
                        isVideo && seconds > 0.0,
                        seconds,
                    ),
                )
            }
        }

    /**
     * The trim step started by StoryIntake.present reports its output path as "out", which is then
     * opened in the story editor.
     */
    private val trimStory =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            val out = r.data?.getStringExtra("out").orEmpty()
            if (out.isNotEmpty() && !isDestroyed) startActivity(StoryIntake.editorIntent(this, out, true))
        }

    /**
     * StoryStore listener, which only reacts to the signed-in user's own stories. It reloads and
     * shows the list immediately only while the window has focus; otherwise the list is left for
     * onStart to refresh. The upload indicators are repainted in both cases.
     */
    private val onStories: () -> Unit = {
        if (!isDestroyed && mine) {
            if (hasWindowFocus()) reloadMine(true)
            paintUploadState()
        }
    }

    /**
     * Lets onStart skip its reload on the very first start.
     */
    private var seenStart = false

    /**
     * Has two entry modes. Without EXTRA_ID it plays the bubble in focus in StoryStore and
     * finishes when that bubble is empty; with EXTRA_ID it fetches one story and shows the
     * unavailable label if the fetch fails. The StoryStore listener is registered in both modes
     * and removed in onDestroy.
     */
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT))
        build()
        val startId = intent.getStringExtra(EXTRA_ID).orEmpty()
        if (startId.isEmpty()) {
            val bubble = StoryStore.focusBubble()
            val name = bubble?.title.orEmpty()
            stories.addAll(bubble?.stories ?: emptyList())
            if (stories.isEmpty()) {
                finish()
                return
            }
            authorId = bubble?.userId ?: ""
            authorName = name.ifBlank { "История" }
            authorAvatar = bubble?.avatarUrl ?: ""
            mine = bubble?.mine == true
            if (mine) {
                // For the signed-in user, a blank account avatar keeps the bubble's avatar, while
                // a missing account leaves the avatar empty.
                authorName = AccountSession.user?.displayName?.takeIf { it.isNotBlank() } ?: "Вы"
                authorAvatar = AccountSession.user?.avatarUrl?.ifBlank { authorAvatar }.orEmpty()
            }
            // Playback starts at the first unviewed story, or at 0 when all are viewed. For
            // example, viewed flags true, true, false, false give index 2. EXTRA_LATEST then
            // overrides this with the last story.
            index = stories.indexOfFirst { !it.viewed }.takeIf { it >= 0 } ?: 0
            if (intent.getBooleanExtra(EXTRA_LATEST, false)) index = stories.lastIndex
            paintAuthor()
            show()
        } else {
            // The author is resolved from the story's userId, which is also passed as the fallback
            // name. bindAuthor ignores a fallback equal to the id, so the title comes from the
            // inbox or the placeholder.
            ServerApi.fetchStory(startId) { result ->
                if (isDestroyed) return@fetchStory
                result.onSuccess { story ->
                    stories.clear()
                    stories.add(story)
                    bindAuthor(story.userId, story.userId)
                    show()
                }
                result.onFailure { showMissing() }
            }
        }
        StoryStore.addListener(onStories)
    }

    /**
     * Reacts only to latestIntent(). Any other intent delivered to a running viewer is ignored.
     * The viewer switches to the user's own stories, clears a pause and jumps to the newest one;
     * the author header is repainted only if the viewer was not already showing own stories.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (!intent.getBooleanExtra(EXTRA_LATEST, false)) return
        val mineStories = StoryStore.bubbles().firstOrNull { it.mine }?.stories ?: emptyList()
        if (mineStories.isEmpty()) return
        paused = false
        if (!mine) {
            authorId = AccountSession.userId
            mine = true
            authorName = AccountSession.user?.displayName?.takeIf { it.isNotBlank() } ?: "Вы"
            authorAvatar = AccountSession.user?.avatarUrl.orEmpty()
            paintAuthor()
        }
        stories.clear()
        stories.addAll(mineStories)
        index = stories.lastIndex
        show()
    }

    /**
     * onStop stopped both the clock and the video, so a later start has to rebuild playback.
     */
    override fun onStart() {
        super.onStart()
        if (!seenStart) {
            // The first start comes right after onCreate, which already showed the stories.
            seenStart = true
            return
        }
        if (stories.isNotEmpty()) {
            // Any change to the own list is picked up without showing it, then show() replays the
            // current story from the beginning.
            reloadMine(false)
            show()
        }
    }

    /**
     * VideoView.stopPlayback releases its MediaPlayer, so the stored player reference is dropped
     * as well.
     */
    override fun onStop() {
        stopClock()
        video.stopPlayback()
        player = null
        super.onStop()
    }

    override fun onDestroy() {
        StoryStore.removeListener(onStories)
        super.onDestroy()
    }

    /**
     * Views are added to root in z-order, later ones drawn on top. The scrim sits below every
     * control, so buttons get touches first, and the composer and forward sheet come last so they
     * cover everything. Positions are all set in root's onLayout.
     */
    private fun build() {
        image = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setBackgroundColor(Color.BLACK) }
        video = VideoView(this)
        val topDim = View(this).apply {
            // Darkening gradients behind the header and the action row, so white text and icons
            // stay readable over bright media.
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x8F000000.toInt(), 0x3D000000, 0x00000000))
        }
        val bottomDim = View(this).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x00000000, 0x42000000, 0x94000000.toInt()))
        }
        bars = Bars(this)
        avatar = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            // Clips the avatar to a circle that matches the view's current size.
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setOval(0, 0, view.width, view.height)
                }
            }
            clipToOutline = true
            setBackgroundColor(0x99FFFFFF.toInt())
        }
        // Round "+" badge on the avatar, shown only for own stories, which starts creating a new
        // story.
        addMore = TextView(this).apply {
            text = "+"; setTextColor(Color.WHITE); textSize = 16f; gravity = Gravity.CENTER
            includeFontPadding = false; typeface = Typeface.DEFAULT_BOLD
            background = circle(ChatPalette.send).apply { setStroke(AndroidUtilities.dp(2f), Color.WHITE) }
            visibility = View.GONE
            setOnClickListener { beginStory() }
        }
        titleView = label(15f, Typeface.BOLD, Color.WHITE)
        timeView = label(12f, Typeface.NORMAL, 0xB3FFFFFF.toInt())
        // The bell opens the notification mode chooser for the author.
        bell = icon(R.drawable.ic_set_bell) { notifyTapped() }
        uploadSpinner = ProgressBar(this).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
            visibility = View.GONE
        }
        uploadLabel = label(13f, Typeface.BOLD, Color.WHITE).apply { text = "Загрузка"; visibility = View.GONE }
        failBadge = label(12f, Typeface.BOLD, Color.WHITE).apply {
            text = "!"; gravity = Gravity.CENTER; includeFontPadding = false
            background = circle(0xFFFF3B30.toInt())
            visibility = View.GONE
        }
        retry = label(13f, Typeface.BOLD, Color.WHITE).apply {
            text = "Повторить"; gravity = Gravity.CENTER; includeFontPadding = false
            background = GradientDrawable().apply { cornerRadius = AndroidUtilities.dpf(12f); setColor(0x38FFFFFF) }
            visibility = View.GONE
            // Asks StoryUploads to retry the upload of the story currently shown.
            setOnClickListener { stories.getOrNull(index)?.let { StoryUploads.retry(it.id) } }
        }
        close = icon(R.drawable.ic_close) { finish() }
        close.background = circle(0x4D000000.toInt())
        heart = HeartButton(this).apply { setOnClickListener { likeTapped() } }
        // Opening the forward sheet pauses playback; the sheet's hide callback resumes it.
        forward = icon(R.drawable.ic_send) { sheet.show(); pausePlayback() }
        reply = TextView(this).apply {
            text = "Ответить"; setTextColor(Color.WHITE); textSize = 16f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                cornerRadius = AndroidUtilities.dpf(22f); setColor(0x4D000000); setStroke(AndroidUtilities.dp(1f), 0x99FFFFFF.toInt())
            }
            setOnClickListener { openReply() }
        }
        // Shown only after a clip is prepared, because muting works through the prepared player.
        mute = icon(R.drawable.ic_volume_up) { toggleMute() }.apply { background = circle(0x73000000) }
        trash = icon(R.drawable.ic_delete) { confirmDelete() }
        stats = TextView(this).apply {
            text = "Статистика"; setTextColor(Color.WHITE); textSize = 15f; gravity = Gravity.CENTER
            background = GradientDrawable().apply { cornerRadius = AndroidUtilities.dpf(14f); setColor(0x4D000000) }
            setOnClickListener { openStats() }
        }
        // Poll votes and question answers from the overlays are routed to votePoll and
        // answerQuestion with the overlay id.
        overlays = StoryOverlayHost(this).apply {
            onVote = { overlay, option -> votePoll(overlay, option) }
            onAnswer = { overlay, title -> answerQuestion(overlay, title) }
        }
        missing = label(20f, Typeface.BOLD, Color.WHITE).apply {
            text = "История недоступна"; gravity = Gravity.CENTER; visibility = View.GONE
        }
        replyField = EditText(this).apply {
            hint = "Написать комментарий"; setHintTextColor(0x73FFFFFF); setTextColor(Color.WHITE)
            textSize = 17f
            background = GradientDrawable().apply { cornerRadius = AndroidUtilities.dpf(12f); setColor(0x1FFFFFFF) }
            setPadding(AndroidUtilities.dp(12f), 0, AndroidUtilities.dp(12f), 0)
            setSingleLine(true)
            // The keyboard action key sends the reply, the same as the send label.
            setOnEditorActionListener { _, _, _ -> sendReply(); true }
        }
        val replyHeading = label(17f, Typeface.BOLD, Color.WHITE).apply { text = "Ответ на историю" }
        val send = label(17f, Typeface.BOLD, 0xFF7EB6FF.toInt()).apply {
            text = "Отправить"; setOnClickListener { sendReply() }
        }
        composer = FrameLayout(this).apply {
            setBackgroundColor(0xFF141414.toInt()); visibility = View.GONE
            addView(replyHeading); addView(replyField); addView(send)
            // Consumes taps inside the composer.
            setOnClickListener { }
        }
        sheet = ForwardSheet(this).apply {
            setOnSend { ids -> forwardTo(ids) }
            // Hiding the forward sheet is the single place where playback resumes after the sheet
            // was opened.
            setOnHide { resumePlayback() }
        }
        burst = Burst(this)
        // Transparent full-area view that takes tap and hold gestures for the whole story.
        val scrim = View(this).apply {
            setOnTouchListener { _, e -> onScrim(e) }
        }
        // Each visible child is first measured at full page size, then place() measures it again
        // exactly to its rectangle and lays it out. With a height of 2400 px, safeTop 100 and
        // safeBottom 60, h is 2240 and the action row starts at 100 + 2240 − 49dp.
        root = object : FrameLayout(this) {
            override fun onLayout(changed: Boolean, ml: Int, mt: Int, mr: Int, mb: Int) {
                val left = paddingLeft
                val right = mr - ml - paddingRight
                val top = safeTop
                val h = mb - mt - safeTop - safeBottom
                val pageW = View.MeasureSpec.makeMeasureSpec(mr - ml, View.MeasureSpec.EXACTLY)
                val pageH = View.MeasureSpec.makeMeasureSpec(mb - mt, View.MeasureSpec.EXACTLY)
                for (i in 0 until childCount) {
                    if (getChildAt(i).visibility != View.GONE) getChildAt(i).measure(pageW, pageH)
                }
                place(image, 0, 0, mr - ml, mb - mt)
                place(video, 0, 0, mr - ml, mb - mt)
                // The top gradient reaches into the status bar area by safeTop, and the bottom one
                // ends just above the navigation bar.
                place(topDim, 0, 0, mr - ml, 192.dp + safeTop)
                place(bottomDim, 0, mb - mt - safeBottom - 186.dp, mr - ml, mb - mt - safeBottom)
                place(scrim, 0, top, mr - ml, top + h)
                // Overlays are inset 16dp from the top and 100dp from the bottom of the safe band,
                // which leaves the action row uncovered.
                place(overlays, 0, top + 16.dp, mr - ml, top + h - 100.dp)
                place(bars, left, top + 8.dp, right, top + 33.dp)
                place(missing, left, top + h / 2 - 24.dp, right, top + h / 2 + 24.dp)
                val composerH = 112.dp
                place(composer, 0, mb - mt - safeBottom - composerH, mr - ml, mb - mt - safeBottom)
                val composerW = mr - ml
                // These three are children of the composer. They are placed after place(composer),
                // in coordinates relative to the composer, and they must fit inside its 112dp
                // height.
                place(replyHeading, 16.dp, 12.dp, composerW - 120.dp, 40.dp)
                place(send, composerW - 120.dp, 12.dp, composerW - 16.dp, 40.dp)
                place(replyField, 12.dp, 52.dp, composerW - 12.dp, 100.dp)
                place(sheet, 0, top, mr - ml, top + h)
                // The header row starts 48dp below the safe top. From the right edge inwards it
                // holds close, the upload indicators or retry, and the bell; the title and time
                // take the room left between avatar and bell.
                val baseline = top + 48.dp
                place(avatar, left + 12.dp, baseline, left + 52.dp, baseline + 40.dp)
                place(addMore, left + 40.dp, baseline + 2.dp, left + 58.dp, baseline + 20.dp)
                place(titleView, left + 58.dp, baseline + 1.dp, right - 150.dp, baseline + 18.dp)
                place(timeView, left + 58.dp, baseline + 19.dp, right - 150.dp, baseline + 35.dp)
                place(bell, right - 144.dp, baseline, right - 96.dp, baseline + 48.dp)
                // The spinner box is 18dp while visible and 10dp otherwise, so its size follows
                // the visibility set by paintUploadState.
                val progressSide = if (uploadSpinner.visibility == View.VISIBLE) 18.dp else 10.dp
                place(
                    uploadSpinner,
                    right - 126.dp,
                    baseline + 16.dp,
                    right - 126.dp + progressSide,
                    baseline + 16.dp + progressSide,
                )
                place(uploadLabel, right - 102.dp, baseline + 14.dp, right - 48.dp, baseline + 34.dp)
                place(failBadge, right - 98.dp, baseline + 12.dp, right - 74.dp, baseline + 36.dp)
                place(retry, right - 144.dp, baseline + 6.dp, right - 46.dp, baseline + 42.dp)
                place(close, right - 48.dp, baseline, right, baseline + 48.dp)
                // The action row sits 49dp above the bottom of the safe band. Viewer and owner
                // controls share it: reply spans from the left edge to the heart, while trash and
                // stats sit at the left, and paintAuthor shows only one of the two sets.
                val actions = top + h - 49.dp
                place(heart, right - 172.dp, actions, right - 118.dp, actions + 49.dp)
                place(forward, right - 118.dp, actions, right - 64.dp, actions + 49.dp)
                place(reply, left + 16.dp, actions, right - 172.dp, actions + 44.dp)
                place(mute, right - 54.dp, actions - 60.dp, right - 14.dp, actions - 20.dp)
                place(trash, left + 16.dp, actions, left + 56.dp, actions + 40.dp)
                place(stats, left + 74.dp, actions, left + 176.dp, actions + 40.dp)
                // The burst gets a 160dp box over the heart and forward buttons. likeTapped passes
                // it a point measured in root coordinates.
                place(burst, right - 210.dp, actions - 96.dp, right - 50.dp, actions + 64.dp)
            }
        }
        root.addView(image); root.addView(video)
        root.addView(topDim); root.addView(bottomDim)
        root.addView(scrim); root.addView(overlays)
        root.addView(bars); root.addView(avatar); root.addView(addMore)
        root.addView(titleView); root.addView(timeView); root.addView(bell)
        root.addView(uploadSpinner); root.addView(uploadLabel); root.addView(failBadge); root.addView(retry); root.addView(close); root.addView(missing)
        root.addView(heart); root.addView(forward); root.addView(reply); root.addView(mute); root.addView(trash); root.addView(stats)
        root.addView(burst); root.addView(composer); root.addView(sheet)
        setContentView(root)
        // Only changes in the system bar insets trigger a new layout. The insets are returned
        // unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            if (bars.top != safeTop || bars.bottom != safeBottom) {
                safeTop = bars.top
                safeBottom = bars.bottom
                root.requestLayout()
            }
            insets
        }
    }

    /**
     * An empty id never counts as own. The name comes from the account for the signed-in user and
     * otherwise from the inbox peer, with the placeholder when neither is known. The fallback name
     * replaces the placeholder only when it is not blank and not the id itself: with id "u1", no
     * inbox entry and fallback "u1", the placeholder stays.
     */
    private fun bindAuthor(id: String, fallbackName: String) {
        authorId = id
        mine = id.isNotEmpty() && id == AccountSession.userId
        val peer = InboxStore.snapshot().find { it.id == id }
        authorName = when {
            mine -> AccountSession.user?.displayName?.takeIf { it.isNotBlank() } ?: "Вы"
            else -> peer?.name?.ifBlank { "История" } ?: "История"
        }
        authorAvatar = if (mine) AccountSession.user?.avatarUrl.orEmpty() else peer?.avatarUrl.orEmpty()
        if (authorName == "История" && fallbackName.isNotBlank() && fallbackName != id) {
            authorName = fallbackName
        }
        paintAuthor()
    }

    /**
     * Repaints the header and switches between the viewer and owner controls. It also starts the
     * notification lookup for other authors.
     */
    private fun paintAuthor() {
        titleView.text = authorName.ifBlank { "История" }
        val url = ServerApi.absolute(authorAvatar)
        // The view is reused between authors, clear it before the next avatar lands.
        avatar.setImageBitmap(null)
        if (url.isNotEmpty()) AvatarImages.load(url) { bitmap ->
            if (isDestroyed) return@load
            avatar.setImageBitmap(bitmap)
        }
        // Like, forward, reply and bell appear only for other authors' stories; trash, stats and
        // the "+" badge appear only for own stories.
        val own = if (mine) View.GONE else View.VISIBLE
        heart.visibility = own; forward.visibility = own; reply.visibility = own; bell.visibility = own
        trash.visibility = if (mine) View.VISIBLE else View.GONE
        stats.visibility = if (mine) View.VISIBLE else View.GONE
        addMore.visibility = if (mine) View.VISIBLE else View.GONE
        if (!mine && authorId.isNotEmpty()) loadNotify()
    }

    /**
     * Resets and plays stories[index]. It fills in the header, heart and bars, marks the story
     * viewed, stops any running clock and clip, then takes one of three paths: a video from a
     * local file or the server, a local image decoded on a worker thread, or a remote image
     * through FeedImages. The clock starts only once the media is ready, and only when playback is
     * not paused.
     */
    private fun show() {
        val story = stories.getOrNull(index) ?: return
        missing.visibility = View.GONE
        image.visibility = View.VISIBLE
        timeView.text = story.timeAgo()
        // A story flagged as liked is added to the session set; the heart then shows whether the
        // id is in the set.
        if (story.liked) liked.add(story.id)
        heart.filled = story.id in liked
        bars.count = stories.size; bars.index = index; bars.fraction = 0f; bars.invalidate()
        // A story is marked viewed as soon as it is displayed, not when it finishes.
        StoryStore.markViewed(story.id)
        stopClock()
        elapsed = 0
        video.stopPlayback()
        player = null
        mute.visibility = View.GONE
        paintUploadState()
        // For stories that are still local, mediaUrl is used as a file path, both for the video
        // URI and for decoding.
        val localStory = StoryUploads.isLocal(story.id)
        if (story.isVideo) {
            image.setImageBitmap(null)
            video.visibility = View.VISIBLE
            video.setVideoURI(
                if (localStory) Uri.fromFile(File(story.mediaUrl))
                else Uri.parse(ServerApi.absolute(story.mediaUrl)),
            )
            video.setOnPreparedListener { media ->
                player = media
                media.isLooping = false
                applyMute(media)
                mute.visibility = View.VISIBLE
                // The clock follows the clip's own length, or 5 s when the player reports none,
                // and startClock clamps it. A 300 s clip is therefore cut by the clock after 120
                // s, while a 3 s clip ends through completion. Whichever comes first calls next(),
                // and show() then stops the other.
                val ms = media.duration.toLong().takeIf { it > 0 } ?: 5000L
                if (!paused) startClock(ms)
                video.start()
            }
            video.setOnCompletionListener { next() }
            // Returning true marks the error as handled, so VideoView does not show its own error
            // dialog.
            video.setOnErrorListener { _, _, _ ->
                // If the clip can't be played, fall back to its preview image.
                video.visibility = View.GONE
                // The flag is appended with "&" when the URL already has a query string, otherwise
                // with "?". For example "/s/a.mp4" becomes "/s/a.mp4?preview=1" and "/s/a.mp4?x=1"
                // becomes "/s/a.mp4?x=1&preview=1".
                val previewUrl = story.mediaUrl.let {
                    if (it.contains("preview=1")) it
                    else it + if (it.contains('?')) "&preview=1" else "?preview=1"
                }
                FeedImages.load(previewUrl) { bitmap ->
                    if (isDestroyed) return@load
                    if (stories.getOrNull(index)?.id != story.id) return@load
                    image.setImageBitmap(bitmap)
                    if (!paused) startClock(5000L)
                }
                true
            }
        } else if (localStory) {
            video.visibility = View.GONE
            image.setImageBitmap(null)
            Thread {
                // Decodes to at least 1080 px width: a root 1440 px wide gives 1440, one 720 px
                // wide gives 1080. When the result is null, nothing is drawn and no clock is
                // started.
                val bitmap = StoryUploads.decode(story.mediaUrl, maxOf(root.width, 1080))
                runOnUiThread {
                    if (isDestroyed) return@runOnUiThread
                    // The user may have moved on while the decode ran, so a result for another
                    // story is dropped.
                    if (stories.getOrNull(index)?.id != story.id) return@runOnUiThread
                    bitmap?.let {
                        image.setImageBitmap(it)
                        if (!paused) startClock(5000L)
                    }
                }
            }.start()
        } else {
            video.visibility = View.GONE
            image.setImageBitmap(null)
            FeedImages.load(story.mediaUrl) { bitmap ->
                if (isDestroyed) return@load
                if (stories.getOrNull(index)?.id != story.id) return@load
                image.setImageBitmap(bitmap)
                if (!paused) startClock(5000L)
            }
        }
        bindOverlays(story)
    }

    /**
     * Shows the story's overlays, then asks the server for the current tally of each poll overlay.
     * It skips the server when no user is signed in or when the story is still local. Tallies that
     * fail to parse are ignored through runCatching, and a late reply for another story is
     * dropped.
     */
    private fun bindOverlays(story: StoryItem) {
        overlays.visibility = View.VISIBLE
        overlays.show(story)
        val me = AccountSession.userId
        if (me.isEmpty()) return
        // A story that is still local is not known to the server yet.
        if (StoryUploads.isLocal(story.id)) return
        story.overlays.filter { it.kind == "poll" }.forEach { poll ->
            ServerApi.storyPollResults(story.id, me, poll.id) { result ->
                if (isDestroyed) return@storyPollResults
                if (stories.getOrNull(index)?.id != story.id) return@storyPollResults
                result.onSuccess { payload ->
                    runCatching { StoryPollTally.parse(payload) }
                        .onSuccess { tally -> overlays.applyPoll(poll.id, tally) }
                }
            }
        }
    }

    /**
     * Sends the chosen option and applies the tally returned by the server if the same story is
     * still shown. A failure only shows a toast.
     */
    private fun votePoll(overlayId: String, option: Int) {
        val story = stories.getOrNull(index) ?: return
        val me = AccountSession.userId
        if (me.isEmpty()) return
        ServerApi.voteStoryPoll(story.id, me, overlayId, option) { result ->
            if (isDestroyed) return@voteStoryPoll
            if (stories.getOrNull(index)?.id != story.id) return@voteStoryPoll
            result.onSuccess { payload ->
                runCatching { StoryPollTally.parse(payload) }
                    .onSuccess { tally -> overlays.applyPoll(overlayId, tally) }
            }
            result.onFailure {
                Toast.makeText(this, "Не удалось проголосовать", 0).show()
            }
        }
    }

    /**
     * Pauses playback while the answer dialog is open. A trimmed empty answer is not sent. The
     * dismiss listener runs for both buttons and for cancel, so it resumes playback on every way
     * out. The result toasts only check isDestroyed.
     */
    private fun answerQuestion(overlayId: String, title: String) {
        val story = stories.getOrNull(index) ?: return
        val me = AccountSession.userId
        if (me.isEmpty()) return
        pausePlayback()
        val input = EditText(this).apply {
            setPadding(AndroidUtilities.dp(16f), AndroidUtilities.dp(12f), AndroidUtilities.dp(16f), AndroidUtilities.dp(12f))
            hint = "Написать ответ…"
        }
        AlertDialog.Builder(this)
            .setTitle(title.ifBlank { "Вопрос" })
            .setView(input)
            .setPositiveButton("Отправить") { _, _ ->
                val text = input.text?.toString()?.trim().orEmpty()
                if (text.isNotEmpty()) ServerApi.answerStoryQuestion(
                    story.id, me, overlayId, text,
                ) { result ->
                    if (isDestroyed) return@answerStoryQuestion
                    result.onSuccess {
                        Toast.makeText(this, "Ответ отправлен", 0).show()
                    }
                    result.onFailure {
                        Toast.makeText(this, "Не удалось отправить ответ", 0).show()
                    }
                }
            }
            .setNegativeButton("Отмена", null)
            .setOnDismissListener { resumePlayback() }
            .show()
    }

    /**
     * Shown when the story fetch in onCreate fails. It hides the media and every action that would
     * need a story.
     */
    private fun showMissing() {
        image.visibility = View.GONE
        video.visibility = View.GONE
        missing.visibility = View.VISIBLE
        if (::overlays.isInitialized) overlays.visibility = View.GONE
        heart.visibility = View.GONE
        forward.visibility = View.GONE
        reply.visibility = View.GONE
        mute.visibility = View.GONE
        trash.visibility = View.GONE
        stats.visibility = View.GONE
    }

    /**
     * Moving past the last story closes the viewer.
     */
    private fun next() {
        if (index + 1 >= stories.size) finish()
        else { index++; show() }
    }

    /**
     * On the first story, "previous" restarts it instead of moving: progress goes back to zero, a
     * video seeks to its start, and a running clock keeps counting from zero.
     */
    private fun previous() {
        if (index == 0) {
            elapsed = 0
            bars.fraction = 0f
            bars.invalidate()
            stories.getOrNull(index)?.let { if (it.isVideo) video.seekTo(0) }
        } else {
            index--
            show()
        }
    }

    /**
     * Touches are ignored and not consumed while the composer or forward sheet is open. Pressing
     * pauses playback. A release within 220 ms is a tap: the left third steps back and the rest
     * steps forward, so on a 1080 px wide screen x below 360 goes back. A longer hold only
     * resumes, and so does a cancelled gesture.
     */
    private fun onScrim(e: MotionEvent): Boolean {
        if (composer.visibility == View.VISIBLE || sheet.visibility == View.VISIBLE) return false
        return when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                downAt = SystemClock.uptimeMillis()
                downX = e.x
                pausePlayback()
                true
            }
            MotionEvent.ACTION_UP -> {
                if (SystemClock.uptimeMillis() - downAt < 220) {
                    resumePlayback()
                    // Resuming first clears paused, so the media callback of the story that show()
                    // loads next is allowed to start its clock.
                    if (downX < root.width / 3f) previous() else next()
                } else resumePlayback()
                true
            }
            MotionEvent.ACTION_CANCEL -> { resumePlayback(); true }
            else -> true
        }
    }

    /**
     * Clamps the length, for example 500 ms to 1000 and 200000 ms to 120000, and restarts counting
     * from zero with the first tick 40 ms later.
     */
    private fun startClock(ms: Long) {
        duration = ms.coerceIn(1000, 120_000); elapsed = 0; clockOn = true
        root.removeCallbacks(tick)
        root.postDelayed(tick, 40)
    }

    private fun stopClock() {
        clockOn = false
        root.removeCallbacks(tick)
    }

    /**
     * Adds a fixed 40 ms for each tick instead of measuring real time, so a 5000 ms story needs
     * 125 ticks and any delay in delivering ticks stretches it.
     */
    private fun step() {
        if (!clockOn || paused || isDestroyed) return
        elapsed += 40
        bars.fraction = (elapsed / duration.toFloat()).coerceIn(0f, 1f)
        bars.invalidate()
        if (elapsed >= duration) next() else root.postDelayed(tick, 40)
    }

    /**
     * Stops the tick and the clip but keeps elapsed, so resumePlayback continues from the same
     * point.
     */
    private fun pausePlayback() {
        paused = true
        stopClock()
        if (video.isPlaying) video.pause()
    }

    /**
     * Does nothing while the composer or forward sheet is visible, so dialogs closed over them do
     * not restart playback. Otherwise it restarts the clip if a video is shown and reposts the
     * tick against the current duration and elapsed time. If the media has not loaded yet,
     * startClock resets both when it arrives.
     */
    private fun resumePlayback() {
        if (composer.visibility == View.VISIBLE || sheet.visibility == View.VISIBLE) return
        paused = false
        if (stories.getOrNull(index)?.isVideo == true && video.visibility == View.VISIBLE) video.start()
        if (duration > 0) {
            clockOn = true
            root.removeCallbacks(tick)
            root.postDelayed(tick, 40)
        }
    }

    /**
     * Toggles the like locally before the server answers and animates the heart. Haptics and the
     * burst play only when liking, at the heart's center converted into root coordinates. The
     * server reply then sets the final state if the same story is still shown; a failed request
     * leaves the local state as it is.
     */
    private fun likeTapped() {
        val story = stories.getOrNull(index) ?: return
        val me = AccountSession.userId
        if (me.isEmpty()) return
        val want = story.id !in liked
        if (want) liked.add(story.id) else liked.remove(story.id)
        heart.filled = want
        heart.animate().scaleX(1.2f).scaleY(1.2f).setDuration(140).withEndAction {
            heart.animate().scaleX(1f).scaleY(1f).setDuration(180).start()
        }.start()
        if (want) {
            IosHaptics.impact(heart, IosHaptics.Impact.LIGHT)
            val heartPlace = IntArray(2).also { heart.getLocationInWindow(it) }
            val rootPlace = IntArray(2).also { root.getLocationInWindow(it) }
            burst.play(
                heartPlace[0] - rootPlace[0] + heart.width / 2f,
                heartPlace[1] - rootPlace[1] + heart.height / 2f,
            )
        }
        ServerApi.likeStory(story.id, me) { result ->
            if (isDestroyed) return@likeStory
            if (stories.getOrNull(index)?.id != story.id) return@likeStory
            result.onSuccess { serverLiked ->
                if (serverLiked) liked.add(story.id) else liked.remove(story.id)
                heart.filled = story.id in liked
            }
        }
    }

    /**
     * Playback stays paused until hideComposer runs after a reply is sent.
     */
    private fun openReply() {
        pausePlayback()
        composer.visibility = View.VISIBLE
        replyField.requestFocus()
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(replyField, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Nothing is sent for a trimmed empty text or an unknown author. With no expiry on the story,
     * a reply sent at time t carries t + 86400000 ms. The token is built with false here, while
     * forwardTo builds it with true.
     */
    private fun sendReply() {
        val story = stories.getOrNull(index) ?: return
        val text = replyField.text?.toString()?.trim().orEmpty()
        if (text.isEmpty() || authorId.isEmpty()) return
        // Without a known expiry, assume the story lives 24 hours from now.
        val expiresAt = story.expiresAtMillis.takeIf { it > 0 } ?: (System.currentTimeMillis() + 86_400_000L)
        deliver(authorId, text, ReplyWire.storyToken(story.id, authorId, expiresAt, false))
        replyField.setText("")
        hideComposer()
        Toast.makeText(this, "Ответ отправлен", 0).show()
    }

    /**
     * The composer is hidden before resuming, because resumePlayback does nothing while it is
     * still visible.
     */
    private fun hideComposer() {
        composer.visibility = View.GONE
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(replyField.windowToken, 0)
        resumePlayback()
    }

    /**
     * Sends the story as a quoted message to each chosen id. Blank ids and ids starting with "ch"
     * are skipped, so the toast appears only when at least one message went out. The expiry falls
     * back to 24 hours from now, as in sendReply.
     */
    private fun forwardTo(ids: List<String>) {
        val story = stories.getOrNull(index) ?: return
        val caption = "История от ${authorName.ifBlank { "История" }}"
        val expiresAt = story.expiresAtMillis.takeIf { it > 0 } ?: (System.currentTimeMillis() + 86_400_000L)
        val token = ReplyWire.storyToken(story.id, authorId, expiresAt, true)
        var sent = 0
        for (peer in ids) {
            if (peer.isBlank() || peer.startsWith("ch")) continue
            deliver(peer, caption, token)
            sent++
        }
        if (sent > 0) Toast.makeText(this, "Переслано", 0).show()
        resumePlayback()
    }

    /**
     * Wraps the text in a message whose quote carries the story token. When LocalChatBus does not
     * take the message, it is written into HistoryStore instead; the transport send follows in
     * both cases.
     */
    private fun deliver(peerId: String, text: String, token: String) {
        val seed = MessageTransport.textSeed(text, MessageTransport.Quote(token, false, "", ""))
        if (!LocalChatBus.offer(peerId, seed)) {
            HistoryStore.upsert(peerId, seed)
        }
        MessageTransport.sendText(peerId, seed)
    }

    /**
     * The icon changes even when no clip is prepared; the new state then applies to the next clip
     * through applyMute.
     */
    private fun toggleMute() {
        muted = !muted
        player?.let { applyMute(it) }
        mute.setImageResource(if (muted) R.drawable.ic_volume_off else R.drawable.ic_volume_up)
    }

    private fun applyMute(media: MediaPlayer) {
        val level = if (muted) 0f else 1f
        media.setVolume(level, level)
        mute.setImageResource(if (muted) R.drawable.ic_volume_off else R.drawable.ic_volume_up)
    }

    /**
     * The server returns two lists. An entry for this author with mode "off" in the second list
     * gives "off"; otherwise, an entry for the author in the first list gives "sound"; otherwise
     * the mode is "silent". Each check looks only at the author's userId.
     */
    private fun loadNotify() {
        val me = AccountSession.userId
        if (me.isEmpty()) return
        ServerApi.storyNotifyLists(me) { result ->
            if (isDestroyed) return@storyNotifyLists
            result.onSuccess { lists ->
                notifyMode = when {
                    lists.second.any { it.userId == authorId && it.mode == "off" } -> "off"
                    lists.first.any { it.userId == authorId } -> "sound"
                    else -> "silent"
                }
                paintBell()
            }
        }
    }

    private fun paintBell() {
        bell.setImageResource(
            if (notifyMode == "off") R.drawable.ic_swipe_bell_off else R.drawable.ic_set_bell,
        )
    }

    /**
     * The picked row indexes the modes array, so options and modes must stay in the same order.
     * The local mode and bell change only in the server callback, and that callback does not look
     * at the result. Playback resumes as soon as a row is picked, without waiting for the server.
     */
    private fun notifyTapped() {
        if (authorId.isEmpty()) return
        pausePlayback()
        val options = arrayOf("Уведомления без звука", "Уведомлять о новых историях", "Отключить уведомления")
        val modes = arrayOf("silent", "sound", "off")
        AlertDialog.Builder(this)
            .setTitle(authorName)
            .setItems(options) { _, option ->
                val mode = modes[option]
                val me = AccountSession.userId
                if (me.isNotEmpty()) ServerApi.setStoryNotifyMode(me, authorId, mode) {
                    notifyMode = mode
                    paintBell()
                }
                resumePlayback()
            }
            .setOnCancelListener { resumePlayback() }
            .show()
    }

    /**
     * A DONE phase is treated the same as no upload. The spinner, label, badge and retry appear
     * only on own stories, while the time is hidden, keeping its space, during any unfinished
     * phase. Stats stay disabled for a story that is still local, and trash is disabled while
     * uploading.
     */
    private fun paintUploadState() {
        val id = stories.getOrNull(index)?.id
        val phase = id?.let { StoryUploads.phase(it) }?.takeIf { it != StoryUploads.Phase.DONE }
        val loading = mine && phase == StoryUploads.Phase.UPLOADING
        val failed = mine && phase == StoryUploads.Phase.FAILED
        uploadSpinner.visibility = if (loading) View.VISIBLE else View.GONE
        uploadLabel.visibility = if (loading) View.VISIBLE else View.GONE
        failBadge.visibility = if (failed) View.VISIBLE else View.GONE
        retry.visibility = if (failed) View.VISIBLE else View.GONE
        timeView.visibility = if (phase != null) View.INVISIBLE else View.VISIBLE
        // A story that is still local has no stats on the server.
        val localOne = id != null && StoryUploads.isLocal(id)
        stats.alpha = if (localOne) 0.35f else 1f
        stats.isEnabled = !localOne
        trash.alpha = if (loading) 0.35f else 1f
        trash.isEnabled = !loading
    }

    /**
     * Stories known to the server are deleted after a confirmation dialog. On success the story
     * leaves the list and the index is clamped: deleting the third of three leaves two and index
     * 1, and an empty list closes the viewer. A local story is only discarded when its upload has
     * failed; in any other phase nothing happens.
     */
    private fun confirmDelete() {
        val story = stories.getOrNull(index) ?: return
        if (!StoryUploads.isLocal(story.id)) {
            pausePlayback()
            AlertDialog.Builder(this)
                .setTitle("Удалить эту историю?")
                .setPositiveButton("Удалить") { _, _ ->
                    val me = AccountSession.userId
                    ServerApi.deleteStory(story.id, me) { result ->
                        if (isDestroyed) return@deleteStory
                        result.onSuccess {
                            stories.removeAll { it.id == story.id }
                            if (stories.isEmpty()) finish() else {
                                index = index.coerceAtMost(stories.lastIndex)
                                paused = false
                                show()
                            }
                        }
                        result.onFailure { resumePlayback() }
                    }
                }
                .setNegativeButton("Отмена") { _, _ -> resumePlayback() }
                .setOnCancelListener { resumePlayback() }
                .show()
            return
        }
        if (StoryUploads.phase(story.id) == StoryUploads.Phase.FAILED) {
            // A card that never reached the server has nothing to delete remotely.
            StoryUploads.discard(story.id)
            stories.removeAll { it.id == story.id }
            if (stories.isEmpty()) finish() else {
                index = index.coerceAtMost(stories.lastIndex)
                show()
            }
        }
    }

    /**
     * Pauses playback and fetches the view and like counts as a pair. The dialog resumes playback
     * when closed or cancelled, and a failed fetch resumes playback right away.
     */
    private fun openStats() {
        val story = stories.getOrNull(index) ?: return
        val me = AccountSession.userId
        if (me.isEmpty()) return
        pausePlayback()
        ServerApi.storyCounts(story.id, me) { result ->
            if (isDestroyed) return@storyCounts
            result.onSuccess { counts ->
                AlertDialog.Builder(this)
                    .setTitle("Статистика")
                    .setMessage("Просмотры: ${counts.first}\nЛайки: ${counts.second}")
                    .setPositiveButton("Закрыть") { _, _ -> resumePlayback() }
                    .setOnCancelListener { resumePlayback() }
                    .show()
            }
            result.onFailure { resumePlayback() }
        }
    }

    /**
     * Text view with the given size in sp, style and color.
     */
    private fun label(size: Float, style: Int, color: Int) = TextView(this).apply {
        setTextColor(color); textSize = size; typeface = Typeface.create(Typeface.DEFAULT, style)
    }

    /**
     * White-tinted, centered icon with a click action.
     */
    private fun icon(res: Int, click: () -> Unit) = ImageView(this).apply {
        setImageResource(res); setColorFilter(Color.WHITE); scaleType = ImageView.ScaleType.CENTER
        setOnClickListener { click() }
    }

    private fun circle(color: Int) = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }

    /**
     * Measures the view exactly to the rectangle and then lays it out. A negative width or height
     * is clamped to zero, so on a very narrow screen a view collapses to nothing instead of
     * getting an invalid spec.
     */
    private fun place(v: View, l: Int, t: Int, r: Int, b: Int) {
        v.measure(
            View.MeasureSpec.makeMeasureSpec((r - l).coerceAtLeast(0), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec((b - t).coerceAtLeast(0), View.MeasureSpec.EXACTLY),
        )
        v.layout(l, t, r, b)
    }

    /**
     * Builds a measure spec with negative sizes clamped to zero, as place() does.
     */
    private fun spec(px: Int, mode: Int) = View.MeasureSpec.makeMeasureSpec(px.coerceAtLeast(0), mode)

    /**
     * Converts a dp count to pixels through AndroidUtilities.
     */
    private val Int.dp: Int get() = AndroidUtilities.dp(toFloat())

    /**
     * Pauses playback and refreshes the premium state before checking the "publishStories"
     * permission. When it is denied, a notice is shown and playback resumes after it closes;
     * otherwise the camera opens, and its result callback resumes playback if nothing was
     * captured.
     */
    private fun beginStory() {
        pausePlayback()
        PremiumStore.refresh {
            if (isDestroyed) return@refresh
            val denial = PremiumStore.denial("publishStories")
            if (denial != null) {
                PremiumNotice.show(this, denial) { resumePlayback() }
                return@refresh
            }
            storyCamera.launch(StoryCameraActivity.intent(this))
        }
    }

    /**
     * A null pick shows an error toast and resumes playback. A valid pick goes to StoryIntake
     * together with the trim launcher.
     */
    private fun openStory(pick: StoryPick?) {
        if (isDestroyed) return
        if (pick == null) {
            Toast.makeText(this, "Не удалось открыть", Toast.LENGTH_LONG).show()
            resumePlayback()
            return
        }
        StoryIntake.present(this, pick, trimStory)
    }

    /**
     * Refreshes the own list from StoryStore. It keeps the current list when the store is empty or
     * holds the same ids in the same order. When the store has more stories, playback jumps to the
     * newest one; otherwise it stays on the same story id if that story is still present, or falls
     * back to the clamped old index. Example: [a, b, c] on b becomes [a, c]; b is gone, so index 1
     * now points to c.
     */
    private fun reloadMine(showNow: Boolean) {
        if (!mine) return
        val mineStories = StoryStore.bubbles().firstOrNull { it.mine }?.stories ?: emptyList()
        if (mineStories.isEmpty()) return
        // Nothing changed: keep the current position.
        if (mineStories.map { it.id } == stories.map { it.id }) return
        val added = mineStories.size > stories.size
        val playing = stories.getOrNull(index)?.id
        stories.clear()
        stories.addAll(mineStories)
        index = if (added) stories.lastIndex
            else stories.indexOfFirst { it.id == playing }.takeIf { it >= 0 } ?: index.coerceIn(0, stories.lastIndex)
        if (showNow) show()
    }

    companion object {
        /**
         * Intent extra keys, shared between the factory methods below and the reads in onCreate
         * and onNewIntent.
         */
        private const val EXTRA_ID = "story_id"
        private const val EXTRA_LATEST = "latest"

        // Reuses a running viewer and opens it on the newest own story.
        fun latestIntent(context: Context): Intent =
            Intent(context, StoryViewerActivity::class.java)
                .putExtra(EXTRA_LATEST, true)
                .addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )

        /**
         * A blank or null id is left out, so the viewer falls back to the story bubble in focus in
         * StoryStore.
         */
        fun intent(context: Context, storyId: String? = null): Intent = Intent(context, StoryViewerActivity::class.java).apply {
            if (!storyId.isNullOrBlank()) putExtra(EXTRA_ID, storyId)
        }
    }
}
