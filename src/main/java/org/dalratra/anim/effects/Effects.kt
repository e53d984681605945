package org.dalratra.anim.effects

import android.view.View
import org.dalratra.anim.IosAnimation
import org.dalratra.anim.IosSpring
import org.dalratra.anim.haptics.IosHaptics
import org.dalratra.anim.internal.dp
import org.dalratra.anim.spring.Spring
import org.dalratra.anim.spring.ViewProperty
import org.dalratra.anim.spring.springSnap
import org.dalratra.anim.spring.springTo

/** One-shot imperative motion effects. Each lifts an existing View. */

/** Shake horizontally — wrong PIN, invalid form, rejected action. */
fun View.iosShake(intensity: Float = 1f, haptic: Boolean = true) {
    // Target equals the start, so all motion comes from the initial velocity: out and back to 0.
    // Intensity 0.5 gives 450 dp/s.
    springSnap(ViewProperty.TRANSLATION_X, 0f)
    springTo(
        ViewProperty.TRANSLATION_X,
        0f,
        IosSpring.shake,
        velocity = this.dp(900f) * intensity,
    )
    if (haptic) IosHaptics.error(this)
}

/** Pop in and fade. Safe on a GONE view — it's made visible first. */
fun View.iosPopIn(fromScale: Float = 0.3f, spring: Spring = IosSpring.bouncy, delayMs: Long = 0) {
    // Snapped before becoming visible, so a GONE view never shows a frame at full size or opacity.
    springSnap(ViewProperty.SCALE, fromScale)
    springSnap(ViewProperty.ALPHA, 0f)
    visibility = View.VISIBLE

    val go = Runnable {
        springTo(ViewProperty.SCALE, 1f, spring)
        springTo(ViewProperty.ALPHA, 1f, IosSpring.smooth)
    }
    if (delayMs > 0) postDelayed(go, IosAnimation.duration(delayMs)) else go.run()
}

/**
 * Shrink-and-hide (iOS dismissing a modal / removing a list row). Completion fires when the spring
 * settles. With [gone] the view is set to GONE at the end.
 */
fun View.iosPopOut(toScale: Float = 0.3f, gone: Boolean = true, onEnd: (() -> Unit)? = null) {
    springTo(ViewProperty.SCALE, toScale, IosSpring.smooth)
    // Only the alpha spring reports completion; if it ends unfinished, the view stays visible and
    // onEnd is skipped.
    springTo(ViewProperty.ALPHA, 0f, IosSpring.smooth) { finished ->
        if (finished) {
            if (gone) visibility = View.GONE
            onEnd?.invoke()
        }
    }
}

/**
 * Scale animation promoted to a GPU layer for its duration, then demoted. Use for cards/heroes that
 * animate scale. Released when the spring settles.
 */
fun View.scaleOnLayer(target: Float, spring: Spring, onEnd: ((finished: Boolean) -> Unit)? = null) {
    setLayerType(View.LAYER_TYPE_HARDWARE, null)
    // An unfinished spring keeps the hardware layer; onEnd gets the flag either way.
    springTo(ViewProperty.SCALE, target, spring) { finished ->
        if (finished) setLayerType(View.LAYER_TYPE_NONE, null)
        onEnd?.invoke(finished)
    }
}

/** Quick iOS "bounce" — pop up then spring back. Great on toggles/likes/taps. */
fun View.iosBounce(amount: Float = 0.18f) {
    // Starts at the overshoot, 1.18 by default, and springs back to 1.
    springSnap(ViewProperty.SCALE, 1f + amount)
    springTo(ViewProperty.SCALE, 1f, IosSpring.pressUp, velocity = 0f)
}

/**
 * Scale/crossfade swap between two symbol views (e.g. play↔pause). Shrinks and fades the outgoing
 * glyph out and springs the incoming one in. Pass the two symbol Views (or ImageView/TextView
 * wrappers) already stacked in the same parent.
 */
fun iosSymbolSwap(hide: View, show: View) {
    hide.springTo(ViewProperty.SCALE, 0.4f, IosSpring.snappy)
    hide.springTo(ViewProperty.ALPHA, 0f, IosSpring.snappy) { if (it) hide.visibility = View.INVISIBLE }
    // An already visible incoming view keeps its current scale and alpha, so a quick swap back
    // doesn't jump.
    if (show.visibility != View.VISIBLE) {
        show.springSnap(ViewProperty.SCALE, 0.4f)
        show.springSnap(ViewProperty.ALPHA, 0f)
        show.visibility = View.VISIBLE
    }
    show.springTo(ViewProperty.SCALE, 1f, IosSpring.bouncy)
    show.springTo(ViewProperty.ALPHA, 1f, IosSpring.snappy)
}
