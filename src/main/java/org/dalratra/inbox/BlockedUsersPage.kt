/*
 * Lists the accounts in BlockedDirectory, each with an unblock action. Each render discards all
 * child views and rebuilds them from BlockedDirectory.snapshot(). While attached, the page listens
 * to the directory so that any change triggers a render. Unblocking calls the server and, on
 * success, updates ChatBlockDirectory; this page does not edit its list itself.
 */
package org.dalratra.inbox

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.Toast

import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.theme.ChatPalette
import org.dalratra.util.AndroidUtilities

/**
 * The people this account has blocked (BlockedDirectory), each with «Разблокировать».
 * reload() checks the list against the server; the page redraws whenever the directory changes.
 */
class BlockedUsersPage(context: Context) : LinearLayout(context) {

    /**
     * Kept in a field so the same instance is passed to listen and unlisten.
     */
    private val onChange: () -> Unit = { render() }

    init {
        orientation = VERTICAL
        render()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        BlockedDirectory.listen(onChange)
        // Renders again on attach to pick up changes made while the page was detached and not
        // listening.
        render()
    }

    override fun onDetachedFromWindow() {
        BlockedDirectory.unlisten(onChange)
        super.onDetachedFromWindow()
    }

    /**
     * Only asks BlockedDirectory to refresh; this page redraws only through onChange or on attach.
     */
    fun reload() = BlockedDirectory.refresh(context)

    private fun render() {
        removeAllViews()
        val people = BlockedDirectory.snapshot()
        // An empty directory shows a single centred 64 dp label instead of the plate.
        if (people.isEmpty()) {
            addView(settingsLabel(context, 15f, ChatPalette.secondaryLabel, false).apply {
                text = "Вы никого не заблокировали"
                gravity = Gravity.CENTER
            }, LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtilities.dp(64f)))
            return
        }
        val list = LinearLayout(context).apply {
            orientation = VERTICAL
            background = settingsPlate(22f)
        }
        for (person in people) {
            list.addView(LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(AndroidUtilities.dp(16f), 0, AndroidUtilities.dp(16f), 0)
                // The name takes the remaining width through weight 1, and the unblock label wraps
                // its text at the right.
                addView(settingsLabel(context, 17f, Color.BLACK, false).apply { text = person.name },
                    LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                addView(settingsLabel(context, 15f, ChatPalette.send, true).apply {
                    text = "Разблокировать"
                    setOnClickListener { unblock(person) }
                })
            }, LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtilities.dp(52f)))
        }
        addView(list)
    }

    private fun unblock(person: BlockedDirectory.Person) {
        val me = AccountSession.userId
        // Without a signed-in user id, nothing is sent.
        if (me.isEmpty()) return
        // On success the person is marked as not blocked in ChatBlockDirectory. On failure a toast
        // shows the error message, or a fixed fallback text when there is none.
        ServerApi.unblockUser(me, person.id) { result ->
            if (result.isSuccess) ChatBlockDirectory.setBlockedByMe(person.id, false)
            else Toast.makeText(context, result.exceptionOrNull()?.message ?: "Не удалось разблокировать", Toast.LENGTH_LONG).show()
        }
    }
}
