package org.dalratra.inbox

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

import org.dalratra.auth.LoginActivity
import org.dalratra.net.AccountSession
import org.dalratra.net.PremiumStore
import org.dalratra.theme.ChatPalette
import org.dalratra.util.AndroidUtilities

/**
 * Premium status from PremiumStore and redeeming an activation code, whose answer the server
 * decides; a refused code shows the server's text. The logout plate shows only where asked.
 */
class PremiumPanel(context: Context) : LinearLayout(context) {

    private val title = settingsLabel(context, 22f, Color.BLACK, true)
    private val subtitle = settingsLabel(context, 15f, ChatPalette.secondaryLabel, false)
    private val code = EditText(context).apply {
        hint = "Код активации"
        setTextColor(Color.BLACK)
        setHintTextColor(ChatPalette.secondaryLabel)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        background = settingsPlate(16f)
        val pad = AndroidUtilities.dp(14f)
        setPadding(pad, pad, pad, pad)
        isSingleLine = true
    }
    private val status = settingsLabel(context, 13f, ChatPalette.secondaryLabel, false)
    private val logout = actionPlate(context, "Выйти", destructive = true)

    init {
        orientation = VERTICAL
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            background = settingsPlate(22f)
            val pad = AndroidUtilities.dp(16f)
            setPadding(pad, pad, pad, pad)
            addView(title)
            addView(subtitle)
        })
        addView(code, gap(16f, LayoutParams.WRAP_CONTENT))
        val redeem = actionPlate(context, "Активировать")
        redeem.setOnClickListener {
            redeem.isEnabled = false
            PremiumStore.redeem(code.text.toString()) { result ->
                redeem.isEnabled = true
                result.onSuccess {
                    status.setTextColor(ChatPalette.secondaryLabel)
                    status.text = it
                    code.setText("")
                }
                result.onFailure {
                    status.setTextColor(ChatPalette.contextDestructive)
                    status.text = it.message ?: "Код не подошёл"
                }
                show()
            }
        }
        addView(redeem, gap(12f, AndroidUtilities.dp(48f)))
        addView(status, gap(8f, LayoutParams.WRAP_CONTENT))
        logout.setOnClickListener {
            AccountSession.logout()
            context.startActivity(Intent(context, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
        logout.visibility = View.GONE
        addView(logout, gap(24f, AndroidUtilities.dp(48f)))
        show()
    }

    private fun gap(top: Float, height: Int) =
        LayoutParams(LayoutParams.MATCH_PARENT, height).apply { topMargin = AndroidUtilities.dp(top) }

    fun showLogout(visible: Boolean) {
        logout.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Re-reads the status from the server and shows it. */
    fun refresh() = PremiumStore.refresh { show() }

    private fun show() {
        title.text = PremiumStore.getTitle()
        subtitle.text = PremiumStore.getSubtitle()
    }
}
