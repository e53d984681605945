/*
 * Encrypts and decrypts chat text end to end with an X3DH-style key agreement followed by a double
 * ratchet, keeping identity keys, prekeys and per-device sessions as JSON in app-private
 * SharedPreferences. Every public entry point hands its work to one single-thread executor: the
 * async ones post results with AndroidUtilities.runOnUiThread, while onExecutor blocks the caller
 * for up to 30 seconds. Sending either reuses stored sessions or fetches peer bundles (cached ten
 * minutes) to start new ones, then fanOut encrypts once per device. Receiving picks this device's
 * envelope, loads a session or builds one from a prekey envelope, and lets Session.decrypt advance
 * the ratchet. uploadIfNeeded publishes this device's identity key, signed prekey and one-time
 * prekeys.
 */
package org.dalratra.signal

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.dalratra.call.SignalKeyMaterial
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerMessage
import org.dalratra.util.AndroidUtilities

object SignalProtocol {
    /**
     * Written into every envelope and key upload as this client's device id. envelopeForUs also
     * looks for it when picking a slot from a multi-device message.
     */
    const val DEVICE_ID = 2

    /**
     * text is the wire form, or the plaintext itself when the peer has no bundles. kind is then
     * "encrypted" or "text". searchText is the plaintext on both paths of encrypt.
     */
    data class Outgoing(val text: String, val kind: String, val searchText: String)

    /** Stable id of this installation. */
    fun localInstallId(): String = installId()

    /**
     * One peer device's id and its 32-byte identity key, as returned by callIdentityBundles.
     */
    class CallIdentity(val deviceId: Int, val identityKey: ByteArray)

    /** Identity keys of every published device of a peer that carries a 32-byte key. */
    fun callIdentityBundles(userId: String, forceRefresh: Boolean = false): List<CallIdentity> = onExecutor {
        /**
         * This runs on the executor before the fetch, so fetchBundlesOrThrow finds no cache entry
         * and asks the server again.
         */
        if (forceRefresh) bundles.remove(userId)
        /**
         * Devices whose identity key is not exactly 32 bytes are dropped from the result without
         * an error.
         */
        fetchBundlesOrThrow(userId).mapNotNull { bundle ->
            if (bundle.identityKey.size == 32) CallIdentity(bundle.deviceId, bundle.identityKey) else null
        }
    }

    /** Identity key of one peer device, fetched again when the cached bundles lack that device. */
    fun callIdentityKey(userId: String, deviceId: Int): ByteArray {
        // Each callIdentityBundles call is a separate blocking executor round trip. The first one
        // may be answered from the bundle cache.
        callIdentityBundles(userId).firstOrNull { it.deviceId == deviceId }?.let { return it.identityKey }
        // Example: the cache holds devices 1 and 2 and device 3 is asked for, so the bundles are
        // fetched once more. If device 3 is still missing, the exception says whether the peer
        // published nothing at all or only lacks that device.
        val refreshed = callIdentityBundles(userId, forceRefresh = true)
        return refreshed.firstOrNull { it.deviceId == deviceId }?.identityKey
            ?: throw SignalException(if (refreshed.isEmpty()) "peer has no published Signal identity" else "peer has no Signal bundle for device $deviceId")
    }

    /** Drops the cached bundles of a user. */
    fun invalidateCachedBundles(userId: String) { executor.execute { bundles.remove(userId) } }

    /** Local identity key pair. */
    fun localIdentity(): SignalCrypto.KeyPair = onExecutor {
        // On first use this creates the identity and persists it, so the pair stays the same
        // across calls and restarts.
        val identity = loadOrCreateIdentity()
        SignalCrypto.KeyPair(identity.privateKey, identity.publicKey)
    }

    /**
     * Blocks the calling thread for up to 30 seconds. A timeout raises TimeoutException, and
     * failures inside operation arrive wrapped in ExecutionException. Calling this from the
     * executor thread itself can only end in the timeout, because the single thread is busy
     * waiting on itself.
     */
    private fun <T> onExecutor(operation: () -> T): T = executor.submit(Callable { operation() }).get(30, TimeUnit.SECONDS)

    private fun isEncrypted(text: String): Boolean = isWireText(text)
    /**
     * A textual check, not a parse. A multi-device wrapper also passes, because its nested
     * envelopes serialize with "alg":"mchat-signal-v1" inside the devices array.
     */
    fun isWireText(text: String): Boolean = text.startsWith("{") && text.contains("\"mchat-signal-v1\"")

    /**
     * Same as the four-argument overload, with a failure callback that does nothing.
     */
    fun prepareOutgoing(peerId: String, plaintext: String, callback: (Outgoing) -> Unit) = prepareOutgoing(peerId, plaintext, {}, callback)

