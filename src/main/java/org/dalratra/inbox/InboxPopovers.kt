package org.dalratra.inbox

import org.json.JSONObject

/** Lenient string read: takes the first present, non-null key, coercing numbers and
 *  booleans. Nested objects/arrays yield "", as does a missing key. */
internal fun JSONObject.str(vararg keys: String): String {
    for (k in keys) {
        // A JSON null counts as absent, so the next key is tried.
        if (has(k) && !isNull(k)) return when (val v = get(k)) {
            is String -> v
            is Number, is Boolean -> v.toString()
            else -> ""
        }
    }
    return ""
}
