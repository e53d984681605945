package org.dalratra.call

/**
 * One chunk of an encoded video access unit.
 *
 * An access unit is split into chunks of at most [MAX_PAYLOAD] bytes, each
 * carrying a [HEADER_BYTES]-byte header with reassembly metadata and
 * per-chunk rendering context. Every chunk is a uniform [MAX_PAYLOAD]
 * except the last.
 */
class SecureVideoChunk(
  val frameId: Long, // uint32 on the wire
  val chunkIndex: Int, // uint16
  val chunkCount: Int, // uint16
  val flags: Int, // uint8 — bit0 keyframe, bit1 front camera, bit2 screen
  val rotation: Int, // uint8 — 0..3 quarter-turns
  val width: Int, // uint16 — access-unit dimensions
  val height: Int, // uint16
  val payload: ByteArray,
) {
  /**
   * Infix `and` binds tighter than `!=`, so this tests the masked bit.
   */
  val isKeyframe: Boolean get() = flags and FLAG_KEYFRAME != 0
  val isFrontCamera: Boolean get() = flags and FLAG_FRONT_CAMERA != 0
  val isScreen: Boolean get() = flags and FLAG_SCREEN != 0

  fun encode(): ByteArray {
    // Big-endian layout: 0–3 frameId, 4–5 index, 6–7 count, 8 flags, 9 rotation, 10–11 width,
    // 12–13 height. A full chunk is 14 + 16000 = 16014 bytes.
    val out = ByteArray(HEADER_BYTES + payload.size)
    putUInt(out, 0, frameId, 4)
    putUInt(out, 4, chunkIndex.toLong(), 2)
    putUInt(out, 6, chunkCount.toLong(), 2)
    // Values wider than their field keep only their low bytes, so width 70000 is written as 4464.
    out[8] = flags.toByte()
    out[9] = rotation.toByte()
    putUInt(out, 10, width.toLong(), 2)
    putUInt(out, 12, height.toLong(), 2)
    payload.copyInto(out, HEADER_BYTES)
    return out
  }

  companion object {
    const val HEADER_BYTES = 14
    const val FLAG_KEYFRAME = 0x01
    const val FLAG_FRONT_CAMERA = 0x02
    const val FLAG_SCREEN = 0x04
    /** Max chunk payload in bytes. */
    const val MAX_PAYLOAD = 16_000

    fun decode(body: ByteArray): SecureVideoChunk? {
      if (body.size < HEADER_BYTES) return null
      val chunkCount = getUInt(body, 6, 2).toInt()
      val chunkIndex = getUInt(body, 4, 2).toInt()
      val rotation = body[9].toInt() and 0xff
      // Rejects a zero count, an index past the count, and rotation above 3. Unknown flag bits and
      // any width or height pass through.
      if (chunkCount < 1 || chunkIndex >= chunkCount || rotation > 3) return null
      return SecureVideoChunk(
        frameId = getUInt(body, 0, 4),
        chunkIndex = chunkIndex,
        chunkCount = chunkCount,
        flags = body[8].toInt() and 0xff,
        rotation = rotation,
        width = getUInt(body, 10, 2).toInt(),
        height = getUInt(body, 12, 2).toInt(),
        payload = body.copyOfRange(HEADER_BYTES, body.size),
      )
    }

    fun split(
      accessUnit: ByteArray,
      frameId: Long,
      flags: Int,
      rotation: Int,
      width: Int,
      height: Int,
      maxPayload: Int = MAX_PAYLOAD,
    ): List<SecureVideoChunk> {
      // Ceiling division: 40000 bytes gives 3 chunks of 16000, 16000 and 8000. An empty access
      // unit still yields one empty chunk.
      val count = maxOf(1, (accessUnit.size + maxPayload - 1) / maxPayload)
      // The count must fit the uint16 field, which caps an access unit at 65535 × 16000 bytes.
      require(count <= 0xffff) { "access unit too large" }
      return (0 until count).map { i ->
        val from = i * maxPayload
        val to = minOf(accessUnit.size, from + maxPayload)
        // frameId is masked to 32 bits so it wraps as on the wire. Rotation keeps two bits, so 5
        // becomes 1.
        SecureVideoChunk(
          frameId = frameId and 0xffffffffL,
          chunkIndex = i,
          chunkCount = count,
          flags = flags,
          rotation = rotation and 3,
          width = width,
          height = height,
          payload = accessUnit.copyOfRange(from, to),
        )
      }
    }

    private fun putUInt(out: ByteArray, offset: Int, value: Long, bytes: Int) {
      for (i in 0 until bytes) {
        out[offset + i] = (value ushr (8 * (bytes - 1 - i))).toByte()
      }
    }

    private fun getUInt(data: ByteArray, offset: Int, bytes: Int): Long {
      var v = 0L
      for (i in 0 until bytes) {
        // The 0xff mask undoes sign extension, so byte 0xFF adds 255, not -1.
        v = (v shl 8) or (data[offset + i].toLong() and 0xff)
      }
      return v
    }
  }
}
