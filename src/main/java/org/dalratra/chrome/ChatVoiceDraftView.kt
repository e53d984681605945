/*
 * Shows a recorded voice draft as a capsule with a play button, a seekable waveform and a
 * countdown of the time left. apply replaces the draft and resets everything. toggle creates a
 * MediaPlayer on the first play and afterwards only pauses or resumes it. While playing, ticker
 * polls the position every 50 ms to move the waveform progress and update the countdown.
 * stopPlayback is the common teardown path: it runs from apply, from playback completion and on
 * detach, and it releases the player.
 */
package org.dalratra.chrome

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import org.dalratra.layout.ChatVoiceWaveform
import org.dalratra.media.WaveformBits
import org.dalratra.media.WaveformView
import org.dalratra.model.ChatMusicFormatting
import org.dalratra.model.ChatVoiceDraft
import org.dalratra.theme.ChatPalette
import org.dalratra.theme.Icons
import org.dalratra.util.AndroidUtilities

/**
 * The recorded-but-unsent voice capsule in the composer: play/pause, the waveform with seek, and
 * the time left.
 */
class ChatVoiceDraftView(context: Context) : FrameLayout(context) {
    /**
     * Null means an empty capsule, and toggle then does nothing.
     */
    private var draft: ChatVoiceDraft? = null
    /**
     * Created on the first play and kept through pauses; it is non-null until stopPlayback
     * releases it.
     */
    private var player: MediaPlayer? = null
    private val play = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(ChatPalette.send)
        }
        setOnClickListener { toggle() }
    }
    private val waveform = WaveformView(context)
    private val time = TextView(context).apply {
        textSize = 13f
        gravity = Gravity.CENTER_VERTICAL or Gravity.END
        setTextColor(ChatPalette.secondaryLabel)
    }
    /**
     * Reposts itself every 50 ms until removeCallbacks runs or the player or draft is gone.
     */
    private val ticker = object : Runnable {
        override fun run() {
            val p = player ?: return
            val d = draft ?: return
            val position = p.currentPosition / 1000.0
            // Progress is the position divided by the duration, with the duration floored at 0.001
            // s so a zero length cannot divide by zero. For example, 1.5 s into 6 s gives 0.25 and
            // a label of the remaining 4.5 s.
            waveform.progress = position / d.duration.coerceAtLeast(0.001)
            time.text = ChatMusicFormatting.duration((d.duration - position).coerceAtLeast(0.0))
            postDelayed(this, 50L)
        }
    }

    init {
        addView(play)
        addView(waveform)
        addView(time)
        // Seeking scales the fraction by the player's duration in ms: 0.5 of 8000 gives 4000. With
        // no player yet, only the waveform moves, and the first play still starts from the
        // beginning.
        waveform.onSeek = { fraction ->
            player?.let { p -> p.seekTo((fraction * p.duration).toInt()) }
            waveform.progress = fraction
        }
        render(false)
    }

    /** Shows [draft], or clears the capsule for null; playback of the previous draft stops. */
    fun apply(draft: ChatVoiceDraft?) {
        // Stopping first ensures the old player is released before the new draft is shown.
        stopPlayback()
        this.draft = draft
        // INVISIBLE rather than GONE keeps the waveform's space in the layout.
        if (draft == null) { time.text = ""; waveform.visibility = INVISIBLE; return }
        waveform.visibility = VISIBLE
        // A recorded waveform is decoded when present. Otherwise the samples are built from the
        // file name's hash code, so the same name always gets the same shape.
        waveform.samples = draft.waveform?.let { WaveformBits.decode(it) } ?: ChatVoiceWaveform.samples(draft.fileName.hashCode())
        waveform.progress = 0.0
        time.text = ChatMusicFormatting.duration(draft.duration)
    }

    fun stopPlayback() {
        removeCallbacks(ticker)
        // A failing stop is ignored, so release still runs.
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
        waveform.progress = 0.0
        // Restores the full-length label after the countdown.
        draft?.let { time.text = ChatMusicFormatting.duration(it.duration) }
        render(false)
    }

    private fun toggle() {
        val current = player
        if (current != null) {
            // An existing player is paused or resumed in place, which keeps the position.
            if (current.isPlaying) { current.pause(); removeCallbacks(ticker); render(false) }
            else { current.start(); post(ticker); render(true) }
            return
        }
        val file = draft?.file ?: return
        val created = MediaPlayer()
        // prepare runs synchronously. On any failure the new player is released and the method
        // returns without storing it, so the icon stays at play.
        runCatching {
            created.apply {
                setDataSource(file.absolutePath)
                // On completion the player is released, so the next tap plays from the start.
                setOnCompletionListener { stopPlayback() }
                prepare()
                start()
            }
        }.onFailure { created.release(); return }
        player = created
        post(ticker)
        render(true)
    }

    private fun render(playing: Boolean) {
        play.setImageBitmap(if (playing) Icons.pause(Color.WHITE) else Icons.play(Color.WHITE))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val h = b - t
        val w = r - l
        // The play button is a square as tall as the view minus 4 dp, centred vertically: a 40 dp
        // height gives a 36 dp button, 2 dp from the top.
        val d = (h - AndroidUtilities.dp(4f)).coerceAtLeast(0)
        layoutChild(play, AndroidUtilities.dp(4f), (h - d) / 2, d, d)
        val timeW = AndroidUtilities.dp(44f)
        layoutChild(time, w - timeW - AndroidUtilities.dp(8f), 0, timeW, h)
        // This reads play.right, which the layoutChild call above has just set, so the play button
        // must be laid out first.
        val waveLeft = play.right + AndroidUtilities.dp(8f)
        // The waveform fills the space between the play button and the time label, keeping 8 dp
        // and 6 dp gaps and a 4 dp inset at top and bottom.
        layoutChild(waveform, waveLeft, AndroidUtilities.dp(4f), (time.left - waveLeft - AndroidUtilities.dp(6f)).coerceAtLeast(0), (h - AndroidUtilities.dp(8f)).coerceAtLeast(0))
    }

    override fun onDetachedFromWindow() {
        // Releases the player when the view leaves the window.
        stopPlayback()
        super.onDetachedFromWindow()
    }
}
