package org.dalratra.inbox

import android.content.Context
import android.content.Intent

/** Opens one settings page: [page] picks its content, [title] and [body] fill pages that take them. */
object SettingsPage {
    fun intent(context: Context, page: String, title: String = "", body: String = ""): Intent =
        Intent(context, SettingsPageActivity::class.java)
            .putExtra("page", page)
            .putExtra("title", title)
            .putExtra("body", body)
}
