/*
 * Keeps the global theme, bubble style, app and chat wallpaper settings and per-dialog looks in
 * memory, loaded once by attach and written back to shared preferences. Each setter compares
 * against the current state and returns early when nothing changes; otherwise it persists through
 * save or savePeer and calls publish. Wallpaper bitmaps are built lazily: backdrop and renderPeer
 * build a key from kind, hue, effects and a generation counter, and they render again only when
 * that key changes. Rendering decodes a bundled asset or a saved JPEG, or fills a solid color,
 * then may blur and darken it. attach must run first; until then ready is false and the bitmap
 * getters return null. activate and deactivate track the open dialog, so syncBubbles colors the
 * shared text paints for that dialog's bubble style.
 */
package org.dalratra.theme

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max
import org.dalratra.layout.ChatBubbleMetrics
import org.dalratra.util.AndroidUtilities

/**
 * Holds the theme, the bubble style and the app, chat and per-dialog wallpapers. Everything is
 * stored in the "dalratra.appearance" preferences, and every change is announced to listeners on the
 * main thread.
 */
object AppearanceStore {

    private const val PREFS = "dalratra.appearance"
    /**
     * Hue at or below this value means white. The black cutoff 0.93 is written inline in setHue,
     * setPeerHue and colorFor, and colorFor spreads its color band over 0.86, which is 0.93 minus
     * EDGE, so both numbers must move together.
     */
    private const val EDGE = 0.07f

    /**
     * kind is the key used by the setters and by thumb; for preset kinds, decodeAsset loads
     * wallpapers/<kind>.jpg.
     */
    data class Preset(
        val kind: String,
        val title: String,
        val emoji: String = ""
    )

    val standard = listOf(
        Preset("fon1", "Фон 1"),
        Preset("fon2", "Фон 2"),
        Preset("fon3", "Фон 3"),
        Preset("fon4", "Фон 4"),
        Preset("fon5", "Фон 5")
    )

    val extra = listOf(
        Preset("doodle_cyan", "Котики", "🐱"),
        Preset("doodle_purple", "Неон", "🪐"),
        Preset("doodle_light", "День", "🍸"),
        Preset("night_pool_baked", "Ночной бассейн", "🌴"),
        Preset("purple_graffiti_baked", "Граффити", "💜"),
        Preset("purple_cats_baked", "Котики", "🐈"),
        Preset("gradient_neon_violet", "Неоновый фиолетовый", "🔮"),
        Preset("gradient_red_blue", "Красный и синий", "⚡"),
        Preset("gradient_blue_magenta", "Синий и маджента", "🌌"),
        Preset("neon_triangle", "Неоновый треугольник", "🔺"),
        Preset("paper_tropics", "Тропики", "🌺"),
        Preset("lighthouse_coast", "Маяк", "🗼"),
        Preset("night_plane", "Ночной самолёт", "✈️"),
        Preset("night_garden", "Ночной сад", "🌸"),
        Preset("neon_leaves", "Неоновые листья", "🍃"),
        Preset("jacaranda_road", "Фиолетовая аллея", "💜")
    )

    /**
     * Kinds in this set are always rendered both blurred and darkened, by render and by renderPeer
     * alike, whatever the stored effect flags say.
     */
    private val soft = setOf(
        "neon_triangle", "paper_tropics", "lighthouse_coast", "night_plane",
        "night_garden", "neon_leaves", "jacaranda_road"
    )

    private lateinit var app: Context

    /**
     * A copy-on-write list, so listen and unlisten may run while publish is iterating without
     * disturbing that pass.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private val thumbs = HashMap<String, Bitmap>()

    var theme = "mchat"
        private set

    /**
     * black forces dark, white forces light, and the mchat theme follows the separate mchatDark
     * flag.
     */
    val dark: Boolean
        get() = when (theme) {
            "black" -> true
            "white" -> false
            else -> mchatDark
        }

    var mchatDark = false
        private set

    var bubble = "white"
        private set

