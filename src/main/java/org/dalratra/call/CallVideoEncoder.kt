package org.dalratra.call

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import java.io.IOException
import java.nio.ByteBuffer

/**
 * H.264 encoder fed through an input surface.
 *
 * Everything that touches the codec runs on one HandlerThread: that keeps `callback` strictly
 * serial and orders configure/stop/release with every control method. `released` stops the
 * callbacks from reporting frames or errors once release has been asked for.
 */
class CallVideoEncoder @Throws(IOException::class) constructor(
    val width: Int,
    val height: Int,
    bitrate: Int,
    private val fps: Int,
    private val onFrame: (ByteArray, Boolean) -> Unit,
    private val onError: (String) -> Unit,
) {
    private val thread = HandlerThread("call-video-enc")
    private val handler: Handler
    private val codec: MediaCodec

    /** The encoder's input surface. */
    val inputSurface: Surface

    /**
     * Written by the caller of release and read on the codec thread.
     */
    @Volatile
    private var released = false

    @Volatile
    private var parameterSets: List<ByteArray> = emptyList()
    private var lastKeyframeRequest = 0L

    private val callback = object : MediaCodec.Callback() {
        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
            // Surface input: no input buffers are filled here; nothing to do.
        }

        override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
            if (released) return
            try {
                val output = codec.getOutputBuffer(index)
                if (output != null && info.size > 0) {
                    val data = ByteArray(info.size)
                    output.position(info.offset)
                    output.get(data, 0, info.size)
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        // SPS/PPS delivered in-band instead of via the format callback.
                        val sets = H264AnnexB.parameterSets(data)
                        // An unparsable config buffer keeps the previously stored sets.
                        if (sets.isNotEmpty()) parameterSets = sets
                    } else {
                        val keyframe = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                        // A keyframe carrying both SPS and PPS refreshes the stored sets.
                        if (keyframe) {
                            val sets = H264AnnexB.parameterSets(data)
                            // A keyframe carrying only one set does not overwrite a stored SPS/PPS
                            // pair.
                            if (sets.size >= 2) parameterSets = sets
                        }
                        onFrame(H264AnnexB.accessUnit(data, keyframe, parameterSets), keyframe)
                    }
                }
                // Runs for empty and config buffers too. A buffer that is never returned is lost
                // to the codec.
                codec.releaseOutputBuffer(index, false)
            } catch (e: IllegalStateException) {
                // The codec died underneath us.
                if (!released) onError("encoder output: ${e.message}")
            }
        }

        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
            if (!released) onError("encoder: ${e.diagnosticInfo}")
        }

        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
            // Either csd entry may be absent. Whatever sets the two entries hold are stored
            // together.
            val sets = listOfNotNull(format.getByteBuffer("csd-0"), format.getByteBuffer("csd-1"))
                .flatMap { H264AnnexB.parameterSets(bytesOf(it)) }
            if (sets.isNotEmpty()) parameterSets = sets
        }
    }

    init {
        thread.start()
        handler = Handler(thread.looper)
        codec = try {
            MediaCodec.createEncoderByType(MIME)
        } catch (e: Exception) {
            thread.quitSafely()
            throw e
        }
        try {
            configure(bitrate)
            inputSurface = codec.createInputSurface()
            codec.start()
        } catch (e: Exception) {
            runCatching { codec.release() }
            thread.quitSafely()
            throw e
        }
    }

    // Candidates in preference order: Constrained Baseline (API 27+, otherwise Baseline) with the
    // extras, then Baseline with and without the extras, then no profile/level hints. An encoder
    // rejecting a candidate is reset and the next one is tried.
    private fun configure(bitrate: Int) {
        val first = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline
        } else {
            MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
        }
        val candidates = listOf(
            first to true,
            MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline to true,
            MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline to false,
            null to false,
        ).distinct()
        var lastError: Exception? = null
        for ((profile, extras) in candidates) {
            try {
                // Registered again before every configure attempt, because async mode needs the
                // callback in place before configure and each failed attempt resets the codec.
                codec.setCallback(callback, handler)
                codec.configure(format(bitrate, profile, extras), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                Log.i(TAG, "encoder ${codec.name} ${width}x$height@$fps profile=$profile extras=$extras bitrate=$bitrate")
                return
            } catch (e: Exception) {
                lastError = e
                Log.w(TAG, "encoder configure profile=$profile extras=$extras failed: ${e.message}")
                runCatching { codec.reset() }
            }
        }
        // Reached only when every candidate failed. The message comes from the last failure.
        throw IllegalStateException("H.264 encoder unavailable: ${lastError?.message}")
    }

    private fun format(bitrate: Int, profile: Int?, extras: Boolean): MediaFormat {
        val format = MediaFormat.createVideoFormat(MIME, width, height)
        format.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
        )
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, KEYFRAME_INTERVAL_S)
        if (profile != null) {
            format.setInteger(MediaFormat.KEY_PROFILE, profile)
            format.setInteger(MediaFormat.KEY_LEVEL, level(width, height, fps))
        }
        if (extras) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                format.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0)
                // Makes the encoder repeat SPS/PPS in front of each sync frame.
                format.setInteger(MediaFormat.KEY_PREPEND_HEADER_TO_SYNC_FRAMES, 1)
                format.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, fps.toFloat())
            }
            // Priority 0 is realtime.
            format.setInteger(MediaFormat.KEY_PRIORITY, 0)
            // The value is in microseconds, so the last frame is re-encoded after 0.5 s without
            // new surface input.
            format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 500_000L)
        }
        return format
    }

    /**
     * Asks the live codec to emit the next frame as a sync frame. Collapses bursts to one request
     * per 300 ms.
     */
    fun requestKeyframe(): Boolean = handler.post {
        if (released) return@post
        val now = SystemClock.elapsedRealtime()
        // elapsedRealtime is monotonic, so wall-clock changes cannot block or unblock requests.
        if (now - lastKeyframeRequest < 300) return@post
        // Only touched on the codec thread, so it needs no volatile.
        lastKeyframeRequest = now
        runCatching {
            codec.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) })
        }
    }

    fun setBitrate(bps: Int): Boolean = handler.post {
        if (released) return@post
        runCatching {
            codec.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bps) })
        }
    }

    fun release() {
        // Set before posting so that callbacks already queued on the codec thread stop reporting
        // frames and errors right away.
        released = true
        // Ordered behind every control message on the codec thread, so nothing touches the codec
        // after it stops.
        handler.post {
            runCatching { codec.stop() }
            runCatching { codec.release() }
            runCatching { inputSurface.release() }
            thread.quitSafely()
        }
    }

    companion object {
        private const val TAG = "CallVideo"
        const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC
        const val KEYFRAME_INTERVAL_S = 2

        /** Smallest H.264 level (Annex A) whose macroblock rate and frame size fit the size+fps. */
        fun level(width: Int, height: Int, fps: Int): Int {
            // Rounds each dimension up to whole 16-pixel macroblocks. 1280x720 gives 80*45 = 3600,
            // which at 30 fps is 108000 per second, so Level 3.1. 1920x1080 gives 120*68 = 8160
            // and 244800 per second, so Level 4.
            val mbs = ((width + 15) / 16) * ((height + 15) / 16)
            val mbRate = mbs.toLong() * fps
            return when {
                mbs <= 3600 && mbRate <= 108_000 -> MediaCodecInfo.CodecProfileLevel.AVCLevel31
                mbs <= 5120 && mbRate <= 216_000 -> MediaCodecInfo.CodecProfileLevel.AVCLevel32
                mbs <= 8192 && mbRate <= 245_760 -> MediaCodecInfo.CodecProfileLevel.AVCLevel4
                mbs <= 22080 && mbRate <= 589_824 -> MediaCodecInfo.CodecProfileLevel.AVCLevel5
                else -> MediaCodecInfo.CodecProfileLevel.AVCLevel51
            }
        }

        fun bytesOf(buffer: ByteBuffer): ByteArray {
            // Works on a duplicate so the format's buffer keeps its position. It reads from index
            // 0 up to the limit, whatever the current position is.
            val copy = buffer.duplicate()
            copy.position(0)
            val bytes = ByteArray(copy.remaining())
            copy.get(bytes)
            return bytes
        }
    }
}
