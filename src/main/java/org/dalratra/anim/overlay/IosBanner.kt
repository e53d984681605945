/*
 * Builds a notification card at the top of the overlay root, slides it in, and removes it after a
 * delay, on a tap, or on an upward fling. show() builds the avatar and the two text rows, attaches
 * through IosOverlay, and then posts the entry animation so it runs once layout has given the card
 * its bottom edge. The autoHide runnable, DragListener and hide() share the dismissing flag and
 * the autoHide callback. A touch cancels the timer, a release that neither taps nor dismisses
 * reposts it, and detach() runs in the exit spring's end callback.
 */
package org.dalratra.anim.overlay

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.dalratra.anim.IosSpring
import org.dalratra.anim.haptics.IosHaptics
import org.dalratra.anim.internal.dp
import org.dalratra.anim.physics.IosPhysics
import org.dalratra.anim.spring.ViewProperty
import org.dalratra.anim.spring.springSnap
import org.dalratra.anim.spring.springTo

/**
 * 弱提示横幅：
 *
 * ```
 * IosBanner.show(view, title = "小助手", text = "已更新到服务器", onClick = { ... })
 * ```
 *
 * 从顶部滑入，停留 [durationMs] 自动收起。可点击触发 [onClick]，也可上滑关闭。
 */
