package org.dalratra.call

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.MediaCodec
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Surface

import androidx.core.content.ContextCompat

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Camera2 video for a call — the front or back camera encoded and handed out as ready access
 * units.
 *
 * One [HandlerThread] owns the whole pipeline (open → session → repeating request → encoder
 * callback), every public method posts onto it, so the camera state never needs a lock.
 *
 * Bitrate changes reach the live encoder directly ([setRate]); a profile change ([setProfile])
 * may rebuild the encoder and the capture session ([reconcile]). The sensor orientation is read
 * per camera, never assumed.
 */
@SuppressLint("MissingPermission")
internal class CallCameraCapture(
    private val context: Context,
    private val onFrame: (CallEncodedVideo) -> Unit,
    /** Unrecoverable pipeline trouble (camera error, encoder failure). */
    private val onFailure: (reason: String) -> Unit,
    /**
     * A camera capture is up or changed. Reported on the pipeline thread with the capture size,
     * the sensor orientation and the facing, so the caller can re-shape the preview.
     */
    private val onStarted: (width: Int, height: Int, sensorOrientation: Int, front: Boolean) -> Unit,
) {
    private val thread = HandlerThread("call-camera").apply { start() }
    private val handler = Handler(thread.looper)
    private val manager = context.getSystemService(CameraManager::class.java)

    // Pipeline state — touched ONLY on [handler].
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    /** The surfaces the live session was configured with — kept so a parameter change can build a
     *  request on the SAME session instead of tearing the camera down. */
    private var sessionTargets: List<Surface> = emptyList()
    private var encoder: CallVideoEncoder? = null
    private var encodeSize: Size? = null
    private var capture: CallVideoProfile.Capture? = null
    /** The picked camera's traits — read by [reconcile] and [repeatRequest]. */
    private var traits: CameraCharacteristics? = null
    /** The preview surface the local UI handed in (null ⇒ encode-only, no local view). */
    private var preview: SurfaceTexture? = null
    /** The preview buffer size, independent of the encode size. */
    private var previewSize: Size? = null
    private var previewTexture: SurfaceTexture? = null
    private var previewSurface: Surface? = null

    /**
     * Written on the pipeline thread and read by the encoder's callback thread in rotationQuarter.
     */
    @Volatile
    private var front = true
    /** Generation token — bumped on every stop so stale camera callbacks (open, configure) can see
     *  they belong to a run that's gone. */
    @Volatile
    private var token = 0
    private var running = false
    private var profile = CallVideoProfile.boot
    private var hd = false
    private var fps = CallVideoProfile.boot.fps
    private var zoom = 1f

    /** A generation per encoder: recreating one must not let its predecessor's late callbacks
     *  (frames, or the error posted from the codec thread) reach the call. */
    @Volatile
    private var encoderGeneration = 0

    /** Device rotation in degrees; set from outside, read cross-thread. */
    @Volatile
    var deviceDegrees = 0

    /** The picked camera's sensor orientation in degrees (90 until read). Fixed per camera; read
     *  cross-thread. */
    @Volatile
    private var sensorOrientation = 90

    /** Live encoder bitrate (bps), starting at [START_BITRATE]. */
    @Volatile
    var bitrate = START_BITRATE
        private set

    /** Open the camera on the pipeline thread. */
    fun start(useFront: Boolean): Boolean =
        handler.post { startOnThread(useFront) }

    /**
     * Returns Handler.post's result, which is false once release() has quit the thread.
     */
    fun stop(): Boolean = handler.post { stopOnThread() }

    /** Hand in the local preview surface, or null for none. Takes effect immediately via a session
     *  rebuild while the camera is running. */
    fun setPreview(texture: SurfaceTexture?): Boolean =
        handler.post {
            // Compared by identity, so handing in the same texture again does not rebuild the
            // session.
            if (texture === preview) return@post
            preview = texture
            // Without a live device there is no session to rebuild, so the Surface around the old
            // texture is simply released.
            if (running && device != null) {
                rebuildSession()
            } else {
                previewSurface?.release()
                previewSurface = null
            }
        }

    /** Switch the target profile and HD mode. Applied immediately when the camera is running. */
    fun setProfile(next: CallVideoProfile.Profile, hdMode: Boolean): Boolean =
        handler.post {
            if (next == this.profile && hdMode == this.hd) return@post
            this.profile = next
            this.hd = hdMode
            if (running && device != null) reconcile()
        }

    /** Live bitrate + fps. Safe from any thread. */
    fun setRate(bps: Int, framesPerSecond: Int) {
        // Stored before posting, so a reader on another thread, and an encoder rebuilt before the
        // post runs, already see the new value.
        bitrate = bps
        handler.post {
            encoder?.setBitrate(bps)
            if (framesPerSecond != fps) {
                fps = framesPerSecond
                repeatRequest()
            }
        }
    }

    /** Camera zoom ratio. 1.0 until the caller sets it. */
    fun setZoom(ratio: Float): Boolean =
        handler.post {
            if (ratio == zoom) return@post
            zoom = ratio
            repeatRequest()
        }

    fun requestKeyframe() {
        handler.post { encoder?.requestKeyframe() }
    }

    fun release() {
        handler.post {
            stopOnThread()
            // Our Surface around the UI's SurfaceTexture dies with the pipeline; the texture stays
            // the caller's.
            previewSurface?.release()
            previewSurface = null
            // Queued after stopOnThread, so work already posted runs first and later posts are
            // refused.
            thread.quitSafely()
        }
    }

    // --- Pipeline (handler thread) ------------------------------------------

    private fun startOnThread(useFront: Boolean) {
        // A second start first tears down the previous run on this thread.
        stopOnThread()
        if (ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.CAMERA,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            onFailure("camera permission")
            return
        }
        val manager = this.manager ?: return onFailure("no camera service")
        val id = pickCamera(manager, useFront) ?: return onFailure("no camera")
        val chars = runCatching { manager.getCameraCharacteristics(id) }
            .getOrElse { return onFailure("camera: ${it.message}") }
            .also { traits = it }
        // This is the facing of the camera actually picked, since pickCamera may fall back to the
        // other lens.
        front = chars.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
        this.sensorOrientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        // Clearing these makes the first reconcile after opening treat the capture as new, so
        // onStarted fires.
        capture = null
        encodeSize = null
        val mine = ++token
        running = true
        try {
            manager.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    // A stale or stopped run must still close the device it was handed, or the
                    // camera stays held.
                    if (mine != token || !running) {
                        camera.close()
                        return
                    }
                    device = camera
                    reconcile()
                }

                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                    // Only the current run reports a failure, also before onOpened; a stale run's
                    // device is just closed.
                    if (mine == token) fail("camera disconnected")
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    camera.close()
                    if (mine == token) fail("camera error $error")
                }
            }, handler)
        } catch (e: Exception) {
            fail("open camera: ${e.message}")
        }
    }

    /**
     * Bring the live pipeline to match the current [profile]/[hd] targets at the picked capture —
     * rebuilding the encoder only when what it encodes changed. [start] funnels through here once
     * the camera is open; a mid-call profile change comes here directly.
     */
    private fun reconcile() {
        val chars = traits ?: return
        val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        // An empty source list falls back to a plain 640×480 capture.
        val sources = map?.getOutputSizes(SurfaceTexture::class.java) ?: emptyArray()
        val encodables = map?.getOutputSizes(MediaCodec::class.java) ?: emptyArray()
        val sourceFormats = sources.map { reconcileFormat(map, it, SurfaceTexture::class.java) }
        val cap = if (sourceFormats.isEmpty()) {
            // This fallback applies when no SurfaceTexture sizes are reported.
            CallVideoProfile.Capture(640, 480, 30)
        } else {
            CallVideoProfile.pickCapture(sourceFormats, hd = hd, front = front)
        }
        val target = CallVideoProfile.clamp(profile, cap.width, cap.height, hd)
        val wanted = CallVideoProfile.outputSize(target, cap.width, cap.height)
        val encodeFormats = encodables
            .filter { it.width % 2 == 0 && it.height % 2 == 0 }
            .map { reconcileFormat(map, it, MediaCodec::class.java) }
        val (eW, eH) = CallVideoProfile.encodeSize(encodeFormats, wanted, cap.width, cap.height)
        val encode = Size(eW, eH)
        val captureChanged = cap != capture
        // Rebuild whenever the encoder is missing or encodes a different size.
        val encoderChanged = encode != encodeSize || encoder == null
        // Nothing that the encoder or session depends on changed, so the live session is kept.
        if (!captureChanged && !encoderChanged) return
        capture = cap
        previewSize = previewSizeFor(sources, cap)
        Log.i(TAG, CallVideoProfile.describe(
            profile, hd, cellular = false, capture = cap) +
            " → camera encodes ${eW}x$eH preview ${previewSize?.width}x${previewSize?.height}",
        )
        // An unchanged encoder still needs a new session for a changed capture. If rebuildEncoder
        // returns false it has already called fail, so nothing more happens.
        if (!encoderChanged || rebuildEncoder(encode, encodeFormats)) {
            rebuildSession()
            // A new capture is reported so the caller can re-shape the local preview.
            if (captureChanged) onStarted(cap.width, cap.height, sensorOrientation, front)
        }
    }

    private fun fail(reason: String) {
        Log.w(TAG, "camera failed: $reason")
        stopOnThread()
        onFailure(reason)
    }

    private fun rebuildEncoder(wanted: Size, encodable: List<CallVideoProfile.Format>): Boolean {
        // The session targets the old encoder's input surface, so it is closed before that encoder
        // is released.
        runCatching { session?.close() }
        session = null
        encoder?.release()
        encoder = null
        encodeSize = null
        // Try the wanted size first, then smaller encodable sizes (matching aspect first, largest
        // first, none below 320), and only as a last resort a plain 640×480.
        val ratio = max(wanted.width, wanted.height).toFloat() /
            min(wanted.width, wanted.height).coerceAtLeast(1)
        val candidates: List<Size> = encodable
            .filter { max(it.width, it.height) < max(wanted.width, wanted.height) && max(it.width, it.height) >= 320 }
            .sortedWith(compareBy<CallVideoProfile.Format> {
                // false sorts before true, so sizes within 0.02 of the wanted aspect come first.
                abs(max(it.width, it.height).toFloat() / min(it.width, it.height) - ratio) > 0.02f
            }.thenByDescending { max(it.width, it.height) })
            .map { Size(it.width, it.height) }
        val generation = ++encoderGeneration
        // The encoder is built with the profile's fps, not the live fps set by setRate.
        val floor = profile.fps
        var lastError: Exception? = null
        // distinct() drops a repeated 640×480 when it is also the wanted size or a candidate.
        for (size in (listOf(wanted) + candidates + Size(640, 480)).distinct()) {
            try {
                encoder = CallVideoEncoder(size.width, size.height, bitrate, floor,
                    onFrame = { au, key ->
                        if (generation == encoderGeneration) {
                            onFrame(CallEncodedVideo(au, key,
                                frontCamera = front,
                                rotation = rotationQuarter(),
                                width = size.width, height = size.height))
                        }
                    },
                    onError = { reason ->
                        handler.post {
                            if (generation == encoderGeneration) fail(reason)
                        }
                    },
                )
                encodeSize = size
                return true
            } catch (e: Exception) {
                lastError = e
                Log.w(TAG, "encoder ${size.width}x${size.height} refused: ${e.message}")
            }
        }
        // Every candidate size was refused, so the last refusal is the reason reported.
        fail("encoder: ${lastError?.message}")
        return false
    }

    private fun rebuildSession() {
        val cam = device ?: return
        val codec = encoder ?: return
        val encodeSurface = codec.inputSurface ?: return
        val cap = capture ?: return
        runCatching { session?.close() }
        session = null
        // Release our preview Surface only when the texture behind it changed; other rebuilds keep
        // the self-view.
        if (previewSurface != null && previewTexture !== preview) {
            previewSurface?.release()
            previewSurface = null
        }
        val targets = mutableListOf<Surface>()
        targets.add(encodeSurface)
        preview?.let { texture ->
            // Sized from the picked capture's preview output; not pre-rotated.
            val size = previewSize ?: Size(cap.width, cap.height)
            // Applied before the session is created so the camera's preview stream matches this
            // size.
            texture.setDefaultBufferSize(size.width, size.height)
            val surface = previewSurface ?: Surface(texture).also {
                previewSurface = it
                previewTexture = texture
            }
            targets.add(surface)
        }
        sessionTargets = targets
        val mine = token
        try {
            cam.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(configured: CameraCaptureSession) {
                    // A newer rebuildSession replaced sessionTargets with a different list, so a
                    // session configured for this older list is closed rather than adopted.
                    if (mine != token || device !== cam || sessionTargets !== targets) {
                        configured.close()
                        return
                    }
                    session = configured
                    repeatRequest()
                    encoder?.requestKeyframe() // give the viewer its first frame immediately
                }

                override fun onConfigureFailed(failed: CameraCaptureSession) {
                    if (mine == token && sessionTargets === targets) fail("capture session")
                }
            }, handler)
        } catch (e: Exception) {
            fail("capture session: ${e.message}")
        }
    }

    /**
     * Pick the local-preview buffer size: the largest stream matching the capture's aspect whose
     * short edge is at most [PREVIEW_MAX_SHORT_EDGE].
     */
    private fun previewSizeFor(sources: Array<Size>, cap: CallVideoProfile.Capture): Size? {
        // The 1..PREVIEW_MAX_SHORT_EDGE filter also drops zero-edge sizes before they are divided.
        val ratio = max(cap.width, cap.height).toFloat() / min(cap.width, cap.height).coerceAtLeast(1)
        return sources
            .filter { min(it.width, it.height) in 1..PREVIEW_MAX_SHORT_EDGE }
            .filter { abs(max(it.width, it.height).toFloat() / min(it.width, it.height) - ratio) < 0.02f }
            .maxByOrNull { it.width.toLong() * it.height }
    }

    /** Repeating request: continuous autofocus, the picked FPS range, and the zoom. */
    private fun repeatRequest() {
        val cam = device ?: return
        val sess = session ?: return
        try {
            val request = cam.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                // Every session surface is a target, so the encoder and the self-view both get
                // frames.
                sessionTargets.forEach { addTarget(it) }
                set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
                set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                traits?.let { chars ->
                    pickFps(chars, fps)?.let {
                        set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, it)
                    }
                }
                // CONTROL_ZOOM_RATIO needs API 30. At 1.0 the key is left unset.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R && zoom != 1f) {
                    set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom)
                }
            }
            sess.setRepeatingRequest(request.build(), null, handler)
        } catch (e: Exception) {
            fail("capture request: ${e.message}")
        }
    }

    private fun stopOnThread() {
        // Any open or configure callback from the old run holds the previous token and drops
        // itself once it sees this bump.
        token++
        encoderGeneration++ // mute the dying encoder's generation BEFORE its drain can call back
        running = false
        runCatching { session?.close() }
        session = null
        sessionTargets = emptyList()
        runCatching { device?.close() }
        device = null
        encoder?.release()
        encoder = null
        capture = null
        encodeSize = null
    }

    /**
     * Rotation hint in quarter turns (0..3): a mirrored camera (front) subtracts the device
     * rotation from the sensor orientation, the back camera adds it. Runs on the encoder thread;
     * the inputs are @Volatile.
     */
    private fun rotationQuarter(): Int {
        val sensor = sensorOrientation
        val device = deviceDegrees
        val needed = if (front) sensor - device else sensor + device
        // Kotlin's % keeps the sign of the dividend, so a negative result is lifted into 0..359.
        // For example, front with sensor 90 and device 180 gives -90, which becomes 270 and then
        // 3.
        val degrees = ((needed % 360) + 360) % 360
        return degrees / 90
    }

    /** The range with the highest top ≤ target (widest on ties), else the one with the lowest
     *  top ≤ 30 (narrowest on ties). */
    private fun pickFps(chars: CameraCharacteristics, target: Int): Range<Int>? {
        val ranges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            ?: return null
        // Example: from [15,30], [30,30] and [7,60] with target 30, the first two tie on top, and
        // the lower floor wins, giving [15,30]. The fallback picks the narrowest range with the
        // lowest top ≤ 30. If no range has a top ≤ 30, the result is null and no range is set.
        return ranges.filter { it.upper <= target }.maxWithOrNull(
            compareBy<Range<Int>> { it.upper }.thenBy { -it.lower }
        ) ?: ranges.filter { it.upper <= 30 }.minWithOrNull(
            compareBy<Range<Int>> { it.upper }.thenBy { -it.lower }
        )
    }

    companion object {
        private const val TAG = "CallVideo"

        /** Largest short edge for the local preview buffer. */
        private const val PREVIEW_MAX_SHORT_EDGE = 1080

        /** Encoder bitrate before the first [setRate]. */
        const val START_BITRATE = 500_000

        private fun reconcileFormat(map: StreamConfigurationMap?, size: Size, c: Class<*>): CallVideoProfile.Format {
            val fps = runCatching { map?.getOutputMinFrameDuration(c, size) ?: 0L }
                .getOrDefault(0L).takeIf { it > 0 } ?.let { (1_000_000_000L / it).toInt() } ?: 30
            return CallVideoProfile.Format(size.width, size.height, fps)
        }

        /** Front or back by [useFront]; falls back to whatever camera is present. */
        fun pickCamera(camera: CameraManager, useFront: Boolean): String? {
            // If the list can't be read, the result is null, which start reports as "no camera".
            val ids = runCatching { camera.cameraIdList.toList() }.getOrElse { emptyList() }
            val wanted = if (useFront) CameraCharacteristics.LENS_FACING_FRONT
            else CameraCharacteristics.LENS_FACING_BACK
            return ids.firstOrNull { id ->
                runCatching { camera.getCameraCharacteristics(id) }
                    .getOrNull()?.get(CameraCharacteristics.LENS_FACING) == wanted
            } ?: ids.firstOrNull()
        }

        /**
         * Lower bound of the picked camera's zoom ratio range. 1.0 before API 30, without a
         * camera, or when no range is reported.
         */
        @SuppressLint("NewApi")
        fun minZoom(context: Context, front: Boolean): Float {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) return 1f
            val manager = context.getSystemService(CameraManager::class.java) ?: return 1f
            val id = pickCamera(manager, front) ?: return 1f
            return runCatching {
                manager.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.lower
            }.getOrNull() ?: 1f
        }
    }
}
