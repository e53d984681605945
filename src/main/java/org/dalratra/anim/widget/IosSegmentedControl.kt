/*
 * Draws a row of equal-width text segments on a rounded track, with a sliding thumb behind the
 * selected one, and turns touches into selection changes. Three springs drive all motion. thumb
 * holds a fractional segment position, thumbScale holds the thumb's press shrink, and
 * highlightAnim holds the press fade of one label. Each spring's callback only invalidates, and
 * onDraw reads their current values every frame. selectedIndex is the committed choice, while
 * thumb may lag or lead it during animation or dragging; touch state (touchIndex, highlightIndex,
 * draggingThumb) lasts from ACTION_DOWN until UP or CANCEL.
 */
package org.dalratra.anim.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import org.dalratra.anim.IosSpring
import org.dalratra.anim.haptics.IosHaptics
import org.dalratra.anim.internal.dp
import org.dalratra.anim.internal.sp
import org.dalratra.anim.spring.SpringAnimator
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * iOS 风格的分段选择器（≈ `UISegmentedControl`）：一条圆角轨道上放多个等宽分段、选中项用一块
 * 白色滑块衬底，切换时滑块**弹簧滑行**（[SpringAnimator]）。
 *
 * ### 用法
 *
 * ```kotlin
 * val control = IosSegmentedControl(context).apply {
 *     segments = listOf("日常模式", "周数模式", "月数模式", "年数模式")
 *     onSelected = { index -> viewModel.setMode(index) }
 * }
 * // 其它地方同步状态：
 * control.select(index)              // 默认弹簧滑动
 * control.select(index, animated = false)
 * ```
 *
 * ### 设计
 *
 * - 在已选中的分段上按下会缩小滑块，拖动时滑块跟到手指所在的分段，跨分段逐段
 *   [IosHaptics.selection]；松开时选中手指所在的分段
 * - 在未选中的分段上按下会高亮文字，松开时若仍在该分段上则选中它
 * - 取消时滑块弹簧回到已选中的位置，缩放与高亮复原
 * - 宽度未指定时每格给 90dp；高度默认 32dp（[capsule] 时取精确高度，否则 36dp）
 * - 选中文字加粗、未选中文字走 sans-serif-medium
 */
