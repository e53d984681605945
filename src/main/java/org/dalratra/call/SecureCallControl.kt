package org.dalratra.call

import org.json.JSONObject

/**
 * Mensagens de CONTROLO de chamada trocadas entre peers, como JSON mínimo.
 */
internal object SecureCallControl {

    /** Liga/desliga a câmara deste lado -> o peer. */
    fun camera(on: Boolean): ByteArray =
        """{"t":"cam","on":$on}""".toByteArray(Charsets.UTF_8)

    /** Liga/desliga a partilha de ecrã deste lado -> o peer. */
    fun screen(on: Boolean): ByteArray =
        """{"t":"screen","on":$on}""".toByteArray(Charsets.UTF_8)

    /**
     * Pede a IMAGEM COMPLETA (um keyframe) ao outro lado.
     */
    fun keyframeRequest(): ByteArray =
        """{"t":"kf"}""".toByteArray(Charsets.UTF_8)

    /** Mensagem de controlo recebida do peer. `Unknown` = não é uma mensagem de controlo válida. */
    sealed class Message {
        class Camera(val on: Boolean) : Message()
        class Screen(val on: Boolean) : Message()
        // These carry no payload, so a single instance serves every parse.
        object KeyframeRequest : Message()
        object Unknown : Message()
    }

    fun parse(body: ByteArray): Message {
        // Non-JSON text or a top-level array yields Unknown instead of throwing.
        val obj = try { JSONObject(String(body, Charsets.UTF_8)) } catch (_: Throwable) { null } ?: return Message.Unknown
        // A missing "t" gives null and falls to Unknown, and extra keys are ignored. "on" must be
        // a JSON boolean, so the string "true" or the number 1 give Unknown.
        return when (obj.opt("t")) {
            "cam" -> (obj.opt("on") as? Boolean)?.let { Message.Camera(it) } ?: Message.Unknown
            "screen" -> (obj.opt("on") as? Boolean)?.let { Message.Screen(it) } ?: Message.Unknown
            "kf" -> Message.KeyframeRequest
            else -> Message.Unknown
        }
    }
}
