package org.dalratra.chrome

import android.text.SpannableString
import android.text.Spanned
import android.text.style.URLSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatMentionTest {
    @Test
    fun mentionsAreFoundMarkedAndHitByTaps() {
        val text = "Привет @alice_1, смотри *news и mail@host.ru"
        assertEquals(ChatMention.User("alice_1"), ChatMentionDetector.at(text, text.indexOf("alice")))
        assertEquals(ChatMention.Channel("news"), ChatMentionDetector.at(text, text.indexOf("*news") + 5))
        assertNull(ChatMentionDetector.at(text, text.indexOf("host")))
        assertNull(ChatMentionDetector.at(text, 2))

        // Links keep their own span: a mention inside one is not marked again.
        val spannable = SpannableString("@alice и @bob")
        spannable.setSpan(URLSpan("https://x"), 9, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ChatMentionDetector.mark(spannable, URLSpan::class.java)
        assertEquals(listOf("@alice"), spannable.getSpans(0, spannable.length, MentionMark::class.java).map { it.token })
    }
}
