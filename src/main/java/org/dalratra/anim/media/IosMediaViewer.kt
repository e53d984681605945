/*
 * Shows a full-screen overlay that pages horizontally through the items of a Source. It keeps at
 * most three page views alive around the current index and positions them all from one
 * spring-driven scroll value. Opening and closing morph a bitmap between the on-screen source tile
 * and the page's image rectangle by interpolating two MediaFrame values with a progress spring;
 * when there is no usable source view, they fall back to scale-and-fade. A gesture layer picks one
 * mode per touch sequence (paging, panning a zoomed image, pinching, or vertical drag-to-dismiss)
 * and settles it on release. show attaches the views, waits for layout, then opens; closing
 * releases pages, restores the hidden tile and status bar, detaches and calls onDismissed.
 */
package org.dalratra.anim.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.WindowCompat
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt
import org.dalratra.anim.IosSpring
import org.dalratra.anim.effects.PressStyle
import org.dalratra.anim.effects.iosPress
import org.dalratra.anim.internal.dp
import org.dalratra.anim.internal.dpi
import org.dalratra.anim.overlay.IosOverlay
import org.dalratra.anim.overlay.findActivity
import org.dalratra.anim.physics.IosPhysics
import org.dalratra.anim.spring.Spring
import org.dalratra.anim.spring.SpringAnimator
import org.dalratra.anim.spring.ViewProperty
import org.dalratra.anim.spring.springSnap
import org.dalratra.anim.spring.springTo

/**
 * Photos-style media viewer: paging pages with pinch/pan gestures,
 * a morph transition to/from the source tile, and drag-to-dismiss.
 */
