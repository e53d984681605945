/*
 * Runs one voice or video call at a time, from the user's gesture or a push ring through to its
 * end. It is a singleton whose fields hold the current call. Public actions, server events from
 * `ingest`, `deliver` and the poll timer, and media-session callbacks all update an immutable
 * `CallSnapshot`, and `publish` hands each new snapshot to the listener, the mini bar and the
 * service. The caller sends an offer descriptor only after it confirms the callee has call
 * identity bundles. The callee derives a media key from the offer and sends back an answer, and
 * the caller derives the same key from that answer. A `SecureCallMediaSession` then carries audio,
 * and `CallVideoPipeline` handles video. `finish` bumps `generation`, so callbacks that finish
 * late can tell their call is over. It also removes the per-call `poll`, `watch` and `keepalive`
 * runnables.
 */
package org.dalratra.call

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeoutException
import kotlin.math.min
import org.json.JSONObject
import org.dalratra.inbox.CloudChatStore
import org.dalratra.net.AccountSession
import org.dalratra.net.ChatRealtime
import org.dalratra.net.PremiumStore
import org.dalratra.net.ServerApi
import org.dalratra.signal.SignalProtocol
import org.dalratra.util.AndroidUtilities

object CallEngine {
    private const val TAG = "MiyaCall"
    /**
     * How long `presentNoConnection` keeps its ended card before `holdEnded` drops the phase to
     * idle. `ENDED_HOLD_MS` does the same job for `endWithNoConnection`.
     */
    private const val NO_CONNECTION_HOLD_MS = 2_500L
    /**
     * Limits the wait for the callee's bundle lookup in `startSecureOutgoingOffer`. When it
     * elapses, `background` reports a `TimeoutException` and call setup fails.
     */
    private const val BUNDLE_LOOKUP_MS = 12_000L
    /**
     * Added to the ring or answer time to give `callTimeoutAt`. The `watch` runnable ends a call
     * that is still not connected once `elapsedRealtime` passes that point.
     */
    private const val CALL_TIMEOUT_MS = 60_000L
    /**
     * Used by `watch`: if the CONNECTING phase lasts this long after `connectingSince` without a
     * first peer frame, the call ends as no connection.
     */
    private const val CONNECTING_WATCHDOG_MS = 20_000L
    private const val ENDED_HOLD_MS = 1_200L
    /**
     * Limits the wait for the privacy answer in `start`. If the server answers later, the gate has
     * already resolved as UNREACHABLE.
     */
    private const val PRIVACY_GATE_MS = 4_000L
    /**
     * `updateQuality` needs this many better readings in a row. `refreshNetworkQuality` samples on
     * every second one-second `watch` tick, so three readings take about six seconds.
     */
    private const val QUALITY_UP_WINDOWS = 3
    /**
     * Limits how long `sendSignal` waits for the server before it reports the offer or answer as
     * undelivered.
     */
    private const val SIGNAL_SEND_MS = 15_000L
    /**
     * An ACTIVE call with no peer frame for longer than this ends as connection lost. The next
     * constant is the longer limit used while the relay is reconnecting.
     */
    private const val SILENCE_END_MS = 15_000L
    private const val SILENCE_END_RECONNECTING_MS = 22_000L

    /**
     * Called with the new snapshot on every `publish`. There is one slot, so setting it replaces
     * any earlier listener.
     */
    var listener: ((CallSnapshot) -> Unit)? = null
    /**
     * Used as the status of both no-connection endings, so the UI can compare a snapshot's status
     * against it.
     */
    const val NO_CONNECTION = "Нет соединения"

    /**
     * Never mutated in place: every change builds a new snapshot with `copy()` and assigns it
     * here, and `current()` hands that snapshot out.
     */
    private var state = CallSnapshot()
    /**
     * Timers, `background` completions and signal-send callbacks are posted to this main-looper
     * handler, so their state changes run on the main thread.
     */
    internal val main = Handler(Looper.getMainLooper())
    /**
     * Runs `background` blocks and relay probes. A cached pool reuses idle threads and creates new
     * ones when all are busy.
     */
    private val work: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Ids of events `onEvent` has already handled, so the same event arriving by push, by polling
     * and from history is processed once. Insertion order lets the oldest id be evicted once there
     * are more than 512.
     */
    private val seen = LinkedHashSet<String>()
    /**
     * Call ids that are over or refused, trimmed and upper-cased. `ringFromPush` and `onOffer`
     * ignore them, and the set is capped at 64 by evicting the oldest.
     */
    private val dismissed = LinkedHashSet<String>()
    /**
     * Replaced for each call. The pipeline's callbacks compare themselves against this field, so
     * callbacks from a released pipeline do nothing.
     */
    @Volatile private var videoPipeline: CallVideoPipeline? = null
    /**
     * Null until `openSecureMediaSession`, and cleared on failure or stop. Each session callback
     * returns early once this field points elsewhere.
     */
    @Volatile private var secureMedia: SecureCallMediaSession? = null
    // Relay the media session runs on: MAIN by default, CALLS when both sides
    // chose it. Set before the session is opened.
    private var mediaRelay: SecureCallRelay = SecureCallRelay.MAIN
    /**
     * On the caller side, created in `sendSecureOffer` and kept so its ephemeral key can derive
     * the secret when the answer arrives. On the callee side, it holds the exchange used in
     * `sendSecureAnswer`. It is wiped in `stopSecureMedia`.
     */
    private var callKeyExchange: SecureCallKeyExchange? = null
    /**
     * Set by whichever derivation finishes first. Several guards check it for non-null so the key
     * is never derived or installed twice in one call.
     */
    private var callMediaKey: SecureCallMediaKey? = null
    /**
     * The first valid offer descriptor for the ringing call. `accept` waits for it before it
     * answers, and `onOffer` never replaces it.
     */
    private var incomingOffer: SecureCallDescriptor? = null
    /**
     * A cache of the peer's identity key plus an in-flight flag, both owned by
     * `resolvePeerCallIdentity`. They are cleared per call in `stopSecureMedia`.
     */
    private var peerIdentityKey: ByteArray? = null
    private var peerIdentityLoading = false
    /**
     * The caller sets it when the answer is applied, and the callee sets it once the caller's
     * identity key resolves. It is one of the preconditions in `startSecureMediaAudioIfReady` and
     * `markCallActiveWithSyncedTimer`.
     */
    private var remoteMediaAgreed = false
    /**
     * True only after the server accepted this side's offer or answer. Audio does not start before
     * this.
     */
    private var hasSentOfferOrAnswer = false
    private var secureMediaAudioStarted = false
    /**
     * Becomes true on the first peer frame. From then on the call timeout and connecting watchdog
     * stop applying, and quality sampling begins.
     */
    private var isCallConnected = false
    private var mediaReconnecting = false
    /**
     * Re-entry guards: one offer per call, one caller derivation in flight, and one answer attempt
     * in flight.
     */
    private var offerStarted = false
    private var answerKeyPending = false
    private var answering = false
    /**
     * Callbacks waiting on the single identity lookup in progress. They all receive its result
     * together.
     */
    private val peerIdentityWaiters = ArrayList<(ByteArray?) -> Unit>()
    /**
     * Peer camera and screen flags come from session signals, and `remoteRendering` comes from the
     * pipeline. A remote video shows only when a peer flag is on and frames are actually
     * rendering.
     */
    private var peerCameraOn = false
    private var peerScreenOn = false
    private var remoteRendering = false
    /**
     * Set by the first camera or screen share of a call. Only that first start switches the audio
     * route to the speaker.
     */
    private var cameraEverOn = false
    /**
     * Remembered so a pipeline created later can attach the views that were registered before it
     * existed.
     */
    private var localVideoView: CallVideoView? = null
    private var remoteVideoView: CallVideoView? = null

    private var callId = ""
    private var peerId = ""
    private var caller = false
    /**
     * Incremented in `finish`. Async work captures it at the start and drops its result if the
     * number has changed, meaning the call it served is over.
     */
    private var generation = 0
    /**
     * One-shot guard for `mediaReady`, reset per call in `resetCallFlags` and `finish`.
     */
    private var mediaStarted = false
    /**
     * Set when the end came from the peer or was already sent, so `finish` does not send another
     * end back.
     */
    private var suppressEnd = false
    /**
     * `elapsedRealtime` deadlines. Zero means not armed. `callTimeoutAt` covers ringing and
     * answering, and `connectingSince` feeds the connecting watchdog.
     */
    private var callTimeoutAt = 0L
    private var connectingSince = 0L

    /**
     * Call start in seconds since the epoch, as agreed by both sides. The smaller of the local and
     * peer values wins so both timers show the same duration.
     */
    private var syncedEpoch = 0.0
    private var playedConnect = false
    private var startPending = false
    private var didSendTimerSync = false
    /**
     * Incremented for each hold and each early clear. A pending hold callback runs only while its
     * token is still the latest.
     */
    private var endedToken = 0
    // Adaptive quality state, reset per call.
    private var quality: CallVideoProfile.Quality? = null
    private var betterReadings = 0
    private var qualityTicks = 0
    /**
     * Counter values from the previous sample, used to compute deltas for each sampling window.
     * They are reset per call.
     */
    private var lastLevelFrames = 0
    private var lastLevelLost = 0
    private var lastVideoDropped = 0
    private var lastPeerKeyframeRequests = 0
    /**
     * Minimum zoom factors read from the cameras by `probeBackZoom`. They stay at 1 until probed.
     */
    private var backZoomMin = 1f
    private var frontZoomMin = 1f
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * True while the call runs with its full-screen UI hidden behind the mini bar. `openUi`,
     * `expand` and `finish` clear it.
     */
    var minimized = false

    /**
     * Returns the latest snapshot. Snapshots are replaced, not changed, so callers can keep the
     * one they got.
     */
    fun current() = state

    fun minimize() {
        // The call keeps running. Only its UI closes, and the mini bar and service notification
        // are refreshed to reflect that.
        minimized = true
        CallLayer.dismiss()
        (CallLayer.foreground as? CallActivity)?.finish()
        CallMiniBarHost.sync()
        CallService.refresh()
    }

    // Notifications stay quiet only while the call has an on-screen surface.
    // A locked phone has no surface, so it must announce the call instead.
    fun notificationQuiet(): Boolean {
        // Checked in order. A minimized or finished call is never quiet, and a foreground
        // `CallActivity` always is. A locked screen is not quiet; otherwise the result depends on
        // whether the in-app layer is showing.
        if (minimized || !visible()) return false
        if (CallLayer.foreground is CallActivity) return true
        val context = AndroidUtilities.appContext
        if (context != null && screenLocked(context)) return false
        return CallLayer.showing()
    }

    // True while the keyguard is up or the screen is off.
    fun screenLocked(context: Context): Boolean {
        val keyguard = context.getSystemService(KeyguardManager::class.java)
        // A missing `KeyguardManager` counts as unlocked and a missing `PowerManager` as
        // interactive, so either missing service leads to "not locked".
        if (keyguard?.isKeyguardLocked == true) return true
        val power = context.getSystemService(PowerManager::class.java)
        return power != null && !power.isInteractive
    }

