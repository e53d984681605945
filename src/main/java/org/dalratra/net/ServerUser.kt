/*
 * Holds one user as the server describes them: profile fields, a summary of the latest message in
 * the conversation with them, and account flags. The companion parse builds it from a JSONObject,
 * passing both camelCase and snake_case key names for most fields. displayName and isBotAccount
 * derive values from the parsed fields.
 */
package org.dalratra.net

import org.json.JSONObject

/**
 * The first eight fields and isPremium have no defaults. Every other field has one, so code that
 * constructs the class directly may leave those out.
 */
data class ServerUser(
    val id: String,
    val username: String,
    val login: String,
    val avatarUrl: String,
    val lastMessage: String,
    val lastMessageAt: String,
    val lastMessageKind: String,
    val lastMessageFileName: String,
    val lastMessageFromUserId: String = "",
    val lastMessageForwardedFrom: String = "",
    val unreadReactions: Int = 0,
    val isPremium: Boolean,
    val about: String = "",
    val birthDate: String = "",
    val phone: String = "",
    val relationshipStatus: String = "",
    val country: String = "",
    val city: String = "",
    val isContact: Boolean = false,
    val isBot: Boolean = false,
    val privacy: PrivacySettings? = null
) {
    /**
     * Falls back from username to login when username is blank, then to a fixed placeholder when
     * both are blank. For example, username "  " with login "user1" gives "user1".
     */
    val displayName: String
        get() = username.ifBlank { login }.ifBlank { "Без имени" }

    /**
     * An account counts as a bot if the flag is set or if id starts with "bot_" in any letter
     * case. So "BOT_7" is a bot even when isBot is false.
     */
    fun isBotAccount(): Boolean = isBot || id.startsWith("bot_", ignoreCase = true)

    companion object {
        // The premium, contact and bot flags are true if either key spelling holds true.
        // optBoolean gives false for missing keys. optJSONObject yields null when "privacy" is
        // absent.
        fun parse(obj: JSONObject): ServerUser = ServerUser(
            id = obj.text("id"),
            username = obj.text("username"),
            login = obj.text("login"),
            avatarUrl = obj.text("avatarUrl", "avatar_url", "avatarURL", "avatar"),
            lastMessage = obj.text("lastMessage", "last_message"),
            lastMessageAt = obj.text("lastMessageAt", "last_message_at"),
            lastMessageKind = obj.text("lastMessageKind", "last_message_kind"),
            lastMessageFileName = obj.text("lastMessageFileName", "last_message_file_name"),
            lastMessageFromUserId = obj.text("lastMessageFromUserId", "last_message_from_user_id"),
            lastMessageForwardedFrom = obj.text(
                "lastMessageForwardedFrom",
                "last_message_forwarded_from",
                "forwardedFromName",
                "forwarded_from_name"
            ),
            unreadReactions = when {
                // The camelCase key wins. The isNull check keeps an explicit JSON null from being
                // read. The snake_case key is tried only when the camelCase one is missing or
                // null, and neither key gives 0.
                obj.has("unreadReactions") && !obj.isNull("unreadReactions") -> obj.optInt("unreadReactions")
                obj.has("unread_reactions") && !obj.isNull("unread_reactions") -> obj.optInt("unread_reactions")
                else -> 0
            },
            isPremium = obj.optBoolean("isPremium", false) ||
                obj.optBoolean("is_premium", false),
            about = obj.text("about"),
            birthDate = obj.text("birthDate", "birth_date"),
            phone = obj.text("phone"),
            relationshipStatus = obj.text("relationshipStatus", "relationship_status"),
            country = obj.text("country"),
            city = obj.text("city"),
            isContact = obj.optBoolean("isContact", false) || obj.optBoolean("is_contact", false),
            isBot = obj.optBoolean("isBot", false) || obj.optBoolean("is_bot", false),
            privacy = PrivacySettings.parse(obj.optJSONObject("privacy"))
        )
    }
}
