package org.dalratra.net

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import org.dalratra.R
import org.dalratra.util.AndroidUtilities
import java.util.Locale

/** Статус Premium клиента по ответу ServerApi.premiumMe: флаг, дата окончания,
 *  потолки размера файла (free/premium), читаемые из разных полей ответа
 *  сервера, и доступ к отдельным фичам. */
object PremiumStore {

    val isPremium: Boolean get() = _isPremium
    val expiresAt: String? get() = _expiresAt

    /** Лимиты размера файла с сервера, в байтах. */
    val freeBytes: Long? get() = _freeBytes
    val premiumBytes: Long? get() = _premiumBytes
    val currentBytes: Long? get() = _currentBytes

    /** Заголовок и подпись статуса Premium. */
    fun getTitle(): String = if (_isPremium) "Premium активен" else "mchat Premium"
    fun getSubtitle(): String {
        if (!_isPremium) return "Активируйте код, чтобы открыть все возможности"
        val ymd = _expiresAt?.take(10).orEmpty().split("-")
        return if (ymd.size == 3 && ymd[0].length == 4) "до ${ymd[2]}.${ymd[1]}.${ymd[0]}" else "Без ограничения срока"
    }

    /** Число слотов: Free — 1, Premium — 2. */
    fun slots(): Int = if (_isPremium) 2 else 1

    /** Открыта ли фича для текущего статуса (по данным сервера, не по флагу сессии). */
    fun allowed(feature: String): Boolean =
        _access[feature]?.let { if (_isPremium) it.second else it.first }
            // Если сервер не прислал флаг — storyHd, screenShare и longStories
            // требуют Premium, остальные фичи открыты.
            ?: if (feature == "storyHd" || feature == "screenShare" || feature == "longStories") _isPremium else true

    /** То же, что [allowed]. */
    fun require(feature: String): Boolean = allowed(feature)

    /** Возможно-нулевая пометка отказа: null = доступно, иначе — заготовка
     *  для показа пилюли с текстом и иконкой. */
    fun denial(feature: String): Limit? {
        if (allowed(feature)) return null
        val offered = _access[feature]?.second != false
        val semantics: Boolean = offered && !_isPremium
        return Limit(
            title = if (semantics) "Доступно с Premium" else "Недоступно",
            message = featureText(feature, semantics),
            offer = semantics,
            icon = featureIcon(feature)
        )
    }

    /** Пометка для файла размером [bytes]: сначала проверяет фичу largeFiles,
     *  затем лимит размера. Возвращает заготовку для отказа или null, если
     *  файл проходит. */
    fun uploadDenial(bytes: Long): Limit? {
        if (bytes <= 0L) return null
        val feature = denial("largeFiles")
        if (feature != null) return feature
        return sizeDenial(bytes)
    }

    /** Восстанавливает сохранённый статус из SharedPreferences. */
    fun restore() {
        val preferences = prefs() ?: return
        _isPremium = AccountSession.user?.isPremium == true || preferences.getBoolean("premium", false)
        _expiresAt = preferences.getString("expires", null)
        _freeBytes = preferences.getLong("free", 0L).takeIf { it > 0L }
        _premiumBytes = preferences.getLong("premiumBytes", 0L).takeIf { it > 0L }
        _currentBytes = preferences.getLong("current", 0L).takeIf { it > 0L }
        _access.clear()
        val raw = preferences.getString("features", null) ?: return
        val json = try { JSONObject(raw) } catch (_: Throwable) { null } ?: return
        // Каждая фича хранится как две цифры: доступ для free и для premium.
        for (key in json.keys()) {
            val flags = json.optString(key)
            if (flags.length >= 2) {
                _access[key] = (flags[0] == '1') to (flags[1] == '1')
            }
        }
    }

    /** Потолок размера файла для текущего статуса (premium — иначе free),
     *  а если его нет — общий лимит из ответа сервера. */
    fun cap(): Long? {
        val limit = if (_isPremium) _premiumBytes else _freeBytes
        return limit?.takeIf { it > 0L } ?: _currentBytes?.takeIf { it > 0L }
    }

    fun notice(bytes: Long): String? = uploadDenial(bytes)?.message

