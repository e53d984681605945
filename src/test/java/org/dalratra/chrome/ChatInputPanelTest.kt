/*
 * Exercises the chat composer: sending trimmed text, routing an edit to onEdit, forwarding mic
 * touches, and handing a held mic gesture to ChatRecordHud, which reports its state back through
 * setRecording. Views sit under a root that does no layout of its own. The layout helper measures
 * the panel at its contentHeight for a 1080-px width, so sendButtonBounds matches the current
 * state before each synthetic tap. The looper is idled after every touch, and longer idles let
 * timers such as the record clock advance. Other tests cover drafts kept across an edit and a
 * voice take too short to send.
 */
package org.dalratra.chrome

import android.Manifest
import android.app.Application
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.dalratra.model.ChatDraftStore
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class ChatInputPanelTest {
    @Test
    fun composerSendsTextEditsAndHandsTheMicGestureToTheRecorder() {
        val panel = ChatInputPanel(host())
        attach(panel)
        val sent = ArrayList<String>()
        val edits = ArrayList<Pair<Int, String>>()
        val mic = ArrayList<Int>()
        panel.onSend = { sent += it }
        panel.onEdit = { seed, text -> edits += seed.id to text }
        // Every forwarded action is recorded, so the first entry shows which touch began the
        // gesture.
        panel.onMicGesture = { mic += it.actionMasked; true }
        val field = find<EditText>(panel)

        // An empty field turns the send button into the microphone.
        layout(panel)
        tapSend(panel)
        assertEquals(MotionEvent.ACTION_DOWN, mic.first())

        // The surrounding spaces are trimmed before onSend, and the field is emptied after the
        // send.
        field.setText("  Привет  ")
        layout(panel)
        tapSend(panel)
        assertEquals(listOf("Привет"), sent)
        assertEquals("", field.text.toString())

        val mine = ChatSeed(7, true, ChatItemKind.TEXT, "старый текст", "10:00", serverId = "s7")
        panel.beginEdit(mine)
        assertEquals("старый текст", field.text.toString())
        field.setText("новый текст")
        layout(panel)
        // While an edit is open, the send goes to onEdit with the seed's id 7, and sent keeps only
        // the one earlier message.
        tapSend(panel)
        assertEquals(listOf(7 to "новый текст"), edits)
        assertEquals(listOf("Привет"), sent)
    }

    @Test
    fun holdingTheMicDrivesTheRecordHudAndASlideLeftDiscardsTheTake() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val activity = host()
        val panel = ChatInputPanel(activity)
        val hud = ChatRecordHud(activity)
        attach(hud, panel)
        val states = ArrayList<Boolean>()
        var asked = 0
        var sent = 0
        // Wired as ChatActivity wires them.
        hud.onRecording = { recording, locked, seconds -> states += recording; panel.setRecording(recording, locked, seconds) }
        hud.onNeedPermission = { asked++ }
        hud.onVoice = { _, _, _ -> sent++ }
        panel.onMicGesture = { hud.onMicEvent(it) }
        hud.measure(exactly(1080), exactly(1920))
        hud.layout(0, 0, 1080, 1920)
        layout(panel)
        // Taken once: every later touch in this test aims at this button's centre or at x = 40.
        val r = panel.sendButtonBounds()

        // Without the microphone the HUD asks for it and records nothing.
        touch(panel, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY())
        touch(panel, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY())
        assertEquals(1, asked)
        assertEquals(View.GONE, hud.visibility)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        touch(panel, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY())
        // 1.2 s of looper time makes the panel's status read "Запись 0:01", counting whole seconds
        // elapsed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        assertEquals(View.VISIBLE, hud.visibility)
        assertEquals(true, states.last())
        val status = ArrayList<View>().also { panel.findViewsWithText(it, "Запись 0:01", View.FIND_VIEWS_WITH_TEXT) }
        assertEquals(View.VISIBLE, status.single().visibility)

        // Lifting over the left 30 % throws the take away.
        touch(panel, MotionEvent.ACTION_MOVE, 40f, r.exactCenterY())
        touch(panel, MotionEvent.ACTION_UP, 40f, r.exactCenterY())
        assertEquals(View.GONE, hud.visibility)
        assertEquals(false, states.last())
        assertEquals(View.GONE, status.single().visibility)
        assertEquals(0, sent)
        // No file with the "dalratra-voice-" prefix remains in the cache, so the discarded take
        // left nothing on disk.
        assertTrue(app.cacheDir.listFiles().orEmpty().none { it.name.startsWith("dalratra-voice-") })
    }

    @Test
    fun sendingAnEditKeepsTheConversationsTextAndVoiceDrafts() {
        val activity = host()
        val panel = ChatInputPanel(activity)
        attach(panel)
        val field = find<EditText>(panel)
        // The key ties the text to this conversation, and flushDraft stores it in ChatDraftStore
        // before the edit begins.
        panel.bindConversation("draft-under-edit")
        field.setText("черновик")
        panel.flushDraft()
        val voice = File(activity.cacheDir, "take.m4a").apply { writeBytes(ByteArray(64)) }
        // A 64-byte file is accepted as a 2.0-second voice draft with no third value, which makes
        // the capsule visible.
        panel.acceptVoiceDraft(voice, 2.0, null)
        val capsule = find<ChatVoiceDraftView>(panel)
        assertEquals(View.VISIBLE, capsule.visibility)

        panel.beginEdit(ChatSeed(7, true, ChatItemKind.TEXT, "старый текст", "10:00", serverId = "s7"))
        field.setText("новый текст")
        layout(panel)
        tapSend(panel)
        // The store is read only after 600 ms of looper time, so any work posted by the send has
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals("черновик", ChatDraftStore.text("draft-under-edit"))
        // The voice draft shows again once the edit has gone.
        assertEquals(View.VISIBLE, capsule.visibility)
    }

    @Test
    fun aVoiceTakeBegunAgainAfterTheVideoPlateIsTooShortToSend() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // Quiet microphone PCM through an AAC encoder, so every take leaves a real file.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Each read sleeps 5 ms and reports the whole buffer as filled, without writing to it,
            // which gives the recorder a steady, paced stream.
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(5)
                return sizeInBytes
            }
        })
        // The AAC encoder copies each input buffer straight to its output, using 8192-byte
        // buffers.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
            ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
        val activity = host()
        val panel = ChatInputPanel(activity)
        val hud = ChatRecordHud(activity)
        attach(hud, panel)
        val sent = ArrayList<Double>()
        hud.onRecording = { recording, locked, seconds -> panel.setRecording(recording, locked, seconds) }
        hud.onVoice = { _, seconds, _ -> sent += seconds }
        panel.onMicGesture = { hud.onMicEvent(it) }
        hud.measure(exactly(1080), exactly(1920))
        hud.layout(0, 0, 1080, 1920)
        layout(panel)
        val r = panel.sendButtonBounds()
        // ChatActivity anchors the HUD at the mic.
        hud.anchorX = r.exactCenterX(); hud.anchorY = r.exactCenterY()

        // Two seconds of voice, then the finger slides up onto the video plate, which drops that take.
        touch(panel, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        // 158 dp above the mic centre, converted to pixels by the display density, is where the
        // finger reaches the video plate.
        touch(panel, MotionEvent.ACTION_MOVE, r.exactCenterX(), r.exactCenterY() - 158 * activity.resources.displayMetrics.density)
        // Back on the mic a new voice take starts, and the finger lifts at once.
        touch(panel, MotionEvent.ACTION_MOVE, r.exactCenterX(), r.exactCenterY())
        // Thread.sleep waits 400 ms of real time without idling the looper, so the new take is
        // still short when the finger lifts.
        Thread.sleep(400)
        touch(panel, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY())
        // onVoice is never called: neither the dropped first take nor the short second one is
        // sent.
        assertEquals(emptyList<Double>(), sent)
    }

    /** The chat screen: ChatActivity hosts the record HUD and the composer in its root. */
    private fun host(): ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    private fun attach(vararg views: View) {
        // All the views must share one activity, and the first view's context is used as that
        // host.
        val activity = views.first().context as ComponentActivity
        // Like ChatActivity's root, it places its children itself.
        activity.setContentView(object : FrameLayout(activity) {
            // The empty onLayout keeps whatever positions the test gives through layout().
            override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) = Unit
        }.apply { views.forEach { addView(it) } })
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // Down time and event time are both now; idling afterwards runs any work the touch posted.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)

    private fun layout(panel: ChatInputPanel) {
        // contentHeight(1080) gives the panel's height for a 1080-px width, and the panel is
        // measured exactly at that height.
        val h = panel.contentHeight(1080)
        panel.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY),
        )
        panel.layout(0, 0, 1080, h)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun tapSend(panel: ChatInputPanel) {
        val r = panel.sendButtonBounds()
        assertTrue(r.width() > 0)
        val x = r.exactCenterX()
        val y = r.exactCenterY()
        val t = SystemClock.uptimeMillis()
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // The UP comes 40 ms after the DOWN at the same point, so the pair reads as a tap.
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private inline fun <reified T : View> find(root: View): T = find(root, T::class.java)

    /**
     * Depth-first search that returns the first view of class c. runCatching swallows the
     * NoSuchElementException from subtrees without a match, and firstNotNullOf throws its own
     * NoSuchElementException if no child yields a view.
     */
    private fun <T : View> find(root: View, c: Class<T>): T = when {
        c.isInstance(root) -> c.cast(root)
        root is ViewGroup -> (0 until root.childCount).firstNotNullOf { runCatching { find(root.getChildAt(it), c) }.getOrNull() }
        else -> throw NoSuchElementException()
    }
}
