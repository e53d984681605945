/*
 * Rows for a contact list: section headers, empty-state titles, and people with status, online and
 * canAdd flags.
 */
package org.dalratra.inbox

import org.dalratra.net.ServerUser

sealed class ContactRow {
    data class Header(val title: String) : ContactRow()
    data class Empty(val title: String) : ContactRow()
    data class Person(
        val user: ServerUser,
        val status: String,
        val online: Boolean,
        val canAdd: Boolean,
    ) : ContactRow()
}
