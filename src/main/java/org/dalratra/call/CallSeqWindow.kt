package org.dalratra.call

/**
 * Anti-replay window for one direction of sealed video or control frames. Frames may arrive out
 * of order (the direct UDP path reorders), so a sequence number is accepted once if it is newer
 * than the highest seen or falls inside the last [SIZE] numbers and was not seen before.
 */
class CallSeqWindow {
    private var highest = -1L
    // Bit i set = highest - i already seen.
    private var seenBits = 0L

    fun accept(seq: Long): Boolean {
        if (seq < 0) return false
        if (seq > highest) {
            val shift = seq - highest
            seenBits = if (shift >= SIZE) 1L else (seenBits shl shift.toInt()) or 1L
            highest = seq
            return true
        }
        val offset = highest - seq
        // Too old to tell whether it was seen: treated as a replay.
        if (offset >= SIZE) return false
        val bit = 1L shl offset.toInt()
        if (seenBits and bit != 0L) return false
        seenBits = seenBits or bit
        return true
    }

    private companion object {
        const val SIZE = 64
    }
}
