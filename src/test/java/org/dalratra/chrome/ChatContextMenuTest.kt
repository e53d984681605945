/*
 * Drives the chat context menu overlay end to end under Robolectric. Real message cells from
 * ChatListAdapter are laid out beneath the menu, and the adapter's long-press callback opens the
 * menu on a cell. Each test then taps a menu row or a reaction and checks which callback fired.
 * Every callback appends to one shared calls list, so the order of its entries shows both that
 * each action arrived and that it arrived after the menu had closed. Both tests end by checking
 * that every pressed cell's alpha is back to 1.
 */
package org.dalratra.chrome

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.dalratra.list.ChatListAdapter
import org.dalratra.list.ChatMessageCell
import org.dalratra.media.ChatMusicPlayback
import org.dalratra.media.ChatPhotoStore
import org.dalratra.media.ChatVoicePlayback
import org.dalratra.model.ChatAlbumItem
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.util.AndroidUtilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatContextMenuTest {
    @Test
    fun menuActionsReachTheChatAfterTheMenuCloses() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        AndroidUtilities.init(activity)
        ChatPhotoStore.init(activity)
        ChatMusicPlayback.init(activity)
        ChatVoicePlayback.init(activity)
        val menu = ChatContextMenuOverlay(activity)
        val calls = ArrayList<String>()
        // Wired as ChatActivity wires it.
        menu.setOnReply { calls += "reply:${it.id}" }
        menu.setOnEdit { calls += "edit:${it.id}" }
        menu.setOnForward { calls += "forward:${it.id}" }
        menu.setOnSelect { calls += "select:${it.id}" }
        menu.setOnPin { calls += "pin:${it.id}" }
        menu.setPinState { false }
        menu.setOnDelete { id, index, forBoth -> calls += "delete:$id:$index:$forBoth" }
        // The callback records only whether an origin was passed, so the expected
        // "reaction:2:<tag>:true" checks that a tapped reaction reports where it came from.
        menu.setOnReactionId { id, name, origin -> calls += "reaction:$id:$name:${origin != null}" }
        // The first callback is the long-press path: it opens the menu on the pressed cell,
        // passing the album tile index that the adapter reports.
        val adapter = ChatListAdapter({ cell, index -> menu.show(cell, cell.seed!!, index) }, { _, _ -> }, { _, _ -> })
        adapter.replace(listOf(
            ChatSeed(1, true, ChatItemKind.TEXT, "Встреча в 10", "09:00", serverId = "s1"),
            ChatSeed(2, false, ChatItemKind.TEXT, "Хорошо", "09:01", serverId = "s2"),
            ChatSeed(3, true, ChatItemKind.ALBUM, "", "09:02", serverId = "s3",
                albumItems = listOf(ChatAlbumItem("a", 1f), ChatAlbumItem("b", 1f), ChatAlbumItem("c", 1f))),
        ))
        val cells = cells(activity, menu, adapter)

        // Opens the menu on a cell and finds the row by either its Russian or its English title,
        // so the test holds under both locales. It clicks the label's parent, which is the row,
        // and checks that the menu has closed after a 1.5 s settle.
        fun pick(cell: ChatMessageCell, index: Int, vararg titles: String) {
            menu.show(cell, cell.seed!!, index)
            settle()
            val row = titles.flatMap { t -> ArrayList<View>().also { menu.findViewsWithText(it, t, View.FIND_VIEWS_WITH_TEXT) } }
            (row.first().parent as View).performClick()
            settle()
            assertFalse(menu.isShowing())
        }
        pick(cells[0], -1, "Ответить", "Reply")
        pick(cells[0], -1, "Редактировать", "Edit")
        pick(cells[0], -1, "Закрепить", "Pin")
        // Copy fires no callback and leaves no entry in calls; its effect is checked on the
        // clipboard below.
        pick(cells[0], -1, "Копировать", "Copy")
        pick(cells[1], -1, "Выбрать", "Select")
        // Only one's own messages can be deleted for both; an album reports the pressed tile.
        pick(cells[2], 1, "Удалить у обоих", "Delete for both")
        pick(cells[1], -1, "Удалить у меня", "Delete for me")
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Встреча в 10", clipboard.primaryClip!!.getItemAt(0).text.toString())

        menu.show(cells[1], cells[1].seed!!, -1)
        settle()
        // The reaction is found by its emoji label; its tag is what the callback must receive as
        // the name.
        val like = ArrayList<View>().also { menu.findViewsWithText(it, "👍", View.FIND_VIEWS_WITH_TEXT) }.first()
        like.performClick()
        settle()
        assertEquals(
            listOf("reply:1", "edit:1", "pin:1", "select:2", "delete:3:1:true", "delete:2:-1:false", "reaction:2:${like.tag}:true"),
            calls,
        )
        // The pressed cells are back in place.
        assertEquals(listOf(1f, 1f, 1f), cells.map { it.alpha })
    }

    @Test
    fun aLongPressDuringADismissalGivesTheFirstBubbleBack() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        AndroidUtilities.init(activity)
        ChatPhotoStore.init(activity)
        val menu = ChatContextMenuOverlay(activity)
        val adapter = ChatListAdapter({ cell, index -> menu.show(cell, cell.seed!!, index) }, { _, _ -> }, { _, _ -> })
        adapter.replace(listOf(
            ChatSeed(1, true, ChatItemKind.TEXT, "Встреча в 10", "09:00", serverId = "s1"),
            ChatSeed(2, false, ChatItemKind.TEXT, "Хорошо", "09:01", serverId = "s2"),
        ))
        val cells = cells(activity, menu, adapter)

        menu.show(cells[0], cells[0].seed!!, -1)
        settle()
        // The second bubble is long-pressed while the first menu is still flying back.
        menu.dismiss()
        menu.show(cells[1], cells[1].seed!!, -1)
        settle()
        // The final dismiss is settled, so both overlapping animations have finished before the
        // alphas are read.
        menu.dismiss()
        settle()
        assertFalse(menu.isShowing())
        // Both alphas at 1 mean the first cell was restored even though the second show cut its
        // dismissal short.
        assertEquals(listOf(1f, 1f), cells.map { it.alpha })
    }

    /** Lays the adapter's rows out under the menu on the activity's screen, as the chat stacks them; returns the cells. */
    private fun cells(activity: ComponentActivity, menu: ChatContextMenuOverlay, adapter: ChatListAdapter): List<ChatMessageCell> {
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); this.adapter = adapter }
        val root = FrameLayout(activity)
        root.addView(list, FrameLayout.LayoutParams(-1, -1))
        root.addView(menu, FrameLayout.LayoutParams(-1, -1))
        activity.setContentView(root)
        val decor = activity.window.decorView
        // The view tree is measured and laid out by hand at 1080×2400 so the RecyclerView binds
        // and places real cells; childCount is then the number of laid-out rows, here all the
        // seeds.
        decor.measure(exactly(1080), exactly(2400))
        decor.layout(0, 0, 1080, 2400)
        settle()
        return (0 until list.childCount).map { list.getChildAt(it) as ChatMessageCell }
    }

    /**
     * Advances the main looper by 1.5 s of fake time so that menu open and close animations and
     * any posted work run to completion.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))

    private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
}
