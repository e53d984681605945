/*
 * Turns an audio asset or file into one level per bin for waveform bars. decode picks the first
 * track with an audio MIME type and drives a MediaCodec decoder through PcmReader. Energy
 * accumulates squared samples per bin, and normalize turns them into RMS levels between MIN_LEVEL
 * and 1. Short files are decoded in full, with each output buffer credited to the bin its
 * timestamp falls in. Long files are sampled instead by seeking to one short window inside every
 * bin. Having no audio track or no positive duration yields a zero array of bins entries.
 */
package org.dalratra.anim.media

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

/**
 * Decodes an audio asset into a normalized amplitude envelope suitable for driving waveform
 * bars. Uses android.media only; decoding runs on the calling thread.
 */
object AudioWaveform {
    /**
     * This is how long each input or output dequeue waits, 10 ms.
     */
    private const val TIMEOUT_US = 10_000L
    private const val DEFAULT_BINS = 96
    // Lowest bar level after normalization.
    private const val MIN_LEVEL = 0.08f
    // Only every 8th sample is read.
    private const val SAMPLE_STRIDE = 8
    // Long files are sampled as short windows spread across bins instead of full decodes.
    private const val WINDOW_US = 150_000L

    fun fromAsset(context: Context, assetPath: String, bins: Int = DEFAULT_BINS): FloatArray {
        // use keeps the asset descriptor open until decoding ends, since the extractor reads
        // through its offset and length.
        return context.assets.openFd(assetPath).use { descriptor ->
            decode(bins) { extractor ->
                extractor.setDataSource(
                    descriptor.fileDescriptor,
                    descriptor.startOffset,
                    descriptor.length,
                )
            }
        }
    }

    fun fromFile(path: String, bins: Int = DEFAULT_BINS): FloatArray =
        decode(bins) { it.setDataSource(path) }

