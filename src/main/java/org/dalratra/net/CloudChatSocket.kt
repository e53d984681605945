/*
 * Keeps a single TLS WebSocket open to the cloud host for an owner ticket and passes the server's
 * JSON messages to callbacks on the UI thread. connect starts a daemon thread that runs session
 * repeatedly, waiting longer after each failure, until disconnect, a rejection or a newer connect.
 * Fields guarded by lock are shared between callers and that thread, and the generation counter
 * lets a stale thread or session notice it is obsolete and leave that state alone. Outgoing JSON
 * waits in pending and is only written after the server sends a "ready" message. Frames are built
 * and parsed here by hand.
 */
package org.dalratra.net

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.ArrayDeque
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.random.Random
import org.json.JSONObject
import org.dalratra.util.AndroidUtilities

object CloudChatSocket {
    /**
     * onReady and onRejected are posted to the UI thread, and onEvent receives every parsed text
     * message whose type is not "ready".
     */
    var onReady: () -> Unit = {}
    var onRejected: () -> Unit = {}
    var onEvent: (JSONObject) -> Unit = {}

    /**
     * at is the enqueue time in milliseconds, which flushPending compares against OUTBOX_MS.
     */
    private data class Queued(val at: Long, val text: String)

    /**
     * Holds the FIN bit, the low four opcode bits and the payload after any unmasking.
     */
    private data class Frame(val fin: Boolean, val opcode: Int, val payload: ByteArray)

    /**
     * lock guards ticket, avatar, wanted, generation, thread, socket, output and pending, while
     * writeLock keeps the bytes of one frame from interleaving with another.
     */
    private val lock = Any()
    private val writeLock = Any()
    private val pending = ArrayDeque<Queued>()

    private var ticket = ""
    private var avatar = ""
    private var wanted = false
    /**
     * Each connect or disconnect increments this, so a session whose captured value no longer
     * matches stops and skips its cleanup.
     */
    private var generation = 0

    private var thread: Thread? = null
    private var socket: SSLSocket? = null
    private var output: OutputStream? = null

    /**
     * Volatile because session reads it outside lock when deciding whether to ping.
     */
    @Volatile private var ready = false

    /**
     * 600,000 ms; a queued message this old is dropped unsent.
     */
    private const val OUTBOX_MS = 10L * 60L * 1000L

    /**
     * An empty ticket is ignored. With the same ticket and a live thread only the avatar changes,
     * and it takes effect at the next hello.
     */
    fun connect(ownerTicket: String, avatarUrl: String) {
        if (ownerTicket.isEmpty()) return
        synchronized(lock) {
            wanted = true
            avatar = avatarUrl.trim()
            if (ownerTicket == ticket && thread?.isAlive == true) return
            ticket = ownerTicket
            generation += 1
            ready = false
            // Closing the old socket makes the old thread's blocked read fail, and its stale
            // generation then ends its loop.
            closeSocket()
            val current = generation
            thread =
                Thread({
                    var retry = 0
                    while (current == generation && wanted) {
                        // Re-read on each pass because revive briefly clears the ticket, and an
                        // empty value ends the thread.
                        val stableTicket = synchronized(lock) { ticket }
                        if (stableTicket.isEmpty()) break
                        // An exception escaping session counts as an ordinary failure, so it is
                        // retried rather than reported as a rejection.
                        val rejected = runCatching { session(current, stableTicket) }.getOrDefault(false)
                        if (current != generation || !wanted) break
                        if (rejected) {
                            AndroidUtilities.runOnUiThread({ if (current == generation) onRejected() })
                            break
                        }
                        // retry 0 gives 1 s, 1 gives 2 s, 2 gives 4 s, 3 gives 8 s, and 4 or more
                        // gives 16 s, which is capped to 15 s. The counter is never reset within a
                        // thread.
                        val delay = (1L shl retry.coerceAtMost(4)) * 1_000L
                        retry += 1
                        val until = System.currentTimeMillis() + delay.coerceAtMost(15_000L)
                        // Sleeping in 200 ms steps lets a disconnect or newer connect end the wait
                        // quickly.
                        while (current == generation && wanted && System.currentTimeMillis() < until) {
                            try {
                                Thread.sleep(200)
                            } catch (_: InterruptedException) {
                                return@Thread
                            }
                        }
                    }
                }, "miya-cloud")
            thread?.isDaemon = true
            thread?.start()
        }
    }

