/*
 * Records whether a user is online, plus their last-seen time in milliseconds.
 */
package org.dalratra.net

data class UserPresence(val online: Boolean, val lastSeenMillis: Long)
