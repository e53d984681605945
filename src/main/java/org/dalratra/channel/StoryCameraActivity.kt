/*
 * Runs a full-screen camera screen: a TextureView preview fed by StoryCameraEngine, with
 * hand-built controls laid over it and a custom shutter view whose touch callbacks drive photo
 * capture and video recording. The engine gets the preview surface when it appears, and it is
 * resumed or paused with the activity and the camera permission. Its onReady callback hides the
 * spinner. The flags recording, wantRecord, shooting and leaving are shared by the shutter
 * callbacks, the engine's asynchronous completions and the lifecycle methods, and they keep
 * captures from overlapping. Every finished photo, clip or library pick goes through deliver,
 * which sets the result once and finishes.
 */
package org.dalratra.channel

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.io.File

import org.dalratra.anim.haptics.IosHaptics
import org.dalratra.util.AndroidUtilities

/**
 * In-app story camera. TAP the shutter → [takePhoto]; HOLD it → [startRecording] up to
 * [StoryClip.maxSeconds], so one tap snaps a photo and a hold records. Hands the chosen file back
 * as EXTRA_PATH and EXTRA_VIDEO.
 */
class StoryCameraActivity : AppCompatActivity() {
  companion object {
    const val EXTRA_PATH = "path"
    const val EXTRA_VIDEO = "video"
    fun intent(context: Context) = Intent(context, StoryCameraActivity::class.java)

    /**
     * Renders a square ARGB bitmap whose side is dp converted to pixels, and hands the lambda its
     * canvas and that side length, so every shape is laid out as fractions of px. coerceAtLeast(1)
     * keeps the size positive, because Bitmap.createBitmap rejects a zero width or height.
     */
    private fun glyph(dp: Float, draw: (Canvas, Float) -> Unit): Bitmap {
      val px = AndroidUtilities.dp(dp).coerceAtLeast(1)
      val bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
      draw(Canvas(bitmap), px.toFloat())
      return bitmap
    }

    /**
     * White stroke with round caps, 8% of the given size wide; at px = 50 the line is 4 pixels.
     * Callers pass px scaled by 0.7 or 0.75 to get a thinner line.
     */
    private fun stroke(px: Float): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      color = Color.WHITE
      strokeWidth = px * 0.08f
      strokeCap = Paint.Cap.ROUND
      strokeJoin = Paint.Join.ROUND
    }

