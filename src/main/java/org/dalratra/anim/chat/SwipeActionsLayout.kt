/*
 * Lets a list row's first child be dragged sideways to reveal action buttons drawn beneath it, and
 * lets a long drag run the first action of that side. Touch events build an unconstrained finger
 * offset, `constrain` limits it, and the result is written into the `offset` spring. The spring's
 * lambda shifts the content and redraws, so `dispatchDraw` paints the buttons in the exposed
 * strip. During the drag `updateExpanded` drives the `expand` spring. On release `settle` either
 * finishes a full swipe or springs to open or closed. A shared weak reference records the open
 * row, so touching a different row closes it.
 */
package org.dalratra.anim.chat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import java.lang.ref.WeakReference

import org.dalratra.anim.IosSpring
import org.dalratra.anim.haptics.IosHaptics
import org.dalratra.anim.internal.dp
import org.dalratra.anim.internal.sp
import org.dalratra.anim.physics.IosPhysics
import org.dalratra.anim.spring.SpringAnimator

/**
 * 聊天列表行的 iOS 风格滑动操作：正文是第一个子视图，左右拉开后在其下方绘制动作按钮，
 * 全滑时第一个按钮拉伸至整个露出宽度；没有动作的一侧带 rubber-band 阻尼。
 */
class SwipeActionsLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /** 左滑露出（点按触发对应动作 + 收齐） */
    var trailingActions: List<SwipeAction> = emptyList()
        set(value) {
            field = value
            // Icons are rebuilt with the list, so `icons[i]` in `drawSide` always matches
            // `actions[i]`.
            trailingIcons = value.map { icon(it) }
            invalidate()
        }

    /** 右滑露出 */
    var leadingActions: List<SwipeAction> = emptyList()
        set(value) {
            field = value
            leadingIcons = value.map { icon(it) }
            invalidate()
        }

    /** 允许全滑：拉过阈值后放手即执行该侧第一个动作 */
    var fullSwipeEnabled: Boolean = true

    /** 当前是否拉开（或正在动画） */
    val isOpen: Boolean
        get() = offset.target != 0f || offset.value != 0f

    /**
     * When there are no children this is null, so offset changes only redraw.
     */
    private val content: View? get() = if (childCount > 0) getChildAt(0) else null

    /**
     * Displayed translation of the content: positive reveals leading actions on the left edge,
     * negative reveals trailing actions on the right edge.
     */
    private val offset = SpringAnimator(0f, IosSpring.snappy, 0.5f) { applyOffset() }
    /**
     * Full-swipe stretch progress from 0 to 1; its lambda only redraws, because the stretch
     * affects the painted buttons and not the content position.
     */
    private val expand = SpringAnimator(0f, IosSpring.snappy) { invalidate() }

    private val buttonWidth = dp(74f)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var dragging = false
    private var velocityTracker: VelocityTracker? = null
    private var rawOffset = 0f // 无约束的手指位移，约束为显示值
    private var expanded = false // 已过全滑阈值（放手即完成）

    private val bgPaint = Paint()
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = context.sp(14f)
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        textAlign = Paint.Align.CENTER
    }
    private var leadingIcons: List<Drawable?> = emptyList()
    private var trailingIcons: List<Drawable?> = emptyList()
    private val rect = RectF()

    init {
        setWillNotDraw(false)
    }

    // ---- 公开 API ----

    /** 收起 */
    fun close(animated: Boolean = true) {
        // Cleared first so that a later `settle` does not treat an abandoned full swipe as
        // confirmed.
        expanded = false
        if (animated) offset.animateTo(0f, IosSpring.snappy) else offset.snapTo(0f)
        if (animated) expand.animateTo(0f) else expand.snapTo(0f)
        // Clears the shared slot only when it points at this row, so closing one row never forgets
        // another row that is open.
        if (openRow?.get() === this) openRow = null
    }

    // ---- 动作按钮 ----

    private fun icon(action: SwipeAction): Drawable? {
        // A zero resource means the action has no icon; `drawButton` then centres the title
        // vertically instead of placing it under an icon.
        if (action.icon == 0) return null
        // `mutate` gives this drawable its own state, so tinting it white leaves other users of
        // the same resource untouched.
        return ContextCompat.getDrawable(context, action.icon)?.mutate()?.apply { setTint(Color.WHITE) }
    }

    /**
     * Full panel width for one side; for example, two actions give 2 × 74dp = 148dp.
     */
    private fun openWidth(leading: Boolean): Float =
        buttonWidth * (if (leading) leadingActions else trailingActions).size

    private fun applyOffset() {
        content?.translationX = offset.value
        invalidate()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Snapping closed on detach means the row never comes back open and frees the shared
        // open-row slot.
        close(animated = false)
    }

    // ---- 横向可滚动性：有动作或已拉开的一侧可继续横滑 ----

    override fun canScrollHorizontally(direction: Int): Boolean =
        if (direction < 0) leadingActions.isNotEmpty() || offset.value < 0f
        else trailingActions.isNotEmpty() || offset.value > 0f

    // ---- 拉伸面板（在正文之下）----

    override fun dispatchDraw(canvas: Canvas) {
        val v = offset.value
        // The 0.5px dead band skips painting slivers while the spring settles near zero.
        if (v > 0.5f) drawSide(canvas, leading = true, revealed = v)
        if (v < -0.5f) drawSide(canvas, leading = false, revealed = -v)
        // The children are drawn after the panel, so the shifted content covers any part of the
        // panel it still overlaps.
        super.dispatchDraw(canvas)
    }

    private fun drawSide(canvas: Canvas, leading: Boolean, revealed: Float) {
        val actions = if (leading) leadingActions else trailingActions
        val icons = if (leading) leadingIcons else trailingIcons
        if (actions.isEmpty()) return
        val width = width.toFloat()
        val height = height.toFloat()
        val fullFill = expand.value.coerceIn(0f, 1f)
        // For example, 148px revealed with two actions gives two 74px slots.
        val naturalSlot = revealed / actions.size // 自然等分槽宽
        for (i in actions.indices.reversed()) { // 倒序绘制，index 0 最后画在最上层
            // 平时每个按钮占一个等宽槽；全滑时 index 0（最靠屏幕边缘）随进度 0→1
            // 拉伸至整个露出宽度，盖住其余按钮。
            var l: Float
            var r: Float
            if (leading) {
                l = i * naturalSlot
                r = l + naturalSlot
                if (i == 0) { // 原槽宽 + 拉伸量×进度
                    // Example: 300px revealed with two actions gives `naturalSlot` 150; at
                    // `fullFill` 0.5 the right edge is 150 + 150 × 0.5 = 225, and at 1 it is 300,
                    // covering the whole strip.
                    r = l + naturalSlot + (revealed - naturalSlot) * fullFill
                }
            } else {
                // Trailing slots are mirrored from the right edge, so index 0 also sits at the
                // screen edge.
                r = width - i * naturalSlot
                l = r - naturalSlot
                if (i == 0) {
                    l = r - naturalSlot - (revealed - naturalSlot) * fullFill
                }
            }
            drawButton(canvas, actions[i], icons[i], l, r, height, leading,
                stretch = i == 0 && fullFill > 0f, fullFill)
        }
    }

    private fun drawButton(
        canvas: Canvas, action: SwipeAction, icon: Drawable?, l: Float, r: Float,
        height: Float, leading: Boolean, stretch: Boolean, fullFill: Float,
    ) {
        bgPaint.color = action.color
        rect.set(l, 0f, r, height)
        canvas.drawRect(rect, bgPaint)
        // 内容默认居于槽中心；全滑拉伸时随进度滑向靠正文一侧的标准按钮中心
        val slotCenter = (l + r) / 2f
        // The centre of a standard-width button placed against the content side of the slot, which
        // is `r` for leading and `l` for trailing.
        val settled = if (leading) r - buttonWidth / 2f else l + buttonWidth / 2f
        // Example (leading, `l` 0, `r` 300): `slotCenter` 150, `settled` 263; at `fullFill` 0.5
        // the label sits at 206.5.
        val cx = if (stretch) slotCenter + (settled - slotCenter) * fullFill else slotCenter
        // 文字/图标淡入：槽宽达到标准按钮宽的 60% 时完全不透明
        val labelAlpha = ((r - l) / (buttonWidth * 0.6f)).coerceIn(0f, 1f)
        textPaint.alpha = (255 * labelAlpha).toInt()
        val iconSize = dp(24f).toInt()
        // With an icon, the title goes 18dp below the centre and the icon's 24dp box starts 16dp
        // above it; without one, the title is centred on the text metrics.
        val textY = if (icon != null) height / 2f + dp(18f)
            else height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.save()
        // The clip keeps a wide title or icon inside a narrow slot from spilling into neighbouring
        // buttons.
        canvas.clipRect(rect)
        if (icon != null) {
            val top = (height / 2f - dp(16f)).toInt()
            icon.setBounds((cx - iconSize / 2f).toInt(), top, (cx + iconSize / 2f).toInt(), top + iconSize)
            icon.alpha = (255 * labelAlpha).toInt()
            icon.draw(canvas)
        }
        canvas.drawText(action.title, cx, textY, textPaint)
        canvas.restore()
    }

    // ---- 拖拽 ----

    private var lastX = 0f // 上次处理的手指 x，用于累加增量

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Each gesture starts fresh, and `reset` discards any tracker left over from the
                // previous gesture.
                downX = ev.x; downY = ev.y; lastX = ev.x; dragging = false
                track(ev, reset = true)
                // 另一行已拉开时收起它，同时只保留一行打开
                openRow?.get()?.takeIf { it !== this }?.close()
                // 本行已拉开且静止：按在正文上时拦截，抬手后由 handleTap 收起
                if (isOpen && !offset.isRunning) {
                    content?.let {
                        // Content bounds are tested with the translation included. A press on the
                        // exposed panel reaches no child, so it still arrives at `onTouchEvent`,
                        // where `handleTap` resolves it.
                        if (ev.x >= it.left + it.translationX && ev.x <= it.right + it.translationX) {
                            return true
                        }
                    }
                }
                // 动画中按下即接管：停住动画直接开始拖动
                if (offset.isRunning) {
                    offset.stop(); dragging = true; rawOffset = offset.value
                    // Stops an enclosing scrolling parent from taking over the gesture once this
                    // row owns it.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
            }
            MotionEvent.ACTION_MOVE -> {
                track(ev)
                val dx = ev.x - downX
                val dy = ev.y - downY
                val towardLead = dx > 0 // 右拉朝 leading 一侧
                // The horizontal travel must pass the touch slop and exceed 1.2 × the vertical
                // travel: dx 20 with dy 15 passes (20 > 18), while dx 20 with dy 17 does not.
                if (!dragging && kotlin.math.abs(dx) > touchSlop &&
                    kotlin.math.abs(dx) > kotlin.math.abs(dy) * 1.2f && canScrollHorizontally(if (towardLead) -1 else 1)
                ) {
                    offset.stop()
                    dragging = true
                    rawOffset = offset.value // 继续当前位置（已打开时无跳动）
                    // Measuring increments from here means the slop distance already travelled is
                    // not added as a jump.
                    lastX = ev.x
                    parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
            }
        }
        // Returning false leaves events with the child, so taps on the row body still work
        // normally.
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        track(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) {
                    // 未经拦截直接收到事件：横向越过阈值时开始拖动
                    val dx = event.x - downX
                    // This path runs when no child consumed the down, so events come here directly
                    // without interception.
                    if (kotlin.math.abs(dx) > touchSlop && canScrollHorizontally(if (dx > 0) -1 else 1)) {
                        offset.stop(); dragging = true; rawOffset = offset.value
                        parent?.requestDisallowInterceptTouchEvent(true)
                        lastX = event.x
                    }
                } else {
                    rawOffset += event.x - lastX // 增量累加，换手不跳
                    lastX = event.x
                    // `constrain` applies damping or clamping; `rawOffset` keeps the undamped
                    // total, so reversing direction retraces smoothly.
                    offset.snapTo(constrain(rawOffset)) // 约束后作为显示位置
                    updateExpanded()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // 先取速度再 recycle
                val vt = velocityTracker
                // Units of 1000 give pixels per second.
                vt?.computeCurrentVelocity(1000)
                // A cancel counts as zero velocity, so an interrupted gesture never flings the row
                // open.
                val vx = if (event.actionMasked == MotionEvent.ACTION_UP) vt?.xVelocity ?: 0f else 0f
                vt?.recycle()
                velocityTracker = null
                if (dragging) {
                    dragging = false
                    settle(vx)
                } else if (event.actionMasked == MotionEvent.ACTION_UP) {
                    // 点按：点面板按钮执行对应动作，点其他位置只收起
                    handleTap(event.x)
                }
            }
        }
        // Always true, so this view keeps receiving the rest of a gesture it started handling.
        return true
    }

    private fun constrain(raw: Float): Float {
        val width = width.toFloat()
        return when {
            // A side with no actions only gives a rubber-band pull, using a 40dp parameter.
            raw > 0f && leadingActions.isEmpty() -> IosPhysics.rubberBand(raw, dp(40f))
            raw < 0f && trailingActions.isEmpty() -> IosPhysics.rubberBand(raw, dp(40f))
            // 全滑关闭时超出面板宽度的部分带 rubber-band 阻尼
            raw > 0f && !fullSwipeEnabled -> IosPhysics.rubberBandClamp(raw, 0f, openWidth(true), width)
            raw < 0f && !fullSwipeEnabled -> IosPhysics.rubberBandClamp(raw, -openWidth(false), 0f, width)
            else -> raw.coerceIn(-width, width)
        }
    }

    private fun updateExpanded() {
        val v = offset.value
        // 全滑阈值：超过 55% 行宽，且超过该侧面板总宽 + 40dp
        val wantExpand = fullSwipeEnabled && (
            (v > 0 && leadingActions.isNotEmpty() || v < 0 && trailingActions.isNotEmpty())
            && kotlin.math.abs(v) > width * 0.55f
            && kotlin.math.abs(v) > openWidth(v > 0) + dp(40f)
            )
        // Acting only when the state changes means the spring retargets and the haptic fires once
        // per threshold crossing, not on every move. Example: a 400px row with two 74px buttons
        // needs more than 220 (55%) and more than 188 (148 + 40), so 220 is the limit.
        if (wantExpand != expanded) {
            expanded = wantExpand
            expand.animateTo(if (wantExpand) 1f else 0f)
            IosHaptics.impact(this, IosHaptics.Impact.MEDIUM)
        }
    }

    private fun settle(velocity: Float) {
        val v = offset.value
        val width = width.toFloat()
        if (expanded) { // 已触发全滑：以当前速度滑到满宽，动画完成后执行该侧第一个动作
            val firstLeading = v > 0
            // `first()` has an element, because `expanded` is recomputed after every drag step and
            // is only true when the current side has actions.
            val action = (if (firstLeading) leadingActions else trailingActions).first()
            offset.animateTo(if (firstLeading) width else -width, IosSpring.snappy, velocity) {
                if (it) action.onClick() // 仅在动画完成时执行
            }
            expanded = false
            // The row is leaving the open state, so it gives up the shared slot.
            if (openRow?.get() === this) openRow = null
            return
        }
        // 当前位置加上惯性投射距离，过半个面板宽即拉开——轻扫也能打开
        val projected = v + IosPhysics.project(velocity)
        val dest = when {
            // The `v >= 0` and `v <= 0` conditions stop a fling from carrying the row across zero
            // to open the opposite side. Example: with a 148px panel the threshold is 74, so v 50
            // plus a projection of 40 gives 90 and the row opens.
            projected > openWidth(true) / 2f && leadingActions.isNotEmpty() && v >= 0f -> openWidth(true)
            projected < -openWidth(false) / 2f && trailingActions.isNotEmpty() && v <= 0f -> -openWidth(false)
            else -> 0f
        }
        expand.animateTo(0f)
        offset.animateTo(dest, IosSpring.snappy, velocity)
        // An open row takes the slot; a row springing shut keeps the slot only when it points at
        // another row.
        openRow = if (dest == 0f) {
            openRow?.takeIf { it.get() !== this } // 回弹时不清别人的开着状态
        } else WeakReference(this)
    }

    private fun handleTap(x: Float) {
        val v = offset.value
        if (v == 0f) return // 本就闭合，不处理
        // 拉开态：点面板按钮执行对应动作，点正文只收起
        val leading = v > 0
        val actions = if (leading) leadingActions else trailingActions
        val openW = kotlin.math.abs(v)
        // `coerceAtLeast(1)` avoids division by zero when the open side has no actions, which
        // happens during a rubber-band pull; the index then falls outside the empty list.
        val slot = openW / actions.size.coerceAtLeast(1)
        val index = if (leading) {
            // Example: `openW` 148 gives `slot` 74; x 100 gives index 1, and x 160 lands on the
            // content and gives −1.
            if (x > openW) -1 else (x / slot).toInt()
        } else {
            if (x < width - openW) -1 else ((width - x) / slot).toInt()
        }
        // The row closes first, then the chosen action runs; a tap outside the panel only closes
        // the row.
        close()
        if (index in actions.indices) actions[index].onClick()
    }

    private fun track(ev: MotionEvent, reset: Boolean = false) {
        // A reset recycles the previous tracker before a new one is obtained below.
        if (reset) { velocityTracker?.recycle(); velocityTracker = null }
        (velocityTracker ?: VelocityTracker.obtain().also { velocityTracker = it }).addMovement(ev)
    }

    /**
     * `openRow` is shared by every instance; the weak reference lets a discarded row be collected
     * even while it is recorded as open.
     */
    private companion object {
        // 整个应用同时最多一行被拉开：按下新行时自动收起上一个（弱引用防泄漏）
        var openRow: WeakReference<SwipeActionsLayout>? = null
    }
}
