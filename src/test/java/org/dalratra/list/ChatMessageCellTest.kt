/*
 * Tests ChatMessageCell through ChatListAdapter in a RecyclerView sized large enough to lay out
 * every row. Seeds of each ChatItemKind are bound, and the test checks which child views each row
 * shows. Synthetic taps must reach the adapter callbacks, which append strings to one list, so a
 * single equality check proves both which callbacks fired and in what order. The second test also
 * covers routing that depends on state: a forwarded channel card, a photo with an upload in
 * progress, and selection mode.
 */
package org.dalratra.list

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.dalratra.channel.ChannelForward
import org.dalratra.channel.ChannelPost
import org.dalratra.media.ChatMusicPlateView
import org.dalratra.media.ChatMusicPlayback
import org.dalratra.media.ChatPhotoStore
import org.dalratra.media.ChatStickerView
import org.dalratra.media.ChatVideoNoteView
import org.dalratra.media.ChatVideoPreviewView
import org.dalratra.media.ChatVoicePlateView
import org.dalratra.media.ChatVoicePlayback
import org.dalratra.media.UploadIndicator
import org.dalratra.media.UploadSnap
import org.dalratra.model.ChatAlbumItem
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatMusicTrack
import org.dalratra.model.ChatSeed
import org.dalratra.util.AndroidUtilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatMessageCellTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun cellShowsEachMessageKindAndRoutesTaps() {
        // Both tests initialise the same shared helpers before building any cell.
        AndroidUtilities.init(context)
        ChatPhotoStore.init(context)
        ChatMusicPlayback.init(context)
        ChatVoicePlayback.init(context)
        val taps = ArrayList<String>()
        // Each callback records a tagged string. Because taps are short, the long-press menu must
        // never appear in the result.
        val adapter = ChatListAdapter(
            onLongPress = { cell, index -> taps += "menu:${cell.seed?.id}:$index" },
            onToggleReaction = { id, name -> taps += "reaction:$id:$name" },
            onMediaTap = { seed, index -> taps += "media:${seed.id}:$index" },
        )
        adapter.onFileTap = { taps += "file:${it.id}" }
        // One seed per kind. Seed 11 adds a reply and a reaction so the reaction area is laid out.
        val seeds = listOf(
            seed(1, ChatItemKind.TEXT, text = "Привет, @alice"),
            seed(2, ChatItemKind.PHOTO, photoName = "square-1"),
            seed(3, ChatItemKind.VIDEO, photoName = "sopino-poster", videoName = "sopino", videoDuration = 39),
            seed(4, ChatItemKind.ALBUM, albumItems = listOf(ChatAlbumItem("a", 1f), ChatAlbumItem("b", 1f), ChatAlbumItem("c", 0.75f))),
            seed(5, ChatItemKind.STICKER, stickerName = "bear-dance"),
            seed(6, ChatItemKind.VOICE, voiceFileName = "voice-1", voiceDuration = 7.0),
            seed(7, ChatItemKind.MUSIC, tracks = listOf(ChatMusicTrack("fenix", "Феникс", 149.6, 6_223_271))),
            seed(8, ChatItemKind.VIDEO_NOTE, videoName = "circle-test", videoDuration = 12),
            seed(9, ChatItemKind.FILE, fileName = "отчёт.pdf", byteSize = 120_000),
            seed(10, ChatItemKind.CALL, text = "Исходящий звонок"),
            seed(11, ChatItemKind.TEXT, text = "с ответом", replyStableId = "1", replySnippet = "Привет", replyAuthor = "Алиса", reaction = "like"),
        )
        adapter.replace(seeds)
        val list = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        // A 40000 px tall list makes the layout manager create and bind all eleven rows, not just
        // the ones visible on a phone screen.
        list.measure(exactly(1080), exactly(40000))
        list.layout(0, 0, 1080, 40000)
        shadowOf(Looper.getMainLooper()).idle()

        // Children are in adapter order, so cells[i] holds the seed with id i + 1.
        val cells = (0 until list.childCount).map { list.getChildAt(it) as ChatMessageCell }
        assertEquals(seeds.map { it.id }, cells.map { it.seed?.id })
        cells.forEach { assertTrue("row ${it.seed?.id} has no height", it.height > 0) }
        assertTrue(shown<ImageView>(cells[1]).isNotEmpty())
        assertTrue(shown<ChatVideoPreviewView>(cells[2]).size == 1)
        // Counts only plain ImageView instances, not subclasses, so it finds exactly the three
        // album tiles.
        assertEquals(3, shown<ImageView>(cells[3]).count { it.javaClass == ImageView::class.java })
        assertTrue(shown<ChatStickerView>(cells[4]).size == 1)
        assertTrue(shown<ChatVoicePlateView>(cells[5]).size == 1)
        assertTrue(shown<ChatMusicPlateView>(cells[6]).size == 1)
        assertTrue(shown<ChatVideoNoteView>(cells[7]).size == 1)
        assertTrue(cells[10].reactionLaunchScreenRect() != null)

        // The cell-local bounds of the first media item. Tapping its centre must give media index
        // 0 for seed 2.
        val photo = cells[1].extractedLocalRect(0)!!
        tap(cells[1], photo.centerX(), photo.centerY())
        // A tap 40 px from the left at mid-height of the file row must reach onFileTap and not
        // onMediaTap.
        tap(cells[8], 40f, cells[8].height * 0.5f)
        assertEquals(listOf("media:2:0", "file:9"), taps)
    }

    @Test
    fun forwardedChannelPostUploadAndSelectionRouteTheirTaps() {
        AndroidUtilities.init(context)
        ChatPhotoStore.init(context)
        ChatMusicPlayback.init(context)
        ChatVoicePlayback.init(context)
        val taps = ArrayList<String>()
        // Positional arguments in order: long press, reaction toggle, media tap.
        val adapter = ChatListAdapter({ _, _ -> taps += "menu" }, { _, _ -> }, { seed, index -> taps += "media:${seed.id}:$index" })
        adapter.onOpenChannelPost = { id, name, post -> taps += "post:$id:$name:$post" }
        adapter.onUploadDial = { taps += "upload:$it" }
        adapter.onOpenChannel = { id, _ -> taps += "channel:$id" }
        adapter.onToggleSelect = { taps += "select:${it.id}" }
        val post = ChannelPost("p7", "Новости дня", "text", "", 0L, 0, 0, 10, "", 0)
        // Marks seed 2's photo as uploading, so a tap on it must open the upload dial instead of
        // the media.
        UploadIndicator.put(2, UploadSnap(0.4f, "40%", false))
        adapter.replace(listOf(
            seed(1, ChatItemKind.TEXT, text = ChannelForward.encode(post, "c1", "Городские новости", "")),
            seed(2, ChatItemKind.PHOTO, photoName = "square-1"),
        ))
        val list = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        // Measures, lays out and drains the main looper. It is repeated after any change that
        // rebinds rows.
        fun layout() {
            list.measure(exactly(1080), exactly(4000))
            list.layout(0, 0, 1080, 4000)
            shadowOf(Looper.getMainLooper()).idle()
        }
        layout()
        var cells = (0 until list.childCount).map { list.getChildAt(it) as ChatMessageCell }
        // The card's rect is in screen coordinates. Subtracting the cell's screen position makes
        // it local, and 20 px above its bottom falls inside the card.
        val card = cells[0].bubbleScreenRect(-1)
        val at = IntArray(2).also { cells[0].getLocationOnScreen(it) }
        tap(cells[0], card.centerX() - at[0], card.bottom - at[1] - 20f)
        val photo = cells[1].extractedLocalRect(0)!!
        tap(cells[1], photo.centerX(), photo.centerY())
        // Clears the upload state so the later tap on the photo is routed by selection mode alone.
        UploadIndicator.put(2, null)

        // In selection mode a tap toggles the row instead.
        adapter.selectionMode = true
        // Rebinding is needed for the cells to pick up the new selection mode.
        adapter.notifyDataSetChanged()
        layout()
        cells = (0 until list.childCount).map { list.getChildAt(it) as ChatMessageCell }
        tap(cells[1], photo.centerX(), photo.centerY())
        // Selection wins over media: the second photo tap gives "select:2" and no "media" entry.
        assertEquals(listOf("post:c1:Городские новости:p7", "upload:2", "select:2"), taps)
    }

    /**
     * Builds a ChatSeed with defaults. Even ids are outgoing, and the time uses id % 10, so id 11
     * gives "12:01".
     */
    private fun seed(
        id: Int, kind: ChatItemKind, text: String = "", photoName: String? = null, videoName: String? = null,
        videoDuration: Int = 0, albumItems: List<ChatAlbumItem> = emptyList(), stickerName: String? = null,
        voiceFileName: String? = null, voiceDuration: Double = 0.0, tracks: List<ChatMusicTrack> = emptyList(),
        fileName: String = "", byteSize: Long = 0, replyStableId: String = "", replySnippet: String = "",
        replyAuthor: String = "", reaction: String? = null,
    ) = ChatSeed(
        id = id, outgoing = id % 2 == 0, kind = kind, text = text, time = "12:0${id % 10}",
        photoName = photoName, videoName = videoName, videoDuration = videoDuration, albumItems = albumItems,
        stickerName = stickerName, voiceFileName = voiceFileName, voiceDuration = voiceDuration, tracks = tracks,
        fileName = fileName, byteSize = byteSize, replyStableId = replyStableId, replySnippet = replySnippet,
        replyAuthor = replyAuthor, reaction = reaction, serverId = "s$id",
    )

    /**
     * Looks only at direct children that are VISIBLE. A nested view or one with a hidden parent is
     * not counted.
     */
    private inline fun <reified T : View> shown(root: ViewGroup): List<T> =
        (0 until root.childCount).map { root.getChildAt(it) }.filter { it is T && it.visibility == View.VISIBLE }.map { it as T }

    /**
     * A down and an up at the same point 50 ms apart make a short tap. Draining the looper
     * afterwards delivers any click the cell posts.
     */
    private fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * An EXACTLY spec, so the list takes precisely the given size.
     */
    private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
}
