package org.dalratra.channel

/** One author in the story strip: the own bubble first, then each author with live stories. */
data class StoryBubble(
    val userId: String,
    val title: String,
    val avatarUrl: String,
    val mine: Boolean,
    val stories: List<StoryItem>,
) {
    /** The ring turns grey once every story of the author has been seen. */
    val viewed: Boolean get() = stories.isNotEmpty() && stories.all { it.viewed }
}
