/*
 * Holds two independent blocking flags, blockedByMe and blockedMe, both defaulting to false.
 */
package org.dalratra.inbox

data class ChatBlockRelation(
    val blockedByMe: Boolean = false,
    val blockedMe: Boolean = false,
)
