/*
 * Derives one call media key from a local ephemeral keypair, as caller or callee. Each derive
 * method checks peer key lengths, then consumeEphemeral lends the private key under the object
 * lock and wipes it, so any later derive throws SecureCallKeyException.
 */
package org.dalratra.call

// ONE-SHOT: exactly one key may ever be derived per ephemeral keypair.
class SecureCallKeyExchange(pair: SecureCallCrypto.KeyPair = SecureCallCrypto.generate()) {
    /**
     * This is a private copy, so wiping zeros this copy and not the pair's array. Null means the
     * key was already used or wiped.
     */
    private var ephemeralPrivateKey: ByteArray? = pair.privateKey.copyOf()

    val ephemeralPublicKey: ByteArray = pair.publicKey

    @Synchronized
    fun wipe() {
        ephemeralPrivateKey?.fill(0)
        ephemeralPrivateKey = null
    }

    /**
     * Synchronized, so two concurrent derive calls cannot both get the key; the second one sees
     * null and throws.
     */
    @Synchronized
    private fun <T> consumeEphemeral(body: (ByteArray) -> T): T {
        val ephemeral = ephemeralPrivateKey ?: throw SecureCallKeyException("ephemeral key already used/wiped")
        return try {
            body(ephemeral)
        } finally {
            // This runs in finally, so the key is wiped even when the derivation throws.
            wipe()
        }
    }

    fun deriveAsCaller(
        callId: String,
        callerUserId: String,
        calleeUserId: String,
        callerIdentityPrivate: ByteArray,
        calleeIdentityPublic: ByteArray,
        calleeEphemeralPublic: ByteArray,
    ): SecureCallMediaKey {
        // Checked before consuming, so a wrong-length peer key throws without spending the
        // ephemeral key.
        requireCurveKey(calleeIdentityPublic, "callee identity")
        requireCurveKey(calleeEphemeralPublic, "callee ephemeral")
        // The arguments pair caller identity with callee ephemeral, caller ephemeral with callee
        // identity, then both ephemerals. Keep this order matched with deriveAsCallee.
        return consumeEphemeral { ephemeral ->
            SecureCallCrypto.expand(
                SecureCallCrypto.dh(callerIdentityPrivate, calleeEphemeralPublic),
                SecureCallCrypto.dh(ephemeral, calleeIdentityPublic),
                SecureCallCrypto.dh(ephemeral, calleeEphemeralPublic),
                callId,
                callerUserId,
                calleeUserId,
            )
        }
    }

    fun deriveAsCallee(
        callId: String,
        callerUserId: String,
        calleeUserId: String,
        calleeIdentityPrivate: ByteArray,
        callerIdentityPublic: ByteArray,
        callerEphemeralPublic: ByteArray,
    ): SecureCallMediaKey {
        requireCurveKey(callerIdentityPublic, "caller identity")
        requireCurveKey(callerEphemeralPublic, "caller ephemeral")
        return consumeEphemeral { ephemeral ->
            SecureCallCrypto.expand(
                SecureCallCrypto.dh(ephemeral, callerIdentityPublic),
                SecureCallCrypto.dh(calleeIdentityPrivate, callerEphemeralPublic),
                SecureCallCrypto.dh(ephemeral, callerEphemeralPublic),
                callId,
                callerUserId,
                calleeUserId,
            )
        }
    }

    private fun requireCurveKey(key: ByteArray, which: String) {
        if (key.size != 32) throw SecureCallKeyException("bad public key: $which")
    }
}
