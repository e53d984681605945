/*
 * Builds and reads the text header that marks a message as a reply to a message, a sticker or a
 * story. encode puts a `> ` line before the body, with a blank line between them. parse splits on
 * the first blank line and strips the markers. classify then turns the header into a Quote.
 * storyToken and story turn story references into text and back, with the expiry stored in
 * seconds. looksSecret and snippet decide what text is safe to show as a reply preview, and the
 * object keeps no state.
 */
package org.dalratra.net

import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed

/**
 * Wire-формат ответов/стикеров в теле сообщения.
 *
 *  - текст:     `> msg:ID` + `\n\n` + текст (непустой); при разборе принимается и `> msgc:ID`
 *  - стикер:    `> animoji:ID`
 *  - история:   `> story:ID|AUTHOR|EXPIRES[|f]`
 *  - без id:    только обычный текст, цитата не пишется.
 */
object ReplyWire {

    /** Кодирует ссылку на историю: `story:ID|AUTHOR|EXPIRES_SEC[|f]`. */
    fun storyToken(
        storyId: String,
        authorId: String,
        expiresAtMillis: Long,
        forward: Boolean = false
    ): String {
        // A non-positive expiry falls back to now plus 24 hours. Otherwise milliseconds are cut to
        // seconds, so 5_500 becomes 5.
        val expiresAt = if (expiresAtMillis > 0) expiresAtMillis / 1000 else System.currentTimeMillis() / 1000 + 24 * 60 * 60
        return "story:$storyId|$authorId|$expiresAt" + if (forward) "|f" else ""
    }

    fun story(token: String): StoryRef? {
        val value = token.trim()
        if (!value.startsWith("story:")) return null
        val parts = value.removePrefix("story:").split("|")
        // The id must be non-empty and at least three fields must be present. The author may be
        // empty, and a non-numeric expiry rejects the whole token.
        if (parts.size < 3 || parts[0].isEmpty()) return null
        val expiresAt = parts[2].toLongOrNull() ?: return null
        // Seconds go back to milliseconds, so the sub-second part lost in storyToken stays lost.
        // Fields after the fourth are ignored.
        return StoryRef(parts[0], parts[1], expiresAt * 1000, parts.size > 3 && parts[3] == "f")
    }

    data class StoryRef(val storyId: String, val authorId: String, val expiresAtMillis: Long, val forward: Boolean) {
        val title: String get() = if (forward) "Пересланная история" else "Ответ на историю"
        /**
         * Zero or negative expiries never count as expired.
         */
        val expired: Boolean get() = expiresAtMillis in 1..<System.currentTimeMillis()
    }

    /** Префиксует тело цитатой на stableId; пустой id — тело без цитаты. */
    fun encode(stableId: String, body: String, animoji: Boolean = false): String {
        if (stableId.isBlank()) return body
        // Story tokens are written as they are, and the animoji flag is ignored for them.
        val q = if (stableId.startsWith("story:")) "> $stableId" else if (animoji) "> animoji:$stableId" else "> msg:$stableId"
        // A blank body leaves only the header, which parse reads back as an empty body.
        return if (body.isBlank()) q else "$q\n\n$body"
    }

    /** Результат parse: цитата + основное тело. */
    data class Quote(val stableId: String, val snippet: String, val sticker: Boolean, val story: Boolean)
    data class Parsed(val quote: Quote?, val body: String)

    /**
     * Служебные/зашифрованные payload'ы и wire-цитаты — не текст пользователя,
     * их нельзя показывать плашкой ответа или превью чата.
     */
    fun looksSecret(value: String): Boolean {
        val v = value.trim()
        if (v.isEmpty()) return false
        return v.startsWith("msg:") || v.startsWith("msgc:") || v.startsWith("animoji:") ||
            v.startsWith(">") || "previousChain" in v || "mchat-signal" in v ||
            "\"alg\"" in v || "\"header\"" in v
    }