    fun expand() {
        // Does nothing without a live call. If no activity is in the foreground, only the service
        // is refreshed.
        if (!visible()) return
        minimized = false
        CallMiniBarHost.sync()
        val root = CallLayer.foreground
        if (root != null) CallLayer.show(root) else CallService.refresh()
    }

    fun start(context: Context, id: String, name: String, avatar: String, video: Boolean) {
        // Calls to cloud chats are refused with a toast before any state changes.
        if (id.isEmpty()) return
        if (cloudPeer(id)) {
            toast("Звонки в облачный чат недоступны")
            return
        }
        // A no-connection card still on screen is dropped so a new call can start at once. Any
        // other non-idle phase means a call is already running, and the gesture is ignored.
        if (state.phase == CallPhase.ENDED) clearEnded()
        if (state.phase != CallPhase.IDLE) return
        if (offline(context)) {
            presentNoConnection(context, id, name, avatar)
            return
        }
        // Two call gestures can land in the same moment; only the first may
        // proceed, or the outgoing UI would be built twice.
        if (startPending) return
        // Cleared inside `resolve`. Until then every further `start` returns at the check above.
        startPending = true
        val self = AccountSession.userId
        var resolved = false
        // The timeout, the self-call shortcut and the server answer all feed this one closure. The
        // `resolved` flag lets only the first decide. For example, a privacy answer arriving at 5
        // s loses to the 4 s UNREACHABLE timer.
        lateinit var resolve: (Gate) -> Unit
        resolve = { decision: Gate ->
            if (!resolved) {
                resolved = true
                startPending = false
                if (state.phase == CallPhase.ENDED) clearEnded()
                // Checked again after the wait, because a push ring may have started an incoming
                // call in the meantime. If so, the decision is dropped.
                if (state.phase == CallPhase.IDLE) when (decision) {
                    Gate.ALLOWED -> beginOutgoing(context, id, name, avatar, video)
                    Gate.FORBIDDEN -> toast("Пользователь запретил звонки")
                    Gate.UNREACHABLE -> presentNoConnection(context, id, name, avatar)
                }
            }
        }
        // Bound the wait for the privacy answer so the UI never freezes.
        main.postDelayed({ resolve(Gate.UNREACHABLE) }, PRIVACY_GATE_MS)
        // With no signed-in user, or when calling one's own account, there is no privacy check.
        if (self.isEmpty() || self == id) {
            resolve(Gate.ALLOWED)
            return
        }
        // Only an explicit false forbids the call. A failed request counts as allowed.
        ServerApi.privacyAllows("calls", self, id) { result ->
            main.post { resolve(if (result.getOrNull() == false) Gate.FORBIDDEN else Gate.ALLOWED) }
        }
    }

    // Outcome of the pre-call check; decides which UI the gesture leads to.
    private enum class Gate { ALLOWED, FORBIDDEN, UNREACHABLE }

    private fun beginOutgoing(context: Context, userId: String, name: String, avatarUrl: String, video: Boolean) {
        caller = true
        // A fresh upper-case UUID identifies the call. `callIdsMatch` later compares ids ignoring
        // case, so the peer may echo it in any case.
        callId = UUID.randomUUID().toString().uppercase(Locale.US)
        peerId = userId
        // Also tears down any media state left from a previous call.
        resetCallFlags()
        // The snapshot asks for the camera only when video was requested and the permission is
        // already granted. A missing permission just gives a video call with the camera off.
        val cameraAllowed = video && cameraGranted(context)
        state = CallSnapshot(
            phase = CallPhase.OUTGOING,
            peerId = userId,
            name = name.ifBlank { "Звонок" },
            avatarUrl = avatarUrl,
            video = video,
            cameraOn = cameraAllowed,
            speaker = video,
            status = if (video) "Видеозвонок..." else "Звоним...",
        )
        Log.i(TAG, "outgoing ${if (video) "video " else ""}call $callId to $peerId")
        // The UI opens before audio and the service start, so the outgoing screen appears at once.
        publish()
        openUi(context)
        CallAudio.start(context, video)
        CallAudio.playRingback(video)
        CallService.start(context)
        CallTelecom.placeOutgoing(context, callId, state.name, video)
        if (cameraAllowed) startLocalCamera()
        loadProfile()
        // The offer is not sent here. `mediaReady` starts it, and the 60 s timeout runs from this
        // moment whatever happens next.
        callTimeoutAt = SystemClock.elapsedRealtime() + CALL_TIMEOUT_MS
        armTimers()
        watchNetwork(context)
    }

    fun ingest(text: String): Boolean {
        // Malformed JSON returns false so the caller can treat the text as something else.
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return false
        val eventObject = root.optJSONObject("event")
        // A signal may arrive wrapped under "event" or at the top level. A wrapped one is tried
        // first, and anything that is neither is rejected.
        val event = when {
            eventObject?.let(::isSignal) == true -> eventObject
            isSignal(root) -> root
            else -> return false
        }
        // Returning true only means the text was recognized. It is handled later, on the main
        // thread.
        main.post { onEvent(event) }
        return true
    }

    fun mediaReady(@Suppress("UNUSED_PARAMETER") context: Context) {
        // Acts only for the caller while ringing out, and only once per call.
        if (!mediaStarted && state.phase == CallPhase.OUTGOING && caller) {
            mediaStarted = true
            startSecureOutgoingOffer()
        }
    }

    fun accept() {
        // `answering` stops a second tap, or a second answer route, from starting another answer
        // attempt while one is in progress.
        if (state.phase != CallPhase.INCOMING || answering) return
        val context = AndroidUtilities.appContext ?: return
        answering = true
        CallAudio.stopTones()
        state = state.copy(
            phase = CallPhase.CONNECTING,
            status = "Подключение...",
            level = 2,
        )
        // The timeout restarts from the answer, and `connectingSince` arms the connecting watchdog
        // in `watch`.
        connectingSince = SystemClock.elapsedRealtime()
        callTimeoutAt = connectingSince + CALL_TIMEOUT_MS
        hasSentOfferOrAnswer = false
        isCallConnected = false
        publish()
        // Promote the foreground service now that the user has answered.
        CallService.promote(context)
        CallTelecom.markActive()
        CallAudio.start(context, state.speaker)
        watchNetwork(context)
        // Captured so the callbacks below can tell whether the call ended while they were waiting.
        val session = generation
        // The caller's offer may not have arrived yet: a ring push carries no
        // descriptor. Fetch the latest events instead of waiting forever.
        ensureIncomingOffer(session, 8) { present ->
            if (session != generation) return@ensureIncomingOffer
            // After about eight fetches one second apart with no offer, the call fails and an end
            // goes to the caller.
            if (!present) {
                Log.w(TAG, "accept without a usable offer")
                answering = false
                markDismissed(callId)
                finish("Call failed", sendEnd = true, local = true)
                return@ensureIncomingOffer
            }
            // Any failure to derive, open or deliver the answer reaches `failSecureCallSetup`,
            // which ends as no connection when offline and as a failed call otherwise.
            sendSecureAnswer(session) { sent ->
                if (session != generation) return@sendSecureAnswer
                answering = false
                if (!sent) failSecureCallSetup()
            }
        }
    }

    fun hangUp(fromSystem: Boolean = false) {
        // On the ended card, hanging up only clears the card early.
        if (state.phase == CallPhase.ENDED) {
            clearEnded()
            publish()
            return
        }
        if (!visible()) return
        // Traced: a caller hanging up before any connection sends "cancelled", a callee sends
        // "declined", and a connected call sends "Call ended". The status is also the end reason
        // sent to the peer.
        val neverAnswered = !isCallConnected && state.connectedAt <= 0L
        val status: String
        when {
            neverAnswered && caller -> status = "cancelled"
            neverAnswered -> status = "declined"
            else -> status = "Call ended"
        }
        // Recording the id first means a push or history offer for this call, arriving later, is
        // ignored.
        markDismissed(callId)
        finish(status, sendEnd = true, fromSystem = fromSystem, local = true)
    }

    fun toggleMute() = setMuted(!state.muted)

    // Mirrors the mute state into the media session and the UI.
    fun setMuted(muted: Boolean) {
        // No-op with no live call, or when the state already matches.
        if (!visible() || state.muted == muted) return
        secureMedia?.isMuted = muted
        state = state.copy(muted = muted)
        publish()
    }

    // Routes: 0 earpiece, 1 speaker, 2 Bluetooth. Cycles earpiece → speaker →
    // Bluetooth (when available) → earpiece.
    fun toggleSpeaker() {
        // The route read from `CallAudio` decides the next one. Speaker with Bluetooth connected
        // goes to 2, speaker without it goes to 0, and earpiece goes to 1.
        val context = AndroidUtilities.appContext ?: return
        val next = when (CallAudio.current()) {
            1 -> if (CallAudio.bluetoothAvailable(context)) 2 else 0
            2 -> 0
            else -> 1
        }
        CallAudio.setRoute(next)
        // Both UI flags are derived from the chosen route, so they never claim speaker and
        // Bluetooth at once.
        state = state.copy(
            speaker = next == 1,
            bluetooth = next == 2,
        )
        publish()
    }

    // Held to the ear the screen dims; held away it lights up again. Only on
    // the earpiece route with no video on screen.
    fun setNear(near: Boolean) {
        val context = AndroidUtilities.appContext ?: return
        // The earpiece case requires no call video shown or sent and the speaker off. Otherwise
        // `near` is passed as false, so the screen never dims during video.
        val earpiece = visible() && !state.speaker && !state.cameraOn &&
            !state.remoteCamera && !state.sharing
        CallAudio.setNearEar(context, near && earpiece)
    }

    fun toggleCamera(context: Context) {
        // A camera can be turned on only during OUTGOING, CONNECTING or ACTIVE, never while
        // ringing in, and never for cloud peers.
        if (!visible() || cloudPeer() || state.phase == CallPhase.INCOMING) return
        // Two camera sources cannot run at once, so the camera takes over from
        // the screen just as the screen takes over from the camera.
        if (state.sharing) stopSharing(resumeCamera = false)
        if (state.cameraOn) {
            // The UI flag is cleared before the capture stops, so the snapshot never shows a stale
            // camera.
            state = state.copy(cameraOn = false)
            publish()
            stopLocalCamera()
            return
        }
        // Missing permission silently leaves the camera off; asking for it is left to the caller.
        if (!cameraGranted(context)) return
        // The chime plays only once connected and only when the peer is not already sending video.
        if (state.connectedAt > 0 && !state.remoteCamera) CallAudio.playVideoOn()
        state = state.copy(video = true, cameraOn = true)
        // The first camera of a call moves audio off the earpiece, unless the
        // user already picked a route.
        if (!cameraEverOn && !state.speaker && !state.bluetooth) {
            CallAudio.setRoute(1)
            state = state.copy(speaker = true)
        }
        publish()
        CallService.promote(context)
        startLocalCamera()
    }