    fun prepareOutgoing(peerId: String, plaintext: String, failed: () -> Unit, callback: (Outgoing) -> Unit) {
        executor.execute {
            // Any exception from encrypt, such as a network error, a bundle timeout or a missing
            // session, becomes failed() on the UI thread. The return@execute keeps callback from
            // running as well.
            val prepared = runCatching { encrypt(peerId, plaintext) }.getOrElse { AndroidUtilities.runOnUiThread({ failed() }); return@execute }
            AndroidUtilities.runOnUiThread({ callback(prepared) })
        }
    }

    fun revealText(peerId: String, wire: String, callback: (String) -> Unit) {
        // Text that is not in wire form goes back unchanged. It is still posted to the UI thread,
        // so callback always runs there.
        if (!isWireText(wire)) { AndroidUtilities.runOnUiThread({ callback(wire) }); return }
        executor.execute {
            val revealed = runCatching { decrypt(peerId, wire) }.getOrNull()
            // If decryption throws, yields blank text or yields something that still looks like
            // wire text, callback is never called.
            if (!revealed.isNullOrBlank() && !isWireText(revealed)) AndroidUtilities.runOnUiThread({ callback(revealed) })
        }
    }

    fun reveal(peerId: String, message: ServerMessage, callback: (String) -> Unit) {
        val wire = message.text
        // Messages whose sender is the signed-in account are never decrypted here, and non-wire
        // text gets no callback at all.
        if (!isEncrypted(wire) || message.fromUserId == AccountSession.userId) return
        val search = message.searchText.trim()
        // A non-empty search text that is not in wire form is taken as already readable, so this
        // method does nothing.
        if (search.isNotEmpty() && !isEncrypted(search)) return
        executor.execute {
            val revealed = runCatching { decrypt(peerId, wire) }.getOrNull()
            if (!revealed.isNullOrBlank() && !isEncrypted(revealed)) AndroidUtilities.runOnUiThread({ callback(revealed) })
        }
    }

    fun uploadIfNeeded() {
        val userId = AccountSession.userId
        // Keys are published only when there is a signed-in user with a token.
        if (userId.isEmpty()) return
        if (AccountSession.token.isNullOrEmpty()) return
        executor.execute {
            // Any failure while building or sending the upload is swallowed, and no error is
            // reported to the caller.
            runCatching {
                val identity = loadOrCreateIdentity()
                val signedPre = loadOrCreateSigned(identity)
                // Tops up the stored one-time keys to 20 and returns the whole stored set. Keys
                // uploaded earlier and not yet consumed are therefore sent again.
                val oneTime = replenish(20)
                val payload = JSONObject()
                    .put("userId", userId)
                    .put("registrationId", identity.registrationId)
                    .put("deviceId", DEVICE_ID)
                    .put("identityKey", SignalCrypto.b64(identity.publicKey))
                    .put("signedPreKey", JSONObject()
                        .put("id", signedPre.id)
                        .put("publicKey", SignalCrypto.b64(signedPre.publicKey))
                        .put("signature", SignalCrypto.b64(signedPre.signature)))
                    .put("oneTimePreKeys", JSONArray().apply {
                        oneTime.forEach { key -> put(JSONObject().put("id", key.id).put("publicKey", SignalCrypto.b64(key.publicKey))) }
                    })
                // This device is registered only after a successful key upload. The outcome of the
                // registration is ignored.
                ServerApi.uploadSignalKeys(payload.toString()) { result ->
                    if (result.isSuccess) ServerApi.registerSignalDevice(DEVICE_ID, "Android", installId()) { }
                }
            }
        }
    }

    private fun encrypt(peerId: String, plaintext: String): Outgoing {
        val identity = loadOrCreateIdentity()
        val existingIds = sessionIds(peerId)
        val sessions: List<Session>
        val preKeys: List<PreKey?>
        // Once any session exists for the peer, only those devices are encrypted to. The bundle
        // path, which is the only one that adds new devices, runs only when no session is stored.
        if (existingIds.isNotEmpty()) {
            // A listed device id whose stored session cannot be read aborts the whole message.
            sessions = existingIds.map { deviceId -> loadSession(peerId, deviceId) ?: throw SignalException("Нет Signal-сессии") }
            preKeys = List(sessions.size) { null }
        } else {
            // parseBundle already rejects device 0. This filter also drops negative ids.
            val bundleList = fetchBundles(peerId).filter { it.deviceId > 0 }
            // With no usable bundle, the message goes out as unencrypted plaintext with kind
            // "text".
            if (bundleList.isEmpty()) return Outgoing(plaintext, "text", plaintext)
            val prepared: List<Pair<Session, PreKey?>> = bundleList.map { bundle ->
                val existing = loadSession(peerId, bundle.deviceId)
                // A stored session is reused only while it still matches the published device identity.
                if (existing != null && existing.remoteRegistrationId == bundle.registrationId && existing.remoteIdentityKey.contentEquals(bundle.identityKey)) existing to null else {
                    // Each device gets its own fresh ephemeral key pair, so no two devices share
                    // X3DH material.
                    val x3dh = initiate(identity, SignalCrypto.generate(), bundle)
                    // initiatorSession leaves the device id at 0, so it is set here because
                    // saveSession keys sessions by it. The PreKey carries what the responder needs
                    // to rebuild the same root.
                    initiatorSession(x3dh).also { it.peerDeviceId = bundle.deviceId } to PreKey(identity.publicKey, x3dh.ephemeralPublic, bundle.signedPreKeyId, x3dh.usedOneTime)
                }
            }
            sessions = prepared.map { it.first }
            preKeys = prepared.map { it.second }
        }
        return fanOut(peerId, plaintext, identity, sessions, preKeys)
    }

