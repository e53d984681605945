/*
 * Turns a key received as text into raw key bytes. decodeWire tries base64 first and keeps it only
 * when canonicalize yields 32 or 64 bytes, then tries strict 64-digit hex, and finally accepts
 * base64 of any length. canonicalize peels up to two layers of base64 text and a leading 0x05 byte
 * from 33-byte keys.
 */
package org.dalratra.call

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

object SignalKeyMaterial {
  /** Decodes a key sent as base64 (standard or URL-safe) or as 64 hex digits. */
  fun decodeWire(encoded: String?): ByteArray? {
    val text = encoded?.trim().orEmpty()
    if (text.isEmpty()) return null
    decodeBase64(text)?.let { decoded ->
      val normalized = canonicalize(decoded)
      // Sizes other than 32 or 64 fall through to hex: 64 hex digits are also valid base64, which
      // decodes to 48 bytes.
      if (normalized.size == 32 || normalized.size == 64) return normalized
    }
    decodeHex(text)?.let { return it }
    // Last resort: keeps a base64 result of any length, or null if base64 fails too.
    return decodeBase64(text)?.let(::canonicalize)
  }

  /**
   * Unwraps keys that are themselves base64 text and strips the leading 0x05
   * type byte from 33-byte keys.
   */
  fun canonicalize(raw: ByteArray): ByteArray {
    var current = unwrapBase64Text(raw) ?: raw
    if (current.size == 33 && current[0].toInt() == 5) current = current.copyOfRange(1, 33)
    unwrapBase64Text(current)?.let { unwrapped ->
      current = if (unwrapped.size == 33 && unwrapped[0].toInt() == 5) {
        unwrapped.copyOfRange(1, 33)
      } else {
        unwrapped
      }
    }
    return current
  }

  private fun decodeHex(text: String): ByteArray? {
    if (text.length != 64 || text.any { it !in "0123456789abcdefABCDEF" }) return null
    return ByteArray(32) { index ->
      text.substring(index * 2, index * 2 + 2).toInt(16).toByte()
    }
  }

  private fun decodeBase64(text: String): ByteArray? {
    val normalized = text.replace('-', '+').replace('_', '/')
    // A remainder of 1 is never valid base64.
    val padded = when (normalized.length % 4) {
      0 -> normalized
      2 -> "$normalized=="
      3 -> "$normalized="
      else -> return null
    }
    return runCatching { java.util.Base64.getDecoder().decode(padded) }.getOrNull()
  }

  private fun unwrapBase64Text(bytes: ByteArray): ByteArray? {
    val text = try {
      Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()
        .trim()
    } catch (e: CharacterCodingException) {
      return null
    }
    if (text.length < 4 || text.any { it.code >= 128 }) return null
    // Only 32, 33 or 64 bytes count as a wrapped key; otherwise the caller keeps the bytes
    // unchanged.
    return decodeBase64(text)?.takeIf { it.size == 32 || it.size == 33 || it.size == 64 }
  }
}
