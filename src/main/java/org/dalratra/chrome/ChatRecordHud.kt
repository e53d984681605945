/*
 * Runs a hold-to-record overlay that captures either a voice message or a round video note while
 * the user drags a finger from the mic button. Touches reach it through onMicEvent, which starts a
 * voice take, maps the finger position to cancel, voice, video or lock zones via zoneAt and place,
 * and ends the take in finish, which hands the file to the callbacks. The recording flags are
 * shared by touch handling, the 80 ms tick, the activity pulse and paintChrome, which is re-run
 * after each flag change to refresh view alphas. onLayout and zoneAt position everything from
 * anchorX, anchorY, composerTop and safeTop.
 */
package org.dalratra.chrome

import android.Manifest
import android.animation.ValueAnimator
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.io.File
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import org.dalratra.anim.IosSpring
import org.dalratra.anim.spring.SpringAnimator
import org.dalratra.call.CallEngine
import org.dalratra.call.CallPhase
import org.dalratra.media.CircleCapture
import org.dalratra.media.VoiceCapture
import org.dalratra.net.ChatRealtime
import org.dalratra.theme.ChatPalette
import org.dalratra.theme.Icons
import org.dalratra.util.AndroidUtilities.dp
import org.dalratra.util.AndroidUtilities.dpf

/**
 * The record HUD shown over the chat while the mic is held: the voice/video
 * mode panel, the lock, the full-screen cancel chrome and the round video
 * preview with its flash/flip buttons.
 *
 * Driven by [onMicEvent] from the mic's touch; [abandon] drops the take when
 * the screen goes away underneath.
 */
class ChatRecordHud(context: Context) : FrameLayout(context) {

    /** (recording, locked, seconds). */
    var onRecording: ((Boolean, Boolean, Int) -> Unit)? = null
    /**
     * Receives the sent voice file, its length in seconds capped at 60, and the waveform string
     * returned by the voice capture.
     */
    var onVoice: ((File, Double, String?) -> Unit)? = null
    /** An interrupted voice take kept as a draft. */
    var onVoiceDraft: ((File, Double, String?) -> Unit)? = null
    /** A video note is finalizing. */
    var onVideoOpening: ((Double, Bitmap?) -> Unit)? = null
    /**
     * Receives the finished video note and its seconds capped at 60; it fires from the capture's
     * stop callback, after onVideoOpening.
     */
    var onVideo: ((File, Double) -> Unit)? = null
    /**
     * Called only after onVideoOpening has fired, when the capture's stop callback then delivers
     * no file.
     */
    var onVideoAbandoned: (() -> Unit)? = null
    /** The camera switch finished. */
    var onCameraSettled: (() -> Unit)? = null
    /**
     * Invoked with true when the camera permission is missing on a switch to video, and with false
     * when the microphone permission is missing on a press.
     */
    var onNeedPermission: ((Boolean) -> Unit)? = null
    /**
     * Y of the composer's top in this view's coordinates; zero turns off the locked touch
     * pass-through and the raised video layout.
     */
    var composerTop = 0
    /**
     * Top inset read only by the raised video layout, which keeps the preview at least 47 dp plus
     * 12 dp below the top.
     */
    var safeTop: Int = 0
    /**
     * Mic centre in this view's coordinates; place() builds the panel and lock positions from it,
     * and zoneAt treats the area around it as the voice zone.
     */
    var anchorX = 0f
    var anchorY = 0f

    /**
     * One voice capture is reused across takes and given a new file on each start.
     */
    private val voice = VoiceCapture()
    /**
     * Created lazily by armNote on the first video take and kept for later ones, so the flash and
     * flip handlers return early before that.
     */
    private var circle: CircleCapture? = null

    /**
     * recording holds from a successful voice start until finish; locked means the take continues
     * after the finger lifts.
     */
    private var recording = false
    private var locked = false
    /**
     * cancelArmed marks the finger in the cancel strip, so a release there discards; lockHot marks
     * it over the lock target and only changes visuals.
     */
    private var cancelArmed = false
    private var lockHot = false
    private var videoMode = false
    /**
     * noteArmed is set once the camera capture has started for the current note file, so the
     * surface callback and switchToVideo do not start it twice; finishing blocks new takes and
     * second finishes until the stop result is handled.
     */
    private var noteArmed = false
    private var finishing = false

    /**
     * Restamped at each voice start and at each switch to video, so timing covers only the current
     * file.
     */
    private var startedAt = 0L
    private var voiceFile: File? = null
    private var noteFile: File? = null

    private val dim = View(context)          // dim behind the video preview
    private val red = View(context)          // red-tinted dim for cancel
    private val wash = View(context)         // screen flash for the front camera
    private val cancelIcon = ImageView(context)
    private val cancelText = TextView(context)

    private val preview = TextureView(context)
    private val previewPlate = View(context) // black backdrop behind the preview
    private val ring = View(context)         // outline ring
    /**
     * Both tool buttons start GONE from roundTool and are made visible only by switchToVideo.
     */
    private val flashButton = roundTool(Icons.bolt(android.graphics.Color.WHITE, 22f))
    private val flipButton = roundTool(rotateGlyph())

    private val panel = View(context)
    private val videoHighlight = View(context)
    private val voiceHighlight = View(context)
    private val videoIcon = ImageView(context)
    private val voiceIcon = ImageView(context)
    private val lockCircle = View(context)
    private val lockIcon = ImageView(context)
    private val lockTick = View(context)

