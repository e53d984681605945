/*
 * Builds one settings screen, chosen by the "page" intent extra, over the app background. The root
 * stacks three layers: a backdrop image, the page content, and a header bar that sits on top. Each
 * page either adds its views to a padded scrolling column through fill or, for "animoji" and
 * "calls", replaces that column with its own view. Editors keep their inputs in the shared fields
 * map, send changes through ServerApi, write the returned user into AccountSession, and usually
 * close the screen on success. Some pages are kept in fields so that onResume can reload them and
 * activity results can reach them.
 */
package org.dalratra.inbox

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.DatePicker
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.activity.SystemBarStyle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.dalratra.R
import org.dalratra.media.AvatarEditorActivity
import org.dalratra.media.ChatPhotoStore
import org.dalratra.media.ChatStickerCatalog
import org.dalratra.net.AccountSession
import org.dalratra.net.ChatRealtime
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerUser
import org.dalratra.theme.AppearanceStore
import org.dalratra.theme.ChatPalette
import org.dalratra.util.AndroidUtilities
import org.dalratra.auth.LoginActivity

/**
 * Один экран настроек: шапка (стрелка «Назад» / название по центру)
 * и содержимое выбранной страницы поверх фона приложения.
 */
class SettingsPageActivity : AppCompatActivity() {

    /**
     * Read once in onCreate from the "page" extra. fill, heading and onResume all switch on it,
     * and an unknown value falls through to their default branches.
     */
    private var pageName = ""
    /**
     * Inputs of the current page keyed by field name, such as "old", "new", "repeat", "password"
     * or an account key. Save handlers read their values from here, so each key must be unique
     * within a page.
     */
    private val fields = linkedMapOf<String, EditText>()

    /**
     * The only account keys fieldEditor accepts. Any other "field_key" closes the screen at once.
     */
    private val accountEditorKeys = setOf(
        "username", "login", "about", "birthDate", "phone", "relationship", "country", "city"
    )

    /**
     * Set only on the "app-wall" and "chat-wall" pages, so the result of pickWallpaper has
     * somewhere to go. On other pages it stays null and a picked image is dropped.
     */
    private var wallpaperEditor: WallpaperEditor? = null
    private var storyPage: StoryNotifyPage? = null

