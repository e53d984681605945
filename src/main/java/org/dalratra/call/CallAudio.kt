/*
 * Keeps the process in voice-call mode and steers call audio to the earpiece, speaker or
 * Bluetooth. The route is re-asserted after a series of delays and whenever the system picks
 * another communication device. It also plays a looping ring or ringback, short tones and a
 * repeating reconnect chime, and holds a proximity lock. All state lives in this object on the
 * main thread. start claims the mode, focus and route, and stop undoes them and resets the route
 * to EARPIECE.
 */
package org.dalratra.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.telecom.CallAudioState
import java.util.concurrent.Executor
import org.dalratra.R
import org.dalratra.util.AndroidUtilities

/**
 * Audio for a ringing, dialing and ongoing call: the voice-call mode, the
 * output route and the call tones.
 *
 * Every method must be called on the main thread; route re-asserts are posted
 * there too.
 */
object CallAudio {

    const val EARPIECE = 0
    const val SPEAKER = 1
    const val BLUETOOTH = 2

    /**
     * Kept so stop can abandon the same request object that start passed to requestAudioFocus.
     */
    private var focus: AudioFocusRequest? = null
    /**
     * At most one looping tone is held in loop and one short tone in sting; a new sting releases
     * the previous one, and playLoop clears both.
     */
    private var loop: MediaPlayer? = null
    private var sting: MediaPlayer? = null

    /** Proximity lock held while the handset is at the ear. See [setNearEar]. */
    private var proximity: PowerManager.WakeLock? = null

    private var manager: AudioManager? = null

    /**
     * The last requested route; delayed re-asserts and the device listener read it when they run,
     * so the newest setRoute always wins.
     */
    private var route = EARPIECE
    private var reconnecting = false

    private val main = Handler(Looper.getMainLooper())
    /**
     * One fixed Runnable instance, so removeCallbacks can cancel a pending chime.
     */
    private val reconnectTick = Runnable { chimeReconnect() }

