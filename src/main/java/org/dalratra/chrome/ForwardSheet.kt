/*
 * Shows a dimmed overlay with a bottom card that lists inbox dialogs, lets the user search them,
 * select several, and pass the chosen ids to a callback. show() clears the selection and the
 * query, then calls reload(). reload() rebuilds the DialogCell rows from InboxStore.snapshot(),
 * filtered by the query. Tapping a row calls toggle(), which updates the shared selected set and
 * repaints the matching cell, and refreshConfirm() keeps the button label and color in step.
 * onLayout places the card by hand from system-bar and keyboard insets, then layoutCard sets each
 * child at fixed offsets; both closing paths go through hide().
 */
package org.dalratra.chrome

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.dalratra.inbox.Dialog
import org.dalratra.inbox.DialogCell
import org.dalratra.inbox.InboxFlags
import org.dalratra.inbox.InboxStore
import org.dalratra.theme.ChatPalette
import org.dalratra.util.AndroidUtilities

/**
 * Forward sheet: searchable chat list in multi-select mode. Confirm button reads
 * "Переслать · N" once something is selected. Tapping a row toggles its selection.
 */
class ForwardSheet(context: Context) : FrameLayout(context) {
    private var onSend: ((List<String>) -> Unit)? = null
    private var onHide: (() -> Unit)? = null

    fun setOnSend(action: (List<String>) -> Unit) { onSend = action }
    fun setOnHide(action: () -> Unit) { onHide = action }

    private val card: FrameLayout
    private val grabber: View
    private val title: TextView
    private val cancel: TextView
    private val search: EditText
    private val scroll: ScrollView
    private val rows: LinearLayout
    private val empty: TextView
    private val confirm: TextView
    /**
     * Dialog ids in the order they were tapped. The set outlives reload(), so narrowing the search
     * keeps earlier picks; show() and hide() empty it.
     */
    private val selected = linkedSetOf<String>()
    /**
     * Rows currently in the list, rebuilt together with rows in reload(); toggle() scans it by tag
     * to repaint a tapped row.
     */
    private val cells = ArrayList<DialogCell>()

