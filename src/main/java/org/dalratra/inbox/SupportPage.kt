/*
 * Holds the static content of a support page: an ordered list of question-and-answer text pairs in
 * Russian, plus a helper that builds a white rounded background drawable. Both are top-level
 * `internal`, shared with SupportFaq and SupportMenu. The list is plain data and the helper has
 * no state, so nothing here needs to be called in any particular order.
 */
package org.dalratra.inbox

import android.graphics.Color
import android.graphics.drawable.GradientDrawable

import org.dalratra.util.AndroidUtilities

/**
 * Each pair holds the question as `first` and its answer as `second`. `listOf` keeps the order of
 * declaration and returns a read-only `List`, so this order can't be changed at runtime. Some
 * answers name menu paths in «» quotes, and those paths must stay in step with the app's real
 * labels.
 */
internal val entries: List<Pair<String, String>> = listOf(
    "Как зарегистрироваться?" to "На экране входа откройте «Регистрация», придумайте логин и пароль. Номер телефона и почта для регистрации не нужны.",
    "Как найти собеседника?" to "Введите его логин в поиске или отсканируйте QR-код его профиля во вкладке контактов. Свой QR-код можно показать из профиля в настройках.",
    "Защищены ли мои сообщения?" to "Все соединения с сервером зашифрованы. Текст личных сообщений дополнительно шифруется на устройстве, но для поиска, уведомлений и синхронизации между устройствами на сервере хранится служебная копия текста. Медиа, каналы и истории хранятся на сервере без сквозного шифрования. Подробнее — в политике конфиденциальности.",
    "Как подключить второе устройство?" to "Откройте «Настройки» → «Устройства» → «Подключить устройство» и отсканируйте QR-код или введите код привязки на новом устройстве. Там же можно завершить сеанс на устройстве, которым вы больше не пользуетесь.",
    "Кто видит мой номер и время захода?" to "Это настраивается в профиле, в разделе «Конфиденциальность»: номер телефона, время захода, фото профиля, звонки и пересылка сообщений. Для каждого пункта можно выбрать, кому это доступно.",
    "Как заблокировать пользователя?" to "Откройте профиль собеседника и нажмите «Заблокировать». Заблокированный пользователь не сможет писать вам и звонить. Разблокировать можно там же.",
    "Как пожаловаться на контент?" to "На пост в канале — через меню поста → «Пожаловаться». На пользователя или личные сообщения — «Поддержка» → «Сообщить о проблеме», приложите снимок экрана. Жалобы на недопустимый контент рассматриваются в течение 24 часов.",
    "Как создать канал?" to "На экране чатов откройте меню создания и выберите «Создать канал». Канал может быть открытым — его видят все — или закрытым, куда участников одобряют администраторы.",
    "Как настроить уведомления?" to "Звуки и уведомления меняются в «Настройки» → «Звуки и уведомления». Полностью отключить уведомления или скрыть текст сообщений на экране блокировки можно в настройках системы.",
    "Приложение занимает много места" to "Откройте «Настройки» → «Данные и кеш» и очистите кеш. Сообщения и файлы при этом остаются на сервере и загрузятся снова, когда понадобятся.",
    "Как удалить аккаунт?" to "Откройте профиль в настройках, нажмите «Удалить аккаунт» и подтвердите паролем. Удаление происходит сразу и необратимо: удаляются профиль, контакты, истории, публикации профиля и файлы. Сообщения, которые вы отправили, остаются у собеседников с пометкой «Удалённый аккаунт».",
    "Как связаться с нами?" to "Напишите через «Поддержка» → «Сообщить о проблеме». Вопросы о персональных данных можно отправить на privacy@messenger.example.",
)

// White plate with rounded corners of `radiusDp`.
internal fun whitePlate(radiusDp: Float): GradientDrawable =
    GradientDrawable().apply {
        // `GradientDrawable.cornerRadius` is measured in pixels, so the dp value goes through
        // `AndroidUtilities.dpf` first. The one radius is used for all four corners.
        cornerRadius = AndroidUtilities.dpf(radiusDp)
        // `setColor` gives the drawable a solid white fill. Each call to `whitePlate` builds a new
        // `GradientDrawable`, so callers never share or change one another's instance.
        setColor(Color.WHITE)
    }
