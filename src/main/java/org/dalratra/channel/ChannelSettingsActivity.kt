package org.dalratra.channel

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.util.AndroidUtilities

/**
 * Admin settings of a channel: name, public username, private/public, comments, and deletion.
 * Deleting finishes with RESULT_OK, which closes the channel screen too.
 */
class ChannelSettingsActivity : AppCompatActivity() {
    internal var topInset = 0
    internal lateinit var checkButton: TextView
    internal lateinit var titleView: TextView
    internal lateinit var scroll: ScrollView
    internal var usernameError = ""
    private lateinit var channelId: String
    private lateinit var nameField: EditText
    private lateinit var usernameField: EditText
    private lateinit var usernameNote: TextView
    private lateinit var privateSwitch: Switch
    private lateinit var commentsSwitch: Switch
    private var busy = false

    internal fun dp(value: Float): Int = AndroidUtilities.dp(value)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT))
        channelId = intent.getStringExtra(EXTRA_ID).orEmpty()
        val record = ChannelStore.channel(channelId)
        val back = ImageView(this).apply {
            setImageResource(org.dalratra.R.drawable.ic_arrow_back)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setOnClickListener { finish() }
        }
        titleView = TextView(this).apply {
            text = "Настройки канала"
            textSize = 17f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }
        checkButton = TextView(this).apply {
            text = "✓"
            textSize = 20f
            gravity = Gravity.CENTER
            setTextColor(0xFF3A8DFF.toInt())
            setOnClickListener { save() }
        }
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16f), dp(8f), dp(16f), dp(24f))
        }
        nameField = field("Название канала", record?.name.orEmpty())
        usernameField = field("Имя пользователя", record?.username.orEmpty())
        usernameField.addTextChangedListener(UsernameTextWatcher(usernameField, this))
        usernameNote = TextView(this).apply { textSize = 13f; setPadding(dp(4f), dp(6f), dp(4f), dp(12f)) }
        privateSwitch = toggle("Закрытый канал", record?.isPrivate == true)
        commentsSwitch = toggle("Комментарии", record?.commentsEnabled != false)
        form.addView(nameField)
        form.addView(usernameField, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12f) })
        form.addView(usernameNote)
        form.addView(privateSwitch)
        form.addView(commentsSwitch)
        form.addView(TextView(this).apply {
            text = "Удалить канал"
            textSize = 16f
            setTextColor(0xFFFF453A.toInt())
            setPadding(dp(4f), dp(28f), dp(4f), dp(12f))
            setOnClickListener { confirmDelete() }
        })
        scroll = ScrollView(this).apply { addView(form) }
        val root = ChannelSettingsRoot(this, back).apply {
            setBackgroundColor(0xFF0E1014.toInt())
            addView(scroll)
            addView(back)
            addView(titleView)
            addView(checkButton)
        }
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            topInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            root.requestLayout()
            insets
        }
        setContentView(root)
        refreshUsernameNote()
    }

    private fun field(hint: String, value: String) = EditText(this).apply {
        this.hint = hint
        setText(value)
        setSingleLine()
        setTextColor(Color.WHITE)
        setHintTextColor(0x66FFFFFF)
        background = GradientDrawable().apply { cornerRadius = AndroidUtilities.dpf(12f); setColor(0xFF1C2026.toInt()) }
        setPadding(dp(14f), dp(12f), dp(14f), dp(12f))
    }

    private fun toggle(title: String, on: Boolean) = Switch(this).apply {
        text = title
        isChecked = on
        textSize = 16f
        setTextColor(Color.WHITE)
        setPadding(dp(4f), dp(10f), dp(4f), dp(10f))
    }

    /** Shows the server's complaint about the username, or the mention form others will use. */
    internal fun refreshUsernameNote() {
        val name = usernameField.text.toString().trim()
        usernameNote.setTextColor(if (usernameError.isEmpty()) 0x99FFFFFF.toInt() else 0xFFFF453A.toInt())
        usernameNote.text = when {
            usernameError.isNotEmpty() -> usernameError
            name.isEmpty() -> "Без имени канал найдут только по приглашению"
            else -> "Упоминание канала: *$name"
        }
    }

    private fun save() {
        if (busy) return
        val name = nameField.text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(this, "Введите название", Toast.LENGTH_SHORT).show()
            return
        }
        busy = true
        ServerApi.updateChannel(
            channelId, AccountSession.userId, name, usernameField.text.toString().trim(),
            privateSwitch.isChecked, commentsSwitch.isChecked,
        ) { result ->
            busy = false
            if (isDestroyed) return@updateChannel
            result.onSuccess {
                ChannelStore.apply(it)
                finish()
            }.onFailure {
                usernameError = it.message ?: "Не удалось сохранить"
                refreshUsernameNote()
            }
        }
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this)
            .setTitle("Удалить канал?")
            .setMessage("Канал и все посты исчезнут у всех подписчиков.")
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Удалить") { _, _ ->
                ServerApi.deleteChannel(channelId, AccountSession.userId) { result ->
                    if (isDestroyed) return@deleteChannel
                    result.onSuccess {
                        ChannelStore.remove(channelId)
                        setResult(RESULT_OK)
                        finish()
                    }.onFailure {
                        Toast.makeText(this, it.message ?: "Не удалось удалить", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .show()
    }

    companion object {
        private const val EXTRA_ID = "channelId"

        fun intent(context: Context, channelId: String): Intent =
            Intent(context, ChannelSettingsActivity::class.java).putExtra(EXTRA_ID, channelId)
    }
}
