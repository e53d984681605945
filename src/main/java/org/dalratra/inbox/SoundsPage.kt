package org.dalratra.inbox

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView

import org.dalratra.util.AndroidUtilities

/**
 * «Звуки и уведомления»: the in-app banner sound (bell or silence, previewed when chosen), the
 * channel notifications switch and the way to the message sounds page.
 */
class SoundsPage(context: Context, onOpen: (sub: String, title: String) -> Unit) : LinearLayout(context) {

    private lateinit var bell: TextView
    private lateinit var silent: TextView

    init {
        orientation = VERTICAL
        add(SettingsGroup(context).apply {
            row("✉", SettingsColors.red, "Входящие сообщения") { onOpen("message-sounds", "Входящие сообщения") }
        }, 0f)
        add(SettingsGroup(context).apply {
            bell = row("♪", SettingsColors.orange, "Колокольчик") { chooseBanner("bell") }
            silent = row("∅", SettingsColors.indigo, "Без звука") { chooseBanner("none") }
        }, 16f)
        add(SettingsGroup(context).apply {
            toggle("#", SettingsColors.teal, "Уведомления каналов", NotificationPrefs.channelsEnabled()) {
                NotificationPrefs.setEnabled("mchatChannelNotificationsEnabled", it)
            }
        }, 16f)
        mark()
    }

    private fun add(group: SettingsGroup, top: Float) = addView(group,
        LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = AndroidUtilities.dp(top) })

    private fun chooseBanner(sound: String) {
        NotificationPrefs.setBannerSound(sound)
        mark()
        MessageSounds.previewBanner()
    }

    private fun mark() {
        val isBell = NotificationPrefs.bannerIsBell()
        bell.text = if (isBell) "✓" else ""
        silent.text = if (isBell) "" else "✓"
    }
}

