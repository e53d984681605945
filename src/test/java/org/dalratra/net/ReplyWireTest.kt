/*
 * Checks ReplyWire's text formats: the wire form of a quoted reply and how it parses, a story
 * token's time and forward flag, and the preview snippet of a file seed.
 */
package org.dalratra.net

import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReplyWireTest {
    @Test
    fun replyQuoteRoundTripsThroughTheMessageBody() {
        val wire = ReplyWire.encode("42", "привет")
        // The quote header is "> msg:" plus the id, then a blank line, then the body.
        assertEquals("> msg:42\n\nпривет", wire)
        val parsed = ReplyWire.parse(wire)
        assertEquals("42", parsed.quote?.stableId)
        assertEquals("привет", parsed.body)
        assertTrue(ReplyWire.looksSecret(wire))
        // Text without the header parses to no quote.
        assertNull(ReplyWire.parse("просто текст").quote)
    }

    @Test
    fun storyTokenKeepsSecondsAndTheForwardMark() {
        val ref = ReplyWire.story(ReplyWire.storyToken("s1", "u2", 1_700_000_000_500, forward = true))!!
        // The 500 ms are dropped, so only whole seconds are kept.
        assertEquals(1_700_000_000_000, ref.expiresAtMillis)
        assertTrue(ref.forward)
        assertTrue(ref.expired)
    }

    @Test
    fun fileWhoseTextIsAQuoteHeaderPreviewsAsAFile() {
        val file = ChatSeed(id = 1, outgoing = false, kind = ChatItemKind.FILE, text = ReplyWire.encode("42", ""), time = "12:00")
        // A quote header with an empty body does not hide the FILE kind.
        assertEquals("Файл", ReplyWire.snippet(file))
    }
}
