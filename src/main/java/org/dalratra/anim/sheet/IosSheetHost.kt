/*
 * Places a base content view at index 0, a black dim overlay above it and a bottom card on top,
 * and moves the card only by setting the translationY spring `position`. Every spring frame runs
 * applyPosition, which sets the dim alpha and the content's scale, downward shift and corner
 * radius from how far the card has travelled from hidden towards the detents. Direct drags and
 * nested scrolls in SheetCard call beginDrag once, then dragBy for each step, then release to
 * choose a snap target. Dismissal ends in finishDismiss, which removes the card, resets the
 * content and calls onDismiss once.
 */
package org.dalratra.anim.sheet

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.core.view.NestedScrollingParent3
import androidx.core.view.NestedScrollingParentHelper
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.dalratra.anim.IosSpring
import org.dalratra.anim.internal.dp
import org.dalratra.anim.internal.dpi
import org.dalratra.anim.physics.IosPhysics
import org.dalratra.anim.spring.SpringAnimator
import kotlin.math.abs
import kotlin.math.min

/**
 * 仿 UIKit sheet 的容器：正文经 [setContent] 放在底层，卡片经 [present] 从底部弹出。
 *
 * * **阻尼边界**：拖过最高档时走 [IosPhysics.rubberBand] 阻尼，松手由弹簧吸附到档位。
 * * **正文跟随**：卡片越接近最高档，正文越缩小、下移并长出圆角，dim 随之变暗。
 * * **配置**：[cornerRadius]、[backgroundScale]、[isDismissible]。
 * * **嵌套滚动**：卡片为 [NestedScrollingParent3]，未到最高档时先用滚动拖动卡片。
 */
