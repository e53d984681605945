package org.dalratra.inbox

import android.app.ActivityManager
import android.content.ContentResolver
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaPlayer
import android.media.SoundPool
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import org.dalratra.R
import org.dalratra.util.AndroidUtilities

// Incoming/outgoing message cues, their haptics and the in-app bell preview.
//
// Switches are NotificationPrefs keys `mchatMsgSound*`:
//   • outgoing  — a short send click and/or a haptic tick
//   • incoming  — a chat/channel cue and/or a haptic tick, skipped for the echo of our own send
//   • preview   — the bell, when the banner sound is set to it
object MessageSounds {

    // --- audio plumbing -------------------------------------------------------------

    private val audio = Executors.newSingleThreadExecutor()

    /** Incoming cues + the bell preview. */
    private val pool = SoundPool.Builder()
        .setMaxStreams(3)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()

    /** The outgoing cue decoded to interleaved 16-bit PCM, with its gain already applied
     *  to the samples. It is played through a static AudioTrack rather than SoundPool;
     *  the previous track is stopped and released when a new send plays. */
    private class Clip(val pcm: ByteArray, val sampleRate: Int, val channels: Int)

    /**
     * Maps a raw resource id to its SoundPool sample id. The two maps below are keyed by sample id
     * while a load is pending.
     */
    private val clips = HashMap<Int, Int>()
    private val loading = HashMap<Int, Int>()
    private val pendingVolume = HashMap<Int, Float>()
    private var outgoingClip: Clip? = null
    private var outgoingTrack: AudioTrack? = null

    init {
        pool.setOnLoadCompleteListener(object : SoundPool.OnLoadCompleteListener {
            override fun onLoadComplete(soundPool: SoundPool, sampleId: Int, status: Int) {
                // Only loads started by play are in the map; other ids are ignored. On a failed
                // status the resource is not cached in clips, so the next play starts a fresh
                // load.
                val res = loading.remove(sampleId) ?: return
                val volume = pendingVolume.remove(sampleId) ?: 1f
                if (status != 0) return
                clips[res] = sampleId
                soundPool.play(sampleId, volume, volume, 1, 0, 1f)
            }
        })
    }

    // --- outgoing -------------------------------------------------------------------

    // Sends closer together than this play a single cue.
    private var lastOutgoingAt = 0L
    /**
     * The window is measured from the last send that played, not the last call. For sends at 0,
     * 300 and 500 ms, the one at 300 is silent (300 < 400) and the one at 500 plays (500 - 0 ≥
     * 400).
     */
    private const val OUTGOING_GAP_MS = 400L

    /** Target of the most recent send, used to recognize its echo among incoming messages. */
    private var echoPeer = ""
    private var echoAt = 0L
    private var echoChannel = false

    fun playOutgoing(peerId: String = "", channel: Boolean = false) {
        val now = SystemClock.elapsedRealtime()
        echoPeer = peerId
        echoAt = now
        echoChannel = channel
        // The echo target is recorded before the throttle check, so a throttled send still
        // suppresses its own echo. A call without peerId stores "", which clears any earlier echo
        // target.
        if (now - lastOutgoingAt < OUTGOING_GAP_MS) return
        lastOutgoingAt = now
        // Sound and haptics are separate switches.
        val sound = NotificationPrefs.enabled("mchatMsgSoundOutgoingEnabled")
        val haptics = NotificationPrefs.enabled("mchatMsgSoundOutgoingHapticsEnabled")
        if (!sound && !haptics) return
        if (sound) playOutgoingClip()
        if (haptics) vibrate()
    }

    /** Whether a message was just sent to [scopeId] on the same kind of conversation,
     *  inside the echo window. */
    fun recentlySent(channel: Boolean, scopeId: String): Boolean = ownEcho(channel, scopeId)

    /** Plays the incoming cue unless the message is the echo of our own send. */
    fun playIncoming(channel: Boolean, scopeId: String = "") {
        if (ownEcho(channel, scopeId)) return
        val sound = NotificationPrefs.enabled("mchatMsgSoundIncomingEnabled")
        val haptics = NotificationPrefs.enabled("mchatMsgSoundIncomingHapticsEnabled")
        if (!sound && !haptics) return
        if (sound) {
            play(if (channel) R.raw.inchannel else R.raw.inmess)
        }
        if (haptics) vibrate()
    }

    private const val ECHO_MS = 1400L

    private fun ownEcho(channel: Boolean, peerId: String): Boolean {
        // An empty id on either side never matches, so incoming messages without a scope always
        // get their cue.
        if (peerId.isEmpty() || echoPeer.isEmpty()) return false
        if (channel != echoChannel || peerId != echoPeer) return false
        val elapsed = SystemClock.elapsedRealtime() - echoAt
        // The window is half-open. A message 1399 ms after the send counts as its echo, one at
        // 1400 ms does not.
        return elapsed in 0L until ECHO_MS
    }

    // --- preview --------------------------------------------------------------------

    /** Plays the bell when the banner sound is set to it. */
    fun previewBanner() {
        if (!NotificationPrefs.bannerIsBell()) return
        play(R.raw.bell_notification)
    }

