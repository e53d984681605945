/*
 * Turns raw chat data into the short Russian strings an inbox list and chat header show: message
 * previews, call labels, forward markers, presence and timestamps, plus avatar initials and
 * colours. line maps a ChatSeed to a kind string and a file name, then hands them to preview.
 * preview checks for an encrypted payload, splits off a reply quote through ReplyWire, scrubs
 * media tokens and tries ChannelForward's list preview. Otherwise it picks a label by kind,
 * caption, file extension or call text, and finish adds the reply and forward marks. time and
 * presence both work from epoch milliseconds, and millis turns numeric or ISO-like strings into
 * them.
 */
package org.dalratra.inbox

import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import org.dalratra.channel.ChannelForward
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.net.ReplyWire

/**
 * Preview + time formatting for inbox lists and chat headers.
 */
object DialogText {
    /**
     * Avatar palette indexed by color. Its size is the modulus there, so adding or removing
     * entries changes the colour of every id.
     */
    private val colors = intArrayOf(
        0xFF5B8DEF.toInt(), 0xFF7C6AE8.toInt(), 0xFFE15B8A.toInt(),
        0xFF3AA88A.toInt(), 0xFFE08A3C.toInt(), 0xFF4C8FA3.toInt(),
    )

    /**
     * Lowercased captions that only name the media type. mediaCaption treats an exact match as no
     * caption.
     */
    private val dummyLabels = setOf(
        "photo", "video", "file", "voice", "sticker", "animoji", "voicemessage", "voice message",
        "фото", "видео", "файл", "стикер", "голосовое",
    )

    /**
     * Extension sets are compared against the lowercased text after the last dot of a path's final
     * segment. Image and video names also count as file-name captions through isMediaName.
     */
    private val imageExt = setOf("jpg", "jpeg", "png", "gif", "webp", "heic", "heif", "bmp")
    private val videoExt = setOf("mp4", "mov", "m4v")
    private val voiceExt = setOf("m4a", "aac", "caf", "opus")
    private val musicExt = setOf("mp3", "flac", "wav", "ogg", "oga", "aiff")

    /**
     * Takes the first letter of up to two whitespace-separated words and uppercases it, e.g. "anna
     * maria lee" → "AM". A blank name falls back to "M".
     */
    fun initials(name: String): String {
        val parts = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (parts.isEmpty()) return "M"
        return parts.take(2).joinToString("") { it.first().uppercaseChar().toString() }
    }

    /**
     * For this six-entry table the remainder lies in -5..5, so abs keeps the index in range even
     * for negative hash codes. The same id always gets the same colour.
     */
    fun color(id: String): Int = colors[abs(id.hashCode() % colors.size)]

    /**
     * Translates the seed's kind into the string vocabulary that preview understands and chooses
     * which name stands for the attachment.
     */
    fun line(seed: ChatSeed): String {
        val kind = when (seed.kind) {
            ChatItemKind.PHOTO, ChatItemKind.ALBUM -> "photo"
            ChatItemKind.VIDEO -> "video"
            ChatItemKind.VIDEO_NOTE -> "videomessage"
            // Voice and music both become "audio". preview then tells them apart by whether the
            // chosen file name has a music extension.
            ChatItemKind.VOICE, ChatItemKind.MUSIC -> "audio"
            ChatItemKind.FILE -> "file"
            ChatItemKind.STICKER -> "sticker"
            ChatItemKind.CALL -> "call"
            ChatItemKind.TEXT -> "text"
        }
        // Kinds not listed take the last path segment of canonicalUrl without its query, e.g.
        // ".../a/b.jpg?x=1" → "b.jpg".
        val file = when (seed.kind) {
            ChatItemKind.VOICE -> seed.voiceFileName.orEmpty()
            // The first track's title plus ".mp3" is used only when its file name is blank. A null
            // file name or an empty track list gives an empty string.
            ChatItemKind.MUSIC -> seed.tracks.firstOrNull()?.fileName?.ifBlank {
                seed.tracks.firstOrNull()?.title?.let { "$it.mp3" }
            }.orEmpty()
            // A file without a name uses its text instead, so preview still has a name to compare
            // a caption against.
            ChatItemKind.FILE -> seed.fileName.ifBlank { seed.text }
            else -> seed.canonicalUrl.substringAfterLast('/').substringBefore('?')
        }
        return preview(
            raw = seed.text,
            kind = kind,
            fileName = file,
            callOutgoing = seed.outgoing,
            forwardedFrom = seed.forwardedFromName,
        )
    }