    private fun fanOut(peerId: String, plaintext: String, identity: Identity, sessions: List<Session>, preKeys: List<PreKey?> = List(sessions.size) { null }): Outgoing {
        // The plaintext is wrapped as {"t":…,"originalKind":"text"}, and decrypt unwraps the "t"
        // field.
        val wirePayload = JSONObject().put("t", plaintext).put("originalKind", "text").toString().toByteArray(Charsets.UTF_8)
        val devices = JSONArray()
        sessions.forEachIndexed { index, existing ->
            val session = existing.copy()
            val (header, ciphertext) = session.encrypt(wirePayload)
            // Each device's session is saved right after its own encryption. If a later device
            // throws, the chains of earlier devices have still moved on.
            saveSession(peerId, session)
            devices.put(JSONObject().put("deviceId", session.peerDeviceId).put("env", envelope(identity, header, ciphertext, preKeys.getOrNull(index))))
        }
        // With one device the bare envelope is sent. With more, a wrapper lists {deviceId, env}
        // for each device, and envelopeForUs on the receiving side picks one of them.
        val wire = if (devices.length() == 1) devices.getJSONObject(0).getJSONObject("env").toString() else JSONObject()
            .put("v", 1).put("alg", "mchat-signal-v1-md").put("devices", devices).toString()
        return Outgoing(wire, "encrypted", plaintext)
    }

    private fun decrypt(peerId: String, wire: String): String {
        val envelope = envelopeForUs(wire) ?: throw SignalException("Не удалось разобрать envelope")
        // A missing deviceId becomes 1, and values below 1 are raised to 1. Example: 0 and -5 both
        // map to 1.
        val senderDeviceId = envelope.optInt("deviceId", 1).coerceAtLeast(1)
        val header = envelope.getJSONObject("header")
        val senderDh = SignalCrypto.b64d(header.getString("dhPublic"))
        val previous = header.getLong("previousChainLength")
        val number = header.getLong("messageNumber")
        val ciphertext = SignalCrypto.b64d(envelope.getString("ct"))
        val existing = loadSession(peerId, senderDeviceId)
        // A stored session always wins, even for a prekey envelope. respond runs only when no
        // session exists for that sender device.
        val active = when {
            existing != null -> existing
            envelope.optString("type") == "prekey" -> respond(peerId, envelope)
            else -> null
        } ?: throw SignalException("Нет Signal-сессии")
        // The session is saved only after decryption succeeds. A one-time prekey used by respond
        // has already been removed from storage by then.
        val key = active.decrypt(senderDh, previous, number, ciphertext)
        saveSession(peerId, active)
        val plain = String(key, Charsets.UTF_8)
        // If the plaintext is not JSON, or its "t" field is missing or blank, the raw decrypted
        // text is returned as it is.
        return runCatching { JSONObject(plain) }.getOrNull()?.optString("t").orEmpty().ifBlank { plain }
    }

    private fun respond(peerId: String, envelope: JSONObject): Session {
        val remoteIdentity = SignalCrypto.b64d(envelope.getString("identityKey"))
        val remoteEphemeral = SignalCrypto.b64d(envelope.getString("ephemeralKey"))
        val identity = loadOrCreateIdentity()
        val signed = loadOrCreateSigned(identity)
        // The envelope may or may not name a one-time prekey, and an explicit JSON null counts as
        // absent.
        val usedOneTime = if (envelope.has("oneTimePreKeyId") && !envelope.isNull("oneTimePreKeyId")) envelope.getLong("oneTimePreKeyId") else null
        // consumeOtp deletes the key from storage. A second prekey envelope naming the same id
        // then finds nothing and fails on the next line.
        val oneTime = usedOneTime?.let { consumeOtp(it) }
        if (usedOneTime != null && oneTime == null) throw SignalException("Нет one-time prekey")
        // The stored signed prekey is always used. The envelope's signedPreKeyId is not read.
        val root = respondRoot(identity, signed, oneTime, remoteIdentity, remoteEphemeral)
        // The new session has no chains yet. Its ratchet pair is the signed prekey and dhReceive
        // is null, so the first decrypt call always runs dhRatchet against the sender's key.
        return Session(envelope.optInt("deviceId", 1).coerceAtLeast(1), envelope.optLong("registrationId"), remoteIdentity, root, null, null, 0, 0, 0, signed.privateKey, signed.publicKey, null, HashMap())
    }

