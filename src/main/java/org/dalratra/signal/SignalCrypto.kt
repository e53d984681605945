/*
 * Supplies the crypto primitives for message encryption: X25519 key pairs and agreement via
 * BouncyCastle, HMAC-SHA256 key derivation and tagging, AES-GCM sealing, and Base64 helpers. One
 * SecureRandom serves both key generation and nonces. open succeeds only with the key and exact
 * aad bytes that seal used, and headerAad builds those bytes deterministically from header fields.
 */
package org.dalratra.signal

import android.util.Base64

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.generators.X25519KeyPairGenerator
import org.bouncycastle.crypto.params.X25519KeyGenerationParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

object SignalCrypto {
    data class KeyPair(val privateKey: ByteArray, val publicKey: ByteArray)

    /**
     * Fixed UTF-8 labels of the kind hkdf takes as info; different labels yield unrelated outputs
     * from the same ikm.
     */
    val protocolInfo: ByteArray = "MChatSignalV1".toByteArray(Charsets.UTF_8)
    val rootInfo: ByteArray = "MChatRatchetRootV1".toByteArray(Charsets.UTF_8)
    val chainInfo: ByteArray = "MChatRatchetChainV1".toByteArray(Charsets.UTF_8)
    val messageInfo: ByteArray = "MChatMessageKeyV1".toByteArray(Charsets.UTF_8)

    private val random = SecureRandom()

    fun generate(): KeyPair {
        val generator = X25519KeyPairGenerator()
        generator.init(
            X25519KeyGenerationParameters(random)
        )
        val pair = generator.generateKeyPair()
        val priv = (pair.private as X25519PrivateKeyParameters).encoded
        val pub = (pair.public as X25519PublicKeyParameters).encoded
        return KeyPair(privateKey = priv, publicKey = pub)
    }

    /**
     * Both keys are raw 32-byte X25519 encodings read from offset 0; each side using its own
     * private key and the peer's public key gets identical bytes.
     */
    fun sharedSecret(privateKey: ByteArray, publicKey: ByteArray): ByteArray {
        val agreement = X25519Agreement()
        agreement.init(X25519PrivateKeyParameters(privateKey, 0))
        val out = ByteArray(agreement.agreementSize)
        agreement.calculateAgreement(X25519PublicKeyParameters(publicKey, 0), out, 0)
        return out
    }

    /**
     * Extract-then-expand: the first HMAC pass condenses ikm into prk, which then keys every
     * expansion block.
     */
    fun hkdf(ikm: ByteArray, info: ByteArray, length: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        val out = ByteArray(length)
        var t = ByteArray(0)
        var offset = 0
        var counter = 1
        // Each block is HMAC(prk, previous block, info, counter byte); for length 80, counters 1,
        // 2 and 3 copy 32, 32 and 16 bytes.
        while (offset < length) {
            mac.reset()
            mac.update(t)
            mac.update(info)
            mac.update(counter.toByte())
            t = mac.doFinal()
            val chunk = minOf(t.size, length - offset)
            t.copyInto(out, offset, 0, chunk)
            offset += chunk
            counter += 1
        }
        return out
    }

    /**
     * Yields a 32-byte HMAC-SHA256 tag, so checking it needs the same key bytes.
     */
    fun sign(privateKey: ByteArray, message: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(privateKey, "HmacSHA256"))
        return mac.doFinal(message)
    }

    /**
     * Output is a random 12-byte nonce, then ciphertext, then the 16-byte tag: 28 bytes longer
     * than plaintext.
     */
    fun seal(key: ByteArray, plaintext: ByteArray, aad: ByteArray): ByteArray {
        val nonce = ByteArray(12)
        random.nextBytes(nonce)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, nonce)
        )
        if (aad.isNotEmpty()) cipher.updateAAD(aad)
        return nonce + cipher.doFinal(plaintext)
    }

    fun open(key: ByteArray, sealed: ByteArray, aad: ByteArray): ByteArray {
        // Input no longer than nonce plus tag (12 + 16) is refused; a wrong key, changed bytes or
        // different aad make doFinal throw.
        if (sealed.size <= 28) throw SignalException("Некорректный ciphertext")
        val nonce = sealed.copyOfRange(0, 12)
        val ciphertext = sealed.copyOfRange(12, sealed.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, nonce)
        )
        if (aad.isNotEmpty()) cipher.updateAAD(aad)
        return cipher.doFinal(ciphertext)
    }

    fun b64(data: ByteArray): String =
        Base64.encodeToString(data, Base64.NO_WRAP)

    fun b64d(text: String): ByteArray =
        Base64.decode(text, Base64.DEFAULT)

    /**
     * GCM authenticates raw bytes, so field order, spacing and escaping must not change; base64
     * "ab/c" is written as ab\/c.
     */
    fun headerAad(dhPublic: ByteArray, previousChainLength: Long, messageNumber: Long): ByteArray {
        val text = """{"dhPublic":"${b64(dhPublic).replace("/", "\\/")}","previousChainLength":$previousChainLength,"messageNumber":$messageNumber}"""
        return text.toByteArray(Charsets.UTF_8)
    }
}
