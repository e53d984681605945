/*
 * Turns a story-feed JSON body into one group per user, each holding that user's parsed story
 * items. StoryItem.parseArray parses each row's stories.
 */
package org.dalratra.channel

import org.json.JSONArray
import org.json.JSONObject

data class StoryGroup(
    val userId: String,
    val username: String,
    val avatarUrl: String,
    val stories: List<StoryItem>,
) {
    companion object {
        fun parseFeed(body: String): List<StoryGroup> {
            // A body that is not valid JSON, or has no `feed` array, gives an empty list instead
            // of throwing.
            val root = runCatching { JSONObject(body) }.getOrNull() ?: return emptyList()
            val array = root.optJSONArray("feed") ?: return emptyList()
            return buildList {
                for (index in 0 until array.length()) {
                    val row = array.optJSONObject(index) ?: continue
                    val userId = row.str("userId", "user_id")
                    val items = StoryItem.parseArray(row.optJSONArray("stories") ?: JSONArray())
                    // Rows without a user id, or whose stories all fail to parse, are skipped, so
                    // every returned group has at least one story.
                    if (userId.isEmpty() || items.isEmpty()) continue
                    add(
                        StoryGroup(
                            userId,
                            row.str("username", "name"),
                            row.str("avatarUrl", "avatar_url"),
                            items,
                        ),
                    )
                }
            }
        }
    }
}
