/*
 * Draws a full-screen music player as one custom View over the shared ChatMusicPlayback. It shows
 * a header with back and playlist buttons and the track name, a scrub bar, four utility buttons,
 * either a large cover or a scrollable track list, transport buttons and a system volume slider.
 * layoutChrome computes every hit rectangle from the view size and insets, and both onDraw and
 * onTouchEvent call it first, so drawing and hit testing always agree. A touch picks a Mode on
 * ACTION_DOWN through hitTest, and move and release then act on that mode. Cover art is read on a
 * background executor and posted back to the main thread, where a generation counter drops stale
 * results, while a broadcast receiver redraws or closes the view when playback changes.
 */
package org.dalratra.chrome

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.TextPaint
import android.text.TextUtils
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator

import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.io.File
import java.util.concurrent.Executors

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import org.dalratra.media.ChatMusicPlayback
import org.dalratra.media.MediaCache
import org.dalratra.model.ChatMusicFormatting
import org.dalratra.model.ChatMusicTrack
import org.dalratra.theme.Icons
import org.dalratra.util.AndroidUtilities

/**
 * Starts hidden (GONE) and becomes visible only through present(). All fields are read and written
 * on the main thread, and the loader thread hands its results back through
 * AndroidUtilities.runOnUiThread.
 */
class FullMusicPlayerView(context: Context) : View(context) {

    private val playback = ChatMusicPlayback.shared
    /** A next track exists: one after this, or, in shuffle mode, another in a queue of more than one. */
    private val hasNext get() = (playback.shuffle && playback.tracks.size > 1) || playback.index + 1 < playback.tracks.size
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single background thread reads embedded cover art, so art loads run one at a time in the
     * order they were requested.
     */
    private val loader = Executors.newSingleThreadExecutor()

    /**
     * Called as soon as present() makes the view visible, and from dismiss() only after the
     * fade-out has ended and the view is GONE.
     */
    var onVisibility: (() -> Unit)? = null

    /**
     * When true and the queue is not empty, the content area shows the track list instead of the
     * cover; dismiss resets it to false.
     */
    private var showList = false
    private var artwork: Bitmap? = null
    /**
     * File name of the track whose art is loaded or being loaded; ensureArtwork compares against
     * it to skip reloading.
     */
    private var artworkKey = ""
    /**
     * Incremented for each load request, so a result that arrives after a newer request has
     * started is discarded.
     */
    private var artGeneration = 0
    /**
     * True when the last load for artworkKey found no picture; together with artTried it limits
     * retries to one every two seconds.
     */
    private var artMiss = false
    private var artTried = 0L
    /**
     * Backdrop gradient colours as r, g, b triples. They are replaced by the cover's average
     * colour and a copy darkened to 55%, or reset to these defaults when there is no cover.
     */
    private var rgbTop = intArrayOf(61, 31, 40)
    private var rgbBottom = intArrayOf(26, 14, 20)