    private fun initiatorSession(x3dh: X3dh): Session {
        val send = SignalCrypto.generate()
        // The initiator takes its first ratchet step at once, against the peer's signed prekey, so
        // it can send before any reply. dhReceive is set to that prekey, which matches the
        // responder's initial dhPublic.
        val dh = SignalCrypto.sharedSecret(send.privateKey, x3dh.remoteSigned)
        val (root, chain) = kdfRoot(x3dh.root, dh)
        return Session(0, x3dh.remoteReg, x3dh.remoteIdentity, root, chain, null, 0, 0, 0, send.privateKey, send.publicKey, x3dh.remoteSigned, HashMap())
    }

    private fun initiate(identity: Identity, ephemeral: SignalCrypto.KeyPair, bundle: Bundle): X3dh {
        // Both peer keys must be exactly 32 bytes before any DH is computed.
        if (bundle.signedPreKeyPublic.size != 32 || bundle.identityKey.size != 32) throw SignalException("Неверная подпись prekey")
        val dh1 = SignalCrypto.sharedSecret(identity.privateKey, bundle.signedPreKeyPublic)
        val dh2 = SignalCrypto.sharedSecret(ephemeral.privateKey, bundle.identityKey)
        val dh3 = SignalCrypto.sharedSecret(ephemeral.privateKey, bundle.signedPreKeyPublic)
        // The three DH outputs are joined in the same order that respondRoot uses with the
        // mirrored key pairs. Both sides therefore feed identical bytes into hkdf.
        var material = dh1 + dh2 + dh3
        var usedOneTime: Long? = null
        // The fourth DH is added only when the bundle has both a one-time key and its id. The id
        // is recorded so the responder knows which private key to use.
        bundle.oneTimePublic?.takeIf { bundle.oneTimeId != null }?.let { material += SignalCrypto.sharedSecret(ephemeral.privateKey, it); usedOneTime = bundle.oneTimeId }
        val root = SignalCrypto.hkdf(material, SignalCrypto.protocolInfo, 32)
        return X3dh(root, ephemeral.publicKey, bundle.registrationId, bundle.identityKey, bundle.signedPreKeyPublic, usedOneTime)
    }

    private fun respondRoot(identity: Identity, signed: SignedPre, oneTime: OneTime?, remoteIdentity: ByteArray, remoteEphemeral: ByteArray): ByteArray {
        // Each DH pairs the opposite halves of what initiate used, in the same order. For example,
        // dh1 here (signed × remote identity) equals initiate's dh1 (identity × signed prekey).
        val dh1 = SignalCrypto.sharedSecret(signed.privateKey, remoteIdentity)
        val dh2 = SignalCrypto.sharedSecret(identity.privateKey, remoteEphemeral)
        val dh3 = SignalCrypto.sharedSecret(signed.privateKey, remoteEphemeral)
        var material = dh1 + dh2 + dh3
        oneTime?.let { material += SignalCrypto.sharedSecret(it.privateKey, remoteEphemeral) }
        return SignalCrypto.hkdf(material, SignalCrypto.protocolInfo, 32)
    }

    private fun kdfRoot(root: ByteArray, dh: ByteArray): Pair<ByteArray, ByteArray> {
        // One 64-byte hkdf output is split in two: bytes 0–31 become the new root key and bytes
        // 32–63 the new chain key.
        val out = SignalCrypto.hkdf(root + dh, SignalCrypto.rootInfo, 64)
        return out.copyOfRange(0, 32) to out.copyOfRange(32, 64)
    }

    private fun kdfChain(chain: ByteArray): Pair<ByteArray, ByteArray> {
        val material = SignalCrypto.hkdf(chain, SignalCrypto.chainInfo, 64)
        val nextChain = material.copyOfRange(0, 32)
        // The first half moves the chain forward. The second half is expanded once more with
        // messageInfo into the 32-byte message key, so the key never equals the next chain key.
        return nextChain to SignalCrypto.hkdf(material.copyOfRange(32, 64), SignalCrypto.messageInfo, 32)
    }

    private fun envelope(identity: Identity, header: Header, ct: ByteArray, preKey: PreKey?) = JSONObject()
        .put("v", 1).put("alg", "mchat-signal-v1").put("type", if (preKey == null) "message" else "prekey")
        .put("registrationId", identity.registrationId).put("deviceId", DEVICE_ID)
        .put("header", JSONObject().put("dhPublic", SignalCrypto.b64(header.dh)).put("previousChainLength", header.previous).put("messageNumber", header.number))
        .put("ct", SignalCrypto.b64(ct)).also { body ->
            preKey?.let { body.put("identityKey", SignalCrypto.b64(it.identity)).put("ephemeralKey", SignalCrypto.b64(it.ephemeral)).put("signedPreKeyId", it.signedId); it.oneTime?.let { id -> body.put("oneTimePreKeyId", id) } }
        }

