/*
 * Runs a Camera2 preview into a caller-supplied SurfaceTexture, captures JPEG stills through an
 * ImageReader, and records MP4 video through a MediaRecorder input surface. All mutable camera
 * state is handled on one private HandlerThread: public calls post work there, and results come
 * back through a main-looper Handler. A camera opens only once a texture is attached and the
 * engine is resumed, in either order. Each open or close increments `generation`, and callbacks
 * from an earlier open compare against it and drop themselves. Session swaps are serialized: a new
 * capture session is created only after the old one reports onClosed.
 */
package org.dalratra.channel

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ExifInterface
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Range
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.WindowManager
import androidx.core.content.ContextCompat
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

// The story composer's own camera: a direct Camera2 pipeline rendering into the
// TextureView, plus on-device still capture (JPEG) and video recording
// (MediaRecorder).
class StoryCameraEngine(private val context: Context) {

    /**
     * Only the rear lens with a flash unit honours this; ON fires a single flash for stills and a
     * torch while recording, AUTO lets auto-exposure decide for stills only.
     */
    enum class Flash { OFF, ON, AUTO }

    /**
     * Started at construction and quit by release(), so an instance cannot be reused after
     * release().
     */
    private val thread = HandlerThread("story-cam").apply { start() }
    private val handler = Handler(thread.looper)
    /**
     * Every `done` callback and onReady is delivered on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // The fields below are touched on `handler` only.
    private var texture: SurfaceTexture? = null
    /**
     * Built once per attached texture and kept across lens flips and reopens; only detachSurface()
     * and release() free it.
     */
    private var previewSurface: Surface? = null
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    /**
     * JPEG reader holding at most two images, recreated by every open; it is absent from the
     * recording session.
     */
    private var reader: ImageReader? = null
    private var recorder: MediaRecorder? = null
    private var recordSurface: Surface? = null
    /**
     * Picks the RECORD template in applyRepeating and blocks photos and flips; closeDevices()
     * clears it.
     */
    private var recording = false
    private var recordFile: File? = null
    private var hasFlash = false
    /**
     * Falls back to 90 when the camera reports no sensor orientation.
     */
    private var sensor = 90
    private var previewSize = Size(1280, 720)
    private var jpegSize = Size(1920, 1080)
    private var videoSize = Size(1920, 1080)
    /**
     * The (1, 1) default means no ultra-wide until an API 30+ device reports a lower bound.
     */
    private var zoomRange: Range<Float> = Range(1f, 1f)
    private var resumed = false
    /**
     * At most one deferred session open: set by replaceSession, run and cleared by the old
     * session's onClosed, dropped by closeDevices().
     */
    private var afterSessionClosed: (() -> Unit)? = null

    // Volatile getter access lets shutter/camera controls stay off the handler.
    @Volatile
    var ready: Boolean = false
        private set

    /**
     * Read from the caller's thread by toggleWide() and zoomLabel() while flip() writes it on the
     * handler.
     */
    @Volatile
    var front: Boolean = true
        private set

    /**
     * Reset by every flip, so a lens switch always lands on 1×.
     */
    var wide: Boolean = false
        private set

    /**
     * Read only when a request is built; a change shows in the live preview only after
     * refreshControls() or the next capture.
     */
    var flash: Flash = Flash.OFF

    /**
     * Invoked on the main thread each time a preview-only session is configured, not after a
     * recording session starts.
     */
    var onReady: (() -> Unit)? = null

    /**
     * Stores the texture; the camera opens now only if setResumed(true) already ran, otherwise
     * setResumed opens it later.
     */
    fun attach(surface: SurfaceTexture) {
        handler.post {
            texture = surface
            if (resumed) openOnThread()
        }
    }

    // Closes the camera and releases the preview surface on the engine thread.
    fun detachSurface() {
        // Bumping first makes any open still in flight discard its device and session instead of
        // adopting them.
        handler.post {
            generation++
            closeDevices()
            previewSurface?.release()
            previewSurface = null
            texture = null
        }
    }

    /**
     * Resuming with a texture reopens from scratch, because openOnThread closes first; pausing
     * closes the camera but keeps the preview surface for the next resume.
     */
    fun setResumed(value: Boolean) {
        handler.post {
            resumed = value
            if (resumed && texture != null) openOnThread() else {
                generation++
                closeDevices()
            }
        }
    }