    // Front ↔ rear; the zoom follows the selected lens.
    fun switchCamera() {
        // Ignored while sharing, because the camera is not capturing then.
        if (!visible() || !state.cameraOn || state.sharing) return
        val front = !state.frontCamera
        state = state.copy(frontCamera = front)
        publish()
        // The zoom is pushed before the restart so the new lens starts at its own floor.
        pushZoom()
        videoPipeline?.startCamera(front)
    }

    // HD overrides the adaptive profile. Turning it on needs premium; returns
    // false when nothing was switched.
    fun toggleHd(): Boolean {
        // Turning HD off never needs premium; only turning it on is checked.
        if (!visible()) return false
        if (!state.hd && !PremiumStore.require("hdCalls")) return false
        state = state.copy(hd = !state.hd)
        Log.i(TAG, if (state.hd) "HD mode ON" else "HD mode OFF")
        // A pending improvement streak is dropped, because the profile below changes at once.
        betterReadings = 0
        publish()
        applyVideoProfile()
        return true
    }

    // Wide-angle is offered only for the rear camera, and only where the
    // device actually has one.
    fun selectBackZoom(half: Boolean) {
        // Ignored while sharing, on the front camera, or without an ultra-wide lens.
        if (state.sharing || state.frontCamera || !state.ultraWideAvailable) return
        if (state.backZoomHalf == half) return
        state = state.copy(backZoomHalf = half)
        publish()
        pushZoom()
    }

    // The zoom floor depends on the device's lenses, so it is read from the
    // camera itself.
    fun probeBackZoom(context: Context) {
        // The floors are stored even when no call is live, so `pushZoom` has them later.
        backZoomMin = CallCameraCapture.minZoom(context, false)
        frontZoomMin = CallCameraCapture.minZoom(context, true)
        // A back floor under 0.95, such as 0.5, marks the ultra-wide as available; a floor of 1.0
        // does not.
        val available = backZoomMin < 0.95f
        if (state.ultraWideAvailable == available || !visible()) return
        state = state.copy(
            ultraWideAvailable = available,
            backZoomHalf = state.backZoomHalf && available,
        )
        publish()
    }

    private fun pushZoom() {
        // The front camera uses its own floor. The rear uses its floor only when half zoom is
        // selected, otherwise 1×. For example, back floor 0.6 with half on gives 0.6.
        videoPipeline?.setZoom(
            when {
                state.frontCamera -> frontZoomMin
                state.backZoomHalf -> backZoomMin
                else -> 1f
            },
        )
    }

    // Sharing replaces the camera as the outgoing video source.
    fun shareScreen(context: Context, resultCode: Int, data: Intent) {
        // Ignored without a live call, for cloud peers, while ringing in, or when already sharing.
        if (!visible() || cloudPeer() || state.phase == CallPhase.INCOMING ||
            state.sharing
        ) {
            return
        }
        if (!PremiumStore.require("screenShare")) return
        // The service must enter projection mode before `getMediaProjection` is called. On every
        // later failure, `endProjection` undoes that.
        if (!CallService.beginProjection()) {
            toast("Не удалось начать демонстрацию экрана")
            return
        }
        val manager = context.getSystemService(MediaProjectionManager::class.java)
        // A failed projection grant becomes null here instead of throwing.
        val projection = runCatching { manager?.getMediaProjection(resultCode, data) }
            .getOrNull()
        val pipeline = ensureVideoPipeline()
        if (projection == null || pipeline == null) {
            runCatching { projection?.stop() }
            CallService.endProjection()
            toast("Не удалось начать демонстрацию экрана")
            return
        }
        if (state.connectedAt > 0 && !state.remoteCamera && !state.cameraOn) CallAudio.playVideoOn()
        // The camera capture stops, but `cameraOn` stays set so `stopSharing` can resume it.
        pipeline.stopCamera()
        state = state.copy(video = true, sharing = true)
        if (!cameraEverOn && !state.speaker && !state.bluetooth) {
            CallAudio.setRoute(1)
            state = state.copy(speaker = true)
        }
        // Counts as the first video of the call, so a later camera start does not move the audio
        // route again.
        cameraEverOn = true
        publish()
        // The session learns about the screen before the sharing profile and capture start.
        secureMedia?.setScreenOn(true)
        applyVideoProfile()
        pipeline.startScreen(projection, state.hd, cellular())
        Log.i(TAG, "screen sharing started")
    }

    fun stopSharing() = stopSharing(resumeCamera = true)

    private fun stopSharing(resumeCamera: Boolean) {
        // Does nothing when not sharing. Otherwise it stops the pipeline's screen capture and then
        // runs the shared clean-up.
        if (!state.sharing) return
        videoPipeline?.stopScreen()
        sharingEnded(resumeCamera)
    }

    // Also reached when the pipeline reports that the capture stopped.
    private fun sharingEnded(resumeCamera: Boolean) {
        // The user's stop and the pipeline's own stop callback can both arrive, so the second call
        // returns here.
        if (!state.sharing) return
        Log.i(TAG, "screen sharing stopped")
        state = state.copy(sharing = false)
        publish()
        CallService.endProjection()
        secureMedia?.setScreenOn(false)
        // The outgoing profile switches back before the camera restarts, so the
        // camera is never pushed through the sharing caps it has just left.
        applyVideoProfile()
        // The camera comes back only if it was on before sharing and the stop did not come from
        // `toggleCamera`.
        if (resumeCamera && state.cameraOn) {
            pushZoom()
            videoPipeline?.startCamera(state.frontCamera)
        }
    }

    // Applies the current profile to both the session's limits and the encoder.
    private fun applyVideoProfile() {
        // Both the session limits and the encoder profile come from the same profile object, so
        // they always agree.
        if (!visible()) return
        val cellular = cellular()
        if (state.sharing) {
            // The screen profile gets a fixed 16:9 shape and ignores the adaptive quality.
            val profile = CallVideoProfile.screen(state.hd, cellular, 16, 9)
            secureMedia?.setVideoLimits(CallVideoProfile.limits(profile))
            videoPipeline?.setScreenQuality(state.hd, cellular)
            return
        }
        // While the relay reconnects, the auto profile is chosen as if the call were not
        // connected.
        val connected = isCallConnected && !mediaReconnecting
        val profile = if (state.hd) CallVideoProfile.hd(cellular)
        else CallVideoProfile.auto(quality, cellular, connected)
        secureMedia?.setVideoLimits(CallVideoProfile.limits(profile))
        videoPipeline?.setProfile(profile, state.hd)
    }

    // Improvements need three consecutive good readings so only a real change
    // in conditions reshapes the stream; degradation is reported immediately.
    private fun updateQuality(next: CallVideoProfile.Quality) {
        // Traced with a current level: a better reading bumps the counter and returns until the
        // third one in a row, and only that third is applied. A worse or equal reading resets the
        // counter, and a worse one is applied immediately.
        val current = quality
        if (current != null && next > current && ++betterReadings < QUALITY_UP_WINDOWS) return
        // Reached when a streak completes, a reading is not better, or there is no current level
        // yet; the counter always starts over here.
        betterReadings = 0
        if (current == next) return
        Log.i(TAG, "network quality $current → $next")
        quality = next
        applyVideoProfile()
    }

    private fun cellular(): Boolean {
        // Returns false when no context, manager, active network or capabilities are available.
        val context = AndroidUtilities.appContext ?: return false
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        // Wi-Fi or Ethernet wins even when a cellular transport is also listed, so only a
        // cellular-only network counts as cellular.
        return !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) &&
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    fun attachVideo(local: CallVideoView, remote: CallVideoView) {
        // Views are remembered so a pipeline created later attaches them in `ensureVideoPipeline`.
        localVideoView = local
        remoteVideoView = remote
        videoPipeline?.attachLocal(local)
        videoPipeline?.attachRemote(remote)
    }

    fun detachVideo(local: CallVideoView, remote: CallVideoView) {
        // Compared by identity, so a screen that detaches after a newer one attached does not
        // clear the newer views.
        if (localVideoView === local) {
            localVideoView = null
            videoPipeline?.attachLocal(null)
        }
        if (remoteVideoView === remote) {
            remoteVideoView = null
            videoPipeline?.attachRemote(null)
        }
    }

    private fun cameraGranted(context: Context) =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    private fun ensureVideoPipeline(): CallVideoPipeline? {
        // At most one pipeline exists per call. It is created lazily and released in
        // `stopSecureMedia`.
        videoPipeline?.let { return it }
        val context = AndroidUtilities.appContext ?: return null
        val pipeline = CallVideoPipeline(context)
        // Encoded frames go to whichever session is current, and are dropped while there is none.
        pipeline.onEncoded = { frame -> secureMedia?.sendVideo(frame) }
        pipeline.onRemoteKeyframeNeeded = { secureMedia?.requestRemoteKeyframe() }
        // Remote rendering state drives the remote camera flag.
        pipeline.onRemoteRendering = setOnRemoteRendering@{ active ->
            if (videoPipeline !== pipeline) return@setOnRemoteRendering
            remoteRendering = active
            refreshRemoteCamera()
        }
        pipeline.onCameraFailure = setOnCameraFailure@{ failureContext ->
            if (videoPipeline !== pipeline) return@setOnCameraFailure
            cameraFailed(failureContext)
        }
        pipeline.onScreenStopped = setOnScreenStopped@{
            if (videoPipeline !== pipeline) return@setOnScreenStopped
            // The system can stop the capture on its own.
            sharingEnded(resumeCamera = true)
        }
        // Views are attached before the field is published, so the pipeline never renders without
        // its views.
        localVideoView?.let(pipeline::attachLocal)
        remoteVideoView?.let(pipeline::attachRemote)
        videoPipeline = pipeline
        return pipeline
    }

    private fun startLocalCamera() {
        // Without an app context there is no pipeline, and the camera does not start.
        val pipeline = ensureVideoPipeline() ?: return
        cameraEverOn = true
        // The session flag, profile and zoom are set before capture, so the first frames already
        // use them.
        secureMedia?.setCameraOn(true)
        applyVideoProfile()
        pushZoom()
        // During sharing only the flags are updated. Capture waits until `sharingEnded` resumes
        // the camera.
        if (state.sharing) return
        pipeline.startCamera(state.frontCamera)
    }

    private fun stopLocalCamera() {
        secureMedia?.setCameraOn(false)
        videoPipeline?.stopCamera()
    }

    private fun cameraFailed(detail: String) {
        Log.w(TAG, "camera failed: $detail")
        // The session is told the camera is off even when the UI flag was already off.
        secureMedia?.setCameraOn(false)
        // The toast and snapshot change happen only when the UI still showed the camera on.
        if (!visible() || !state.cameraOn) return
        state = state.copy(cameraOn = false)
        publish()
        toast("Не удалось включить камеру")
    }

    private fun remoteCameraChanged(enabled: Boolean) {
        // Ignored once the call has ended.
        if (!visible()) return
        // `started` is true only on the camera's rising edge while no screen is shown. For
        // example, the peer's camera going on while its screen is already shared gives started
        // false and anyVideo true.
        val wasCamera = peerCameraOn
        peerCameraOn = enabled
        // No chime when the peer's screen is already shown.
        peerVideoChanged(
            started = enabled && !wasCamera && !peerScreenOn,
            anyVideo = enabled || peerScreenOn,
        )
    }