    private fun envelopeForUs(wire: String): JSONObject? {
        val root = runCatching { JSONObject(wire) }.getOrNull() ?: return null
        return when (root.optString("alg")) {
            "mchat-signal-v1-md" -> {
                val devices = root.optJSONArray("devices") ?: return null
                var fallback: JSONObject? = null
                for (index in 0 until devices.length()) {
                    val slot = devices.optJSONObject(index) ?: continue
                    val env = slot.optJSONObject("env") ?: continue
                    // A slot addressed to DEVICE_ID wins. Otherwise the first well-formed slot is
                    // returned. Example: slots for devices 1 and 3 give device 1's envelope.
                    if (slot.optInt("deviceId") == DEVICE_ID) return env
                    if (fallback == null) fallback = env
                }
                fallback
            }
            "mchat-signal-v1" -> root
            else -> null
        }
    }

    private fun fetchBundles(userId: String): List<Bundle> = fetchBundlesOrThrow(userId)

    private fun fetchBundlesOrThrow(userId: String): List<Bundle> {
        val cached = bundles[userId]
        // A cached entry is used while it is younger than BUNDLE_TTL_MS, that is, under 600,000 ms
        // old.
        if (cached != null && System.currentTimeMillis() - cached.first < BUNDLE_TTL_MS) return cached.second
        // Bridges the callback-based server call to a blocking one on the executor thread. Waiting
        // more than 12 seconds throws.
        val latch = CountDownLatch(1)
        var result: Result<String>? = null
        ServerApi.signalBundles(userId) { response -> result = response; latch.countDown() }
        if (!latch.await(12, TimeUnit.SECONDS)) throw SignalException("bundle fetch timed out")
        // A failed response is rethrown by getOrThrow. No result at all becomes an empty body and
        // so an empty list.
        val parsed = parseBundles(userId, result?.getOrThrow().orEmpty())
        // Empty results are not cached, so the next call asks the server again.
        if (parsed.isNotEmpty()) bundles[userId] = System.currentTimeMillis() to parsed
        return parsed
    }

    private fun parseBundles(userId: String, body: String): List<Bundle> {
        if (body.isBlank()) return emptyList()
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return emptyList()
        // Accepts a "bundles" or a "devices" array, where each entry is either the bundle itself
        // or wraps it under "bundle". Without an array, the whole object is read as one bundle.
        // Entries that fail to parse are skipped.
        val array = json.optJSONArray("bundles") ?: json.optJSONArray("devices")
        return if (array != null) {
            buildList { for (index in 0 until array.length()) array.optJSONObject(index)?.let { slot -> parseBundle(userId, slot.optJSONObject("bundle") ?: slot)?.let { add(it) } } }
        } else listOfNotNull(parseBundle(userId, json.optJSONObject("bundle") ?: json))
    }

    private fun parseBundle(userId: String, json: JSONObject): Bundle? {
        val signedPre = json.optJSONObject("signedPreKey")
        val oneTime = json.optJSONObject("oneTimePreKey")
        val identityKey = SignalKeyMaterial.decodeWire(json.optString("identityKey"))?.let(SignalKeyMaterial::canonicalize) ?: return null
        // Flat fields take precedence over the nested signedPreKey object.
        val signedKey = SignalKeyMaterial.decodeWire(json.optString("signedPreKeyPublic")) ?: SignalKeyMaterial.decodeWire(signedPre?.optString("publicKey")) ?: return null
        val canonicalSignedKey = SignalKeyMaterial.canonicalize(signedKey) ?: return null
        val signature = SignalKeyMaterial.decodeWire(json.optString("signedPreKeySignature")) ?: SignalKeyMaterial.decodeWire(signedPre?.optString("signature"))
        // A bundle is rejected unless a non-empty signature is present.
        if (signature == null || signature.isEmpty()) return null
        // The signed prekey id is required: the flat field is read first, then the nested "id",
        // and otherwise the bundle is dropped.
        val signedId = if (json.has("signedPreKeyId") && !json.isNull("signedPreKeyId")) json.optLong("signedPreKeyId") else signedPre?.takeIf { it.has("id") }?.optLong("id") ?: return null
        val oneTimeKey = SignalKeyMaterial.decodeWire(json.optString("oneTimePreKeyPublic")) ?: SignalKeyMaterial.decodeWire(oneTime?.optString("publicKey"))
        // A one-time key is kept only if its canonical form is 32 bytes.
        val oneTimePublic = oneTimeKey?.let(SignalKeyMaterial::canonicalize)?.takeIf { it.size == 32 }
        val oneTimeId = if (json.has("oneTimePreKeyId") && !json.isNull("oneTimePreKeyId")) json.optLong("oneTimePreKeyId") else oneTime?.takeIf { it.has("id") }?.optLong("id")
        // The one-time id and key survive only as a pair. Example: id 7 with no usable key gives
        // null for both. A missing deviceId means 1, and device 0 is rejected.
        return Bundle(json.optInt("deviceId", 1), json.optLong("registrationId"), identityKey, signedId, canonicalSignedKey, oneTimeId.takeIf { oneTimePublic != null }, oneTimePublic.takeIf { oneTimeId != null })
            .takeIf { it.deviceId != 0 }
    }

