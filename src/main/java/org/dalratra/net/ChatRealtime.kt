/*
 * Keeps one authenticated WebSocket to the chat server on a background daemon thread and routes
 * each incoming text frame to the call, inbox, channel, reaction, edit, block and activity
 * handlers. start launches loop under a generation number. loop runs session, which does the TLS
 * connect and the HTTP upgrade with the bearer token, then reads frames until the link goes idle,
 * closes or the generation changes; loop then reconnects after a backoff. Outgoing text goes into
 * a bounded queue that only the socket thread drains, as masked frames under writeLock. The
 * counted and bodies sets stop a message from being counted or delivered twice, and
 * openPeer/openChannel record the screen in front, which suppresses alerts and is reported to the
 * server as a focus frame.
 */
package org.dalratra.net

import android.content.Intent
import android.util.Base64
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.ArrayDeque
import java.util.concurrent.CopyOnWriteArrayList

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

import kotlin.math.pow
import kotlin.random.Random

import org.json.JSONObject
import org.dalratra.call.CallEngine
import org.dalratra.call.CallNotifier
import org.dalratra.channel.ChannelActivity
import org.dalratra.channel.ChannelStore
import org.dalratra.inbox.AppForeground
import org.dalratra.inbox.ChatBlockDirectory
import org.dalratra.inbox.DialogText
import org.dalratra.inbox.InAppBanner
import org.dalratra.inbox.InboxActivityFeed
import org.dalratra.inbox.InboxActivityItem
import org.dalratra.inbox.InboxFlags
import org.dalratra.inbox.InboxLink
import org.dalratra.inbox.InboxStore
import org.dalratra.inbox.MessageSounds
import org.dalratra.inbox.NotificationPrefs
import org.dalratra.inbox.PeerActivity
import org.dalratra.media.MediaSender
import org.dalratra.media.VoiceListenStore
import org.dalratra.model.ChatReactionReactor
import org.dalratra.model.ChatReactions
import org.dalratra.model.DeletedMessages
import org.dalratra.model.HistoryMessages
import org.dalratra.model.HistoryStore
import org.dalratra.signal.SignalProtocol
import org.dalratra.util.AndroidUtilities

object ChatRealtime {
    /**
     * The host is used three times: for the TCP connect, for the Host header of the upgrade
     * request, and for the explicit hostname check after the handshake.
     */
    private const val HOST = "api.chat.example"
    /**
     * Heartbeat interval: a ping goes out only on a read timeout, and only when more than this
     * much time has passed since the last ping.
     */
    private const val PING_MILLIS = 15_000L
    /**
     * Silence limit: session returns after this long with no frame. readByte and readFully also
     * give up on a half-read frame after this long.
     */
    private const val IDLE_MILLIS = 40_000L
    /**
     * Read timeout while the TLS handshake runs and the upgrade response headers are read.
     */
    private const val HANDSHAKE_READ_MILLIS = 15_000
    /**
     * Short read timeout after the upgrade, so the read loop wakes about four times a second to
     * flush queued text and check the heartbeat and idle timers.
     */
    private const val READ_MILLIS = 250
    private const val CONNECT_MILLIS = 10_000

    /**
     * A message handed to chat listeners. peerId is the canonical counterpart id produced by canon
     * in publish.
     */
    data class LiveDm(val peerId: String, val message: ServerMessage)

    /**
     * reactorsProvided tells an absent reactor list from an empty one, because reactors is decoded
     * even when neither key is present. snapshot marks a full-state repair (a messageEdit row or a
     * reactionSnapshot flag) rather than a fresh action.
     */
    data class LiveReaction(
        val peerId: String,
        val messageId: String,
        val reaction: String?,
        val reactors: List<ChatReactionReactor>,
        val snapshot: Boolean,
        val reactorsProvided: Boolean,
        val fromUserId: String,
    )

    /**
     * A new DM parsed from a frame, before dedupe. message is null for dm_new envelopes, which
     * carry only summary fields, so publish must fetch the body by id.
     */
    private data class Incoming(
        val peerId: String,
        val senderId: String,
        val messageId: String,
        val preview: String,
        val createdAtMillis: Long,
        val unreadKey: String,
        val message: ServerMessage?,
        /** The message kind; defaults to the full server message's kind and is "" when neither is known. */
        val kind: String = message?.kind.orEmpty(),
    ) {
        /**
         * Every id the message may be known by, in the order messageId, aliases, id, with
         * duplicates and empty ids dropped. For example, messageId "m1", aliases ["m1","a2"] and
         * id "m1" give ["m1","a2"].
         */
        fun keys(): List<String> = buildList {
            if (messageId.isNotEmpty()) add(messageId)
            message?.aliases?.filter { it.isNotEmpty() }?.forEach(::add)
            message?.id?.takeIf { it.isNotEmpty() }?.let(::add)
        }.distinct()

        /** A pin system notice: stored like any message but surfaced without sound or tray alert. */
        val quiet: Boolean get() = HistoryMessages.isPinNoticeKind(kind)
    }

    /** Live channel alert: drives the channel list bump/unread and a system notification. */
    data class LiveChannel(
        val channelId: String,
        val messageId: String,
        val preview: String,
        val createdAtMillis: Long,
        val senderId: String,
        /** The channel was removed — not a new post. */
        val deleted: Boolean = false,
    )

    /** A DM edit payload: incoming data stays an encoded wire string until decrypt succeeds. */
    data class LiveEdit(
        val peerId: String,
        val messageId: String,
        val wire: String,
        val searchText: String,
    )

    /**
     * One decoded WebSocket frame. readFrame has already unmasked payload.
     */
    internal data class Frame(val fin: Boolean, val opcode: Int, val payload: ByteArray)

    /**
     * Listener lists are copy-on-write, so a listener can unregister while a dispatch iterates.
     * For Boolean-returning lists, dispatch uses any, so the first listener that returns true
     * stops the rest.
     */
    private val chatListeners = CopyOnWriteArrayList<(LiveDm) -> Boolean>()
    private val reactionListeners = CopyOnWriteArrayList<(LiveReaction) -> Boolean>()
    private val pinListeners = CopyOnWriteArrayList<(String) -> Unit>()
    private val editListeners = CopyOnWriteArrayList<(String, String, String) -> Boolean>()
    private val channelListeners = CopyOnWriteArrayList<(LiveChannel) -> Unit>()
    private val catchUpListeners = CopyOnWriteArrayList<Runnable>()
    private val connectionListeners = CopyOnWriteArrayList<(Boolean) -> Unit>()
    /**
     * Serialises whole frames, so heartbeat pings, pongs and flushed text never interleave their
     * bytes on the stream.
     */
    private val writeLock = Any()
    /**
     * Monitor that guards socket, output, thread, generation and wake, and on which loop waits out
     * its backoff so that wake plus notifyAll can cut the wait short.
     */
    private val life = Object()
    /**
     * Outgoing text frames waiting for the socket thread. enqueue caps the queue at 32 entries.
     */
    private val pendingText = ArrayDeque<String>()

    private var socket: SSLSocket? = null
    private var output: OutputStream? = null
    private var thread: Thread? = null
    /**
     * Incremented by start and stop. A loop or session whose captured value no longer matches
     * stops, which retires older threads without joining them.
     */
    private var generation = 0
    @Volatile private var connected = false
    @Volatile private var connecting = false
    /**
     * Time the app went to the background. Zero means no background period is pending.
     */
    private var backgroundedAt = 0L
    /**
     * Set to skip the current backoff wait. loop clears it after the wait, so one wake skips only
     * one wait.
     */
    private var wake = false
    /**
     * Makes loop reset its failure count, so the next reconnect uses the shortest backoff.
     */
    @Volatile private var attemptReset = false
    /**
     * Ids already counted as incoming DMs or channel posts. remember bounds this set at 400
     * entries, with countedOrder giving the eviction order.
     */
    private val counted = HashSet<String>()
    private val countedOrder = ArrayDeque<String>()
    /**
     * Ids of message bodies already delivered to chat listeners or history, bounded the same way
     * as counted.
     */
    private val bodies = HashSet<String>()
    private val bodyOrder = ArrayDeque<String>()
    /**
     * Primary ids whose server fetch chain is still running. publish uses it to keep one chain per
     * message.
     */
    private val fetching = HashSet<String>()

