package org.dalratra.chrome

import android.text.Spannable

/** A tappable mention in message text: `@login` for a user, `*name` for a channel. */
sealed class ChatMention {
    data class User(val login: String) : ChatMention()
    data class Channel(val name: String) : ChatMention()
}

/** Finds `@login` and `*channel` mentions in text. */
object ChatMentionDetector {
    // A mention starts at the text start or after a non-word character; names are 3..32 chars.
    private val pattern = Regex("(?<![\\w@*])([@*])([A-Za-z][A-Za-z0-9_]{2,31})")

    /** The mention covering [offset] in [text], or null. */
    fun at(text: CharSequence, offset: Int): ChatMention? {
        for (m in pattern.findAll(text)) {
            if (offset < m.range.first) break
            if (offset <= m.range.last + 1) return mention(m)
        }
        return null
    }

    /**
     * Marks each mention of [spannable] with a [MentionMark], skipping ranges already covered by a
     * span of [skip] (links).
     */
    fun mark(spannable: Spannable, skip: Class<*>) {
        for (m in pattern.findAll(spannable)) {
            val start = m.range.first
            val end = m.range.last + 1
            if (spannable.getSpans(start, end, skip).isNotEmpty()) continue
            spannable.setSpan(MentionMark(m.value), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private fun mention(m: MatchResult): ChatMention {
        val name = m.groupValues[2]
        return if (m.groupValues[1] == "@") ChatMention.User(name) else ChatMention.Channel(name)
    }
}

/** Channel usernames as typed into the settings field. */
object ChannelUsernameRules {
    /** Drops the leading `*` channel marker and spaces: "*News " gives "News". */
    fun normalized(text: String): String = text.trim().trimStart('*').trim()
}
