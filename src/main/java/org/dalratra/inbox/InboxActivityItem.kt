/*
 * Turns inbox activity JSON into immutable items and shapes them for display. parseList accepts
 * either a bare array or an object holding an "items" array, skips entries that are not objects,
 * and builds each item through parse, which supplies fallback ids and types; fromJson sends a
 * single object through the same parse. Each item works out a relative age label and an action
 * sentence from its own fields every time they are read, using the device clock. sections then
 * sorts a list into today, yesterday and older groups by calendar day, keeping input order inside
 * each group and dropping empty groups.
 */
package org.dalratra.inbox

import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

data class InboxActivityItem(
    val id: String,
    val type: String,
    val createdAtMillis: Long,
    val userId: String,
    val username: String,
    val avatarUrl: String,
    val storyMediaUrl: String,
    val channelId: String,
    val channelName: String,
    val pollOption: String,
    val answer: String,
    val commentText: String,
    val messageId: String,
) {
    val timeAgo: String
        get() {
            // This is computed on each read, so the label changes as time passes. A zero or
            // negative timestamp gives an empty string.
            if (createdAtMillis <= 0L) return ""
            // Integer division truncates. For example, 150 s gives 2 minutes and 7199 s gives 1
            // hour. A future timestamp makes sec negative, so it lands in the first branch.
            val sec = (System.currentTimeMillis() - createdAtMillis) / 1000L
            return when {
                sec < 60L -> "только что"
                sec < 3600L -> "${sec / 60L} мин"
                sec < 86400L -> "${sec / 3600L} ч"
                else -> "${sec / 86400L} д"
            }
        }

    val actionText: String
        get() {
            val channel = channelName.trim()
            // Unknown types, including the "like" default set by parse, fall through to the else
            // branch.
            return when (type) {
                "question" -> {
                    val a = answer.trim()
                    if (a.isEmpty()) "ответил(а) на вопрос" else "ответил(а) на вопрос: «$a»"
                }
                "story_reply" -> {
                    val a = answer.trim()
                    if (a.isEmpty()) "ответил(а) на вашу историю" else "ответил(а) на вашу историю: «$a»"
                }
                "channel_comment" -> {
                    val intro =
                        if (channel.isEmpty()) "прокомментировал(а)"
                        else "прокомментировал(а) в «$channel»"
                    // A blank commentText falls back to answer. The quoted part is left out only
                    // when both are blank.
                    val comment = commentText.trim().ifEmpty { answer.trim() }
                    if (comment.isEmpty()) intro else "$intro: «$comment»"
                }
                "channel_join_request" ->
                    if (channel.isEmpty()) "хочет вступить в закрытый канал"
                    else "хочет вступить в «$channel»"
                "channel_like" ->
                    if (channel.isEmpty()) "лайкнул(а) пост в канале"
                    else "лайкнул(а) пост в «$channel»"
                "poll" -> {
                    val opt = pollOption.trim()
                    if (opt.isEmpty()) "ответил(а) на опрос" else "ответил(а) на опрос: $opt"
                }
                "channel_join_declined" ->
                    if (channel.isEmpty()) "отклонил(а) вашу заявку в канал"
                    else "отклонил(а) вашу заявку в «$channel»"
                "channel_join_approved" ->
                    if (channel.isEmpty()) "одобрил(а) вашу заявку в канал"
                    else "одобрил(а) вашу заявку в «$channel»"
                else -> "понравилась ваша история"
            }
        }

    companion object {
        fun parseList(body: String): List<InboxActivityItem> {
            // An unparsable body becomes null and then an empty array, so malformed JSON yields an
            // empty list instead of throwing.
            val root = runCatching { JSONTokener(body).nextValue() }.getOrNull()
            val arr = when (root) {
                is JSONArray -> root
                is JSONObject -> root.optJSONArray("items") ?: JSONArray()
                else -> JSONArray()
            }
            val out = ArrayList<InboxActivityItem>()
            for (i in 0 until arr.length()) {
                // Skipped entries still advance i, so a fallback id carries the entry's position
                // in the original array.
                val o = arr.optJSONObject(i) ?: continue
                out.add(parse(o, i))
            }
            return out
        }

        fun sections(items: List<InboxActivityItem>): List<Pair<String, List<InboxActivityItem>>> {
            if (items.isEmpty()) return emptyList()
            val cal = Calendar.getInstance()
            // The day key is year*1000 + day-of-year. Day-of-year never exceeds 366, so keys are
            // distinct per day; year Y, day 45 gives Y*1000+45.
            val today = cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR)
            // Calendar rolls across the year boundary. On the first day of a year, yesterday's key
            // uses the previous year and its last day.
            cal.add(Calendar.DAY_OF_YEAR, -1)
            val yesterday = cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR)
            val todayItems = ArrayList<InboxActivityItem>()
            val yesterdayItems = ArrayList<InboxActivityItem>()
            val olderItems = ArrayList<InboxActivityItem>()
            for (item in items) {
                val key = dayKey(item.createdAtMillis)
                when {
                    key == today -> todayItems.add(item)
                    key == yesterday -> yesterdayItems.add(item)
                    else -> olderItems.add(item)
                }
            }
            // The third group takes everything else, including items without a timestamp and items
            // dated in the future.
            return listOf(
                "Сегодня" to todayItems,
                "Вчера" to yesterdayItems,
                "Неделю назад" to olderItems,
            ).filter { it.second.isNotEmpty() }
        }

        /**
         * The fixed index 0 means fallback ids built here cannot be told apart by position.
         */
        fun fromJson(obj: JSONObject): InboxActivityItem = parse(obj, 0)

        private fun parse(obj: JSONObject, index: Int): InboxActivityItem {
            // A missing or empty type is stored as "like".
            val type = obj.str("type").ifEmpty { "like" }
            val createdAt = obj.str("createdAt", "created_at")
            val userId = obj.str("userId", "user_id")
            val rawId = obj.str("id")
            return InboxActivityItem(
                id = rawId.ifEmpty { "$type-$createdAt-$userId-$index" },
                type = type,
                createdAtMillis = DialogText.millis(createdAt),
                userId = userId,
                username = obj.str("username", "name"),
                avatarUrl = obj.str("avatarUrl", "avatar_url"),
                storyMediaUrl = obj.str("storyMediaUrl", "story_media_url", "mediaUrl", "thumbnail"),
                channelId = obj.str("channelId", "channel_id"),
                channelName = obj.str("channelName", "channel_name"),
                pollOption = obj.str("pollOption", "poll_option"),
                answer = obj.str("answer"),
                commentText = obj.str("commentText", "comment_text"),
                messageId = obj.str("messageId", "message_id"),
            )
        }

        private fun dayKey(millis: Long): Int {
            // -1 never matches a real key, so undated items always go to the older group.
            if (millis <= 0L) return -1
            // Calendar.getInstance() uses the device's default time zone. Day boundaries therefore
            // follow local time, the same as the today and yesterday keys in sections.
            val cal = Calendar.getInstance()
            cal.timeInMillis = millis
            return cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR)
        }
    }
}