    /**
     * Shared paint whose colour, style and shader every draw helper overwrites, so each caller
     * sets what it needs before drawing.
     */
    private val plate = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    /**
     * Used for every bitmap; its alpha is changed for faded icons and for the backdrop, then set
     * back to 255.
     */
    private val iconPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)

    private val artistPaint = textPaint(0xC7FFFFFF.toInt(), 12f, medium = false)
    private val titlePaint = textPaint(Color.WHITE, 16f, medium = true)
    private val counterPaint = textPaint(0xC7FFFFFF.toInt(), 12f, medium = true)
    private val timePaint = textPaint(0xDBFFFFFF.toInt(), 13f, medium = true)
    private val rowPaint = textPaint(Color.WHITE, 14f, medium = false).apply { textAlign = Paint.Align.LEFT }
    private val rowBold = textPaint(Color.WHITE, 14f, medium = true).apply { textAlign = Paint.Align.LEFT }
    private val nowPaint = textPaint(0xE6007AFF.toInt(), 11f, medium = false).apply { textAlign = Paint.Align.LEFT }
    private val indexPaint = textPaint(0x73FFFFFF, 12f, medium = false).apply { textAlign = Paint.Align.RIGHT }
    private val overlayTitle = textPaint(Color.WHITE, 13f, medium = true)
    private val overlaySmall = textPaint(0xE0FFFFFF.toInt(), 12f, medium = true)
    private val overlayBig = textPaint(Color.WHITE, 22f, medium = true)

    /**
     * layoutChrome fills all the rectangles below, and drawing and hitTest reuse them.
     */
    private val backRect = RectF()
    private val listRect = RectF()
    private val scrubRect = RectF()
    private val volumeRect = RectF()
    private val prevRect = RectF()
    private val playRect = RectF()
    private val nextRect = RectF()
    private val repeatRect = RectF()
    private val airRect = RectF()
    private val shuffleRect = RectF()
    private val shareRect = RectF()
    private val contentRect = RectF()
    private val artRect = RectF()
    private val rowRect = RectF()

    /**
     * Target under the finger on ACTION_DOWN. Buttons act only on a tap release, while SCRUB,
     * VOLUME, ROWS and ART start a drag mode.
     */
    private enum class Hit { NONE, BACK, PLAYLIST, SCRUB, PREV, PLAY, NEXT, VOLUME, ROWS, ART,
        REPEAT, AIR, SHUFFLE, SHARE }
    /**
     * Gesture state for the current pointer. DISMISS is never chosen on down; it is entered from
     * IDLE or ART only once the finger moves far enough downward.
     */
    private enum class Mode { IDLE, SCRUB, VOLUME, ROWS, ART, DISMISS }

    private var mode = Mode.IDLE
    private var hit = Hit.NONE
    private var downX = 0f
    private var downY = 0f
    private var lastY = 0f
    /**
     * Scrub fraction from 0 to 1, shown while scrubbing is true; playback seeks to it only when
     * the finger lifts.
     */
    private var scrub = 0f
    private var scrubbing = false
    /**
     * Pixels the track list is scrolled, kept between 0 and the height by which the list overflows
     * the content area.
     */
    private var listScroll = 0f
    /**
     * Horizontal shift of the cover while swiping, 0.42 of swipeOffset, so a full 110 dp swipe
     * moves the cover about 46 dp.
     */
    private var coverDrag = 0f
    private var swipeOffset = 0f
    private var swiping = false
    private var seeking = false
    /**
     * Seek direction taken from the pressed side zone: -1 rewinds and 1 moves forward.
     */
    private var seekDir = 0
    /**
     * Speed tier from 0 to 2; each tier lasts 7 ticks before the next one starts.
     */
    private var seekTier = 0
    /**
     * Seconds sought so far during this hold, shown on the cover overlay.
     */
    private var seekAccum = 0.0
    private var seekTicks = 0
    /**
     * True from a press in a side zone until the long press fires or the hold is cancelled; it
     * drives the hint overlay.
     */
    private var holdArmed = false
    /**
     * Horizontal zone of the cover that was pressed: -1 left, 0 middle, 1 right.
     */
    private var artZone = 0
    /**
     * Downward drag distance in pixels while in DISMISS mode, mirrored into translationY.
     */
    private var dragY = 0f

    /**
     * Posted 380 ms after a press in a side zone of the cover; it starts continuous seeking if the
     * gesture is still in ART mode.
     */
    private val holdRunnable = Runnable { beginSeek() }
    /**
     * Repeats every 100 ms while seeking, stepping 1, 3 or 8 seconds by tier. The first 7 ticks
     * (0.7 s) move 7 s and the next 7 move 21 s, so 1.4 s of holding covers 28 s, and every later
     * tick adds 8 s.
     */
    private val seekRunnable = object : Runnable {
        override fun run() {
            // Ends the loop if seeking stopped between posting and running.
            if (!seeking) return
            val step = when (seekTier) { 0 -> 1.0; 1 -> 3.0; else -> 8.0 }
            playback.seekBySeconds(step * seekDir)
            seekAccum += step
            seekTicks++
            if (seekTicks >= 7) { seekTier = (seekTier + 1).coerceAtMost(2); seekTicks = 0 }
            invalidate()
            main.postDelayed(this, 100)
        }
    }

    /**
     * Reacts to the app's playback broadcast: it closes the player when no track is current and
     * otherwise redraws to pick up the new state.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (playback.currentTrack == null) dismiss()
            else invalidate()
        }
    }

    /**
     * Raised elevation and translationZ make the view draw above its siblings once visible.
     */
    init {
        visibility = GONE
        isClickable = true
        elevation = AndroidUtilities.dpf(20f)
        translationZ = AndroidUtilities.dpf(20f)
    }

    val isShowing: Boolean get() = visibility == VISIBLE

    /**
     * Does nothing without a current track. Otherwise it clears any leftover drag offset, makes
     * the view visible at alpha 0 and fades it in over 180 ms.
     */
    fun present() {
        if (playback.currentTrack == null) return
        dragY = 0f; translationY = 0f; alpha = 0f
        visibility = VISIBLE
        bringToFront()
        animate().alpha(1f).setDuration(180).setInterpolator(DecelerateInterpolator()).start()
        invalidate()
        // Notified immediately here, unlike dismiss, which notifies only after its animation ends.
        onVisibility?.invoke()
    }

    fun dismiss() {
        if (!isShowing) return
        // Stops any hold-to-seek first, so seek ticks do not keep running while the view fades and
        // slides 80 dp down over 160 ms.
        stopSeek()
        animate().alpha(0f).translationY(dp(80f)).setDuration(160)
            .withEndAction {
                // Restores translation and alpha after hiding, so the next present() starts from a
                // known state, and returns the content area to the cover.
                visibility = GONE; translationY = 0f; alpha = 1f; showList = false
                onVisibility?.invoke()
            }
            .start()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // On API 33 and later a receiver must be registered with an export flag;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        val filter = IntentFilter("org.dalratra.MUSIC_PLAYBACK")
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else context.registerReceiver(receiver, filter)
    }

    override fun onDetachedFromWindow() {
        // Drops every pending callback on the main handler, including the hold and seek runnables,
        // so none of them run after detach.
        main.removeCallbacksAndMessages(null)
        // Unregistering throws if the receiver is not registered; that exception is ignored.
        try { context.unregisterReceiver(receiver) } catch (_: Exception) { }
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn without a current track or before the view has a size.
        val track = playback.currentTrack ?: return
        if (width <= 0 || height <= 0) return
        ensureArtwork(track)
        // Layout is recomputed every frame because the time labels change as playback runs, and
        // with them the width of the scrub bar.
        layoutChrome()

        drawBackdrop(canvas)
        drawStrip(canvas, track)
        // The list is drawn only when toggled on and the queue has tracks. Otherwise the cover is
        // drawn, which is also the only case in which ART can be hit.
        if (showList && playback.tracks.isNotEmpty()) drawList(canvas) else drawArtwork(canvas)
        drawTransport(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches are refused while the view is not visible.
        if (!isShowing) return false
        // Rebuilds the hit rectangles so they match the current size and time labels even if no
        // frame has been drawn since a change.
        layoutChrome()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x; downY = event.y; lastY = event.y
                hit = hitTest(event.x, event.y)
                mode = when (hit) {
                    Hit.SCRUB -> Mode.SCRUB
                    Hit.VOLUME -> Mode.VOLUME
                    Hit.ROWS -> Mode.ROWS
                    Hit.ART -> Mode.ART
                    else -> Mode.IDLE
                }
                // Scrubbing moves the preview to the finger position immediately on down, without
                // seeking yet.
                if (mode == Mode.SCRUB) { scrubbing = true; scrub = fractionAt(scrubRect, event.x); invalidate() }
                // Volume is set on down as well, so a single tap on the slider changes the stream
                // volume.
                if (mode == Mode.VOLUME) setVolume(fractionAt(volumeRect, event.x))
                if (mode == Mode.ART) armArtwork(event.x)
                // Stops the parent from taking over the gesture, so vertical drags for scrolling
                // or dismissing stay with this view.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> move(event)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> release(event)
        }
        // Always consumes the event while showing, so the later moves and the release arrive here.
        return true
    }

    private fun move(event: MotionEvent) {
        when (mode) {
            Mode.SCRUB -> { scrub = fractionAt(scrubRect, event.x); invalidate() }
            Mode.VOLUME -> setVolume(fractionAt(volumeRect, event.x))
            Mode.ROWS -> {
                // One row stride is a 72 dp row plus a 4 dp gap, matching drawList.
                val rowH = dp(72f) + dp(4f)
                // Maximum scroll is the list height minus the trailing gap minus the visible area,
                // never negative. For example, 10 rows at density 1 in a 500 px area give 760 - 4
                // - 500 = 256 px.
                val max = (playback.tracks.size * rowH - dp(4f) - contentRect.height()).coerceAtLeast(0f)
                // Dragging up (negative dy) increases listScroll; lastY makes each move apply only
                // its own delta.
                listScroll = (listScroll - (event.y - lastY)).coerceIn(0f, max)
                lastY = event.y
                invalidate()
            }
            Mode.ART -> moveArtwork(event)
            Mode.DISMISS -> {
                // Only downward drags count. The view follows the finger and fades by at most 25%:
                // a 140 px drag gives alpha 0.875, and 280 px or more gives 0.75.
                dragY = max(0f, event.y - downY)
                translationY = dragY
                alpha = 1f - (dragY / 280f).coerceIn(0f, 1f) * 0.25f
            }
            Mode.IDLE -> {
                val dy = event.y - downY
                val dx = event.x - downX
                // A press on empty space becomes a dismiss drag once it moves more than 8 dp down
                // with under 48 dp of sideways movement. Presses that started on a control never
                // dismiss this way.
                if (dy > dp(8f) && abs(dx) < dp(48f) && hit == Hit.NONE) {
                    mode = Mode.DISMISS; dragY = dy; translationY = dy
                }
            }
        }
    }

    private fun release(event: MotionEvent) {
        // ACTION_CANCEL ends every mode without committing a seek, a row tap, a button or a
        // dismiss.
        val cancelled = event.actionMasked == MotionEvent.ACTION_CANCEL
        when (mode) {
            // The seek is committed only here, once, with the last previewed fraction.
            Mode.SCRUB -> { if (!cancelled) playback.seek(scrub.toDouble()); scrubbing = false }
            Mode.VOLUME -> Unit
            Mode.ROWS -> {
                // A row counts as tapped only if the finger moved less than 12 dp on both axes, so
                // scroll drags never change the track.
                if (!cancelled && abs(event.x - downX) < dp(12f) && abs(event.y - downY) < dp(12f)) {
                    val rowH = dp(72f) + dp(4f)
                    // Maps the touch back to a row through the scroll offset and the 8 dp top
                    // padding. For example, at density 1 a tap 100 px below the content top with
                    // no scroll gives (100 - 8) / 76 = 1.2, which is row index 1.
                    val index = ((event.y - contentRect.top + listScroll - dp(8f)) / rowH).toInt()
                    // Indices outside the queue, such as taps below the last row, are ignored.
                    if (index in playback.tracks.indices) playback.playAt(index)
                }
            }
            Mode.ART -> releaseArtwork()
            Mode.DISMISS -> {
                // The threshold is 140 raw pixels, not dp; shorter drags spring back to place and
                // full opacity over 160 ms.
                if (!cancelled && dragY > 140f) dismiss()
                else animate().translationY(0f).alpha(1f).setDuration(160).start()
                dragY = 0f
            }
            Mode.IDLE -> {
                // Buttons fire only on a tap that stays within 12 dp of the press, and only for
                // the target hit on down.
                if (!cancelled && abs(event.x - downX) < dp(12f) && abs(event.y - downY) < dp(12f)) {
                    activate(hit)
                }
            }
        }
        if (mode != Mode.DISMISS) dragY = 0f
        // Every release returns to IDLE with no hit, so the next gesture starts fresh.
        mode = Mode.IDLE
        hit = Hit.NONE
        invalidate()
    }

    /**
     * Performs the tapped button's action. Previous and next are guarded against the ends of the
     * queue (next not while shuffle has another track), while repeat and shuffle simply flip the
     * playback flags.
     */
    private fun activate(target: Hit) {
        when (target) {
            Hit.BACK -> dismiss()
            // The scroll resets on each toggle, so the list always opens at its top.
            Hit.PLAYLIST -> { showList = !showList; listScroll = 0f }
            Hit.PREV -> if (playback.index > 0) playback.playPrevious()
            Hit.PLAY -> playback.togglePlayPause()
            Hit.NEXT -> if (hasNext) playback.playNext()
            Hit.REPEAT -> playback.repeatTrack = !playback.repeatTrack
            Hit.SHUFFLE -> playback.shuffle = !playback.shuffle
            Hit.AIR -> openOutput()
            Hit.SHARE -> share()
            else -> Unit
        }
    }

    /**
     * Splits the cover into zones by where the press lands: under 34% of its width is -1, over 66%
     * is 1 and the rest is 0. Only the side zones arm the 380 ms long press that starts seeking;
     * the middle zone can only swipe or dismiss.
     */
    private fun armArtwork(x: Float) {
        swiping = false; swipeOffset = 0f; coverDrag = 0f
        val third = artRect.width()
        val inThird = x - artRect.left
        artZone = when {
            inThird < third * 0.34f -> -1
            inThird > third * 0.66f -> 1
            else -> 0
        }
        if (artZone != 0) {
            holdArmed = true
            main.postDelayed(holdRunnable, 380)
        }
    }

    private fun moveArtwork(event: MotionEvent) {
        val dx = event.x - downX
        val dy = event.y - downY
        // While seeking, movement is ignored, so the hold lasts until release.
        if (seeking) return
        // A mostly downward drag of more than 24 dp, made before any horizontal swipe started,
        // hands the gesture to dismiss mode and cancels the pending long press.
        if (!swiping && dy > dp(24f) && dy > abs(dx)) {
            cancelHold()
            mode = Mode.DISMISS; dragY = dy; translationY = dy
            return
        }
        // Side zones need a longer horizontal drag before a swipe starts than the middle zone.
        val slop = if (artZone == 0) abs(dx) > abs(dy) + 6f && abs(dx) > dp(16f)
            else abs(dx) > dp(52f) && abs(dx) > abs(dy) + 10f
        // Until the slop is exceeded the long press stays armed, so small wobbles do not cancel
        // it.
        if (!slop) return
        cancelHold()
        swiping = true
        // The offset is clamped to 110 dp each way; dragging left gives a negative offset, which
        // means next.
        swipeOffset = dx.coerceIn(-dp(110f), dp(110f))
        coverDrag = swipeOffset * 0.42f
        invalidate()
    }

    private fun releaseArtwork() {
        // Values are captured before stopSeek, because stopSeek clears seeking and swiping.
        val wasSeeking = seeking
        val wasSwiping = swiping
        val drag = if (swiping) swipeOffset else 0f
        stopSeek()
        coverDrag = 0f; swipeOffset = 0f
        // A release that ends a seek, or a press that never became a swipe, changes no track.
        if (wasSeeking || !wasSwiping) return
        swiping = false
        // A swipe must pass 76 dp. Left beyond -76 dp plays the next track if one exists (or
        // shuffle has another), and right beyond 76 dp plays the previous one, each with a haptic
        // tick.
        val threshold = dp(76f)
        when {
            drag < -threshold && hasNext -> {
                performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); playback.playNext()
            }
            drag > threshold && playback.index > 0 -> {
                performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); playback.playPrevious()
            }
        }
    }

    /**
     * Runs from holdRunnable and does nothing if the gesture has already left ART mode. The
     * direction comes from the pressed zone, and the counters restart at the slowest tier.
     */
    private fun beginSeek() {
        if (mode != Mode.ART) return
        seeking = true; holdArmed = false
        seekDir = artZone; seekTier = 0; seekAccum = 0.0; seekTicks = 0
        coverDrag = 0f; swiping = false
        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        // Posted rather than called, so the first step runs on a later pass of the main loop.
        main.post(seekRunnable)
        invalidate()
    }

    private fun cancelHold() {
        holdArmed = false
        main.removeCallbacks(holdRunnable)
    }

    /**
     * Ends both the pending long press and the repeating seek; it runs on release of the cover and
     * on dismiss.
     */
    private fun stopSeek() {
        cancelHold(); seeking = false; swiping = false
        main.removeCallbacks(seekRunnable)
    }

    /**
     * Lays out the header, scrub bar and utility row from the top down, and the volume slider and
     * transport buttons from the bottom up; the content area takes the space left between them.
     */
    private fun layoutChrome() {
        val top = topInset()
        var y = top + dp(10f)
        val iconTop = dp(40f)
        // The header is as tall as the three text lines or the 40 dp icon, whichever is larger,
        // and the round buttons are centred within it.
        val strip = max(iconTop, fontHeight(artistPaint) + dp(2f) + fontHeight(titlePaint) + dp(2f) + fontHeight(artistPaint))
        val sideMargin = dp(10f)
        backRect.set(sideMargin, y + (strip - iconTop) / 2f, sideMargin + iconTop, y + (strip - iconTop) / 2f + iconTop)
        listRect.set(width - sideMargin - iconTop, backRect.top, width - sideMargin, backRect.bottom)
        y += strip + dp(8f) + dp(4f)
        // The counter line takes space only when the queue has more than one track, the same
        // condition drawStrip uses.
        if (playback.tracks.size > 1) y += fontHeight(counterPaint) + dp(10f)
        val scrubH = dp(44f)
        // The bar is inset by the width of both time labels, so the labels are measured with the
        // same value drawStrip prints, which is the scrub preview while dragging.
        val shown = if (scrubbing) scrub * playback.duration else playback.currentTime
        val remaining = (playback.duration - shown).coerceAtLeast(0.0)
        val elapsed = fun(): String { return ChatMusicFormatting.duration(shown) }
        val remained = fun(): String { return "-" + ChatMusicFormatting.duration(remaining) }
        val tw1 = timePaint.measureText(elapsed())
        val tw2 = timePaint.measureText(remained())
        scrubRect.set(dp(14f) + tw1 + dp(8f), y, width - dp(14f) - tw2 - dp(8f), y + scrubH)
        y += scrubH + dp(10f)
        val utilSize = dp(40f)
        // Four 40 dp buttons share the width with five equal gaps, edges included. For example, a
        // width of 360 px at density 1 gives gaps of 40 and buttons starting at 40, 120, 200 and
        // 280.
        val utilGap = (width - 4 * utilSize) / 5f
        fun utilRect(i: Int, rect: RectF) { val x = utilGap + i * (utilSize + utilGap); rect.set(x, y, x + utilSize, y + utilSize) }
        utilRect(0, repeatRect); utilRect(1, airRect); utilRect(2, shuffleRect); utilRect(3, shareRect)
        y += utilSize + dp(8f)

        val contentTop = y
        val sideVolumeBottom = height - bottomInset()
        // The volume slider sits 20 dp above the bottom system bar, with a touch band 44 dp tall.
        volumeRect.set(dp(14f), sideVolumeBottom - dp(8f) - dp(12f) - dp(44f),
            width - dp(14f), sideVolumeBottom - dp(8f) - dp(12f))
        val btn = dp(56f)
        val prevBottom = volumeRect.top - dp(12f)
        val prevTop = prevBottom - btn
        // Three 56 dp buttons sit in a row five button-widths wide, with one button width between
        // them. For example, a width of 360 px at density 1 starts previous at 40, play at 152 and
        // next at 264.
        val prevLeft = ((width - 5 * btn) / 2f).coerceAtLeast(0f)
        prevRect.set(prevLeft, prevTop, prevLeft + btn, prevBottom)
        playRect.set(prevRect.right + btn, prevTop, prevRect.right + 2 * btn, prevBottom)
        nextRect.set(playRect.right + btn, prevTop, playRect.right + 2 * btn, prevBottom)
        // This is the same divider line drawTransport draws; the content area ends 14 dp above it.
        val divider = prevTop - dp(18f) - dp(1f)
        contentRect.set(0f, contentTop, width.toFloat(), divider - dp(14f))
        val artMargin = dp(24f)
        val contentHeight = contentRect.height().coerceAtLeast(0f)
        // The cover is a square: the smaller of the width minus 24 dp margins and the content
        // height, centred in the content area, and zero when there is no room.
        val artSide = min(width - artMargin * 2f, contentHeight).coerceAtLeast(0f)
        val artLeft = (width - artSide) / 2f
        val artTopEdge = contentRect.top + (contentHeight - artSide) / 2f
        artRect.set(artLeft, artTopEdge, artLeft + artSide, artTopEdge + artSide)
    }

    private fun drawBackdrop(canvas: Canvas) {
        // Draws a black base, then the cover scaled to fill the whole view at alpha 41 of 255,
        // then two gradients tinted from the cover colours.
        canvas.drawColor(Color.BLACK)
        val bitmap = artwork
        if (bitmap != null && bitmap.width > 0 && bitmap.height > 0) {
            // Uses the larger scale so the image covers the view in both directions, cropping the
            // overflow equally on each side.
            val scale = max(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
            val w = bitmap.width * scale; val h = bitmap.height * scale
            val left = (width - w) / 2f; val top = (height - h) / 2f
            iconPaint.alpha = 41
            canvas.drawBitmap(bitmap, null, RectF(left, top, left + w, top + h), iconPaint)
            iconPaint.alpha = 255
        }
        plate.shader = LinearGradient(0f, 0f, 0f, height.toFloat(),
            argb(0.72f, rgbTop), argb(0.88f, rgbBottom), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), plate)
        plate.shader = null
        // A second, lighter gradient covers only the header band, from the top inset down to the
        // content area.
        plate.shader = LinearGradient(0f, topInset(), 0f, contentRect.top,
            argb(0.55f, rgbTop), argb(0.35f, rgbBottom), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, topInset(), width.toFloat(), contentRect.top, plate)
        plate.shader = null
    }

    private fun drawStrip(canvas: Canvas, track: ChatMusicTrack) {
        // Draws three centred lines from the parsed title, each ellipsized to the space between
        // the two round buttons.
        val (artist, title, album) = splitTitle(track.title)
        drawGlass(canvas, backRect)
        drawIcon(canvas, Icons.chevronLeft(Color.WHITE, 18f), backRect, dp(18f))
        drawGlass(canvas, listRect)
        // The list button shows a blue album glyph while the list is open and a three-line glyph
        // otherwise.
        if (showList) drawAlbum(canvas, listRect, 0xFF007AFF.toInt())
        else drawListGlyph(canvas, listRect, Color.WHITE)

        val textLeft = backRect.right + dp(8f)
        val textRight = listRect.left - dp(8f)
        val textWidth = (textRight - textLeft).coerceAtLeast(1f)
        // Starts the text block so that it is vertically centred on the back button.
        var y = backRect.centerY() - (fontHeight(artistPaint) + dp(2f) + fontHeight(titlePaint) + dp(2f) +
            fontHeight(artistPaint)) / 2f
        artistPaint.textAlign = Paint.Align.CENTER; titlePaint.textAlign = Paint.Align.CENTER
        y = drawCentered(canvas, ellipsize(artist, artistPaint, textWidth), width / 2f, y, artistPaint) + dp(2f)
        y = drawCentered(canvas, ellipsize(title, titlePaint, textWidth), width / 2f, y, titlePaint) + dp(2f)
        drawCentered(canvas, ellipsize(album, artistPaint, textWidth), width / 2f, y, artistPaint)

        // The counter sits at the back button's bottom plus the same 12 dp that layoutChrome adds
        // after the header.
        y = backRect.bottom + dp(8f) + dp(4f)
        if (playback.tracks.size > 1) {
            counterPaint.textAlign = Paint.Align.CENTER
            drawCentered(canvas, "${playback.index + 1} of ${playback.tracks.size}", width / 2f, y, counterPaint)
        }

        // While scrubbing, the bar and both time labels show the finger's position instead of the
        // playing position.
        val progress = if (scrubbing) scrub else playback.progress.toFloat()
        val shown = if (scrubbing) scrub * playback.duration else playback.currentTime
        val remaining = (playback.duration - shown).coerceAtLeast(0.0)
        val elapsedText = ChatMusicFormatting.duration(shown)
        val remainingText = "-" + ChatMusicFormatting.duration(remaining)
        timePaint.textAlign = Paint.Align.LEFT
        timePaint.measureText(elapsedText)
        timePaint.measureText(remainingText)
        // The labels are vertically centred on the scrub bar and drawn at its outer 14 dp margins,
        // one left-aligned and one right-aligned.
        val rowY = scrubRect.centerY() - fontHeight(timePaint) / 2f
        canvas.drawText(elapsedText, dp(14f), rowY - timePaint.ascent(), timePaint)
        timePaint.textAlign = Paint.Align.RIGHT
        canvas.drawText(remainingText, width - dp(14f), rowY - timePaint.ascent(), timePaint)
        drawSlider(canvas, scrubRect, progress, playback.displayedBufferProgress.toFloat(),
            0xFF007AFF.toInt(), 0x57007AFF)

        // Repeat and shuffle turn blue when active, while the output and share glyphs always use
        // the neutral colour.
        drawUtility(canvas, repeatRect, playback.repeatTrack) { drawRepeat(canvas, it) }
        drawUtility(canvas, airRect, active = false) { drawAirPlay(canvas, it) }
        drawUtility(canvas, shuffleRect, playback.shuffle) { drawShuffle(canvas, it) }
        drawUtility(canvas, shareRect, active = false) { drawShare(canvas, it) }
    }

    /**
     * The cover and its overlays are shifted together by coverDrag and clipped to a rounded square
     * with 4 dp corners; the two saves are restored in reverse order.
     */
    private fun drawArtwork(canvas: Canvas) {
        val radius = dp(4f)
        val save = canvas.save()
        canvas.translate(coverDrag, 0f)
        val clip = canvas.save()
        plate.style = Paint.Style.FILL
        val rounded = Path().apply { addRoundRect(artRect, radius, radius, Path.Direction.CW) }
        canvas.clipPath(rounded)
        val bitmap = artwork
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, artRect, iconPaint)
        } else {
            plate.color = 0xFFE8E8EC.toInt()
            canvas.drawRect(artRect, plate)
            drawIcon(canvas, Icons.play(0xFF888888.toInt(), 72f, false), artRect, dp(72f))
        }
        drawArtworkOverlay(canvas)
        canvas.restoreToCount(clip)
        canvas.restoreToCount(save)
    }

    /**
     * Shows one of three overlays in priority order: the seek readout while seeking, a next or
     * previous label during a swipe past 18 dp, or a direction hint while a side-zone press waits
     * for its long press.
     */
    private fun drawArtworkOverlay(canvas: Canvas) {
        if (seeking) {
            plate.color = 0x7A000000
            canvas.drawRect(artRect, plate)
            val direction = if (seekDir < 0) "−" else "+"
            val time = direction + ChatMusicFormatting.duration(seekAccum)
            val tier = when (seekTier) { 0 -> "×2"; 1 -> "×6"; else -> "×16" }
            overlayBig.textAlign = Paint.Align.CENTER; overlaySmall.textAlign = Paint.Align.CENTER
            val block = fontHeight(overlayBig) + dp(10f) + fontHeight(overlaySmall)
            val topY = artRect.centerY() - block / 2f
            // drawCentered returns the bottom of the line, so the tier label stacks 10 dp below
            // the time.
            val after = drawCentered(canvas, time, artRect.centerX(), topY, overlayBig)
            drawCentered(canvas, tier, artRect.centerX(), after + dp(10f), overlaySmall)
        } else if (swiping && abs(swipeOffset) > dp(18f)) {
            // The darkening grows with the swipe: fraction is the offset over 88 dp, and the alpha
            // runs from 8% to 42%. For example, 44 dp gives a fraction of 0.5 and an alpha of
            // 0.25, which is 63 of 255.
            val fraction = (abs(swipeOffset) / dp(88f)).coerceIn(0f, 1f)
            plate.color = Color.argb(((0.08f + 0.34f * fraction) * 255).toInt(), 0, 0, 0)
            canvas.drawRect(artRect, plate)
            // A left swipe (negative offset) means forward, matching releaseArtwork.
            val forward = swipeOffset < 0
            val can = if (forward) hasNext else playback.index > 0
            val label = when {
                forward && can -> "Следующий"
                forward -> "Конец"
                can -> "Предыдущий"
                else -> "Начало"
            }
            // When there is no track in that direction, the label is drawn at 45% of the normal
            // opacity.
            overlayTitle.alpha = ((if (can) fraction else fraction * 0.45f) * 255).toInt()
            overlayTitle.textAlign = Paint.Align.CENTER
            drawCentered(canvas, label, artRect.centerX(), artRect.centerY() - fontHeight(overlayTitle) / 2f, overlayTitle)
            overlayTitle.alpha = 255
        } else if (mode == Mode.ART && !swiping && !seeking && holdArmed) {
            plate.color = 0x38000000
            canvas.drawRect(artRect, plate)
            overlaySmall.textAlign = Paint.Align.CENTER
            drawCentered(canvas, if (artZone < 0) "Назад…" else "Вперёд…", artRect.centerX(),
                artRect.centerY() - fontHeight(overlaySmall) / 2f, overlaySmall)
        }
    }

    /**
     * Draws only the rows that intersect the content area, clipped to it, using the same 72 dp row
     * and 4 dp gap as the tap and scroll code.
     */
    private fun drawList(canvas: Canvas) {
        val clip = canvas.save()
        canvas.clipRect(contentRect)
        val rowH = dp(72f)
        val rowGap = dp(4f)
        val rowStride = rowH + rowGap
        for ((i, track) in playback.tracks.withIndex()) {
            // Rows start 8 dp below the content top and move up by listScroll.
            val rowTop = contentRect.top + dp(8f) + i * rowStride - listScroll
            if (rowTop > contentRect.bottom || rowTop + rowH < contentRect.top) continue
            rowRect.set(contentRect.left + dp(12f), rowTop, contentRect.right - dp(12f), rowTop + rowH)
            val current = i == playback.index
            plate.color = if (current) 0x2EFFFFFF else 0x0FFFFFFF
            canvas.drawRoundRect(rowRect, dp(12f), dp(12f), plate)
            val slot = RectF(rowRect.left + dp(14f), rowRect.centerY() - dp(17f), rowRect.left + dp(48f), rowRect.centerY() + dp(17f))
            plate.color = if (current) 0x38FFFFFF else 0x1AFFFFFF
            canvas.drawOval(slot, plate)
            drawIcon(canvas,
                if (current && playback.isPlaying) Icons.pause(Color.WHITE, 18f) else Icons.play(Color.WHITE, 18f, false),
                slot, dp(18f))
            val paint = if (current) rowBold else rowPaint
            paint.color = if (current) Color.WHITE else 0xE0FFFFFF.toInt()
            val textLeft = slot.right + dp(12f)
            val textWidth = (rowRect.right - dp(36f) - textLeft)
            val label = ellipsize(track.title, paint, textWidth)
            // The current row holds two lines, so its title starts 16 dp above the centre, while
            // other rows centre a single line.
            val titleTop = rowRect.centerY() - if (current) dp(16f) else fontHeight(paint) / 2f
            canvas.drawText(label, textLeft, titleTop - paint.ascent(), paint)
            if (current) canvas.drawText("Сейчас играет", textLeft, titleTop + fontHeight(paint) + dp(2f) - nowPaint.ascent(), nowPaint)
            indexPaint.textAlign = Paint.Align.RIGHT
            // Position numbers are 1-based and right-aligned 14 dp from the row edge.
            canvas.drawText("${i + 1}", rowRect.right - dp(14f), rowRect.centerY() - indexPaint.ascent() / 2f, indexPaint)
        }
        canvas.restoreToCount(clip)
    }

    private fun drawTransport(canvas: Canvas) {
        plate.color = 0x8CFFFFFF.toInt()
        // The divider sits 19 dp above the transport buttons, the same position at which
        // layoutChrome ends the content area.
        val divider = playRect.top - dp(18f) - dp(1f)
        canvas.drawRect(0f, divider, width.toFloat(), divider + dp(1f), plate)

        val hasPrev = playback.index > 0
        // Disabled buttons are drawn at alpha 89 instead of 242.
        drawIcon(canvas, Icons.backward(Color.WHITE, 34f), prevRect, dp(34f), if (hasPrev) 242 else 89)
        drawIcon(canvas, if (playback.isPlaying) Icons.pause(Color.WHITE, 40f) else Icons.play(Color.WHITE, 42f, false),
            playRect, if (playback.isPlaying) dp(40f) else dp(42f), 242)
        drawIcon(canvas, Icons.forward(Color.WHITE, 34f), nextRect, dp(34f), if (hasNext) 242 else 89)

        // The volume is read from the system on every frame, so external changes show on the next
        // redraw; the maximum is kept at 1 or more to avoid dividing by zero.
        val volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() /
            audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        drawSlider(canvas, volumeRect, volume, null, Color.rgb(133, 71, 242), null)
    }

    /**
     * Draws a track, an optional buffer bar, the filled part and a knob. The knob slides across
     * the width minus a 44 dp thumb slot, so its centre runs from left + 22 dp to right - 22 dp,
     * the same range fractionAt reads back.
     */
    private fun drawSlider(
        canvas: Canvas,
        rect: RectF,
        fraction: Float,
        buffer: Float?,
        fillColor: Int,
        bufferColor: Int?
    ) {
        val value = fraction.coerceIn(0f, 1f)
        val trackH = dp(10f)
        val thumb = dp(44f)
        val fillInset = dp(36f)
        val knobW = dp(42f)
        val knobH = dp(38f)
        val track = RectF(rect.left, rect.centerY() - trackH / 2f, rect.right, rect.centerY() + trackH / 2f)
        plate.color = 0xB3FFFFFF.toInt()
        canvas.drawRoundRect(track, trackH, trackH, plate)
        val travel = (rect.width() - thumb).coerceAtLeast(0f)
        val cursorX = rect.left + travel * value
        // The fill ends 4 dp past the slot's left edge (22 dp minus 18 dp), under the knob, and
        // never before the start of the track.
        val frontier = (cursorX + thumb / 2f - fillInset / 2f).coerceAtLeast(rect.left)
        if (buffer != null && bufferColor != null) {
            // The buffer end is raised to at least the played fraction, so the buffer bar never
            // ends behind the fill.
            val bufferEnd = (rect.left + travel * buffer.coerceIn(value, 1f) + thumb / 2f - fillInset / 2f)
                .coerceAtLeast(rect.left)
            plate.color = bufferColor
            canvas.drawRoundRect(RectF(track.left, track.top, bufferEnd, track.bottom), trackH, trackH, plate)
        }
        plate.color = fillColor
        canvas.drawRoundRect(RectF(track.left, track.top, frontier, track.bottom), trackH, trackH, plate)
        // The 42 dp knob is centred in the 44 dp slot, 1 dp in from its left edge.
        val knobLeft = cursorX + (thumb - knobW) / 2f
        val knobRect = RectF(knobLeft, rect.centerY() - knobH / 2f, knobW + knobLeft, rect.centerY() + knobH / 2f)
        plate.color = Color.WHITE
        canvas.drawRoundRect(knobRect, knobH, knobH, plate)
    }

    /**
     * Draws a translucent disc with a hairline ring; the ring is inset by half its stroke width so
     * it stays inside the button rectangle.
     */
    private fun drawGlass(canvas: Canvas, rect: RectF) {
        plate.style = Paint.Style.FILL
        plate.color = 0x24FFFFFF
        canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2f, plate)
        stroke.color = 0x4DFFFFFF
        stroke.strokeWidth = dp(0.5f)
        canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2f - stroke.strokeWidth / 2f, stroke)
    }

    /**
     * Sets the shared fill and stroke colours from the active state, then lets the glyph drawer
     * paint into an 18 dp square at the button centre.
     */
    private fun drawUtility(canvas: Canvas, rect: RectF, active: Boolean, draw: (RectF) -> Unit) {
        val tint = if (active) 0xFF007AFF.toInt() else 0xE6FFFFFF.toInt()
        val glyph = RectF(rect.centerX() - dp(9f), rect.centerY() - dp(9f), rect.centerX() + dp(9f), rect.centerY() + dp(9f))
        fill.color = tint
        stroke.color = tint
        draw(glyph)
    }

    private fun drawRepeat(canvas: Canvas, rect: RectF) {
        stroke.style = Paint.Style.STROKE
        stroke.strokeWidth = rect.width() * 0.12f
        val inset = rect.width() * 0.12f
        val arc = RectF(rect.left + inset, rect.top + rect.height() * 0.22f,
            rect.right - inset, rect.bottom - rect.height() * 0.22f)
        // Two 150-degree arcs leave gaps at the right and left ends, and the dots are drawn in
        // those gaps.
        canvas.drawArc(arc, 200f, 150f, false, stroke)
        canvas.drawArc(arc, 20f, 150f, false, stroke)
        fill.style = Paint.Style.FILL
        val head = rect.width() * 0.16f
        canvas.drawCircle(arc.right, arc.centerY(), head * 0.45f, fill)
        canvas.drawCircle(arc.left, arc.centerY(), head * 0.45f, fill)
    }

    private fun drawShuffle(canvas: Canvas, rect: RectF) {
        stroke.style = Paint.Style.STROKE
        stroke.strokeWidth = rect.width() * 0.11f
        canvas.drawLine(rect.left, rect.top + rect.height() * 0.28f, rect.right, rect.bottom - rect.height() * 0.28f, stroke)
        canvas.drawLine(rect.left, rect.bottom - rect.height() * 0.28f, rect.right, rect.top + rect.height() * 0.28f, stroke)
        fill.style = Paint.Style.FILL
        canvas.drawCircle(rect.right, rect.top + rect.height() * 0.28f, rect.width() * 0.08f, fill)
        canvas.drawCircle(rect.right, rect.bottom - rect.height() * 0.28f, rect.width() * 0.08f, fill)
    }

    /**
     * The paths use a 24 by 24 unit grid that drawViewport scales into rect.
     */
    private fun drawAirPlay(canvas: Canvas, rect: RectF) {
        drawViewport(canvas, rect, 24f) {
            val arrow = Path().apply {
                moveTo(12f, 14.2f); lineTo(7.2f, 20.5f); lineTo(16.8f, 20.5f); close()
            }
            it.drawPath(arrow, fill)
            val rings = Path()
            rings.moveTo(8.4f, 12.1f); rings.quadTo(12f, 9.1f, 15.6f, 12.1f); rings.lineTo(14.6f, 13.3f)
            rings.quadTo(12f, 11.1f, 9.4f, 13.3f); rings.close()
            rings.moveTo(6.4f, 9.7f); rings.quadTo(12f, 5.4f, 17.6f, 9.7f); rings.lineTo(16.5f, 11f)
            rings.quadTo(12f, 7.5f, 7.5f, 11f); rings.close()
            rings.moveTo(4.6f, 7.3f); rings.quadTo(12f, 1.8f, 19.4f, 7.3f); rings.lineTo(18.2f, 8.7f)
            rings.quadTo(12f, 4f, 5.8f, 8.7f); rings.close()
            it.drawPath(rings, fill)
        }
    }

    private fun drawShare(canvas: Canvas, rect: RectF) {
        drawViewport(canvas, rect, 24f) {
            it.drawRect(11.15f, 3.5f, 12.85f, 12.9f, fill)
            val head = Path().apply { moveTo(12f, 15.8f); lineTo(7.8f, 11.2f); lineTo(16.2f, 11.2f); close() }
            it.drawPath(head, fill)
            val tray = Path().apply {
                moveTo(4.2f, 13.2f); lineTo(5.9f, 13.2f); lineTo(5.9f, 18.2f); quadTo(5.9f, 19.3f, 6.8f, 19.3f)
                lineTo(17.2f, 19.3f); quadTo(18.1f, 19.3f, 18.1f, 18.2f); lineTo(18.1f, 13.2f)
                lineTo(19.8f, 13.2f); lineTo(19.8f, 18.4f); quadTo(19.8f, 21f, 17.2f, 21f)
                lineTo(6.8f, 21f); quadTo(4.2f, 21f, 4.2f, 18.4f); close()
            }
            it.drawPath(tray, fill)
        }
    }

    private fun drawListGlyph(canvas: Canvas, rect: RectF, color: Int) {
        stroke.color = color
        stroke.strokeWidth = dp(2f)
        val inset = rect.width() * 0.28f
        val left = rect.left + inset
        val right = rect.right - inset
        for (row in 0..2) {
            val y = rect.top + inset + row * (rect.height() - inset * 2f) / 2f
            canvas.drawLine(left, y, right, y, stroke)
        }
    }

    private fun drawAlbum(canvas: Canvas, rect: RectF, color: Int) {
        stroke.color = color
        stroke.strokeWidth = dp(1.6f)
        val side = dp(7f)
        val square = RectF(rect.centerX() - side, rect.centerY() - side, rect.centerX() + side, rect.centerY() + side)
        canvas.drawRoundRect(square, dp(2f), dp(2f), stroke)
        canvas.drawCircle(square.centerX(), square.centerY(), dp(2.4f), stroke)
    }

    /**
     * Maps a grid of viewport by viewport units onto rect, runs draw, then restores the canvas so
     * the scale does not carry into later drawing.
     */
    private fun drawViewport(canvas: Canvas, rect: RectF, viewport: Float, draw: (Canvas) -> Unit) {
        val save = canvas.save()
        canvas.translate(rect.left, rect.top)
        canvas.scale(rect.width() / viewport, rect.height() / viewport)
        draw(canvas)
        canvas.restoreToCount(save)
    }

    /**
     * Draws the bitmap as a square of the given side centred in rect at the given alpha, then
     * resets the paint's alpha.
     */
    private fun drawIcon(canvas: Canvas, bitmap: Bitmap, rect: RectF, side: Float, alpha: Int = 255) {
        iconPaint.alpha = alpha
        val left = rect.centerX() - side / 2f
        val top = rect.centerY() - side / 2f
        canvas.drawBitmap(bitmap, null, RectF(left, top, left + side, top + side), iconPaint)
        iconPaint.alpha = 255
    }

    /**
     * Draws one line centred on cx with its top at top and returns the top of the next line; the
     * paint's own alignment is restored afterwards.
     */
    private fun drawCentered(canvas: Canvas, text: String, cx: Float, top: Float, paint: TextPaint): Float {
        val saved = paint.textAlign
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText(text, cx, top - paint.ascent(), paint)
        paint.textAlign = saved
        return top + fontHeight(paint)
    }

    /**
     * Runs on every frame, so it returns at once when the art for this file is already loaded or
     * still loading, or when the last attempt found none less than 2 seconds ago. Otherwise it
     * records the attempt and starts a background load.
     */
    private fun ensureArtwork(track: ChatMusicTrack) {
        val key = track.fileName
        if (artworkKey == key && (artwork != null || !artMiss)) return
        if (artworkKey == key && artMiss && SystemClock.uptimeMillis() - artTried < 2_000) return
        artworkKey = key
        artMiss = false
        artTried = SystemClock.uptimeMillis()
        val generation = ++artGeneration
        loader.execute {
            val bitmap = readArtwork(key)
            val palette = bitmap?.let(::average)
            AndroidUtilities.runOnUiThread(Runnable {
                // A newer request started after this one, so this result is dropped and its bitmap
                // recycled.
                if (generation != artGeneration) { bitmap?.recycle(); return@Runnable }
                artwork = bitmap
                artMiss = bitmap == null
                if (palette != null) {
                    rgbTop = palette
                    // The bottom colour is the average darkened to 55%; for example, an average of
                    // (200, 100, 50) gives (110, 55, 28).
                    rgbBottom = intArrayOf(
                        (palette[0] * 0.55f).roundToInt(), (palette[1] * 0.55f).roundToInt(),
                        (palette[2] * 0.55f).roundToInt()
                    )
                } else {
                    rgbTop = intArrayOf(61, 31, 40); rgbBottom = intArrayOf(26, 14, 20)
                }
                invalidate()
            })
        }
    }

    /**
     * Shrinks the image to 8 by 8 with filtering, then averages the red, green and blue channels
     * over the 64 pixels; alpha is ignored.
     */
    private fun average(bitmap: Bitmap): IntArray {
        val scaled = Bitmap.createScaledBitmap(bitmap, 8, 8, true)
        var r = 0L
        var g = 0L
        var b = 0L
        val pixels = IntArray(64)
        scaled.getPixels(pixels, 0, 8, 0, 0, 8, 8)
        // createScaledBitmap can return the input itself when no scaling is needed, and the input
        // must not be recycled here.
        if (scaled != bitmap) scaled.recycle()
        for (p in pixels) { r += (p shr 16) and 0xFF; g += (p shr 8) and 0xFF; b += p and 0xFF }
        return intArrayOf((r / 64).toInt(), (g / 64).toInt(), (b / 64).toInt())
    }

    /**
     * Tries the music cache under the file name, then with .mp3 appended, then the app cache
     * directory, and uses the first file that exists and is not empty. Returns null when there is
     * no such file, no embedded picture or a read error.
     */
    private fun readArtwork(fileName: String): Bitmap? {
        val file = sequenceOf(
            MediaCache.file(context, MediaCache.Kind.MUSIC, fileName),
            MediaCache.file(context, MediaCache.Kind.MUSIC, "$fileName.mp3"),
            File(context.cacheDir, "$fileName.mp3")
        ).firstOrNull { it.isFile && it.length() > 0 } ?: return null
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            val art = retriever.getEmbeddedPicture() ?: return null
            BitmapFactory.decodeByteArray(art, 0, art.size)
        } catch (_: Exception) {
            null
        } finally {
            // The retriever is released on every path, and errors from release are ignored.
            runCatching { retriever.release() }
        }
    }

    /**
     * The first match wins, so order matters wherever rectangles overlap. The scrub and volume
     * bars get 8 dp of extra height above and below, and the content area resolves to rows or
     * cover depending on showList.
     */
    private fun hitTest(x: Float, y: Float): Hit = when {
        backRect.contains(x, y) -> Hit.BACK
        listRect.contains(x, y) -> Hit.PLAYLIST
        expanded(scrubRect).contains(x, y) -> Hit.SCRUB
        repeatRect.contains(x, y) -> Hit.REPEAT
        airRect.contains(x, y) -> Hit.AIR
        shuffleRect.contains(x, y) -> Hit.SHUFFLE
        shareRect.contains(x, y) -> Hit.SHARE
        prevRect.contains(x, y) -> Hit.PREV
        playRect.contains(x, y) -> Hit.PLAY
        nextRect.contains(x, y) -> Hit.NEXT
        expanded(volumeRect).contains(x, y) -> Hit.VOLUME
        showList && contentRect.contains(x, y) -> Hit.ROWS
        !showList && artRect.contains(x, y) -> Hit.ART
        else -> Hit.NONE
    }

    private fun expanded(rect: RectF) = RectF(rect.left, rect.top - dp(8f), rect.right, rect.bottom + dp(8f))

    /**
     * Converts an x position to a value from 0 to 1 over the knob centre's range. For example, at
     * density 1 a bar from 100 to 400 maps x = 250 to (250 - 122) / 256 = 0.5. Returns 0 when the
     * bar is no wider than the thumb.
     */
    private fun fractionAt(rect: RectF, x: Float): Float {
        val thumb = dp(44f)
        val from = rect.left + thumb * 0.5f
        val to = rect.right - thumb * 0.5f
        if (to <= from) return 0f
        return ((x - from) / (to - from)).coerceIn(0f, 1f)
    }

    private fun setVolume(fraction: Float) {
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Rounds to the nearest step: with a maximum of 15, a fraction of 0.5 gives 7.5 and sets
        // volume 8. Passing 0 as flags means no system volume UI is shown.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, (fraction.coerceIn(0f, 1f) * max).roundToInt().coerceIn(0, max), 0)
        invalidate()
    }

    /**
     * Opens the media output panel on API 29 and later, and sound settings on earlier versions; a
     * failure to start the activity is ignored.
     */
    private fun openOutput() {
        val intent = if (Build.VERSION.SDK_INT >= 29) Intent("android.settings.panel.action.MEDIA_OUTPUT")
        else Intent(Settings.ACTION_SOUND_SETTINGS)
        runCatching { context.startActivity(intent) }
    }

    /**
     * Shares the playback's file through the app's FileProvider and grants read permission to the
     * receiving app; without a file or a URI it does nothing.
     */
    private fun share() {
        val file = playback.shareFile() ?: return
        val uri = runCatching { FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file) }.getOrNull()
            ?: return
        val title = playback.currentTrack?.title ?: "Аудио"
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "audio/*"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TITLE, title)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        runCatching { context.startActivity(Intent.createChooser(intent, title)) }
    }

    /**
     * Falls back to 24 dp when the view has no root window insets, for example before it is
     * attached.
     */
    private fun topInset(): Float {
        val insets = ViewCompat.getRootWindowInsets(this) ?: return dp(24f)
        return insets.getInsets(WindowInsetsCompat.Type.systemBars()).top.toFloat()
    }
    private fun bottomInset(): Float {
        val insets = ViewCompat.getRootWindowInsets(this) ?: return dp(24f)
        return insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom.toFloat()
    }

    private fun ellipsize(text: String, paint: TextPaint, width: Float): String =
        TextUtils.ellipsize(text, paint, max(width, 1f), TextUtils.TruncateAt.END).toString()

    /**
     * Drops the last extension, then splits at the first " - " into artist and title, so "A -
     * B.mp3" yields A, B and B. Without the separator the artist is "Unknown Artist", and a blank
     * third line gets a fixed default. A name that becomes blank after the extension is removed,
     * such as ".mp3", falls back to the raw text.
     */
    private fun splitTitle(raw: String): Triple<String, String, String> {
        val name = raw.substringBeforeLast('.', raw).trim().ifBlank { raw }
        val separator = name.indexOf(" - ")
        return if (separator >= 0) {
            val artist = name.substring(0, separator).trim()
            val title = name.substring(separator + 3).trim()
            Triple(artist, title, title.ifBlank { "mchat" })
        } else {
            Triple("Unknown Artist", name, name.ifBlank { "Album" })
        }
    }

    /**
     * Clamps the alpha and each channel to 0..255 before building the colour.
     */
    private fun argb(alpha: Float, rgb: IntArray): Int = Color.argb(
        (alpha * 255).roundToInt().coerceIn(0, 255),
        rgb[0].coerceIn(0, 255), rgb[1].coerceIn(0, 255), rgb[2].coerceIn(0, 255)
    )

    private fun dp(value: Float) = AndroidUtilities.dpf(value)

    /**
     * Medium paints use weight 600 on API 28 and later, and the sans-serif-medium family on
     * earlier versions; all text starts centre-aligned.
     */
    private fun textPaint(color: Int, sizeSp: Float, medium: Boolean) = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        textSize = AndroidUtilities.sp(sizeSp)
        textAlign = Paint.Align.CENTER
        if (medium) typeface =
            if (Build.VERSION.SDK_INT >= 28) Typeface.create(Typeface.DEFAULT, 600, false)
            else Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    /**
     * Line height including leading, used to stack lines of text.
     */
    private fun fontHeight(paint: TextPaint) = paint.fontSpacing
}
