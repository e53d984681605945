/*
 * Records square MP4 video with microphone audio using Camera2 and MediaRecorder. Camera setup,
 * teardown and file work run as posted blocks on the `work` thread, while Camera2 state callbacks
 * arrive on `cameraThread` and count down latches that the work thread blocks on. Results go back
 * to the caller through `main`. The fields `camera`, `session` and the close latches are written
 * by those callbacks and read by the work thread. `abandonSwap` is set on the caller thread by
 * stop or cancel before their block is queued, so a flip already waiting inside `awaitLatch` gives
 * up. Segments are stamped with a rotation tag and video start time as each one ends, and stop
 * joins them by sample copy with MediaExtractor and MediaMuxer.
 */
package org.dalratra.media

import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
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
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Records square video notes: Camera2 feeds a `MediaRecorder` surface (through [FrontFrameMirror]
 * where it is available) and a preview surface. A lens flip mid-recording either swaps the camera
 * under the running encoder or closes the current segment and opens a new one; the segments are
 * joined when recording stops.
 */
class CircleCapture(private val context: Context) {

    /**
     * Callbacks need their own looper: open() and openSession() block the work thread on latches,
     * and the callbacks that release those latches must be able to run meanwhile.
     */
    private val cameraThread = HandlerThread("dalratra-note-cam").also { it.start() }
    private val cameraHandler = Handler(cameraThread.looper)

    // Camera open/close and MediaRecorder start/stop/release run on this thread, never on main.
    // Camera callbacks are delivered on `cameraThread`.
    private val workThread = HandlerThread("dalratra-note").also { it.start() }
    private val work = Handler(workThread.looper)

    /**
     * Used to deliver onReady, flip and stop results to the caller on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Set by the device and session callbacks on the camera thread, and read and cleared on the
     * work thread.
     */
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var recorder: MediaRecorder? = null

    // True while the recorder has been started and not yet stopped.
    private var rolling = false

    /**
     * Output file of the segment being recorded; null after finishSegment, cancel or stop.
     */
    private var file: File? = null

    /**
     * Written by start() on the caller thread and by switchCamera() on the work thread, and read
     * by isFront and torch() from the caller.
     */
    @Volatile private var front = true
    /**
     * Chosen anew on each open; the recorder, the preview buffer, centerCrop and orientPreview all
     * read it.
     */
    private var size = Size(400, 400)

    /**
     * Falls back to 90 when the camera does not report a sensor orientation.
     */
    @Volatile private var sensorOrientation = 90

    /**
     * Kept so that switchCamera can take its SurfaceTexture again and displayDegrees can read its
     * display.
     */
    private var preview: TextureView? = null
    /**
     * Created from the preview SurfaceTexture on each open and released in releaseCamera.
     */
    private var previewSurface: Surface? = null

    // What the camera writes recorded frames to: the mirror's input, or the recorder surface.
    private var recordTarget: Surface? = null

    // Null when it offers no input surface; the camera then feeds the recorder directly.
    private var frameMirror: FrontFrameMirror? = null
    private var recorderSurface: Surface? = null

    // Orientation hint of the current segment, applied to the file when the segment ends.
    private var segmentHint = 0

    // Finished segments of the current recording, one per reopened camera.
    private val segments = ArrayList<File>()

    // Per-device request settings, resolved on every camera open (see [readPipeline]).
    private var fpsRange: Range<Int>? = null
    /**
     * True only on API 31+ when the camera lists ROTATE_AND_CROP_NONE (see halRotateDisabled).
     */
    private var disableHalRotate = false
    private var disableVideoStab = false
    private var noiseMode: Int? = null
    private var edgeMode: Int? = null

    // Live controls, read every time the repeating request is rebuilt.
    private var torch = false
    /**
     * Kept within 1..maxZoom, and maxZoom is capped at 8 when it is read from the camera.
     */
    private var zoom = 1f
    private var maxZoom = 1f
    /**
     * Centred region of the active array with the recording's aspect ratio; zoomedCrop shrinks it
     * around its centre.
     */
    private var crop: Rect? = null

    // --- lifecycle ---------------------------------------------------------------------------

    fun start(target: File, preview: TextureView?, useFront: Boolean, onReady: (Boolean) -> Unit) {
        // These fields are set on the caller thread before the block is posted. The SurfaceTexture
        // is read now and may be null if the preview is not ready yet; in that case only the
        // record target is configured.
        file = target
        this.preview = preview
        front = useFront
        val ready = preview?.surfaceTexture
        work.post {
            // Exceptions from open are swallowed. onReady is true only if open got as far as
            // starting the recorder: a camera that does not open within 4 s returns without
            // throwing, but `rolling` stays false.
            val ok = runCatching { open(target, ready) }.isSuccess
            main.post { onReady(ok && rolling) }
        }
    }