    private fun remoteScreenChanged(enabled: Boolean) {
        if (!visible()) return
        val wasScreen = peerScreenOn
        peerScreenOn = enabled
        peerVideoChanged(
            started = enabled && !wasScreen && !peerCameraOn,
            anyVideo = enabled || peerCameraOn,
        )
    }

    // The one place the peer's video state is decided: `started` plays the
    // chime, no `anyVideo` resets the remote view.
    private fun peerVideoChanged(started: Boolean, anyVideo: Boolean) {
        // When the peer has no video at all, the rendering flag and the remote decoder are reset,
        // so the next stream starts clean.
        if (!anyVideo) {
            remoteRendering = false
            videoPipeline?.resetRemote()
        } else if (started) {
            // The chime plays only once connected and only when this side is not already sending
            // video.
            if (state.connectedAt > 0 && !state.cameraOn && !state.sharing) {
                CallAudio.playVideoOn()
            }
            // Peer video puts the UI into video mode.
            if (!state.video) state = state.copy(video = true)
        }
        // Forced, because `video` may have changed here even when the remote flags did not.
        refreshRemoteCamera(force = true)
    }

    // Publishes only when a flag changed, unless forced.
    private fun refreshRemoteCamera(force: Boolean = false) {
        if (!visible()) return
        // For example, a peer camera signalled on with no frame rendered yet still gives false,
        // until `onRemoteRendering(true)` arrives.
        val remoteCamera = (peerCameraOn || peerScreenOn) && remoteRendering
        if (state.remoteCamera == remoteCamera &&
            state.peerCamera == peerCameraOn &&
            state.peerScreen == peerScreenOn &&
            !force
        ) {
            return
        }
        state = state.copy(
            remoteCamera = remoteCamera,
            peerCamera = peerCameraOn,
            peerScreen = peerScreenOn,
        )
        publish()
    }

    fun ringFromPush(fromUserId: String, callId: String, name: String, avatar: String, video: Boolean) {
        // A push is dropped when a field is blank, when it comes from this account, or when the
        // call id was already dismissed.
        if (fromUserId.isBlank() || callId.isBlank() || fromUserId == AccountSession.userId || isDismissed(callId)) return
        // A fresh push arriving after the previous call announced its end is a
        // new incoming call: force-idle, or it would be rejected and lost.
        if (state.phase == CallPhase.ENDED) clearEnded()
        // Any live call keeps the push from interrupting it.
        if (state.phase != CallPhase.IDLE) return
        val context = AndroidUtilities.appContext ?: return
        // Show the ring first, then fetch this call's events for the offer.
        beginIncoming(context, fromUserId, callId, name, avatar, video)
        // The ring push has no descriptor, so this call's events are fetched and the offer arrives
        // through `deliver` and `onEvent`.
        ServerApi.callEvents(AccountSession.userId, callId) { result ->
            result.getOrNull()?.let(::deliver)
        }
    }

    private fun beginIncoming(context: Context, from: String, id: String, name: String, avatarUrl: String, video: Boolean) {
        // The camera stays off until the user accepts, even for a video ring.
        caller = false
        callId = id
        peerId = from
        resetCallFlags()
        state = CallSnapshot(
            phase = CallPhase.INCOMING,
            peerId = from,
            name = name.ifBlank { "Звонок" },
            avatarUrl = avatarUrl,
            video = video,
            speaker = video,
            status = if (video) "Входящий видеозвонок" else "Входящий звонок",
        )
        Log.i(TAG, "incoming ${if (video) "video " else ""}call $callId from $peerId")
        publish()
        CallTelecom.addIncoming(context, callId, state.name, video)
        CallService.start(context)
        CallAudio.playIncoming(context)
        openUi(context)
        loadProfile()
        // The 60 s timeout runs from the ring, so an unanswered call ends without the caller's
        // end.
        callTimeoutAt = SystemClock.elapsedRealtime() + CALL_TIMEOUT_MS
        armTimers()
    }

    private fun onEvent(event: JSONObject) {
        // Ids may come under either key style, so `text` tries camelCase first and then
        // snake_case.
        val type = event.optString("type").lowercase(Locale.ROOT)
        val eventCallId = event.text("callId", "call_id")
        // End and busy events are checked before the sender filter and the `seen` dedup, so a
        // repeated end is always evaluated.
        if (type == "end" || type == "busy") {
            val mine = state.phase == CallPhase.OUTGOING || state.phase == CallPhase.INCOMING
            // An end with no call id ends only a ringing call. One for another call only marks
            // that id dismissed.
            if (visible() && (sameCall(eventCallId) || (mine && eventCallId.isEmpty()))) {
                suppressEnd = true
                // The peer's reason in "state" becomes the status, falling back to Busy or Call
                // ended by type.
                val status = event.text("state").ifBlank { if (type == "busy") "Busy" else "Call ended" }
                Log.i(TAG, "remote $type $status")
                markDismissed(callId)
                finish(status, sendEnd = false)
            } else if (eventCallId.isNotEmpty()) {
                markDismissed(eventCallId)
            }
            return
        }
        // Events this account sent itself are ignored.
        val sender = event.text("fromUserId", "from_user_id")
        if (sender.isNotEmpty() && sender == AccountSession.userId) return
        // Events without an id get a composite key of call id, type and createdAt. Two events with
        // the same three fields count as one.
        val id = event.optString("id").ifBlank { eventCallId + type + event.optString("createdAt") }
        if (!seen.add(id)) return
        // The oldest id is evicted so the set stays at 512 entries.
        if (seen.size > 512) seen.remove(seen.first())
        // Candidate, camera-state and reconnect pass `isSignal` but have no branch here, so they
        // are ignored after dedup.
        when (type) {
            "offer" -> onOffer(event)
            "answer" -> onAnswer(event)
            "timer-sync" -> onTimerSync(event)
            else -> Unit
        }
    }

    private fun onOffer(event: JSONObject) {
        // Offers with no call id, and offers for dismissed calls, are dropped before any parsing.
        val sdp = event.optString("sdp")
        val offerCallId = event.text("callId", "call_id")
        val fromUserId = event.text("fromUserId", "from_user_id")
        if (offerCallId.isEmpty()) return
        if (isDismissed(offerCallId)) return
        // A blank sdp means the offer arrived without its descriptor, so this call's history is
        // fetched instead. Cloud peers are skipped.
        if (sdp.isBlank()) {
            if (!cloudPeer(fromUserId)) {
                ServerApi.callEvents(AccountSession.userId, offerCallId) { result ->
                    result.getOrNull()?.let(::deliver)
                }
            }
            return
        }
        // Only a V2 descriptor whose own call id matches the event's is accepted. A mismatch, an
        // unsupported version or a foreign payload all become null and are rejected.
        val offer: SecureCallDescriptor? = when (val parsed = SecureCallDescriptor.parse(sdp)) {
            is SecureCallDescriptor.Parsed.V2 ->
                parsed.descriptor.takeIf { callIdsMatch(it.callId, offerCallId) }
            is SecureCallDescriptor.Parsed.Unsupported -> {
                Log.w(TAG, "offer $offerCallId uses descriptor v${parsed.version}")
                null
            }
            SecureCallDescriptor.Parsed.Foreign -> {
                Log.w(TAG, "offer $offerCallId is not a secure call descriptor")
                null
            }
        }
        if (offer == null) {
            rejectUnsupportedOffer(offerCallId, fromUserId)
            return
        }
        // An offer for a different call during a live call is answered busy, and the current call
        // continues.
        if (visible() && !sameCall(offerCallId)) {
            sendBusy(offerCallId, fromUserId)
            return
        }
        val hasVideo = offer.video || event.optBoolean("hasVideo")
        // An offer for the current call is stored only on the callee side, only if none is stored
        // yet and no key exists, and only while ringing or connecting.
        if (visible()) {
            if (!caller && incomingOffer == null && callMediaKey == null &&
                (state.phase == CallPhase.INCOMING || state.phase == CallPhase.CONNECTING)
            ) {
                incomingOffer = offer
                // An audio ring whose offer carries video becomes a video ring and switches to the
                // speaker.
                if (hasVideo && !state.video && state.phase == CallPhase.INCOMING) {
                    state = state.copy(
                        video = true,
                        speaker = true,
                        status = "Входящий видеозвонок",
                    )
                    publish()
                }
                beginIncomingCallKeyPrefetch()
            }
            return
        }
        // No live call: the offer alone starts the incoming call, which covers offers that arrive
        // before or without a push.
        if (state.phase == CallPhase.ENDED) clearEnded()
        val context = AndroidUtilities.appContext ?: return
        val name = event.optString("peerName")
        val avatar = event.optString("peerAvatar")
        beginIncoming(context, fromUserId, offerCallId, name, avatar, hasVideo)
        incomingOffer = offer
        beginIncomingCallKeyPrefetch()
    }

    private fun rejectUnsupportedOffer(incomingCallId: String, fromUserId: String) {
        // The end is sent whatever the state, and the local call ends only if it is this call and
        // still ringing.
        markDismissed(incomingCallId)
        sendEnd(incomingCallId, fromUserId, "Unsupported")
        if (state.phase == CallPhase.INCOMING && sameCall(incomingCallId)) {
            // The end was already sent just above, so `finish` must not send another.
            suppressEnd = true
            finish("Unsupported", sendEnd = false)
        }
    }

    private fun onAnswer(event: JSONObject) {
        // Only the caller handles answers, and only for the current call.
        if (!caller || !sameCall(event.text("callId", "call_id"))) return
        val sdp = event.optString("sdp")
        if (sdp.isBlank()) return
        // A foreign payload is ignored quietly, while a known but unsupported version fails the
        // call.
        val answer = when (val parsed = SecureCallDescriptor.parse(sdp)) {
            is SecureCallDescriptor.Parsed.V2 -> parsed.descriptor
            is SecureCallDescriptor.Parsed.Unsupported -> {
                Log.w(TAG, "answer uses descriptor v${parsed.version}")
                failSecureCallSetup()
                return
            }
            SecureCallDescriptor.Parsed.Foreign -> {
                Log.w(TAG, "answer is not a secure call descriptor")
                return
            }
        }
        if (!callIdsMatch(answer.callId, callId)) {
            Log.w(TAG, "answer descriptor callId ${answer.callId} does not match $callId")
            return
        }
        // Once a derivation has started or a key exists, later copies of the answer are ignored.
        if (remoteMediaAgreed || answerKeyPending || callMediaKey != null) return
        answerKeyPending = true
        deriveCallerKey(answer)
    }

