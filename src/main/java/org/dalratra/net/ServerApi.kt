/*
 * Talks to the chat backend over HTTP and turns its JSON replies into app models. Each public call
 * builds a server path from encoded segments and an optional query string, then hands it to the
 * blocking request. request resolves the path against BASE, attaches the current session token or
 * a cloud ticket, writes any body and passes the connection to finish, which reads the reply or
 * turns an error status into an exception. async runs that work on a shared daemon pool and posts
 * the outcome to the main looper. Parsing relies on the JSONObject extensions at the end, which
 * accept several key spellings and fall back to empty or zero values rather than failing.
 */
package org.dalratra.net

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.dalratra.channel.ChannelComment
import org.dalratra.channel.ChannelHistoryPage
import org.dalratra.channel.ChannelPost
import org.dalratra.channel.ChannelRecord
import org.dalratra.channel.FeedCard
import org.dalratra.channel.StoryGroup
import org.dalratra.channel.StoryItem
import org.dalratra.channel.profileFeedCard
import org.dalratra.channel.profileFeedCards
import org.dalratra.inbox.DialogText
import org.dalratra.inbox.InboxActivityItem
import org.dalratra.inbox.StoryNotifyPerson

/**
 * The backend REST client. Every async call runs on a worker and hands its Result to the main
 * thread; errors are ServerException with the HTTP status. A 401 on a request sent with the
 * session token ends that session.
 */
object ServerApi {
    /**
     * Prefix that absolute puts before relative paths; the cloud upload and download calls also
     * build their URLs from it directly, without going through absolute.
     */
    const val BASE = "https://api.chat.example"

    /**
     * messageId is "" when a pin entry has neither key spelling, and message is null when the
     * entry carries no nested "message" object.
     */
    class ServerPin(val messageId: String, val message: ServerMessage?)
    /**
     * notice is null whenever the response has no "notice" object.
     */
    class PinState(val pins: List<ServerPin>, val notice: ServerMessage?)

