package org.dalratra.call

import java.io.ByteArrayOutputStream

/**
 * Reassembles access units from [SecureVideoChunk]s. Missing frames yield a
 * keyframe request, and after a loss no delta frame is rendered until a
 * keyframe arrives.
 */
class SecureVideoReassembler(private val maxPending: Int = 8) {
  class Frame(
    val frameId: Long,
    val keyframe: Boolean,
    val frontCamera: Boolean,
    val screen: Boolean,
    val rotation: Int,
    val width: Int,
    val height: Int,
    val accessUnit: ByteArray,
  )

  class Result(val frame: Frame?, val requestKeyframe: Boolean)

  companion object {
    private class Pending(val first: SecureVideoChunk) {
      val parts = arrayOfNulls<ByteArray>(first.chunkCount)
      var received = 0
    }

    private val NOTHING = Result(null, false)
    private val REQUEST = Result(null, true)
  }

  private val pending = java.util.TreeMap<Long, Pending>()
  private var lastComplete: Long? = null
  var awaitingKeyframe = true
    private set

  fun reset() {
    pending.clear()
    lastComplete = null
    awaitingKeyframe = true
  }

  /** Force a keyframe requirement. */
  fun requireKeyframe() {
    awaitingKeyframe = true
  }

  fun push(chunk: SecureVideoChunk): Result {
    val frameId = extend(chunk.frameId)
    var lostByEviction = false
    // Frames at or before the last completed one are late or duplicate and are ignored.
    if (lastComplete != null && frameId <= lastComplete!!) return NOTHING

    val entry = pending.getOrPut(frameId) { Pending(chunk) }
    // Metadata comes from the first chunk received, not necessarily chunk 0. Indexing below relies
    // on decode's chunkIndex < chunkCount check.
    if (entry.first.chunkCount != chunk.chunkCount) return NOTHING // conflicting
    // A repeated chunk is stored once and not counted twice.
    if (entry.parts[chunk.chunkIndex] == null) {
      entry.parts[chunk.chunkIndex] = chunk.payload
      entry.received++
    }

    // Bound the pending set; anything evicted counts as lost.
    while (pending.size > maxPending) {
      // Ids sort ascending, so the oldest frame goes first. This can be the current entry, which
      // the identity check below detects.
      pending.pollFirstEntry()
      lostByEviction = true
    }

    if (entry.received < entry.parts.size || pending[frameId] !== entry) {
      return if (lostByEviction) {
        awaitingKeyframe = true
        REQUEST
      } else {
        NOTHING
      }
    }

    // Drop every pending frame older than this one — the decoder has moved on.
    val older = pending.headMap(frameId, false)
    if (older.isNotEmpty()) {
      older.clear()
      lostByEviction = true
    }
    pending.remove(frameId)

    // A gap in ids means a whole frame never arrived.
    if (lastComplete != null && frameId != lastComplete!! + 1) {
      lostByEviction = true
    }
    lastComplete = frameId
    if (lostByEviction) awaitingKeyframe = true

    val head = entry.first
    // A delta frame after a loss is dropped but still advances lastComplete, and each one asks
    // again for a keyframe.
    if (awaitingKeyframe && !head.isKeyframe) return REQUEST
    awaitingKeyframe = false

    val au = ByteArrayOutputStream(entry.parts.sumOf { it!!.size })
    entry.parts.forEach { au.write(it!!) }
    return Result(
      Frame(head.frameId, head.isKeyframe, head.isFrontCamera, head.isScreen, head.rotation, head.width, head.height, au.toByteArray()),
      false,
    )
  }

  /** Extend the 32-bit frame id to 64 so ordering survives wraparound. */
  private fun extend(frameId: Long): Long {
    // The first frame ever seen is used as-is.
    val anchor = if (pending.isEmpty()) lastComplete else pending.lastKey()
    if (anchor == null) return frameId
    // The difference is read as signed 32-bit. Anchor 0xFFFFFFFF with incoming 2 gives delta 3, so
    // the id becomes 0x1_0000_0002.
    val delta = (frameId - (anchor and 0xffffffffL)).toInt()
    return anchor + delta
  }
}
