package org.dalratra.auth

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout

import org.dalratra.util.AndroidUtilities

/**
 * The glass text field of the sign-in screen: one EditText on a translucent rounded plate.
 * The keyboard's action key runs onSubmit.
 */
class LoginField(context: Context) : FrameLayout(context) {

    var onSubmit: (() -> Unit)? = null

    val input = EditText(context).apply {
        background = null
        setTextColor(Color.WHITE)
        setHintTextColor(0x80FFFFFF.toInt())
        textSize = 17f
        typeface = loginFont(false)
        isSingleLine = true
        gravity = Gravity.CENTER_VERTICAL
        setPadding(AndroidUtilities.dp(18f), 0, AndroidUtilities.dp(18f), 0)
        setOnEditorActionListener { _, _, _ -> onSubmit?.invoke(); true }
    }

    init {
        background = GradientDrawable().apply {
            cornerRadius = AndroidUtilities.dpf(25f)
            setColor(0x24FFFFFF)
            setStroke(AndroidUtilities.dp(1f), 0x40FFFFFF)
        }
        addView(input, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Prepares the field for a step: [secure] hides the text, [password] offers password
     * autofill, [words] capitalises each word (names), and [done] shows a final "Готово" action
     * instead of "Далее". The cursor goes to the end of [value].
     */
    fun configure(secure: Boolean, placeholder: String, value: String, password: Boolean, words: Boolean, done: Boolean) {
        input.inputType = when {
            secure -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            words -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        input.typeface = loginFont(false)
        input.imeOptions = if (done) EditorInfo.IME_ACTION_DONE else EditorInfo.IME_ACTION_NEXT
        if (password) {
            input.setAutofillHints(View.AUTOFILL_HINT_PASSWORD)
            input.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_AUTO
        } else input.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        input.hint = placeholder
        input.setText(value)
        input.setSelection(value.length)
    }
}
