package org.dalratra.chrome

import android.text.TextPaint
import android.text.style.CharacterStyle
import org.dalratra.theme.ChatPalette

/**
 * Marks a mention in the text; [token] identifies the mentioned target. Underline is stripped so
 * mentions read as accented inline text rather than hyperlinks.
 */
class MentionMark(val token: String) : CharacterStyle() {
    override fun updateDrawState(tp: TextPaint) {
        // Mentions take the send accent; underline is forced off so they never read as links.
        tp.color = ChatPalette.send
        tp.isUnderlineText = false
    }
}
