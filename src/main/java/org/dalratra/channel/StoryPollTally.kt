/*
 * Turns a JSON poll response into vote counts keyed by option index plus the viewer's own vote;
 * options with no entry read as zero.
 */
package org.dalratra.channel

import org.json.JSONObject

/** Poll results for one poll sticker. counts is indexed by option. */
data class StoryPollTally(
    val counts: Map<Int, Int>,
    val mine: Int?,
) {
    val total: Int get() = counts.values.sum()
    fun votes(index: Int): Int = counts[index] ?: 0

    companion object {
        fun parse(body: String): StoryPollTally {
            val json = JSONObject(body)
            val counts = json.optJSONObject("counts") ?: JSONObject()
            val map = HashMap<Int, Int>()
            // Keys that are not integers are skipped; without a counts object the map is empty and
            // total is 0.
            for (key in counts.keys()) {
                key.toIntOrNull()?.let { map[it] = counts.optInt(key) }
            }
            val mine =
                when {
                    // myVote is preferred over my_vote; null or absent in both gives no vote.
                    json.has("myVote") && !json.isNull("myVote") -> json.optInt("myVote")
                    json.has("my_vote") && !json.isNull("my_vote") -> json.optInt("my_vote")
                    else -> null
                }
            return StoryPollTally(map, mine)
        }
    }
}
