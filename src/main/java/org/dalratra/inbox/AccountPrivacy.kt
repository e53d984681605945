/*
 * Keeps one privacy level per account for each of the five topics in the SharedPreferences file
 * "dalratra.privacy", under keys of the form "<userId>.<topicKey>". A missing or unrecognized
 * stored value reads as the topic's fallback. adopt copies the server's levels into storage and
 * pushes the full local set back when the server has none or sent an unknown level. set writes one
 * level and then pushes. Every push rebuilds all five levels through current() and sends them with
 * ServerApi.savePrivacy. Also formats the relationship and birth-date values shown on the account
 * page.
 */
package org.dalratra.inbox

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Locale
import org.dalratra.R
import org.dalratra.net.AccountSession
import org.dalratra.net.PrivacySettings
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerUser

/**
 * Настройки конфиденциальности, привязанные к аккаунту.
 *
 * Выбор хранится локально в [android.content.SharedPreferences] с ключом по id
 * текущего аккаунта и при каждом изменении отправляется на сервер.
 */
object AccountPrivacy {

    /**
     * fallback must equal one of the audience keys, because audience() looks it up with first(),
     * which throws when nothing matches.
     */
    data class Topic(
        val key: String,
        val title: String,
        val detail: String,
        val icon: Int,
        /** Уровень по умолчанию, пока ничего не сохранено. */
        val fallback: String
    )

    /**
     * key is the value that is stored and sent to the server; title is the text shown in the row.
     */
    data class Audience(val key: String, val title: String)

    val everyone = Audience("everyone", "Все")

    val contacts = Audience("contacts", "Мои контакты")

    val nobody = Audience("nobody", "Никто")

    val audiences = listOf(everyone, contacts, nobody)

    /**
     * Position matters: adopt and current address topics[0] to topics[4] as phone, lastSeen,
     * photo, calls and forwarding, matching the fields of PrivacySettings.
     */
    val topics = listOf(
        Topic(
            key = "phone",
            title = "Номер телефона",
            detail = "Кто может видеть ваш номер телефона.",
            icon = R.drawable.ic_acct_phone,
            fallback = "contacts"
        ),
        Topic(
            key = "lastSeen",
            title = "Время захода",
            detail = "Кто может видеть, когда вы были в сети.",
            icon = R.drawable.ic_prem_clock,
            fallback = "everyone"
        ),
        Topic(
            key = "photo",
            title = "Фото профиля",
            detail = "Кто может видеть фотографию профиля.",
            icon = R.drawable.ic_acct_person,
            fallback = "everyone"
        ),
        Topic(
            key = "calls",
            title = "Звонки",
            detail = "Кто может вам звонить.",
            icon = R.drawable.ic_set_phone,
            fallback = "contacts"
        ),
        Topic(
            key = "forwarding",
            title = "Пересылка сообщений",
            detail = "Кто может пересылать ваши сообщения в другие чаты.",
            icon = R.drawable.ic_forward,
            fallback = "everyone"
        )
    )

    val relationships = listOf(
        "Не указано",
        "Не женат",
        "Не замужем",
        "В отношениях",
        "Помолвлен",
        "Помолвлена",
        "Женат",
        "Замужем",
        "Всё сложно"
    )

    /**
     * Returns null for a key that no topic has.
     */
    fun topic(key: String): Topic? = topics.firstOrNull { it.key == key }

    /** Сохранённый уровень темы; неизвестный или отсутствующий заменяется уровнем по умолчанию. */
    fun audience(context: Context, topic: Topic): Audience {
        // When nothing is saved the fallback is used. For example, with no value stored for
        // "calls" the level is "contacts", which shows as "Мои контакты".
        val saved = prefs(context).getString(storageKey(topic), null) ?: topic.fallback
        // A stored string that no longer names an audience also falls back to the topic's default.
        return audiences.firstOrNull { it.key == saved }
            ?: audiences.first { it.key == topic.fallback }
    }

    fun title(context: Context, topic: Topic): String = audience(context, topic).title