    /**
     * Also empties the outbox, so messages queued before a disconnect are never sent.
     */
    fun disconnect() {
        synchronized(lock) {
            wanted = false
            ticket = ""
            avatar = ""
            generation += 1
            ready = false
            pending.clear()
            closeSocket()
        }
    }

    /**
     * Does nothing when no connection is wanted or a ready session is live. A live thread that is
     * still handshaking is replaced.
     */
    fun revive() {
        val (stableTicket, stableAvatar) =
            synchronized(lock) {
                if (!wanted) return
                if (ready && thread?.isAlive == true) return
                val stable = ticket to avatar
                // Clearing the ticket makes connect treat it as new and start a fresh thread.
                ticket = ""
                stable
            }
        if (stableTicket.isNotEmpty()) connect(stableTicket, stableAvatar)
    }

    /**
     * Only queues the message; the session thread writes it once ready. The queue keeps the newest
     * 100. If a connection is wanted but its thread has died, a new one is started.
     */
    fun send(payload: JSONObject) {
        val text = payload.toString()
        val revive =
            synchronized(lock) {
                pending.addLast(Queued(System.currentTimeMillis(), text))
                while (pending.size > 100) pending.removeFirst()
                if (wanted && ticket.isNotEmpty() && thread?.isAlive != true) {
                    ticket to avatar
                } else {
                    null
                }
            }
        if (revive != null) connect(revive.first, revive.second)
    }