    /**
     * All callbacks are posted through this handler, so cb, done and onProgress run on the main
     * thread no matter which worker finished the request.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A cached pool creates threads on demand, so slow requests do not queue behind each other.
     * Daemon threads do not keep the process alive. async, refreshIfDue, ping and
     * unregisterPushToken all share this pool.
     */
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "server-api").apply { isDaemon = true } }
    /**
     * A single thread runs the inbox cache writes one at a time in submission order, so when
     * stores overlap, the last one submitted is the last written to the file.
     */
    private val inboxWriter = Executors.newSingleThreadExecutor { r -> Thread(r, "server-api-inbox").apply { isDaemon = true } }

    /**
     * Examples: "/api/x" becomes BASE + "/api/x", "api/x" becomes BASE + "/api/x", and a full http
     * or https URL comes back unchanged. A blank path becomes "", which URL() in request cannot
     * open, so that call fails.
     */
    fun absolute(path: String): String = when {
        path.isBlank() -> ""
        path.startsWith("http://") || path.startsWith("https://") -> path
        path.startsWith("/") -> BASE + path
        else -> "$BASE/$path"
    }

    /** The server path of a media object ("/api/media/objects/<key>"), or "" for any other URL. */
    fun canonicalMediaPath(url: String): String {
        // The marker is searched for in the raw input, so both relative and absolute forms are
        // handled. Input without the marker returns "" straight away.
        val at = url.indexOf("/api/media/objects/")
        if (at < 0) return ""
        // Making the input absolute lets a relative path pass the host check below, while a full
        // URL that does not start with BASE returns "".
        val full = absolute(url)
        if (!full.startsWith(BASE)) return ""
        // The slice starts at the marker in the original string and drops any query or fragment,
        // so BASE + "/api/media/objects/k1?s=2#t" gives "/api/media/objects/k1".
        return url.substring(at).substringBefore('?').substringBefore('#')
    }

    /**
     * "/api/media/objects/k1" gives "k1". Input without the marker gives "" because of the
     * explicit missing-delimiter value.
     */
    fun objectKey(canonicalPath: String): String =
        canonicalPath.substringAfter("/api/media/objects/", "").substringBefore('?')

    fun bearerToken(): String? = AccountSession.token

    // -- transport ------------------------------------------------------------------------------

    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Pairs with a null value are dropped, and other values go through toString before encoding.
     * Keys are not encoded. query("cursor" to null, "limit" to 40) gives "?limit=40". Because the
     * prefix is always applied, a call where every value is null still yields "?".
     */
    private fun query(vararg pairs: Pair<String, Any?>): String =
        pairs.filter { it.second != null }.joinToString("&", prefix = "?") { "${it.first}=${enc(it.second.toString())}" }

    /**
     * One blocking request. [body] is a JSONObject/JSONArray (sent as JSON) or a ByteArray (sent as
     * [type]). [ticket] replaces the Bearer token for cloud-room calls.
     */
    private fun request(
        method: String,
        path: String,
        body: Any? = null,
        type: String = "application/octet-stream",
        auth: Boolean = true,
        ticket: String? = null,
        bearer: String? = null,
    ): String {
        // Callers pass server paths, and absolute turns them into full URLs here.
        val conn = URL(absolute(path)).openConnection() as HttpURLConnection
        // With auth false, no token is sent even while logged in. An explicit bearer takes
        // priority over the live session token. sent keeps the exact token used, so finish can act
        // on that token rather than on whatever the session holds later.
        val sent = if (auth) bearer ?: AccountSession.token else null
        try {
            conn.requestMethod = method
            // A connect or read timeout throws out of this method, and async's runCatching turns
            // it into a failed Result.
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Accept", "application/json")
            // A null or empty token sends no Authorization header, so the server sees an anonymous
            // request.
            if (!sent.isNullOrEmpty()) conn.setRequestProperty("Authorization", "Bearer $sent")
            // Cloud callers pass auth = false, so only the ticket header identifies those
            // requests.
            if (ticket != null) conn.setRequestProperty("X-Cloud-Ticket", ticket)
            // A ByteArray is sent raw. Anything else is sent as its toString(), which for a
            // JSONObject or JSONArray is JSON text, encoded as UTF-8 by toByteArray.
            val bytes = when (body) {
                null -> null
                is ByteArray -> body
                else -> body.toString().toByteArray()
            }
            // Requests without a body never enable output, so GET and DELETE calls send only
            // headers.
            if (bytes != null) {
                conn.doOutput = true
                // Raw bytes take the caller's type, for example image/jpeg for avatars, while JSON
                // bodies always get the JSON content type.
                conn.setRequestProperty("Content-Type", if (body is ByteArray) type else "application/json; charset=utf-8")
                // The body is fully written and the stream closed before finish asks for the
                // response code.
                conn.outputStream.use { it.write(bytes) }
            }
            // finish is called inside the try, so the connection is disconnected even when it
            // throws.
            return finish(conn, sent, ticket)
        } finally {
            conn.disconnect()
        }
    }

    private fun finish(conn: HttpURLConnection, sent: String?, ticket: String?): String {
        // Reading responseCode completes the exchange. Codes of 400 and above expose their body
        // only through errorStream.
        val code = conn.responseCode
        val stream = if (code < 400) conn.inputStream else conn.errorStream
        // errorStream can be null, for example on an empty error reply, and the text then falls
        // back to "".
        val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
        // Any status below 400 counts as success, and the raw body is returned.
        if (code < 400) return text
        // Requests that carry a ticket map 401 and 403 to a fixed expiry error with the status
        // attached. The session is left alone and the server's message is ignored.
        if (ticket != null && (code == 401 || code == 403)) throw ServerException("Сессия истекла", code)
        // The session is ended only when a token was actually sent, and it is given that token.
        // Anonymous calls such as login therefore never log the user out on a 401, and the
        // exception is still thrown afterwards.
        if (code == 401 && !sent.isNullOrEmpty()) AccountSession.endRevokedSession(sent)
        // The message is taken from "error", then from "message". A non-JSON error body, such as
        // an HTML 502 page, fails inside runCatching and falls back to the generic text containing
        // "(502)".
        val message = runCatching { JSONObject(text).text("error", "message") }.getOrNull().orEmpty()
        throw ServerException(message.ifBlank { "Ошибка сервера ($code)" }, code)
    }

    /**
     * runCatching catches everything the work throws, including ServerException, IOException and
     * JSONException. The Result is posted rather than delivered directly, so cb always runs on the
     * main thread and never on the worker.
     */
    private fun <T> async(cb: (Result<T>) -> Unit, work: () -> T) {
        pool.execute {
            val result = runCatching(work)
            main.post { cb(result) }
        }
    }

    /**
     * The response body is discarded, so success means only that the status was below 400.
     */
    private fun unit(cb: (Result<Unit>) -> Unit, method: String, path: String, body: Any? = null) =
        async(cb) { request(method, path, body); Unit }

    /**
     * A blank body, for example from a 204 reply, parses as an empty object. Non-blank text that
     * is not a JSON object throws a JSONException, which becomes a failed Result.
     */
    private fun obj(text: String): JSONObject = if (text.isBlank()) JSONObject() else JSONObject(text)

    /**
     * Accepts either a bare array or an object holding the array under key. Any other shape gives
     * an empty list, and array entries that are not objects are skipped.
     */
    private fun users(text: String, key: String): List<ServerUser> {
        // JSONTokener.nextValue returns whatever the first value is, so both a top-level array and
        // a top-level object can be handled.
        val root = JSONTokener(text.ifBlank { "[]" }).nextValue()
        val array = (root as? JSONArray) ?: (root as? JSONObject)?.optJSONArray(key) ?: JSONArray()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(ServerUser::parse) }
    }

    /**
     * Accepts the user either wrapped in a "user" object or as the root itself.
     */
    private fun parseUser(text: String): ServerUser = obj(text).let { ServerUser.parse(it.optJSONObject("user") ?: it) }

    /**
     * Same unwrapping for a "message" wrapper.
     */
    private fun parseMessage(text: String): ServerMessage = obj(text).let { ServerMessage.parse(it.optJSONObject("message") ?: it) }

    /**
     * Both a user object and a non-empty token are required. The token may appear under any of
     * three spellings, and the raw user JSON is kept as the third field.
     */
    private fun envelope(text: String): AuthEnvelope {
        val root = obj(text)
        val token = root.text("token", "accessToken", "access_token")
        // The missing-profile error is checked first, so a reply lacking both parts reports the
        // profile.
        val user = root.optJSONObject("user") ?: throw ServerException("Сервер не вернул профиль")
        if (token.isEmpty()) throw ServerException("Сервер не вернул токен")
        return AuthEnvelope(token, ServerUser.parse(user), user.toString())
    }

    // -- account and session --------------------------------------------------------------------

    fun login(login: String, password: String, cb: (Result<AuthEnvelope>) -> Unit) = async(cb) {
        // Sent without a token, so a wrong password answered with 401 cannot end an existing
        // session in finish.
        envelope(request("POST", "/api/auth/login", JSONObject().put("login", login).put("password", password), auth = false))
    }

    fun register(login: String, password: String, displayName: String, avatar: ByteArray?, cb: (Result<AuthEnvelope>) -> Unit) = async(cb) {
        val body = JSONObject().put("login", login).put("password", password).put("username", displayName)
        // The avatar is included only when non-empty, as single-line base64.
        if (avatar != null && avatar.isNotEmpty()) body.put("avatarBase64", android.util.Base64.encodeToString(avatar, android.util.Base64.NO_WRAP))
        envelope(request("POST", "/api/auth/register", body, auth = false))
    }

    fun checkLogin(login: String, cb: (Result<Boolean>) -> Unit) = async(cb) {
        // A missing "exists" key reads as false.
        obj(request("GET", "/api/auth/check" + query("login" to login), auth = false)).optBoolean("exists")
    }

    /** Blocking: swaps the session token for a fresh one. */
    fun refreshSession(): Boolean {
        // This call blocks, so it must not run on the main thread. It uses the current token. Any
        // failure, whether network error, error status or missing "token", yields false and leaves
        // the stored token unchanged. A 401 here still ends the session inside finish.
        val fresh = runCatching { obj(request("POST", "/api/auth/refresh")).text("token") }.getOrNull().orEmpty()
        if (fresh.isEmpty()) return false
        // The new token is stored before ChatRealtime is told, so any code it triggers reads the
        // fresh value.
        AccountSession.updateToken(fresh)
        ChatRealtime.onTokenRefreshed()
        return true
    }

    /**
     * done is posted whether or not a refresh was needed, attempted or successful.
     */
    fun refreshIfDue(done: () -> Unit) {
        pool.execute {
            // Both conditions come from AccountSession. When either is false, no request is made
            // at all.
            if (AccountSession.isLoggedIn() && AccountSession.tokenNeedsRefresh()) refreshSession()
            main.post(done)
        }
    }

    /**
     * No token is sent. Any status below 400 counts as healthy, and all failures collapse to
     * false.
     */
    fun ping(cb: (Boolean) -> Unit) {
        pool.execute {
            val ok = runCatching { request("GET", "/api/health", auth = false) }.isSuccess
            main.post { cb(ok) }
        }
    }

    /**
     * The password is sent in the body for confirmation.
     */
    fun deleteAccount(userId: String, password: String, cb: (Result<Unit>) -> Unit) =
        unit(cb, "POST", "/api/users/${enc(userId)}/delete", JSONObject().put("password", password))

    /**
     * The whole profile is sent on every call. The password key is added only when newPassword is
     * non-null, so an unchanged password is left out.
     */
    fun updateProfile(user: ServerUser, newPassword: String? = null, cb: (Result<ServerUser>) -> Unit) = async(cb) {
        val body = JSONObject().put("username", user.username).put("login", user.login).put("about", user.about)
            .put("birthDate", user.birthDate).put("phone", user.phone).put("relationshipStatus", user.relationshipStatus)
            .put("country", user.country).put("city", user.city)
        if (newPassword != null) body.put("password", newPassword)
        parseUser(request("PUT", "/api/users/${enc(user.id)}", body))
    }

    fun uploadAvatar(userId: String, bytes: ByteArray, cb: (Result<ServerUser>) -> Unit) = async(cb) {
        // The raw image bytes are the body, sent as image/jpeg, and the reply is parsed as the
        // updated user.
        parseUser(request("PUT", "/api/users/${enc(userId)}/avatar", bytes, "image/jpeg"))
    }

    fun savePrivacy(userId: String, phone: String, lastSeen: String, photo: String, calls: String, forwarding: String, cb: (Result<Unit>) -> Unit) =
        unit(cb, "PUT", "/api/users/${enc(userId)}/privacy", PrivacySettings(phone, lastSeen, photo, calls, forwarding).json())

    fun privacyAllows(topic: String, selfId: String, targetId: String, cb: (Result<Boolean>) -> Unit) = async(cb) {
        // A reply without "allowed" counts as allowed.
        obj(request("GET", "/api/users/${enc(targetId)}/privacy/${enc(topic)}" + query("viewer" to selfId))).optBoolean("allowed", true)
    }

    /**
     * The raw body is returned unparsed, leaving interpretation to the caller.
     */
    fun premiumMe(cb: (Result<String>) -> Unit) = async(cb) { request("GET", "/api/premium/me") }

    fun redeemPremium(code: String, cb: (Result<String>) -> Unit) = async(cb) {
        // The raw body is returned unparsed.
        request("POST", "/api/premium/redeem", JSONObject().put("code", code))
    }

    // -- people ---------------------------------------------------------------------------------

    fun profile(userId: String, cb: (Result<ServerUser>) -> Unit) = async(cb) { parseUser(request("GET", "/api/users/${enc(userId)}")) }

    /**
     * lastSeen goes through epochMillis, so a missing or implausible time becomes 0.
     */
    fun presence(userId: String, cb: (Result<UserPresence>) -> Unit) = async(cb) {
        val root = obj(request("GET", "/api/users/${enc(userId)}/presence"))
        UserPresence(root.optBoolean("online"), root.epochMillis("lastSeen", "last_seen"))
    }

    fun searchUsers(q: String, cb: (Result<List<ServerUser>>) -> Unit) = async(cb) {
        // Accepts a bare array or {"users": [...]}.
        users(request("GET", "/api/users/search" + query("q" to q)), "users")
    }

    /**
     * A 404 succeeds with null, meaning no such login. Any other error is rethrown and becomes a
     * failed Result.
     */
    fun userByLogin(login: String, viewerId: String, cb: (Result<ServerUser?>) -> Unit) = async(cb) {
        try {
            parseUser(request("GET", "/api/users/by-login/${enc(login)}" + query("viewer" to viewerId)))
        } catch (e: ServerException) {
            if (e.code == 404) null else throw e
        }
    }

    fun contacts(ownerId: String, cb: (Result<List<ServerUser>>) -> Unit) = async(cb) {
        // Accepts a bare array or {"contacts": [...]}.
        users(request("GET", "/api/users/${enc(ownerId)}/contacts"), "contacts")
    }

    fun addContact(ownerId: String, userId: String, cb: (Result<Unit>) -> Unit) =
        unit(cb, "POST", "/api/users/${enc(ownerId)}/contacts/${enc(userId)}")

    fun removeContact(ownerId: String, userId: String, cb: (Result<Unit>) -> Unit) =
        unit(cb, "DELETE", "/api/users/${enc(ownerId)}/contacts/${enc(userId)}")

    fun blockUser(ownerId: String, targetId: String, cb: (Result<Unit>) -> Unit) =
        unit(cb, "POST", "/api/users/${enc(ownerId)}/blocks/${enc(targetId)}")

    fun unblockUser(ownerId: String, targetId: String, cb: (Result<Unit>) -> Unit) =
        unit(cb, "DELETE", "/api/users/${enc(ownerId)}/blocks/${enc(targetId)}")

    /** (blockedByMe, blockedMe) */
    fun blockRelation(ownerId: String, peerId: String, cb: (Result<Pair<Boolean, Boolean>>) -> Unit) = async(cb) {
        // Missing flags read as false in the pair (blockedByMe, blockedMe).
        val root = obj(request("GET", "/api/users/${enc(ownerId)}/blocks/${enc(peerId)}"))
        root.optBoolean("blockedByMe") to root.optBoolean("blockedMe")
    }

    // -- inbox ----------------------------------------------------------------------------------

    fun conversations(userId: String, cb: (Result<List<ServerUser>>) -> Unit) = async(cb) {
        // Accepts a bare array or {"conversations": [...]}, the same shape storeCachedInbox
        // writes.
        users(request("GET", "/api/users/${enc(userId)}/conversations"), "conversations")
    }

    /**
     * scope travels as a query parameter, since the DELETE carries no body.
     */
    fun deleteConversation(userId: String, peerId: String, scope: String, cb: (Result<Unit>) -> Unit) =
        unit(cb, "DELETE", "/api/users/${enc(userId)}/conversations/${enc(peerId)}" + query("scope" to scope))

    /**
     * Reads on the caller's thread. A missing, unreadable or corrupt file yields an empty list
     * instead of an error.
     */
    fun loadCachedInbox(file: File): List<ServerUser> =
        runCatching { users(file.readText(), "conversations") }.getOrDefault(emptyList())

    /**
     * The JSON is built on the caller's thread from the users' current field values, and only the
     * file write is deferred. The array is written bare, a shape users() accepts on load.
     */
    fun storeCachedInbox(file: File, users: List<ServerUser>) {
        val array = JSONArray()
        users.forEach { u ->
            array.put(JSONObject().put("id", u.id).put("username", u.username).put("login", u.login)
                .put("avatarUrl", u.avatarUrl).put("lastMessage", u.lastMessage).put("lastMessageAt", u.lastMessageAt)
                .put("lastMessageKind", u.lastMessageKind).put("lastMessageFileName", u.lastMessageFileName)
                .put("lastMessageFromUserId", u.lastMessageFromUserId).put("lastMessageForwardedFrom", u.lastMessageForwardedFrom)
                .put("unreadReactions", u.unreadReactions).put("isPremium", u.isPremium).put("isContact", u.isContact)
                .put("isBot", u.isBot))
        }
        // Write errors are swallowed, so a failed store just leaves the previous file in place.
        inboxWriter.execute { runCatching { file.writeText(array.toString()) } }
    }

    // -- direct messages ------------------------------------------------------------------------

    fun messages(userId: String, peerId: String, cursor: String?, direction: String? = null, cb: (Result<MessagePage>) -> Unit) = async(cb) {
        // A null cursor or direction is left out of the query.
        val root = obj(request("GET", "/api/users/${enc(userId)}/conversations/${enc(peerId)}/messages" +
            query("cursor" to cursor, "direction" to direction)))
        val array = root.optJSONArray("messages") ?: JSONArray()
        // Entries that are not objects are skipped. hasMore defaults to false, and a blank next
        // cursor becomes null.
        MessagePage(
            (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(ServerMessage::parse) },
            root.optBoolean("hasMore"),
            root.text("nextCursor", "next_cursor").ifBlank { null },
        )
    }

    fun message(messageId: String, userId: String, cb: (Result<ServerMessage>) -> Unit) = async(cb) {
        // Accepts the message wrapped in "message" or bare.
        parseMessage(request("GET", "/api/messages/${enc(messageId)}" + query("userId" to userId)))
    }

    fun sendMessage(
        fromId: String, peerId: String, text: String, kind: String, searchText: String, clientId: String,
        forwardedFromName: String?, cb: (Result<ServerMessage>) -> Unit,
    ) = async(cb) {
        // clientId is passed through unchanged. forwardedFromName is added only when non-null.
        val body = JSONObject().put("fromUserId", fromId).put("toUserId", peerId).put("text", text).put("kind", kind)
            .put("searchText", searchText).put("clientId", clientId)
        if (forwardedFromName != null) body.put("forwardedFromName", forwardedFromName)
        // The reply is parsed as the stored message.
        parseMessage(request("POST", "/api/messages", body))
    }

    fun editMessage(messageId: String, userId: String, text: String, searchText: String, cb: (Result<Unit>) -> Unit) =
        unit(cb, "PUT", "/api/messages/${enc(messageId)}", JSONObject().put("userId", userId).put("text", text).put("searchText", searchText))

    fun deleteMessage(messageId: String, userId: String, scope: String, cb: (Result<Unit>) -> Unit) =
        unit(cb, "DELETE", "/api/messages/${enc(messageId)}" + query("userId" to userId, "scope" to scope))

    /**
     * Fire-and-forget: the empty callback drops the result, though a 401 still ends the session in
     * finish.
     */
    fun markDmRead(userId: String, peerId: String, messageId: String) =
        unit({}, "POST", "/api/users/${enc(userId)}/conversations/${enc(peerId)}/read", JSONObject().put("messageId", messageId))

    fun setReaction(messageId: String, userId: String, reaction: String?, cb: (Result<ServerMessage>) -> Unit) = async(cb) {
        // A null reaction is sent as JSON null, so the key is present with a null value rather
        // than missing from the body.
        parseMessage(request("PUT", "/api/messages/${enc(messageId)}/reaction", JSONObject().put("userId", userId).put("reaction", reaction ?: JSONObject.NULL)))
    }

    /**
     * Pin entries that are not objects are skipped. A missing notice leaves notice null.
     */
    private fun pinState(text: String): PinState {
        val root = obj(text)
        val array = root.optJSONArray("pins") ?: JSONArray()
        val pins = (0 until array.length()).mapNotNull { i ->
            val pin = array.optJSONObject(i) ?: return@mapNotNull null
            ServerPin(pin.text("messageId", "message_id"), pin.optJSONObject("message")?.let(ServerMessage::parse))
        }
        return PinState(pins, root.optJSONObject("notice")?.let(ServerMessage::parse))
    }

    fun pins(peerId: String, cb: (Result<List<ServerPin>>) -> Unit) = async(cb) {
        // Only the pin list is returned, and any notice in the reply is dropped.
        pinState(request("GET", "/api/conversations/${enc(peerId)}/pins")).pins
    }

    fun setPinned(messageId: String, pinned: Boolean, forBoth: Boolean, cb: (Result<PinState>) -> Unit) = async(cb) {
        // Returns the full state, including any notice the server attaches to the change.
        pinState(request("POST", "/api/messages/${enc(messageId)}/pin", JSONObject().put("pinned", pinned).put("forBoth", forBoth)))
    }

    fun clearPins(peerId: String, cb: (Result<PinState>) -> Unit) = async(cb) {
        pinState(request("DELETE", "/api/conversations/${enc(peerId)}/pins"))
    }

    /**
     * Maps the Result to a plain success flag for the caller.
     */
    fun markVoiceListened(userId: String, messageId: String, cb: (Boolean) -> Unit) =
        unit({ cb(it.isSuccess) }, "POST", "/api/messages/${enc(messageId)}/listened", JSONObject().put("userId", userId))

    /**
     * Each list falls back to empty, and stringList trims entries and drops blank and "null"
     * values.
     */
    fun fetchPushMuted(userId: String, cb: (Result<PushMutedLists>) -> Unit) = async(cb) {
        val root = obj(request("GET", "/api/users/${enc(userId)}/push-muted"))
        // Argument order is peers, channels, silent, matching the keys read.
        PushMutedLists(root.stringList("peers"), root.stringList("channels"), root.stringList("silent"))
    }

    /**
     * Fire-and-forget, and the three lists are sent as JSON arrays.
     */
    fun syncPushMuted(userId: String, peers: List<String>, channels: List<String>, silent: List<String>) =
        unit({}, "PUT", "/api/users/${enc(userId)}/push-muted",
            JSONObject().put("peers", JSONArray(peers)).put("channels", JSONArray(channels)).put("silent", JSONArray(silent)))

    // -- Signal keys ----------------------------------------------------------------------------

    fun uploadSignalKeys(json: String, cb: (Result<Unit>) -> Unit) = unit(cb, "PUT", "/api/signal/keys", JSONObject(json))

    /**
     * deviceId is sent as a JSON number.
     */
    fun registerSignalDevice(deviceId: Int, name: String, installId: String, cb: (Result<Unit>) -> Unit) =
        unit(cb, "POST", "/api/signal/devices", JSONObject().put("deviceId", deviceId).put("name", name).put("installId", installId))

    /**
     * Entries that are not objects are skipped. deviceId falls back to 0 when absent, and missing
     * text fields become "".
     */
    fun signalDevices(userId: String, cb: (Result<List<SignalDevice>>) -> Unit) = async(cb) {
        val array = obj(request("GET", "/api/signal/devices" + query("userId" to userId))).optJSONArray("devices") ?: JSONArray()
        (0 until array.length()).mapNotNull { i ->
            array.optJSONObject(i)?.let {
                SignalDevice(it.int("deviceId", "device_id"), it.text("name"), it.text("model"), it.text("ip"), it.text("country"), it.optBoolean("current"))
            }
        }
    }

    /**
     * The raw bundles JSON is returned for the caller to parse.
     */
    fun signalBundles(userId: String, cb: (Result<String>) -> Unit) = async(cb) { request("GET", "/api/signal/bundles/${enc(userId)}") }

    // -- call events ----------------------------------------------------------------------------

    fun callEvents(userId: String, callId: String?, since: String? = null, peerId: String? = null, cb: (Result<List<JSONObject>>) -> Unit) = async(cb) {
        // Each filter is sent only when non-null. Events are returned as raw objects, and
        // non-object entries are dropped.
        val root = obj(request("GET", "/api/calls/events" + query("userId" to userId, "callId" to callId, "since" to since, "peerId" to peerId)))
        val array = root.optJSONArray("events") ?: JSONArray()
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    /**
     * The event object is posted exactly as given.
     */
    fun postCallEvent(event: JSONObject, cb: (Result<Unit>) -> Unit) = unit(cb, "POST", "/api/calls/events", event)

    /**
     * The user id travels in the body, and the call id in the path.
     */
    fun callKeepalive(callId: String, userId: String, cb: (Result<Unit>) -> Unit) =
        unit(cb, "POST", "/api/calls/${enc(callId)}/keepalive", JSONObject().put("userId", userId))

    // -- push -------------------------------------------------------------------------------------

    fun registerPushToken(token: String, cb: (Result<Unit>) -> Unit) =
        unit(cb, "POST", "/api/push/tokens", JSONObject().put("token", token).put("platform", "android"))

    /** Sent with the session token of the moment, so a logout that follows can't strip it. */
    fun unregisterPushToken(token: String) {
        // Without a session nothing is sent. Capturing the token now and passing it as bearer
        // keeps the request valid even if the session changes before the worker runs. Errors are
        // swallowed and there is no callback.
        val bearer = AccountSession.token ?: return
        pool.execute { runCatching { request("DELETE", "/api/push/tokens/${enc(token)}", bearer = bearer) } }
    }

    // -- media, links, stickers -----------------------------------------------------------------

    /** Blocking. */
    fun presignMedia(name: String, mime: String, size: Long, category: String, userId: String): MediaPresign =
        MediaPresign.parse(obj(request("POST", "/api/media/presign", JSONObject().put("name", name).put("mime", mime)
            .put("size", size).put("category", category).put("userId", userId))))

    /** Blocking. */
    fun registerMedia(body: JSONObject): RegisteredMedia {
        // This call blocks. Accepts the row wrapped in "message" or bare. A missing id or file URL
        // becomes "".
        val root = obj(request("POST", "/api/media/register", body))
        val row = root.optJSONObject("message") ?: root
        return RegisteredMedia(row.text("id"), row.text("fileUrl", "file_url"))
    }

    /**
     * The target URL is query-encoded, and the raw reply body is returned.
     */
    fun fetchLinkPreviewBody(url: String, cb: (Result<String>) -> Unit) = async(cb) { request("GET", "/api/link-previews" + query("url" to url)) }

    /**
     * A null image is sent as explicit JSON null rather than being left out.
     */
    fun storeLinkPreview(url: String, title: String, siteName: String, displayUrl: String, imageB64: String?, cb: (Result<Unit>) -> Unit) =
        unit(cb, "PUT", "/api/link-previews", JSONObject().put("url", url).put("title", title).put("siteName", siteName)
            .put("displayURL", displayUrl).put("imageBase64", imageB64 ?: JSONObject.NULL))

    /**
     * relPath is not encoded. The leading "/" makes absolute resolve it against BASE.
     */
    fun animojiGet(relPath: String, cb: (Result<String>) -> Unit) = async(cb) { request("GET", "/$relPath") }

    /**
     * The caller chooses the HTTP method, and no body is sent.
     */
    fun animojiSend(method: String, relPath: String, cb: (Result<Unit>) -> Unit) = unit(cb, method, "/$relPath")

    // -- channels -------------------------------------------------------------------------------

    fun channels(userId: String, cb: (Result<List<ChannelRecord>>) -> Unit) = async(cb) {
        // The second argument differs from the one searchChannels passes.
        ChannelRecord.parseList(request("GET", "/api/channels" + query("userId" to userId)), true)
    }

    /**
     * The keys of the "unread" object are returned with their counts, and non-numeric counts read
     * as 0.
     */
    fun channelUnread(userId: String, cb: (Result<Map<String, Int>>) -> Unit) = async(cb) {
        val unread = obj(request("GET", "/api/channels/unread" + query("userId" to userId))).optJSONObject("unread") ?: JSONObject()
        unread.keys().asSequence().associateWith { unread.optInt(it) }
    }

    fun searchChannels(q: String, userId: String, cb: (Result<List<ChannelRecord>>) -> Unit) = async(cb) {
        ChannelRecord.parseList(request("GET", "/api/channels/search" + query("q" to q, "userId" to userId)), false)
    }

    fun channelHistory(channelId: String, userId: String, limit: Int = 40, cursor: String? = null, cb: (Result<ChannelHistoryPage>) -> Unit) = async(cb) {
        // limit is passed both to the server and to parsePage.
        ChannelPost.parsePage(request("GET", "/api/channels/${enc(channelId)}/messages" + query("userId" to userId, "limit" to limit, "cursor" to cursor)), limit)
    }

    fun channelMessages(channelId: String, userId: String, limit: Int, cb: (Result<List<ChannelPost>>) -> Unit) = async(cb) {
        // Same endpoint as channelHistory, with no cursor, keeping only the posts.
        ChannelPost.parsePage(request("GET", "/api/channels/${enc(channelId)}/messages" + query("userId" to userId, "limit" to limit)), limit).posts
    }

    fun channelPreview(channelId: String, userId: String, cb: (Result<ChannelRecord>) -> Unit) = async(cb) {
        // The viewer's id is sent so the reply can reflect that user.
        ChannelRecord.parseOne(request("GET", "/api/channels/${enc(channelId)}" + query("userId" to userId)))
    }

    fun createChannel(userId: String, name: String, cb: (Result<ChannelRecord>) -> Unit) = async(cb) {
        ChannelRecord.parseOne(request("POST", "/api/channels", JSONObject().put("userId", userId).put("name", name)))
    }

    /**
     * Returns the channel as it stands after joining.
     */
    fun joinChannel(channelId: String, userId: String, cb: (Result<ChannelRecord>) -> Unit) = async(cb) {
        ChannelRecord.parseOne(request("POST", "/api/channels/${enc(channelId)}/join", JSONObject().put("userId", userId)))
    }

    /**
     * A 404 succeeds with null, and other errors are rethrown.
     */
    fun channelByUsername(name: String, viewerId: String, cb: (Result<ChannelRecord?>) -> Unit) = async(cb) {
        try {
            ChannelRecord.parseOne(request("GET", "/api/channels/by-username/${enc(name)}" + query("userId" to viewerId)))
        } catch (e: ServerException) {
            if (e.code == 404) null else throw e
        }
    }

    fun leaveChannel(channelId: String, userId: String, cb: (Result<Unit>) -> Unit) =
        unit(cb, "POST", "/api/channels/${enc(channelId)}/leave", JSONObject().put("userId", userId))

    /**
     * Same join path as joinChannel, but with DELETE and the user id in the query.
     */
    fun cancelChannelJoin(channelId: String, userId: String, cb: (Result<Unit>) -> Unit) =
        unit(cb, "DELETE", "/api/channels/${enc(channelId)}/join" + query("userId" to userId))

    fun markChannelRead(channelId: String, userId: String, cb: (Result<Unit>) -> Unit) =
        unit(cb, "POST", "/api/channels/${enc(channelId)}/read", JSONObject().put("userId", userId))

    fun sendChannelText(channelId: String, authorId: String, text: String, cb: (Result<Unit>) -> Unit) =
        unit(cb, "POST", "/api/channels/${enc(channelId)}/messages", JSONObject().put("userId", authorId).put("text", text))

    fun channelComments(channelId: String, postId: String, userId: String, cb: (Result<List<ChannelComment>>) -> Unit) = async(cb) {
        // The post id is nested under the channel in the path.
        ChannelComment.parseList(request("GET", "/api/channels/${enc(channelId)}/messages/${enc(postId)}/comments" + query("userId" to userId)))
    }

    fun sendChannelComment(channelId: String, postId: String, userId: String, text: String, cb: (Result<ChannelComment>) -> Unit) = async(cb) {
        ChannelComment.parseOne(request("POST", "/api/channels/${enc(channelId)}/messages/${enc(postId)}/comments",
            JSONObject().put("userId", userId).put("text", text)))
    }

    fun updateChannel(
        channelId: String, userId: String, name: String, username: String, isPrivate: Boolean, commentsEnabled: Boolean,
        cb: (Result<ChannelRecord>) -> Unit,
    ) = async(cb) {
        // Every editable field is sent on each update.
        ChannelRecord.parseOne(request("PUT", "/api/channels/${enc(channelId)}", JSONObject().put("userId", userId).put("name", name)
            .put("username", username).put("isPrivate", isPrivate).put("commentsEnabled", commentsEnabled)))
    }

    fun deleteChannel(channelId: String, userId: String, cb: (Result<Unit>) -> Unit) =
        unit(cb, "DELETE", "/api/channels/${enc(channelId)}" + query("userId" to userId))

    fun toggleChannelLike(channelId: String, postId: String, userId: String, cb: (Result<Pair<Boolean, Int>>) -> Unit) = async(cb) {
        // The reply goes through parseChannelLike, which accepts several response shapes.
        parseChannelLike(request("POST", "/api/channels/${enc(channelId)}/messages/${enc(postId)}/like", JSONObject().put("userId", userId)))
    }

    fun toggleProfilePostLike(postId: String, cb: (Result<Pair<Boolean, Int>>) -> Unit) = async(cb) {
        // Sends no body and relies on the session token to identify the user.
        parseChannelLike(request("POST", "/api/profile-posts/${enc(postId)}/like"))
    }

    /**
     * Each photo is base64-encoded into one JSON array, so the whole request is held in memory.
     */
    internal fun createProfilePost(caption: String, photos: List<ByteArray>, layout: String, cb: (Result<FeedCard>) -> Unit) = async(cb) {
        val images = JSONArray(photos.map { android.util.Base64.encodeToString(it, android.util.Base64.NO_WRAP) })
        val root = obj(request("POST", "/api/profile-posts", JSONObject().put("caption", caption).put("layout", layout).put("photosBase64", images)))
        // Accepts the post wrapped in "post" or bare. A reply that profileFeedCard cannot turn
        // into a card fails with a ServerException.
        profileFeedCard(root.optJSONObject("post") ?: root) ?: throw ServerException("Сервер не вернул пост")
    }

    internal fun profilePostsFeed(cb: (Result<List<FeedCard>>) -> Unit) = async(cb) { profileFeedCards(request("GET", "/api/profile-posts/feed")) }

    fun submitSupportTicket(
        kind: String, chatId: String, messageId: String, attachment: File? = null, message: String, deviceId: String,
        onProgress: (Int) -> Unit, channelId: String = "", channelName: String = "", channelMessageId: String = "",
        reason: String = "", cb: (Result<Unit>) -> Unit,
    ) = async(cb) {
        // Every channel field is always sent, as "" when the caller leaves it at its default.
        val body = JSONObject().put("kind", kind).put("chatId", chatId).put("messageId", messageId).put("message", message)
            .put("deviceId", deviceId).put("channelId", channelId).put("channelName", channelName)
            .put("channelMessageId", channelMessageId).put("reason", reason)
        // The attachment is read fully into memory on the worker thread.
        attachment?.let {
            body.put("attachmentName", it.name)
                .put("attachmentBase64", android.util.Base64.encodeToString(it.readBytes(), android.util.Base64.NO_WRAP))
        }
        // Progress is reported only at the start and end of the request, with nothing in between.
        main.post { onProgress(0) }
        request("POST", "/api/support/tickets", body)
        // Posted only when the request succeeded. Because the main handler runs posts in order,
        // this update reaches the UI before cb.
        main.post { onProgress(100) }
        Unit
    }

    // -- stories --------------------------------------------------------------------------------

    fun storiesFeed(userId: String, cb: (Result<List<StoryGroup>>) -> Unit) = async(cb) {
        // The raw body is handed to StoryGroup.parseFeed.
        StoryGroup.parseFeed(request("GET", "/api/stories/feed" + query("userId" to userId)))
    }

    fun myStories(userId: String, cb: (Result<List<StoryItem>>) -> Unit) = async(cb) {
        StoryItem.parseMine(request("GET", "/api/stories/mine" + query("userId" to userId)))
    }

    fun fetchStory(id: String, cb: (Result<StoryItem>) -> Unit) = async(cb) {
        val root = obj(request("GET", "/api/stories/${enc(id)}"))
        // Accepts the story wrapped in "story" or bare. A reply StoryItem.parse rejects becomes an
        // error carrying status 404, just like a real not-found reply.
        StoryItem.parse(root.optJSONObject("story") ?: root) ?: throw ServerException("История не найдена", 404)
    }

    fun viewStory(id: String, userId: String, cb: (Result<Unit>) -> Unit) =
        unit(cb, "POST", "/api/stories/${enc(id)}/view", JSONObject().put("userId", userId))

    fun likeStory(id: String, userId: String, cb: (Result<Boolean>) -> Unit) = async(cb) {
        // A missing "liked" key reads as false.
        obj(request("POST", "/api/stories/${enc(id)}/like", JSONObject().put("userId", userId))).optBoolean("liked")
    }

    fun deleteStory(id: String, userId: String, cb: (Result<Unit>) -> Unit) =
        unit(cb, "DELETE", "/api/stories/${enc(id)}" + query("userId" to userId))

    /** (views, likes) */
    fun storyCounts(id: String, userId: String, cb: (Result<Pair<Int, Int>>) -> Unit) = async(cb) {
        val root = obj(request("GET", "/api/stories/${enc(id)}/counts" + query("userId" to userId)))
        // Counts default to 0 when absent.
        root.optInt("views") to root.optInt("likes")
    }

    /** (enabled, disabled) */
    fun storyNotifyLists(userId: String, cb: (Result<Pair<List<StoryNotifyPerson>, List<StoryNotifyPerson>>>) -> Unit) = async(cb) {
        val root = obj(request("GET", "/api/stories/notify" + query("userId" to userId)))
        // A local helper so both lists are read the same way. Non-object entries are skipped and
        // missing fields become "".
        fun people(key: String): List<StoryNotifyPerson> {
            val array = root.optJSONArray(key) ?: JSONArray()
            return (0 until array.length()).mapNotNull { i ->
                array.optJSONObject(i)?.let {
                    StoryNotifyPerson(it.text("userId", "user_id"), it.text("username"), it.text("avatarUrl", "avatar_url"), it.text("mode"))
                }
            }
        }
        // The pair is (enabled, disabled), matching the doc comment.
        people("enabled") to people("disabled")
    }

    fun setStoryNotifyMode(userId: String, authorId: String, mode: String, cb: (Result<Unit>) -> Unit) =
        unit(cb, "PUT", "/api/stories/notify/${enc(authorId)}", JSONObject().put("userId", userId).put("mode", mode))

    fun storyPollResults(storyId: String, userId: String, pollId: String, cb: (Result<String>) -> Unit) = async(cb) {
        // The raw results body is returned.
        request("GET", "/api/stories/${enc(storyId)}/polls/${enc(pollId)}" + query("userId" to userId))
    }

    fun voteStoryPoll(storyId: String, userId: String, pollId: String, option: Int, cb: (Result<String>) -> Unit) = async(cb) {
        // option is sent as a number, and the raw reply is returned.
        request("POST", "/api/stories/${enc(storyId)}/polls/${enc(pollId)}", JSONObject().put("userId", userId).put("option", option))
    }

    /**
     * overlayId identifies the question in the path.
     */
    fun answerStoryQuestion(storyId: String, userId: String, overlayId: String, text: String, cb: (Result<Unit>) -> Unit) =
        unit(cb, "POST", "/api/stories/${enc(storyId)}/questions/${enc(overlayId)}", JSONObject().put("userId", userId).put("text", text))

    /**
     * overlaysJson is sent as a string value, not as nested JSON. The media is base64-encoded into
     * the JSON body, so the request takes about four thirds of the media size in memory.
     */
    private fun story(userId: String, bytes: ByteArray, mediaType: String, filterName: String, overlaysJson: String) {
        request("POST", "/api/stories", JSONObject().put("userId", userId).put("mediaType", mediaType).put("filterName", filterName)
            .put("overlays", overlaysJson).put("mediaBase64", android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)))
    }

    /**
     * Always sends mediaType "image".
     */
    fun uploadStory(userId: String, jpeg: ByteArray, filterName: String = "", overlaysJson: String = "", cb: (Result<Unit>) -> Unit) =
        async(cb) { story(userId, jpeg, "image", filterName, overlaysJson) }

    /**
     * The file is read on the worker, inside async, so a read error becomes a failed Result.
     */
    fun uploadStoryFile(userId: String, file: File, mediaType: String, filterName: String, overlaysJson: String, cb: (Result<Unit>) -> Unit) =
        async(cb) { story(userId, file.readBytes(), mediaType, filterName, overlaysJson) }

    fun storyActivity(userId: String, cb: (Result<List<InboxActivityItem>>) -> Unit) = async(cb) {
        // The raw body is handed to InboxActivityItem.parseList.
        InboxActivityItem.parseList(request("GET", "/api/activity" + query("userId" to userId)))
    }

    // -- cloud rooms ----------------------------------------------------------------------------

    fun cloudOwnerTicket(cb: (Result<String>) -> Unit) = async(cb) {
        // Uses the session token. A reply without a ticket fails with a ServerException.
        obj(request("POST", "/api/cloud/ticket")).text("ticket").ifEmpty { throw ServerException("Сессия истекла") }
    }

    /**
     * The room url is made absolute here, so relative links from the server are usable directly.
     */
    private fun room(obj: JSONObject) = CloudRoomLink(obj.text("id"), absolute(obj.text("url")), obj.text("title"),
        obj.text("token"), obj.text("createdAt", "created_at"))

    fun createCloudRoom(ticket: String, cb: (Result<CloudRoomLink>) -> Unit) = async(cb) {
        // Cloud calls send no session token, only the ticket. A 401 or 403 therefore lands in
        // finish's ticket branch and never ends the account session. The empty body makes the POST
        // carry "{}" as JSON.
        val root = obj(request("POST", "/api/cloud/rooms", JSONObject(), auth = false, ticket = ticket))
        room(root.optJSONObject("room") ?: root)
    }

    fun listCloudRooms(ticket: String, cb: (Result<List<CloudRoomLink>>) -> Unit) = async(cb) {
        // A reply without a "rooms" array gives an empty list.
        val array = obj(request("GET", "/api/cloud/rooms", auth = false, ticket = ticket)).optJSONArray("rooms") ?: JSONArray()
        (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(::room) }
    }

    fun deleteCloudRoom(ticket: String, roomId: String, cb: (Result<Unit>) -> Unit) = async(cb) {
        // The reply body is ignored.
        request("DELETE", "/api/cloud/rooms/${enc(roomId)}", auth = false, ticket = ticket); Unit
    }

    fun cloudHistory(ticket: String, roomId: String, cb: (Result<CloudHistory>) -> Unit) = async(cb) {
        val root = obj(request("GET", "/api/cloud/rooms/${enc(roomId)}/messages", auth = false, ticket = ticket))
        val array = root.optJSONArray("messages") ?: JSONArray()
        // Messages that lack a room id inherit roomId.
        CloudHistory(root.text("title"), (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let { m -> readCloudMessage(m, roomId) } })
    }

    /**
     * Bypasses request so the file can be streamed. Fixed-length mode sends without buffering the
     * whole file, so length must equal the bytes open() yields. open is called once on the worker,
     * and its stream is closed by use.
     */
    fun uploadCloudFile(ticket: String, roomId: String, name: String, length: Long, open: () -> InputStream, cb: (Result<CloudMessage>) -> Unit) = async(cb) {
        val conn = URL("$BASE/api/cloud/rooms/${enc(roomId)}/files" + query("name" to name)).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("X-Cloud-Ticket", ticket)
            conn.setRequestProperty("Content-Type", "application/octet-stream")
            conn.setFixedLengthStreamingMode(length)
            open().use { input -> conn.outputStream.use { input.copyTo(it) } }
            // No session token was sent, and the ticket branch in finish maps 401 and 403 to the
            // expiry error.
            val root = obj(finish(conn, null, ticket))
            readCloudMessage(root.optJSONObject("message") ?: root, roomId)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * No method is set, so the request is a GET. Only the ticket header is sent.
     */
    fun downloadCloudFile(ticket: String, fileId: String, dest: File, cb: (Result<Unit>) -> Unit) = async(cb) {
        val conn = URL("$BASE/api/cloud/files/${enc(fileId)}").openConnection() as HttpURLConnection
        try {
            conn.setRequestProperty("X-Cloud-Ticket", ticket)
            // On an error status finish always throws, so the copy below runs only for a status
            // under 400.
            if (conn.responseCode >= 400) finish(conn, null, ticket)
            // Missing parent directories are created before the file is opened for writing.
            dest.parentFile?.mkdirs()
            conn.inputStream.use { input -> dest.outputStream().use { input.copyTo(it) } }
            Unit
        } finally {
            conn.disconnect()
        }
    }

    /**
     * A missing room id falls back to roomId and a missing kind to "text". Every other absent
     * field becomes "".
     */
    fun readCloudMessage(json: JSONObject, roomId: String = ""): CloudMessage = CloudMessage(
        json.text("id"), json.text("roomId", "room_id").ifEmpty { roomId }, json.text("sender"), json.text("name"),
        json.text("text"), json.text("kind").ifEmpty { "text" }, json.text("fileId", "file_id"), json.text("createdAt", "created_at"),
    )
}

