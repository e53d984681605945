package org.dalratra.net

import org.json.JSONObject
import org.dalratra.inbox.DialogText

/**
 * Checks the root first, then the wrapper objects in list order. The first one with any like or
 * count key wins; an absent wrapper is skipped. If none match, ServerException is thrown.
 */
internal fun parseChannelLike(raw: String): Pair<Boolean, Int> {
    val root = JSONObject(raw)
    val objects = listOf(
        root,
        root.optJSONObject("result"),
        root.optJSONObject("data"),
        root.optJSONObject("message"),
        root.optJSONObject("like")
    )
    for (obj in objects) {
        if (obj == null) continue
        val hasLiked = obj.has("liked") || obj.has("likedByMe") || obj.has("liked_by_me")
        val hasCount = obj.has("likeCount") || obj.has("like_count")
        if (!hasLiked && !hasCount) continue
        val likedValue = when {
            obj.has("liked") -> obj.opt("liked")
            obj.has("likedByMe") -> obj.opt("likedByMe")
            else -> obj.opt("liked_by_me")
        }
        // Only true, 1, "true" and "1" count as liked; anything else, including a missing flag, is
        // false.
        val liked = likedValue == true ||
                likedValue == 1 ||
                likedValue == "true" ||
                likedValue == "1"
        // An explicit JSON null or non-numeric count becomes 0, and a negative count is raised to
        // 0.
        val rawCount = obj.opt("likeCount") ?: obj.opt("like_count")
        val count = when (rawCount) {
            is Number -> rawCount.toInt()
            is String -> rawCount.toIntOrNull() ?: 0
            else -> 0
        }
        return liked to count.coerceAtLeast(0)
    }
    throw ServerException("Сервер не подтвердил лайк")
}

internal fun JSONObject.stringList(vararg keys: String): List<String> {
    for (name in keys) {
        // The first key holding an array wins even if it yields nothing; later keys are not tried.
        val array = optJSONArray(name) ?: continue
        return buildList {
            for (index in 0 until array.length()) {
                val value = array.optString(index).trim()
                // A JSON null item reads as the string "null", so it is dropped here with blanks.
                if (value.isNotEmpty() && value != "null") add(value)
            }
        }
    }
    return emptyList()
}

internal fun JSONObject.text(vararg keys: String): String {
    for (name in keys) {
        if (!has(name) || isNull(name)) continue
        // A non-null object or array under the first present key returns "" without trying later
        // keys.
        return when (val value = opt(name)) {
            is String -> value
            is Number, is Boolean -> value.toString()
            else -> ""
        }
    }
    return ""
}

// Values that are neither numbers nor numeric strings fall through to the next key.
internal fun JSONObject.int(vararg keys: String): Int {
    for (name in keys) {
        if (!has(name) || isNull(name)) continue
        when (val value = opt(name)) {
            is Number -> return value.toInt()
            is String -> value.toDoubleOrNull()?.let { return it.toInt() }
        }
    }
    return 0
}

internal fun JSONObject.long(vararg keys: String): Long {
    for (name in keys) {
        if (!has(name) || isNull(name)) continue
        when (val value = opt(name)) {
            is Number -> return value.toLong()
            is String -> value.toDoubleOrNull()?.let { return it.toLong() }
        }
    }
    return 0L
}

internal fun JSONObject.double(vararg keys: String): Double {
    for (name in keys) {
        if (!has(name) || isNull(name)) continue
        when (val value = opt(name)) {
            is Number -> return value.toDouble()
            is String -> value.toDoubleOrNull()?.let { return it }
        }
    }
    return 0.0
}

internal fun JSONObject.epochMillis(vararg keys: String): Long {
    for (name in keys) {
        if (!has(name) || isNull(name)) continue
        // A value at or below the cutoff, such as 0, falls through to the next key.
        val value = when (val raw = opt(name)) {
            is Number -> epoch(raw.toLong())
            is String -> DialogText.millis(raw)
            else -> 0L
        }
        // Only accept timestamps after 2000-01-01
        if (value > 946_684_800_000L) return value
    }
    return 0L
}

// Treats small values as seconds and converts them to milliseconds
private fun epoch(value: Long): Long = if (value > 10_000_000_000L) value else value * 1000L