    // Derives the caller's media key once the callee's identity key is known.
    private fun deriveCallerKey(answer: SecureCallDescriptor) {
        // Everything the derivation needs is captured now, because the call may end while the peer
        // identity is loading.
        val exchange = callKeyExchange
        val localUserId = AccountSession.userId
        val remoteUserId = peerId
        val session = generation
        // The exchange is dropped when the call ends; without it there is no
        // ephemeral left to derive the secret from.
        if (exchange == null || localUserId.isEmpty() || remoteUserId.isEmpty()) {
            answerKeyPending = false
            failSecureCallSetup()
            return
        }
        resolvePeerCallIdentity(remoteUserId, answer.device) { identity ->
            if (session != generation) return@resolvePeerCallIdentity
            if (identity == null) {
                answerKeyPending = false
                failSecureCallSetup()
                return@resolvePeerCallIdentity
            }
            // Key derivation runs on the worker pool; its result comes back on the main thread.
            background({
                val local = SignalProtocol.localIdentity()
                val key = exchange.deriveAsCaller(
                    answer.callId,
                    localUserId,
                    remoteUserId,
                    local.privateKey,
                    identity,
                    answer.ephemeralPublicKey,
                )
                key to local.publicKey
            }) { result ->
                if (session != generation) return@background
                answerKeyPending = false
                // Checked again, because another path may have set the key while derivation ran.
                if (remoteMediaAgreed || callMediaKey != null) return@background
                val derivation = result.getOrElse {
                    Log.w(TAG, "[callKey] caller derivation failed: ${it.message}")
                    failSecureCallSetup()
                    return@background
                }
                val key = derivation.first
                val localIdentity = derivation.second
                callMediaKey = key
                logDerived("caller", key, localIdentity, identity, answer.device)
                // CALLS only when both the offer and the answer name it;
                // otherwise MAIN.
                val relay = if (mediaRelay == SecureCallRelay.CALLS &&
                    answer.relay == SecureCallRelay.CALLS
                ) {
                    SecureCallRelay.CALLS
                } else {
                    SecureCallRelay.MAIN
                }
                // A session already open on CALLS is switched over when the callee answered on
                // MAIN.
                if (relay != mediaRelay) {
                    Log.i(TAG, "callee chose the ${relay.name} relay")
                    mediaRelay = relay
                    secureMedia?.switchRelay(relay)
                }
                // Returns at once if the session was already opened after the offer was sent.
                // Otherwise it opens now with the key.
                openSecureMediaSession()
                secureMedia?.install(key)
                applySecureRemoteAnswer()
            }
        }
    }

    private fun applySecureRemoteAnswer() {
        if (!visible()) return
        // This completes the caller's audio preconditions: key, delivered offer and agreement.
        remoteMediaAgreed = true
        CallAudio.stopTones()
        // From here the connecting watchdog, not the call timeout, limits the wait for the first
        // frame.
        callTimeoutAt = 0L
        if (state.phase == CallPhase.OUTGOING) {
            state = state.copy(phase = CallPhase.CONNECTING, status = "Подключение...", level = 2)
            connectingSince = SystemClock.elapsedRealtime()
            publish()
        }
        startSecureMediaAudioIfReady("answer")
    }

    private fun startSecureOutgoingOffer() {
        // Runs once per call, and only while the caller is still ringing out.
        if (offerStarted || !caller || state.phase != CallPhase.OUTGOING) return
        offerStarted = true
        val generationAtStart = generation
        val localCallId = callId
        val remotePeerId = peerId
        // The relay probe runs in parallel with the key lookup.
        val relayProbe = probeRelay()
        // Only the number of bundles matters here. It confirms the callee can receive a secure
        // call at all.
        background({ SignalProtocol.callIdentityBundles(remotePeerId).size }, BUNDLE_LOOKUP_MS) { result ->
            if (generationAtStart != generation || state.phase != CallPhase.OUTGOING) return@background
            val callees = result.getOrElse {
                Log.w(TAG, "callee key lookup failed: ${it.message}")
                // Offline: the no-connection ending covers it, no toast.
                if (!offline()) {
                    toast("Не удалось получить ключи шифрования собеседника")
                }
                failSecureCallSetup()
                return@background
            }
            if (callees == 0) {
                // No confirmed peer identity → no derivation and no fallback.
                Log.w(TAG, "callee $remotePeerId has no published call identity")
                toast("Нельзя позвонить: у собеседника нет ключей шифрования")
                failSecureCallSetup()
                return@background
            }
            // The probe has no timeout of its own. A failed probe falls back to MAIN.
            background({ relayProbe.get() }) { relayResult ->
                if (generationAtStart != generation || state.phase != CallPhase.OUTGOING) {
                    return@background
                }
                val relay = relayResult.getOrDefault(SecureCallRelay.MAIN)
                sendSecureOffer(generationAtStart, localCallId, relay)
            }
        }
    }

    private fun probeRelay(): Future<SecureCallRelay> {
        // A missing context gives MAIN without probing. The result is a Future so callers can
        // start it early and wait later.
        val context = AndroidUtilities.appContext
        return work.submit(Callable {
            if (context == null) SecureCallRelay.MAIN else SecureCallRelay.reachable(context)
        })
    }

    private fun sendSecureOffer(session: Int, localCallId: String, relay: SecureCallRelay) {
        // A fresh ephemeral key pair is made for each offer and kept in `callKeyExchange` for the
        // answer.
        val exchange = SecureCallKeyExchange()
        callKeyExchange = exchange
        mediaRelay = relay
        // The descriptor carries version 2, the video flag and the chosen relay, so the callee can
        // agree on them.
        val descriptor = SecureCallDescriptor(localCallId, exchange.ephemeralPublicKey, 2, state.video, relay)
        sendSignal("offer", descriptor.getSignalingText()) { sent ->
            if (session != generation || state.phase != CallPhase.OUTGOING) return@sendSignal
            if (!sent) {
                // An undelivered offer can never reach the peer.
                Log.w(TAG, "offer could not be delivered")
                endWithNoConnection()
                return@sendSignal
            }
            // The session opens only after the server accepted the offer. Audio still waits for
            // the answer's key.
            hasSentOfferOrAnswer = true
            Log.i(TAG, "secure offer sent callId=$localCallId relay=${relay.name}")
            openSecureMediaSession()
            startSecureMediaAudioIfReady("offer sent")
        }
    }

    // Fetches the caller's identity key while ringing so the answer does not
    // wait for it.
    private fun beginIncomingCallKeyPrefetch() {
        // Without a stored offer there is nothing to prefetch.
        val offer = incomingOffer ?: return
        val session = generation
        // Warm the relay probe for a CALLS offer.
        if (offer.relay == SecureCallRelay.CALLS) probeRelay()
        resolvePeerCallIdentity(peerId, offer.device) { identity ->
            if (session != generation) return@resolvePeerCallIdentity
            if (identity == null) {
                Log.w(TAG, "caller identity prefetch failed, retrying on answer")
                return@resolvePeerCallIdentity
            }
            // A resolved identity lets the callee count as agreed even before answering.
            remoteMediaAgreed = true
        }
    }

    private fun ensureIncomingOffer(session: Int, retries: Int, done: (Boolean) -> Unit) {
        // A call that has already ended stops the retry loop silently.
        if (session != generation) return
        if (incomingOffer != null) {
            done(true)
            return
        }
        // For example, starting with 8 retries gives up to eight fetches, one second apart after
        // each reply, before `done(false)`.
        if (retries <= 0) {
            done(false)
            return
        }
        ServerApi.callEvents(AccountSession.userId, callId) { result ->
            main.post {
                result.getOrNull()?.let(::deliver)
                if (session != generation) return@post
                if (incomingOffer != null) {
                    done(true)
                    return@post
                }
                // The retry waits one second after the reply, not after the request.
                main.postDelayed({ ensureIncomingOffer(session, retries - 1, done) }, 1_000L)
            }
        }
    }

    private fun sendSecureAnswer(session: Int, done: (Boolean) -> Unit) {
        // Answering needs a stored offer and both user ids; otherwise `done(false)` reports
        // failure at once.
        val offer = incomingOffer ?: run {
            done(false)
            return
        }
        val remoteUserId = peerId
        val localUserId = AccountSession.userId
        if (localUserId.isEmpty() || remoteUserId.isEmpty()) {
            done(false)
            return
        }
        resolvePeerCallIdentity(remoteUserId, offer.device) { peerIdentity ->
            if (session != generation) return@resolvePeerCallIdentity
            val identity = peerIdentity ?: run {
                done(false)
                return@resolvePeerCallIdentity
            }
            // Set before derivation, so `markCallActiveWithSyncedTimer` can proceed once the
            // answer is sent.
            remoteMediaAgreed = true
            // A key already derived for this call is reused instead of deriving again.
            if (callMediaKey != null) {
                continueAnswer(session, offer, done)
                return@resolvePeerCallIdentity
            }
            background({
                val local = SignalProtocol.localIdentity()
                // The callee makes its own ephemeral key, whose public half goes back in the
                // answer.
                val exchange = SecureCallKeyExchange()
                // Caller id first, callee id second, as on the caller's side.
                val key = exchange.deriveAsCallee(
                    offer.callId,
                    remoteUserId,
                    localUserId,
                    local.privateKey,
                    identity,
                    offer.ephemeralPublicKey,
                )
                Triple(exchange, key, local.publicKey)
            }) { result ->
                if (session != generation) return@background
                val derivation = result.getOrElse {
                    Log.w(TAG, "[callKey] callee derivation failed: ${it.message}")
                    done(false)
                    return@background
                }
                val exchange = derivation.first
                val key = derivation.second
                val localIdentity = derivation.third
                // Keeps the first key if another path set one while this derivation ran.
                if (callMediaKey == null) {
                    callMediaKey = key
                    callKeyExchange = exchange
                    logDerived("callee", key, localIdentity, identity, offer.device)
                }
                continueAnswer(session, offer, done)
            }
        }
    }

    // A CALLS offer is honored only if this device can reach CALLS too;
    // otherwise the answer falls back to MAIN.
    private fun continueAnswer(
        session: Int,
        offer: SecureCallDescriptor,
        done: (Boolean) -> Unit,
    ) {
        // The relay is probed only before a session exists; once a session is open its relay
        // stays.
        if (secureMedia == null && offer.relay == SecureCallRelay.CALLS) {
            val probe = probeRelay()
            background({ probe.get() }) { result ->
                if (session != generation) return@background
                if (secureMedia == null) {
                    mediaRelay = result.getOrDefault(SecureCallRelay.MAIN)
                }
                finishAnswer(session, offer, done)
            }
            return
        }
        // A MAIN offer always gets a MAIN answer.
        if (secureMedia == null) mediaRelay = SecureCallRelay.MAIN
        finishAnswer(session, offer, done)
    }