/**
 * Checks the root first, then the result, data, message and like wrappers in that order, and the
 * first object holding either a liked key or a count key decides. For
 * {"data":{"likedByMe":1,"like_count":"7"}} the root has neither key, result is null and skipped,
 * and data yields (true, 7). Raw text that is not a JSON object throws.
 */
internal fun parseChannelLike(raw: String): Pair<Boolean, Int> {
    val root = JSONObject(raw)
    val objects = listOf(
        root,
        root.optJSONObject("result"),
        root.optJSONObject("data"),
        root.optJSONObject("message"),
        root.optJSONObject("like")
    )
    for (obj in objects) {
        if (obj == null) continue
        // Each flag has three spellings and each count two, and either kind is enough to accept
        // this object.
        val hasLiked = obj.has("liked") || obj.has("likedByMe") || obj.has("liked_by_me")
        val hasCount = obj.has("likeCount") || obj.has("like_count")
        if (!hasLiked && !hasCount) continue
        val likedValue = when {
            obj.has("liked") -> obj.opt("liked")
            obj.has("likedByMe") -> obj.opt("likedByMe")
            else -> obj.opt("liked_by_me")
        }
        // Only true, 1, "true" and "1" mean liked. Anything else, including a missing value, means
        // not liked.
        val liked = likedValue == true ||
                likedValue == 1 ||
                likedValue == "true" ||
                likedValue == "1"
        // likeCount is preferred over like_count. A missing count, or a string that does not
        // parse, becomes 0.
        val rawCount = obj.opt("likeCount") ?: obj.opt("like_count")
        val count = when (rawCount) {
            is Number -> rawCount.toInt()
            is String -> rawCount.toIntOrNull() ?: 0
            else -> 0
        }
        // A negative count is raised to 0.
        return liked to count.coerceAtLeast(0)
    }
    // No candidate object held a like field, so the reply is rejected.
    throw ServerException("Сервер не подтвердил лайк")
}