    private fun decode(bins: Int, setSource: (MediaExtractor) -> Unit): FloatArray {
        val energy = Energy(bins)
        val extractor = MediaExtractor()
        try {
            setSource(extractor)
            val track = (0 until extractor.trackCount).firstOrNull { index ->
                val format = extractor.getTrackFormat(index)
                format.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return FloatArray(bins)
            val format = extractor.getTrackFormat(track)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: return FloatArray(bins)
            val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) {
                format.getLong(MediaFormat.KEY_DURATION)
            } else {
                0L
            }
            // Without a positive duration, timestamps cannot be mapped to bins, so raw zeros are
            // returned without normalization.
            if (durationUs <= 0L) return FloatArray(bins)

            extractor.selectTrack(track)
            val codec = MediaCodec.createDecoderByType(mime)
            try {
                codec.configure(format, null, null, 0)
                codec.start()
                val reader = PcmReader(extractor, codec)
                // windowGap is the time one bin covers. With 96 bins, files up to about 96 × 300
                // ms = 28.8 s are decoded fully, and longer ones are windowed.
                val windowGap = durationUs / bins
                if (windowGap <= WINDOW_US * 2) {
                    reader.read(Long.MAX_VALUE) { presentationTimeUs, pcm, isFloat ->
                        val bin = (presentationTimeUs.toDouble() / durationUs * bins)
                            .toInt().coerceIn(0, bins - 1)
                        energy.add(bin, pcm, isFloat)
                    }
                } else {
                    for (index in 0 until bins) {
                        // Sample a short window centered in each bin.
                        val start = index * windowGap + (windowGap - WINDOW_US) / 2
                        extractor.seekTo(start, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                        // Flushing after the seek drops buffers still queued from the previous
                        // window, so decoding restarts at this window.
                        codec.flush()
                        reader.read(start + WINDOW_US) { presentationTimeUs, pcm, isFloat ->
                            // Drop decoder pre-roll before the requested window.
                            if (presentationTimeUs >= start) {
                                energy.add(index, pcm, isFloat)
                            }
                        }
                    }
                }
                codec.stop()
            } finally {
                codec.release()
            }
        } finally {
            extractor.release()
        }
        return normalize(energy)
    }

    private fun normalize(energy: Energy): FloatArray {
        val bins = energy.sum.size
        val rms = FloatArray(bins) { index ->
            if (energy.count[index] <= 0) 0f else sqrt(energy.sum[index] / energy.count[index]).toFloat()
        }
        // Stretch levels across the observed range.
        val peak = rms.maxOrNull()
        val floor = rms.minOrNull()
        // An all-silent result, with peak at or below 0, is returned as raw zeros.
        if (peak != null && floor != null && !(peak <= 0f)) {
            // The span is at least 5% of the peak, so a nearly flat signal is not stretched to
            // full-height bars. For example, peak 0.5 and floor 0.49 give a span of 0.025 instead
            // of 0.01.
            val span = (peak - floor).coerceAtLeast(peak * 0.05f)
            for (index in rms.indices) {
                // Levels run from 0.08 at the floor to 1.0 at the peak.
                rms[index] = ((rms[index] - floor) / span).coerceIn(0f, 1f) * 0.92f + MIN_LEVEL
            }
        }
        return rms
    }

    private class Energy(bins: Int) {
        val sum = DoubleArray(bins)
        val count = IntArray(bins)

        fun add(bin: Int, pcm: ByteBuffer, isFloat: Boolean) {
            if (isFloat) {
                // The view covers the position-to-limit range set by PcmReader, in the byte order
                // set there, and SAMPLE_STRIDE steps over interleaved samples regardless of
                // channel.
                val floats = pcm.asFloatBuffer()
                var index = 0
                while (index < floats.limit()) {
                    val sample = floats.get(index).toDouble()
                    sum[bin] += sample * sample
                    count[bin]++
                    index += SAMPLE_STRIDE
                }
            } else {
                val shorts = pcm.asShortBuffer()
                var index = 0
                while (index < shorts.limit()) {
                    // Dividing by 32768 brings 16-bit samples into about -1 to 1, matching the
                    // float path.
                    val sample = shorts.get(index) / 32768.0
                    sum[bin] += sample * sample
                    count[bin]++
                    index += SAMPLE_STRIDE
                }
            }
        }
    }

    private class PcmReader(
        private val extractor: MediaExtractor,
        private val codec: MediaCodec,
    ) {
        private val info = MediaCodec.BufferInfo()
        /**
         * This is set only when the output format changes; until then, buffers are read as 16-bit
         * PCM.
         */
        private var floatPcm = false

        /** Decodes until an output buffer reaches [endUs] or the stream ends, passing earlier PCM to [onPcm]. */
        fun read(endUs: Long, onPcm: (Long, ByteBuffer, Boolean) -> Unit) {
            var inputDone = false
            while (true) {
                if (!inputDone) {
                    val inputIndex = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (inputIndex >= 0) {
                        val input = codec.getInputBuffer(inputIndex) ?: continue
                        val sampleSize = extractor.readSampleData(input, 0)
                        // A negative size means the extractor has no more samples, so end of
                        // stream is queued to let the decoder drain.
                        if (sampleSize < 0) {
                            codec.queueInputBuffer(
                                inputIndex, 0, 0, 0L,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                            )
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(
                                inputIndex, 0, sampleSize, extractor.sampleTime, 0,
                            )
                            extractor.advance()
                        }
                    }
                }
                when (val outputIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val outputFormat = codec.outputFormat
                        // When the format has no PCM encoding key, output is treated as 16-bit
                        // integer PCM.
                        floatPcm = outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                            outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING) ==
                            AudioFormat.ENCODING_PCM_FLOAT
                    }
                    MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                    else -> if (outputIndex >= 0) {
                        val presentationUs = info.presentationTimeUs
                        val output = codec.getOutputBuffer(outputIndex)
                        if (output != null && info.size > 0 && presentationUs < endUs) {
                            output.position(info.offset)
                            output.limit(info.offset + info.size)
                            // Native order lets the short and float views read the decoder's
                            // samples correctly.
                            output.order(ByteOrder.nativeOrder())
                            onPcm(presentationUs, output, floatPcm)
                        }
                        codec.releaseOutputBuffer(outputIndex, false)
                        // A buffer at or after endUs is released without being passed on and ends
                        // the read. An end-of-stream buffer ends it too, after its PCM has been
                        // delivered.
                        if (presentationUs >= endUs ||
                            info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        ) {
                            return
                        }
                    }
                }
            }
        }
    }
}