    fun isConnected(): Boolean = connected

    /** Queues a raw text frame for the live socket; ignored while disconnected. */
    fun send(text: String) {
        // Nothing is queued while disconnected. Text queued just before a drop stays in the queue
        // until the next session flushes it.
        if (!connected) return
        if (text.isEmpty()) return
        enqueue(text)
    }

    /** Tells the peer about typing or other activity over the socket. */
    fun sendActivity(peerUserId: String, activity: String) {
        if (!connected) return
        if (peerUserId.isEmpty()) return
        if (activity.isEmpty()) return
        val frame = JSONObject()
            .put("type", "activity")
            .put("peerUserId", peerUserId)
            .put("activity", activity)
            .toString()
        enqueue(frame)
    }

    /**
     * Appends under the queue lock. Pushing a 33rd entry evicts the oldest, so under a burst only
     * the newest 32 frames survive.
     */
    private fun enqueue(text: String) {
        if (text.isEmpty()) return
        synchronized(pendingText) {
            pendingText.addLast(text)
            while (pendingText.size > 32) pendingText.removeFirst()
        }
    }

    /**
     * Takes the lock only to pop one entry, so the actual socket write happens outside
     * pendingText's lock and enqueue never waits on the network.
     */
    private fun flushOutgoing() {
        while (true) {
            val text = synchronized(pendingText) {
                if (pendingText.isEmpty()) null else pendingText.removeFirst()
            } ?: return
            writeNow(text)
        }
    }

    /**
     * Does nothing while a socket thread is alive. Otherwise it bumps the generation and starts a
     * daemon thread bound to the new value.
     */
    fun start() {
        if (!AccountSession.isLoggedIn()) return
        synchronized(life) {
            if (thread?.isAlive == true) return
            val current = ++generation
            thread = Thread(
                {
                    loop(current)
                },
                "miya-ws",
            ).apply {
                isDaemon = true
                start()
            }
        }
    }

    /** Called when the whole app leaves the foreground. */
    fun onBackground() {
        backgroundedAt = System.currentTimeMillis()
    }

    /**
     * Called when the whole app returns to the foreground. Short background
     * flips keep a live socket; longer absences reconnect and resync.
     */
    fun onForeground() {
        // away stays 0 when onBackground was not called, so such a foreground with a live or
        // connecting socket only calls start. For example, 1.5 s away while connected calls start,
        // which does nothing because the thread is alive. 5 s away calls reconnectNow and also
        // reloads conversations.
        val away = if (backgroundedAt == 0L) 0L else System.currentTimeMillis() - backgroundedAt
        backgroundedAt = 0L
        InboxLink.refreshPath()
        if (away <= 2_000L && (connected || connecting)) {
            start()
        } else {
            reconnectNow()
        }
        if (away > 2_000L) {
            val me = AccountSession.userId
            if (me.isNotEmpty()) {
                ServerApi.conversations(me) { res ->
                    res.onSuccess(InboxStore::applyServer)
                }
            }
        }
    }

    /**
     * Called after the access token was refreshed. An open socket is left alone;
     * a socket that is down is woken and started with the new token.
     */
    fun onTokenRefreshed() {
        // An open socket already authenticated with the old token. Otherwise wake cuts any backoff
        // wait short so the next attempt uses the new token promptly.
        if (connected) return
        if (!AccountSession.isLoggedIn()) return
        synchronized(life) { wake = true; life.notifyAll() }
        start()
    }

    /**
     * Compares under life, so the answer cannot race with start or stop replacing thread.
     */
    fun onSocketThread(): Boolean = synchronized(life) { Thread.currentThread() === thread }

    /**
     * Closing the socket makes the session's blocking read fail, so loop drops into its backoff.
     * wake and notifyAll skip that wait, attemptReset makes the delay the shortest, and start
     * covers the case where no thread is alive.
     */
    fun reconnectNow() {
        if (!AccountSession.isLoggedIn()) return
        attemptReset = true
        synchronized(life) {
            wake = true
            closeSocket()
            life.notifyAll()
        }
        start()
    }

    /**
     * The generation is bumped before the close, so the loop and any session still running see a
     * stale value and exit instead of reconnecting. interrupt ends a backoff wait in progress.
     */
    fun stop() {
        synchronized(life) {
            generation += 1
            closeSocket()
            thread?.interrupt()
            thread = null
        }
        setConnected(false)
    }

    // ---- Open-chat tracker -------------------------------------------------
    //
    // The DM or channel currently on screen; messages for it raise no banner
    // or tray notification.

    @Volatile
    var openPeerId: String? = null
        private set

    @Volatile
    var openChannelId: String? = null
        private set

    /**
     * Mark which DM is on screen (null when none). Opening a chat also clears any
     * in-app banners already shown for it.
     */
    fun openPeer(peerId: String?) {
        // An empty id counts as none. Opening a DM clears the open channel, but openPeer(null)
        // leaves the channel as it was. The focus frame is queued even while disconnected and goes
        // out on the next flush.
        openPeerId = peerId?.takeIf { it.isNotEmpty() }
        if (openPeerId != null) openChannelId = null
        openPeerId?.let { InAppBanner.clear(it) }
        sendFocus()
    }

    /** Whether [id] is the conversation on screen, compared by canonical peer id. */
    fun isOpenPeer(id: String): Boolean {
        // For example, with me "u1" and open "u2", the id "u1__u2" canonicalises to "u2" and
        // matches.
        val open = openPeerId ?: return false
        if (id.isEmpty()) return false
        return canon(open) == canon(id)
    }

    /** Canonical counterpart id for a wire peer id: "a__b" gives the part that is not me. */
    private fun canon(peerId: String): String {
        val me = AccountSession.userId
        return if (peerId.contains("__")) {
            peerId.split("__").firstOrNull { it.isNotEmpty() && it != me } ?: peerId
        } else {
            peerId
        }
    }

    /** Mark which channel is on screen; suppresses its notifications while reading. */
    fun openChannel(channelId: String?) {
        // Mirrors openPeer: a non-empty channel id clears the open DM, and the banners already
        // shown for that channel are removed.
        openChannelId = channelId?.takeIf { it.isNotEmpty() }
        if (openChannelId != null) openPeerId = null
        openChannelId?.let { InAppBanner.clear(it) }
        sendFocus()
    }

    /** Live channel alerts — channel list on the UI thread. */
    fun addChannelListener(listener: (LiveChannel) -> Unit) {
        // Listeners are deduplicated by equality, so the same lambda instance added twice is
        // invoked once. Removal needs that same instance.
        if (listener !in channelListeners) channelListeners.add(listener)
    }

    fun removeChannelListener(listener: (LiveChannel) -> Unit) {
        channelListeners.remove(listener)
    }

    /** Live DM messages for the open dialog. Returns true when consumed. */
    fun addChatListener(listener: (LiveDm) -> Boolean) {
        if (listener !in chatListeners) chatListeners.add(listener)
    }

    fun removeChatListener(listener: (LiveDm) -> Boolean) {
        chatListeners.remove(listener)
    }

    /** Receives the peer id of a "dm_pins" change. Fired on the UI thread. */
    fun addPinListener(listener: (String) -> Unit) {
        if (listener !in pinListeners) pinListeners.add(listener)
    }

