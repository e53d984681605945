/*
 * Builds a rounded, elevated vertical menu of actions for one chat message, with labels in Russian
 * when the default locale's language starts with "ru" and in English otherwise. Each call to bind
 * clears the card and rebuilds it through row, which adds one full-width tappable line per action.
 * The kind, text, editability and direction of the message decide which actions appear. Callbacks
 * left unset fall back to dismiss, and a thin section strip separates the delete actions from the
 * rest.
 */
package org.dalratra.chrome

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.theme.ChatPalette
import org.dalratra.theme.Icons
import org.dalratra.util.AndroidUtilities.dp
import org.dalratra.util.AndroidUtilities.dpf

class ChatContextActionsCard(context: Context) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        background = GradientDrawable().apply {
            setColor(ChatPalette.contextBackground)
            cornerRadius = dpf(12.6f)
        }
        elevation = dpf(12f)
        clipToOutline = true
    }

    fun bind(
        seed: ChatSeed,
        dismiss: () -> Unit,
        delete: (Boolean) -> Unit,
        onReply: () -> Unit = dismiss,
        onForward: () -> Unit = dismiss,
        onSelect: () -> Unit = dismiss,
        onEdit: () -> Unit = dismiss,
        pinned: Boolean? = null,
        onPin: () -> Unit = dismiss
    ) {
        // Clearing first lets the same card be bound again without keeping rows from an earlier
        // message.
        removeAllViews()
        val ru = Locale.getDefault().language.startsWith("ru")
        fun loc(r: String, e: String) = if (ru) r else e
        val primary = ChatPalette.contextPrimary
        val destructive = ChatPalette.contextDestructive
        row(loc("Ответить", "Reply"), Icons.reply(primary), dismiss, onClick = onReply)
        // Because && binds tighter than ||, TEXT and FILE pass this check on their own. The inner
        // check still requires text, so Copy shows only for these four kinds when the text is
        // non-empty.
        if (seed.kind == ChatItemKind.TEXT || seed.kind == ChatItemKind.FILE ||
            (seed.kind == ChatItemKind.MUSIC || seed.kind == ChatItemKind.STICKER) && seed.text.isNotEmpty()
        ) {
            if (seed.text.isNotEmpty()) {
                // Here the trailing lambda becomes onClick, so dismiss runs only after the text is
                // on the clipboard.
                row(loc("Копировать", "Copy"), Icons.copy(primary), dismiss) {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("message", seed.text))
                    dismiss()
                }
            }
        }
        row(loc("Переслать", "Forward"), Icons.forwardArrow(primary), dismiss, onClick = onForward)
        if (seed.canEdit()) row(loc("Редактировать", "Edit"), Icons.pencil(primary), dismiss, onClick = onEdit)
        // A null pinned hides the row. When pinned is true the row reads Unpin, and when it is
        // false it reads Pin.
        if (pinned != null) row(loc(if (pinned) "Открепить" else "Закрепить", if (pinned) "Unpin" else "Pin"), Icons.pin(primary), dismiss, onClick = onPin)
        row(loc("Выбрать", "Select"), Icons.select(primary), dismiss, onClick = onSelect)
        // A 7dp strip that spans the full width, coloured with the section colour.
        addView(View(context).apply { setBackgroundColor(ChatPalette.contextSection) }, LayoutParams(-1, dp(7f)))
        // This click calls only delete(false). Dismissing the card is left to the delete callback.
        row(loc("Удалить у меня", "Delete for me"), Icons.trash(destructive), dismiss, destructive = true) { delete(false) }
        if (seed.outgoing) row(loc("Удалить у обоих", "Delete for both"), Icons.trashFilled(destructive), dismiss, destructive = true) { delete(true) }
    }

    /**
     * The dismiss parameter is used only as the default for onClick.
     */
    private fun row(
        title: String,
        icon: Bitmap,
        dismiss: () -> Unit,
        destructive: Boolean = false,
        onClick: () -> Unit = dismiss
    ) {
        val row = FrameLayout(context).apply {
            addView(TextView(context).apply {
                text = title
                textSize = 15.3f
                setTextColor(if (destructive) ChatPalette.contextDestructive else ChatPalette.contextPrimary)
                gravity = Gravity.CENTER_VERTICAL
            }, LinearLayout.LayoutParams(-1, -1).apply { leftMargin = dp(12f); rightMargin = dp(38f) })
            addView(ImageView(context).apply {
                setImageBitmap(icon)
                scaleType = ImageView.ScaleType.CENTER
            }, FrameLayout.LayoutParams(dp(22f), dp(22f), Gravity.END or Gravity.CENTER_VERTICAL).apply {
                rightMargin = dp(10f)
            })
            setOnClickListener { onClick() }
            // Actions 0, 1 and 3 are MotionEvent DOWN, UP and CANCEL. Returning false lets the
            // click listener still receive the tap.
            setOnTouchListener { v, event ->
                when (event.action) {
                    0 -> v.setBackgroundColor(ChatPalette.contextHighlight)
                    1, 3 -> v.setBackgroundColor(Color.TRANSPARENT)
                }
                false
            }
        }
        addView(row, LayoutParams(-1, dp(44f)))
    }
}