    /**
     * Drives the fade and 16 dp rise of the mode panel and lock from 0 to 1 at each voice start.
     */
    private val tools = SpringAnimator(0f, IosSpring.bouncy) { applyTools() }
    /**
     * Pops the preview, its backdrop and ring from 86% to full size on entering video mode;
     * beginVoice snaps it back to 0.86.
     */
    private val previewPop = SpringAnimator(0.86f, IosSpring.bouncy) {
        mirrorPreview(it); previewPlate.scaleX = it; previewPlate.scaleY = it; ring.scaleX = it; ring.scaleY = it
    }

    /**
     * Blocks repeated flip taps until the camera switch callback has run.
     */
    private var flipping = false

    /**
     * Peer that recording activity is reported to; when empty, reportActivity sends nothing.
     */
    var activityPeerId: String = ""
    /**
     * Running zoom-back animation; it is cancelled by a new pinch, a flip or finish so it cannot
     * fight them over the zoom.
     */
    private var zoomReturn: ValueAnimator? = null

    init {
        // Hidden until beginVoice makes it visible; finish and abandon hide it again.
        visibility = GONE
        clipChildren = false
        clipToPadding = false
        dim.setBackgroundColor(0x73000000)
        red.setBackgroundColor(0x61FF3B30)
        wash.setBackgroundColor(0xEBFFFFFF.toInt())
        dim.alpha = 0f; red.alpha = 0f; wash.alpha = 0f
        cancelIcon.setImageBitmap(Icons.trashFilled(0xEBFFFFFF.toInt(), 36f))
        cancelIcon.scaleType = ImageView.ScaleType.CENTER
        cancelText.text = "Отпустите для отмены"
        cancelText.setTextColor(0xEBFFFFFF.toInt())
        cancelText.textSize = 17f
        cancelText.gravity = Gravity.CENTER
        cancelText.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)