    /**
     * Trimmed text counts as an encrypted payload when it opens like a JSON object and contains an
     * "alg" key; nothing is parsed.
     */
    fun cipher(text: String): Boolean {
        val t = text.trim()
        return t.startsWith("{") && t.contains("\"alg\"")
    }

    /**
     * A null callOutgoing is read as incoming by callLine. An empty forwardedFrom leaves the
     * preview without a forward mark.
     */
    fun preview(
        raw: String,
        kind: String,
        fileName: String,
        callOutgoing: Boolean? = null,
        /** Raw forward author (`forwarded_from_name`). */
        forwardedFrom: String = "",
    ): String {
        val message = raw.trim()
        // Encrypted payloads never expose their text; check before scrubbing media tokens.
        if (cipher(message)) return "Новое сообщение"
        // For a reply, the quote is dropped and only its body is scrubbed and shown. Non-replies
        // use the whole trimmed message.
        val parsed = ReplyWire.parse(message)
        val isReply = parsed.quote != null
        val content = scrub(if (isReply) parsed.body else message)

        // A channel-forward preview of the scrubbed body wins over one built from the raw message.
        // Either one skips all kind handling but still gets the reply and forward marks.
        ChannelForward.listPreview(content)?.let {
            return finish(it, isReply, forwardedFrom)
        }
        ChannelForward.listPreview(message)?.let {
            return finish(it, isReply, forwardedFrom)
        }

        val caption = mediaCaption(content, fileName)
        val k = kind.trim().lowercase(Locale.US)
        // The when below tests media kinds before isCall, and the first match wins. So kind
        // "photo" with text "call|12" still reads as a photo.
        val isCall = k == "call" || content.lowercase(Locale.US).startsWith("call|")
        val body = when {
            k == "sticker" || k == "animoji" -> "Стикер"
            k == "video_note" || k == "videomessage" || k == "videonote" || k == "roundvideo" ->
                "Видеосообщение"
            k == "photo" || k == "album" || k == "mediagroup" || k == "photowithaudio" ->
                caption.ifEmpty { "Фото" }
            k == "video" ->
                caption.ifEmpty { "Видео" }
            // Audio prefers the attachment name over the text. A music extension yields the track
            // title; anything else yields the voice-message label.
            k == "voice" || k == "voice_message" || k == "audio" || k == "voicemessage" ->
                if (fileName.isNotBlank()) {
                    if (isMusic(fileName)) musicTitle(fileName) else "Голосовое сообщение"
                } else {
                    if (isMusic(content)) musicTitle(content) else "Голосовое сообщение"
                }
            k == "audioplaylist" -> leaf(fileName).ifBlank { "Плейлист" }
            // A real caption comes first. A caption that is only the file name or a generated
            // media name is replaced by the leaf of the text, then the leaf of the file name, then
            // "Файл".
            k == "file" || k == "document" ->
                if (caption.isNotEmpty()) caption
                else if (isFileCaption(content, fileName)) {
                    leaf(content).ifBlank { leaf(fileName).ifBlank { "Файл" } }
                } else if (fileName.isNotBlank()) leaf(fileName) else "Файл"
            isCall -> callLine(content, callOutgoing == true)
            // Any other non-empty kind, apart from text and encrypted, shows its caption, else its
            // text unless that looks encrypted, else "Сообщение". Text, encrypted and empty kinds
            // fall through to plainText.
            k.isNotEmpty() && k != "text" && k != "encrypted" ->
                caption.ifEmpty { if (content.isNotEmpty() && !cipher(content)) content else "Сообщение" }
            cipher(content) -> "Новое сообщение"
            else -> plainText(content, fileName)
        }
        return finish(body, isReply, forwardedFrom)
    }

    /**
     * An empty reply still shows "Сообщение", so the "(ответ)" mark always has a body after it.
     * forwarded then adds the author marker.
     */
    private fun finish(body: String, isReply: Boolean, forwardedFrom: String): String {
        val text = body.trim().ifEmpty { if (isReply) "Сообщение" else body }
        return forwarded(if (isReply) "(ответ) $text" else text, forwardedFrom)
    }

    /**
     * Marks a preview as forwarded when [rawFrom] names an author; `Переслано от …`
     * stands in for an empty preview.
     */
    fun forwarded(preview: String, rawFrom: String): String {
        val author = forwardAuthor(rawFrom)
        if (author.isEmpty()) return preview
        if (preview.isEmpty()) return "Переслано от - $author"
        // A preview that already carries a forward prefix is returned unchanged, so the marker
        // never doubles.
        if (preview.startsWith("Переслано")) return preview
        return "Переслано · $preview"
    }

