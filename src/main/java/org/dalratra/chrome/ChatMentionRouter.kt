/*
 * Routes a tapped mention to a screen. A channel found in ChannelStore opens at once. Any other
 * mention is stored in inFlight and resolved through ServerApi, whose callback clears that marker
 * and then opens a chat or channel or shows a toast. The single shared inFlight field makes any
 * tap ignored while a lookup is pending. openChat and openChannel both skip launching when the
 * current activity already shows the same peer or channel.
 */
package org.dalratra.chrome

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import org.dalratra.ChatActivity
import org.dalratra.anim.haptics.IosHaptics
import org.dalratra.channel.ChannelActivity
import org.dalratra.channel.ChannelRecord
import org.dalratra.channel.ChannelStore
import org.dalratra.inbox.InboxStore
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerUser

/** Opens a tapped chat mention in-app: resolves `@login` against the server, and `*channel` from the local store first, then the server. */
object ChatMentionRouter {
    /**
     * Mention awaiting a server reply. While it is non-null, open returns at once, so only one
     * lookup runs at a time.
     */
    private var inFlight: ChatMention? = null

    fun open(mention: ChatMention, activity: Activity) {
        if (inFlight != null) return
        activity.window?.decorView?.let { IosHaptics.impact(it, IosHaptics.Impact.LIGHT) }
        val session = AccountSession.userId

        // A local store hit opens directly and never sets inFlight, so it neither waits on the
        // network nor blocks other taps.
        if (mention is ChatMention.Channel) {
            ChannelStore.byUsername(mention.name)?.let { openChannel(it, activity); return }
        }
        // Set only after the local check, just before the asynchronous request that will reset it.
        inFlight = mention
        when (mention) {
            is ChatMention.User -> ServerApi.userByLogin(mention.login, session) { result ->
                inFlight = null
                // inFlight is already cleared above, so a reply arriving after the activity is
                // destroyed is dropped without leaving taps blocked.
                if (activity.isDestroyed) return@userByLogin
                result.onSuccess { user ->
                    if (user == null) notice(activity, "Пользователь @${mention.login} не найден")
                    else openChat(user, activity)
                }
                result.onFailure { notice(activity, "Не удалось открыть") }
            }
            is ChatMention.Channel -> ServerApi.channelByUsername(mention.name, session) { result ->
                inFlight = null
                if (activity.isDestroyed) return@channelByUsername
                result.onSuccess { channel ->
                    if (channel == null) notice(activity, "Канал *${mention.name} не найден")
                    else openChannel(channel, activity)
                }
                result.onFailure { notice(activity, "Не удалось открыть") }
            }
        }
    }

    private fun openChat(user: ServerUser, activity: Activity) {
        // A mention of the signed-in user shows a toast instead of opening a chat with themselves.
        if (user.id == AccountSession.userId) { notice(activity, "Это вы"); return }
        // Returns when this ChatActivity already shows the same peer, so no duplicate screen is
        // stacked.
        if (activity is ChatActivity && activity.intent.getStringExtra("peer_id") == user.id) return
        InboxStore.markRead(user.id)
        activity.startActivity(Intent(activity, ChatActivity::class.java).apply {
            putExtra("peer_id", user.id)
            putExtra("peer_name", user.displayName)
            putExtra("peer_avatar", ServerApi.absolute(user.avatarUrl))
        })
    }

    private fun openChannel(channel: ChannelRecord, activity: Activity) {
        if (activity is ChannelActivity && activity.intent.getStringExtra("channel_id") == channel.id) return
        // The record, whether from the local store or the server, is applied to ChannelStore
        // before ChannelActivity is launched.
        ChannelStore.apply(channel)
        activity.startActivity(ChannelActivity.intent(activity, channel.id, channel.name))
    }

    private fun notice(activity: Activity, text: String) =
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
}
