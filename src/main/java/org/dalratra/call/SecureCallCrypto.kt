/*
 * Wraps X25519 key generation and agreement, HKDF-SHA256, a short fingerprint and WebSocket
 * endpoint building for secure calls. Keys are raw encoded byte arrays. generate or publicKey
 * produce them and dh consumes them. expand feeds three dh outputs through hkdf to build a
 * SecureCallMediaKey.
 */
package org.dalratra.call

import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import kotlin.math.min

import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.generators.X25519KeyPairGenerator
import org.bouncycastle.crypto.params.X25519KeyGenerationParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

object SecureCallCrypto {
    class KeyPair(val privateKey: ByteArray, val publicKey: ByteArray)

    private val random = SecureRandom()

    fun generate(): KeyPair {
        val generator = X25519KeyPairGenerator()
        generator.init(X25519KeyGenerationParameters(random))
        val keys = generator.generateKeyPair()
        val privateKey = (keys.private as X25519PrivateKeyParameters).encoded
        val publicKey = (keys.public as X25519PublicKeyParameters).encoded
        return KeyPair(privateKey, publicKey)
    }

    /**
     * Derives the public half from a 32-byte private key, matching what generate returns for the
     * same key.
     */
    fun publicKey(privateKey: ByteArray): ByteArray =
        X25519PrivateKeyParameters(privateKey, 0).generatePublicKey().encoded

    /**
     * Bouncy Castle rejects a bad agreement with IllegalStateException, which is rethrown here as
     * SecureCallKeyException.
     */
    fun dh(privateKey: ByteArray, publicKey: ByteArray): ByteArray {
        val agreement = X25519Agreement()
        agreement.init(X25519PrivateKeyParameters(privateKey, 0))
        val shared = ByteArray(agreement.agreementSize)
        try {
            agreement.calculateAgreement(X25519PublicKeyParameters(publicKey, 0), shared, 0)
        } catch (_: IllegalStateException) {
            throw SecureCallKeyException("X25519 agreement failed")
        }
        return shared
    }

    // HKDF-SHA256: extract with the salt (32 zero bytes if empty), then expand to length bytes.
    fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(if (salt.isEmpty()) ByteArray(32) else salt, "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        val output = ByteArray(length)
        var previous = ByteArray(0)
        var offset = 0
        var block = 1
        // Each round MACs the previous block, the info bytes and a one-byte counter starting at 1.
        // For length 44, round one copies 32 bytes and round two copies the remaining 12.
        while (offset < length) {
            mac.update(previous)
            mac.update(info)
            mac.update(block.toByte())
            previous = mac.doFinal()
            val produced = min(previous.size, length - offset)
            previous.copyInto(output, offset, 0, produced)
            offset += produced
            block += 1
        }
        // Only the intermediate key is wiped here; the returned output belongs to the caller.
        prk.fill(0)
        return output
    }

    /**
     * Returns the first 4 digest bytes as 8 lowercase hex characters.
     */
    fun fingerprint(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data).take(4)
            .joinToString("") { "%02x".format(it) }

    fun expand(
        dh1: ByteArray,
        dh2: ByteArray,
        dh3: ByteArray,
        callId: String,
        callerUserId: String,
        calleeUserId: String
    ): SecureCallMediaKey {
        // The concatenated input is wiped in finally even if hkdf throws; the dh arguments
        // themselves are left untouched.
        val ikm = dh1 + dh2 + dh3
        try {
            // The order of caller and callee is part of info, so both sides must pass the same
            // roles to derive equal keys. The 44 output bytes split into 32 and 12.
            val info = "mchat-call-media/v2/$callId/$callerUserId/$calleeUserId".toByteArray(Charsets.UTF_8)
            val material = hkdf(ikm, ByteArray(32), info, 44)
            return SecureCallMediaKey(callId, material.copyOfRange(0, 32), material.copyOfRange(32, material.size))
        } finally {
            ikm.fill(0)
        }
    }

    fun endpointUrl(apiBase: String): String? {
        val uri = runCatching { URI(apiBase.trim()) }.getOrNull() ?: return null
        val host = uri.host ?: return null
        val secure = (uri.scheme ?: "https").lowercase() == "https"
        val basePath = uri.rawPath.orEmpty().trimEnd('/')
        return (if (secure) "wss" else "ws") + "://$host" + (if (uri.port > 0) ":${uri.port}" else "") +
            "$basePath/ws/messages/call-media"
    }
}
