/*
 * Converts a story sticker between this data object and overlay JSON. toJson writes the core
 * fields every time and adds poll options, mention id and sticker style only when they apply. The
 * parse overloads read that JSON back, accepting camelCase or snake_case keys and filling blank or
 * missing values with the constructor defaults. The array overload skips entries that are not
 * objects and hands each object to the single-object parse.
 */
package org.dalratra.channel

import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * One viewer-facing story sticker (text, poll, question, clock, mention, …), read from and
 * written to overlay JSON.
 */
data class StoryOverlay(
    val id: String,
    val text: String,
    val colorHex: String = "#FFFFFF",
    val fontName: String = "System",
    val fontSize: Float = 28f,
    val x: Float = 0.5f,
    val y: Float = 0.5f,
    val scale: Float = 1f,
    val rotation: Float = 0f,
    val kind: String = "text",
    val pollOptions: List<String> = emptyList(),
    val mentionUserId: String = "",
    /** Sticker frame 0..4 for poll/question/clock. */
    val stickerStyle: Int = 0
) {
    fun toJson(): JSONObject {
        val o = JSONObject()
            .put("id", id)
            .put("text", text)
            .put("colorHex", colorHex)
            .put("fontName", fontName)
            .put("fontSize", fontSize)
            .put("x", x)
            .put("y", y)
            .put("scale", scale)
            .put("rotation", rotation)
            .put("kind", kind.ifBlank { "text" })
        // An empty options list writes no key, and parse then yields an empty list.
        if (pollOptions.isNotEmpty()) o.put("pollOptions", JSONArray(pollOptions))
        if (mentionUserId.isNotEmpty()) o.put("mentionUserId", mentionUserId)
        // Other kinds omit stickerStyle, so parsing them back gives style 0.
        if (kind == "poll" || kind == "question" || kind == "clock") {
            o.put("stickerStyle", stickerStyle)
        }
        return o
    }

    companion object {
        fun parse(array: JSONArray): List<StoryOverlay> {
            val out = mutableListOf<StoryOverlay>()
            for (i in 0 until array.length()) {
                // Entries that are not objects are dropped, so the result can be shorter than the
                // array.
                val o = array.optJSONObject(i) ?: continue
                out.add(parse(o))
            }
            return out
        }

        fun parse(o: JSONObject): StoryOverlay {
            val opts = mutableListOf<String>()
            // The camelCase key wins over snake_case. Options that are blank after trimming are
            // dropped, so ["Yes", " ", ""] parses to ["Yes"].
            val arr = o.optJSONArray("pollOptions") ?: o.optJSONArray("poll_options")
            if (arr != null) {
                for (j in 0 until arr.length()) {
                    val t = arr.optString(j).trim()
                    if (t.isNotEmpty()) opts.add(t)
                }
            }
            // An explicit JSON null counts as absent. The value is then clamped to 0..4 below, so
            // 7 becomes 4 and -1 becomes 0.
            val stickerStyle = when {
                o.has("stickerStyle") && !o.isNull("stickerStyle") -> o.optInt("stickerStyle")
                o.has("sticker_style") && !o.isNull("sticker_style") -> o.optInt("sticker_style")
                else -> 0
            }
            // A blank id gets a random UUID. kind is lowercased with Locale.US, so "Poll" matches
            // the "poll" check in toJson.
            return StoryOverlay(
                id = o.str("id").ifBlank { UUID.randomUUID().toString() },
                text = o.str("text"),
                colorHex = o.str("colorHex", "color_hex").ifBlank { "#FFFFFF" },
                fontName = o.str("fontName", "font_name").ifBlank { "System" },
                fontSize = o.num(arrayOf("fontSize", "font_size"), 28f),
                x = o.num(arrayOf("x"), 0.5f),
                y = o.num(arrayOf("y"), 0.5f),
                scale = o.num(arrayOf("scale"), 1f),
                rotation = o.num(arrayOf("rotation"), 0f),
                kind = o.str("kind").ifBlank { "text" }.lowercase(Locale.US),
                pollOptions = opts,
                mentionUserId = o.str("mentionUserId", "mention_user_id"),
                stickerStyle = stickerStyle.coerceIn(0, 4)
            )
        }
    }
}