    private fun fillPaint(): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    /** Flash state glyph: a bolt, slashed when off, with an "A" when auto. */
    fun bolt(flash: StoryCameraEngine.Flash): Bitmap = glyph(18f) { canvas, px ->
      val path = Path().apply {               // lightning
        // Six-point outline laid out as fractions of the side: the top tip is at (0.56, 0.06) and
        // the bottom tip at (0.36, 0.94).
        moveTo(px * 0.56f, px * 0.06f); lineTo(px * 0.24f, px * 0.54f)
        lineTo(px * 0.46f, px * 0.54f); lineTo(px * 0.36f, px * 0.94f)
        lineTo(px * 0.78f, px * 0.40f); lineTo(px * 0.54f, px * 0.40f); close()
      }
      canvas.drawPath(path, fillPaint())
      // ON draws the plain bolt. OFF adds a diagonal slash running from the lower left to the
      // upper right.
      if (flash == StoryCameraEngine.Flash.OFF) {
        canvas.drawLine(px * 0.16f, px * 0.86f, px * 0.84f, px * 0.14f, stroke(px))
      }
      // AUTO overlays a bold "A" in the lower right corner, with a text size of 34% of the glyph.
      if (flash == StoryCameraEngine.Flash.AUTO) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
          color = Color.WHITE; textSize = px * 0.34f
          typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        canvas.drawText("A", px * 0.62f, px * 0.95f, p)
      }
    }

    /**
     * Two diagonals spanning 28% to 72% of the side form the close button's X.
     */
    private fun cross(): Bitmap = glyph(20f) { canvas, px ->
      val p = stroke(px); val m = px * 0.28f; val M = px * 0.72f
      canvas.drawLine(m, m, M, M, p); canvas.drawLine(M, m, m, M, p)
    }

    /**
     * A stem at 64% across, a filled oval head at its foot and a curved flag drawn from the stem's
     * top.
     */
    private fun note(): Bitmap = glyph(18f) { canvas, px ->
      val p = stroke(px); val x = px * 0.64f
      canvas.drawLine(x, px * 0.18f, x, px * 0.66f, p)
      canvas.drawOval(px * 0.28f, px * 0.56f, px * 0.68f, px * 0.84f, fillPaint())
      canvas.drawPath(Path().apply {
        moveTo(x, px * 0.18f); quadTo(px * 0.92f, px * 0.28f, px * 0.78f, px * 0.48f)
      }, p)
    }

    /** Gallery glyph: two stacked rounded frames, the back one tilted. */
    private fun photos(): Bitmap = glyph(22f) { canvas, px ->
      val p = stroke(px * 0.7f)
      // The rotation pivots near the back frame's centre, and restore undoes it, so the front
      // frame is drawn upright.
      canvas.save(); canvas.rotate(-18f, px * 0.42f, px * 0.46f)
      canvas.drawRoundRect(px * 0.16f, px * 0.22f, px * 0.70f, px * 0.70f, px * 0.08f, px * 0.08f, p)
      canvas.restore()
      canvas.drawRoundRect(px * 0.30f, px * 0.34f, px * 0.86f, px * 0.84f, px * 0.08f, px * 0.08f, p)
    }

    /** Two-arrow swap glyph for the camera flip button. */
    private fun swap(): Bitmap = glyph(24f) { canvas, px ->
      val p = stroke(px * 0.75f)
      val arc = RectF(px * 0.16f, px * 0.16f, px * 0.84f, px * 0.84f)
      // Two 120-degree arcs on one circle, starting at 200 and 20 degrees, leave gaps on opposite
      // sides. The line pairs below add short arrowhead strokes beside the arcs.
      canvas.drawArc(arc, 200f, 120f, false, p)
      canvas.drawArc(arc, 20f, 120f, false, p)
      canvas.drawLine(px * 0.22f, px * 0.62f, px * 0.16f, px * 0.78f, p)
      canvas.drawLine(px * 0.22f, px * 0.62f, px * 0.36f, px * 0.70f, p)
      canvas.drawLine(px * 0.78f, px * 0.38f, px * 0.84f, px * 0.22f, p)
      canvas.drawLine(px * 0.78f, px * 0.38f, px * 0.64f, px * 0.30f, p)
    }
  }

  /**
   * lazy defers construction to the first access, which happens in onCreate once the activity
   * exists.
   */
  private val engine by lazy { StoryCameraEngine(this) }
  private lateinit var preview: TextureView
  private lateinit var spinner: ProgressBar
  private lateinit var wash: View
  private lateinit var hint: TextView
  private lateinit var lockHint: TextView
  private lateinit var timer: TextView
  private lateinit var shutter: Shutter
  private lateinit var gallery: ImageView
  private lateinit var flashButton: ImageView
  private lateinit var zoomButton: TextView
  private lateinit var closeButton: ImageView
  private lateinit var music: ImageView
  private lateinit var denied: TextView
  private lateinit var flipButton: ImageView

  // System bar insets the chrome is positioned against (see applyChrome).
  private var topInset = 0
  private var bottomInset = 0

  /**
   * True only between a confirmed engine start and the next stop. It gates tick, the gallery
   * button and the flip button.
   */
  private var recording = false
  /**
   * Set when a hold begins and cleared on release or pause. A start callback that finds it false
   * discards the clip it just started.
   */
  private var wantRecord = false
  /**
   * Blocks a second photo or a hold until the current takePhoto callback returns.
   */
  private var shooting = false
  /**
   * Set once by deliver. It stops later deliveries and captures, and it keeps onResume from
   * resuming the camera again.
   */
  private var leaving = false
  /**
   * elapsedRealtime at the confirmed start, so the timer is not affected by wall-clock changes.
   */
  private var startedAt = 0L
  /**
   * The recording cap in seconds, read from StoryClip in onCreate and again at every hold.
   */
  private var capSeconds = 30.0

  /**
   * A single shared instance, so removeCallbacks in releaseHold can cancel the pending timer step.
   */
  private val tick = Runnable { tick() }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Transparent bars with the dark style let the preview fill the screen behind the status and
    // navigation bars; the insets listener below keeps the controls clear of them.
    enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT))
    capSeconds = StoryClip.maxSeconds()

    val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
    preview = TextureView(this)
    // Views stack in the order they are added: preview, spinner, wash, then the controls on top.
    root.addView(preview, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    spinner = ProgressBar(this).apply {
      indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
    }
    root.addView(
      spinner,
      FrameLayout.LayoutParams(AndroidUtilities.dp(36f), AndroidUtilities.dp(36f), Gravity.CENTER),
    )
    // White wash shown over the preview for a beat before a front-flash shot.
    wash = View(this).apply {
      // An alpha of 0xd9 makes the wash about 85% opaque white.
      setBackgroundColor(Color.argb(0xd9, 0xff, 0xff, 0xff))
      visibility = View.GONE
    }
    root.addView(wash, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    buildChrome(root)
    setContentView(root)
    // Chrome offsets are anchored to the system bar insets, so re-apply them whenever those change.
    ViewCompat.setOnApplyWindowInsetsListener(root) { _, windowInsets ->
      val bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
      topInset = bars.top
      bottomInset = bars.bottom
      // The guard keeps applyChrome from touching lateinit views before buildChrome assigns them.
      // Returning the insets unconsumed passes them on unchanged.
      if (::closeButton.isInitialized) applyChrome()
      windowInsets
    }

    preview.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
      override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // The surface can become available before or after the permission is granted and
        // bindCamera runs.
        engine.attach(surface)
      }
      override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        // Passes the resized view back to the engine whenever the texture size changes.
        engine.orient(preview)
      }
      override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        engine.detachSurface()
        // Returning true lets the TextureView release the SurfaceTexture itself once the engine
        // has detached from it.
        return true
      }
      override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
    }
    // The isDestroyed check skips view work if the activity has already gone away when the engine
    // reports ready.
    engine.onReady = {
      if (!isDestroyed) {
        spinner.visibility = View.GONE
        engine.orient(preview)
      }
    }

    // Without the camera permission, camera and microphone are requested together; the permit
    // callback then either binds the camera or shows the denied prompt.
    if (hasCamera()) bindCamera() else permit.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
  }

  // Resume the camera only when it is permitted and no result is being handed back.
  override fun onResume() {
    super.onResume()
    // The leaving check prevents a resume between deliver and the actual finish. The permission
    // check keeps the camera closed after a denial.
    if (!leaving && hasCamera()) engine.setResumed(true)
  }

  override fun onPause() {
    // A backgrounded app must never keep writing a clip: stop and discard it.
    wantRecord = false
    if (recording) {
      recording = false
      // Clearing recording before the stop also makes any pending tick return without posting
      // itself again.
      engine.stopRecording { it?.delete() }
      showIdle()
    }
    engine.setResumed(false)
    super.onPause()
  }

  override fun onDestroy() {
    // Releases the engine as the activity is destroyed, after onPause has already paused it.
    engine.release()
    super.onDestroy()
  }

  private fun bindCamera() {
    // Hides any prompt left from an earlier denial and shows the spinner until onReady fires.
    denied.visibility = View.GONE
    spinner.visibility = View.VISIBLE
    engine.setResumed(true)
  }

  private fun showDenied() {
    spinner.visibility = View.GONE
    denied.visibility = View.VISIBLE
  }

  private fun hasCamera() =
    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

  /**
   * Declared as a property, so it is registered during construction, before onCreate can launch
   * it. The result map is ignored because the camera permission is re-read.
   */
  private val permit = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
    // Only the camera permission decides; a RECORD_AUDIO denial still leaves a usable camera.
    if (hasCamera()) bindCamera() else showDenied()
  }

  private fun buildChrome(root: FrameLayout) {
    // Starts with the OFF glyph; cycleFlash redraws it from the engine's mode after each tap.
    flashButton = ImageView(this).apply {
      setImageBitmap(bolt(StoryCameraEngine.Flash.OFF))
      scaleType = ImageView.ScaleType.CENTER
      background = circle(44f)
      setOnClickListener { cycleFlash() }
    }
    zoomButton = TextView(this).apply {
      text = "1×"
      setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
      typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
      gravity = Gravity.CENTER; background = circle(44f)
      // The label is whatever string the engine's toggle returns.
      setOnClickListener { zoomButton.text = engine.toggleWide() }
    }
    closeButton = ImageView(this).apply {
      setImageBitmap(cross())
      scaleType = ImageView.ScaleType.CENTER
      background = circle(44f)
      // Finishing without setResult returns RESULT_CANCELED to the caller.
      setOnClickListener { finish() }
    }
    // Music button; no action is bound to it.
    music = ImageView(this).apply {
      setImageBitmap(note())
      scaleType = ImageView.ScaleType.CENTER
      background = circle(44f)
      contentDescription = "Музыка"
    }
    // Hidden pill that shows the elapsed time during a recording; tick writes its text.
    timer = TextView(this).apply {
      setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
      typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
      gravity = Gravity.CENTER; visibility = View.GONE
      background = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = AndroidUtilities.dpf(16f); setColor(Color.argb(0x73, 0, 0, 0))
      }
      setPadding(
        AndroidUtilities.dp(14f),
        AndroidUtilities.dp(7f),
        AndroidUtilities.dp(14f),
        AndroidUtilities.dp(7f),
      )
    }
    hint = TextView(this).apply {
      text = "Нажмите — фото · удерживайте — видео"
      setTextColor(Color.argb(0x99, 0xff, 0xff, 0xff))
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f); gravity = Gravity.CENTER
    }
    // Shares the hint's position and is shown only while recording; onLock replaces its text.
    lockHint = TextView(this).apply {
      text = "Проведите вверх — закрепить"
      setTextColor(Color.argb(0xc8, 0xff, 0xff, 0xff))
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f); gravity = Gravity.CENTER
      visibility = View.GONE
    }
    // Gallery is a rounded square that opens the story library; flip is a circle that switches
    // cameras and resets the zoom label.
    gallery = ImageView(this).apply {
      setImageBitmap(photos())
      scaleType = ImageView.ScaleType.CENTER
      background = GradientDrawable().apply {
        cornerRadius = AndroidUtilities.dpf(10f); setColor(Color.argb(0x60, 0xff, 0xff, 0xff))
      }
      setOnClickListener {
        // Ignored while recording.
        if (!recording) library.launch(StoryLibraryActivity.intent(this@StoryCameraActivity))
      }
    }
    flipButton = ImageView(this).apply {
      setImageBitmap(swap())
      scaleType = ImageView.ScaleType.CENTER
      background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL; setColor(Color.argb(0x60, 0xff, 0xff, 0xff))
      }
      setOnClickListener {
        // Flipping is also blocked while recording. After the switch, the callback resets the zoom
        // label to 1×.
        if (!recording) engine.flip { wideReset() }
      }
    }
    // Shutter: tap = photo, hold ≥0.28s = record, slide up while recording = locked.
    shutter = Shutter(this).apply {
      onTap = { shoot() }
      onHold = { hold() }
      onRelease = { releaseHold() }
      onLock = {
        // Haptic tick when the recording locks.
        IosHaptics.impact(this, IosHaptics.Impact.MEDIUM)
        lockHint.text = "Нажмите — остановить"
      }
    }
    denied = TextView(this).apply {
      text = "Разрешить камеру"
      setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
      gravity = Gravity.CENTER; visibility = View.GONE
      setOnClickListener {
        permit.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
      }
    }
    // The order of addView sets the z-order, so denied, added last, draws above everything else.
    root.addView(flashButton); root.addView(zoomButton); root.addView(closeButton); root.addView(music)
    root.addView(timer); root.addView(hint); root.addView(lockHint)
    root.addView(gallery); root.addView(flipButton); root.addView(shutter); root.addView(denied)
    // Rounded pill behind the permission call to action.
    denied.background = GradientDrawable().apply {
      cornerRadius = AndroidUtilities.dpf(20f); setColor(Color.argb(0x32, 0xff, 0xff, 0xff))
    }
    // The first layout uses zero insets; the insets listener repeats it with the real values.
    applyChrome()
  }

  /**
   * Positions the chrome: flash, zoom, close and music buttons along the top edge below the status
   * bar, the timer pill centred at the top, the 84dp shutter centred above the bottom inset with
   * gallery and flip beside it, and the hints floating 14dp above the shutter.
   */
  private fun applyChrome() {
    val btn = AndroidUtilities.dp(44f)
    val shutterPx = AndroidUtilities.dp(84f)
    val sidePx = AndroidUtilities.dp(56f)
    // Gap between the shutter's edge and a side button's edge, so the centre-to-centre slide is
    // size/2 + gap + size/2.
    val gap = AndroidUtilities.dp(40f)
    // The shutter's bottom edge sits 40dp above the navigation bar inset.
    val bottom = bottomInset + AndroidUtilities.dp(40f)
    val sidePad = AndroidUtilities.dp(16f)
    // Makes a square view of size pixels, with x as both side margins and y as the top margin;
    // only the margin on the gravity's side has any effect.
    fun pin(view: View, grav: Int, size: Int, x: Int, y: Int) {
      val lp = FrameLayout.LayoutParams(size, size, grav)
      lp.setMargins(x, y, x, 0); view.layoutParams = lp
    }
    pin(flashButton, Gravity.TOP or Gravity.START, btn, sidePad, topInset + AndroidUtilities.dp(8f))
    // Zoom sits just below flash.
    pin(zoomButton, Gravity.TOP or Gravity.START, btn, sidePad, topInset + AndroidUtilities.dp(62f))
    pin(closeButton, Gravity.TOP or Gravity.END, btn, sidePad, topInset + AndroidUtilities.dp(8f))
    pin(music, Gravity.TOP or Gravity.END, btn, sidePad, topInset + AndroidUtilities.dp(64f))
    timer.layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.TOP)
      .apply { topMargin = topInset + AndroidUtilities.dp(8f) }
    shutter.layoutParams = FrameLayout.LayoutParams(shutterPx, shutterPx, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)
      .apply { bottomMargin = bottom }
    // Side buttons sit centred on the shutter's y, pushed apart by translationX.
    val side = (shutterPx - sidePx) / 2 + bottom
    // With the 40dp gap, each side button moves 42 + 40 + 28 = 110dp from the centre.
    val slide = shutterPx / 2f + gap + sidePx / 2f
    gallery.layoutParams = FrameLayout.LayoutParams(sidePx, sidePx, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)
      .apply { bottomMargin = side }
    gallery.translationX = -slide
    flipButton.layoutParams = FrameLayout.LayoutParams(sidePx, sidePx, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)
      .apply { bottomMargin = side }
    flipButton.translationX = slide
    // The hints sit 14dp above the shutter's top edge: bottom + 84dp + 14dp.
    val hintBottom = bottom + shutterPx + AndroidUtilities.dp(14f)
    // Both hints share one position; showRecording and showIdle keep exactly one of them visible.
    fun hintLp() = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM)
      .apply { bottomMargin = hintBottom; leftMargin = AndroidUtilities.dp(24f); rightMargin = AndroidUtilities.dp(24f) }
    hint.layoutParams = hintLp()
    lockHint.layoutParams = hintLp()
    // A 48dp-tall pill centred on screen, at least 24dp from either side.
    denied.layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, AndroidUtilities.dp(48f), Gravity.CENTER)
      .apply { leftMargin = AndroidUtilities.dp(24f); rightMargin = AndroidUtilities.dp(24f) }
    denied.setPadding(AndroidUtilities.dp(20f), 0, AndroidUtilities.dp(20f), 0)
  }

  /**
   * Translucent white oval used as the background of the 44dp top buttons.
   */
  private fun circle(dp: Float) = GradientDrawable().apply {
    shape = GradientDrawable.OVAL; setColor(Color.argb(0x5a, 0xff, 0xff, 0xff))
  }

  private fun cycleFlash() {
    // The cycle runs OFF → ON → AUTO → OFF, and the glyph is redrawn from the value stored back on
    // the engine.
    val next = when (engine.flash) {
      StoryCameraEngine.Flash.OFF -> StoryCameraEngine.Flash.ON
      StoryCameraEngine.Flash.ON -> StoryCameraEngine.Flash.AUTO
      StoryCameraEngine.Flash.AUTO -> StoryCameraEngine.Flash.OFF
    }
    engine.flash = next
    flashButton.setImageBitmap(bolt(engine.flash))
    engine.refreshControls()
  }

  private fun wideReset() { zoomButton.text = "1×" }

  private fun shoot() {
    // Each guard keeps a photo from overlapping a recording, another photo in flight, an engine
    // that is not ready, or a delivery already under way.
    if (recording || shooting || !engine.ready || leaving) return
    shooting = true
    spinner.visibility = View.VISIBLE
    // Wrapped in a lambda so it can run at once or after the wash has been shown.
    val capture = {
      val file = File(cacheDir, "story-cam-${System.currentTimeMillis()}.jpg")
      engine.takePhoto(file) { ok ->
        if (isDestroyed) return@takePhoto
        // Runs on success or failure. It clears shooting so the shutter works again, and it hides
        // the spinner and the wash.
        shooting = false; spinner.visibility = View.GONE; wash.visibility = View.GONE
        if (ok) deliver(file.absolutePath, false) else {
          file.delete()
          Toast.makeText(this, "Не удалось сделать фото", Toast.LENGTH_SHORT).show()
        }
      }
    }
    // The front camera has no flash: light the scene with the white wash before capturing.
    if (engine.front && engine.flash != StoryCameraEngine.Flash.OFF) {
      wash.visibility = View.VISIBLE
      // The 180ms delay lets the wash reach the screen before the photo is taken.
      wash.postDelayed({ capture() }, 180)
    } else capture()
  }

  private fun hold() {
    // Same guards as shoot, so a hold that fires during a photo or after delivery is ignored.
    if (recording || shooting || !engine.ready || leaving) return
    wantRecord = true
    capSeconds = StoryClip.maxSeconds()   // re-sample the cap the moment a hold actually starts
    val file = File(cacheDir, "story-cam-${System.currentTimeMillis()}.mp4")
    // The haptic fires when the hold is detected, before the engine confirms that recording
    // started.
    IosHaptics.impact(shutter, IosHaptics.Impact.MEDIUM)
    engine.startRecording(file) { started ->
      if (isDestroyed) return@startRecording
      // A failed start clears wantRecord and shows a short toast; the shutter stays in its idle
      // look.
      if (!started) {
        wantRecord = false
        Toast.makeText(this, "Не удалось начать запись", Toast.LENGTH_SHORT).show()
        return@startRecording
      }
      // Released before recording started: stop and discard the clip.
      if (!wantRecord) { engine.stopRecording { it?.delete() }; return@startRecording }
      // The timer counts from the confirmed start, not from the press.
      recording = true; startedAt = SystemClock.elapsedRealtime()
      showRecording()
      // Posted at once so the timer shows 0:00 right away.
      shutter.post(tick)
    }
  }

  private fun releaseHold() {
    // Clearing wantRecord first covers a release that lands before the engine confirms the start;
    // the start callback then discards the clip.
    wantRecord = false
    if (!recording) return
    recording = false
    // Cancels the pending timer step so no tick runs after the stop.
    shutter.removeCallbacks(tick)
    showIdle()
    // A null file shows a short toast instead; a file is delivered as a video. The leaving check
    // drops the clip if another result already finished the activity.
    engine.stopRecording { file ->
      if (isDestroyed || leaving) return@stopRecording
      if (file == null) Toast.makeText(this, "Удерживайте, чтобы снять видео", Toast.LENGTH_SHORT).show()
      else deliver(file.absolutePath, true)
    }
  }

  private fun tick() {
    if (!recording) return
    // Fractional seconds since the confirmed start; the display truncates them.
    val seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000.0
    val whole = seconds.toInt()
    // Minutes and zero-padded seconds: at 75 seconds, whole is 75, so the timer shows 1:15.
    timer.text = "%d:%02d".format(whole / 60, whole % 60)
    // The fraction of the cap used, clamped to 0..1: with a 30-second cap, 15 seconds gives 0.5, a
    // half ring.
    shutter.progress = (seconds / capSeconds).toFloat().coerceIn(0f, 1f)
    shutter.invalidate()
    // Reaching the cap ends the recording just as a release does, so the clip is delivered.
    if (seconds >= capSeconds) { releaseHold(); return }   // stop once the cap is reached
    // Repeats every 100ms while recording stays true.
    shutter.postDelayed(tick, 100)
  }

  private fun showRecording() {
    // Gallery and music are hidden during recording; flip stays visible, but its click is ignored.
    hint.visibility = View.GONE; gallery.visibility = View.GONE; music.visibility = View.GONE
    lockHint.text = "Проведите вверх — закрепить"; lockHint.visibility = View.VISIBLE
    timer.visibility = View.VISIBLE
    shutter.recording = true; shutter.invalidate()
  }

  private fun showIdle() {
    hint.visibility = View.VISIBLE; gallery.visibility = View.VISIBLE; music.visibility = View.VISIBLE
    lockHint.visibility = View.GONE
    timer.visibility = View.GONE
    // Resetting progress makes the next recording's ring start empty.
    shutter.recording = false; shutter.progress = 0f; shutter.invalidate()
  }

  private fun deliver(path: String, video: Boolean) {
    // Only the first caller proceeds; any later photo, clip or library result is dropped.
    if (leaving) return; leaving = true
    // Pauses the engine before finishing, and leaving stops onResume from starting it again.
    engine.setResumed(false)
    setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_PATH, path).putExtra(EXTRA_VIDEO, video))
    finish()
  }

  /**
   * Library picks carry the same extras. An empty path means nothing was chosen, so the camera
   * stays open, and a missing video flag counts as a photo.
   */
  private val library = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
    val path = result.data?.getStringExtra(EXTRA_PATH).orEmpty()
    if (path.isEmpty() || isDestroyed) return@registerForActivityResult
    deliver(path, result.data?.getBooleanExtra(EXTRA_VIDEO, false) == true)
  }

  /**
   * Shutter button. Press and hold 280ms → onHold; slide up 70dp while recording → locked (onLock);
   * release while recording and not locked → onRelease; release when idle without a hold → onTap.
   */
  private class Shutter(context: Context) : View(context) {
    var recording = false
    var progress = 0f
    var onTap: () -> Unit = {}
    var onHold: () -> Unit = {}
    var onRelease: () -> Unit = {}
    var onLock: () -> Unit = {}
    /**
     * Per-gesture state: the finger is down, the hold has fired, and the slide-up lock has
     * triggered.
     */
    private var down = false
    private var held = false
    private var armed = false
    private var startY = 0f
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Fires 280ms after the press, only if the finger is still down and the hold has not already
     * fired for this gesture.
     */
    private val hold = Runnable {
      if (down && !held) { held = true; onHold() }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
      when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          // Every new press resets the gesture state and schedules the hold check.
          down = true; held = false; armed = false; startY = event.y
          postDelayed(hold, 280)
        }
        MotionEvent.ACTION_MOVE -> {
          // y grows downward, so startY - y is the upward slide. A lock needs the activity to have
          // marked the shutter as recording, and it fires at most once per gesture.
          if (recording && !armed && startY - event.y > AndroidUtilities.dp(70f)) {
            armed = true; onLock()
          }
        }
        MotionEvent.ACTION_UP,
        MotionEvent.ACTION_CANCEL -> {
          // Cancels the hold check, so a quick release never turns into a hold.
          removeCallbacks(hold)
          val isHeld = held; val lock = armed
          down = false; held = false; armed = false
          // A quick tap on a locked recording is an unlocked release, so it stops the recording. A
          // held release before the start is confirmed tells the activity to cancel. ACTION_CANCEL
          // without a hold does nothing.
          if (recording) { if (!lock) onRelease() }            // locked → recording continues
          else if (isHeld) onRelease()                         // held, start not yet confirmed
          else if (!isHeld && event.actionMasked == MotionEvent.ACTION_UP) onTap()
        }
      }
      // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to this
      // view.
      return true
    }

    override fun onDraw(canvas: Canvas) {
      val cx = width / 2f; val cy = height / 2f
      val stroke = AndroidUtilities.dpf(3f)
      // The radius is 39dp minus half the stroke, so the 3dp ring's outer edge lies at 39dp,
      // inside the 42dp half-width of the 84dp view.
      val radius = AndroidUtilities.dpf(39f) - stroke / 2
      ring.strokeWidth = stroke
      ring.color = if (recording) Color.argb(0x5a, 0xff, 0xff, 0xff) else Color.WHITE
      canvas.drawCircle(cx, cy, radius, ring)
      if (recording) {
        ring.color = Color.RED; ring.strokeCap = Paint.Cap.ROUND
        // The arc starts at the top (-90°) and sweeps clockwise by 360° times the progress; a
        // progress of 0.25 draws a 90° arc.
        canvas.drawArc(
          RectF(cx - radius, cy - radius, cx + radius, cy + radius),
          -90f, 360f * progress.coerceIn(0f, 1f), false, ring,
        )
      }
      // Idle draws a white disc with a 32dp radius; recording draws a 38dp red rounded square with
      // 9dp corners.
      fill.color = if (recording) Color.RED else Color.WHITE
      if (recording) {
        val half = AndroidUtilities.dpf(19f)
        canvas.drawRoundRect(RectF(cx - half, cy - half, cx + half, cy + half), AndroidUtilities.dpf(9f), AndroidUtilities.dpf(9f), fill)
      } else canvas.drawCircle(cx, cy, AndroidUtilities.dpf(32f), fill)
    }
  }
}
