package org.dalratra

import android.app.AlertDialog
import android.view.View
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.dalratra.chrome.ChatAttachmentMenu
import org.dalratra.chrome.ChatInputPanel
import org.dalratra.chrome.ChatSelectionBar
import org.dalratra.chrome.ChatStickerPicker
import org.dalratra.chrome.ForwardSheet
import org.dalratra.list.ChatListAdapter
import org.dalratra.list.ChatListItemAnimator
import org.dalratra.media.ChatStickerItem
import org.dalratra.model.ChatSeed
import org.dalratra.theme.ChatPalette

class ChatActivity : ComponentActivity() {
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: ChatListAdapter
    internal lateinit var list: RecyclerView
    private lateinit var root: ChatRootLayout
    private lateinit var attach: ChatAttachmentMenu
    private lateinit var input: ChatInputPanel
    private lateinit var stickers: ChatStickerPicker

    private lateinit var selectBar: ChatSelectionBar
    private val selectedIds = mutableSetOf<Int>()
    private var forwardSeeds: List<ChatSeed> = emptyList()
    private val catalog = mutableListOf<ChatSeed>()

    private lateinit var forwardSheet: ForwardSheet

    internal var deleteGlide = false
    private var glideAnchorHeight = 0
    private var glideAnchorTop = 0
    private var glideDepth = 0
    private var glidePinBottom = false
    private var glideAnchorId = -1L
    private var pendingDustGlide = false
    private var pendingDustRemovesRow = false