    private fun finishAnswer(
        session: Int,
        offer: SecureCallDescriptor,
        done: (Boolean) -> Unit,
    ) {
        // Fails without an exchange, because the answer must carry the callee's ephemeral public
        // key.
        val exchange = callKeyExchange ?: run {
            done(false)
            return
        }
        // The session opens on `mediaRelay` before the answer is sent, so the relay named in the
        // answer is the one in use.
        if (!openSecureMediaSession()) {
            done(false)
            return
        }
        // The key is installed before signalling, so the session can decrypt the caller's first
        // frames.
        callMediaKey?.let { secureMedia?.install(it) }
        // The answer names the relay the session was just opened on.
        val descriptor = SecureCallDescriptor(
            offer.callId,
            exchange.ephemeralPublicKey,
            2,
            relay = mediaRelay,
        )
        sendSignal("answer", descriptor.getSignalingText()) { sent ->
            if (session != generation) return@sendSignal
            // A call that ended while the answer was in flight also counts as a failed answer.
            if (!sent || !visible()) {
                done(false)
                return@sendSignal
            }
            hasSentOfferOrAnswer = true
            Log.i(TAG, "secure answer sent callId=$callId")
            startSecureMediaAudioIfReady("answer sent")
            // The first peer frame may have come before the answer was delivered. If so, the call
            // is marked active now.
            if (isCallConnected) markCallActiveWithSyncedTimer()
            done(true)
        }
    }

    private fun resolvePeerCallIdentity(userId: String, deviceId: Int, done: (ByteArray?) -> Unit) {
        // A cached key answers at once, synchronously, inside this call.
        peerIdentityKey?.let {
            done(it)
            return
        }
        // Concurrent requests join the waiter list, so only one lookup runs. Its device id is the
        // first requester's.
        peerIdentityWaiters += done
        if (peerIdentityLoading) return
        peerIdentityLoading = true
        val session = generation
        // A result for an ended call is dropped without notifying the waiters.
        background({ SignalProtocol.callIdentityKey(userId, deviceId) }) { result ->
            if (session != generation) return@background
            peerIdentityLoading = false
            // A failure leaves the cache empty, so the next request looks the key up again.
            result.getOrNull()?.let { peerIdentityKey = it } ?: Log.w(
                TAG,
                "[callKey] peer identity for $userId/$deviceId unavailable: ${result.exceptionOrNull()?.message}",
            )
            // Waiters run after the loading flag is cleared.
            val waiters = peerIdentityWaiters.toList()
            peerIdentityWaiters.clear()
            waiters.forEach { waiter -> waiter(result.getOrNull()) }
        }
    }

    // Logs only fingerprints, never key material.
    private fun logDerived(
        role: String,
        key: SecureCallMediaKey,
        localIdentity: ByteArray,
        remoteIdentity: ByteArray,
        remoteDeviceId: Int,
    ) {
        // Fingerprints identify both identity keys and the media key in the log, so the two sides'
        // logs can be compared.
        Log.i(
            TAG,
            "[callKey] $role derived key fp=${key.fingerprint} callId=${key.callId}" +
                " localIK=${SecureCallCrypto.fingerprint(localIdentity)}" +
                " peerIK=${SecureCallCrypto.fingerprint(remoteIdentity)}" +
                " peerDevice=$remoteDeviceId",
        )
    }

    private fun openSecureMediaSession(): Boolean {
        // Safe to call repeatedly: an open session is returned as is, and only the first call
        // creates one.
        if (secureMedia != null) return true
        val context = AndroidUtilities.appContext ?: return false
        val localUserId = AccountSession.userId
        // Fails without a call id or a signed-in user, and callers then treat the answer or offer
        // as failed.
        if (callId.isEmpty() || localUserId.isEmpty()) return false
        val session = SecureCallMediaSession(context, callId, localUserId, caller, mediaRelay)
        Log.i(TAG, "joining call-media relay=${mediaRelay.name} callId=$callId")
        session.isMuted = state.muted
        // Each callback first checks that this session is still the current one, so a session that
        // failed or was replaced is ignored.
        session.onFirstPeerFrame = setOnFirstPeerFrame@{
            if (secureMedia !== session) return@setOnFirstPeerFrame
            secureMediaDidReceiveFirstFrame()
        }
        session.onFailure = setOnFailure@{ reason, transport ->
            if (secureMedia !== session) return@setOnFailure
            secureMediaDidFail(reason, transport)
        }
        session.onReconnecting = setOnReconnecting@{
            if (secureMedia !== session) return@setOnReconnecting
            secureMediaReconnecting(true)
        }
        session.onReconnected = setOnReconnected@{
            if (secureMedia !== session) return@setOnReconnected
            secureMediaReconnecting(false)
        }
        session.onTransportChange = setOnTransportChange@{ wordOfMouth ->
            if (secureMedia !== session || state.p2p == wordOfMouth) return@setOnTransportChange
            state = state.copy(p2p = wordOfMouth)
            publish()
        }
        session.onRelayChange = setOnRelayChange@{ relay ->
            if (secureMedia !== session) return@setOnRelayChange
            // The session failed over to another relay mid-call.
            Log.i(TAG, "secure media moved to relay=${relay.name} mid-call")
            mediaRelay = relay
        }
        session.onRemoteCamera = setOnRemoteCamera@{ enabled ->
            if (secureMedia !== session) return@setOnRemoteCamera
            remoteCameraChanged(enabled)
        }
        session.onRemoteScreen = setOnRemoteScreen@{ enabled ->
            if (secureMedia !== session) return@setOnRemoteScreen
            remoteScreenChanged(enabled)
        }
        session.onVideoFrame = { frame -> videoPipeline?.pushRemote(frame) }
        session.onKeyframeNeeded = { videoPipeline?.requestKeyframe() }
        session.onVideoRate = { fps, bitrate -> videoPipeline?.setRate(fps, bitrate) }
        // The new session starts with the current camera and screen flags, so the peer learns them
        // from the start.
        session.setCameraOn(state.cameraOn)
        session.setScreenOn(state.sharing)
        // Installs the key when it already exists, as on the callee side. The caller installs its
        // key later, in `deriveCallerKey`.
        callMediaKey?.let(session::install)
        // The pipeline exists before the session can deliver video.
        ensureVideoPipeline()
        // The field is set before `applyVideoProfile`, so the limits reach this session.
        secureMedia = session
        applyVideoProfile()
        secureMediaAudioStarted = false
        // Connecting comes last, after every callback is wired.
        session.connect()
        Log.i(TAG, "secure media session opened callId=$callId caller=$caller")
        return true
    }

    private fun startSecureMediaAudioIfReady(reason: String) {
        // Needs a session, agreement, a key, a delivered offer or answer, and audio not yet
        // started. Whichever of those arrives last starts audio.
        val session = secureMedia ?: return
        // Traced for the caller: the offer is sent with no key yet, so this returns. When the
        // answer's key is derived, `applySecureRemoteAnswer` passes every check and audio starts.
        if (!remoteMediaAgreed || callMediaKey == null || !hasSentOfferOrAnswer || secureMediaAudioStarted) return
        secureMediaAudioStarted = true
        Log.i(TAG, "secure media audio start ($reason)")
        session.startAudio()
    }

    private fun secureMediaDidReceiveFirstFrame() {
        // A frame that arrives after the call ended is ignored.
        if (!visible()) return
        Log.i(TAG, "first peer frame")
        isCallConnected = true
        // The call now counts as connected, so both the timeout and the connecting watchdog are
        // disarmed.
        callTimeoutAt = 0L
        connectingSince = 0L
        CallAudio.stopTones()
        if (!playedConnect) {
            playedConnect = true
            CallAudio.playConnected()
        }
        markCallActiveWithSyncedTimer()
    }

    private fun markCallActiveWithSyncedTimer() {
        // Needs a first frame and agreement. The callee also needs its answer delivered, so the
        // call never goes active before the caller can derive the key.
        if (!visible() || !isCallConnected || !remoteMediaAgreed || (!caller && !hasSentOfferOrAnswer)) return
        val phaseChanged = state.phase != CallPhase.ACTIVE
        if (phaseChanged) {
            CallTelecom.markActive()
            // The route is applied again on becoming active, from the UI flags: speaker 1,
            // Bluetooth 2, otherwise 0.
            CallAudio.setRoute(
                when {
                    state.speaker -> 1
                    state.bluetooth -> 2
                    else -> 0
                },
            )
            state = state.copy(
                phase = CallPhase.ACTIVE,
                status = if (mediaReconnecting) "Переподключение..." else "",
                level = if (mediaReconnecting) 1 else 4,
            )
        }
        // Without a peer epoch, the local wall clock becomes the call start.
        if (syncedEpoch <= 0.0 && state.connectedAt == 0L) syncedEpoch = System.currentTimeMillis() / 1000.0
        applySyncedEpoch()
        publish()
        if (phaseChanged) applyVideoProfile()
        // The epoch is sent to the peer only once per call.
        if (!didSendTimerSync && syncedEpoch > 0) {
            didSendTimerSync = true
            sendTimerSync(syncedEpoch)
        }
    }

    private fun applySyncedEpoch() {
        // Nothing is applied while no epoch is known.
        if (syncedEpoch <= 0) return
        val epochMs = (syncedEpoch * 1000).toLong()
        // The earlier start wins. For example, a local 1000.5 s and a peer 999.8 s give
        // `connectedAt` 999800 ms.
        if (state.connectedAt == 0L || epochMs < state.connectedAt) {
            state = state.copy(connectedAt = epochMs)
        }
    }

    private fun onTimerSync(event: JSONObject) {
        // Ignores other calls and values that do not parse. Epochs of 1.0 or below are treated as
        // unset.
        if (!sameCall(event.text("callId", "call_id"))) return
        val epoch = event.text("state").toDoubleOrNull() ?: return
        if (epoch <= 1.0) return
        syncedEpoch = if (syncedEpoch > 0) min(syncedEpoch, epoch) else epoch
        // Once active, only the timer moves. Before that, the sync may also be what makes the call
        // active.
        if (state.phase == CallPhase.ACTIVE) {
            applySyncedEpoch()
            publish()
            return
        }
        markCallActiveWithSyncedTimer()
    }

    private fun sendTimerSync(epoch: Double) {
        val localUserId = AccountSession.userId
        // Sent without retry, and its result is not checked.
        if (localUserId.isEmpty() || callId.isEmpty() || peerId.isEmpty()) return
        val event = JSONObject()
            .put("callId", callId)
            .put("fromUserId", localUserId)
            .put("toUserId", peerId)
            .put("type", "timer-sync")
            .put("state", String.format(Locale.US, "%.3f", epoch))
        ServerApi.postCallEvent(event) { }
    }

    private fun secureMediaReconnecting(reconnecting: Boolean) {
        // The flag is kept even after the call ends; only the UI part below is skipped.
        if (mediaReconnecting == reconnecting) return
        mediaReconnecting = reconnecting
        if (!visible()) return
        // A connected call says it is reconnecting and plays the reconnect sound, while a call
        // still setting up keeps the connecting text.
        if (reconnecting) {
            Log.i(TAG, "media relay reconnecting")
            if (isCallConnected) CallAudio.startReconnect()
            state = state.copy(
                level = 1,
                status = if (isCallConnected) "Переподключение..." else "Подключение...",
            )
        } else {
            Log.i(TAG, "media relay reconnected")
            CallAudio.stopReconnect()
            // Recovery sets level 3 for active calls; quality sampling adjusts it later.
            state = when (state.phase) {
                CallPhase.ACTIVE -> state.copy(
                    level = 3,
                    status = "",
                )
                CallPhase.CONNECTING -> state.copy(
                    level = 2,
                    status = "Подключение...",
                )
                else -> state
            }
        }
        publish()
        // The auto profile depends on the reconnecting state.
        applyVideoProfile()
    }

