/*
 * Shows the sticker picked while composing. apply fills the preview from a selection or hides it
 * on null. updateLayout positions every child by hand in a 56dp-high row and measures the pack
 * title as it stands, so a new title is sized only when updateLayout runs again. The clear button
 * only invokes onClear. Hiding happens when the caller passes null to apply.
 */
package org.dalratra.chrome

import android.content.Context
import android.graphics.Typeface
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import org.dalratra.media.ChatStickerSelection
import org.dalratra.media.ChatStickerView
import org.dalratra.theme.ChatPalette
import org.dalratra.theme.Icons
import org.dalratra.util.AndroidUtilities

/** Preview of the sticker picked while composing, with a button to clear it. */
internal class ChatPendingStickerPreview(context: Context) : FrameLayout(context) {
    private val sticker = ChatStickerView(context)
    private val pack = TextView(context).apply {
        setTextColor(ChatPalette.secondaryLabel); setTextSize(12f)
        setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); maxLines = 1; includeFontPadding = false
    }
    private val kind = TextView(context).apply {
        setTextColor(ChatPalette.composerText); setTextSize(15f)
        setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); maxLines = 1; includeFontPadding = false
        // Fixed label. apply never changes it, only the pack title.
        text = "Animoji"
    }
    private val clear = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER
        setImageBitmap(Icons.xmarkCircleFill(ChatPalette.secondaryLabel))
    }
    var onClear: (() -> Unit)? = null

    init {
        // Lets children draw past the view's own bounds.
        clipChildren = false
        addView(sticker); addView(pack); addView(kind); addView(clear)
        clear.setOnClickListener { onClear?.invoke() }
        // Hidden until apply receives a non-null selection.
        visibility = GONE
    }

    fun apply(selection: ChatStickerSelection?) {
        if (selection == null) {
            // Clears the sticker view before hiding, so no previous picture remains.
            sticker.apply(null, 96, false)
            visibility = GONE
            return
        }
        visibility = VISIBLE
        pack.text = selection.packTitle
        // Drawn at 56dp, matching the square that updateLayout gives the sticker.
        sticker.apply(selection.sticker.picture(), AndroidUtilities.dp(56f), true)
    }

    fun updateLayout(width: Int) {
        val stickerSize = AndroidUtilities.dp(56f)
        val clearSize = AndroidUtilities.dp(28f)
        sticker.layout(0, 0, stickerSize, stickerSize)
        // Vertically centres the clear button on the sticker. At density 1: sticker 56, button 28,
        // so top = 14 and bottom = 42.
        clear.layout(width - clearSize, (stickerSize - clearSize) / 2, width, (stickerSize + clearSize) / 2)
        val contentLeft = stickerSize + AndroidUtilities.dp(10f)
        // Width left between the text start and 8dp before the button, but never under 40dp. At
        // density 1 with width 300: clear.left = 272, contentLeft = 66, and 272 − 8 − 66 = 198.
        val contentWidth = (clear.left - AndroidUtilities.dp(8f) - contentLeft).coerceAtLeast(AndroidUtilities.dp(40f))
        pack.measure(
            MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(18f), MeasureSpec.AT_MOST),
        )
        kind.measure(
            MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(22f), MeasureSpec.AT_MOST),
        )
        // Centres the two lines plus their 2dp gap within the sticker height. For example, 16 + 2
        // + 20 = 38 gives textTop = (56 − 38) / 2 = 9.
        val textTop = (stickerSize - (pack.measuredHeight + AndroidUtilities.dp(2f) + kind.measuredHeight)) / 2
        pack.layout(contentLeft, textTop, contentLeft + pack.measuredWidth, textTop + pack.measuredHeight)
        val kindTop = textTop + pack.measuredHeight + AndroidUtilities.dp(2f)
        kind.layout(contentLeft, kindTop, contentLeft + kind.measuredWidth, kindTop + kind.measuredHeight)
    }
}
