/*
 * Encodes and decodes the small binary formats used to set up a peer-to-peer call path: a fixed
 * 44-byte discovery request carrying a 16-byte transaction id, and the response from which an
 * address and port are read. Addresses travel as text candidates, "a.b.c.d:port" or "[v6]:port",
 * built by candidateText and read back by the strict parseCandidate with its own IPv4 and IPv6
 * parsers, so no hostname lookup happens. candidates merges local hosts and the reflexive address
 * into a capped, deduplicated list after normalize and isUsable drop v4-mapped, private and
 * non-global addresses. datagrams cuts an outgoing frame into chunks of at most MAX_PAYLOAD bytes,
 * each with a 5-byte header. The object holds no mutable state.
 */
package org.dalratra.call

import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Wire helpers for call P2P: the fixed-size discovery request and response
 * parsing, dialable candidate-list construction, and the framing datagram
 * layer.
 */
object CallP2PWire {
    private val MAGIC = byteArrayOf()

    /**
     * Upper bound on the list returned by candidates; extra entries are cut from the end, so v4
     * hosts are lost first.
     */
    const val MAX_CANDIDATES = 6
    /**
     * Largest body sent whole; larger frames are cut into chunks of this size, so a fragment
     * datagram is at most 1205 bytes with its header.
     */
    const val MAX_PAYLOAD = 1200
    const val MAX_FRAGMENTS = 16 // ~19 KB max frame
    const val DISCOVERY_PORT = 3479
    const val TXID_BYTES = 16

    const val DISCOVERY: Byte = 0x4D
    const val FRAGMENT: Byte = 0xF1.toByte()
    const val FRAGMENT_HEADER = 5

    /** Fixed-size request: MAGIC, 0x01 at offset 4, 16-byte txid at offset 5 (44 bytes). */
    const val DISCOVERY_REQUEST_BYTES = 44

    /**
     * A txid of any other size throws IllegalArgumentException; after the txid, bytes 21..43 stay
     * zero.
     */
    fun discoveryRequest(txid: ByteArray): ByteArray {
        require(txid.size == TXID_BYTES) { "txid must be $TXID_BYTES bytes" }
        val data = ByteArray(DISCOVERY_REQUEST_BYTES)
        MAGIC.copyInto(data)
        data[4] = 0x01
        txid.copyInto(data, 5)
        return data
    }

    /**
     * Parse a discovery response; null if it isn't one for `txid`. Hostile
     * (third-party, spoofable) responses must never throw — every failure
     * path returns null.
     */
    fun discoveryResponse(data: ByteArray, txid: ByteArray): InetSocketAddress? {
        // Layout: type at 4, txid at 5, family at 21, port at 22..23, address from 24.
        val head = 24
        // Checking the 24-byte header and the txid size first keeps the fixed-offset reads and the
        // txid loop below in bounds, so short or odd input returns null instead of throwing.
        if (data.size < head || txid.size != TXID_BYTES) return null
        for (i in MAGIC.indices) if (data[i] != MAGIC[i]) return null
        if (data[4].toInt() != 0x02) return null
        // Matching the full transaction id ties the response to this request; responses to other
        // requests are rejected here.
        for (i in 0 until TXID_BYTES) if (data[5 + i] != txid[i]) return null
        val length = data[21].toInt() and 0xFF
        // The byte at 21 picks the address size: 4 gives a 4-byte address, 6 a 16-byte one; any
        // other value rejects the response.
        val addressLength = when (length) {
            4 -> 4
            6 -> 16
            else -> return null
        }
        // For value 6 the packet must be at least 40 bytes (24 + 16), so copyOfRange cannot run
        // past the end.
        if (data.size < head + addressLength) return null
        val portOffset = 22
        // Port is big-endian: bytes 0x0D, 0x97 give 13 * 256 + 151 = 3479.
        val port = ((data[portOffset].toInt() and 0xFF) shl 8) or (data[portOffset + 1].toInt() and 0xFF)
        if (port == 0) return null
        // address receives exactly 4 or 16 bytes, the only lengths getByAddress accepts, so this
        // does not throw; a v4-mapped address comes back as plain IPv4.
        return InetSocketAddress(
            address(data.copyOfRange(head, head + addressLength)),
            port,
        )
    }

    /** "ip:port" or "[v6]:port". */
    fun candidateText(candidate: InetSocketAddress): String {
        val bytes = normalize(candidate.address).address
        return if (bytes.size == 4) {
            "${bytes.joinToString(".") { (it.toInt() and 0xFF).toString() }}:${candidate.port}"
        } else {
            "[${ipv6Text(bytes)}]:${candidate.port}"
        }
    }