    init {
        setBackgroundColor(0x75_00_00_00)
        visibility = GONE
        isClickable = true
        clipChildren = false

        card = FrameLayout(context).apply {
            background = GradientDrawable().apply {
                setColor(0xFF1C1C1E.toInt())
                // The array holds four x/y radius pairs starting at the top-left, so only the two
                // top corners are rounded.
                cornerRadii = floatArrayOf(AndroidUtilities.dpf(22f), AndroidUtilities.dpf(22f), AndroidUtilities.dpf(22f), AndroidUtilities.dpf(22f), 0f, 0f, 0f, 0f)
            }
            // Consumes taps on the card so they do not reach the overlay's own listener, which
            // hides the sheet.
            setOnClickListener {} // swallow
        }
        grabber = View(context).apply {
            background = GradientDrawable().apply {
                cornerRadius = AndroidUtilities.dpf(2.5f); setColor(0x47FFFFFF)
            }
        }
        title = TextView(context).apply {
            text = "Переслать"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 17f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            gravity = Gravity.CENTER
        }
        cancel = TextView(context).apply {
            text = "Отмена"
            setTextColor(0xB8FFFFFF.toInt())
            textSize = 16f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            gravity = Gravity.CENTER
            setOnClickListener { hide() }
        }
        search = EditText(context).apply {
            hint = "Поиск"
            setHintTextColor(0x8CFFFFFF.toInt())
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 16f
            gravity = Gravity.CENTER_VERTICAL
            background = GradientDrawable().apply { cornerRadius = AndroidUtilities.dpf(12f); setColor(0xFF2C2C2E.toInt()) }
            setPadding(AndroidUtilities.dp(12f), 0, AndroidUtilities.dp(12f), 0)
            minimumHeight = 0; isSingleLine = true
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // Rebuilds the list on every edit, including the setText("") done in show().
                override fun afterTextChanged(s: Editable?) = reload()
            })
        }
        rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        scroll = ScrollView(context).apply {
            // Stretches rows to the scroll height when there are too few rows to fill it.
            isFillViewport = true
            addView(rows, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        empty = TextView(context).apply {
            setTextColor(0x99FFFFFF.toInt()); textSize = 15f
            gravity = Gravity.CENTER; visibility = GONE
        }
        confirm = TextView(context).apply {
            text = "Готово"
            gravity = Gravity.CENTER
            setTextColor(0xFFFFFFFF.toInt()); textSize = 17f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            background = GradientDrawable().apply { cornerRadius = AndroidUtilities.dpf(16f); setColor(ChatPalette.send) }
            setOnClickListener {
                if (selected.isNotEmpty()) {
                    // Copied before hide(), because hide() clears selected.
                    val ids = selected.toList()
                    hide()
                    // Runs after hide(), so onHide fires before onSend on this path.
                    onSend?.invoke(ids)
                }
            }
        }
        card.addView(grabber); card.addView(title); card.addView(cancel)
        card.addView(search); card.addView(scroll); card.addView(empty); card.addView(confirm)
        addView(card)

        // A tap on the dimmed area outside the card closes the sheet.
        setOnClickListener { hide() }
        // Asks for a new layout whenever insets change, so the card follows the keyboard; onLayout
        // reads the current insets from the root.
        ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
            requestLayout(); insets
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l; val h = b - t
        val bars = ViewCompat.getRootWindowInsets(this)?.getInsets(WindowInsetsCompat.Type.systemBars())
        val ime = ViewCompat.getRootWindowInsets(this)?.getInsets(WindowInsetsCompat.Type.ime())?.bottom ?: 0
        val statusTop = bars?.top ?: 0
        val navBottom = bars?.bottom ?: 0
        // Counts the keyboard as open only when its inset beats the navigation-bar inset by more
        // than dp(8), so a bare nav-bar value reported as ime leaves inset at 0.
        val keyboardVisible = ime > navBottom + AndroidUtilities.dp(8f)
        val inset = if (keyboardVisible) ime else 0
        // Keyboard is treated as a safe bottom inset: the whole card must move above
        // it, including the select button. This keeps the confirm button visible while
        // the search field is focused instead of covering it with the keyboard.
        val top = maxOf(statusTop, AndroidUtilities.dp(20f)) + AndroidUtilities.dp(8f)
        // Never lower than dp(240), even if the space above the keyboard is smaller.
        val maxSheetHeight = maxOf(AndroidUtilities.dp(240f), h - top - inset)
        // Card height is the smallest of three limits. For h = 2000 with no keyboard, the 78% term
        // gives 1560, so the card is never taller than 1560.
        val minHeight = minOf(
            (h * 0.78f).toInt(),
            maxOf(AndroidUtilities.dp(380f), h - AndroidUtilities.dp(96f) - inset),
            maxSheetHeight
        )
        // The card's bottom edge sits at h - inset, which puts it directly on top of an open
        // keyboard.
        val sheetTop = h - inset - minHeight
        card.layout(0, sheetTop, w, sheetTop + minHeight)
        // With the keyboard open the nav bar lies behind it, so only dp(12) of bottom padding is
        // used; otherwise the nav-bar inset is used, at least dp(10).
        layoutCard(w, minHeight, if (keyboardVisible) AndroidUtilities.dp(12f) else maxOf(navBottom, AndroidUtilities.dp(10f)))
    }

    /**
     * Coordinates are relative to the card, and h is the card height. The header and search take
     * fixed bands from the top, the confirm button is anchored to the bottom, and the list fills
     * the space between them.
     */
    private fun layoutCard(w: Int, h: Int, bottomInset: Int) {
            val grabW = AndroidUtilities.dp(36f)
            grabber.layout((w - grabW) / 2, AndroidUtilities.dp(8f), (w + grabW) / 2, AndroidUtilities.dp(13f))

            // Width is capped at w - dp(160) to leave room for the cancel button at the left, and
            // the result is centred.
            val t = title.apply { measure(MeasureSpec.makeMeasureSpec(w - AndroidUtilities.dp(160f), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(24f), MeasureSpec.EXACTLY)) }
            val tl = (w - t.measuredWidth) / 2
            t.layout(tl, AndroidUtilities.dp(22f), tl + t.measuredWidth, AndroidUtilities.dp(22f) + t.measuredHeight)

            val c = cancel.apply { measure(MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(88f), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(36f), MeasureSpec.EXACTLY)) }
            c.layout(AndroidUtilities.dp(8f), AndroidUtilities.dp(14f), AndroidUtilities.dp(8f) + c.measuredWidth, AndroidUtilities.dp(50f))

            val sTop = AndroidUtilities.dp(58f); val sH = AndroidUtilities.dp(38f)
            search.measure(MeasureSpec.makeMeasureSpec(w - AndroidUtilities.dp(32f), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(sH, MeasureSpec.EXACTLY))
            search.layout(AndroidUtilities.dp(16f), sTop, w - AndroidUtilities.dp(16f), sTop + sH)

            // Place the confirm button just above the bottom safe area.
            val bTop = h - bottomInset - AndroidUtilities.dp(48f) - AndroidUtilities.dp(8f)
            confirm.measure(MeasureSpec.makeMeasureSpec(w - AndroidUtilities.dp(32f), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(48f), MeasureSpec.EXACTLY))
            confirm.layout(AndroidUtilities.dp(16f), bTop, w - AndroidUtilities.dp(16f), bTop + AndroidUtilities.dp(48f))

            // The list starts below the search field and ends dp(12) above the confirm button.
            val listTop = AndroidUtilities.dp(106f); val listBottom = bTop - AndroidUtilities.dp(12f)
            scroll.layout(0, listTop, w, listBottom)
            val emptyW = w - AndroidUtilities.dp(48f)
            empty.measure(MeasureSpec.makeMeasureSpec(emptyW, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(maxOf(1, listBottom - listTop), MeasureSpec.AT_MOST))
            // Centres the empty message vertically within the list area.
            val emptyTop = listTop + maxOf(0, (listBottom - listTop - empty.measuredHeight) / 2)
            empty.layout(AndroidUtilities.dp(24f), emptyTop, AndroidUtilities.dp(24f) + emptyW, emptyTop + empty.measuredHeight)
    }

    /**
     * The selection is cleared before reload() so new cells start unmarked.
     */
    fun show() { selected.clear(); search.setText(""); visibility = VISIBLE; reload() }
    fun hide() {
        // Closes the soft keyboard before the view goes GONE.
        val imm = context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager
        imm?.hideSoftInputFromWindow(windowToken, 0)
        search.clearFocus()
        visibility = GONE
        selected.clear()
        // Fires on every close, whether by cancel, outside tap or confirm.
        onHide?.invoke()
    }

    private fun reload() {
        // The query is trimmed, so a blank query shows every eligible dialog.
        val q = search.text?.toString()?.trim().orEmpty()
        val all = InboxStore.snapshot()
            .filter { !it.channel && it.id != SUPPORT_ID && !org.dalratra.inbox.InboxFlags.isHeader(it.id) }
            .filter { q.isEmpty() || it.name.contains(q, true) || it.preview.contains(q, true) }
        rows.removeAllViews(); cells.clear()
        all.forEach { rows.addView(cell(it)) }
        empty.visibility = if (all.isEmpty()) VISIBLE else GONE
        // Chooses between the no-chats and no-results message depending on whether a query is
        // present.
        empty.text = if (q.isEmpty()) "Нет чатов\nДиалоги появятся после переписки" else "Ничего не найдено\nПопробуйте другой запрос"
        refreshConfirm()
    }

    private fun cell(d: Dialog): DialogCell = DialogCell(context).also { c ->
        c.setEditing(true)
        c.setMarked(selected.contains(d.id))
        // The tag holds the dialog id for toggle()'s lookup.
        c.tag = d.id
        c.bind(d)
        cells.add(c)
        c.setOnClickListener { toggle(d.id) }
    }

    private fun toggle(id: String) {
        // add() returns false when the id is already present, so a second tap removes it.
        if (!selected.add(id)) selected.remove(id)
        for (v in cells) if (v.tag == id) { v.setMarked(selected.contains(id)); v.invalidate() }
        refreshConfirm()
    }

    private fun refreshConfirm() {
        val n = selected.size
        (confirm.background as GradientDrawable).setColor(if (n == 0) 0x66007AD9 else ChatPalette.send)
        // With three selected, the label reads "Переслать · 3".
        confirm.text = if (n == 0) "Готово" else "Переслать · $n"
    }

    private companion object {
        /**
         * Dialog id that reload() always leaves out of the list.
         */
        const val SUPPORT_ID = "support-mchat-dev"
    }
}
