package org.dalratra.call

import org.junit.Assert.assertEquals
import org.junit.Test

/** The anti-replay rule sealed video and control frames pass before they are used. */
class CallSeqWindowTest {
    @Test fun acceptsEachNumberOnceEvenOutOfOrderAndRefusesReplaysAndStragglers() {
        val window = CallSeqWindow()
        val seen = listOf(0L, 2L, 1L, 2L, 0L, 100L, 37L, 36L, 99L, 99L, 101L).map(window::accept)
        // 37 is exactly 63 behind 100, the oldest still tracked; 36 is past the window.
        assertEquals(listOf(true, true, true, false, false, true, true, false, true, false, true), seen)
    }
}