    /** `forwarded_from_name` author label (no id prefix). */
    fun forwardAuthor(raw: String): String {
        val source = raw.trim()
        if (source.isEmpty()) return ""
        val rest = when {
            source.startsWith("user:") -> source.removePrefix("user:")
            source.startsWith("channel:") -> source.removePrefix("channel:")
            else -> return source.substringBefore('\u001E').trim()
        }
        val display = rest.substringAfter('\u001E', "").trim()
        if (display.isNotEmpty()) return display
        val legacy = rest.trim()
        // With no display part, a leading optional "u" plus digits is taken as the id and the rest
        // as the name, e.g. "user:u17 Ivan" → "Ivan".
        val numericPrefix = Regex("^u?\\d+").find(legacy)
        if (numericPrefix != null && numericPrefix.range.first == 0) {
            return legacy.removePrefix(numericPrefix.value).trim()
        }
        // A leading run of 36 hex digits and dashes is stripped the same way. An id with no name
        // gives an empty author, which forwarded treats as no forward.
        if (legacy.length >= 36 && legacy.take(36).matches(Regex("[0-9a-fA-F-]{36}"))) {
            return legacy.drop(36).trim()
        }
        return ""
    }

    /**
     * Text with a media extension, in either the text or the attachment name, shows the matching
     * label. Any other text is shown as is, and empty text stays empty.
     */
    private fun plainText(content: String, fileName: String): String {
        if (content.isEmpty()) return ""
        val file = fileName.ifBlank { content }
        return when {
            isImage(file) || isImage(content) ->
                mediaCaption(content, fileName).ifEmpty { "Фото" }
            isVideo(file) || isVideo(content) ->
                mediaCaption(content, fileName).ifEmpty { "Видео" }
            isVoiceFile(file) || isVoiceFile(content) -> "Голосовое сообщение"
            isMusic(file) || isMusic(content) -> musicTitle(file)
            else -> content
        }
    }

    /**
     * Line breaks become spaces, and any number of leading ">" quote markers are peeled off before
     * media tokens are checked.
     */
    private fun scrub(raw: String): String {
        var t = raw.replace("\r\n", "\n").replace('\n', ' ').trim()
        while (t.startsWith(">")) t = t.removePrefix(">").trim()
        val lower = t.lowercase(Locale.US)
        // A message that starts with a media token carries no text of its own.
        if (lower.startsWith("msg:") || lower.startsWith("msgc:") || lower.startsWith("animoji:")) {
            return ""
        }
        // Embedded tokens are cut out and doubled spaces collapsed, e.g. "look msg:a1.jpg here" →
        // "look here". Mid-text animoji tokens are removed only when a msg: or msgc: token is also
        // present.
        if (lower.contains("msg:") || lower.contains("msgc:")) {
            t = t.replace(Regex("""(?:msgc?|animoji):[A-Za-z0-9._:-]+"""), "")
                .replace(Regex(" +"), " ")
                .trim()
        }
        return t
    }

    /** Real user caption only — never a synthetic `mchat_image_*` file echo. */
    private fun mediaCaption(raw: String, fileName: String): String {
        val caption = raw.trim()
        if (caption.isEmpty()) return ""
        // Only an exact lowercased match is dropped, so "Photo" becomes empty but "my photo" is
        // kept.
        if (caption.lowercase(Locale.US) in dummyLabels) return ""
        if (isFileCaption(caption, fileName)) return ""
        return caption
    }

    /**
     * Whitespace is removed first. A caption counts as the file name if it is a media or generated
     * name, or if it equals the attachment leaf with or without its extension, ignoring case. For
     * example, "Report" matches "docs/report.pdf?x=1".
     */
    private fun isFileCaption(text: String, fileName: String): Boolean {
        val caption = text.replace(Regex("\\s+"), "")
        if (caption.isEmpty()) return false
        if (isMediaName(caption) || looksSynthetic(caption)) return true
        val file = leaf(fileName).lowercase(Locale.US)
        if (file.isEmpty()) return false
        val c = caption.lowercase(Locale.US)
        return c == file || c == file.substringBeforeLast('.')
    }

    private fun isMediaName(text: String): Boolean {
        val ext = extension(text)
        return ext in imageExt || ext in videoExt || looksSynthetic(text)
    }

    /** File names generated by the app itself rather than chosen by a user. */
    private fun looksSynthetic(text: String): Boolean {
        // Only the stem of the last path segment is checked, so directories, query strings and
        // extensions don't affect the match.
        val stem = leaf(text).substringBeforeLast('.').lowercase(Locale.US)
        return stem.startsWith("dalratra-media-") ||
            stem.startsWith("dalratra-dl-") ||
            stem.startsWith("dalratra-photo-") ||
            stem.startsWith("dalratra-voice-") ||
            stem.startsWith("dalratra-note-") ||
            stem.startsWith("mchat_image_") ||
            stem.startsWith("mchat_video_")
    }

