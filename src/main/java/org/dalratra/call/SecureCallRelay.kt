package org.dalratra.call

import android.util.Log
import java.net.HttpURLConnection
import org.dalratra.net.ServerApi

/**
 * Where the encrypted call-media relay runs.
 *
 *  • [MAIN]  — the main server endpoint, also used as the fallback.
 *  • [CALLS] — the dedicated calls host [CALLS_HOST]; only the transport host
 *              differs from [MAIN].
 */
enum class SecureCallRelay(val wire: String?) {
  MAIN(null),
  CALLS("calls");

  val endpointUrl: String?
    get() = if (this == CALLS) {
      "wss://${CALLS_HOST}/ws/messages/call-media"
    } else {
      SecureCallCrypto.endpointUrl(ServerApi.BASE)
    }

  companion object {
    private const val TAG = "MChatCallRelay"
    const val CALLS_HOST = "calls.relay.example"

    /** Local setting gate, on by default. */
    const val SETTING_KEY = "calls.relay.dedicated"
    private const val PREFS = "dalratra"

    fun fromWire(value: String?): SecureCallRelay {
      // Only the exact string "calls" selects CALLS. Null, empty or unknown values all fall back
      // to MAIN.
      return if (value == CALLS.wire) CALLS else MAIN
    }

    fun isEnabled(context: android.content.Context): Boolean {
      val prefs = context.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)
      return prefs.getBoolean(SETTING_KEY, true)
    }

    // ----------------------------------------------------------------------
    // Capability probe + in-call circuit breaker
    // ----------------------------------------------------------------------

    // Size of the payload the probe endpoint is asked to return.
    private const val PROBE_BYTES = 65536
    private const val PROBE_TIMEOUT_MS = 3000

    // Cache of the last outcome. A failure reported mid-call is trusted for
    // longer than a probe result.
    private const val PROBE_TTL_MS = 30_000L
    private const val FAILED_IN_CALL_TTL_MS = 5 * 60_000L

    private val lock = Any()
    private var probedOk: Boolean = false
    private var probedAt: Long = 0L
    private var probedTtl: Long = PROBE_TTL_MS

    /**
     * Pick the relay for a NEW call: [CALLS] only when the local gate is on AND
     * the calls host is currently reachable; otherwise [MAIN]. Blocking — call
     * it off the main thread.
     */
    fun reachable(context: android.content.Context): SecureCallRelay {
      if (!isEnabled(context)) return MAIN
      val now = android.os.SystemClock.elapsedRealtime()
      synchronized(lock) {
        // probedAt of 0 means no result yet. A cached result holds for probedTtl, which is 30 s
        // after a probe and 5 min after noteUnreachable.
        if (probedAt != 0L && now - probedAt < probedTtl) {
          return if (probedOk) CALLS else MAIN
        }
      }
      // Real probe outside the lock — it blocks on the network.
      val ok = probe()
      synchronized(lock) {
        // The time is taken after the probe, so the TTL runs from when the result is known. A
        // probe result also replaces a mid-call mark and its longer TTL.
        probedAt = android.os.SystemClock.elapsedRealtime()
        probedOk = ok
        probedTtl = PROBE_TTL_MS
      }
      Log.i(TAG, "relay probe $CALLS_HOST → ${if (ok) "ok" else "unreachable"}")
      return if (ok) CALLS else MAIN
    }

    /**
     * Report that the chosen relay failed mid-call. Marks the calls host down for
     * a long back-off so subsequent calls default to [MAIN] without probing again.
     */
    fun noteUnreachable() {
      synchronized(lock) {
        probedAt = android.os.SystemClock.elapsedRealtime()
        probedOk = false
        probedTtl = FAILED_IN_CALL_TTL_MS
      }
    }

    /**
     * One small HTTPS exchange proving the calls host is reachable and readable:
     * the body must be at least [PROBE_BYTES] long and decode as JSON with `ok`.
     */
    private fun probe(): Boolean {
      // If the URL or connection can't be created, the host counts as unreachable.
      val conn = runCatching {
        java.net.URL("https://$CALLS_HOST/ws/messages/call-media/probe?bytes=$PROBE_BYTES")
          .openConnection() as java.net.HttpURLConnection
      }.getOrNull() ?: return false
      return try {
        conn.connectTimeout = PROBE_TIMEOUT_MS
        conn.readTimeout = PROBE_TIMEOUT_MS
        conn.useCaches = false
        // Reading responseCode opens the connection. Connect and read are each capped at 3 s, and
        // an early return still runs the finally block.
        if (conn.responseCode != HttpURLConnection.HTTP_OK) return false
        val body = conn.inputStream.use { it.readBytes() }
        // The size check runs before parsing, so a short body fails without being parsed. A
        // missing or non-true `ok` also yields false.
        body.size >= PROBE_BYTES &&
          org.json.JSONObject(body.toString(Charsets.UTF_8)).optBoolean("ok")
      } catch (e: Exception) {
        // Any timeout, I/O or JSON error yields false, and the caller then picks MAIN.
        false
      } finally {
        conn.disconnect()
      }
    }
  }
}
