package org.dalratra.net

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import org.json.JSONException
import org.json.JSONObject
import org.dalratra.inbox.AppForeground
import org.dalratra.inbox.InboxStore
import org.dalratra.push.PushTokenManager
import org.dalratra.signal.SignalProtocol
import org.dalratra.util.AndroidUtilities
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the logged-in token and user in memory, backed by the "dalratra.session" preferences.
 */
object AccountSession {

    private const val PREFS = "dalratra.session"
    private const val TOKEN = "token"
    private const val USER = "user"

    @Volatile
    var token: String? = null
        private set

    var user: ServerUser? = null
        private set

    // Set when the login screen still has to be shown because no activity was in
    // the foreground to show it on; cleared once a login is applied or shown.
    @Volatile
    var loginPending: Boolean = false

    val userId: String get() = user?.id.orEmpty()

    /**
     * Both parts are needed; a token without a parsed user counts as logged out.
     */
    fun isLoggedIn(): Boolean = !token.isNullOrEmpty() && user != null

    fun restore() {
        val prefs = prefs()
        token = prefs.getString(TOKEN, null)?.takeIf { it.isNotEmpty() }
        val raw = prefs.getString(USER, null)
        user = raw?.let { runCatching { ServerUser.parse(JSONObject(it)) }.getOrNull() }
        // guard against a half-written session
        if (token == null || user == null) {
            token = null
            user = null
        }
    }

    fun apply(envelope: AuthEnvelope) {
        token = envelope.token
        user = envelope.user
        // The raw userJson is stored, not a re-serialised user, so fields ServerUser does not
        // parse are kept.
        prefs().edit()
            .putString(TOKEN, envelope.token)
            .putString(USER, envelope.userJson)
            .apply()
        loginPending = false
        ChatRealtime.start()
        PushTokenManager.register(true)
    }

    /** Replaces just the JWT (proactive refresh) without touching the cached user. */
    fun updateToken(newToken: String) {
        // A blank value is ignored so a bad refresh result cannot wipe the stored token.
        if (newToken.isBlank()) return
        token = newToken
        prefs().edit().putString(TOKEN, newToken).apply()
    }

    /** True when the current token expires within [skewMs] from now. */
    fun tokenNeedsRefresh(skewMs: Long = 60_000L): Boolean {
        // No token or no `exp` gives false, so such tokens are never refreshed early.
        val expiry = jwtExpiryMillis(token) ?: return false
        // With the default skew and exp 1_700_000_000, refresh starts once now reaches
        // 1_699_999_940_000 ms.
        return expiry <= System.currentTimeMillis() + skewMs
    }

    /**
     * The JWT expiry as epoch millis, read from its `exp` claim without verifying
     * the signature. Null when there is no token or it carries no `exp`.
     */
    private fun jwtExpiryMillis(raw: String?): Long? {
        val claims = jwtClaims(raw) ?: return null
        val exp = claims.optLong("exp", 0L)
        // `exp` is in seconds; zero or missing means no expiry.
        return if (exp > 0L) exp * 1000L else null
    }

    /**
     * Session/device id from the JWT's `sid` claim, read without any key. Lets the
     * revoke handler check whether an event hit *this* device's session.
     */
    fun tokenSessionId(raw: String? = token): String? {
        val value = jwtClaims(raw)?.optString("sid", "")?.trim().orEmpty()
        return value.takeIf { it.isNotEmpty() }
    }

    private fun jwtClaims(raw: String?): JSONObject? {
        if (raw.isNullOrEmpty()) return null
        // The claims are the second dot-separated segment.
        val part = raw.split('.').getOrNull(1) ?: return null
        // Base64url to standard alphabet, padded to a multiple of 4: a 10-char part gets "==", a
        // 12-char part none.
        val b64 = part.replace('-', '+').replace('_', '/').let {
            it + "=".repeat((4 - it.length % 4) % 4)
        }
        val bytes = runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrNull() ?: return null
        return runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()
    }

    /**
     * Handles a session revoke. It only ends *this* session when the event names this
     * device: same install (the identity key) or same session id (matching this token's
     * `sid` claim). An event naming another session id is ignored.
     */
    fun handleRevoke(installId: String?, sessionId: String?) = AndroidUtilities.runOnUiThread({
        if (!isLoggedIn()) return@runOnUiThread
        val revokedSession = sessionId.orEmpty().trim()
        val ourSession = tokenSessionId()
        // Only a sid known on both sides and different skips the event; otherwise the install id
        // may still match.
        if (revokedSession.isNotEmpty() && ourSession != null && revokedSession != ourSession) {
            return@runOnUiThread // another device's session was revoked, not ours
        }
        val revokedInstall = installId.orEmpty().trim()
        val matchesThisDevice =
            (revokedInstall.isNotEmpty() && revokedInstall == SignalProtocol.localInstallId()) ||
                (revokedSession.isNotEmpty() && revokedSession == ourSession)

        // Captured now so the end step can check that the same token is still active when it runs.
        val revokedToken = token
        if (matchesThisDevice) endRevokedSession(revokedToken)
    })