    fun removePinListener(listener: (String) -> Unit) {
        pinListeners.remove(listener)
    }

    /** Live per-peer reaction updates. Returns true when consumed. */
    fun addReactionListener(listener: (LiveReaction) -> Boolean) {
        if (listener !in reactionListeners) reactionListeners.add(listener)
    }

    fun removeReactionListener(listener: (LiveReaction) -> Boolean) {
        reactionListeners.remove(listener)
    }

    /** DM edits (peerId, messageId, body) on the UI thread. Returns true when consumed. */
    fun addEditListener(listener: (String, String, String) -> Boolean) {
        if (listener !in editListeners) editListeners.add(listener)
    }

    fun removeEditListener(listener: (String, String, String) -> Boolean) {
        editListeners.remove(listener)
    }

    /**
     * Fired (on the UI thread) every time the socket is (re)established, so
     * callers can reload what they show from the server.
     */
    fun addCatchUp(listener: Runnable) {
        if (listener !in catchUpListeners) catchUpListeners.add(listener)
    }

    fun removeCatchUp(listener: Runnable) {
        catchUpListeners.remove(listener)
    }

    /**
     * The live socket's connection state on the UI thread. The listener is
     * invoked immediately with the current state.
     */
    fun addConnectionListener(listener: (Boolean) -> Unit) {
        if (listener !in connectionListeners) connectionListeners.add(listener)
        // Invoked at once on the caller's thread with the current state; later changes arrive on
        // the UI thread through setConnected.
        listener(connected)
    }

    fun removeConnectionListener(listener: (Boolean) -> Unit) {
        connectionListeners.remove(listener)
    }

    /**
     * Runs on the socket thread for one generation. Each pass runs a session, tears it down, then
     * waits a backoff that grows with consecutive failures.
     */
    private fun loop(current: Int) {
        var failures = 0
        while (current == generation && AccountSession.isLoggedIn()) {
            try {
                connecting = true
                session(current)
                // Only a session that returns without throwing resets the count. This includes
                // returns for an idle timeout, a close frame or a missing token.
                failures = 0
            } catch (t: Exception) {
                // An exception after stop or a newer start is expected from the forced close, so
                // the thread just exits.
                if (current != generation) return
                Log.d("MiyaWs", "socket closed: ${t.message}")
            } finally {
                // Runs for both normal returns and exceptions, so the socket is closed and
                // listeners hear about the disconnect before any backoff.
                connecting = false
                closeSocket()
                setConnected(false)
            }
            if (current != generation || !AccountSession.isLoggedIn()) return
            if (attemptReset) {
                attemptReset = false
                failures = 0
            }
            // Backoff is 450·1.7^failures ms, clamped to 12 s. failures 0 gives 450 ms, 1 gives
            // 765 ms, 2 gives 1300 ms and 6 gives about 10.9 s. From 7 on, the raw value (about
            // 18.5 s) is clamped to 12,000 ms.
            val delay = (1.7.pow(minOf(failures.toDouble(), 8.0)) * 450.0).toLong().coerceIn(350L, 12_000L)
            failures += 1
            // Loops so a spurious wakeup re-waits only the time left. The wait ends early on wake
            // or a generation change, and an interrupt from stop ends the thread.
            synchronized(life) {
                val until = System.currentTimeMillis() + delay
                while (!wake && current == generation && System.currentTimeMillis() < until) {
                    val left = until - System.currentTimeMillis()
                    if (left <= 0L) break
                    try {
                        life.wait(left)
                    } catch (_: InterruptedException) {
                        return
                    }
                }
                wake = false
            }
        }
    }

    /**
     * One connection attempt from TCP connect to close. It returns normally on idle, on a close
     * frame or on a generation change, and throws on network or handshake errors. refreshedOnce
     * allows at most one token refresh per attempt.
     */
    private fun session(current: Int, refreshedOnce: Boolean = false) {
        var refreshed = refreshedOnce
        // An expired access token is a guaranteed upgrade 401; refresh it first.
        if (!refreshed && AccountSession.tokenNeedsRefresh()) {
            ServerApi.refreshSession()
            refreshed = true
        }
        // With no token the session returns normally. loop counts that as a success and retries
        // after 450 ms.
        val token = AccountSession.token ?: return
        val ssl = SSLSocketFactory.getDefault().createSocket() as SSLSocket
        ssl.soTimeout = HANDSHAKE_READ_MILLIS
        ssl.tcpNoDelay = true
        // The socket is registered before connecting, so closeSocket from another thread can abort
        // a connect or handshake that is in progress.
        synchronized(life) {
            if (current != generation) {
                ssl.close()
                return
            }
            socket = ssl
        }
        try {
            ssl.connect(InetSocketAddress(HOST, 443), CONNECT_MILLIS)
            ssl.startHandshake()
        } catch (t: Exception) {
            // Clears the field only if it still holds this socket, so a newer socket registered
            // meanwhile is left alone.
            synchronized(life) { if (socket === ssl) socket = null }
            runCatching { ssl.close() }
            throw t
        }
        // A bare SSLSocket handshake does not check the certificate's host name, so it is checked
        // here against HOST before any token is sent.
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(HOST, ssl.session)) throw IOException("host")
        synchronized(life) {
            // Publishes the output stream only if this socket is still current, so sendFrame never
            // writes to a socket that another thread has closed or replaced.
            if (current != generation || socket !== ssl) {
                runCatching { ssl.close() }
                throw IOException("closed")
            }
            output = ssl.outputStream
        }
        // Random 16-byte nonce, base64-encoded as the WebSocket upgrade requires.
        val key = Base64.encodeToString(Random.nextBytes(16), Base64.NO_WRAP)

        val request = StringBuilder()
            .append("GET /ws/messages HTTP/1.1\r\n")
            .append("Host: ").append(HOST).append("\r\n")
            .append("Upgrade: websocket\r\n")
            .append("Connection: Upgrade\r\n")
            .append("Sec-WebSocket-Key: ").append(key).append("\r\n")
            .append("Sec-WebSocket-Version: 13\r\n")
            .append("Authorization: Bearer ").append(token).append("\r\n")
            .append("\r\n")
            .toString()
        ssl.outputStream.write(request.toByteArray(Charsets.US_ASCII))
        ssl.outputStream.flush()

        // readHeaders stops exactly at the blank line, so the stream is left at the first frame
        // byte.
        val headers = readHeaders(ssl.inputStream)
        if (!headers.startsWith("HTTP/1.1 101") && !headers.startsWith("HTTP/1.0 101")) {
            val status = headers.lineSequence().firstOrNull().orEmpty()
            // An upgrade 401/403 means a bad or expired token: refresh once and retry.
            if (
                (status.contains(" 401") || status.contains(" 403")) &&
                !refreshed
            ) {
                // The denied socket is closed before the recursive attempt opens a new one.
                // refreshedOnce stops a second refresh. If the refresh fails, control falls
                // through to the throw below.
                closeSocket()
                if (ServerApi.refreshSession()) {
                    session(current, refreshedOnce = true)
                    return
                }
            }
            throw HandshakeDeniedException(status.ifEmpty { "upgrade" })
        }
        // The short post-upgrade timeout drives the flush, heartbeat and idle checks in the read
        // loop.
        ssl.soTimeout = READ_MILLIS
        // The connected state, the focus frame and the text queued while down all go out in this
        // order, right after the upgrade, before any frame is read.
        connecting = false
        setConnected(true)
        sendFocus()
        flushOutgoing()
        // Frames missed while the socket was down are not replayed here, so the conversation list
        // and the catch-up listeners reload from the server on every successful upgrade.
        AndroidUtilities.runOnUiThread({
            val me = AccountSession.userId
            if (me.isNotEmpty()) {
                ServerApi.conversations(me) { res ->
                    res.onSuccess(InboxStore::applyServer)
                }
            }
            catchUpListeners.forEach(Runnable::run)
        })

