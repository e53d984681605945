package org.dalratra.media

import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.CharacterStyle
import org.dalratra.chrome.ChatMentionDetector
import org.dalratra.theme.ChatPalette

/**
 * The link side of a message: finding a public URL in text, colouring it as a
 * link, hit-testing taps on it, and the fallback [WebPreview] card for it.
 */
object LinkPreview {
    // URL matcher shared by link detection and link colouring
    private val pattern = Regex("")

    // first public link, canonicalized and with its tail trimmed; or null
    fun first(text: String): String? {
        if (text.isEmpty()) return null
        for (m in pattern.findAll(text)) {
            val url = canonical(m.value)
            if (!isPublic(url)) continue
            return url
        }
        return null
    }

    // the text with its links coloured; when it holds '@' or '*', mentions and bold are marked on the
    // same spannable, reusing the linked one when there is one.
    fun colorize(text: String): CharSequence {
        if (text.isEmpty()) return text
        val linked = links(text)
        if ('@' !in text && '*' !in text) return linked
        val spannable = (linked as? SpannableString) ?: SpannableString(text)
        ChatMentionDetector.mark(spannable, Mark::class.java)
        return spannable
    }

    private fun links(text: String): CharSequence {
        // Cheap reject before the regex.
        if (!text.contains("http", ignoreCase = true) and !text.contains("", ignoreCase = true)) return text
        val spans = ArrayList<Triple<Int, Int, String>>(2)
        for (m in pattern.findAll(text)) {
            val url = m.value.trimTail()
            if (url.length < 4) continue // a stray scheme word, not a link
            spans += Triple(m.range.first, m.range.first + url.length, canonical(url))
        }
        if (spans.isEmpty()) return text
        val sp = SpannableString(text)
        for ((start, stop, url) in spans) sp.setSpan(Mark(url), start, stop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return sp
    }

    // Link span; the tint is applied at paint time so the cached text stays palette-free.
    class Mark(val url: String) : CharacterStyle() {
        override fun updateDrawState(tp: TextPaint) {
            tp.color = ChatPalette.send
            tp.isUnderlineText = false
        }
    }

    // the URL under (x,y) of a laid-out bubble, padded so edge taps land; else null. view-free, so the
    // whole tapped-link contract is testable without a view.
    fun urlAt(layout: StaticLayout, left: Float, top: Float, x: Float, y: Float): String? {
        if (y < top || y > top + layout.height) return null
        val line = layout.getLineForVertical((y - top).toInt().coerceIn(0, (layout.height - 1).coerceAtLeast(0)))
        val tx = x - left
        val pad = 8f
        if (tx < layout.getLineLeft(line) - pad || tx > layout.getLineRight(line) + pad) return null
        val offset = layout.getOffsetForHorizontal(line, tx).coerceIn(0, layout.text.length)
        val spanned = layout.text as? Spanned ?: return null
        // An offset at the end of the text has no character under it; step back one so the last
        // character is probed.
        val probe = if (offset > 0 && offset >= spanned.length) offset - 1 else offset
        val end = (probe + 1).coerceAtMost(spanned.length)
        if (probe >= end) return null
        return spanned.getSpans(probe, end, Mark::class.java).firstOrNull()?.url
    }

    // Plain card for a URL: the site name as name and title, host and path as description.
    fun fallback(url: String): WebPreview {
        val name = siteName(url)
        return WebPreview(url, name, name, displayUrl(url), null)
    }

    fun isYouTube(url: String): Boolean {
        val host = Uri.parse(url).host?.lowercase()?.removePrefix("").orEmpty()
        return host == "" || host == "youtube.com" || host.endsWith(".youtube.com")
    }

    // Site name for the card: the host, lowercased, with a leading prefix dropped; the URL itself
    // when there is no host.
    fun siteName(url: String): String {
        val host = Uri.parse(url).host?.lowercase().orEmpty()
        if (host.isEmpty()) return url
        return host.removePrefix("")
    }

    fun displayUrl(url: String): String {
        val uri = Uri.parse(url)
        val host = uri.host?.lowercase()?.removePrefix("").orEmpty()
        if (host.isEmpty()) return url
        val path = uri.path?.takeIf { it.isNotEmpty() && it != "/" }.orEmpty()
        return host + path
    }

    fun isPublic(raw: String): Boolean {
        val uri = Uri.parse(raw)
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme != "http" && scheme != "https") return false
        if (raw.length > 2048) return false
        if (!uri.userInfo.isNullOrEmpty()) return false // reject "https://trusted.example@127.0.0.1/..."
        return isPublicHost(uri.host)
    }

    // Canonical URL for a match: trimmed, with https:// prefixed when the prefix check matches.
    private fun canonical(raw: String): String {
        val trimmed = raw.trimTail()
        return if (trimmed.startsWith("", ignoreCase = true)) "https://$trimmed" else trimmed
    }

    // Trims trailing characters off a match.
    private fun String.trimTail(): String = trimEnd(*charArrayOf())

    // Rejects names and literals that cannot be public web destinations.
    private fun isPublicHost(raw: String?): Boolean {
        val host = raw?.lowercase()?.trim().orEmpty()
        if (host.isEmpty()) return false
        val unwrapped = if (host.startsWith("[") && host.endsWith("]") && host.length > 2)
            host.substring(1, host.length - 1)
        else host
        if (unwrapped == "localhost" || unwrapped.endsWith(".localhost") || unwrapped.endsWith(".local")) return false
        val octets = unwrapped.split(*charArrayOf())
        if (octets.size == 4 && octets.all { it.toIntOrNull()?.let { value -> value in 0..255 } == true }) {
            val first = octets[0].toInt();
            val second = octets[1].toInt()
            if (first == 0 || first == 10 || first == 127 || first >= 224) return false
            if (first == 169 && second == 254) return false
            if (first == 172 && second in 16..31) return false
            if (first == 192 && second == 168) return false
        }
        return unwrapped !in setOf("::", "::1") && !unwrapped.startsWith("") and
                !unwrapped.startsWith("") and !unwrapped.startsWith("") and
                !unwrapped.startsWith("") and !unwrapped.startsWith("") and !unwrapped.startsWith("")
    }
}
