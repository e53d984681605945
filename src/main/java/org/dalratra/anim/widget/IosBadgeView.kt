package org.dalratra.anim.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import kotlin.math.max
import org.dalratra.anim.effects.iosPopIn
import org.dalratra.anim.effects.iosPopOut
import org.dalratra.anim.internal.dp
import org.dalratra.anim.internal.sp
import org.dalratra.anim.spring.ViewProperty
import org.dalratra.anim.spring.springSnap

/**
 * An iOS UITabBarItem-style numeric badge.
 *
 * A [RollingNumberView] drawn in a red capsule that pops in when the count
 * appears and pops out when it hits 0. Overflow shows **`99+`**.
 *
 * ```
 * badge.setCount(3)
 * badge.setCount(99)   // -> 99+
 * badge.setCount(0)    // hide
 * ```
 */
public class IosBadgeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : RollingNumberView(context, attrs) {
    /**
     * Holds the raw value; only the label caps it at 99+.
     */
    public var count: Int = 0                     // raw count
        private set

    public var badgeColor: Int = Color.rgb(0xFF, 0x3B, 0x30)  // iOS system red
        set(value) {
            field = value
            bgPaint.color = value
            invalidate()
        }

    /**
     * Declared after badgeColor, so it reads the initial colour; the setter handles later changes.
     */
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = badgeColor }
    private val rect = RectF()
    /**
     * Serves as both the minimum width and the fixed height, so a single digit sits in a circle.
     */
    private val minSize = dp(20f)

    init {
        textSize = context.sp(13f)
        textColor = 0xFFFFFFFF.toInt()
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        // Starting GONE lets the first positive count pop in.
        visibility = GONE  // starts hidden; count = 0 means no badge
    }

    override val horizontalPadding: Float get() = dp(6.5f)  // per-side gap

    /**
     * Update the badge count.
     *
     * @param value new badge count
     * @param animated when false, snap to final state without animation
     */
    public fun setCount(value: Int, animated: Boolean = true) {
        // The previous count decides between rolling and popping in, and sets the roll direction.
        val old = count
        count = value

        if (!animated) {
            // Resets any half-finished pop scale or alpha, so a shown badge is full size and
            // opaque.
            springSnap(ViewProperty.SCALE, 1f)
            springSnap(ViewProperty.ALPHA, 1f)
            visibility = if (value <= 0) View.GONE else View.VISIBLE
            // A zero count keeps the last text; it is simply hidden.
            if (value > 0) setText(label(value), animated = false)
            return
        }

        if (value <= 0) {
            // Zero and negative counts both hide the badge, but the pop-out plays only if a number
            // was showing.
            if (old > 0) iosPopOut() // hide with a pop-out
        } else {
            // Roll only when a number was already showing; the first appearance pops in instead.
            setText(label(value), animated = old > 0, direction = if (value < old) -1 else +1)
            if (old <= 0) iosPopIn()
        }
    }

    /** Label text (iOS 99+ convention). */
    private fun label(n: Int): String = if (n > 99) "99+" else n.toString()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Height is always minSize whatever the spec allows; width never goes below it.
        val w = max(measuredWidth, minSize.toInt())
        setMeasuredDimension(w, minSize.toInt())
    }

    override fun drawBackground(canvas: Canvas, pillLeft: Float, pillRight: Float) {
        var left = pillLeft
        var right = pillRight

        // A narrow pill is widened around its centre. With minSize 40px, a pill spanning 18..42
        // (centre 30) becomes 10..50.
        if (right - left < minSize) {
            val cx = (left + right) / 2f
            left = cx - minSize / 2f
            right = cx + minSize / 2f
        }

        rect.set(left, 0f, right, height.toFloat())
        // A radius of half the height gives rounded ends, and at minimum width the shape is a
        // circle.
        canvas.drawRoundRect(rect, height / 2f, height / 2f, bgPaint)
    }
}