    var appKind = "fon1"
        private set
    /**
     * Empty means the chat inherits the app wallpaper; kind(false), chatBitmap and ensure all fall
     * back to the app fields in that case.
     */
    var chatKind = ""
        private set
    /**
     * A slider position in 0..1; the default 0.52 lies in the color band and is not white or
     * black.
     */
    private var appHue = 0.52f
    private var chatHue = 0.52f
    private var appBlur = false
    private var appDarken = false
    private var chatBlur = false
    private var chatDarken = false

    /**
     * Bumped by setCustom so the cache key changes even though the photo file path stays the same.
     * The counters are not persisted, but the bitmap caches start empty in a new process anyway.
     */
    private var appGen = 0
    private var chatGen = 0
    /**
     * The last rendered bitmap for each scope, together with the key it was rendered for in appKey
     * or chatKey.
     */
    private var appImage: Bitmap? = null
    private var chatImage: Bitmap? = null
    private var appKey = ""
    private var chatKey = ""

    val ready: Boolean get() = ::app.isInitialized

    /** Персональные обои и пузырь диалога, хранятся по id собеседника. */
    private data class PeerLook(
        val kind: String,
        val hue: Float,
        val blur: Boolean,
        val darken: Boolean,
        val bubble: String,
        val gen: Int
    )

    /**
     * Parsed profiles keyed by raw peerId; entries are filled lazily by peer and replaced by
     * savePeer.
     */
    private val peers = HashMap<String, PeerLook>()
    /**
     * A single slot shared by all dialogs. Its key includes the peer id, so switching to another
     * dialog forces a new render.
     */
    private var peerImage: Bitmap? = null
    private var peerImageKey = ""

    /** Стиль пузыря открытого диалога; пусто — действует общий стиль. */
    var activeBubble = ""
        private set
    private var activePeerId = ""

    fun attach(context: Context) {
        // A second call is ignored, so the preferences are read only once per process.
        if (::app.isInitialized) return
        app = context.applicationContext
        val p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        theme = p.getString("theme", "mchat") ?: "mchat"
        mchatDark = p.getBoolean("mchat_dark", false)
        bubble = p.getString("bubble", "white") ?: "white"
        appKind = p.getString("app_kind", "fon1") ?: "fon1"
        chatKind = p.getString("chat_kind", "") ?: ""
        appHue = p.getFloat("app_hue", 0.52f)
        chatHue = p.getFloat("chat_hue", 0.52f)
        appBlur = p.getBoolean("app_blur", false)
        appDarken = p.getBoolean("app_darken", false)
        chatBlur = p.getBoolean("chat_blur", false)
        chatDarken = p.getBoolean("chat_darken", false)
        // Sets the text paints from the stored bubble style before any chat is drawn.
        syncBubbles()
    }

    fun listen(block: () -> Unit) {
        listeners.add(block)
    }

    fun unlisten(block: () -> Unit) {
        listeners.remove(block)
    }

    // --- тема / пузырь

    fun themeIndex(): Int = when (theme) {
        "black" -> 1
        "white" -> 2
        else -> 0
    }

    /**
     * Index mapping for themes: 1 is black, 2 is white, and any other value is mchat, mirroring
     * themeIndex.
     */
    fun setTheme(index: Int) {
        val next = when (index) {
            1 -> "black"
            2 -> "white"
            else -> "mchat"
        }
        if (next == theme) return
        theme = next
        save()
        publish()
    }

    fun setMchatDark(isDark: Boolean) {
        if (mchatDark == isDark) return
        mchatDark = isDark
        save()
        publish()
    }

    fun setBubble(index: Int) {
        val next = styleOf(index)
        if (next == bubble) return
        bubble = next
        save()
        // Refreshes the paints; they change only when no open dialog overrides the bubble style
        // through activeBubble.
        syncBubbles()
        publish()
    }

    fun bubbleIndex(): Int = indexOf(bubble)

    // --- персональный профиль диалога ---------------------------------------

    /** Стиль пузыря, который видит этот диалог. */
    fun effectiveBubble(peerId: String): String = peer(peerId)?.bubble ?: bubble

    fun bubbleIndexFor(peerId: String): Int = indexOf(effectiveBubble(peerId))

    fun hasPeerLook(peerId: String): Boolean = peer(peerId) != null

