/*
 * Decodes H.264 access units onto a Surface with MediaCodec in asynchronous mode, and every public
 * method posts its work to one HandlerThread, which also receives the codec callbacks, so all
 * state is touched on that thread. A keyframe that carries SPS and PPS creates a new codec when
 * there is none or its size or SPS differ. Frames wait in a queue until feed pairs them with the
 * input buffer indices the codec offers. A generation counter makes callbacks from a torn-down
 * codec do nothing, and onKeyframeNeeded is raised whenever decoding cannot continue.
 */
package org.dalratra.call

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import kotlin.collections.ArrayDeque
import kotlin.math.max

/** Asynchronous H.264 decoder rendering to a Surface; all codec work runs on one handler thread. */
class CallVideoDecoder(
    private val onKeyframeNeeded: () -> Unit,
    private val onRendering: (Boolean) -> Unit,
) {
    private val thread = HandlerThread("call-video-dec").apply { start() }
    private val handler = Handler(thread.looper)
    private var codec: MediaCodec? = null
    private var surface: Surface? = null
    /**
     * Bumped by teardown and by failed configures; each callback compares it with the value it
     * captured.
     */
    private var generation = 0
    private var rendering = false
    private var released = false
    private var configuredWidth = 0
    private var configuredHeight = 0
    private var configuredSps: ByteArray? = null
    /**
     * Input buffer indices the codec has offered that are not yet filled.
     */
    private val freeInputs = ArrayDeque<Int>()
    /**
     * Frames waiting for an input buffer; decode caps this at six.
     */
    private val queued = ArrayDeque<SecureVideoReassembler.Frame>()

    /**
     * The returned Boolean only reports whether the work was posted. If the codec cannot switch to
     * the new surface, it is torn down and a keyframe is requested, because a new decoder needs
     * fresh parameter sets. The old surface is released in either case.
     */
    fun setSurface(next: Surface?): Boolean = handler.post {
        if (released || next === surface) return@post
        val old = surface
        surface = next
        val live = codec
        val retained = live != null && next != null && runCatching {
            live.setOutputSurface(next); true
        }.getOrDefault(false)
        if (!retained) {
            teardown()
            if (next != null) onKeyframeNeeded()
        }
        old?.release()
    }

    fun reset(): Boolean = handler.post { if (!released) teardown() }

    fun decode(frame: SecureVideoReassembler.Frame): Boolean = handler.post {
        if (released || surface == null) return@post
        if (frame.keyframe) {
            val nals = H264AnnexB.parameterSets(frame.accessUnit)
            // NAL type 7 is the SPS and type 8 is the PPS.
            val sps = nals.firstOrNull { H264AnnexB.nalType(it) == 7 }
            val pps = nals.firstOrNull { H264AnnexB.nalType(it) == 8 }
            // A keyframe without an SPS yields null, not false, from contentEquals, so it does not
            // count as a change by itself.
            val changed = codec == null || frame.width != configuredWidth ||
                frame.height != configuredHeight ||
                sps?.contentEquals(configuredSps) == false
            // Without both an SPS and a PPS nothing is reconfigured, and with no codec the frame
            // then falls to the keyframe request below.
            if (changed && sps != null && pps != null) configure(frame.width, frame.height, sps, pps)
        }
        if (codec == null) {
            onKeyframeNeeded(); return@post
        }
        // With six frames waiting, all are dropped and a keyframe is requested; the incoming frame
        // is kept only if it is a keyframe, since a delta frame would follow frames that were
        // discarded.
        if (queued.size >= 6) {
            queued.clear(); onKeyframeNeeded()
            if (!frame.keyframe) return@post
        }
        queued.addLast(frame)
        feed()
    }

    fun release() {
        handler.post {
            released = true
            teardown()
            surface?.release()
            surface = null
            // quitSafely lets messages already due run first, then stops the thread.
            thread.quitSafely()
        }
    }

    private fun configure(width: Int, height: Int, sps: ByteArray, pps: ByteArray) {
        // The old codec is torn down even if no surface is left to configure against.
        teardown()
        val output = surface ?: return
        val created = runCatching { MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC) }
        created.onFailure { Log.w(TAG, "no H.264 decoder: ${it.message}"); return }
        val live = created.getOrThrow()
        // The callback captures this new generation, so events from earlier codecs are ignored.
        val currentGeneration = ++generation
        val callback = object : MediaCodec.Callback() {
            override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                if (currentGeneration != generation) return
                freeInputs.addLast(index)
                feed()
            }
            override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
                if (currentGeneration != generation) return
                // Only output with data is rendered to the surface, and the first such buffer
                // reports rendering once.
                runCatching { codec.releaseOutputBuffer(index, info.size > 0) }
                if (info.size > 0 && !rendering) {
                    rendering = true
                    onRendering(true)
                }
            }
            override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) = Unit
            override fun onError(codec: MediaCodec, error: MediaCodec.CodecException) {
                if (currentGeneration != generation) return
                Log.w(TAG, "decoder error ${error.diagnosticInfo}")
                teardown()
                onKeyframeNeeded()
            }
        }
        // Try the low-latency settings first, then fall back to a plain format.
        var lastFailure: Throwable? = null
        // Tries the low-latency format first and stops at the first success; a failed attempt
        // resets the codec so it can be configured again.
        val configured = listOf(true, false).any { lowLatency ->
            val format = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC,
                max(width, 16),
                max(height, 16),
            ).apply {
                setByteBuffer("csd-0", ByteBuffer.wrap(H264AnnexB.join(listOf(sps))))
                setByteBuffer("csd-1", ByteBuffer.wrap(H264AnnexB.join(listOf(pps))))
                if (lowLatency) {
                    setInteger(MediaFormat.KEY_PRIORITY, 0)
                    // KEY_LOW_LATENCY is only set on API 30 and later.
                    if (Build.VERSION.SDK_INT >= 30) setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                }
            }
            runCatching {
                live.setCallback(callback, handler)
                live.configure(format, output, null, 0)
            }.fold(
                onSuccess = { true },
                onFailure = {
                    lastFailure = it
                    runCatching { live.reset() }
                    false
                },
            )
        }
        if (!configured) {
            Log.w(TAG, "decoder configure ${width}x$height failed: ${lastFailure?.message}")
            runCatching { live.release() }
            // Advancing the generation here makes any callback from the discarded codec a no-op.
            generation++
            return
        }
        runCatching { live.start() }
            .onFailure {
                Log.w(TAG, "decoder start failed: ${it.message}")
                runCatching { live.release() }
                generation++
                return
            }
        // Codec and configured size are stored only after start succeeds, so a failed attempt
        // leaves codec null and the next frame asks for a keyframe.
        codec = live
        configuredSps = sps
        configuredWidth = width
        configuredHeight = height
        Log.i(TAG, "decoder ${live.name} ${width}x$height")
    }

    /**
     * Pairs queued frames with free indices in arrival order until either queue runs out.
     */
    private fun feed() {
        val live = codec ?: return
        while (freeInputs.isNotEmpty() && queued.isNotEmpty()) {
            val current = queued.removeFirst()
            val index = freeInputs.removeFirst()
            val fed = runCatching {
                val buffer = live.getInputBuffer(index) ?: error("no input buffer")
                buffer.clear()
                check(buffer.capacity() >= current.accessUnit.size) {
                    "access unit ${current.accessUnit.size} B over ${buffer.capacity()}"
                }
                buffer.put(current.accessUnit)
                live.queueInputBuffer(
                    index,
                    0,
                    current.accessUnit.size,
                    System.nanoTime() / 1_000L,
                    if (current.keyframe) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0,
                )
            }
            // On failure the index is handed back as an empty buffer so the codec keeps it, the
            // rest of the queue is dropped and a keyframe is requested.
            if (fed.isFailure) {
                Log.w(TAG, "decoder input: ${fed.exceptionOrNull()?.message}")
                runCatching { live.queueInputBuffer(index, 0, 0, 0, 0) }
                queued.clear()
                onKeyframeNeeded()
                return
            }
        }
    }

    private fun teardown() {
        // Bumping first means callbacks already posted from the old codec are ignored once they
        // run.
        generation++
        freeInputs.clear()
        queued.clear()
        codec?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        codec = null
        configuredSps = null
        configuredWidth = 0
        configuredHeight = 0
        // Reports loss of rendering only if output had been reported, so onRendering(false) fires
        // at most once per true.
        if (rendering) {
            rendering = false
            onRendering(false)
        }
    }

    private companion object { const val TAG = "CallVideo" }
}
