/*
 * Drives MediaSender and MessageTransport against the StandIn server with two fresh accounts, Ann
 * sending and Bob receiving. Each send is checked by listing the conversation as the peer. The
 * shared listener records progress, finished seeds, failures, cancellations and limit notices.
 * Each test waits on those lists with StandIn.until before it asserts anything. setUp must sign
 * both users up, apply Ann's session and add the listener before any send, and tearDown removes
 * the listener and logs out. The tests cover text, a video note, an album and its forward, an
 * oversize file, a file the peer opens, and cancel and retry.
 */
package org.dalratra.media

import android.app.Activity
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import java.io.RandomAccessFile
import javax.imageio.ImageIO
import org.dalratra.model.ChatAlbumItem
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatPickedMedia
import org.dalratra.model.ChatSeed
import org.dalratra.model.HistoryMessages
import org.dalratra.net.AccountSession
import org.dalratra.net.AuthEnvelope
import org.dalratra.net.MessagePage
import org.dalratra.net.PremiumStore
import org.dalratra.net.ServerApi
import org.dalratra.net.StandIn
import org.dalratra.net.StandIn.call
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sending media through MediaSender/MessageTransport to the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MediaSendTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var ann: AuthEnvelope
    private lateinit var bob: AuthEnvelope
    private val progress = ArrayList<Pair<Int, UploadSnap>>()
    private val finished = ArrayList<ChatSeed>()
    private val failed = ArrayList<Pair<Int, String>>()
    private val cancelled = ArrayList<Int>()
    private val limits = ArrayList<PremiumStore.Limit>()
    /**
     * Each callback appends to its own list, keyed by the seed's local id where the callback gets
     * one, so a test can wait for one particular send.
     */
    private val listener = object : MediaSender.Listener {
        override fun onProgress(peerId: String, localId: Int, snap: UploadSnap) { progress += localId to snap }
        override fun onFinished(peerId: String, seed: ChatSeed): Boolean { finished += seed; return true }
        override fun onFailed(peerId: String, localId: Int, message: String): Boolean { failed += localId to message; return false }
        override fun onCancelled(peerId: String, localId: Int): Boolean { cancelled += localId; return false }
        override fun onLimit(peerId: String, localId: Int, limit: PremiumStore.Limit): Boolean { limits += limit; return true }
    }

    @Before fun setUp() {
        StandIn.ensure()
        // The store is initialised before any test reaches rememberSource through photo().
        ChatPhotoStore.init(context)
        ann = StandIn.signUp("Анна")
        bob = StandIn.signUp("Борис")
        AccountSession.apply(ann)
        MediaSender.addListener(listener)
    }

    @After fun tearDown() {
        MediaSender.removeListener(listener)
        AccountSession.logout()
    }

    private fun photo(name: String): ChatPickedMedia {
        val file = File(context.cacheDir, "$name.jpg")
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file)
        // The picked media names its image only by this key, and rememberSource maps that key to
        // the JPEG's file URI.
        ChatPhotoStore.rememberSource(name, Uri.fromFile(file))
        // The aspect 64/48 ≈ 1.33 matches the 64×48 image that was just written.
        return ChatPickedMedia(name, 64f / 48f, false, 0)
    }

    /**
     * Lists the conversation of `of` with `peer` under `of`'s token. The null cursor means only
     * the first page is returned.
     */
    private fun messages(of: AuthEnvelope, peer: AuthEnvelope) = StandIn.asUser(of) {
        call<MessagePage> { ServerApi.messages(of.user.id, peer.user.id, null) { r -> it(r) } }.messages
    }

    /**
     * A text as the chat sends it reaches the peer. The sender polls as itself: StandIn.asUser
     * swaps the process-wide token, and a send in flight would then go out under the peer's token.
     */
    @Test fun aTextReachesThePeer() {
        val seed = MessageTransport.textSeed("Привет, Борис", null)
        MessageTransport.sendText(bob.user.id, seed)
        StandIn.until { StandIn.call<MessagePage> { ServerApi.messages(ann.user.id, bob.user.id, null) { r -> it(r) } }.messages.isNotEmpty() }
        assertEquals(listOf("Привет, Борис"), HistoryMessages.toSeeds(messages(bob, ann), bob.user.id).map { it.text })
    }

    /** A round video note goes up as a 400×400 videoMessage and the peer holds it as one. */
    @Test fun aVideoNoteReachesThePeer() {
        val note = File(context.cacheDir, "note.mp4").apply { writeBytes(ByteArray(8192) { it.toByte() }) }
        MessageTransport.sendVideoNote(context, bob.user.id,
            ChatSeed(id = 13, outgoing = true, kind = ChatItemKind.VIDEO_NOTE, text = "", time = "12:00", videoDuration = 7), note)
        // finished fills from onFinished, so the note's upload and registration are complete
        // before the peer's listing is read.
        StandIn.until(30_000) { finished.isNotEmpty() }
        val got = messages(bob, ann).single()
        // The peer's message records 400×400 even though the uploaded bytes are 8192 arbitrary
        // bytes and not real video.
        assertEquals(400 to 400, got.imageWidth to got.imageHeight)
        val received = HistoryMessages.toSeeds(listOf(got), bob.user.id).single()
        assertEquals(ChatItemKind.VIDEO_NOTE, received.kind)
        assertEquals(7, received.videoDuration)
    }

    /** An album: each photo is presigned, PUT with progress and registered under one group; a forward reuses the objects. */
    @Test fun sendsAnAlbumAndForwardsItWithoutUploadingAgain() {
        val items = listOf(photo("a"), photo("b"))
        val seed = ChatSeed(id = 7, outgoing = true, kind = ChatItemKind.ALBUM, text = "", time = "12:00",
            albumItems = items.map { ChatAlbumItem(it.imageKey, it.aspect) })
        // Local id 7 from the seed is the id that progress snapshots carry, which the check below
        // relies on.
        MediaSender.enqueue(context, bob.user.id, seed, items)
        StandIn.until(30_000) { finished.isNotEmpty() }
        val album = finished.single()
        assertEquals(2, album.albumItems.size)
        assertTrue(album.albumItems.all { it.serverId.isNotBlank() && it.photoName.contains("/api/media/objects/") })
        // At least one snapshot for this album went past half way.
        assertTrue(progress.any { it.first == 7 && it.second.fraction > 0.5f })
        val sent = messages(bob, ann)
        assertEquals(2, sent.size)
        // Both photo messages share a single groupId.
        assertEquals(1, sent.map { it.groupId }.distinct().size)

        // Clearing progress means the check below sees only snapshots from the forward.
        progress.clear()
        MessageTransport.forward(context, album, "Анна", listOf(bob.user.id))
        // finished now holds the album plus the forward, hence size 2.
        StandIn.until(30_000) { finished.size == 2 }
        // The test treats any snapshot above 0.027 as upload progress, so none may appear here.
        assertTrue(progress.none { it.second.fraction > 0.027f })
        val all = messages(bob, ann)
        assertEquals(4, all.size)
        // The listing is taken to put the two forwarded messages after the originals, and they
        // must reference the same fileUrl set.
        assertEquals(sent.map { it.fileUrl }.toSet(), all.drop(2).map { it.fileUrl }.toSet())
    }

    /** A file over the free account's limit is refused with the Premium notice before any upload. */
    @Test fun anOversizeFileGetsThePremiumNotice() {
        val big = File(context.cacheDir, "big.bin")
        // setLength gives a 60 MiB file (62,914,560 bytes) without writing its contents.
        RandomAccessFile(big, "rw").use { it.setLength(60L * 1024 * 1024) }
        val seed = ChatSeed(id = 9, outgoing = true, kind = ChatItemKind.FILE, text = "", time = "12:00", fileName = "big.bin")
        MessageTransport.sendFile(context, bob.user.id, seed, big, "big.bin", "application/octet-stream")
        // onLimit records the notice and is the only signal waited on here.
        StandIn.until(30_000) { limits.isNotEmpty() }
        assertTrue(limits.single().message.contains("Premium"))
        assertTrue(progress.none { it.first == 9 && it.second.fraction > 0.027f })
        // Bob's listing is empty, so nothing was registered.
        assertTrue(messages(bob, ann).isEmpty())
    }

    /** A file goes up and the peer opens it: downloaded with the peer's token and shown in the document viewer. */
    @Test fun aSentFileIsDownloadedAndOpenedByThePeer() {
        val notes = File(context.cacheDir, "notes.txt").apply { writeText("список покупок: хлеб, молоко") }
        val seed = ChatSeed(id = 11, outgoing = true, kind = ChatItemKind.FILE, text = "", time = "12:00", fileName = "notes.txt")
        MessageTransport.sendFile(context, bob.user.id, seed, notes, "notes.txt", "text/plain")
        StandIn.until(30_000) { finished.isNotEmpty() }
        assertTrue(finished.single().canonicalUrl.startsWith("/api/media/objects/"))

        // The session switches to Bob before the open, so the download goes out under his token.
        AccountSession.apply(bob)
        val received = HistoryMessages.toSeeds(messages(bob, ann), bob.user.id).single()
        assertEquals(ChatItemKind.FILE, received.kind)
        // A plain Activity set up by Robolectric serves as the chat that starts the viewer.
        val chat = Robolectric.buildActivity(Activity::class.java).setup().get()
        ChatFileOpener.open(chat, received)
        // Polls with peek until an activity has been started, then consumes it with
        // nextStartedActivity.
        StandIn.until { shadowOf(chat).peekNextStartedActivity() != null }
        val opened = shadowOf(chat).nextStartedActivity
        assertEquals(DocumentViewerActivity::class.java.name, opened.component?.className)
        // The path extra names a local file whose text must equal what Ann uploaded.
        assertEquals("список покупок: хлеб, молоко", File(opened.getStringExtra("path")!!).readText())
    }

    /** An upload cancelled while sending reaches nobody; a failed one is sent again by retry. */
    @Test fun anUploadIsCancelledAndAFailedOneRetried() {
        // A sparse 20 MiB file takes long enough to upload that progress is reported before it
        // ends.
        val big = File(context.cacheDir, "video.bin").apply { RandomAccessFile(this, "rw").use { it.setLength(20L * 1024 * 1024) } }
        val canceller = object : MediaSender.Listener {
            // Cancels its own send once a snapshot passes 0.027, and calls cancel again on any
            // later snapshot above that.
            override fun onProgress(peerId: String, localId: Int, snap: UploadSnap) { if (snap.fraction > 0.027f) MediaSender.cancel(localId) }
            override fun onFinished(peerId: String, seed: ChatSeed) = false
            override fun onFailed(peerId: String, localId: Int, message: String) = false
            override fun onCancelled(peerId: String, localId: Int) = false
        }
        MediaSender.addListener(canceller)
        MessageTransport.sendFile(context, bob.user.id, ChatSeed(id = 21, outgoing = true, kind = ChatItemKind.FILE, text = "", time = "12:00"),
            big, "video.bin", "application/octet-stream")
        StandIn.until(30_000) { 21 in cancelled }
        MediaSender.removeListener(canceller)
        // After onCancelled, UploadIndicator keeps no entry for id 21.
        assertEquals(null, UploadIndicator.get(21))

        val empty = File(context.cacheDir, "late.txt").apply { writeText("") }
        // The file is empty, and the test waits for this send to fail.
        MessageTransport.sendFile(context, bob.user.id, ChatSeed(id = 22, outgoing = true, kind = ChatItemKind.FILE, text = "", time = "12:00"),
            empty, "late.txt", "text/plain")
        StandIn.until(30_000) { failed.any { it.first == 22 } }
        // The failed upload stays in UploadIndicator, marked failed.
        assertTrue(UploadIndicator.get(22)!!.failed)
        // The file gets content before retry, so the second attempt is expected to finish.
        empty.writeText("теперь не пустой")
        MediaSender.retry(22)
        StandIn.until(30_000) { finished.any { it.id == 22 } }
        // Only late.txt reaches Bob, so the cancelled video.bin was never registered.
        assertEquals(listOf("late.txt"), messages(bob, ann).map { it.fileName })
    }
}
