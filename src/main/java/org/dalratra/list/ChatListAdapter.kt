/*
 * Backs a RecyclerView of chat messages with a list of mutable seed holders, with the newest
 * message at index 0 and older pages appended at the end. Mutators find a row by message id and
 * send a targeted notification, some with a string payload. The payload bind path lets upload and
 * video-note size changes touch the existing cell without a full rebind. Reaction changes rebind
 * with an animation flag passed through pendingReactionAnim. Callbacks and selection state live on
 * the adapter and are copied onto each cell at bind, so changes to them show only after rows
 * rebind.
 */
package org.dalratra.list

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.dalratra.channel.ChannelForward
import org.dalratra.media.UploadIndicator
import org.dalratra.media.UploadSnap
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.util.AndroidUtilities

/**
 * Adapter for the RecyclerView chat list.
 *
 *  - stable IDs per message id,
 *  - single-item updates instead of full-list churn,
 *  - payload bind for reaction toggle with an optional pop animation.
 */
class ChatListAdapter(
  private val onLongPress: (ChatMessageCell, Int) -> Unit,
  private val onToggleReaction: (Int, String) -> Unit,
  private val onMediaTap: (ChatSeed, Int) -> Unit,
) : RecyclerView.Adapter<ChatListAdapter.Holder>() {
  /**
   * The seed is a var so updates swap it in place while the row keeps its position and stable id.
   */
  private data class Item(var seed: ChatSeed)

  private val items = ArrayList<Item>()
  /**
   * Ids whose next payload bind should animate the reaction; applyReaction adds an id and the
   * payload bind removes it.
   */
  private val pendingReactionAnim = HashSet<Int>()

  var onStickerTap: ((ChatSeed) -> Unit)? = null
  var onUploadDial: ((Int) -> Unit)? = null
  var onSwipeReply: ((ChatSeed) -> Unit)? = null
  var onQuoteTap: ((ChatSeed) -> Unit)? = null
  var onOpenChannel: ((String, String) -> Unit)? = null
  var onOpenChannelPost: ((String, String, String) -> Unit)? = null
  var onChannelMedia: ((ChatSeed, List<ChannelForward.Media>, Int) -> Unit)? = null
  var onOpenMusic: (() -> Unit)? = null
  var onFileTap: ((ChatSeed) -> Unit)? = null
  var onChannelJoin: ((String, String) -> Unit)? = null
  var onToggleSelect: ((ChatSeed) -> Unit)? = null

  /** Multi-select mode; selected rows show a check bubble. */
  var selectionMode: Boolean = false

  /**
   * Read only at bind time; assigning a new set sends no notification, so callers must trigger a
   * rebind for it to show.
   */
  var selectedIds: Set<Int> = emptySet()

  /**
   * getItemId returns the message id, and appendOlder drops ids already in the list, so each id
   * appears at most once when rows are added through it.
   */
  init { setHasStableIds(true) }

  val isEmpty: Boolean get() = items.isEmpty()

  fun replace(seeds: List<ChatSeed>) {
    items.clear()
    seeds.forEach { items.add(Item(it)) }
    notifyDataSetChanged()
  }

  /**
   * Linear scan that returns -1 when the id is absent; every caller checks for that before
   * indexing.
   */
  fun positionOf(id: Int): Int = items.indexOfFirst { it.seed.id == id }

  fun setUpload(id: Int, snap: UploadSnap?) {
    // The snap is stored whether or not the row is present, and only a present row is notified.
    UploadIndicator.put(id, snap)
    val i = positionOf(id)
    if (i >= 0) notifyItemChanged(i, PAYLOAD_UPLOAD)
  }

  /** Swaps the seed without rebinding the row. */
  fun updateSeed(id: Int, seed: ChatSeed) {
    val i = positionOf(id)
    // No notification is sent, so a visible cell keeps drawing the old seed until something else
    // rebinds it.
    if (i >= 0) items[i].seed = seed
  }

  /** Replaces the row with this id, or inserts the seed as newest when the id is unknown. */
  fun replaceById(id: Int, seed: ChatSeed) {
    val i = positionOf(id)
    if (i < 0) {
      // An unknown id is placed at position 0, the newest end.
      insertNewest(seed)
      return
    }
    items[i].seed = seed
    notifyItemChanged(i)
  }

  fun removeById(id: Int) {
    val i = positionOf(id)
    if (i < 0) return
    items.removeAt(i)
    notifyItemRemoved(i)
  }

  /** Rebinds every row whose text is a channel forward. */
  fun refreshChannelForwards() {
    // Sends one notification for each item whose text matches.
    items.forEachIndexed { i, item ->
      if (ChannelForward.matches(item.seed.text)) notifyItemChanged(i)
    }
  }

  fun notifyVideoNoteSize(id: Int) {
    val i = positionOf(id)
    if (i >= 0) notifyItemChanged(i, PAYLOAD_VIDEO_NOTE_SIZE)
  }

  fun replaceAt(position: Int, seed: ChatSeed) {
    // Out-of-range positions are ignored without error.
    if (position >= 0 && position < items.size) {
      items[position].seed = seed
      notifyItemChanged(position)
    }
  }

  fun updateText(serverId: String, text: String) {
    // Matches on serverId rather than id, and only the first match changes; copy keeps every other
    // field.
    val i = items.indexOfFirst { it.seed.serverId == serverId }
    if (i < 0) return
    items[i].seed = items[i].seed.copy(text = text)
    notifyItemChanged(i)
  }

  /** Appends older messages, skipping ids already in the list. */
  fun appendOlder(seeds: List<ChatSeed>) {
    if (seeds.isEmpty()) return
    // seen.add returns false for an id already present, so the filter drops both existing ids and
    // repeats within seeds. For example, items {5, 6} and seeds [6, 7, 7] give fresh [7].
    val seen = HashSet<Int>(items.size + seeds.size)
    items.forEach { seen.add(it.seed.id) }
    val fresh = seeds.filter { seen.add(it.id) }
    if (fresh.isEmpty()) return
    // Older messages go at the end, so the inserted range starts at the old size.
    val start = items.size
    fresh.forEach { items.add(Item(it)) }
    notifyItemRangeInserted(start, fresh.size)
  }

  fun insertNewest(seed: ChatSeed) {
    items.add(0, Item(seed))
    notifyItemInserted(0)
  }

  /**
   * Removes one item from an album, or the whole message when it is not an album,
   * the index is out of range, or the album would be left empty.
   */
  fun deleteMedia(messageId: Int, mediaIndex: Int): Boolean {
    val i = positionOf(messageId)
    if (i < 0) return false
    val seed = items[i].seed
    // For an album of 3 with mediaIndex 1, rest keeps items 0 and 2 and the row rebinds. For an
    // album of 1, rest is empty and the row is removed. A non-album or a bad index removes the
    // whole message. The method returns false only for an unknown id.
    if (seed.kind == ChatItemKind.ALBUM && mediaIndex >= 0 && mediaIndex < seed.albumItems.size) {
      val rest = seed.albumItems.filterIndexed { index, _ -> index != mediaIndex }
      if (rest.isEmpty()) {
        items.removeAt(i)
        notifyItemRemoved(i)
      } else {
        items[i].seed = seed.withAlbum(rest)
        notifyItemChanged(i)
      }
      return true
    }
    items.removeAt(i)
    notifyItemRemoved(i)
    return true
  }

  fun seedOf(id: Int): ChatSeed? = items.firstOrNull { it.seed.id == id }?.seed

  /** Single-row update with a reaction payload instead of a full-list rebuild. */
  fun applyReaction(id: Int, seed: ChatSeed, animate: Boolean) {
    val i = positionOf(id)
    if (i < 0) return
    items[i].seed = seed
    if (animate) pendingReactionAnim.add(id)
    // Both payload strings take the general payload path, where the animate flag comes from
    // pendingReactionAnim rather than from the string.
    notifyItemChanged(i, if (animate) "reaction-add" else "reaction")
  }

  override fun getItemId(position: Int): Long = items[position].seed.id.toLong()
  override fun getItemCount(): Int = items.size

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
    val cell = ChatMessageCell(parent.context)
    cell.layoutParams = RecyclerView.LayoutParams(
      RecyclerView.LayoutParams.MATCH_PARENT,
      RecyclerView.LayoutParams.WRAP_CONTENT,
    )
    return Holder(cell)
  }

  override fun onBindViewHolder(holder: Holder, position: Int) = bind(holder, position, animateReaction = false)

  override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
    // Fast path only when every payload is the upload one and the cell still holds the same
    // message id, because payloads can be merged and a holder can be showing another seed.
    if (payloads.contains(PAYLOAD_UPLOAD) &&
      payloads.all { it == PAYLOAD_UPLOAD } &&
      holder.cell.seed?.id == items[position].seed.id
    ) {
      holder.cell.invalidate()
      holder.cell.refreshFilePlate()
      return
    }
    // Accepts a mix of upload and video-note-size payloads, as long as at least one is a size
    // change.
    if (payloads.contains(PAYLOAD_VIDEO_NOTE_SIZE) &&
      payloads.all { it == PAYLOAD_UPLOAD || it == PAYLOAD_VIDEO_NOTE_SIZE } &&
      holder.cell.seed?.id == items[position].seed.id
    ) {
      holder.cell.relayoutVideoNote()
      return
    }

    if (payloads.isEmpty()) {
      bind(holder, position, animateReaction = false)
      return
    }

    // remove returns true only if an animation was pending, so the pop plays once for each
    // applyReaction call.
    val animate = pendingReactionAnim.remove(items[position].seed.id)
    bind(holder, position, animateReaction = animate)
  }

  private fun bind(holder: Holder, position: Int, animateReaction: Boolean) {
    val seed = items[position].seed
    holder.cell.onLongPress = onLongPress
    holder.cell.onToggleReaction = onToggleReaction
    holder.cell.onMediaTap = onMediaTap
    holder.cell.onStickerTap = onStickerTap
    holder.cell.onUploadDial = onUploadDial
    holder.cell.onSwipeReply = onSwipeReply
    holder.cell.onQuoteTap = onQuoteTap
    holder.cell.onOpenChannel = onOpenChannel
    holder.cell.onOpenChannelPost = onOpenChannelPost
    holder.cell.onChannelMedia = onChannelMedia
    holder.cell.onOpenMusic = onOpenMusic
    holder.cell.onFileTap = onFileTap
    holder.cell.onChannelJoin = onChannelJoin
    holder.cell.onToggleSelect = onToggleSelect
    holder.cell.selecting = selectionMode
    holder.cell.checked = selectedIds.contains(seed.id)
    val rv = holder.cell.parent as? View
    // Uses the parent's width once it is laid out, and falls back to the display width before the
    // first layout.
    val vw = if (rv != null && rv.width > 0) rv.width else AndroidUtilities.displaySize.x
    holder.cell.bind(seed, vw, animateReaction)
  }

  override fun onViewAttachedToWindow(holder: Holder) {
    // Snapping is skipped while a transition is pending so that the transition is not cut short.
    if (!holder.cell.hasPendingVideoNoteTransition()) {
      holder.cell.snapVideoNoteToLayout()
    }
    holder.cell.syncVisibleFraction()
  }

  override fun onViewDetachedFromWindow(holder: Holder) {
    // Leave the video note on its final layout box once the row is offscreen.
    holder.cell.snapVideoNoteToLayout()
  }

  override fun onViewRecycled(holder: Holder) {
    // Restores the default alpha, visibility, translation and scale, because animations may have
    // left other values on a view that is about to be reused.
    holder.itemView.apply {
      alpha = 1f
      visibility = View.VISIBLE
      translationX = 0f
      translationY = 0f
      scaleX = 1f
      scaleY = 1f
    }
  }

  class Holder(val cell: ChatMessageCell) : RecyclerView.ViewHolder(cell)

  companion object {
    /**
     * onBindViewHolder compares payloads to these keys by equality.
     */
    const val PAYLOAD_UPLOAD = "upload"
    const val PAYLOAD_VIDEO_NOTE_SIZE = "video-note-size"
  }
}