    /**
     * Flips the lens. Tries to swap the camera under the running encoder first; otherwise the
     * current segment is finished and a new one is recorded with the other camera.
     */
    fun switchCamera(done: ((Boolean) -> Unit)? = null) {
        // Read on the caller thread, because the posted block runs later on the work thread.
        val ready = preview?.surfaceTexture
        work.post {
            // A stop or cancel is pending: only report back.
            if (abandonSwap) {
                main.post { done?.invoke(front) }
                return@post
            }
            // The facing is flipped before the fast path is tried, so canFastSwap and swapFacing
            // look up the new lens. Torch and zoom are reset because the new camera has its own
            // limits.
            front = !front
            torch = false
            zoom = 1f
            // swapFacing closes the old camera before it opens the new one. If it returns false,
            // no camera is left open and the slow path below reopens everything.
            val fast = canFastSwap() && swapFacing()
            if (fast) {
                main.post { done?.invoke(front) }
                return@post
            }
            // Checked again because the waits inside swapFacing end early once stop or cancel sets
            // the flag.
            if (abandonSwap) { main.post { done?.invoke(front) }; return@post }
            // Stops the recorder and releases the camera. A segment that is missing or too small
            // is dropped from the list.
            finishSegment()?.let { segments += it }
            // A random name keeps each segment separate from the others in the cache directory.
            val next = File(context.cacheDir, "dalratra-note-seg-${UUID.randomUUID()}.mp4")
            file = next
            // A failed open is ignored here; the caller is still told the new facing.
            runCatching { open(next, ready) }
            val nowFront = front
            main.post { done?.invoke(nowFront) }
        }
    }

    fun torch(enabled: Boolean) {
        // The torch is ignored on the front lens; buildRepeating checks the facing again before it
        // sets the flash.
        if (front) return
        torch = enabled
        // Rebuilds the request on the work thread; this does nothing while no camera or session is
        // open.
        work.post { runCatching { applyRepeating() } }
    }

    val isFront: Boolean get() = front

    val zoomFactor: Float get() = zoom

    fun setZoom(value: Float) {
        // maxZoom is 1 until a camera has been opened, so zoom stays at 1 before that.
        val clamped = value.coerceIn(1f, maxZoom)
        if (clamped == zoom) return
        // Small steps are skipped so a drag does not rebuild the request on every event.
        if (clamped != 1f && abs(clamped - zoom) < ZOOM_STEP) return
        zoom = clamped
        work.post { runCatching { applyRepeating() } }
    }

    /** Rotates and scales the preview so the camera frame fills the view. */
    fun orientPreview(view: TextureView) {
        val viewW = view.width.toFloat()
        val viewH = view.height.toFloat()
        // Skipped until the view has been laid out.
        if (viewW < 2f || viewH < 2f) return
        // previewDegrees returns 0, so no rotation is applied and `turned` is false.
        val degrees = previewDegrees()
        val m = Matrix()
        val cx = viewW / 2f
        val cy = viewH / 2f
        // A quarter turn swaps the frame's own width/height ratio.
        val sensorW = size.width.toFloat()
        val sensorH = size.height.toFloat()
        val turned = degrees % 180 != 0
        // Example: a 640x640 frame in a 1080x1920 view gives frameAr 1 and viewAr 0.5625. X is
        // then scaled by about 1.78 around the centre, so the frame is square again and fills the
        // height, and the sides are cropped.
        val frameAr = if (turned) sensorH / sensorW.coerceAtLeast(1f) else sensorW / sensorH.coerceAtLeast(1f)
        val viewAr = viewW / viewH
        val fillXOverY = if (frameAr > viewAr) frameAr / viewAr else 1f
        // When the frame is narrower than the view, the width is kept and Y is stretched by viewAr
        // / frameAr instead.
        val stretchY = if (frameAr > viewAr) 1f else viewAr / frameAr
        m.postRotate(degrees.toFloat(), cx, cy)
        m.postScale(fillXOverY, stretchY, cx, cy)
        view.setTransform(m)
    }

    /** Ends capture, assembles the footage, reports the finished file (or null). */
    fun stop(callback: (File?) -> Unit) {
        // Set on the caller thread at once, ahead of the posted block, so a flip already waiting
        // on the work thread returns early instead of opening another camera.
        abandonSwap = true // a pending flip must not reopen a camera
        work.post {
            val outcome = runCatching {
                // The segment that is rolling is finished first, so it joins the list in recording
                // order.
                finishSegment()?.let { segments += it }
                val parts = segments.toList()
                segments.clear()
                when {
                    parts.isEmpty() -> null
                    // A single segment is returned as it is; two or more are joined by concat,
                    // which deletes the parts on success.
                    parts.size == 1 -> parts.first()
                    else -> runCatching { concat(parts) }.getOrElse {
                        // joining failed: keep the largest segment
                        parts.maxByOrNull { f -> f.length() }
                            ?.also { keep -> parts.forEach { f -> if (f !== keep) f.delete() } }
                    }
                }
            }
            // An exception anywhere above reports null to the callback.
            val result = outcome.getOrNull()
            // Cleared after the work is done, so later flips run normally.
            abandonSwap = false
            main.post { callback(result) }
        }
    }

    /** Stops and deletes everything. */
    fun cancel() {
        abandonSwap = true
        work.post {
            // Same order as finishSegment: the mirror is quiesced before the recorder stops.
            frameMirror?.quiesce()
            // The recorder is stopped only if it was started, and a failure to stop is ignored.
            if (rolling) runCatching { recorder?.stop() }
            rolling = false
            // Deletes the current file and every finished segment; cancel reports nothing.
            file?.delete()
            segments.forEach { it.delete() }
            segments.clear()
            file = null
            releaseCamera()
            abandonSwap = false
        }
    }