    private fun isImage(text: String): Boolean = extension(text) in imageExt
    private fun isVideo(text: String): Boolean = extension(text) in videoExt
    private fun isVoiceFile(text: String): Boolean = extension(text) in voiceExt
    private fun isMusic(text: String): Boolean = extension(text) in musicExt

    /** Track title from a file name; empty or generated names read as `Аудио`. */
    private fun musicTitle(fileName: String): String {
        // Strips the path, query and extension, e.g. "music/Song.mp3" → "Song".
        val base = leaf(fileName).substringBeforeLast('.').trim()
        if (base.isEmpty() || looksSynthetic(base)) return "Аудио"
        return base
    }

    /**
     * Text with no dot in its last segment has an empty extension, which is in none of the sets.
     */
    private fun extension(text: String): String =
        leaf(text).substringAfterLast('.', "").lowercase(Locale.US)

    private fun leaf(name: String): String =
        name.substringAfterLast('/').substringBefore('?').trim()

    /**
     * Pretty call-log row label:
     * - a leading `call|` is dropped; an empty rest reads as `Звонок`.
     * - an existing state label (`Входящий`, `Исходящий`, `Пропущенный`, …) is returned as-is.
     * - missed / cancelled / declined markers read as `Пропущенный` / `Отклонённый`;
     *   an outgoing call with such a marker reads as `Отменённый`.
     * - `call|12` → `Входящий · 0:12`; `call|11:30` → `Входящий · 11:30`
     *   (`Исходящий …` for outgoing calls).
     * - anything else reads as the bare direction.
     */
    fun callLine(raw: String, outgoing: Boolean): String {
        var line = raw.trim()
        // Only a case-insensitive "call|" prefix is removed; everything after the first pipe is
        // the payload.
        if (line.lowercase(Locale.US).startsWith("call|")) {
            val pipe = line.indexOf('|')
            line = line.substring(pipe + 1).trim()
        }
        if (line.isEmpty()) return "Звонок"
        val lower = line.lowercase(Locale.US)
        // Text already in a finished label form passes through, so a row such as "Исходящий ·
        // 0:12" stays stable if it is formatted again.
        val isStateWord = lower == "входящий" ||
            lower == "исходящий" ||
            lower.startsWith("входящий ") ||
            lower.startsWith("исходящий ") ||
            lower.startsWith("входящий·") ||
            lower.startsWith("исходящий·") ||
            lower == "пропущенный" ||
            lower.startsWith("пропущенный ") ||
            lower.startsWith("отмен") ||
            lower.startsWith("отклон")
        if (isStateWord) return line

        // Missed markers are checked before durations. An outgoing call with any of them reads as
        // "Отменённый", whatever the marker.
        val missedToken = lower.contains("missed") ||
            lower.contains("пропущ") ||
            lower.contains("no_answer") ||
            lower.contains("no answer") ||
            lower.contains("unanswered") ||
            lower.contains("cancelled") ||
            lower.contains("canceled") ||
            lower.contains("declined") ||
            lower.contains("rejected") ||
            lower.contains("busy") ||
            lower.contains("failed") ||
            lower.contains("отмен") ||
            lower.contains("отклон")
        if (missedToken) {
            return if (outgoing) "Отменённый"
            else if (lower.contains("declin") || lower.contains("reject") ||
                lower.contains("busy") || lower.contains("отклон")
            ) {
                "Отклонённый"
            } else "Пропущенный"
        }

        val direction = if (outgoing) "Исходящий" else "Входящий"
        // A numeric payload is seconds, truncated to a whole number, e.g. "75.9" → 75 → "1:15".
        // Zero or negative values go to the time check and end as the bare direction.
        val seconds = lower.toDoubleOrNull()?.toInt()
        if (seconds != null && seconds > 0) {
            val mins = seconds / 60
            val secs = (seconds % 60).toString().padStart(2, '0')
            return "$direction · $mins:$secs"
        }
        val isTimeTail = Regex("""\d+:\d{2}(:\d{2})?""").matches(lower)
        if (isTimeTail) return "$direction · $line"
        return direction
    }

