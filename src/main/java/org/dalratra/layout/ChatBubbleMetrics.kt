package org.dalratra.layout

import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

import org.dalratra.theme.ChatPalette
import org.dalratra.util.AndroidUtilities.dpf
import org.dalratra.util.AndroidUtilities.sp

object ChatBubbleMetrics {
    const val photoWidthFraction: Float = 0.65f

    /** Text/photo stack line spacing. */
    const val textLineSpacing: Float = 0.12f

    /**
     * These are getters, so dpf runs on every read rather than once.
     */
    val hPad: Float get() = dpf(12f)
    val vPad: Float get() = dpf(5f)
    val timeInlineGap: Float get() = dpf(6f)
    val vTimeGap: Float get() = dpf(4f)
    val timeH: Float get() = dpf(12f)
    val timeCutoutHeight: Float get() = dpf(24f)
    val checkmarkSize: Float get() = dpf(12f)
    val checkmarkGap: Float get() = dpf(4f)
    val editedPencilSize: Float get() = dpf(9f)
    val editedPencilGap: Float get() = dpf(3f)
    val minBubbleWidth: Float get() = dpf(44f)

    /**
     * 12 * 0.8 * 0.85 * 0.5 gives 4.08dp.
     */
    val rowSpacing: Float get() = dpf(12f) * 0.8f * 0.85f * 0.5f

    /** Centered transcript plate ceiling. */
    val maxPlateWidth: Float get() = dpf(584f)

    /** Chat scene leading/trailing inset from the hosting transcript root. */
    val sideMargin: Float get() = dpf(10f)

    /** Fixed clearance kept on the side opposite a bubble. */
    val oppositeSideMinGap: Float get() = dpf(42f)

    /** Padding so media stays inside the bubble plate. */
    val mediaPlateInset: Float get() = dpf(4f)

    /** Gap between the media row and the text/meta row below. */
    val mediaCaptionSpacing: Float get() = dpf(8f)

    /** Media corner radius applied inside the bubble plate. */
    val mediaCornerRadius: Float get() = dpf(10f)

    /** Portrait-shot ceiling so vertical photos/videos stay distinct, not clamped to a square. */
    val mediaMaxPortraitHeight: Float get() = dpf(520f)

    val audioFooterHeight: Float get() = dpf(16f)

    /** Reaction capsule height. */
    val reactionBadgeHeight: Float get() = dpf(26f)
    val reactionAvatar: Float get() = dpf(18f)
    val reactionAvatarOverlap: Float get() = dpf(6f)

    /**
     * With 3 avatars: 18 + 2 * (18 - 6) = 42, plus 6 + 20 + 4 + 5 gives 77dp. With no avatars the
     * sum is 31, so the 44dp floor applies.
     */
    fun reactionBadgeWidth(avatarCount: Int): Float {
        val inset = dpf(6f)
        val countGap = dpf(5f)
        val countWidth = dpf(20f)
        val avatarLead = if (avatarCount > 0) dpf(4f) else 0f
        val avatarsWidth = if (avatarCount > 0) {
            reactionAvatar + (avatarCount - 1) * (reactionAvatar - reactionAvatarOverlap)
        } else 0f
        return max(dpf(44f), inset + countWidth + avatarLead + avatarsWidth + countGap)
    }

    val reactionPlateExtra: Float get() = dpf(34f)
    val stickerDisplaySize: Float get() = dpf(128f)
    val stickerTimeGap: Float get() = dpf(4f) * 0.85f

    /**
     * Extra plate height is reserved only when the badge sits on its own row rather than beside
     * the time.
     */
    fun reactionPlateExtra(hasReaction: Boolean, inlineWithTime: Boolean = false): Float =
        if (hasReaction && !inlineWithTime) reactionPlateExtra else 0f

    fun reactionBadgeFrame(
        outgoing: Boolean,
        bubbleW: Float,
        bubbleH: Float,
        timeFrame: RectF? = null,
        avatarCount: Int = 0,
    ): RectF {
        val w = reactionBadgeWidth(avatarCount)
        val h = reactionBadgeHeight
        // With a time frame, the badge is centred on the time row at x 0, and the caller positions
        // it horizontally.
        if (timeFrame != null) {
            val y = timeFrame.centerY() - h / 2f
            return RectF(0f, y, w, y + h)
        }
        val pad = dpf(8f)
        // Outgoing badges align right but never start left of pad, even in a bubble narrower than
        // the badge.
        val left = if (outgoing) max(pad, bubbleW - w - pad) else pad
        val top = bubbleH - h - dpf(4f)
        return RectF(left, top, left + w, top + h)
    }

    /** Reaction capsule overlapping a sticker's bottom edge, aligned to the sender's side. */
    fun reactionBadgeOnSticker(outgoing: Boolean, sticker: RectF, avatarCount: Int = 0): RectF {
        val w = reactionBadgeWidth(avatarCount)
        val h = reactionBadgeHeight
        val overlap = dpf(10f)
        val inset = dpf(2f)
        val left = if (outgoing) sticker.right - w - inset else sticker.left + inset
        // The badge starts 10dp above the sticker's bottom, so it overlaps the edge.
        val top = sticker.bottom - overlap
        return RectF(left, top, left + w, top + h)
    }