    /**
     * cancel only posts its work. quitSafely lets messages that are already due, including that
     * block, run before the loopers exit.
     */
    fun release() {
        cancel()
        cameraThread.quitSafely()
        workThread.quitSafely()
    }

    // --- internals ---------------------------------------------------------------------------

    // Set by stop()/cancel() and read while waiting on the camera from the work thread.
    @Volatile private var abandonSwap = false

    /**
     * Runs on the work thread. It releases any previous camera, chooses the size and device
     * settings, prepares the recorder and optional mirror, opens the camera and session, and
     * starts recording. Each early return leaves `rolling` false.
     */
    private fun open(target: File, surface: SurfaceTexture?) {
        releaseCamera()
        rolling = false

        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // cameraId falls back to the first camera, so this is null only when the device lists no
        // cameras.
        val id = cameraId(manager) ?: return
        size = recordSize(manager, id)

        // Prefer a square both lenses can deliver, so a later flip can keep the same surfaces.
        val want = strictCameraId(manager, !front)
        // Example: the front lens offers 640 and 480 squares and the back lens only 480.
        // recordSize picks 640, the back lens does not support it, and sharedSquare switches to
        // 480. When there is no other lens, the size is kept.
        if (want != null && !supports(manager, want, size)) sharedSquare(manager, id, want)?.let { size = it }

        val chars = manager.getCameraCharacteristics(id)
        sensorOrientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        disableHalRotate = halRotateDisabled(chars)
        fpsRange = videoFpsRange(chars)
        readPipeline(chars)
        zoom = 1f
        maxZoom = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)
            ?.coerceIn(1f, 8f) ?: 1f
        crop = centerCrop(manager, id)

        // With the mirror active, segmentHint is set to 0 below, so finishSegment stamps that
        // segment with 0 and not with this hint.
        val degrees = fileDegrees(sensorOrientation, displayDegrees(preview))
        segmentHint = degrees
        // 1,024,000 bit/s video; prepareRecorder releases a recorder that fails and rethrows, so
        // the retry starts from a fresh instance.
        recorder = runCatching { prepareRecorder(target, 1_024_000, degrees, highProfile = true) }
            // Retry without the High Profile request if the device refuses it.
            .getOrElse { prepareRecorder(target, 1_024_000, degrees, highProfile = false) }
        recorderSurface = recorder!!.surface

        val mirror = FrontFrameMirror(size.width, size.height, recorder!!.surface, front)
        // The mirror is kept only if it exposes an input surface; otherwise it is released and the
        // camera writes to the recorder surface directly.
        frameMirror = mirror.takeIf { it.input != null }
        if (frameMirror == null) mirror.release() else segmentHint = 0

        recordTarget = (frameMirror?.input ?: recorder!!.surface)

        val opened = CountDownLatch(1)
        manager.openCamera(id, deviceCallback(opened), cameraHandler)
        // Waits up to 4 s for onOpened, onError or onDisconnected. On a timeout the prepared
        // recorder stays until the next releaseCamera.
        if (!opened.await(4, TimeUnit.SECONDS)) return
        val cam = camera ?: return

        val targets = buildList {
            recordTarget?.let { add(it) }
            // The preview buffer is sized to the recording square so that both stream targets use
            // the same size.
            surface?.setDefaultBufferSize(this@CircleCapture.size.width, this@CircleCapture.size.height)
            previewSurface = surface?.let { Surface(it) }
            previewSurface?.let { add(it) }
        }
        val configured = CountDownLatch(1)
        cam.createCaptureSession(targets, sessionCallback(configured), cameraHandler)
        // onConfigureFailed counts down without setting `session`, which the next check catches.
        if (!configured.await(4, TimeUnit.SECONDS)) return
        if (session == null) return