    /**
     * Strict parse: only the two forms the peer can describe — dotted IPv4
     * ("ip:port") or bracketed IPv6 ("[v6]:port"); no hostnames. Port
     * 1..65535.
     */
    fun parseCandidate(text: String): InetSocketAddress? {
        val trimmed = text.trim()
        val address: ByteArray
        val portText: String
        if (trimmed.startsWith("[")) {
            val end = trimmed.indexOf(']')
            // The closing bracket must be followed directly by a colon, so "[::1]" with no port
            // returns null.
            if (end < 0 || end + 1 >= trimmed.length || trimmed[end + 1] != ':') return null
            address = ipv6Bytes(trimmed.substring(1, end)) ?: return null
            portText = trimmed.substring(end + 2)
        } else {
            val colon = trimmed.indexOf(':')
            // Requiring exactly one colon rejects unbracketed IPv6 such as "2001:db8::1:80", and
            // colon <= 0 rejects an empty host.
            if (colon <= 0 || trimmed.lastIndexOf(':') != colon) return null
            address = ipv4Bytes(trimmed.substring(0, colon)) ?: return null
            portText = trimmed.substring(colon + 1)
        }
        // At most five digits keeps toInt from overflowing; leading zeros pass, so "00080" reads
        // as 80, and the range check then rejects 0 and anything from 65536 up.
        if (portText.isEmpty() || portText.length > 5 ||
            portText.any { it !in '0'..'9' }
        ) return null
        val port = portText.toInt()
        if (port < 1 || port >= 65536) return null
        return InetSocketAddress(address(address), port)
    }

    /** The dial-safety filter: reject anything that can't be a public peer. */
    fun isUsable(address: InetAddress): Boolean {
        val bytes = address.address
        return when (bytes.size) {
            4 -> isPublicIPv4(bytes)
            // Only the top three bits count: a first byte of 0x20..0x3F passes, so 2001:db8::1 is
            // usable while fe80::1 and fc00::1 are not.
            16 -> {
                // Checking IPv4 rules requires the 4-byte form, which candidates obtains by
                // calling normalize before this filter.
                if (isV4Mapped(bytes)) return false // must normalize to 4-byte
                // global unicast 2000::/3 (RFC 4291)
                (bytes[0].toInt() and 0xE0) == 0x20
            }
            else -> false
        }
    }

    /**
     * IPv4 public-unicast check (RFC 1918 / loopback / link-local /
     * reserved).
     */
    fun isPublicIPv4(raw: ByteArray): Boolean {
        if (raw.size != 4) return false
        val a = raw[0].toInt() and 0xFF
        val b = raw[1].toInt() and 0xFF
        if (a == 0 || a == 10 || a == 127) return false
        if (a == 172 && b in 16..31) return false
        if (a == 192 && b == 168) return false
        if (a == 100 && b in 64..127) return false // CGNAT
        if (a == 169 && b == 254) return false
        return a < 224 // below multicast/reserved
    }

    /**
     * Build the capped, dial-safe candidate list: all usable v6 hosts,
     * then the reflexive address, then all usable v4 hosts (IPv6-first).
     * [port] is the bound port.
     */
    fun candidates(
        hosts: List<InetAddress>,
        port: Int,
        reflexive: InetSocketAddress?,
    ): List<String> {
        // Normalizing before the filter turns v4-mapped hosts into 4-byte addresses, so they are
        // judged by IPv4 rules and listed with the v4 hosts.
        val usable = hosts.map { normalize(it) }.filter { isUsable(it) }
        // Insertion order gives the IPv6-first ranking, and the set drops repeated text, keeping
        // its first position.
        val out = LinkedHashSet<String>()
        for (host in usable) if (host.address.size == 16) out += candidateText(InetSocketAddress(host, port))
        reflexive?.let { out += candidateText(it) }
        for (host in usable) if (host.address.size == 4) out += candidateText(InetSocketAddress(host, port))
        // Truncation keeps the front: with seven usable v6 hosts the list holds six of them and
        // neither the reflexive address nor any v4 host.
        return out.take(MAX_CANDIDATES)
    }

    /** Split with 5-byte fragment headers if over [MAX_PAYLOAD]; else whole. */
    fun datagrams(frame: ByteArray, messageId: Int): List<ByteArray> {
        // Frames that fit go out unchanged and without a fragment header; an empty frame gives one
        // empty datagram.
        if (frame.size <= MAX_PAYLOAD) return listOf(frame)
        // Ceiling division: 2500 bytes gives (2500 + 1199) / 1200 = 3 fragments carrying 1200,
        // 1200 and 100 bytes.
        val total = (frame.size + MAX_PAYLOAD - 1) / MAX_PAYLOAD
        // An empty list means the frame is too large to send; nothing is split.
        if (total > MAX_FRAGMENTS) return emptyList()
        return (0 until total).map { index ->
            val start = index * MAX_PAYLOAD
            val end = minOf(frame.size, start + MAX_PAYLOAD)
            ByteArray(FRAGMENT_HEADER + (end - start)).also { out ->
                out[0] = FRAGMENT
                // Only the low 16 bits of messageId are kept, big-endian in bytes 1 and 2.
                out[1] = (messageId shr 8).toByte()
                out[2] = messageId.toByte()
                // Index and count each fit one byte because total is at most MAX_FRAGMENTS.
                out[3] = index.toByte()
                out[4] = total.toByte()
                frame.copyInto(out, FRAGMENT_HEADER, start, end)
            }
        }
    }

    /** Unwrap v4-mapped v6 so a peer can never smuggle one. */
    fun normalize(address: InetAddress): InetAddress = address(address.address)

