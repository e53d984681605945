/*
 * Holds five privacy preference strings, writes them to JSON under camelCase keys, and reads them
 * back from JSON.
 */
package org.dalratra.net

import org.json.JSONObject

data class PrivacySettings(
    val phone: String = "",
    val lastSeen: String = "",
    val photo: String = "",
    val calls: String = "",
    val forwarding: String = "",
) {
    fun json(): JSONObject = JSONObject()
        .put("phone", phone)
        .put("lastSeen", lastSeen)
        .put("photo", photo)
        .put("calls", calls)
        .put("forwarding", forwarding)

    companion object {
        // A null object yields null rather than defaults; lastSeen alone also accepts the
        // snake_case key last_seen.
        fun parse(obj: JSONObject?): PrivacySettings? = obj?.let {
            PrivacySettings(
                phone = it.text("phone"),
                lastSeen = it.text("lastSeen", "last_seen"),
                photo = it.text("photo"),
                calls = it.text("calls"),
                forwarding = it.text("forwarding"),
            )
        }
    }
}
