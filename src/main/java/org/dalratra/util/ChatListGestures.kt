package org.dalratra.util

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/** Shares touches between a view inside a chat list and the list that scrolls it. */
object ChatListGestures {
    /** Whether the nearest enclosing list is scrolling (dragged or settling). */
    fun isListScrolling(view: View): Boolean {
        var parent = view.parent
        while (parent != null) {
            if (parent is RecyclerView) return parent.scrollState != RecyclerView.SCROLL_STATE_IDLE
            parent = parent.parent
        }
        return false
    }

    /** Lets the parents intercept the touch stream again, so the list can take over a scroll. */
    fun allowParentIntercept(view: View) {
        view.parent?.requestDisallowInterceptTouchEvent(false)
    }

    /** Keeps the parents from intercepting, so a horizontal drag stays with [view]. */
    fun captureHorizontal(view: View) {
        view.parent?.requestDisallowInterceptTouchEvent(true)
    }
}