    private fun loadOrCreateIdentity(): Identity {
        // The identity is created once and then read back from the "identity" entry on every later
        // call.
        prefs().getString("identity", null)?.let {
            val json = JSONObject(it)
            return Identity(json.getLong("registrationId"), SignalCrypto.b64d(json.getString("private")), SignalCrypto.b64d(json.getString("public")))
        }
        val keys = SignalCrypto.generate()
        // Math.random() is below 1, so the floor of random × 16383 lies in 0..16382. Adding 1
        // gives a registration id from 1 to 16383.
        val registration = (1 + (Math.random() * 16383).toLong()).coerceAtLeast(1)
        prefs().edit().putString("identity", JSONObject().put("registrationId", registration).put("private", SignalCrypto.b64(keys.privateKey)).put("public", SignalCrypto.b64(keys.publicKey)).toString()).apply()
        return Identity(registration, keys.privateKey, keys.publicKey)
    }

    private fun loadOrCreateSigned(identity: Identity): SignedPre {
        // A signed prekey is created only when none is stored, and it is signed with the identity
        // private key over its public key.
        prefs().getString("signed", null)?.let {
            val json = JSONObject(it)
            return SignedPre(json.getLong("id"), SignalCrypto.b64d(json.getString("private")), SignalCrypto.b64d(json.getString("public")), SignalCrypto.b64d(json.getString("signature")))
        }
        val keys = SignalCrypto.generate()
        val signature = SignalCrypto.sign(identity.privateKey, keys.publicKey)
        // The id lies in 1..16,777,214, by the same arithmetic as the registration id.
        val id = 1 + (Math.random() * 16_777_214).toLong()
        prefs().edit().putString("signed", JSONObject().put("id", id).put("private", SignalCrypto.b64(keys.privateKey)).put("public", SignalCrypto.b64(keys.publicKey)).put("signature", SignalCrypto.b64(signature)).toString()).apply()
        return SignedPre(id, keys.privateKey, keys.publicKey, signature)
    }

    private fun replenish(min: Int): List<OneTime> {
        // A stored list that cannot be parsed is treated as empty and is overwritten by saveOtps
        // below.
        val array = runCatching { JSONArray(prefs().getString("otps", "[]")) }.getOrElse { JSONArray() }
        val keys = buildList { for (index in 0 until array.length()) array.optJSONObject(index)?.let { add(OneTime(it.getLong("id"), SignalCrypto.b64d(it.getString("private")), SignalCrypto.b64d(it.getString("public")))) } }.toMutableList()
        // New ids continue after the highest stored id. Example: stored ids 3 and 9 mean new keys
        // start at 10.
        var nextId = (keys.maxOfOrNull { it.id } ?: 0L) + 1L
        // With min of 0, no key is generated, so consumeOtp can use this call only to load the
        // list.
        while (keys.size < min) { val keyPair = SignalCrypto.generate(); keys.add(OneTime(nextId++, keyPair.privateKey, keyPair.publicKey)) }
        // The list is always written back, even when nothing was added.
        saveOtps(keys)
        return keys
    }

    private fun consumeOtp(id: Long): OneTime? {
        // Returns null for an unknown id. A found key is removed from storage before it is
        // returned, so it can be used only once.
        val keys = replenish(0).toMutableList()
        val found = keys.firstOrNull { it.id == id } ?: return null
        keys.remove(found)
        saveOtps(keys)
        return found
    }

    private fun saveOtps(keys: List<OneTime>) {
        val array = JSONArray(); keys.forEach { array.put(JSONObject().put("id", it.id).put("private", SignalCrypto.b64(it.privateKey)).put("public", SignalCrypto.b64(it.publicKey))) }
        prefs().edit().putString("otps", array.toString()).apply()
    }

