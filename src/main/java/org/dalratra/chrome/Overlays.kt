package org.dalratra.chrome

import android.view.View
import org.dalratra.anim.spring.stopSprings

/** Stops running springs and returns the view to its untransformed, opaque state. */
internal fun View.resetMotion() {
    // Springs stop first so no running one overwrites these values on its next frame.
    stopSprings()
    translationX = 0f
    translationY = 0f
    scaleX = 1f
    scaleY = 1f
    alpha = 1f
}
