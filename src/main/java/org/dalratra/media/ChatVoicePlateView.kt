/*
 * Shows one voice message as a round play button, a waveform and a time column, with a listened
 * dot drawn beside the time. The owner binds a message with apply, and taps and seeks are only
 * handed back through onPlay and onSeek. While attached, the view listens for ChatVoicePlayback
 * broadcasts and redraws from the shared player's state on each one. It also subscribes to
 * VoiceListenStore so the dot can fade out once one of its listen keys is marked as listened.
 */
package org.dalratra.media

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import kotlin.math.max

import org.dalratra.anim.haptics.IosHaptics
import org.dalratra.layout.ChatVoicePlateMetrics
import org.dalratra.layout.ChatVoiceWaveform
import org.dalratra.model.ChatMusicFormatting
import org.dalratra.theme.ChatPalette
import org.dalratra.theme.Icons
import org.dalratra.util.AndroidUtilities
import org.dalratra.util.setTapIfListIdle

/**
 * Voice message plate: round play button, waveform and remaining time.
 */
class ChatVoicePlateView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * Called after a light haptic when the play button is tapped; the view never starts playback
     * itself.
     */
    var onPlay: (() -> Unit)? = null
    /**
     * Forwards whatever value the waveform reports on seek, unchanged.
     */
    var onSeek: ((Double) -> Unit)? = null

    private val play: ImageView
    private val waveform: WaveformView
    private val durationView: TextView

    /**
     * Matched against ChatVoicePlayback.seedId to decide whether this plate is the clip currently
     * loaded.
     */
    private var seedId = 0
    private var duration = 0.0
    /**
     * Caches which icon is set so refresh builds a new BitmapDrawable only when play and pause
     * actually flip.
     */
    private var showingPause = false

    /**
     * Every playback broadcast triggers a full refresh; while a clip plays, the ticker sends one
     * about every 50 ms.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refresh()
        }
    }
    private val listenDot = ListenDot(this, ChatPalette.send)
    private var listenIds: List<String>? = null
    /**
     * Reacts only when the newly listened set contains one of this plate's keys, and then animates
     * the dot.
     */
    private val listenedListener: (Set<String>) -> Unit = { ids ->
        val keys = listenIds
        if (keys != null && keys.any { ids.contains(it) }) refreshListenDot(true)
    }

    private fun refreshListenDot(animated: Boolean) {
        val keys = listenIds
        // The dot is visible while keys exist and are not yet listened; it animates only when
        // asked to and the view is attached, otherwise it changes at once.
        listenDot.setShown(keys != null && !VoiceListenStore.isListened(keys), animated && isAttachedToWindow)
    }

    init {
        setWillNotDraw(false)
        play = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ChatPalette.send)
            }
            setTapIfListIdle {
                IosHaptics.impact(this, IosHaptics.Impact.LIGHT)
                onPlay?.invoke()
            }
        }
        waveform = WaveformView(context)
        durationView = TextView(context).apply {
            setTextColor(ChatPalette.secondaryLabel)
            textSize = 12f
            typeface = Typeface.MONOSPACE
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            layoutParams = LayoutParams(
                ChatVoicePlateMetrics.durationColumn.toInt(),
                ChatVoicePlateMetrics.controlHeight.toInt(),
            )
        }
        val d = ChatVoicePlateMetricsPlay.playSize
        addView(play, LayoutParams(d, d))
        addView(waveform)
        addView(durationView)
        waveform.onSeek = { onSeek?.invoke(it) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val filter = IntentFilter(ChatVoicePlayback.ACTION)
        // From API 33 the flag overload is used, and RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else context.registerReceiver(receiver, filter)
        VoiceListenStore.addListener(listenedListener)
        refreshListenDot(false)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // unregisterReceiver throws if the receiver was never registered, so that failure is
        // swallowed here.
        try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
        VoiceListenStore.removeListener(listenedListener)
        listenDot.finish()
    }

    /**
     * sameVoice is true when the plate is rebound to the same message, so the dot animates then
     * but snaps when the view is reused for another message.
     */
    fun apply(seedId: Int, fileName: String, duration: Double, width: Int, waveform: String = "", listenIds: List<String>? = null) {
        val sameVoice = this.seedId == seedId
        this.seedId = seedId
        this.duration = duration
        this.listenIds = listenIds
        waveformViewSamples(waveform, seedId)
        refresh()
        refreshListenDot(animated = sameVoice)
    }

    protected override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val slot = ChatVoicePlateMetrics.listenDotSlot
        // Centres the dot in the slot to the right of the time column, shifted 1dp right, at the
        // time text's vertical centre.
        listenDot.draw(canvas, durationView.right + slot / 2f + AndroidUtilities.dpf(1f), durationView.top + durationView.height / 2f)
    }

    private fun waveformViewSamples(encoded: String, seedId: Int) {
        // If the encoded string does not decode (decode returns null), samples derived from seedId
        // are used instead.
        waveform.samples = WaveformBits.decode(encoded) ?: ChatVoiceWaveform.samples(seedId)
    }

    private fun refresh() {
        val playback = ChatVoicePlayback.shared
        val current = playback.isCurrent(seedId)
        val playing = current && playback.isPlaying
        // A null drawable means no icon has been set yet, so the first refresh always sets one.
        if (showingPause != playing || play.drawable == null) {
            showingPause = playing
            play.setImageDrawable(BitmapDrawable(resources, if (playing) Icons.pause(Color.WHITE) else Icons.play(Color.WHITE)))
        }
        // For the loaded clip with a player duration over 0.5 s, remaining time is shown, for
        // example 10.0 − 3.2 = 6.8 s, floored at 0. Otherwise it shows the duration passed to
        // apply.
        val shownDuration = if (current && playback.duration > 0.5) max(0.0, playback.duration - playback.currentTime) else duration
        val timeText = ChatMusicFormatting.duration(shownDuration)
        // Setting the text only on change avoids relayout on every ticker broadcast.
        if (durationView.text.toString() != timeText) durationView.text = timeText
        waveform.progress = if (current) playback.progress else 0.0
        // Listened voices get dimmer secondary bars, unlistened ones use the text color.
        waveform.barColor = if (playback.isListened(seedId)) {
            (ChatPalette.secondaryLabel and 0x00FFFFFF) or (0xD1 shl 24) // 0.82 α
        } else {
            (ChatPalette.text and 0x00FFFFFF) or (0xEB shl 24) // 0.92 α
        }
        waveform.invalidate()
    }

    /**
     * The play button is centred in the control height and the time column is placed right-aligned
     * before the dot slot. The waveform fills the space between the play gap and 4dp left of the
     * time column. For example, width 300, slot 20 and column 40 put the time at 240–280.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val d = ChatVoicePlateMetricsPlay.playSize
        val control = ChatVoicePlateMetrics.controlHeight.toInt()
        play.layout(0, (control - d) / 2, d, (control + d) / 2)
        // The time view is measured here at exactly the column width so its measured height is
        // known before it is centred.
        durationView.measure(
            MeasureSpec.makeMeasureSpec(ChatVoicePlateMetrics.durationColumn.toInt(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(control, MeasureSpec.AT_MOST),
        )
        val durTrailing = width - ChatVoicePlateMetrics.listenDotSlot.toInt()
        val durLeading = durTrailing - ChatVoicePlateMetrics.durationColumn.toInt()
        durationView.layout(durLeading, play.top + (play.height - durationView.measuredHeight) / 2, durTrailing, play.top + (play.height - durationView.measuredHeight) / 2 + durationView.measuredHeight)
        val waveLeading = play.right + ChatVoicePlateMetrics.playGap.toInt()
        waveform.layout(waveLeading, AndroidUtilities.dp(1f), durationView.left - AndroidUtilities.dp(4f), control - AndroidUtilities.dp(1f))
    }
}