    /** Обои этого диалога — его персональные, если они есть, иначе общие. */
    fun peerKind(peerId: String): String = peer(peerId)?.kind ?: kind(false)
    /**
     * Without a profile, this returns the app hue when the chat inherits the app wallpaper,
     * matching the kind(false) fallback.
     */
    fun peerHue(peerId: String): Float = peer(peerId)?.hue ?: hue(chatKind.isEmpty())
    fun peerBlur(peerId: String): Boolean = peer(peerId)?.blur ?: blur(chatKind.isEmpty())
    fun peerDarken(peerId: String): Boolean = peer(peerId)?.darken ?: darken(chatKind.isEmpty())

    /** Картинка этого диалога, если у него свои обои, иначе общий бэкдроп чата. */
    fun bitmapFor(peerId: String): Bitmap? {
        val look = peer(peerId) ?: return chatBitmap()
        return renderPeer(peerId, look)
    }

    /** Чат открыт — фиксируем, с каким пузырем рисовать этот диалог. */
    fun activate(peerId: String) {
        // The id is stored even when the style is unchanged, so a later deactivate with the same
        // id still clears it.
        if (peerId.isEmpty()) return
        activePeerId = peerId
        val next = effectiveBubble(peerId)
        if (next == activeBubble) return
        activeBubble = next
        syncBubbles()
    }

    fun deactivate(peerId: String) {
        // Calls for a dialog other than the active one are ignored, so closing a previous chat
        // after another has opened keeps the newer state.
        if (activePeerId != peerId) return
        activePeerId = ""
        activeBubble = ""
        syncBubbles()
    }

    /** Стиль пузыря для одного диалога. */
    fun setPeerBubble(peerId: String, index: Int) {
        if (peerId.isEmpty()) return
        val next = styleOf(index)
        val look = peer(peerId)
        if (look == null) {
            // A profile is created only when the chosen style differs from the global one. ensure
            // snapshots the current chat wallpaper, so the dialog keeps looking the same apart
            // from its bubble.
            if (next != bubble) savePeer(peerId, ensure(peerId).copy(bubble = next))
            return
        }
        if (look.bubble != next) savePeer(peerId, look.copy(bubble = next))
    }

    /** Палитра для одного диалога: 0 — белый, 1 — чёрный, середина — цвет. */
    fun setPeerHue(peerId: String, value: Float) {
        if (peerId.isEmpty()) return
        val hue = value.coerceIn(0f, 1f)
        val kind = when {
            hue <= EDGE -> "white"
            hue >= 0.93f -> "black"
            else -> "color"
        }
        val look = peer(peerId)
        // Without a profile, the new value is compared with what the dialog already inherits. For
        // example, a hue of 0.05 maps to white, so if the chat already shows white at exactly that
        // hue, no profile is written.
        if (look == null && peerKind(peerId) == kind && peerHue(peerId) == hue) return
        if (look != null && look.hue == hue && look.kind == kind) return
        val value1 = look ?: ensure(peerId)
        // Effects are cleared because setPeerEffects accepts them only for custom photos.
        savePeer(peerId, value1.copy(kind = kind, hue = hue, blur = false, darken = false))
    }

    /** Своё фото для одного диалога. */
    fun setPeerCustom(peerId: String, source: Bitmap) {
        if (peerId.isEmpty()) return
        // The long side is limited to 1600 px before the photo is saved as a JPEG at quality 88 in
        // the dialog's own file.
        val sized = scale(source, 1600)
        val look = peer(peerId)
        val value = look ?: ensure(peerId)
        val target = file(peerFile(peerId))
        FileOutputStream(target).use { out ->
            sized.compress(Bitmap.CompressFormat.JPEG, 88, out)
        }
        // версия +1 заставляет перерисовать закэшированную картинку
        savePeer(peerId, value.copy(
            kind = "custom", blur = false, darken = false,
            gen = value.gen + 1
        ))
    }