    private fun sessionIds(peerId: String): List<Int> {
        val sessions = sessions()
        // Session keys have the form "peerId#deviceId". Keys whose part after the first '#' is not
        // an integer are ignored.
        val prefix = "$peerId#"
        return buildList {
            val keys = sessions.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if (key.startsWith(prefix)) key.substringAfter('#').toIntOrNull()?.let { add(it) }
            }
        }
    }

    private fun loadSession(peerId: String, deviceId: Int): Session? {
        val json = sessions().optJSONObject("$peerId#$deviceId") ?: return null
        // The skipped message keys, stored as base64 under their skipId, are decoded back into a
        // fresh map.
        val skipped = HashMap<String, ByteArray>(); val source = json.optJSONObject("skipped") ?: JSONObject()
        source.keys().forEach { skipped[it] = SignalCrypto.b64d(source.getString(it)) }
        // saveSession writes an empty string for each absent key, so blank fields load back as
        // null. peerDeviceId comes from the argument, not from the JSON.
        return Session(deviceId, json.optLong("remoteRegistrationId"), SignalCrypto.b64d(json.getString("remoteIdentity")), SignalCrypto.b64d(json.getString("root")),
            json.optString("send").takeIf { it.isNotBlank() }?.let(SignalCrypto::b64d), json.optString("recv").takeIf { it.isNotBlank() }?.let(SignalCrypto::b64d),
            json.optLong("sendN"), json.optLong("recvN"), json.optLong("prevN"), json.optString("dhPrivate").takeIf { it.isNotBlank() }?.let(SignalCrypto::b64d),
            json.optString("dhPublic").takeIf { it.isNotBlank() }?.let(SignalCrypto::b64d), json.optString("dhReceive").takeIf { it.isNotBlank() }?.let(SignalCrypto::b64d), skipped)
    }

    private fun saveSession(peerId: String, session: Session) {
        // Read-modify-write of the whole "sessions" blob. It relies on every caller running on the
        // single executor thread, so no update is lost.
        val json = sessions(); val skipped = JSONObject(); session.skipped.forEach { (id, key) -> skipped.put(id, SignalCrypto.b64(key)) }
        val encoded = JSONObject().put("remoteRegistrationId", session.remoteRegistrationId)
            .put("remoteIdentity", SignalCrypto.b64(session.remoteIdentityKey)).put("root", SignalCrypto.b64(session.rootKey))
            .put("send", session.sendingChainKey?.let(SignalCrypto::b64) ?: "").put("recv", session.receivingChainKey?.let(SignalCrypto::b64) ?: "")
            .put("sendN", session.sendN).put("recvN", session.recvN).put("prevN", session.prevN)
            .put("dhPrivate", session.dhPrivate?.let(SignalCrypto::b64) ?: "").put("dhPublic", session.dhPublic?.let(SignalCrypto::b64) ?: "").put("dhReceive", session.dhReceive?.let(SignalCrypto::b64) ?: "")
            .put("skipped", skipped)
        // Stored under the session's own peerDeviceId, which encrypt's bundle path sets before
        // saving.
        json.put("$peerId#${session.peerDeviceId}", encoded)
        prefs().edit().putString("sessions", json.toString()).apply()
    }

    /**
     * An unparsable blob reads as empty, so the next saveSession stores only the session being
     * saved.
     */
    private fun sessions(): JSONObject = runCatching { JSONObject(prefs().getString("sessions", "{}")) }.getOrElse { JSONObject() }
    /**
     * A random UUID created on first use and persisted, then reused on every later call.
     */
    private fun installId(): String = prefs().getString("install", null) ?: UUID.randomUUID().toString().also { prefs().edit().putString("install", it).apply() }
    /**
     * Throws a NullPointerException if AndroidUtilities.appContext has not been set.
     */
    private fun prefs(): SharedPreferences = AndroidUtilities.appContext!!.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private const val PREFS = "dalratra.signal"
    private const val BUNDLE_TTL_MS = 10 * 60_000L
    /**
     * Maps a user id to the fetch time in milliseconds and the parsed bundles. It is read and
     * changed only on the executor thread.
     */
    private val bundles = HashMap<String, Pair<Long, List<Bundle>>>()
    // All Signal state is read and written on this single thread.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private data class Identity(val registrationId: Long, val privateKey: ByteArray, val publicKey: ByteArray)
    private data class SignedPre(val id: Long, val privateKey: ByteArray, val publicKey: ByteArray, val signature: ByteArray)
    private data class OneTime(val id: Long, val privateKey: ByteArray, val publicKey: ByteArray)
    private data class Bundle(val deviceId: Int, val registrationId: Long, val identityKey: ByteArray, val signedPreKeyId: Long, val signedPreKeyPublic: ByteArray, val oneTimeId: Long?, val oneTimePublic: ByteArray?)
    private data class PreKey(val identity: ByteArray, val ephemeral: ByteArray, val signedId: Long, val oneTime: Long?)
    private data class X3dh(val root: ByteArray, val ephemeralPublic: ByteArray, val remoteReg: Long, val remoteIdentity: ByteArray, val remoteSigned: ByteArray, val usedOneTime: Long?)
    private data class Header(val dh: ByteArray, val previous: Long, val number: Long)

    /**
     * One peer device's ratchet state. sendN and recvN count messages in the current sending and
     * receiving chains, and prevN is the length of the previous sending chain. skipped holds
     * message keys for messages not yet received, keyed by skipId.
     */
    private class Session(
        var peerDeviceId: Int,
        var remoteRegistrationId: Long,
        var remoteIdentityKey: ByteArray,
        var rootKey: ByteArray,
        var sendingChainKey: ByteArray?,
        var receivingChainKey: ByteArray?,
        var sendN: Long,
        var recvN: Long,
        var prevN: Long,
        var dhPrivate: ByteArray?,
        var dhPublic: ByteArray?,
        var dhReceive: ByteArray?,
        val skipped: HashMap<String, ByteArray>
    ) {
        // Chain keys, DH keys and the skipped map are duplicated. rootKey and remoteIdentityKey
        // are shared but only ever replaced, never written in place.
        fun copy(): Session = Session(peerDeviceId, remoteRegistrationId, remoteIdentityKey, rootKey, sendingChainKey?.copyOf(), receivingChainKey?.copyOf(), sendN, recvN, prevN, dhPrivate?.copyOf(), dhPublic?.copyOf(), dhReceive?.copyOf(), HashMap(skipped))

        fun encrypt(plaintext: ByteArray): Pair<Header, ByteArray> {
            // Without a sending chain, one is started with a fresh key pair against the peer's
            // current ratchet key. This needs dhReceive.
            if (sendingChainKey == null) {
                val send = SignalCrypto.generate()
                val dh = SignalCrypto.sharedSecret(send.privateKey, dhReceive ?: throw SignalException("Нет Signal-сессии"))
                val (root, chain) = kdfRoot(rootKey, dh); rootKey = root; sendingChainKey = chain
                prevN = sendN; sendN = 0; dhPrivate = send.privateKey; dhPublic = send.publicKey
            }
            val current = sendingChainKey ?: throw SignalException("Нет Signal-сессии")
            val public = dhPublic ?: throw SignalException("Нет Signal-сессии")
            // Each message advances the chain by one step, so every message key is used only once.
            val (next, key) = kdfChain(current); sendingChainKey = next
            // The header carries the current ratchet public key, prevN and this message's index.
            // Example: the third message on a chain has number 2.
            val header = Header(public, prevN, sendN++)
            // The header fields are bound as associated data, so opening fails if any of them is
            // altered.
            return header to SignalCrypto.seal(key, plaintext, SignalCrypto.headerAad(header.dh, header.previous, header.number))
        }

        fun decrypt(dh: ByteArray, previous: Long, number: Long, ciphertext: ByteArray): ByteArray {
            val skippedKey = skipId(dh, number)
            // A late message whose key was stored earlier is opened with that key. The key is
            // removed first so it cannot be reused.
            skipped.remove(skippedKey)?.let { return SignalCrypto.open(it, ciphertext, SignalCrypto.headerAad(dh, previous, number)) }
            // A new ratchet key from the sender means its previous chain ended at `previous`. The
            // keys left on that chain are stored before ratcheting.
            if (dhReceive == null || !dhReceive!!.contentEquals(dh)) { skipUntil(previous); dhRatchet(dh) }
            // Message keys before `number` on the current chain are stored for out-of-order
            // messages.
            skipUntil(number)
            val current = receivingChainKey ?: throw SignalException("Нет Signal-сессии")
            val (next, key) = kdfChain(current); receivingChainKey = next; recvN++
            return SignalCrypto.open(key, ciphertext, SignalCrypto.headerAad(dh, previous, number))
        }

        private fun dhRatchet(remote: ByteArray) {
            // prevN records the length of the sending chain that ends here, for the headers of
            // later messages.
            prevN = sendN; sendN = 0; recvN = 0
            val receiveDh = SignalCrypto.sharedSecret(dhPrivate ?: throw SignalException("Нет Signal-сессии"), remote)
            // The first root step uses the old private key and the peer's new key, which gives the
            // receiving chain.
            val (root1, receive) = kdfRoot(rootKey, receiveDh); rootKey = root1; receivingChainKey = receive; dhReceive = remote
            // A new own key pair then gives the next sending chain, in a second root step.
            val send = SignalCrypto.generate()
            val sendDh = SignalCrypto.sharedSecret(send.privateKey, remote)
            val (root2, sending) = kdfRoot(rootKey, sendDh); rootKey = root2; sendingChainKey = sending
            dhPrivate = send.privateKey; dhPublic = send.publicKey
        }

        private fun skipUntil(target: Long) {
            // Without a receiving chain there is nothing to skip, and targets below recvN are
            // already past.
            val current = receivingChainKey ?: return
            if (target < recvN) return
            // The gap is limited to MAX_SKIP per call. Example: recvN 10 and target 300 give a gap
            // of 290, which is over 256, so the call throws. The skipped map itself has no size
            // limit.
            if (target - recvN > MAX_SKIP) throw SignalException("Слишком много пропущенных сообщений")
            var chain = current
            while (recvN < target) {
                val (next, key) = kdfChain(chain); chain = next
                // Each key is stored under the current peer ratchet key and its message index.
                skipped[skipId(dhReceive ?: break, recvN)] = key; recvN++
            }
            // The advanced chain is written back, so the next kdfChain step produces the key for
            // message `target`.
            receivingChainKey = chain
        }
    }

    private const val MAX_SKIP = 256
    /**
     * Example: "<base64 of the ratchet key>:5". The same index under a different ratchet key is a
     * different entry.
     */
    private fun skipId(dh: ByteArray, n: Long) = "${SignalCrypto.b64(dh)}:$n"
}
