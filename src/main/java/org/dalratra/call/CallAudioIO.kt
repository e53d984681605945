/*
 * Captures microphone audio, encodes it into Opus frames for onPacket, and plays 48 kHz mono PCM
 * pulled from playout. start() opens the recorder, encoder, effects and track, then launches a
 * capture thread and a playout thread; stop() clears the shared running flag, joins both threads
 * and releases everything. The volatile running flag is the only state the worker threads read to
 * decide when to exit. Errors inside the threads are reported through onError only while running
 * is still true.
 */
package org.dalratra.call

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Process
import android.os.SystemClock

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusSignal

/**
 * Sonido de la llamada: captura del micrófono codificada en tramas Opus de 20 ms y
 * reproducción mono a 48 kHz desde [playout].
 */
class CallAudioIO(
    private val muted: () -> Boolean,
    private val onPacket: (ByteArray) -> Unit,
    private val onError: (String) -> Unit,
    private val onPlayoutStarted: () -> Unit,
) {
    /**
     * Volatile because start() and stop() write it on the caller's thread while both worker
     * threads poll it.
     */
    @Volatile private var running = false
    private var record: AudioRecord? = null
    private var track: AudioTrack? = null
    private var echo: AcousticEchoCanceler? = null
    private var noise: NoiseSuppressor? = null
    private var encoder: OpusEncoder? = null
    private var captureThread: Thread? = null
    private var playThread: Thread? = null

    /**
     * Set to the rate openRecord picked (48000 or 16000); the encoder and capture frame size use
     * it.
     */
    var captureRate: Int = 0
        private set

    // buffer de jitter de la reproducción
    internal val playout = CallSampleRing(96000, 2880, 14400, 4800)

    fun start() {
        // When neither rate opens, error() throws IllegalStateException.
        val (rec, rate) = openRecord() ?: error("No microphone input")
        record = rec
        captureRate = rate
        encoder = OpusEncoder(rate, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply {
            setBitrate(32000)
            setComplexity(5)
            setSignalType(OpusSignal.OPUS_SIGNAL_VOICE)
            setUseVBR(true)
            setUseInbandFEC(false)
            setUseDTX(false)
        }
        if (AcousticEchoCanceler.isAvailable())
            // A failed or null create leaves echo null, and capture carries on without the effect.
            echo = runCatching { AcousticEchoCanceler.create(rec.audioSessionId)?.apply { enabled = true } }.getOrNull()
        if (NoiseSuppressor.isAvailable())
            noise = runCatching { NoiseSuppressor.create(rec.audioSessionId)?.apply { enabled = true } }.getOrNull()
        val minOut = AudioTrack.getMinBufferSize(PLAYOUT_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val out = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(PLAYOUT_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(maxOf(minOut, PLAYOUT_FRAME * 2 * 4))
            .build()
        track = out
        // track and record are already assigned, so stop() can release them if this or the next
        // check throws.
        check(out.state == AudioTrack.STATE_INITIALIZED) { "AudioTrack not initialized" }
        rec.startRecording()
        check(rec.recordingState == AudioRecord.RECORDSTATE_RECORDING) { "microphone busy" }
        out.play()
        // Set before the threads start, otherwise both loops would exit at once.
        running = true
        captureThread = Thread({ captureLoop(rec, rate) }, "call-capture").also { it.start() }
        playThread = Thread({ playLoop(out) }, "call-playout").also { it.start() }
    }

    fun stop() {
        // Cleared first so each loop ends at its next check; each join then waits at most 300 ms.
        running = false
        runCatching { record?.stop() }
        runCatching { track?.pause(); track?.flush() }
        runCatching { captureThread?.join(300) }
        runCatching { playThread?.join(300) }
        runCatching { echo?.release() }
        runCatching { noise?.release() }
        runCatching { record?.release() }
        runCatching { track?.release() }
        echo = null; noise = null; record = null; track = null
        captureThread = null; playThread = null
        // Empties the jitter buffer so the next start() does not play stale audio.
        playout.reset()
    }

    private fun openRecord(): Pair<AudioRecord, Int>? {
        // 48 kHz is tried first; the first rate that initializes wins.
        for (rate in intArrayOf(48000, 16000)) {
            val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            if (min <= 0) continue
            @Suppress("MissingPermission")
            val r = runCatching {
                AudioRecord(
                    // 7 = VOICE_COMMUNICATION
                    7,
                    rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(min, (rate / 50) * 8),
                )
            }.getOrNull() ?: continue
            if (r.state == AudioRecord.STATE_INITIALIZED) return r to rate
            // An uninitialized recorder is released before the next rate is tried.
            r.release()
        }
        return null
    }

    private fun captureLoop(rec: AudioRecord, rate: Int) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        // 960 samples at 48000, 320 at 16000.
        val frame = rate / 50  // 20 ms en muestras mono
        val pcm = ShortArray(frame)
        val silence = ShortArray(frame)
        val out = ByteArray(1500)
        val enc = encoder ?: return
        while (running) {
            var read = 0
            // Short reads are accumulated until a full frame is filled; a zero read sleeps 2 ms
            // instead of spinning.
            while (read < frame && running) {
                val n = rec.read(pcm, read, frame - read)
                // A negative value is an error code, but it is not reported when stop() has
                // already cleared running.
                if (n < 0) { if (running) onError("AudioRecord.read=$n"); return }
                if (n == 0) SystemClock.sleep(2)
                read += n
            }
            if (!running) return
            // mic apagado = se codifica silencio a la misma cadencia
            val n = try {
                // While muted, the mic is still read and silence is encoded, so packets keep their
                // 20 ms cadence.
                enc.encode(if (muted()) silence else pcm, 0, frame, out, 0, out.size)
            } catch (e: Exception) {
                if (running) onError("opus encode: ${e.message}")
                return
            }
            // out is reused for every frame, so each packet gets its own copy.
            if (n > 0) onPacket(out.copyOf(n))
        }
    }

    private fun playLoop(out: AudioTrack) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        val tick = ShortArray(PLAYOUT_FRAME)
        // Called on the playout thread before the first write.
        onPlayoutStarted()
        while (running) {
            playout.read(tick, PLAYOUT_FRAME)
            // This blocking stream write lets the track's playback clock pace the loop.
            val n = out.write(tick, 0, PLAYOUT_FRAME)
            if (n < 0) { if (running) onError("AudioTrack.write=$n"); return }
        }
    }

    companion object {
        /**
         * 48000 / 50 = 960 samples, one 20 ms frame.
         */
        const val PLAYOUT_FRAME = 960   // 20 ms mono
        const val PLAYOUT_RATE = 48000
    }
}
