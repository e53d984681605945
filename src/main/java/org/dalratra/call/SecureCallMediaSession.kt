/*
 * Runs one end-to-end encrypted call's media over a relay WebSocket and, when enabled, a direct
 * datagram path. It joins the call room, seals outgoing Opus audio, chunked video and control
 * messages with the installed key, and opens, deduplicates and dispatches incoming frames by their
 * first kind byte. Almost all state is touched only on one single-threaded scheduled executor:
 * public methods and socket callbacks hop onto it through onQueue, stats is shared under
 * statsLock, and isMuted is volatile. connect must run before anything flows, and until install
 * supplies a key, received frames are dropped and nothing is sent. A one-second ticker drives
 * ping/pong liveness, peer-stall detection and video rate adaptation, while transport errors
 * funnel into transportLost, which reconnects with backoff inside a 15-second window or fails the
 * session.
 */
package org.dalratra.call

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import io.github.jaredmdobson.concentus.OpusDecoder

import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import kotlin.math.max
import kotlin.math.min

import org.json.JSONObject
import org.dalratra.net.ServerApi

/**
 * isCaller only fixes the direction bytes below. relay is a var because switchRelay and the
 * calls-relay migration in transportLost replace it. UI-facing callbacks are posted to the main
 * looper, but onVideoFrame, onVideoRate and onKeyframeNeeded are invoked on the media thread.
 */
