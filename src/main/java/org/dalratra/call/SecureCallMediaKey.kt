/*
 * Holds a call's key and nonce prefix, with an AES key spec made once at construction and a
 * fingerprint recomputed on every read.
 */
package org.dalratra.call

import javax.crypto.spec.SecretKeySpec

class SecureCallMediaKey(
    val callId: String,
    val key: ByteArray,
    val noncePrefix: ByteArray,
) {
    // Built once per key rather than per frame.
    internal val secret = SecretKeySpec(key, "AES")

    val fingerprint: String
        get() = SecureCallCrypto.fingerprint(key)

    companion object {
        const val KEY_BYTES = 32
        const val NONCE_PREFIX_BYTES = 12
    }
}
