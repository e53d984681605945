package org.dalratra

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import org.dalratra.chrome.ChatAttachmentMenu
import org.dalratra.list.ChatListAdapter
import org.dalratra.media.ChatMediaPermissions
import org.dalratra.model.ChatSeed

// Fields and the callback helpers that route local events, activity results, video note
// updates and permission results back into the activity.
//
// Members used here but declared elsewhere in the class:
//   private fun focusSeed(id: Int)
//   private fun deliverPickedFile(uri: Uri)
//   private fun acceptLocal(seed: ChatSeed)
//   private fun updateExpandedVideoNote()
//   private fun updateVideoNotePip()
//   private fun updateVideoNoteOverlay()
class ChatActivity : ComponentActivity() {
    private val catalog = ArrayList<ChatSeed>()
    private lateinit var attach: ChatAttachmentMenu
    private var peerId = ""
    private var adapter: ChatListAdapter? = null

    private var pendingLegacyWriteResult: ((Boolean) -> Unit)? = null

    // Accepts a locally produced seed only while this chat for that peer is alive and bound.
    private val localBus: (String, ChatSeed) -> Boolean = { peer, seed ->
        if (peer == peerId && !isDestroyed && adapter != null) {
            acceptLocal(seed)
            true
        } else {
            false
        }
    }

    /**
     * Launchers are created as property initializers because AndroidX requires registration before
     * the activity reaches STARTED.
     */
    private val overviewLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val focusId = result.data?.getIntExtra("focus_id", 0) ?: 0
            // A missing extra and a missing result intent both yield 0, which means no focus. Skip
            // it when the list is not bound yet.
            if (focusId != 0 && adapter != null) focusSeed(focusId)
        }

    /**
     * Null when no seed in catalog has this id. The first match wins on duplicates.
     */
    private val seedLookup: (Int) -> ChatSeed? = { id ->
        catalog.firstOrNull { it.id == id }
    }

    private val videoNoteListener: () -> Unit = {
        updateExpandedVideoNote()
        updateVideoNotePip()
        updateVideoNoteOverlay()
    }

    private val pickGalleryFiles =
        registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
            uris.forEach(::deliverPickedFile)
        }
    private val pickDocuments =
        registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
            uris.forEach(::deliverPickedFile)
        }
    private val requestMediaPermission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Ignores the per-permission map and re-reads current access, so partial grants are
            // judged by hasAccess.
            attach.onPermissionResult(ChatMediaPermissions.hasAccess(this))
        }
    private val requestLegacyWritePermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            pendingLegacyWriteResult?.invoke(granted)
            // Cleared after the call so the callback runs once per request and a later result
            // cannot reach a stale caller.
            pendingLegacyWriteResult = null
        }
}