    /** Эффекты для персональных обоев — только когда они именно свои. */
    fun setPeerEffects(peerId: String, blur: Boolean, darken: Boolean) {
        if (peerId.isEmpty()) return
        val look = peer(peerId)
        val value = look ?: ensure(peerId)
        // A new profile copied from a custom chat wallpaper keeps kind custom, so effects are
        // allowed on it right away.
        if (value.kind != "custom") return
        if (look != null && look.blur == blur && look.darken == darken) return
        // When there is no profile yet and the flags equal the inherited ones, nothing is written
        // and no profile is created.
        if (look == null && value.blur == blur && value.darken == darken) return
        savePeer(peerId, value.copy(blur = blur, darken = darken))
    }

    // --- выбор обоев

    fun setAppKind(kind: String) {
        // Picking the same kind still proceeds when effects are on, so choosing it again clears
        // blur and darken.
        if (appKind == kind && !appBlur && !appDarken) return
        appKind = kind
        appBlur = false
        appDarken = false
        save()
        publish()
    }

    fun setChatKind(kind: String) {
        if (chatKind == kind && !chatBlur && !chatDarken) return
        chatKind = kind
        chatBlur = false
        chatDarken = false
        save()
        publish()
    }

    /** Слайдер палитры: 0 — белый, 1 — чёрный, середина — цвет. */
    fun setHue(forApp: Boolean, value: Float) {
        val hue = value.coerceIn(0f, 1f)
        val kind = when {
            hue <= EDGE -> "white"
            hue >= 0.93f -> "black"
            else -> "color"
        }
        if (forApp) {
            // For example, hue 0.5 gives kind color; moving the slider within the color band
            // changes only appHue, and that is still saved.
            if (appHue == hue && appKind == kind) return
            appHue = hue; appKind = kind
        } else {
            if (chatHue == hue && chatKind == kind) return
            chatHue = hue; chatKind = kind
        }
        save()
        publish()
    }

    /** Своё фото: сохраняем уменьшенную копию и переключаем обои на неё. */
    fun setCustom(forApp: Boolean, source: Bitmap) {
        val sized = scale(source, 1600)
        val target = file(if (forApp) "app" else "chat")
        FileOutputStream(target).use { out ->
            sized.compress(Bitmap.CompressFormat.JPEG, 88, out)
        }
        if (forApp) {
            // Incrementing the generation changes the backdrop key, so the cached bitmap of the
            // old photo is replaced.
            appKind = "custom"; appBlur = false; appDarken = false; appGen++
        } else {
            chatKind = "custom"; chatBlur = false; chatDarken = false; chatGen++
        }
        save()
        publish()
    }

    /** Эффекты применяются только к СВОЕМУ фото. */
    fun setEffects(forApp: Boolean, blur: Boolean, darken: Boolean) {
        val k = if (forApp) appKind else chatKind
        // Effects on a preset or a color are refused; soft presets get their effects from render
        // instead.
        if (k != "custom") return
        if (forApp) {
            if (appBlur == blur && appDarken == darken) return
            appBlur = blur; appDarken = darken
        } else {
            if (chatBlur == blur && chatDarken == darken) return
            chatBlur = blur; chatDarken = darken
        }
        save()
        publish()
    }

    // --- геттеры для пикера

    fun hue(forApp: Boolean) = if (forApp) appHue else chatHue
    fun blur(forApp: Boolean) = if (forApp) appBlur else chatBlur
    fun darken(forApp: Boolean) = if (forApp) appDarken else chatDarken
    /**
     * Only kind falls back to the app value when chatKind is empty; hue, blur and darken for the
     * chat return the chat fields as they are.
     */
    fun kind(forApp: Boolean) = if (forApp) appKind else chatKind.ifEmpty { appKind }

    // --- бэкдроп

    /** Есть ли у чата свои обои, отдельные от общих. */
    fun ownsChatWallpaper(): Boolean = chatKind.isNotEmpty()

    /** Обои чата: свои, если заданы, иначе общие обои приложения. */
    fun appBitmap(): Bitmap? = backdrop(forApp = true)
    /**
     * An inheriting chat shares the app cache slot, so the app and the chat reuse the same
     * rendered bitmap.
     */
    fun chatBitmap(): Bitmap? = if (chatKind.isEmpty()) appBitmap() else backdrop(forApp = false)

