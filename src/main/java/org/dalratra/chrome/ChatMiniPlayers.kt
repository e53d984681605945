/*
 * Provides a shared base bar and three mini players, one each for music, voice messages and video
 * notes. Each subclass says whether its playback is active, fills in the bar's views and handles
 * the buttons. The base decides visibility in refresh, which runs on attach, on each change signal
 * from the playback and when the layout gate flips. Music and voice send change signals as
 * broadcasts on their action, which the base registers while attached. Video notes have no action
 * and instead register a listener with VideoNotePlayerManager. MiniBarMotion animates the bar in
 * or out only when its visibility actually changes, and the visibility callback fires at the same
 * moment.
 */
package org.dalratra.chrome

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import org.dalratra.media.ChatMusicPlayback
import org.dalratra.media.ChatVoicePlayback
import org.dalratra.media.VideoNotePlayerManager
import org.dalratra.model.ChatMusicFormatting
import org.dalratra.theme.ChatPalette
import org.dalratra.theme.Icons
import org.dalratra.util.AndroidUtilities

/**
 * A mini player bar docked under the top bar: play/pause, a title and subtitle, an optional side
 * button, close, and a thin progress track. It shows while its playback has something loaded.
 */
abstract class ChatMiniPlayerBar internal constructor(context: Context) : FrameLayout(context) {
    /**
     * Fires only when the bar switches between shown and hidden, not on every refresh.
     */
    private var onVisibilityChanged: (() -> Unit)? = null
    /**
     * Runs the show and hide animations, which take the bar height as their argument.
     */
    private val motion = MiniBarMotion(this)
    /**
     * Holds the last visibility that refresh decided, so an unchanged state causes no animation
     * and no callback.
     */
    private var shown = false
    /**
     * Layout gate set by the five-argument applyLayout. While it is false, the bar stays hidden
     * even if its playback is active.
     */
    private var allowed = true

