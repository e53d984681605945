package org.dalratra

import android.view.ViewTreeObserver

import org.dalratra.anim.spring.ViewProperty
import org.dalratra.anim.spring.springSnap

/** One-shot pre-draw listener: spring-snaps the list's translationY with [gap],
 *  then settles the list to the newest message. */
class RestoreNewestSmoothListener(
    private val observer: ViewTreeObserver,
    private val activity: ChatActivity,
    private val gap: Float,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Removed on the first call so the snap and settle run once per registration.
        if (observer.isAlive) observer.removeOnPreDrawListener(this)
        activity.list.springSnap(ViewProperty.TRANSLATION_Y, gap)
        activity.settleListToNewest()
        // Returning true lets this frame draw.
        return true
    }
}
