/*
 * Encodes and decodes the small JSON control messages of a peer-to-peer call path: candidate lists
 * tagged with a generation, numbered probes and their acks, and a path-down signal. Each encoder
 * builds the JSON text by hand and returns it as UTF-8 bytes. parse reverses this by switching on
 * the "t" field, and returns null for bad JSON, unknown tags or out-of-range numbers.
 */
package org.dalratra.call

import org.json.JSONObject

object CallP2PControl {

    sealed class Message {
        class Candidates(val generation: Int, val candidates: List<String>) : Message()
        class Probe(val n: Long) : Message()
        class ProbeAck(val n: Long) : Message()
        object PathDown : Message()
    }

    fun candidates(generation: Int, candidates: List<String>): ByteArray {
        // JSONObject.quote escapes each candidate, so a quote or comma inside one cannot break the
        // array.
        val list = candidates.joinToString(separator = ",", prefix = "[", postfix = "]") { JSONObject.quote(it) }
        return """{"t":"p2p","g":$generation,"c":$list}""".toByteArray(Charsets.UTF_8)
    }

    fun probe(n: Long): ByteArray = """{"t":"pp","n":$n}""".toByteArray(Charsets.UTF_8)

    fun probeAck(n: Long): ByteArray = """{"t":"pa","n":$n}""".toByteArray(Charsets.UTF_8)

    fun pathDown(): ByteArray = """{"t":"pd"}""".toByteArray(Charsets.UTF_8)

    fun parse(body: ByteArray): Message? {
        val obj = runCatching { JSONObject(body.toString(Charsets.UTF_8)) }.getOrNull() ?: return null
        return when (obj.opt("t")) {
            "p2p" -> {
                // The generation must be a whole number from 1 to Int.MAX_VALUE, so 0 or 2.5 drops
                // the whole message.
                val g = obj.opt("g").toIntOrFitWhole(1..Int.MAX_VALUE.toLong()) ?: return null
                val array = obj.optJSONArray("c") ?: return null
                // Entries in "c" that are not strings are skipped rather than rejecting the
                // message.
                Message.Candidates(g.toInt(), (0 until array.length()).mapNotNull { array.opt(it) as? String })
            }
            "pp" -> Message.Probe(obj.opt("n").toIntOrFitWhole(0..0xffff_ffffL) ?: return null)
            "pa" -> Message.ProbeAck(obj.opt("n").toIntOrFitWhole(0..0xffff_ffffL) ?: return null)
            "pd" -> Message.PathDown
            else -> null
        }
    }

    private fun Any?.toIntOrFitWhole(range: LongRange): Long? {
        val number = this as? Number ?: return null
        val value = number.toLong()
        // Rejects fractions: 3.5 truncates to 3, and 3.0 != 3.5, so the result is null.
        if (value.toDouble() != number.toDouble()) return null
        return value.takeIf { it in range }
    }
}
