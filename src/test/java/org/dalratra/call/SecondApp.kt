package org.dalratra.call

import android.Manifest
import android.app.Dialog
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.dalratra.net.AuthEnvelope
import org.dalratra.net.ServerApi
import org.dalratra.net.StandIn
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Test helper: the second app instance of a call test is a second JVM on the same class path that
 * runs [CallCallee] with JUnit; the two talk only through the stand-in server (ring over the
 * realtime socket, media over the relay). Also the device setup both instances share.
 */
object SecondApp {
    const val PASSWORD = "secret1"

    /** A fresh account and its login, so the second instance can sign in with it. */
    fun signUp(name: String): Pair<String, AuthEnvelope> {
        val login = "c" + System.nanoTime().toString(36)
        return login to StandIn.call { ServerApi.register(login, PASSWORD, name, null, it) }
    }

    /** Starts the second instance signed in as [login], acting as [mode] says (see [CallCallee]). */
    fun start(mode: String, login: String, other: String = ""): Process {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val inherited = listOf(
            "robolectric.usePreinstrumentedJars", "jdk.net.hosts.file", "javax.net.ssl.trustStore",
            "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType",
        ).mapNotNull { key -> System.getProperty(key)?.let { "-D$key=$it" } }
        val command = listOf(java, "-Xmx1g") + inherited + listOf(
            "-Dcallee.mode=$mode", "-Dcallee.login=$login", "-Dcallee.other=$other",
            "-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", CallCallee::class.java.name,
        )
        File("target/standin").mkdirs()
        return ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(File("target/standin/callee-$mode.log")).start()
            .also(started::add)
    }

    private val started = ArrayList<Process>()

    /** Ends second instances a failed test left running. */
    fun stopAll() {
        started.forEach(Process::destroy)
        started.clear()
    }

    /** The second instance is ready once it has published its Signal keys (it does so after the realtime socket is up). */
    fun awaitReady(peer: AuthEnvelope) = until(120_000) {
        Thread.sleep(200)
        StandIn.call<String> { ServerApi.signalBundles(peer.user.id, it) }.contains("identityKey")
    }

    /** Waits for the second instance to finish and fails with its log unless its own checks passed. */
    fun assertPassed(process: Process, mode: String) {
        val ended = process.waitFor(120, TimeUnit.SECONDS)
        if (!ended) process.destroy()
        val log = File("target/standin/callee-$mode.log").takeIf { it.exists() }?.readText().orEmpty()
        assertTrue("second app ($mode) failed:\n" + log.takeLast(4000), ended && process.exitValue() == 0)
    }

    /**
     * Waits for [done] while the main looper's clock keeps pace with real time, so the engine's
     * delayed work (polls, timeouts) runs as it would on a device.
     */
    fun until(timeoutMs: Long, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        var last = System.currentTimeMillis()
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out in phase ${CallEngine.current().phase} (${CallEngine.current().status})" }
            Thread.sleep(20)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
        }
    }

    /** An online Wi-Fi network; microphone and camera granted; the shadow microphone delivers a 440 Hz tone at real-time pace; cameras and video codecs ([VideoDevices]). */
    fun devices() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val network = app.getSystemService(ConnectivityManager::class.java)!!
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(online).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, online)
        shadowOf(app)
            .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        var phase = 0L
        val tone = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInShorts / 48L)
                for (i in 0 until sizeInShorts) {
                    audioData[offsetInShorts + i] = (8000 * Math.sin(2 * Math.PI * 440 * phase++ / 48000.0)).toInt().toShort()
                }
                return sizeInShorts
            }
        }
        ShadowAudioRecord.setSourceProvider { tone }
        VideoDevices.install()
    }

    /** Taps the control labelled [label] on the call screen hosted by [root] (the layer's dialog or CallActivity). */
    fun tap(label: String, root: View = (ShadowDialog.getLatestDialog() as Dialog).window!!.decorView) {
        fun find(view: View): TextView? = when {
            view is TextView && view.text.toString() == label && view.isShown -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        val button = find(root) ?: error("no \"$label\" on the call screen")
        button.performClick()
    }
}