class IosBanner(
    anchor: View,
    private val title: String,
    private val text: String,
    private val avatar: String = "",       // 头像 emoji/字，空则用标题首字
    private val durationMs: Long = 3500,
    private val onClick: (() -> Unit)? = null,
) : IosOverlay(anchor) {

    private val card = LinearLayout(context)
    /**
     * Set by the first hide() and never cleared, so a tap, a fling and the timer cannot start the
     * exit spring twice.
     */
    private var dismissing = false
    private val autoHide = Runnable { dismiss() }

    fun show(): IosBanner {
        card.orientation = LinearLayout.HORIZONTAL
        card.gravity = Gravity.CENTER_VERTICAL
        card.background = GradientDrawable().apply {
            setColor(Color.argb(248, 250, 250, 250))
            cornerRadius = context.dp(22f)
        }
        card.elevation = context.dp(14f)
        card.setPadding(dpi(12), dpi(12), dpi(16), dpi(12))

        // 头像
        val avatarView = TextView(context).apply {
            // An empty avatar falls back to the first character of the title; if both are empty,
            // the circle shows no text.
            setText(if (avatar.isEmpty()) title.take(1) else avatar)
            textSize = 18f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(IosColors.blue)
            }
        }
        card.addView(avatarView, LinearLayout.LayoutParams(dpi(40), dpi(40)))

        val textCol = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpi(12), 0, 0, 0)
        }
        textCol.addView(TextView(context).apply {
            text = title; textSize = 15f; typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            setTextColor(IosColors.label); maxLines = 1
        })
        textCol.addView(TextView(context).apply {
            // The qualifier is needed because inside apply a bare text resolves to the TextView's
            // own property, not the banner's constructor parameter.
            this.text = this@IosBanner.text; textSize = 15f; setTextColor(IosColors.label); maxLines = 2
        })
        // Zero width with weight 1 lets the column take whatever width is left after the 40dp
        // avatar and the padding.
        card.addView(textCol, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        val insets = systemInsets
        root.addView(
            card,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP).apply {
                // With no window insets available yet, systemInsets falls back to a top of
                // dpi(24), so the margin becomes dpi(24) + dpi(6).
                leftMargin = dpi(8); rightMargin = dpi(8); topMargin = insets.top + dpi(6)
            },
        )
        root.isClickable = false                       // banner 不挡下层触摸
        card.setOnTouchListener(DragListener())
        attach()
        card.visibility = View.INVISIBLE
        // Posting defers the entry until after layout, when card.bottom is set; until then the
        // card stays INVISIBLE so it never flashes at its resting spot.
        card.post {
            // An offset of bottom plus 20dp puts the card fully above the root's top edge: a
            // bottom of 200px at 3x density gives -(200 + 60) = -260.
            card.springSnap(ViewProperty.TRANSLATION_Y, -(card.bottom + dpi(20)).toFloat())
            card.visibility = View.VISIBLE
            card.springTo(ViewProperty.TRANSLATION_Y, 0f, IosSpring.snappy)
            IosHaptics.impact(card, IosHaptics.Impact.LIGHT)
        }
        // The timer starts here, not when the entry spring ends, so durationMs includes the
        // slide-in.
        card.postDelayed(autoHide, durationMs)
        return this
    }

    override fun dismiss() = hide(0f)

    private fun hide(velocity: Float) {
        if (!isShowing || dismissing) return
        dismissing = true
        card.removeCallbacks(autoHide)
        // Only an upward (negative) release velocity reaches the spring; a downward one is clamped
        // to 0.
        card.springTo(ViewProperty.TRANSLATION_Y, -(card.bottom + dpi(20)).toFloat(), IosSpring.smooth, velocity.coerceAtMost(0f)) { detach() }
    }

    /**
     * With false, attach() registers no back callback, so the banner never consumes the back key.
     */
    override val handlesBack = false

    private inner class DragListener : View.OnTouchListener {
        private var startY = 0f; private var startTy = 0f
        private var tracker: VelocityTracker? = null; private var moved = false
        override fun onTouch(v: View, e: MotionEvent): Boolean {
            if (tracker == null) tracker = VelocityTracker.obtain()
            // Velocity is tracked from a copy of the event in raw screen coordinates, because the
            // card's changing translation would skew view-local positions; only the copy is
            // recycled.
            val ev = MotionEvent.obtain(e); ev.setLocation(e.rawX, e.rawY); tracker!!.addMovement(ev); ev.recycle()
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    card.removeCallbacks(autoHide)
                    startY = e.rawY; startTy = card.translationY; moved = false
                    card.springTo(ViewProperty.SCALE, 0.97f, IosSpring.pressDown)
                }
                MotionEvent.ACTION_MOVE -> {
                    val dy = e.rawY - startY
                    // Moves of 4dp or less still count as a tap on release.
                    if (abs(dy) > dpi(4)) moved = true
                    var ty = startTy + dy                                     // 只允许上滑关闭
                    if (ty > 0f) ty = IosPhysics.rubberBand(ty, dpi(60).toFloat())
                    card.springSnap(ViewProperty.TRANSLATION_Y, ty)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // A unit of 1000 gives vy in pixels per second, with negative meaning upward.
                    tracker!!.computeCurrentVelocity(1000)
                    val vy = tracker!!.yVelocity
                    tracker!!.recycle(); tracker = null
                    card.springTo(ViewProperty.SCALE, 1f, IosSpring.pressUp)
                    // With a height of 240px the threshold is -120: a card at -40 for which
                    // project(vy) returns -100 lands at -140 and is dismissed.
                    val projected = card.translationY + IosPhysics.project(vy)
                    val dismissY = -card.height / 2f
                    // A CANCEL never counts as a tap, even without movement; it falls through to
                    // the fling or snap-back branches.
                    if (!moved && e.actionMasked == MotionEvent.ACTION_UP) {
                        hide(0f); onClick?.invoke()                           // 轻点 → 触发点击
                    } else if (projected < dismissY) {
                        hide(vy)                                              // 上滑收起
                    } else {
                        // The card springs back to rest, carrying the release velocity, and a full
                        // durationMs timer restarts.
                        card.springTo(ViewProperty.TRANSLATION_Y, 0f, IosSpring.snappy, vy)
                        card.postDelayed(autoHide, durationMs)
                    }
                }
            }
            return true
        }

        private fun abs(v: Float): Float = Math.abs(v)
    }

    companion object {
        /**
         * Leaves avatar and durationMs at their defaults.
         */
        fun show(anchor: View, title: String, text: String, onClick: (() -> Unit)? = null): IosBanner =
            IosBanner(anchor, title, text, onClick = onClick).show()
    }
}
