package org.dalratra.anim.spring

import android.view.View

/**
 * Lazily-created, view-scoped collection of [SpringAnimator]s — one per
 * animated property. The holder is pinned to the view as a tag so it (and
 * thus the animation state) survives for the view's lifetime without the API
 * having to hand back an object.
 */
internal class ViewSpringHolder(private val view: View) : View.OnAttachStateChangeListener {

    /**
     * Holds at most one animator per property, created on first use.
     */
    val springs = HashMap<ViewProperty, SpringAnimator>(4)

    fun get(property: ViewProperty): SpringAnimator {
        springs[property]?.let { return it }
        // Seeded from the view's current value so the first animation starts where the view
        // already is.
        val created = SpringAnimator(
            initialValue = property.get(view),
            restThreshold = property.threshold,
            onUpdate = { property.set(view, it) },
        )
        springs[property] = created
        return created
    }

    override fun onViewAttachedToWindow(v: View) {}

    /**
     * Finishes every spring on detach so nothing keeps animating a view that is off-screen.
     */
    override fun onViewDetachedFromWindow(v: View) {
        springs.values.forEach { it.skipToEnd() }
    }
}
