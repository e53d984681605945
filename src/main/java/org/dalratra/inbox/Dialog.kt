package org.dalratra.inbox

/** One conversation as the list sees it. */
data class Dialog(
    val id: String,
    val name: String,
    val initials: String,
    val avatarUrl: String,
    val preview: String,
    val time: String,
    val sortAt: Long,
    val premium: Boolean,
    val color: Int,
    val unread: Int = 0,
    val reactions: Int = 0,
    val status: String = "",
    val online: Boolean = false,
    val channel: Boolean = false,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val actions: Boolean = true,
    val cloud: Boolean = false,
    val subscribed: Boolean = true,
)