        // Frames flow before the recorder starts, and the mirror starts encoding only after the
        // recorder is running.
        applyRepeating()
        recorder!!.start()
        frameMirror?.startEncoding()
        rolling = true
    }

    /**
     * No-op while the camera or session is missing, for example when torch or zoom change before
     * open finishes or during a flip.
     */
    private fun applyRepeating() {
        val cam = camera ?: return
        val sess = session ?: return
        // PREVIEW template first; RECORD if the session rejects it.
        val req = buildRepeating(cam, CameraDevice.TEMPLATE_PREVIEW) ?: return
        try {
            sess.setRepeatingRequest(req, null, cameraHandler)
        } catch (e: Exception) {
            val fb = buildRepeating(cam, CameraDevice.TEMPLATE_RECORD) ?: return
            sess.setRepeatingRequest(fb, null, cameraHandler)
        }
    }

    private fun buildRepeating(cam: CameraDevice, template: Int): CaptureRequest? {
        val b = cam.createCaptureRequest(template)
        // Every target added here must belong to the current session; both come from the same
        // fields used to create it.
        recordTarget?.let { b.addTarget(it) }
        previewSurface?.let { b.addTarget(it) }
        b.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
        zoomedCrop()?.let { b.set(CaptureRequest.SCALER_CROP_REGION, it) }
        b.set(
            CaptureRequest.FLASH_MODE,
            if (torch && !front) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF,
        )
        if (disableHalRotate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            b.set(CaptureRequest.SCALER_ROTATE_AND_CROP, CaptureRequest.SCALER_ROTATE_AND_CROP_NONE)
        }
        // Null when no AE range contains 30 fps, and then the template's own range is kept.
        fpsRange?.let { b.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, it) }
        if (disableVideoStab) {
            b.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF)
        }
        // noiseMode and edgeMode are null when the camera offers neither OFF nor FAST; those keys
        // are then left at the template's value.
        noiseMode?.let { b.set(CaptureRequest.NOISE_REDUCTION_MODE, it) }
        edgeMode?.let { b.set(CaptureRequest.EDGE_MODE, it) }
        b.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW)
        return b.build()
    }

    /**
     * Calls follow MediaRecorder's required order: sources, output format, encoders, then
     * parameters, output file and prepare. On any failure the instance is reset and released and
     * the exception is rethrown to the caller.
     */
    private fun prepareRecorder(file: File, bitrate: Int, hint: Int, highProfile: Boolean): MediaRecorder {
        val r = MediaRecorder()
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setVideoSource(MediaRecorder.VideoSource.SURFACE)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            if (highProfile) {
                r.setVideoEncodingProfileLevel(
                    MediaCodecInfo.CodecProfileLevel.AVCProfileHigh,
                    MediaCodecInfo.CodecProfileLevel.AVCLevel31,
                )
            }
            r.setVideoEncodingBitRate(bitrate)
            // 30 fps, the same target videoFpsRange asks the camera for.
            r.setVideoFrameRate(30)
            r.setVideoSize(size.width, size.height)
            r.setAudioEncodingBitRate(65536)
            r.setAudioSamplingRate(44100)
            r.setAudioChannels(1)
            r.setOutputFile(file.absolutePath)
            r.setOrientationHint(hint)
            r.prepare()
            return r
        } catch (e: Exception) {
            runCatching { r.reset() }
            runCatching { r.release() }
            throw e
        }
    }

    /** The camera facing the requested side, or the first camera when there is none. */
    private fun cameraId(manager: CameraManager): String? =
        strictCameraId(manager, front)
            ?: manager.cameraIdList.firstOrNull()

    /** The first camera facing the given side, without fallback. */
    private fun strictCameraId(manager: CameraManager, front: Boolean): String? {
        // Returns only the first matching id and reads the characteristics of each id in turn.
        val wanted = if (front) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
        return manager.cameraIdList.firstOrNull {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == wanted
        }
    }

    /**
     * Ends the current capture and fixes its rotation tag, but does not concatenate.
     * Returns null when nothing usable was recorded.
     */
    private fun finishSegment(): File? {
        // The file and hint are read before releaseCamera and the nulling below clear the
        // per-segment state.
        val seg = file
        val hint = segmentHint
        frameMirror?.quiesce()
        if (rolling) runCatching { recorder?.stop() }
        rolling = false
        releaseCamera()
        file = null
        if (seg == null) return null
        // Files of 2048 bytes or less count as nothing recorded and are not returned.
        if (!seg.isFile || seg.length() <= 2048) return null
        // If stamping throws, the unstamped segment is used.
        return runCatching { stampRotation(seg, hint) }.getOrElse { seg }
    }

    /** Whether the already-chosen [front] camera can be opened with the current surfaces. */
    private fun canFastSwap(): Boolean {
        // The fast path needs a running recording through the mirror and both surfaces. `front` is
        // already flipped, so the check looks at the new lens, which must list the current square
        // size for the surfaces to be reused.
        if (frameMirror == null || recordTarget == null || previewSurface == null || !rolling) return false
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val id = strictCameraId(manager, front) ?: return false
        return supports(manager, id, size)
    }

    /**
     * Replaces only the camera and session and keeps the recorder and mirror running, so the
     * recording continues in one file. Any false return leaves no camera open for the slow path in
     * switchCamera.
     */
    private fun swapFacing(): Boolean {
        val mirror = frameMirror ?: return false
        val rec = recordTarget ?: return false
        val prev = previewSurface ?: return false
        closeSessionAndCamera()
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val nextId = cameraId(manager) ?: return false
        val chars = manager.getCameraCharacteristics(nextId)
        sensorOrientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        disableHalRotate = halRotateDisabled(chars)
        fpsRange = videoFpsRange(chars)
        // Device settings are read again for the new lens. `size` is kept, so the crop is computed
        // for the same square.
        readPipeline(chars)
        maxZoom = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)
            ?.coerceIn(1f, 8f) ?: 1f
        crop = centerCrop(manager, nextId)
        // The mirror is told the new facing before the new lens starts sending frames.
        mirror.setMirror(front)
        if (!openSession(manager, nextId, rec, prev)) return false
        if (runCatching { applyRepeating() }.isFailure) return false
        return camera != null && session != null
    }

    /**
     * Each latch is published in a field so that the onClosed callbacks on the camera thread can
     * release it. The fields are cleared before close, so the callbacks' identity checks cannot
     * null the object that replaces them. Each wait is capped at 800 ms and ends early on stop or
     * cancel.
     */
    private fun closeSessionAndCamera() {
        val sessionDone = CountDownLatch(1)
        sessionClosed = sessionDone
        val oldSession = session
        session = null
        if (oldSession == null) sessionDone.countDown() else oldSession.close()
        awaitLatch(sessionDone, 800)
        sessionClosed = null

        val deviceDone = CountDownLatch(1)
        deviceClosed = deviceDone
        val oldCamera = camera
        camera = null
        if (oldCamera == null) deviceDone.countDown() else oldCamera.close()
        awaitLatch(deviceDone, 800)
        deviceClosed = null
    }

    /**
     * Non-null only while closeSessionAndCamera is waiting; callbacks outside that window find
     * null.
     */
    private var deviceClosed: CountDownLatch? = null
    private var sessionClosed: CountDownLatch? = null

    /** Waits in short slices so a stop or cancel can abandon the wait; false when abandoned or timed out. */
    private fun awaitLatch(latch: CountDownLatch, timeoutMs: Long): Boolean {
        // Example: an 800 ms timeout is polled as up to 20 slices of 40 ms, with abandonSwap
        // checked before each slice.
        var left = timeoutMs
        while (left > 0) {
            if (abandonSwap) return false
            val slice = minOf(40L, left)
            if (latch.await(slice, TimeUnit.MILLISECONDS)) return true
            left -= slice
        }
        // After the full timeout, a latch released at the very end still counts unless the wait
        // was abandoned.
        return !abandonSwap && latch.count == 0L
    }

    /**
     * Like the camera part of open(), but with fixed surfaces and 2 s waits that stop or cancel
     * can cut short.
     */
    private fun openSession(manager: CameraManager, id: String, record: Surface, preview: Surface): Boolean {
        val openedLatch = CountDownLatch(1)
        val opened = runCatching { manager.openCamera(id, deviceCallback(openedLatch), cameraHandler) }
        // If openCamera throws, the latch is released at once so the wait does not run its full
        // length; `camera` then stays null and this returns false.
        if (opened.isFailure) openedLatch.countDown()
        if (!awaitLatch(openedLatch, 2000)) return false
        val cam = camera ?: return false
        if (abandonSwap) return false

        val sessionLatch = CountDownLatch(1)
        val configured = runCatching {
            cam.createCaptureSession(listOf(record, preview), sessionCallback(sessionLatch), cameraHandler)
        }
        if (configured.isFailure) sessionLatch.countDown()
        if (!awaitLatch(sessionLatch, 2000)) return false
        return session != null
    }

    /**
     * Every outcome releases `opened`, so the waiter wakes on failure too, but only onOpened sets
     * `camera`. The identity checks stop a late callback from an old device from clearing a newer
     * one.
     */
    private fun deviceCallback(opened: CountDownLatch) = object : CameraDevice.StateCallback() {
        override fun onOpened(device: CameraDevice) {
            camera = device
            opened.countDown()
        }

        override fun onDisconnected(device: CameraDevice) {
            device.close()
            if (camera === device) camera = null
            opened.countDown()
            deviceClosed?.countDown()
        }

        override fun onError(device: CameraDevice, error: Int) {
            device.close()
            if (camera === device) camera = null
            opened.countDown()
            deviceClosed?.countDown()
        }

        override fun onClosed(device: CameraDevice) {
            if (camera === device) camera = null
            deviceClosed?.countDown()
        }
    }

    /**
     * onConfigured alone sets `session`; a failed configuration still releases the waiter, which
     * then finds `session` null.
     */
    private fun sessionCallback(configured: CountDownLatch) = object : CameraCaptureSession.StateCallback() {
        override fun onConfigured(sess: CameraCaptureSession) {
            session = sess
            configured.countDown()
        }

        override fun onConfigureFailed(sess: CameraCaptureSession) {
            configured.countDown()
        }

        override fun onClosed(sess: CameraCaptureSession) {
            if (session === sess) session = null
            sessionClosed?.countDown()
        }
    }

    /**
     * Compares only against square SurfaceTexture sizes; non-square sizes never match.
     */
    private fun supports(manager: CameraManager, id: String, wanted: Size): Boolean =
        squares(manager, id).any { it.width == wanted.width && it.height == wanted.height }

    /** A square both cameras report, between 480 and 720 wide, nearest 640. */
    private fun sharedSquare(manager: CameraManager, first: String, second: String): Size? {
        // Example: first [720, 640, 480] and second [640, 480] share 640 and 480; 640 is nearest
        // 640. Null when there is no shared square from 480 to 720.
        val mine = squares(manager, second).toHashSet()
        return squares(manager, first)
            .filter { it in mine && it.width in 480..720 }
            .minByOrNull { abs(it.width - 640) }
    }

    /** Square output sizes of the camera's SurfaceTexture stream. */
    private fun squares(manager: CameraManager, id: String): List<Size> {
        // Empty when the configuration map or its size list is missing.
        val map = manager.getCameraCharacteristics(id)
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return emptyList()
        return (map.getOutputSizes(SurfaceTexture::class.java) ?: emptyArray())
            .filter { it.width == it.height }
    }

    /** The encoder size: a square near 640, else a square near 400, else the most square size. */
    private fun recordSize(manager: CameraManager, id: String): Size {
        // Example: squares 1080, 720 and 480 leave 720 and 480 in range, and 720 wins with a
        // distance of 80 against 160.
        squares(manager, id).filter { it.width in 480..720 }
            .minByOrNull { abs(it.width - 640) }?.let { return it }

        val map = manager.getCameraCharacteristics(id)
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val record = map?.getOutputSizes(MediaRecorder::class.java)?.toList().orEmpty()
        // MediaRecorder sizes are preferred; SurfaceTexture sizes are used only when the camera
        // lists none.
        val sizes = record.ifEmpty { map?.getOutputSizes(SurfaceTexture::class.java)?.toList().orEmpty() }
        if (sizes.isEmpty()) return Size(640, 480)

        val squares = sizes.filter { it.width == it.height }
        squares.filter { it.width in 320..720 }.minByOrNull { abs(it.width - 400) }?.let { return it }
        squares.minByOrNull { abs(it.width - 400) }?.let { return it }
        // The aspect ratio error is weighted 10,000 so it outweighs the size term. Example:
        // 640x480 scores about 3333 + 80, and 1280x720 about 7778 + 320, so 640x480 wins.
        return sizes.minByOrNull {
            abs(it.width.toFloat() / it.height - 1f) * 10_000f + abs(minOf(it.width, it.height) - 400)
        } ?: Size(640, 480)
    }

    /**
     * Example: an active array of 4000x3000 with a 640x640 target is wider than square, so the
     * crop is 3000x3000 at left 500, top 0 (plus the array's offset).
     */
    private fun centerCrop(manager: CameraManager, id: String): Rect? {
        val rect = manager.getCameraCharacteristics(id)
            .get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return null
        val w = rect.width().toFloat()
        val h = rect.height().toFloat()
        if (w < 2f || h < 2f) return null
        val target = size.width.toFloat() / size.height.coerceAtLeast(1)
        val (cw, ch) = if (w / h > target) (h * target) to h else w to (w / target)
        val left = rect.left + ((w - cw) / 2f).toInt()
        val top = rect.top + ((h - ch) / 2f).toInt()
        return Rect(left, top, left + cw.toInt(), top + ch.toInt())
    }

    /**
     * Example: a 3000x3000 area centred at (2000, 1500) at zoom 2 gives 1500x1500, placed at left
     * 1250 and top 750. `and 1.inv()` rounds each side down to an even number, and zooms up to
     * 1.01 use the full area.
     */
    private fun zoomedCrop(): Rect? {
        val area = crop ?: return null
        if (zoom <= 1.01f) return area
        val w = (area.width() / zoom).toInt().coerceAtLeast(2) and 1.inv()
        val h = (area.height() / zoom).toInt().coerceAtLeast(2) and 1.inv()
        val left = area.centerX() - w / 2
        val top = area.centerY() - h / 2
        return Rect(left, top, left + w, top + h)
    }

    /**
     * Joins the segments into one file by stream copy, using the first segment's tracks and
     * rotation. The parts are deleted afterwards.
     */
    private fun concat(parts: List<File>): File {
        // Written to a new random name in the cache directory; the parts are deleted only after
        // the muxer has stopped without error.
        val dst = File(context.cacheDir, "dalratra-note-${UUID.randomUUID()}.mp4")
        val muxer = MediaMuxer(dst.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val probe = MediaExtractor()
        try {
            // Only the first segment's rotation is used; the tags of later segments are ignored.
            val rotation = fileRotation(parts.first())
            if (rotation == 90 || rotation == 180 || rotation == 270) muxer.setOrientationHint(rotation)
            probe.setDataSource(parts.first().absolutePath)
            var videoTrack = -1
            var audioTrack = -1
            for (i in 0 until probe.trackCount) {
                val format = probe.getTrackFormat(i)
                // The track's own rotation key is dropped on API 29+, so the muxer's orientation
                // hint applies.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) format.removeKey("rotation-degrees")
                val mime = format.getString(MediaFormat.KEY_MIME).orEmpty()
                // Only the first video and first audio track of the first segment are added; a
                // missing kind stays at -1 and is skipped by writeTrack.
                if (mime.startsWith("video/") && videoTrack < 0) videoTrack = muxer.addTrack(format)
                if (mime.startsWith("audio/") && audioTrack < 0) audioTrack = muxer.addTrack(format)
            }
            muxer.start()
            var videoEnd = 0L
            var audioEnd = 0L
            for (part in parts) {
                // The probe already has the first part open and is reused; the other parts get
                // their own extractor, released after each part.
                val extractor = if (part == parts.first()) probe else MediaExtractor()
                try {
                    if (extractor !== probe) extractor.setDataSource(part.absolutePath)
                    // Each call returns the base time for the next part's samples on that track,
                    // so the timelines follow one another.
                    videoEnd = extractor.writeTrack(muxer, "video/", videoTrack, videoEnd)
                    audioEnd = extractor.writeTrack(muxer, "audio/", audioTrack, audioEnd)
                } finally {
                    if (extractor !== probe) extractor.release()
                }
            }
            muxer.stop()
        } catch (e: Exception) {
            runCatching { muxer.release() }
            dst.delete()
            throw e
        } finally {
            probe.release()
        }
        muxer.release()
        parts.forEach { it.delete() }
        return dst
    }

    /**
     * Copies every sample of the first track whose MIME starts with `mime`, shifted by baseUs, and
     * returns the next base. With no matching track or no destination track, baseUs comes back
     * unchanged.
     */
    private fun MediaExtractor.writeTrack(muxer: MediaMuxer, mime: String, dstTrack: Int, baseUs: Long): Long {
        if (dstTrack < 0) return baseUs
        val srcTrack = (0 until trackCount).firstOrNull {
            getTrackFormat(it).getString(MediaFormat.KEY_MIME).orEmpty().startsWith(mime)
        } ?: return baseUs
        selectTrack(srcTrack)
        // A 256 KB direct buffer is allocated for each call and reused for every sample.
        val buffer = ByteBuffer.allocateDirect(256 * 1024)
        val info = MediaCodec.BufferInfo()
        var shift = baseUs
        while (true) {
            buffer.clear()
            val size = readSampleData(buffer, 0)
            if (size < 0) break
            info.set(0, size, sampleTime + baseUs, sampleFlags)
            muxer.writeSampleData(dstTrack, buffer, info)
            // Example: with baseUs 0 and a last sample at 4,980,000 µs this returns 4,990,000, so
            // the next part's 0 µs sample is written at 4,990,000.
            shift = info.presentationTimeUs
            advance()
        }
        unselectTrack(srcTrack)
        // The next part starts 10 ms after this track's last sample.
        return shift + 10_000
    }

    /** Orientation hint for the file: sensor plus display rotation on the front lens, minus on the back, limited to right angles. */
    private fun fileDegrees(sensor: Int, display: Int): Int {
        // Example: on the back lens, sensor 270 and display 90 give 180. Angles that are not right angles give 0.
        val angle = ((if (front) sensor + display else sensor - display) + 360) % 360
        return if (angle == 90 || angle == 180 || angle == 270) angle else 0
    }

    /** Whether the HAL's rotate-and-crop can be switched off (API 31+). */
    private fun halRotateDisabled(chars: CameraCharacteristics): Boolean {
        // 31 is API level S, the first level that has the rotate-and-crop controls.
        if (Build.VERSION.SDK_INT < 31) return false
        val modes = chars.get(CameraCharacteristics.SCALER_AVAILABLE_ROTATE_AND_CROP_MODES)
        return modes != null && CaptureRequest.SCALER_ROTATE_AND_CROP_NONE in modes
    }

    /** Turns off stabilization, noise reduction and edge enhancement where possible, else picks FAST. */
    private fun readPipeline(chars: CameraCharacteristics) {
        // True only when OFF is listed; otherwise the template's stabilization setting is left as
        // it is.
        disableVideoStab = chars.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)
            ?.contains(CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF) == true
        val nr = chars.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES)
        noiseMode = when {
            nr == null -> null
            nr.contains(CameraMetadata.NOISE_REDUCTION_MODE_OFF) -> CameraMetadata.NOISE_REDUCTION_MODE_OFF
            nr.contains(CameraMetadata.NOISE_REDUCTION_MODE_FAST) -> CameraMetadata.NOISE_REDUCTION_MODE_FAST
            else -> null
        }
        val edge = chars.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES)
        edgeMode = when {
            edge != null && CameraMetadata.EDGE_MODE_OFF in edge -> CameraMetadata.EDGE_MODE_OFF
            edge != null && CameraMetadata.EDGE_MODE_FAST in edge -> CameraMetadata.EDGE_MODE_FAST
            else -> null
        }
    }

    /** The AE target range that contains 30 fps and stays closest to it. */
    private fun videoFpsRange(chars: CameraCharacteristics): Range<Int>? {
        // Example: [15,30] scores 15, [30,30] scores 0 and [24,60] scores 3006, so [30,30] is
        // chosen. Null when no range contains 30.
        val ranges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES) ?: return null
        val containing = ranges.filter { it.lower <= 30 && it.upper >= 30 }
        // An upper bound above 30 weighs far more than a lower bound below it.
        return containing.minByOrNull { (it.upper - 30).coerceAtLeast(0) * 100 + (30 - it.lower) }
    }

    /** Display rotation in degrees, from the view's display or the default display. */
    private fun displayDegrees(view: TextureView?): Int {
        // A view that is not attached has no display, so the default display of the window manager
        // is used instead.
        val rotation = view?.display?.rotation
            ?: (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)
                ?.defaultDisplay?.rotation
            ?: 0 // Surface.ROTATION_0
        return when (rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    }

    /**
     * Rewrites [file] with the given rotation tag and the video starting at zero, when either
     * differs. On failure the file is returned unchanged.
     */
    private fun stampRotation(file: File, degrees: Int): File {
        // Example: -90 becomes 270. Other angles that are not right angles leave the file as it
        // is.
        val deg = (degrees % 360 + 360) % 360
        if (deg != 0 && deg != 90 && deg != 180 && deg != 270) return file
        val originUs = videoOriginUs(file)
        // Nothing is rewritten when the video already starts at 0 and already carries this tag.
        if (originUs == 0L && fileRotation(file) == deg) return file
        // The temporary copy sits next to the file and takes its name once the original is
        // deleted.
        val tmp = File(file.parentFile, file.nameWithoutExtension + "-rot.mp4")
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        try {
            extractor.setDataSource(file.absolutePath)
            val mux = MediaMuxer(tmp.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = mux
            if (deg == 90 || deg == 180 || deg == 270) mux.setOrientationHint(deg)
            val trackMap = HashMap<Int, Int>()
            val videoTracks = HashSet<Int>()
            // Every track is copied, not just the first video and audio track.
            for (i in 0 until extractor.trackCount) {
                val format = muxFormat(extractor.getTrackFormat(i))
                val mime = format.getString(MediaFormat.KEY_MIME).orEmpty()
                if (mime.startsWith("video/")) videoTracks += i
                trackMap[i] = mux.addTrack(format)
            }
            mux.start()
            // One 1 MB direct buffer is reused for each sample of each track, read one track at a
            // time.
            val buffer = ByteBuffer.allocateDirect(1024 * 1024)
            val info = MediaCodec.BufferInfo()
            for (i in 0 until extractor.trackCount) {
                val dstTrack = trackMap[i] ?: continue
                // Only video timestamps are moved back to zero.
                val shift = if (i in videoTracks) originUs else 0L
                extractor.selectTrack(i)
                while (true) {
                    buffer.clear()
                    val read = extractor.readSampleData(buffer, 0)
                    if (read < 0) break
                    // Times that would fall below zero after the shift are clamped to 0.
                    info.set(0, read, (extractor.sampleTime - shift).coerceAtLeast(0L), extractor.sampleFlags)
                    mux.writeSampleData(dstTrack, buffer, info)
                    extractor.advance()
                }
                extractor.unselectTrack(i)
            }
            mux.stop()
            mux.release()
            muxer = null
            if (!(file.delete() && tmp.renameTo(file))) tmp.delete()
            return file
        } catch (e: Exception) {
            runCatching { muxer?.release() }
            tmp.delete()
            return file
        } finally {
            extractor.release()
        }
    }

    /** A copy of [source] that MediaMuxer accepts: no rotation or duration, sane frame rate, own csd buffers. */
    private fun muxFormat(source: MediaFormat): MediaFormat {
        // Works on a copy, so the extractor's own format is not changed.
        val format = MediaFormat(source)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            format.removeKey("rotation-degrees")
            format.removeKey("durationUs")
        }
        val mime = format.getString(MediaFormat.KEY_MIME)
        if (mime.orEmpty().startsWith("video/")) {
            val rate = if (format.containsKey("frame-rate")) format.getInteger("frame-rate") else 30
            // Example: 120 or a missing frame rate becomes 30; 24 is kept.
            format.setInteger("frame-rate", if (rate in 15..60) rate else 30)
        }
        for (key in listOf("csd-0", "csd-1")) {
            val src = format.getByteBuffer(key) ?: continue
            // Rewound first so the whole buffer is copied into a new heap buffer, whatever its
            // position was.
            src.rewind()
            val copy = ByteBuffer.allocate(src.remaining())
            copy.put(src)
            copy.flip()
            format.setByteBuffer(key, copy)
        }
        return format
    }

    /** First video sample time when it lies beyond 0.5 s, else 0. */
    private fun videoOriginUs(file: File): Long {
        // Looks at the first video track only. Example: a first sample at 1,200,000 µs is
        // returned; one at 300,000 µs gives 0. Any error also gives 0.
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.absolutePath)
            for (i in 0 until extractor.trackCount) {
                if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).orEmpty().startsWith("video/")) {
                    extractor.selectTrack(i)
                    val first = extractor.sampleTime
                    return if (first > 500_000L) first else 0L
                }
            }
            return 0L
        } catch (e: Exception) {
            return 0L
        } finally {
            extractor.release()
        }
    }

    /** The file's rotation tag (90/180/270), or 0. */
    private fun fileRotation(file: File): Int {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.absolutePath)
            val raw = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?.toIntOrNull() ?: 0
            val deg = (raw % 360 + 360) % 360
            return if (deg == 90 || deg == 180 || deg == 270) deg else 0
        } catch (e: Exception) {
            return 0
        } finally {
            runCatching { retriever.release() }
        }
    }

    /**
     * Tears down the session, camera, mirror, recorder and preview surface, in that order. Each
     * call is wrapped so one failure does not stop the rest. The recorder is not stopped here, so
     * callers stop it first when it is rolling.
     */
    private fun releaseCamera() {
        runCatching { session?.close() }
        session = null
        runCatching { camera?.close() }
        camera = null
        frameMirror?.release()
        frameMirror = null
        recordTarget = null
        runCatching { recorder?.reset() }
        runCatching { recorder?.release() }
        recorder = null
        recorderSurface = null
        runCatching { previewSurface?.release() }
        previewSurface = null
    }

    /**
     * Always 0, so orientPreview only scales the preview and never rotates it.
     */
    private fun previewDegrees(): Int = 0

    /**
     * Holds the zoom threshold that setZoom uses.
     */
    private companion object {
        /** Smallest zoom change that rebuilds the repeating request (except a return to 1x). */
        const val ZOOM_STEP = 0.02f
    }

}