    private fun secureMediaDidFail(reason: String, transport: Boolean) {
        // `mediaRelay` is logged before clean-up, so the log shows the relay that failed.
        Log.w(TAG, "secure media failed: $reason transport=$transport relay=${mediaRelay.name}")
        // A transport failure on CALLS marks that relay unreachable.
        if (transport && mediaRelay == SecureCallRelay.CALLS) SecureCallRelay.noteUnreachable()
        // Dropping the field makes the callbacks of the failed session no-ops.
        secureMedia = null
        if (state.p2p) state = state.copy(p2p = false)
        secureMediaAudioStarted = false
        mediaReconnecting = false
        CallAudio.stopReconnect()
        // A session failing after the call ended only cleans up here.
        if (!visible()) return
        // Transport failures end as no connection; others as a failed call.
        if (transport) {
            endWithNoConnection()
            return
        }
        markDismissed(callId)
        finish("Call failed", sendEnd = true, local = true)
    }

    private fun failSecureCallSetup() {
        // Ignored once the call is no longer live.
        if (!visible()) return
        // Offline devices get the no-connection ending.
        if (offline()) {
            endWithNoConnection()
            return
        }
        markDismissed(callId)
        finish("Call failed", sendEnd = true, local = true)
    }

    // Ends the call and holds the no-connection card briefly.
    private fun endWithNoConnection() {
        // A call that has already ended is left as is.
        if (!visible()) return
        Log.i(TAG, "ending call: no connection")
        markDismissed(callId)
        // The usual end sound is skipped because the no-connection sound plays instead, and the
        // card stays as ENDED for `ENDED_HOLD_MS`.
        finish(NO_CONNECTION, sendEnd = true, local = true, playEnd = false, holdMs = ENDED_HOLD_MS)
        CallAudio.playNoConnection()
    }

    // Offline at the moment the call would start: nothing is placed, only the
    // ended card is shown and then cleared.
    private fun presentNoConnection(context: Context, userId: String, name: String, avatarUrl: String) {
        // No call id, service or timers are set up: the snapshot goes straight to ENDED.
        Log.i(TAG, "no connection, call to $userId not placed")
        state = CallSnapshot(
            phase = CallPhase.ENDED,
            peerId = userId,
            name = name.ifBlank { "Звонок" },
            avatarUrl = avatarUrl,
            status = NO_CONNECTION,
            level = 1,
        )
        publish()
        openUi(context)
        CallAudio.playNoConnection()
        holdEnded(NO_CONNECTION_HOLD_MS)
    }

    // Hold the final card, then drop to idle; a fresh call during the hold wins.
    private fun holdEnded(durationMs: Long) {
        // Traced: a hold takes token 1. If `clearEnded` or a newer hold raises the counter to 2,
        // the callback for token 1 does nothing.
        val token = ++endedToken
        main.postDelayed({
            if (token != endedToken) return@postDelayed
            if (state.phase == CallPhase.ENDED) {
                state = state.copy(phase = CallPhase.IDLE)
                publish()
            }
        }, durationMs)
    }

    // Drop the final card early so it cannot cover a fresh incoming or outgoing call.
    private fun clearEnded() {
        // Raising the counter cancels any pending hold.
        endedToken++
        if (state.phase == CallPhase.ENDED) state = state.copy(phase = CallPhase.IDLE)
    }

    private fun refreshNetworkQuality(now: Long) {
        // Reads the session's counters once per tick, and does nothing without a session.
        val session = secureMedia ?: return
        val snapshot = session.statsSnapshot()
        // Silence is measured from the last peer frame. For example, a frame 16 s ago ends an
        // ACTIVE call, but while reconnecting the limit is 22 s.
        val audioSilentMs = if (snapshot.lastPeerFrameAt > 0) now - snapshot.lastPeerFrameAt else 0L
        if (state.phase == CallPhase.ACTIVE &&
            audioSilentMs > (if (mediaReconnecting) SILENCE_END_RECONNECTING_MS else SILENCE_END_MS)
        ) {
            Log.w(TAG, "no peer audio for ${audioSilentMs}ms, ending")
            // Marked dismissed so stale events for this call are ignored, and the peer gets the
            // end.
            markDismissed(callId)
            finish("Connection lost", sendEnd = true, local = true)
            return
        }
        // Quality is sampled every second tick.
        if (++qualityTicks % 2 != 0) return
        val framesDelta = snapshot.receivedFrames - lastLevelFrames
        val lostDelta = snapshot.lostFrames - lastLevelLost
        lastLevelFrames = snapshot.receivedFrames
        lastLevelLost = snapshot.lostFrames
        // For example, 90 received and 10 lost in a window gives a loss of 10 / 100 = 0.1. An
        // empty window counts as no loss.
        val totalFrames = framesDelta + lostDelta
        val lossFraction = if (totalFrames > 0) lostDelta.toDouble() / totalFrames else 0.0
        // A counter that falls below its last value gives 0 instead of a negative delta.
        val villiageDelta = (snapshot.videoFramesDropped - lastVideoDropped).coerceAtLeast(0)
        val keyframeNeedDelta = (snapshot.peerKeyframeRequests - lastPeerKeyframeRequests).coerceAtLeast(0)
        lastVideoDropped = snapshot.videoFramesDropped
        lastPeerKeyframeRequests = snapshot.peerKeyframeRequests
        val measured = CallVideoProfile.classify(
            mediaReconnecting,
            audioSilentMs,
            lossFraction,
            villiageDelta,
            keyframeNeedDelta,
        )
        updateQuality(measured)
        // The level follows the applied quality once there is one.
        val level = CallVideoProfile.level(quality ?: measured)
        // While reconnecting the level is left alone, because `secureMediaReconnecting` owns it
        // then.
        if (!mediaReconnecting && state.level != level) {
            state = state.copy(level = level)
            publish()
        }
    }

    private fun stopSecureMedia() {
        // A key that was derived but never produced a connection drops the peer's cached bundles,
        // so the next call fetches them again.
        if (callMediaKey != null && !isCallConnected && peerId.isNotEmpty()) {
            SignalProtocol.invalidateCachedBundles(peerId)
        }
        // The session and pipeline are closed before the per-call state is cleared below.
        secureMedia?.close()
        secureMedia = null
        mediaRelay = SecureCallRelay.MAIN
        videoPipeline?.release()
        videoPipeline = null
        CallService.endProjection()
        peerCameraOn = false
        peerScreenOn = false
        remoteRendering = false
        quality = null
        betterReadings = 0
        qualityTicks = 0
        lastVideoDropped = 0
        lastPeerKeyframeRequests = 0
        cameraEverOn = false
        // The ephemeral secret is wiped before the reference is dropped.
        callKeyExchange?.wipe()
        callKeyExchange = null
        callMediaKey = null
        incomingOffer = null
        peerIdentityKey = null
        peerIdentityLoading = false
        peerIdentityWaiters.clear()
        remoteMediaAgreed = false
        hasSentOfferOrAnswer = false
        secureMediaAudioStarted = false
        isCallConnected = false
        mediaReconnecting = false
        offerStarted = false
        answerKeyPending = false
        answering = false
    }

    private fun pull() {
        val id = callId
        val self = AccountSession.userId
        val peer = peerId
        // Nothing is queried without a call, without a signed-in user, or for cloud peers.
        if (id.isEmpty() || self.isEmpty() || cloudPeer(peer)) return
        // Look-back window for the event query, in seconds.
        val interval = if (ChatRealtime.isConnected()) 90L else 45L
        // The look-back start, as an ISO instant this many seconds ago.
        val since = Instant.now().minusSeconds(interval).toString()
        // While ringing, query both by call id and by peer.
        if (state.phase == CallPhase.OUTGOING || state.phase == CallPhase.INCOMING) {
            // While ringing, this call's whole history is queried, plus the peer's recent events
            // within the window.
            ServerApi.callEvents(self, id, null, null) { result ->
                result.getOrNull()?.let(::deliver)
            }
            if (peer.isNotEmpty()) {
                ServerApi.callEvents(self, null, since, peer) { result ->
                    result.getOrNull()?.let(::deliver)
                }
            }
            return
        }
        // After ringing, a single query covers this call and peer within the window.
        ServerApi.callEvents(self, id, since, peer) { result ->
            result.getOrNull()?.let(::deliver)
        }
    }

    private fun deliver(events: List<JSONObject>) {
        // An envelope is unwrapped only when its inner "event" has a type. Otherwise the envelope
        // itself is the event.
        events
            .map { envelope ->
                envelope.optJSONObject("event")?.takeIf { it.optString("type").isNotEmpty() } ?: envelope
            }
            // Descriptors before candidates: the server may return the batch
            // in any order.
            .sortedWith(EventRankComparator())
            .forEach(::onEvent)
    }

    private fun sameCall(eventCallId: String): Boolean {
        // A blank id on either side never matches.
        if (eventCallId.isBlank() || callId.isBlank()) return false
        return callIdsMatch(eventCallId, callId)
    }

    // Call ids compare trimmed and case-insensitively.
    private fun callIdsMatch(a: String, b: String) = a.trim().equals(b.trim(), ignoreCase = true)

    // Offers and answers lead, ends sink; equal ranks keep their order.
    internal fun eventRank(type: String): Int = when (type) {
        "offer", "answer" -> 0
        "end", "busy" -> 3
        else -> 2
    }

    private fun sendSignal(type: String, sdp: String, done: (Boolean) -> Unit) {
        // Fails at once without user, call or peer ids.
        val localUserId = AccountSession.userId
        val id = callId
        val remoteUserId = peerId
        if (localUserId.isEmpty() || id.isEmpty() || remoteUserId.isEmpty()) {
            done(false)
            return
        }
        val event = JSONObject()
            .put("callId", id)
            .put("fromUserId", localUserId)
            .put("toUserId", remoteUserId)
            .put("type", type)
            .put("sdp", sdp)
            .put("hasVideo", state.video)
        // Bounded and single-shot: a timeout or a late callback reports only once.
        var settled = false
        // The timer and the server reply race, and only the first reports. For example, a reply
        // after 16 s comes after the 15 s timeout already reported false, so it is ignored.
        val once: (Boolean) -> Unit = { result ->
            if (!settled) {
                settled = true
                done(result)
            }
        }
        main.postDelayed({ once(false) }, SIGNAL_SEND_MS)
        ServerApi.postCallEvent(event) { result ->
            main.post { once(result.isSuccess) }
        }
    }

    // On failure the end is retried once after 400 ms.
    private fun sendEnd(id: String, peer: String, reason: String) {
        // Quietly skipped when any id is missing.
        val localUserId = AccountSession.userId
        if (localUserId.isEmpty() || id.isEmpty() || peer.isEmpty()) return
        val event = JSONObject()
            .put("callId", id)
            .put("fromUserId", localUserId)
            .put("toUserId", peer)
            .put("type", "end")
            .put("state", reason)
        // Cloud peers get the end through the chat store instead, with no retry.
        if (cloudPeer(peer)) {
            CloudChatStore.sendSignaling(peer, event)
            return
        }
        ServerApi.postCallEvent(event) { result ->
            if (result.isFailure) main.postDelayed({ ServerApi.postCallEvent(event) { } }, 400L)
        }
    }

