/*
 * Checks that a sticker and a round video note sent from bob's chat with ann reach the server as
 * single messages of the right kind. received() reads the conversation as bob and converts it to
 * seeds, so both tests poll the server, not the list. The sticker test opens the picker from the
 * button next to the text field, picks the first cell and sends with empty text. The video test
 * fakes a front camera and swaps in a MediaRecorder shadow that writes footage, then drives the
 * mic as one touch gesture held at the send button's position.
 */
package org.dalratra.chat

import android.Manifest
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.EditText
import android.widget.ImageView
import java.io.File
import java.time.Duration
import androidx.test.core.app.ApplicationProvider
import org.dalratra.call.VideoDevices
import org.dalratra.chrome.ChatInputPanel
import org.dalratra.chrome.ChatRecordHud
import org.dalratra.chrome.ChatStickerPicker
import org.dalratra.chrome.StickerCellView
import org.dalratra.model.ChatItemKind
import org.dalratra.model.HistoryMessages
import org.dalratra.net.AccountSession
import org.dalratra.net.StandIn
import org.dalratra.settings.Screen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSystemClock

/** A sticker from the chat's picker and a round video note from its record HUD reach the peer. */
@RunWith(RobolectricTestRunner::class)
class ChatSendTest {
    private val ann = StandIn.account("Анна")
    private val bob = StandIn.signIn("Борис")

    /**
     * Logs out so that bob's session does not leak into later tests.
     */
    @After fun tearDown() = AccountSession.logout()

    /** Read with Boris's own token, as the app's uploads in flight use it. */
    private fun received() = HistoryMessages.toSeeds(ChatScreen.server(bob, ann), bob.user.id)

    @Test fun sendsAStickerPickedInThePicker() {
        val chat = ChatScreen.open(ann).get()
        val input = Screen.find<ChatInputPanel>(chat)
        // The sticker button sits beside the text field.
        val field = Screen.all(input).filterIsInstance<EditText>().first().parent as android.view.ViewGroup
        // Within the text field's parent, the first shown and clickable ImageView is the sticker
        // button.
        Screen.all(field).filterIsInstance<ImageView>().first { it.hasOnClickListeners() && it.isShown }.performClick()
        Screen.idle(300)
        Screen.all(Screen.find<ChatStickerPicker>(chat)).filterIsInstance<StickerCellView>().first().performClick()
        // Empty text: with a sticker chosen, the send tap sends the sticker alone.
        ChatScreen.typeAndSend(chat, "")
        ChatScreen.until(30_000) { received().isNotEmpty() }
        // single() also fails if more than one message arrived, for example a text alongside the
        // sticker.
        assertEquals(ChatItemKind.STICKER, received().single().kind)
    }

    /**
     * Replaces Robolectric's MediaRecorder shadow, which writes no output, for this test only.
     */
    @Config(shadows = [ShadowFootageRecorder::class])
    @Test fun recordsAVideoNoteFromTheRecordHudAndSendsIt() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        // Registers camera "1" as front-facing, since the round camera needs one.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", chars)
        val chat = ChatScreen.open(ann).get()
        val input = Screen.find<ChatInputPanel>(chat)
        // The mic is pressed where the send button sits while the composer is empty.
        val r = input.sendButtonBounds()
        val t = SystemClock.uptimeMillis()
        // Every event in the gesture shares down time t and carries the current uptime, so the
        // chat sees one continuous press; dy shifts it up from the button's centre.
        fun mic(action: Int, dy: Float) {
            input.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, r.exactCenterX(), r.exactCenterY() + dy, 0))
            Screen.idle(100)
        }
        // Press the mic, slide up onto the video plate: the HUD turns to the round camera.
        mic(MotionEvent.ACTION_DOWN, 0f)
        // A slide of 158 dp upward, converted to pixels; at density 2.0 that is -316 px.
        mic(MotionEvent.ACTION_MOVE, -158 * chat.resources.displayMetrics.density)
        VideoDevices.draw(Screen.find<ChatRecordHud>(chat))
        // rolling becomes true only once the shadow's start() has run, so recording has really
        // begun.
        ChatScreen.until(10_000) { ShadowFootageRecorder.rolling }
        // Moves the clock on 3 s so the note has a length before it is released.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3000))
        // Releases at the same offset, on the video plate, which ends the recording and sends it.
        mic(MotionEvent.ACTION_UP, -158 * chat.resources.displayMetrics.density)
        ChatScreen.until(30_000) { received().isNotEmpty() }
        assertEquals(ChatItemKind.VIDEO_NOTE, received().single().kind)
    }
}

/** MediaRecorder that leaves footage in its output file when stopped; Robolectric's writes none. */
@Implements(MediaRecorder::class)
class ShadowFootageRecorder : ShadowMediaRecorder() {
    /**
     * rolling is set after super.start(), so the test never sees it true before the shadow has
     * started.
     */
    @Implementation override fun start() { super.start(); rolling = true }

    @Implementation override fun stop() {
        super.stop()
        rolling = false
        // Writes 8192 bytes to the output path so that the sent note has a non-empty file to
        // upload.
        File(outputPath).writeBytes(ByteArray(8192) { it.toByte() })
    }

    /**
     * Volatile because the test's polling loop reads this flag while recorder calls write it.
     */
    companion object { @Volatile var rolling = false }
}
