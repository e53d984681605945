/*
 * A full-screen overlay that plays one chat video through an ExoPlayer inside a PlayerView child.
 * It draws every control itself on the canvas: back, title pill, menu, scrub bar, skip, play/pause
 * and save. show() resets all state, stops other chat playback and locks orientation. It then
 * prepares the player from the item's URI at once, or looks up a cached file on a single-thread
 * executor and posts the result back. sessionId goes up on each show, dismiss, detach and host
 * release, so posted results from an older session are dropped. The host must call onHostStop and
 * onHostStart around its own lifecycle so the player is released and rebuilt at the saved
 * position.
 */
package org.dalratra.media.viewer

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import org.dalratra.R
import org.dalratra.anim.spring.Spring
import org.dalratra.anim.spring.SpringAnimator
import org.dalratra.media.ChatMusicPlayback
import org.dalratra.media.ChatVideoStore
import org.dalratra.media.ChatVoicePlayback
import org.dalratra.media.VideoNotePlayerManager
import org.dalratra.model.ChatSeed
import org.dalratra.util.AndroidUtilities

/**
 * Starts GONE and becomes VISIBLE only through show(). Touch handling hit-tests the same rect
 * helpers that the draw code uses, so moving a control means changing only its rect function.
 */
class VideoViewerOverlay(context: Context) : ViewGroup(context) {
  /**
   * Inflated with attachToRoot false and added in init. The built-in controller is off because the
   * overlay draws its own controls, and FIT letterboxes the whole frame on black.
   */
  private val playerView = (LayoutInflater.from(context).inflate(R.layout.chat_video_player_view, this, false) as PlayerView).apply {
    useController = false
    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
    setShutterBackgroundColor(Color.BLACK)
  }
  /**
   * A var because onDetachedFromWindow shuts it down and onAttachedToWindow replaces it. With one
   * thread, cache lookups and saves run one after another.
   */
  private var io = Executors.newSingleThreadExecutor()
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  /**
   * Starts at 1, so the chrome is shown. Each step stores the value in chromeProgress and redraws,
   * and drawChrome turns that value into fade and slide.
   */
  private val chromeSpring = SpringAnimator(1f, CHROME, 0.001f) { chromeProgress = it; invalidate() }
  private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = AndroidUtilities.dpf(2f); strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
  }
  private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER }
  // Bumped on every show/dismiss so stale background results are ignored.
  private var sessionId = 0
  private var seed: ChatSeed? = null
  private var senderName = ""
  private var dateText = ""
  private var sourceUri: Uri? = null
  private var player: ExoPlayer? = null
  private var onDismiss: (() -> Unit)? = null
  private var onShowInChat: (() -> Unit)? = null
  /**
   * The target state, toggled by taps; chromeProgress is the animated value that trails it.
   */
  private var chromeVisible = true
  /**
   * Ranges from 0 to 1. Taps on controls and the start of a scrub only count while it is above
   * 0.001, so hidden controls cannot be hit.
   */
  private var chromeProgress = 1f
  private var menuOpen = false
  private var dismissing = false
  /**
   * Together with hasFrame this picks the centered spinner (no frame yet) or the small waiting
   * label above the scrub bar (a frame was already rendered).
   */
  private var isBuffering = true
  private var hasFrame = false
  private var positionMs = 0L
  /**
   * Serves as the timeline length for skip, scrub and the time labels. While it is zero, skip does
   * nothing and a scrub seeks to 0.
   */
  private var durationMs = 0L
  private var buffered = 0f
  /**
   * Holds the finger's position along the bar while scrubbing. The ticker stops overwriting
   * positionMs during a scrub, so the bar follows the finger.
   */
  private var scrubFraction = 0f
  private var scrubbing = false
  private var resumeAfterScrub = false
  private var isSaving = false
  /**
   * Shown in a pill above the scrub bar and cleared 1.4 s after being set.
   */
  private var saveStatus: String? = null
  private var playbackError: String? = null
  /**
   * Keeps the play/pause intent across host stop and start. A newly prepared player only plays
   * when both this and hostStarted are true.
   */
  private var playWhenPrepared = true
  private var hostStarted = true
  /**
   * Non-null exactly while orientation is locked and the observer is registered. lockOrientation
   * and restoreOrientation both use it as their guard.
   */
  private var orientationActivity: Activity? = null
  /**
   * Runs on the main looper and re-applies the orientation lock when the auto-rotate setting
   * changes while the overlay is open.
   */
  private val orientationObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
    override fun onChange(selfChange: Boolean) { orientationActivity?.let(::applyPlayerOrientation) }
  }
  private var previousOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
  private var touchDownX = 0f
  private var touchDownY = 0f
  private var touchMoved = false
  // Polls playback position and buffering progress while a player exists.
  private val ticker = object : Runnable {
    override fun run() {
      // Returning without reposting ends the loop once the player is gone. preparePlayer and
      // releasePlayer also remove any pending run.
      val current = player ?: return
      if (!scrubbing) {
        positionMs = current.currentPosition.coerceAtLeast(0L)
        // Only a set, positive duration replaces durationMs, so C.TIME_UNSET keeps the earlier
        // value from show().
        current.duration.takeIf { it != C.TIME_UNSET && it > 0L }?.let { durationMs = it }
        // Turns a percentage into a fraction, for example 75 becomes 0.75.
        buffered = (current.bufferedPercentage / 100f).coerceIn(0f, 1f)
      }
      invalidate()
      postDelayed(this, 250L)
    }
  }

  init {
    setWillNotDraw(false)
    setBackgroundColor(Color.BLACK)
    visibility = GONE
    // Being clickable lets the overlay consume touches. The large translationZ keeps it above
    // sibling views, and the null outline provider means no elevation shadow is cast.
    isClickable = true
    outlineProvider = null
    translationZ = AndroidUtilities.dpf(128f)
    addView(playerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
  }

  fun show(item: ChatSeed, senderName: String, date: String, dismissCallback: () -> Unit, showInChatCallback: () -> Unit) {
    // With neither a name nor a URI there is nothing to play, and no state is touched.
    if (item.videoName == null && item.videoUri == null) return
    // The captured value lets the background lookup below tell whether a newer show or a dismiss
    // has happened since.
    val generation = ++sessionId
    dismissing = false
    // Also clears sourceUri, so an earlier video cannot be saved or restarted.
    releasePlayer()
    this.seed = item
    this.senderName = senderName
    this.dateText = date
    onDismiss = dismissCallback
    onShowInChat = showInChatCallback
    chromeVisible = true
    chromeSpring.snapTo(1f)
    menuOpen = false
    isBuffering = true
    hasFrame = false
    positionMs = 0L
    // videoDuration is in seconds (65 becomes 65000 ms), so the bar shows a total before the
    // player reports its own.
    durationMs = item.videoDuration * 1000L
    buffered = 0f
    isSaving = false
    saveStatus = null
    playbackError = null
    playWhenPrepared = true
    visibility = VISIBLE
    // Stops other chat media so only this video is heard.
    VideoNotePlayerManager.stop()
    ChatMusicPlayback.shared.stopIfNeeded()
    ChatVoicePlayback.shared.stopIfNeeded()
    lockOrientation()
    // Because also() returns the parsed Uri, the elvis branch runs only when videoUri is null. A
    // URI therefore wins over a cached file name.
    item.videoUri?.let {
      Uri.parse(it).also { uri ->
        sourceUri = uri
        preparePlayer(uri)
      }
    } ?: item.videoName?.let { file ->
      io.execute {
        // Runs on the io thread; the outcome is handed back to the main thread through post.
        val localFile = ChatVideoStore.cachedFile(context, file)
        post {
          // Drops the result if another show or dismiss has bumped the session, or if the overlay
          // is hidden.
          if (generation != sessionId || visibility != VISIBLE) return@post
          if (seed?.id == item.id && localFile != null) {
            val uri = Uri.fromFile(localFile)
            sourceUri = uri
            // If the host is stopped, only sourceUri is stored, and onHostStart prepares the
            // player later.
            if (hostStarted) preparePlayer(uri)
          } else if (localFile == null) {
            // A missing file ends the wait with an error label. playbackError also stops
            // onHostStart from retrying.
            playbackError = "Не удалось открыть видео"
            isBuffering = false
            invalidate()
          }
        }
      }
    }
  }

  fun dismiss() {
    // The guard makes repeated calls harmless. dismissing stays true until the next show resets
    // it.
    if (visibility != VISIBLE || dismissing) return
    dismissing = true
    sessionId += 1
    chromeSpring.stop()
    visibility = GONE
    releasePlayer()
    restoreOrientation()
    // The callbacks are cleared before the captured one is invoked, so a re-entrant dismiss cannot
    // run them twice.
    val callback = onDismiss
    onDismiss = null
    onShowInChat = null
    callback?.invoke()
  }

  val isShowing: Boolean get() = visibility == VISIBLE
  /** Showing and not on its way out. */
  val isReallyOpen: Boolean get() = isShowing && !dismissing

  fun handleBack(): Boolean {
    if (visibility != VISIBLE) return false
    // Back first closes an open menu and only then dismisses. It returns true whenever the overlay
    // is visible, so the host treats back as handled.
    if (menuOpen) { menuOpen = false; invalidate() } else dismiss()
    return true
  }

  /**
   * Builds a new ExoPlayer on each call. Callers release any previous one first: show through
   * releasePlayer, and onHostStart only when player is null.
   */
  private fun preparePlayer(uri: Uri) {
    val exo = ExoPlayer.Builder(context.applicationContext).build()
    player = exo
    playerView.player = exo
    exo.addListener(object : Player.Listener {
      override fun onPlaybackStateChanged(playbackState: Int) {
        isBuffering = playbackState == Player.STATE_BUFFERING
        if (playbackState == Player.STATE_READY) exo.duration.takeIf { it != C.TIME_UNSET && it > 0L }?.let { durationMs = it }
        invalidate()
      }
      override fun onRenderedFirstFrame() { hasFrame = true; isBuffering = false; invalidate() }
      override fun onIsPlayingChanged(isPlaying: Boolean) { invalidate() }
      // Releases the failed player but clears the field only if it still holds this instance, so
      // an older player's error cannot null a newer one.
      override fun onPlayerError(error: PlaybackException) {
        playbackError = "Не удалось открыть видео"
        isBuffering = false
        removeCallbacks(ticker)
        playerView.player = null
        if (player === exo) player = null
        exo.release()
        invalidate()
      }
    })
    exo.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
    exo.setMediaItem(MediaItem.fromUri(uri))
    // Resumes from the position saved by onHostStop; show resets it to 0.
    if (positionMs > 0L) exo.seekTo(positionMs)
    exo.prepare()
    exo.playWhenReady = hostStarted && playWhenPrepared
    // Removing before posting keeps exactly one ticker loop running.
    removeCallbacks(ticker)
    post(ticker)
  }

  /**
   * Passing false keeps the Uri across a host stop so onHostStart can rebuild the player.
   */
  private fun releasePlayer(clearSource: Boolean = true) {
    removeCallbacks(ticker)
    playerView.player = null
    player?.release()
    player = null
    if (clearSource) sourceUri = null
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val w = MeasureSpec.getSize(widthMeasureSpec)
    val h = MeasureSpec.getSize(heightMeasureSpec)
    setMeasuredDimension(w, h)
    // The player view always fills the overlay exactly.
    playerView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    playerView.layout(0, 0, r - l, b - t)
  }

  override fun dispatchDraw(canvas: Canvas) {
    // The chrome is drawn after the children so it sits above the video frame.
    super.dispatchDraw(canvas)
    if (visibility != VISIBLE) return
    // The spinner shows while no frame has been rendered yet, or together with an error label.
    if ((isBuffering && !hasFrame) || playbackError != null) drawLoading(canvas)
    if (chromeProgress > 0.001f) drawChrome(canvas)
  }

  private fun drawLoading(canvas: Canvas) {
    val cx = width / 2f
    val cy = height / 2f
    paint.color = Color.WHITE
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = AndroidUtilities.dpf(2.5f)
    // Completes one turn per second. For example, uptime 2250 gives progress 0.25, so the arc
    // starts at 0°.
    val progress = (SystemClock.uptimeMillis() % 1_000L) / 1_000f
    canvas.drawArc(RectF(cx - AndroidUtilities.dpf(19f), cy - AndroidUtilities.dpf(19f), cx + AndroidUtilities.dpf(19f), cy + AndroidUtilities.dpf(19f)), progress * 360f - 90f, 285f, false, paint)
    // Redraws continue only without an error, so the error state leaves the arc still.
    if (playbackError == null) postInvalidateOnAnimation()

    paint.style = Paint.Style.FILL
    text.textSize = AndroidUtilities.sp(14f)
    val label = playbackError ?: "Ожидание видео…"
    val labelWidth = text.measureText(label)
    val pill = RectF(cx - (labelWidth + AndroidUtilities.dpf(28f)) / 2f, cy + AndroidUtilities.dpf(31f), cx + (labelWidth + AndroidUtilities.dpf(28f)) / 2f, cy + AndroidUtilities.dpf(67f))
    paint.color = 0x6B000000
    canvas.drawRoundRect(pill, pill.height() / 2f, pill.height() / 2f, paint)
    canvas.drawText(label, cx, pill.centerY() - (text.ascent() + text.descent()) / 2f, text)
  }

  private fun drawChrome(canvas: Canvas) {
    // At chromeProgress 0.5 the alpha is 127 and the top and bottom groups move halfway out, in
    // opposite directions.
    val alpha = (255f * chromeProgress).toInt()
    val topOffset = -(1f - chromeProgress) * AndroidUtilities.dpf(24f)
    val bottomOffset = (1f - chromeProgress) * AndroidUtilities.dpf(24f)
    canvas.save(); canvas.translate(0f, topOffset); drawTop(canvas, alpha); canvas.restore()
    canvas.save(); canvas.translate(0f, bottomOffset); drawBottom(canvas, alpha); canvas.restore()
    // The menu is faded with the chrome but not shifted.
    if (menuOpen) drawMenu(canvas, alpha)
  }

  private fun drawTop(canvas: Canvas, alpha: Int) {
    drawGlassCircle(canvas, backRect(), alpha)
    drawBackIcon(canvas, backRect(), alpha)
    // The back button is always drawn; the title pill and the more button only when a seed is set.
    if (seed == null) return
    if (senderName.isNotBlank() || dateText.isNotBlank()) {
      val pill = titlePillRect(senderName, dateText)
      paint.color = Color.argb((0.14f * alpha).toInt(), 255, 255, 255)
      canvas.drawRoundRect(pill, pill.height() / 2f, pill.height() / 2f, paint)
      text.alpha = alpha
      // With both lines present, the bold name sits near the pill top and the dimmer date near its
      // bottom. Setting text.color overrides the alpha set above.
      if (senderName.isNotBlank() && dateText.isNotBlank()) {
        text.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        text.textSize = AndroidUtilities.sp(14f)
        canvas.drawText(ellipsize(senderName, pill.width() - AndroidUtilities.dpf(36f)), pill.centerX(), pill.top + AndroidUtilities.dpf(20f), text)
        text.typeface = Typeface.DEFAULT
        text.textSize = AndroidUtilities.sp(12f)
        text.color = Color.argb((alpha * 0.68f).toInt(), 255, 255, 255)
        canvas.drawText(ellipsize(dateText, pill.width() - AndroidUtilities.dpf(36f)), pill.centerX(), pill.bottom - AndroidUtilities.dpf(9f), text)
      } else {
        val line = senderName.ifBlank { dateText }
        text.typeface = if (senderName.isNotBlank()) Typeface.create(Typeface.DEFAULT, Typeface.BOLD) else Typeface.DEFAULT
        text.textSize = if (senderName.isNotBlank()) AndroidUtilities.sp(14f) else AndroidUtilities.sp(12f)
        canvas.drawText(ellipsize(line, pill.width() - AndroidUtilities.dpf(36f)), pill.centerX(), pill.centerY() - (text.ascent() + text.descent()) / 2f, text)
      }
      // Setting white also resets the text alpha to 255 for the next drawer.
      text.color = Color.WHITE
    }
    drawGlassCircle(canvas, moreRect(), alpha)
    drawMoreIcon(canvas, moreRect(), alpha)
  }

  private fun drawBottom(canvas: Canvas, alpha: Int) {
    val r = scrubRect()
    paint.color = Color.argb((0.22f * alpha).toInt(), 255, 255, 255)
    canvas.drawRoundRect(r, r.height() / 2f, r.height() / 2f, paint)
    // The buffered bar extends to the larger of the two fractions, so it never ends short of the
    // white progress bar.
    val progress = if (scrubbing) scrubFraction else playbackFraction()
    paint.color = Color.argb((0.72f * alpha).toInt(), 51, 144, 236)
    canvas.drawRoundRect(RectF(r.left, r.top, r.left + r.width() * max(buffered, progress), r.bottom), r.height() / 2f, r.height() / 2f, paint)
    paint.color = Color.argb(alpha, 255, 255, 255)
    canvas.drawRoundRect(RectF(r.left, r.top, r.left + r.width() * progress, r.bottom), r.height() / 2f, r.height() / 2f, paint)

    text.alpha = alpha
    text.typeface = Typeface.MONOSPACE
    text.textSize = AndroidUtilities.sp(12f)
    text.textAlign = Paint.Align.LEFT
    // Subtracting the ascent puts the top of the text at a fixed gap below the bar, not its
    // baseline.
    val timeY = r.centerY() - AndroidUtilities.dpf(16f) + AndroidUtilities.dpf(39f) - text.fontMetrics.ascent
    canvas.drawText(formatTime(if (scrubbing) (durationMs * scrubFraction).toLong() else positionMs), r.left, timeY, text)
    text.textAlign = Paint.Align.RIGHT
    canvas.drawText(formatTime(durationMs), r.right, timeY, text)
    // Shown only for non-file sources that are below 0.999 loaded. For example, 0.42 is shown as
    // 42.
    if (buffered < 0.999f && sourceUri?.scheme != "file") {
      text.textAlign = Paint.Align.CENTER
      canvas.drawText("Загружено ${(buffered * 100).toInt()}%", r.centerX(), timeY, text)
    }
    text.typeface = Typeface.DEFAULT
    text.textAlign = Paint.Align.CENTER
    drawReplayIcon(canvas, replayRect(), alpha, false)
    drawGlassCircle(canvas, playRect(), alpha)
    drawPlayPauseIcon(canvas, playRect(), alpha)
    drawReplayIcon(canvas, forwardRect(), alpha, true)
    drawGlassCircle(canvas, downloadRect(), alpha)
    drawDownloadIcon(canvas, downloadRect(), alpha)
    saveStatus?.let { status ->
      text.textSize = AndroidUtilities.sp(12f)
      text.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
      val width = text.measureText(status)
      val pill = RectF(this.width / 2f - (width + AndroidUtilities.dpf(24f)) / 2f, scrubRect().top - AndroidUtilities.dpf(44f), this.width / 2f + (width + AndroidUtilities.dpf(24f)) / 2f, scrubRect().top - AndroidUtilities.dpf(12f))
      paint.color = Color.argb((alpha * 0.14f).toInt(), 255, 255, 255)
      canvas.drawRoundRect(pill, pill.height() / 2f, pill.height() / 2f, paint)
      canvas.drawText(status, pill.centerX(), pill.centerY() - (text.ascent() + text.descent()) / 2f, text)
    }
    // Once a frame exists, rebuffering shows this small label instead of the centered spinner.
    if (isBuffering && hasFrame) {
      text.textSize = AndroidUtilities.sp(13f)
      canvas.drawText("Ожидание видео…", this.width / 2f, scrubRect().top - AndroidUtilities.dpf(16f), text)
    }
    text.alpha = 255
  }

  private fun drawMenu(canvas: Canvas, alpha: Int) {
    val r = menuRect()
    paint.color = Color.argb((alpha * 0.94f).toInt(), 38, 38, 40)
    canvas.drawRoundRect(r, AndroidUtilities.dpf(12f), AndroidUtilities.dpf(12f), paint)
    text.alpha = alpha
    text.textSize = AndroidUtilities.sp(14f)
    text.typeface = Typeface.DEFAULT
    canvas.drawText("Показать в чате", r.centerX(), r.centerY() - (text.ascent() + text.descent()) / 2f, text)
  }

  /**
   * Intercepts everything while visible, so the PlayerView never receives touches.
   */
  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = visibility == VISIBLE

  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (visibility != VISIBLE) return false
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        touchDownX = event.x; touchDownY = event.y; touchMoved = false
        // Starts a scrub only while the chrome is visible and inside the taller touch band around
        // the thin bar. It also pauses the video and remembers whether it was playing.
        if (chromeProgress > 0.001f && scrubTouchRect().contains(event.x, event.y)) {
          scrubbing = true; resumeAfterScrub = player?.isPlaying == true; player?.pause(); updateScrub(event.x)
        }
      }
      MotionEvent.ACTION_MOVE -> {
        // Moving more than 8 units on either axis stops the release from counting as a tap.
        if (abs(event.x - touchDownX) > AndroidUtilities.dpf(8f) || abs(event.y - touchDownY) > AndroidUtilities.dpf(8f)) touchMoved = true
        if (scrubbing) updateScrub(event.x)
      }
      MotionEvent.ACTION_UP -> when {
        // Seeks to fraction × duration. For example, 0.25 of 120000 becomes 30000. positionMs is
        // set at once so the bar does not jump back before the next tick.
        scrubbing -> { updateScrub(event.x); player?.seekTo((durationMs * scrubFraction).toLong()); positionMs = (durationMs * scrubFraction).toLong(); scrubbing = false; if (resumeAfterScrub) player?.play(); resumeAfterScrub = false; invalidate() }
        !touchMoved -> handleTap(event.x, event.y)
      }
      // A cancelled scrub resumes playback without seeking.
      MotionEvent.ACTION_CANCEL -> { if (scrubbing && resumeAfterScrub) player?.play(); scrubbing = false; resumeAfterScrub = false }
    }
    return true
  }

  private fun handleTap(x: Float, y: Float) {
    // The callback is captured before dismiss clears it and invoked after the overlay is hidden.
    if (menuOpen && menuRect().contains(x, y)) {
      menuOpen = false
      val callback = onShowInChat
      dismiss()
      callback?.invoke()
      return
    }
    // Any other tap while the menu is open only closes it.
    if (menuOpen) { menuOpen = false; invalidate(); return }
    when {
      // Branch order sets priority. A tap that hits no control, or any tap while the chrome is
      // hidden, toggles the chrome.
      chromeProgress > 0.001f && backRect().contains(x, y) -> dismiss()
      moreRect().contains(x, y) && chromeProgress > 0.001f -> { menuOpen = true; invalidate() }
      replayRect().contains(x, y) && chromeProgress > 0.001f -> skip(-10_000L)
      playRect().contains(x, y) && chromeProgress > 0.001f -> togglePlayback()
      forwardRect().contains(x, y) && chromeProgress > 0.001f -> skip(10_000L)
      downloadRect().contains(x, y) && chromeProgress > 0.001f -> saveVideo()
      else -> setChromeVisible(!chromeVisible)
    }
  }

  private fun togglePlayback() {
    val current = player ?: return
    if (current.isPlaying) current.pause() else {
      // Restarts from 0 when within 50 ms of the end. For example, position 29960 of 30000 seeks
      // to 0 before playing.
      if (durationMs > 0 && positionMs >= durationMs - 50L) current.seekTo(0L)
      current.play()
    }
    invalidate()
  }

  private fun skip(delta: Long) {
    val current = player ?: return
    if (durationMs <= 0L) return
    // Clamped to the timeline. For example, position 5000 with delta -10000 gives 0.
    val target = (positionMs + delta).coerceIn(0L, durationMs)
    current.seekTo(target); positionMs = target; invalidate()
  }

  private fun updateScrub(x: Float) {
    val r = scrubRect()
    // Clamped to the bar, so a finger halfway along gives 0.5 and one past the right end gives 1.
    scrubFraction = ((x - r.left) / r.width()).coerceIn(0f, 1f)
    invalidate()
  }

  private fun setChromeVisible(value: Boolean) {
    chromeVisible = value
    // Hiding the chrome also closes the menu, since the menu is only drawn with the chrome.
    if (!value) menuOpen = false
    chromeSpring.animateTo(if (value) 1f else 0f)
  }

  private fun saveVideo() {
    if (isSaving) return
    // Below Q without write permission, the host's hook is asked and the save retries on grant. If
    // the hook is unset, the tap does nothing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      requestLegacyWritePermission?.invoke { granted ->
        if (visibility != VISIBLE) return@invoke
        if (granted) saveVideo() else {
          saveStatus = "Нет доступа к хранилищу"
          invalidate()
          postDelayed({ saveStatus = null; invalidate() }, 1_400L)
        }
      }
      return
    }
    // Without a known source, for example while the cache lookup is still running, nothing is
    // saved.
    val uri = sourceUri ?: return
    val session = sessionId
    isSaving = true
    invalidate()
    io.execute {
      // runCatching turns any failure in creating, copying or publishing into ok = false.
      val ok = runCatching {
        val values = ContentValues().apply {
          // A timestamp name gives each save its own entry.
          val name = "mchat_${System.currentTimeMillis()}.mp4"
          put(MediaStore.MediaColumns.DISPLAY_NAME, name)
          put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
          // On Q and later, the item is placed under Movies/Mchat and kept pending until written.
          // Older versions need an absolute DATA path in the public Movies folder instead.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Mchat")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
          } else {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Mchat").apply { mkdirs() }
            put(MediaStore.MediaColumns.DATA, File(dir, name).absolutePath)
          }
        }
        val resolver = context.contentResolver
        val target = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) ?: error("Unable to create media item")
        try {
          // A null stream on either side raises an error, so the cleanup below runs.
          resolver.openOutputStream(target)?.use { output -> resolver.openInputStream(uri)?.use { input -> input.copyTo(output) } ?: error("Unable to read source video") } ?: error("Unable to open media item")
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            // Clearing IS_PENDING makes the item visible, and exactly one row must be updated.
            check(resolver.update(target, values, null, null) == 1) { "Unable to publish video" }
          }
        } catch (error: Throwable) { resolver.delete(target, null, null); throw error }
      }.isSuccess
      post {
        // A stale result is dropped. isSaving is then reset by the next show.
        if (session != sessionId || visibility != VISIBLE) return@post
        isSaving = false
        saveStatus = if (ok) "Сохранено в Галерею" else "Не удалось сохранить"
        invalidate()
        postDelayed({ saveStatus = null; invalidate() }, 1_400L)
      }
    }
  }

  /**
   * For example, 30000 of 120000 gives 0.25. It gives 0 while the duration is unknown.
   */
  private fun playbackFraction(): Float = if (scrubbing) scrubFraction else durationMs.takeIf { it > 0L }?.let { positionMs.toFloat() / it }?.coerceIn(0f, 1f) ?: 0f
  /**
   * Falls back to 0 when no root insets are available, for example before attach.
   */
  private fun topInset(): Float = ViewCompat.getRootWindowInsets(this)?.getInsets(WindowInsetsCompat.Type.statusBars())?.top?.toFloat() ?: 0f
  private fun bottomInset(): Float = ViewCompat.getRootWindowInsets(this)?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom?.toFloat() ?: 0f
  private fun backRect(): RectF = RectF(AndroidUtilities.dpf(18f), topInset() + AndroidUtilities.dpf(10f), AndroidUtilities.dpf(64f), topInset() + AndroidUtilities.dpf(56f))
  private fun moreRect(): RectF {
    return RectF(width - AndroidUtilities.dpf(64f), topInset() + AndroidUtilities.dpf(10f), width - AndroidUtilities.dpf(18f), topInset() + AndroidUtilities.dpf(56f))
  }

  /**
   * Sized from the wider line plus padding and clamped between a minimum and the width left beside
   * the two round buttons. It changes text.textSize as a side effect, which the drawers set again.
   */
  private fun titlePillRect(title: String, date: String): RectF {
    text.textSize = AndroidUtilities.sp(14f)
    val titleWidth = if (title.isNotBlank()) text.measureText(title) else 0f
    text.textSize = AndroidUtilities.sp(12f)
    val dateWidth = if (date.isNotBlank()) text.measureText(date) else 0f
    val maxWidth = (width - AndroidUtilities.dpf(150f)).coerceAtLeast(AndroidUtilities.dpf(80f))
    val pillWidth = (max(titleWidth, dateWidth) + AndroidUtilities.dpf(36f)).coerceIn(AndroidUtilities.dpf(80f), maxWidth)
    val pillHeight = AndroidUtilities.dpf(if (title.isNotBlank() && date.isNotBlank()) 52f else 40f)
    val top = topInset() + AndroidUtilities.dpf(10f)
    return RectF(width / 2f - pillWidth / 2f, top, width / 2f + pillWidth / 2f, top + pillHeight)
  }

  // Binary search for the longest prefix that fits with a trailing ellipsis.
  private fun ellipsize(value: String, maxWidth: Float): String {
    if (text.measureText(value) <= maxWidth) return value
    var left = 0
    var right = value.length
    while (left < right) {
      // Rounding middle up makes left = middle always move forward. The loop ends with the longest
      // fitting prefix, which may be empty and leave only the ellipsis.
      val middle = (left + right + 1) / 2
      if (text.measureText(value.substring(0, middle) + "…") <= maxWidth) left = middle else right = middle - 1
    }
    return value.substring(0, left) + "…"
  }
  private fun scrubRect(): RectF {
    // The text size is saved and restored because this runs mid-draw and in drawTop's callers.
    val old = text.textSize
    text.textSize = AndroidUtilities.sp(12f)
    val timeHeight = text.fontMetrics.descent - text.fontMetrics.ascent
    text.textSize = old
    // Placed above the navigation inset, leaving room below for the time row and the control
    // buttons.
    val scrubTop = height - bottomInset() - AndroidUtilities.dpf(82f) - AndroidUtilities.dpf(53f) - timeHeight + AndroidUtilities.dpf(13.5f)
    return RectF(
      AndroidUtilities.dpf(18f),
      scrubTop,
      width - AndroidUtilities.dpf(18f),
      scrubTop + AndroidUtilities.dpf(5f)
    )
  }
  private fun scrubTouchRect(): RectF { val r = scrubRect(); return RectF(r.left, r.centerY() - AndroidUtilities.dpf(16f), r.right, r.centerY() + AndroidUtilities.dpf(16f)) }
  /**
   * The control row is centered a fixed distance above the navigation bar inset.
   */
  private fun controlsCenterY(): Float = height - bottomInset() - AndroidUtilities.dpf(50f)
  private fun replayRect(): RectF = centeredRect(width / 2f - AndroidUtilities.dpf(92f), controlsCenterY(), AndroidUtilities.dpf(52f))
  private fun playRect(): RectF = centeredRect(width / 2f, controlsCenterY(), AndroidUtilities.dpf(64f))
  private fun forwardRect(): RectF = centeredRect(width / 2f + AndroidUtilities.dpf(92f), controlsCenterY(), AndroidUtilities.dpf(52f))
  private fun downloadRect(): RectF = centeredRect(width - AndroidUtilities.dpf(41f), controlsCenterY(), AndroidUtilities.dpf(46f))
  private fun menuRect(): RectF {
    return RectF(width - AndroidUtilities.dpf(190f), topInset() + AndroidUtilities.dpf(64f), width - AndroidUtilities.dpf(18f), topInset() + AndroidUtilities.dpf(112f))
  }
  private fun centeredRect(cx: Float, cy: Float, size: Float) = RectF(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f)
  /**
   * Sets FILL explicitly because drawLoading leaves the shared paint in STROKE mode before
   * switching back.
   */
  private fun drawGlassCircle(canvas: Canvas, r: RectF, alpha: Int) { paint.color = Color.argb((alpha * 0.14f).toInt(), 255, 255, 255); paint.style = Paint.Style.FILL; canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 2f, paint) }
  private fun drawBackIcon(canvas: Canvas, r: RectF, alpha: Int) {
    stroke.alpha = alpha
    val cx = r.centerX()
    val cy = r.centerY()
    val path = Path().apply {
      moveTo(cx + AndroidUtilities.dpf(7f), cy - AndroidUtilities.dpf(8f))
      lineTo(cx - AndroidUtilities.dpf(2f), cy)
      lineTo(cx + AndroidUtilities.dpf(7f), cy + AndroidUtilities.dpf(8f))
    }
    canvas.drawPath(path, stroke)
  }
  /**
   * Three dots at offsets -6, 0 and +6 around the center.
   */
  private fun drawMoreIcon(canvas: Canvas, r: RectF, alpha: Int) { paint.color = Color.argb(alpha, 255, 255, 255); for (i in -1..1) canvas.drawCircle(r.centerX() + AndroidUtilities.dpf(i * 6f), r.centerY(), AndroidUtilities.dpf(1.6f), paint) }
  private fun drawPlayPauseIcon(canvas: Canvas, r: RectF, alpha: Int) {
    paint.color = Color.argb(alpha, 255, 255, 255)
    val cx = r.centerX()
    val cy = r.centerY()
    // Reflects isPlaying at draw time; onIsPlayingChanged invalidates so the icon flips.
    if (player?.isPlaying == true) {
      canvas.drawRoundRect(RectF(cx - AndroidUtilities.dpf(7f), cy - AndroidUtilities.dpf(11f), cx - AndroidUtilities.dpf(2f), cy + AndroidUtilities.dpf(11f)), AndroidUtilities.dpf(2f), AndroidUtilities.dpf(2f), paint)
      canvas.drawRoundRect(RectF(cx + AndroidUtilities.dpf(2f), cy - AndroidUtilities.dpf(11f), cx + AndroidUtilities.dpf(7f), cy + AndroidUtilities.dpf(11f)), AndroidUtilities.dpf(2f), AndroidUtilities.dpf(2f), paint)
    } else {
      val path = Path().apply { moveTo(cx - AndroidUtilities.dpf(7f), cy - AndroidUtilities.dpf(11f)); lineTo(cx + AndroidUtilities.dpf(11f), cy); lineTo(cx - AndroidUtilities.dpf(7f), cy + AndroidUtilities.dpf(11f)); close() }
      canvas.drawPath(path, paint)
    }
  }
  private fun drawReplayIcon(canvas: Canvas, r: RectF, alpha: Int, forward: Boolean) {
    stroke.alpha = alpha
    stroke.strokeWidth = AndroidUtilities.dpf(1.8f)
    val cx = r.centerX()
    val cy = r.centerY()
    val arc = RectF(cx - AndroidUtilities.dpf(10f), cy - AndroidUtilities.dpf(10f), cx + AndroidUtilities.dpf(10f), cy + AndroidUtilities.dpf(10f))
    // The two arcs mirror each other: forward sweeps clockwise from -70°, backward
    // counterclockwise from 110°.
    canvas.drawArc(arc, if (forward) -70f else 110f, if (forward) 285f else -285f, false, stroke)
    text.alpha = alpha
    text.textSize = AndroidUtilities.sp(9f)
    text.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    canvas.drawText("10", cx, cy - (text.ascent() + text.descent()) / 2f, text)
  }
  private fun drawDownloadIcon(canvas: Canvas, r: RectF, alpha: Int) {
    // While a save runs, the arrow is replaced by a three-quarter arc.
    if (isSaving) {
      stroke.alpha = alpha
      canvas.drawArc(centeredRect(r.centerX(), r.centerY(), AndroidUtilities.dpf(20f)), -90f, 270f, false, stroke)
      return
    }
    stroke.alpha = alpha
    val cx = r.centerX()
    val cy = r.centerY()
    canvas.drawLine(cx, cy - AndroidUtilities.dpf(8f), cx, cy + AndroidUtilities.dpf(5f), stroke)
    val arrow = Path().apply {
      moveTo(cx - AndroidUtilities.dpf(5f), cy + AndroidUtilities.dpf(1f))
      lineTo(cx, cy + AndroidUtilities.dpf(6f))
      lineTo(cx + AndroidUtilities.dpf(5f), cy + AndroidUtilities.dpf(1f))
    }
    canvas.drawPath(arrow, stroke)
    canvas.drawLine(cx - AndroidUtilities.dpf(7f), cy + AndroidUtilities.dpf(9f), cx + AndroidUtilities.dpf(7f), cy + AndroidUtilities.dpf(9f), stroke)
  }

  private fun lockOrientation() {
    // Locks nothing unless the context is an Activity.
    val activity = context as? Activity ?: return
    // The original orientation is captured only on the first lock, so later show calls do not
    // overwrite it with the locked value.
    if (orientationActivity == null) {
      previousOrientation = activity.requestedOrientation
      orientationActivity = activity
      activity.contentResolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, orientationObserver)
    }
    applyPlayerOrientation(activity)
  }

  // Follows the sensor when auto-rotate is on, otherwise pins the current rotation.
  private fun applyPlayerOrientation(activity: Activity) {
    // With auto-rotate off, the current rotation is pinned. For example, ROTATION_90 becomes
    // LANDSCAPE, and a null display on R+ counts as ROTATION_0, which gives PORTRAIT.
    activity.requestedOrientation = if (autoRotateEnabled(activity)) ActivityInfo.SCREEN_ORIENTATION_FULL_USER else when (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.display?.rotation ?: Surface.ROTATION_0 else @Suppress("DEPRECATION") activity.windowManager.defaultDisplay.rotation) {
      Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
      Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
      Surface.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
      else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
  }

  private fun restoreOrientation() {
    val activity = orientationActivity ?: return
    // A failure to unregister is ignored so the orientation is still restored.
    runCatching { activity.contentResolver.unregisterContentObserver(orientationObserver) }
    activity.requestedOrientation = previousOrientation
    orientationActivity = null
  }

  /**
   * Any failure reading the setting counts as off, which pins the rotation.
   */
  private fun autoRotateEnabled(context: Context): Boolean = runCatching {
    Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
  }.getOrDefault(false)

  private fun formatTime(ms: Long): String {
    if (ms <= 0L) return "0:00"
    // For example, 125000 ms gives 125 s, shown as "2:05". Minutes do not roll into hours, so 3725
    // s is "62:05".
    val seconds = (ms / 1_000L).toInt(); return String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Replaces the executor that onDetachedFromWindow shut down.
    if (io.isShutdown) io = Executors.newSingleThreadExecutor()
  }

  override fun onDetachedFromWindow() {
    // Bumps the session so posted results are ignored. shutdownNow then drops queued lookups and
    // saves.
    sessionId += 1
    chromeSpring.stop()
    releasePlayer()
    restoreOrientation()
    io.shutdownNow()
    super.onDetachedFromWindow()
  }

  fun onHostStop() {
    hostStarted = false
    player?.let {
      // Saves the position and the play intent so preparePlayer resumes from the same point.
      positionMs = it.currentPosition.coerceAtLeast(0L)
      playWhenPrepared = it.playWhenReady
    }
    if (visibility == VISIBLE) releasePlayer(clearSource = false)
  }

  fun onHostStart() {
    hostStarted = true
    val uri = sourceUri
    // Rebuilds only when visible, with no live player, a known source and no earlier playback
    // error.
    if (visibility == VISIBLE && player == null && uri != null && playbackError == null) preparePlayer(uri)
  }

  /**
   * Tears down like dismiss, but skips the dismissing guard and never invokes onDismiss.
   */
  fun releaseFromHost() {
    sessionId += 1
    chromeSpring.stop()
    visibility = GONE
    releasePlayer()
    restoreOrientation()
    onDismiss = null
    onShowInChat = null
  }

  companion object { private val CHROME: Spring = Spring.of(0.3f, 1f) }
  /**
   * The host supplies this. It receives a callback to call with the grant result and is only used
   * below Q.
   */
  var requestLegacyWritePermission: (((Boolean) -> Unit) -> Unit)? = null
}
