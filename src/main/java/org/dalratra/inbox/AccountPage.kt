/*
 * Builds a vertical account screen once in init: the round avatar, a "change photo" label, three
 * row groups and a delete plate, with every click forwarded to a constructor callback. The value
 * TextViews of the field rows, the privacy rows and the blocked-users row are kept so that
 * reload() can refill them from AccountSession.user. Before the privacy titles are read, reload()
 * calls AccountPrivacy.adopt so they reflect the server's choices. The two extension functions map
 * the same field keys to ServerUser properties, one to read a value and one to get a copy with a
 * single field replaced.
 */
package org.dalratra.inbox

import android.content.Context
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerUser
import org.dalratra.theme.ChatPalette
import org.dalratra.util.AndroidUtilities

/**
 * The «Аккаунт» page: the avatar with «Изменить фото», the profile fields with their values, the
 * five privacy topics, password, blocked users and account deletion. Each row reports to the
 * matching callback; reload() re-reads the signed-in user.
 */
class AccountPage(
    context: Context,
    private val onField: (key: String, title: String) -> Unit,
    private val onPassword: () -> Unit,
    private val onPrivacy: (key: String, title: String) -> Unit,
    private val onBlocked: () -> Unit,
    private val onDelete: () -> Unit,
    private val onAvatar: () -> Unit,
) : LinearLayout(context) {

    /**
     * The outline provider clips the image to an oval, and the teal background shows through while
     * no bitmap is set.
     */
    private val avatar = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        setBackgroundColor(SettingsColors.teal)
        outlineProvider = object : ViewOutlineProvider() {
            // The outline is taken from the view's current width and height, so the 96dp square
            // set in init becomes a circle.
            override fun getOutline(view: View, outline: Outline) = outline.setOval(0, 0, view.width, view.height)
        }
        clipToOutline = true
    }
    /**
     * Holds the last absolute avatar URL that was applied. Because it starts empty, a user without
     * an avatar starts no load on the first reload.
     */
    private var avatarUrl = ""
    /**
     * Maps each field key to its value view, in the order of fields; reload() walks it to set the
     * texts.
     */
    private val values = linkedMapOf<String, TextView>()
    private val privacy = linkedMapOf<AccountPrivacy.Topic, TextView>()
    /**
     * Assigned in init through a local lateinit, because the row is created inside the apply
     * lambda of its group.
     */
    private val blocked: TextView

    init {
        orientation = VERTICAL
        addView(avatar, LayoutParams(AndroidUtilities.dp(96f), AndroidUtilities.dp(96f)).apply {
            gravity = android.view.Gravity.CENTER_HORIZONTAL
        })
        addView(settingsLabel(context, 16f, ChatPalette.send, false).apply {
            text = "Изменить фото"
            setOnClickListener { onAvatar() }
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = android.view.Gravity.CENTER_HORIZONTAL
            topMargin = AndroidUtilities.dp(8f)
        })
        section(SettingsGroup(context).apply {
            // The row's badge is the first character of the title, for example "Имя" gives "И".
            // The TextView that row returns is stored under the field key.
            for ((key, title) in fields) values[key] = row(title.take(1), SettingsColors.teal, title) { onField(key, title) }
        })
        section(SettingsGroup(context).apply {
            for (topic in AccountPrivacy.topics) {
                privacy[topic] = iconRow(topic.icon, SettingsColors.indigo, topic.title) { onPrivacy(topic.key, topic.title) }
            }
        })
        // A local lateinit lets the lambda below capture the row, so the val blocked can be set
        // once that section has been added.
        lateinit var blockedValue: TextView
        section(SettingsGroup(context).apply {
            row("✱", SettingsColors.orange, "Сменить пароль") { onPassword() }
            blockedValue = row("⊘", SettingsColors.red, "Заблокированные пользователи") { onBlocked() }
        })
        blocked = blockedValue
        addView(actionPlate(context, "Удалить аккаунт", destructive = true).apply {
            setOnClickListener { onDelete() }
        }, LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtilities.dp(48f)).apply { topMargin = AndroidUtilities.dp(16f) })
        // The first fill happens at the end of construction; with no signed-in user the rows keep
        // their empty texts.
        reload()
    }

    private fun section(group: SettingsGroup) {
        addView(group, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = AndroidUtilities.dp(16f)
        })
    }

    /** Shows the current values; the server's privacy choices are taken into local storage first. */
    fun reload() {
        // With no signed-in user the whole refresh is skipped, and the texts shown earlier stay.
        val user = AccountSession.user ?: return
        AccountPrivacy.adopt(context, user)
        for ((key, view) in values) {
            // Birth date and relationship go through the AccountPrivacy formatters. Any other key
            // is trimmed and shows "Не указано" when blank, for example "  " or an unknown key
            // that yields "".
            view.text = when (key) {
                "birthDate" -> AccountPrivacy.birthTitle(user.birthDate)
                "relationship" -> AccountPrivacy.relationshipTitle(user.relationshipStatus)
                else -> user.accountField(key).trim().ifBlank { "Не указано" }
            }
        }
        for ((topic, view) in privacy) view.text = AccountPrivacy.title(context, topic)
        // A count of 0 leaves the value empty instead of showing "0"; a count of 3 shows "3".
        blocked.text = BlockedDirectory.count().takeIf { it > 0 }?.toString().orEmpty()
        val url = ServerApi.absolute(user.avatarUrl)
        // When the URL is unchanged the avatar is not reloaded, so the image that is already shown
        // stays.
        if (url == avatarUrl) return
        avatarUrl = url
        // The old picture is cleared at once, so a changed or removed avatar never shows the
        // previous user's image.
        avatar.setImageDrawable(null)
        // The callback checks that avatarUrl still equals this url, so a late result for a URL
        // that has since been replaced is dropped.
        if (url.isNotEmpty()) AvatarImages.load(url) { if (avatarUrl == url) avatar.setImageBitmap(it) }
    }

    private companion object {
        /**
         * The order of the pairs sets the row order. Each key must also be handled by accountField
         * and withAccountField.
         */
        val fields = listOf(
            "username" to "Имя", "login" to "Логин", "about" to "О себе", "phone" to "Телефон",
            "birthDate" to "Дата рождения", "relationship" to "Семейное положение",
            "country" to "Страна", "city" to "Город",
        )
    }
}

/**
 * Unknown keys read as "", and reload() then shows that as "Не указано".
 */
fun ServerUser.accountField(key: String): String {
    return when (key) {
        "username" -> username
        "login" -> login
        "phone" -> phone
        "country" -> country
        "city" -> city
        "birthDate" -> birthDate
        "relationship" -> relationshipStatus
        "about" -> about
        else -> ""
    }
}

/**
 * An unknown key returns the same user unchanged instead of a copy.
 */
fun ServerUser.withAccountField(key: String, value: String): ServerUser {
    return when (key) {
        "username" -> copy(username = value)
        "login" -> copy(login = value)
        "phone" -> copy(phone = value)
        "country" -> copy(country = value)
        "city" -> copy(city = value)
        "birthDate" -> copy(birthDate = value)
        "relationship" -> copy(relationshipStatus = value)
        "about" -> copy(about = value)
        else -> this
    }
}