    /** Готовая миниатюра для превью в пикере. */
    fun thumb(kind: String): Bitmap? {
        if (!ready) return null
        // These kinds have no bundled asset: they are solid fills or the user's own file, so there
        // is nothing to preview.
        if (kind.isEmpty() || kind == "custom" || kind == "color" || kind == "white" || kind == "black") return null
        thumbs[kind]?.let { return it }
        // With maxSide 420, sample subsamples only while the long side is above 840 px, so a
        // thumbnail can come out larger than 420.
        val bitmap = decodeAsset(kind, 420) ?: return null
        thumbs[kind] = bitmap
        return bitmap
    }

    /**
     * Maps the middle of the slider onto the full HSV hue circle. For example, 0.52 gives (0.52 -
     * 0.07) / 0.86 ≈ 0.523, times 360 ≈ 188°, drawn at fixed saturation and value.
     */
    fun colorFor(hue: Float): Int {
        if (hue <= EDGE) return Color.rgb(245, 247, 252)
        if (hue >= 0.93f) return Color.BLACK
        val h = ((hue - EDGE) / 0.86f).coerceIn(0f, 1f) * 360f
        return Color.HSVToColor(floatArrayOf(h, 0.78f, 0.96f))
    }

    private fun backdrop(forApp: Boolean): Bitmap? {
        if (!ready) return null
        val currentKind = if (forApp) appKind else chatKind
        val currentHue = if (forApp) appHue else chatHue
        val currentBlur = if (forApp) appBlur else chatBlur
        val currentDark = if (forApp) appDarken else chatDarken
        val gen = if (forApp) appGen else chatGen
        // The key covers every input to render, so a change to any setting, or a new photo
        // generation, misses the cache.
        val key = "$currentKind|$currentHue|$currentBlur|$currentDark|$gen"
        val cached = if (forApp) appImage else chatImage
        val cachedKey = if (forApp) appKey else chatKey
        if (cached != null && cachedKey == key) return cached
        // If rendering fails, the previous bitmap is returned and the old key is kept, so the next
        // call tries again.
        val rendered = render(currentKind, currentHue, currentBlur, currentDark, forApp) ?: return cached
        if (forApp) { appImage = rendered; appKey = key } else { chatImage = rendered; chatKey = key }
        return rendered
    }

    private fun render(
        kind: String, hue: Float, blur: Boolean, darken: Boolean, forApp: Boolean
    ): Bitmap? {
        val source = when (kind) {
            "custom" -> decodeFile(file(if (forApp) "app" else "chat"), 1080)
            "color" -> solid(colorFor(hue))
            "white" -> solid(Color.rgb(245, 247, 252))
            "black" -> solid(Color.BLACK)
            else -> decodeAsset(kind, 1080)
        } ?: return null
        // Soft presets force both effects on, whatever the stored flags say.
        val soften = kind in soft
        return treat(source, blur || soften, darken || soften)
    }

    private fun treat(source: Bitmap, blur: Boolean, darken: Boolean): Bitmap {
        var bitmap = source
        if (blur) {
            // Blurs by shrinking to 48 px wide and scaling back up with filtering. For example,
            // 1080×1920 becomes 48×85 (1920·48/1080 = 85.3, truncated) and then 1080×1920 again.
            val small = Bitmap.createScaledBitmap(
                bitmap, 48, (bitmap.height * 48 / max(bitmap.width, 1)).coerceAtLeast(1), true
            )
            bitmap = Bitmap.createScaledBitmap(small, bitmap.width.coerceAtLeast(1), bitmap.height.coerceAtLeast(1), true)
        }
        if (darken) {
            // Works on a mutable ARGB_8888 copy because Canvas needs a mutable bitmap and the
            // decoded source may be immutable.
            val copy = bitmap.copy(Bitmap.Config.ARGB_8888, true)
            Canvas(copy).drawColor(0x73000000)
            bitmap = copy
        }
        return bitmap
    }

