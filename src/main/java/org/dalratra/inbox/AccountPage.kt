package org.dalratra.inbox

import org.dalratra.net.ServerUser

/**
 * Unknown keys read as an empty string, and "relationship" reads relationshipStatus.
 */
fun ServerUser.accountField(key: String): String {
    return when (key) {
        "username" -> username
        "login" -> login
        "phone" -> phone
        "country" -> country
        "city" -> city
        "birthDate" -> birthDate
        "relationship" -> relationshipStatus
        "about" -> about
        else -> ""
    }
}

/**
 * An unknown key returns this same user unchanged, so the edit is silently dropped.
 */
fun ServerUser.withAccountField(key: String, value: String): ServerUser {
    return when (key) {
        "username" -> copy(username = value)
        "login" -> copy(login = value)
        "phone" -> copy(phone = value)
        "country" -> copy(country = value)
        "city" -> copy(city = value)
        "birthDate" -> copy(birthDate = value)
        "relationship" -> copy(relationshipStatus = value)
        "about" -> copy(about = value)
        else -> this
    }
}
