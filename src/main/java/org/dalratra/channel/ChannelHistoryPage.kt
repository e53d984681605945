package org.dalratra.channel

/** One page of channel history: the cards, whether older ones follow, and the cursor to ask from. */
data class ChannelHistoryPage(
    val posts: List<ChannelPost>,
    val hasMore: Boolean,
    val nextCursor: String?,
)
