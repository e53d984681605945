/*
 * Covers three extras of the chat screen: a per-peer wallpaper, the title bar's call button and
 * playback of a received video note. wallpaperColor samples the top-left pixel of the bitmap in
 * the first child of the list's parent, so a wallpaper change shows up as a different colour. The
 * call test drives permission and engine state through Robolectric shadows. The video note test
 * plays the note expanded, then scrolls it away and checks the floating view. tearDown hangs up
 * any call still running, stops video note playback and logs out, so none of this carries into the
 * next test.
 */
package org.dalratra.chat

import android.Manifest
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import org.dalratra.ChatActivity
import org.dalratra.call.CallEngine
import org.dalratra.call.CallPhase
import org.dalratra.call.CallService
import org.dalratra.call.CallStarter
import org.dalratra.chrome.ChatTopChromeView
import org.dalratra.media.ChatVideoNotePipView
import org.dalratra.media.MessageTransport
import org.dalratra.media.VideoNotePlayerManager
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.net.MessagePage
import org.dalratra.net.ServerApi
import org.dalratra.net.AccountSession
import org.dalratra.net.StandIn
import org.dalratra.settings.Screen
import org.dalratra.theme.AppearanceStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The chat's extras: its own wallpaper, the call button in its title bar and received video notes. */
@RunWith(RobolectricTestRunner::class)
class ChatExtrasTest {
    private val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
    private val ann = StandIn.account("Анна")
    /**
     * Boris's account is the signed-in side whose chats are opened here, while Anna and Vera are
     * the peers.
     */
    private val bob = StandIn.online("Борис")

    @After fun tearDown() {
        if (CallEngine.current().phase != CallPhase.IDLE) CallEngine.hangUp()
        VideoNotePlayerManager.stop()
        AccountSession.logout()
    }

    /** The colour the chat's wallpaper layer (the bottom view of its root) shows. */
    private fun wallpaperColor(chat: ChatActivity): Int? {
        val root = chat.list.parent as ViewGroup
        val wallpaper = root.getChildAt(0) as ImageView
        // Returns null when the layer shows no bitmap, and null compares unequal to any colour.
        return (wallpaper.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0)
    }

    @Test fun aChatsOwnWallpaperShowsOnlyInThatChat() {
        val vera = StandIn.signUp("Вера")
        val own = ChatScreen.open(ann).get()
        // colorFor(0.5f) is the colour expected for hue 0.5, and the chat must not show it before
        // that hue is set for Anna.
        val colour = AppearanceStore.colorFor(0.5f)
        assertNotEquals(colour, wallpaperColor(own))
        // Chosen while the chat is open: the chat picks it up at once.
        AppearanceStore.setPeerHue(ann.user.id, 0.5f)
        Screen.idle(100)
        assertEquals(colour, wallpaperColor(own))
        // Vera is a newly signed-up peer, and her chat keeps a different wallpaper, so the hue
        // applies per peer.
        val other = ChatScreen.open(vera).get()
        assertNotEquals(colour, wallpaperColor(other))
        // Reopened later, the chat still shows its own.
        assertEquals(colour, wallpaperColor(ChatScreen.open(ann).get()))
    }

    @Test fun theCallButtonAsksForTheMicrophoneThenCalls() {
        val network = app.getSystemService(ConnectivityManager::class.java)!!
        // Reports internet on the active network through the Robolectric shadow, before any call
        // is attempted.
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        val chat = ChatScreen.open(ann).get()
        val chrome = Screen.find<ChatTopChromeView>(chat)
        // The call button is taken to be the last clickable child of the title bar.
        val callButton = (0 until chrome.childCount).map { chrome.getChildAt(it) }.last { it.hasOnClickListeners() }
        callButton.performClick()
        Screen.idle(300)
        // The first click only requests permissions with CallStarter.CODE, including RECORD_AUDIO,
        // and the engine stays idle.
        val asked = shadowOf(chat).lastRequestedPermission
        assertEquals(CallStarter.CODE, asked.requestCode)
        assertTrue(Manifest.permission.RECORD_AUDIO in asked.requestedPermissions)
        // Keeps this idle state object so a later state can be told apart from it by identity.
        val idle = CallEngine.current()
        assertEquals(CallPhase.IDLE, idle.phase)

        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // Replays the result as granted: an all-zero IntArray means PERMISSION_GRANTED for each
        // permission.
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        // The engine takes the call to Анна (here it fails later for want of a relay).
        ChatScreen.until(state = { CallEngine.current() }) { CallEngine.current().let { it !== idle && it.peerId == ann.user.id } }
        // Starting the call also starts CallService.
        assertEquals(CallService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test fun aReceivedVideoNotePlaysExpandedAndGoesToThePipWhenScrolledAway() {
        // Anna records a round note as the chat sends it, then writes on.
        AccountSession.apply(ann)
        // The note file is 8192 counting bytes, enough for an upload to go through.
        val file = java.io.File(app.cacheDir, "note.mp4").apply { writeBytes(ByteArray(8192) { it.toByte() }) }
        MessageTransport.sendVideoNote(app, bob.user.id,
            ChatSeed(id = 13, outgoing = true, kind = ChatItemKind.VIDEO_NOTE, text = "", time = "12:00", videoDuration = 7), file)
        // Waits up to 30 s for the note to reach the server before the texts are sent, so it
        // becomes the oldest of the 21 messages.
        StandIn.until(30_000) {
            StandIn.call<MessagePage> { ServerApi.messages(ann.user.id, bob.user.id, null) { r -> it(r) } }.messages.isNotEmpty()
        }
        (1..20).forEach { ChatScreen.send(ann, bob, "потом $it") }
        // Switches to Boris, the receiving side, before opening his chat with Anna.
        AccountSession.apply(bob)

        val chat = ChatScreen.open(ann).get()
        ChatScreen.until { ChatScreen.rows(chat).size == 21 }
        val note = ChatScreen.rows(chat).single { it.kind == ChatItemKind.VIDEO_NOTE }
        val cell = ChatScreen.cell(chat, note)
        // Measures the circle before the tap, so it can be compared with the expanded size below.
        val circle = cell.videoNoteTargetRect()!!
        val t = SystemClock.uptimeMillis()
        // A down then an up 40 ms later at the circle's centre, dispatched straight to the cell.
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, circle.centerX(), circle.centerY(), 0))
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, circle.centerX(), circle.centerY(), 0))
        Screen.idle(600)
        // Keeps this state, because its url builds the audio key checked at the end.
        val playing = VideoNotePlayerManager.state
        assertEquals(note.id.toString(), playing.expandedMessageId)
        assertTrue(playing.isPlaying)
        val expanded = ChatScreen.cell(chat, note).videoNoteTargetRect()!!
        // Expanded playback gives a wider target than the circle measured before the tap.
        assertTrue(expanded.width() > circle.width())

        // Scrolled back to the newest messages, the note plays on in the floating circle.
        chat.list.scrollToPosition(0)
        Screen.idle(600)
        // The floating view is visible, playback carries on, and the manager keeps feed audio for
        // the key "note:" plus the note's url.
        assertEquals(View.VISIBLE, Screen.find<ChatVideoNotePipView>(chat).visibility)
        assertTrue(VideoNotePlayerManager.state.isPlaying)
        assertTrue(VideoNotePlayerManager.keepsFeedAudio("note:${playing.url}"))
    }
}