    // Re-entrancy guard: set while endRevokedSession is running logout(), so a nested
    // call during it does nothing. Main-thread only (runOnUiThread), so no
    // synchronization needed.
    private var endingRevoked = false

    /**
     * Ends a revoked session, but only while [sentToken] is *this* device's active
     * session (or no token was given). Guarding on the token stops a stale event from
     * ending a session that has since been replaced by a new login.
     */
    fun endRevokedSession(sentToken: String?) = AndroidUtilities.runOnUiThread({
        if (token == null || endingRevoked) return@runOnUiThread
        // A token that differs means a newer login replaced the revoked session.
        if (!sentToken.isNullOrEmpty() && sentToken != token) return@runOnUiThread
        endingRevoked = true
        try { logout() } finally { endingRevoked = false }
        // Show login now, or mark it pending for the next foreground.
        showLoginIfVisible()
    })

    /**
     * Shows the login screen right now on the resumed activity, unless that already is
     * the login screen. With no resumed activity, sets [loginPending] for the next
     * foreground to pick up.
     */
    fun showLoginIfVisible() {
        if (isLoggedIn()) {
            loginPending = false
            return
        }
        val current = AppForeground.resumed
        // Not restarted when the login screen is already on top.
        if (current != null && current !is org.dalratra.auth.LoginActivity) {
            loginPending = false
            current.startActivity(
                android.content.Intent(current, org.dalratra.auth.LoginActivity::class.java)
                    .addFlags(
                        android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                            android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK,
                    ),
            )
            current.finish()
        } else {
            // True only with no resumed activity; already on the login screen it stays false.
            loginPending = current == null // no visible host to show it on yet
        }
    }

    fun updateUser(updated: ServerUser) {
        user = updated
        // Merges into the stored JSON so keys not set below, such as premiumExpiresAt, survive;
        // unreadable JSON starts from an empty object.
        val obj = runCatching { JSONObject(prefs().getString(USER, null) ?: "{}") }.getOrElse { JSONObject() }
        obj.put("id", updated.id)
        obj.put("username", updated.username)
        obj.put("login", updated.login)
        obj.put("avatarUrl", updated.avatarUrl)
        obj.put("about", updated.about)
        obj.put("birthDate", updated.birthDate)
        obj.put("phone", updated.phone)
        obj.put("relationshipStatus", updated.relationshipStatus)
        obj.put("country", updated.country)
        obj.put("city", updated.city)
        obj.put("isPremium", updated.isPremium)
        // A null privacy leaves any stored privacy untouched.
        updated.privacy?.let { obj.put("privacy", it.json()) }
        prefs().edit().putString(USER, obj.toString()).apply()
    }

    /** Flips the cached premium flag (and full-media expiry) without a full re-fetch. */
    @Throws(JSONException::class)
    fun updatePremium(isPremium: Boolean, expiresAt: String?) {
        val current = user ?: return
        user = current.copy(isPremium = isPremium)
        // With no stored JSON only the in-memory user changes.
        val raw = prefs().getString(USER, null) ?: return
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return
        obj.put("isPremium", isPremium)
        if (!expiresAt.isNullOrBlank()) obj.put("premiumExpiresAt", expiresAt)
        prefs().edit().putString(USER, obj.toString()).apply()
    }

    // Hooks the logout() flow fires before wiping identity. Each hook runs on the
    // caller's thread, wrapped in a catch so one failing hook can't abort the rest
    // of the logout.
    private val logoutHooks = CopyOnWriteArrayList<() -> Unit>()

    fun onLogout(hook: () -> Unit) {
        // An equal hook is registered only once.
        if (!logoutHooks.contains(hook)) logoutHooks.add(hook)
    }

    fun logout() {
        // Drop this device's push token server-side first, while the session is
        // still in place.
        PushTokenManager.unregister()
        // Let registered layers tear down their session-bound state before the
        // token and user are cleared.
        for (hook in logoutHooks) {
            // Failures are swallowed so the remaining hooks and the wipe still run.
            runCatching { hook() }
        }
        // The cache file path needs `userId`, so resolve it before the user is cleared.
        val cacheFile = inboxCacheFile()

        ChatRealtime.stop()
        InboxStore.clear()
        token = null
        user = null
        // Clears every key in this preferences file.
        prefs().edit().clear().apply()
        cacheFile?.delete()
    }

    fun inboxCacheFile(): File? {
        val id = userId
        // Null with no user, so it must be read before logout clears it.
        if (id.isEmpty()) return null
        val context = AndroidUtilities.appContext ?: return null
        return File(context.filesDir, "inbox-$id.json")
    }

    /**
     * Unlike PinStore, this throws when there is no app context.
     */
    private fun prefs() = AndroidUtilities.appContext!!.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
