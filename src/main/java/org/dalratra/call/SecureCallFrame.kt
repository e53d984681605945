package org.dalratra.call

import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import kotlin.experimental.xor

object SecureCallFrame {
    const val VERSION: Byte = 1
    const val KIND_CONTROL: Byte = 3
    const val KIND_VIDEO: Byte = 2
    const val KIND_AUDIO: Byte = 1

    // AUDIO direction bytes.
    // Mixing (direction, seq) into the nonce prevents both directions from
    // ever reusing (key, nonce).
    const val CALLER_DIRECTION: Byte = 1
    const val CALLEE_DIRECTION: Byte = 2

    // VIDEO uses a DIFFERENT direction byte pair. The nonce is
    // `noncePrefix XOR [_, _, _, direction]`, so video gets its own pair and can
    // NEVER collide with audio's (caller, audio, seq=0) nonce.
    const val VIDEO_CALLER_DIRECTION: Byte = 17 // 0x11
    const val VIDEO_CALLEE_DIRECTION: Byte = 18 // 0x12

    // CONTROL uses its own pair too.
    // Never collides with audio (1,2) or video (17,18).
    const val CONTROL_CALLER_DIRECTION: Byte = 33 // 0x21
    const val CONTROL_CALLEE_DIRECTION: Byte = 34 // 0x22

    /**
     * Layout is kind byte, 12-byte IV, 8-byte sequence number and 16-byte GCM tag, so the smallest
     * valid frame (empty body) is 37 bytes.
     */
    private const val MINIMUM_SIZE = 1 + 12 + 8 + 16

    fun associatedData(callId: String): ByteArray = associatedData(KIND_AUDIO, callId)

    // AAD binds the kind and the callId so neither a cross-call NOR a
    // cross-medium frame can validate. Including `kind` makes an audio frame FAIL
    // authentication if replayed as video (or vice versa).
    // E.g. audio = byteArrayOf(KIND_AUDIO) + "mchat-call-media/<id>".
    fun associatedData(kind: Byte, callId: String): ByteArray =
        byteArrayOf(kind) + "mchat-call-media/$callId".toByteArray()

    /**
     * Prefix must be at least 12 bytes. The direction is XORed into byte 3 and seq (big-endian)
     * into bytes 4..11, so distinct (direction, seq) pairs give distinct nonces under one prefix.
     * E.g. seq = 1 flips only the low bit of byte 11.
     */
    fun nonce(prefix: ByteArray, direction: Byte, seq: Long): ByteArray {
        val nonce = prefix.copyOf()
        nonce[3] = nonce[3] xor direction
        for (index in 0 until 8) {
            nonce[4 + index] = nonce[4 + index] xor ((seq ushr (56 - index * 8)) and 0xFF).toByte()
        }
        return nonce
    }

    /**
     * A Cipher is stateful and re-initialised on every seal/open, so one instance must not be
     * shared across threads at once.
     */
    fun newCipher(): Cipher = Cipher.getInstance("AES/GCM/NoPadding")

    fun seal(
        opus: ByteArray,
        seq: Long,
        direction: Byte,
        key: SecureCallMediaKey,
        associatedData: ByteArray,
        cipher: Cipher = newCipher(),
    ): ByteArray = sealKind(KIND_AUDIO, opus, seq, direction, key, associatedData, cipher)

    fun sealKind(
        kind: Byte,
        body: ByteArray,
        seq: Long,
        direction: Byte,
        key: SecureCallMediaKey,
        associatedData: ByteArray,
        cipher: Cipher = newCipher(),
    ): ByteArray {
        // seq travels inside the ciphertext, so it is authenticated and open can rebuild the
        // expected nonce from it.
        val plaintext = ByteBuffer.allocate(8 + body.size).putLong(seq).put(body).array()
        val iv = nonce(key.noncePrefix, direction, seq)
        cipher.init(Cipher.ENCRYPT_MODE, key.secret, GCMParameterSpec(128, iv))
        cipher.updateAAD(associatedData)
        val combined = cipher.doFinal(plaintext)
        // The frame is kind | IV | ciphertext+tag. The IV is sent in clear but checked against seq
        // on open.
        val frame = ByteArray(1 + iv.size + combined.size)
        frame[0] = kind
        iv.copyInto(frame, 1)
        combined.copyInto(frame, 1 + iv.size)
        return frame
    }

    fun open(
        frame: ByteArray,
        direction: Byte,
        key: SecureCallMediaKey,
        associatedData: ByteArray,
        cipher: Cipher = newCipher(),
    ): Opened = openKind(KIND_AUDIO, frame, direction, key, associatedData, cipher)

    fun openKind(
        kind: Byte,
        frame: ByteArray,
        direction: Byte,
        key: SecureCallMediaKey,
        associatedData: ByteArray,
        cipher: Cipher = newCipher(),
    ): Opened {
        // The kind byte is checked before any decryption, so a frame of another medium is rejected
        // as malformed, not as an auth failure.
        if (frame.size < MINIMUM_SIZE || frame[0] != kind) {
            throw SecureCallFrameException("malformed")
        }
        val iv = frame.copyOfRange(1, 13)
        val plaintext = try {
            cipher.init(Cipher.DECRYPT_MODE, key.secret, GCMParameterSpec(128, iv))
            cipher.updateAAD(associatedData)
            cipher.doFinal(frame, 13, frame.size - 13)
        } catch (e: GeneralSecurityException) {
            // Any provider failure, including a bad tag, is reported only as "auth".
            throw SecureCallFrameException("auth")
        }
        // Guards the 8-byte seq read.
        if (plaintext.size < 8) {
            throw SecureCallFrameException("malformed")
        }
        val seq = ByteBuffer.wrap(plaintext, 0, 8).getLong()
        // Rejects frames whose IV doesn't match the expected direction and the authenticated seq,
        // e.g. a frame sealed by this side coming back.
        if (!iv.contentEquals(nonce(key.noncePrefix, direction, seq))) {
            throw SecureCallFrameException("nonceMismatch")
        }
        return Opened(seq, plaintext.copyOfRange(8, plaintext.size))
    }

    // Outbound direction byte for a media kind in a role. Video + control each
    // map to their OWN non-audio pair so media and control never collide.
    fun direction(kind: Byte, fromCaller: Boolean): Byte =
        when (kind) {
            KIND_VIDEO -> if (fromCaller) VIDEO_CALLER_DIRECTION else VIDEO_CALLEE_DIRECTION
            KIND_CONTROL -> if (fromCaller) CONTROL_CALLER_DIRECTION else CONTROL_CALLEE_DIRECTION
            else -> if (fromCaller) CALLER_DIRECTION else CALLEE_DIRECTION
        }

    class Opened(val seq: Long, val opus: ByteArray) {
        // Kind-neutral alias for the decrypted payload.
        val body: ByteArray get() = opus
    }
}
