package org.dalratra.media

import android.util.Base64
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The server wire format for voice-note waveforms. One codec, two directions: `encodePcm` samples a
 * recorded buffer locally, `decode` turns a server string back into drawable samples.
 *
 * Wire format: a 100-bin × 5-bit grid, LSB-first within bytes.
 */
object WaveformBits {
    /**
     * 100 bins × 5 bits = 500 bits, which rounds up to the 63 bytes pack allocates.
     */
    private const val BINS = 100
    private const val BITS = 5

    /** 16-bit PCM → base64 of the 63-byte grid; null for an empty/silent buffer. */
    fun encodePcm(pcm: ShortArray): String? {
        if (pcm.isEmpty()) return null
        // Peak-hold per bin.
        val columns = FloatArray(BINS)
        var peak = 0
        for (index in pcm.indices) {
            val amplitude = abs(pcm[index].toInt())
            if (amplitude > peak) peak = amplitude
            // Long math, because index × 100 overflows Int past about 21 million samples. With
            // 1,000 samples, index 15 lands in bin 1.
            val column = minOf(BINS - 1, (index * BINS.toLong() / pcm.size).toInt())
            if (amplitude > columns[column]) columns[column] = amplitude.toFloat()
        }
        // A peak below 0.0001 of full scale (0 to 3) counts as silence; this also keeps the
        // division below from dividing by zero.
        if (peak / 32768f < 0.0001f) return null
        // Scaled to the loudest sample, so that bin becomes 31; a column of 16,384 under a peak of
        // 32,768 gives 15.5, which rounds to 16.
        val grid = IntArray(BINS) { (columns[it] / peak * 31).roundToInt().coerceIn(0, 31) }
        return Base64.encodeToString(pack(grid), Base64.NO_WRAP)
    }

    /**
     * base64 → normalized 0…1 samples; null for empty or malformed input. The bar count follows
     * the decoded length, capped at 100.
     */
    fun decode(base64: String?): FloatArray? {
        if (base64 == null || base64.isBlank()) return null
        val bytes = runCatching { Base64.decode(base64, Base64.DEFAULT) }.getOrNull() ?: return null
        if (bytes.size < 8) return null
        // A 63-byte grid gives 100 bars; 8 bytes give 12.
        val count = minOf(BINS, bytes.size * 8 / BITS)
        if (count < 6) return null
        return FloatArray(count) { bar ->
            val offset = bar * BITS
            var value = 0
            for (bit in 0 until BITS) {
                val position = offset + bit
                // Bit number bit of the bar is read LSB-first from byte position / 8; count never
                // exceeds bytes × 8 / 5, so the index stays in range.
                value = value or (((bytes[position / 8].toInt() shr (position % 8)) and 1) shl bit)
            }
            value / 31f
        }
    }

    private fun pack(samples: IntArray): ByteArray {
        val out = ByteArray(63)
        for (index in samples.indices) {
            // Masked to 5 bits so a value out of range cannot spill into the neighboring bar.
            val value = samples[index] and 0b11111
            val bitOffset = index * BITS
            for (bit in 0 until BITS) {
                if ((value shr bit) and 1 == 1) {
                    val position = bitOffset + bit
                    out[position / 8] = (out[position / 8].toInt() or (1 shl (position % 8))).toByte()
                }
            }
        }
        return out
    }
}
