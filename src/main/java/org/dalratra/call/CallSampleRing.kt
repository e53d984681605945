/*
 * Buffers 16-bit audio samples in a fixed ring shared by a writer and a reader, with every method
 * synchronized on the instance. write stores samples, overwriting the oldest when full, then trims
 * any backlog; read hands out samples once enough are buffered and pads with silence otherwise.
 */
package org.dalratra.call

internal class CallSampleRing(
    private val capacity: Int,
    private val prefill: Int = 0,
    private val maxBuffered: Int = capacity,
    private val trimTo: Int = capacity,
) {
    private val storage = ShortArray(capacity)
    private var readIndex = 0
    private var count = 0
    private var primed = false

    fun write(samples: ShortArray, frames: Int) = synchronized(this) {
        for (index in 0 until frames) {
            if (count == capacity) {
                readIndex = (readIndex + 1) % capacity
                count -= 1
            }
            storage[(readIndex + count) % capacity] = samples[index]
            count += 1
        }
        // Past maxBuffered only the newest trimTo stay: count 65 with trimTo 40 drops the oldest
        // 25.
        if (count > maxBuffered) {
            val drop = count - trimTo
            readIndex = (readIndex + drop) % capacity
            count -= drop
        }
    }

    @Synchronized
    fun read(out: ShortArray, frames: Int): Boolean {
        // Until primed, reads return silence and false while fewer than prefill samples, at least
        // one, are buffered.
        if (!primed) {
            if (count < maxOf(prefill, 1)) {
                out.fill(0, 0, frames)
                return false
            }
            primed = true
        }
        val avail = minOf(frames, count)
        for (index in 0 until avail) out[index] = storage[(readIndex + index) % capacity]
        readIndex = (readIndex + avail) % capacity
        count -= avail
        if (avail < frames) {
            out.fill(0, avail, frames)
            // After an underrun, a nonzero prefill makes later reads wait to refill again.
            primed = prefill == 0
        }
        return avail > 0
    }

    @Synchronized
    fun reset() {
        readIndex = 0
        count = 0
        primed = false
    }
}
