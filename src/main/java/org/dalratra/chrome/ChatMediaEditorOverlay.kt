/*
 * Runs a full-screen editor over a list of picked media, with one swipeable card per item and
 * photo tools for filters, tone sliders, rotation, crop and reset. show() builds a Page per item,
 * restoring a saved original and edit state where one exists, and loads each source bitmap through
 * ChatPhotoStore. Previews, filter thumbnails, bitmap recycling and the final export all run on
 * one single-thread executor. Generation counters throw away any result that arrives after a newer
 * request. The Pager scrolls the cards, and settling on a new page refreshes the tool panel and
 * thumbnails. commit() bakes each edited photo, stores it and passes the resulting list and
 * records to the show() callback, and then close() fades out and retires every page.
 */
package org.dalratra.chrome

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import org.dalratra.anim.haptics.IosHaptics
import org.dalratra.media.AnnotatedPhoto
import org.dalratra.media.ChatMediaEditRender
import org.dalratra.media.ChatMediaEditState
import org.dalratra.media.ChatMediaEditorRecord
import org.dalratra.media.ChatMediaFilter
import org.dalratra.media.ChatPhotoStore
import org.dalratra.model.ChatPickedMedia
import org.dalratra.theme.ChatPalette
import org.dalratra.util.AndroidUtilities

/** Full-screen editor for picked media: a swipeable page per item with crop, rotate,
 *  reset and delete, plus a filters / adjustments segment. */
class ChatMediaEditorOverlay(context: Context) : FrameLayout(context) {
    /** Called with an item's key and `true` while the editor shows it, so the host can
     *  hide that tile; called with `false` once it is released. */
    var onTileHidden: ((String, Boolean) -> Unit)? = null
    /**
     * Read only by onLayout, which puts the header row at max(topGuard, 20 dp), so a new value
     * takes effect on the next layout pass.
     */
    var topGuard: Int = 0
    /**
     * Read only by onLayout, which puts the bottom of the icon row at max(bottomGuard, 12 dp)
     * above the view's bottom edge.
     */
    var bottomGuard: Int = 0

    /**
     * Pages in pager order, so index `current` and the pager's child order refer to the same item;
     * show and close empty it.
     */
    private val pages = ArrayList<Page>()
    /**
     * Set by show; every path that invokes it clears it first, so it fires at most once per
     * session, and dismiss clears it so a cancel reports nothing.
     */
    private var onFinish: ((List<ChatPickedMedia>, Map<String, ChatMediaEditorRecord>) -> Unit)? = null
    /**
     * Index of the page on screen; settleTo and deleteCurrent move it, and every per-page tool
     * acts on pages[current].
     */
    private var current = 0
    /**
     * True shows the filter strip and puts the segment pill on the left half; false shows the
     * slider stack and puts the pill on the right half.
     */
    private var filtersTab = true
    /**
     * While true, the current card renders uncropped, pager scrolling is off, the preset strip
     * replaces the segment control and the delete button is hidden.
     */
    private var cropping = false
    /**
     * Index into the preset buttons built in init; presetAspect turns it into a ratio, and 0 means
     * free-form.
     */
    private var cropPreset = 0
    /**
     * True from commit until the export result is posted back; it blocks dismiss, delete and a
     * second commit.
     */
    private var exporting = false
    /**
     * Key last reported hidden through onTileHidden, kept so close or the next show can report it
     * visible again.
     */
    private var hiddenKey: String? = null
    /**
     * Bumped by every show and close; a fade-out end action hides the view only if no later show
     * or close has bumped it meanwhile.
     */
    private var closeToken = 0
    /**
     * True from close() until its fade ends; it makes close and dismiss no-ops during the fade,
     * and show resets it.
     */
    private var closing = false
    /**
     * A single thread, so renders, thumbnail passes, recycle jobs and the export run in the order
     * they were queued; a recycle job queued after a render therefore runs after it.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Bumped by each renderThumbs call; only the pass that still matches binds its thumbnails.
     */
    private var thumbGeneration = 0

    private val pager = Pager(context)
    private val cropOverlay = CropOverlay(context)
    private val cancel = textButton("Отмена", Typeface.DEFAULT)
    private val done = textButton("Готово", Typeface.DEFAULT_BOLD)
    /**
     * Shows "n из m" through refreshTools, and stays empty when there is one page.
     */
    private val counter = TextView(context).apply {
        setTextColor(0xFFFFFFFF.toInt()); setTextSize(15f)
        gravity = Gravity.CENTER; typeface = Typeface.DEFAULT_BOLD
    }
    /**
     * Shown beside the done button while an export runs.
     */
    private val spinner = ProgressBar(context).apply { visibility = GONE }

    /**
     * The segment control is drawn as three views: the track, a half-width pill that onLayout
     * slides under the chosen tab, and the two labels on top.
     */
    private val segmentTrack = View(context)
    private val segmentPill = View(context)
    private val filtersLabel = segmentLabel("Фильтры")
    private val adjustLabel = segmentLabel("Настройка")

