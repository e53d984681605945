package org.dalratra.anim.spring

import android.view.View
import org.dalratra.anim.R

private fun View.springHolder(): ViewSpringHolder {
    // Any other object stored under this tag id is ignored and replaced.
    val existing = getTag(R.id.miya_anim_springs) as? ViewSpringHolder
    if (existing != null) return existing

    // The listener is added only when the holder is created, so repeated calls never register it
    // twice.
    return ViewSpringHolder(this).also {
        setTag(R.id.miya_anim_springs, it)
        addOnAttachStateChangeListener(it)
    }
}

// ---------------------------------------------------------------------------
// Spring-driven View properties.
// ---------------------------------------------------------------------------

/**
 * The [SpringAnimator] that drives [property] on this view, synced to the
 * view's current value.
 *
 * If the on-screen value no longer matches what the spring last reported (some
 * other code moved the view), the spring is re-seeded silently rather than
 * animating from a stale position.
 */
public fun View.spring(property: ViewProperty): SpringAnimator {
    val animator = springHolder().get(property)

    // A running spring is left alone, since snapping it would cut the animation short.
    if (!animator.isRunning) {
        val current = property.get(this)

        // This is an exact float comparison. A scaleY changed on its own goes unnoticed, because
        // SCALE reads scaleX only.
        if (current != animator.value) {
            animator.snapTo(current)
        }
    }

    return animator
}

/**
 * Animate [property] on this view to [target] with the given [spring] /
 * [velocity]. Both default to the property's current spring config and
 * velocity, so repeated calls feel continuous instead of restarting.
 */
public fun View.springTo(
    property: ViewProperty,
    target: Float,
    spring: Spring? = null,
    velocity: Float? = null,
    onEnd: ((cancelled: Boolean) -> Unit)? = null,
) {
    // Syncing happens first so the current spring and velocity are read from an up-to-date
    // animator.
    val animator = spring(property)
    animator.animateTo(
        target,
        spring ?: animator.spring,
        velocity ?: animator.velocity,
        onEnd,
    )
}

/** Sets [property] to [value] immediately through its spring. */
public fun View.springSnap(property: ViewProperty, value: Float) {
    // Routed through the spring so later animations start from this value instead of a stale one.
    spring(property).snapTo(value)
}

/** Stops all spring animations on this view, leaving values where they are. */
public fun View.stopSprings() {
    (getTag(R.id.miya_anim_springs) as? ViewSpringHolder)?.springs?.values?.forEach { it.stop() }
}

/** Jumps all spring animations on this view to their equilibrium. */
public fun View.finishSprings() {
    (getTag(R.id.miya_anim_springs) as? ViewSpringHolder)?.springs?.values?.forEach { it.skipToEnd() }
}

/** Whether any spring animation on this view is currently running. */
public val View.isSpringRunning: Boolean
    get() = (getTag(R.id.miya_anim_springs) as? ViewSpringHolder)?.springs?.values
        ?.any { it.isRunning } == true
