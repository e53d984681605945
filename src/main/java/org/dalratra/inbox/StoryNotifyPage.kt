/*
 * Shows the current user's story notification settings as two sections, contacts with
 * notifications on and contacts switched off, loaded through ServerApi for the AccountSession
 * user. Every change of state ends in render(), which rebuilds all child views from the enabled,
 * disabled, loaded and failed fields. Tapping a row opens a dialog with three modes. apply() then
 * moves the contact between the lists at once, sends the new mode to the server and reloads
 * everything if that call fails.
 */
package org.dalratra.inbox

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import org.dalratra.R
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.theme.ChatPalette
import org.dalratra.util.AndroidUtilities

class StoryNotifyPage(context: Context) : LinearLayout(context) {
    private var enabled = emptyList<StoryNotifyPerson>()
    private var disabled = emptyList<StoryNotifyPerson>()
    /**
     * loaded and failed only choose the placeholder text that people() shows for an empty section.
     */
    private var loaded = false
    private var failed = false

    init {
        orientation = VERTICAL
        // Rendering before loading makes both sections show the loading placeholder until the
        // server answers.
        render()
        reload()
    }

    fun reload() {
        val userId = AccountSession.userId
        // With no signed-in user nothing is fetched, and setting loaded with no failure makes both
        // sections read as empty.
        if (userId.isEmpty()) {
            loaded = true
            failed = false
            render()
            return
        }
        ServerApi.storyNotifyLists(userId) { result ->
            // Drop the result if the page has already been removed
            if (!isAttachedToWindow && parent == null) return@storyNotifyLists
            result.onSuccess { lists ->
                enabled = lists.first.sortedBy { it.displayName.lowercase() }
                disabled = lists.second.sortedBy { it.displayName.lowercase() }
                loaded = true
                failed = false
                render()
            }
            result.onFailure {
                loaded = true
                // A failed refresh counts as a failure only when nothing was loaded before, so
                // lists loaded earlier stay on screen.
                failed = enabled.isEmpty() && disabled.isEmpty()
                render()
            }
        }
    }

    private fun render() {
        // Clearing and rebuilding keeps the views in step with the fields, but every row is
        // created again on each call.
        removeAllViews()
        val describe = TextView(context).apply {
            text = "По умолчанию новая история контакта приходит без звука. Со звуком — тем же, что и новое сообщение."
            setTextColor(Color.WHITE)
            textSize = 13f
            setPadding(AndroidUtilities.dp(4f), AndroidUtilities.dp(4f), AndroidUtilities.dp(4f), 0)
        }
        addView(describe)
        addView(section("Включены"), sectionGap(16))
        addView(people(enabled), sectionGap(8))
        addView(section("Отключены"), sectionGap(16))
        addView(people(disabled), sectionGap(8))
    }

    private fun people(items: List<StoryNotifyPerson>): LinearLayout {
        if (items.isEmpty()) {
            return LinearLayout(context).apply {
                addView(TextView(context).apply {
                    // Loading takes priority over failure, and a loaded empty list shows the
                    // "nobody" text.
                    text = when {
                        !loaded -> "Загрузка…"
                        failed -> "Не удалось загрузить"
                        else -> "Никого"
                    }
                    setTextColor(0x99FFFFFF.toInt())
                    textSize = 15f
                    setPadding(AndroidUtilities.dp(4f), 0, AndroidUtilities.dp(4f), 0)
                })
            }
        }
        return LinearLayout(context).apply {
            orientation = VERTICAL
            background = settingsPlate(22f)
            setPadding(0, AndroidUtilities.dp(4f), 0, AndroidUtilities.dp(4f))
            items.forEachIndexed { index, person ->
                if (index > 0) addView(View(context).apply { setBackgroundColor(ChatPalette.divider) }, LinearLayout.LayoutParams(-1, 1).apply { marginStart = AndroidUtilities.dp(16f) })
                addView(LinearLayout(context).apply {
                    orientation = HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(AndroidUtilities.dp(14f), 0, AndroidUtilities.dp(14f), 0)
                    setOnClickListener { pick(person) }
                    addView(LinearLayout(context).apply {
                        orientation = VERTICAL
                        addView(settingsLabel(context, 16f, Color.BLACK, false).apply { text = person.displayName })
                        addView(settingsLabel(context, 13f, ChatPalette.secondaryLabel, false).apply { text = person.shortTitle })
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                    addView(settingsIcon(context, R.drawable.ic_set_chevron, ChatPalette.secondaryLabel), LinearLayout.LayoutParams(AndroidUtilities.dp(16f), AndroidUtilities.dp(16f)))
                }, LinearLayout.LayoutParams(-1, AndroidUtilities.dp(52f)))
            }
        }
    }

    private fun pick(person: StoryNotifyPerson) {
        val modes = listOf("silent" to "Уведомления без звука", "sound" to "Уведомлять о новых историях", "off" to "Отключить уведомления")
        // The current mode gets a check mark, and the options keep the order of modes, so the
        // tapped index maps straight back to its mode key.
        val options = modes.map { (mode, label) -> if (mode == person.mode) "✓  $label" else label }.toTypedArray()
        AlertDialog.Builder(context)
            .setItems(options) { _, index -> apply(person, modes[index].first) }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun apply(person: StoryNotifyPerson, mode: String) {
        // Picking the mode the contact already has, or having no user, does nothing.
        if (mode == person.mode) return
        val userId = AccountSession.userId
        if (userId.isEmpty()) return
        val updated = person.copy(mode = mode)
        // The old entry is replaced by userId and the lists are split again: a contact switched
        // from "silent" to "off" leaves enabled and appears, sorted, in disabled.
        val all = (enabled + disabled).filterNot { it.userId == person.userId } + updated
        enabled = all.filterNot { it.mode == "off" }.sortedBy { it.displayName.lowercase() }
        disabled = all.filter { it.mode == "off" }.sortedBy { it.displayName.lowercase() }
        render()
        // The lists change before the server answers, and on an error reload() brings back the
        // server's state.
        ServerApi.setStoryNotifyMode(userId, person.userId, mode) { result -> if (result.exceptionOrNull() != null) reload() }
    }

    private fun section(title: String) = settingsLabel(context, 13f, Color.WHITE, true).apply {
        text = title
        setPadding(AndroidUtilities.dp(4f), 0, AndroidUtilities.dp(4f), 0)
    }

    /**
     * Full width and wrapped height with a top margin in dp, so sectionGap(16) gives a 16dp gap.
     */
    private fun sectionGap(top: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = AndroidUtilities.dp(top.toFloat()) }
}