/**
 * The first key holding an array wins, even an empty one, and later keys are not consulted.
 * Entries are trimmed, and blanks and the text "null" are dropped.
 */
internal fun JSONObject.stringList(vararg keys: String): List<String> {
    for (name in keys) {
        val array = optJSONArray(name) ?: continue
        return buildList {
            for (index in 0 until array.length()) {
                // optString turns numbers into text, so 5 becomes "5", and JSON null becomes
                // "null", which the next line filters out.
                val value = array.optString(index).trim()
                if (value.isNotEmpty() && value != "null") add(value)
            }
        }
    }
    return emptyList()
}

/**
 * The first key that is present and non-null decides. Strings come back as they are, numbers and
 * booleans as text, so 12 gives "12". An object or array under that key gives "" without trying
 * the later keys.
 */
internal fun JSONObject.text(vararg keys: String): String {
    for (name in keys) {
        if (!has(name) || isNull(name)) continue
        return when (val value = opt(name)) {
            is String -> value
            is Number, is Boolean -> value.toString()
            else -> ""
        }
    }
    return ""
}

// Values that are neither numbers nor numeric strings fall through to the next key.
internal fun JSONObject.int(vararg keys: String): Int {
    // Numbers are truncated, so "3.9" gives 3. When no key yields a number, the result is 0.
    for (name in keys) {
        if (!has(name) || isNull(name)) continue
        when (val value = opt(name)) {
            is Number -> return value.toInt()
            is String -> value.toDoubleOrNull()?.let { return it.toInt() }
        }
    }
    return 0
}

