package org.dalratra.inbox

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.dalratra.util.AndroidUtilities

/**
 * The chats tab header: "Изм." on the left, the connection status in the middle (a tap opens the
 * status and activity popover; a dot marks unseen activity), "+" on the right, and the search field
 * under them.
 */
class InboxChromeView(context: Context) : LinearLayout(context) {
    private var onQuery: (String) -> Unit = {}
    private var onPlus: () -> Unit = {}
    private var onStatus: () -> Unit = {}
    private var onEdit: () -> Unit = {}
    private var safeTop = 0

    private val edit = button("Изм.") { onEdit() }
    private val plus = button("+") { onPlus() }.apply { textSize = 26f }
    private val status = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        textSize = 17f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        setOnClickListener { onStatus() }
    }
    private val bell = View(context).apply {
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFFFF3B30.toInt()) }
        visibility = GONE
    }
    private val search = SearchField(context).apply {
        hint = "Поиск"
        setHintTextColor(0x993C3C43.toInt())
        setTextColor(Color.BLACK)
        textSize = 17f
        setSingleLine(true)
        imeOptions = EditorInfo.IME_ACTION_SEARCH
        background = GradientDrawable().apply { cornerRadius = AndroidUtilities.dpf(10f); setColor(0x1F767680) }
        val pad = AndroidUtilities.dp(10f)
        setPadding(pad, 0, pad, 0)
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) { onQuery(s?.toString().orEmpty()) }
        })
    }

    init {
        orientation = VERTICAL
        setBackgroundColor(0xF2F9F9F9.toInt())
        val bar = FrameLayout(context).apply {
            addView(edit, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START))
            addView(status, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
            val dot = AndroidUtilities.dp(8f)
            addView(bell, FrameLayout.LayoutParams(dot, dot, Gravity.CENTER).apply { leftMargin = AndroidUtilities.dp(70f) })
            addView(plus, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END))
        }
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtilities.dp(BAR)))
        addView(search, LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtilities.dp(SEARCH)).apply {
            val side = AndroidUtilities.dp(12f)
            setMargins(side, 0, side, AndroidUtilities.dp(GAP))
        })
        setPhase(InboxLink.phase)
    }

    fun setOnQuery(action: (String) -> Unit) { onQuery = action }
    fun setOnPlus(action: () -> Unit) { onPlus = action }
    fun setOnStatus(action: () -> Unit) { onStatus = action }
    fun setOnEdit(action: () -> Unit) { onEdit = action }

    fun setSafeTop(value: Int) {
        if (safeTop == value) return
        safeTop = value
        setPadding(0, value, 0, 0)
    }

    /** The header shows "Чаты" once connected, else the link phase. */
    fun setPhase(phase: InboxLink.Phase) {
        status.text = if (phase == InboxLink.Phase.CONNECTED) "Чаты" else InboxLink.title(phase)
    }

    fun setActivityBell(shown: Boolean) { bell.visibility = if (shown) VISIBLE else GONE }

    fun setEditing(editing: Boolean) { edit.text = if (editing) "Готово" else "Изм." }

    fun resetSearch() {
        if (search.text.isNullOrEmpty()) return
        search.setText("")
        search.clearFocus()
    }

    /** Height the header covers over the list, status bar included. */
    fun contentHeight(): Int = safeTop + AndroidUtilities.dp(BAR + SEARCH + GAP)

    fun statusBounds(): Rect = bounds(status)

    fun plusBounds(): Rect = bounds(plus)

    private fun bounds(view: View): Rect {
        val at = IntArray(2)
        val root = IntArray(2)
        view.getLocationInWindow(at)
        (parent as? View)?.getLocationInWindow(root)
        val left = at[0] - root[0]
        val top = at[1] - root[1]
        return Rect(left, top, left + view.width, top + view.height)
    }

    private fun button(label: String, action: () -> Unit) = TextView(context).apply {
        text = label
        gravity = Gravity.CENTER
        setTextColor(0xFF007AFF.toInt())
        textSize = 17f
        val pad = AndroidUtilities.dp(16f)
        setPadding(pad, 0, pad, 0)
        setOnClickListener { action() }
    }

    private companion object {
        const val BAR = 44f
        const val SEARCH = 36f
        const val GAP = 8f
    }
}
