/*
 * Shows conversations and header rows in a RecyclerView and hands each row's click, long click,
 * pin, mute and delete actions to callbacks, finding the item by the holder's current position.
 * attachReorder installs an ItemTouchHelper. Dragging works only when editing is on, only for
 * pinned rows that are not headers, and only from the cell's drag handle. Each move resubmits the
 * list and saves the new pin order through InboxFlags.replacePins. The editing setter reaches
 * visible cells through the RecyclerView captured on attach. toDialog turns a ServerUser into a
 * Dialog.
 */
package org.dalratra.inbox

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import android.view.ViewGroup
import org.dalratra.util.AndroidUtilities
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerUser

class DialogsAdapter(
    private val onClick: (Dialog) -> Unit,
) : ListAdapter<Dialog, DialogsAdapter.Holder>(DIFF) {

    init {
        setHasStableIds(true)
    }

    /**
     * Ids come from the hash of the dialog's id string, so a conversation keeps the same item id
     * across submitList calls while its position changes.
     */
    override fun getItemId(position: Int) = getItem(position).id.hashCode().toLong()

    var onLongClick: ((Dialog) -> Boolean)? = null

    var onPin: ((Dialog) -> Unit)? = null
    var onMute: ((Dialog) -> Unit)? = null
    var onDelete: ((Dialog) -> Unit)? = null

    var editing = false
        set(v) {
            // Only cells attached to the host right now are updated here; recycled or newly bound
            // cells pick up the flag in onBindViewHolder.
            field = v
            host?.let { rv ->
                for (i in 0 until rv.childCount) {
                    (rv.getChildAt(i) as? DialogCell)?.let { cell -> cell.setEditing(v); cell.invalidate() }
                }
            }
        }

    private var reorder: ItemTouchHelper? = null
    private var host: RecyclerView? = null

    fun attachReorder(list: RecyclerView) {
        val helper = object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                val from = viewHolder.bindingAdapterPosition
                val to = target.bindingAdapterPosition
                if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return false

                // The move is applied to a copy of currentList, which is then resubmitted as a
                // whole.
                val items = currentList.toMutableList()
                // Only pinned rows trade places.
                if (from !in items.indices || to !in items.indices) return false
                // Both ends must be pinned, so a pinned row cannot be dragged into the unpinned
                // part of the list.
                if (!items[from].pinned || !items[to].pinned) return false

                // Moving from 1 to 3 removes the item at 1 and inserts it at 3, so the old items 2
                // and 3 shift up one place.
                items.add(to, items.removeAt(from))
                submitList(items)
                // Store the new order of the pins.
                InboxFlags.replacePins(items.filter { it.pinned && !InboxFlags.isHeader(it.id) }.map { it.id to it.channel })
                return true
            }

            // Swipe flags are 0, so swipes never reach this.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

            private fun itemAt(vh: RecyclerView.ViewHolder): Dialog? {
                val pos = vh.bindingAdapterPosition
                if (pos == RecyclerView.NO_POSITION) return null
                return currentList.getOrNull(pos)
            }

            // With long-press dragging off, a drag starts only when the cell's drag handle calls
            // startDrag in onBindViewHolder, and only if attachReorder has run, because reorder
            // stays null until then.
            override fun isLongPressDragEnabled() = false
            override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                val d = itemAt(target) ?: return false
                return d.pinned && !InboxFlags.isHeader(d.id)
            }

            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                // Only pinned rows that are not headers can be dragged, and only while editing.
                val d = itemAt(viewHolder) ?: return 0
                return if (!editing || !d.pinned || InboxFlags.isHeader(d.id)) 0
                else makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
            }
        }
        val helper1 = ItemTouchHelper(helper)
        helper1.attachToRecyclerView(list)
        reorder = helper1
    }

    /**
     * host is kept only so the editing setter can reach the visible cells.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) { host = recyclerView }
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        if (host === recyclerView) host = null
    }

    /**
     * Header rows are recognised by their id and get their own view type, which gives them the
     * fixed 32dp height.
     */
    override fun getItemViewType(position: Int) =
        if (InboxFlags.isHeader(getItem(position).id)) VIEW_HEADER else VIEW_ROW

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(
            DialogCell(parent.context).apply {
                // Headers get a fixed height, rows wrap their content.
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    if (viewType == VIEW_HEADER) AndroidUtilities.dp(32f) else RecyclerView.LayoutParams.WRAP_CONTENT,
                )
            },
        )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val d = getItem(position)
        // Editing is set on every bind so a recycled cell always matches the current mode.
        holder.cell.setEditing(editing)
        holder.cell.bind(d)
        holder.cell.setOnDrag {
            reorder?.startDrag(holder)
        }
        holder.cell.setOnPin {
            // The position is read when the click happens, not at bind time, because rows can move
            // after binding; NO_POSITION means the holder has no current position, and the click
            // is ignored.
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) onPin?.invoke(getItem(pos))
        }
        holder.cell.setOnMute {
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) onMute?.invoke(getItem(pos))
        }
        holder.cell.setOnDelete {
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) onDelete?.invoke(getItem(pos))
        }
        holder.cell.setOnClickListener {
            holder.bindingAdapterPosition
                .takeIf { it != RecyclerView.NO_POSITION }
                ?.let { onClick(getItem(it)) }
        }
        holder.cell.setOnLongClickListener {
            // Long clicks are not consumed while editing or while the cell's actions are revealed.
            // Otherwise they count as handled only if onLongClick returns true.
            if (editing || holder.cell.isRevealed()) return@setOnLongClickListener false
            val pos = holder.bindingAdapterPosition
            pos != RecyclerView.NO_POSITION &&
                onLongClick?.invoke(getItem(pos)) == true
        }
    }

    class Holder(val cell: DialogCell) : RecyclerView.ViewHolder(cell)

    private companion object {
        private const val VIEW_ROW = 0
        private const val VIEW_HEADER = 1

        val DIFF = object : DiffUtil.ItemCallback<Dialog>() {
            // Rows match by id, and their contents are compared with data-class equality over
            // every field.
            override fun areItemsTheSame(oldItem: Dialog, newItem: Dialog) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: Dialog, newItem: Dialog) = oldItem == newItem
        }
    }
}

fun ServerUser.toDialog(unread: Int = 0): Dialog {
    val name = displayName
    // A row counts as a call if its kind is "call" in any letter case, or if the message text
    // contains "call|".
    val isCallRow = lastMessageKind.equals("call", true) || lastMessage.contains("call|")
    val me = AccountSession.userId
    // out stays null for rows that are not calls. For a call it is true only when both ids are
    // non-empty and equal: me "u1" with sender "u1" gives true, while an empty sender gives false.
    val out = if (isCallRow) {
        lastMessageFromUserId.isNotEmpty() && me.isNotEmpty() && lastMessageFromUserId == me
    } else null
    return Dialog(
        id = id,
        name = name,
        initials = DialogText.initials(name),
        avatarUrl = ServerApi.absolute(avatarUrl),
        preview = DialogText.preview(lastMessage, lastMessageKind, lastMessageFileName, out, lastMessageForwardedFrom),
        time = DialogText.time(lastMessageAt),
        sortAt = DialogText.millis(lastMessageAt),
        premium = isPremium,
        color = DialogText.color(id),
        unread = unread,
        reactions = unreadReactions,
    )
}
