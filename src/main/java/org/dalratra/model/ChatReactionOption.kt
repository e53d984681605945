/*
 * Maps reaction strings between canonical ids and emoji using the fixed list in `all`. `canonical`
 * and `emoji` both trim their input and search by id first, then by emoji, so either form resolves
 * to the same option. `same` compares two reactions by their canonical forms, so an id and its
 * emoji count as equal. Input that matches no option is passed through trimmed rather than
 * rejected.
 */
package org.dalratra.model

/**
 * Emoji reaction option. Identified by its canonical id ("heart") and rendered as the emoji.
 */
data class ChatReactionOption(val id: String, val emoji: String) {
    companion object {
        val heart = ChatReactionOption("heart", "\u2764\uFE0F")
        /**
         * Lookups use firstOrNull, so they return the first match in this order.
         */
        val all = listOf(
            heart,
            ChatReactionOption("like", "\uD83D\uDC4D"),
            ChatReactionOption("fire", "\uD83D\uDD25"),
            ChatReactionOption("love heart", "\uD83E\uDD70"),
            ChatReactionOption("party", "\uD83C\uDF89"),
            ChatReactionOption("glass man", "\uD83E\uDD42"),
            ChatReactionOption("cloud", "\u2601\uFE0F"),
            ChatReactionOption("laugh", "\uD83D\uDE02"),
            ChatReactionOption("wow", "\uD83D\uDE2E"),
            ChatReactionOption("sad", "\uD83D\uDE22"),
            ChatReactionOption("cry", "\uD83D\uDE2D"),
            ChatReactionOption("angry", "\uD83D\uDE21"),
            ChatReactionOption("dislike", "\uD83D\uDC4E"),
            ChatReactionOption("clap", "\uD83D\uDC4F"),
            ChatReactionOption("hundred", "\uD83D\uDCAF"),
            ChatReactionOption("think", "\uD83E\uDD14"),
            ChatReactionOption("eyes", "\uD83D\uDC40"),
            ChatReactionOption("kiss", "\uD83D\uDE18"),
            ChatReactionOption("cool", "\uD83D\uDE0E"),
            ChatReactionOption("pray", "\uD83D\uDE4F"),
            ChatReactionOption("lightning", "\u26A1"),
            ChatReactionOption("broken", "\uD83D\uDC94"),
            ChatReactionOption("hug", "\uD83E\uDD17"),
            ChatReactionOption("mindblown", "\uD83E\uDD2F"),
            ChatReactionOption("rose", "\uD83C\uDF39"),
            ChatReactionOption("sparkles", "\u2728"),
        )

        /**
         * Returns the id for an id or emoji, e.g. "  heart " gives "heart" and the heart emoji
         * gives "heart"; unknown text such as "xyz" comes back trimmed, and blank input gives "".
         */
        fun canonical(raw: String): String {
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) return trimmed
            all.firstOrNull { it.id == trimmed }?.let { return it.id }
            all.firstOrNull { it.emoji == trimmed }?.let { return it.id }
            return trimmed
        }

        /**
         * A known id gives its emoji; a known emoji, or any text with a character above 0x7F, is
         * returned trimmed; blank input or unknown ASCII such as "smile" gives null.
         */
        fun emoji(forId: String): String? {
            val trimmed = forId.trim()
            if (trimmed.isEmpty()) return null
            all.firstOrNull { it.id == trimmed }?.let { return it.emoji }
            if (all.any { it.emoji == trimmed }) return trimmed
            // Any non-ASCII text is treated as an emoji itself.
            return if (trimmed.any { it.code > 0x7F }) trimmed else null
        }

        /**
         * Two unknown strings match only if they are equal after trimming.
         */
        fun same(left: String, right: String): Boolean =
            canonical(left) == canonical(right)
    }
}