    private val filterStrip = HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = false }
    private val filterRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    /**
     * One cell per ChatMediaFilter.all entry, in that order; renderThumbs matches thumbnails to
     * cells by filter id.
     */
    private val filterCells = ArrayList<FilterCell>()
    private val sliderStack = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    /**
     * LinkedHashMap keeps ToneKey order; each slider runs 0..200, with 100 as the neutral value.
     */
    private val sliders = LinkedHashMap<ToneKey, SeekBar>()
    /**
     * eventTime of each slider's last ACTION_UP, used by the quick re-touch reset.
     */
    private val toneUpAt = HashMap<ToneKey, Long>()
    private val presetStrip = HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = false }
    private val presetRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    /**
     * Position in this list equals the preset index that refreshTools compares with cropPreset.
     */
    private val presetButtons = ArrayList<TextView>()

    /**
     * The four toolbar icons, which onLayout places in equal quarter-width slots.
     */
    private val deleteButton = ImageView(context)
    private val rotateButton = ImageView(context)
    private val cropButton = ImageView(context)
    private val resetButton = ImageView(context)

    /** One editable item: the original media, its edit state and its page view. The crop
     *  lives in `state.crop`, normalised to the source. */
    private class Page(val original: ChatPickedMedia, val state: ChatMediaEditState, val view: PageView) {
        // Bitmap the page renders from: a private copy when ownsSource is true, otherwise the
        // bitmap the store handed over.
        var source: Bitmap? = null
        // True only when source is a copy made by accept; only then may hold or retire recycle it.
        var ownsSource = false
        // Bumped by every render and by retire; a background render is shown only if this value
        // has not changed since it was queued.
        var generation = 0
        /** Keeps a private copy of a decoded bitmap as the source; returns the previously
         *  owned copy for the caller to recycle. */
        fun accept(bitmap: Bitmap): Bitmap? {
            // The same bitmap handed over twice, such as a cached bitmap that the full load
            // returns again, changes nothing and gives nothing back to recycle.
            if (source === bitmap) return null
            // Only a copy this page made can be given back for recycling; a shared store bitmap
            // never is.
            val previous = if (ownsSource) source else null
            // runCatching turns any throwable from copy, such as running out of memory, into null,
            // and the page then shares the given bitmap.
            val owned = runCatching {
                if (bitmap.isRecycled) null else bitmap.copy(Bitmap.Config.ARGB_8888, false)
            }.getOrNull()
            source = owned ?: bitmap
            ownsSource = owned != null
            // Shows the raw source at once with owns = false, so the PageView never recycles it;
            // render later replaces it with the edited preview.
            view.setBitmap(owned ?: bitmap, false)
            return previous
        }

        // Width-to-height ratio of the card. Videos, and photos not yet loaded, use the media's
        // own aspect clamped to 0.2..5. Example: a 4000×3000 source with rotation 1 becomes
        // 3000×4000; a crop of width 0.5 and height 1 then gives 1500/4000 = 0.375.
        fun aspect(cropped: Boolean): Float {
            if (original.isVideo) return original.aspect.coerceIn(0.2f, 5f)
            val bitmap = source ?: return original.aspect.coerceIn(0.2f, 5f)
            var orientedW = bitmap.width.toFloat()
            var orientedH = bitmap.height.toFloat()
            // rotation counts quarter turns, so an odd value stands sideways and its sides swap.
            if (state.rotation % 2 == 1) {
                val swap = orientedH
                orientedH = orientedW
                orientedW = swap
            }
            // The crop is normalised to the oriented image, so scaling each side by its fraction
            // gives the cropped size; the height check keeps the ratio from dividing by zero.
            if (cropped && state.hasCrop && state.crop.height() > 0f) {
                orientedW *= state.crop.width()
                orientedH *= state.crop.height()
            }
            return (orientedW / orientedH).coerceIn(0.1f, 10f)
        }
    }

    /** A pager page holding the rounded card with the image and the play badge; the card
     *  is placed by hand. */
    private class PageView(context: Context) : FrameLayout(context) {
        /**
         * Fills the card; the card's aspect follows the image, so little or nothing is cut off.
         */
        val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        val play = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER
            setImageBitmap(editorIcon(IconKind.PLAY, 0xFFFFFFFF.toInt()))
            visibility = GONE
        }
        // The card is laid out without a measure pass, so it sizes its children itself.
        val card: FrameLayout = object : FrameLayout(context) {
            // Both children always fill the card exactly, whatever size placeCard gave it.
            override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
                val cardWidth = right - left
                val cardHeight = bottom - top
                for (child in listOf(image, play)) {
                    child.measure(
                        MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(cardHeight, MeasureSpec.EXACTLY)
                    )
                    child.layout(0, 0, cardWidth, cardHeight)
                }
            }
        }
        /**
         * The card frame last given to placeCard, which PageView.onLayout reapplies so later
         * layout passes do not collapse the card.
         */
        private var cardL = 0; private var cardT = 0; private var cardW = 0; private var cardH = 0
        /**
         * Rendered bitmap this page must recycle when it is replaced or released; null while a
         * shared source is shown.
         */
        private var owned: Bitmap? = null

        init {
            clipChildren = false
            // Clips the image and badge to the 12 dp rounded outline set up below.
            card.clipToOutline = true
            card.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) =
                    outline.setRoundRect(0, 0, view.width, view.height, AndroidUtilities.dpf(12f))
            }
            card.setBackgroundColor(0x0FFFFFFF)
            card.addView(image)
            card.addView(play)
            addView(card)
        }

        /** Remembers the card frame so onLayout can restore it. */
        fun placeCard(left: Int, top: Int, width: Int, height: Int) {
            cardL = left; cardT = top; cardW = width; cardH = height
            // Also lays the card out at once, so a new frame shows without waiting for a layout
            // pass; invalidateOutline makes the rounded clip follow the new size.
            card.layout(left, top, left + width, top + height)
            card.invalidateOutline()
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            card.layout(cardL, cardT, cardL + cardW, cardT + cardH)
        }

        /**
         * With owns = true the bitmap becomes this page's to recycle. The previous owned bitmap is
         * recycled only after the ImageView has switched away from it, and never when the same
         * bitmap is set again.
         */
        fun setBitmap(bitmap: Bitmap, owns: Boolean) {
            val previous = owned
            image.setImageBitmap(bitmap)
            owned = if (owns) bitmap else null
            if (previous != null && previous !== bitmap && !previous.isRecycled) previous.recycle()
        }

        fun showPlay(show: Boolean) { play.visibility = if (show) VISIBLE else GONE }

        /** Clears the image and recycles the rendered bitmap this page owns. */
        fun release() {
            // Detaches the image first, so the view cannot draw the bitmap recycled on the next
            // line.
            image.setImageBitmap(null)
            owned?.let { if (!it.isRecycled) it.recycle() }
            owned = null
        }
    }

    /** Thumbnail cell of the filter strip. Owned preview recycled on rebind. */
    private class FilterCell(context: Context, val filter: ChatMediaFilter) : LinearLayout(context) {
        private val thumb = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            clipToOutline = true
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) =
                    outline.setRoundRect(0, 0, view.width, view.height, AndroidUtilities.dpf(14f))
            }
            setBackgroundColor(0x14FFFFFF)
        }
        private val label = TextView(context).apply {
            text = filter.title
            textSize = 11f
            gravity = Gravity.CENTER
            setTextColor(0x99FFFFFF.toInt())
        }
        /**
         * Last thumbnail bound to this cell; renderThumbs makes fresh thumbnails on every pass, so
         * each one belongs to the cell that shows it.
         */
        private var owned: Bitmap? = null
        init {
            orientation = VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(thumb, LayoutParams(AndroidUtilities.dp(64f), AndroidUtilities.dp(64f)).apply {
                topMargin = AndroidUtilities.dp(4f)
            })
            addView(label, LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtilities.dp(16f)).apply {
                topMargin = AndroidUtilities.dp(5f)
            })
        }
        /**
         * Swaps in the new thumbnail, which may be null to clear it, and then recycles the one it
         * replaced.
         */
        fun setThumb(bitmap: Bitmap?) {
            val previous = owned
            thumb.setImageBitmap(bitmap)
            owned = bitmap
            if (previous != null && previous !== bitmap) previous.recycle()
        }
        fun setChosen(chosen: Boolean) {
            // The chosen cell gets a 2 dp white ring as a foreground, using the same 14 dp corner
            // radius as the thumbnail clip.
            thumb.foreground = if (chosen) {
                GradientDrawable().apply {
                    setStroke(AndroidUtilities.dp(2f), 0xFFFFFFFF.toInt())
                    cornerRadius = AndroidUtilities.dpf(14f)
                }
            } else null
            label.setTextColor(if (chosen) 0xFFFFFFFF.toInt() else 0x99FFFFFF.toInt())
        }
    }

    /**
     * Crop frame laid over the current card. It dims everything outside the frame and draws a
     * thirds grid, a border and corner arms. Drags move or resize the frame in pixels and store
     * the result as 0..1 fractions of the overlay's own size. A non-null aspect locks corner drags
     * to that ratio and turns off the edge handles.
     */
    private class CropOverlay(context: Context) : View(context) {
        /** Crop rect in view-normalised 0..1 coordinates, like the edit state's crop. */
        private val normalized = RectF(0f, 0f, 1f, 1f)
        /**
         * Width-to-height lock, or null for free-form; setting it refits the frame and redraws.
         */
        var aspect: Float? = null
            set(value) { field = value; fitAspect(); invalidate() }
        private val shade = Paint(Paint.ANTI_ALIAS_FLAG)
        private val grid = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x59FFFFFF; style = Paint.Style.STROKE; strokeWidth = AndroidUtilities.dpf(0.5f)
        }
        private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt(); style = Paint.Style.STROKE; strokeWidth = AndroidUtilities.dpf(1.5f)
        }
        private val corner = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt(); style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND; strokeWidth = AndroidUtilities.dpf(3.5f)
        }
        /**
         * Chosen once on ACTION_DOWN and kept for the whole gesture.
         */
        private var handle = Handle.NONE
        private var startX = 0f
        private var startY = 0f
        /**
         * Frame and touch point at ACTION_DOWN; each move applies the total offset from the down
         * point to this start frame, so rounding does not add up across moves.
         */
        private var start = RectF()

        private enum class Handle { NONE, MOVE, LEFT, RIGHT, TOP, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

        /**
         * A frame narrower or shorter than 5% of the view is taken as no crop and replaced by the
         * full frame, which is also what an unset crop looks like.
         */
        fun setNormalized(rect: RectF) { normalized.set(rect); if (normalized.width() < 0.05f || normalized.height() < 0.05f) normalized.set(0f, 0f, 1f, 1f); invalidate() }
        /**
         * Returns a copy, so callers cannot change the overlay's frame through it.
         */
        fun normalized(): RectF = RectF(normalized)

        override fun onDraw(canvas: Canvas) {
            val rect = pixels()
            canvas.save()
            // clipOutRect limits the following drawColor to the area outside the frame, so only
            // the surroundings are dimmed.
            canvas.clipOutRect(rect)
            canvas.drawColor(0x8C000000.toInt())
            canvas.restore()
            shade.color = 0x8C000000.toInt()
            // i = 1 and 2 give the two lines at one third and two thirds of each side.
            for (i in 1..2) {
                val x = rect.left + rect.width() * i / 3f
                val y = rect.top + rect.height() * i / 3f
                canvas.drawLine(x, rect.top, x, rect.bottom, grid)
                canvas.drawLine(rect.left, y, rect.right, y, grid)
            }
            canvas.drawRect(rect, border)
            val arm = AndroidUtilities.dpf(18f)
            // Each entry is a corner point followed by the x and y signs that point its two 18 dp
            // arms inward along the frame.
            val corners = arrayOf(
                floatArrayOf(rect.left, rect.top, 1f, 1f), floatArrayOf(rect.right, rect.top, -1f, 1f),
                floatArrayOf(rect.left, rect.bottom, 1f, -1f), floatArrayOf(rect.right, rect.bottom, -1f, -1f)
            )
            for (c in corners) {
                canvas.drawLine(c[0], c[1], c[0] + c[2] * arm, c[1], corner)
                canvas.drawLine(c[0], c[1], c[0], c[1] + c[3] * arm, corner)
            }
        }

        private fun pixels(): RectF = RectF(
            normalized.left * width, normalized.top * height,
            normalized.right * width, normalized.bottom * height
        )

        /**
         * Always consumes the gesture. Up, cancel and every other action reset the handle; a move
         * while the handle is NONE falls through drag with no edge changed, so the frame stays
         * where it started.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    handle = hit(event.x, event.y)
                    start.set(normalized)
                    startX = event.x
                    startY = event.y
                }
                MotionEvent.ACTION_MOVE -> {
                    drag(event.x - startX, event.y - startY)
                    invalidate()
                }
                else -> handle = Handle.NONE
            }
            return true
        }

        /**
         * Corners win over edges, since a corner needs both of its edges within the 28 dp slop;
         * for example, a touch 10 dp from both the left and top edges picks TOP_LEFT. Single edges
         * only count without an aspect lock, and any other touch inside the frame moves it.
         */
        private fun hit(x: Float, y: Float): Handle {
            val rect = pixels()
            val slop = AndroidUtilities.dpf(28f)
            val nearLeft = abs(x - rect.left) < slop
            val nearRight = abs(x - rect.right) < slop
            val nearTop = abs(y - rect.top) < slop
            val nearBottom = abs(y - rect.bottom) < slop
            return when {
                nearLeft && nearTop -> Handle.TOP_LEFT
                nearRight && nearTop -> Handle.TOP_RIGHT
                nearLeft && nearBottom -> Handle.BOTTOM_LEFT
                nearRight && nearBottom -> Handle.BOTTOM_RIGHT
                aspect == null && nearLeft -> Handle.LEFT
                aspect == null && nearRight -> Handle.RIGHT
                aspect == null && nearTop -> Handle.TOP
                aspect == null && nearBottom -> Handle.BOTTOM
                rect.contains(x, y) -> Handle.MOVE
                else -> Handle.NONE
            }
        }

        /**
         * Rebuilds the start frame in pixels and applies the offset. A move is clamped so the
         * frame stays inside the view. Each dragged edge stays inside the view and at least 64 dp
         * from the opposite edge.
         */
        private fun drag(deltaX: Float, deltaY: Float) {
            val vw = width.coerceAtLeast(1).toFloat()
            val vh = height.coerceAtLeast(1).toFloat()
            val rect = RectF(
                start.left * vw, start.top * vh,
                start.right * vw, start.bottom * vh
            )
            val minSide = AndroidUtilities.dpf(64f)
            if (handle == Handle.MOVE) {
                val dx = deltaX.coerceIn(-rect.left, vw - rect.right)
                val dy = deltaY.coerceIn(-rect.top, vh - rect.bottom)
                rect.offset(dx, dy)
            } else {
                if (handle == Handle.LEFT || handle == Handle.TOP_LEFT || handle == Handle.BOTTOM_LEFT)
                    rect.left = (rect.left + deltaX).coerceIn(0f, rect.right - minSide)
                if (handle == Handle.RIGHT || handle == Handle.TOP_RIGHT || handle == Handle.BOTTOM_RIGHT)
                    rect.right = (rect.right + deltaX).coerceIn(rect.left + minSide, vw)
                if (handle == Handle.TOP || handle == Handle.TOP_LEFT || handle == Handle.TOP_RIGHT)
                    rect.top = (rect.top + deltaY).coerceIn(0f, rect.bottom - minSide)
                if (handle == Handle.BOTTOM || handle == Handle.BOTTOM_LEFT || handle == Handle.BOTTOM_RIGHT)
                    rect.bottom = (rect.bottom + deltaY).coerceIn(rect.top + minSide, vh)
                // With a lock, the corner opposite the handle stays fixed and the height follows
                // the width, then both shrink to fit the room left from the anchor. Example, 1:1
                // with TOP_LEFT: anchor (300, 400) and a dragged width of 200 give h = 200, so the
                // frame becomes left 100, top 200.
                aspect?.let { fixed ->
                    if (handle.isCorner()) {
                        val anchorX = if (handle == Handle.TOP_LEFT || handle == Handle.BOTTOM_LEFT) rect.right else rect.left
                        val anchorY = if (handle == Handle.TOP_LEFT || handle == Handle.TOP_RIGHT) rect.bottom else rect.top
                        var w = rect.width().coerceAtLeast(minSide)
                        var h = w / fixed
                        val maxW = if (handle == Handle.TOP_LEFT || handle == Handle.BOTTOM_LEFT) anchorX else vw - anchorX
                        val maxH = if (handle == Handle.TOP_LEFT || handle == Handle.TOP_RIGHT) anchorY else vh - anchorY
                        if (h > maxH) { h = maxH; w = h * fixed }
                        if (w > maxW) { w = maxW; h = w / fixed }
                        rect.left = if (handle == Handle.TOP_LEFT || handle == Handle.BOTTOM_LEFT) anchorX - w else anchorX
                        rect.right = rect.left + w
                        rect.top = if (handle == Handle.TOP_LEFT || handle == Handle.TOP_RIGHT) anchorY - h else anchorY
                        rect.bottom = rect.top + h
                    }
                }
            }
            normalized.set(rect.left / vw, rect.top / vh, rect.right / vw, rect.bottom / vh)
        }

        /**
         * Picks the largest frame of the locked ratio that fits the view, centred on the old
         * frame's centre and shifted back inside. Example: a 300×400 view at 16:9 gives
         * 300×168.75, and an old centre at y = 200 puts its top at 115.6. Before the view has a
         * size it returns early, and positionCrop sets the aspect again once the card is laid out.
         */
        private fun fitAspect() {
            val fixed = aspect ?: return
            if (width < 2 || height < 2) return
            var w = width.toFloat()
            var h = w / fixed
            if (h > height) { h = height.toFloat(); w = h * fixed }
            val cx = normalized.centerX() * width
            val cy = normalized.centerY() * height
            val left = (cx - w / 2f).coerceIn(0f, width - w)
            val top = (cy - h / 2f).coerceIn(0f, height - h)
            normalized.set(left / width, top / height, (left + w) / width, (top + h) / height)
        }

        private fun Handle.isCorner() = this == Handle.TOP_LEFT || this == Handle.TOP_RIGHT ||
            this == Handle.BOTTOM_LEFT || this == Handle.BOTTOM_RIGHT
    }

    /** Horizontal pager: pages sit one stride apart and a drag settles on the nearest
     *  page, or on the neighbour after a fling. */
    private inner class Pager(context: Context) : ViewGroup(context) {
        /**
         * Turned off while cropping; both touch handlers then return false, so the crop overlay
         * gets the drag instead.
         */
        var scrollingEnabled = true
        /**
         * Becomes true only once a drag passes the touch slop, horizontally for an intercepted
         * gesture.
         */
        private var dragging = false
        private var downX = 0f
        private var downY = 0f
        private var lastX = 0f
        /**
         * Page nearest the scroll position at touch-down; it bounds the drag and is the base for
         * the settle decision.
         */
        private var startIndex = 0
        private var activePointer = MotionEvent.INVALID_POINTER_ID
        private var velocity: VelocityTracker? = null
        private val touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop
        /**
         * Twice the platform's minimum fling velocity, so only a clear flick jumps a page on speed
         * alone.
         */
        private val minFling: Int = ViewConfiguration.get(context).scaledMinimumFlingVelocity * 2
        private var settle: ValueAnimator? = null

        init {
            clipChildren = false
            isClickable = true
            overScrollMode = OVER_SCROLL_NEVER
        }

        /**
         * Takes the given sizes as they are; the page views are placed by layoutPages rather than
         * measured here.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec)
            )
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            // Keep the current page in view unless a drag or the settle animation owns the scroll.
            if (!dragging && !(settle?.isRunning == true)) {
                // Clamping to 0 keeps the target valid when there are no pages.
                val target = current.coerceIn(0, pages.lastIndex.coerceAtLeast(0)) * pageStride()
                if (scrollX != target) scrollTo(target, 0)
            }
        }

        /**
         * Watches the gesture without consuming it until a horizontal drag starts, and then takes
         * it from the children; with fewer than two pages there is nothing to page.
         */
        override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
            if (!scrollingEnabled || pages.size < 2) return false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> begin(event)
                MotionEvent.ACTION_MOVE -> {
                    track(event)
                    val index = event.findPointerIndex(activePointer)
                    if (index >= 0) {
                        val dx = event.getX(index) - downX
                        val dy = event.getY(index) - downY
                        // Only a mostly horizontal drag starts paging.
                        if (abs(dx) > touchSlop && abs(dx) > abs(dy)) startDrag(event.getX(index))
                    }
                }
                // A gesture that ends before a drag starts just drops its velocity tracker.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> recycleVelocity()
            }
            return dragging
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (!scrollingEnabled || pages.size < 2) return false
            track(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> begin(event)
                MotionEvent.ACTION_MOVE -> {
                    val index = event.findPointerIndex(activePointer)
                    // Ignores a move whose event no longer carries the tracked pointer.
                    if (index < 0) return true
                    val x = event.getX(index)
                    // Only the horizontal distance counts here; this is the path a gesture takes
                    // when it reaches the pager directly instead of through the intercept check.
                    if (!dragging && abs(x - downX) > touchSlop) startDrag(x)
                    if (dragging) {
                        // Positive when the finger moves left, which scrolls toward the next page.
                        val delta = lastX - x
                        lastX = x
                        // A drag reaches at most one page either way from the start page.
                        val stride = pageStride()
                        // Example: startIndex 2 and stride 900 keep scrollX within 900..2700, even
                        // on a long drag.
                        val min = ((startIndex - 1).coerceAtLeast(0)) * stride
                        val max = ((startIndex + 1).coerceAtMost(pages.lastIndex)) * stride
                        scrollTo((scrollX + delta).roundToInt().coerceIn(min, max), 0)
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // Computes velocity in pixels per second; with no tracker, finishDrag gets 0
                    // and decides by offset alone.
                    velocity?.computeCurrentVelocity(1000)
                    finishDrag(velocity?.getXVelocity(activePointer) ?: 0f)
                }
                // When the tracked finger lifts, the other finger takes over, and resetting lastX
                // stops the page from jumping to the new finger's position.
                MotionEvent.ACTION_POINTER_UP -> {
                    val lifted = event.actionIndex
                    if (event.getPointerId(lifted) == activePointer) {
                        val remaining = if (lifted == 0) 1 else 0
                        activePointer = event.getPointerId(remaining)
                        lastX = event.getX(remaining)
                    }
                }
                MotionEvent.ACTION_CANCEL -> finishDrag(0f)
            }
            return true
        }

        /**
         * Cancelling a running settle lets a finger catch a page mid-animation, and startIndex is
         * read from wherever the scroll has stopped.
         */
        private fun begin(event: MotionEvent) {
            settle?.cancel(); settle = null
            activePointer = event.getPointerId(0)
            downX = event.x; downY = event.y; lastX = event.x
            dragging = false
            startIndex = (scrollX / pageStride().toFloat()).roundToInt().coerceIn(0, pages.lastIndex)
            recycleVelocity()
            velocity = VelocityTracker.obtain().also { it.addMovement(event) }
        }

        private fun track(event: MotionEvent) {
            // ACTION_DOWN is skipped because begin already added it to a fresh tracker.
            if (event.actionMasked != MotionEvent.ACTION_DOWN) velocity?.addMovement(event)
        }

        /**
         * Restarting lastX at the current finger position makes scrolling begin here, not from the
         * down point; the parent is told not to steal the gesture.
         */
        private fun startDrag(x: Float) {
            dragging = true
            lastX = x
            parent?.requestDisallowInterceptTouchEvent(true)
        }

        /**
         * A fast enough fling moves one page in its direction; a negative velocity means the
         * finger moved left, so the next page. Otherwise the page changes only after a quarter
         * stride: for stride 1000 and startIndex 1, scrollX 1300 gives offset 300 > 250 and page
         * 2. A touch that never became a drag snaps to the nearest page.
         */
        private fun finishDrag(vx: Float) {
            val stride = pageStride()
            val offset = scrollX - startIndex * stride
            val raw = when {
                !dragging -> (scrollX / stride.toFloat()).roundToInt()
                vx < -minFling -> startIndex + 1
                vx > minFling -> startIndex - 1
                offset > stride * 0.25f -> startIndex + 1
                offset < -stride * 0.25f -> startIndex - 1
                else -> startIndex
            }
            val index = raw.coerceIn(0, pages.lastIndex)
            dragging = false
            recycleVelocity()
            settleTo(index)
        }

        /**
         * Page-change effects run before the animation starts: current moves, a haptic plays, the
         * tools refresh and thumbnails re-render. Duration is 180 ms plus 140 ms per stride
         * travelled, capped at 320 ms; half a stride takes 250 ms.
         */
        private fun settleTo(index: Int) {
            val target = index * pageStride()
            if (index != current) {
                current = index
                IosHaptics.selection(this@ChatMediaEditorOverlay)
                refreshTools()
                renderThumbs()
            }
            settle?.cancel()
            // Already in place, so no animation is needed.
            if (scrollX == target) return
            settle = ValueAnimator.ofInt(scrollX, target).apply {
                duration = (180L + abs(target - scrollX) * 140L / pageStride().coerceAtLeast(1)).coerceAtMost(320L)
                interpolator = DecelerateInterpolator(1.6f)
                addUpdateListener { scrollTo(it.animatedValue as Int, 0) }
                start()
            }
        }

        private fun recycleVelocity() { velocity?.recycle(); velocity = null }
    }

    init {
        // Stays hidden until show() is called.
        visibility = GONE
        setBackgroundColor(0xF01C1C1E.toInt())
        // Being clickable makes the overlay consume touches that no child takes, so they do not
        // reach the views underneath.
        isClickable = true
        clipChildren = false

        addView(pager)
        // Added after the pager, so the crop overlay draws above the cards and gets touches first
        // when visible.
        cropOverlay.visibility = GONE
        addView(cropOverlay)

        addView(cancel); addView(done); addView(counter); addView(spinner)

        segmentTrack.background = pill(0x14FFFFFF, AndroidUtilities.dp(9f))
        segmentPill.background = pill(0x38FFFFFF, AndroidUtilities.dp(8f))
        addView(segmentTrack); addView(segmentPill)
        addView(filtersLabel); addView(adjustLabel)

        filterStrip.addView(filterRow)
        addView(filterStrip)
        addView(sliderStack)

        presetStrip.addView(presetRow)
        addView(presetStrip)
        // Button order sets the index that presetAspect reads: 0 free, 1 the photo's own ratio,
        // then 1:1, 4:3, 3:4 and 16:9.
        listOf("Свободно", "Оригинал", "1:1", "4:3", "3:4", "16:9").forEachIndexed { index, title ->
            val button = TextView(context).apply {
                text = title; textSize = 14f; gravity = Gravity.CENTER
                typeface = Typeface.DEFAULT_BOLD
                setPadding(dp(14), 0, dp(14), 0)
                background = pill(0x1FFFFFFF, AndroidUtilities.dp(16f))
                setOnClickListener { selectPreset(index) }
            }
            presetButtons += button
            presetRow.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AndroidUtilities.dp(32f)).apply {
                marginStart = if (index == 0) AndroidUtilities.dp(16f) else AndroidUtilities.dp(8f)
                topMargin = AndroidUtilities.dp(2f)
            })
        }

        // One cell per filter, in ChatMediaFilter.all order; a tap selects that filter by id.
        ChatMediaFilter.all.forEach { filter ->
            val cell = FilterCell(context, filter)
            cell.setOnClickListener { selectFilter(filter.id) }
            filterCells += cell
            filterRow.addView(cell, LinearLayout.LayoutParams(AndroidUtilities.dp(72f), LinearLayout.LayoutParams.MATCH_PARENT).apply {
                // childCount is read before this cell is added, so only the first cell gets the 16
                // dp leading margin.
                marginStart = if (filterRow.childCount == 0) AndroidUtilities.dp(16f) else AndroidUtilities.dp(8f)
            })
        }

        // One row per ToneKey, a fixed-width label beside the slider; rows split the stack's
        // height equally by weight.
        ToneKey.values().forEach { key ->
            val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            val label = TextView(context).apply {
                text = key.title; setTextColor(0xD9FFFFFF.toInt()); textSize = 13f
            }
            val slider = SeekBar(context).apply {
                // Progress 0..200 maps to -1..1 in applyTone, so 100 is neutral.
                max = 200; progress = 100
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seek: SeekBar, value: Int, fromUser: Boolean) {
                        // Only user drags write to the state, so refreshTools setting progress
                        // does not write back or start a render.
                        if (fromUser) applyTone(key, value)
                    }
                    override fun onStartTrackingTouch(seek: SeekBar) {}
                    override fun onStopTrackingTouch(seek: SeekBar) {}
                })
                // Touching again within 280 ms of the last release resets the value.
                setOnTouchListener { _, event ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                        val now = event.eventTime
                        val last = toneUpAt[key] ?: 0L
                        // The reset calls applyTone itself, because a progress change made in code
                        // arrives with fromUser false.
                        if (now - last < 280L) { progress = 100; applyTone(key, 100) }
                    }
                    if (event.actionMasked == MotionEvent.ACTION_UP) toneUpAt[key] = event.eventTime
                    // Returning false lets the SeekBar still handle the touch itself.
                    false
                }
            }
            sliders[key] = slider
            row.addView(label, LinearLayout.LayoutParams(AndroidUtilities.dp(96f), ViewGroup.LayoutParams.WRAP_CONTENT))
            row.addView(slider, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            sliderStack.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }

        iconButton(deleteButton, IconKind.TRASH, 0xFFFF3B30.toInt()) { deleteCurrent() }
        iconButton(rotateButton, IconKind.ROTATE, 0xFFFFFFFF.toInt()) { rotateCurrent() }
        iconButton(cropButton, IconKind.CROP, 0xFFFFFFFF.toInt()) { toggleCrop() }
        iconButton(resetButton, IconKind.RESET, 0xFFFFFFFF.toInt()) { resetCurrent() }

        // Cancel is ignored during an export, which ends through commit's own close.
        cancel.setOnClickListener { if (!exporting) dismiss() }
        done.setOnClickListener { commit() }
        filtersLabel.setOnClickListener { setTool(true) }
        adjustLabel.setOnClickListener { setTool(false) }
    }

    /**
     * Also true during the fade-out, since visibility stays VISIBLE until the fade's end action
     * runs.
     */
    fun isShowing(): Boolean = visibility == VISIBLE

    /**
     * An empty list is ignored. Otherwise it cancels any fade, and bumping closeToken keeps a
     * pending close from hiding the editor after it reopens.
     */
    fun show(items: List<ChatPickedMedia>, startKey: String, saved: Map<String, ChatMediaEditorRecord>,
        onFinish: (List<ChatPickedMedia>, Map<String, ChatMediaEditorRecord>) -> Unit
    ) {
        if (items.isEmpty()) return
        animate().cancel()
        closeToken += 1
        closing = false
        this.onFinish = onFinish
        // Release the previous session's pages.
        retire(pages.toList())
        pages.clear()
        pager.removeAllViews()
        for (item in items) {
            // A saved record under the item's current key brings back the original media and a
            // copy of its state. Edits therefore restart from the unedited original, and the
            // caller's saved map is never changed.
            val record = saved[item.imageKey]
            val original = record?.original ?: item
            val state = record?.state?.copy() ?: ChatMediaEditState()
            pages.add(Page(original, state, PageView(context)))
        }
        // Start on the page of the item whose key matches startKey.
        val startOriginal = items.firstOrNull { it.imageKey == startKey }?.imageKey
        // A startKey matching no item opens page 0.
        current = if (startOriginal == null) 0 else
            items.indexOfFirst { it.imageKey == startOriginal }.coerceAtLeast(0).coerceAtMost(pages.lastIndex)
        for (page in pages) {
            pager.addView(page.view)
            // Each page starts loading as soon as its view is in the pager.
            load(page)
        }
        filtersTab = true
        cropping = false
        exporting = false
        cropPreset = 0
        cropOverlay.visibility = GONE
        pager.scrollingEnabled = true
        done.isEnabled = true
        spinner.visibility = GONE
        // The tile hidden by an earlier session is reported visible before the new start tile is
        // hidden.
        hiddenKey?.let { onTileHidden?.invoke(it, false) }
        hiddenKey = startKey
        onTileHidden?.invoke(startKey, true)
        visibility = VISIBLE
        bringToFront()
        alpha = 0f
        animate().alpha(1f).setDuration(220).start()
        refreshTools()
        requestLayout()
        // Snap the pager to the start page once it knows its width.
        post { pager.scrollTo(current * pageStride(), 0) }
    }

    /**
     * Does nothing while exporting or already closing; clearing onFinish means a cancel delivers
     * no result.
     */
    fun dismiss() {
        if (exporting || closing) return
        onFinish = null
        close()
    }

    /** Invalidates pending renders, releases the pages' views and recycles their owned
     *  sources on the executor. */
    private fun retire(doomed: List<Page>) {
        if (doomed.isEmpty()) return
        // Bumping generation makes any render still running for these pages recycle its result
        // instead of showing it.
        for (page in doomed) { page.generation += 1; page.view.release() }
        // Recycling runs on the executor, after any render already queued that still reads these
        // sources.
        executor.execute {
            for (page in doomed) {
                val bitmap = page.source
                page.source = null
                if (page.ownsSource && bitmap != null && !bitmap.isRecycled) bitmap.recycle()
            }
        }
    }

    private fun close() {
        // Idempotent: a second call during the fade must not start another animation or
        // recycle pass.
        if (visibility != VISIBLE || closing) return
        closing = true
        // Captured for the end action, so a show or close that follows can stop this fade from
        // hiding the view.
        val token = ++closeToken
        val hidden = hiddenKey
        hiddenKey = null
        // The hidden tile is reported visible at the start of the fade, not at its end.
        hidden?.let { onTileHidden?.invoke(it, false) }
        val doomed = pages.toList()
        pages.clear()
        retire(doomed)
        pager.removeAllViews()
        cropping = false
        pager.scrollingEnabled = true
        cropOverlay.visibility = GONE
        onFinish = null
        // Fade out; the end action is skipped if the editor was shown again meanwhile.
        animate().alpha(0f).setDuration(180).withEndAction {
            if (token == closeToken) { visibility = GONE; closing = false }
        }.start()
    }

    /**
     * Every child is measured exactly and placed by hand. The header row is 44 dp tall, and the
     * spinner sits 4 dp inside the done button's right edge, centred vertically with a (44 − 24) /
     * 2 = 10 dp top offset.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val w = right - left
        val h = bottom - top
        val topInset = max(topGuard, dp(20))
        cancel.measureExact(dp(110), dp(44)); cancel.layout(dp(16), topInset, dp(126), topInset + dp(44))
        done.measureExact(dp(110), dp(44)); done.layout(w - dp(126), topInset, w - dp(16), topInset + dp(44))
        counter.measureExact(w - dp(240), dp(44)); counter.layout(dp(120), topInset, w - dp(120), topInset + dp(44))
        spinner.measureExact(dp(24), dp(24))
        spinner.layout(done.right - dp(24) - dp(4), topInset + (dp(44) - dp(24)) / 2, done.right - dp(4), topInset + (dp(44) + dp(24)) / 2)

        // Bottom stack: icons row, segment control, controls stack, preset strip.
        val bottomInset = max(bottomGuard, dp(12))
        val iconsTop = h - bottomInset - dp(56)
        // Four equal slots across the width; for example, 1080 px gives 270 px per icon.
        val slot = w / 4
        listOf(deleteButton, rotateButton, cropButton, resetButton).forEachIndexed { index, view ->
            view.measureExact(slot, dp(56))
            view.layout(index * slot, iconsTop, (index + 1) * slot, iconsTop + dp(56))
        }
        // The segment control sits 156 dp above the icons, leaving room for its 32 dp track, a 10
        // dp gap and the controls below it.
        val segmentTop = iconsTop - dp(156)
        segmentTrack.measureExact(w - dp(32), dp(32)); segmentTrack.layout(dp(16), segmentTop, dp(16) + w - dp(32), segmentTop + dp(32))
        // Left half for filters, right half for adjustments.
        val segmentPillLeft = dp(16) + if (filtersTab) 0 else (w - dp(32)) / 2
        segmentPill.measureExact((w - dp(32)) / 2, dp(32))
        segmentPill.layout(segmentPillLeft, segmentTop, segmentPillLeft + (w - dp(32)) / 2, segmentTop + dp(32))
        filtersLabel.measureExact((w - dp(32)) / 2, dp(32)); filtersLabel.layout(dp(16), segmentTop, dp(16) + (w - dp(32)) / 2, segmentTop + dp(32))
        adjustLabel.measureExact((w - dp(32)) / 2, dp(32)); adjustLabel.layout(dp(16) + (w - dp(32)) / 2, segmentTop, dp(16) + w - dp(32), segmentTop + dp(32))

        // Controls start 42 dp below the segment top, which is the 32 dp track plus a 10 dp gap.
        // They fill down to 4 dp above the icons, at least 72 dp.
        val controlsTop = segmentTop + dp(42)
        val controlsHeight = (iconsTop - controlsTop - dp(4)).coerceAtLeast(dp(72))
        filterStrip.measureExact(w, controlsHeight); filterStrip.layout(0, controlsTop, w, controlsTop + controlsHeight)
        sliderStack.measureExact(w - dp(40), controlsHeight); sliderStack.layout(dp(20), controlsTop, w - dp(20), controlsTop + controlsHeight)
        // The preset strip uses the same band as the controls; refreshTools only shows it while
        // cropping, when the segment control and tools are hidden.
        presetStrip.measureExact(w, dp(36)); presetStrip.layout(0, segmentTop + dp(50), w, segmentTop + dp(86))

        // The pager fills the space between the header and the segment control, at least
        // 120 dp tall.
        val pagerTop = topInset + dp(52)
        val pagerBottom = (segmentTop - dp(16)).coerceAtLeast(pagerTop + dp(120))
        pager.measureExact(w, pagerBottom - pagerTop)
        pager.layout(0, pagerTop, w, pagerBottom)
        layoutPages()
        // Keep the crop frame on the card after a re-layout.
        if (cropping) positionCrop(false)
    }

    /** Lays the pages side by side, one stride apart, and fits each card to its aspect
     *  inside its page. */
    private fun layoutPages() {
        // Sets the width of every page view to one stride.
        val stride = pageStride()
        // At least 1, so card fitting never divides by a zero height before the pager is laid out.
        val pagerHeight = pager.height.coerceAtLeast(1)
        // The first page starts at the 34 dp gutter that pageStride leaves on each side, so
        // scrollTo(i * stride) centres page i with its neighbours peeking in.
        var left = dp(34)
        for (page in pages) {
            val view = page.view
            view.layout(left, 0, left + stride, pagerHeight)
            // While cropping, the current card shows the uncropped image so the crop frame
            // spans the whole bitmap.
            val aspect = page.aspect(!cropping || page != currentPage())
            // The card is 14 dp narrower than the stride, leaving a gap between cards. Example:
            // stride 1000 and aspect 0.75 give 986 × 1314.7; in a 900 px pager it shrinks to 675 ×
            // 900.
            var cardW = (stride - dp(14)).toFloat()
            var cardH = cardW / aspect
            if (cardH > pagerHeight) { cardH = pagerHeight.toFloat(); cardW = cardH * aspect }
            view.placeCard(
                left + ((stride - cardW) / 2f).roundToInt() - left,
                ((pagerHeight - cardH) / 2f).roundToInt(),
                cardW.roundToInt(), cardH.roundToInt()
            )
            left += stride
        }
    }

    /**
     * Null when no pages are left.
     */
    private fun currentPage(): Page? = pages.getOrNull(current)

    /**
     * Null for a video page, so photo-only actions started from it do nothing.
     */
    private fun currentPhoto(): Page? = currentPage()?.takeUnless { it.original.isVideo }

    /**
     * Pager width minus the 34 dp gutter on each side, and at least 1 so divisions by the stride
     * never hit zero before layout. Example: 1080 px at density 3 gives 1080 − 204 = 876.
     */
    private fun pageStride() = (pager.width - dp(34) * 2).coerceAtLeast(1)

    private fun load(page: Page) {
        val key = page.original.imageKey
        // A cached bitmap is shown at once, and the fuller load is still requested.
        val cached = ChatPhotoStore.getCached(key)
        if (cached != null) hold(page, cached)
        ChatPhotoStore.load(key, 2048) { bitmap ->
            if (bitmap == null || page !in pages) return@load
            hold(page, bitmap)
            render(page)
            // The filter thumbnails are rendered from the current page's source.
            if (page === currentPage()) renderThumbs()
            requestLayout()
        }
        // The cached preview renders only after the load is requested, so a result from the load
        // replaces it through hold and a newer render generation.
        if (cached != null) {
            render(page)
            if (page === currentPage()) renderThumbs()
        }
    }

    private fun hold(page: Page, bitmap: Bitmap) {
        // The previous owned copy is recycled on the executor, after any queued render that may
        // still read it.
        page.accept(bitmap)?.let { executor.execute { if (!it.isRecycled) it.recycle() } }
    }

    /** Re-renders one page's preview off the main thread; videos show the source as is.
     *  A result from a superseded generation is recycled instead of shown. */
    private fun render(page: Page) {
        // No source yet means nothing to render; load renders again once the bitmap arrives.
        val source = page.source ?: return
        if (page.original.isVideo) { page.view.setBitmap(source, false); return }
        val generation = ++page.generation
        // A copy of the state is used, so edits made on the main thread while this render runs do
        // not change it.
        val state = page.state.copy()
        // The page being cropped shows the uncropped image; every other page its crop.
        val baked = !cropping || page !== currentPage()
        executor.execute {
            val rendered = ChatMediaEditRender.render(source, state, baked)
            post {
                // Passed with owns = true, so the PageView recycles this bitmap when the next
                // preview replaces it.
                if (page.generation == generation && page in pages) page.view.setBitmap(rendered, true)
                else rendered.recycle()
            }
        }
    }

    /**
     * Brings every control in line with the current page and modes. Videos hide the filter and
     * slider tools and dim rotate, crop and reset to 35%. Sliders show 100 + value × 100, so a
     * brightness of 0.25 reads 125.
     */
    private fun refreshTools() {
        val page = currentPage()
        val photo = page != null && !page.original.isVideo
        counter.text = if (pages.size > 1) "${current + 1} из ${pages.size}" else ""
        val showPhotoTools = photo && !cropping
        filterStrip.visibility = if (showPhotoTools && filtersTab) VISIBLE else GONE
        sliderStack.visibility = if (showPhotoTools && !filtersTab) VISIBLE else GONE
        presetStrip.visibility = if (cropping) VISIBLE else GONE
        segmentTrack.visibility = if (photo && !cropping) VISIBLE else GONE
        segmentPill.visibility = segmentTrack.visibility
        filtersLabel.visibility = segmentTrack.visibility
        adjustLabel.visibility = segmentTrack.visibility
        for (button in listOf(rotateButton, cropButton, resetButton)) {
            button.isEnabled = photo; button.alpha = if (photo) 1f else 0.35f
        }
        cropButton.setColorFilter(if (cropping) ChatPalette.send else 0xFFFFFFFF.toInt())
        // INVISIBLE rather than GONE keeps the other icons in their quarter slots.
        deleteButton.visibility = if (cropping) INVISIBLE else VISIBLE
        filtersLabel.setTextColor(if (filtersTab) 0xFFFFFFFF.toInt() else 0x99FFFFFF.toInt())
        adjustLabel.setTextColor(if (!filtersTab) 0xFFFFFFFF.toInt() else 0x99FFFFFF.toInt())

        if (photo && page != null) {
            filterCells.forEach { it.setChosen(it.filter.id == page.state.filterId) }
            sliders.forEach { (key, slider) ->
                slider.progress = (100f + key.read(page.state) * 100f).roundToInt().coerceIn(0, 200)
            }
        }
        presetButtons.forEachIndexed { index, button ->
            val chosen = index == cropPreset
            button.setTextColor(if (chosen) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
            button.background = pill(if (chosen) 0xFFFFFFFF.toInt() else 0x1FFFFFFF, AndroidUtilities.dp(16f))
        }
        // Only the current page's play badge is updated here.
        if (page != null) page.view.showPlay(page.original.isVideo)
    }

    private fun setTool(filters: Boolean) {
        filtersTab = filters
        refreshTools()
        // Relayout moves the segment pill to the chosen half.
        requestLayout()
    }

    private fun selectFilter(id: String) {
        val page = currentPhoto() ?: return
        // Choosing the filter already in use does nothing, not even a haptic. Thumbnails are not
        // re-rendered here, because they do not depend on the chosen filter.
        if (page.state.filterId == id) return
        IosHaptics.selection(this)
        page.state.filterId = id
        refreshTools()
        render(page)
    }

    private fun applyTone(key: ToneKey, progress: Int) {
        val page = currentPhoto() ?: return
        // Values within 4% of the centre snap to neutral.
        val value = (progress - 100f) / 100f
        // Example: progress 103 gives 0.03, which snaps to 0; 150 gives 0.5.
        key.write(page.state, if (abs(value) < 0.04f) 0f else value)
        render(page)
    }

    private fun rotateCurrent() {
        val page = currentPhoto() ?: return
        IosHaptics.impact(this, IosHaptics.Impact.LIGHT)
        // Advances the rotation by one quarter step, wrapping 3 back to 0.
        page.state.rotation = (page.state.rotation + 1) % 4
        // The crop is cleared because a normalised crop belongs to the old orientation.
        page.state.crop.set(0f, 0f, 1f, 1f)
        render(page)
        // Thumbnails carry the rotation, so they must be rendered again.
        renderThumbs()
        // The card's aspect may have swapped, so the pages are laid out again; in crop mode the
        // frame is repositioned after that layout.
        requestLayout()
        if (cropping) post { positionCrop(true) }
    }

    private fun resetCurrent() {
        val page = currentPhoto() ?: return
        IosHaptics.impact(this, IosHaptics.Impact.LIGHT)
        // Clears the edit state and returns the crop preset to free-form.
        page.state.reset()
        cropPreset = 0
        refreshTools()
        render(page)
        renderThumbs()
        requestLayout()
        if (cropping) post { positionCrop(true) }
    }

    private fun deleteCurrent() {
        if (exporting || pages.isEmpty()) return
        IosHaptics.impact(this, IosHaptics.Impact.MEDIUM)
        // The current index is kept, so the next page slides into place; deleting the last page
        // moves to the one before it. Example: with three pages, deleting index 2 leaves current
        // at 1.
        val doomed = pages.removeAt(current)
        retire(listOf(doomed))
        pager.removeView(doomed.view)
        if (pages.isEmpty()) {
            // Everything deleted: close and report an empty result.
            val emit = onFinish
            onFinish = null
            close()
            // The empty result is delivered after close() has started the fade and released the
            // tile.
            emit?.invoke(emptyList(), emptyMap())
            return
        }
        current = current.coerceAtMost(pages.lastIndex)
        refreshTools()
        renderThumbs()
        requestLayout()
        post { pager.scrollTo(current * pageStride(), 0) }
    }

    /**
     * Renders one thumbnail per filter from the current photo's source, using only its rotation,
     * at 132 dp. Any later call replaces this pass.
     */
    private fun renderThumbs() {
        val page = currentPhoto() ?: return
        val source = page.source ?: return
        val generation = ++thumbGeneration
        val rotation = page.state.rotation
        executor.execute {
            val thumbs = ChatMediaFilter.all.associate { filter ->
                filter.id to ChatMediaEditRender.thumbnail(
                    source, ChatMediaEditState().also { it.rotation = rotation },
                    filter.id, dp(132)
                )
            }
            post {
                if (generation != thumbGeneration) {
                    // Superseded by a newer pass: these thumbnails were never shown.
                    thumbs.values.forEach { it.recycle() }
                } else {
                    // A cell with no thumbnail in the map gets null and shows an empty frame.
                    filterCells.forEach { cell -> cell.setThumb(thumbs[cell.filter.id]) }
                }
            }
        }
    }

    private fun toggleCrop() {
        val page = currentPhoto() ?: return
        IosHaptics.selection(this)
        if (cropping) {
            // Leaving crop mode writes the overlay's frame into the state; the overlay and the
            // state use the same 0..1 coordinates over the uncropped image.
            page.state.crop.set(cropOverlay.normalized())
            cropping = false
            cropOverlay.visibility = GONE
            pager.scrollingEnabled = true
            // Back to the cropped card.
            render(page)
            refreshTools()
            requestLayout()
        } else {
            cropping = true
            cropPreset = 0
            pager.scrollingEnabled = false
            // The card switches to the full uncropped frame — that's what the overlay
            // edits against.
            render(page)
            refreshTools()
            requestLayout()
            // Posted, so the card has its uncropped size before the overlay is fitted over it.
            post { positionCrop(true) }
        }
    }

    private fun selectPreset(index: Int) {
        IosHaptics.selection(this)
        cropPreset = index
        // Setting the aspect refits the frame at once around its current centre.
        cropOverlay.aspect = presetAspect(index)
        refreshTools()
    }

    /**
     * Preset 1 uses the photo's uncropped, oriented ratio; with no current photo every preset
     * unlocks.
     */
    private fun presetAspect(index: Int): Float? {
        val page = currentPhoto() ?: return null
        return when (index) {
            0 -> null
            1 -> page.aspect(false)
            2 -> 1f
            3 -> 4f / 3f
            4 -> 3f / 4f
            5 -> 16f / 9f
            else -> null
        }
    }

    /**
     * Places the overlay exactly over the current card by turning window coordinates into this
     * view's coordinates. With reset, it loads the stored crop and then the preset's aspect, so
     * fitAspect centres on the stored crop. Without reset, as from onLayout, it keeps the user's
     * frame.
     */
    private fun positionCrop(reset: Boolean) {
        val page = currentPhoto() ?: return
        val card = page.view.card
        val cardLoc = IntArray(2)
        val ownLoc = IntArray(2)
        card.getLocationInWindow(cardLoc)
        getLocationInWindow(ownLoc)
        val left = cardLoc[0] - ownLoc[0]
        val top = cardLoc[1] - ownLoc[1]
        // A card not laid out yet leaves the overlay where it was.
        if (card.width < 2 || card.height < 2) return
        cropOverlay.layout(left, top, left + card.width, top + card.height)
        if (reset) {
            cropOverlay.setNormalized(page.state.crop)
            cropOverlay.aspect = presetAspect(cropPreset)
        }
        cropOverlay.visibility = VISIBLE
    }

    private fun commit() {
        if (exporting) return
        // Leaving crop mode first saves the overlay's frame into the state before the snapshot
        // below.
        if (cropping) toggleCrop()
        exporting = true
        done.isEnabled = false
        spinner.visibility = VISIBLE
        // Snapshot each page's original, a copy of its state and its source before
        // leaving the main thread.
        val jobs = pages.map { (it.original to it.state.copy()) to it.source }
        executor.execute {
            val out = ArrayList<ChatPickedMedia>()
            val saved = HashMap<String, ChatMediaEditorRecord>()
            for ((state, source) in jobs) {
                val (original, adjustments) = state
                // Videos, photos with no source and unedited states are returned as the original
                // item.
                if (original.isVideo || source == null || adjustments.isIdentity()) {
                    out += original
                    continue
                }
                val baked = ChatMediaEditRender.render(source, adjustments, true)
                // If storing fails, the original is returned instead. A stored photo is recorded
                // under its new key with the unedited original and its state, which show uses to
                // restart editing from the original.
                val stored = AnnotatedPhoto.picked(context, baked)
                if (stored == null) { baked.recycle(); out += original }
                else { out += stored; saved[stored.imageKey] = ChatMediaEditorRecord(original, adjustments) }
            }
            // Back on the main thread, onFinish is cleared and close() runs before the result is
            // delivered.
            post { exporting = false; val emit = onFinish; onFinish = null; close(); emit?.invoke(out, saved) }
        }
    }

    /**
     * Alignment follows the text: the done button aligns to the end, and every other button to the
     * start.
     */
    private fun textButton(text: String, typeface: Typeface) = TextView(context).apply {
        this.text = text; setTextColor(0xFFFFFFFF.toInt()); textSize = 17f
        this.typeface = typeface; gravity = if (text == "Готово") Gravity.END or Gravity.CENTER_VERTICAL else Gravity.START or Gravity.CENTER_VERTICAL
    }

    private fun segmentLabel(text: String) = TextView(context).apply {
        this.text = text; setTextColor(0xFFFFFFFF.toInt()); textSize = 13f
        typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
    }

    private fun iconButton(button: ImageView, kind: IconKind, color: Int, action: () -> Unit) {
        button.scaleType = ImageView.ScaleType.CENTER
        button.setImageBitmap(editorIcon(kind, color))
        button.setOnClickListener { action() }
        addView(button)
    }

    /**
     * Negative sizes on very small layouts are clamped to 0 before measuring.
     */
    private fun View.measureExact(width: Int, height: Int) =
        measure(MeasureSpec.makeMeasureSpec(width.coerceAtLeast(0), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height.coerceAtLeast(0), MeasureSpec.EXACTLY))

    private fun dp(value: Int) = AndroidUtilities.dp(value.toFloat())

    private fun pill(color: Int, radius: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius.toFloat()
    }

    private enum class IconKind { TRASH, ROTATE, CROP, RESET, PLAY }
    /**
     * Maps each slider to one field of the edit state; applyTone writes values in -1..1, with 0 as
     * neutral.
     */
    private enum class ToneKey(val title: String) {
        BRIGHTNESS("Яркость"), CONTRAST("Контраст"), SATURATION("Насыщенность"), WARMTH("Тепло");
        fun read(state: ChatMediaEditState): Float = when (this) {
            BRIGHTNESS -> state.brightness; CONTRAST -> state.contrast
            SATURATION -> state.saturation; WARMTH -> state.warmth
        }
        fun write(state: ChatMediaEditState, value: Float) { when (this) {
            BRIGHTNESS -> state.brightness = value; CONTRAST -> state.contrast = value
            SATURATION -> state.saturation = value; WARMTH -> state.warmth = value
        } }
    }

    companion object {
        /** Draws the editor's toolbar and play icons on a 24-unit grid. */
        private fun editorIcon(kind: IconKind, color: Int): Bitmap {
            // The play badge is drawn at 46 dp and the toolbar icons at 24 dp.
            val size = AndroidUtilities.dp(if (kind == IconKind.PLAY) 46f else 24f)
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = color; style = Paint.Style.STROKE
                // The stroke width scales with the icon, at 1/14 of its side.
                strokeWidth = size / 14f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
            }
            // One unit of the 24-unit grid, so every coordinate below scales with the icon size.
            val u = size / 24f
            when (kind) {
                IconKind.TRASH -> {
                    canvas.drawLine(6f * u, 7f * u, 18f * u, 7f * u, paint)
                    canvas.drawLine(9f * u, 7f * u, 9.6f * u, 5f * u, paint)
                    canvas.drawLine(15f * u, 7f * u, 14.4f * u, 5f * u, paint)
                    canvas.drawLine(9.6f * u, 5f * u, 14.4f * u, 5f * u, paint)
                    val can = Path().apply {
                        moveTo(7f * u, 8f * u); lineTo(8f * u, 19f * u); lineTo(16f * u, 19f * u)
                        lineTo(17f * u, 8f * u)
                    }
                    canvas.drawPath(can, paint)
                    canvas.drawLine(10f * u, 11f * u, 10.4f * u, 16f * u, paint)
                    canvas.drawLine(14f * u, 11f * u, 13.6f * u, 16f * u, paint)
                }
                IconKind.ROTATE -> {
                    canvas.drawArc(RectF(5f * u, 6f * u, 18f * u, 19f * u), 30f, 260f, false, paint)
                    val head = Path().apply {
                        moveTo(16.5f * u, 5.2f * u); lineTo(18.4f * u, 8.6f * u)
                        lineTo(14.6f * u, 8.2f * u); close()
                    }
                    paint.style = Paint.Style.FILL
                    canvas.drawPath(head, paint)
                }
                IconKind.CROP -> {
                    canvas.drawLine(7f * u, 4f * u, 7f * u, 17f * u, paint)
                    canvas.drawLine(7f * u, 17f * u, 20f * u, 17f * u, paint)
                    canvas.drawLine(4f * u, 7f * u, 17f * u, 7f * u, paint)
                    canvas.drawLine(17f * u, 7f * u, 17f * u, 20f * u, paint)
                }
                IconKind.RESET -> {
                    canvas.drawArc(RectF(6f * u, 6f * u, 18f * u, 18f * u), 40f, 280f, false, paint)
                    paint.style = Paint.Style.FILL
                    val head = Path().apply {
                        moveTo(6f * u, 8f * u); lineTo(6f * u, 13f * u); lineTo(10.5f * u, 10.2f * u); close()
                    }
                    canvas.drawPath(head, paint)
                }
                // The badge is a filled disc at 42% of the size, with a dark triangle cut into it.
                IconKind.PLAY -> {
                    paint.style = Paint.Style.FILL
                    paint.color = 0xEBFFFFFF.toInt()
                    canvas.drawCircle(size / 2f, size / 2f, size * 0.42f, paint)
                    paint.color = 0xFF1C1C1E.toInt()
                    val tri = Path().apply {
                        moveTo(size * 0.42f, size * 0.34f); lineTo(size * 0.42f, size * 0.66f)
                        lineTo(size * 0.70f, size * 0.50f); close()
                    }
                    canvas.drawPath(tri, paint)
                }
            }
            return bitmap
        }
    }
}
