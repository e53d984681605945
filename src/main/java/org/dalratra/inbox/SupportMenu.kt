/*
 * Builds a vertical support menu of two rounded groups of tappable rows, and hands each tap to the
 * constructor callbacks instead of acting on it. The init block builds the groups in order. group
 * stacks rows with dividers between them, and line lays out a single row as an icon followed by a
 * one-line title. Rows in the first group call onPage with a page key, a title and a request
 * string. Rows in the second group call onLink with an address.
 */
package org.dalratra.inbox

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.dalratra.R
import org.dalratra.theme.ChatPalette
import org.dalratra.util.AndroidUtilities

class SupportMenu(
    context: Context,
    private val onPage: (key: String, title: String, request: String) -> Unit,
    private val onLink: (url: String) -> Unit,
) : LinearLayout(context) {

    init {
        orientation = VERTICAL
        addView(
            group(
                Row(R.drawable.ic_support_faq, "Частые вопросы") {
                    // The FAQ row passes an empty request. Both ticket rows use the same "ticket"
                    // key and differ only in their request value, so onPage has to use that value
                    // to tell them apart.
                    onPage("faq", "Частые вопросы", "")
                },
                Row(R.drawable.ic_support_problem, "Сообщить о проблеме") {
                    onPage("ticket", "Сообщить о проблеме", "problem")
                },
                Row(R.drawable.ic_support_copyright, "Правообладателям") {
                    onPage("ticket", "Правообладателям", "copyright")
                },
            ),
        )
        // Only the second group gets explicit layout params, with a 12dp top margin that sets it
        // apart from the first.
        addView(
            group(
                Row(R.drawable.ic_support_privacy, "Политика конфиденциальности") {
                    onLink("https://chat.example/privacy")
                },
                Row(R.drawable.ic_support_terms, "Условия использования") {
                    onLink("https://chat.example/terms")
                },
            ),
            LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) },
        )
    }

    private fun group(vararg rows: Row): LinearLayout = LinearLayout(context).apply {
        orientation = VERTICAL
        background = whitePlate(22f)
        rows.forEachIndexed { index, row ->
            if (index > 0) {
                // The 1px divider starts 52dp in, past the row's 14dp padding and 24dp icon, so it
                // does not run under the icon column.
                addView(View(context).apply { setBackgroundColor(ChatPalette.divider) }, LayoutParams(MATCH_PARENT, 1).apply { marginStart = dp(52) })
            }
            // Each row has a fixed height of 48dp, whatever its content.
            addView(line(row), LayoutParams(MATCH_PARENT, dp(48)))
        }
    }

    private fun line(row: Row): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(14), 0, dp(14), 0)
        // The listener is on the whole row, so a tap anywhere on it runs the row's action.
        setOnClickListener { row.action() }

        addView(ImageView(context).apply {
            setImageResource(row.icon)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }, LayoutParams(dp(24), dp(24)))

        addView(TextView(context).apply {
            text = row.title
            setTextColor(Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            maxLines = 1
        }, LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(12) })
    }

    /**
     * Converts a dp value to pixels through AndroidUtilities.dp. It takes an Int so the layout
     * code can pass plain literals.
     */
    private fun dp(value: Int): Int = AndroidUtilities.dp(value.toFloat())
}
