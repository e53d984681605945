/*
 * Holds one batch of server messages, a flag for more, and a nullable cursor.
 */
package org.dalratra.net

data class MessagePage(
    val messages: List<ServerMessage>,
    val hasMore: Boolean,
    val nextCursor: String?,
)