    private fun openForward(seeds: List<ChatSeed>) {
    // Ids already selected join the passed seeds, and catalog entries win so they keep catalog
    // order. The passed seeds are used only when none of the ids is in the catalog.
    val merged = selectedIds + seeds.map { it.id }
    val fromCatalog = catalog.filter { it.id in merged }
    forwardSeeds = if (fromCatalog.isNotEmpty()) fromCatalog else seeds
    root.bringChildToFront(forwardSheet)
    forwardSheet.show()
}

private fun enterSelection(seed: ChatSeed) {
    selectedIds += seed.id
    adapter.selectionMode = true
    adapter.selectedIds = selectedIds.toSet()

    attach.setPresented(false)
    input.attachmentMenuPresented = false
    stickers.setPresented(false)
    input.stickerPickerPresented = false
    hideStickerPackPrompt()
    input.hideKeyboard()

    selectBar.visibility = View.VISIBLE
    selectBar.count = selectedIds.size
    adapter.notifyDataSetChanged()
    root.requestLayout()
}

private fun toggleSelected(seed: ChatSeed) {
    // add returns false when the id is already present, so a second tap removes it.
    if (!selectedIds.add(seed.id)) {
        selectedIds.remove(seed.id)
    }
    adapter.selectedIds = selectedIds.toSet()
    // Removing the last selected id leaves selection mode entirely.
    if (selectedIds.isEmpty()) {
        clearSelection()
    } else {
        selectBar.count = selectedIds.size
        adapter.notifyDataSetChanged()
    }
}

private fun clearSelection() {
    selectedIds.clear()
    adapter.selectedIds = emptySet()
    adapter.selectionMode = false
    // These checks let clearSelection run before the views are set up.
    if (::selectBar.isInitialized) selectBar.visibility = View.GONE
    adapter.notifyDataSetChanged()
    if (::root.isInitialized) root.requestLayout()
}

private fun confirmDeleteSelection() {
    val chosen = catalog.filter { it.id in selectedIds }
    if (chosen.isEmpty()) return

    val message = when {
        chosen.size == 1 ->
            "Сообщение можно удалить только у себя или у обоих."
        else ->
            "Можно удалить ${chosen.size} сообщений только у себя или у обоих."
    }

    val builder = AlertDialog.Builder(this)
        .setMessage(message)
        .setNeutralButton("Удалить у меня") { _, _ -> deleteSelection(forBoth = false) }
        .setNegativeButton("Отмена", null)
    // Deleting for both is offered only when at least one chosen message is outgoing.
    if (chosen.any { it.outgoing }) {
        builder.setPositiveButton("Удалить у обоих") { _, _ -> deleteSelection(forBoth = true) }
    }

    val dlg = builder.show()
    val tint = ChatPalette.contextDestructive
    // The positive button is absent when nothing chosen is outgoing, so getButton may return null.
    dlg.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(tint)
    dlg.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(tint)
}

private fun deleteSelection(forBoth: Boolean) {
    // The ids are copied first because clearSelection empties selectedIds.
    val ids = selectedIds.toList()
    clearSelection()
    ids.forEach { deleteMessage(it, -1, forBoth = forBoth) }
}

private fun stickerSource(item: ChatStickerItem): String {
    // Web URLs and absolute paths are returned unchanged. Other names resolve to a cached copy of
    // a bundled asset.
    if (item.url.startsWith("http://") || item.url.startsWith("https://") || item.url.startsWith("/")) {
        return item.url
    }
    val ext = item.fileExtension.ifBlank { "gif" }
    val out = File(cacheDir, "dalratra-sticker-${item.name}.$ext")
    if (out.length() > 0) return out.absolutePath
    // The declared extension is tried first, then gif, png and webp. The first asset that opens is
    // written to the cache file.
    for (path in listOf("Stickers/${item.name}.$ext", "Stickers/${item.name}.gif", "Stickers/${item.name}.png", "Stickers/${item.name}.webp")) {
        val bytes = runCatching { assets.open(path).use { it.readBytes() } }.getOrNull() ?: continue
        out.writeBytes(bytes)
        return out.absolutePath
    }
    // An empty string means no source was found.
    return ""
}

private var stickToNewest = true

private fun pinToNewest() {
    stickToNewest = true
    if (adapter.itemCount <= 0) return
    layoutManager.scrollToPositionWithOffset(0, 0)
    // Pin again once the item animator is idle.
    list.post(pinWhenIdle)
}

private val pinWhenIdle = object : Runnable {
    override fun run() {
        if (isDestroyed || !stickToNewest || adapter.itemCount <= 0) return
        val animator = list.itemAnimator
        if (animator != null && animator.isRunning) {
            // While rows are still animating, the pin retries on the next animation frame.
            list.postOnAnimation(this)
            return
        }
        layoutManager.scrollToPositionWithOffset(0, 0)
    }
}

private fun <T> keepBottomAnchor(changingId: Int, block: () -> T): T {
    // Both pending flags are one-shot: they are cleared before use, so the next call takes the
    // plain path unless they are set again.
    val dust = pendingDustGlide
    val useThanos = pendingDustRemovesRow
    pendingDustGlide = false
    pendingDustRemovesRow = false
    if (!dust) return pinListNow(changingId, block)

    val pinBottom = chatIsAtBottom()
    glidePinBottom = pinBottom
    // At the bottom no row is anchored; the list just sticks to the newest message.
    if (pinBottom) {
        glideAnchorId = RecyclerView.NO_ID
        glideAnchorHeight = 0
        stickToNewest = true
    } else {
        visualAnchor(changingId)?.let { (id, y, h) ->
            glideAnchorId = id
            glideAnchorTop = y
            glideAnchorHeight = h
        } ?: run {
            glideAnchorId = RecyclerView.NO_ID
            glideAnchorTop = 0
            glideAnchorHeight = 0
        }
    }
    // glideDepth counts glides that overlap.
    glideDepth++
    deleteGlide = true
    forgetMenuAnchor()
    list.stopScroll()
    val dustAnimator = list.itemAnimator as? ChatListItemAnimator
    if (useThanos) {
        // Hand the removed row's holder to the dust animation before the change is applied.
        list.findViewHolderForItemId(changingId.toLong())?.let { holder ->
            dustAnimator?.prepareThanos(holder)
        }
    }
    // Settle the glide anchor once the animator reports the glide has finished.
    dustAnimator?.notifyWhenGlideSettles { finishGlideAnchor() }
    armGlideSettle()
    // The change runs only after the anchor is captured and the settle is armed.
    val result = block()
    applyGlideTarget()
    return result
}

internal companion object
}
