/*
 * Reads loosely typed JSON: str and num try several key spellings, flag one key, and a missing or
 * null key counts as absent; overlaysOf extracts the overlay array, even from a string.
 */
package org.dalratra.channel

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Оверлеи историй приходят массивом либо строкой-JSON. */
internal fun overlaysOf(item: JSONObject): List<StoryOverlay> {
    val raw: Any = when {
        item.has("textOverlays") && !item.isNull("textOverlays") -> item.get("textOverlays")
        item.has("text_overlays") && !item.isNull("text_overlays") -> item.get("text_overlays")
        else -> return emptyList()
    }
    val arr = when (raw) {
        is JSONArray -> raw
        is String -> runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        else -> return emptyList()
    }
    return StoryOverlay.parse(arr)
}

@Throws(JSONException::class)
internal fun JSONObject.num(keys: Array<String>, fallback: Float): Float {
    for (k in keys) {
        if (!has(k) || isNull(k)) continue
        val v = get(k)
        // An unparsable string does not end the search; the next key is tried.
        when (v) {
            is Number -> return v.toFloat()
            is String -> v.toFloatOrNull()?.let { return it }
        }
    }
    return fallback
}

/** Строковое значение поля: число/булево → строка; иначе пусто. Пробелы по краям срезает. */
internal fun JSONObject.str(vararg keys: String): String {
    for (k in keys) {
        if (!has(k) || isNull(k)) continue
        // The first present key decides even if its value is an object, which yields an empty
        // string.
        return when (val v = get(k)) {
            is String -> v.trim()
            is Number, is Boolean -> v.toString()
            else -> ""
        }
    }
    return ""
}

internal fun JSONObject.flag(key: String): Boolean {
    if (!has(key) || isNull(key)) return false
    return when (val v = get(key)) {
        is Boolean -> v
        is Number -> v.toInt() != 0
        is String -> v.equals("true", true) || v == "1"
        else -> false
    }
}