class SecureCallMediaSession(
    private val context: Context,
    private val callId: String,
    private val userId: String,
    isCaller: Boolean,
    private var relay: SecureCallRelay,
) : CallMediaSocket.Listener {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Every stateful step runs on this one thread, which is what lets most fields go
     * unsynchronized. The thread is a daemon, so it does not keep the process alive on its own.
     */
    private val queue = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "mchat.call.secure-media").apply {
            isDaemon = true
            priority = Thread.MAX_PRIORITY
        }
    }
    /**
     * The caller seals audio with direction 1 and the callee with 2, and each side opens audio
     * only with the other side's value.
     */
    private val sendDirection: Byte = if (isCaller) 1.toByte() else 2.toByte()
    private val receiveDirection: Byte = if (isCaller) 2.toByte() else 1.toByte()
    private val videoSendDirection = SecureCallFrame.direction(KIND_VIDEO, isCaller)
    private val videoReceiveDirection = SecureCallFrame.direction(KIND_VIDEO, !isCaller)
    private val controlSendDirection = SecureCallFrame.direction(KIND_CONTROL, isCaller)
    private val controlReceiveDirection = SecureCallFrame.direction(KIND_CONTROL, !isCaller)
    /**
     * Null until install, and null again after teardown. Every seal path and handleMediaFrame
     * check it first, so nothing is sent or decrypted without it.
     */
    private var key: SecureCallMediaKey? = null
    private var associatedData = ByteArray(0)
    /**
     * Audio, video and control each have their own sequence counter, matching the separate
     * per-kind checks on the receiving side.
     */
    private var sendSeq = 0L
    private var videoSendSeq = 0L
    private var controlSendSeq = 0L
    private var task: CallMediaSocket? = null
    private var started = false
    private var isClosed = false
    private var isOpen = false
    private var hasJoined = false
    /**
     * Set only when the server answers joined on the current socket, and the open timeout checks
     * it. hasJoined, by contrast, stays true across reconnects.
     */
    private var joinedOnSocket = false
    private var socketOpenedAt = 0L
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var primaryNetwork: Network? = null
    /**
     * Records that the tracked default network was lost, so the next onAvailable counts as a route
     * change even when it reports the same network.
     */
    private var networkWasLost = false
    @Volatile
    var isMuted = false
    private var audio: CallAudioIO? = null
    private var decoder: OpusDecoder? = null
    /**
     * Decode buffer reused for every audio frame. 5760 samples is 120 ms at the 48 kHz mono rate
     * the decoder is created with.
     */
    private val decoded = ShortArray(5760)
    /**
     * Sealing and opening use separate cipher objects, so they never share one cipher's state.
     */
    private val sealCipher = SecureCallFrame.newCipher()
    private val openCipher = SecureCallFrame.newCipher()
    /**
     * Counts relayed audio sends that have not completed yet. It is capped by MAX_IN_FLIGHT_SENDS
     * and decremented in the send callback.
     */
    private var inFlightSends = 0
    /**
     * Counts relayed video packets (chunks, not frames) still awaiting completion.
     * videoPeakInFlight holds the highest value seen since the last videoTick.
     */
    private var videoInFlight = 0
    private var videoPeakInFlight = 0
    private var videoLimits = CallVideoProfile.limits(CallVideoProfile.boot)
    /**
     * Starts at 70% of the boot profile's maximum, clamped into its range.
     */
    private var videoBitrate = startBitrate(videoLimits)
    private var videoFps = videoLimits.fps
    /**
     * Number of frames dropped for congestion since the last tick. Any nonzero value makes
     * videoTick back off.
     */
    private var videoDropsInWindow = 0
    /**
     * Counts consecutive low-load ticks. Two in a row allow one step up.
     */
    private var calmTicks = 0
    private var videoTicks = 0
    /**
     * Frame id handed to SecureVideoChunk.split, wrapping at 32 bits.
     */
    private var nextFrameId = 0L
    /**
     * While true, sendVideoOnQueue discards non-keyframes, so every resumed stream begins with a
     * keyframe.
     */
    private var videoNeedsKeyframe = true
    private var localCameraOn = false
    private var localScreenOn = false
    private var videoAssociatedData = ByteArray(0)
    private var controlAssociatedData = ByteArray(0)
    /**
     * Duplicate and replay filters for video and control sequence numbers. Audio uses
     * lastReceivedSeq instead.
     */
    private val videoWindow = CallSeqWindow()
    private val controlWindow = CallSeqWindow()
    private val reassembler = SecureVideoReassembler()
    private var lastReceivedSeq: Long? = null
    /**
     * Null until the peer's first report, so the first Camera or Screen message is always
     * delivered, even when it says off.
     */
    private var remoteCameraOn: Boolean? = null
    private var remoteScreenOn: Boolean? = null
    /**
     * Incremented only while no key exists, and reported in the install log.
     */
    private var droppedBeforeKey = 0
    private var lastKeyframeForcedAt = 0L
    private var lastKeyframeRequestAt = 0L
    /**
     * The one-second ticker from startPing. It also drives checkPeerStall and videoTick, so those
     * stop whenever dropSocket cancels it.
     */
    private var pingTimer: ScheduledFuture<*>? = null
    private var pingTicks = 0
    /**
     * pingSentAt keeps the send time of the oldest unanswered ping, and pongAt the time of the
     * last pong. Both are reset for each socket.
     */
    private var pingSentAt = 0L
    private var pongAt = 0L
    /**
     * Set by the first authenticated audio frame. checkPeerStall does nothing until then.
     */
    private var didReportFirstPeerFrame = false
    private var p2p: SecureCallP2P? = null
    /**
     * Bridge through which the P2P component seals control bodies, sends signalling over the
     * relay, feeds received datagrams into the normal frame path and reports path switches.
     */
    private val p2pHost = object : SecureCallP2P.Host {
        override fun sealControl(body: ByteArray): ByteArray? = sealControlFrame(body)

        override fun sendRelayControl(body: ByteArray): Boolean {
            // Returns false while keyless, not joined, not open or reconnecting, telling the
            // caller the body was not sent.
            if (key == null || !hasJoined || !isOpen || reconnectDeadline != 0L) return false
            // relayOnly forces the relay socket even when a direct path is selected.
            sendControl(body, relayOnly = true)
            return true
        }

        override fun onDatagramFrame(frame: ByteArray, from: InetSocketAddress) {
            // from is non-null here, which makes the handlers treat the frame as direct-path
            // traffic.
            if (!isClosed) handleMediaFrame(frame, from)
        }

        override fun onPathChange(direct: Boolean) {
            // The callback is read before posting, so the main thread calls the one that was set
            // when the change happened.
            val callback = onTransportChange
            main.post { callback?.invoke(direct) }
        }
    }
    /**
     * Moment when trouble on the CALLS relay began, with 0 meaning healthy. It is cleared by
     * migration or by any audio frame that arrives over the relay.
     */
    private var relayTroubleSince = 0L
    /**
     * Nonzero while reconnecting, holding the elapsed-realtime moment after which transportLost
     * gives up. The send paths treat nonzero as not ready.
     */
    private var reconnectDeadline = 0L
    /**
     * Index into RECONNECT_DELAYS_MS, clamped to the array's last entry.
     */
    private var reconnectAttempt = 0
    private var reconnectWork: ScheduledFuture<*>? = null
    private var openTimeout: ScheduledFuture<*>? = null
    private var lastStallReconnectAt = 0L
    private var lastAudioRestartAt = 0L
    /**
     * Keeps restartAudioAfterError to at most one pending deferred restart.
     */
    private var audioRestartScheduled = false
    /**
     * Set by startAudio. Error restarts happen only after audio was requested.
     */
    private var audioRequested = false

    var onFirstPeerFrame: (() -> Unit)? = null
    var onReconnected: (() -> Unit)? = null
    var onReconnecting: (() -> Unit)? = null
    var onRelayChange: ((SecureCallRelay) -> Unit)? = null
    var onFailure: ((String, Boolean) -> Unit)? = null
    var onVideoFrame: ((SecureVideoReassembler.Frame) -> Unit)? = null
    var onVideoRate: ((Int, Int) -> Unit)? = null
    var onKeyframeNeeded: (() -> Unit)? = null
    var onRemoteCamera: ((Boolean) -> Unit)? = null
    var onRemoteScreen: ((Boolean) -> Unit)? = null
    var onTransportChange: ((Boolean) -> Unit)? = null

    /**
     * Immutable counters. Writers replace the whole instance under statsLock, so a snapshot is
     * always internally consistent.
     */
    data class Stats(
        val lastPeerFrameAt: Long = 0L,
        val receivedFrames: Int = 0,
        val lostFrames: Int = 0,
        val rejectedFrames: Int = 0,
        val sentFrames: Int = 0,
        val droppedFrames: Int = 0,
        val videoFramesSent: Int = 0,
        val videoFramesDropped: Int = 0,
        val videoFramesReceived: Int = 0,
        val peerKeyframeRequests: Int = 0,
        val unknownFrames: Int = 0,
    )

    private val statsLock = Any()
    private var stats = Stats()

    /**
     * Only the first key is accepted, and later calls are ignored. Associated data for each kind
     * is derived from the key's callId. If the join already happened, the post-join work that was
     * skipped for lack of a key runs now.
     */
    fun install(newKey: SecureCallMediaKey) = onQueue {
        if (isClosed || key != null) return@onQueue
        key = newKey
        associatedData = SecureCallFrame.associatedData(newKey.callId)
        videoAssociatedData = SecureCallFrame.associatedData(KIND_VIDEO, newKey.callId)
        controlAssociatedData = SecureCallFrame.associatedData(KIND_CONTROL, newKey.callId)
        Log.i(TAG, "key installed callId=$callId fp=${newKey.fingerprint} (dropped $droppedBeforeKey pre-key frames)")
        if (hasJoined && isOpen && reconnectDeadline == 0L) afterJoin()
    }

    /**
     * Arms videoNeedsKeyframe so camera frames resume from a keyframe, then tells the peer.
     * videoTick also resends this state every second tick.
     */
    fun setCameraOn(on: Boolean) = onQueue {
        if (isClosed || localCameraOn == on) return@onQueue
        localCameraOn = on
        videoNeedsKeyframe = true
        sendCameraState()
    }

    /**
     * A switch to or from screen content always forces a keyframe, because sendVideoOnQueue drops
     * frames whose screen flag does not match.
     */
    fun setScreenOn(on: Boolean) = onQueue {
        if (isClosed || localScreenOn == on) return@onQueue
        localScreenOn = on
        sendScreenState()
        forceLocalKeyframe()
    }

    /**
     * If min or max bps changed, the bitrate restarts at 70% of the new max; otherwise it is only
     * clamped. Example: moving from 300k–2M to 500k–3M gives 2.1M, while a change of fps alone
     * keeps the current bitrate.
     */
    fun setVideoLimits(limits: CallVideoProfile.Limits) = onQueue {
        if (isClosed || limits == videoLimits) return@onQueue
        val rangeChanged = limits.minBps != videoLimits.minBps || limits.maxBps != videoLimits.maxBps
        videoLimits = limits
        videoBitrate = if (rangeChanged) startBitrate(limits) else videoBitrate.coerceIn(limits.minBps, limits.maxBps)
        videoFps = limits.fps
        calmTicks = 0
        Log.i(TAG, "video limits ${limits.minBps / 1000}-${limits.maxBps / 1000} kbps @${limits.fps} in-flight ${limits.maxInFlight}")
        onVideoRate?.invoke(videoBitrate, videoFps)
    }

    fun sendVideo(frame: CallEncodedVideo) = onQueue {
        if (!isClosed) sendVideoOnQueue(frame)
    }

    /**
     * Makes the local reassembler wait for a keyframe and asks the peer for one, subject to the
     * one-second request throttle.
     */
    fun requestRemoteKeyframe() = onQueue {
        if (isClosed) return@onQueue
        reassembler.requireKeyframe()
        requestKeyframeFromPeer()
    }

    /**
     * Callable from any thread. It returns the current immutable instance, read under the lock.
     */
    fun statsSnapshot(): Stats = synchronized(statsLock) { stats }

    /**
     * Runs only once. Network monitoring starts before the first socket opens.
     */
    fun connect() = onQueue {
        if (isClosed || started) return@onQueue
        started = true
        startNetworkMonitor()
        openSocket()
    }

    /**
     * Remembering the request lets error restarts know audio is wanted. An engine that is already
     * running is left as it is.
     */
    fun startAudio() = onQueue {
        if (isClosed) return@onQueue
        audioRequested = true
        if (audio == null) startAudioOnQueue()
    }

    /**
     * Clears reconnect state and hasJoined, so the new relay is joined like a first join: it gets
     * the 10 s budget, and a transport loss before joined fails the session.
     */
    fun switchRelay(to: SecureCallRelay) = onQueue {
        if (isClosed || relay == to) return@onQueue
        Log.i(TAG, "relay ${relay.name} → ${to.name} callId=$callId")
        relay = to
        hasJoined = false
        reconnectWork?.cancel(false)
        reconnectWork = null
        reconnectDeadline = 0L
        reconnectAttempt = 0
        dropSocket()
        if (started) openSocket()
    }

    /**
     * Sends leave, lets the socket close after it, and hard-cancels the socket 1.5 s later;
     * teardown leaves the socket alone for that reason. The executor shuts down 2 s later, after
     * which onQueue and schedule silently drop work.
     */
    fun close() = onQueue {
        if (isClosed) return@onQueue
        isClosed = true
        val socket = task
        if (isOpen && socket != null) {
            val leave = JSONObject().put("type", "leave").put("callId", callId).toString()
            socket.closeAfter(leave)
            schedule(1500) { socket.cancel() }
        } else {
            socket?.cancel()
        }
        teardown(cancelSocket = false)
        Log.i(TAG, "closed callId=$callId")
        schedule(2000) { queue.shutdown() }
    }

    /**
     * Does nothing when closed or when a socket already exists. A missing or unparsable endpoint,
     * or an empty bearer token, fails the session. The budget for opening plus joining is 5 s on a
     * rejoin and 10 s on the first join.
     */
    private fun openSocket() {
        if (isClosed || task != null) return
        val endpointUrl = relay.endpointUrl
        val uri = endpointUrl?.let { runCatching { URI(it) }.getOrNull() }
        val token = ServerApi.bearerToken()
        if (uri == null || token.isNullOrEmpty()) {
            fail("no endpoint or token")
            return
        }
        // Checked again after the token lookup.
        if (isClosed || task != null) return
        val socket = CallMediaSocket(uri, token, this).also { task = it }
        joinedOnSocket = false
        val budget = if (hasJoined) 5_000L else 10_000L
        openTimeout = schedule(budget) {
            // Acts only if this socket is still current and no joined message arrived. The reason
            // records whether the socket opened at all.
            if (task === socket && !joinedOnSocket) {
                transportLost(if (isOpen) "join timeout" else "open timeout")
            }
        }
        socket.start(budget.toInt())
        Log.i(TAG, "connecting $uri callId=$callId attempt=$reconnectAttempt")
    }

    /**
     * Stops the timers tied to the socket and detaches it before cancelling. Late callbacks from
     * that socket then fail their task === socket checks.
     */
    private fun dropSocket() {
        openTimeout?.cancel(false)
        openTimeout = null
        pingTimer?.cancel(false)
        pingTimer = null
        isOpen = false
        val socket = task
        task = null
        socket?.cancel()
    }

    /**
     * Central handler for every transport error. Before the first join it fails the session. After
     * that it starts or continues a reconnect window, may migrate from the CALLS relay to MAIN,
     * and schedules openSocket with backoff.
     */
    private fun transportLost(reason: String) {
        if (isClosed) return
        if (!hasJoined) {
            fail(reason, transportReconnectable = true)
            return
        }
        val now = SystemClock.elapsedRealtime()
        if (relay == SecureCallRelay.CALLS) {
            if (relayTroubleSince == 0L) relayTroubleSince = now
            // Example: trouble starts at t=0, so a loss at t=6 s migrates. An active reconnect
            // window is then extended to t=21 s, giving the new relay a full 15 s.
            if (now - relayTroubleSince >= RELAY_MIGRATE_AFTER_MS) {
                Log.i(TAG, "calls relay unusable for ${(now - relayTroubleSince) / 1000}s ($reason) — moving to the main relay callId=$callId")
                relay = SecureCallRelay.MAIN
                relayTroubleSince = 0L
                SecureCallRelay.noteUnreachable()
                if (reconnectDeadline != 0L) reconnectDeadline = now + RECONNECT_WINDOW_MS
                onRelayChange?.let { callback -> main.post { callback(SecureCallRelay.MAIN) } }
            }
        }
        // Already reconnecting, so it gives up once past the deadline.
        if (reconnectDeadline != 0L) {
            if (now >= reconnectDeadline) {
                fail("reconnect timed out ($reason)", transportReconnectable = true)
                return
            }
        } else {
            // The first loss after a healthy join opens a 15 s window.
            reconnectDeadline = now + RECONNECT_WINDOW_MS
            reconnectAttempt = 0
            Log.i(TAG, "relay connection lost callId=$callId reason=$reason — rejoining")
            onReconnecting?.let { main.post(it) }
        }
        dropSocket()
        reconnectWork?.cancel(false)
        // Backoff is 0, 500 and 1000 ms, then 2000 ms for every later attempt; for example,
        // attempt 5 uses index 3.
        val delay = RECONNECT_DELAYS_MS[min(reconnectAttempt, RECONNECT_DELAYS_MS.size - 1)]
        reconnectAttempt++
        reconnectWork = schedule(delay) {
            reconnectWork = null
            openSocket()
        }
    }

    /**
     * Used on a network change during a reconnect. It skips the backoff and opens at once, still
     * bounded by the existing deadline.
     */
    private fun rejoinNow() {
        if (isClosed) return
        dropSocket()
        reconnectWork?.cancel(false)
        reconnectWork = null
        reconnectAttempt++
        openSocket()
    }

    private fun didJoin() {
        // Ignores a duplicate joined message when already joined and not reconnecting. A rejoin
        // clears the window and posts onReconnected.
        if (hasJoined && reconnectDeadline == 0L) return
        hasJoined = true
        if (reconnectDeadline != 0L) {
            reconnectDeadline = 0L
            Log.i(TAG, "rejoined relay callId=$callId after $reconnectAttempt attempt(s)")
            reconnectAttempt = 0
            onReconnected?.let { main.post(it) }
        }
        afterJoin()
    }

    /**
     * Runs after every join once a key exists. It resends local camera and screen state, forces a
     * keyframe if video is being sent, and tells P2P the relay is joined.
     */
    private fun afterJoin() {
        if (key == null) return
        sendCameraState()
        sendScreenState()
        if (localCameraOn || localScreenOn) forceLocalKeyframe()
        ensureP2P()?.onRelayJoined()
    }

    /**
     * Created lazily, only once a key exists and P2P is enabled in settings. It runs on the same
     * media executor.
     */
    private fun ensureP2P(): SecureCallP2P? {
        p2p?.let { return it }
        if (isClosed || key == null || !CallP2PSettings.isEnabled(context)) return null
        val host = "calls.relay.example"
        p2p = SecureCallP2P(queue, host, p2pHost)
        return p2p
    }

    private fun sendCameraState() {
        // Requires a key, a join, an open socket and no reconnect in progress. Otherwise
        // videoTick's periodic resend sends the state later.
        if (key == null || !hasJoined || !isOpen || reconnectDeadline != 0L) return
        sendControl(SecureCallControl.camera(localCameraOn))
    }

    private fun sendScreenState() {
        if (key == null || !hasJoined || !isOpen || reconnectDeadline != 0L) return
        sendControl(SecureCallControl.screen(localScreenOn))
    }

    /**
     * Uses the direct path first unless relayOnly is set, and falls back to the relay. A failed
     * relay send on the current socket counts as a transport loss.
     */
    private fun sendControl(body: ByteArray, relayOnly: Boolean = false) {
        key ?: return
        val socket = task ?: return
        if (!isOpen) return
        val frame = sealControlFrame(body) ?: return
        if (!relayOnly && p2p?.send(frame) == true) return
        socket.sendBinary(frame) { error ->
            if (error != null) onQueue { if (task === socket) transportLost("send control: ${error.message}") }
        }
    }

    /**
     * Returns null when there is no key or when sealing throws, and callers then send nothing.
     */
    private fun sealControlFrame(body: ByteArray): ByteArray? {
        val current = key ?: return null
        val seq = controlSendSeq++
        return try {
            SecureCallFrame.sealKind(
                KIND_CONTROL,
                body,
                seq,
                controlSendDirection,
                current,
                controlAssociatedData,
                sealCipher,
            )
        } catch (e: Exception) {
            Log.w(TAG, "control seal: ${e.message}")
            null
        }
    }

    /**
     * Arms the flag and asks the encoder through onKeyframeNeeded on the media thread. The
     * timestamp throttles later forcing.
     */
    private fun forceLocalKeyframe() {
        videoNeedsKeyframe = true
        lastKeyframeForcedAt = SystemClock.elapsedRealtime()
        onKeyframeNeeded?.invoke()
    }

    /**
     * Sends at most one request per second, and only while joined, open and not reconnecting.
     */
    private fun requestKeyframeFromPeer() {
        val now = SystemClock.elapsedRealtime()
        if (now - lastKeyframeRequestAt < KEYFRAME_REQUEST_INTERVAL_MS) return
        if (key == null || !isOpen || !hasJoined || reconnectDeadline != 0L) return
        lastKeyframeRequestAt = now
        sendControl(SecureCallControl.keyframeRequest())
    }

    private fun sendVideoOnQueue(frame: CallEncodedVideo) {
        // Ids wrap at 32 bits, so 0xFFFFFFFF is followed by 0.
        val id = nextFrameId.also { nextFrameId = (nextFrameId + 1L) and 0xFFFF_FFFFL }
        // Drop any frame whose content doesn't match what we currently advertise.
        if ((!localCameraOn && !localScreenOn) || frame.screen != localScreenOn) return
        val key = key
        val socket = task
        // Not ready to send, so the next sent frame must be a keyframe.
        if (key == null || socket == null || !isOpen || !hasJoined || reconnectDeadline != 0L) {
            videoNeedsKeyframe = true
            return
        }
        // Still waiting for a keyframe, so this frame is discarded and the encoder is asked again
        // at most once a second.
        if (videoNeedsKeyframe && !frame.keyframe) {
            if (SystemClock.elapsedRealtime() - lastKeyframeForcedAt >= KEYFRAME_REQUEST_INTERVAL_MS) forceLocalKeyframe()
            return
        }
        // Congestion check on relayed packets still outstanding before this frame. The drop count
        // feeds the backoff in videoTick.
        if (videoInFlight > videoLimits.maxInFlight) {
            videoDropsInWindow++
            synchronized(statsLock) { stats = stats.copy(videoFramesDropped = stats.videoFramesDropped + 1) }
            // The discarded frame leaves a gap at the receiver; arm a keyframe so
            // the next encoded frame lets it recover.
            forceLocalKeyframe()
            return
        }
        // Chunk flags: 1 = keyframe, 2 = front camera, 4 = screen.
        val flags = (if (frame.keyframe) 1 else 0) or
            (if (frame.frontCamera) 2 else 0) or
            (if (frame.screen) 4 else 0)
        // A split failure drops the frame and forces a keyframe.
        val chunks = try {
            SecureVideoChunk.split(frame.accessUnit, id, flags, frame.rotation, frame.width, frame.height)
        } catch (e: IllegalArgumentException) {
            forceLocalKeyframe()
            return
        }
        for (chunk in chunks) {
            // Each chunk gets its own video sequence number, matching the receiver's videoWindow.
            val seq = videoSendSeq++
            val packet = try {
                SecureCallFrame.sealKind(
                    KIND_VIDEO,
                    chunk.encode(),
                    seq,
                    videoSendDirection,
                    key,
                    videoAssociatedData,
                    sealCipher,
                )
            } catch (e: Exception) {
                Log.w(TAG, "video seal: ${e.message}")
                forceLocalKeyframe()
                // Abandons the rest of the frame, even if earlier chunks were already sent, and
                // forces a keyframe.
                return
            }
            // Prefer the direct P2P path for video; otherwise the relay.
            if (p2p?.send(packet) != true) {
                // Only relayed packets count toward video congestion.
                videoInFlight++
                videoPeakInFlight = max(videoPeakInFlight, videoInFlight)
                socket.sendBulkBinary(packet) { error ->
                    onQueue {
                        videoInFlight--
                        if (error != null && task === socket) transportLost("send video: ${error.message}")
                    }
                }
            }
        }
        // Only a keyframe whose chunks were all sealed clears the flag.
        if (frame.keyframe) videoNeedsKeyframe = false
        synchronized(statsLock) { stats = stats.copy(videoFramesSent = stats.videoFramesSent + 1) }
    }

    /**
     * Runs once a second from the ping ticker and resends camera and screen state every second
     * tick. With video on, any drop lowers the rate: with holdResolution, fps falls to 3/4 (not
     * below 10) and bitrate to 85%, and once at 10 fps the bitrate falls to 70%; otherwise the
     * bitrate falls to 70%. Two calm ticks raise fps by 4 up to the profile, then the bitrate.
     */
    private fun videoTick() {
        videoTicks++
        if (videoTicks % 2 == 0) {
            sendCameraState()
            sendScreenState()
        }
        if (!localCameraOn && !localScreenOn) {
            videoDropsInWindow = 0
            // With video off, the window is cleared, so old drops don't penalize the next start.
            videoPeakInFlight = videoInFlight
            return
        }
        val limits = videoLimits
        val before = videoBitrate
        val beforeFps = videoFps
        if (videoDropsInWindow > 0) {
            calmTicks = 0
            if (limits.holdResolution) {
                if (videoFps > MIN_VIDEO_FPS) {
                    // Example: 30 fps becomes 22, then 16, then 12, then 10.
                    videoFps = max(MIN_VIDEO_FPS, videoFps * 3 / 4)
                    videoBitrate = max(limits.minBps, (videoBitrate * 0.85).toInt())
                } else {
                    videoBitrate = max(limits.minBps, (videoBitrate * 0.7).toInt())
                }
            } else {
                videoBitrate = max(limits.minBps, (videoBitrate * 0.7).toInt())
            }
        } else if (videoPeakInFlight <= max(2, limits.maxInFlight / 2)) {
            calmTicks++
            if (calmTicks >= 2) {
                calmTicks = 0
                if (videoFps < limits.fps) {
                    videoFps = min(limits.fps, videoFps + 4)
                } else {
                    // Example: a maxBps of 2,000,000 steps by 200,000, while 600,000 steps by the
                    // 100,000 floor.
                    videoBitrate = min(limits.maxBps, videoBitrate + max(100_000, limits.maxBps / 10))
                }
            }
        } else {
            calmTicks = 0
        }
        // The next window starts from the current in-flight count.
        videoDropsInWindow = 0
        videoPeakInFlight = videoInFlight
        if (videoBitrate != before || videoFps != beforeFps) {
            Log.i(TAG, "video ${before / 1000} → ${videoBitrate / 1000} kbps, $beforeFps → $videoFps fps")
            onVideoRate?.invoke(videoBitrate, videoFps)
        }
    }

    /**
     * Follows the default network. The first onAvailable only records it; a later, different
     * network, or any network after a loss, counts as a change.
     */
    private fun startNetworkMonitor() {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = onQueue {
                val previous = primaryNetwork
                primaryNetwork = network
                val changed = (previous != null && previous != network) || networkWasLost
                networkWasLost = false
                if (!changed || !hasJoined || isClosed) return@onQueue
                Log.i(TAG, "network route changed $previous → $network")
                // Restarts P2P, then rejoins immediately if already reconnecting, or otherwise
                // treats the change as a transport loss.
                p2p?.restart()
                if (reconnectDeadline != 0L) rejoinNow() else transportLost("network changed")
            }

            override fun onLost(network: Network) = onQueue {
                if (primaryNetwork == network) {
                    primaryNetwork = null
                    networkWasLost = true
                }
            }
        }
        // Registration can throw. The callback is kept only when registration succeeded, so
        // teardown unregisters only in that case.
        if (runCatching { manager.registerDefaultNetworkCallback(callback) }.isSuccess) {
            networkCallback = callback
        }
    }

    /**
     * Reconnects when the peer, having sent audio before, has been silent for over 4 s, as long as
     * the socket has been open over 4 s and the last stall reconnect was over 8 s ago.
     */
    private fun checkPeerStall() {
        val snapshot = statsSnapshot()
        if (!hasJoined || !isOpen || reconnectDeadline != 0L || !didReportFirstPeerFrame || snapshot.lastPeerFrameAt == 0L) return
        val now = SystemClock.elapsedRealtime()
        val silent = now - snapshot.lastPeerFrameAt
        if (silent <= PEER_STALL_MS || now - socketOpenedAt <= PEER_STALL_MS || now - lastStallReconnectAt <= 8_000) return
        lastStallReconnectAt = now
        transportLost("no peer frames for ${silent / 1000}s")
    }

    /**
     * Terminal and runs at most once. It tears down with an immediate socket cancel, posts
     * onFailure saying whether a fresh attempt may succeed, and shuts the executor down 2 s later.
     */
    private fun fail(reason: String, transportReconnectable: Boolean = true) {
        if (isClosed) return
        isClosed = true
        Log.w(TAG, "failed callId=$callId reason=$reason")
        teardown(cancelSocket = true)
        onFailure?.let { callback -> main.post { callback(reason, transportReconnectable) } }
        schedule(2000) { queue.shutdown() }
    }

    /**
     * Shared by close and fail. Nulling key stops all sealing and opening, and the socket is
     * cancelled here only for fail.
     */
    private fun teardown(cancelSocket: Boolean) {
        openTimeout?.cancel(false)
        openTimeout = null
        reconnectWork?.cancel(false)
        reconnectWork = null
        pingTimer?.cancel(false)
        pingTimer = null
        networkCallback?.let { callback ->
            runCatching { context.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(callback) }
        }
        networkCallback = null
        p2p?.close()
        p2p = null
        audio?.stop()
        audio = null
        key = null
        isOpen = false
        if (cancelSocket) task?.cancel()
    }

    /**
     * The decoder is created once and kept across restarts. The engine's packet and error
     * callbacks hop back onto the queue, and captured packets are sent only while the socket is
     * open.
     */
    private fun startAudioOnQueue() {
        if (decoder == null) {
            decoder = runCatching { OpusDecoder(48000, 1) }.getOrNull()
            if (decoder == null) {
                fail("Opus codec unavailable", transportReconnectable = false)
                return
            }
        }
        val engine = CallAudioIO(
            { isMuted },
            { packet -> onQueue { if (isOpen) sendMedia(packet) } },
            { reason -> onQueue { restartAudioAfterError(reason) } },
            { main.post { CallAudio.reapply() } },
        )
        try {
            engine.start()
        } catch (e: Exception) {
            engine.stop()
            fail("audio engine: ${e.message}", transportReconnectable = false)
            return
        }
        audio = engine
        Log.i(TAG, "audio started input=${engine.captureRate} Hz")
    }

    /**
     * Limited to one restart per second. For example, an error 300 ms after the last restart
     * schedules one retry 700 ms later, and further errors in between are absorbed.
     */
    private fun restartAudioAfterError(reason: String) {
        if (isClosed || !audioRequested || audio == null) return
        val now = SystemClock.elapsedRealtime()
        val sinceRestart = now - lastAudioRestartAt
        if (sinceRestart < 1000) {
            if (!audioRestartScheduled) {
                audioRestartScheduled = true
                schedule(1000 - sinceRestart) {
                    audioRestartScheduled = false
                    restartAudioAfterError(reason)
                }
            }
            return
        }
        lastAudioRestartAt = SystemClock.elapsedRealtime()
        Log.w(TAG, "audio error ($reason) — restarting capture/playout")
        audio?.stop()
        audio = null
        startAudioOnQueue()
    }

    /**
     * The packet is dropped, and counted, only when there is neither a selected direct path nor
     * room on the relay. A sealing failure ends the session.
     */
    private fun sendMedia(opus: ByteArray) {
        val key = key ?: return
        val socket = task
        val direct = p2p?.takeIf { it.selected != null }
        // Direct path first; the relay also carries the audio when there is no
        // direct path or the direct path asks for duplicates on the relay.
        if (direct == null && (socket == null || inFlightSends >= MAX_IN_FLIGHT_SENDS)) {
            synchronized(statsLock) { stats = stats.copy(droppedFrames = stats.droppedFrames + 1) }
            return
        }
        val seq = sendSeq++
        val packet = try {
            SecureCallFrame.seal(opus, seq, sendDirection, key, associatedData, sealCipher)
        } catch (e: Exception) {
            fail("encrypt: ${e.message}", transportReconnectable = false)
            return
        }
        direct?.send(packet)
        // A relay copy is sent only when there is room under the cap, and only when there is no
        // direct path or that path asks for duplicates.
        if (socket != null &&
            inFlightSends < MAX_IN_FLIGHT_SENDS &&
            (direct == null || direct.duplicatesAudioOnRelay)
        ) {
            inFlightSends++
            socket.sendBinary(packet) { error ->
                onQueue {
                    inFlightSends--
                    if (error != null && task === socket) transportLost("send: ${error.message}")
                }
            }
        }
        synchronized(statsLock) { stats = stats.copy(sentFrames = stats.sentFrames + 1) }
    }

    /**
     * from is null for frames from the relay and holds the sender's address for datagrams.
     */
    private fun handleMediaFrame(data: ByteArray, from: InetSocketAddress? = null) {
        val currentKey = key
        if (currentKey == null) {
            droppedBeforeKey++
            if (droppedBeforeKey == 1) {
                Log.i(TAG, "peer media before key agreement — dropping until the key exists")
            }
            return
        }
        // The first byte selects the kind. An empty frame falls through to the unknown branch.
        when (data.firstOrNull()) {
            KIND_AUDIO -> handleAudioFrame(data, currentKey, from)
            KIND_VIDEO -> handleVideoFrame(data, currentKey, from)
            KIND_CONTROL -> handleControlFrame(data, currentKey, from)
            else -> {
                val count = synchronized(statsLock) {
                    stats.copy(unknownFrames = stats.unknownFrames + 1).also {
                        stats = it
                    }.unknownFrames
                }
                // Logged only for the first unknown frame, to avoid one line per frame.
                if (count == 1) Log.i(TAG, "ignoring frame kind ${data.firstOrNull()}")
            }
        }
    }

    /**
     * Any exception from openKind counts as a rejection and returns null. The first three
     * rejections and every 100th are logged.
     */
    private fun openFrame(kind: Byte, data: ByteArray, direction: Byte, currentKey: SecureCallMediaKey, aad: ByteArray): SecureCallFrame.Opened? =
        try {
            SecureCallFrame.openKind(kind, data, direction, currentKey, aad, openCipher)
        } catch (e: Exception) {
            val rejected = synchronized(statsLock) {
                stats.copy(rejectedFrames = stats.rejectedFrames + 1).also { stats = it }.rejectedFrames
            }
            if (rejected <= 3 || rejected % 100 == 0) {
                Log.w(TAG, "rejected frame #$rejected kind=$kind (${data.size} B): ${e.message}")
            }
            null
        }

    private fun markPeerAlive() {
        val now = SystemClock.elapsedRealtime()
        synchronized(statsLock) { stats = stats.copy(lastPeerFrameAt = now) }
    }

    /**
     * Only frames that open and pass the sequence window count as proof of life and as direct-path
     * traffic.
     */
    private fun handleVideoFrame(data: ByteArray, currentKey: SecureCallMediaKey, from: InetSocketAddress?) {
        val frame = openFrame(KIND_VIDEO, data, videoReceiveDirection, currentKey, videoAssociatedData) ?: return
        if (!videoWindow.accept(frame.seq)) return
        // An authenticated frame from a datagram address counts as direct-path traffic.
        from?.let { p2p?.onPeerDatagram(it) }
        markPeerAlive()
        // A chunk that cannot be decoded is dropped, after the peer was already marked alive.
        val chunk = SecureVideoChunk.decode(frame.body) ?: return
        val result = reassembler.push(chunk)
        result.frame?.let { video ->
            synchronized(statsLock) { stats = stats.copy(videoFramesReceived = stats.videoFramesReceived + 1) }
            onVideoFrame?.invoke(video)
        }
        // The reassembler signals a loss, and the request is throttled to one per second.
        if (result.requestKeyframe) requestKeyframeFromPeer()
    }

    private fun handleControlFrame(data: ByteArray, currentKey: SecureCallMediaKey, from: InetSocketAddress?) {
        val frame = openFrame(KIND_CONTROL, data, controlReceiveDirection, currentKey, controlAssociatedData) ?: return
        if (!controlWindow.accept(frame.seq)) return
        from?.let { p2p?.onPeerDatagram(it) }
        markPeerAlive() // a decrypting control frame proves the path, like media
        // P2P signalling takes precedence: a body that parses as a P2P message is never handed to
        // SecureCallControl.
        val p2pMessage = CallP2PControl.parse(frame.body)
        if (p2pMessage != null) {
            handleP2PControl(p2pMessage, from)
            return
        }
        when (val message = SecureCallControl.parse(frame.body)) {
            is SecureCallControl.Message.Camera -> {
                // A repeated state, as resent every second tick, is ignored.
                if (remoteCameraOn == message.on) return
                remoteCameraOn = message.on
                Log.i(TAG, "peer camera ${if (message.on) "on" else "off"}")
                // Turning the camera off makes the next received video wait for a keyframe.
                if (!message.on) reassembler.requireKeyframe()
                onRemoteCamera?.let { callback -> main.post { callback(message.on) } }
            }
            is SecureCallControl.Message.Screen -> {
                if (remoteScreenOn == message.on) return
                remoteScreenOn = message.on
                Log.i(TAG, "peer screen sharing ${if (message.on) "on" else "off"}")
                reassembler.requireKeyframe()
                onRemoteScreen?.let { callback -> main.post { callback(message.on) } }
            }
            SecureCallControl.Message.KeyframeRequest -> {
                synchronized(statsLock) {
                    stats = stats.copy(peerKeyframeRequests = stats.peerKeyframeRequests + 1)
                }
                // Honoured only while sending video, and at most once every 500 ms.
                if ((localCameraOn || localScreenOn) && SystemClock.elapsedRealtime() - lastKeyframeForcedAt >= 500) {
                    forceLocalKeyframe()
                }
            }
            SecureCallControl.Message.Unknown -> Unit
        }
    }

    private fun handleP2PControl(message: CallP2PControl.Message, from: InetSocketAddress?) {
        // Candidates create the P2P component if needed. Probes and acks need a datagram sender
        // address, so those arriving over the relay are ignored.
        when (message) {
            is CallP2PControl.Message.Candidates ->
                ensureP2P()?.onCandidates(message.generation, message.candidates)
            is CallP2PControl.Message.Probe ->
                from?.let { p2p?.onProbe(message.n, it) }
            is CallP2PControl.Message.ProbeAck ->
                from?.let { p2p?.onProbeAck(message.n) }
            CallP2PControl.Message.PathDown ->
                p2p?.onPathDown()
        }
    }

    /**
     * Accepts only sequence numbers above the last one, compared unsigned, so duplicates and
     * reordered frames are dropped. Example: last 10 and new 14 give 3 lost, and the gap is
     * clamped to Int.MAX_VALUE.
     */
    private fun handleAudioFrame(data: ByteArray, currentKey: SecureCallMediaKey, from: InetSocketAddress?) {
        val frame = openFrame(KIND_AUDIO, data, receiveDirection, currentKey, associatedData) ?: return
        val previous = lastReceivedSeq
        var lost = 0
        if (previous != null) {
            if (java.lang.Long.compareUnsigned(frame.seq, previous) <= 0) return
            val gap = frame.seq - previous - 1L
            lost = if (java.lang.Long.compareUnsigned(gap, Int.MAX_VALUE.toLong()) > 0) Int.MAX_VALUE else gap.toInt()
        }
        lastReceivedSeq = frame.seq
        // Audio arriving by datagram also reports its loss count to P2P.
        from?.let { p2p?.onPeerDatagram(it); p2p?.onUdpAudio(lost) }
        val now = SystemClock.elapsedRealtime()
        synchronized(statsLock) {
            stats = stats.copy(
                lastPeerFrameAt = now,
                receivedFrames = stats.receivedFrames + 1,
                lostFrames = (stats.lostFrames.toLong() + lost).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            )
        }
        // An authenticated audio frame that came over the relay proves the current relay works,
        // so the migration clock restarts.
        if (from == null) relayTroubleSince = 0L
        // Only the first authenticated audio frame, not video or control, enables stall detection.
        if (!didReportFirstPeerFrame) {
            didReportFirstPeerFrame = true
            Log.i(TAG, "first authenticated peer frame seq=${java.lang.Long.toUnsignedString(frame.seq)}")
            onFirstPeerFrame?.let { callback -> main.post(callback) }
        }
        val engine = audio ?: return
        val localDecoder = decoder ?: return
        // Frames are counted even without a running engine or decoder, and empty payloads are
        // never decoded.
        if (frame.opus.isEmpty()) return
        val samples = try {
            localDecoder.decode(frame.opus, 0, frame.opus.size, decoded, 0, decoded.size, false)
        } catch (_: Exception) {
            return
        }
        if (samples <= 0) return
        engine.playout.write(decoded, samples)
    }

    /**
     * Only joined, room-full and error matter. Malformed JSON yields an empty type and is ignored.
     */
    private fun handleControlText(text: String) {
        val type = runCatching { JSONObject(text).optString("type") }.getOrDefault("").lowercase()
        Log.i(TAG, "control ${text.take(200)}")
        when (type) {
            "joined" -> {
                joinedOnSocket = true
                openTimeout?.cancel(false)
                openTimeout = null
                didJoin()
            }
            "room-full", "error" -> {
                // A server rejection ends the session with fail's default of reconnectable.
                fail("server $type")
            }
        }
    }

    private inline fun updateStats(body: Stats.() -> Stats) {
        synchronized(statsLock) { stats = stats.body() }
    }

    /**
     * One ticker per socket, and it skips ticks once its socket is stale. Each tick checks the
     * reconnect deadline, then stall and video adaptation, and every fifth tick sends a ping.
     */
    private fun startPing(socket: CallMediaSocket) {
        pingTimer?.cancel(false)
        pingTicks = 0
        pingSentAt = 0L
        pongAt = 0L
        pingTimer = queue.scheduleAtFixedRate({
            if (task !== socket || isClosed) return@scheduleAtFixedRate
            // The reconnect deadline is enforced from the ticker as well.
            if (reconnectDeadline != 0L && SystemClock.elapsedRealtime() >= reconnectDeadline) {
                fail("reconnect timed out (no joined)", transportReconnectable = true)
                return@scheduleAtFixedRate
            }
            checkPeerStall()
            videoTick()
            pingTicks++
            if (pingTicks % 5 != 0 || task !== socket) return@scheduleAtFixedRate
            val now = SystemClock.elapsedRealtime()
            // The timeout applies only after at least one pong. With an unanswered ping from t=5
            // s, the ticks at 10 and 15 s keep that send time, and t=20 s, 15 s later, declares
            // the loss.
            if (pongAt > 0 && pingSentAt > pongAt && now - pingSentAt > PONG_TIMEOUT_MS) {
                transportLost("ping: no pong for ${(now - pingSentAt) / 1000}s")
                return@scheduleAtFixedRate
            }
            // Keeps the oldest unanswered send time, and starts new timing only after a pong.
            if (pingSentAt <= pongAt || pingSentAt == 0L) pingSentAt = now
            socket.sendPing { error ->
                if (error != null) onQueue { if (task === socket) transportLost("ping: ${error.message}") }
            }
        }, 1, 1, TimeUnit.SECONDS)
    }

    /**
     * Ignores stale sockets. It sends join and starts the ticker for this socket; joined arrives
     * later through onText.
     */
    override fun onOpen(socket: CallMediaSocket) = onQueue {
        if (task !== socket || isClosed) return@onQueue
        isOpen = true
        socketOpenedAt = SystemClock.elapsedRealtime()
        val join = JSONObject()
            .put("type", "join")
            .put("callId", callId)
            .put("userId", userId)
            .toString()
        socket.sendText(join) { error ->
            if (error != null) onQueue { if (task === socket) transportLost("join: ${error.message}") }
        }
        startPing(socket)
        Log.i(TAG, "open, joining callId=$callId")
    }

    override fun onText(socket: CallMediaSocket, text: String) = onQueue {
        if (task !== socket || isClosed) return@onQueue
        handleControlText(text)
    }

    override fun onBinary(socket: CallMediaSocket, data: ByteArray) = onQueue {
        if (task !== socket || isClosed) return@onQueue
        handleMediaFrame(data)
    }

    override fun onPong(socket: CallMediaSocket) = onQueue {
        if (task === socket) pongAt = SystemClock.elapsedRealtime()
    }

    override fun onEnded(socket: CallMediaSocket, reason: String) = onQueue {
        if (task === socket) transportLost(reason)
    }

    /**
     * Every entry point goes through here. Exceptions are logged rather than rethrown, and work
     * submitted after shutdown is silently dropped.
     */
    private fun onQueue(work: () -> Unit) {
        try {
            queue.execute {
                try {
                    work()
                } catch (e: Exception) {
                    Log.e(TAG, "secure media", e)
                }
            }
        } catch (_: RejectedExecutionException) {
        }
    }

    /**
     * Returns null once the executor is shut down, which is why the stored futures are nullable.
     */
    private fun schedule(delayMs: Long, work: () -> Unit): ScheduledFuture<*>? =
        try {
            queue.schedule({
                try {
                    work()
                } catch (e: Exception) {
                    Log.e(TAG, "secure media", e)
                }
            }, delayMs, TimeUnit.MILLISECONDS)
        } catch (_: RejectedExecutionException) {
            null
        }

    /**
     * Example: a 300k–2M range gives 1,400,000.
     */
    private fun startBitrate(limits: CallVideoProfile.Limits): Int =
        (limits.maxBps * 7L / 10L).toInt().coerceIn(limits.minBps, limits.maxBps)

    private companion object {
        const val TAG = "SecureCallMedia"
        const val PONG_TIMEOUT_MS = 10_000L
        const val PEER_STALL_MS = 4_000L
        // Upper bound on relayed audio sends still awaiting completion.
        const val MAX_IN_FLIGHT_SENDS = 25
        const val MIN_VIDEO_FPS = 10
        const val KEYFRAME_REQUEST_INTERVAL_MS = 1_000L
        // How long reconnect attempts go on after the first loss.
        const val RECONNECT_WINDOW_MS = 15_000L
        // Trouble on the CALLS relay lasting this long moves the call to MAIN.
        const val RELAY_MIGRATE_AFTER_MS = 6_000L
        val RECONNECT_DELAYS_MS = longArrayOf(0L, 500L, 1_000L, 2_000L)

        // Frame kinds: the first byte of every media frame.
        const val KIND_AUDIO: Byte = 1
        const val KIND_VIDEO: Byte = 2
        const val KIND_CONTROL: Byte = 3
    }
}
