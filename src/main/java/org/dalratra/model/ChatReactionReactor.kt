/*
 * Pairs a user id with a reaction; username and avatar default empty.
 */
package org.dalratra.model

data class ChatReactionReactor(
    val userId: String,
    val reaction: String,
    val username: String = "",
    val avatarUrl: String = "",
)
