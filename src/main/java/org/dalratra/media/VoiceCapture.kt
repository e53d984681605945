/*
 * Records mono 16-bit microphone audio at 44.1 kHz and encodes it on a background thread to AAC-LC
 * in an MP4 file, while keeping every PCM sample for a waveform string. A caller calls start, then
 * either stop to get the finished file or cancel to discard it. The volatile running flag is the
 * only signal from the caller's thread to the encoder loop. The encoder thread sets pendingFile
 * and pendingWave, and stop or cancel read them after a bounded join.
 */
package org.dalratra.media

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File

class VoiceCapture {
    private companion object {
        const val RATE = 44100
        const val MIME = "audio/mp4a-latm"
    }

    data class Result(val file: File, val durationSec: Double, val waveform: String?)

    private var record: AudioRecord? = null
    private var thread: Thread? = null
    @Volatile private var running = false
    private var startedAt = 0L
    private var pendingFile: File? = null
    private var pendingWave: String? = null

    fun start(file: File): Boolean {
        if (running) return false
        // A zero or negative value is an error code, so start returns false; the recorder gets
        // twice the minimum as headroom.
        val minBuf = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuf <= 0) return false
        val r = AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf * 2)
        if (r.state != AudioRecord.STATE_INITIALIZED) { r.release(); return false }
        record = r
        running = true
        startedAt = SystemClock.elapsedRealtime()
        thread = Thread({ encode(r, file, minBuf) }, "dalratra-voice").also { it.start() }
        return true
    }

    /**
     * Returns null when nothing was started, when the encoder never set pendingFile, or when the
     * file is missing or shorter than 32 bytes, in which case it is deleted.
     */
    fun stop(): Result? {
        val r = record ?: return null
        running = false
        val t = thread
        runCatching { r.stop() }
        t?.join(1500)
        // Duration is wall-clock time from start to stop, not encoded length; 2500 ms elapsed
        // gives 2.5.
        val seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000.0
        record = null
        thread = null
        val file = pendingFile ?: return null
        pendingFile = null
        if (!file.isFile || file.length() < 32) { file.delete(); return null }
        return Result(file, seconds, pendingWave)
    }

    /**
     * Unlike stop, this deletes the output and drops any waveform.
     */
    fun cancel() {
        running = false
        val r = record
        record = null
        runCatching { r?.stop() }
        thread?.join(800)
        thread = null
        pendingFile?.delete()
        pendingFile = null
        pendingWave = null
    }

    private fun encode(record: AudioRecord, out: File, minBuf: Int) {
        // Set before encoder setup, so stop can still find and check the file if setup fails and
        // returns early.
        pendingFile = out
        val codec = try { MediaCodec.createEncoderByType(MIME) } catch (t: Throwable) { runCatching { record.release() }; return }
        val format = MediaFormat.createAudioFormat(MIME, RATE, 1).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, minBuf)
        }
        val muxer = try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } catch (t: Throwable) {
            runCatching { codec.release() }
            runCatching { record.release() }
            return
        }
        var track = -1
        var started = false
        // Initial capacity holds one second of samples; the list grows for the whole recording.
        val samples = ArrayList<Short>(RATE)
        val info = MediaCodec.BufferInfo()
        var pts = 0L
        var error: Throwable? = null
        try {
            record.startRecording()
            val pcm = ByteArray(minBuf)
            while (running) {
                val read = record.read(pcm, 0, pcm.size)
                if (read <= 0) continue
                // Little-endian decode: bytes 0x34, 0x12 give 0x1234; hi keeps its sign, so 0xFF,
                // 0xFF gives -1.
                for (i in 0 until read / 2) {
                    val lo = pcm[i * 2].toInt() and 0xff
                    val hi = pcm[i * 2 + 1].toInt()
                    samples.add(((hi shl 8) or lo).toShort())
                }
                var offset = 0
                // Splits one read across as many codec input buffers as needed, since a buffer may
                // be smaller than the read.
                while (offset < read) {
                    val index = codec.dequeueInputBuffer(10_000)
                    if (index < 0) {
                        // No input slot free: drain output, then retry while still recording
                        drain(codec, muxer, info, track) { added, t -> started = added; track = t }
                        if (running) {
                            Thread.sleep(2)
                            continue
                        }
                        // Once recording has stopped, the rest of this read is dropped rather than
                        // waiting for a free slot.
                        break
                    }
                    val input = codec.getInputBuffer(index) ?: break
                    input.clear()
                    val chunk = minOf(read - offset, input.capacity())
                    input.put(pcm, offset, chunk)
                    val frames = chunk / 2
                    codec.queueInputBuffer(index, 0, chunk, pts, 0)
                    // Timestamps are in microseconds from frame counts: 4096 bytes is 2048 frames,
                    // so 2048 × 1,000,000 / 44100 = 46439 after integer truncation.
                    pts += frames * 1_000_000L / RATE
                    offset += chunk
                    drain(codec, muxer, info, track) { added, t -> started = added; track = t }
                }
            }
            // If no input slot frees within 10 ms, end of stream is never queued and only the
            // short 12-try drain runs.
            val end = codec.dequeueInputBuffer(10_000)
            if (end >= 0) codec.queueInputBuffer(end, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            // With end of stream queued, drain until the encoder reports it, for at most about
            // 800 ms so stop's join still sees the file finished; otherwise drain 12 times.
            var tries = 0
            while (tries++ < (if (end >= 0) 400 else 12)) {
                if (drain(codec, muxer, info, track) { added, t -> started = added; track = t }) break
                Thread.sleep(2)
            }
        } catch (t: Throwable) { error = t }
        // The waveform is built even after an error, from whatever samples were read.
        pendingWave = WaveformBits.encodePcm(samples.toShortArray())
        // The muxer is stopped only if drain started it.
        runCatching { if (started) muxer.stop() }
        runCatching { muxer.release() }
        runCatching { codec.stop() }
        runCatching { codec.release() }
        runCatching { record.release() }
        // On error the output is deleted only after the muxer, codec and recorder are released,
        // so stop returns null.
        if (error != null) out.delete()
    }

    /**
     * Pulls every ready output buffer without blocking and writes it to the muxer. It returns true
     * on end of stream and false when no more output is ready. The callback hands the started flag
     * and track index back to encode's locals, which are passed in again on the next call.
     */
    private fun drain(
        codec: MediaCodec,
        muxer: MediaMuxer,
        info: MediaCodec.BufferInfo,
        inputTrack: Int,
        setStarted: (Boolean, Int) -> Unit,
    ): Boolean {
        var track = inputTrack
        // A non-negative track means the muxer was already started by an earlier call.
        var started = track >= 0
        while (true) {
            val index = codec.dequeueOutputBuffer(info, 0)
            when {
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> return false
                // Only the first format change adds the track and starts the muxer; later ones are
                // ignored.
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> if (!started) {
                    track = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                    started = true
                    setStarted(started, track)
                }
                index >= 0 -> {
                    val buffer = codec.getOutputBuffer(index)
                    val eos = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    // Codec-config buffers are skipped, as their data reaches the muxer through
                    // the output format; empty buffers and output before the track exists are
                    // dropped too.
                    if (started && buffer != null && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)
                        muxer.writeSampleData(track, buffer, info)
                    }
                    codec.releaseOutputBuffer(index, false)
                    if (eos) return true
                }
            }
        }
    }
}
