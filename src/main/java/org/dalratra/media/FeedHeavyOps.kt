package org.dalratra.media

import java.util.ArrayList

object FeedHeavyOps {
    private val files = ArrayList<ChatAnimatedFile>()
    var stopped: Boolean = false
        private set

    fun watch(file: ChatAnimatedFile) {
        if (file !in files) files.add(file)
    }

    fun forget(file: ChatAnimatedFile) {
        files.remove(file)
    }

    /**
     * Only LOW devices pause heavy work while scrolling; repeated states are ignored.
     */
    fun onScrollState(state: Int) {
        if (!DevicePerformance.isLow) return

        // 0 is the idle scroll state
        val stop = state != 0

        if (stopped == stop) return
        stopped = stop

        // Copied so callbacks may call watch or forget safely.
        val snapshot = files.toList()
        if (stop) snapshot.forEach { it.onHeavyPaused() } else snapshot.forEach { it.onHeavyResumed() }
    }

    /** A full-screen preview covers the feed: heavy work pauses until it closes. */
    fun onPreviewOpen() {
        if (stopped) return
        stopped = true
        files.toList().forEach { it.onHeavyPaused() }
    }

    fun onPreviewClose() {
        if (!stopped) return
        stopped = false
        files.toList().forEach { it.onHeavyResumed() }
    }
}
