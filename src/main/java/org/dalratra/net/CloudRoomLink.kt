/*
 * Holds a titled room URL; token and creation time default to empty strings.
 */
package org.dalratra.net

data class CloudRoomLink(
    val id: String,
    val url: String,
    val title: String,
    val token: String = "",
    val createdAt: String = "",
)