    /**
     * Переносит настройки, пришедшие с сервера для текущего аккаунта, в локальную копию.
     *
     * Неизвестные значения не записываются; если такие были или настроек нет
     * вовсе, локальный набор отправляется на сервер.
     */
    fun adopt(context: Context, user: ServerUser) {
        // Storage keys use AccountSession.userId, so data for any other user is ignored rather
        // than written over the signed-in account's levels.
        if (user.id != AccountSession.userId) return
        val settings = user.privacy ?: run {
            // На сервере настроек нет: отправляем локальные.
            push(context) {}
            return
        }
        val saved = prefs(context).edit()
        var heal = false
        // Only recognized levels are written. For an unknown one the earlier local value, or the
        // fallback, stays, and heal forces a push of the full set.
        fun take(topic: Topic, value: String) {
            if (audiences.any { it.key == value }) {
                saved.putString(storageKey(topic), value)
            } else {
                heal = true
            }
        }
        take(topics[0], settings.phone)
        take(topics[1], settings.lastSeen)
        take(topics[2], settings.photo)
        take(topics[3], settings.calls)
        take(topics[4], settings.forwarding)
        // apply() updates the in-memory preferences at once, so a following push reads the values
        // just adopted through current().
        saved.apply()
        // Сервер прислал неизвестное значение: исправляем его полным набором.
        if (heal) push(context) {}
    }

    /** Сохраняет выбор локально и проталкивает на сервер. */
    fun set(context: Context, topic: Topic, audience: Audience, callback: (Result<Unit>) -> Unit) {
        // The local write comes first so that current(), inside push, already includes this
        // choice.
        prefs(context).edit().putString(storageKey(topic), audience.key).apply()
        push(context, callback)
    }

    /** Полный набор уровней текущего аккаунта. */
    fun current(context: Context): PrivacySettings = PrivacySettings(
        phone = audience(context, topics[0]).key,
        lastSeen = audience(context, topics[1]).key,
        photo = audience(context, topics[2]).key,
        calls = audience(context, topics[3]).key,
        forwarding = audience(context, topics[4]).key
    )

    private fun push(context: Context, onResult: (Result<Unit>) -> Unit) {
        // Without a session id the callback gets a failure right away and no request is made.
        val id = AccountSession.userId
        if (id.isEmpty()) {
            onResult(Result.failure(IllegalStateException("Нет сессии")))
            return
        }
        // All five levels are sent, not only the changed topic.
        val now = current(context)
        ServerApi.savePrivacy(id, now.phone, now.lastSeen, now.photo, now.calls, now.forwarding, onResult)
    }

    fun relationshipTitle(raw: String): String {
        val value = raw.trim()
        // Surrounding spaces are removed, and blank input shows as "Не указано".
        return if (value.isBlank()) "Не указано" else value
    }

    /** Приводит дату рождения к виду `d MMMM yyyy`; нераспознанную возвращает как есть. */
    fun birthTitle(raw: String): String {
        val value = raw.trim()
        if (value.isEmpty()) return "Не указано"
        // A Russian locale gives Russian month names, both for parsing the "d MMMM yyyy" form and
        // for the output.
        val locale = Locale("ru")
        // The patterns are tried in order, and a ParseException becomes null through runCatching.
        // For example, "2001-03-05" matches the first pattern and is formatted as the day, the
        // Russian month name and the year. Input that no pattern parses is returned trimmed.
        val parsed = listOf("yyyy-MM-dd", "dd.MM.yyyy", "d MMMM yyyy")
            .firstNotNullOfOrNull { pattern ->
                runCatching { SimpleDateFormat(pattern, locale).parse(value) }.getOrNull()
            } ?: return value
        return SimpleDateFormat("d MMMM yyyy", locale).format(parsed)
    }

    /**
     * The key is the account id and the topic key joined by a dot, so each account keeps its own
     * levels in the one shared file.
     */
    private fun storageKey(topic: Topic): String = "${AccountSession.userId}.${topic.key}"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("dalratra.privacy", Context.MODE_PRIVATE)
}
