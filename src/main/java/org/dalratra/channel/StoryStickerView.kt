/*
 * Builds one story sticker as a vertical, horizontally centred layout whose children are rebuilt
 * on every bind call. bind first wipes the previous content, clock references, card width,
 * background and padding, then hands off to exactly one builder chosen by the overlay kind. The
 * poll and question builders set cardWidth, which onMeasure turns into an exact width. The other
 * kinds size to their content. The card kinds share paintCard for the gradient background and
 * padding, and title for the heading. setClock writes into the TextViews stored by addClock, so it
 * only changes anything after a clock overlay has been bound.
 */
package org.dalratra.channel

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import org.dalratra.util.AndroidUtilities.dp
import org.dalratra.util.AndroidUtilities.dpf

/**
 * One sticker drawn over the story canvas: plain styled text, or a themed card
 * for poll / question / clock / mention stickers.
 */
@SuppressLint("ViewConstructor")
class StoryStickerView(context: Context) : LinearLayout(context) {

    /**
     * Set only by addClock and nulled on each bind, so setClock does nothing for non-clock
     * stickers.
     */
    private var clockTime: TextView? = null
    private var clockDay: TextView? = null
    /**
     * Card width in pixels; 0 means the sticker is measured by its content alone.
     */
    private var cardWidth = 0

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
    }

    /**
     * Render [overlay]. For polls, [tally] supplies the vote counts (may be null).
     * When [viewer] is true the poll / question become interactive: tapping an
     * option votes (callback [onVote]) and tapping the question prompt answers
     * ([onAnswer]).
     */
    fun bind(
        overlay: StoryOverlay,
        tally: StoryPollTally?,
        viewer: Boolean,
        onVote: ((Int) -> Unit)?,
        onAnswer: (() -> Unit)?
    ) {
        // The view is reused across overlays. Without this reset, old children would pile up, and
        // a previous card's width, background or padding would carry over to a plain text sticker.
        removeAllViews()
        clockTime = null; clockDay = null; cardWidth = 0
        background = null; setPadding(0, 0, 0, 0)
        // Any unrecognised kind falls through to plain text.
        when (overlay.kind) {
            "question" -> addQuestion(overlay, viewer, onAnswer)
            "poll" -> addPoll(overlay, tally, viewer, onVote)
            "clock" -> addClock(overlay)
            "mention" -> addMention(overlay)
            else -> addText(overlay)
        }
    }

    fun setClock(text: String) {
        // With limit 2, "10:30\nMon\nx" splits into "10:30" and "Mon\nx". Text with no newline
        // yields one part and hides the day line.
        val parts = text.split('\n', limit = 2)
        clockTime?.text = parts.firstOrNull().orEmpty()
        clockDay?.text = parts.getOrNull(1).orEmpty()
        clockDay?.visibility = if (parts.size > 1 && parts[1].isNotBlank()) VISIBLE else GONE
    }

    /**
     * Parent constraints are ignored. Cards get exactly cardWidth, and height is always
     * unspecified, so the sticker keeps its natural size on the canvas.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (cardWidth > 0) {
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
        } else {
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
        }
    }

    // region Text

    private fun addText(overlay: StoryOverlay) {
        val tv = TextView(context)
        tv.text = overlay.text
        // fontSize is read as sp, so it scales with the user's text size setting.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, overlay.fontSize)
        tv.typeface = StoryType.face(overlay.fontName)
        // storyColor falls back to white when the hex cannot be parsed.
        tv.setTextColor(storyColor(overlay.colorHex))
        tv.gravity = Gravity.CENTER
        // Long text wraps at 280dp instead of growing wider.
        tv.maxWidth = dp(280f)
        // The literal 0x80000000 is above Int.MAX_VALUE, so Kotlin types it as Long; toInt keeps
        // the same ARGB bits.
        tv.setShadowLayer(dpf(2f), dpf(1f), dpf(1f), 0x80000000.toInt())
        tv.setPadding(dp(8f), dp(4f), dp(8f), dp(4f))
        val bg = GradientDrawable()
        bg.cornerRadius = dpf(6f)
        bg.setColor(0x33000000)
        tv.background = bg
        addView(tv)
    }

    private fun addMention(overlay: StoryOverlay) {
        val tv = TextView(context)
        tv.text = overlay.text
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, overlay.fontSize)
        tv.typeface = Typeface.DEFAULT_BOLD
        tv.setTextColor(Color.WHITE)
        tv.gravity = Gravity.CENTER
        tv.setPadding(dp(14f), dp(7f), dp(14f), dp(7f))
        tv.setShadowLayer(dpf(4f), 0f, dpf(1f), 0x4D000000)
        val bg = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(color("#00C6FB"), color("#005BEA"))
        )
        // A 40dp radius rounds the short label into a pill shape.
        bg.cornerRadius = dpf(40f)
        tv.background = bg
        addView(tv)
    }

    // endregion

    // region Poll

    private fun addPoll(
        overlay: StoryOverlay,
        tally: StoryPollTally?,
        viewer: Boolean,
        onVote: ((Int) -> Unit)?
    ) {
        val theme = StickerThemes.get(overlay.stickerStyle)
        // 240dp, which onMeasure applies as an exact width.
        cardWidth = dp(240f)
        paintCard(theme, dpf(18f))
        addView(title(overlay.text.ifBlank { "Опрос" }, theme))

        val options = overlay.pollOptions.ifEmpty { listOf("Да", "Нет") }
        val mine = tally?.mine           // viewer already chose (show result read-only)
        // Results show only once tally reports the viewer's own choice. An unvoted viewer, or a
        // null tally, sees bare options.
        val answered = mine != null
        for ((i, opt) in options.withIndex()) {
            // Clamped to 1 to avoid division by zero. With total 0 and count 0, this gives 0%.
            // With total 3 and count 2, the fraction is 0.667 and the percent truncates to "66%".
            val total = (tally?.total ?: 0).coerceAtLeast(1)
            val count = tally?.votes(i) ?: 0
            val row = OptionRow(context)
            row.label = opt
            row.fill = theme.optionFill
            row.accent = theme.accent
            row.textColor = theme.optionText
            row.showBar = answered
            // Before a vote the bar stays empty regardless of counts.
            row.fraction = if (answered) count.toFloat() / total else 0f
            row.percent = buildString {
                if (answered) append("${(count * 100f / total).toInt()}%")
                // The tick marks the option index matching the viewer's own vote.
                if (answered && mine == i) append("  ✓")
            }
            // Interactive only for the viewer and only until chosen.
            row.isClickable = viewer
            // A vote listener is attached only for a viewer who has not yet voted and has a
            // callback. Otherwise any listener is removed, so re-binding a reused row cannot vote
            // twice.
            if (viewer && !answered && onVote != null) {
                row.setOnClickListener { onVote(i) }
            } else {
                row.setOnClickListener(null)
            }
            // Keep rows clickable for the viewer even when the result is shown.
            if (viewer) row.isClickable = true
            // Each option fills the card width at a fixed 40dp height, 8dp below the previous row.
            addView(row, LayoutParams(LayoutParams.MATCH_PARENT, dp(40f)).apply { topMargin = dp(8f) })
        }
    }

    // endregion

    // region Question

    private fun addQuestion(overlay: StoryOverlay, viewer: Boolean, onAnswer: (() -> Unit)?) {
        val theme = StickerThemes.get(overlay.stickerStyle)
        cardWidth = dp(240f)
        paintCard(theme, dpf(18f))
        addView(title(overlay.text.ifBlank { "Задай мне вопрос" }, theme))
        val answer = TextView(context).apply {
            // The viewer and the author see different prompt wording.
            text = if (viewer) "Написать ответ…" else "Ответить…"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTextColor(theme.optionMuted)
            gravity = Gravity.CENTER
            setPadding(dp(12f), dp(10f), dp(12f), dp(10f))
            background = GradientDrawable().apply {
                cornerRadius = dpf(10f)
                setColor(theme.optionFill)
            }
            // The viewer answers the question; otherwise the prompt stays inert.
            if (viewer && onAnswer != null) {
                // Without a viewer callback the prompt has no listener and ignores taps.
                setOnClickListener { onAnswer.invoke() }
            }
        }
        addView(answer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10f) })
    }

    // endregion

    // region Clock

    private fun addClock(overlay: StoryOverlay) {
        val theme = StickerThemes.get(overlay.stickerStyle)
        paintCard(theme, dpf(22f))
        // This must follow paintCard, which sets 16dp on all sides; here wider horizontal padding
        // replaces it. cardWidth stays 0, so the clock sizes to its text.
        setPadding(dp(22f), dp(16f), dp(22f), dp(16f))
        val parts = overlay.text.split('\n', limit = 2)
        val timeTv = TextView(context).apply {
            // A blank first line falls back to the first line of StoryClock.text().
            text = parts.firstOrNull().orEmpty().ifBlank {
                StoryClock.text().substringBefore('\n')
            }
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 52f)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setTextColor(theme.title)
            gravity = Gravity.CENTER
            // Drops the font's extra top and bottom spacing, which is large at 52sp.
            includeFontPadding = false
        }
        val dayTv = TextView(context).apply {
            text = parts.getOrNull(1).orEmpty()
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setTextColor(theme.title)
            alpha = 0.72f
            gravity = Gravity.CENTER
            // Same visibility rule as setClock: a blank day line is hidden.
            visibility = if (text.isNullOrBlank()) GONE else VISIBLE
        }
        addView(timeTv)
        addView(dayTv, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6f) })
        // Kept so later setClock calls can update the time without rebinding.
        clockTime = timeTv
        clockDay = dayTv
    }

    // endregion

    private fun title(text: String, theme: StickerTheme): TextView = TextView(context).apply {
        setText(text)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(theme.title)
        gravity = Gravity.CENTER
    }

    private fun paintCard(theme: StickerTheme, radius: Float) {
        val bg = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(theme.top, theme.bottom))
        bg.cornerRadius = radius
        // A border value of 0 means no stroke; any other value draws a 2dp outline.
        if (theme.border != 0) bg.setStroke(dp(2f), theme.border)
        background = bg
        setPadding(dp(16f), dp(16f), dp(16f), dp(16f))
    }
}
