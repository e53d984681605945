/*
 * Models one story and builds it from loosely typed JSON: parseMine accepts a bare array or an
 * object with a stories array, parseArray walks it, and parse maps each object, trying camelCase
 * keys before snake_case ones. Dates become epoch milliseconds, with 0 meaning missing or
 * unreadable.
 */
package org.dalratra.channel

import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Одна история. */
data class StoryItem(
    val id: String,
    val userId: String,
    val mediaUrl: String,
    val mediaType: String, // "photo" | "video"
    val viewed: Boolean,
    val createdAtMillis: Long = 0,
    val expiresAtMillis: Long = 0,
    val liked: Boolean = false,
    val overlays: List<StoryOverlay> = emptyList(),
) {
    /**
     * Case-insensitive substring test, so video/mp4 counts too.
     */
    val isVideo: Boolean get() = mediaType.lowercase(Locale.US).contains("video")

    /** Как давно создана — «5 мин», «3 ч». */
    fun timeAgo(): String {
        if (createdAtMillis <= 0) return ""
        // Future timestamps clamp to 0 and read as just now; division floors, e.g. 7,500,000 ms
        // gives 2 h.
        val diff = (System.currentTimeMillis() - createdAtMillis).coerceAtLeast(0)
        return when {
            diff < 60_000 -> "только что"
            diff < 3_600_000 -> "${diff / 60_000} мин"
            diff < 86_400_000 -> "${diff / 3_600_000} ч"
            else -> "${diff / 86_400_000} д"
        }
    }

    companion object {
        /** Ответ со списком историй — массив, либо `{"stories":[...]}`. */
        fun parseMine(body: String): List<StoryItem> = when (val v = JSONTokener(body).nextValue()) {
            is JSONArray -> parseArray(v)
            is JSONObject -> parseArray(v.optJSONArray("stories") ?: JSONArray())
            else -> emptyList()
        }

        /**
         * Non-object entries and entries without an id are skipped.
         */
        fun parseArray(array: JSONArray): List<StoryItem> =
            (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(::parse) }

        fun parse(item: JSONObject): StoryItem? {
            // Without an id the story is rejected; other fields take defaults.
            val id = item.str("id"); if (id.isEmpty()) return null
            val overlays = overlaysOf(item)
            return StoryItem(
                id = id,
                userId = item.str("userId", "user_id"),
                mediaUrl = item.str("mediaUrl", "media_url"),
                mediaType = item.str("mediaType", "media_type").ifBlank { "photo" },
                viewed = item.flag("viewed"),
                createdAtMillis = parseEpoch(item.str("createdAt", "created_at")),
                expiresAtMillis = parseEpoch(item.str("expiresAt", "expires_at")),
                liked = item.flag("liked") || item.flag("likedByMe") || item.flag("liked_by_me"),
                overlays = overlays,
            )
        }

        // Разбор ISO-8601 в миллисекунды. 0 при провале —
        // гарантируем, что битая дата не ломает разбор всей истории.
        private fun parseEpoch(raw: String): Long {
            val s = raw.trim(); if (s.isEmpty()) return 0
            // Space separators become T; frac is everything after the date, where a minus can only
            // be a negative offset, so Z is appended only when no zone is given.
            val norm = if (s.contains("T")) s else s.replace(' ', 'T')
            val frac = if (norm.length > 11) norm.substring(11) else ""
            val withZone = if (norm.endsWith("Z") || norm.contains("+") || frac.contains("-")) norm else "${norm}Z"
            // Return exits parseEpoch from the inline lambda on success; a failure falls through
            // to the next format, then 0.
            runCatching { return OffsetDateTime.parse(withZone).toInstant().toEpochMilli() }
            runCatching { return Instant.parse(withZone).toEpochMilli() }
            return 0
        }
    }
}
