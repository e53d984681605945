/*
 * Pauses and resumes the heavy work of every watched ChatAnimatedFile together. Work stops while a
 * LOW device scrolls or a preview is open, and files hear only when that combined state flips.
 */
package org.dalratra.media

import java.util.ArrayList

object FeedHeavyOps {
    private val files = ArrayList<ChatAnimatedFile>()
    var stopped: Boolean = false
        private set
    private var scrolling = false
    private var previewOpen = false

    fun watch(file: ChatAnimatedFile) {
        if (file !in files) files.add(file)
    }

    fun forget(file: ChatAnimatedFile) {
        files.remove(file)
    }

    fun onScrollState(state: Int) {
        // Other devices ignore scrolling; only previews stop them.
        if (!DevicePerformance.isLow) return

        // 0 is the idle scroll state
        scrolling = state != 0
        update()
    }

    /** A full-screen preview covers the feed: its heavy work pauses until the preview closes. */
    fun onPreviewOpen() { previewOpen = true; update() }

    fun onPreviewClose() { previewOpen = false; update() }

    private fun update() {
        val stop = scrolling || previewOpen
        if (stopped == stop) return
        stopped = stop

        // A copy lets callbacks call watch or forget mid-loop.
        val snapshot = files.toList()
        if (stop) snapshot.forEach { it.onHeavyPaused() } else snapshot.forEach { it.onHeavyResumed() }
    }
}