    /**
     * Reads the asset twice: first only the bounds, to choose a sample size, then the real decode.
     * Any exception, such as a missing asset, yields null.
     */
    private fun decodeAsset(kind: String, maxSide: Int): Bitmap? = try {
        val name = "wallpapers/$kind.jpg"
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        app.assets.open(name).use { BitmapFactory.decodeStream(it, null, bounds) }
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample(bounds.outWidth, bounds.outHeight, maxSide)
        }
        app.assets.open(name).use { BitmapFactory.decodeStream(it, null, options) }
    } catch (e: Exception) {
        null
    }

    /**
     * Returns null when no photo has been saved for this scope; otherwise it uses the same
     * two-pass decode as decodeAsset.
     */
    private fun decodeFile(file: File, maxSide: Int): Bitmap? {
        if (!file.exists()) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample(bounds.outWidth, bounds.outHeight, maxSide)
        }
        return BitmapFactory.decodeFile(file.path, options)
    }

    /**
     * Doubles the factor while the long side would still exceed twice maxSide. For example, 4000
     * px with maxSide 1080: 4000 > 2160 gives factor 2, and 2000 ≤ 2160 stops there. Zero bounds
     * give 1.
     */
    private fun sample(width: Int, height: Int, maxSide: Int): Int {
        var factor = 1
        val side = max(width, height)
        while (side / factor > maxSide * 2) factor *= 2
        return factor.coerceAtLeast(1)
    }

    /**
     * Keeps the aspect ratio. For example, 3200×2400 with maxSide 1600 has ratio 0.5 and gives
     * 1600×1200; images already small enough are returned as they are.
     */
    private fun scale(source: Bitmap, maxSide: Int): Bitmap {
        val side = max(source.width, source.height)
        if (side <= maxSide) return source
        val ratio = maxSide.toFloat() / side
        return Bitmap.createScaledBitmap(source, (source.width * ratio).toInt().coerceAtLeast(1), (source.height * ratio).toInt().coerceAtLeast(1), true)
    }

    /**
     * Color kinds need no large bitmap, so an 8×8 fill is enough.
     */
    private fun solid(color: Int): Bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply {
        eraseColor(color)
    }

    /**
     * Every photo lives under filesDir/appearance as app.jpg, chat.jpg or peer-<safe id>.jpg; the
     * folder is created on first use.
     */
    private fun file(scope: String): File {
        val dir = File(app.filesDir, "appearance")
        if (!dir.exists()) dir.mkdirs()
        return File(dir, "$scope.jpg")
    }

    /** Цвета текста пузыря: светлые для стиля mchat, иначе тёмные. */
    private fun syncBubbles() {
        // The open dialog's style wins over the global bubble; only the mchat style gets the light
        // text colors.
        val mchat = (if (activeBubble.isEmpty()) bubble else activeBubble) == "mchat"
        ChatBubbleMetrics.bodyPaint().color = if (mchat) Color.WHITE else Color.BLACK
        ChatBubbleMetrics.timestampPaint().color =
            if (mchat) Color.argb(140, 255, 255, 255) else Color.argb(198, 60, 60, 67)
    }

    private fun peerKey(peerId: String) = "peer.${safeId(peerId)}"
    private fun peerFile(peerId: String) = "peer-${safeId(peerId)}"
    /**
     * Replaces every character outside letters, digits, underscore and hyphen with an underscore;
     * for example, a.b@c becomes a_b_c.
     */
    private fun safeId(peerId: String) = peerId.replace(Regex("[^A-Za-z0-9_-]"), "_")

    /**
     * Returns null for an empty id, before attach, or when the stored string cannot be parsed; a
     * failed parse is not cached, so it is read again next time.
     */
    private fun peer(peerId: String): PeerLook? {
        if (peerId.isEmpty() || !ready) return null
        peers[peerId]?.let { return it }
        val raw = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(peerKey(peerId), null)
            ?: return null
        val parsed = parsePeer(raw) ?: return null
        peers[peerId] = parsed
        return parsed
    }

    /** Профиль по умолчанию — из текущих обоев чата; своё фото копируется в файл диалога. */
    private fun ensure(peerId: String): PeerLook {
        peer(peerId)?.let { return it }
        val currentKind = chatKind.ifEmpty { appKind }
        if (currentKind == "custom") {
            val source = file(if (chatKind.isEmpty()) "app" else "chat")
            // The inherited photo is copied so the dialog keeps its picture even if the shared app
            // or chat photo is replaced later.
            if (source.exists()) source.copyTo(file(peerFile(peerId)), overwrite = true)
        }
        return PeerLook(
            kind = currentKind,
            hue = if (chatKind.isEmpty()) appHue else chatHue,
            blur = if (chatKind.isEmpty()) appBlur else chatBlur,
            darken = if (chatKind.isEmpty()) appDarken else chatDarken,
            bubble = bubble,
            gen = if (currentKind == "custom") 1 else 0
        )
    }

    /**
     * Updates the cache and the preference entry, and also the paints if this dialog is open.
     * Global settings are not touched, so save is not called.
     */
    private fun savePeer(peerId: String, look: PeerLook) {
        peers[peerId] = look
        if (ready) app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(peerKey(peerId), encodePeer(look)).apply()
        if (activePeerId == peerId && look.bubble != activeBubble) {
            activeBubble = look.bubble
            syncBubbles()
        }
        publish()
    }

    private fun renderPeer(peerId: String, look: PeerLook): Bitmap? {
        if (!ready) return null
        // The key starts with the peer id because the one cache slot serves every dialog.
        val key = "$peerId|${look.kind}|${look.hue}|${look.blur}|${look.darken}|${look.gen}"
        if (peerImage != null && peerImageKey == key) return peerImage
        val source = when (look.kind) {
            "custom" -> decodeFile(file(peerFile(peerId)), 1080)
            "color" -> solid(colorFor(look.hue))
            "white" -> solid(Color.rgb(245, 247, 252))
            "black" -> solid(Color.BLACK)
            else -> decodeAsset(look.kind, 1080)
        } ?: return peerImage
        val soften = look.kind in soft
        return treat(source, look.blur || soften, look.darken || soften).also {
            peerImage = it; peerImageKey = key
        }
    }

    /**
     * Six fields joined by a pipe; for example, a plain color profile encodes as
     * color|0.52|0|0|white|0. parsePeer reads them back in this order.
     */
    private fun encodePeer(look: PeerLook): String = listOf(
        look.kind, look.hue.toString(),
        if (look.blur) "1" else "0", if (look.darken) "1" else "0",
        look.bubble, look.gen.toString()
    ).joinToString("|")

    private fun parsePeer(raw: String): PeerLook? {
        val parts = raw.split("|")
        // Entries with fewer than six fields are rejected. Bad numbers fall back to a hue of 0.52
        // and a generation of 0, and a blank bubble becomes white.
        if (parts.size < 6) return null
        return PeerLook(parts[0], parts[1].toFloatOrNull() ?: 0.52f, parts[2] == "1",
            parts[3] == "1", parts[4].ifBlank { "white" }, parts[5].toIntOrNull() ?: 0)
    }

    /**
     * Bubble indexes run opposite to theme indexes: here 1 is white and 2 is black, while setTheme
     * maps 1 to black and 2 to white.
     */
    private fun styleOf(index: Int) = when (index) {
        1 -> "white"
        2 -> "black"
        else -> "mchat"
    }

    private fun indexOf(style: String) = when (style) {
        "white" -> 1
        "black" -> 2
        else -> 0
    }

    /**
     * Writes every global field in one batch with apply, which commits to memory at once and to
     * disk in the background; peer entries are stored separately by savePeer.
     */
    private fun save() {
        if (!ready) return
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("theme", theme)
            .putBoolean("mchat_dark", mchatDark)
            .putString("bubble", bubble)
            .putString("app_kind", appKind)
            .putString("chat_kind", chatKind)
            .putFloat("app_hue", appHue)
            .putFloat("chat_hue", chatHue)
            .putBoolean("app_blur", appBlur)
            .putBoolean("app_darken", appDarken)
            .putBoolean("chat_blur", chatBlur)
            .putBoolean("chat_darken", chatDarken)
            .apply()
    }

    private fun publish() {
        // A snapshot, so listeners added or removed during dispatch do not affect this round.
        val propagate = listeners.toList()
        val post = Runnable { propagate.forEach { it() } }
        // On the main thread, listeners run inline before the setter returns; from any other
        // thread, the calls are posted to the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) post.run() else AndroidUtilities.runOnUiThread(post)
    }
}
