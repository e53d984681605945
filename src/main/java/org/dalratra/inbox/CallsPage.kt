/*
 * Builds a scrolling page with two call switches and the call history. The switches are built once
 * in init. Only the history container is cleared and refilled by render, which runs on init, on
 * attach, and through the CallLog listener while attached. Entries are sorted newest first by
 * their at time.
 */
package org.dalratra.inbox

import android.content.Context
import android.graphics.Color
import android.text.format.DateUtils
import android.widget.LinearLayout
import android.widget.ScrollView

import org.dalratra.call.CallLog
import org.dalratra.call.CallP2PSettings
import org.dalratra.call.SecureCallRelay
import org.dalratra.theme.ChatPalette
import org.dalratra.util.AndroidUtilities

/**
 * «Недавние звонки»: the P2P and dedicated-relay switches, then the call history from CallLog,
 * newest first, redrawn when the log changes.
 */
class CallsPage(context: Context) : ScrollView(context) {

    private val history = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Kept in a field so the same instance is passed to listen and unlisten.
     */
    private val onChange: () -> Unit = { render() }

    init {
        // Stretches the content to at least the viewport's height.
        isFillViewport = true
        clipToPadding = false
        val side = AndroidUtilities.dp(16f)
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(side, AndroidUtilities.dp(8f), side, AndroidUtilities.dp(24f))
            addView(SettingsGroup(context).apply {
                toggle("⇄", SettingsColors.green, "P2P-соединение", CallP2PSettings.isEnabled(context)) {
                    CallP2PSettings.setEnabled(context, it)
                }
                toggle("◈", SettingsColors.indigo, "Отдельный сервер звонков", SecureCallRelay.isEnabled(context)) {
                    // This switch writes its value directly to the "dalratra" preferences under
                    // SecureCallRelay.SETTING_KEY.
                    context.getSharedPreferences("dalratra", Context.MODE_PRIVATE).edit()
                        .putBoolean(SecureCallRelay.SETTING_KEY, it).apply()
                }
            })
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            addView(history, LinearLayout.LayoutParams(-1, -2).apply { topMargin = AndroidUtilities.dp(16f) })
        })
        render()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        CallLog.listen(onChange)
        render()
    }

    override fun onDetachedFromWindow() {
        CallLog.unlisten(onChange)
        super.onDetachedFromWindow()
    }

    private fun render() {
        // Clears only the history; the switches above it are kept.
        history.removeAllViews()
        val entries = CallLog.entries()
        if (entries.isEmpty()) {
            history.addView(settingsLabel(context, 15f, ChatPalette.secondaryLabel, false).apply {
                text = "Нет недавних звонков"
            })
            return
        }
        val group = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = settingsPlate(22f)
        }
        // Sorted descending by at, which is in seconds and multiplied by 1000 below because
        // DateUtils takes milliseconds.
        for (entry in entries.sortedByDescending { it.at }) {
            group.addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                val pad = AndroidUtilities.dp(14f)
                setPadding(pad, AndroidUtilities.dp(10f), pad, AndroidUtilities.dp(10f))
                // The name of a missed call is drawn in the destructive colour.
                addView(settingsLabel(context, 17f, if (entry.missed) ChatPalette.contextDestructive else Color.BLACK, false).apply {
                    text = entry.peerName
                })
                addView(settingsLabel(context, 13f, ChatPalette.secondaryLabel, false).apply {
                    val kind = if (entry.video) "Видеозвонок" else "Аудиозвонок"
                    // The result reads as "kind · label · relative time", for example "Аудиозвонок
                    // · label · relative time".
                    text = "$kind · ${entry.label} · " + DateUtils.getRelativeTimeSpanString(entry.at * 1000L)
                })
            })
        }
        history.addView(group)
    }
}
