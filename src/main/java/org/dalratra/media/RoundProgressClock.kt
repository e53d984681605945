package org.dalratra.media

/**
 * Smooths a playback progress value: normal playback may advance at most at its real speed,
 * while a large jump (a seek) is applied immediately.
 */
internal class RoundProgressClock {
    private var shown = 0f
    private var atNs = 0L

    fun follow(target: Float, playing: Boolean, durationMs: Int, speed: Float): Float {
        val now = System.nanoTime()
        var wanted = target.coerceIn(0f, 1f)
        // A paused clock, an unknown duration or the first call after reset shows the target
        // directly.
        if (!playing || durationMs <= 0 || atNs == 0L) {
            shown = wanted
            atNs = now
            return shown
        }
        // Capping the elapsed time at 40 ms keeps a stalled frame from releasing a large catch-up
        // step.
        val elapsedMs = ((now - atNs) / 1_000_000f).coerceIn(0f, 40f)
        atNs = now
        // For example, 16 ms at speed 1 on an 8000 ms clip allows 0.002 of forward progress.
        val maximumForward = elapsedMs * speed.coerceAtLeast(0f) / durationMs.toFloat()
        val backwardJump = wanted < shown - 0.012f
        val intentionalSeek = wanted > shown + 0.25f
        if (!backwardJump && !intentionalSeek && wanted > shown + maximumForward) {
            wanted = shown + maximumForward
        }
        shown = wanted
        return shown.coerceIn(0f, 1f)
    }

    fun reset() {
        shown = 0f
        atNs = 0L
    }
}