    /** Сопоставляет текст ошибки сервера с готовой заготовкой: по ключевым
     *  словам отдаёт отказ в размере или "Доступно с Premium". Возвращает
     *  null, если это не лимит. */
    fun noticeFor(message: String): Limit? {
        val s = message.trim()
        if (s.isEmpty()) return null
        val lower = s.lowercase(Locale.US)
        val isSize = lower.contains("размер") || lower.contains("too large") || lower.contains("file size")
        val isPremiumLimit = lower.contains("premium") || lower.contains("премиум") ||
                s.startsWith("Доступно") || s.startsWith("Максимальный") || s.startsWith("Загрузка файлов")
        if (!isSize && !isPremiumLimit) return null
        val sizeLimit = s.startsWith("Максимальный размер") || (isPremium && !lower.contains("доступн"))
        return Limit(
            title = if (s.startsWith("Максимальный") || s.startsWith("Загрузка")) "Лимит загрузки" else "Доступно с Premium",
            message = s,
            offer = !sizeLimit && !isPremium,
            icon = R.drawable.ic_prem_file
        )
    }

    /** Текст ограничения размера. Premium — только число лимита, без
     *  маркетингового хвоста. Free — лимит + напоминание о возможности
     *  снять его через Premium. */
    fun sizeNotice(bytes: Long, premium: Boolean): String {
        val s = format(bytes)
        return if (premium) "Максимальный размер файла — $s" else "Загрузка файлов больше $s доступна с Premium"
    }

    /** Перечитывает статус с сервера; [callback] вызывается в любом случае. */
    fun refresh(callback: (() -> Unit)? = null) {
        if (!AccountSession.isLoggedIn()) {
            callback?.let { AndroidUtilities.runOnUiThread({ it() }) }
            return
        }
        ServerApi.premiumMe { result ->
            if (result.isSuccess) apply(result.getOrThrow())
            callback?.invoke()
        }
    }

    /** Активация кода: при успехе сразу применяет ответ сервера, чтобы лимиты
     *  сняло без второго вызова. Ошибка возвращается как есть — UI показывает текст. */
    fun redeem(code: String, callback: (Result<String>) -> Unit) {
        val clean = code.trim()
        if (clean.isEmpty()) {
            callback(Result.failure(ServerException("Введите код активации")))
            return
        }
        ServerApi.redeemPremium(clean) { result ->
            if (result.isSuccess) {
                apply(result.getOrThrow())
                callback(Result.success("Premium активирован"))
            } else {
                callback(result)
            }
        }
    }

    private fun apply(body: String) {
        val root = try { JSONObject(body) } catch (_: Throwable) { return }
        val node = root.optJSONObject("premium") ?: root
        val premium = node.optBoolean("isPremium", false) ||
            node.optBoolean("is_premium", false) ||
            root.optBoolean("isPremium", false) ||
            root.optBoolean("is_premium", false)
        val expires = listOf(
            node.optString("premiumExpiresAt"),
            node.optString("premium_expires_at"),
            node.optString("expiresAt"),
            node.optString("expires_at"),
            root.optString("premiumExpiresAt"),
            root.optString("premium_expires_at")
        ).firstOrNull { it.isNotBlank() && it != "null" }

        _isPremium = premium
        _expiresAt = expires
        // Если ответ не принёс ни одного известного лимита — оставляем прошлые
        // значения; то же для доступа к фичам.
        val prevFree = _freeBytes
        val prevPremium = _premiumBytes
        val prevCurrent = _currentBytes
        val prevAccess = HashMap(_access)
        _freeBytes = null
        _premiumBytes = null
        _currentBytes = null
        _access.clear()
        collectLimits(root, 0)
        collectGates(root, 0)
        if (_freeBytes == null && _premiumBytes == null && _currentBytes == null) {
            _freeBytes = prevFree
            _premiumBytes = prevPremium
            _currentBytes = prevCurrent
        }
        if (_access.isEmpty()) _access.putAll(prevAccess)

        AccountSession.updatePremium(premium, expires)

        val permsJson = JSONObject()
        for ((feature, pair) in _access) {
            permsJson.put(feature, "${if (pair.first) 1 else 0}${if (pair.second) 1 else 0}")
        }

        // Кэшируем статус для restore().
        prefs()?.edit()
            ?.putBoolean("premium", premium)
            ?.putString("expires", expires)
            ?.putLong("free", _freeBytes ?: 0L)
            ?.putLong("premiumBytes", _premiumBytes ?: 0L)
            ?.putLong("current", _currentBytes ?: 0L)
            ?.putString("features", permsJson.toString())
            ?.apply()
    }

