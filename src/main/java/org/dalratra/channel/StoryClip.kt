package org.dalratra.channel

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer
import org.dalratra.net.PremiumStore

/** Video story length: the cap, a clip's duration, and cutting a window out without re-encoding. */
object StoryClip {
    /** 30 s, or 2 minutes with the longStories allowance. */
    fun maxSeconds(): Double = if (PremiumStore.denial("longStories") == null) 120.0 else 30.0

    /** Length of [file] in seconds; 0 when it can't be read. */
    fun durationSeconds(file: File): Double {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            val ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            ms / 1000.0
        } catch (_: Exception) {
            0.0
        } finally {
            runCatching { retriever.release() }
        }
    }

    /**
     * Copies the samples of [input] between [startUs] and [endUs] into [output] (mp4), video from
     * the key frame at or before the start. [mute] leaves the audio track out.
     */
    fun remux(input: File, startUs: Long, endUs: Long, mute: Boolean, output: File): Boolean {
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        return try {
            extractor.setDataSource(input.absolutePath)
            val mx = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = mx
            val tracks = HashMap<Int, Int>()
            var bufferSize = 1 shl 20
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME).orEmpty()
                if (!mime.startsWith("video/") && !(mime.startsWith("audio/") && !mute)) continue
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = maxOf(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
                }
                if (mime.startsWith("video/") && format.containsKey("rotation-degrees")) {
                    mx.setOrientationHint(format.getInteger("rotation-degrees"))
                }
                tracks[i] = mx.addTrack(format)
                extractor.selectTrack(i)
            }
            if (tracks.isEmpty()) return false
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            mx.start()
            val buffer = ByteBuffer.allocate(bufferSize)
            val info = MediaCodec.BufferInfo()
            var first = -1L
            var written = 0
            while (true) {
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                val time = extractor.sampleTime
                if (time > endUs) break
                val target = tracks[extractor.sampleTrackIndex]
                if (target != null) {
                    if (first < 0) first = time
                    info.set(0, size, time - first, extractor.sampleFlags)
                    mx.writeSampleData(target, buffer, info)
                    written++
                }
                extractor.advance()
            }
            mx.stop()
            written > 0
        } catch (_: Exception) {
            false
        } finally {
            runCatching { muxer?.release() }
            extractor.release()
        }
    }
}
