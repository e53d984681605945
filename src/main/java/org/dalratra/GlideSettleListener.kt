package org.dalratra

import android.view.ViewTreeObserver

import org.dalratra.list.ChatListItemAnimator

/**
 * One-shot pre-draw check that finishes the glide anchor only while deleteGlide is set and the
 * animator is settled.
 */
class GlideSettleListener(
    private val observer: ViewTreeObserver,
    private val activity: ChatActivity,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (observer.isAlive) observer.removeOnPreDrawListener(this)
        if (!activity.deleteGlide) return true
        // Don't finish the glide anchor while the item animator is still settling the glide.
        if ((activity.list.itemAnimator as? ChatListItemAnimator)?.isSettlingGlide() == true) return true
        activity.finishGlideAnchor()
        return true
    }
}