    /**
     * Media sizing: a fixed 65% width cap, natural aspect preserved, and portrait shots
     * allowed taller than wide.
     */
    fun mediaDisplaySize(containerWidth: Float, aspect: Float): Pair<Float, Float> {
        // At 1x density with a 400 container and aspect 0.5: base is 348, width is min(260, 340) =
        // 260, height 520 is capped to min(368, 520) = 368.
        val base = layoutBaseWidth(containerWidth)
        val inset = mediaPlateInset
        val contentW = min(
            floor(containerWidth * photoWidthFraction),
            base - inset * 2f,
        )
        // The 0.2 floor keeps zero or negative aspects from dividing by zero or giving runaway
        // heights.
        val ratio = max(aspect, 0.2f)
        var h = contentW / ratio
        if (ratio < 1f) {
            h = min(h, min(containerWidth * 0.92f, mediaMaxPortraitHeight))
        }
        // Landscape heights are bounded only by the width, and every height is at least 72dp.
        return contentW to max(dpf(72f), floor(h.toDouble()).toFloat())
    }

    // Shared paints for text measurement / drawing; the accessors keep `textSize` at the current
    // font scale.
    private val sharedTimestampPaint: TextPaint by lazy {
        TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            textSize = sp(11f)
            color = ChatPalette.timestamp
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            isSubpixelText = true
        }
    }

    private val sharedBodyPaint: TextPaint by lazy {
        TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            textSize = sp(17f)
            color = ChatPalette.text
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            isSubpixelText = true
            letterSpacing = 0f
        }
    }

    fun timestampPaint(): TextPaint = sharedTimestampPaint.apply { textSize = sp(11f) }

    fun bodyPaint(): TextPaint = sharedBodyPaint.apply { textSize = sp(17f) }

    /**
     * This is the smallest of 90% of the width, the width minus 20dp (at least 1), the width minus
     * both side reserves, and 584dp. A 400 width gives 348.
     */
    fun layoutBaseWidth(totalWidth: Float): Float =
        min(
            min(totalWidth * 0.9f, max(1f, totalWidth - dpf(20f))),
            min(totalWidth - sideMargin - oppositeSideMinGap, maxPlateWidth),
        )

    /**
     * Absolute inset for a bubble's plate based on who sent it: own messages anchor flush
     * against the trailing inset; others hug the leading inset. Both reserve
     * the same [oppositeSideMinGap] on their far side via [layoutBaseWidth].
     */
    fun bubbleOriginX(outgoing: Boolean, totalWidth: Float, bubbleWidth: Float): Float {
        // The 8dp floor keeps an outgoing bubble wider than the space from starting off the left
        // edge.
        return if (outgoing) max(dpf(8f), totalWidth - sideMargin - bubbleWidth)
        else sideMargin
    }

    fun metaClusterWidth(
        time: String,
        outgoing: Boolean,
        paint: TextPaint,
        edited: Boolean = false,
    ): Float {
        // Rounding up keeps the cluster from being narrower than the drawn time.
        val timeWidth = ceil(paint.measureText(time).toDouble()).toFloat()
        val pencil = if (edited) editedPencilGap + editedPencilSize else 0f
        val checks = if (outgoing) checkmarkSize + checkmarkGap else 0f
        return timeWidth + pencil + checks
    }

    fun resolveMeta(
        trailingLineWidth: Float,
        textUsedWidth: Float,
        lineCount: Int,
        hasExplicitNewline: Boolean,
        metaClusterWidth: Float,
        innerTextWidth: Float,
    ): ChatBubbleTextMetaLayout {
        // A single line with an explicit newline is never inline and fails the multi-line check,
        // so it always stacks below.
        val used = max(trailingLineWidth, textUsedWidth)
        if (lineCount <= 1 && !hasExplicitNewline &&
            used + timeInlineGap + metaClusterWidth + dpf(4f) <= innerTextWidth
        ) {
            return ChatBubbleTextMetaLayout.INLINE
        }
        if (lineCount > 1 &&
            trailingLineWidth + timeInlineGap + metaClusterWidth <= innerTextWidth - dpf(2f)
        ) {
            return ChatBubbleTextMetaLayout.LAST_LINE
        }
        return ChatBubbleTextMetaLayout.STACKED_BELOW
    }

    /**
     * Top y of the meta line so its baseline sits on the final wrapped body baseline
     * (single-line or last-line).
     */
    fun inlineStatusOriginY(
        textTop: Float,
        textHeight: Float,
        lineCount: Int,
        bodyPaint: TextPaint,
        datePaint: TextPaint,
    ): Float {
        // Ascent is negative, so subtracting it moves down from line top to baseline. The meta top
        // is then raised by its own ascent plus 1dp.
        val lineSpacing = bodyPaint.fontSpacing
        val lastLineTop = if (lineCount > 1) textTop + textHeight - lineSpacing else textTop
        val bodyBaseline = lastLineTop - bodyPaint.fontMetrics.ascent
        val metaAscentPx = -datePaint.fontMetrics.ascent
        return bodyBaseline - metaAscentPx - dpf(1f)
    }
}
