package org.dalratra.chat

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ImageView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.dalratra.ChatActivity
import org.dalratra.media.ChatVoicePlateView
import org.dalratra.media.ChatVoicePlayback
import org.dalratra.media.MediaSender
import org.dalratra.media.MessageTransport
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.net.AccountSession
import org.dalratra.net.StandIn
import org.dalratra.settings.Screen
import org.dalratra.theme.Icons
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Received voice notes played from their plates in the chat. */
@RunWith(RobolectricTestRunner::class)
class ChatVoiceNoteTest {
    private val ann = StandIn.signIn("Анна")
    private val bob = StandIn.account("Борис")
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @After fun tearDown() {
        ChatVoicePlayback.shared.stop()
        AccountSession.logout()
    }

    /** The play button of a row's voice plate, tapped as a finger would on the screen; returns the button. */
    private fun tap(chat: ChatActivity, seed: ChatSeed): ImageView {
        val button = Screen.all(ChatScreen.cell(chat, seed)).filterIsInstance<ChatVoicePlateView>().single().getChildAt(0) as ImageView
        val at = IntArray(2).also { button.getLocationInWindow(it) }
        val x = at[0] + button.width / 2f
        val y = at[1] + button.height / 2f
        val t = SystemClock.uptimeMillis()
        chat.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        chat.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0))
        // A single tap is confirmed once the double-tap window has passed.
        Screen.idle(400)
        return button
    }

    /** Ann sends Boris two voice notes (silent MP3 frames the player can run to their end); Boris is then signed in. */
    private fun annSendsTwoNotes() {
        val sent = ArrayList<ChatSeed>()
        val listener = StandIn.listenUploads(sent)
        for (i in 0..1) {
            val file = File(context.cacheDir, "voice$i.m4a").apply { writeBytes(MP3) }
            MessageTransport.sendVoice(context, bob.user.id,
                ChatSeed(id = 40 + i, outgoing = true, kind = ChatItemKind.VOICE, text = "", time = "12:00", voiceDuration = 1.0), file)
            StandIn.until(30_000) { sent.size == i + 1 }
        }
        MediaSender.removeListener(listener)
        AccountSession.apply(bob)
    }

    private fun shows(button: ImageView) = (button.drawable as BitmapDrawable).bitmap

    @Test fun aTapPlaysTheOlderNoteItsEndPlaysTheNewerAndATapPauses() {
        annSendsTwoNotes()
        val chat = ChatScreen.open(ann).get()
        val (newer, older) = ChatScreen.rows(chat)
        val player = ChatVoicePlayback.shared

        val olderButton = tap(chat, older)
        assertTrue(player.isCurrent(older.id) && player.isPlaying)
        assertSame(Icons.pause(Color.WHITE), shows(olderButton))

        ChatScreen.until { player.isCurrent(newer.id) && player.isPlaying }
        assertSame(Icons.play(Color.WHITE), shows(olderButton))
        val newerButton = tap(chat, newer)
        assertFalse(player.isPlaying)
        assertTrue(player.isCurrent(newer.id))
        assertSame(Icons.play(Color.WHITE), shows(newerButton))
    }

    @Test fun theNewerNoteStillFollowsInAChatOpenedOverAnother() {
        annSendsTwoNotes()
        // Boris goes from Вера's chat to Anna's: the covered screen stops only after the new one has started.
        val covered = ChatScreen.open(StandIn.signUp("Вера")).pause()
        val chat = ChatScreen.open(ann).get()
        covered.stop()
        val (newer, older) = ChatScreen.rows(chat)
        val player = ChatVoicePlayback.shared

        tap(chat, older)
        ChatScreen.until { player.isCurrent(newer.id) && player.isPlaying }
    }

    private companion object {
        /** 40 silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono): about a second that ExoPlayer can parse. */
        val MP3 = ByteArray(40 * 417).also { b ->
            for (f in 0 until 40) listOf(0xFF, 0xFB, 0x90, 0xC0).forEachIndexed { i, v -> b[f * 417 + i] = v.toByte() }
        }
    }
}
