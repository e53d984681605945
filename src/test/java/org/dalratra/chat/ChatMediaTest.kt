/*
 * Sends media from Boris's chat with Anna through the composer's own paths. These are two gallery
 * photos as one album, a voice message recorded under Robolectric's audio and codec shadows, and a
 * file picked from a dialog and returned as an activity result. tapSend touches the centre of the
 * input panel's send button with both a down and an up by default. Given ACTION_DOWN or ACTION_UP
 * it sends only that one event, so a test can hold the button between press and release. Each test
 * checks the result on the server with Boris's token.
 */
package org.dalratra.chat

import android.Manifest
import android.app.Activity
import android.media.MediaFormat
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.dalratra.chrome.ChatAttachmentMenu
import org.dalratra.chrome.ChatInputPanel
import org.dalratra.media.ChatPhotoStore
import org.dalratra.model.ChatPickedMedia
import org.dalratra.net.AccountSession
import org.dalratra.net.StandIn
import org.dalratra.settings.Screen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowSystemClock

/** Media sent through the chat's own composer paths: gallery photos and a voice message. */
@RunWith(RobolectricTestRunner::class)
class ChatMediaTest {
    private val ann = StandIn.account("Анна")
    private val bob = StandIn.signIn("Борис")

    @After fun tearDown() = AccountSession.logout()

    private fun tapSend(chat: Activity, action: Int = -1) {
        val input = Screen.find<ChatInputPanel>(chat)
        val r = input.sendButtonBounds()
        val t = SystemClock.uptimeMillis()
        if (action != MotionEvent.ACTION_UP) input.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0))
        if (action != MotionEvent.ACTION_DOWN) input.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0))
        Screen.idle(300)
    }

    @Test fun sendsGalleryPhotosAsAnAlbum() {
        val chat = ChatScreen.open(ann).get()
        val picks = listOf("p1", "p2").map { name ->
            val file = File(chat.cacheDir, "$name.jpg")
            // Writes a blank 64 by 48 JPEG per pick, and the aspect 64f / 48f passed to
            // ChatPickedMedia matches it.
            ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file)
            // Maps the pick's name, p1 or p2, to the written file's Uri.
            ChatPhotoStore.rememberSource(name, Uri.fromFile(file))
            ChatPickedMedia(name, 64f / 48f, false, 0)
        }
        Screen.find<ChatAttachmentMenu>(chat).onPickMedia!!.invoke(picks)
        tapSend(chat)
        ChatScreen.until(30_000) { ChatScreen.server(bob, ann).size == 2 }
        // Two server messages share one groupId while the chat shows a single row, so the photos
        // went out and display as one album.
        assertEquals(1, ChatScreen.server(bob, ann).map { it.groupId }.distinct().size)
        assertEquals(1, ChatScreen.rows(chat).size)
    }

    @Test fun recordsAndSendsAVoiceMessageAfterAskingForTheMicrophone() {
        val chat = ChatScreen.open(ann).get()
        // Without the microphone the press asks for it and records nothing.
        tapSend(chat, MotionEvent.ACTION_DOWN)
        // With RECORD_AUDIO not yet granted, the press only leads to a permission request with
        // code 4410.
        assertEquals(4410, shadowOf(chat).lastRequestedPermission.requestCode)
        // The release ends that first press before the recording attempt.
        tapSend(chat, MotionEvent.ACTION_UP)

        shadowOf(chat.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var phase = 0
        // The fake microphone writes 16-bit little-endian samples that flip between 12000 and
        // -12000 every 40 samples. phase counts samples across reads, and each read sleeps 5 ms so
        // reads take time.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(5)
                for (i in offsetInBytes until offsetInBytes + sizeInBytes step 2) {
                    val v = if (phase++ / 40 % 2 == 0) 12000 else -12000
                    audioData[i] = v.toByte(); audioData[i + 1] = (v shr 8).toByte()
                }
                return sizeInBytes
            }
        })
        // Registers an AAC encoder shadow with 8192-byte buffers that copies its input to its
        // output.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
        tapSend(chat, MotionEvent.ACTION_DOWN)
        // Holds the button 400 ms of real time and moves the shadow clock 2 s, so the recording
        // gets a length above zero.
        Thread.sleep(400)
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000))
        tapSend(chat, MotionEvent.ACTION_UP)
        ChatScreen.until(30_000) { ChatScreen.server(bob, ann).isNotEmpty() }
        val voice = ChatScreen.server(bob, ann).single()
        assertEquals("audio", voice.kind)
        assertTrue(voice.audioDuration > 0)
    }

    @Test fun sendsAPickedFile() {
        val chat = ChatScreen.open(ann).get()
        val picked = File(chat.filesDir, "отчёт.txt").apply { writeText("содержимое") }
        Screen.find<ChatAttachmentMenu>(chat).onPickFile!!.invoke()
        Screen.idle(300)
        // Picks the second item of the pick-file dialog, then answers the started activity with
        // the file's Uri as the chosen data.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val asked = shadowOf(chat).nextStartedActivityForResult
        shadowOf(chat).receiveResult(asked.intent, Activity.RESULT_OK, android.content.Intent().setData(Uri.fromFile(picked)))
        // Read with Boris's own token, so the upload in flight never borrows Anna's.
        ChatScreen.until(30_000) { ChatScreen.server(bob, ann).isNotEmpty() }
        assertEquals("file", ChatScreen.server(bob, ann).single().kind)
    }
}
