package org.dalratra.anim.navigation

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.BackEventCompat
import androidx.activity.OnBackPressedCallback
import kotlin.math.abs
import org.dalratra.anim.IosSpring
import org.dalratra.anim.internal.dp
import org.dalratra.anim.physics.IosPhysics
import org.dalratra.anim.spring.SpringAnimator

/**
 * A stack of full-screen pages with iOS navigation-controller transitions.
 *
 * - Pages are real child views; push adds one, pop removes one.
 * - The outgoing/incoming pair slides together: the top page moves by a
 *   [SpringAnimator] offset, the page beneath parallaxes behind it.
 * - A dim veil and a soft shadow sell the depth.
 * - The same [SpringAnimator] drives the interactive swipe-back: the dragged
 *   offset is fed straight in, and release settles it with the measured
 *   gesture velocity — the drag is never re-simulated.
 * - [SwipeBack.EDGE] starts a back gesture only inside [edgeWidth] of the left
 *   edge; [SwipeBack.FULL] anywhere, which steps aside when the content under
 *   the finger can still scroll left.
 * - Predictive back progresses the same interactive transition from a
 *   registered [OnBackPressedCallback].
 */
public class IosStackLayout @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

  public enum class SwipeBack { NONE, EDGE, FULL }

  public var swipeBack: SwipeBack = SwipeBack.FULL
  public var edgeWidth: Float = dp(28f)

  /** How far the page beneath moves per 1 px of the top page's movement. */
  public var parallax: Float = 0.3f

  /** Maximum opacity of the dim veil drawn over the page beneath (0..1). */
  public var dimAmount: Float = 0.08f

  /** Reported after the stack changes, with the new depth. */
  public var onStackChanged: ((depth: Int) -> Unit)? = null

  private val stack = ArrayList<View>()
  private val offset = SpringAnimator(0f, IosSpring.navigation, 0.5f) { applyOffset(it) }

  private val dimPaint = Paint().apply { color = Color.BLACK }
  private val shadow = GradientDrawable(
    GradientDrawable.Orientation.LEFT_RIGHT,
    intArrayOf(Color.TRANSPARENT, Color.argb(10, 0, 0, 0), Color.argb(38, 0, 0, 0)),
  )
  private val shadowWidth = dp(14f)

  private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

  private var top: View? = null
  private var under: View? = null
  private var interactive = false

  // Touch tracking.
  private var downX = 0f
  private var downY = 0f
  private var lastX = 0f
  private var dragging = false
  private var gestureRejected = false
  private var caughtTarget = Float.NaN
  private var velocityTracker: VelocityTracker? = null

  // Predictive-back progress tracking.
  private var backLastOffset = 0f
  private var backLastTime = 0L
  private var backVelocity = 0f

  /** Number of pages in the stack. */
  public val depth: Int get() = stack.size

  /** The visible top page. */
  public val topPage: View? get() = stack.lastOrNull()

  /** Replaces the whole stack with one page, without animation. */
  public fun setRoot(page: View) {
    offset.skipToEnd()
    removeAllViews()
    stack.clear()
    stack.add(page)
    addView(page, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    notifyChanged()
  }

  /** Pushes [page] onto the stack. */
  public fun push(page: View, animated: Boolean = true) {
    offset.skipToEnd()
    val previous = stack.lastOrNull()
    stack.add(page)
    addView(page, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    notifyChanged()
    val from = previous ?: return
    beginTransition(page, from)
    // Before layout the width is 0 and there is no distance to animate, so the transition finishes
    // at once.
    if (animated && width > 0) {
      // The new page starts fully off the right edge and slides in to 0.
      offset.snapTo(width.toFloat())
      settle(target = 0f, velocity = 0f)
    } else {
      finishTransition(popped = false)
    }
  }

  /** Pops the top page. Returns false when only the root remains. */
  public fun pop(animated: Boolean = true): Boolean {
    offset.skipToEnd()
    if (stack.size < 2) return false
    val topPage = stack[stack.size - 1]
    val under = stack[stack.size - 2]
    beginTransition(topPage, under)
    if (animated && width > 0) {
      offset.snapTo(0f)
      settle(target = width.toFloat(), velocity = 0f)
    } else {
      finishTransition(popped = true)
    }
    return true
  }

  /** Pops every page above the root. */
  public fun popToRoot(animated: Boolean = true) {
    offset.skipToEnd()
    while (stack.size > 2) {
      // Pages between the root and the top are removed without animation, leaving a single pop
      // from top to root.
      removeView(stack.removeAt(stack.size - 2))
    }
    if (animated) pop(true) else pop(false)
  }

  private fun beginTransition(top: View, under: View) {
    this.top = top
    this.under = under
    under.visibility = VISIBLE
    top.visibility = VISIBLE
    setWillNotDraw(false)
  }

  private fun applyOffset(value: Float) {
    val top = top ?: return
    val width = width.toFloat()
    top.translationX = value
    // The page beneath sits at -parallax * width while the top page is in place and reaches 0 when
    // the top page is fully off. With width 1000 and parallax 0.3, offset 0 puts it at -300 and
    // offset 500 puts it at -150.
    under?.translationX = -parallax * (width - value)
    invalidate()
  }

  private fun settle(target: Float, velocity: Float) {
    // The direction decides the outcome: a settle toward width removes the top page, and a settle
    // toward 0 keeps it.
    offset.animateTo(target, IosSpring.navigation, velocity) { settled ->
      if (settled) finishTransition(popped = target > 0f)
    }
  }

  private fun finishTransition(popped: Boolean) {
    val top = top ?: return
    val under = under
    this.top = null
    this.under = null
    interactive = false
    if (popped) {
      stack.remove(top)
      removeView(top)
      top.translationX = 0f
      under?.translationX = 0f
      notifyChanged()
    } else {
      top.translationX = 0f
      under?.translationX = 0f
      // After a push, the previous page is below the top again and is hidden.
      under?.visibility = INVISIBLE
    }
    // The offset returns to 0 with top cleared, so applyOffset does nothing until the next
    // transition begins.
    offset.snapTo(0f)
    invalidate()
  }

  private fun notifyChanged() {
    // Hide every page below the top, except the one taking part in a transition.
    for (i in 0 until stack.size - 1) {
      // The page in a running transition stays visible until the transition finishes.
      if (stack[i] !== under) stack[i].visibility = INVISIBLE
    }
    stack.lastOrNull()?.visibility = VISIBLE
    backCallback?.isEnabled = stack.size > 1
    onStackChanged?.invoke(stack.size)
  }

  override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
    val result = super.drawChild(canvas, child, drawingTime)
    val top = top
    if (child === under && top != null && width > 0) {
      val edge = top.left + top.translationX
      // Fraction of the page beneath still covered. With width 1000 and offset 250, covered is
      // 0.75, so the veil alpha is 0.08 * 255 * 0.75, about 15.
      val covered = 1f - (offset.value / width).coerceIn(0f, 1f)
      if (dimAmount > 0f) {
        dimPaint.alpha = (dimAmount * 255 * covered).toInt()
        canvas.drawRect(0f, 0f, edge, height.toFloat(), dimPaint)
      }
      shadow.alpha = (255 * covered).toInt()
      // The shadow is a strip just left of the top page's leading edge, so it travels with the
      // page.
      shadow.setBounds((edge - shadowWidth).toInt(), 0, edge.toInt(), height)
      shadow.draw(canvas)
    }
    return result
  }

  // --- Swipe-back gesture -----------------------------------------------------

  private val swipeEnabled: Boolean
    get() = swipeBack != SwipeBack.NONE && stack.size >= 2 && !interactive

  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
    if (!swipeEnabled) return false
    return detectSwipe(ev)
  }

  private fun detectSwipe(ev: MotionEvent): Boolean {
    trackVelocity(ev)
    when (ev.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        downX = ev.x
        downY = ev.y
        lastX = ev.x
        dragging = false
        // In EDGE mode, a press beyond edgeWidth rejects the whole gesture up front.
        gestureRejected = swipeBack == SwipeBack.EDGE && downX > edgeWidth
        // A touch during a running settle grabs the page at its current offset instead of starting
        // a new gesture.
        if (offset.isRunning && top != null) {
          // Catch the settle: adopt its target and move under the finger.
          caughtTarget = offset.target
          offset.stop()
          startDrag()
          return true
        }
        caughtTarget = Float.NaN
        return false
      }
      MotionEvent.ACTION_MOVE -> {
        if (gestureRejected || dragging) return dragging
        val dx = ev.x - downX
        val dy = ev.y - downY
        // A mostly vertical move gives the gesture to the content for good.
        if (abs(dy) > touchSlop && abs(dy) > abs(dx)) {
          gestureRejected = true
          return false
        }
        // The horizontal move must exceed the slop and be at least 1.5 times the vertical one. A
        // dx of 30 with a dy of 25 does not start a drag.
        if (dx > touchSlop && dx > abs(dy) * 1.5f) {
          // Let wide content scroll left as it likes before stealing the gesture.
          val topPage = stack.last()
          val local = Point((ev.x - topPage.left).toInt(), (ev.y - topPage.top).toInt())
          if (canScrollLeft(topPage, local.x, local.y)) {
            gestureRejected = true
            return false
          }
          lastX = ev.x
          beginTransition(topPage, stack[stack.size - 2])
          offset.snapTo(0f)
          startDrag()
          return true
        }
        return false
      }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        recycleVelocity()
        return false
      }
    }
    return false
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (!dragging) {
      if (!swipeEnabled) return super.onTouchEvent(event)
      // A missed ACTION_DOWN still needs to start tracking.
      detectSwipe(event)
      // Claiming ACTION_DOWN keeps move events coming to this view, so a drag can still start
      // here.
      return event.actionMasked == MotionEvent.ACTION_DOWN || dragging || !gestureRejected
    }
    trackVelocity(event)
    when (event.actionMasked) {
      MotionEvent.ACTION_MOVE -> {
        val dx = event.x - lastX
        lastX = event.x
        val width = width.toFloat()
        // The drag follows finger deltas, clamped so the page never moves left of its rest
        // position or past the right edge.
        offset.snapTo((offset.value + dx).coerceIn(0f, width))
      }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        dragging = false
        // A units argument of 1000 gives the velocity in pixels per second.
        velocityTracker?.computeCurrentVelocity(1000)
        val velocity = if (event.actionMasked == MotionEvent.ACTION_UP) {
          velocityTracker?.xVelocity ?: 0f
        } else 0f
        recycleVelocity()
        val width = width.toFloat()
        // A caught settle released without moving more than the slop resumes its original target
        // and keeps the spring's own velocity.
        val caught = !caughtTarget.isNaN() && abs(event.x - downX) < touchSlop
        if (caught) {
          settle(caughtTarget, offset.velocity)
        } else {
          val projected = offset.value + IosPhysics.project(velocity)
          // Release velocity is projected forward, and the page pops only if it would come to rest
          // past the midpoint. With width 1000, a page at 300 flung fast enough to project past
          // 500 still pops.
          settle(if (projected > width / 2f) width else 0f, velocity)
        }
      }
    }
    return true
  }

  private fun startDrag() {
    dragging = true
    parent?.requestDisallowInterceptTouchEvent(true)
  }

  /** Does any scrollable view under (x, y) still have content to the left? */
  private fun canScrollLeft(view: View, x: Int, y: Int): Boolean {
    if (view is ViewGroup) {
      // Children are checked from last to first, so the one drawn on top is tested first.
      for (i in view.childCount - 1 downTo 0) {
        val child = view.getChildAt(i)
        if (child.visibility != VISIBLE) continue
        // The point is converted into the child's coordinates, accounting for the parent's scroll
        // and the child's translation.
        val childX = x + view.scrollX - child.left - child.translationX.toInt()
        val childY = y + view.scrollY - child.top - child.translationY.toInt()
        if (childX in 0 until child.width && childY in 0 until child.height) {
          if (canScrollLeft(child, childX, childY)) return true
        }
      }
    }
    // A direction of -1 asks whether there is content further to the left.
    return view.canScrollHorizontally(-1)
  }

  private fun trackVelocity(ev: MotionEvent) {
    val tracker = velocityTracker ?: VelocityTracker.obtain().also { velocityTracker = it }
    tracker.addMovement(ev)
  }

  private fun recycleVelocity() {
    velocityTracker?.recycle()
    velocityTracker = null
  }

  // --- Predictive back --------------------------------------------------------

  private var backCallback: OnBackPressedCallback? = null

  /**
   * Creates the platform back callback that drives this stack. Register it with
   * `OnBackPressedDispatcher` yourself.
   */
  public fun createBackCallback(): OnBackPressedCallback {
    // The callback starts enabled only when there is a page to pop, and notifyChanged keeps that
    // in step with the stack.
    val callback = object : OnBackPressedCallback(stack.size > 1) {
      override fun handleOnBackStarted(backEvent: BackEventCompat) {
        offset.skipToEnd()
        if (stack.size < 2) return
        beginTransition(stack[stack.size - 1], stack[stack.size - 2])
        offset.snapTo(0f)
        interactive = true
        backLastOffset = 0f
        backLastTime = System.nanoTime()
        backVelocity = 0f
      }

      override fun handleOnBackProgressed(backEvent: BackEventCompat) {
        if (!interactive) return
        val value = backEvent.progress * width
        val now = System.nanoTime()
        val dt = (now - backLastTime) / 1e9f
        // Velocity is smoothed with 60% weight on the newest sample, so one uneven progress event
        // does not dominate the release.
        if (dt > 0f) backVelocity = backVelocity * 0.4f + ((value - backLastOffset) / dt) * 0.6f
        backLastOffset = value
        backLastTime = now
        offset.snapTo(value)
      }

      override fun handleOnBackPressed() {
        if (interactive) {
          interactive = false
          // Only a non-negative velocity is passed toward the pop target.
          settle(width.toFloat(), backVelocity.coerceAtLeast(0f))
        } else {
          pop()
        }
      }

      override fun handleOnBackCancelled() {
        if (!interactive) return
        interactive = false
        settle(0f, 0f)
      }
    }
    backCallback = callback
    return callback
  }
}