    /**
     * Elapsed seconds are clamped at zero, so a last-seen moment in the future reads as under a
     * minute. A non-positive timestamp reads as "офлайн".
     */
    fun presence(online: Boolean, lastSeenMillis: Long): String {
        if (online) return "в сети"
        if (lastSeenMillis <= 0L) return "офлайн"
        val delta = ((System.currentTimeMillis() - lastSeenMillis) / 1000L).coerceAtLeast(0)
        if (delta < 60) return "был(а) меньше минуты назад"
        // Each step counts whole elapsed units, e.g. 150 s → 2 minutes and 7200 s → 2 hours. 30
        // days or more reads as "давно".
        val min = (delta / 60).toInt()
        if (min == 1) return "минуту назад"
        if (min < 60) return "$min ${ruUnit(min, "минуту", "минуты", "минут")} назад"
        val hours = (delta / 3600).toInt()
        if (hours == 1) return "час назад"
        if (hours < 24) return "$hours ${ruUnit(hours, "час", "часа", "часов")} назад"
        val days = (delta / 86400).toInt()
        if (days == 1) return "день назад"
        if (days < 30) return "$days ${ruUnit(days, "день", "дня", "дней")} назад"
        return "давно"
    }

    /**
     * Values ending in 11–14 take the many form. Otherwise a last digit of 1 takes one and 2–4
     * take few, e.g. 21 → "минуту", 23 → "минуты", 12 → "минут".
     */
    private fun ruUnit(n: Int, one: String, few: String, many: String): String {
        val mod10 = n % 10
        val mod100 = n % 100
        if (mod100 in 11..14) return many
        return when (mod10) {
            1 -> one
            2, 3, 4 -> few
            else -> many
        }
    }

    /**
     * Same calendar day shows HH:mm, the previous day "вчера", two to six days a lowercase Russian
     * weekday, and older dates dd.MM.yyyy. Unparseable input gives "".
     */
    fun time(raw: String): String {
        val millis = millis(raw)
        if (millis <= 0L) return ""
        val cal = Calendar.getInstance().apply { timeInMillis = millis }
        val tz = TimeZone.getDefault()
        val today = Calendar.getInstance(tz)
        if (sameDay(today, cal)) {
            return String.format(Locale.US, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
        }
        val yesterday = Calendar.getInstance(tz).apply { add(Calendar.DAY_OF_YEAR, -1) }
        if (sameDay(yesterday, cal)) return "вчера"
        // Days are whole 24-hour spans back from now, not calendar days, so the weekday range also
        // depends on the time of day.
        val days = ((today.timeInMillis - cal.timeInMillis) / 86_400_000L).toInt()
        if (days in 2..6) {
            return cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale("ru"))
                ?.lowercase(Locale("ru")) ?: ""
        }
        return String.format(
            Locale.US,
            "%02d.%02d.%04d",
            cal.get(Calendar.DAY_OF_MONTH),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.YEAR),
        )
    }

    /**
     * Returns 0 for empty or unparseable input, which time reads as no timestamp.
     */
    fun millis(raw: String): Long {
        val value = raw.trim()
        if (value.isEmpty()) return 0L
        val numeric = value.toDoubleOrNull()
        // Numbers above 1e9 are epoch seconds and those above 1e10 epoch milliseconds, so
        // "1700000000" and "1700000000000" both give 1700000000000. Smaller numbers go on to
        // string parsing.
        if (numeric != null && numeric > 1_000_000_000) {
            val seconds = if (numeric > 10_000_000_000.0) numeric / 1000.0 else numeric
            return (seconds * 1000.0).toLong()
        }
        // UTC offsets are rewritten to Z and a lone space separator to T, giving Instant.parse the
        // ISO form it expects.
        val normalized = value
            .replace("+00:00", "Z")
            .replace(Regex("\\+00$"), "Z")
            .let { if (it.contains(' ') && !it.contains('T')) it.replace(' ', 'T') else it }
        // A successful parse returns from millis straight out of the inline lambda. A failure is
        // swallowed and the next step runs.
        runCatching { return Instant.parse(normalized).toEpochMilli() }
        // A date-time with no zone is read as UTC by appending Z.
        if (normalized.contains('T') && !normalized.endsWith("Z") && !normalized.contains('+')) {
            runCatching { return Instant.parse("${normalized}Z").toEpochMilli() }
        }
        val patterns = arrayOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
        )
        for (pattern in patterns) {
            val parsed = runCatching {
                val format = SimpleDateFormat(pattern, Locale.US)
                // Patterns without an offset read the time in the device's default zone.
                if (pattern.contains("XXX")) format.timeZone = TimeZone.getTimeZone("UTC")
                format.parse(normalized)?.time
            }.getOrNull()
            if (parsed != null) return parsed
        }
        return 0L
    }

    /**
     * Compares year and day of year, each taken in its own calendar's zone.
     */
    private fun sameDay(a: Calendar, b: Calendar): Boolean =
        a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
            a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
}
