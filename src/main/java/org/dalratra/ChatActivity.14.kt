package org.dalratra

import android.app.AlertDialog
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import org.dalratra.call.CallStarter
import org.dalratra.chrome.ChatCallPromptView
import org.dalratra.chrome.ChatInputPanel
import org.dalratra.chrome.ChatRecordHud
import org.dalratra.chrome.ChatStickerPicker
import org.dalratra.chrome.ChatTopChromeView
import org.dalratra.chrome.GlassChoicePrompt
import org.dalratra.list.ChatListAdapter
import org.dalratra.media.ChatStickerSelection
import org.dalratra.media.MessageTransport
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.model.HistoryMessages
import org.dalratra.model.SeedMessages
import org.dalratra.net.ServerApi
import org.dalratra.theme.Icons
import org.dalratra.util.AndroidUtilities

class ChatActivity : ComponentActivity() {
    private lateinit var adapter: ChatListAdapter
    private lateinit var chrome: ChatTopChromeView
    private lateinit var input: ChatInputPanel
    private lateinit var stickers: ChatStickerPicker
    private lateinit var callPrompt: ChatCallPromptView
    private lateinit var recordHud: ChatRecordHud

    private var pinIds: List<String> = emptyList()
    /** Seeds of pinned messages, used when a pinned message is not in [catalog]. */
    private val pinSeeds = HashMap<String, ChatSeed>()

    private var peerId = ""
    private var peerName = ""
    private val catalog = ArrayList<ChatSeed>()