    fun snippet(seed: ChatSeed): String {
        val text = seed.text.trim().replace('\n', ' ')
        // Real text wins over the kind labels unless it is a wire payload, a sticker file name or
        // a call. It is cut to 80 characters.
        if (text.isNotEmpty() && !looksSecret(text) && !isStickerFileName(text, seed) &&
            seed.kind != ChatItemKind.CALL) return text.take(80)
        return when (seed.kind) {
            ChatItemKind.PHOTO, ChatItemKind.ALBUM -> "Фото"
            ChatItemKind.VIDEO -> "Видео"
            ChatItemKind.VIDEO_NOTE -> "Видеосообщение"
            ChatItemKind.STICKER -> "Стикер"
            ChatItemKind.MUSIC -> seed.tracks.firstOrNull()?.title?.takeIf { it.isNotBlank() } ?: "Аудио"
            ChatItemKind.VOICE -> "Голосовое сообщение"
            ChatItemKind.FILE -> text.takeIf { it.isNotEmpty() && !looksSecret(it) }?.take(80) ?: "Файл"
            ChatItemKind.TEXT -> text.takeIf { it.isNotEmpty() && !looksSecret(it) }?.take(80) ?: "Сообщение"
            // For calls the raw text is returned untrimmed and uncut, falling back only when it is
            // blank.
            ChatItemKind.CALL -> seed.text.ifBlank { "Сообщение" }
        }
    }

    /**
     * anchorId is used unless it is null or blank, and then serverId is used, which may itself be
     * null.
     */
    fun targetId(seed: ChatSeed): String? = seed.anchorId?.ifBlank { null } ?: seed.serverId

    /** Разобрать принятое тело: строки цитаты с `>` до пустой строки, прочее — обычный текст. */
    fun parse(raw: String): Parsed {
        val normalized = raw.replace("\r\n", "\n")
        if (!normalized.startsWith(">")) return Parsed(null, normalized)
        // For example, `> msg:42\n\nhi` yields quote id `42` and body `hi`. With no blank line,
        // everything is header and the body is empty.
        val sep = normalized.indexOf("\n\n")
        val header = if (sep >= 0) normalized.substring(0, sep) else normalized
        val body = if (sep >= 0) normalized.substring(sep + 2) else ""
        val joined = header.lineSequence()
            .map { it.trimStart().removePrefix(">").trim() }   // снимаем маркер цитаты с каждой строки
            .filter { it.isNotEmpty() }
            .joinToString(" ")
        return Parsed(classify(joined), body)
    }

    private fun isStickerFileName(text: String, seed: ChatSeed): Boolean {
        if (seed.kind != ChatItemKind.STICKER) return false
        // Keeps the last path segment without its query, so `a/b/x.gif?v=2` gives `x.gif`.
        val fileKey = seed.stickerName.orEmpty().substringAfterLast('/').substringBefore('?')
        val packId = seed.packId
        return text.equals(fileKey, ignoreCase = true) ||
            text.equals(packId, ignoreCase = true) ||
            text.equals("$packId.gif", ignoreCase = true)
    }

    private fun classify(joinedRaw: String): Quote {
        val joined = joinedRaw.trim()
        // The whole story token is kept as stableId so that story() can decode it later.
        if (joined.startsWith("story:")) return Quote(joined, "", false, true)
        if (joined.startsWith("msg:") || joined.startsWith("msgc:")) {
            // Only the first colon splits, so `msg:a:b` gives id `a:b`.
            return Quote(joined.substringAfter(':').trim(), "Сообщение", false, false)
        }
        if (joined.startsWith("animoji:")) {
            return Quote(joined.substringAfter(':').trim(), "Стикер", true, false)
        }
        // Служебные payload'ы не показываем пользователю.
        val s = if (looksSecret(joined)) "Сообщение" else joined.replace('\n', ' ').trim().take(80)
        // A header without a known prefix yields a quote with an empty id and only a display
        // snippet.
        return Quote("", s.ifBlank { "Сообщение" }, false, false)
    }
}
