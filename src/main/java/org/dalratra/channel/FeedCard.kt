/*
 * Holds a channel's id, name and avatar URL together with one of its posts.
 */
package org.dalratra.channel

data class FeedCard(
    val channelId: String,
    val channelName: String,
    val avatarUrl: String,
    val post: ChannelPost,
)
