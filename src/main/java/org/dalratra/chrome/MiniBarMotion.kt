package org.dalratra.chrome

import android.view.View
import org.dalratra.anim.IosSpring
import org.dalratra.anim.spring.ViewProperty
import org.dalratra.anim.spring.springSnap
import org.dalratra.anim.spring.springTo

/**
 * Show / hide a mini player bar with springs: it fades in while sliding down from a bar-height
 * above, and fades out while sliding back up, after which it is GONE with its motion reset.
 */
internal class MiniBarMotion(private val bar: View) {

    private var shown = false

    /** Slide in from a bar-height above while the opacity animates in. */
    fun show(height: Int) {
        // show and hide are idempotent; repeated calls do not restart the springs.
        if (shown) return
        shown = true
        // The start pose is set only when the bar is hidden; during a running hide, show springs
        // back from the current position.
        if (bar.visibility != View.VISIBLE) {
            bar.springSnap(ViewProperty.ALPHA, 0f)
            bar.springSnap(ViewProperty.TRANSLATION_Y, -height.toFloat())
            bar.visibility = View.VISIBLE
        }
        bar.springTo(ViewProperty.TRANSLATION_Y, 0f, IosSpring.snappy)
        bar.springTo(ViewProperty.ALPHA, 1f, IosSpring.smooth)
    }

    /** Slide up a bar-height while fading out, then go GONE and call [onHidden]. */
    fun hide(height: Int, onHidden: (() -> Unit)? = null) {
        if (!shown) return
        shown = false
        bar.springTo(ViewProperty.ALPHA, 0f, IosSpring.navigation)
        // Only a hide that reaches its end makes the bar GONE and calls onHidden; an interrupted
        // one does neither.
        bar.springTo(ViewProperty.TRANSLATION_Y, -height.toFloat(), IosSpring.navigation) { ended ->
            if (ended) {
                bar.visibility = View.GONE
                bar.springSnap(ViewProperty.ALPHA, 1f)
                bar.springSnap(ViewProperty.TRANSLATION_Y, 0f)
                onHidden?.invoke()
            }
        }
    }
}
