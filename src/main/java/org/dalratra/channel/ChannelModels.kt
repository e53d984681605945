/*
 * Parses a profile feed JSON body into FeedCard objects, and supplies lenient JSONObject readers
 * that the parser and other code share. Each reader tries its keys in order and skips keys that
 * are missing or null. Each one converts numbers, booleans and strings into the wanted type, and
 * falls back to an empty, zero or null result. profileFeedCard builds a photo-only ChannelPost
 * from a post's "media" array, and profileFeedCards applies it to every object in "posts".
 */
package org.dalratra.channel

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject
import org.dalratra.inbox.DialogText

internal fun profileFeedCards(body: String): List<FeedCard> {
    // A missing or non-array "posts" gives an empty list. A body that is not a JSON object makes
    // the JSONObject constructor throw.
    val posts = JSONObject(body).optJSONArray("posts") ?: JSONArray()
    return buildList {
        for (index in 0 until posts.length()) {
            val post = posts.optJSONObject(index) ?: continue
            // Posts with no id are dropped, and so are entries that are not objects.
            val card = profileFeedCard(post) ?: continue
            add(card)
        }
    }
}

/** Accepts both the camelCase and snake_case key shapes. */
internal fun profileFeedCard(json: JSONObject): FeedCard? {
    val id = json.text("id")
    if (id.isEmpty()) return null
    val media = json.optJSONArray("media")
    val urls = mutableListOf<String>()
    // Holds each kept item's aspect ratio, width over height, for example 1080×1350 gives 0.8.
    // Items without both dimensions get 1.
    val flags = mutableListOf<Float>()
    var firstWidth = 0
    var firstHeight = 0
    if (media != null) {
        for (index in 0 until media.length()) {
            val item = media.optJSONObject(index) ?: continue
            val url = item.text("url")
            if (url.isEmpty()) continue
            val width = item.int("width")
            val height = item.int("height")
            // Only the first item that has a URL sets the post's image size.
            if (urls.isEmpty()) {
                firstWidth = width
                firstHeight = height
            }
            urls += url
            flags += if (width > 0 && height > 0) width.toFloat() / height else 1f
        }
    }
    val displayName = json.text("username", "name").ifBlank { "Пользователь" }
    val firstUrl = urls.firstOrNull().orEmpty()
    // The kind is always "photo", and the comment and view counts are zero. The album shows as a
    // carousel only when there are two or more URLs and "layout" is not "grid", in any case.
    val post = ChannelPost(
        id = id,
        text = json.text("caption", "text"),
        kind = "photo",
        fileName = "",
        createdAtMillis = json.epoch("createdAt", "created_at"),
        likeCount = json.int("likeCount", "like_count").coerceAtLeast(0),
        commentCount = 0,
        viewCount = 0,
        groupId = "",
        albumCount = urls.size,
        likedByMe = json.bool("likedByMe", "liked_by_me") == true,
        mediaUrls = urls,
        photoUrl = firstUrl,
        imageWidth = firstWidth,
        imageHeight = firstHeight,
        albumCarousel = urls.size > 1 && !json.text("layout").equals("grid", true),
        mediaAspects = flags,
        profile = true,
    )
    return FeedCard(
        channelId = "",
        channelName = displayName,
        avatarUrl = json.text("avatarUrl", "avatar_url"),
        post = post,
    )
}

internal fun JSONObject.text(vararg keys: String): String {
    for (key in keys) {
        if (!has(key) || isNull(key)) continue
        // A present value that is not a string, number or boolean (an array or object) returns ""
        // at once, without trying the later keys.
        return when (val value = get(key)) {
            is String -> value.trim()
            is Number, is Boolean -> value.toString()
            else -> ""
        }
    }
    return ""
}

internal fun JSONObject.bool(vararg keys: String): Boolean? {
    for (key in keys) {
        if (!has(key) || isNull(key)) continue
        // A number counts as true when it is nonzero after truncation, so 0.5 is false. An
        // unrecognised string returns null without trying the later keys.
        return when (val value = get(key)) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> when (value.lowercase(Locale.US)) {
                "1", "true", "yes" -> true
                "0", "false", "no" -> false
                else -> null
            }

            else -> null
        }
    }
    return null
}

internal fun JSONObject.double(vararg keys: String): Double {
    for (key in keys) {
        if (!has(key) || isNull(key)) continue
        // Unlike text and bool, an unparsable string or another type moves on to the next key.
        return when (val value = get(key)) {
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull() ?: continue
            else -> continue
        }
    }
    return 0.0
}

internal fun JSONObject.long(vararg keys: String): Long {
    for (key in keys) {
        if (!has(key) || isNull(key)) continue
        return when (val value = get(key)) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull() ?: continue
            else -> continue
        }
    }
    return 0L
}

internal fun JSONObject.int(vararg keys: String): Int {
    for (key in keys) {
        if (!has(key) || isNull(key)) continue
        // Strings are parsed as doubles and then truncated, so "12.9" gives 12.
        return when (val value = get(key)) {
            is Number -> value.toInt()
            is String -> value.toDoubleOrNull()?.toInt() ?: continue
            else -> continue
        }
    }
    return 0
}

internal fun JSONObject.strings(vararg keys: String): List<String> {
    for (key in keys) {
        // A key whose value is not an array is skipped. Array elements are read with optString,
        // trimmed, and empty ones are dropped.
        val values = optJSONArray(key) ?: continue
        return buildList {
            for (index in 0 until values.length()) {
                val value = values.optString(index).trim()
                if (value.isNotEmpty()) add(value)
            }
        }
    }
    return emptyList()
}

internal fun JSONObject.epoch(vararg keys: String): Long {
    for (key in keys) {
        if (!has(key) || isNull(key)) continue
        val millis = when (val value = get(key)) {
            is Number -> value.toLong().let { if (it > 10_000_000_000L) it else it * 1000L }
            is String -> DialogText.millis(value)
            else -> continue
        }
        // A value that is not above 946_684_800_000 ms, including a failed parse, is rejected, and
        // the next key is tried.
        if (millis > 946_684_800_000L) return millis
    }
    return 0L
}