    private fun collectLimits(node: Any?, depth: Int) {
        if (depth >= 6 || node !is JSONObject) return
        for (key in node.keys()) {
            val value = node.opt(key)
            val rawKey = key
            val lower = rawKey.lowercase(Locale.US)
            when (lower.replace("_", "")) {
                // Явные freeMaxBytes/premiumMaxBytes перезаписывают найденное ранее.
                "freemaxbytes" -> asBytes(value)?.let { _freeBytes = it }
                "premiummaxbytes" -> asBytes(value)?.let { _premiumBytes = it }
                "free", "premium" -> if (value is JSONObject) {
                    val size = asBytes(value.opt("maxFileBytes")) ?: asBytes(value.opt("max_file_bytes")) ?: asMegabytes(value.opt("maxFileMb")) ?: asMegabytes(value.opt("max_file_mb"))
                    if (size != null) {
                        if (lower.replace("_", "") == "free") { if (_freeBytes == null) _freeBytes = size }
                        else if (_premiumBytes == null) _premiumBytes = size
                    }
                }
            }
            // Числовые ограничения дальше принимаем только как размер файла.
            // Скоростные поля и точные maxFileMb/maxFileBytes пропускаем.
            val normalized = lower.replace("_", "")
            val speed = normalized.contains("speed") || normalized.contains("mbps") || normalized.contains("persec") || normalized.contains("persecond") || normalized.contains("rate")
            val sizeSemantics = normalized == "maxfilemb" || normalized == "maxfilebytes"
            val file = !speed && !sizeSemantics && (normalized.contains("maxfile") || normalized.contains("filesizemb") || normalized.contains("maxfilesizemb") || normalized.contains("filesizelimit") || normalized.contains("filebyte") || normalized == "maxbytes" || normalized == "uploadlimit")
            if (file) {
                val bytesValue = normalized.contains("byte")
                if (value is JSONObject) {
                    number(value, bytesValue, "free", "freeBytes", "free_bytes")?.let { if (_freeBytes == null) _freeBytes = it }
                    number(value, bytesValue, "premium", "premiumBytes", "premium_bytes")?.let { if (_premiumBytes == null) _premiumBytes = it }
                } else {
                    normalize(value, bytesValue)?.let { _currentBytes = it }
                }
            }
            if (value is JSONObject) collectLimits(value, depth + 1)
        }
    }

    private fun collectGates(node: Any?, depth: Int) {
        if (depth >= 6 || node !is JSONObject) return
        for (key in node.keys()) {
            val value = node.opt(key)
            // Совпадение ключа с именем фичи (snake/camel). Принимаем только
            // точное имя, не подстроку.
            val trackedName = when (key.lowercase(Locale.US).replace("_", "")) {
                "createchannels" -> "createChannels"
                "p2pfiles" -> "p2pFiles"
                "storyhd" -> "storyHd"
                "videocalls" -> "videoCalls"
                "longstories" -> "longStories"
                "screenshare" -> "screenShare"
                "publishstories" -> "publishStories"
                "hdcalls" -> "hdCalls"
                "largefiles" -> "largeFiles"
                else -> null
            }
            if (trackedName != null && value is JSONObject && (value.has("free") || value.has("premium"))) {
                _access[trackedName] = value.optBoolean("free", true) to value.optBoolean("premium", true)
            }
            if (value is JSONObject) collectGates(value, depth + 1)
        }
    }

    private fun sizeDenial(bytes: Long): Limit? {
        val premiumCap = _premiumBytes ?: cap()
        val effective = cap()
        if (effective != null && bytes <= effective) return null
        if (effective == null && _freeBytes == null && _premiumBytes == null) return null

        // Файл не влезает ни в один известный бюджет — это именно запрет
        // и для free, и для premium, не «предложение Premium». Premium
        // здесь всё равно не поможет, если и его лимит превышен.
        if (premiumCap != null && bytes > premiumCap) {
            return Limit(
                title = "Лимит загрузки",
                message = sizeNotice(premiumCap, true),
                offer = false,
                icon = R.drawable.ic_prem_file
            )
        }
        val freeCap = effective ?: _freeBytes ?: return null
        return Limit(
            title = "Лимит загрузки",
            message = sizeNotice(freeCap, false),
            offer = !isPremium,
            icon = R.drawable.ic_prem_file
        )
    }

