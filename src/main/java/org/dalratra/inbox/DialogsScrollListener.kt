package org.dalratra.inbox

import androidx.recyclerview.widget.RecyclerView

/** Closes a row's revealed swipe actions once the chats list starts scrolling. */
class DialogsScrollListener : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) DialogCell.closeOpen()
    }
}
