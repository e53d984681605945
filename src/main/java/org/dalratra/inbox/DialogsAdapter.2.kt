package org.dalratra.inbox

import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerUser

/**
 * For call rows, out is true only when both ids are non-empty and equal. Non-call rows pass null,
 * so the preview is built without a direction.
 */
fun ServerUser.toDialog(unread: Int = 0): Dialog {
    val name = displayName
    val isCallRow = lastMessageKind.equals("call", true) || lastMessage.contains("call|")
    val me = AccountSession.userId
    val out = if (isCallRow) {
        lastMessageFromUserId.isNotEmpty() && me.isNotEmpty() && lastMessageFromUserId == me
    } else null
    return Dialog(
        id = id,
        name = name,
        initials = DialogText.initials(name),
        avatarUrl = ServerApi.absolute(avatarUrl),
        preview = DialogText.preview(lastMessage, lastMessageKind, lastMessageFileName, out, lastMessageForwardedFrom),
        time = DialogText.time(lastMessageAt),
        sortStamp = DialogText.millis(lastMessageAt),
        online = isPremium,
        color = DialogText.color(id),
        unread = unread,
        unreadReactions = unreadReactions,
    )
}
