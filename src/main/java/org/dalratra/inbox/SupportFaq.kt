/*
 * Lays out a vertical stack of question-and-answer cards, one for each pair in entries, in list
 * order.
 */
package org.dalratra.inbox

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.TextView

import org.dalratra.theme.ChatPalette
import org.dalratra.util.AndroidUtilities

class SupportFaq(context: Context) : LinearLayout(context) {
    /**
     * Only cards after the first get a 12dp top margin, so the spacing falls between cards.
     */
    init { orientation = VERTICAL; entries.forEachIndexed { index, (question, answer) -> addView(card(question, answer), LinearLayout.LayoutParams(-1, -2).apply { if (index > 0) topMargin = AndroidUtilities.dp(12f) }) } }
    /**
     * Each card has 14dp padding on every side, with a bold question above a grey answer that sits
     * 6dp lower.
     */
    private fun card(question: String, answer: String) = LinearLayout(context).apply { orientation = VERTICAL; background = whitePlate(22f); setPadding(AndroidUtilities.dp(14f), AndroidUtilities.dp(14f), AndroidUtilities.dp(14f), AndroidUtilities.dp(14f))
        addView(TextView(context).apply { text = question; setTextColor(Color.BLACK); textSize = 16f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) })
        addView(TextView(context).apply { text = answer; setTextColor(ChatPalette.secondaryLabel); textSize = 15f; setLineSpacing(0f, 1.05f) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = AndroidUtilities.dp(6f) })
    }
}
