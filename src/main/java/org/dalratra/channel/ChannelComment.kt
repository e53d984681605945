/*
 * Holds one channel comment and maps server JSON into comments. parseList accepts a bare array or
 * an object with a comments array. parseOne accepts an object with or without a comment wrapper.
 * Both map fields through parse, which passes camelCase and snake_case key names.
 */
package org.dalratra.channel

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.dalratra.net.ServerException

data class ChannelComment(
    val id: String,
    val userId: String,
    val username: String,
    val avatarUrl: String,
    val text: String,
    val createdAt: String
) {
    companion object {
        fun parseList(body: String): List<ChannelComment> {
            // Only the first JSON value is read; a root that is neither array nor object yields an
            // empty list.
            val value = JSONTokener(body).nextValue()
            val array = when (value) {
                is JSONArray -> value
                is JSONObject -> value.optJSONArray("comments") ?: JSONArray()
                else -> JSONArray()
            }
            return buildList {
                for (i in 0 until array.length()) {
                    // Non-object entries are skipped, and entries that parse rejects are dropped,
                    // not reported.
                    val item = array.optJSONObject(i) ?: continue
                    parse(item)?.let { add(it) }
                }
            }
        }

        fun parseOne(body: String): ChannelComment {
            val root = JSONObject(body)
            // Without a comment key, the root object itself is taken as the comment.
            val item = root.optJSONObject("comment") ?: root
            return parse(item) ?: throw ServerException("Сервер не вернул комментарий")
        }

        private fun parse(item: JSONObject): ChannelComment? {
            val id = item.text("id")
            val text = item.text("text")
            // An item is rejected only when both id and text are empty; a blank id then falls back
            // to the text.
            if (id.isEmpty() && text.isEmpty()) return null
            return ChannelComment(
                id = id.ifBlank { text },
                userId = item.text("userId", "user_id"),
                username = item.text("username", "name"),
                avatarUrl = item.text("avatarUrl", "avatar_url"),
                text = text,
                createdAt = item.text("createdAt", "created_at")
            )
        }
    }

    /**
     * Trimmed username, or a fixed fallback label when it is blank.
     */
    val displayName: String
        get() = username.trim().ifBlank { "Участник" }
}