        var lastSeen = System.currentTimeMillis()
        val input = ssl.inputStream
        // Reassembles fragmented messages: fragmentOpcode records the opcode of the frame that
        // opened the current fragment run.
        val fragments = ByteArrayOutputStream()
        var lastPing = lastSeen
        var fragmentOpcode = 0
        // Another thread closing the socket makes the next read throw. That exits through loop's
        // catch, since this condition alone notices only a generation change.
        while (current == generation) {
            flushOutgoing()
            // Only the first byte of a frame uses the socket's 250 ms timeout, so a timeout here
            // means no frame started. The remaining bytes wait up to IDLE_MILLIS inside readFrame.
            val frame = try {
                readFrame(input)
            } catch (_: SocketTimeoutException) {
                val now = System.currentTimeMillis()
                if (now - lastSeen > IDLE_MILLIS) return
                // Keep a short heartbeat so a half-open connection is noticed.
                if (now - lastPing > PING_MILLIS) {
                    // Sends both an application-level JSON ping and a protocol ping frame (opcode
                    // 9). Any reply frame refreshes lastSeen.
                    writeNow("{\"type\":\"ping\"}")
                    sendFrame(9, ByteArray(0))
                    lastPing = now
                }
                continue
            }
            lastSeen = System.currentTimeMillis()
            when (frame.opcode) {
                // Continuation frames accumulate. On the final one the message is dispatched only
                // if a text frame started it, so fragmented binary messages are gathered and then
                // discarded.
                0 -> {
                    fragments.write(frame.payload)
                    if (frame.fin && fragmentOpcode == 1) {
                        handle(String(fragments.toByteArray(), Charsets.UTF_8))
                        fragments.reset()
                    }
                }
                // A complete text frame is handled at once and a complete binary frame is ignored.
                // A non-final frame starts a new fragment buffer.
                1, 2 -> if (frame.fin) {
                    if (frame.opcode == 1) handle(String(frame.payload, Charsets.UTF_8))
                } else {
                    fragments.reset()
                    fragments.write(frame.payload)
                    fragmentOpcode = frame.opcode
                }
                // A close frame ends the session normally, so loop reconnects after its backoff.
                8 -> return
                // A server ping is answered with a pong (opcode 10) carrying the same payload.
                9 -> sendFrame(10, frame.payload)
            }
        }
    }

    /**
     * Each parser claims only its own event shape, so the order decides which handler wins. The
     * call engine sees every frame first, edits fall through because the same frame may also carry
     * a reaction, and whatever is left ends at parse.
     */
    private fun handle(text: String) {
        if (CallEngine.ingest(text)) return
        if (parseRevoke(text)) return
        parseStoryActivity(text)?.let { item ->
            AndroidUtilities.runOnUiThread({
                ChannelStore.ingestAccess(item.type, item.channelId, item.channelName)
                InboxActivityFeed.ingest(item)
            })
            return
        }
        if (parseBlock(text)) return
        parseVoiceListened(text)?.let { messageId ->
            VoiceListenStore.markListened(listOf(messageId))
            return
        }
        parseActivity(text)?.let { (peerId, kind) ->
            AndroidUtilities.runOnUiThread({ PeerActivity.apply(peerId, kind) })
            return
        }
        // Channel events never pollute the DM dialogs or badges.
        parseChannel(text)?.let { live ->
            AndroidUtilities.runOnUiThread({ publishChannel(live) })
            return
        }
        parsePinsPeer(text)?.let { peerId ->
            AndroidUtilities.runOnUiThread({ pinListeners.forEach { runCatching { it(peerId) } } })
            return
        }
        // An edit is not a new message: it must not enter dialogs, unread badges
        // or notifications. It patches the rendered row and history in place.
        parseEdit(text)?.let { edit ->
            AndroidUtilities.runOnUiThread({ publishEdit(edit) })
            // No return: the same frame may also carry a reaction.
        }
        parseReaction(text)?.let { live ->
            AndroidUtilities.runOnUiThread({ publishReaction(live) })
            return
        }
        parse(text)?.let { incoming ->
            AndroidUtilities.runOnUiThread({ publish(incoming) })
        }
    }

    /**
     * Runs on the UI thread. The message is deduped on all of its keys, surfaced as a banner,
     * sound or notification, counted in the inbox, and then its full body is fetched and delivered
     * once.
     */
    private fun publish(incoming: Incoming) {
        val me = AccountSession.userId
        val keys = incoming.keys()
        if (incoming.senderId.isNotEmpty() && incoming.senderId == me) {
            keys.forEach { remember(counted, countedOrder, it) }
            return
        }
        if (incoming.peerId.isEmpty() || incoming.peerId == me || keys.isEmpty()) return
        // A message already seen under any of its keys is not counted or surfaced again.
        val firstSight = keys.none { it in counted }
        keys.forEach { remember(counted, countedOrder, it) }
        if (!firstSight) return
        val peerId = canon(incoming.peerId)
        val openNow = isOpenPeer(peerId)
        val dialog = InboxStore.snapshot().firstOrNull {
            it.id == peerId
        }
        // A message for the chat on screen resyncs the open dialog.
        if (openNow) refreshOpenChat(peerId)
        // Fallback display name when the peer is not yet in the inbox snapshot.
        val peerName = dialog?.name ?: "Сообщение"
        val avatarKey = dialog?.avatarUrl
        surface(
            peerId,
            peerName,
            avatarKey.orEmpty(),
            incoming.preview,
            false,
            null,
            incoming.quiet,
        )
        val recentlySent = MessageSounds.recentlySent(false, peerId)
        if (!InboxStore.noteIncoming(
                peerId,
                incoming.preview,
                incoming.createdAtMillis,
                !openNow && !recentlySent,
            )
        ) {
            ServerApi.conversations(me) { res ->
                res.onSuccess(InboxStore::applyServer)
            }
        }
        val candidates = fetchOrder(incoming.keys())
        val primary = candidates.firstOrNull() ?: return
        // Only one fetch chain runs per primary id. A second frame for the same message while one
        // is running stops here.
        if (!fetching.add(primary)) return
        // Walks the candidates in fetchOrder. A failure or an unusable media file moves to the
        // next id, and once every id is exhausted the body carried by the websocket, if any, is
        // used instead.
        fun resolve(index: Int) {
            if (index >= candidates.size) {
                fetching.remove(primary)
                val seed = incoming.message
                if (seed == null) {
                    // No websocket body exists to deliver; repair the open dialog instead.
                    if (isOpenPeer(peerId)) refreshOpenChat(peerId)
                } else {
                    // A missing server timestamp is stamped with the event time.
                    val message = if (seed.createdAtMillis <= 946_684_800_000L) {
                        seed.copy(
                            createdAtMillis = incoming.createdAtMillis
                                .coerceAtLeast(System.currentTimeMillis()),
                        )
                    } else {
                        seed
                    }
                    // The fallback body is keyed by its own id or by the primary. remember returns
                    // false for a key already delivered, so the body reaches deliver at most once.
                    val bodyKey = message.id.ifBlank { primary }
                    if (remember(bodies, bodyOrder, bodyKey)) deliver(peerId, message)
                }
                return
            }
            ServerApi.message(candidates[index], me) { res ->
                res.onSuccess lookup@{ message ->
                    if (!DeletedMessages.allow(message)) {
                        fetching.remove(primary)
                        return@lookup
                    }
                    // On the last candidate, media that is not usable yet is still delivered
                    // rather than skipped.
                    if (needsRemoteFile(message) && index + 1 < candidates.size) {
                        resolve(index + 1)
                        return@lookup
                    }
                    fetching.remove(primary)
                    // Deliver once per message: skip when any of its ids was already delivered.
                    val deliveryKeys = message.aliases.orEmpty()
                        .plus(message.id)
                        .filter { it.isNotBlank() }
                        .distinct()
                    if (deliveryKeys.any { it in bodies }) return@lookup
                    deliveryKeys.forEach { remember(bodies, bodyOrder, it) }
                    deliver(peerId, message)
                }
                res.onFailure {
                    resolve(index + 1)
                }
            }
        }
        resolve(0)
    }

    /** Order in which candidate ids are fetched: shorter ids first, ties in text order. */
    private fun fetchOrder(ids: List<String>): List<String> =
        ids.distinct().sortedWith(
            compareBy<String> { it.length }.thenBy { it },
        )

    /** A media message whose file is not yet usable from the reported URL. */
    private fun needsRemoteFile(message: ServerMessage): Boolean {
        // Kinds are compared trimmed and lowercased. For the listed media kinds the file URL, or
        // else the file name, is made absolute and checked for usability.
        val kind = message.kind.trim().lowercase()
        if (
            kind !in setOf(
                "photo", "video", "videomessage", "video_note", "roundvideo",
                "voice", "voicemessage", "voice_message", "audio", "file",
                "document", "sticker", "animoji", "mediagroup",
                "photowithaudio",
            )
        ) return false
        return !HistoryMessages.usableMedia(
            ServerApi.absolute(message.fileUrl.ifBlank { message.fileName }),
        )
    }

    private fun surface(
        id: String,
        name: String,
        avatarUrl: String,
        preview: String,
        channel: Boolean,
        deepLink: Intent?,
        quiet: Boolean = false,
    ) {
        // Per-channel mode: OFF suppresses every alert; SILENT drops just the sound.
        val mode = if (channel) InboxFlags.channelMode(id) else null
        if ((channel && mode == InboxFlags.ChannelMode.OFF) ||
            (!channel && InboxFlags.isPeerMuted(id))
        ) {
            return
        }
        if (MessageSounds.recentlySent(channel, id)) return
        val visibleConversation = if (channel) openChannelId == id else isOpenPeer(id)
        // SILENT only removes sound: the banner or tray notification still appears. quiet also
        // blocks the background tray notification.
        val loud = !quiet && mode != InboxFlags.ChannelMode.SILENT
        if (AppForeground.visible()) {
            if (loud) MessageSounds.playIncoming(channel, id)
            // A banner only when the user is away from that exact chat.
            if (!visibleConversation) {
                if (loud) MessageSounds.previewBanner()
                InAppBanner.show(id, channel, name, preview, avatarUrl)
            }
        } else if (!visibleConversation && !quiet) {
            CallNotifier.message(id, name, avatarUrl, preview, deepLink)
        }
    }

    /** DM edit: messageEdit (ev envelope, row in data.message) or dm_edited. */
    private fun parseEdit(text: String): LiveEdit? {
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return null
        if (root.optString("ev") == "messageEdit") {
            val data = root.optJSONObject("data") ?: return null
            val message = data.optJSONObject("message") ?: return null
            if (isChannel(message)) return null
            return editRow(message)
        }
        // Events arrive either wrapped in "mchat" or at the top level, and their name is read from
        // "event" or else "type". The other parsers in this object follow the same convention.
        val envelope = root.optJSONObject("mchat") ?: root
        val event = str(envelope, "event").ifBlank { str(envelope, "type") }
        if (event != "dm_edited") return null
        val from = str(envelope, "fromUserId", "from_user_id")
        val to = str(envelope, "toUserId", "to_user_id")
        // resolve picks the counterpart from an explicit peer id first, then from the sender, then
        // from the recipient.
        val peerId = resolve(str(envelope, "peerUserId", "peer_id"), from, to)
        val messageId = str(envelope, "messageId", "message_id", "id")
        if (peerId.isEmpty() || messageId.isEmpty()) return null
        // text/messageText is the wire form; a plain searchText is preferred by publishEdit.
        return LiveEdit(
            peerId,
            messageId,
            str(envelope, "text", "messageText"),
            str(envelope, "searchText", "search_text"),
        )
    }

    /** messageEdit row {id,searchText,text} (data.message or a wrapped row). */
    private fun editRow(row: JSONObject): LiveEdit? {
        // Only rows that carry an edit mark count as edits.
        if (str(row, "editedAt", "edited_at").isEmpty() && !row.has("edit_date")) return null
        if (str(row, "text").isEmpty() && str(row, "searchText", "search_text").isEmpty()) return null
        val from = str(row, "from_id", "fromUserId", "from_user_id")
        val to = str(row, "to_id", "toUserId", "to_user_id")
        val peerId = resolve(str(row, "peerUserId", "peer_id"), from, to)
        val messageId = str(row, "id", "messageId", "message_id")
        if (peerId.isEmpty() || messageId.isEmpty()) {
            return null
        }
        return LiveEdit(
            peerId,
            messageId,
            str(row, "text"),
            str(row, "searchText", "search_text"),
        )
    }

    private fun publishEdit(edit: LiveEdit) {
        // Order of preference: a plain searchText, then a non-wire text, then decryption through
        // SignalProtocol.revealText, whose callback delivers asynchronously. A blank wire text
        // ends here without delivering anything.
        val hydrated = edit.searchText.trim()
        if (hydrated.isNotEmpty() && !SignalProtocol.isWireText(hydrated)) {
            deliverEdit(edit, hydrated)
            return
        }
        val wire = edit.wire.trim()
        if (wire.isEmpty()) return
        if (!SignalProtocol.isWireText(wire)) {
            deliverEdit(edit, wire)
            return
        }
        SignalProtocol.revealText(edit.peerId, wire) { deliverEdit(edit, it) }
    }

    private fun deliverEdit(edit: LiveEdit, raw: String) {
        // Only the body part parsed by ReplyWire is shown, and an edit with an empty body is
        // dropped.
        val body = ReplyWire.parse(raw).body.trim()
        if (body.isEmpty()) return
        // Open chat: let its adapter repaint the row.
        if (editListeners.any { listener ->
                runCatching { listener(edit.peerId, edit.messageId, body) }
                    .getOrDefault(false)
            }
        ) return
        // No open chat: keep the cached dialog in sync.
        HistoryStore.updateEdited(edit.peerId, edit.messageId, body)
    }

    private fun publishReaction(live: LiveReaction) {
        val self = live.fromUserId.isNotEmpty() &&
            live.fromUserId == AccountSession.userId
        // Snapshots are repairs, not new activity; live actions from someone else
        // drive the chat-list reaction preview.
        if (!live.snapshot && !live.reaction.isNullOrBlank() &&
            !self && openPeerId != live.peerId
        ) {
            InboxStore.noteReaction(live.peerId)
        }
        // The first listener that returns true consumes the update. If none does,
        // ifNotConsumedPersist merges it into the cached history row.
        reactionListeners.any { listener ->
            runCatching { listener(live) }.getOrDefault(false)
        }.ifNotConsumedPersist(live)
    }

    private inline fun Boolean.ifNotConsumedPersist(live: LiveReaction) {
        // Not consumed by a listener: reconcile the cached row instead.
        if (!this) HistoryStore.updateReaction(live.peerId, live.messageId) { current ->
            ChatReactions.mergeLive(
                current,
                live.reaction,
                live.reactors,
                live.snapshot,
                live.reactorsProvided,
                live.fromUserId,
            )
        }
    }

    /** A `dm_pins` frame; the changed peer is the envelope's own `peerUserId`. */
    private fun parsePinsPeer(text: String): String? {
        // A cheap substring test avoids a JSON parse for most frames.
        if (!text.contains("dm_pins")) return null
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return null
        val envelope = root.optJSONObject("mchat") ?: root
        if (str(envelope, "event") != "dm_pins") return null
        return str(envelope, "peerUserId", "peer_id").ifEmpty { null }
    }

    /**
     * A messageEdit row is treated as a reaction snapshot only when it has a reaction or reactor
     * field. dm_reaction frames are live unless reactionSnapshot is true.
     */
    private fun parseReaction(text: String): LiveReaction? {
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return null
        if (root.optString("ev") == "messageEdit") {
            val data = root.optJSONObject("data") ?: return null
            val message = data.optJSONObject("message") ?: return null
            if (channelIdOf(message) != null) return null
            if (!message.has("reaction") && !message.has("reactionReactors") &&
                !message.has("reaction_reactors")
            ) return null
            return liveReaction(message, snapshot = true)
        }
        val envelope = root.optJSONObject("mchat") ?: root
        val event = str(envelope, "event").ifBlank { str(envelope, "type") }
        if (event != "dm_reaction") return null
        return liveReaction(envelope, envelope.optBoolean("reactionSnapshot"))
    }

    private fun liveReaction(row: JSONObject, snapshot: Boolean): LiveReaction? {
        val from = str(row, "fromUserId", "from_user_id", "from_id")
        val to = str(row, "toUserId", "to_user_id", "to_id")
        val peerId = resolve(str(row, "peerUserId", "peer_id"), from, to)
        val messageId = str(row, "messageId", "message_id", "id")
        if (peerId.isEmpty() || messageId.isEmpty()) return null
        // This flag is true even when the key holds JSON null; in that case reactors is null and
        // ChatReactions.decode receives null.
        val providesReactors = row.has("reactionReactors") ||
            row.has("reaction_reactors")
        val reactors = row.opt("reactionReactors").takeUnless { it == JSONObject.NULL }
            ?: row.opt("reaction_reactors").takeUnless { it == JSONObject.NULL }
        return LiveReaction(
            peerId = peerId,
            messageId = messageId,
            reaction = if (row.has("reaction") && !row.isNull("reaction")) {
                str(row, "reaction").takeIf(String::isNotBlank)
            } else {
                null
            },
            reactors = ChatReactions.decode(reactors),
            snapshot = snapshot,
            reactorsProvided = providesReactors,
            fromUserId = from,
        )
    }

    /**
     * The catch-up listeners run at once on the caller's thread, then again 700 ms later on the UI
     * thread, but only if the same peer is still open.
     */
    private fun refreshOpenChat(peerId: String) {
        catchUpListeners.forEach(Runnable::run)
        AndroidUtilities.runOnUiThread({
            if (isOpenPeer(peerId)) catchUpListeners.forEach(Runnable::run)
        }, 700L)
    }

    /**
     * The first consuming chat listener takes the message. Otherwise it is written to history,
     * unless MediaSender reports that this device owns the message's group.
     */
    private fun deliver(peerId: String, message: ServerMessage) {
        val dm = LiveDm(peerId, message)
        if (chatListeners.any { listener -> runCatching { listener(dm) }.getOrDefault(false) }) return
        // A group this device is itself sending is left to the sender.
        if (MediaSender.ownsGroup(message.groupId)) return
        HistoryStore.upsert(peerId, HistoryMessages.seed(message, AccountSession.userId))
    }

    /**
     * Returns true only for a new, non-empty key. At most 400 keys are kept, so the 401st evicts
     * the oldest, which could then be accepted again.
     */
    private fun remember(seen: HashSet<String>, order: ArrayDeque<String>, key: String): Boolean {
        if (key.isEmpty() || !seen.add(key)) return false
        order.addLast(key)
        while (order.size > 400) seen.remove(order.removeFirst())
        return true
    }

    /** Fires on the UI thread; bumps the channel list or raises a notification. */
    private fun publishChannel(live: LiveChannel) {
        // A deletion refreshes the store and notifies listeners, with no alert and no dedupe.
        if (live.deleted) {
            ChannelStore.refresh()
            channelListeners.forEach { it(live) }
            return
        }
        // Posts without an id are always processed. A post with an id is processed once, and it
        // shares the counted set with DMs.
        if (live.messageId.isEmpty() ||
            remember(counted, countedOrder, live.messageId)
        ) {
            val me = AccountSession.userId
            val mine = live.senderId.isNotEmpty() && live.senderId == me
            val open = openChannelId == live.channelId
            if (!mine && NotificationPrefs.channelsEnabled()) {
                val context = AndroidUtilities.appContext
                val channel = ChannelStore.channel(live.channelId)
                val name = channel?.name?.takeIf { it.isNotBlank() } ?: "Канал"
                // With no app context no alert is raised, but the store and the listeners are
                // still updated.
                context?.let {
                    surface(
                        live.channelId,
                        name,
                        ServerApi.absolute(channel?.avatarUrl.orEmpty()),
                        live.preview,
                        true,
                        ChannelActivity.intent(it, live.channelId, name),
                    )
                }
            }
            // A channel's unread count is bumped only when it is not on screen and the post is not
            // mine.
            ChannelStore.noteIncoming(live.channelId, live.preview, live.createdAtMillis, !open && !mine)
            channelListeners.forEach { it(live) }
        }
    }

    /** channel_new / channel_deleted (socket) or messageNew with a channel id. */
    private fun parseChannel(text: String): LiveChannel? {
        // A messageNew row is a channel post only if channelIdOf finds a channel. channel_deleted
        // and channeldeleted become a deletion marker, and channel_new reads either a nested
        // message row or the envelope itself.
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return null
        if (root.optString("ev") == "messageNew") {
            val data = root.optJSONObject("data") ?: return null
            val row = data.optJSONObject("message") ?: return null
            val channelId = channelIdOf(row) ?: return null
            return liveChannel(channelId, row)
        }
        val envelope = root.optJSONObject("mchat") ?: root
        val event = str(envelope, "event").ifBlank { str(envelope, "type") }
        if (event == "channel_deleted" || event == "channeldeleted") {
            val channelId = str(envelope, "channelId", "channel_id").ifEmpty { return null }
            return LiveChannel(channelId, "", "", 0L, "", deleted = true)
        }
        if (event != "channel_new") return null
        val channelId = str(envelope, "channelId", "channel_id").ifEmpty { return null }
        val row = envelope.optJSONObject("message")
        return if (row != null) liveChannel(channelId, row) else liveChannel(channelId, envelope)
    }

    /**
     * A missing or non-positive timestamp falls back to the current time. The sender may come from
     * adminUserId when no from field exists.
     */
    private fun liveChannel(channelId: String, row: JSONObject): LiveChannel {
        return LiveChannel(
            channelId = channelId,
            messageId = str(row, "id", "messageId", "message_id"),
            preview = previewOf(row),
            createdAtMillis = DialogText.millis(
                str(row, "messageCreatedAt", "createdAt", "created_at"),
            )?.takeIf { it > 0L } ?: System.currentTimeMillis(),
            senderId = str(row, "fromUserId", "from_user_id", "from_id", "adminUserId"),
        )
    }

    /**
     * For example, a row with no channel id but peer_id "chX" counts as the channel "chX".
     */
    private fun channelIdOf(row: JSONObject): String? {
        val tag = str(row, "channel_id", "channelId")
        if (tag.isNotEmpty()) return tag
        // Channel peers carry a "ch" prefixed peer id.
        val peer = str(row, "peer_id", "peerId")
        if (peer.startsWith("ch")) return peer
        return null
    }

    /** Tells the server which screen is in front: a channel, a DM or the chat list. */
    private fun sendFocus() {
        // An open channel takes precedence over an open DM, and with neither the chat list is
        // reported. The frame is only queued; it goes out on the socket thread's next flush.
        val channel = openChannelId
        val peer = openPeerId
        val frame = when {
            !channel.isNullOrEmpty() -> JSONObject()
                .put("type", "focus").put("screen", "channel").put("channelId", channel)
            !peer.isNullOrEmpty() -> JSONObject()
                .put("type", "focus").put("screen", "dm").put("peerUserId", peer)
            else -> JSONObject().put("type", "focus").put("screen", "chats")
        }
        enqueue(frame.toString())
    }

    private fun writeNow(text: String) {
        sendFrame(1, text.toByteArray(Charsets.UTF_8))
    }

    /** Writes one masked client frame; payloads of 64KB and more are dropped. */
    private fun sendFrame(opcode: Int, payload: ByteArray) {
        synchronized(writeLock) {
            // With no output stream the frame is dropped; the queue is not refilled.
            val out = output ?: return
            try {
                val mask = Random.nextBytes(4)
                if (payload.size >= 65_536) return
                out.write(opcode or 0x80)
                if (payload.size < 126) {
                    out.write(payload.size or 0x80)
                } else {
                    out.write(0x80 or 126)
                    out.write(payload.size shr 8)
                    out.write(payload.size and 0xff)
                }
                out.write(mask)
                val masked = ByteArray(payload.size) { index ->
                    (payload[index].toInt() xor mask[index % 4].toInt()).toByte()
                }
                out.write(masked)
                out.flush()
            } catch (_: Exception) {
                // A broken socket is noticed by the read loop.
            }
        }
    }

    /**
     * output is cleared first so sendFrame stops writing. Closing the socket makes a read blocked
     * on the socket thread throw, which ends that session.
     */
    private fun closeSocket() {
        synchronized(life) {
            output = null
            val current = socket
            socket = null
            runCatching { current?.close() }
        }
    }

    /**
     * Only real changes fan out. The UI-thread block updates InboxLink, flushes pending
     * voice-listen reports on connect, and calls the connection listeners.
     */
    private fun setConnected(value: Boolean) {
        if (connected == value) return
        connected = value
        AndroidUtilities.runOnUiThread({
            InboxLink.noteSocket(value)
            // Pending voice-listen reports go out once connected.
            if (value) VoiceListenStore.flushReports()
            connectionListeners.forEach { it(value) }
        })
    }

    /**
     * messageNew carries a full row, which becomes an Incoming with a parsed message. dm_new
     * carries only summary fields, so message stays null and the kind is read from the envelope.
     */
    private fun parse(text: String): Incoming? {
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return null
        if (root.optString("ev") == "messageNew") {
            val data = root.optJSONObject("data") ?: return null
            val message = data.optJSONObject("message") ?: return null
            // Channel posts never enter the DM path.
            if (isChannel(message)) return null
            return fromMessage(message)
        }
        val envelope = root.optJSONObject("mchat") ?: root
        val event = str(envelope, "event").ifBlank { str(envelope, "type") }
        if (event != "dm_new") return null
        if (str(envelope, "channelId", "channel_id").isNotEmpty()) return null
        val from = str(envelope, "fromUserId", "from_user_id", "from_id")
        val to = str(envelope, "toUserId", "to_user_id", "to_id")
        val peerId = resolve(str(envelope, "peerUserId", "peer_id"), from, to)
        if (peerId.isEmpty()) return null
        val messageId = str(envelope, "messageId", "message_id")
        // Album items share one unread key so the album counts once.
        val groupId = str(envelope, "groupId", "group_id")
        // For example, groupId "g7" with albumCount 3 gives the key "g:g7". A single item, or one
        // without a group, keys off its message id.
        val albumCount = envelope.optInt("albumCount").takeIf { it > 0 }
            ?: envelope.optInt("album_count")
        val keyedOff = if (groupId.isNotEmpty() && albumCount > 1) "g:$groupId" else messageId
        return Incoming(
            peerId = peerId,
            senderId = from,
            messageId = messageId,
            preview = previewOf(envelope, from),
            createdAtMillis = DialogText.millis(
                str(envelope, "messageCreatedAt", "createdAt", "created_at"),
            )?.takeIf { it > 0L } ?: System.currentTimeMillis(),
            unreadKey = keyedOff,
            message = null,
            kind = str(envelope, "messageKind", "kind", "message_kind"),
        )
    }

    private fun fromMessage(row: JSONObject): Incoming? {
        val message = ServerMessage.parse(row)
        // Falls back to the raw row fields when the parsed sender is blank.
        val from = message.fromUserId.ifBlank { str(row, "from_id", "fromUserId") }
        val peerId = resolve(str(row, "peerUserId", "peer_id"), from, str(row, "to_id", "toUserId", "to_user_id"))
        if (peerId.isEmpty() || message.id.isEmpty()) return null
        return Incoming(
            peerId = peerId,
            senderId = from,
            messageId = message.id,
            preview = previewText(
                text = plain(message.searchText) ?: plain(message.text) ?: "Новое сообщение",
                kind = message.kind,
                fileName = message.fileName,
                fromId = from,
                forwardedFromName = message.forwardedFromName,
            ),
            createdAtMillis = message.createdAtMillis.takeIf { it > 0L } ?: System.currentTimeMillis(),
            unreadKey = if (
                message.groupId.isNotEmpty() && message.albumCount > 1
            ) "g:${message.groupId}" else message.id,
            message = message,
        )
    }

    /**
     * Shared by channel and dm_new previews: searchText is preferred over text, and a fixed
     * fallback is used when neither is plain.
     */
    private fun previewOf(row: JSONObject, fromId: String = ""): String {
        val kind = str(row, "messageKind", "kind", "message_kind")
        val fileName = str(row, "messageFileName", "fileName", "file_name")
        val messageText = plain(str(row, "searchText", "search_text"))
            ?: plain(str(row, "messageText", "text"))
            ?: "Новое сообщение"
        val from = fromId.ifBlank { str(row, "fromUserId", "from_user_id", "from_id") }
        return previewText(
            text = messageText,
            kind = kind,
            fileName = fileName,
            fromId = from,
            forwardedFromName = str(row, "forwardedFromName", "forwarded_from_name"),
        )
    }

    /**
     * Shapes the preview body. For call rows the direction comes from the author
     * of this event (outgoing when it is me); other rows pass null.
     */
    private fun previewText(
        text: String,
        kind: String,
        fileName: String,
        fromId: String,
        forwardedFromName: String,
    ): String {
        val outgoing =
            if (
                kind.equals("call", ignoreCase = true) ||
                text.contains("call|")
            ) {
                fromId.isNotEmpty() && fromId == AccountSession.userId
            } else {
                null
            }
        return DialogText.preview(text, kind, fileName, outgoing, forwardedFromName)
    }

    private fun parseActivity(text: String): Pair<String, PeerActivity.Kind>? {
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return null
        val envelope = root.optJSONObject("mchat") ?: root
        val event = str(envelope, "event").ifBlank { str(envelope, "type") }
        if (event != "peer_activity") return null
        // Unlike the other parsers, the peer may also come from userId or user_id.
        val peerId = str(envelope, "peerUserId", "peer_id", "userId", "user_id")
        if (peerId.isEmpty()) return null
        return peerId to PeerActivity.parse(str(envelope, "activity"))
    }

    private fun parseVoiceListened(text: String): String? {
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return null
        val envelope = root.optJSONObject("mchat") ?: root
        val event = str(envelope, "event").ifBlank { str(envelope, "type") }
        if (event != "voice_listened") return null
        return str(envelope, "messageId", "message_id").ifBlank { null }
    }

    private fun parseStoryActivity(text: String): InboxActivityItem? {
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return null
        val envelope = root.optJSONObject("mchat") ?: root
        // Only the "event" key is read here, first from the envelope and then from the root;
        // "type" is not consulted.
        if (str(envelope, "event").ifBlank { str(root, "event") } != "story_activity") {
            return null
        }
        // The item may be nested under "item" or be the envelope itself.
        val payload = envelope.optJSONObject("item") ?: envelope
        return InboxActivityItem.fromJson(payload)
    }

    /**
     * A device_revoked frame: hands the install and session ids to the account.
     * Returns true when the frame was a revocation, false for any other envelope.
     */
    private fun parseRevoke(text: String): Boolean {
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return false
        val envelope = root.optJSONObject("mchat") ?: root
        val event = str(envelope, "event").ifBlank { str(envelope, "type") }
        if (event != "device_revoked") return false
        // The frame is consumed even when both ids are empty.
        AccountSession.handleRevoke(
            str(envelope, "installId", "install_id"),
            str(envelope, "sessionId", "session_id"),
        )
        return true
    }

    /**
     * A peer blocked or unblocked. Returns true when the frame was a
     * block_changed (consumed); the flags go to [ChatBlockDirectory] on the UI thread.
     */
    private fun parseBlock(text: String): Boolean {
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return false
        val envelope = root.optJSONObject("mchat") ?: root
        val event = str(envelope, "event").ifBlank { str(envelope, "type") }
        if (event != "block_changed") return false
        // The frame is dispatched even when userId is empty. A missing flag stays null rather than
        // false.
        val userId = str(envelope, "userId", "peerUserId", "user_id", "peer_id")
        val blockedMe =
            optionalBool(envelope, "blockedMe", "blocked_me")
        val blockedByMe =
            optionalBool(envelope, "blockedByMe", "blocked_by_me")
        AndroidUtilities.runOnUiThread({
            ChatBlockDirectory.apply(userId, blockedMe, blockedByMe)
        })
        return true
    }

    /** The first present, non-null boolean among [keys]; null when none is set. */
    private fun optionalBool(row: JSONObject, vararg keys: String): Boolean? {
        for (key in keys) {
            // A key present with a non-boolean value yields optBoolean's result for it, and later
            // keys are not tried.
            if (row.has(key) && !row.isNull(key)) return row.optBoolean(key)
        }
        return null
    }

    /** A row that belongs to a channel (channel id or "ch" peer id). */
    private fun isChannel(row: JSONObject): Boolean {
        if (str(row, "channel_id", "channelId").isNotEmpty()) return true
        return str(row, "peer_id", "peerId").startsWith("ch")
    }

    /** The first of explicit/from/to that, unwrapped, names someone other than me. */
    private fun resolve(explicit: String, from: String, to: String): String {
        // With me "u1", explicit "u1__u2" gives "u2". An empty explicit id with from "u1" and to
        // "u2" also gives "u2". If every source is me or empty, the result is "".
        val me = AccountSession.userId
        if (explicit.isNotEmpty()) {
            val peer = unwrap(explicit, me)
            if (peer.isNotEmpty() && peer != me) return peer
        }
        unwrap(from, me).takeIf { it.isNotEmpty() && it != me }?.let { return it }
        unwrap(to, me).takeIf { it.isNotEmpty() && it != me }?.let { return it }
        return ""
    }

    /**
     * A combined id `a__b` yields its first part that is not [me], else its first
     * part; any other id is returned trimmed.
     */
    private fun unwrap(raw: String, me: String): String {
        // "u1__u2" with me "u1" gives "u2". "u1__u1" gives "u1". An id with no non-empty parts,
        // such as "__", is returned as is.
        val value = raw.trim()
        if (!value.contains("__")) return value
        val parts = value.split("__").filter { it.isNotEmpty() }
        return parts.firstOrNull { it != me } ?: parts.firstOrNull() ?: value
    }

    private fun plain(value: String?): String? {
        val candidate = value?.trim().orEmpty()
        if (candidate.isEmpty()) return null
        // Text that looks like a JSON object with an "alg" key is treated as not plain, so callers
        // use the next source or the fallback.
        if (candidate.startsWith("{") && candidate.contains("\"alg\"")) return null
        return candidate
    }

    /**
     * Reads one byte at a time so nothing past the blank line is consumed. The limit is 8192
     * bytes, and ISO-8859-1 maps each byte to one char.
     */
    internal fun readHeaders(input: InputStream): String {
        val out = ByteArrayOutputStream()
        while (out.size() < 8192) {
            val next = input.read()
            if (next < 0) throw EOFException()
            out.write(next)
            val bytes = out.toByteArray()
            val size = bytes.size
            if (size >= 4 &&
                bytes[size - 4] == 13.toByte() &&
                bytes[size - 3] == 10.toByte() &&
                bytes[size - 2] == 13.toByte() &&
                bytes[size - 1] == 10.toByte()
            ) return String(bytes, Charsets.ISO_8859_1)
        }
        throw IOException("headers")
    }

    /**
     * The first byte uses the socket timeout, so a SocketTimeoutException reaches the session's
     * heartbeat. A length of 126 reads a 16-bit length and 127 a 64-bit one; negative values or
     * values above 1,000,000 are rejected.
     */
    internal fun readFrame(input: InputStream): Frame {
        val first = input.read()
        if (first < 0) throw EOFException()
        val second = readByte(input, System.currentTimeMillis())
        val fin = (first and 0x80) != 0
        val opcode = first and 0xf
        val masked = (second and 0x80) != 0
        var length = (second and 0x7f).toLong()
        if (length == 126L) {
            length = readUnsigned(input, 2)
        } else if (length == 127L) {
            length = readUnsigned(input, 8)
        }
        if (length < 0L || length > 1_000_000L) throw IOException("frame")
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
     * Big-endian: each byte shifts the value left by 8. All bytes share one start time for the
     * idle limit.
     */
    private fun readUnsigned(input: InputStream, bytes: Int): Long {
        val started = System.currentTimeMillis()
        var value = 0L
        repeat(bytes) {
            value = (value shl 8) or readByte(input, started).toLong()
        }
        return value
    }

    /** One byte, waiting through read timeouts until the idle limit. */
    private fun readByte(input: InputStream, started: Long): Int {
        while (true) {
            val next = try {
                input.read()
            } catch (_: SocketTimeoutException) {
                if (System.currentTimeMillis() - started > IDLE_MILLIS) throw EOFException()
                continue
            }
            if (next < 0) throw EOFException()
            return next
        }
    }

    /**
     * Collects partial reads until count bytes have arrived. The idle limit counts from the start
     * of the payload, not from the last byte received.
     */
    private fun readFully(input: InputStream, count: Int): ByteArray {
        val out = ByteArray(count)
        val started = System.currentTimeMillis()
        var done = 0
        while (done < count) {
            val read = try {
                input.read(out, done, count - done)
            } catch (_: SocketTimeoutException) {
                if (System.currentTimeMillis() - started > IDLE_MILLIS) throw EOFException()
                continue
            }
            if (read < 0) throw EOFException()
            done += read
        }
        return out
    }

    /** The first present, non-null value among [names]: trimmed strings, numbers and booleans as text, else "". */
    private fun str(row: JSONObject, vararg names: String): String {
        for (name in names) {
            if (row.has(name) && !row.isNull(name)) {
                return when (val value = row.get(name)) {
                    is String -> value.trim()
                    is Number, is Boolean -> value.toString()
                    else -> ""
                }
            }
        }
        return ""
    }

    /**
     * Marks an upgrade denied at the HTTP layer: the server answered the upgrade
     * GET with a status other than 101.
     */
    private class HandshakeDeniedException(status: String) : IOException(status)
}
