package org.dalratra.net

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import org.dalratra.media.MediaSender
import org.dalratra.media.UploadSnap
import org.dalratra.model.ChatSeed
import org.dalratra.util.AndroidUtilities
import org.robolectric.Shadows.shadowOf

/**
 * Test helper: starts the stand-in server (stubs/server) unless one already listens on
 * 127.0.0.1:443 (or \$STANDIN_HOST:443), and waits for ServerApi callbacks while idling the main looper.
 */
object StandIn {
    private var process: Process? = null
    private val none = Any()

    @Synchronized
    fun ensure() {
        AndroidUtilities.init(ApplicationProvider.getApplicationContext())
        if (listening()) return
        val dir = File("stubs/server")
        if (!File(dir, "node_modules/ws").exists()) {
            ProcessBuilder("npm", "ci", "--no-audit", "--no-fund").directory(dir).inheritIO().start().waitFor()
        }
        File("target/standin").mkdirs()
        val builder = ProcessBuilder("node", "server.js").directory(dir).redirectErrorStream(true)
            .redirectOutput(File("target/standin/server.log"))
        // Lets test code set an account to premium; the server refuses that otherwise.
        builder.environment()["STANDIN_TEST"] = "1"
        val started = builder.start().also { process = it }
        Runtime.getRuntime().addShutdownHook(Thread { started.destroy() })
        val until = System.currentTimeMillis() + 30_000
        while (!listening()) {
            check(started.isAlive && System.currentTimeMillis() < until) { "stand-in server did not start" }
            Thread.sleep(100)
        }
    }

    private fun listening() = runCatching { Socket().use { it.connect(InetSocketAddress(System.getenv("STANDIN_HOST") ?: "127.0.0.1", 443), 300) } }.isSuccess

    /** Runs [start] and idles the main looper until its callback delivers a value. */
    fun <T> await(start: ((T) -> Unit) -> Unit): T {
        var box: Any? = none
        start { box = it }
        until { box !== none }
        @Suppress("UNCHECKED_CAST")
        return box as T
    }

    fun <T> call(start: ((Result<T>) -> Unit) -> Unit): T = await(start).getOrThrow()

    fun until(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** A fresh account on the stand-in server. */
    fun signUp(name: String): AuthEnvelope =
        call { ServerApi.register("t" + System.nanoTime().toString(36), "secret1", name, null, it) }

    /** Starts the stand-in if need be and signs up a fresh account; fit for a test's field initializer. */
    fun account(name: String): AuthEnvelope {
        ensure()
        return signUp(name)
    }

    /** [account], with the app signed in as it. */
    fun signIn(name: String): AuthEnvelope = account(name).also { AccountSession.apply(it) }

    /** [signIn], then waits until the app's realtime socket is up. */
    fun online(name: String): AuthEnvelope = signIn(name).also { until { ChatRealtime.isConnected() } }

    /** Adds a MediaSender listener that takes each finished upload's seed into [finished]; returns it for removal. */
    fun listenUploads(finished: MutableList<ChatSeed>): MediaSender.Listener = object : MediaSender.Listener {
        override fun onProgress(peerId: String, localId: Int, snap: UploadSnap) = Unit
        override fun onFinished(peerId: String, seed: ChatSeed): Boolean { finished += seed; return true }
        override fun onFailed(peerId: String, localId: Int, message: String) = false
        override fun onCancelled(peerId: String, localId: Int) = false
    }.also { MediaSender.addListener(it) }

    /** Test-only: sets an account's premium status on the stand-in server (STANDIN_TEST=1). */
    fun setPremium(userId: String, premium: Boolean) {
        val done = Thread {
            val conn = java.net.URL("${ServerApi.BASE}/api/test/premium").openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(org.json.JSONObject().put("userId", userId).put("premium", premium).toString().toByteArray()) }
            check(conn.responseCode == 200) { "premium not set" }
        }
        done.start()
        done.join()
    }

    /** Runs [block] with [who]'s token, as a second device of that account would. */
    fun <T> asUser(who: AuthEnvelope, block: () -> T): T {
        val keep = AccountSession.token.orEmpty()
        AccountSession.updateToken(who.token)
        try {
            return block()
        } finally {
            AccountSession.updateToken(keep)
        }
    }
}