    /**
     * Its icon is set by each subclass's render, which shows pause while playing and play
     * otherwise.
     */
    protected val play = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(ChatPalette.musicPlatePlayFill)
        }
        setOnClickListener { onPlayPause() }
    }
    protected val title = TextView(context).apply {
        textSize = 14f
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(ChatPalette.text)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    protected val subtitle = TextView(context).apply {
        textSize = 12f
        setTextColor(ChatPalette.secondaryLabel)
        maxLines = 1
    }
    /**
     * Empty text gives this button zero width in onLayout, and the title and subtitle take that
     * space.
     */
    protected val side = TextView(context).apply {
        textSize = 13f
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(ChatPalette.send)
        gravity = android.view.Gravity.CENTER
        setOnClickListener { onSide() }
    }
    private val close = ImageView(context).apply {
        setImageBitmap(Icons.xmark(ChatPalette.chromeStatus))
        scaleType = ImageView.ScaleType.CENTER
        setOnClickListener { onClose() }
    }
    /**
     * Each subclass assigns onSeek in its init block to send scrubber seeks to its own playback.
     */
    internal val scrubber = ChatScrubber(context)

    /**
     * Each broadcast on the subclass's action triggers a refresh, which re-reads the playback
     * state.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = refresh()
    }

    init {
        // The bar starts hidden, and only refresh, through MiniBarMotion, reveals it.
        visibility = GONE
        background = GradientDrawable().apply {
            cornerRadius = AndroidUtilities.dpf(18f)
            setColor(ChatPalette.lightweightGlass)
            setStroke(AndroidUtilities.dp(1f), ChatPalette.chromeStroke)
        }
        addView(play)
        addView(title)
        addView(subtitle)
        addView(side)
        addView(close)
        addView(scrubber)
    }

    fun setOnVisibilityChanged(action: () -> Unit) { onVisibilityChanged = action }

    /** Places the bar at [top] across [width] less the insets. */
    open fun applyLayout(width: Int, top: Int, insetLeft: Int, insetRight: Int) {
        // The horizontal inset is applied on both sides. For example, with a width of 1080, zero
        // insets and an inset of 24, the bar spans x from 24 with a width of 1032.
        val inset = ChatMusicMiniMetrics.horizontalInset
        layoutChild(this, insetLeft + inset, top, width - insetLeft - insetRight - inset * 2, ChatMusicMiniMetrics.barHeight)
    }

    /** As [applyLayout]; while not [enabled] (e.g. under the full player) the bar stays hidden. */
    fun applyLayout(width: Int, top: Int, insetLeft: Int, insetRight: Int, enabled: Boolean) {
        // refresh runs only when the gate flips, so the bar hides or reappears as soon as enabled
        // changes rather than waiting for the next playback signal.
        if (allowed != enabled) {
            allowed = enabled
            refresh()
        }
        applyLayout(width, top, insetLeft, insetRight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l
        val h = b - t
        val pad = AndroidUtilities.dp(10f)
        val playSize = ChatMusicMiniMetrics.playSize
        val closeSize = ChatMusicMiniMetrics.closeSize
        // The side slot collapses to 0 px when its text is empty. Music sets empty text when it is
        // not playing a playlist.
        val sideSize = if (side.text.isNullOrEmpty()) 0 else ChatMusicMiniMetrics.sideButton
        layoutChild(play, pad, (h - playSize) / 2, playSize, playSize)
        layoutChild(close, w - pad - closeSize, (h - closeSize) / 2, closeSize, closeSize)
        // The side button sits right next to close, to its left, and uses the close size as its
        // height.
        layoutChild(side, w - pad - closeSize - sideSize, (h - closeSize) / 2, sideSize, closeSize)
        val textLeft = pad * 2 + playSize
        // For example, with w 600, pad 20, play 60, close 40 and an empty side: textLeft = 100 and
        // textW = 600 − 100 − 20 − 40 = 440. The minimum of 1 keeps the width positive on very
        // narrow bars.
        val textW = (w - textLeft - pad - closeSize - sideSize).coerceAtLeast(1)
        // The title ends just above the vertical centre and the subtitle starts just below it. The
        // scrubber is a 2 dp track 5 dp above the bottom, in the same column as the text.
        layoutChild(title, textLeft, h / 2 - AndroidUtilities.dp(19f), textW, AndroidUtilities.dp(20f))
        layoutChild(subtitle, textLeft, h / 2 + AndroidUtilities.dp(1f), textW, AndroidUtilities.dp(17f))
        layoutChild(scrubber, textLeft, h - AndroidUtilities.dp(5f), textW, AndroidUtilities.dp(2f))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only subclasses with a non-null action register a receiver. On API 33 and above the
        // receiver is registered as not exported, which that API requires.
        action?.let {
            val filter = IntentFilter(it)
            if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            else context.registerReceiver(receiver, filter)
        }
        // Refreshing on attach picks up any playback changes that happened while the bar was
        // detached and missed their broadcasts.
        refresh()
    }

    override fun onDetachedFromWindow() {
        // The receiver is unregistered only under the same non-null action test that decided
        // whether it was registered.
        if (action != null) context.unregisterReceiver(receiver)
        super.onDetachedFromWindow()
    }

    /** Re-reads the playback state and shows or hides the bar. */
    protected fun refresh() {
        // render runs on every refresh while the bar is visible, so the text and progress update
        // even when visibility does not change.
        val visible = allowed && isActive()
        if (visible) render()
        // Nothing is animated and no callback fires unless visibility actually changes.
        if (visible == shown) return
        shown = visible
        if (visible) motion.show(ChatMusicMiniMetrics.barHeight) else motion.hide(ChatMusicMiniMetrics.barHeight)
        onVisibilityChanged?.invoke()
    }

    /** Broadcast action the playback sends on each change, or null when it uses a listener. */
    internal abstract val action: String?
    internal abstract fun isActive(): Boolean
    /**
     * Called only from refresh, and only while the bar is allowed and active.
     */
    internal abstract fun render()
    internal abstract fun onPlayPause()
    internal abstract fun onClose()
    /**
     * Does nothing by default. All three players shown here override it.
     */
    internal open fun onSide() = Unit
}

/** Mini player of the music playback; a tap on the bar opens the full player. */
class ChatMusicMiniPlayer(context: Context) : ChatMiniPlayerBar(context) {
    /**
     * Stays null until setOnExpand is called, and in that case tapping the bar body does nothing.
     */
    private var onExpand: (() -> Unit)? = null

    init {
        scrubber.onSeek = { ChatMusicPlayback.shared.seek(it) }
        // Only taps on the bar body reach this listener. The play, side and close buttons handle
        // their own taps.
        setOnClickListener { onExpand?.invoke() }
    }

    fun setOnExpand(action: () -> Unit) { onExpand = action }

    /**
     * ChatMusicPlayback sends this action whenever its state changes, which drives refresh through
     * the base receiver.
     */
    override val action: String? get() = ChatMusicPlayback.ACTION
    override fun isActive(): Boolean = ChatMusicPlayback.shared.currentTrack != null
    override fun render() {
        val p = ChatMusicPlayback.shared
        title.text = p.currentTrack?.title.orEmpty()
        subtitle.text = "${ChatMusicFormatting.duration(p.currentTime)} / ${p.durationLabelText}"
        // The "»" skip button appears only for a playlist. Otherwise the text is empty, which
        // hides the slot.
        side.text = if (p.isPlaylist) "»" else ""
        play.setImageBitmap(if (p.isPlaying) Icons.pause(0xFFFFFFFF.toInt()) else Icons.play(0xFFFFFFFF.toInt()))
        // Passes the displayed buffer progress as the second track value, next to the play
        // progress.
        scrubber.apply(p.progress, p.displayedBufferProgress)
    }
    override fun onPlayPause() = ChatMusicPlayback.shared.togglePlayPause()
    override fun onSide() = ChatMusicPlayback.shared.playNext()
    override fun onClose() = ChatMusicPlayback.shared.stop()
}

/** Mini player of a playing voice message, with its speed switch. */
class ChatVoiceMiniPlayer(context: Context) : ChatMiniPlayerBar(context) {
    init {
        scrubber.onSeek = { ChatVoicePlayback.shared.seek(it) }
    }

    override val action: String? get() = ChatVoicePlayback.ACTION
    /**
     * The bar is active while the voice playback reports isPresented.
     */
    override fun isActive(): Boolean = ChatVoicePlayback.shared.isPresented
    override fun render() {
        val p = ChatVoicePlayback.shared
        title.text = p.title
        subtitle.text = "${ChatMusicFormatting.duration(p.currentTime)} / ${ChatMusicFormatting.duration(p.duration)}"
        side.text = videoNoteSpeedLabel(p.speed)
        play.setImageBitmap(if (p.isPlaying) Icons.pause(0xFFFFFFFF.toInt()) else Icons.play(0xFFFFFFFF.toInt()))
        // The second track value is fixed at 1.0 for voice, unlike music, which passes its buffer
        // progress.
        scrubber.apply(p.progress, 1.0)
    }
    override fun onPlayPause() = ChatVoicePlayback.shared.togglePlayPause()
    override fun onSide() = ChatVoicePlayback.shared.cycleSpeed()
    override fun onClose() = ChatVoicePlayback.shared.stop()
}

/** Mini player of a playing round video note, with its speed switch. */
class ChatVideoNoteMiniPlayer(context: Context) : ChatMiniPlayerBar(context) {
    /**
     * The listener is kept in a field so that the same instance is added on attach and removed on
     * detach.
     */
    private val listener: () -> Unit = { refresh() }

    init {
        scrubber.onSeek = { VideoNotePlayerManager.seekToProgress(it.toFloat()) }
    }

    /**
     * Video notes send no broadcast (action is null), so change signals come through the manager's
     * listener instead.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        VideoNotePlayerManager.addListener(listener)
    }

    override fun onDetachedFromWindow() {
        VideoNotePlayerManager.removeListener(listener)
        super.onDetachedFromWindow()
    }

    override val action: String? get() = null
    override fun isActive(): Boolean = VideoNotePlayerManager.state.isActive
    override fun render() {
        val s = VideoNotePlayerManager.state
        // A null message id becomes an empty id for the position and progress lookups below.
        val id = s.messageId.orEmpty()
        title.text = "Видеосообщение"
        // Converts the manager's milliseconds to the seconds that the formatter receives; for
        // example, 65 000 ms gives 65.0.
        subtitle.text = ChatMusicFormatting.duration(VideoNotePlayerManager.currentPositionMs(id) / 1000.0)
        side.text = videoNoteSpeedLabel(s.playbackSpeed)
        play.setImageBitmap(if (s.isPlaying) Icons.pause(0xFFFFFFFF.toInt()) else Icons.play(0xFFFFFFFF.toInt()))
        scrubber.apply(VideoNotePlayerManager.progressFor(id).toDouble(), 1.0)
    }
    override fun onPlayPause() {
        val s = VideoNotePlayerManager.state
        // Play/pause does nothing unless both the message id and the URL are present.
        VideoNotePlayerManager.toggle(context, s.messageId ?: return, s.url ?: return)
    }
    override fun onSide() = VideoNotePlayerManager.cycleSpeed()
    override fun onClose() = VideoNotePlayerManager.stop()
}