    /**
     * Claims the voice-call audio mode and applies [speaker].
     */
    fun start(context: Context, speaker: Boolean) {
        val mgr = audio(context)
        mgr.mode = AudioManager.MODE_IN_COMMUNICATION
        focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(voiceAttributes())
            .build()
            .also { mgr.requestAudioFocus(it) }
        // The listening flag keeps repeated start calls from registering the listener twice; its
        // callbacks are posted onto the main thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !listening) {
            mgr.addOnCommunicationDeviceChangedListener(Executor { main.post(it) }, deviceChanged)
            listening = true
        }
        // A muted call stream would leave the call silent; raise it to two thirds.
        if (mgr.getStreamVolume(AudioManager.STREAM_VOICE_CALL) == 0) {
            // Example: a maximum of 7 gives 7 * 2 / 3 = 4; a maximum of 1 gives 0, which is raised
            // to 1.
            mgr.setStreamVolume(
                AudioManager.STREAM_VOICE_CALL,
                (mgr.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * 2 / 3).coerceAtLeast(1),
                0,
            )
        }
        setRoute(if (speaker) SPEAKER else EARPIECE)
    }

    /**
     * Steers the call to [EARPIECE], [SPEAKER] or [BLUETOOTH], and asserts the
     * route again a few times shortly after.
     */
    fun setRoute(next: Int) {
        route = next
        apply(next)
        main.removeCallbacks(reapply)
        // Earlier pending re-asserts are dropped first, then five are queued, between 120 and
        // 2,800 ms after the call.
        intArrayOf(120, 400, 900, 1_600, 2_800).forEach { ms ->
            main.postDelayed(reapply, ms.toLong())
        }
    }

    /**
     * A single Runnable instance, so removeCallbacks(reapply) in setRoute, stop and the listener
     * all cancel the same queued work.
     */
    private val reapply = Runnable { apply(route) }

    /** Applies the current route again. */
    fun reapply() {
        apply(route)
    }

    /** Current route, one of [EARPIECE]/[SPEAKER]/[BLUETOOTH]. */
    fun current(): Int = route

    fun bluetoothAvailable(context: Context): Boolean {
        val mgr = audio(context)
        // From Android S on, only SCO and BLE headsets in the communication list count; older
        // versions look for a connected SCO output or use the deprecated A2DP flag.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mgr.availableCommunicationDevices.any {
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
            }
        } else {
            @Suppress("DEPRECATION")
            mgr.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO } || mgr.isBluetoothA2dpOn
        }
    }

    /**
     * Acquires or releases the proximity lock that blanks the screen when the
     * handset is against the ear.
     */
    fun setNearEar(context: Context, near: Boolean) {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Created once and reused; the isHeld checks make repeated calls with the same value
        // no-ops.
        val lock = proximity ?: pm.newWakeLock(
            PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "dalratra:call-proximity",
        ).also { proximity = it }
        when {
            // The timeout is 30 * 60 * 1000 = 1,800,000 ms, so a lock that is never released still
            // ends after thirty minutes.
            near && !lock.isHeld -> lock.acquire(30 * 60 * 1000L)
            !near && lock.isHeld -> lock.release()
        }
    }

    /** Incoming ring. */
    fun playIncoming(context: Context) {
        val mgr = audio(context)
        // Drops any communication mode before ringing; start and apply set it again.
        if (mgr.mode != AudioManager.MODE_NORMAL) mgr.mode = AudioManager.MODE_NORMAL
        playLoop(context, R.raw.call_ring, AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
    }

    /** The tone we hear while the other end's phone is ringing. */
    fun playRingback(video: Boolean) {
        val context = AndroidUtilities.appContext ?: return
        playLoop(
            context,
            if (video) R.raw.call else R.raw.call_out,
            AudioAttributes.USAGE_VOICE_COMMUNICATION,
        )
    }

    /** Both ends have connected media. */
    fun playConnected() {
        // Connected, ended and no-connection tones all stop the chime and the looping tone before
        // their single tone.
        stopReconnect()
        releaseLoop()
        playSting(R.raw.connect, AudioAttributes.USAGE_VOICE_COMMUNICATION)
    }

    /** The call is over. */
    fun playEnded() {
        stopReconnect()
        releaseLoop()
        playSting(R.raw.call_end, AudioAttributes.USAGE_NOTIFICATION)
    }

    /** Media could not be established. */
    fun playNoConnection() {
        stopReconnect()
        releaseLoop()
        playSting(R.raw.no_connection, AudioAttributes.USAGE_NOTIFICATION)
    }

    /** A video stream was just switched on. */
    fun playVideoOn() {
        playSting(R.raw.video_on, AudioAttributes.USAGE_VOICE_COMMUNICATION)
    }

    /**
     * Marks the call as unstable. The chime repeats every two seconds until
     * [stopReconnect], so it needs an explicit stop.
     */
    fun startReconnect() {
        // A second call while the chime is running is ignored. The first chime plays at once, and
        // chimeReconnect reposts itself every 2,000 ms.
        if (reconnecting) return
        reconnecting = true
        main.removeCallbacks(reconnectTick)
        reconnectTick.run()
    }

    private fun chimeReconnect() {
        // Stops a tick that runs after stopReconnect from playing or rescheduling itself.
        if (!reconnecting) return
        playSting(R.raw.reconect, AudioAttributes.USAGE_VOICE_COMMUNICATION)
        main.postDelayed(reconnectTick, 2_000)
    }

    fun stopReconnect() {
        reconnecting = false
        main.removeCallbacks(reconnectTick)
    }

    /** Silences any tone still playing. */
    fun stopTones() {
        stopReconnect()
        releaseLoop()
    }

    /** Releases the call's audio routing so other apps can play again. */
    fun stop(context: Context) {
        // Pending re-asserts are cancelled first, so a queued apply cannot set communication mode
        // again after MODE_NORMAL.
        main.removeCallbacks(reapply)
        stopTones()
        setNearEar(context, near = false)
        val mgr = audio(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && listening) {
            mgr.removeOnCommunicationDeviceChangedListener(deviceChanged)
            listening = false
            mgr.clearCommunicationDevice()
        }
        // Below Android S a Bluetooth route went through SCO, which is turned off as apply does.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            mgr.isBluetoothScoOn = false
            mgr.stopBluetoothSco()
        }
        mgr.isSpeakerphoneOn = false
        mgr.mode = AudioManager.MODE_NORMAL
        focus?.let { mgr.abandonAudioFocusRequest(it) }
        focus = null
        route = EARPIECE
    }

    /**
     * A null device also triggers a re-assert. Removing before posting leaves one pending reapply,
     * and it also cancels the delayed ones that setRoute queued.
     */
    private val deviceChanged by lazy {
        AudioManager.OnCommunicationDeviceChangedListener { device ->
            // Android picked a device other than the wanted one: re-assert the route.
            if (device == null || device.type != wantedType(route)) {
                main.removeCallbacks(reapply)
                main.post(reapply)
            }
        }
    }

    private var listening = false

    private fun apply(next: Int) {
        // Without an application context nothing is applied, though setRoute has already stored
        // the route.
        val context = AndroidUtilities.appContext ?: return
        val mgr = audio(context)
        // Keep the process in communication mode.
        mgr.mode = AudioManager.MODE_IN_COMMUNICATION
        // Telecom is told the route first; the AudioManager device is set after it.
        CallTelecom.setRoute(
            when (next) {
                SPEAKER -> CallAudioState.ROUTE_SPEAKER
                BLUETOOTH -> CallAudioState.ROUTE_BLUETOOTH
                else -> CallAudioState.ROUTE_EARPIECE
            },
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val wanted = output(mgr, next)
            // A false result from setCommunicationDevice also counts as failure. The fallback
            // turns the speakerphone on only for SPEAKER, so a Bluetooth request with no device
            // ends with the speakerphone off.
            val applied = wanted != null && mgr.setCommunicationDevice(wanted)
            if (!applied) {
                // No device for the requested route: fall back to the
                // speakerphone switch.
                mgr.isSpeakerphoneOn = next == SPEAKER
            }
        } else if (next == BLUETOOTH) {
            // Below Android S, Bluetooth goes through SCO; the other routes turn SCO off before
            // setting the speakerphone.
            mgr.startBluetoothSco()
            mgr.isBluetoothScoOn = true
        } else {
            mgr.isBluetoothScoOn = false
            mgr.stopBluetoothSco()
            mgr.isSpeakerphoneOn = next == SPEAKER
        }
    }

    // Looks in the communication devices first, then in all outputs. A
    // Bluetooth route also accepts a BLE headset.
    private fun output(audio: AudioManager, next: Int): AudioDeviceInfo? {
        val requested = wantedType(next)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audio.availableCommunicationDevices.firstOrNull { it.match(requested, next) }
                ?.let { return it }
        }
        return audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .firstOrNull { it.match(requested, next) }
    }

    private fun AudioDeviceInfo.match(requested: Int, next: Int): Boolean =
        type == requested ||
            next == BLUETOOTH && type == AudioDeviceInfo.TYPE_BLE_HEADSET

    private fun voiceAttributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

    /**
     * The first context's AudioManager is cached, and later calls ignore the context they pass.
     */
    private fun audio(context: Context): AudioManager =
        manager ?: (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
            .also { manager = it }

    /**
     * Silences the chime, the previous loop and any short tone, so only the new looping tone
     * sounds.
     */
    private fun playLoop(context: Context, res: Int, usage: Int) {
        stopReconnect()
        releaseLoop()
        sting?.release()
        sting = null
        loop = openPlayer(context, res, usage, looping = true)
    }

    private fun playSting(res: Int, usage: Int) {
        val context = AndroidUtilities.appContext ?: return
        sting?.release()
        sting = openPlayer(context, res, usage, looping = false)
    }

    /**
     * Any failure while setting up releases the player and returns null, so the caller's field is
     * cleared.
     */
    private fun openPlayer(context: Context, res: Int, usage: Int, looping: Boolean): MediaPlayer? {
        val player = MediaPlayer()
        return try {
            player.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(usage)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                context.resources.openRawResourceFd(res).use { fd ->
                    setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                }
                isLooping = looping
                setVolume(1f, 1f)
                if (!looping) {
                    // A finished tone releases itself and clears sting only if sting still points
                    // at it, so a newer tone is left alone.
                    setOnCompletionListener {
                        it.release()
                        if (sting === it) sting = null
                    }
                }
                // prepare is synchronous, so the resource is loaded on the calling main thread
                // before start.
                prepare()
                start()
            }
        } catch (e: Exception) {
            player.release()
            null
        }
    }

    private fun releaseLoop() {
        loop?.release()
        loop = null
    }

    /**
     * Unknown route values map to the earpiece, the same as the else branch in apply.
     */
    private fun wantedType(next: Int): Int = when (next) {
        SPEAKER -> AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        BLUETOOTH -> AudioDeviceInfo.TYPE_BLUETOOTH_SCO
        else -> AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
    }
}
