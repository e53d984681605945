package org.dalratra.inbox

import org.dalratra.net.AccountSession

object ChatPeerPlates {
    /** Peer id of the support dialog. */
    const val SUPPORT_ID = "support-mchat-dev"

    /** True only for one current-user-to-one-person conversation. */
    fun direct(peerId: String): Boolean {
        val me = AccountSession.userId
        // Excludes the current user, ids prefixed "cloud:", and any id starting with "ch".
        return peerId.isNotEmpty() && peerId != me &&
            !peerId.startsWith("cloud:") && !peerId.startsWith("ch")
    }
}