    /**
     * Returns true only when the server accepted the upgrade but never sent "ready". Every other
     * ending returns false, which the thread retries.
     */
    private fun session(current: Int, stableTicket: String): Boolean {
        val (host, secure) = endpoint()
        // A non-https base is treated as a retryable failure, not a rejection.
        if (!secure) return false
        val candidate = SSLSocketFactory.getDefault().createSocket() as SSLSocket
        candidate.soTimeout = 15_000
        candidate.tcpNoDelay = true
        // Publishing the socket before connecting lets closeSocket abort a slow connect, and a
        // generation that has already moved on ends the session at once.
        synchronized(lock) {
            if (current != generation) {
                candidate.close()
                return false
            }
            socket = candidate
        }
        var readySeen = false
        var opened = false
        try {
            candidate.connect(InetSocketAddress(host, 443), 10_000)
            candidate.startHandshake()
            // A raw SSLSocket does not check the certificate's host name, so it is checked here.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, candidate.session)) {
                throw IOException("host")
            }
            synchronized(lock) {
                // Checked again because connecting and the handshake can take long enough for a
                // newer connect or disconnect to happen.
                if (current != generation || socket != candidate) throw IOException("closed")
                output = candidate.outputStream
            }
            // Per RFC 6455 the key is 16 random bytes in base64.
            val key = Base64.encodeToString(Random.nextBytes(16), Base64.NO_WRAP)
            val request =
                buildString {
                    append("GET /ws/cloud HTTP/1.1\r\n")
                    append("Host: ").append(host).append("\r\n")
                    append("Upgrade: websocket\r\n")
                    append("Connection: Upgrade\r\n")
                    append("Sec-WebSocket-Key: ").append(key).append("\r\n")
                    append("Sec-WebSocket-Version: 13\r\n\r\n")
                }
            candidate.outputStream.write(request.toByteArray(Charsets.US_ASCII))
            candidate.outputStream.flush()
            val response = readHeaders(candidate.inputStream)
            // Only the status line is inspected for 101.
            opened = response.startsWith("HTTP/1.1 101") || response.startsWith("HTTP/1.0 101")
            if (!opened) throw IOException(response.lineSequence().firstOrNull() ?: "upgrade")
            val hello =
                JSONObject()
                    .put("type", "hello")
                    .put("role", "owner")
                    .put("ticket", stableTicket)
            val stableAvatar = synchronized(lock) { avatar }
            if (stableAvatar.isNotEmpty()) hello.put("avatarUrl", stableAvatar)
            if (!writeFrame(1, hello.toString().toByteArray(Charsets.UTF_8))) return false
            // The short timeout turns the read into a poll so the loop can flush the outbox and
            // send pings between frames.
            candidate.soTimeout = 250
            val message = ByteArrayOutputStream()
            // Remembers the opcode of the first fragment, because continuation frames carry opcode
            // 0.
            var pattern = 0
            var lastSeen = System.currentTimeMillis()
            var lastPing = lastSeen
            while (current == generation) {
                if (!flushPending()) return false
                val frame =
                    try {
                        readFrame(candidate.inputStream)
                    } catch (_: SocketTimeoutException) {
                        val now = System.currentTimeMillis()
                        // After 45 s without any frame the link is treated as dead. Clearing
                        // opened makes this a retry rather than a rejection.
                        if (now - lastSeen > 45_000L) {
                            opened = false
                            break
                        }
                        // Pings are sent at most every 15 s and only after "ready".
                        if (ready && now - lastPing > 15_000L) {
                            if (!writeFrame(9, ByteArray(0))) return false
                            lastPing = now
                        }
                        continue
                    }
                lastSeen = System.currentTimeMillis()
                when (frame.opcode) {
                    // A close frame leaves opened true, so a server that closes before sending
                    // "ready" produces a rejection.
                    8 -> break
                    // A pong must echo the ping's payload.
                    9 -> if (!writeFrame(10, frame.payload)) return false
                    1, 2 -> {
                        if (frame.fin) {
                            // Unfragmented binary messages are ignored.
                            if (frame.opcode == 1 && onText(current, String(frame.payload, Charsets.UTF_8))) {
                                readySeen = true
                                if (!flushPending()) return false
                            }
                        } else {
                            // A non-final first frame starts a fresh buffer for the fragments that
                            // follow.
                            message.reset()
                            message.write(frame.payload)
                            pattern = frame.opcode
                        }
                    }
                    0 -> {
                        message.write(frame.payload)
                        // The buffer is only cleared here when the message was "ready"; otherwise
                        // the next starting fragment clears it.
                        if (frame.fin && pattern == 1) {
                            val text = String(message.toByteArray(), Charsets.UTF_8)
                            if (onText(current, text)) {
                                readySeen = true
                                message.reset()
                                if (!flushPending()) return false
                            }
                        }
                    }
                }
            }
        } catch (_: Exception) {
            // Any failure, including the thrown upgrade status, clears opened so it is not read as
            // a rejection.
            opened = false
        } finally {
            // Cleans up only while this session is still current, so a newer session's socket and
            // output are not touched.
            synchronized(lock) {
                if (current == generation) {
                    ready = false
                    output = null
                    if (socket == candidate) socket = null
                }
            }
            runCatching { candidate.close() }
        }
        // The upgrade succeeded but the server never confirmed with "ready": the ticket was refused.
        return opened && !readySeen
    }

    /**
     * Text that is not JSON is dropped. Returns true only for "ready" in the current generation,
     * which tells session to flush the outbox.
     */
    private fun onText(current: Int, text: String): Boolean {
        val event = runCatching { JSONObject(text) }.getOrNull() ?: return false
        if (event.optString("type") == "ready") {
            synchronized(lock) {
                if (current != generation) return false
                ready = true
            }
            AndroidUtilities.runOnUiThread({ onReady() })
            return true
        }
        AndroidUtilities.runOnUiThread({ onEvent(event) })
        return false
    }

    /**
     * Sends the queue head one message at a time without holding lock, so send is never blocked by
     * the network. Returns true when not ready or empty, and false on a write failure so session
     * ends. The head is removed only if it is still the same entry, because send may have trimmed
     * it at the 100 limit meanwhile. Example: a message queued at t is dropped at t + 600,000 ms.
     */
    private fun flushPending(): Boolean {
        while (true) {
            val item = synchronized(lock) {
                if (!ready) return true
                val cutoff = System.currentTimeMillis()
                while (pending.isNotEmpty() && cutoff - pending.first().at >= OUTBOX_MS) {
                    pending.removeFirst()
                }
                pending.firstOrNull()
            } ?: return true
            if (!writeFrame(1, item.text.toByteArray(Charsets.UTF_8))) return false
            synchronized(lock) {
                if (pending.firstOrNull() == item) pending.removeFirst()
            }
        }
    }

    /**
     * Every frame has FIN set and, as RFC 6455 requires of clients, a random 4-byte mask. Lengths
     * under 126 fit in 7 bits, up to 65,535 follow 126 in two bytes, and larger ones follow 127 in
     * eight. Example: 300 bytes gives 0xFE, 0x01, 0x2C. Returns false without an output or on any
     * write error.
     */
    private fun writeFrame(opcode: Int, payload: ByteArray): Boolean =
        synchronized(writeLock) {
            val target = output ?: return false
            try {
                val mask = Random.nextBytes(4)
                target.write(0x80 or opcode)
                when {
                    payload.size < 126 -> target.write(0x80 or payload.size)
                    payload.size < 65_536 -> {
                        target.write(0x80 or 126)
                        target.write(payload.size shr 8)
                        target.write(payload.size and 0xff)
                    }
                    else -> {
                        target.write(0x80 or 127)
                        val length = payload.size.toLong()
                        for (shift in 56 downTo 0 step 8) target.write(((length shr shift) and 0xff).toInt())
                    }
                }
                target.write(mask)
                val masked = ByteArray(payload.size) { index ->
                    (payload[index].toInt() xor mask[index % 4].toInt()).toByte()
                }
                target.write(masked)
                target.flush()
                true
            } catch (_: Exception) {
                false
            }
        }

    /**
     * Called only while holding lock. The close unblocks any read in the session thread.
     */
    private fun closeSocket() {
        output = null
        val previous = socket
        socket = null
        ready = false
        runCatching { previous?.close() }
    }

    private fun endpoint(): Pair<String, Boolean> {
        val raw = ServerApi.BASE
        val secure = raw.startsWith("https://")
        val host =
            raw.removePrefix("https://")
                .removePrefix("http://")
                .substringBefore("/")
                .substringBefore(":")
                .ifBlank { "api.cloudhost.example" }
        return host to secure
    }

    /**
     * Reads one byte at a time so no frame bytes after the blank line are consumed. It fails at
     * 8192 bytes without a terminator.
     */
    private fun readHeaders(input: InputStream): String {
        val output = ByteArrayOutputStream()
        while (output.size() < 8192) {
            val byte = input.read()
            if (byte < 0) throw EOFException()
            output.write(byte)
            val bytes = output.toByteArray()
            val size = output.size()
            if (
                size >= 4 &&
                bytes[size - 4].toInt() == '\r'.code &&
                bytes[size - 3].toInt() == '\n'.code &&
                bytes[size - 2].toInt() == '\r'.code &&
                bytes[size - 1].toInt() == '\n'.code
            ) {
                return String(bytes, Charsets.ISO_8859_1)
            }
        }
        throw IOException("headers")
    }

    /**
     * The first read is left bare so the 250 ms timeout reaches session as idleness. Once a frame
     * has started, later bytes wait up to 40 s. Payloads over 2,000,000 bytes are refused, and any
     * server mask is undone.
     */
    private fun readFrame(input: InputStream): Frame {
        val first = input.read()
        if (first < 0) throw EOFException()
        val started = System.currentTimeMillis()
        val second = readByte(input, started)
        val fin = first and 0x80 != 0
        val opcode = first and 0x0f
        val masked = second and 0x80 != 0
        var length = (second and 0x7f).toLong()
        if (length == 126L) {
            length = readUnsigned(input, 2)
        } else if (length == 127L) {
            length = readUnsigned(input, 8)
        }
        if (length < 0 || length > 2_000_000) throw IOException("frame")
        val mask = if (masked) readFully(input, 4) else null
        val payload = readFully(input, length.toInt())
        if (mask != null) {
            for (index in payload.indices) {
                payload[index] = (payload[index].toInt() xor mask[index % 4].toInt()).toByte()
            }
        }
        return Frame(fin, opcode, payload)
    }

    /**
     * Big-endian. An 8-byte length with its top bit set becomes negative and is refused by
     * readFrame.
     */
    private fun readUnsigned(input: InputStream, bytes: Int): Long {
        val started = System.currentTimeMillis()
        var value = 0L
        repeat(bytes) { value = (value shl 8) or readByte(input, started).toLong() }
        return value
    }

    /**
     * Retries read timeouts until 40 s after started, then gives up with EOFException.
     */
    private fun readByte(input: InputStream, started: Long): Int {
        while (true) {
            try {
                val byte = input.read()
                if (byte < 0) throw EOFException()
                return byte
            } catch (_: SocketTimeoutException) {
                if (System.currentTimeMillis() - started > 40_000L) throw EOFException()
            }
        }
    }

    /**
     * Loops because read may return fewer bytes than asked, with the same 40 s limit as readByte.
     */
    private fun readFully(input: InputStream, count: Int): ByteArray {
        val output = ByteArray(count)
        val started = System.currentTimeMillis()
        var offset = 0
        while (offset < count) {
            try {
                val read = input.read(output, offset, count - offset)
                if (read < 0) throw EOFException()
                offset += read
            } catch (_: SocketTimeoutException) {
                if (System.currentTimeMillis() - started > 40_000L) throw EOFException()
            }
        }
        return output
    }
}