    /** The bell as an android.resource URI, or null without an app context. */
    fun bellUri(): Uri? {
        val context = AndroidUtilities.appContext ?: return null
        return Uri.parse(
            "${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/${R.raw.bell_notification}"
        )
    }

    // --- internals ------------------------------------------------------------------

    /**
     * The send click, decoded once on the audio worker and played through a static
     * AudioTrack. Any failure to decode, build, fill or start the track falls back to
     * [playOutgoingPlayer].
     */
    private fun playOutgoingClip() {
        // Every read and write of outgoingClip and outgoingTrack happens on this single worker, so
        // sends are handled one at a time.
        audio.execute {
            val context = AndroidUtilities.appContext ?: return@execute
            // Only a successful decode is cached. A failed decode is retried on the next send
            // after falling back to MediaPlayer.
            val clip = outgoingClip
                ?: decode(context, R.raw.outmess, OUTGOING_GAIN)?.also { outgoingClip = it }
                ?: return@execute playOutgoingPlayer(context)
            val mask = if (clip.channels <= 1) AudioFormat.CHANNEL_OUT_MONO
                else AudioFormat.CHANNEL_OUT_STEREO
            // Built per send, with the buffer sized to the clip.
            val track = runCatching {
                AudioTrack.Builder()
                    .setAudioAttributes(outgoingAttributes())
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(clip.sampleRate)
                            .setChannelMask(mask)
                            .build()
                    )
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(clip.pcm.size.coerceAtLeast(2))
                    .build()
            }.getOrNull() ?: return@execute playOutgoingPlayer(context)
            // The previous track is stopped and released before this one is filled, so rapid sends
            // keep at most one live static track.
            val previous = outgoingTrack
            outgoingTrack = track
            if (previous != null) {
                runCatching { previous.pause() }
                runCatching { previous.release() }
            }
            // In static mode the whole clip must be written before play.
            val written = track.write(clip.pcm, 0, clip.pcm.size)
            if (written < clip.pcm.size) {
                // A short write would play a truncated clip; use MediaPlayer instead.
                runCatching { track.release() }
                if (outgoingTrack === track) outgoingTrack = null
                return@execute playOutgoingPlayer(context)
            }
            // The gain is already in the samples.
            track.setVolume(1f)
            runCatching { track.play() }.onFailure {
                runCatching { track.release() }
                if (outgoingTrack === track) outgoingTrack = null
                return@execute playOutgoingPlayer(context)
            }
        }
    }

    private fun outgoingAttributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

    /** Fallback: plays the raw click through MediaPlayer; errors are swallowed. */
    private fun playOutgoingPlayer(context: Context) {
        runCatching {
            val player = MediaPlayer()
            player.setAudioAttributes(outgoingAttributes())
            context.resources.openRawResourceFd(R.raw.outmess).use {
                player.setDataSource(it.fileDescriptor, it.startOffset, it.length)
            }
            // Matches OUTGOING_GAIN so the fallback sounds at the same level as the decoded path.
            player.setVolume(0.6f, 0.6f)
            // The player is not stored anywhere. It releases itself on completion or error.
            player.setOnCompletionListener { runCatching { it.release() } }
            player.setOnErrorListener { mp, _, _ ->
                runCatching { mp.release() }
                true
            }
            player.prepare()
            player.start()
        }
    }

    /** Gain applied to the decoded outgoing click. */
    private const val OUTGOING_GAIN = 0.6f

    /**
     * Decodes a raw resource to interleaved 16-bit PCM with [gain] already applied.
     * Returns null when the resource can't be decoded or yields fewer than four bytes.
     *
     * Sample rate and channel count start from the extractor's track format and are
     * replaced when the decoder reports its output format; float output is converted
     * to 16-bit.
     */
    private fun decode(context: Context, resource: Int, gain: Float): Clip? {
        val extractor = MediaExtractor()
        val fd = context.resources.openRawResourceFd(resource)
        // Assigned only inside the try below. The setup failure path releases the extractor and fd
        // itself, and the later finally releases the codec as well.
        val codec: MediaCodec
        try {
            extractor.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
            if (extractor.trackCount == 0) return null
            extractor.selectTrack(0)
            val format = extractor.getTrackFormat(0)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: return null
            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(format, null, null, 0)
            codec.start()
        } catch (_: Exception) {
            extractor.release()
            fd.close()
            return null
        }
        return try {
            val out = ByteArrayOutputStream()
            val info = MediaCodec.BufferInfo()
            // Bounded so a decoder that never signals end of stream can't hold the worker.
            val deadline = System.nanoTime() + 2_000_000_000L
            var inputDone = false
            var done = false
            // A missing rate or channel key throws here, which the catch turns into null.
            var sampleRate = extractor.getTrackFormat(0).getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = extractor.getTrackFormat(0).getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var float = false
            // On timeout, whatever was decoded so far is kept and used if it reaches four bytes,
            // so the clip may be shorter than the resource.
            while (!done && System.nanoTime() < deadline) {
                if (!inputDone) {
                    // The timeout is in microseconds, so each wait is 10 ms.
                    val index = codec.dequeueInputBuffer(10_000L)
                    if (index >= 0) {
                        val buffer = codec.getInputBuffer(index)
                        if (buffer != null) {
                            buffer.clear()
                            val size = extractor.readSampleData(buffer, 0)
                            // A negative size means the extractor has no more samples, so an empty
                            // buffer carries the end-of-stream flag.
                            if (size < 0) {
                                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                codec.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                }
                when (val index = codec.dequeueOutputBuffer(info, 10_000L)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val format = codec.outputFormat
                        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        float = format.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                            format.getInteger(MediaFormat.KEY_PCM_ENCODING) ==
                                AudioFormat.ENCODING_PCM_FLOAT
                    }
                    MediaCodec.INFO_TRY_AGAIN_LATER,
                    MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> Unit
                    else -> if (index >= 0) {
                        codec.getOutputBuffer(index)?.let { buffer ->
                            if (info.size > 0) {
                                buffer.position(info.offset)
                                buffer.limit(info.offset + info.size)
                                if (float) out.write(floatToPcm16(buffer, gain))
                                else out.write(readScaledPcm16(buffer, gain))
                            }
                        }
                        codec.releaseOutputBuffer(index, false)
                        // Decoding ends only when the codec echoes end of stream on an output
                        // buffer.
                        if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) done = true
                    }
                }
            }
            val pcm = out.toByteArray()
            // The channel count is floored at 1 so the mask choice always has a valid count.
            if (pcm.size < 4) null else Clip(pcm, sampleRate, channels.coerceAtLeast(1))
        } catch (_: Exception) {
            null
        } finally {
            runCatching { codec.stop() }
            runCatching { codec.release() }
            extractor.release()
            fd.close()
        }
    }

    /** 16-bit decoders need no conversion, only a level adjustment. */
    private fun readScaledPcm16(buffer: ByteBuffer, gain: Float): ByteArray {
        // A trailing odd byte is dropped. With 7 bytes remaining, 6 are converted as 3 samples.
        val length = buffer.remaining() - buffer.remaining() % 2
        val out = ByteArray(length)
        var at = 0
        while (at + 1 < length) {
            // Samples are little-endian. The high byte is sign-extended by the shift and toShort.
            // For example, bytes 0x00 0x80 give -32768, and a gain of 0.6 gives -19660.
            val sample = ((buffer.get().toInt() and 0xff) or (buffer.get().toInt() shl 8))
                .toShort()
            // The clamp only matters when gain exceeds 1.
            val scaled = (sample * gain).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            out[at++] = (scaled and 0xff).toByte()
            out[at++] = ((scaled shr 8) and 0xff).toByte()
        }
        return out
    }

    /** Converts little-endian float samples, clamped to [-1, 1], to scaled 16-bit PCM. */
    private fun floatToPcm16(buffer: ByteBuffer, gain: Float): ByteArray {
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        // Each 4-byte float becomes 2 output bytes. Fewer than 4 leftover bytes are ignored.
        val floats = buffer.remaining() / 4
        val out = ByteArray(floats * 2)
        var at = 0
        for (i in 0 until floats) {
            // For example, 0.5 × 0.6 × 32767 = 9830.1, which truncates to 9830. Full scale at 0.6
            // gives 19660.
            val scaled = (buffer.float.coerceIn(-1f, 1f) * gain * Short.MAX_VALUE).toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            out[at++] = (scaled and 0xff).toByte()
            out[at++] = ((scaled shr 8) and 0xff).toByte()
        }
        return out
    }

    /** Plays a loaded sound, or starts loading it and plays it once the load completes. */
    private fun play(resource: Int, volume: Float = 1f) {
        val context = AndroidUtilities.appContext ?: return
        val sound = clips[resource]
        if (sound != null) {
            pool.play(sound, volume, volume, 1, 0, 1f)
            return
        }
        // While a load is in flight, further requests for the same resource are dropped, not
        // queued. Only the first request plays when the load completes.
        if (resource in loading.values) return
        val id = pool.load(context, resource, 1)
        loading[id] = resource
        pendingVolume[id] = volume
    }

    /** A predefined click where available, a short one-shot otherwise. */
    private fun vibrate() {
        val context = AndroidUtilities.appContext ?: return
        // VibratorManager exists from API 31. Older versions use the Vibrator service directly.
        val vibrator = if (Build.VERSION.SDK_INT >= 31) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        } ?: return
        if (!vibrator.hasVibrator()) return
        // Predefined effects exist from API 29. Before that an 18 ms one-shot at default amplitude
        // is used.
        if (Build.VERSION.SDK_INT >= 29) {
            vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(VibrationEffect.createOneShot(18, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    fun isForeground(): Boolean {
        val context = AndroidUtilities.appContext ?: return false
        val manager = context.getSystemService(ActivityManager::class.java) ?: return false
        val self = context.packageName
        // True only when a process with this package's name has foreground importance. It returns
        // false when there is no context or ActivityManager.
        return manager.runningAppProcesses.orEmpty().any { process ->
            process.processName == self &&
                process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }
}
