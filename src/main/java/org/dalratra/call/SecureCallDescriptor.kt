/*
 * Carries a secure-call offer inside signaling text. A descriptor writes itself as a compact JSON
 * object. parse sorts incoming text into a usable V2 descriptor, a secure-call message it cannot
 * use, or Foreign text that is not a secure-call message at all.
 */
package org.dalratra.call

import java.util.Base64

import org.json.JSONObject

class SecureCallDescriptor(
    val callId: String,
    val ephemeralPublicKey: ByteArray,
    val device: Int,
    val video: Boolean = false,
    val relay: SecureCallRelay = SecureCallRelay.MAIN
) {
    sealed class Parsed {
        class V2(val descriptor: SecureCallDescriptor) : Parsed()
        class Unsupported(val version: Int?) : Parsed()
        object Foreign : Parsed()
    }

    /**
     * Built by hand in a fixed field order. callId and relay are JSON-escaped, video appears only
     * when true, and relay appears only when it has a wire name.
     */
    fun getSignalingText() = buildString {
        append("""{"type":"""").append(TYPE)
        append("""","v":""").append(VERSION)
        append(""","callId":""").append(JSONObject.quote(callId))
        append(""","eph":"""").append(Base64.getEncoder().encodeToString(ephemeralPublicKey))
        append("""","device":""").append(device)
        append(""","codec":"""").append(CODEC).append('"')
        if (video) append(""","video":true""")
        relay.wire?.let { append(""","relay":""").append(JSONObject.quote(it)) }
        append('}')
    }

    companion object {
        const val VERSION = 2
        const val TYPE = "mchat-secure-call"
        const val CODEC = "opus/48000/1"
        private const val V1_TRANSPORT = "mchat-wss-opus-aesgcm"

        fun parse(signalingText: String?): Parsed {
            val text = signalingText?.trim().orEmpty()
            if (!text.startsWith("{")) return Parsed.Foreign
            val json = runCatching { JSONObject(text) }.getOrNull() ?: return Parsed.Foreign
            val version = json.opt("v").strictInt()
            // The legacy media marker also counts as secure, but such text reaches V2 only if it
            // also carries v equal to 2 and string type and codec fields.
            val markedSecure = json.opt("type") == TYPE || json.opt("media") == V1_TRANSPORT
            if (!markedSecure) return Parsed.Foreign
            val callId = json.opt("callId") as? String
            val encodedKey = json.opt("eph") as? String
            val key = encodedKey?.let(::strictBase64)
            val device = json.opt("device").strictInt()
            val v2 = version == VERSION && json.opt("type") is String && json.opt("codec") is String
            val valid = v2 && !callId.isNullOrEmpty() && device != null && device > 0 &&
                key?.size == 32
            // Any failed check yields Unsupported with the version, which is null when v is
            // missing or not an integer.
            if (!valid) return Parsed.Unsupported(version)
            return Parsed.V2(SecureCallDescriptor(
                callId = callId!!,
                ephemeralPublicKey = key!!,
                device = device!!,
                video = json.opt("video") == true,
                relay = SecureCallRelay.fromWire(json.opt("relay") as? String)
            ))
        }

        /**
         * Accepts only whole numbers in Int range: 2.0 gives 2, while 2.5, 3e9 and the string "2"
         * give null.
         */
        private fun Any?.strictInt(): Int? {
            val number = this as? Number ?: return null
            val value = number.toLong()
            return value.toInt().takeIf {
                number.toDouble() == value.toDouble() &&
                    value in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()
            }
        }

        private fun strictBase64(input: String): ByteArray? =
            runCatching { Base64.getDecoder().decode(input) }.getOrNull()
    }
}