        // The preview texture is clipped to an oval matching its square frame, which gives the
        // round video; the plate and ring use oval drawables laid out on the same frame.
        preview.outlineProvider = @Suppress("NewApi") object : android.view.ViewOutlineProvider() {
            override fun getOutline(view: View, outline: android.graphics.Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        preview.clipToOutline = true
        previewPlate.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0xFF000000.toInt())
        }
        ring.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.TRANSPARENT)
            setStroke(dp(2f), 0x47FFFFFF)
        }
        // If video mode was entered before the texture existed, the note capture is started here
        // once the surface becomes available.
        preview.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                if (videoMode) armNote()
            }
            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
            // Returning true lets the TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture) = true
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }

        panel.background = GradientDrawable().apply {
            cornerRadius = dpf(28f)
            setColor(0xFF24262E.toInt())
            setStroke(dp(1f), 0x24FFFFFF)
        }
        videoHighlight.background = highlightPlate()
        voiceHighlight.background = highlightPlate()
        lockCircle.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0xFF24262E.toInt())
            setStroke(dp(1f), 0x24FFFFFF)
        }
        lockTick.background = GradientDrawable().apply {
            cornerRadius = dpf(3f)
            setColor(ChatPalette.send)
        }
        videoIcon.setImageBitmap(videoGlyph())
        voiceIcon.setImageBitmap(micGlyph())
        videoIcon.scaleType = ImageView.ScaleType.CENTER
        voiceIcon.scaleType = ImageView.ScaleType.CENTER
        lockIcon.scaleType = ImageView.ScaleType.CENTER
        lockIcon.setImageBitmap(lockGlyph(true))

        // Add order is draw order: the dims and cancel chrome sit underneath, then the preview
        // with its buttons, then the mode panel and lock on top.
        for (v in listOf(dim, red, wash, cancelIcon, cancelText,
            previewPlate, preview, ring, flashButton, flipButton,
            panel, videoHighlight, voiceHighlight, videoIcon, voiceIcon,
            lockCircle, lockIcon, lockTick)) addView(v)
        hideVideoChrome()

        // On the front camera the flash is a near-opaque white wash over the screen; on the back
        // camera it toggles the torch. The selected state holds the toggle, and the icon turns
        // yellow while it is on.
        flashButton.setOnClickListener {
            val c = circle ?: return@setOnClickListener
            val on = !flashButton.isSelected
            screenFlash = on && c.isFront
            if (!c.isFront) c.torch(on)
            flashButton.isSelected = on
            wash.alpha = if (screenFlash) 0.92f else 0f
            flashButton.setImageBitmap(Icons.bolt(if (on) 0xFFFFCC00.toInt() else android.graphics.Color.WHITE, 22f))
        }
        // The camera switch is asynchronous; its callback clears the flash state because a torch
        // or screen flash belongs to the old camera, then re-applies the preview scale and
        // orientation before notifying the caller.
        flipButton.setOnClickListener {
            val c = circle ?: return@setOnClickListener
            if (flipping) return@setOnClickListener
            flipping = true
            zoomReturn?.cancel()
            c.switchCamera {
                flipping = false
                screenFlash = false
                flashButton.isSelected = false; wash.alpha = 0f
                flashButton.setImageBitmap(Icons.bolt(android.graphics.Color.WHITE, 22f))
                // Keeps the current pop scale, but not below the 0.86 starting scale.
                mirrorPreview(kotlin.math.abs(preview.scaleX).coerceAtLeast(0.86f))
                circle?.orientPreview(preview)
                onCameraSettled?.invoke()
            }
        }
    }

    /**
     * True only while a take is running, locked, and not already being finished.
     */
    fun isLockedRecording(): Boolean = recording && locked && !finishing

    /** Sends a locked recording. */
    fun sendLocked() {
        // Ignored unless a locked take is running and not finishing; it clears lockGesture and
        // sends.
        if (!recording || !locked || finishing) return
        lockGesture = false
        finish(send = true)
    }

    /** While locked, touches at the composer pass through to it. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (recording && locked && composerTop > 0 && ev.y >= composerTop - dp(24f)) return false
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Handles the mic button's touch stream. DOWN starts a voice take unless a call is active or
     * the audio permission is missing; a DOWN on a locked take only clears lockGesture so that the
     * following UP sends. Returns true to keep receiving the gesture while recording.
     */
    fun onMicEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (recording && locked) { lockGesture = false; return true }
                val call = CallEngine.current()
                // Any call phase other than IDLE blocks recording but still consumes the press.
                if (call.phase != CallPhase.IDLE) return true
                if (!granted(Manifest.permission.RECORD_AUDIO)) {
                    onNeedPermission?.invoke(false); return true
                }
                beginVoice()
                return true
            }
            // A second finger in video mode presses flip or flash if it lands on one, otherwise it
            // starts a pinch zoom. Its raw screen position is converted to this view's coordinates
            // because the event arrives in the mic's coordinate space.
            MotionEvent.ACTION_POINTER_DOWN -> {
                if (!recording || !videoMode) return recording
                val i = ev.actionIndex
                val x = ev.getRawX(i) - location()[0]
                val y = ev.getRawY(i) - location()[1]
                when {
                    hit(flipButton, x, y) -> flipButton.performClick()
                    hit(flashButton, x, y) -> flashButton.performClick()
                    ev.pointerCount >= 2 -> beginPinch(ev)
                }
                return true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // With two or fewer pointers before the lift, at most one finger remains, so the
                // pinch ends and the zoom animates back.
                if (ev.pointerCount <= 2) releaseZoom()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!recording) return false
                // Movement while pinching changes the zoom instead of choosing zones.
                if (pinching && ev.pointerCount >= 2) { applyPinch(ev); return true }
                val x = localX(ev); val y = localY(ev)
                // The left 30% of the width cancels even a locked take: it unlocks and arms
                // cancel, so a release there discards. Example: on a 400 px wide view, any x below
                // 120 px.
                if (x < width * 0.30f) {
                    cancelArmed = true; lockHot = false
                    if (locked) { locked = false; lockGesture = false; publish() }
                    paintChrome(); return true
                }
                // Once locked, only the cancel strip above still reacts to movement.
                if (locked) return true
                when (zoneAt(x, y)) {
                    Zone.VIDEO -> { cancelArmed = false; lockHot = false; if (!videoMode) switchToVideo() }
                    Zone.VOICE -> { cancelArmed = false; lockHot = false; if (videoMode) switchToVoice() }
                    // Reaching the lock zone locks at once; lockGesture records that this same
                    // finger did it, so its UP does not end the take.
                    Zone.LOCK -> { cancelArmed = false; lockHot = true; lockRecording(); lockGesture = true }
                    Zone.CANCEL -> { cancelArmed = true; lockHot = false }
                    Zone.NONE -> { cancelArmed = false; lockHot = false }
                }
                paintChrome()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!recording) return false
                // A system CANCEL outside the cancel strip is treated as an interruption and keeps
                // a voice draft instead of sending.
                val discard = ev.actionMasked == MotionEvent.ACTION_CANCEL && !cancelArmed
                // An UP from the finger that locked keeps recording; a later tap on the mic
                // arrives with lockGesture cleared and falls through to finish.
                if (locked && lockGesture && !discard) { lockGesture = false; return true }
                // Only a plain UP outside the cancel strip sends; every other ending discards,
                // with a draft only in the CANCEL case above.
                finish(send = !cancelArmed && ev.actionMasked == MotionEvent.ACTION_UP, keepDraft = discard)
                return true
            }
        }
        return recording
    }

    // A second finger on the preview pinches the camera zoom.
    private var pinchStartZoom = 1f
    /**
     * Span in pixels between the first two pointers when the pinch began; beginPinch leaves
     * pinching false when it is 1 px or less, so the zoom ratio never divides by a near-zero span.
     */
    private var pinchStartSpan = 0f
    private var pinching = false
    /**
     * Set when the first finger of a direct touch lands inside the preview; only such gestures
     * pinch and are consumed.
     */
    private var pinchOnPreview = false

    /**
     * Handles touches aimed at the overlay itself, which only matter during a video take. The
     * gesture is claimed only if it starts on the preview, and a second finger there begins a
     * pinch.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!recording || !videoMode) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pinchOnPreview = inPreview(ev.x, ev.y)
                return pinchOnPreview
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                if (pinchOnPreview && ev.pointerCount >= 2) beginPinch(ev)
                return pinchOnPreview
            }
            MotionEvent.ACTION_MOVE -> {
                if (pinching && ev.pointerCount >= 2) applyPinch(ev)
                return pinchOnPreview
            }
            MotionEvent.ACTION_POINTER_UP -> {
                if (ev.pointerCount <= 2) releaseZoom()
                return pinchOnPreview
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                releaseZoom()
                pinchOnPreview = false
                return true // swallow: a tap on the preview must not reach chat
            }
        }
        return pinchOnPreview
    }

    /**
     * Tests against the preview's laid-out rectangle, not its round outline or its pop scale.
     */
    private fun inPreview(x: Float, y: Float): Boolean =
        preview.visibility == VISIBLE &&
            x >= preview.left && x <= preview.right &&
            y >= preview.top && y <= preview.bottom

    /**
     * Distance between pointers 0 and 1 in event coordinates; zero when fewer than two pointers
     * are down.
     */
    private fun span(ev: MotionEvent): Float {
        if (ev.pointerCount < 2) return 0f
        return kotlin.math.hypot(
            (ev.getX(1) - ev.getX(0)).toDouble(),
            (ev.getY(1) - ev.getY(0)).toDouble()
        ).toFloat()
    }

    /**
     * Stops any zoom-back, then records the starting span and the camera's current zoom, which
     * defaults to 1 when there is no camera.
     */
    private fun beginPinch(ev: MotionEvent) {
        zoomReturn?.cancel()
        pinchStartSpan = span(ev)
        pinchStartZoom = circle?.zoomFactor ?: 1f
        pinching = pinchStartSpan > 1f
    }

    /**
     * On release the zoom animates back to 1x; a zoom already near 1x just
     * snaps there.
     */
    private fun releaseZoom() {
        if (!pinching) return
        pinching = false
        // Example: released at 1.01 the zoom snaps to 1; released at 2.5 it eases down to 1 over
        // 350 ms.
        val from = circle?.zoomFactor ?: 1f
        zoomReturn?.cancel()
        if (from <= 1.02f) { circle?.setZoom(1f); return }
        zoomReturn = ValueAnimator.ofFloat(from, 1f).apply {
            duration = 350
            interpolator = DecelerateInterpolator()
            addUpdateListener { circle?.setZoom(it.animatedValue as Float) }
            start()
        }
    }

    /**
     * The zoom scales with the finger spread from the pinch start. Example: starting at 1.5x with
     * a 200 px span, spreading to 300 px sets 1.5 × 1.5 = 2.25.
     */
    private fun applyPinch(ev: MotionEvent) {
        if (pinchStartSpan < 1f) return
        circle?.setZoom(pinchStartZoom * (span(ev) / pinchStartSpan))
    }

    /**
     * The screen went away: throw the take away. Safe to call when not
     * recording.
     */
    fun abandon() {
        // When idle this only hides the overlay; a running take is finished without sending and
        // without keeping a draft.
        if (recording) finish(send = false) else visibility = GONE
    }

    /**
     * Stops a take on an interruption: a voice take is kept as a draft, a
     * video take is abandoned.
     */
    fun keepInterrupted(): Boolean {
        // Returns false when nothing was stopped, because no take is running or one is already
        // finishing.
        if (!recording || finishing) return false
        if (videoMode) finish(send = false) else finish(send = false, keepDraft = true)
        return true
    }

    // ---- plumbing --------------------------------------------------------

    private fun location(): IntArray = IntArray(2).also { getLocationOnScreen(it) }
    /**
     * Converts raw screen coordinates to this view's space, since the mic's events carry the mic's
     * own local coordinates.
     */
    private fun localX(ev: MotionEvent) = ev.rawX - location()[0]
    private fun localY(ev: MotionEvent) = ev.rawY - location()[1]
    /**
     * A view counts as hit only when it is visible and its alpha is above 0.2; paintChrome sets
     * the tool buttons' alpha to 0 while cancel is armed, so they cannot be pressed then.
     */
    private fun hit(v: View, x: Float, y: Float) =
        v.visibility == VISIBLE && v.alpha > 0.2f && x >= v.left && x <= v.right && y >= v.top && y <= v.bottom

    /**
     * Starts a fresh voice take after dropping any pending video note. If the recorder fails to
     * start, the method returns before any flag is set, so apart from the dropped note the overlay
     * stays as it was.
     */
    private fun beginVoice() {
        if (finishing) return
        discardNote()
        val f = File(context.cacheDir, "dalratra-voice-${java.util.UUID.randomUUID()}.m4a")
        if (!voice.start(f)) { return }
        voiceFile = f
        videoMode = false; locked = false; lockGesture = false
        cancelArmed = false; lockHot = false; noteArmed = false; screenFlash = false
        recording = true
        // Every new voice file stamps the start time, because the earlier take's file is gone.
        startedAt = SystemClock.elapsedRealtime()
        visibility = VISIBLE
        hideVideoChrome()
        // The tool panel restarts its rise from zero on every voice start, including a switch back
        // from video.
        tools.snapTo(0f); tools.animateTo(1f)
        previewPop.snapTo(0.86f)
        paintChrome()
        publish()
        // Removing first keeps a single tick loop when a mode switch restarts it.
        removeCallbacks(tick); post(tick)
        // Sends the activity at once and starts the 2.5 s repeat.
        armActivity()
        requestLayout()
    }

    private var screenFlash = false

    /**
     * Sets both preview scales to the absolute value of the given scale.
     */
    private fun mirrorPreview(scale: Float) {
        val magnitude = kotlin.math.abs(scale)
        preview.scaleX = magnitude
        preview.scaleY = magnitude
    }

    /**
     * Swaps the voice take for a video note. The voice recording is cancelled and its file
     * deleted, so nothing from the voice part is kept. Without camera permission it asks through
     * onNeedPermission(true) and stays in voice mode.
     */
    private fun switchToVideo() {
        if (!granted(Manifest.permission.CAMERA)) { onNeedPermission?.invoke(true); return }
        voice.cancel(); voiceFile?.delete(); voiceFile = null
        noteFile = File(context.cacheDir, "dalratra-note-${java.util.UUID.randomUUID()}.mp4")
        startedAt = SystemClock.elapsedRealtime()
        videoMode = true; noteArmed = false; screenFlash = false
        preview.visibility = VISIBLE; previewPlate.visibility = VISIBLE
        ring.visibility = VISIBLE; flashButton.visibility = VISIBLE; flipButton.visibility = VISIBLE
        mirrorPreview(0.86f); previewPop.animateTo(1f)
        requestLayout()
        // Otherwise the surface listener arms the note when the texture appears.
        if (preview.isAvailable) armNote()
        paintChrome()
        armActivity()
    }

    /**
     * Starts the camera capture at most once per note file, and only when video mode, a note file
     * and an available texture are all present.
     */
    private fun armNote() {
        if (noteArmed || !videoMode) return
        val f = noteFile ?: return
        if (!preview.isAvailable) return
        noteArmed = true
        val c = circle ?: CircleCapture(context).also { circle = it }
        // Preview orientation is applied from the capture's start callback.
        c.start(f, preview, true) { c.orientPreview(preview) }
    }

    /**
     * beginVoice creates a new voice file and restarts the timer, so returning to voice begins a
     * fresh take.
     */
    private fun switchToVoice() {
        discardNote(); videoMode = false; hideVideoChrome(); beginVoice()
    }

    /**
     * Locking again does nothing; paintChrome then hides the panel and clears the cancel chrome.
     */
    private fun lockRecording() {
        if (locked) return
        locked = true; cancelArmed = false; paintChrome(); publish()
        requestLayout()
    }

    /**
     * True while the finger that dragged into the lock zone is still down, so its release keeps
     * recording.
     */
    private var lockGesture = false

    /**
     * Ends the current take only once. It hides the overlay, publishes the stop and reports 'none'
     * activity, then delivers or deletes the file depending on send, the 0.4 s minimum and
     * keepDraft.
     */
    private fun finish(send: Boolean, keepDraft: Boolean = false) {
        if (!recording || finishing) return
        finishing = true; recording = false
        zoomReturn?.cancel(); pinching = false
        removeCallbacks(tick); armActivity()
        // This is wall-clock seconds since the current file started. Each mode switch restamps
        // startedAt, so it covers only this take. For example, 350 ms gives 0.35, which is below
        // 0.4 and is never sent.
        val dur = (SystemClock.elapsedRealtime() - startedAt) / 1000.0
        val tooShort = dur < 0.4
        // videoEpisode means the caller is told a video note is opening before the asynchronous
        // stop returns.
        val videoEpisode = videoMode && send && !tooShort && circle != null
        visibility = GONE; hideVideoChrome(); wash.alpha = 0f; screenFlash = false
        publish()
        if (videoMode) {
            noteArmed = false; noteFile = null
            // With no camera capture there is nothing to stop, so finishing is cleared and no
            // callback fires.
            val c = circle ?: run { finishing = false; return }
            // Example: a take stopped by the tick at 60.05 s is reported as 60.
            val seconds = dur.coerceAtMost(60.0)
            if (videoEpisode) onVideoOpening?.invoke(seconds, null)
            c.stop { f ->
                finishing = false
                if (send && !tooShort && f != null) onVideo?.invoke(f, seconds)
                else {
                    // The opened bubble will not get a video: tell the caller and drop the file.
                    if (videoEpisode) onVideoAbandoned?.invoke()
                    f?.delete()
                }
            }
        } else {
            // The voice stop returns its result directly, so finishing is cleared right away.
            val result = voice.stop()
            finishing = false
            if (send && !tooShort && result != null) {
                onVoice?.invoke(result.file, dur.coerceAtMost(60.0), result.waveform)
            } else if (keepDraft && result != null) {
                // A draft reports the recorder's own duration instead of the wall-clock dur.
                onVoiceDraft?.invoke(result.file, result.durationSec, result.waveform)
            } else { result?.file?.delete() }
            voiceFile = null
        }
    }

    /**
     * Cancels any camera capture and deletes the unfinished note file; it runs when a voice take
     * starts and when leaving video mode.
     */
    private fun discardNote() {
        noteArmed = false
        circle?.cancel()
        noteFile?.delete(); noteFile = null
        hideVideoChrome()
    }

    /**
     * Hides the preview, its ring and buttons and drops the screen flash; the alphas paintChrome
     * sets have no visible effect while these are GONE.
     */
    private fun hideVideoChrome() {
        preview.visibility = GONE; previewPlate.visibility = GONE
        ring.visibility = GONE; flashButton.visibility = GONE; flipButton.visibility = GONE
        wash.alpha = 0f
    }

    /**
     * Restarts the pulse: it reports the current state now and, only while recording, schedules
     * the next report in 2500 ms.
     */
    private fun armActivity() {
        removeCallbacks(activityPulse)
        reportActivity()
        if (recording) postDelayed(activityPulse, 2500)
    }

    /**
     * Repeats the activity report every 2.5 s until recording stops.
     */
    private val activityPulse: Runnable = Runnable {
        if (!recording) return@Runnable
        reportActivity()
        postDelayed(activityPulse, 2500)
    }

    /**
     * Example: during a video take the peer receives recording_video; after finish it receives
     * none.
     */
    private fun reportActivity() {
        if (activityPeerId.isEmpty()) return
        ChatRealtime.sendActivity(
            activityPeerId,
            when {
                !recording -> "none"
                videoMode -> "recording_video"
                else -> "recording_voice"
            }
        )
    }

    /**
     * Seconds are whole numbers from integer division of the elapsed milliseconds; for example,
     * 1999 ms publishes 1.
     */
    private fun publish() {
        if (!recording) onRecording?.invoke(false, false, 0)
        else onRecording?.invoke(true, locked, ((SystemClock.elapsedRealtime() - startedAt) / 1000).toInt())
    }

    /**
     * Runs every 80 ms while recording. It refreshes the published seconds, stops the take when a
     * call starts, and sends it automatically at 60 s.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!recording) return
            val t = (SystemClock.elapsedRealtime() - startedAt) / 1000.0
            val phase = CallEngine.current().phase
            if (phase != CallPhase.IDLE) {
                // A call arrived while holding the button: stop the take.
                keepInterrupted()
                return
            }
            // The 60 s limit sends the take as if the finger had been released normally.
            if (t >= 60) { finish(send = true); return }
            publish()
            postDelayed(this, 80)
        }
    }

    // ---- visuals ---------------------------------------------------------

    private fun applyTools() {
        // The panel and lock fade out while locked or while cancel is armed; otherwise they follow
        // the spring value.
        val a = if (locked || cancelArmed) 0f else tools.value
        panel.alpha = a; videoHighlight.alpha = if (videoMode) a else 0f; voiceHighlight.alpha = if (videoMode) 0f else a
        videoIcon.alpha = a; voiceIcon.alpha = a
        lockCircle.alpha = a; lockIcon.alpha = a; lockTick.alpha = (if (lockHot) 1f else 0.45f) * a
        // Example: at a spring value of 0.25 the parts sit 12 dp below their layout position; at 1
        // they reach it.
        val lift = (1f - tools.value) * dp(16f)
        panel.translationY = lift; videoHighlight.translationY = lift; voiceHighlight.translationY = lift
        videoIcon.translationY = lift; voiceIcon.translationY = lift
        lockCircle.translationY = lift; lockIcon.translationY = lift; lockTick.translationY = lift
    }

    /**
     * Recomputes every overlay alpha from the current flags; it is re-run after each change to
     * videoMode, cancelArmed, lockHot or locked.
     */
    private fun paintChrome() {
        // w is true when the video preview should show: video mode without cancel armed.
        val w = videoMode && !cancelArmed
        dim.alpha = if (w) 1f else 0f
        red.alpha = if (cancelArmed) 1f else 0f
        cancelIcon.alpha = if (cancelArmed) 1f else 0f
        cancelText.alpha = if (cancelArmed) 1f else 0f
        preview.alpha = if (w) 1f else 0f
        previewPlate.alpha = if (w) 1f else 0f
        ring.alpha = if (w) 1f else 0f
        flashButton.alpha = if (w) 1f else 0f
        flipButton.alpha = if (w) 1f else 0f
        val tools = recording && !locked && !cancelArmed
        if (tools) applyTools() else { panel.alpha = 0f; videoHighlight.alpha = 0f; voiceHighlight.alpha = 0f
            videoIcon.alpha = 0f; voiceIcon.alpha = 0f; lockCircle.alpha = 0f; lockIcon.alpha = 0f; lockTick.alpha = 0f }
        // Only the active mode's highlight stays visible, after applyTools has set both.
        videoHighlight.alpha = if (tools && videoMode) videoHighlight.alpha else 0f
        voiceHighlight.alpha = if (tools && !videoMode) voiceHighlight.alpha else 0f
        // The inactive mode icon is drawn at 184 of 255, about 72% opacity.
        videoIcon.imageAlpha = if (videoMode) 255 else 184
        voiceIcon.imageAlpha = if (videoMode) 184 else 255
        // The lock glyph is drawn open until the finger reaches the lock zone or the take is
        // locked.
        lockIcon.setImageBitmap(lockGlyph(!(lockHot || locked)))
        // The tick beside the lock is dimmed to 45% of the panel alpha until the finger is over
        // the lock.
        lockTick.alpha = if (tools) (if (lockHot) 1f else 0.45f) * panel.alpha else 0f
        wash.alpha = if (w && screenFlash) 0.92f else 0f
    }

    private enum class Zone { CANCEL, VIDEO, VOICE, LOCK, NONE }

    /**
     * Maps a point in this view to a zone, testing in order: the cancel strip, the mic circle, the
     * lock gap, then the panel corridor split by height.
     */
    private fun zoneAt(x: Float, y: Float): Zone {
        val p = place()
        if (x < width * 0.30f) return Zone.CANCEL
        // Staying on the mic itself selects voice.
        val voiceCenterRadius = dpf(36f) * 0.92f
        if (hypot(x - anchorX, y - anchorY) < voiceCenterRadius) return Zone.VOICE
        // Lock is the horizontal gap between the cancel area and the panel.
        val lockGap = RectF(
            width * 0.30f, p.panelTop - dpf(12f),
            p.panelLeft - dpf(4f), anchorY + dpf(42f)
        )
        // The lock is checked before the corridor, so where the gap and the corridor overlap left
        // of the panel the lock wins; on narrow layouts where the gap has no width, there is no
        // lock zone.
        if (lockGap.width() > 0 && lockGap.contains(x, y)) return Zone.LOCK
        // Inside the panel's corridor the mode plates pick the zone.
        val pillLeft = p.panelLeft - dp(36f); val pillRight = p.panelRight + dp(28f)
        if (x < pillLeft || x > pillRight) return Zone.NONE
        val slop = dp(11f)
        // Example at 1 dp per pixel with videoTop 1822 and voiceTop 1896: y up to 1885 picks
        // video, y up to 1988 picks voice, and anything lower is none.
        return if (y <= p.videoTop + dp(52f) + slop) Zone.VIDEO
        else if (y <= p.voiceTop + dp(52f) + dp(40f)) Zone.VOICE
        else Zone.NONE
    }

    /**
     * Pixel positions of the mode panel, its two 52 dp mode rows and the 44 dp lock circle.
     */
    private class Place(val panelLeft: Int, val panelTop: Int, val panelRight: Int,
                        val panelBottom: Int, val videoTop: Int, val voiceTop: Int,
                        val lockLeft: Int, val lockTop: Int)

    /**
     * Places the 56 × 154 dp panel above and slightly left of the mic. Example at 1 dp per pixel
     * with the anchor at (1000, 2000): the panel spans x 958–1014 and y 1804–1958, the video row
     * starts at 1822, the voice row at 1896, and the lock sits at x 906 beside the active row.
     */
    private fun place(): Place {
        val w = dp(56f); val h = dp(154f); val pad = dp(18f)
        val left = (anchorX + pad - dp(4f) - w).toInt()
        val top = (anchorY + pad - dp(60f) - h).toInt()
        val videoTop = top + dp(18f)
        val voiceTop = videoTop + dp(52f) + dp(22f)
        val activeTop = if (videoMode) videoTop else voiceTop
        val lockLeft = left - dp(52f)
        /**
         * Centres the 44 dp lock vertically on the active 52 dp row, so it moves with the mode.
         */
        val lockTop = activeTop + (dp(52f) - dp(44f)) / 2
        return Place(left, top, left + w, top + h, videoTop, voiceTop, lockLeft, lockTop)
    }

    /**
     * Lays out all children by hand: the full-screen dims, the centred cancel block, the square
     * preview frame with its buttons, and the panel and lock from place().
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l; val h = b - t
        dim.layout(0, 0, w, h); red.layout(0, 0, w, h); wash.layout(0, 0, w, h)

        val s = dp(44f)
        cancelText.measure(
            MeasureSpec.makeMeasureSpec(w - dp(40f), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(dp(28f), MeasureSpec.AT_MOST)
        )
        // Icon, spacing and label are centred as one block.
        val groupH = s + dp(10f) + cancelText.measuredHeight
        // The cancel block is centred vertically and nudged 20 dp upward.
        val cancelTop = ((h - groupH) / 2f - dp(20f)).toInt()
        cancelIcon.layout((w - s) / 2, cancelTop, (w + s) / 2, cancelTop + s)
        cancelText.layout((w - cancelText.measuredWidth) / 2, cancelIcon.bottom + dp(10f),
            (w + cancelText.measuredWidth) / 2, cancelIcon.bottom + dp(10f) + cancelText.measuredHeight)

        val pc = previewFrame(w, h)
        previewPlate.layout(pc.left.toInt(), pc.top.toInt(), pc.right.toInt(), pc.bottom.toInt())
        preview.layout(pc.left.toInt(), pc.top.toInt(), pc.right.toInt(), pc.bottom.toInt())
        ring.layout(pc.left.toInt(), pc.top.toInt(), pc.right.toInt(), pc.bottom.toInt())
        val side = pc.width()
        // Pivots sit at the centre so the pop scale grows from the middle of the circle.
        preview.pivotX = side / 2; preview.pivotY = side / 2
        previewPlate.pivotX = side / 2; previewPlate.pivotY = side / 2
        ring.pivotX = side / 2; ring.pivotY = side / 2
        // Re-orients the camera preview after its frame may have changed.
        if (videoMode) {
            circle?.orientPreview(preview)
        }

        val b2 = dp(48f)
        val raisedMode = liftsAboveKeyboard(h)
        val flashGap = dp(14f)
        // When raised, the button row is pulled up so its bottom stays at least 10 dp above the
        // composer; otherwise it sits 14 dp under the preview.
        val toolTop = if (raisedMode) {
            val limit = composerTop - dp(10f)
            val top = pc.bottom.toInt() + flashGap
            if (top + b2 > limit) limit - b2 else top
        } else {
            pc.bottom.toInt() + flashGap
        }
        // Two 48 dp buttons with a 20 dp gap, centred horizontally: flash on the left, flip on the
        // right.
        val pairW = b2 * 2 + dp(20f)
        flashButton.layout((w - pairW) / 2, toolTop, (w - pairW) / 2 + b2, toolTop + b2)
        flipButton.layout((w - pairW) / 2 + b2 + dp(20f), toolTop,
            (w - pairW) / 2 + pairW, toolTop + b2)

        val p = place()
        panel.layout(p.panelLeft, p.panelTop, p.panelRight, p.panelBottom)
        val hh = dp(44f)
        val hl = p.panelLeft + (dp(56f) - hh) / 2
        videoHighlight.layout(hl, p.videoTop + (dp(52f) - hh) / 2, hl + hh, p.videoTop + (dp(52f) - hh) / 2 + hh)
        voiceHighlight.layout(hl, p.voiceTop + (dp(52f) - hh) / 2, hl + hh, p.voiceTop + (dp(52f) - hh) / 2 + hh)
        videoIcon.layout(p.panelLeft, p.videoTop, p.panelRight, p.videoTop + dp(52f))
        voiceIcon.layout(p.panelLeft, p.voiceTop, p.panelRight, p.voiceTop + dp(52f))
        val l44 = dp(44f)
        lockCircle.layout(p.lockLeft, p.lockTop, p.lockLeft + l44, p.lockTop + l44)
        lockIcon.layout(p.lockLeft, p.lockTop, p.lockLeft + l44, p.lockTop + l44)
        // The tick next to the lock widens from 18 to 32 dp while lockHot is set, and it is
        // centred on the lock's vertical middle.
        val w2 = dp(if (lockHot) 32f else 18f); val h2 = dp(6f)
        val il = p.lockLeft + l44 + dp(6f); val it = p.lockTop + l44 / 2 - h2 / 2
        lockTick.layout(il, it, il + w2, it + h2)
    }

    /**
     * In video mode with the composer well above the mic (keyboard up), the
     * preview and its buttons are lifted above the composer.
     */
    private fun liftsAboveKeyboard(h: Int): Boolean = videoMode && composerTop > 1 &&
        h - (anchorY + dp(18f)) > dp(140f)

    /**
     * Computes the square preview frame. Normally the side is the width minus 16 dp insets,
     * limited by the height minus 220 dp but not below 200 dp, centred and raised by 6% of the
     * height. Example at 1 dp per pixel with a 400 × 800 view: side 368, left 16, top 168.
     */
    private fun previewFrame(w: Int, h: Int): RectF {
        val inset = dp(16f).toFloat()
        val available = w - inset * 2f
        val tool = dp(48f).toFloat()
        val raisedMode = liftsAboveKeyboard(h)
        if (!raisedMode) {
            val side = max(dp(200f).toFloat(), min(available, h - dp(220f).toFloat()))
            val left = (w - side) / 2f
            val top = (h - side) / 2f - h * 0.06f
            return RectF(left, top, left + side, top + side)
        }
        // In the raised case the slot between the top inset and the composer holds the preview
        // plus a 64 dp floor for the button row.
        val tight = max(safeTop, dp(47f)) + dp(12f)
        val composer = composerTop - dp(10f)
        val floor = tool + dp(16f)
        // Centre the preview plus its button row between the top inset and the
        // composer; push it up against the composer when it doesn't fit.
        val slot = max(0, composer - tight)
        // Example at 1 dp per pixel, 400 px wide: safeTop 24 and composerTop 500 give tight 59,
        // composer 490, slot 431, side min(368, 367) = 367 and top 59.
        val side = min(available, max(dp(96f).toFloat(), slot - floor))
        val pairH = floor + side
        val start = tight + max(0f, (slot - pairH) / 2f)
        val maxTop = composer - pairH
        // The frame is never placed higher than 8 dp from the top, even if that pushes it into the
        // composer.
        val top = max(dp(8f).toFloat(), if (start + pairH > composer) maxTop else start)
        val left = (w - side) / 2f
        return RectF(left, top, left + side, top + side)
    }

    private fun granted(p: String) = ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED

    /**
     * Builds a round translucent tool button that starts hidden.
     */
    private fun roundTool(icon: Bitmap) = ImageView(context).apply {
        setImageBitmap(icon); scaleType = ImageView.ScaleType.CENTER
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0x73000000); setStroke(dp(1f), 0x38FFFFFF) }
        visibility = GONE
    }
    private fun highlightPlate() = GradientDrawable().apply { cornerRadius = dpf(14f); setColor(ChatPalette.send) }

    // ---- canvas glyphs ---------------------------------------------------

    private fun videoGlyph() = glyph(21f) { c, s, p ->
        c.drawRoundRect(RectF(s * 0.06f, s * 0.28f, s * 0.62f, s * 0.72f), s * 0.12f, s * 0.12f, p)
        // The camera glyph is a rounded body plus a triangular lens on the right, given in
        // fractions of the bitmap side.
        val t = Path(); t.moveTo(s * 0.62f, s * 0.38f); t.lineTo(s * 0.94f, s * 0.24f)
        t.lineTo(s * 0.94f, s * 0.76f); t.lineTo(s * 0.62f, s * 0.62f); t.close(); c.drawPath(t, p)
    }
    /**
     * The mic glyph is a filled capsule, then a stroked cradle arc, stem and base.
     */
    private fun micGlyph() = glyph(21f) { c, s, p ->
        c.drawRoundRect(RectF(s * 0.34f, s * 0.08f, s * 0.66f, s * 0.52f), s * 0.16f, s * 0.16f, p)
        p.style = Paint.Style.STROKE; p.strokeWidth = s * 0.08f
        c.drawArc(RectF(s * 0.22f, s * 0.28f, s * 0.78f, s * 0.78f), 20f, 140f, false, p)
        c.drawLine(s * 0.5f, s * 0.78f, s * 0.5f, s * 0.92f, p)
        c.drawLine(s * 0.34f, s * 0.92f, s * 0.66f, s * 0.92f, p)
    }
    /**
     * Two stroked arcs with filled arrowheads at the upper right and lower left form the flip
     * glyph.
     */
    private fun rotateGlyph() = glyph(22f) { c, s, p ->
        p.style = Paint.Style.STROKE; p.strokeWidth = s * 0.09f
        c.drawArc(RectF(s * 0.18f, s * 0.18f, s * 0.82f, s * 0.82f), 40f, 200f, false, p)
        c.drawArc(RectF(s * 0.18f, s * 0.18f, s * 0.82f, s * 0.82f), 220f, 200f, false, p)
        p.style = Paint.Style.FILL
        val t = Path(); t.moveTo(s * 0.78f, s * 0.16f); t.lineTo(s * 0.78f, s * 0.38f); t.lineTo(s * 0.56f, s * 0.28f); t.close(); c.drawPath(t, p)
        val b = Path(); b.moveTo(s * 0.22f, s * 0.84f); b.lineTo(s * 0.22f, s * 0.62f); b.lineTo(s * 0.44f, s * 0.72f); b.close(); c.drawPath(b, p)
    }
    /**
     * The open lock's shackle arc is 140° starting at 200°, leaving a gap on one side; the closed
     * one spans 180°.
     */
    private fun lockGlyph(open: Boolean) = glyph(17f) { c, s, p ->
        p.style = Paint.Style.STROKE; p.strokeWidth = s * 0.12f
        c.drawRoundRect(RectF(s * 0.22f, s * 0.46f, s * 0.78f, s * 0.88f), s * 0.1f, s * 0.1f, p)
        val dx = if (open) 140f else 180f
        val sx = if (open) 200f else 180f
        c.drawArc(RectF(s * 0.30f, s * 0.12f, s * 0.70f, s * 0.58f), sx, dx, false, p)
    }
    /**
     * Renders a square white glyph of dpSize, at least 1 px, and passes the pixel side to the
     * drawing lambda so its fractions scale with density; round caps and joins apply to stroked
     * parts.
     */
    private fun glyph(dpSize: Float, draw: (Canvas, Float, Paint) -> Unit): Bitmap {
        val px = dp(dpSize).coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; style = Paint.Style.FILL
            strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
        draw(c, px.toFloat(), p)
        return bmp
    }
}
