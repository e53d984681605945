/*
 * Builds a page with a device picture, a rounded plate listing the account's signed-in devices,
 * and a status line. reload() fetches the list from the server. On success, show() rebuilds the
 * plate with the current device first. On failure, an error appears in the status line and the
 * previous list is left in place.
 */
package org.dalratra.inbox

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout

import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.net.SignalDevice
import org.dalratra.theme.ChatPalette
import org.dalratra.util.AndroidUtilities

/** The devices signed in to this account, under the phone picture; this one is marked. */
class DevicesPage(context: Context) : LinearLayout(context) {

    private val list = LinearLayout(context).apply {
        orientation = VERTICAL
        background = settingsPlate(22f)
    }
    /**
     * Shows "Загрузка…" while a request is in flight, an error after a failure, and nothing after
     * success.
     */
    private val status = settingsLabel(context, 13f, ChatPalette.secondaryLabel, false)

    init {
        orientation = VERTICAL
        addView(DeviceHero(context), LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtilities.dp(150f)))
        addView(list, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = AndroidUtilities.dp(12f)
        })
        addView(status, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = AndroidUtilities.dp(8f)
        })
    }

    fun reload() {
        val me = AccountSession.userId
        // Without a signed-in user id, nothing is requested and the page stays as it is.
        if (me.isEmpty()) return
        status.text = "Загрузка…"
        ServerApi.signalDevices(me) { result ->
            result.onSuccess { show(it); status.text = "" }
            result.onFailure { status.text = it.message ?: "Не удалось загрузить устройства" }
        }
    }

    private fun show(devices: List<SignalDevice>) {
        list.removeAllViews()
        // Sorting descending on a Boolean puts the current device first; the stable sort keeps the
        // server's order for the rest.
        for (device in devices.sortedByDescending { it.current }) {
            list.addView(LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER_VERTICAL
                val pad = AndroidUtilities.dp(14f)
                setPadding(pad, AndroidUtilities.dp(10f), pad, AndroidUtilities.dp(10f))
                // The current device's title is bold.
                addView(settingsLabel(context, 17f, Color.BLACK, device.current).apply {
                    // Joins name and model with " · " and skips blanks: "A" and "" give just "A",
                    // and two blanks give an empty line.
                    text = listOf(device.name, device.model).filter { it.isNotBlank() }.joinToString(" · ")
                })
                addView(settingsLabel(context, 13f, ChatPalette.secondaryLabel, false).apply {
                    // The current device shows "Это устройство" instead of its IP and country.
                    text = if (device.current) "Это устройство"
                    else listOf(device.ip, device.country).filter { it.isNotBlank() }.joinToString(" · ")
                })
            })
        }
    }
}