    private fun featureText(feature: String, offerPremium: Boolean): String = when (feature) {
        "publishStories" -> if (offerPremium) "Публикация историй доступна с Premium" else "Публикация историй сейчас недоступна"
        "p2pFiles" -> if (offerPremium) "P2P-передача файлов доступна с Premium" else "P2P-передача файлов сейчас недоступна"
        "createChannels" -> if (offerPremium) "Создание каналов доступно с Premium" else "Создание каналов сейчас недоступно"
        "storyHd" -> if (offerPremium) "Загрузка историй в HD доступна с Premium" else "Загрузка историй в HD сейчас недоступна"
        "videoCalls" -> if (offerPremium) "Видеозвонки доступны с Premium" else "Видеозвонки сейчас недоступны"
        "screenShare" -> if (offerPremium) "Демонстрация экрана доступна с Premium" else "Демонстрация экрана сейчас недоступна"
        "hdCalls" -> if (offerPremium) "HD-звонки доступны с Premium" else "HD-звонки сейчас недоступны"
        "longStories" -> if (offerPremium) "Истории до 2 минут доступны с Premium" else "Истории длиннее 30 секунд сейчас недоступны"
        "largeFiles" -> if (offerPremium) "Большие файлы доступны с Premium" else "Большие файлы сейчас недоступны"
        else -> if (offerPremium) "Эта возможность доступна с Premium" else "Эта возможность сейчас недоступна"
    }

    private fun featureIcon(feature: String): Int = when (feature) {
        "publishStories" -> R.drawable.ic_prem_sun
        "p2pFiles" -> R.drawable.ic_prem_p2p
        "createChannels" -> R.drawable.ic_prem_megaphone
        "storyHd" -> R.drawable.ic_prem_sparkles
        "videoCalls" -> R.drawable.ic_prem_video
        "screenShare" -> R.drawable.ic_prem_screen
        "hdCalls" -> R.drawable.ic_prem_wave
        "longStories" -> R.drawable.ic_prem_clock
        else -> R.drawable.ic_prem_file
    }

    private fun asBytes(raw: Any?): Long? = normalize(raw, true)
    private fun asMegabytes(raw: Any?): Long? = normalize(raw, false)
    private fun number(obj: JSONObject, bytesValue: Boolean, vararg keys: String): Long? = keys.firstNotNullOfOrNull { key -> if (!obj.has(key) || obj.isNull(key)) null else normalize(obj.opt(key), bytesValue) }
    private fun normalize(raw: Any?, bytesValue: Boolean): Long? {
        val number = when (raw) {
            is Number -> raw.toLong()
            is String -> raw.toLongOrNull()
            else -> null
        } ?: return null
        if (number <= 0L) return null
        return if (bytesValue) number else number * 1024L * 1024L
    }
    private fun format(bytes: Long): String = when {
        bytes >= 1024L * 1024L * 1024L -> {
            val value = bytes.toDouble() / (1024.0 * 1024.0 * 1024.0)
            val rounded = Math.rint(value).toInt()
            if (Math.abs(rounded - value) < 0.05) "$rounded ГБ" else String.format(Locale.US, "%.1f ГБ", value)
        }
        bytes >= 1024L * 1024L -> {
            val value = bytes.toDouble() / (1024.0 * 1024.0)
            val rounded = Math.rint(value).toInt()
            if (Math.abs(rounded - value) < 0.05) "$rounded МБ" else String.format(Locale.US, "%.1f МБ", value)
        }
        else -> "${Math.max(1L, Math.rint(bytes.toDouble() / 1024.0).toLong())} КБ"
    }
    private fun prefs(): SharedPreferences? =
        AndroidUtilities.appContext?.getSharedPreferences("dalratra.premium", Context.MODE_PRIVATE)

    private var _isPremium: Boolean = false
    private var _expiresAt: String? = null
    private var _freeBytes: Long? = null
    private var _premiumBytes: Long? = null
    private var _currentBytes: Long? = null
    private val _access = HashMap<String, Pair<Boolean, Boolean>>()

    /**
     * Текстовый отказ для пилюли — единая заготовка для fallback'а в UI.
     *
     * @param title  короткий ярлык: "Лимит загрузки", "Доступно с Premium"
     * @param message полный человеческий текст
     * @param offer true, когда следующий шаг лежит через Premium;
     *              false — просто отказ
     * @param icon  drawable ресурс из res/drawable/ic_prem_*
     */
    data class Limit(
        val title: String,
        val message: String,
        val offer: Boolean,
        val icon: Int
    )
}
