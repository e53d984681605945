/*
 * Builds a 100-point waveform per seed id and caches it, so a seed keeps returning the same array.
 * Each point multiplies two sine shapes by pseudo-random pause and amplitude factors, keeping
 * values between 0.12 and 1.
 */
package org.dalratra.layout

object ChatVoiceWaveform {
    private val cache = HashMap<Int, FloatArray>()

    fun samples(seedId: Int): FloatArray = cache.getOrPut(seedId) {
        var state = ((1103515245L * seedId + 12345L) and 0xFFFFFFFFL)
        fun nextSample(): Float {
            state = state * 6364136223846793005L + 1
            return (Math.floorMod(state, 1000L).toFloat() / 1000f)
        }
        FloatArray(100) { i ->
            val t = i / 99f
            val stroke = kotlin.math.sin(t * 17.0 + seedId % 7) * 0.5 + 0.5
            val envelope = kotlin.math.sin(t * 6.4 + 0.4) * 0.5 + 0.5
            // Two draws per point, always in this order, keep the result repeatable; a draw above
            // 0.84 sinks the point to a pause.
            val pause = if (nextSample() > 0.84f) 0.14f else 1f
            val breath = 0.42f + 0.46f * nextSample()
            ((0.12f + (stroke * envelope).toFloat() * pause * breath).coerceAtMost(1f))
        }
    }
}
