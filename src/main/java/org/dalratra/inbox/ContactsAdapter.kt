/*
 * Shows a flat list of ContactRow values in a RecyclerView, giving each row subtype its own view
 * type and holder. Header and empty rows are plain TextViews built in code. Person rows use
 * ContactCell, whose open, call, add and delete gestures go to the four callbacks passed to the
 * constructor. ListAdapter diffs each submitted list against the previous one, using a string key
 * per row for identity and equals for content.
 */
package org.dalratra.inbox

import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import org.dalratra.net.ServerUser
import org.dalratra.util.AndroidUtilities

/**
 * The contacts list, flattened into header, person and empty rows.
 */
internal class ContactsAdapter(
    private val onOpen: (ServerUser) -> Unit,
    private val onCall: (ServerUser, Boolean) -> Unit,
    private val onAdd: (ServerUser) -> Unit,
    private val onDelete: (ServerUser) -> Unit,
) : ListAdapter<ContactRow, RecyclerView.ViewHolder>(DIFF) {

    /**
     * View type ids. They are only compared with each other inside this adapter, so any distinct
     * values work.
     */
    companion object {
        private const val HEADER = 1
        private const val PERSON = 2
        private const val EMPTY = 3

        private val DIFF = object : DiffUtil.ItemCallback<ContactRow>() {
            // Rows with equal keys count as the same item. If only their contents differ, the row
            // is rebound in place rather than removed and inserted.
            override fun areItemsTheSame(oldItem: ContactRow, newItem: ContactRow) = key(oldItem) == key(newItem)
            override fun areContentsTheSame(oldItem: ContactRow, newItem: ContactRow) = oldItem == newItem

            // A prefix per subtype keeps a header and an empty row with the same title apart.
            // canAdd is part of a person's key. For example, user "42" goes from "p:42:true" to
            // "p:42:false" once added, so DiffUtil replaces the row instead of rebinding it.
            private fun key(row: ContactRow) = when (row) {
                is ContactRow.Header -> "h:" + row.title
                is ContactRow.Person -> "p:" + row.user.id + ":" + row.canAdd
                is ContactRow.Empty -> "e:" + row.title
            }
        }

        /**
         * Explicit RecyclerView.LayoutParams fix the row height: 28dp with bottom-aligned text for
         * headers, 160dp with centred text for empty rows.
         */
        private fun label(parent: ViewGroup, sizeSp: Float, header: Boolean) =
            TextView(parent.context).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
                setTextColor(if (header) 0x993C3C43.toInt() else 0xFF000000.toInt())
                gravity = if (header) Gravity.BOTTOM else Gravity.CENTER
                setPadding(AndroidUtilities.dp(4f), 0, AndroidUtilities.dp(4f), AndroidUtilities.dp(2f))
                background = null
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    AndroidUtilities.dp(if (header) 28f else 160f),
                )
            }
    }

    /**
     * The when is exhaustive without an else, so a new ContactRow subtype must also be handled
     * here, in onBindViewHolder and in key.
     */
    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is ContactRow.Header -> HEADER
        is ContactRow.Person -> PERSON
        is ContactRow.Empty -> EMPTY
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            // Any view type other than HEADER or EMPTY builds a person holder.
            HEADER -> HeaderHolder(label(parent, 13f, true))
            EMPTY -> EmptyHolder(label(parent, 16f, false))
            else -> PersonHolder(
                ContactCell(parent.context), onOpen, onCall, onAdd, onDelete,
            )
        }

    /**
     * The casts hold only because onCreateViewHolder built the holder for the type getItemViewType
     * reported at this position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = getItem(position)) {
            is ContactRow.Header -> (holder as HeaderHolder).bind(row.title)
            is ContactRow.Empty -> (holder as EmptyHolder).bind(row.title)
            is ContactRow.Person -> (holder as PersonHolder).bind(row)
        }
    }

    private class HeaderHolder(private val view: TextView) : RecyclerView.ViewHolder(view) {
        fun bind(title: String) {
            view.text = title
        }
    }

    private class EmptyHolder(private val view: TextView) : RecyclerView.ViewHolder(view) {
        fun bind(title: String) {
            view.text = title
        }
    }

    /**
     * The cell's listeners are set once and act on whichever row is currently bound.
     */
    class PersonHolder(
        private val cell: ContactCell,
        onOpen: (ServerUser) -> Unit,
        onCall: (ServerUser, Boolean) -> Unit,
        onAdd: (ServerUser) -> Unit,
        onDelete: (ServerUser) -> Unit,
    ) : RecyclerView.ViewHolder(cell) {

        /**
         * Null until the first bind. Until then every cell listener does nothing.
         */
        var person: ContactRow.Person? = null

        /**
         * Each listener reads person when it fires, not when it is installed. A recycled holder
         * therefore acts on the row it now shows.
         */
        init {
            cell.setOnOpen { person?.let { onOpen(it.user) } }
            cell.setOnCall { video -> person?.let { onCall(it.user, video) } }
            cell.setOnAdd { person?.let { onAdd(it.user) } }
            cell.setOnDelete { person?.let { onDelete(it.user) } }
        }

        fun bind(row: ContactRow.Person) {
            person = row
            cell.bind(row.user, row.status, row.online, row.canAdd)
        }
    }
}
