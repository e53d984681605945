/*
 * Draws a two-state toggle and turns taps and horizontal drags into state changes. position
 * springs between 0 (off) and 1 (on) and drives both the knob's x and the track colour, while
 * stretch widens the knob during a press. Their callbacks only invalidate, and onDraw reads them
 * each frame. isChecked is the committed state: a drag only moves position.target, which ACTION_UP
 * then commits through setCheckedFromUser, and that path fires the haptic and onCheckedChange only
 * on an actual change.
 */
package org.dalratra.anim.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Switch
import androidx.core.graphics.ColorUtils
import org.dalratra.anim.IosSpring
import org.dalratra.anim.haptics.IosHaptics
import org.dalratra.anim.internal.dp
import org.dalratra.anim.spring.SpringAnimator
import kotlin.math.abs

/**
 * iOS 风格开关（≈ `UISwitch`）：滑块**弹簧滑动**、按下时滑块**拉伸成胶囊形**，
 * 轨道颜色随位置用 [ColorUtils.blendARGB] 平滑混合。
 *
 * - 点击：切换状态，滑块弹簧滑到对应端位。
 * - 拖动：越过阈值后滑块吸附到拖向的端位，松手时按吸附的端位定状态。
 * - 状态改变（含拖动越过阈值）时触发触觉。
 */
class IosSwitch @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    var isChecked: Boolean = false
        private set

    /**
     * @param animated true 时（且已附着到窗口）弹簧滑到新位置；false 时直接就位。
     * 不触发回调与触觉。
     */
    fun setChecked(checked: Boolean, animated: Boolean = true) {
        // Repeating the current state returns early, so the knob is not re-targeted.
        if (checked == isChecked) return
        isChecked = checked
        // 未附着到窗口时直接就位
        if (!animated || !isAttachedToWindow) position.snapTo(if (checked) 1f else 0f)
        else position.animateTo(if (checked) 1f else 0f)
    }

    /** 反转开关状态（按用户操作处理：触觉 + 回调）。 */
    fun toggle() {
        // Goes through the user path, so a change fires a light impact and onCheckedChange.
        setCheckedFromUser(!isChecked)
    }

    var onCheckedChange: ((Boolean) -> Unit)? = null

    // ── 开/关两端颜色。可在 init 后替换以整合主题。
    var onColor: Int = 0xFF34C759.toInt() // 系统绿
        set(value) { field = value; invalidate() }
    var offColor: Int = 0xFFE9E9EA.toInt()
        set(value) { field = value; invalidate() }
    var knobColor: Int = Color.WHITE
        set(value) { field = value; knobPaint.color = value; invalidate() }

    // 度量(dp)：轨 51×31，拇指 27 圆，内缩 2，拉伸可达 +7，阴影留白 3。
    private val shadowPad = dp(3f)
    private val trackW = dp(51f)
    private val trackH = dp(31f)
    private val knobInset = dp(2f)
    private val knobSize = dp(27f)
    private val knobStretch = dp(7f)

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val knobPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = knobColor; setShadowLayer(dp(4f), 0f, dp(2f), 0x2E000000)
    }
    private val rect = RectF()

    // 0=关 1=开；每帧重绘。
    private val position = SpringAnimator(0f, IosSpring.snappy) { invalidate() }
    // 拇指拉伸量 0..1：按下时弹到 1，松手 / 取消弹回 0。
    private val stretch = SpringAnimator(0f, IosSpring.snappy) { invalidate() }

    private var downX = 0f
    private var dragging = false
    // 拖动起点处的位置(0=关 1=开)，决定拖动时的翻转阈值方向。
    private var dragStartPosition = 0f
    /**
     * Pixels of horizontal travel before a press becomes a drag.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    init {
        isClickable = true
        isFocusable = true
    }

    override fun getAccessibilityClassName(): CharSequence = Switch::class.java.name // 无障碍角色同原生 Switch

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Fixed size of 57×37dp, the track plus the shadow margin on each side; the measure specs
        // are ignored.
        setMeasuredDimension(
            (trackW + shadowPad * 2).toInt(),
            (trackH + shadowPad * 2).toInt(),
        )
    }

    override fun onDraw(canvas: Canvas) {
        val p = position.value
        val pad = shadowPad
        // 轨道色：关态色 → 开态色按位置混合。
        trackPaint.color = ColorUtils.blendARGB(offColor, onColor, p.coerceIn(0f, 1f))
        rect.set(pad, pad, pad + trackW, pad + trackH)
        canvas.drawRoundRect(rect, trackH / 2f, trackH / 2f, trackPaint)

        // 滑块：位置从 0→end 线性；宽度按拉伸量增宽，高度保持拇指直径。
        val kw = knobSize + (knobStretch * stretch.value)
        // Travel shrinks as the knob stretches: 51−4−27 gives 20dp at rest and 13dp fully
        // stretched, so at position 1 the knob's right edge stays 2dp inside the track.
        val travel = trackW - knobInset * 2 - kw
        val x = pad + knobInset + travel * p
        val y = pad + knobInset
        rect.set(x, y, x + kw, y + knobSize)
        canvas.drawRoundRect(rect, knobSize / 2f, knobSize / 2f, knobPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                dragging = false
                // The threshold direction comes from the committed state, not from where the knob
                // is currently drawn.
                dragStartPosition = if (isChecked) 1f else 0f
                stretch.animateTo(1f) // 按下：拇指拉伸
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX
                // Once past touchSlop, the press stays a drag for the rest of the gesture, even if
                // the finger comes back.
                if (!dragging && abs(dx) > touchSlop) dragging = true
                if (dragging) {
                    // 起点为开时向左拖过 1/4 轨宽才关；起点为关时向右拖过 1/4 轨宽才开。
                    val newPos = when {
                        // The threshold is a quarter of the track, about 12.75dp: starting on, dx
                        // −10dp keeps 1 and −15dp gives 0; starting off, the mirror rule applies.
                        dragStartPosition > 0.5f -> if (dx > -trackW / 4f) 1f else 0f
                        else -> if (dx > trackW / 4f) 1f else 0f
                    }
                    // Comparing to the target re-animates and fires the haptic once per threshold
                    // crossing, not on every move.
                    if (position.target != newPos) {
                        position.animateTo(newPos)
                        IosHaptics.selection(this)
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                stretch.animateTo(0f)
                // A drag commits the end the knob was snapped to; a press that never passed
                // touchSlop toggles.
                if (dragging) setCheckedFromUser(position.target > 0.5f) else toggle()
                performClick()
            }
            MotionEvent.ACTION_CANCEL -> {
                stretch.animateTo(0f)
                // Cancel discards any drag by returning the knob to the committed state; isChecked
                // is untouched.
                position.animateTo(if (isChecked) 1f else 0f)
            }
        }
        return true
    }

    /** 交互切换：弹簧就位 + 轻触觉（状态改变时）+ 回调。 */
    private fun setCheckedFromUser(checked: Boolean) {
        // An unchanged state, such as a drag released back on its starting side, only re-targets
        // the knob, with no haptic or callback.
        if (checked == isChecked) {
            position.animateTo(if (checked) 1f else 0f) // 吸附回当前位置
            return
        }
        // Animates only when attached to a window; setChecked's own equality check cannot return
        // early here because the states differ.
        this.setChecked(checked)
        IosHaptics.impact(this, IosHaptics.Impact.LIGHT)
        onCheckedChange?.invoke(checked)
    }

    /**
     * Reports the click as handled after the base call, which runs accessibility click handling
     * and any click listener.
     */
    override fun performClick(): Boolean { super.performClick(); return true }
}
