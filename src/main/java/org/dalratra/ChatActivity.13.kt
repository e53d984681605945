package org.dalratra

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File
import kotlin.math.max
import org.dalratra.chrome.ChatPinnedBar
import org.dalratra.inbox.CloudChatStore
import org.dalratra.inbox.PremiumNotice
import org.dalratra.media.ChatPhotoStore
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatPickedMedia
import org.dalratra.model.ChatSeed
import org.dalratra.model.DeletedMessages
import org.dalratra.model.HistoryMessages
import org.dalratra.model.PinStore
import org.dalratra.net.AccountSession
import org.dalratra.net.PremiumStore
import org.dalratra.net.ServerApi
import org.dalratra.util.AndroidUtilities

class ChatActivity : ComponentActivity() {
    private lateinit var pinnedBar: ChatPinnedBar
    private var pinIds: List<String> = emptyList()
    private val pinSeeds = HashMap<String, ChatSeed>()
    private var peerId = ""
    private var peerName = ""
    private var peerAvatar = ""

    private val overviewLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Any result other than a cancel also closes this chat.
            if (it.resultCode != RESULT_CANCELED) finish()
        }
    private val catalog = ArrayList<ChatSeed>()

    companion object

    // Prepares the picked media off the main thread, then uploads photos and videos
    // and sends the text. A premium limit notice is shown at most once per batch.
    private fun sendCloudPicked(items: List<ChatPickedMedia>, text: String, chatId: String) {
        Thread {
            val photos = ArrayList<ByteArray>()
            val files = ArrayList<Pair<String, File>>()
            var failed = false
            var noticeShown = false
            for (media in items) {
                try {
                    if (media.isVideo) {
                        val uri = media.videoUri?.let { Uri.parse(it) }
                        if (uri == null) {
                            failed = true
                            continue
                        }
                        val denial = PremiumStore.uploadDenial(openLength(uri))
                        if (denial != null) {
                            if (!noticeShown) {
                                noticeShown = true
                                AndroidUtilities.runOnUiThread({
                                    if (!isDestroyed) PremiumNotice.show(this, denial)
                                })
                            }
                            // A denied video is skipped without marking the batch as failed.
                            continue
                        }
                        val name = cloudFileName(pickedDisplayName(uri), "video.mp4")
                        val file = copyPickedFile(uri, name)
                        if (file == null) {
                            failed = true
                            continue
                        }
                        files.add(name to file)
                        continue
                    }
                    val bytes = cloudPhotoJpeg(media)
                    // A denial is checked only for bytes that exist; a photo that could not be
                    // encoded counts as a failure instead.
                    val denial = bytes?.let { PremiumStore.uploadDenial(it.size.toLong()) }
                    if (denial == null) {
                        if (bytes == null) {
                            failed = true
                            continue
                        }
                        photos.add(bytes)
                        continue
                    }
                    if (!noticeShown) {
                        noticeShown = true
                        AndroidUtilities.runOnUiThread({
                            if (!isDestroyed) PremiumNotice.show(this, denial)
                        })
                    }
                } catch (e: Exception) {
                    failed = true
                }
            }
            AndroidUtilities.runOnUiThread({
                // No upload starts once the activity is gone, so the copied video files are
                // removed here. Photo bytes live only in memory.
                if (isDestroyed) {
                    for (pair in files) {
                        pair.second.delete()
                    }
                } else {
                    var pending = photos.size + files.size
                    var failedAny = failed
                    // With nothing to upload, finishOne never runs, so the failure toast has to be
                    // shown here.
                    if (pending == 0 && failed) {
                        Toast.makeText(this, "Не удалось отправить", Toast.LENGTH_SHORT).show()
                    }

                    // Counts finished uploads and reports a failure once all are done.
                    fun finishOne(ok: Boolean) {
                        if (!ok) failedAny = true
                        pending--
                        if (pending <= 0 && !isDestroyed && failedAny) {
                            Toast.makeText(this, "Не удалось отправить", Toast.LENGTH_SHORT).show()
                        }
                    }

                    for (bytes in photos) {
                        CloudChatStore.upload(chatId, "photo.jpg", bytes) { ok -> finishOne(ok) }
                    }
                    for ((name, file) in files) {
                        CloudChatStore.upload(chatId, name, file) { ok ->
                            file.delete()
                            finishOne(ok)
                        }
                    }
                    if (text.isNotBlank()) {
                        CloudChatStore.sendText(chatId, text)
                    }
                }
            })
        }.start()
    }

    // Re-encodes the picked photo as JPEG, from its source or from the cached bitmap.
    private fun cloudPhotoJpeg(item: ChatPickedMedia): ByteArray? {
        val source = ChatPhotoStore.source(item.imageKey)
        val bitmap = if (source != null) {
            val bytes = contentResolver.openInputStream(source).use { it?.readBytes() }
                ?: return null
            // Sources of 32 bytes or fewer are treated as unusable.
            if (bytes.size <= 32) return null
            decodeOriented(bytes)
        } else {
            ChatPhotoStore.getCached(item.imageKey)?.let {
                // Works on a copy because the bitmap is recycled after compressing, which leaves
                // the cached one usable.
                it.copy(it.config ?: Bitmap.Config.ARGB_8888, false)
            }
        } ?: return null
        val out = java.io.ByteArrayOutputStream()
        val ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 86, out)
        bitmap.recycle()
        return if (ok && out.size() > 32) out.toByteArray() else null
    }

    // Decodes downsampled by powers of two, then applies the EXIF rotation.
    private fun decodeOriented(raw: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Halves the size while the long side stays at least 2560, so large sources decode with a
        // long side from 2560 up to under 5120. For example, 6000 px gives sample 2 and a 3000 px
        // decode.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 2560) sample *= 2
        val bitmap = BitmapFactory.Options().let {
            it.inSampleSize = sample
            BitmapFactory.decodeByteArray(raw, 0, raw.size, it)
        } ?: return null
        // Missing or unreadable EXIF data means no rotation.
        val degrees = runCatching {
            when (android.media.ExifInterface(raw.inputStream()).getAttributeInt(
                android.media.ExifInterface.TAG_ORIENTATION,
                android.media.ExifInterface.ORIENTATION_NORMAL,
            )) {
                android.media.ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                android.media.ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                android.media.ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        }.getOrDefault(0f)
        if (degrees == 0f) return bitmap
        val rotated = Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height,
            android.graphics.Matrix().apply { postRotate(degrees) }, true,
        )
        // createBitmap can return the same instance, which must not be recycled.
        if (rotated != bitmap) bitmap.recycle()
        return rotated
    }

    private fun openLength(uri: Uri): Long =
        runCatching { contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } }
            .getOrNull() ?: -1L

    // Strips control characters and path separators; a name without an extension
    // takes the one of the fallback name.
    private fun cloudFileName(raw: String, fallback: String): String {
        // For example, "a/b\nc" becomes "a_bc". The result is capped at 120 characters and falls
        // back to the fallback name when blank.
        val cleaned = raw.replace(Regex("[\\u0000-\\u001f]"), "").replace('/', '_').replace('\\', '_').trim()
            .take(120).ifBlank { fallback }
        if (cleaned.contains('.')) return cleaned
        val extension = fallback.substringAfterLast('.', "")
        // For example, "clip" with fallback "video.mp4" becomes "clip.mp4".
        return if (extension.isNotEmpty() && extension != fallback) "$cleaned.$extension" else cleaned
    }

    private fun openPeerOverview() {
        if (peerId.isEmpty()) return
        overviewLauncher.launch(PeerOverviewActivity.intent(this, peerId, peerName, peerAvatar))
    }

    private fun focusSeed(id: Int) {
        val index = quoteIndex(id.toString())
        if (index >= 0) revealQuote(index)
    }

    // Scrolls to the message if it is loaded, otherwise loads the window around it.
    private fun jumpToMessage(serverId: String) {
        val index = quoteIndex(serverId)
        if (index >= 0) {
            revealQuote(index)
        } else {
            loadQuoteWindow(serverId)
        }
    }

    // Server id to pin for a seed: an album uses its first member's id; "album-" ids can't be pinned.
    private fun pinTarget(seed: ChatSeed): String? {
        val members = seed.serverMessageIds.filter { it.isNotBlank() }
        val id = if (seed.kind == ChatItemKind.ALBUM || seed.serverId.isBlank()) {
            members.firstOrNull()
        } else {
            seed.serverId
        }
        // Returns null for blank ids and for "album-" ids.
        return id.takeUnless { it.isNullOrBlank() || it.startsWith("album-") }
    }

    private fun isPinned(seed: ChatSeed): Boolean {
        // Matches when the seed's own id or any member id is pinned.
        val ids = seed.serverMessageIds + seed.serverId
        return pinIds.any { it in ids }
    }

    private fun loadPins() {
        // Cloud chats do not load pins here.
        if (cloudChat()) return
        if (peerId.isEmpty() || !::pinnedBar.isInitialized) return
        // Stored pins first, then the server list.
        if (pinIds.isEmpty()) {
            pinIds = PinStore.load(peerId)
            renderPins()
        }
        ServerApi.pins(peerId) { result -> result.onSuccess { applyPins(it) } }
    }

    private fun applyPins(pins: List<ServerApi.ServerPin>) {
        // The server callback can arrive after the activity is destroyed.
        if (isDestroyed) return
        val myId = AccountSession.userId
        pins.forEach { pin ->
            val msg = pin.message ?: return@forEach
            if (!DeletedMessages.allow(msg)) return@forEach
            val seed = HistoryMessages.toSeeds(listOf(msg), myId, peerAvatar).firstOrNull()
                ?.let { DeletedMessages.scrub(it) } ?: return@forEach
            pinSeeds[pin.messageId] = seed
        }
        // Every server pin keeps its id even when its message was skipped above. Such a pin
        // renders with whatever seed is already loaded or cached, or none.
        pinIds = pins.map { it.messageId }
        PinStore.save(peerId, pinIds)
        renderPins()
    }

    private fun renderPins(focus: String? = null) {
        if (!::pinnedBar.isInitialized) return
        val items = pinIds.map { id ->
            val index = quoteIndex(id)
            ChatPinnedBar.Item(
                id,
                if (index >= 0) catalog[index] else pinSeeds[id],
            )
        }
        pinnedBar.bind(items, focus)
    }

}
