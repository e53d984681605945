package org.dalratra.anim.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.max
import org.dalratra.anim.IosAnimation
import org.dalratra.anim.IosSpring
import org.dalratra.anim.effects.iosBounce
import org.dalratra.anim.effects.scaleOnLayer
import org.dalratra.anim.haptics.IosHaptics
import org.dalratra.anim.internal.dp
import org.dalratra.anim.spring.Spring
import org.dalratra.anim.spring.ViewProperty
import org.dalratra.anim.spring.springSnap
import org.dalratra.anim.spring.springTo

/**
 * An iOS-style context menu — a long-press lifts the pressed element into a sharp
 * preview, dims the surroundings with a blurred backdrop, slides an emoji-reaction
 * capsule above it, and fans the action list below as a frosted pane of rounded
 * rows. Choosing an item collapses the menu and settles the element back.
 *
 * Long-press a card and immediately slide onto a reaction — the drag-scrub
 * interaction iOS uses, done with plain touch events.
 */
class IosContextMenu(
    private val anchor: View,
    private val actions: List<IosAction>,
    private val reactions: List<String> = emptyList(),
    private val onReaction: ((String) -> Unit)? = null,
) : IosOverlay(anchor) {

    private val backdrop = View(context)
    private val preview = ViewProxy(context, anchor)
    private val menu = LinearLayout(context)
    private val reactionBar = LinearLayout(context)
    private val emojiViews = ArrayList<TextView>()
    private val tracker = SlideSelectTracker { far -> finish(far.action, null) }

    private var originX = 0f
    private var originY = 0f
    private var startScale = 1f
    private var dismissing = false
    private var hoveredEmoji: TextView? = null
    private val hostLoc = IntArray(2)      // host's top-left in screen space
    private val tmpLoc = IntArray(2)

    /**
     * Present the menu over [anchor]. [fromScale] is the anchor's scale at
     * hand-off (e.g. after a long-press shrink), so the lift-off picks up where
     * the press left off instead of snapping.
     */
    fun show(fromScale: Float = 1f): IosContextMenu {
        startScale = fromScale
        // The anchor is reset to rest scale before its location is read. The preview starts from
        // startScale instead, and the anchor reappears at 1 when it is handed back.
        anchor.springSnap(ViewProperty.SCALE, 1f)

        val loc = IntArray(2).also { anchor.getLocationOnScreen(it) }
        host.getLocationOnScreen(hostLoc)
        originX = (loc[0] - hostLoc[0]).toFloat()
        originY = (loc[1] - hostLoc[1]).toFloat()

        val insets = systemInsets
        val screenW = host.width
        val screenH = host.height
        val gap = dpi(10)
        val margin = dpi(8)

        // Layer 0 — the backdrop blurs the full app content.
        val corner = context.dp(22f)
        backdrop.background = BackdropDrawable(
            backdrop, root, BackdropSnapshot(host, corner), Color.argb(46, 0, 0, 0),
        )
        root.addView(backdrop, FrameLayout.LayoutParams(-1, -1))

        // The menu pane — built (and measured) first so the scrub tracker has
        // its rows and geometry before anything is shown.
        menu.orientation = LinearLayout.VERTICAL
        menu.background = GradientDrawable().apply {
            setColor(Color.argb(242, 246, 246, 246))
            cornerRadius = context.dp(13f)
        }
        menu.clipToOutline = true
        menu.elevation = context.dp(12f)
        actions.forEachIndexed { i, action ->
            if (i > 0) menu.addView(hairline(context))
            ActionRowView(context, action, ActionRowView.Kind.MENU)
                .also { tracker.rows += it }
                .let { menu.addView(it) }
        }
        // The menu consumes every event, so touches on it never reach the root's tap-outside
        // dismissal.
        menu.setOnTouchListener { _, ev ->
            tracker.onTouch(ev.actionMasked, ev.rawX, ev.rawY)
            true
        }
        val barW = dpi(250)
        menu.measure(
            View.MeasureSpec.makeMeasureSpec(barW, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(screenH, View.MeasureSpec.AT_MOST),
        )
        // With no actions the height is forced to 0, so no menu space or gap is reserved and the
        // pane is never added.
        val menuH = if (actions.isEmpty()) 0 else menu.measuredHeight

        val hasBar = reactions.isNotEmpty()
        val barH = if (hasBar) dpi(52) else 0
        if (hasBar) buildReactionBar()

        val anchorW = anchor.width
        val anchorH = anchor.height
        val top = insets.top + margin
        val bottom = screenH - insets.bottom - margin
        val needed = (if (barH > 0) barH + gap else 0) + anchorH + (if (menuH > 0) menuH + gap else 0)
        var previewScale = 1f
        val previewTop: Float
        // When the stack of bar, preview and menu is taller than the space between the insets, the
        // preview shrinks to fit. For example, with 600 px available, a 62 px bar plus gap, a 310
        // px menu plus gap and a 400 px anchor, the scale is (600 − 62 − 310) / 400 = 0.57. The
        // scale never goes below 0.30. In the other branch the stack fits, so the coerceIn bounds
        // are never inverted.
        if (needed > bottom - top) {
            previewScale = ((bottom - top - (if (barH > 0) barH + gap else 0) - (if (menuH > 0) menuH + gap else 0))
                .toFloat() / anchorH).coerceIn(0.30f, 1f)
            previewTop = (top + (if (barH > 0) barH + gap else 0)).toFloat() - anchorH * (1f - previewScale) / 2f
        } else {
            // Keep the lifted element where it was if the stacked block fits.
            previewTop = originY.coerceIn(
                (top + (if (barH > 0) barH + gap else 0)).toFloat(),
                (bottom - (if (menuH > 0) menuH + gap else 0) - anchorH).toFloat(),
            )
        }
        val previewVisualH = anchorH * previewScale
        // The preview scales about its centre, so its visual top sits half the lost height below
        // previewTop. At anchorH 400 and scale 0.57, that is 400 × 0.43 / 2 = 86 px lower.
        val centered = previewTop + (anchorH - previewVisualH) / 2f

        // Layer 1 — the previewed element. Scales about its centre, while
        // translationY moves it to previewTop.
        val previewLp = FrameLayout.LayoutParams(anchorW, anchorH).apply {
            // The preview is laid out at the anchor's original spot. All movement goes through
            // translationY, so dismiss only has to spring it back to 0.
            leftMargin = originX.toInt(); topMargin = originY.toInt()
        }
        preview.layoutParams = previewLp
        root.addView(preview)

        // If the anchor's centre lies right of the host's centre, the menu and bar align to the
        // anchor's right edge and pivot from that corner.
        val rightAligned = originX + anchorW / 2f > screenW / 2f
        // coerceIn needs the host to be at least barW + 2 × margin wide, or its bounds invert and
        // it throws.
        val left = if (rightAligned) {
            (originX + anchorW - barW).coerceIn(margin.toFloat(), (screenW - margin - barW).toFloat())
        } else {
            originX.coerceIn(margin.toFloat(), (screenW - margin - barW).toFloat())
        }
        val menuVisualTop = centered + previewVisualH + gap

        if (menuH > 0) {
            val lp = FrameLayout.LayoutParams(barW, menuH).apply {
                leftMargin = left.toInt(); topMargin = menuVisualTop.toInt()
            }
            root.addView(menu, lp)
            menu.pivotX = if (rightAligned) barW.toFloat() else 0f
            menu.pivotY = 0f
        }
        if (barH > 0) {
            reactionBar.measure(
                0, View.MeasureSpec.makeMeasureSpec(barH, View.MeasureSpec.EXACTLY),
            )
            // Capping the bar at screenW − 2 × margin keeps the bleft bounds from inverting.
            val barWMeasured = reactionBar.measuredWidth.coerceAtMost(screenW - 2 * margin)
            val bleft = if (rightAligned) {
                (originX + anchorW - barWMeasured).coerceIn(margin.toFloat(),
                    (screenW - margin - barWMeasured).toFloat())
            } else {
                originX.coerceIn(margin.toFloat(), (screenW - margin - barWMeasured).toFloat())
            }
            val lp = FrameLayout.LayoutParams(barWMeasured, barH).apply {
                // The bar sits one gap above the preview's visual top, and pivotY at its bottom
                // makes it grow upward from the preview.
                leftMargin = bleft.toInt(); topMargin = (centered - gap - barH).toInt()
            }
            root.addView(reactionBar, lp)
            reactionBar.pivotX = if (rightAligned) barWMeasured.toFloat() else 0f
            reactionBar.pivotY = barH.toFloat()
        }

        // A tap outside the menu dismisses it.
        root.setOnTouchListener { _, ev ->
            if (ev.actionMasked == MotionEvent.ACTION_UP) dismiss()
            true
        }

        attach()
        IosHaptics.impact(anchor, IosHaptics.Impact.MEDIUM)

        // Present from the current pressed scale so the handoff is seamless.
        anchor.alpha = 0f
        // The anchor is hidden in place, but the proxy still shows it because View.draw does not
        // apply the view's own alpha. The backdrop is snapped to zero first so it always fades in
        // from transparent.
        backdrop.springSnap(ViewProperty.ALPHA, 0f)
        backdrop.springTo(ViewProperty.ALPHA, 1f, IosSpring.smooth)
        preview.springSnap(ViewProperty.SCALE, startScale)
        preview.springTo(ViewProperty.SCALE, previewScale, IosSpring.menu)
        preview.springTo(ViewProperty.TRANSLATION_Y, previewTop - originY, IosSpring.menu)
        if (menuH > 0) {
            menu.springSnap(ViewProperty.SCALE, 0.25f)
            menu.springSnap(ViewProperty.ALPHA, 0f)
            menu.scaleOnLayer(1f, IosSpring.menu)
            menu.springTo(ViewProperty.ALPHA, 1f, IosSpring.smooth)
        }
        if (barH > 0) {
            reactionBar.springSnap(ViewProperty.SCALE, 0.40f)
            reactionBar.springSnap(ViewProperty.ALPHA, 0f)
            reactionBar.springTo(ViewProperty.SCALE, 1f, IosSpring.menu)
            reactionBar.springTo(ViewProperty.ALPHA, 1f, IosSpring.smooth)
            emojiViews.forEachIndexed { i, e ->
                e.springSnap(ViewProperty.SCALE, 0.2f)
                e.springSnap(ViewProperty.TRANSLATION_Y, context.dp(10f))
                // Emojis pop in one after another, 18 ms apart before IosAnimation.duration; for
                // example, the fifth starts at 72 ms.
                e.postDelayed({
                    e.scaleOnLayer(1f, IosSpring.bouncy)
                    e.springTo(ViewProperty.TRANSLATION_Y, 0f, IosSpring.bouncy)
                }, IosAnimation.duration(i * 18L))
            }
        }
        return this
    }

    private fun buildReactionBar() {
        reactionBar.orientation = LinearLayout.HORIZONTAL
        reactionBar.gravity = Gravity.CENTER_VERTICAL
        reactionBar.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = context.dp(26f)
        }
        reactionBar.elevation = context.dp(10f)
        reactionBar.setPadding(dpi(6), 0, dpi(6), 0)
        for (emoji in reactions) {
            val view = TextView(context).apply {
                text = emoji
                textSize = 28f
                gravity = Gravity.CENTER
                setOnClickListener { finish(null, emoji) }
            }
            emojiViews += view
            reactionBar.addView(view, LinearLayout.LayoutParams(dpi(44), dpi(52)))
        }
    }

    // ── Drag-scrub entry points (called by the long-press attach helper) ─────

    /** Feeds a continuing gesture in screen-space raw coordinates to the reaction bar and the menu rows. */
    fun onDragTouch(actionMasked: Int, rawX: Float, rawY: Float) {
        // Once dismissal starts, further drag events are ignored.
        if (dismissing) return
        // Reaction bar takes precedence when the finger is over it.
        val emoji = emojiAt(rawX, rawY)
        // The hover scale and haptic tick fire only when the finger enters a different emoji, not
        // on every move.
        if (emoji !== hoveredEmoji) {
            hoveredEmoji?.scaleOnLayer(1f, IosSpring.snappy)
            emoji?.let {
                it.scaleOnLayer(1.4f, IosSpring.snappy)
                IosHaptics.selection(it)
            }
            hoveredEmoji = emoji
        }
        // An UP over an emoji commits the reaction without reaching the tracker. Any other event
        // goes to the row tracker, with DOWN reported as MOVE because the scrub continues a press
        // that began before the menu existed.
        if (actionMasked == MotionEvent.ACTION_UP && emoji != null) {
            finish(null, emoji.text.toString())
            return
        }
        // Reuse the tracker for row highlight and selection.
        tracker.onTouch(
            if (actionMasked == MotionEvent.ACTION_DOWN) MotionEvent.ACTION_MOVE else actionMasked,
            rawX, rawY,
        )
    }

    private fun emojiAt(rawX: Float, rawY: Float): TextView? {
        for (e in emojiViews) {
            e.getLocationOnScreen(tmpLoc)
            // The hit area reaches 12 dp above and below each emoji but not sideways, so
            // neighbouring emojis never overlap.
            if (rawX >= tmpLoc[0] && rawX < tmpLoc[0] + e.width &&
                rawY >= tmpLoc[1] - dpi(12) && rawY < tmpLoc[1] + e.height + dpi(12)
            ) return e
        }
        return null
    }

    private fun finish(action: IosAction?, reaction: String?) {
        if (reaction != null) {
            // With duplicate reaction strings, only the first matching view bounces.
            emojiViews.firstOrNull { it.text == reaction }?.let { it.iosBounce(0.25f) }
        }
        // Handlers run only after the preview has landed and the overlay is detached.
        dismiss {
            action?.handler?.invoke()
            reaction?.let { onReaction?.invoke(it) }
        }
    }

    override fun dismiss() = dismiss(null)

    private fun dismiss(then: (() -> Unit)?) {
        // A second dismiss while one is running is ignored, along with its callback, so only the
        // first choice is delivered.
        if (!isShowing || dismissing) return
        dismissing = true
        root.setOnTouchListener { _, _ -> true } // swallow strays mid-dismiss
        val out = Spring.of(0.25f, 1f)
        menu.scaleOnLayer(0.30f, out)
        menu.springTo(ViewProperty.ALPHA, 0f, out)
        reactionBar.springTo(ViewProperty.SCALE, 0.5f, out)
        reactionBar.springTo(ViewProperty.ALPHA, 0f, out)
        backdrop.springTo(ViewProperty.ALPHA, 0f, IosSpring.smooth)

        // Collapse the preview back to its source and hand the anchor back
        // once it re-lands.
        preview.springTo(ViewProperty.SCALE, 1f, IosSpring.navigation)
        preview.springTo(ViewProperty.TRANSLATION_Y, 0f, IosSpring.navigation) {
            anchor.alpha = 1f
            detach()
            then?.invoke()
        }
    }

    companion object {
        /**
         * Wires [view] so a long-press opens an [IosContextMenu] and a
         * following drag scrubs it — the gesture iOS uses. Short taps still
         * click; cancelled presses relax back; [build] returning null vetoes
         * the menu (e.g. nothing actionable under this view).
         */
        fun attach(view: View, build: (View) -> IosContextMenu?) {
            val slop = ViewConfiguration.get(view.context).scaledTouchSlop
            // The long-press delay is capped at 450 ms even if the system timeout is longer.
            val delay = ViewConfiguration.getLongPressTimeout().toLong().coerceAtMost(450L)
            var pressing = false
            var downX = 0f; var downY = 0f
            var active: IosContextMenu? = null
            // The shrink starts 90 ms into the press, so quick taps never dip
            // the view.
            val press = Spring.of(0.9f, 1f)
            // The shrink is skipped if the press already ended before the 90 ms mark.
            val shrink = Runnable { if (pressing) view.springTo(ViewProperty.SCALE, 0.94f, press) }
            val open = Runnable {
                // Movement or release may clear pressing before this runs, in which case the menu
                // is not opened.
                if (!pressing) return@Runnable
                pressing = false
                val menu = build(view)
                if (menu == null) {
                    view.springTo(ViewProperty.SCALE, 1f, IosSpring.pressUp)
                } else {
                    // From now on THIS view owns the stream.
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                    // The menu lifts off from the view's current, possibly shrunk, scale.
                    active = menu.show(fromScale = view.scaleX)
                }
            }
            fun relax() {
                pressing = false
                view.removeCallbacks(shrink)
                view.removeCallbacks(open)
                view.springTo(ViewProperty.SCALE, 1f, IosSpring.pressUp)
            }
            view.setOnTouchListener { _, ev ->
                active?.let { menu ->
                    menu.onDragTouch(ev.actionMasked, ev.rawX, ev.rawY)
                    // The menu receives the rest of the gesture; after UP or CANCEL the next press
                    // starts fresh.
                    if (ev.actionMasked == MotionEvent.ACTION_UP ||
                        ev.actionMasked == MotionEvent.ACTION_CANCEL
                    ) active = null
                    return@setOnTouchListener true
                }
                when (ev.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        downX = ev.x; downY = ev.y
                        pressing = true
                        view.postDelayed(shrink, 90L)
                        view.postDelayed(open, delay)
                    }
                    MotionEvent.ACTION_MOVE ->
                        if (pressing && max(abs(ev.x - downX), abs(ev.y - downY)) > slop) relax()
                    // Click only if the press was still pending, meaning no long-press fired and
                    // no slop-cancel happened.
                    MotionEvent.ACTION_UP -> { val was = pressing; relax(); if (was) view.performClick() }
                    MotionEvent.ACTION_CANCEL -> relax()
                }
                true
            }
        }
    }

    /** Renders [target] through [draw] so it can sit in the root, above the backdrop,
     *  without being re-parented. */
    private class ViewProxy(
        context: Context,
        private val target: View,
    ) : View(context) {
        // A target holding a TextureView is re-rendered every frame so a
        // playing video stays live.
        private val live = target.hasVideoSurface()

        init {
            // The proxy clips to the target's outline only when the target itself clips.
            if (target.clipToOutline) {
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        target.outlineProvider.getOutline(target, outline)
                    }
                }
                clipToOutline = true
            }
        }

        override fun onDraw(canvas: Canvas) {
            target.draw(canvas)
            // Only targets holding a TextureView are redrawn every frame; others draw once per
            // invalidation.
            if (live) postInvalidateOnAnimation()
        }

        private fun View.hasVideoSurface(): Boolean = when (this) {
            is TextureView -> true
            is ViewGroup -> (0 until childCount).any { getChildAt(it).hasVideoSurface() }
            else -> false
        }
    }
}
