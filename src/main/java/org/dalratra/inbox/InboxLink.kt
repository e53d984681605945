package org.dalratra.inbox

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import java.util.concurrent.CopyOnWriteArrayList

import org.dalratra.net.ChatRealtime
import org.dalratra.util.AndroidUtilities

/**
 * The status row's single source of truth: the inbox connection phase.
 *
 * State is driven by signals held here:
 * - the inbox realtime socket ([noteSocket]);
 * - a REST full sync ([markRefreshing]/[markReady]/[markFailed]);
 * - health probe results ([noteHealth]);
 * - the device's network path.
 *
 * Precedence: a live socket wins (steady "Connected", or "Updating" while a sync
 * refreshes); otherwise no network path shows "Offline", and a failed probe shows
 * "Connecting".
 */
object InboxLink {

    enum class Phase { OFFLINE, CONNECTING, UPDATING, CONNECTED }

    /**
     * Copy-on-write lets listeners add or remove themselves while a phase change is being
     * dispatched.
     */
    private val listeners = CopyOnWriteArrayList<(Phase) -> Unit>()
    private var socketUp = false
    private var refreshing = false
    private var everReady = false
    // Consecutive failed health probes; reset by any success or a live socket.
    private var healthFails = 0
    /**
     * The phase starts as UPDATING, the startup grace, until a socket or sync result arrives.
     */
    var phase: Phase = Phase.UPDATING
        private set

    fun addListener(listener: (Phase) -> Unit) {
        if (listener !in listeners) listeners += listener
        // A new listener gets the current phase at once, even when it was already registered.
        listener(phase)
    }

    fun removeListener(listener: (Phase) -> Unit) {
        listeners -= listener
    }

    fun noteSocket(up: Boolean): Boolean {
        // True only on a down-to-up transition; repeated "up" reports return false.
        val recovered = up && !socketUp
        socketUp = up
        if (up) healthFails = 0
        recompute()
        return recovered
    }

    /**
     * Outcome of a dead-socket health probe. Any success clears the failure count. A failure
     * forces a socket reconnect on the first miss and again on every third one.
     */
    fun noteHealth(ok: Boolean) {
        if (ok) {
            healthFails = 0
        } else if (++healthFails == 1 || healthFails % 3 == 0) {
            ChatRealtime.reconnectNow()
        }
        recompute()
    }

    fun markRefreshing() {
        refreshing = true
        recompute()
    }

    fun markReady() {
        refreshing = false
        everReady = true
        recompute()
    }

    fun markFailed() {
        refreshing = false
        recompute()
    }

    private fun recompute() {
        // Order matters here. With the socket down and no network path, the result is OFFLINE even
        // while a sync is refreshing.
        val next = when {
            socketUp -> if (refreshing) Phase.UPDATING else Phase.CONNECTED
            !pathUp -> Phase.OFFLINE // no usable network path
            healthFails > 0 -> Phase.CONNECTING // host probe failed, not yet recovered
            refreshing -> Phase.UPDATING // a sync is in flight
            everReady -> Phase.CONNECTING // had content, dropped, not yet re-established
            else -> Phase.UPDATING // startup grace
        }
        // Listeners are called only when the phase actually changes.
        if (next != phase) {
            phase = next
            listeners.forEach { it(next) }
        }
    }

    fun title(value: Phase = phase): String = when (value) {
        Phase.CONNECTED -> "Подключено"
        Phase.CONNECTING -> "Соединение"
        Phase.UPDATING -> "Обновление"
        Phase.OFFLINE -> "Нет подключения"
    }

    // === Network path (no permission needed) ===

    private var network: ConnectivityManager? = null
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var watching = false
    /**
     * The path counts as usable until the first sample says otherwise.
     */
    private var pathUp = true
    private var pathGeneration = 0

    /** Start observing the default network once; idempotent. */
    fun start(context: Context) {
        watch(context.applicationContext)
        recompute()
    }

    /**
     * Resample the network path now. While it still reads offline, it is sampled again
     * every 500 ms, up to four more times; a newer call supersedes an older one.
     */
    fun refreshPath() {
        val manager = network ?: return
        // Bumping the generation makes any pending retries of an earlier call return without
        // sampling.
        refreshPathSample(++pathGeneration, manager, extraAttempts = 0)
    }

    private fun refreshPathSample(generation: Int, manager: ConnectivityManager, extraAttempts: Int) {
        AndroidUtilities.runOnUiThread({
            if (generation != pathGeneration) return@runOnUiThread
            val before = pathUp
            pathUp = online(manager)
            recompute()
            // The path came back during a resample and no socket is up: reconnect right away.
            if (extraAttempts > 0 && pathUp && !before && !ChatRealtime.isConnected()) {
                ChatRealtime.reconnectNow()
            }
            // Still offline: sample again shortly, within a bounded budget.
            if (!pathUp && extraAttempts < 4) {
                refreshPathSample(generation, manager, extraAttempts + 1)
            }
        }, if (extraAttempts == 0) 0L else 500L)
    }

    private fun watch(context: Context) {
        if (watching) return
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return
        // watching is set only after the service was obtained, so a failed lookup lets a later
        // start() try again.
        watching = true
        network = manager
        pathUp = online(manager)
        callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = publish()
            override fun onLost(network: Network) = publish()
            override fun onUnavailable() = publish()
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = publish()
        }
        // Best effort: if registration fails, the signal is left to socket-drop detection.
        runCatching { manager.registerDefaultNetworkCallback(callback!!) }
    }

    // Callbacks fire on a binder thread; state lives on main, so re-read there rather than
    // trusting the callback argument. A change of the path forces a socket reconnect.
    private fun publish() {
        val manager = network ?: return
        AndroidUtilities.runOnUiThread({
            val before = pathUp
            pathUp = online(manager)
            recompute()
            // A reconnect is forced on a change in either direction, not only on recovery.
            if (pathUp != before) ChatRealtime.reconnectNow()
        })
    }

    // Whether the active network has the INTERNET capability (not necessarily validated).
    private fun online(manager: ConnectivityManager): Boolean {
        val network = manager.activeNetwork ?: return false
        val caps = manager.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