    private val pickGalleryFiles =
        registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(10))
        { uris -> uris.forEach { deliverPickedFile(it) } }
    private val pickDocuments =
        registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
            uris.forEach { uri ->
                runCatching {
                    contentResolver.takePersistableUriPermission(uri,
                        android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                deliverPickedFile(uri)
            }
        }

    /**
     * Tapping an already pinned message unpins it straight away, only for this side, with no
     * prompt.
     */
    private fun askPin(seed: ChatSeed) {
        if (isPinned(seed)) {
            togglePin(seed, forBoth = false)
            return
        }
        val name = peerName.ifBlank { chrome.titleText }.ifBlank { "Собеседник" }
        GlassChoicePrompt.show(
            this,
            Icons.pinnedClip(48f),
            "Закрепить сообщение",
            "Для обоих — $name тоже увидит закреп, а в чате появится отметка. " +
                "Только у себя — увидите только вы.",
            listOf(
                GlassChoicePrompt.Choice("Закрепить для обоих") { togglePin(seed, forBoth = true) },
                GlassChoicePrompt.Choice("Только у себя") { togglePin(seed, forBoth = false) },
            ),
        )
    }

    /**
     * Optimistic: the pin list changes on screen first and is rolled back to the snapshot taken in
     * previous if the server call fails.
     */
    private fun togglePin(seed: ChatSeed, forBoth: Boolean) {
        // Seeds with no pin target are ignored.
        val messageId = pinTarget(seed) ?: return
        val wasPinned = isPinned(seed)
        val nextPinned = !wasPinned
        val previous = pinIds

        // Kept so the pin can still be ordered, shown and unpinned after the message leaves
        // catalog.
        pinSeeds[messageId] = seed
        pinIds = if (nextPinned) {
            (pinIds + messageId).distinct()
                .sortedByDescending { id ->
                    val index = quoteIndex(id)
                    val pinned = if (index >= 0) catalog[index] else pinSeeds[id]
                    pinned?.let { HistoryMessages.orderMillis(it.createdAtMillis) } ?: 0L
                }
        } else {
            // Unpinning drops every server id of the seed too, since the pin may be stored under
            // any of them.
            pinIds.filterNot {
                it == messageId || seed.serverMessageIds.contains(it)
            }
        }
        renderPins(focus = if (nextPinned) messageId else null)

        // On success the server's pin list replaces the optimistic one.
        ServerApi.setPinned(messageId, nextPinned, forBoth) { result ->
            result.onSuccess { pins ->
                applyPins(pins.pins)
                // The notice is skipped once the activity is destroyed, but the pin list is still
                // applied.
                pins.notice?.takeIf { !isDestroyed }?.let(::acceptLive)
            }
            if (result.isFailure && !isDestroyed) {
                pinIds = previous
                renderPins()
                Toast.makeText(
                    this,
                    if (nextPinned) "Не удалось закрепить сообщение"
                    else "Не удалось открепить сообщение",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }

    private fun askUnpin(messageId: String) {
        val choices = mutableListOf(
            GlassChoicePrompt.Choice("Открепить", destructive = true) {
                // Looks in catalog first, then in pinSeeds; with neither it falls back to
                // unpinning by id alone.
                val index = quoteIndex(messageId)
                val seed = if (index >= 0) catalog[index] else pinSeeds[messageId]
                if (seed != null) {
                    togglePin(seed, forBoth = false)
                } else {
                    unpinById(messageId)
                }
            },
        )
        // "Unpin all" is offered only when more than one message is pinned.
        if (pinIds.size > 1) {
            choices.add(
                GlassChoicePrompt.Choice("Открепить все", destructive = true) {
                    unpinAll()
                },
            )
        }
        GlassChoicePrompt.show(
            this@ChatActivity,
            Icons.pinnedClip(48f),
            "Закреплённое сообщение",
            "",
            choices,
        )
    }

    private fun unpinById(messageId: String) {
        val previous = pinIds
        // No seed here, so only this exact id is removed.
        pinIds = pinIds - messageId
        renderPins()
        ServerApi.setPinned(messageId, pinned = false, forBoth = false) { result ->
            result.onSuccess { pins ->
                applyPins(pins.pins)
                pins.notice?.takeIf { !isDestroyed }?.let(::acceptLive)
            }
            if (result.isFailure && !isDestroyed) {
                pinIds = previous
                renderPins()
            }
        }
    }

    private fun unpinAll() {
        val previous = pinIds
        pinIds = emptyList()
        renderPins()
        ServerApi.clearPins(peerId) { result ->
            if (isDestroyed) return@clearPins
            result.onSuccess { pins ->
                applyPins(pins.pins)
                pins.notice?.let(::acceptLive)
            }.onFailure {
                pinIds = previous
                renderPins()
                Toast.makeText(
                    this,
                    "Не удалось открепить сообщения",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }

    private fun startCall() {
        if (peerId.isEmpty()) return
        input.hideKeyboard()
        // The record HUD may not be built yet when a call starts.
        if (::recordHud.isInitialized) recordHud.keepInterrupted()
        CallStarter.start(
            this,
            peerId = peerId,
            peerName = peerName.ifBlank { chrome.titleText },
            peerDeviceKey = "",
            cameraOn = false,
        )
    }

    private fun showCallPrompt() {
        if (peerId.isEmpty()) return
        input.hideKeyboard()
        callPrompt.show(peerName.ifBlank { chrome.titleText })
    }

    private fun sendSticker(selection: ChatStickerSelection, caption: String) {
        if (composerBlocked()) return
        if (cloudChat()) return
        stickers.setPresented(false)
        input.setStickerPickerPresented(false)
        val item = selection.sticker
        val fileName = item.fileName
        // A caption that only repeats the sticker's own name or file name is dropped.
        val cleaned = caption.trim().takeIf { text ->
            text.isNotEmpty() &&
                text != item.name &&
                text != fileName &&
                text != item.stickerId &&
                text != "${item.stickerId}.gif" &&
                text != "${item.name}.${item.fileExtension}"
        }.orEmpty()
        val (messageId, seq) = MessageTransport.freshId()
        val seed = withQuote(ChatSeed(
            seq = seq,
            isMine = true,
            itemKind = ChatItemKind.STICKER,
            text = cleaned,
            timestampText = SeedMessages.nowClock(),
            createdAtMillis = System.currentTimeMillis(),
            messageId = messageId,
            serverMessageIds = listOf(messageId),
            mediaPath = item.url.takeIf { it.isNotBlank() }?.let(ServerApi::absolute) ?: item.name,
            stickerId = item.packId,
        ))
        // With no peer the sticker only shows locally and is never sent.
        if (peerId.isEmpty()) {
            adapter.insertNewest(seed)
            pinToNewest()
            updateDownButton()
            return
        }
        placeOutgoing(seed)
        // With no source the bubble is placed but nothing is sent.
        val source = stickerSource(item).takeIf { it.isNotEmpty() } ?: return
        MessageTransport.sendSticker(this, peerId, seed, source, item.packId, fileName, cleaned)
    }

    private fun askFileSource() {
        AlertDialog.Builder(this)
            .setTitle("Отправить файл")
            .setItems(arrayOf("Галерея", "Файлы")) { _, which ->
                if (which == 0) {
                    pickGalleryFiles.launch(PickVisualMediaRequest(
                        ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                } else {
                    pickDocuments.launch(arrayOf("*/*"))
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /** Copies one picked file off the main thread, then sends it as a file bubble. */
    private fun deliverPickedFile(uri: Uri) {
        // Name and type are read on the main thread before the copy starts.
        val name = pickedDisplayName(uri)
        val mime = contentResolver.getType(uri) ?: ""
        Thread {
            val copy = copyPickedFile(uri, name)
            AndroidUtilities.runOnUiThread {
                // A copy finished after the screen closed is deleted instead of sent.
                if (isDestroyed) {
                    copy?.delete()
                    return@runOnUiThread
                }
                if (copy == null) {
                    Toast.makeText(this, "Не удалось прочитать файл", Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                sendFileBubble(copy, name, mime)
            }
        }.start()
    }

}
