/*
 * Drives every watched sticker view from one Choreographer frame callback, passing each view the
 * same uptime timestamp within a frame. At most one callback is pending at a time. The loop
 * reschedules itself while any view is watched and drops views once they are detached from the
 * window.
 */
package org.dalratra.media

import android.os.SystemClock
import android.view.Choreographer

/** Shared Choreographer loop for all animated stickers in a feed. */
internal object AnimojiClock {
    private val views = ArrayList<ChatStickerView>()
    /**
     * True while a frame callback is pending; it stops a second callback from being posted.
     */
    private var posted = false
    private val callback = Choreographer.FrameCallback { _ ->
        posted = false
        // While this flag is set, frames skip ticking but the loop keeps rescheduling.
        if (!FeedHeavyOps.stopped) {
            val cycleStart = SystemClock.uptimeMillis()
            val iterator = views.iterator()
            while (iterator.hasNext()) {
                val view = iterator.next()
                if (!view.isAttachedToWindow) {
                    iterator.remove()
                    continue
                }
                view.tick(cycleStart)
            }
        }
        if (views.isNotEmpty()) schedule()
    }

    fun watch(view: ChatStickerView) {
        // A view that is already watched is not added twice.
        if (!views.contains(view)) views.add(view)
        schedule()
    }

    fun forget(view: ChatStickerView) {
        views.remove(view)
    }

    private fun schedule() {
        if (posted || views.isEmpty()) return
        posted = true
        Choreographer.getInstance().postFrameCallback(callback)
    }
}
