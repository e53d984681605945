package org.dalratra.call

import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.StandardProtocolFamily
import java.net.StandardSocketOptions
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.security.SecureRandom
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * Shadows the relay media path with a direct UDP path and moves traffic only after a probe comes back.
 *
 * Runs on a single queue; socket reads and gathering results are posted onto it.
 */
internal class SecureCallP2P(
    private val queue: ScheduledExecutorService,
    /** Host name of the discovery server; null gathers host candidates only. */
    private val discoveryHost: String?,
    private val host: Host,
) {
    interface Host {
        /** Posts control plaintext to the relay; false while the relay is not joined. */
        fun sendRelayControl(body: ByteArray): Boolean

        /** Protects a control datagram for the direct path; null drops it. */
        fun sealControl(body: ByteArray): ByteArray?

        /** A complete frame arrived over the direct path. */
        fun onDatagramFrame(frame: ByteArray, from: InetSocketAddress)

        /** Called when media switches to UDP (true) or back to the relay (false). */
        fun onPathChange(direct: Boolean)
    }

    // --- socket ---

    private class Probe(val target: InetSocketAddress, val sentAt: Long)

    private var socketToken = 0
    private var channel: DatagramChannel? = null
    private var selector: Selector? = null
    private var localPort = 0
    private var nextMessageId = 0

    // --- local generation ---

    private var generation = 0
    private var localCandidates: List<String> = emptyList()

    // --- remote generation ---

    private var remoteGeneration = 0
    private var remote: List<InetSocketAddress> = emptyList()

    // --- probes ---

    private val probes = HashMap<Long, Probe>()

    // --- active path ---

    /** The peer address that answered a probe, the only destination for media. */
    var selected: InetSocketAddress? = null
        private set
    private var selectedAt = 0L

    // --- lifecycle flags ---

    private var started = false
    private var checkUntil = 0L // end of the check window, elapsedRealtime ms.
    private var checkFailures = 0
    private var suppressedUntil = 0L
    private var closed = false

    // --- gathering ---

    private var gathering = false
    private var hostAddresses: List<InetAddress> = emptyList()
    private var reflexive: InetSocketAddress? = null
    private var discoveryServer: InetSocketAddress? = null
    private var discoveryTxid: ByteArray? = null
    private val gatherWork = mutableListOf<ScheduledFuture<*>>()

    private val random = SecureRandom()
    private val reassembler = CallP2PReassembler()
    private var retryWork: ScheduledFuture<*>? = null
    private var ticker: ScheduledFuture<*>? = null
    private var windowReceived = 0L
    private var windowLost = 0L
    private var badWindows = 0
    private var ticks = 0
    private var lastPeerUdpAt = 0L

    /** True shortly after the direct path came up, while audio should also go over the relay. */
    val duplicatesAudioOnRelay: Boolean
        get() = selected != null && now() - selectedAt < AUDIO_OVERLAP_MS

    /** The relay has joined the call. */
    fun onRelayJoined() {
        if (closed) return
        if (!started) {
            start()
        } else if (generation > 0 && !gathering) {
            // Repeat the announcement, which may have been sent while the relay was not joined.
            announce()
        }
    }

    /**
     * The network changed: the path is dropped, a new socket is opened, and candidates are gathered, announced and
     * checked again.
     */
    fun restart() {
        if (!started || closed) return
        Log.i(TAG, "[P2P] network changed — new socket")
        // Media leaves the direct path before its socket is closed.
        backToRelay()
        retryWork?.cancel(false)
        retryWork = null
        checkFailures = 0
        closeSocket()
        // If the socket cannot open, nothing is gathered and startChecks returns at once because
        // channel is null.
        if (openSocket()) gather()
        startChecks()
    }

    fun close() {
        if (closed) return
        closed = true
        ticker?.cancel(false)
        ticker = null
        retryWork?.cancel(false)
        retryWork = null
        cancelGather()
        selected = null
        probes.clear()
        closeSocket()
        Log.i(TAG, "[P2P] closed")
    }

    /** An outgoing media frame. False means the caller must use the relay. */
    fun send(frame: ByteArray): Boolean {
        val target = selected ?: return false
        sendDatagrams(frame, target)
        return true
    }

    /**
     * A datagram from the peer counts as liveness only if its source matches the selected address exactly.
     */
    fun onPeerDatagram(from: InetSocketAddress) {
        val target = selected ?: return
        // Liveness needs the same port and the same normalized address as the selected path.
        if (from.port != target.port) return
        if (CallP2PWire.normalize(from.address) != CallP2PWire.normalize(target.address)) return
        lastPeerUdpAt = now()
    }

    /** Counts one received audio packet and the gap of lost packets before it. */
    fun onUdpAudio(gap: Int) {
        windowReceived += 1
        // The cap keeps one huge sequence jump from counting as more than 1,000 losses.
        windowLost += min(gap, MAX_COUNTED_GAP)
    }

    /** The peer advertised candidates. Peers re-gather, so a newer generation always wins. */
    fun onCandidates(peerGeneration: Int, candidates: List<String>) {
        // Equal or older generations are ignored, so a repeated announcement does not restart
        // checks.
        if (closed || peerGeneration <= remoteGeneration) return
        remoteGeneration = peerGeneration
        remote = candidates.asSequence()
            .mapNotNull(CallP2PWire::parseCandidate)
            .filter { CallP2PWire.isUsable(it.address) }
            .distinct()
            .take(6)
            .toList()
        Log.i(TAG, "[P2P] peer candidates g=$peerGeneration ${remote.map(CallP2PWire::candidateText)}")
        // Candidates can arrive before the relay join, so they can start the engine too.
        if (!started) start()
        if (selected != null) {
            // The peer re-gathered; its old path may be gone.
            Log.i(TAG, "[P2P] peer regathered, rechecking")
            backToRelay()
        }
        checkFailures = 0
        startChecks()
    }

    fun onProbe(n: Long, from: InetSocketAddress) {
        if (closed || channel == null) return
        // The reply goes to the observed source address, required by symmetric NAT.
        sendControlTo(CallP2PControl.probeAck(n), from)
    }

    fun onProbeAck(n: Long) {
        // The probe is removed even when the ack is ignored below, so each ID is answered at most
        // once.
        val probe = probes.remove(n) ?: return
        // During suppression an ack does not select a path.
        if (closed || selected != null || channel == null || now() < suppressedUntil) return
        val selectAt = now()
        selected = probe.target
        selectedAt = selectAt
        lastPeerUdpAt = selectAt
        checkUntil = 0L
        checkFailures = 0
        retryWork?.cancel(false)
        retryWork = null
        resetLossWindow()
        Log.i(TAG, "[P2P] path up ${CallP2PWire.candidateText(probe.target)} rtt=${selectAt - probe.sentAt}")
        Log.i(TAG, "[P2P] media WSS → UDP")
        host.onPathChange(true)
    }

    /** The peer reported that the direct path is bad. */
    fun onPathDown() {
        if (closed) return
        Log.i(TAG, "[P2P] peer reported a bad path")
        suppress()
    }

    // --- lifecycle ---

    private fun start() {
        if (started || closed) return
        started = true
        ticker = try {
            // If the queue has shut down there is no ticker, so no probes, keepalives or loss
            // checks run.
            queue.scheduleAtFixedRate({ guarded { if (!closed) tick() } }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS)
        } catch (_: RejectedExecutionException) {
            null
        }
        if (openSocket()) gather()
    }

    private fun openSocket(): Boolean {
        val channel = try {
            val opened = DatagramChannel.open(StandardProtocolFamily.INET6)
            runCatching { opened.setOption(StandardSocketOptions.SO_RCVBUF, SOCKET_BUFFER) }
            runCatching { opened.setOption(StandardSocketOptions.SO_SNDBUF, SOCKET_BUFFER) }
            // One dual-stack wildcard socket carries both IPv4-mapped and IPv6 traffic.
            opened.bind(InetSocketAddress(InetAddress.getByAddress(ByteArray(16)), 0))
            opened.configureBlocking(false)
            opened
        } catch (expected: Exception) {
            Log.w(TAG, "[P2P] socket: ${expected.message}")
            return false
        }

        val socketSelector = try {
            Selector.open().also { channel.register(it, SelectionKey.OP_READ) }
        } catch (expected: Exception) {
            Log.w(TAG, "[P2P] selector: ${expected.message}")
            runCatching { channel.close() }
            return false
        }

        // Every open and close bumps the token, which invalidates pending posts and gather results
        // tied to an older socket.
        val token = ++socketToken
        this.channel = channel
        selector = socketSelector
        localPort = (channel.localAddress as? InetSocketAddress)?.port ?: 0
        reassembler.reset()
        Thread({ receiveLoop(channel, socketSelector, token) }, "call-p2p-read")
            .apply {
                isDaemon = true
                start()
            }
        Log.i(TAG, "[P2P] socket port=$localPort")
        return true
    }

    private fun closeSocket() {
        cancelGather()
        // Bumped here as well, so work posted for the old socket is dropped even if no new socket
        // opens.
        socketToken++
        val socket = channel
        val socketSelector = selector
        channel = null
        selector = null
        runCatching { socket?.close() }
        // Wakes the reader's select so it sees the closed channel and exits.
        runCatching { socketSelector?.wakeup() }
    }

    private fun receiveLoop(socket: DatagramChannel, socketSelector: Selector, token: Int) {
        // Datagrams longer than this buffer lose their excess bytes, because
        // DatagramChannel.receive drops what does not fit.
        val buffer = ByteBuffer.allocate(RECEIVE_BUFFER)
        try {
            while (socket.isOpen) {
                socketSelector.select()
                // The selected keys are cleared so that the next select blocks again instead of
                // returning at once.
                socketSelector.selectedKeys().clear()
                while (socket.isOpen) {
                    buffer.clear()
                    val source = try {
                        // In non-blocking mode a null source means no datagram is queued, so the
                        // loop breaks and waits in select again.
                        socket.receive(buffer) as? InetSocketAddress
                    } catch (expected: ClosedChannelException) {
                        // A closed channel is rethrown so the outer catch ends the reader thread.
                        throw expected
                    } catch (_: IOException) {
                        // Other I/O errors are skipped after a short pause so a repeating error
                        // does not spin the thread.
                        Thread.sleep(5)
                        continue
                    } ?: break
                    buffer.flip()
                    // The buffer is reused for the next receive, so the payload is copied before
                    // it crosses to the queue.
                    val copy = ByteArray(buffer.remaining())
                    buffer.get(copy)
                    // The token check drops datagrams from a socket that has since been closed or
                    // replaced.
                    post { if (token == socketToken && !closed) onDatagram(copy, source) }
                }
            }
        } catch (_: Exception) {
            // The channel was closed.
        } finally {
            // The reader thread owns the selector and closes it on the way out; closeSocket only
            // wakes it.
            runCatching { socketSelector.close() }
        }
    }

    private fun onDatagram(data: ByteArray, from: InetSocketAddress) {
        when (data.firstOrNull()) {
            1.toByte(), 2.toByte(), 3.toByte() -> host.onDatagramFrame(data, from)
            // Only the first byte selects handling; an empty datagram or an unknown first byte is
            // dropped.
            0xF1.toByte() -> reassembler.push(data, now())?.let { host.onDatagramFrame(it, from) }
            'M'.code.toByte() -> onDiscoveryResponse(data, from)
        }
    }

    // --- gathering ---

    private fun gather() {
        cancelGather()
        gathering = true
        hostAddresses = emptyList()
        reflexive = null
        discoveryServer = null
        val txid = ByteArray(16).also(random::nextBytes)
        discoveryTxid = txid
        val token = socketToken
        val beganAt = now()
        // Interface enumeration and name resolution run off the queue.
        val discoveryHost = discoveryHost
        Thread({
            val local = localAddresses()
            // Results are stored only while this same gathering is still open; a late enumeration
            // after the timeout is discarded.
            post { if (token == socketToken && gathering) hostAddresses = local }
            val server = discoveryHost?.let { name ->
                runCatching { InetAddress.getAllByName(name) }.getOrNull()
                    ?.let { resolved ->
                        resolved.firstOrNull { it is Inet4Address }
                            ?: resolved.firstOrNull()
                    }
            }
            if (server != null) post { if (token == socketToken && gathering) startDiscovery(server, txid, beganAt) }
        }, "call-p2p-gather").apply { isDaemon = true; start() }
        // Finish with whatever arrived by the timeout.
        schedule(GATHER_TIMEOUT_MS) { if (token == socketToken) finishGather() }?.let { gatherWork.add(it) }
    }

    private fun startDiscovery(server: InetAddress, txid: ByteArray, beganAt: Long) {
        // The server address is normalized so the source check in onDiscoveryResponse compares
        // like with like.
        val address = InetSocketAddress(CallP2PWire.normalize(server), 3479)
        discoveryServer = address
        val request = CallP2PWire.discoveryRequest(txid)
        val elapsed = now() - beganAt
        sendRaw(request, address)
        for (delay in DISCOVERY_RESENDS_MS) {
            // Resend times count from the start of gathering. If resolution took 300 ms, only the
            // 500 ms resend remains, scheduled 200 ms later.
            if (delay <= elapsed) continue
            // The identity check stops a resend left over from an earlier gathering.
            schedule(delay - elapsed) { if (gathering && discoveryTxid === txid) sendRaw(request, address) }
                ?.let { gatherWork.add(it) }
        }
    }

    /**
     * Discovery responses arrive on the same socket as media, so they are identified by server address plus
     * transaction ID.
     */
    private fun onDiscoveryResponse(data: ByteArray, from: InetSocketAddress) {
        val server = discoveryServer ?: return
        val txid = discoveryTxid ?: return
        if (!gathering || from.port != server.port) return
        if (CallP2PWire.normalize(from.address) != server.address) return
        val mapped = CallP2PWire.discoveryResponse(data, txid) ?: return
        reflexive = mapped
        // A matching response ends gathering early instead of waiting for the timeout.
        finishGather()
    }

    private fun finishGather() {
        if (!gathering) return
        gathering = false
        cancelGather()
        discoveryTxid = null
        // Each gathering gets a higher generation so that the peer, which ignores generations it
        // has already seen, accepts the new set.
        generation++
        localCandidates = CallP2PWire.candidates(hostAddresses, localPort, reflexive)
        Log.i(TAG, "[P2P] gathered g=$generation $localCandidates")
        announce()
    }

    private fun cancelGather() {
        gatherWork.forEach { it.cancel(false) }
        gatherWork.clear()
        gathering = false
    }

    private fun announce() {
        if (!host.sendRelayControl(CallP2PControl.candidates(generation, localCandidates))) {
            // A later onRelayJoined repeats the same candidate set.
            Log.i(TAG, "[P2P] relay not joined, candidates wait for the rejoin")
        }
    }

    private fun localAddresses(): List<InetAddress> = runCatching {
        NetworkInterface.getNetworkInterfaces()
            ?.toList().orEmpty()
            .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
            .flatMap { it.inetAddresses.toList() }
            .map(CallP2PWire::normalize)
            .filter(CallP2PWire::isUsable)
            .distinct()
    }.getOrElse { emptyList() }

    // --- probe tick: pending probes, selected keepalive, watchdog and loss window ---

    private fun tick() {
        val now = now()
        ticks++
        probes.values.removeAll { now - it.sentAt > PROBE_TTL_MS }
        val alive = selected
        if (alive != null) {
            when {
                // A dead path is handled before any keepalive; with no peer datagram for 2.5 s,
                // media returns to the relay.
                now - lastPeerUdpAt > PATH_DEAD_MS -> pathLost()
                ticks % KEEPALIVE_TICKS == 0 -> sendProbe(alive)
            }
        } else if (checkUntil != 0L) {
            // While the check window is open, every tick probes all remote candidates again.
            if (now >= checkUntil) checksFailed() else remote.forEach(::sendProbe)
        }
        if (ticks % LOSS_WINDOW_TICKS == 0) evaluateLoss()
    }

    private fun startChecks() {
        // Checks need an open socket, no selected path, at least one remote candidate and no
        // active suppression.
        if (closed || channel == null || selected != null || remote.isEmpty() || now() < suppressedUntil) return
        retryWork?.cancel(false)
        retryWork = null
        if (checkUntil == 0L) Log.i(TAG, "[P2P] checks start, ${remote.size} candidate(s)")
        // Each call extends the window to 10 s from now.
        checkUntil = now() + CHECK_DURATION_MS
        remote.forEach(::sendProbe)
    }

    private fun checksFailed() {
        checkUntil = 0L
        // The index is clamped: first failure 15 s, second 30 s, every later one 60 s.
        val delay = RETRY_DELAYS_MS[min(checkFailures, RETRY_DELAYS_MS.size - 1)]
        checkFailures++
        Log.i(TAG, "[P2P] checks stop: no path, retry in ${delay / 1_000}s")
        scheduleRetry(delay)
    }

    private fun scheduleRetry(delayMs: Long) {
        retryWork?.cancel(false)
        retryWork = schedule(delayMs) {
            // Cleared before startChecks so a finished retry is not kept as pending.
            retryWork = null
            startChecks()
        }
    }

    private fun pathLost() {
        Log.i(TAG, "[P2P] path lost")
        backToRelay()
        checkFailures = 0
        scheduleRetry(LOST_RETRY_MS)
    }

    private fun evaluateLoss() {
        val received = windowReceived
        val lost = windowLost
        val packets = received + lost
        // Too small a sample says nothing about loss.
        val bad = received > 0L && packets >= MIN_LOSS_SAMPLE && lost * 10 > packets
        // The streak of bad windows survives here; every other reset clears it.
        resetLossWindow(keepBadWindows = true)
        badWindows = if (bad) badWindows + 1 else 0
        // With two-second windows, two bad windows in a row mean about four seconds of loss before
        // the path is dropped.
        if (badWindows < BAD_WINDOWS) return
        badWindows = 0
        Log.i(TAG, "[P2P] path bad: audio loss over 10%")
        host.sendRelayControl(CallP2PControl.pathDown())
        suppress()
    }

    private fun suppress() {
        backToRelay()
        suppressedUntil = now() + SUPPRESS_MS
        checkFailures = 0
        // The retry fires when suppression ends, so startChecks then passes the suppressedUntil
        // test.
        scheduleRetry(SUPPRESS_MS)
    }

    private fun backToRelay() {
        val hadPath = selected != null
        selected = null
        checkUntil = 0L
        probes.clear()
        resetLossWindow()
        if (hadPath) {
            Log.i(TAG, "[P2P] media UDP → WSS")
            host.onPathChange(false)
        }
    }

    private fun resetLossWindow(keepBadWindows: Boolean = false) {
        windowReceived = 0L
        windowLost = 0L
        if (!keepBadWindows) badWindows = 0
    }

    // --- sending ---

    private fun sendProbe(target: InetSocketAddress) {
        var probeId: Long
        do {
            // IDs are unsigned 32-bit values; the loop avoids reusing the ID of a pending probe.
            probeId = random.nextInt().toLong() and 0xffffffffL
        } while (probes.containsKey(probeId))
        probes[probeId] = Probe(target, now())
        sendControlTo(CallP2PControl.probe(probeId), target)
    }

    private fun sendControlTo(body: ByteArray, target: InetSocketAddress) {
        val sealed = host.sealControl(body) ?: return
        sendDatagrams(sealed, target)
    }

    private fun sendDatagrams(frame: ByteArray, target: InetSocketAddress) {
        // Frames up to 1200 bytes go as one datagram; larger ones are split under a message ID.
        if (frame.size <= 1200) {
            sendRaw(frame, target)
            return
        }
        val messageId = nextMessageId
        // Message IDs wrap from 65535 to 0.
        nextMessageId = (nextMessageId + 1) and 0xffff
        CallP2PWire.datagrams(frame, messageId).forEach { sendRaw(it, target) }
    }

    private fun sendRaw(datagram: ByteArray, target: InetSocketAddress) {
        val current = channel ?: return
        try {
            current.send(ByteBuffer.wrap(datagram), target)
        } catch (_: Exception) {
        }
    }

    // --- plumbing ---

    private fun now(): Long = SystemClock.elapsedRealtime()

    private fun post(work: () -> Unit) {
        fun run() = guarded { work() }
        try {
            queue.execute { run() }
        } catch (_: RejectedExecutionException) {
            // The queue has shut down.
        }
    }

    private fun schedule(delayMs: Long, work: () -> Unit): ScheduledFuture<*>? = try {
        // Scheduled work does nothing once the engine is closed.
        queue.schedule({ guarded { if (!closed) work() } }, delayMs, TimeUnit.MILLISECONDS)
    } catch (_: RejectedExecutionException) {
        null
    }

    /**
     * Exceptions are logged instead of thrown, which keeps the fixed-rate ticker running after an
     * error.
     */
    private inline fun guarded(work: () -> Unit) {
        try {
            work()
        } catch (error: Exception) {
            Log.e(TAG, "[P2P]", error)
        }
    }

    private companion object {
        /** A live path sends one keepalive probe per second. */
        const val KEEPALIVE_TICKS = 4

        /** A selected path with no datagram from the peer for this long is lost. */
        const val PATH_DEAD_MS = 2_500L

        /** Loss is evaluated every two seconds. */
        const val LOSS_WINDOW_TICKS = 8

        const val TAG = "SecureCallP2P"

        const val TICK_MS = 250L
        const val PROBE_TTL_MS = 5_000L
        const val GATHER_TIMEOUT_MS = 1_000L
        const val SOCKET_BUFFER = 1_048_576

        /** How long after the direct path comes up audio is also sent over the relay. */
        const val AUDIO_OVERLAP_MS = 1_000L

        /** Consecutive lossy windows before the path is given up. */
        const val BAD_WINDOWS = 2

        /** Fewest received plus lost packets a window needs to be judged. */
        const val MIN_LOSS_SAMPLE = 20L

        /** Delay before checks resume after a lost path. */
        const val LOST_RETRY_MS = 5_000L

        /** Resend times of the discovery request, measured from the start of gathering. */
        val DISCOVERY_RESENDS_MS = longArrayOf(200L, 500L)

        /** How long one round of connectivity checks runs; failed rounds retry after the delays below. */
        const val CHECK_DURATION_MS = 10_000L
        val RETRY_DELAYS_MS = longArrayOf(15_000L, 30_000L, 60_000L)

        const val SUPPRESS_MS = 60_000L
        const val RECEIVE_BUFFER = 4_096
        const val MAX_COUNTED_GAP = 1_000
    }
}
