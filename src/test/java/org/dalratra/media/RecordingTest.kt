/*
 * Exercises both recorders on Robolectric shadows. VoiceCapture gets a synthetic square wave
 * through ShadowAudioRecord and a pass-through AAC encoder registered with ShadowMediaCodec. Its
 * file, duration and waveform are sent to a fresh peer and read back from that peer's listing.
 * CircleCapture is started on a shadow front camera and then stopped. Readiness and the result
 * arrive through callbacks, so the test sleeps and idles the main looper until they come.
 * Permissions and shadows must be set up before each start.
 */
package org.dalratra.media

import android.Manifest
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaFormat
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.model.HistoryMessages
import org.dalratra.net.AccountSession
import org.dalratra.net.MessagePage
import org.dalratra.net.ServerApi
import org.dalratra.net.StandIn
import org.dalratra.net.StandIn.call
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * A voice note: microphone PCM goes through the AAC encoder into an .m4a with its waveform,
     * which is sent as the chat sends it and reaches the peer with that waveform.
     */
    @Test
    fun recordsAVoiceNoteAndSendsIt() {
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var phase = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Each read blocks 5 ms, fills the whole requested range and reports all of it as
            // read.
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(5)
                // A loud square wave, so the waveform has bars.
                for (i in offsetInBytes until offsetInBytes + sizeInBytes step 2) {
                    phase++
                    val v = if (phase / 40 % 2 == 0) 12000 else -12000
                    // Low byte first: 12000 is written as 0xE0 and then 0x2E.
                    audioData[i] = v.toByte(); audioData[i + 1] = (v shr 8).toByte()
                }
                return sizeInBytes
            }
        })
        // The encoder copies each input buffer unchanged to output, with 8192-byte buffers.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
            ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
        val file = File(context.cacheDir, "voice.m4a")
        val capture = VoiceCapture()
        assertTrue(capture.start(file))
        // A real 400 ms lets the capture thread read samples. The asserted 2.5 s comes from the
        // clock advance below, not from this sleep.
        Thread.sleep(400)
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500))
        val result = capture.stop()
        assertNotNull(result)
        // At least 32 bytes must have been written to the file.
        assertTrue(result!!.file.length() >= 32)
        assertEquals(2.5, result.durationSec, 0.1)
        // decode can return null, which !! turns into a failure. At least one bar must be above 0.
        assertTrue(WaveformBits.decode(result.waveform)!!.any { it > 0f })

        StandIn.ensure()
        val ann = StandIn.signUp("Анна")
        val bob = StandIn.signUp("Борис")
        AccountSession.apply(ann)
        val seed = ChatSeed(id = 31, outgoing = true, kind = ChatItemKind.VOICE, text = "", time = "12:00",
            voiceFileName = result.file.absolutePath, voiceDuration = result.durationSec, audioWaveform = result.waveform.orEmpty())
        MessageTransport.sendVoice(context, bob.user.id, seed, result.file)
        // Polls as Ann until her listing shows the message.
        StandIn.until(30_000) { call<MessagePage> { ServerApi.messages(ann.user.id, bob.user.id, null) { r -> it(r) } }.messages.isNotEmpty() }
        val voice = HistoryMessages.toSeeds(StandIn.asUser(bob) {
            call<MessagePage> { ServerApi.messages(bob.user.id, ann.user.id, null) { r -> it(r) } }.messages
        }, bob.user.id).single()
        AccountSession.logout()
        assertEquals(ChatItemKind.VOICE, voice.kind)
        assertTrue(voice.voiceFileName!!.endsWith(".m4a"))
        // The waveform reaches the peer unchanged.
        assertEquals(result.waveform, voice.audioWaveform)
        assertEquals(2.5, voice.voiceDuration, 0.1)
    }

    /**
     * A round video note: the front camera feeds the recorder (without GLES the mirror steps
     * aside) at a 640 px square, 1 Mbps H.264 with AAC; Robolectric's recorder writes no footage,
     * so stop reports nothing recorded.
     */
    @Test
    fun recordsAVideoNoteOnTheCameraShadows() {
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val manager = context.getSystemService(CameraManager::class.java)
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        // Registers a single front-facing camera under id "1".
        shadowOf(manager).addCamera("1", chars)
        val capture = CircleCapture(context)
        var ready: Boolean? = null
        // The callback receives whether recording became ready.
        capture.start(File(context.cacheDir, "note.mp4"), null, true) { ready = it }
        // A single 10-second deadline bounds both waits.
        val deadline = System.currentTimeMillis() + 10_000
        while (ready == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(true, ready)
        var stopped = false
        // The result starts non-null, so assertNull proves that stop's callback ran and passed
        // null.
        var result: File? = File("unset")
        capture.stop { result = it; stopped = true }
        while (!stopped && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(stopped)
        assertNull(result)
        // Frees the recorder and camera resources after the checks.
        capture.release()
    }
}
