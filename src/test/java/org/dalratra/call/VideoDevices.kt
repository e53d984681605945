package org.dalratra.call

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers

/**
 * Test device setup for video calls, the part Robolectric's shadows lack: two Camera2 lenses
 * (front "0", back "1") whose repeating request renders frames into its target surfaces at
 * 15 fps, an H.264 encoder behind MediaCodec's input surface that turns each rendered frame into
 * an Annex B access unit (SPS/PPS first as a codec-config buffer, IDR on start, on request and
 * every 30 frames), a decoder that renders one picture per well-formed slice, and the GPU's
 * SurfaceTexture for the call screen's TextureViews. The shadows take effect with `@Config(shadows = [ShadowCallEncoder::class, ShadowCallCameraSession::class])`.
 */
object VideoDevices {
    /** The lens whose capture session now renders into an encoder, or null when none does. */
    @Volatile var streaming: String? = null
    /** Slices the decoder took since the last [install]. */
    @Volatile var decoded = 0

    internal val encoders = ConcurrentHashMap<Surface, ShadowCallEncoder>()
    internal val clock = Executors.newSingleThreadScheduledExecutor { Thread(it, "camera-sensor").apply { isDaemon = true } }


    fun install() {
        streaming = null
        decoded = 0
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        cameras.addCamera("0", lens(CameraCharacteristics.LENS_FACING_FRONT, 270))
        cameras.addCamera("1", lens(CameraCharacteristics.LENS_FACING_BACK, 90))
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output ->
            val au = ByteArray(input.remaining()).also(input::get)
            val units = H264AnnexB.nalUnits(au)
            if (au.size > 4 && au[0].toInt() == 0 && au[1].toInt() == 0 && units.any { H264AnnexB.nalType(it) == 1 || H264AnnexB.nalType(it) == 5 }) {
                decoded++
                output.put(byteArrayOf(1))
            }
        })
    }

    private fun lens(facing: Int, orientation: Int) = ShadowCameraCharacteristics.newCameraCharacteristics().also {
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(it)
        shadow.set(CameraCharacteristics.LENS_FACING, facing)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
    }

    /** The call screen is drawn: each video view under [root] gets its SurfaceTexture, as the GPU gives it. */
    fun draw(root: View) {
        if (root is TextureView && !root.isAvailable) {
            val texture = SurfaceTexture(0)
            root.setSurfaceTexture(texture)
            root.surfaceTextureListener?.onSurfaceTextureAvailable(texture, 720, 1280)
        }
        if (root is ViewGroup) (0 until root.childCount).forEach { draw(root.getChildAt(it)) }
    }
}

/** MediaCodec with an input surface: frames the camera renders there come out encoded. */
@Implements(MediaCodec::class)
class ShadowCallEncoder : ShadowMediaCodec() {
    private var configSent = false
    @Volatile private var keyWanted = true
    private var frames = 0

    @Implementation
    fun createInputSurface(): Surface = Surface(SurfaceTexture(0)).also { VideoDevices.encoders[it] = this }

    @Implementation
    protected fun setParameters(keys: Array<String>, values: Array<Any>) {
        if (MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME in keys) keyWanted = true
    }

    /** One camera frame landed on the input surface; dropped while the codec holds no free buffer. */
    @Synchronized
    fun render() {
        val free = ReflectionHelpers.getField<MutableList<Int>>(this, "inputBuffersPendingQueuing")
        val index = synchronized(free) { free.firstOrNull() } ?: return
        val start = byteArrayOf(0, 0, 0, 1)
        val (bytes, flags) = when {
            !configSent -> (start + SPS + start + PPS) to MediaCodec.BUFFER_FLAG_CODEC_CONFIG.also { configSent = true }
            keyWanted || frames % 30 == 0 -> (start + byteArrayOf(0x65, 0x88.toByte(), frames.toByte())) to MediaCodec.BUFFER_FLAG_KEY_FRAME
            else -> (start + byteArrayOf(0x41, 0x9A.toByte(), frames.toByte())) to 0
        }
        if (flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) keyWanted = false
        if (flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) frames++
        val buffer: ByteBuffer = getBuffers(true)[index]
        buffer.clear()
        buffer.put(bytes)
        native_queueInputBuffer(index, 0, bytes.size, System.nanoTime() / 1000, flags)
    }

    private companion object {
        val SPS = byteArrayOf(0x67, 0x42, 0xC0.toByte(), 0x1E)
        val PPS = byteArrayOf(0x68, 0xCE.toByte(), 0x3C, 0x80.toByte())
    }
}

/** A capture session whose repeating request renders frames into its targets until replaced or closed. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class ShadowCallCameraSession : ShadowCameraCaptureSessionImpl() {
    @RealObject private lateinit var session: CameraCaptureSession
    @Volatile private var sensor: ScheduledFuture<*>? = null

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, listener: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        stop()
        val targets = ReflectionHelpers.callInstanceMethod<Collection<Surface>>(request, "getTargets").toList()
        val lens = session.device.id
        sensor = VideoDevices.clock.scheduleAtFixedRate({
            val live = targets.filter { it.isValid }.mapNotNull { VideoDevices.encoders[it] }
            live.forEach { runCatching { it.render() } }
            synchronized(VideoDevices) { if (sensor != null) VideoDevices.streaming = if (live.isEmpty()) null else lens }
        }, 0, 66, TimeUnit.MILLISECONDS)
        return super.setRepeatingRequest(request, listener, handler)
    }

    @Implementation
    override fun close() {
        stop()
        super.close()
    }

    private fun stop() = synchronized(VideoDevices) {
        if (sensor?.cancel(false) == true) VideoDevices.streaming = null
        sensor = null
    }
}