    /**
     * Registered as a property initializer, so the launcher exists before the activity starts, as
     * the Activity Result API requires. A cancelled pick returns a null uri and is ignored.
     */
    private val pickWallpaper = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> if (uri != null) wallpaperEditor?.onPicked(uri) }

    /**
     * Kept so onResume can reload the device list when the user comes back to this screen.
     */
    private var devicesPage: DevicesPage? = null

    private var blockedPage: BlockedUsersPage? = null

    /**
     * The background ImageView, held so onLook can swap its bitmap while the screen is visible.
     */
    private var backdrop: ImageView? = null
    /**
     * Top system-bar inset from the last insets pass. It is 0 until insets first arrive.
     */
    private var topInset = 0
    /**
     * Shows the app background bitmap if one is set, otherwise the chat wallpaper. The same
     * fallback is used when the backdrop is first built.
     */
    private val onLook: () -> Unit = { backdrop?.setImageBitmap(AppearanceStore.appBitmap() ?: ChatPhotoStore.wallpaper()) }

    /**
     * The listener is only active between onStart and onStop. The direct onLook() call picks up
     * any appearance change made while the screen was hidden.
     */
    override fun onStart() { super.onStart(); AppearanceStore.listen(onLook); onLook() }
    override fun onStop() { AppearanceStore.unlisten(onLook); super.onStop() }

    /**
     * Builds the whole view tree once. The insets listener then sets every padding that depends on
     * the status bar, the navigation bar and the keyboard.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Без входа страница настроек не открывается
        if (!AccountSession.isLoggedIn()) { finish(); return }
        // Both bars are transparent with light icons, so the backdrop draws under them. The insets
        // listener below keeps content out from under them.
        enableEdgeToEdge(
            SystemBarStyle.dark(Color.TRANSPARENT),
            SystemBarStyle.dark(Color.TRANSPARENT)
        )
        pageName = intent.getStringExtra("page").orEmpty()
        // The title is resolved before any view exists. Some pages take it from the "title" extra,
        // and some fall back to a fixed name when that extra is blank.
        val title = heading(pageName)
        // Фон приложения под страницей настроек
        val back = ImageView(this).apply {
            // CENTER_CROP fills the whole screen without stretching. The solid wallpaperTop colour
            // shows when neither bitmap is available.
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageBitmap(AppearanceStore.appBitmap() ?: ChatPhotoStore.wallpaper())
            setBackgroundColor(ChatPalette.wallpaperTop)
        }
        backdrop = back
        // Анимодзи и звонки — отдельные экраны, общее содержимое для них не строится
        val ownsChrome = pageName == "animoji" || pageName == "calls"
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val side = AndroidUtilities.dp(16f)
            // 16dp on each side, 8dp above and 24dp below the last item, so the final control does
            // not touch the bottom edge.
            setPadding(side, AndroidUtilities.dp(8f), side, AndroidUtilities.dp(24f))
            if (!ownsChrome) fill(pageName, this)
        }
        val scroll = ScrollView(this).apply {
            // Lets short pages stretch the body to the full viewport height.
            isFillViewport = true
            addView(body)
        }
        // Анимодзи и звонки показывают свои экраны вместо прокрутки
        val content: View = when {
            pageName == "animoji" -> StickerStorePage(this)
            pageName == "calls" -> CallsPage(this)
            else -> scroll
        }
        // Шапка с кнопкой «Назад» и названием
        val bar = accountBar(title)
        // Child order sets the drawing order: backdrop at the bottom, content above it, and the
        // header bar on top so it stays fixed while the content scrolls.
        val root = FrameLayout(this).apply {
            addView(back, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            ))
            addView(content, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            ))
            addView(bar, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT
            ))
        }
        setContentView(root)
        // Шапка отступает от статус-бара, содержимое — от шапки, навигации и клавиатуры
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val system = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The keyboard height is 0 while it is hidden. Adding it to the bottom padding keeps
            // focused inputs above it.
            val keyboard = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            topInset = system.top
            // For example, a 63px status bar gives the bar 63px of top padding and a minimum
            // height of 63 + dp(52). At density 3 that is 63 + 156 = 219px.
            bar.setPadding(0, topInset, 0, 0)
            bar.minimumHeight = topInset + AndroidUtilities.dp(52f)
            // The content's top padding equals the bar's full height, so the first row starts just
            // under the header. The bottom padding covers the navigation bar plus the keyboard.
            content.setPadding(0, bar.minimumHeight, 0, system.bottom + keyboard)
            // The insets are returned unconsumed, so child views can still read them.
            insets
        }
    }

    /**
     * The named page views are created only for their own page, so at most one of these calls does
     * anything. Coming back from a child screen, such as the field editor opened from "profile",
     * refreshes the data shown.
     */
    override fun onResume() {
        super.onResume()
        if (pageName == "profile") accountPage?.reload()
        if (pageName == "blocked") blockedPage?.reload()
        if (pageName == "devices") devicesPage?.reload()
        if (pageName == "story-notify") storyPage?.reload()
    }

    /**
     * Maps a page name to its header text. "field", "privacy", "ticket" and unknown pages use the
     * "title" extra, each with its own fallback when that extra is blank.
     */
    private fun heading(page: String): String {
        return when (page) {
            "profile" -> "Аккаунт"
            "field" -> intent.getStringExtra("title").orEmpty().ifBlank { "Аккаунт" }
            "password" -> "Пароль"
            "privacy" -> intent.getStringExtra("title").orEmpty().ifBlank { "Конфиденциальность" }
            "blocked" -> "Заблокированные пользователи"
            "devices" -> "Устройства"
            "story-notify" -> "Уведомления об историях"
            "delete" -> "Удаление"
            "qr" -> "QR"

            "support" -> "Поддержка"
            "ticket" -> intent.getStringExtra("title").orEmpty().ifBlank { "Поддержка" }
            "faq" -> "Частые вопросы"
            "animoji" -> "Стикеры"
            "premium" -> "Premium"
            "calls" -> "Недавние звонки"
            "message-sounds" -> "Входящие сообщения"
            "sounds" -> "Звуки и уведомления"
            "appearance" -> "Оформление"
            "wallpapers" -> "Обои"
            "app-wall" -> "Фон приложения"
            "chat-wall" -> "Фон чатов"
            "cache" -> "Данные и кеш"
            "debug" -> "Отладка"
            else -> intent.getStringExtra("title").orEmpty().ifBlank { "Настройки" }
        }
    }

    /** Шапка: кнопка «Назад» в круглой подложке + пилюля названия по центру */
    private fun accountBar(title: String): FrameLayout {
        // Header bar: a round back button pinned to the start edge and a title pill centred across
        // the full width. Its 52dp minimum height is raised by the insets listener once the status
        // bar height is known.
        return FrameLayout(this).apply {
            minimumHeight = AndroidUtilities.dp(52f)
            // A 36dp circle placed 12dp from the start edge, holding an 18dp icon. Tapping it
            // finishes the activity.
            addView(FrameLayout(context).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(0xD12C2C2E.toInt())
                }
                contentDescription = "Назад"
                setOnClickListener { finish() }
                addView(
                    settingsIcon(context, R.drawable.ic_acct_back, Color.WHITE),
                    FrameLayout.LayoutParams(
                        AndroidUtilities.dp(18f), AndroidUtilities.dp(18f), Gravity.CENTER
                    )
                )
            }, FrameLayout.LayoutParams(
                AndroidUtilities.dp(36f), AndroidUtilities.dp(36f),
                Gravity.START or Gravity.CENTER_VERTICAL
            ).apply { marginStart = AndroidUtilities.dp(12f) })
            // Width left for the pill after 120dp is kept clear for the back button area.
            // AndroidUtilities.displaySize is used when positive, otherwise the screen width from
            // the resources.
            val maxPill = (AndroidUtilities.displaySize.x.takeIf { it > 0 }
                ?: resources.displayMetrics.widthPixels) - AndroidUtilities.dp(120f)
            addView(settingsLabel(context, 16f, Color.BLACK, bold = true).apply {
                text = title
                gravity = Gravity.CENTER
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                // Example: a 1080px screen at density 3 gives 1080 − 360 = 720px. The 80dp floor
                // (240px at that density) stops very narrow screens from collapsing the pill, and
                // longer titles are cut off with an ellipsis.
                maxWidth = maxPill.coerceAtLeast(AndroidUtilities.dp(80f))
                background = GradientDrawable().apply {
                    cornerRadius = AndroidUtilities.dpf(18f)
                    setColor(0xE8F2F2F7.toInt())
                }
                setPadding(
                    AndroidUtilities.dp(16f), AndroidUtilities.dp(7f),
                    AndroidUtilities.dp(16f), AndroidUtilities.dp(7f)
                )
            }, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            ))
        }
    }

    /**
     * Adds the views for the given page to panel. Pages that need later reloads or activity
     * results also store their view in a field here.
     */
    private fun fill(page: String, panel: LinearLayout) {
        when (page) {
            "profile" -> {
                // Each callback opens another copy of this screen through SettingsPage.intent with
                // a page name. The "field" and "privacy" entries pass the item key as "field_key",
                // which fieldEditor and privacyEditor read.
                accountPage = AccountPage(
                    this,
                    { key, title ->
                        startActivity(SettingsPage.intent(this, "field", title).putExtra("field_key", key))
                    },
                    {
                        startActivity(SettingsPage.intent(this, "password", "Сменить пароль"))
                    },
                    { key, title ->
                        startActivity(SettingsPage.intent(this, "privacy", title).putExtra("field_key", key))
                    },
                    {
                        startActivity(SettingsPage.intent(this, "blocked", "Заблокированные пользователи"))
                    },
                    {
                        startActivity(SettingsPage.intent(this, "delete", "Удалить аккаунт"))
                    },
                    { pickAvatar.launch("image/*") }
                )
                panel.addView(accountPage)
            }
            "field" -> fieldEditor(panel)
            "privacy" -> privacyEditor(panel)

            "password" -> password(panel)
            "devices" -> {
                devicesPage = DevicesPage(this)
                panel.addView(devicesPage)
            }
            "story-notify" -> {
                storyPage = StoryNotifyPage(this)
                panel.addView(storyPage, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ))
            }
            "blocked" -> {
                blockedPage = BlockedUsersPage(this)
                panel.addView(blockedPage)
            }

            "delete" -> delete(panel)

            "faq" -> panel.addView(SupportFaq(this))

            "calls" -> note(panel, "Нет недавних звонков")

            "animoji" -> animoji(panel)

            "premium" -> premium(panel)
            "wallpapers" -> panel.addView(WallpaperGallery(this))
            "appearance" -> panel.addView(
                AppearanceMenu(this) { sub, title ->
                    startActivity(SettingsPage.intent(this, sub, title))
                }
            )
            "app-wall" -> {
                // applyEverywhere is true here and false for "chat-wall". Both editors share the
                // single pickWallpaper launcher, which reports back through wallpaperEditor.
                wallpaperEditor = WallpaperEditor(this, applyEverywhere = true) { pickWallpaper.launch("image/*") }
                panel.addView(wallpaperEditor)
            }
            "chat-wall" -> {
                wallpaperEditor = WallpaperEditor(this, applyEverywhere = false) { pickWallpaper.launch("image/*") }
                panel.addView(wallpaperEditor)
            }

            "ticket" -> {
                // The "field_key" extra is passed to the form, or an empty string when it is
                // missing. Attachments are limited to images and videos through OpenDocument.
                supportForm = SupportTicketForm(this, intent.getStringExtra("field_key").orEmpty()) {
                    pickSupportFile.launch(arrayOf("image/*", "video/*"))
                }
                panel.addView(supportForm)
            }
            "support" -> support(panel)
            "sounds" -> panel.addView(SoundsPage(this) { sub, title ->
                startActivity(SettingsPage.intent(this, sub, title))
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ))
            "message-sounds" -> panel.addView(MessageSoundsPage(this), LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ))
            "cache" -> panel.addView(CachePage(this))
            "qr" -> qr(panel)
            "debug" -> debug(panel)
            else -> note(panel, intent.getStringExtra("body").orEmpty())
        }
    }

    /**
     * Set only on the "profile" page. onResume and uploadAvatar reload it.
     */
    private var accountPage: AccountPage? = null

    /**
     * Edits one account field chosen by "field_key". A missing user or an unlisted key closes the
     * screen. "relationship" and "birthDate" get their own editors, and every other key gets a
     * text input with a Save button.
     */
    private fun fieldEditor(panel: LinearLayout) {
        val key = intent.getStringExtra("field_key").orEmpty()
        val user = AccountSession.user
        if (user == null || key !in accountEditorKeys) {
            finish()
            return
        }
        if (key == "relationship") {
            relationshipEditor(panel, user)
            return
        }
        if (key == "birthDate") {
            birthEditor(panel, user)
            return
        }
        // Only "about" is multiline. It has no Done action, so the Enter key adds a new line and
        // saving works only through the button.
        val multiline = key == "about"
        val input = EditText(this).apply {
            setText(user.accountField(key))
            setTextColor(Color.BLACK)
            setHintTextColor(ChatPalette.secondaryLabel)
            hint = "Не указано"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            background = settingsPlate(22f)
            val side = AndroidUtilities.dp(16f)
            setPadding(side, side, side, side)
            if (multiline) {
                minLines = 4
                gravity = Gravity.TOP or Gravity.START
                inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            } else {
                isSingleLine = true
                gravity = Gravity.CENTER_VERTICAL
                minHeight = AndroidUtilities.dp(54f)
                // "phone" gets the phone keypad and "login" gets plain text with no
                // auto-capitalisation. The other single-line keys capitalise the first letter of
                // each sentence.
                inputType = when (key) {
                    "phone" -> InputType.TYPE_CLASS_PHONE
                    "login" -> InputType.TYPE_CLASS_TEXT
                    else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                }
                imeOptions = EditorInfo.IME_ACTION_DONE
            }
        }
        // saveField reads the value from fields under the same key.
        fields[key] = input
        panel.addView(input, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        val status = settingsLabel(this, 13f, ChatPalette.secondaryLabel, false)
        val save = actionPlate(this, "Сохранить")
        save.setOnClickListener { saveField(key, status, save) }
        if (!multiline) {
            // The Done key saves the same way as the button. Returning true marks the action as
            // handled, so the keyboard does not run its default behaviour.
            input.setOnEditorActionListener { _, action, _ ->
                if (action == EditorInfo.IME_ACTION_DONE) {
                    saveField(key, status, save)
                    true
                } else false
            }
        }
        panel.addView(save, gap(panel, 16, AndroidUtilities.dp(48f)))
        panel.addView(status, gap(panel, 8))
        // Focus and the soft keyboard are requested after layout through post. The isDestroyed
        // check skips this if the screen closed in the meantime.
        input.post {
            if (isDestroyed) return@post
            input.requestFocus()
            val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Trims the input, sends the user with that one field replaced, and closes the screen once the
     * server returns the updated user. A blank input is sent as an empty value. The button stays
     * disabled while the request runs, and an error is shown in status.
     */
    private fun saveField(key: String, status: TextView, save: TextView) {
        val user = AccountSession.user ?: return
        val value = fields[key]?.text?.toString().orEmpty().trim()
        save.isEnabled = false
        ServerApi.updateProfile(user.withAccountField(key, value)) { result ->
            save.isEnabled = true
            if (isDestroyed) return@updateProfile
            result.onSuccess { updated ->
                AccountSession.updateUser(updated)
                finish()
            }
            result.exceptionOrNull()?.let { error ->
                status.setTextColor(ChatPalette.contextDestructive)
                status.text = error.message ?: "Не удалось сохранить"
            }
        }
    }

    /**
     * A blank current status shows as "Не указано". A value that is not among the preset options
     * is inserted at index 1, so it can still be shown checked. Picking "Не указано" saves an
     * empty string.
     */
    private fun relationshipEditor(panel: LinearLayout, user: ServerUser) {
        val current = user.relationshipStatus.trim().ifBlank { "Не указано" }
        val options = AccountPrivacy.relationships.toMutableList()
        if (current !in options) options.add(1, current)
        choiceList(panel, options.map { it to it }, current, "Этот статус виден в профиле.") { value ->
            saveProfile(user.withAccountField("relationship", if (value == "Не указано") "" else value))
        }
    }

    /**
     * Starts the picker at the saved birth date. It falls back to 1 January 2000 when the date is
     * blank or AccountPrivacy.birthTitle's text does not parse as day, Russian month name and
     * year.
     */
    private fun birthEditor(panel: LinearLayout, user: ServerUser) {
        val calendar = Calendar.getInstance()
        val parsed = runCatching {
            SimpleDateFormat("d MMMM yyyy", Locale("ru")).parse(AccountPrivacy.birthTitle(user.birthDate))
        }.getOrNull()
        if (parsed != null && user.birthDate.isNotBlank()) calendar.time = parsed
        else calendar.set(2000, Calendar.JANUARY, 1)
        val picker = DatePicker(this).apply {
            // Dates in the future cannot be picked.
            maxDate = System.currentTimeMillis()
            init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null)
        }
        panel.addView(picker)
        val status = settingsLabel(this, 13f, ChatPalette.secondaryLabel, false)
        val save = actionPlate(this, "Сохранить")
        save.setOnClickListener {
            // Formats the chosen date with the same Russian "d MMMM yyyy" pattern used for
            // parsing. DatePicker months are zero-based, just like Calendar months, so
            // picker.month is passed straight through. The time of day is not part of the output.
            val value = SimpleDateFormat("d MMMM yyyy", Locale("ru")).format(
                Calendar.getInstance().apply {
                    set(picker.year, picker.month, picker.dayOfMonth, 12, 0, 0)
                }.time
            )
            save.isEnabled = false
            // On success the session user is updated and the screen closes. On failure the button
            // is enabled again and the error text appears under it.
            ServerApi.updateProfile(user.withAccountField("birthDate", value)) { result ->
                save.isEnabled = true
                if (isDestroyed) return@updateProfile
                result.onSuccess { updated ->
                    AccountSession.updateUser(updated)
                    finish()
                }
                result.exceptionOrNull()?.let { error ->
                    status.setTextColor(ChatPalette.contextDestructive)
                    status.text = error.message ?: "Не удалось сохранить"
                }
            }
        }
        panel.addView(save, gap(panel, 16, AndroidUtilities.dp(48f)))
        panel.addView(status, gap(panel, 8))
    }

    /**
     * Lets the user pick who can see one privacy topic named by "field_key". An unknown topic
     * closes the screen. Each pick is saved at once and the screen stays open.
     */
    private fun privacyEditor(panel: LinearLayout) {
        val topic = AccountPrivacy.topic(intent.getStringExtra("field_key").orEmpty()) ?: run {
            finish()
            return
        }
        // The check mark starts on the audience currently stored for this topic.
        val selected = AccountPrivacy.audience(this, topic).key
        choiceList(panel, AccountPrivacy.audiences.map { it.key to it.title }, selected, topic.detail) { value ->
            val audience = AccountPrivacy.audiences.first { it.key == value }
            AccountPrivacy.set(this, topic, audience) { result ->
                if (isDestroyed) return@set
                // After a successful save, the cached user's privacy is replaced with
                // AccountPrivacy.current, so other screens reading AccountSession see the change.
                result.onSuccess {
                    AccountSession.user?.let {
                        AccountSession.updateUser(it.copy(privacy = AccountPrivacy.current(this)))
                    }
                }
                result.exceptionOrNull()?.let { error ->
                    Toast.makeText(this, error.message ?: "Не удалось сохранить", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Draws a white rounded card with one row per (value, title) pair and a check mark on the
     * selected value, followed by a grey footer. onPick receives the value, not the title.
     */
    private fun choiceList(
        panel: LinearLayout,
        options: List<Pair<String, String>>,
        selected: String,
        footer: String,
        onPick: (String) -> Unit
    ) {
        // Captured by every row's click handler, so each tap compares against the latest pick, not
        // the initial one.
        var current = selected
        val checks = linkedMapOf<String, TextView>()
        panel.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                cornerRadius = AndroidUtilities.dpf(22f)
                setColor(Color.WHITE)
            }
            options.forEachIndexed { index, (value, title) ->
                val check = TextView(context).apply {
                    text = if (value == current) "✓" else ""
                    setTextColor(ChatPalette.send)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                    typeface = Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                }
                checks[value] = check
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    val side = AndroidUtilities.dp(16f)
                    setPadding(side, AndroidUtilities.dp(14f), side, AndroidUtilities.dp(14f))
                    setOnClickListener {
                        // Tapping the row that is already checked does nothing, so onPick never
                        // fires twice for the same value in a row.
                        if (value == current) return@setOnClickListener
                        current = value
                        // Moves the check mark before onPick runs. The check shows the new choice
                        // even while its save is still running.
                        checks.forEach { (item, view) -> view.text = if (item == value) "✓" else "" }
                        onPick(value)
                    }
                    addView(settingsLabel(context, 17f, Color.BLACK, false).apply { text = title },
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    addView(check, LinearLayout.LayoutParams(AndroidUtilities.dp(24f), LinearLayout.LayoutParams.WRAP_CONTENT))
                })
                // A 1px divider, inset 16dp from the start, goes between rows but not after the
                // last one.
                if (index < options.lastIndex) addView(View(context).apply {
                    setBackgroundColor(ChatPalette.divider)
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1).apply {
                    marginStart = AndroidUtilities.dp(16f)
                })
            }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        panel.addView(settingsLabel(this, 13f, ChatPalette.secondaryLabel, false).apply {
            text = footer
            setPadding(AndroidUtilities.dp(4f), 0, AndroidUtilities.dp(4f), 0)
        }, gap(panel, 10))
    }

    /**
     * Sends a whole user object. It closes the screen on success and shows a long toast on
     * failure. relationshipEditor uses it.
     */
    private fun saveProfile(user: ServerUser) {
        ServerApi.updateProfile(user) { result ->
            if (isDestroyed) return@updateProfile
            result.onSuccess { updated ->
                AccountSession.updateUser(updated)
                finish()
            }
            result.exceptionOrNull()?.let {
                Toast.makeText(this, it.message ?: "Не удалось сохранить", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Receives the edited avatar. It uploads only when the editor returns RESULT_OK together with
     * an "avatar_path" extra.
     */
    private val editAvatar = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val path = result.data?.getStringExtra("avatar_path")
        if (result.resultCode == RESULT_OK && path != null) uploadAvatar(File(path))
    }

    /**
     * Reads the edited file on a new thread and deletes it whether or not the read worked. It then
     * uploads the bytes and, on success, refreshes the session user and the account page.
     */
    private fun uploadAvatar(file: File) {
        val user = AccountSession.user ?: return
        Toast.makeText(this, "Загружаем фото…", Toast.LENGTH_SHORT).show()
        Thread {
            val bytes = runCatching { file.readBytes() }.getOrNull()
            file.delete()
            // A read failure only shows a toast on the UI thread. Nothing is uploaded.
            if (bytes == null) {
                runOnUiThread { Toast.makeText(this, "Не удалось прочитать фото", Toast.LENGTH_LONG).show() }
                return@Thread
            }
            ServerApi.uploadAvatar(user.id, bytes) { result ->
                if (isDestroyed) return@uploadAvatar
                result.onSuccess { updated ->
                    // Загруженные байты кладём в кеш аватарок под новым адресом
                    AvatarImages.replace(ServerApi.absolute(updated.avatarUrl), bytes)
                    // The session is updated before the reload, so the account page reads the new
                    // avatar URL.
                    AccountSession.updateUser(updated)
                    accountPage?.reload()
                }
                result.exceptionOrNull()?.let {
                    Toast.makeText(this, it.message ?: "Не удалось обновить фото", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Only images are offered. A chosen image goes straight into AvatarEditorActivity, and its
     * result comes back to editAvatar.
     */
    private val pickAvatar = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> if (uri != null) editAvatar.launch(AvatarEditorActivity.intent(this, uri)) }

    /**
     * Three masked inputs stored under "old", "new" and "repeat", then a Save button and a status
     * line that changePassword writes to.
     */
    private fun password(panel: LinearLayout) {
        panel.addView(field("old", "Старый пароль", "", password = true))
        panel.addView(field("new", "Новый пароль", "", password = true), gap(panel, topMargin = 8))
        panel.addView(field("repeat", "Повторите новый пароль", "", password = true), gap(panel, topMargin = 8))
        val status = settingsLabel(this, 13f, ChatPalette.secondaryLabel, false)
        val save = actionPlate(this, "Сменить пароль")
        save.setOnClickListener { changePassword(status, save) }
        panel.addView(save, gap(panel, topMargin = 16, height = AndroidUtilities.dp(48f)))
        panel.addView(status, gap(panel, topMargin = 8))
    }

    private fun changePassword(status: TextView, save: TextView) {
        val user = AccountSession.user ?: return
        val old = fields["old"]?.text?.toString().orEmpty()
        val first = fields["new"]?.text?.toString().orEmpty()
        val second = fields["repeat"]?.text?.toString().orEmpty()
        // The new password must have at least four characters and match the repeat entry. Either
        // failure shows the same mismatch message and sends nothing.
        if (first.length < 4 || first != second) {
            status.setTextColor(ChatPalette.contextDestructive)
            status.text = "Пароли не совпадают"
            return
        }
        // The two requests run in order: a login with the old password, then a profile update with
        // the new one. The button stays disabled across both.
        save.isEnabled = false
        // Сначала проверяем старый пароль входом, затем отправляем
        // профиль из ответа вместе с новым паролем
        ServerApi.login(user.login, old) { login ->
            login.onFailure {
                // A failed login enables the button again even if the activity is gone. The
                // message is only written while it is still alive.
                save.isEnabled = true
                if (!isDestroyed) {
                    status.setTextColor(ChatPalette.contextDestructive)
                    status.text = it.message ?: "Старый пароль не подошёл"
                }
            }
            // The session is refreshed from the login response first, and the profile update
            // starts from the user inside that response, not from the older cached copy.
            login.onSuccess { envelope ->
                AccountSession.apply(envelope)
                ServerApi.updateProfile(envelope.user, first) { saved ->
                    save.isEnabled = true
                    if (isDestroyed) return@updateProfile
                    saved.onSuccess { updated ->
                        AccountSession.updateUser(updated)
                        status.setTextColor(ChatPalette.secondaryLabel)
                        status.text = "Пароль изменён"
                        // Clears every input stored in fields, which on this page means all three
                        // password inputs.
                        fields.values.forEach { it.setText("") }
                    }
                    saved.exceptionOrNull()?.let {
                        status.setTextColor(ChatPalette.contextDestructive)
                        status.text = it.message ?: "Не удалось сменить пароль"
                    }
                }
            }
        }
    }

    /**
     * Account deletion needs the current password. A blank password makes the button do nothing.
     */
    private fun delete(panel: LinearLayout) {
        note(panel, "Аккаунт и переписка будут удалены. Это нельзя отменить.")
        panel.addView(field("password", "Пароль", "", password = true), gap(panel, topMargin = 12))
        val status = settingsLabel(this, 13f, ChatPalette.secondaryLabel, false)
        val action = actionPlate(this, "Удалить аккаунт", destructive = true)
        action.setOnClickListener {
            val user = AccountSession.user ?: return@setOnClickListener
            val password = fields["password"]?.text?.toString().orEmpty()
            if (password.isBlank()) return@setOnClickListener
            action.isEnabled = false
            ServerApi.deleteAccount(user.id, password) { result ->
                if (isDestroyed) return@deleteAccount
                result.onSuccess {
                    // On success the session is cleared, and LoginActivity starts with NEW_TASK
                    // and CLEAR_TASK, which removes every existing screen from the task so Back
                    // cannot return to it.
                    AccountSession.logout()
                    startActivity(Intent(this, LoginActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    finish()
                }
                result.exceptionOrNull()?.let {
                    // Only a failure enables the button again. After a success the screen is
                    // closing.
                    action.isEnabled = true
                    status.setTextColor(ChatPalette.contextDestructive)
                    status.text = it.message ?: "Не удалось удалить аккаунт"
                }
            }
        }
        panel.addView(action, gap(panel, topMargin = 16, height = AndroidUtilities.dp(48f)))
        panel.addView(status, gap(panel, topMargin = 8))
    }

    /**
     * OpenDocument gets a MIME type array, so the picker offers both images and videos. The chosen
     * uri goes to the support form.
     */
    private val pickSupportFile = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) supportForm?.attach(uri) }

    private var supportForm: SupportTicketForm? = null

    /**
     * The menu opens sub-pages with a title and a "field_key", and opens external links through
     * ACTION_VIEW.
     */
    private fun support(panel: LinearLayout) {
        panel.addView(SupportMenu(this, { sub, title, key ->
            startActivity(SettingsPage.intent(this, sub, title).putExtra("field_key", key))
        }) { url ->
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // The link is started only if some installed app can handle it. Otherwise a short
            // toast is shown.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                Toast.makeText(this, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Lists each local sticker pack as a group with one row per sticker. Tapping a row does
     * nothing.
     */
    private fun animoji(panel: LinearLayout) {
        note(panel, "Локальные стикеры. Каталог паков с сервера подключим вместе с облачными паками.")
        ChatStickerCatalog.packs.forEach { pack ->
            panel.addView(SettingsGroup(this).apply {
                pack.stickers.forEach { item ->
                    row("☺", SettingsColors.yellow, item.name) {}
                }
            }, gap(panel, topMargin = 12))
        }
    }

    private fun premium(panel: LinearLayout) {
        // The logout control is hidden on this screen. refresh() is called after the panel is
        // added to the layout.
        val premiumPanel = PremiumPanel(this).apply {
            showLogout(false)
        }
        panel.addView(premiumPanel)
        premiumPanel.refresh()
    }

    /**
     * Shows the server base URL, the user id (a dash when blank) and whether the realtime socket
     * is connected.
     */
    private fun debug(panel: LinearLayout) {
        val socket = if (ChatRealtime.isConnected()) "сокет подключён" else "сокет не подключён"
        val userId = AccountSession.userId.ifBlank { "—" }
        note(panel, "Base URL\n${ServerApi.BASE}\n\nuser: $userId\n$socket")
    }

    private fun qr(panel: LinearLayout) {
        val user = AccountSession.user
        note(panel, "Покажите этот код, чтобы вас добавили в контакты. Собеседник ищет его во вкладке Контакты.")
        // The QR image is added only when the user has a login. It encodes that login.
        user?.login?.let { panel.addView(ImageView(this).apply { setImageBitmap(QrBitmap.encode(it)) }, gap(panel, topMargin = 16)) }
        panel.addView(settingsLabel(this, 22f, Color.BLACK, bold = true).apply {
            // Shows "@login" when a login exists, otherwise the display name, and an empty string
            // when there is no user.
            text = user?.login?.let { "@$it" } ?: user?.displayName.orEmpty()
            gravity = Gravity.CENTER_HORIZONTAL
        }, gap(panel, topMargin = 16))
        panel.addView(settingsLabel(this, 13f, ChatPalette.secondaryLabel, false).apply {
            text = user?.id.orEmpty()
            gravity = Gravity.CENTER_HORIZONTAL
        }, gap(panel, topMargin = 6))
    }

    private fun openMessage(title: String, body: String) {
        startActivity(SettingsPage.intent(this, "message", title, body))
    }

    /**
     * A grey 15sp text block on a rounded plate, used for hints and empty states.
     */
    private fun note(panel: LinearLayout, text: String) {
        panel.addView(TextView(this).apply {
            setText(text)
            setTextColor(ChatPalette.secondaryLabel)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            background = settingsPlate(18f)
            val pad = AndroidUtilities.dp(14f)
            setPadding(pad, pad, pad, pad)
        })
    }

    /**
     * A label above a 48dp single-line input. The input is registered in fields under key, and
     * setting password masks the typed text.
     */
    private fun field(key: String, title: String, value: String, password: Boolean = false): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(settingsLabel(context, 13f, ChatPalette.secondaryLabel, false).apply { text = title })
            val edit = EditText(context).apply {
                setText(value)
                setTextColor(Color.BLACK)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                background = settingsPlate(16f)
                val pad = AndroidUtilities.dp(14f)
                setPadding(pad, pad, pad, pad)
                isSingleLine = true
                if (password) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            fields[key] = edit
            addView(edit, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(48f)).apply {
                topMargin = AndroidUtilities.dp(4f)
            })
        }
    }

    /**
     * Full-width layout params whose top margin is given in dp. For example, gap(panel, 16,
     * dp(48)) gives a 48dp-tall row 16dp below the previous view.
     */
    private fun gap(panel: LinearLayout, topMargin: Int, height: Int = LinearLayout.LayoutParams.WRAP_CONTENT): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height).apply {
            this.topMargin = AndroidUtilities.dp(topMargin.toFloat())
        }
    }
}
