package org.dalratra.inbox

import android.content.Context
import android.widget.LinearLayout

/**
 * «Входящие сообщения»: sound and vibration for incoming messages and for sending. Turning a
 * sound on plays it once.
 */
class MessageSoundsPage(context: Context) : LinearLayout(context) {

    init {
        orientation = VERTICAL
        addView(SettingsGroup(context).apply {
            switch("♪", SettingsColors.red, "Звук входящих", "mchatMsgSoundIncomingEnabled") { MessageSounds.playIncoming(false) }
            switch("≋", SettingsColors.orange, "Вибрация входящих", "mchatMsgSoundIncomingHapticsEnabled") {}
            switch("➤", SettingsColors.teal, "Звук отправки", "mchatMsgSoundOutgoingEnabled") { MessageSounds.playOutgoing() }
            switch("≋", SettingsColors.indigo, "Вибрация при отправке", "mchatMsgSoundOutgoingHapticsEnabled") {}
        })
    }

    private fun SettingsGroup.switch(glyph: String, color: Int, title: String, key: String, preview: () -> Unit) {
        toggle(glyph, color, title, NotificationPrefs.enabled(key)) { on ->
            NotificationPrefs.setEnabled(key, on)
            if (on) preview()
        }
    }
}