/**
 * Parsing through Double lets exponent forms work, so "1.7e12" gives 1700000000000.
 */
internal fun JSONObject.long(vararg keys: String): Long {
    for (name in keys) {
        if (!has(name) || isNull(name)) continue
        when (val value = opt(name)) {
            is Number -> return value.toLong()
            is String -> value.toDoubleOrNull()?.let { return it.toLong() }
        }
    }
    return 0L
}

/**
 * When no key yields a number, the result is 0.0.
 */
internal fun JSONObject.double(vararg keys: String): Double {
    for (name in keys) {
        if (!has(name) || isNull(name)) continue
        when (val value = opt(name)) {
            is Number -> return value.toDouble()
            is String -> value.toDoubleOrNull()?.let { return it }
        }
    }
    return 0.0
}

/**
 * Numbers go through epoch, so 1700000000 seconds becomes 1700000000000 milliseconds. Strings go
 * through DialogText.millis. A result at or below the threshold moves on to the next key, so 0 or
 * garbage ends as 0.
 */
internal fun JSONObject.epochMillis(vararg keys: String): Long {
    for (name in keys) {
        if (!has(name) || isNull(name)) continue
        val value = when (val raw = opt(name)) {
            is Number -> epoch(raw.toLong())
            is String -> DialogText.millis(raw)
            else -> 0L
        }
        // Only accept timestamps after 2000-01-01
        if (value > 946_684_800_000L) return value
    }
    return 0L
}

// Treats small values as seconds and converts them to milliseconds
private fun epoch(value: Long): Long = if (value > 10_000_000_000L) value else value * 1000L
