package org.dalratra.chrome

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import org.dalratra.theme.ChatPalette
import org.dalratra.util.AndroidUtilities

/** Shown in place of the composer when the chat can't be written to; it only explains why. */
class ChatBlockedComposer(context: Context) : FrameLayout(context) {
    private val notice = TextView(context).apply {
        gravity = Gravity.CENTER
        textSize = 15f
        maxLines = 2
        setTextColor(ChatPalette.secondaryLabel)
    }
    private var bottomInset = 0

    init {
        addView(notice, LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtilities.dp(64f), Gravity.TOP))
        isClickable = true
        apply(false)
    }

    fun setNotice(text: String) {
        notice.text = text
    }

    /** Space under the notice (keyboard or navigation bar) that the plate still covers. */
    fun setBottomInset(inset: Int) {
        if (bottomInset == inset) return
        bottomInset = inset
        requestLayout()
    }

    fun apply(dark: Boolean) {
        setBackgroundColor(if (dark) Color.argb(0xF2, 0x1C, 0x1C, 0x1E) else Color.argb(0xF2, 0xF9, 0xF9, 0xF9))
        notice.setTextColor(if (dark) Color.argb(0x99, 0xEB, 0xEB, 0xF5) else ChatPalette.secondaryLabel)
    }
}