    /**
     * Queued behind earlier posts, so commands already posted run before teardown.
     */
    fun release() {
        handler.post {
            generation++   // any in-flight capture from here on is stale
            resumed = false
            closeDevices()
            previewSurface?.release()
            previewSurface = null
            texture = null
            // After the looper quits, later posts and camera callbacks aimed at this handler do
            // not run.
            thread.quitSafely()
        }
    }

    /** Switches the lens (not while recording) and reports whether the front lens is active. */
    fun flip(done: (Boolean) -> Unit) {
        // `done` reports the new facing at once, before the reopened camera is ready; ready turns
        // true later and onReady fires then.
        handler.post {
            if (recording) {
                main.post { done(front) }
                return@post
            }
            front = !front
            wide = false
            openOnThread()
            main.post { done(front) }
        }
    }

    /**
     * Step through the discrete zoom ladder: 1× only for a front camera, or
     * 0.5× ultra-wide and 1× for the rear camera.
     * Returns the new zoom value to display.
     */
    fun toggleWide(): String {
        // Runs on the caller's thread; the front lens has a single 1× step.
        if (front) return "1×"
        wide = !wide
        // A zoom ratio range starting near 1.0 means no ultra-wide: stay on 1×.
        if (wide && zoomRange.lower >= 0.95f) wide = false
        // The request is rebuilt on the handler, keeping the record template during a recording; a
        // failure while a session is being swapped is ignored.
        handler.post { runCatching { applyRepeating(recording) } }
        return if (wide) "0.5×" else "1×"
    }

    /** Current zoom label for the toggle button. */
    fun zoomLabel(): String = if (wide && !front) "0.5×" else "1×"

    /** Re-applies flash / zoom into the live preview (handler thread). */
    fun refreshControls() {
        // Preview requests carry a torch only while recording on the rear lens with Flash.ON;
        // still flash is applied per capture in takePhoto.
        handler.post { runCatching { applyRepeating(recording) } }
    }

