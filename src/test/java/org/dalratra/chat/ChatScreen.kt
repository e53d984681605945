package org.dalratra.chat

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import org.dalratra.ChatActivity
import org.dalratra.chrome.ChatInputPanel
import org.dalratra.list.ChatListAdapter
import org.dalratra.model.ChatSeed
import org.dalratra.net.AuthEnvelope
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerMessage
import org.dalratra.net.StandIn
import org.dalratra.settings.Screen
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** Test helper: starts ChatActivity with the extras the inbox gives it and reads what its list shows. */
object ChatScreen {
    fun open(peerId: String, name: String, promptCall: Boolean = false): ActivityController<ChatActivity> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), ChatActivity::class.java)
            .putExtra("peer_id", peerId).putExtra("peer_name", name).putExtra("peer_avatar", "")
            .putExtra("prompt_call", promptCall)
        return Robolectric.buildActivity(ChatActivity::class.java, intent).setup().also { controller ->
            // Robolectric draws nothing, so each frame draws the dust layer as the display would;
            // a deleted row's glide ends only when its dust has faded out.
            val chat = controller.get()
            val dust = Screen.find<org.dalratra.chrome.ChatDustOverlay>(chat)
            val scratch = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888))
            chat.window.decorView.viewTreeObserver.addOnPreDrawListener {
                Screen.all(dust).drop(1).filter { it.visibility == android.view.View.VISIBLE }.forEach { it.draw(scratch) }
                true
            }
            Screen.idle(300)
        }
    }

    fun open(peer: AuthEnvelope, promptCall: Boolean = false) = open(peer.user.id, peer.user.username, promptCall)

    /** The rows the list holds, newest first. */
    fun rows(activity: ChatActivity): List<ChatSeed> {
        val adapter = activity.list.adapter as ChatListAdapter
        return (0 until adapter.itemCount).mapNotNull { adapter.seedOf(adapter.getItemId(it).toInt()) }
    }

    fun texts(activity: ChatActivity) = rows(activity).map { it.text }

    fun row(activity: ChatActivity, text: String) = rows(activity).first { it.text == text }

    /** Types [text] into the composer and taps its send button. */
    fun typeAndSend(activity: ChatActivity, text: String) {
        val input = Screen.find<ChatInputPanel>(activity)
        Screen.all(input).filterIsInstance<EditText>().first().setText(text)
        val r = input.sendButtonBounds()
        val t = SystemClock.uptimeMillis()
        input.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0))
        input.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0))
        Screen.idle(300)
    }

    /** Waits for server answers while the screen's frames and timers run. */
    fun until(timeoutMs: Long = 40_000, state: () -> Any? = { null }, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out; ${state()}" }
            Screen.idle(16)
            Thread.sleep(10)
        }
    }

    fun send(from: AuthEnvelope, to: AuthEnvelope, text: String): ServerMessage = StandIn.asUser(from) {
        StandIn.call { ServerApi.sendMessage(from.user.id, to.user.id, text, "text", text, UUID.randomUUID().toString(), null, it) }
    }

    /** The conversation as [who] reads it on the server, oldest first. */
    fun server(who: AuthEnvelope, peer: AuthEnvelope): List<ServerMessage> = StandIn.asUser(who) {
        StandIn.call<org.dalratra.net.MessagePage> { ServerApi.messages(who.user.id, peer.user.id, null) { r -> it(r) } }.messages
    }.sortedBy { it.createdAtMillis }
}

/** Long-presses the row of [seed] as the list's gesture does and taps [action] in the menu that opens. */
fun ChatScreen.menu(activity: ChatActivity, seed: ChatSeed, action: String) {
    val cell = cell(activity, seed)
    cell.onLongPress!!.invoke(cell, -1)
    Screen.idle(400)
    // Only a shown view: a hidden overlay (the forward sheet's title) may carry the same label.
    var view: android.view.View = Screen.all(activity.window.decorView)
        .first { it is android.widget.TextView && it.isShown && it.text?.toString() == action }
    while (!view.hasOnClickListeners()) view = view.parent as android.view.View
    view.performClick()
    // The action runs once the menu has flown back.
    Screen.idle(600)
}

fun ChatScreen.cell(activity: ChatActivity, seed: ChatSeed): org.dalratra.list.ChatMessageCell {
    val position = rows(activity).indexOfFirst { it.id == seed.id }
    activity.list.scrollToPosition(position)
    Screen.idle(100)
    return activity.list.findViewHolderForItemId(seed.id.toLong())!!.itemView as org.dalratra.list.ChatMessageCell
}

/** Taps the choice [title] in the prompt dialog the chat opened last. */
fun ChatScreen.choose(title: String) {
    val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
    Screen.all(dialog.window!!.decorView).filterIsInstance<android.widget.TextView>().first { it.text?.toString() == title }.performClick()
    Screen.idle(400)
}

/** Starts a selection at the row showing [first] from its menu and adds the rows showing [more], as their taps do. */
fun ChatScreen.select(activity: ChatActivity, first: String, vararg more: String) {
    menu(activity, row(activity, first), "Выбрать")
    more.forEach { cell(activity, row(activity, it)).onToggleSelect!!.invoke(row(activity, it)) }
    Screen.idle(200)
}