    /**
     * Unwraps a 16-byte v4-mapped address to its last 4 bytes before building the InetAddress;
     * other input passes unchanged, and getByAddress rejects lengths other than 4 or 16.
     */
    private fun address(raw: ByteArray): InetAddress =
        InetAddress.getByAddress(if (raw.size == 16 && isV4Mapped(raw)) raw.copyOfRange(12, 16) else raw)

    /**
     * True when the first ten bytes are 0 and bytes 10 and 11 are 0xFF (signed -1); the input
     * needs at least 12 bytes, which the 16-byte checks before each call ensure.
     */
    private fun isV4Mapped(raw: ByteArray): Boolean =
        (0 until 10).all { raw[it].toInt() == 0 } && raw[10].toInt() == -1 && raw[11].toInt() == -1

    /**
     * Accepts exactly four decimal parts of one to three digits, each at most 255; the return null
     * inside forEachIndexed leaves the whole function because the lambda is inline.
     */
    private fun ipv4Bytes(text: String): ByteArray? {
        val parts = text.split('.')
        if (parts.size != 4) return null
        val out = ByteArray(4)
        parts.forEachIndexed { index, part ->
            if (part.isEmpty() || part.length > 3 || part.any { it !in '0'..'9' }) return null
            if (part.length > 1 && part[0] == '0') return null // no octal ambiguity
            val value = part.toInt()
            if (value > 0xFF) return null
            out[index] = value.toByte()
        }
        return out
    }

    private fun ipv6Bytes(text: String): ByteArray? {
        if (text.isEmpty() || text.length > 45 || !text.contains(':')) return null
        var body = text
        // Embedded dotted tail (::ffff:1.2.3.4 and friends).
        val tail = body.substringAfterLast(':')
        if (tail.contains('.')) {
            val v4 = ipv4Bytes(tail) ?: return null
            val high = ((v4[0].toInt() and 0xFF) shl 8) or (v4[1].toInt() and 0xFF)
            val low = ((v4[2].toInt() and 0xFF) shl 8) or (v4[3].toInt() and 0xFF)
            body = body.substring(0, body.length - tail.length) +
                high.toString(16) + ":" + low.toString(16)
        }
        val groups: List<Int>
        if (body.contains("::")) {
            // Only one "::" is allowed; ":::" fails too, since its two overlapping matches start
            // at different indexes.
            if (body.indexOf("::") != body.lastIndexOf("::")) return null
            val left = ipv6Groups(body.substringBefore("::")) ?: return null
            val right = ipv6Groups(body.substringAfter("::")) ?: return null
            // "::" must stand for at least one zero group, so both sides together may hold at most
            // seven groups.
            if (left.size + right.size > 7) return null
            // For "::ffff:102:304" the left is empty and the right has three groups, so five zeros
            // fill the middle.
            val middle = List(8 - left.size - right.size) { 0 }
            groups = left + middle + right
        } else {
            groups = ipv6Groups(body) ?: return null
            if (groups.size != 8) return null
        }
        val out = ByteArray(16)
        groups.forEachIndexed { index, value ->
            out[index * 2] = (value shr 8).toByte()
            out[index * 2 + 1] = value.toByte()
        }
        return out
    }

    private fun ipv6Groups(part: String): List<Int>? {
        // An empty side of "::" yields no groups; an empty piece elsewhere, as from a lone leading
        // colon, returns null below.
        if (part.isEmpty()) return emptyList()
        val groups = ArrayList<Int>()
        for (piece in part.split(':')) {
            // Up to four hex digits keeps each group at most 0xFFFF.
            if (piece.isEmpty() || piece.length > 4) return null
            if (piece.any { it !in '0'..'9' && it !in 'a'..'f' && it !in 'A'..'F' }) return null
            groups.add(piece.toInt(16))
        }
        return groups
    }

    /** Lowercase compressed form (longest zero run → ::). */
    private fun ipv6Text(raw: ByteArray): String {
        val groups = IntArray(8) { ((raw[it * 2].toInt() and 0xFF) shl 8) or (raw[it * 2 + 1].toInt() and 0xFF) }
        var bestStart = -1
        var bestLength = 0
        var index = 0
        while (index < 8) {
            if (groups[index] != 0) {
                index++
                continue
            }
            // Only runs of two or more zero groups qualify, and on equal length the first wins; in
            // 2001:db8:0:0:1:0:0:0 the three-long run at 5 beats the one at 2.
            var end = index
            while (end < 8 && groups[end] == 0) end++
            if (end - index >= 2 && end - index > bestLength) {
                bestStart = index
                bestLength = end - index
            }
            index = end
        }
        val out = StringBuilder()
        var i = 0
        while (i < 8) {
            if (i == bestStart) {
                out.append("::")
                i += bestLength
                continue
            }
            // A colon goes only between groups, never right after "::", so that example prints
            // 2001:db8:0:0:1:: and all zeros print ::.
            if (out.isNotEmpty() && out[out.length - 1] != ':') out.append(':')
            out.append(Integer.toHexString(groups[i]))
            i++
        }
        return out.toString()
    }
}
