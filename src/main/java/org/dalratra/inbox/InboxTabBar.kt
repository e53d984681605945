package org.dalratra.inbox

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import org.dalratra.util.AndroidUtilities

/** The bottom tabs: chats, feed, contacts, settings, in the order of DialogsActivity's tab index. */
class InboxTabBar(context: Context) : LinearLayout(context) {
    private var onSelect: (Int) -> Unit = {}
    private val items = listOf("Чаты", "Лента", "Контакты", "Настройки").mapIndexed { index, title ->
        TextView(context).apply {
            text = title
            gravity = Gravity.CENTER
            textSize = 12f
            setOnClickListener { onSelect(index) }
        }
    }

    init {
        orientation = HORIZONTAL
        setBackgroundColor(0xF2F9F9F9.toInt())
        items.forEach { addView(it, LayoutParams(0, AndroidUtilities.dp(56f), 1f)) }
        setSelected(0)
    }

    fun setOnSelect(action: (Int) -> Unit) { onSelect = action }

    fun setSelected(index: Int) {
        items.forEachIndexed { i, item -> item.setTextColor(if (i == index) 0xFF007AFF.toInt() else 0xFF8E8E93.toInt()) }
    }
}