class IosSheetHost @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * present sorts detents by ordinal, so MEDIUM always comes before LARGE: the first detent is
     * the lowest and the last is the highest.
     */
    enum class Detent { MEDIUM, LARGE }

    /** 卡片顶部与缩放后正文的圆角（px），默认 12dp。 */
    var cornerRadius: Float = dp(12f)

    /** 卡片到最高档时正文的缩放；≤0 时取 `(宽 - 32dp) / 宽`。 */
    var backgroundScale: Float = 0f

    /** 是否允许点 dim / 下拉关闭。 */
    var isDismissible: Boolean = true

    /**
     * Added on the first present, before the card, so it lies above the content but below every
     * card added later.
     */
    private val dim = View(context).apply {
        setBackgroundColor(Color.BLACK)
        alpha = 0f
        visibility = GONE
    }
    private var card: SheetCard? = null
    private var content: View? = null
    /**
     * Replaced in present with a sorted, non-empty copy; the default is used only before the first
     * present.
     */
    private var detents: List<Detent> = listOf(Detent.LARGE)
    private var onDismiss: (() -> Unit)? = null
    /**
     * Holds only the callback from the latest createBackCallback; present enables it and
     * finishDismiss disables it.
     */
    private var backCallback: OnBackPressedCallback? = null

    /**
     * Falls back to 24dp when no root insets are available, for example before the view is
     * attached.
     */
    private fun safeTop(): Int {
        val b = ViewCompat.getRootWindowInsets(this)
            ?.getInsets(WindowInsetsCompat.Type.systemBars())?.top
        return b ?: dpi(24f)
    }
    /**
     * The same 120dp is both the extra card strip hidden below the container and the rubber-band
     * limit for dragging past the top.
     */
    private val overscroll get() = dpi(120f)
    // 卡片高 = 容器高 − 顶部安全区 − 10dp。
    private fun cardHeight() = (height - safeTop() - dpi(10f)).coerceAtLeast(0)

    /** 卡片布局：底对齐 + 负 bottomMargin = −overscroll → 多出的 overscroll 藏在容器底下。 */
    private fun cardLayoutParams(): LayoutParams =
        LayoutParams(LayoutParams.MATCH_PARENT, cardHeight() + overscroll, Gravity.BOTTOM).apply {
            // Example in px: with a container 800 high, a 24 top inset and a 10 gap, the card is
            // 766 + 120 high and hangs 120 below the bottom edge, so dragging past the top reveals
            // card instead of a gap.
            bottomMargin = -overscroll
        }

    /** 卡片的 translationY：0 为最高档，[hiddenY] 为完全隐藏，负值为越过顶部的阻尼区。 */
    private val position = SpringAnimator(0f, IosSpring.sheet, 0.5f) { applyPosition(it) }

    /**
     * The black background shows around the content once applyPosition shrinks it.
     */
    init {
        setBackgroundColor(Color.BLACK)
        dim.setOnClickListener { if (isDismissible) dismiss() }
    }

    /** 未阻尼的拖拽位置；越过顶部时 [position] = −rubberBand(−rawY)。 */
    private var rawY = 0f

    /**
     * Recomputed from the current height on every read, so hiddenY and the detent positions follow
     * size changes.
     */
    private val cardH get() = cardHeight().toFloat()
    private val hiddenY get() = cardH                       // 卡片整体滑到容器底下（隐藏）

    /** 按卡片位置更新卡片、dim 与底层正文。 */
    private fun applyPosition(y: Float) {
        val c = card ?: return
        c.translationY = y
        // Per the inline note, pLow runs from 0 when hidden to 1 at the lowest detent.
        val pLow = IosPhysics.progress(y, hiddenY, lowestDetentY())   // 0=隐藏 1=最低档
        // 同时有 MEDIUM 与 LARGE 时按 MEDIUM→LARGE 计；只有 LARGE 时同 pLow；只有 MEDIUM 时为 0
        val pMed = if (hasMedium) IosPhysics.progress(y, mediumY(), 0f)
        else if (Detent.LARGE in detents) pLow else 0f
        // With LARGE only, the lowest detent gives pLow = pMed = 1, so alpha is 0.30; with both
        // detents, MEDIUM gives 0.18 and LARGE gives 0.30.
        dim.alpha = pLow * 0.18f + 0.12f * pMed

        // Without content, only the card and the dim are updated.
        val t = content ?: return
        val scaleNow = if (backgroundScale > 0f) backgroundScale
        else (width - dp(32f)) / width.coerceAtLeast(1).toFloat()
        // Example: pMed 0.5 and scale 0.92 give shrink 0.04, so the content is drawn at 0.96.
        val shrink = pMed * (1f - scaleNow)
        t.scaleX = 1f - shrink; t.scaleY = 1f - shrink
        t.translationY = safeTop() * pMed      // 正文随之下移到顶部安全区
        // contentOutline reads contentRadius, and invalidateOutline makes it run again with the
        // new value.
        contentRadius = cornerRadius * pMed
        t.invalidateOutline()
    }

    /**
     * Written by applyPosition and read by contentOutline; it is never reset, but finishDismiss
     * turns clipping off.
     */
    private var contentRadius = 0f
    private val contentOutline = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) =
            outline.setRoundRect(0, 0, view.width, view.height, contentRadius)
    }

    /**
     * Index 0 keeps the content under the dim and the card. The pivot and the outline are set only
     * in present.
     */
    fun setContent(view: View) {
        content?.let { removeView(it) }
        content = view
        addView(view, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    val isPresented get() = card != null

    /**
     * Removes any existing card without calling the previous onDismiss, which the new callback
     * overwrites.
     */
    fun present(sheetContent: View, detents: List<Detent> = listOf(Detent.LARGE), onDismiss: (() -> Unit)? = null) {
        // An empty list throws IllegalArgumentException.
        require(detents.isNotEmpty())
        card?.let { removeView(it) }
        this.detents = detents.sortedBy { it.ordinal }
        this.onDismiss = onDismiss
        if (dim.parent == null) addView(dim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        dim.visibility = VISIBLE

        // The grabber is added only when more than one detent is given.
        val c = SheetCard(context, grabber = detents.size > 1)
        c.setContent(sheetContent)
        card = c
        addView(c, cardLayoutParams())
        // A no-op until createBackCallback has been called.
        backCallback?.isEnabled = true

        content?.apply {
            // A top pivot keeps the top edge fixed while shrinking; applyPosition then moves the
            // content down by the top inset.
            pivotX = width / 2f; pivotY = 0f       // 以顶部中点为缩放中心
            outlineProvider = contentOutline; clipToOutline = true
        }
        // 入场：卡片从隐藏位置弹到最低档；尚未布局时等到布局后再开始。
        val enter = {
            position.snapTo(hiddenY)
            position.animateTo(detentY(this.detents.first()), IosSpring.sheet, 0f)
        }
        // hiddenY and detentY depend on height, so before layout the start is posted until a size
        // exists.
        if (height > 0) enter() else post { enter() }
    }

    fun dismiss() {
        if (card == null) return
        // Downward velocity is kept and upward velocity becomes 0. finishDismiss runs only if the
        // spring completes, so a drag that stops it keeps the card.
        position.animateTo(hiddenY, IosSpring.sheet, position.velocity.coerceAtLeast(0f)) { completed ->
            if (completed) finishDismiss()
        }
    }

    /**
     * Detents not given to present are ignored.
     */
    fun expand(detent: Detent) {
        if (card == null || detent !in detents) return
        position.animateTo(detentY(detent), IosSpring.sheet)
    }

    /**
     * Returns true, meaning the back press was handled, whenever a card exists.
     */
    fun handleBack(): Boolean = if (card != null) { dismiss(); true } else false

    fun createBackCallback(): OnBackPressedCallback =
        object : OnBackPressedCallback(card != null) {
            override fun handleOnBackPressed() {
                // With no card, the callback disables itself so later back presses pass to other
                // handlers.
                if (!handleBack()) isEnabled = false
            }
        }.also { backCallback = it }

    // --- 几何：档位以卡片 translationY 表示 ---
    private fun detentY(d: Detent) = when (d) {
        Detent.LARGE -> 0f                                            // 卡片完全展开
        // Example: cardH 766 and height 800 give 766 − 400 = 366, leaving 766 − 366 = 400 px
        // visible, which is half the container.
        Detent.MEDIUM -> (cardH - height * 0.5f).coerceAtLeast(0f)   // 卡片露出容器高的一半
    }
    private fun mediumY() = detentY(Detent.MEDIUM)
    /** 同时含 MEDIUM 与 LARGE。 */
    private val hasMedium get() = Detent.MEDIUM in detents && Detent.LARGE in detents
    /** 最低档（排序后的第一个档位）。 */
    private fun lowestDetentY() = detentY(detents.first())
    /** 最高档（排序后的最后一个档位）。 */
    private fun highestDetentY() = detentY(detents.last())

    /** 尺寸变化时重设卡片布局并回到最低档。 */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The snap is posted so it runs after the relayout with the new height; the sheet always
        // returns to the lowest detent, not the one it was at.
        card?.let { c ->
            c.layoutParams = cardLayoutParams()
            post { position.snapTo(detentY(detents.first())) }
        }
        // Keeps the scale pivot centred horizontally after a width change.
        content?.let { it.pivotX = w / 2f }
    }

    /** 松手：按速度吸附到最近的档位；允许关闭且落到隐藏位置时关闭。 */
    private fun release(velocity: Float) {
        // hiddenY becomes a candidate only when dismissible; IosPhysics.nearestSnap chooses among
        // these points using the velocity.
        val points = detents.mapTo(ArrayList()) { detentY(it) }.also { if (isDismissible) it.add(hiddenY) }
        val target = IosPhysics.nearestSnap(position.value, velocity, points.toFloatArray())
        // A target of hiddenY dismisses the sheet through the same completion rule as dismiss.
        if (target == hiddenY && isDismissible) {
            position.animateTo(hiddenY, IosSpring.sheet, velocity) { completed ->
                if (completed) finishDismiss()
            }
            return
        }
        // velocity is in px per second because the tracker uses computeCurrentVelocity(1000);
        // faster than 300dp/s picks the fling spring.
        val spring = if (abs(velocity) > dp(300f)) IosSpring.sheetFling else IosSpring.sheet
        position.animateTo(target, spring, velocity)
    }

    // --- 阻尼拖拽 ---
    // 开始拖拽时停下弹簧，并把当前位置（含阻尼区）反推回未阻尼的 rawY。
    private fun beginDrag() {
        // Stops the spring so it cannot overwrite the positions the drag sets.
        position.stop()
        // A negative position lies in the rubber-band zone; inverting it makes the next dragBy
        // continue without a jump.
        rawY = if (position.value < 0f) -rubberInverse(-position.value) else position.value
    }

    /** 1:1 跟手：rawY += 本步手指位移；越过顶部时按 rubberBand 阻尼。 */
    private fun dragBy(dy: Float) {
        rawY += dy
        // Positive rawY is applied 1:1, while negative rawY is damped with overscroll as the
        // limit.
        val y = if (rawY < 0f) -IosPhysics.rubberBand(-rawY, overscroll.toFloat()) else rawY
        position.snapTo(y)
    }

    /** rubberBand 的反函数，以 [overscroll] 为界。 */
    private fun rubberInverse(y: Float): Float {
        val d = overscroll.toFloat()
        // Solves y = d·(1 − 1/(1 + 0.55·x/d)) for x. Example: d = 120, y = 60 gives (2 −
        // 1)·120/0.55 ≈ 218. The 0.01 floor keeps the result finite as y nears d.
        return (1f / (1f - y / d).coerceAtLeast(0.01f) - 1f) * d / 0.55f
    }

    /** 命中点 (x, y) 下是否有可见的子 view 还能向上滚动。 */
    private fun canScrollUp(v: View, x: Int, y: Int): Boolean {
        if (v is ViewGroup) {
            // Children are checked from the top-most down, with the point moved into child space
            // including the parent's scroll; translations are not applied.
            for (i in v.childCount - 1 downTo 0) {
                val child = v.getChildAt(i)
                if (child.visibility == VISIBLE) {
                    val cx = v.scrollX + x - child.left
                    val cy = v.scrollY + y - child.top
                    if (cx >= 0 && cx < child.width && cy >= 0 && cy < child.height &&
                        canScrollUp(child, cx, cy)
                    ) return true
                }
            }
        }
        // Direction −1 asks whether the view can still scroll towards its top, meaning it is not
        // at the top yet.
        return v.canScrollVertically(-1)
    }

    /** 卡片：处理拖拽手势与嵌套滚动，位置交给 [position]。 */
    private inner class SheetCard(context: Context, grabber: Boolean) : FrameLayout(context), NestedScrollingParent3 {
        /**
         * downY holds local y after the intercept DOWN but raw y after a DOWN that reaches
         * onTouchEvent.
         */
        private var downX = 0f; private var downY = 0f; private var lastY = 0f
        private var isDragging = false
        private val grabberH = if (grabber) dpi(20f) else 0
        private var velocityTracker: VelocityTracker? = null
        private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        private val nestedParentHelper = NestedScrollingParentHelper(this)
        private var lastRaw = Float.NaN   // 上一事件的 raw Y，用于逐步计算手指位移

        init {
            setBackgroundColor(Color.WHITE)
            // The bottom padding keeps the card's children out of the overscroll strip hidden
            // below the container.
            setPadding(0, 0, 0, this@IosSheetHost.overscroll)
            // cornerRadius is captured when the card is built, so later changes take effect only
            // on the next present.
            outlineProvider = SheetCardOutline(cornerRadius)
            clipToOutline = true
            elevation = dp(8f)
            // Being clickable makes the card consume taps, so they do not reach the dim or the
            // content beneath it.
            isClickable = true

            if (grabber) addView(View(context).apply {
                background = GradientDrawable().apply {
                    setColor(Color.argb(77, 60, 60, 67)); cornerRadius = dp(2.5f)
                }
            }, LayoutParams(dpi(36f), dpi(5f), Gravity.CENTER_HORIZONTAL).apply { topMargin = dpi(5f) })
        }

        fun setContent(view: View) {
            addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
                topMargin = grabberH
            })
        }

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            track(ev)
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.x; downY = ev.y; lastY = ev.y; isDragging = false
                    // A touch during a running spring catches the sheet at once and takes over the
                    // gesture.
                    if (position.isRunning) { beginDrag(); isDragging = true; return true }
                }
                MotionEvent.ACTION_MOVE -> {
                    val dy = ev.y - downY; val dx = ev.x - downX
                    if (abs(dy) > touchSlop && abs(dy) > abs(dx)) {
                        // A downward drag below the grabber over content that can still scroll up
                        // is left to that content.
                        val fromContent = dy > 0f &&
                            ev.y >= grabberH && canScrollUp(this, ev.x.toInt(), ev.y.toInt())
                        if (fromContent) return false   // 内容还能向上滚时交给内容
                        // 上滑只在未到最高档时拦截；下滑任意档皆拦
                        if (dy < 0f && position.value <= highestDetentY() + 1f) return false
                        beginDrag(); isDragging = true
                        lastRaw = ev.rawY
                        // Stops ancestors from taking the gesture once the card owns it.
                        parent?.requestDisallowInterceptTouchEvent(true)
                        return true
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> recycle()
            }
            return false
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            track(event)
            when (event.actionMasked) {
                // Reached only when no child consumed the DOWN.
                MotionEvent.ACTION_DOWN -> downY = event.rawY
                MotionEvent.ACTION_MOVE -> {
                    if (!isDragging && abs(event.rawY - downY) > touchSlop) {
                        beginDrag(); isDragging = true; lastRaw = event.rawY
                    }
                    // Raw coordinates are used so the card's own movement does not change the
                    // measured step.
                    if (isDragging) dragBy(event.rawY - lastRawY(event))
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (isDragging) {
                        velocityTracker?.computeCurrentVelocity(1000)
                        // A CANCEL releases with zero velocity, so the snap uses position alone.
                        release(if (event.actionMasked == MotionEvent.ACTION_UP) velocityTracker?.yVelocity ?: 0f else 0f)
                    }
                    isDragging = false
                    recycle()
                }
            }
            return true
        }

        private fun lastRawY(e: MotionEvent): Float {
            // The first call after a reset to NaN returns the current y, giving a zero step.
            val r = if (lastRaw.isNaN()) e.rawY else lastRaw
            lastRaw = e.rawY; return r
        }

        // --- 嵌套滚动：卡片未到最高档时上滑先拖卡片；内容到顶后下拉也拖卡片 ---
        private var nestedMoved = false; private var nestedFlung = false

        /**
         * Only touch-driven vertical nested scrolls are accepted, so non-touch fling scrolling
         * never moves the card.
         */
        override fun onStartNestedScroll(child: View, target: View, axes: Int, type: Int) =
            axes and ViewCompat.SCROLL_AXIS_VERTICAL != 0 && type == ViewCompat.TYPE_TOUCH
        override fun onNestedScrollAccepted(child: View, target: View, axes: Int, type: Int) {
            nestedParentHelper.onNestedScrollAccepted(child, target, axes, type); nestedMoved = false; nestedFlung = false
        }

        override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
            if (type != ViewCompat.TYPE_TOUCH) return
            // 卡片离最高档还剩的距离
            val pageH = position.value - highestDetentY()
            // dy > 0 means the finger moves up. Example: 366 left and dy 50 move the card up 50
            // and consume all of it; once 0 is left, the child scrolls.
            if (dy > 0 && pageH > 0f) {
                // beginDrag runs only on the first moving step, syncing rawY once per gesture.
                if (!nestedMoved) beginDrag(); nestedMoved = true
                val used = min(dy.toFloat(), pageH)
                dragBy(-used)
                consumed[1] = used.toInt()
            } else if (dy < 0 && !target.canScrollVertically(-1)) {   // 内容已到顶继续下拉 → 拖卡片
                if (!nestedMoved) beginDrag(); nestedMoved = true
                dragBy(-dy.toFloat())
                // The whole downward step goes to the card once the target sits at its top.
                consumed[1] = dy
            }
        }
        override fun onNestedScroll(
            target: View, dxConsumed: Int, dyConsumed: Int,
            dxUnconsumed: Int, dyUnconsumed: Int, type: Int, consumed: IntArray,
        ) { onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type) }

        // 嵌套滚动拖过卡片时，抛掷速度交给卡片吸附
        override fun onNestedPreFling(target: View, velocityX: Float, velocityY: Float): Boolean {
            // Only gestures that moved the card take the fling. Content velocity is negated to
            // match translationY, where upward is negative.
            if (!nestedMoved) return false
            nestedFlung = true
            release(-velocityY)
            return true
        }

        override fun onStopNestedScroll(target: View, type: Int) {
            nestedParentHelper.onStopNestedScroll(target, type)
            // Without a fling, the card still snaps, at zero velocity.
            if (type == ViewCompat.TYPE_TOUCH && nestedMoved && !nestedFlung) release(0f)
            nestedMoved = false
        }

        override fun getNestedScrollAxes() = nestedParentHelper.nestedScrollAxes
        override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int) = Unit

        private fun track(e: MotionEvent) {
            if (e.actionMasked == MotionEvent.ACTION_DOWN) lastRaw = e.rawY  // 每次按下从新基准起
            val t = velocityTracker ?: VelocityTracker.obtain().also { velocityTracker = it }
            // The copy uses raw coordinates so the card's movement does not skew the velocity, and
            // it is recycled immediately.
            val r = MotionEvent.obtain(e); r.setLocation(e.rawX, e.rawY); t.addMovement(r); r.recycle()
        }

        /**
         * Called on UP and CANCEL so each gesture starts with a fresh tracker and no step
         * baseline.
         */
        private fun recycle() { velocityTracker?.recycle(); velocityTracker = null; lastRaw = Float.NaN }
    }

    private fun finishDismiss() {
        val c = card ?: return
        // card is cleared before onDismiss runs, so isPresented is already false inside it, and a
        // second call returns early.
        card = null
        removeView(c)
        dim.visibility = GONE; dim.alpha = 0f
        content?.apply { scaleX = 1f; scaleY = 1f; translationY = 0f; clipToOutline = false }
        backCallback?.isEnabled = false
        // Invoked then cleared, so each present's callback runs at most once.
        onDismiss?.invoke()
        onDismiss = null
    }
}

/** 卡片形状：顶部圆角、底部直角。 */
private class SheetCardOutline(private val radius: Float) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        val w = view.width; val h = view.height
        val path = android.graphics.Path().apply {
            addRoundRect(
                android.graphics.RectF(0f, 0f, w.toFloat(), h.toFloat()),
                floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f),
                android.graphics.Path.Direction.CW,
            )
        }
        outline.setConvexPath(path)
    }
}
