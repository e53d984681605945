/*
 * Restores the menu anchor layout on each pre-draw, then re-arms itself while a held layout top
 * remains.
 */
package org.dalratra

import android.view.ViewTreeObserver

/** One-shot pre-draw chase for [ChatActivity.armAnchorRestore]. */
class AnchorRestoreListener(
    private val observer: ViewTreeObserver,
    private val activity: ChatActivity,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (observer.isAlive) observer.removeOnPreDrawListener(this)
        activity.anchorRestoreArmed = false
        activity.restoreMenuAnchorLayout()
        // Stops when heldLayoutTop is null, or once the menu doesn't hold the list and two passes
        // are counted: passes 0 and 1 re-arm, pass 2 resets.
        if (activity.heldLayoutTop == null || (!activity.menuHoldsList && activity.anchorRestorePasses >= 2)) {
            activity.heldLayoutTop = null
            activity.heldAnchorId = -1L
            activity.anchorRestorePasses = 0
        } else {
            if (!activity.menuHoldsList) activity.anchorRestorePasses++
            activity.armAnchorRestore()
        }
        // True lets this frame draw.
        return true
    }
}
