/*
 * Shows a compact card that asks whether to add a sticker pack. It holds a thumbnail, a title and
 * subtitle, an add button with a spinner overlaid on it, and a round close mark. show fills the
 * texts and clears loading, updateTitle changes the title only while the card is visible and not
 * loading, and hide clears the stored sticker name. setLoading locks both buttons while a request
 * runs. The card paints its own rounded plate and rim, measures to the offered width at a fixed
 * 76dp height, and lays out children from both edges toward the middle.
 */
package org.dalratra.chrome

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.math.max
import kotlin.math.min

import org.dalratra.media.ChatStickerView
import org.dalratra.theme.ChatPalette
import org.dalratra.util.AndroidUtilities

internal class ChatStickerPackPrompt(context: Context) : ViewGroup(context) {
    var onAdd: (() -> Unit)? = null
    var onDismiss: (() -> Unit)? = null

    private val plate = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val sticker = ChatStickerView(context)
    private val title = label(15f, Color.BLACK, medium = true)
    private val subtitle = label(12f, ChatPalette.secondaryLabel, medium = false)
    private val add = TextView(context).apply {
        text = "Добавить"
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        background = GradientDrawable().apply {
            cornerRadius = AndroidUtilities.dp(17f).toFloat()
            setColor(ChatPalette.contextDestructive)
        }
        // Forwards a tap only while enabled, and setLoading turns that off during a request.
        setOnClickListener { if (isEnabled) onAdd?.invoke() }
    }
    private val spinner = ProgressBar(context).apply {
        isIndeterminate = true
        indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
        visibility = GONE
    }
    private val close = CloseMark(context).apply {
        setOnClickListener { if (isEnabled) onDismiss?.invoke() }
    }
    /**
     * Name passed to the last show call, or null after hide; read back through shownSticker().
     */
    private var shownSticker: String? = null
    private var loading = false

    init {
        setWillNotDraw(false)
        visibility = GONE
        elevation = AndroidUtilities.dpf(6f)
        title.maxLines = 2
        subtitle.maxLines = 2
        addView(sticker)
        addView(title)
        addView(subtitle)
        addView(add)
        addView(spinner)
        addView(close)
    }

    fun shownSticker(): String? = shownSticker

    fun show(stickerName: String?, packTitle: String?, error: String?) {
        visibility = VISIBLE
        shownSticker = stickerName
        sticker.apply(stickerName, 180, true)
        // A null or blank pack title falls back to the generic question rather than quoting an
        // empty name.
        title.text = packTitle?.takeIf { it.isNotBlank() }?.let { "Добавить набор «$it»?" }
            ?: "Добавить набор стикеров?"
        subtitle.text = error ?: "Набор появится в вашей коллекции"
        // An empty error string still replaces the default subtitle, but because it is blank the
        // colour stays secondary; only a non-blank error switches to the destructive colour.
        subtitle.setTextColor(if (!error.isNullOrBlank()) ChatPalette.contextDestructive else ChatPalette.secondaryLabel)
        setLoading(false)
        requestLayout()
    }

    fun updateTitle(packTitle: String?) {
        // Returns early when hidden or loading, so the title cannot change while a request is in
        // progress.
        if (visibility != VISIBLE || loading) return
        title.text = packTitle?.takeIf { it.isNotBlank() }?.let { "Добавить набор «$it»?" }
            ?: "Добавить набор стикеров?"
        requestLayout()
    }

    fun hide() {
        visibility = GONE
        // Clearing the name means shownSticker() reports null once the card is hidden.
        shownSticker = null
        setLoading(false)
        sticker.apply(null, 180, false)
    }

    fun setLoading(value: Boolean) {
        loading = value
        add.isEnabled = !value
        close.isEnabled = !value
        close.alpha = if (value) 0.40f else 1f
        // Colour 0 makes the label fully transparent instead of removing it, so the button keeps
        // its measured width while the spinner shows over it.
        add.setTextColor(if (value) 0 else Color.WHITE)
        spinner.visibility = if (value) VISIBLE else GONE
    }

