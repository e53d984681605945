/*
 * Describes one contact and its story notification mode, with a derived display name and mode
 * label.
 */
package org.dalratra.inbox

data class StoryNotifyPerson(val userId: String, val username: String, val avatarUrl: String, val mode: String) {
    val displayName: String get() = username.trim().ifBlank { "Контакт" }
    val shortTitle: String get() = when (mode) { "sound" -> "Со звуком"; "off" -> "Отключено"; else -> "Без звука" }
}
