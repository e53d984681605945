package org.dalratra.call

import java.util.LinkedHashMap

/**
 * Reassembles sharded frames. Bounded by both a partial-count cap and a
 * per-partial age cap so lost datagrams cannot pin memory.
 */
class CallP2PReassembler(
    private val maxPartials: Int = 64,
    private val maxAgeMs: Long = 1_000,
) {
    private class Partial(val count: Int, val createdAt: Long) {
        val parts = arrayOfNulls<ByteArray>(count)
        var received = 0
    }

    private val partials = LinkedHashMap<Int, Partial>()

    val pendingCount: Int get() = partials.size

    /**
     * Drops all partials.
     */
    fun reset() {
        partials.clear()
    }

    /**
     * @return the completed frame when this completes one, `null` otherwise
     *   (including for duplicates and malformed datagrams).
     */
    fun push(datagram: ByteArray, nowMs: Long): ByteArray? {
        // Header: magic byte, 16-bit frame id, shard index, shard count.
        if (datagram.size <= 5) return null
        if (
            datagram[0].toInt() and 0xff != 0xf1
        ) return null
        // The frame id is 16-bit big-endian: bytes 0x01 0x02 give 258.
        val id = ((datagram[1].toInt() and 0xff) shl 8) or (datagram[2].toInt() and 0xff)
        val index = datagram[3].toInt() and 0xff
        val count = datagram[4].toInt() and 0xff
        val payloadSize = datagram.size - 5
        // Every shard but the last must carry exactly 1200 payload bytes, so a frame is at most 16
        // × 1200 = 19200 bytes. A datagram of 5 bytes or fewer was already rejected, so even the
        // last shard holds at least one byte.
        if (
            count < 1 ||
            count > 16 ||
            index >= count ||
            payloadSize > 1200 ||
            index < count - 1 && payloadSize != 1200
        ) return null

        // Expiry runs before the id lookup, so an old partial with a reused id cannot absorb
        // shards of a new frame.
        val iterator = partials.values.iterator()
        while (iterator.hasNext()) {
            if (nowMs - iterator.next().createdAt > maxAgeMs) iterator.remove()
        }

        var partial = partials[id]
        // A shard count that differs from the stored one cannot belong to the same frame, so that
        // frame starts over.
        if (partial != null && partial.count != count) {
            partials.remove(id)
            partial = null
        }
        if (partial == null) {
            // LinkedHashMap keeps insertion order, so the oldest partial is evicted first.
            while (partials.size >= maxPartials) partials.remove(partials.keys.first())
            partial = Partial(count, nowMs)
            partials[id] = partial
        }
        // A duplicate shard is ignored and does not raise the received count.
        if (partial.parts[index] != null) return null
        partial.parts[index] = datagram.copyOfRange(5, datagram.size)
        partial.received += 1
        if (partial.received < partial.count) return null
        partials.remove(id)
        // received == count and duplicates never count, so every slot is filled here.
        val out = ByteArray(partial.parts.sumOf { it!!.size })
        var offset = 0
        for (part in partial.parts) {
            part!!.copyInto(out, offset)
            offset += part.size
        }
        return out
    }
}