    /** JPEG still → [dest]. Reports generation-fresh success via [done]. */
    fun takePhoto(dest: File, done: (Boolean) -> Unit) {
        // Refuses while recording or before the camera, session and reader all exist, answering
        // false.
        handler.post {
            val cam = camera
            val sess = session
            val rdr = reader
            if (cam == null || sess == null || rdr == null || recording) {
                main.post { done(false) }
                return@post
            }
            // Snapshot used to ignore a frame that arrives after a reopen; in that case `done` is
            // never called.
            val generation = this.generation
            // Each call replaces the listener, so only the latest takePhoto is answered when its
            // frame arrives.
            rdr.setOnImageAvailableListener({ r ->
                val image = r.acquireNextImage()
                // acquireNextImage can return null when no frame is queued; no answer is sent
                // then.
                if (image != null) {
                    val ok = runCatching {
                        // A JPEG image carries its whole encoded file in plane 0.
                        val buffer = image.planes[0].buffer
                        val bytes = ByteArray(buffer.remaining())
                        buffer.get(bytes)
                        // Closed before decoding so the reader's two-image slots free up during
                        // the slower bitmap work.
                        image.close()
                        writePhoto(bytes, dest, front)
                    }.isSuccess
                    // On failure the image may still be open; close it.
                    if (!ok) runCatching { image.close() }
                    // Success also requires a non-empty file on disk.
                    if (generation == this.generation) main.post { done(ok && dest.length() > 0) }
                }
            }, handler)
            // Building the request can throw if the device was closed meanwhile; that is reported
            // as false.
            val request = runCatching {
                cam.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                    addTarget(rdr.surface)
                    set(CaptureRequest.JPEG_ORIENTATION, outputDegrees())
                    // Flash and zoom are read from the current fields, so a change made just
                    // before the shutter applies.
                    applyStillFlash(this)
                    applyZoom(this)
                }.build()
            }.getOrNull()
            // If the capture is submitted but no frame ever arrives, `done` is not called.
            if (request == null) main.post { done(false) }
            else if (runCatching { sess.capture(request, null, handler) }.isFailure) {
                // A rejected capture call is answered false here; the listener set above stays in
                // place.
                main.post { done(false) }
            }
        }
    }

    /**
     * Sequence: prepare the recorder, swap to a preview+recorder session, set a RECORD repeating
     * request, then start the recorder; `done` reports whether all of it succeeded.
     */
    fun startRecording(dest: File, done: (Boolean) -> Unit) {
        handler.post {
            // Needs an open camera and preview surface; a second start while recording is refused.
            if (recording || camera == null || previewSurface == null) {
                main.post { done(false) }
                return@post
            }
            // prepareRecorder throws on any setup failure after releasing its own instance, so
            // null means nothing to clean up here.
            val mediaRecorder = runCatching { prepareRecorder(dest) }.getOrNull()
            if (mediaRecorder == null) {
                main.post { done(false) }
                return@post
            }
            // Stored before the swap so applyRepeating(recording = true) can add recordSurface as
            // a target.
            recorder = mediaRecorder
            recordSurface = mediaRecorder.surface
            recordFile = dest
            val cam = camera
            val preview = previewSurface
            // Local copies give the session callbacks non-null values; on this path the prepared
            // recorder must be released.
            if (cam == null || preview == null) {
                runCatching { mediaRecorder.release() }
                recorder = null
                recordSurface = null
                main.post { done(false) }
                return@post
            }
            val generation = this.generation
            // ready stays false until the recorder starts, so the shutter does not fire during the
            // session swap.
            ready = false   // shutter waits out the reconfigure instead of racing it
            // The new session has no JPEG reader, so stills are unavailable until the preview-only
            // session is restored.
            replaceSession(
                listOf(preview, mediaRecorder.surface),
                onFailed = {
                    // The preview session is gone: all capture requests would
                    // fail from here on. Tear down and start over.
                    recording = false
                    runCatching { mediaRecorder.release() }
                    recorder = null
                    recordSurface = null
                    main.post { done(false) }
                    openOnThread()
                },
            ) { capture ->
                if (generation != this.generation) {
                    // reopened meanwhile; this recording is void
                    capture.close()
                    return@replaceSession
                }
                val started = runCatching {
                    // The repeating request feeding the recorder surface is set up before start()
                    // is called.
                    applyRepeating(recording = true)
                    mediaRecorder.start()
                }.isSuccess
                // Both flags follow the outcome; on failure the preview keeps running in the new
                // session with ready false.
                recording = started
                ready = started
                if (!started) {
                    runCatching { mediaRecorder.release() }
                    recorder = null
                    recordSurface = null
                }
                // Answered only when the generation still matches; a reopen during the swap leaves
                // `done` unanswered.
                main.post { done(started) }
            }
        }
    }

    /** Finishes the recording; invalid/too-short output is deleted (→ null). */
    fun stopRecording(done: (File?) -> Unit) {
        // State is cleared before stop() so a failed stop still leaves the engine out of recording
        // mode.
        handler.post {
            val dest = recordFile
            val mediaRecorder = recorder
            recording = false
            recorder = null
            recordFile = null
            // stop() throws when nothing usable was recorded; treat it as a failed take.
            val stopped = mediaRecorder != null && runCatching { mediaRecorder.stop() }.isSuccess
            // Released whether or not stop() succeeded.
            runCatching { mediaRecorder?.release() }
            // The recorder's input surface is released too, so the restored session cannot target
            // it.
            recordSurface?.release()
            recordSurface = null
            // Output under 2048 bytes counts as too short: a 1500-byte file is deleted and null is
            // returned.
            val file = dest?.takeIf {
                stopped && it.isFile && it.length() > 2048
            }
            if (file == null) dest?.delete()
            // Restore the preview-only session.
            if (resumed && texture != null) openOnThread()
            // Also answers null when nothing was recording, since recordFile is then null.
            main.post { done(file) }
        }
    }

    /**
     * TextureView transform: scales the preview buffer so it fills the view,
     * center-cropped.
     */
    fun orient(view: TextureView) {
        // Runs on the caller's thread and reads the latest previewSize chosen on the handler.
        val vw = view.width.toFloat()
        val vh = view.height.toFloat()
        // Skips views that are not laid out yet, which would give a zero divisor.
        if (vw < 2f || vh < 2f) return
        // The buffer is treated as portrait: its short side across and its long side down.
        val bufW = max(previewSize.width, previewSize.height).toFloat()
        val bufH = min(previewSize.width, previewSize.height).toFloat().coerceAtLeast(1f)
        val sx: Float
        val sy: Float
        // Example: a 1920×1080 buffer gives 0.5625; a 1080×2400 view gives 0.45, so sy = 1 and sx
        // = 0.5625 / 0.45 = 1.25, cropping the sides.
        if (bufH / bufW > vw / vh) {
            sy = 1f
            sx = (bufH / bufW) / (vw / vh)
        } else {
            sx = 1f
            sy = (vw / vh) / (bufH / bufW)
        }
        // Scaling about the view centre crops evenly from both edges.
        view.setTransform(Matrix().apply { postScale(sx, sy, vw / 2f, vh / 2f) })
    }

    // -- engine core (handler thread) ---------------------------------------

    /**
     * Bumped on every open/close: callbacks carrying an older value are stale
     * and are dropped. Handler thread only.
     */
    private var generation = 0

    /**
     * Each call closes everything, picks a camera and sizes, then opens asynchronously; ready and
     * onReady follow only when the preview session configures.
     */
    private fun openOnThread() {
        // Bumped before closing so callbacks from the previous open see a mismatch.
        val gen = ++generation
        closeDevices()
        // Without a texture it stays closed until attach() calls again.
        val tex = texture ?: return
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val id = cameraId(manager, front) ?: return
        // Any early return here leaves the camera closed with ready false and no callback.
        val chars = runCatching { manager.getCameraCharacteristics(id) }.getOrElse { return }
        sensor = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        hasFlash = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        // CONTROL_ZOOM_RATIO_RANGE exists only from API 30; below that zoomRange keeps its last
        // value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.let { zoomRange = it }
        }
        val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return
        // All three streams target about 1920 px on the long side, near 16:9.
        previewSize = best(map.getOutputSizes(SurfaceTexture::class.java), 1920)
        jpegSize = best(map.getOutputSizes(ImageFormat.JPEG), 1920)
        videoSize = best(map.getOutputSizes(MediaRecorder::class.java), 1920)
        // Both branches resize the buffer, since the new lens may select a different preview size.
        if (previewSurface == null) {
            tex.setDefaultBufferSize(previewSize.width, previewSize.height)
            previewSurface = Surface(tex)   // survives lens flips while the texture lives
        } else {
            // A camera switch can change the preview size; keep the buffer in sync.
            tex.setDefaultBufferSize(previewSize.width, previewSize.height)
        }
        val preview = previewSurface ?: return
        // Created before the permission check; without CAMERA permission the method returns with
        // only the reader set up.
        val rdr = ImageReader.newInstance(jpegSize.width, jpegSize.height, ImageFormat.JPEG, 2)
        reader = rdr

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) return

        // Failures thrown by openCamera are swallowed, leaving the engine closed and not ready.
        runCatching {
            manager.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) {
                    if (gen != generation) {   // closeDevices replaced us; don't adopt
                        device.close()
                        return
                    }
                    // Adopted only after the generation check, so a stale device never replaces
                    // the current one.
                    camera = device
                    // A failed preview session only clears ready; no retry is made.
                    replaceSession(listOf(preview, rdr.surface), { ready = false }) { capture ->
                        if (gen != generation) {
                            capture.close()
                            return@replaceSession
                        }
                        // The default arguments give a plain preview request; the new session was
                        // stored before this callback ran.
                        applyRepeating()
                        ready = true
                        main.post { onReady?.invoke() }
                    }
                }

                // Drops the device but does not bump generation; recovery comes from the next
                // open.
                override fun onDisconnected(device: CameraDevice) {
                    device.close()
                    if (camera === device) camera = null
                    ready = false
                }

                override fun onError(device: CameraDevice, error: Int) {
                    device.close()
                    if (camera === device) camera = null
                    ready = false
                }
            }, handler)
        }
    }

    /**
     * Silently does nothing while no camera or session exists, for example mid-swap when session
     * is null.
     */
    private fun applyRepeating(recording: Boolean = false) {
        val cam = camera ?: return
        val sess = session ?: return
        val preview = previewSurface ?: return
        // TEMPLATE_RECORD tunes the pipeline for video; the preview surface is always a target
        // either way.
        val builder = cam.createCaptureRequest(
            if (recording) CameraDevice.TEMPLATE_RECORD else CameraDevice.TEMPLATE_PREVIEW
        ).apply {
            addTarget(preview)
            if (recording) recordSurface?.let { addTarget(it) }
            set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
            applyZoom(this)
            // Video torch via preview flash (rear only, user-toggled ON).
            if (recording && !front && flash == Flash.ON && hasFlash) {
                set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
            } else {
                set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
            }
        }
        // Replaces any earlier repeating request on this session.
        sess.setRepeatingRequest(builder.build(), null, handler)
    }

    // Rear wide mode uses the lowest supported zoom ratio (at most 1×); otherwise 1×.
    private fun applyZoom(builder: CaptureRequest.Builder) {
        // Below API 30 no zoom key is set, so the wide step has no effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        // Example: range 0.6–8 in wide mode gives 0.6; otherwise 1.
        val ratio = if (wide && !front) zoomRange.lower.coerceAtMost(1f) else 1f
        // Clamping keeps the ratio legal: with the (1, 1) default the request holds exactly 1.
        builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, ratio.coerceIn(zoomRange.lower, zoomRange.upper))
    }

    /**
     * Applied only to the still-capture request.
     */
    private fun applyStillFlash(builder: CaptureRequest.Builder) {
        // The front lens and flashless lenses never flash.
        if (front || !hasFlash) {
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
            return
        }
        when (flash) {
            Flash.OFF -> builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
            Flash.ON -> {
                // Auto-exposure has to be in a mode without automatic flash for FLASH_MODE_SINGLE
                // to take effect.
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE)
            }
            // FLASH_MODE is left unset here; auto-exposure decides whether to fire.
            Flash.AUTO -> builder.set(
                CaptureRequest.CONTROL_AE_MODE,
                CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH
            )
        }
    }

    /**
     * Calls follow MediaRecorder's state order: sources, then output format, then encoders and
     * parameters, then the output file, and prepare() last.
     */
    private fun prepareRecorder(dest: File): MediaRecorder {
        // Audio is recorded only when the microphone permission is granted.
        val withAudio = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        // API 31 adds the context-taking constructor; older releases use the deprecated
        // no-argument one.
        val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context)
        else @Suppress("DEPRECATION") MediaRecorder()
        try {
            if (withAudio) mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setVideoSource(MediaRecorder.VideoSource.SURFACE)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            if (withAudio) mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // 8 Mbps for 1080p-class sizes, 4 Mbps below.
            val longSide = max(videoSize.width, videoSize.height)
            // Example: 1920×1080 has a long side of 1920 ≥ 1600, so 8 Mbps; 1280×720 gets 4 Mbps.
            mr.setVideoEncodingBitRate(if (longSide >= 1600) 8_000_000 else 4_000_000)
            mr.setVideoFrameRate(30)
            mr.setVideoSize(videoSize.width, videoSize.height)
            if (withAudio) {
                mr.setAudioEncodingBitRate(128_000)
                mr.setAudioSamplingRate(44_100)
            }
            mr.setOutputFile(dest.absolutePath)
            // Fixed from the device rotation at prepare time; turning the device later does not
            // change it.
            mr.setOrientationHint(outputDegrees())
            mr.prepare()
            return mr
        } catch (e: Exception) {
            // Walk the instance back to Idle before releasing it.
            runCatching { mr.reset() }
            runCatching { mr.release() }
            // Rethrown so startRecording's runCatching turns it into a null recorder.
            throw e
        }
    }

    // Full-resolution JPEG → orientation baked into the pixels, front captures
    // mirrored like the preview.
    private fun writePhoto(bytes: ByteArray, dest: File, mirror: Boolean) {
        // Decodes the full-size JPEG into memory to re-encode it with the pixels rotated.
        val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        if (src == null) {
            // Bytes that do not decode are written unchanged.
            dest.writeBytes(bytes)
            return
        }
        // An unreadable or missing EXIF tag counts as 0°.
        val degrees = runCatching {
            when (ExifInterface(ByteArrayInputStream(bytes))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        }.getOrDefault(0f)
        val matrix = Matrix()
        if (degrees != 0f) matrix.postRotate(degrees)
        // Mirroring comes after rotation, flipping the already-upright image left to right.
        if (mirror) matrix.postScale(-1f, 1f)
        // Nothing to transform: the decoded bitmap is re-encoded as is.
        val oriented = if (matrix.isIdentity) src
            else Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
        // Recycled as soon as the transformed copy exists, to free memory.
        if (oriented !== src) src.recycle()
        // Quality 92; the re-encoded file carries no orientation tag, so viewers will not rotate
        // it again.
        FileOutputStream(dest).use { oriented.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        oriented.recycle()
    }

    /** Rotation for the JPEG and video output so they render upright. */
    private fun outputDegrees(): Int {
        // Example: rear sensor 90 with the device at 90 gives (90 − 90 + 360) % 360 = 0; front
        // sensor 270 at 90 gives (270 + 90) % 360 = 0.
        val rotation = deviceDegrees()
        return if (front) (sensor + rotation) % 360 else (sensor - rotation + 360) % 360
    }

    @Suppress("DEPRECATION")
    private fun deviceDegrees(): Int {
        // On API 30+ an Activity's display may be null, which falls through to 0°.
        val windowRotation = if (context is Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.display?.rotation
        } else {
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                .defaultDisplay
                .rotation
        }
        // Turns the Surface.ROTATION_* constants into degrees.
        return when (windowRotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    }

    /**
     * Returns the first lens facing the requested way, else the first camera of any kind, or null
     * when there is none.
     */
    private fun cameraId(manager: CameraManager, facingFront: Boolean): String? {
        val target = if (facingFront) CameraCharacteristics.LENS_FACING_FRONT
        else CameraCharacteristics.LENS_FACING_BACK
        val ids = manager.cameraIdList
        return ids.firstOrNull {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == target
        } ?: ids.firstOrNull()
    }

    // Size closest to 16:9 and to [maxLong], preferring sizes within [maxLong]
    // whose short side is at least 480.
    private fun best(sizes: Array<Size>?, maxLong: Int): Size {
        // With no sizes, or a null array, the pool falls back to 1280×720.
        val pool = sizes?.toList().orEmpty().ifEmpty { listOf(Size(1280, 720)) }
        // If no size fits within maxLong with a short side of 480 or more, every size stays in
        // play.
        val fitting = pool.filter {
            max(it.width, it.height) <= maxLong && min(it.width, it.height) >= 480
        }.ifEmpty { pool }
        return fitting.minByOrNull {
            // Prefer closeness to 16:9, then to the requested size.
            val w = max(it.width, it.height).toFloat()
            // A floor of 1 keeps the ratio finite for a degenerate zero-height size.
            val h = min(it.width, it.height).toFloat().coerceAtLeast(1f)
            // Aspect dominates: with maxLong 1920, 1920×1080 scores 0, 1280×720 scores 640, and
            // 1440×1080 scores about 4444 + 480.
            abs(w / h - 16f / 9f) * 10_000f + abs(w.toInt() - maxLong)
        } ?: Size(1280, 720)
    }

    /**
     * Queues a replacement session behind the CURRENT one. The new session is
     * created only after the predecessor reports onClosed.
     */
    private fun replaceSession(
        surfaces: List<Surface>,
        onFailed: () -> Unit,
        onReady: (CameraCaptureSession) -> Unit,
    ) {
        // Without a device, failure is reported at once.
        val dev = camera
        if (dev == null) {
            onFailed()
            return
        }
        // The field is cleared at once so applyRepeating and takePhoto do nothing during the swap.
        val old = session
        session = null
        if (old == null) {
            // With no session to close, the new one opens immediately.
            openSession(dev, surfaces, onFailed, onReady)
            return
        }
        // The open waits for this session's onClosed, which consumes the deferred action.
        afterSessionClosed = { openSession(dev, surfaces, onFailed, onReady) }
        old.close()
    }

    private fun openSession(
        dev: CameraDevice,
        surfaces: List<Surface>,
        onFailed: () -> Unit,
        onReady: (CameraCaptureSession) -> Unit,
    ) {
        // The device may have been closed/discarded between close() and here.
        if (camera == null) {
            // Reported as failure so callers can roll back, for example releasing the recorder.
            onFailed()
            return
        }
        val rejected = runCatching {
            dev.createCaptureSession(
                surfaces,
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(s: CameraCaptureSession) {
                        // Stored before onReady so the repeating request built there finds it.
                        session = s
                        onReady(s)
                    }

                    // The caller's rollback runs; session stays null.
                    override fun onConfigureFailed(s: CameraCaptureSession) = onFailed()

                    // Only clears the field if this session is still current, then runs any
                    // deferred open.
                    override fun onClosed(s: CameraCaptureSession) {
                        if (session === s) session = null
                        val next = afterSessionClosed
                        afterSessionClosed = null
                        next?.invoke()
                    }
                },
                handler,
            )
        }.isFailure
        // Exceptions thrown by createCaptureSession reach the same failure path as
        // onConfigureFailed.
        if (rejected) onFailed()   // thrown → report the failure to the caller
    }

    /**
     * Tears everything down: session before device, then reader and recorder.
     */
    private fun closeDevices() {
        // Both flags go false before anything closes, so the engine never reports itself ready or
        // recording mid-teardown.
        ready = false
        recording = false
        afterSessionClosed = null   // abandon any deferred reopen
        // Its onClosed arrives later but finds no deferred open, so no session is reopened.
        session?.close()
        session = null
        camera?.close()
        camera = null
        reader?.close()
        reader = null
        // The recorder is reset without stop(), so the partial file is neither finalized nor
        // deleted here.
        runCatching { recorder?.reset() }
        runCatching { recorder?.release() }
        recorder = null
        recordSurface?.release()
        recordSurface = null
    }
}