class IosSegmentedControl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** 各分段的文字标题；改变后会重置越界的选中项并重新测量。 */
    var segments: List<String> = emptyList()
        set(value) {
            field = value
            // Clamps into the new range: an empty list gives coerceIn(0, 0) and so 0, and a stale
            // index 3 with two segments becomes 1. This change never calls onSelected.
            selectedIndex = selectedIndex.coerceIn(0, (value.size - 1).coerceAtLeast(0))
            // Snapping puts the thumb straight at the clamped index, with no slide across the new
            // layout.
            thumb.snapTo(selectedIndex.toFloat())
            requestLayout()
            invalidate()
        }

    /** 当前选中的分段下标（只读；改用 [select]）。 */
    var selectedIndex: Int = 0
        private set

    /** 选中分段变化时的回调（由触摸触发；代码调用 [select] 不会回调）。 */
    var onSelected: ((index: Int) -> Unit)? = null

    /**
     * 为 true 时为胶囊形：高度为精确指定时取该高度（否则 36dp），轨道与滑块圆角取半高；
     * false 时高度 32dp，使用固定圆角。
     */
    var capsule: Boolean = false
        set(value) { field = value; requestLayout(); invalidate() }

    /** 轨道底色。 */
    var trackColor: Int = Color.argb(31, 118, 118, 128)

    /** 滑块衬底底色。 */
    var thumbColor: Int = Color.WHITE

    /** 未选中文字色（下次重绘生效）。 */
    var textColor: Int = Color.BLACK

    /** 选中文字色。 */
    var selectedTextColor: Int = Color.BLACK

    private val pad = dp(2f)
    private val outerRadius = dp(9f)
    private val thumbRadius = dp(7f)

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        setShadowLayer(dp(4f), 0f, dp(2f), 0x1E000000)
    }
    private val separatorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x4D3C3C43.toInt()
        strokeWidth = dp(1f)
    }
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = context.sp(13f)
        textAlign = Paint.Align.CENTER
    }
    private val regular = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    private val bold = Typeface.create("sans-serif", Typeface.BOLD)
    private val rect = RectF()

    /**
     * Fractional thumb position in segment units, 0 for the first segment and n-1 for the last;
     * the thumb rectangle, separator fade and label styling all read it.
     */
    private val thumb = SpringAnimator(0f, IosSpring.snappy, 0.001f) { invalidate() }
    private val thumbScale = SpringAnimator(1f, IosSpring.snappy) { invalidate() }
    private val highlightAnim = SpringAnimator(0f, IosSpring.smooth) { invalidate() }

    /**
     * Segment under the finger during a thumb drag; each move compares against it, so the thumb
     * re-targets and a haptic fires only when the finger crosses into another segment.
     */
    private var touchIndex = -1
    /**
     * Label faded by highlightAnim; it starts at -1 and is set only when a press begins on an
     * unselected segment.
     */
    private var highlightIndex = -1
    private var draggingThumb = false

    /**
     * 选中某个分段。
     *
     * @param index 目标下标，越界忽略
     * @param animated true 时滑块弹簧滑行，false 时直接就位
     */
    fun select(index: Int, animated: Boolean = true) {
        // Out-of-range indices, including every index while segments is empty, are ignored;
        // onSelected is not called here, touch handling invokes it itself.
        if (index !in segments.indices) return
        selectedIndex = index
        if (animated) thumb.animateTo(index.toFloat()) else thumb.snapTo(index.toFloat())
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val specH = MeasureSpec.getSize(heightMeasureSpec)
        val h = if (capsule && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY && specH > 0)
            // Height follows the spec only for a capsule with an EXACTLY height above zero;
            // otherwise it is 36dp for a capsule or 32dp, whatever the parent asks.
            specH else dp(if (capsule) 36f else 32f).roundToInt()
        val w = when (MeasureSpec.getMode(widthMeasureSpec)) {
            // Only an UNSPECIFIED width is sized from content, so four segments give 360dp;
            // AT_MOST and EXACTLY both take the spec size.
            MeasureSpec.UNSPECIFIED -> dp(segments.size * 90f).roundToInt()
            else -> MeasureSpec.getSize(widthMeasureSpec)
        }
        setMeasuredDimension(w, h)
    }

    /**
     * Splits the width inside the side padding evenly; coerceAtLeast(1) keeps the divisor non-zero
     * when segments is empty.
     */
    private fun segmentWidth(): Float = (width - pad * 2f) / segments.size.coerceAtLeast(1)

    override fun onDraw(canvas: Canvas) {
        if (segments.isEmpty()) return
        trackPaint.color = trackColor
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        val trackR = if (capsule) height / 2f else outerRadius
        canvas.drawRoundRect(rect, trackR, trackR, trackPaint)

        val seg = segmentWidth()
        val thumbPos = thumb.value
        val n = segments.size
        // 隔线：靠近滑块两侧时按距离淡出
        for (i in 1 until n) {
            val f = i.toFloat()
            // Distance from separator i to the nearer thumb edge (edges at thumbPos and
            // thumbPos+1), doubled and clamped: with thumbPos 1, separators 1 and 2 give 0 and
            // vanish, while separator 3 gives min(2,1)*2, clamped to 1.
            val a = (min(abs(f - thumbPos), abs(f - thumbPos - 1f)) * 2f).coerceIn(0f, 1f)
            // Full opacity here is 77 of 255, so a separator fades between 0 and 77.
            separatorPaint.alpha = (a * 77f).toInt()
            val x = pad + f * seg
            canvas.drawLine(x, height * 0.28f, x, height * 0.72f, separatorPaint)
        }

        val scale = thumbScale.value
        // The centre follows the fractional position, so thumbPos 1.5 draws the thumb halfway
        // between segments 1 and 2.
        val cx = pad + seg * (thumbPos + 0.5f)
        val cy = height / 2f
        val w = seg * scale
        val h = (height - pad * 2f) * scale
        thumbPaint.color = thumbColor
        rect.set(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f)
        val r = if (capsule) h / 2f else thumbRadius
        canvas.drawRoundRect(rect, r, r, thumbPaint)

        // 文字：按距滑块中心的距离在选中 / 未选中之间过渡
        val baseY = cy - (textPaint.descent() + textPaint.ascent()) / 2f
        for (i in 0 until n) {
            // Closeness to the thumb, 1 on it and 0 a segment away: at thumbPos 0.3, segment 0
            // gets 0.7 and turns bold, while segment 1 gets 0.3 and stays regular.
            val d = (1f - abs(i - thumbPos)).coerceIn(0f, 1f)
            textPaint.typeface = if (d > 0.5f) bold else regular
            textPaint.color = blend(textColor, selectedTextColor, d)
            // 按下高亮：降低文字 alpha
            val pressed = if (i == highlightIndex) highlightAnim.value else 0f
            textPaint.alpha = (255f * (1f - 0.6f * pressed)).toInt()
            // Labels under the thumb shrink with it in proportion to d: with scale 0.95, d 1 draws
            // at 0.95 and d 0.5 draws at 0.975.
            val sc = if (d > 0f) 1f - (1f - scale) * d else 1f
            // The ellipsis width keeps at least 8dp even when a segment is narrower than its
            // padding.
            val label = TextUtils.ellipsize(
                segments[i], textPaint, (seg - pad * 2f).coerceAtLeast(dp(8f)), TextUtils.TruncateAt.END,
            )
            canvas.save()
            val tcx = pad + seg * (i + 0.5f)
            canvas.scale(sc, sc, tcx, cy)
            canvas.drawText(label, 0, label.length, tcx, baseY, textPaint)
            canvas.restore()
        }
    }

    /**
     * Linear per-channel interpolation with t clamped, so no value extrapolates; t 0 returns a's
     * channels and t 1 returns b's.
     */
    private fun blend(a: Int, b: Int, t: Float): Int {
        val k = t.coerceIn(0f, 1f)
        return Color.argb(
            (Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * k).toInt(),
            (Color.red(a) + (Color.red(b) - Color.red(a)) * k).toInt(),
            (Color.green(a) + (Color.green(b) - Color.green(a)) * k).toInt(),
            (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * k).toInt(),
        )
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (segments.isEmpty() || !isEnabled) return false
        val seg = segmentWidth()
        // Maps x to a segment by truncation and clamps it, so touches beyond either end land on
        // the end segments; with pad 4px and seg 100px, x 250 gives 2.
        val index = ((event.x - pad) / seg).toInt().coerceIn(0, segments.size - 1)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                touchIndex = index
                // Pressing the selected segment starts a thumb drag; pressing any other segment
                // only highlights that label until release.
                draggingThumb = index == selectedIndex
                if (draggingThumb) {
                    thumbScale.animateTo(0.95f)
                } else {
                    highlightIndex = index
                    highlightAnim.animateTo(1f, IosSpring.pressDown)
                }
            }
            MotionEvent.ACTION_MOVE -> if (draggingThumb) {
                if (index != touchIndex) {
                    touchIndex = index
                    thumb.animateTo(index.toFloat())
                    IosHaptics.selection(this)
                }
            } else {
                // 手指移出控件上下各一个高度以外或离开原分段时取消高亮，移回则恢复
                val near = -height.toFloat() <= event.y && event.y <= height * 2f
                // The spring's target, not its current value, decides at ACTION_UP whether the
                // press still counts.
                highlightAnim.animateTo(if (near && index == highlightIndex) 1f else 0f, IosSpring.smooth)
            }
            MotionEvent.ACTION_UP -> {
                // A drag commits the segment last crossed into; a highlight press commits only if
                // the last move left the highlight target on; otherwise nothing is chosen.
                val target = when {
                    draggingThumb -> touchIndex
                    highlightAnim.target > 0.5f -> highlightIndex
                    else -> -1
                }
                thumbScale.animateTo(1f, IosSpring.bouncy)
                highlightAnim.animateTo(0f, IosSpring.smooth)
                if (target >= 0 && target != selectedIndex) {
                    select(target)
                    // A drag has already fired one selection haptic per segment crossed, so only a
                    // tap gets one here.
                    if (!draggingThumb) IosHaptics.selection(this)
                    // Committing the already selected segment, as after dragging back to the
                    // start, skips select, the haptic and the callback.
                    onSelected?.invoke(target)
                }
                draggingThumb = false
                performClick()
            }
            MotionEvent.ACTION_CANCEL -> {
                thumbScale.animateTo(1f)
                highlightAnim.animateTo(0f)
                // A drag may have moved the thumb away from selectedIndex without committing, so
                // the thumb springs back.
                thumb.animateTo(selectedIndex.toFloat())
                draggingThumb = false
            }
        }
        return true
    }

    /**
     * Reports the click as handled after the base call, which runs accessibility click handling
     * and any click listener.
     */
    override fun performClick(): Boolean { super.performClick(); return true }
}