    override fun onDraw(canvas: Canvas) {
        val corner = AndroidUtilities.dp(18f).toFloat()
        plate.color = Color.argb(232, 232, 232, 237)
        rim.color = Color.argb(90, 255, 255, 255)
        rim.strokeWidth = AndroidUtilities.dpf(1f)
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), corner, corner, plate)
        // The rim rectangle is inset by half the stroke width, so the 1dp stroke lies wholly
        // inside the view bounds instead of being clipped at the edges.
        canvas.drawRoundRect(
            rim.strokeWidth / 2f,
            rim.strokeWidth / 2f,
            width - rim.strokeWidth / 2f,
            height - rim.strokeWidth / 2f,
            corner,
            corner,
            rim,
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height is fixed at 76dp whatever the spec says. The width is whatever size the spec
        // carries, which can be 0 for an unspecified spec.
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            AndroidUtilities.dp(76f),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val height = bottom - top
        val pad = AndroidUtilities.dp(12f)
        val thumb = AndroidUtilities.dp(58f)
        // The thumbnail is centred vertically; with the 76dp height and a 58dp thumb, its top
        // lands at 9dp.
        val thumbTop = (height - thumb) / 2
        sticker.measure(exact(thumb), exact(thumb))
        sticker.layout(pad, thumbTop, pad + thumb, thumbTop + thumb)

        val closeSize = AndroidUtilities.dp(28f)
        val closeLeft = right - left - pad - closeSize
        val closeTop = (height - closeSize) / 2
        close.measure(exact(closeSize), exact(closeSize))
        close.layout(closeLeft, closeTop, closeLeft + closeSize, closeTop + closeSize)

        val availableButton = AndroidUtilities.dp(160f)
        val addHeight = AndroidUtilities.dp(34f)
        // The first pass measures the label's natural width within 160dp. The second pass fixes
        // the width at that value plus 22dp, never less than 88dp. For example, 60dp of text gives
        // 82dp, which is raised to 88dp, while 80dp of text gives 102dp.
        add.measure(MeasureSpec.makeMeasureSpec(availableButton, MeasureSpec.AT_MOST), exact(addHeight))
        val addWidth = max(AndroidUtilities.dp(88f), add.measuredWidth + AndroidUtilities.dp(22f))
        // The chain runs right to left: close sits pad in from the edge, add ends 8dp before
        // close, and the text ends 8dp before add.
        val addLeft = closeLeft - AndroidUtilities.dp(8f) - addWidth
        val addTop = (height - addHeight) / 2
        add.measure(exact(addWidth), exact(addHeight))
        add.layout(addLeft, addTop, addLeft + addWidth, addTop + addHeight)

        val spinnerSize = AndroidUtilities.dp(20f)
        spinner.measure(exact(spinnerSize), exact(spinnerSize))
        // The spinner is centred inside the add button's bounds, over the transparent label.
        val spinnerLeft = addLeft + (addWidth - spinnerSize) / 2
        val spinnerTop = addTop + (addHeight - spinnerSize) / 2
        spinner.layout(spinnerLeft, spinnerTop, spinnerLeft + spinnerSize, spinnerTop + spinnerSize)

        val textLeft = thumb + pad * 2
        // The text starts after the thumbnail plus padding on both sides of it. The width is
        // forced to at least 1px so a narrow card never yields a zero or negative exact spec.
        val textWidth = (addLeft - AndroidUtilities.dp(8f) - textLeft).coerceAtLeast(1)
        title.measure(exact(textWidth), MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(40f), MeasureSpec.AT_MOST))
        subtitle.measure(exact(textWidth), MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(34f), MeasureSpec.AT_MOST))
        // The title, limited to 40dp, and the subtitle, limited to 34dp, are stacked with a 3dp
        // gap and centred vertically as one block.
        val textHeight = title.measuredHeight + AndroidUtilities.dp(3f) + subtitle.measuredHeight
        val textTop = (height - textHeight) / 2
        title.layout(textLeft, textTop, textLeft + textWidth, textTop + title.measuredHeight)
        subtitle.layout(
            textLeft,
            textTop + title.measuredHeight + AndroidUtilities.dp(3f),
            textLeft + textWidth,
            textTop + title.measuredHeight + AndroidUtilities.dp(3f) + subtitle.measuredHeight,
        )
    }

    private fun exact(size: Int) = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)

    private fun label(size: Float, color: Int, medium: Boolean) =
        TextView(context).apply {
            setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
            typeface = if (medium) Typeface.create("sans-serif-medium", Typeface.NORMAL) else Typeface.DEFAULT
            // Dropping the font padding makes measured heights follow the glyphs more closely,
            // which keeps the stacked text block tight.
            includeFontPadding = false
        }

    /**
     * Paints a translucent circle using the smaller half-dimension as its radius, then an X of two
     * diagonal strokes that reach 4.5dp from the centre in each direction.
     */
    private class CloseMark(context: Context) : View(context) {
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(48, 120, 120, 128) }
        private val mark = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(180, 60, 60, 67)
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = AndroidUtilities.dpf(1.7f)
        }

        override fun onDraw(canvas: Canvas) {
            val cx = width / 2f
            val cy = height / 2f
            canvas.drawCircle(cx, cy, min(cx, cy), fill)
            val offset = AndroidUtilities.dp(4.5f).toFloat()
            canvas.drawLine(cx - offset, cy - offset, cx + offset, cy + offset, mark)
            canvas.drawLine(cx - offset, cy + offset, cx + offset, cy - offset, mark)
        }
    }
}