class IosMediaViewer(
    anchor: View,
    private val source: Source,
    startIndex: Int,
    private val actions: List<Action> = emptyList(),
) : IosOverlay(anchor) {

    private val backdrop = View(context).apply { setBackgroundColor(Color.BLACK) }
    private val gestures = GestureLayer(context)
    private val transitionView = TransitionView(context)
    private val chrome = FrameLayout(context)
    private val topBar = LinearLayout(context)
    private val bottomBar = LinearLayout(context)
    private val counter = TextView(context)
    private val subtitle = TextView(context)

    private val pages = HashMap<Int, Page>()
    /**
     * Clamped into the valid range, so the source needs a count of at least one: with a count of
     * zero the range 0..-1 is empty and coerceIn throws.
     */
    var index = startIndex.coerceIn(0, source.count - 1)
        private set
    private var hiddenSource: View? = null
    private var restoreLightStatusBar: Boolean? = null

    private val gap = context.dp(24f)
    /**
     * Distance in pixels between neighbouring page origins. Before the gesture layer is measured
     * its width is zero and stride equals only the gap, which is why opening waits for layout and
     * onSizeChanged re-snaps the scroll.
     */
    private val stride get() = gestures.width.toFloat() + gap
    private val pagingSpring = Spring.of(0.36f, 1.0f)
    /**
     * The scroll value is in pixels, with page i resting at i * stride; every update repositions
     * the pages through layoutPages.
     */
    private val scroll = SpringAnimator(0f, pagingSpring, 0.5f) { layoutPages() }

    private val fromFrame = MediaFrame()
    private val toFrame = MediaFrame()
    private var transitionStartBackground = 1f
    /**
     * Progress runs from 0 to 1 for both opening and closing; applyTransition reads the opening
     * flag to decide how backdrop and chrome fade.
     */
    private val transition = SpringAnimator(0f, IosSpring.menu, 0.002f) { t -> applyTransition(t) }
    private var opening = true
    private var closing = false
    private var chromeVisible = true
    private val tmp = RectF()
    private val openSpring = Spring.of(0.42f, 0.86f)
    private val closeSpring = Spring.of(0.36f, 0.90f)

    var onDismissed: (() -> Unit)? = null

    class Action(val symbol: String, val onClick: (index: Int, view: View) -> Unit)

    interface PageOverlay {
        val view: View
        fun onActiveChanged(active: Boolean)
        fun release()
    }

    interface Source {
        val count: Int
        fun preview(index: Int): Bitmap?
        fun load(index: Int, onLoaded: (Bitmap) -> Unit)
        fun sourceView(index: Int): View?
        fun subtitle(index: Int): String? = null
        /**
         * By default the corner radii come from the source view only when it is a MediaTileView;
         * otherwise the morph starts with whatever sourceFrame fills in for a null result.
         */
        fun sourceCornerRadii(index: Int): FloatArray? = (sourceView(index) as? MediaTileView)?.cornerRadii
        fun onPageChanged(index: Int) {}
        fun createOverlay(index: Int, context: Context): PageOverlay? = null
    }

    inner class Page(val index: Int) {
        val container = FrameLayout(context)
        val content = FrameLayout(context)
        val image = ZoomableImageView(context)
        /**
         * When a page has an overlay, zoom is turned off for that page and the overlay view is
         * sized to the fitted image rectangle by placeOverlay.
         */
        val overlay = source.createOverlay(index, context)
        private var released = false

        init {
            container.addView(content, FrameLayout.LayoutParams(-1, -1))
            content.addView(image, FrameLayout.LayoutParams(-1, -1))
            overlay?.let { o ->
                image.zoomEnabled = false
                content.addView(o.view, FrameLayout.LayoutParams(0, 0))
                // The overlay's position depends on the content size, so it is recomputed after
                // every layout of the content.
                content.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> placeOverlay() }
            }
            // The preview is shown at once and replaced by the loaded bitmap when load calls back.
            image.bitmap = source.preview(index)
            source.load(index) { bitmap ->
                if (!released) {
                    image.bitmap = bitmap
                    placeOverlay()
                }
            }
        }

        private fun placeOverlay() {
            val o = overlay ?: return
            // Zero width means the content has not been laid out yet, so there is no fitted
            // rectangle to place the overlay on.
            if (content.width == 0) return
            image.fittedRect(tmp)
            val lp = o.view.layoutParams as FrameLayout.LayoutParams
            val w = tmp.width().roundToInt()
            val h = tmp.height().roundToInt()
            // Layout params are reassigned only when a value changed, because assigning them
            // requests a new layout, which fires the layout listener that calls this method again.
            if (lp.width != w || lp.height != h || lp.leftMargin != tmp.left.roundToInt() || lp.topMargin != tmp.top.roundToInt()) {
                lp.width = w; lp.height = h
                lp.leftMargin = tmp.left.roundToInt()
                lp.topMargin = tmp.top.roundToInt()
                o.view.layoutParams = lp
            }
        }

        /**
         * Marks the page released before removing its views, so pending load callbacks and the
         * overlay both stop acting on it.
         */
        fun release() {
            released = true
            overlay?.release()
            gestures.removeView(container)
        }
    }

    fun show(): IosMediaViewer {
        buildChrome()
        // Children are added bottom to top: black backdrop, pages, the morph bitmap, then the
        // bars, so the morph draws over the pages and the chrome over everything.
        root.addView(backdrop, FrameLayout.LayoutParams(-1, -1))
        root.addView(gestures, FrameLayout.LayoutParams(-1, -1))
        root.addView(transitionView, FrameLayout.LayoutParams(-1, -1))
        root.addView(chrome, FrameLayout.LayoutParams(-1, -1))
        // Backdrop, chrome and pages start invisible; the opening morph or fadeIn brings them up.
        backdrop.alpha = 0f
        chrome.alpha = 0f
        gestures.alpha = 0f
        ensurePages()
        updateChrome()
        attach()
        setDarkStatusBar(true)

        // Opening needs real sizes for stride and for the source tile's frame, so it runs now only
        // if the root is laid out with no pending layout; otherwise a one-shot listener starts it
        // after the next layout.
        if (root.isLaidOut && !root.isLayoutRequested) startOpening()
        else root.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                root.removeOnLayoutChangeListener(this)
                startOpening()
            }
        })
        return this
    }

    /**
     * An external dismiss closes with zero velocity, the same as the close button.
     */
    override fun dismiss() = close(0f)

    private fun startOpening() {
        // Puts the current page at translation zero before anything is drawn.
        scroll.snapTo(index * stride)
        val thumb = source.preview(index)
        hideSource(index)
        // The morph needs both a preview bitmap and a visible, on-screen source view. The target
        // is the bitmap fitted inside the whole gesture area with square corners.
        // transitionStartBackground is set to 0 so the start of the close path reads a dark-free
        // state.
        if (thumb != null && sourceFrame(index, thumb, fromFrame)) {
            tmp.set(0f, 0f, gestures.width.toFloat(), gestures.height.toFloat())
            MediaGeometry.fitCenter(thumb.width, thumb.height, tmp, toFrame.image)
            toFrame.clip.set(toFrame.image)
            toFrame.radii.fill(0f)
            transitionView.bitmap = thumb
            transitionView.visibility = View.VISIBLE
            transitionStartBackground = 0f
            transition.snapTo(0f)
            // finishOpening runs only if the spring reached its end; an interrupted opening is
            // finished by close instead.
            transition.animateTo(1f, openSpring, 0f) { if (it) finishOpening() }
        } else fadeIn()
    }

    private fun fadeIn() {
        // Fallback open: pages grow from 92% to full size while pages, backdrop and chrome fade
        // in.
        gestures.springSnap(ViewProperty.SCALE, 0.92f)
        gestures.springTo(ViewProperty.SCALE, 1f, openSpring)
        gestures.springTo(ViewProperty.ALPHA, 1f, IosSpring.smooth) { if (it) finishOpening() }
        backdrop.springTo(ViewProperty.ALPHA, 1f, IosSpring.smooth)
        chrome.springTo(ViewProperty.ALPHA, 1f, IosSpring.smooth)
    }

    /**
     * In the morph path the pages stay at alpha 0 for the whole animation and appear only here, in
     * the same frame the morph bitmap is hidden. The current page's overlay is activated only
     * after opening ends.
     */
    private fun finishOpening() {
        opening = false
        gestures.alpha = 1f
        transitionView.visibility = View.GONE
        transitionView.bitmap = null
        pages[index]?.overlay?.onActiveChanged(true)
    }

    /**
     * Guards against a second close and against closing a viewer that is not showing. Picks one of
     * three exits: reverse a morph that is still opening, morph the current page back to its tile,
     * or shrink and fade.
     */
    private fun close(velocityY: Float) {
        if (closing || !isShowing) return
        closing = true
        val wasOpening = opening
        opening = false
        pages[index]?.overlay?.onActiveChanged(false)
        val page = pages[index]
        // Prefers the full bitmap already loaded for the page and falls back to the preview.
        val bitmap = page?.image?.bitmap ?: source.preview(index)
        // Backdrop alpha is captured so the close fades from wherever a drag-to-dismiss left it,
        // e.g. 0.5 falls to 0 rather than jumping to 1 first.
        transitionStartBackground = backdrop.alpha
        if (wasOpening && transitionView.visibility == View.VISIBLE && bitmap != null && sourceFrame(index, bitmap, toFrame)) {
            // Interrupted opening: the morph restarts from the frame currently on screen, so there
            // is no jump.
            fromFrame.set(transitionView.frame)
            transition.snapTo(0f)
            // Both morph paths call finishClosing whatever the completion flag says, so the viewer
            // always detaches.
            transition.animateTo(1f, closeSpring, 0f) { finishClosing() }
        } else if (page != null && bitmap != null && sourceFrame(index, bitmap, toFrame)) {
            // Starts from the page image exactly as displayed, including zoom, drag offset and
            // dismiss scale.
            currentFrame(page, fromFrame)
            transitionView.bitmap = bitmap
            transitionView.visibility = View.VISIBLE
            // The pages are hidden so the image is not drawn twice while the bitmap flies back.
            gestures.visibility = View.INVISIBLE
            val dy = toFrame.clip.centerY() - fromFrame.clip.centerY()
            // The drag velocity in pixels per second is turned into progress per second by
            // dividing by the vertical distance to travel. Example: 1300 px/s over 650 px gives 2.
            // Distances under one pixel use 1 so the division cannot blow up, and a fling away
            // from the target gives a negative value that the clamp turns into 0.
            val duration = if (abs(dy) < 1f) 1f else dy
            transition.snapTo(0f)
            transition.animateTo(1f, closeSpring, (velocityY / duration).coerceIn(0f, 12f)) { finishClosing() }
        } else {
            (page?.content ?: gestures).let {
                // Shrinks to 90% of the current scale, so content already at 0.85 from a dismiss
                // drag goes to 0.765.
                it.springTo(ViewProperty.SCALE, it.scaleX * 0.9f, closeSpring)
            }
            gestures.springTo(ViewProperty.ALPHA, 0f, IosSpring.smooth) { finishClosing() }
            backdrop.springTo(ViewProperty.ALPHA, 0f, IosSpring.smooth)
            chrome.springTo(ViewProperty.ALPHA, 0f, IosSpring.smooth)
        }
    }

    /**
     * The tile is made visible again before the overlay detaches, so it reappears where the morph
     * landed.
     */
    private fun finishClosing() {
        hiddenSource?.alpha = 1f
        hiddenSource = null
        pages.values.forEach { it.release() }
        pages.clear()
        // Restores the status bar appearance saved when the viewer opened.
        setDarkStatusBar(false)
        detach()
        onDismissed?.invoke()
    }

    /**
     * Frames are interpolated with the raw progress, so spring overshoot shows in the geometry,
     * while alphas are clamped to 0..1.
     */
    private fun applyTransition(p: Float) {
        if (opening) {
            transitionView.frame.lerp(fromFrame, toFrame, p)
            val alpha = p.coerceIn(0f, 1f)
            backdrop.alpha = alpha
            chrome.alpha = alpha
        } else {
            transitionView.frame.lerp(fromFrame, toFrame, p)
            val alpha = (1f - p).coerceIn(0f, 1f)
            // On close the backdrop scales down from its captured starting alpha, and chrome may
            // only get dimmer, never brighter than after a drag.
            backdrop.alpha = transitionStartBackground * alpha
            chrome.alpha = minOf(chrome.alpha, alpha)
        }
        transitionView.invalidate()
    }

    /**
     * Fills out with the source view's rectangle in root coordinates. Returns false when there is
     * no view, it is detached, not shown, has zero width, or lies wholly outside the root. The
     * image is center-cropped into that rectangle, as a tile shows it.
     */
    private fun sourceFrame(index: Int, bitmap: Bitmap, out: MediaFrame): Boolean {
        val view = source.sourceView(index) ?: return false
        if (!view.isAttachedToWindow || !view.isShown || view.width == 0) return false
        val loc = IntArray(2)
        val rootLoc = IntArray(2)
        view.getLocationOnScreen(loc)
        // Both positions are taken on screen and subtracted, which makes the result relative to
        // the root whatever lies between them.
        root.getLocationOnScreen(rootLoc)
        val left = (loc[0] - rootLoc[0]).toFloat()
        val top = (loc[1] - rootLoc[1]).toFloat()
        out.clip.set(left, top, left + view.width * view.scaleX, top + view.height * view.scaleY)
        if (!RectF.intersects(out.clip, RectF(0f, 0f, root.width.toFloat(), root.height.toFloat()))) return false
        MediaGeometry.centerCrop(bitmap.width, bitmap.height, out.clip, out.image)
        source.sourceCornerRadii(index)?.copyInto(out.radii) ?: out.radii.fill(0f)
        return true
    }

    /**
     * Maps the image's displayed rectangle through the content's scale about its pivot, then adds
     * translations. Example: pivot 500, left 100, scale 0.8, total translation 40 gives 500 + (100
     * - 500) * 0.8 + 40 = 220. Only content adds to y, because pages move horizontally only.
     */
    private fun currentFrame(page: Page, out: MediaFrame) {
        page.image.displayRect(out.image)
        val s = page.content.scaleX
        val px = page.content.pivotX
        val py = page.content.pivotY
        val tx = page.container.translationX + page.content.translationX
        val ty = page.content.translationY
        out.image.set(
            px + (out.image.left - px) * s + tx,
            py + (out.image.top - py) * s + ty,
            px + (out.image.right - px) * s + tx,
            py + (out.image.bottom - py) * s + ty,
        )
        out.clip.set(out.image)
        tmp.set(0f, 0f, root.width.toFloat(), root.height.toFloat())
        // The clip is the image cut to the screen; if they do not overlap at all, the full image
        // rectangle is used instead.
        if (!out.clip.intersect(tmp)) out.clip.set(out.image)
        out.radii.fill(0f)
    }

    /**
     * Only one source tile is hidden at a time: the previous one is restored before the new one is
     * hidden, so the tile of the page being viewed is the gap the morph returns to.
     */
    private fun hideSource(index: Int) {
        hiddenSource?.alpha = 1f
        val view = source.sourceView(index)
        view?.alpha = 0f
        hiddenSource = view
    }

    /**
     * Does nothing without an activity window. Darkening saves the current light flag; the undo
     * call restores it only if something was saved.
     */
    private fun setDarkStatusBar(dark: Boolean) {
        val window = context.findActivity()?.window ?: return
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (dark) {
            restoreLightStatusBar = controller.isAppearanceLightStatusBars
            controller.isAppearanceLightStatusBars = false
        } else {
            restoreLightStatusBar?.let { controller.isAppearanceLightStatusBars = it }
        }
    }

    private fun ensurePages() {
        // Wants the current page and its immediate neighbours that exist, e.g. index 0 of 5 gives
        // pages 0 and 1. Pages outside that window are released, and missing ones are created and
        // added.
        val wanted = (index - 1..index + 1).filter { it in 0 until source.count }
        pages.keys.filter { it !in wanted }.forEach { pages.remove(it)?.release() }
        wanted.forEach { i ->
            if (!pages.containsKey(i)) {
                val page = Page(i)
                pages[i] = page
                gestures.addView(page.container, FrameLayout.LayoutParams(-1, -1))
            }
        }
        layoutPages()
    }

    private fun layoutPages() {
        // Each page sits at its index times stride minus the scroll, e.g. page 2 with stride 1060
        // and scroll 1060 has translation 1060: one page to the right.
        pages.forEach { (index, page) -> page.container.translationX = index * stride - scroll.value }
    }

    /**
     * Deactivates the old page's overlay at once. The new one is activated only when the paging
     * spring settles, in settlePaging.
     */
    private fun selectPage(newIndex: Int) {
        if (newIndex == index) return
        pages[index]?.overlay?.onActiveChanged(false)
        index = newIndex
        hideSource(index)
        ensurePages()
        updateChrome()
        source.onPageChanged(index)
    }

    private fun buildChrome() {
        // Top padding includes the status bar inset and bottom padding the navigation inset, so
        // the buttons clear the system bars.
        val insets = systemInsets
        topBar.orientation = LinearLayout.HORIZONTAL
        topBar.gravity = Gravity.CENTER_VERTICAL
        topBar.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.argb(140, 0, 0, 0), Color.TRANSPARENT))
        val barPadding = context.dpi(8f)
        topBar.setPadding(barPadding, insets.top, barPadding, context.dpi(18f))
        topBar.addView(chromeButton("✕") { close(0f) }, LinearLayout.LayoutParams(context.dpi(44f), context.dpi(44f)))
        val texts = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }
        counter.setTextColor(Color.WHITE)
        counter.textSize = 17f
        counter.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        subtitle.setTextColor(Color.argb(190, 255, 255, 255))
        subtitle.textSize = 13f
        texts.addView(counter)
        texts.addView(subtitle)
        topBar.addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
        // An empty view as wide as the close button balances the row, so the title block stays
        // centered.
        topBar.addView(View(context), LinearLayout.LayoutParams(context.dpi(44f), context.dpi(44f)))
        chrome.addView(topBar, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))

        // The bottom bar is built and added only when there are actions; every action button takes
        // an equal share of the width.
        if (actions.isNotEmpty()) {
            bottomBar.orientation = LinearLayout.HORIZONTAL
            bottomBar.gravity = Gravity.CENTER_VERTICAL
            bottomBar.background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(Color.argb(140, 0, 0, 0), Color.TRANSPARENT))
            bottomBar.setPadding(context.dpi(8f), context.dpi(18f), context.dpi(8f), insets.bottom + context.dpi(4f))
            actions.forEach { action ->
                bottomBar.addView(chromeButton(action.symbol) { action.onClick(index, it) }, LinearLayout.LayoutParams(0, context.dpi(48f), 1f))
            }
            chrome.addView(bottomBar, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        }
    }

    private fun chromeButton(symbol: String, onClick: (View) -> Unit): TextView =
        TextView(context).apply {
            text = symbol
            textSize = 22f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setOnClickListener { onClick(it) }
            iosPress(PressStyle.HIGHLIGHT)
        }

    private fun updateChrome() {
        // The counter is empty for a single item; otherwise it shows a one-based position, e.g.
        // index 2 of 5 shows 3 and 5.
        counter.text = if (source.count > 1) "${index + 1} из ${source.count}" else ""
        val text = source.subtitle(index)
        subtitle.text = text
        subtitle.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Hidden bars fade out and slide 12dp outward: the top bar up and the bottom bar down.
     */
    private fun toggleChrome() {
        chromeVisible = !chromeVisible
        val alpha = if (chromeVisible) 1f else 0f
        val offset = if (chromeVisible) 0f else context.dp(12f)
        topBar.springTo(ViewProperty.ALPHA, alpha, IosSpring.smooth)
        topBar.springTo(ViewProperty.TRANSLATION_Y, -offset, IosSpring.smooth)
        bottomBar.springTo(ViewProperty.ALPHA, alpha, IosSpring.smooth)
        bottomBar.springTo(ViewProperty.TRANSLATION_Y, offset, IosSpring.smooth)
    }

    private enum class Mode { NONE, PAGING, PAN, DISMISS, PINCH }

    /**
     * Holds all touch handling for the pages. It consumes every event, and swallows them without
     * acting while opening or closing.
     */
    private inner class GestureLayer(context: Context) : FrameLayout(context) {

        private var mode = Mode.NONE
        private var lastX = 0f
        private var lastY = 0f
        private var downX = 0f
        private var downY = 0f
        private var dismissX = 0f
        private var dismissY = 0f
        private var panOverflow = 0f
        /**
         * Unclamped scroll position that follows the finger; the shown scroll is this value passed
         * through the rubber-band clamp, so reversing direction past an edge tracks the finger.
         */
        private var rawScroll = 0f
        private val slop = ViewConfiguration.get(context).scaledTouchSlop
        private var velocityTracker: VelocityTracker? = null
        private var lastFocusX = 0f
        private var lastFocusY = 0f
        /**
         * Set when settlePaging changes the page, so the new overlay is activated once the scroll
         * comes to rest.
         */
        private var activationPending = false

        private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                // A pinch starts only on a page whose zoom is enabled. Any paging or dismiss
                // already running is settled first.
                pages[index]?.image ?: return false
                if (!pages[index]!!.image.zoomEnabled) return false
                leaveMode()
                mode = Mode.PINCH
                lastFocusX = detector.focusX
                lastFocusY = detector.focusY
                return true
            }

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val image = pages[index]?.image ?: return false
                // The focus x is shifted by the page's translation to get coordinates inside the
                // page.
                image.zoomBy(detector.scaleFactor, detector.focusX - pages[index]!!.container.translationX, detector.focusY)
                // Movement of the pinch focus also pans, so a two-finger drag moves the image
                // while scaling it.
                image.panBy(detector.focusX - lastFocusX, detector.focusY - lastFocusY)
                lastFocusX = detector.focusX
                lastFocusY = detector.focusY
                return true
            }
        })

        private val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                toggleChrome()
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                val page = pages[index] ?: return false
                page.image.toggleZoom(e.x - page.container.translationX, e.y)
                return true
            }
        })

        override fun onTouchEvent(e: MotionEvent): Boolean {
            if (opening || closing) return true
            val tracker = velocityTracker ?: VelocityTracker.obtain().also { velocityTracker = it }
            tracker.addMovement(e)
            scaleDetector.onTouchEvent(e)
            // Taps are not tracked during a pinch, so lifting the fingers is not read as a tap or
            // double tap.
            if (mode != Mode.PINCH) tapDetector.onTouchEvent(e)

            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.x
                    downY = e.y
                    lastX = e.x
                    lastY = e.y
                    mode = Mode.NONE
                    panOverflow = 0f
                    // Touching while the pages are still settling stops the spring and continues
                    // paging from where it stopped.
                    if (scroll.isRunning) {
                        scroll.stop()
                        rawScroll = scroll.value
                        mode = Mode.PAGING
                    }
                }
                MotionEvent.ACTION_POINTER_UP -> {
                    // When pointer 0 lifts, the remaining finger is at index 1, otherwise at 0.
                    // The down point is reset to it so slop and deltas do not jump; with two
                    // pointers a pinch ends here.
                    val remaining = e.actionIndex == 0
                    lastX = e.getX(if (remaining) 1 else 0)
                    lastY = e.getY(if (remaining) 1 else 0)
                    downX = lastX
                    downY = lastY
                    if (mode == Mode.PINCH && e.pointerCount == 2) {
                        pages[index]?.image?.endGesture()
                        mode = Mode.NONE
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    if (mode == Mode.PINCH) return true
                    val x = e.getX(0)
                    val y = e.getY(0)
                    val dx = x - lastX
                    val dy = y - lastY
                    lastX = x
                    lastY = y
                    // The first move beyond the touch slop decides the mode for the rest of the
                    // sequence, from the total offset since down.
                    if (mode == Mode.NONE && hypot(x - downX, y - downY) > slop) startMode(x - downX, y - downY)
                    when (mode) {
                        Mode.PAGING -> scrollBy(-dx)
                        Mode.DISMISS -> dragDismiss(dx, dy)
                        Mode.PAN -> pan(dx, dy)
                        else -> {}
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Velocity in pixels per second; a cancelled gesture settles with zero
                    // velocity. The tracker is recycled so each sequence gets a fresh one.
                    tracker.computeCurrentVelocity(1000)
                    val cancel = e.actionMasked == MotionEvent.ACTION_CANCEL
                    val vx = if (cancel) 0f else tracker.xVelocity
                    val vy = if (cancel) 0f else tracker.yVelocity
                    tracker.recycle()
                    velocityTracker = null
                    when (mode) {
                        Mode.PAGING -> settlePaging(vx)
                        Mode.DISMISS -> releaseDismiss(vx, vy)
                        Mode.PAN -> pages[index]?.image?.endGesture(vx, vy)
                        Mode.PINCH -> pages[index]?.image?.endGesture()
                        Mode.NONE -> {}
                    }
                    mode = Mode.NONE
                }
            }
            return true
        }

        /**
         * A zoomed image always pans. Otherwise the larger axis wins, e.g. dx 30 and dy 10 pages,
         * dx 10 and dy 30 starts a dismiss drag from the content's current offset.
         */
        private fun startMode(dx: Float, dy: Float) {
            val page = pages[index] ?: return
            mode = when {
                page.image.isZoomed -> Mode.PAN
                abs(dx) > abs(dy) -> {
                    rawScroll = scroll.value
                    Mode.PAGING
                }
                else -> {
                    dismissX = page.content.translationX
                    dismissY = page.content.translationY
                    Mode.DISMISS
                }
            }
        }

        private fun leaveMode() {
            when (mode) {
                Mode.PAGING -> settlePaging(0f)
                Mode.DISMISS -> releaseDismiss(0f, 0f)
                else -> {}
            }
            mode = Mode.NONE
        }

        private fun pan(dx: Float, dy: Float) {
            val page = pages[index] ?: return
            val overflow = page.image.panBy(dx, dy)
            // Movement the zoomed image cannot absorb at its edge accumulates; any fully absorbed
            // step resets it. Once it exceeds the slop, the gesture becomes paging and carries
            // that leftover into the scroll.
            panOverflow = if (overflow == 0f) 0f else panOverflow + overflow
            if (abs(panOverflow) > slop) {
                mode = Mode.PAGING
                rawScroll = scroll.value
                scrollBy(-panOverflow)
                panOverflow = 0f
            }
        }

        private fun scrollBy(delta: Float) {
            rawScroll += delta
            val max = (source.count - 1) * stride
            // Allowed range is 0 to (count - 1) * stride, e.g. 3 items with stride 1060 gives
            // 0..2120; beyond it the clamp adds rubber-band resistance scaled by the width.
            scroll.snapTo(IosPhysics.rubberBandClamp(rawScroll, 0f, max, width.toFloat()))
        }

        private fun settlePaging(vx: Float) {
            val position = scroll.value
            // The scroll grows when the finger moves left, so the release speed for the scroll is
            // the negated finger velocity.
            val release = -vx
            val ideal = (position + IosPhysics.project(release, 0.990f)) / stride
            // The landing page is the projected position in pages, rounded, then held within one
            // page of the current index and inside the item range. Example: position 1200,
            // projection 300, stride 1060 gives 1.415, which rounds to page 1.
            val target = ideal.roundToInt().coerceIn(index - 1, index + 1).coerceIn(0, source.count - 1)
            val oldIndex = index
            selectPage(target)
            if (oldIndex != target) activationPending = true
            scroll.animateTo(target * stride, pagingSpring, release) { finished ->
                if (finished && target == index) {
                    pages.forEach { (pageIndex, page) -> if (pageIndex != index) page.image.resetZoom() }
                    if (activationPending) {
                        activationPending = false
                        pages[index]?.overlay?.onActiveChanged(true)
                    }
                }
            }
        }

        private fun dragDismiss(dx: Float, dy: Float) {
            val page = pages[index] ?: return
            dismissX += dx
            dismissY += dy
            // Progress is vertical offset over half the height. Example: 200 px on an 800 px layer
            // gives 0.5: scale 0.85, backdrop 0.5 and chrome 1 - 1.25 clamped to 0.
            val progress = (abs(dismissY) / (height * 0.5f)).coerceIn(0f, 1f)
            page.content.springSnap(ViewProperty.TRANSLATION_X, dismissX)
            page.content.springSnap(ViewProperty.TRANSLATION_Y, dismissY)
            page.content.springSnap(ViewProperty.SCALE, 1f - 0.3f * progress)
            backdrop.springSnap(ViewProperty.ALPHA, 1f - progress)
            chrome.springSnap(ViewProperty.ALPHA, (1f - progress * 2.5f).coerceIn(0f, 1f))
        }

        private fun releaseDismiss(vx: Float, vy: Float) {
            val page = pages[index] ?: return
            // Dismisses after 110dp of vertical drag, or on a fast fling that points the same way
            // as the drag, or any way if there is no drag offset; otherwise everything springs
            // back.
            val distance = abs(dismissY) > context.dp(110f)
            val flung = abs(vy) > context.dp(650f) && (dismissY == 0f || dismissY * vy > 0f)
            if (distance || flung) close(vy) else {
                page.content.springTo(ViewProperty.TRANSLATION_X, 0f, IosSpring.snappy, vx)
                page.content.springTo(ViewProperty.TRANSLATION_Y, 0f, IosSpring.snappy, vy)
                page.content.springTo(ViewProperty.SCALE, 1f, IosSpring.snappy)
                backdrop.springTo(ViewProperty.ALPHA, 1f, IosSpring.smooth)
                chrome.springTo(ViewProperty.ALPHA, 1f, IosSpring.smooth)
            }
        }

        /**
         * Keeps the current page aligned when the width, and so the stride, changes.
         */
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            scroll.snapTo(index * stride)
        }
    }

    /**
     * Draws the morph bitmap into the frame that applyTransition updates; draws nothing while no
     * bitmap is set.
     */
    private class TransitionView(context: Context) : View(context) {
        var bitmap: Bitmap? = null
        val frame = MediaFrame()
        private val renderer = MediaFrameRenderer()
        override fun onDraw(canvas: Canvas) {
            val source = bitmap ?: return
            renderer.draw(canvas, source, frame)
        }
    }
}