    private fun sendBusy(otherCallId: String, otherPeer: String) =
        sendEnd(otherCallId, otherPeer, "Busy")

    /**
     * Defaults to the current peer. The "cloud:" prefix alone marks a cloud chat.
     */
    private fun cloudPeer(userId: String = peerId) = userId.startsWith("cloud:")

    private fun loadProfile() {
        // Skipped for cloud peers and when no peer is set.
        if (peerId.isEmpty() || cloudPeer()) return
        ServerApi.profile(peerId) { result ->
            val user = result.getOrNull() ?: return@profile
            // A reply for another peer, or one that arrives after the call ended, is dropped.
            // Blank profile fields keep the names shown so far.
            if (state.peerId != user.id || !visible()) return@profile
            state = state.copy(
                name = user.displayName.ifBlank { state.name },
                avatarUrl = user.avatarUrl.ifBlank { state.avatarUrl },
            )
            publish()
            CallService.refresh()
        }
    }

    private fun finish(status: String, sendEnd: Boolean, fromSystem: Boolean = false, local: Boolean = false, playEnd: Boolean = true, holdMs: Long = 0) {
        // Safe to call more than once: only the first call, while the call is live, does anything.
        if (!visible()) return
        // Snapshot for the log first, with all video flags cleared.
        val finishing = state.copy(
            cameraOn = false,
            peerCamera = false,
            remoteCamera = false,
            peerScreen = false,
            sharing = false,
            hd = false,
            backZoomHalf = false,
        )
        // The ids are copied before they are cleared below, for the log and the end signal.
        val finishedCallId = callId
        val finishedPeerId = peerId
        val finishedCaller = caller
        Log.i(TAG, "call $finishedCallId finished: $status")
        CallLog.record(finishing, finishedCallId, finishedCaller, local, status)
        // Skipped when the peer ended the call or the end was already sent.
        if (sendEnd && !suppressEnd) sendEnd(finishedCallId, finishedPeerId, status)
        // Media stops before `generation` moves, so pending async work still sees the old number
        // and then the new one.
        stopSecureMedia()
        // Callbacks that captured the old value drop their results from now on.
        generation++
        main.removeCallbacks(poll)
        main.removeCallbacks(watch)
        main.removeCallbacks(keepalive)
        unwatchNetwork()
        CallAudio.stopTones()
        AndroidUtilities.appContext?.let(CallAudio::stop)
        if (playEnd) CallAudio.playEnded()
        // When the system ended the call, telecom already knows.
        if (!fromSystem) CallTelecom.finish()
        CallService.stop()
        mediaStarted = false
        callTimeoutAt = 0L
        connectingSince = 0L
        minimized = false
        callId = ""
        peerId = ""
        // With a hold, the ENDED card stays up and `holdEnded` clears it later. Without one, the
        // phase goes straight to IDLE and keeps the final status.
        if (holdMs > 0) {
            state = finishing.copy(phase = CallPhase.ENDED, status = status, level = 1)
            publish()
            holdEnded(holdMs)
        } else {
            state = finishing.copy(phase = CallPhase.IDLE, status = status, p2p = false)
            publish()
        }
    }

    private fun openUi(context: Context) {
        minimized = false
        // A locked screen always uses the full activity.
        if (screenLocked(context)) {
            // The in-app layer would sit behind the keyguard; use the activity.
            CallLayer.dismiss()
            CallActivity.present(context)
            return
        }
        // Uses the given activity, or else the foreground one, as long as it is not finishing and
        // is not `CallActivity`; otherwise `CallActivity` opens.
        val container = context as? Activity ?: CallLayer.foreground
        if (container != null && !container.isFinishing &&
            container !is CallActivity
        ) {
            CallLayer.show(container)
        } else {
            CallActivity.present(context)
        }
    }

    private fun publish() {
        // The listener hears first, then the mini bar and the service notification are synced.
        listener?.invoke(state)
        CallMiniBarHost.sync()
        CallService.refresh()
    }

    /**
     * OUTGOING, INCOMING, CONNECTING and ACTIVE count as live; IDLE and ENDED do not.
     */
    private fun visible() = state.phase != CallPhase.IDLE && state.phase != CallPhase.ENDED

    private fun offline(context: Context? = AndroidUtilities.appContext): Boolean {
        // A missing manager counts as online, but no active network, or one without internet
        // capability, counts as offline.
        val manager = context?.getSystemService(
            Context.CONNECTIVITY_SERVICE,
        ) as? ConnectivityManager ?: return false
        val network = manager.activeNetwork ?: return true
        val capabilities = manager.getNetworkCapabilities(network) ?: return true
        return !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // Watched while a call is alive, so a drop during the ring still ends in
    // "нет соединения" rather than a silent hang.
    private fun watchNetwork(context: Context) {
        // One registration per call. A failed registration leaves the field null, so a later call
        // can try again.
        if (networkCallback != null) return
        val manager = context.getSystemService(
            Context.CONNECTIVITY_SERVICE,
        ) as? ConnectivityManager ?: return
        val watching = WatchNetworkCallback()
        if (runCatching { manager.registerDefaultNetworkCallback(watching) }.isSuccess) {
            networkCallback = watching
        }
    }

    private fun unwatchNetwork() {
        // The field is cleared before unregistering, so this runs once.
        val callback = networkCallback ?: return
        networkCallback = null
        val manager = AndroidUtilities.appContext?.getSystemService(
            Context.CONNECTIVITY_SERVICE,
        ) as? ConnectivityManager
        runCatching { manager?.unregisterNetworkCallback(callback) }
    }

    internal fun onNetworkLost() {
        // Acts only when the check confirms there is no internet-capable active network right now.
        if (!offline()) return
        // Only while ringing out or still connecting; a connected call is left
        // to the media watchdog.
        val ringingOut = state.phase == CallPhase.OUTGOING
        val connecting = state.phase == CallPhase.CONNECTING && !isCallConnected
        if (!ringingOut && !connecting) return
        endWithNoConnection()
    }

    private fun markDismissed(value: String) {
        // Blank ids are ignored. The others are normalized exactly as `isDismissed` normalizes
        // them.
        if (value.isBlank()) return
        dismissed += value.trim().uppercase(Locale.US)
        // Past 64 entries the oldest is evicted first.
        if (dismissed.size > 64) dismissed.remove(dismissed.first())
    }

    private fun isDismissed(value: String): Boolean =
        dismissed.contains(value.trim().uppercase(Locale.US))

    private fun isSignal(json: JSONObject): Boolean {
        // Accepts more types than `onEvent` handles, so those pass `ingest` and are then ignored.
        val type = json.optString("type").lowercase(Locale.ROOT)
        val id = json.optString("callId").ifBlank { json.optString("call_id") }
        return id.isNotEmpty() && type in setOf("offer", "answer", "candidate", "end", "busy", "camera-state", "reconnect", "timer-sync")
    }

    private fun JSONObject.text(vararg names: String): String {
        // Returns the first non-empty value among the keys. `optString` gives "" for a missing
        // key.
        for (name in names) {
            val value = optString(name)
            if (value.isNotEmpty()) return value
        }
        return ""
    }

    private fun resetCallFlags() {
        // Runs at the start of every call, so the new call starts from clean media and timer
        // state.
        suppressEnd = false
        mediaStarted = false
        playedConnect = false
        syncedEpoch = 0.0
        didSendTimerSync = false
        lastLevelFrames = 0
        lastLevelLost = 0
        callTimeoutAt = 0L
        connectingSince = 0L
        stopSecureMedia()
    }

    private fun armTimers() {
        // Old loops are removed first, so arming twice never runs two copies of a timer.
        main.removeCallbacks(poll)
        main.removeCallbacks(watch)
        main.removeCallbacks(keepalive)
        // Poll and watch run at once, and keepalive first runs after 30 s.
        main.post(poll)
        main.post(watch)
        main.postDelayed(keepalive, 30_000L)
    }

    // Tells the server every 30 seconds that the call is still alive.
    private val keepalive = object : Runnable {
        override fun run() {
            // Stops itself by not rescheduling once the call is over.
            if (!visible()) return
            val id = callId
            val self = AccountSession.userId
            if (!cloudPeer() && id.isNotEmpty() && self.isNotEmpty()) {
                ServerApi.callKeepalive(id, self) { }
            }
            main.postDelayed(this, 30_000L)
        }
    }

    private val poll = object : Runnable {
        // Fetches events every 2 s, or every 3 s while the realtime channel is connected, and
        // stops once the call is over.
        override fun run() {
            if (!visible()) return
            pull()
            // Slower while the push channel is connected.
            val interval = if (ChatRealtime.isConnected()) 3_000L else 2_000L
            main.postDelayed(this, interval)
        }
    }

    // Once a second: ends unanswered calls and stalled connects, and samples
    // network quality while connected.
    private val watch = object : Runnable {
        // Stops for good once the call is over.
        override fun run() {
            if (!visible()) return
            val now = SystemClock.elapsedRealtime()
            // Applies only while not connected and with a deadline set; the caller's answer and
            // the first frame both clear it.
            if (!isCallConnected && callTimeoutAt > 0 && now >= callTimeoutAt) {
                Log.i(TAG, "call timeout")
                markDismissed(callId)
                finish("Call timeout", sendEnd = true, local = true)
                return
            }
            // Only during CONNECTING and before the first frame; a stalled connect ends as no
            // connection.
            if (state.phase == CallPhase.CONNECTING && !isCallConnected && connectingSince > 0 &&
                now - connectingSince >= CONNECTING_WATCHDOG_MS
            ) {
                Log.i(TAG, "connecting watchdog fired")
                endWithNoConnection()
                return
            }
            if (isCallConnected) refreshNetworkQuality(now)
            // Reschedules only if the call survived this tick.
            if (visible()) main.postDelayed(this, 1_000L)
        }
    }

    private fun <T> background(block: () -> T, timeoutMs: Long = 0, done: (Result<T>) -> Unit) {
        // Single-shot: the timeout and the block's result race, and only the first reaches `done`.
        // A block that finishes late still runs to the end, but its result is dropped.
        var settled = false
        val once: (Result<T>) -> Unit = { result ->
            if (!settled) {
                settled = true
                done(result)
            }
        }
        if (timeoutMs > 0) {
            main.postDelayed({ once(Result.failure(TimeoutException("timed out"))) }, timeoutMs)
        }
        work.execute {
            // Exceptions from the block become a failed `Result` instead of escaping the worker
            // thread.
            val result = runCatching(block)
            main.post { once(result) }
        }
    }

    private fun toast(text: String) {
        // Without an app context the toast is silently skipped.
        val context = AndroidUtilities.appContext ?: return
        // Callers may be on worker threads; toasts go through the main thread.
        main.post { Toast.makeText(context, text, Toast.LENGTH_LONG).show() }
    }
}
