/*
 * Holds one room message; every field, including the timestamp, is a plain string.
 */
package org.dalratra.net

data class CloudMessage(
    val id: String,
    val roomId: String,
    val sender: String,
    val name: String,
    val text: String,
    val kind: String,
    val fileId: String,
    val createdAt: String,
)
