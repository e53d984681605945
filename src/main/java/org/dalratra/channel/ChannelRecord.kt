/*
 * ChannelRecord holds one channel's metadata and lets it be merged with a fresher copy, shown as
 * an inbox Dialog row, and written to and read from JSON. The companion parses server or cached
 * bodies, accepting camelCase keys and, for most fields, snake_case alternatives. merging lets
 * partial updates keep already-known fields. toDialog reads AccountSession.userId, so whether the
 * row counts as subscribed depends on the current session.
 */
package org.dalratra.channel

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.dalratra.inbox.Dialog
import org.dalratra.inbox.DialogText
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerException

data class ChannelRecord(
    val id: String,
    val name: String,
    val avatarUrl: String = "",
    val adminUserId: String = "",
    val adminUserIds: List<String> = emptyList(),
    val memberUserIds: List<String> = emptyList(),
    val lastMessage: String = "",
    val lastMessageAt: String = "",
    val lastMessageKind: String = "",
    val lastMessageFileName: String = "",
    val isMember: Boolean? = null,
    val isPrivate: Boolean = false,
    val joinRequested: Boolean = false,
    val joinRequestCount: Int = 0,
    val commentsEnabled: Boolean = true,
    val unreadCount: Int = 0,
    val fromMyList: Boolean = false,
    val username: String = ""
) {
    /** Distinct non-blank members and admins, not counting ids that start with "bot_". */
    val subscriberCount: Int
        get() {
            // A linked set removes duplicates, so an id listed both as a member and as an admin
            // counts once. For example, members [a, bot_x], adminUserId a and adminUserIds [b]
            // give the set {a, bot_x, b}, which counts as 2.
            val ids = linkedSetOf<String>()
            memberUserIds.forEach { if (it.isNotBlank()) ids += it }
            if (adminUserId.isNotBlank()) ids += adminUserId
            adminUserIds.forEach { if (it.isNotBlank()) ids += it }
            return ids.count { !it.startsWith("bot_") }
        }

    fun subscribersLine(): String {
        val n = subscriberCount
        val word = when {
            // This picks the noun form from the last two digits. For example, 1 and 21 take the
            // first form, 3 and 24 the second, and 11, 13 and 25 the third.
            n % 10 == 1 && n % 100 != 11 -> "подписчик"
            n % 10 in 2..4 && (n % 100 !in 11..14) -> "подписчика"
            else -> "подписчиков"
        }
        val kind = if (isPrivate) "закрытый канал" else "канал"
        return "$kind · $n $word"
    }

    fun containsAdmin(userId: String): Boolean {
        // A blank id is never treated as an admin, even when adminUserId is itself blank.
        val id = userId.trim()
        if (id.isEmpty()) return false
        return adminUserId == id || adminUserIds.contains(id)
    }
    fun isSubscribed(userId: String): Boolean =
        when {
            isMember == true -> true
            // An explicit isMember answer takes precedence over the member lists.
            isMember == false -> false
            // The member lists are only consulted when isMember is null. With an empty userId, the
            // result falls back to fromMyList.
            userId.isNotEmpty() && (containsAdmin(userId) || memberUserIds.contains(userId)) -> true
            else -> fromMyList
        }

    /**
     * This value is passed to Dialog as the ordering key for the row.
     */
    val sortMillis: Long get() = DialogText.millis(lastMessageAt)

    /**
     * A zero unread count in the update keeps the stored count only while lastMessageAt is
     * unchanged. For example, stored 3 and update 0 with the same timestamp give 3, while a newer
     * timestamp gives 0. joinRequested is dropped once the update reports isMember true.
     */
    fun merging(updated: ChannelRecord): ChannelRecord {
        // Blank or empty fields of the update keep the current values; fromMyList stays set
        // once either record has it.
        return updated.copy(
            name = updated.name.ifBlank { name },
            avatarUrl = updated.avatarUrl.ifBlank { avatarUrl },
            adminUserId = updated.adminUserId.ifBlank { adminUserId },
            adminUserIds = updated.adminUserIds.ifEmpty { adminUserIds },
            memberUserIds = updated.memberUserIds.ifEmpty { memberUserIds },
            lastMessage = updated.lastMessage.ifBlank { lastMessage },
            lastMessageAt = updated.lastMessageAt.ifBlank { lastMessageAt },
            lastMessageKind = updated.lastMessageKind.ifBlank { lastMessageKind },
            lastMessageFileName = updated.lastMessageFileName.ifBlank { lastMessageFileName },
            joinRequested = updated.joinRequested && updated.isMember != true,
            unreadCount = if (updated.unreadCount == 0 && unreadCount > 0 &&
                updated.lastMessageAt == lastMessageAt) unreadCount else updated.unreadCount,
            fromMyList = updated.fromMyList || fromMyList
        )
    }

    fun toDialog(): Dialog {
        val title = name.trim().ifBlank { "Канал" }
        val subscribed = isSubscribed(AccountSession.userId)
        // For non-subscribers, a pending join request is shown first, then the private notice,
        // then the subscribe prompt. For subscribers, an empty or "Start messaging" preview is
        // replaced with the generic channel label.
        val preview = when {
            !subscribed && joinRequested -> "Заявка отправлена"
            !subscribed && isPrivate -> "Закрытый канал"
            !subscribed -> "Подписаться"
            else -> DialogText.preview(lastMessage, lastMessageKind, lastMessageFileName)
                .trim().let { if (it.isEmpty() || it == "Start messaging") "Канал" else it }
        }
        // The unread badge is forced to 0 for non-subscribers, so unread counts never show on
        // channels the user has not joined.
        return Dialog(
            id,
            title,
            DialogText.initials(title),
            ServerApi.absolute(avatarUrl),
            preview,
            DialogText.time(lastMessageAt),
            sortMillis,
            false,
            DialogText.color(id),
            if (subscribed) unreadCount else 0
        )
    }

    /**
     * The camelCase keys written here are ones parse reads, so a record survives a round trip.
     * isMember is written only when known, so null stays null after parsing. fromMyList is written
     * but parse takes it from its argument instead.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("avatarUrl", avatarUrl)
        put("adminUserId", adminUserId)
        put("adminUserIds", JSONArray(adminUserIds))
        put("memberUserIds", JSONArray(memberUserIds))
        put("lastMessage", lastMessage)
        put("lastMessageAt", lastMessageAt)
        put("lastMessageKind", lastMessageKind)
        put("lastMessageFileName", lastMessageFileName)
        put("isPrivate", isPrivate)
        put("joinRequested", joinRequested)
        put("joinRequestCount", joinRequestCount)
        put("commentsEnabled", commentsEnabled)
        put("unreadCount", unreadCount)
        put("fromMyList", fromMyList)
        put("username", username)
        isMember?.let { put("isMember", it) }
    }

    companion object {
        /**
         * This returns null without an id. isPrivate and joinRequested are true only when the
         * value is explicitly true, and commentsEnabled is false only when the value is explicitly
         * false. Negative unread counts are raised to 0.
         */
        fun parse(obj: JSONObject, fromMyList: Boolean = false): ChannelRecord? {
            val id = obj.text("id")
            if (id.isEmpty()) return null
            return ChannelRecord(id, obj.text("name"), obj.text("avatarUrl", "avatar_url"),
                obj.text("adminUserId", "admin_user_id"), obj.strings("adminUserIds", "admin_user_ids"),
                obj.strings("memberUserIds", "member_user_ids"),
                obj.text("lastMessage", "last_message"), obj.text("lastMessageAt", "last_message_at"),
                obj.text("lastMessageKind", "last_message_kind"),
                obj.text("lastMessageFileName", "last_message_file_name"),
                obj.bool("isMember", "is_member"), obj.bool("isPrivate", "is_private") == true,
                obj.bool("joinRequested", "join_requested") == true,
                obj.int("joinRequestCount", "join_request_count"),
                obj.bool("commentsEnabled", "comments_enabled") != false,
                obj.int("unreadCount", "unread_count").coerceAtLeast(0), fromMyList, obj.text("username"))
        }

        fun parseList(body: String, fromMyList: Boolean): List<ChannelRecord> {
            // A bare array or an object's "channels" array is accepted, and any other top-level
            // value yields an empty list. Non-object elements and entries without an id are
            // skipped.
            val root = JSONTokener(body).nextValue()
            val array = when (root) {
                is JSONArray -> root
                is JSONObject -> root.optJSONArray("channels") ?: JSONArray()
                else -> JSONArray()
            }
            return buildList { for (i in 0 until array.length()) array.optJSONObject(i)?.let { parse(it, fromMyList)?.let(::add) } }
        }

        fun parseOne(body: String): ChannelRecord {
            val root = JSONObject(body)
            // A "channel" wrapper is unwrapped when present, otherwise the root itself is parsed.
            // A body that is not a JSON object makes JSONObject throw, and a missing id raises
            // ServerException.
            return parse(root.optJSONObject("channel") ?: root) ?: throw ServerException("Сервер не вернул канал")
        }
    }
}
