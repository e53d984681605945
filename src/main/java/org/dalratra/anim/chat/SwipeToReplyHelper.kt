package org.dalratra.anim.chat

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import org.dalratra.anim.IosSpring
import org.dalratra.anim.haptics.IosHaptics
import org.dalratra.anim.internal.dp
import org.dalratra.anim.physics.IosPhysics
import org.dalratra.anim.spring.SpringAnimator

/**
 * Swipe-to-reply gesture for a `RecyclerView`.
 *
 * Dragging a row leftwards translates that row and reveals a reply icon behind it. Crossing
 * the threshold fires a light haptic and pops the icon; releasing past it calls [onReply].
 * The row springs back on release.
 *
 * @param canSwipe Return false to leave a specific row untouched.
 * @param onReply Called with the replied-to row when release is committed.
 */
class SwipeToReplyHelper(
    private val canSwipe: (RecyclerView.ViewHolder) -> Boolean = { true },
    private val onReply: (RecyclerView.ViewHolder) -> Unit,
) : RecyclerView.ItemDecoration(), RecyclerView.OnItemTouchListener {

    /** Icon disc color. Use a faint tint on chat-color backgrounds. */
    var iconBackground: Int = Color.argb(38, 0, 0, 0)

    /** Arrow color. Keep it legible against [iconBackground]. */
    var iconColor: Int = Color.WHITE

    private lateinit var recycler: RecyclerView
    private var target: View? = null
    private var targetHolder: RecyclerView.ViewHolder? = null

    private var downX = 0f
    private var downY = 0f
    private var touchSlop = 0
    private var threshold = 0f
    private var dragging = false
    private var rejected = false
    private var triggered = false
    private var velocityTracker: VelocityTracker? = null

    private val offset = SpringAnimator(0f, IosSpring.snapBack, 0.5f) { value ->
        target?.translationX = value
        recycler.invalidate()
    }
    // Overshoot pop scale for the reply icon; combined with the drag progress when drawing.
    private val iconPop = SpringAnimator(1f, IosSpring.bouncy) { recycler.invalidate() }

    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val arrow = Path()

    /**
     * Attach to [recyclerView] as both item decoration and item touch listener.
     */
    fun attachToRecyclerView(recyclerView: RecyclerView) {
        recycler = recyclerView
        touchSlop = ViewConfiguration.get(recyclerView.context).scaledTouchSlop
        threshold = recyclerView.dp(64f)
        arrowPaint.strokeWidth = recyclerView.dp(2f)
        recyclerView.addItemDecoration(this)
        recyclerView.addOnItemTouchListener(this)
        // A recycled row must never remember a half-open swipe from its previous binding.
        recyclerView.addRecyclerListener { holder ->
            if (holder.itemView === target) {
                offset.snapTo(0f)
                target = null
                targetHolder = null
            }
            holder.itemView.translationX = 0f
        }
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x
                downY = e.y
                dragging = false
                rejected = false
                // Keep the target of a settling swipe so an immediate grab stays continuous.
                if (!offset.isRunning) {
                    target = null
                    targetHolder = null
                }
                velocityTracker?.recycle()
                velocityTracker = VelocityTracker.obtain().also { it.addMovement(e) }
                return false
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(e)
                if (dragging) return true
                if (rejected) return false
                val dx = e.x - downX
                val dy = e.y - downY
                // Vertical scroll wins the gesture; never fight the list.
                if (abs(dy) > touchSlop && abs(dy) > abs(dx)) { rejected = true; return false }
                // Starting requires a leftward move beyond slop that is also 1.3 times the
                // vertical move; rightward drags never start.
                if (dx >= -touchSlop || abs(dx) <= abs(dy) * 1.3f) return false
                // The row under the initial touch point is the one dragged, not the row under the
                // current finger.
                val child = rv.findChildViewUnder(downX, downY) ?: run { rejected = true; return false }
                val vh = rv.getChildViewHolder(child)
                if (!canSwipe(vh)) { rejected = true; return false }
                // Switching rows drops the previous row back to zero at once.
                if (target !== child) {
                    offset.snapTo(0f)
                    target?.translationX = 0f
                }
                target = child
                targetHolder = vh
                // Resume from the live (possibly mid-settle) visual offset to avoid a snap.
                offset.snapTo(child.translationX)
                // Rebase the origin so the next move reproduces the current offset; a row at -20px
                // under a finger at x=300 gives downX=320, so drag starts at 20.
                downX = e.x - child.translationX
                dragging = true
                triggered = false
                // Keeps ancestor scrollers from stealing the drag once it has started.
                rv.parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                velocityTracker?.recycle()
                velocityTracker = null
                return false
            }
            else -> return false
        }
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        velocityTracker?.addMovement(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // Only leftward travel counts; moving right of the origin clamps drag to 0.
                val drag = (-(e.x - downX).coerceAtMost(0f))
                // Past the threshold the row resists; the overshoot is rubber-banded with a limit
                // of 1.6 times the threshold.
                val visual = if (drag <= threshold) drag
                else threshold + IosPhysics.rubberBand(drag - threshold, threshold * 1.6f)
                offset.snapTo(-visual)
                // Triggering uses the raw finger drag, not the damped visual offset.
                val nowTriggered = drag >= threshold
                if (nowTriggered != triggered) {
                    triggered = nowTriggered
                    if (nowTriggered) {
                        IosHaptics.impact(rv, IosHaptics.Impact.LIGHT)
                        // Hard-snap to a swollen scale, then bounce down to resting size.
                        iconPop.snapTo(1.35f)
                        iconPop.animateTo(1f, IosSpring.bouncy, 0f)
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val tracker = velocityTracker
                tracker?.computeCurrentVelocity(1000)
                // Cancel discards velocity so the row settles without a fling.
                val vx = if (e.actionMasked == MotionEvent.ACTION_UP) tracker?.xVelocity ?: 0f else 0f
                // Captured before the state is reset, since onReply runs after it.
                val vh = targetHolder
                // A cancelled gesture never replies, even past the threshold.
                val firesReply = triggered && e.actionMasked == MotionEvent.ACTION_UP
                tracker?.recycle()
                velocityTracker = null
                dragging = false
                triggered = false
                // Only velocity pointing back toward rest is carried into the settle spring.
                offset.animateTo(0f, IosSpring.snapBack, vx.coerceAtLeast(0f))
                if (firesReply && vh != null) onReply(vh)
            }
        }
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val child = target ?: return
        val dx = child.translationX
        // Skip drawing for sub-pixel offsets so a resting row shows no faint icon.
        if (dx >= -0.5f) return
        val drag = -dx
        val progress = (drag / threshold).coerceIn(0f, 1f)
        // Scale grows from 0.4 at rest to 1.0 at the threshold; half the threshold gives 0.7.
        val grow = 0.6f * progress + 0.4f
        // With no pop, the circle's left edge stays 8dp right of the row's shifted edge.
        val cx = child.right + dx + parent.dp(8f) + parent.dp(16f) * grow
        val cy = child.top + child.translationY + child.height / 2f
        val scale = grow * iconPop.value
        val r = parent.dp(16f) * scale
        circlePaint.color = iconBackground
        // Alpha is set after color, because setting the color overwrites it; fades the color's own
        // alpha by progress.
        circlePaint.alpha = (Color.alpha(iconBackground) * progress).toInt()
        c.drawCircle(cx, cy, r, circlePaint)
        arrowPaint.color = iconColor
        arrowPaint.alpha = (255f * progress).toInt()
        // Arrow coordinates below are in dp around the centre, scaled with the icon.
        val s = parent.dp(1f) * scale
        arrow.reset()
        arrow.moveTo(cx + 6f * s, cy + 5f * s)
        arrow.cubicTo(cx + 6f * s, cy - 1f * s, cx + 2f * s, cy - 2f * s, cx - 5f * s, cy - 2f * s)
        arrow.moveTo(cx - 1.5f * s, cy - 6f * s)
        arrow.lineTo(cx - 5.5f * s, cy - 2f * s)
        arrow.lineTo(cx - 1.5f * s, cy + 2f * s)
        c.drawPath(arrow, arrowPaint)
    }
}
