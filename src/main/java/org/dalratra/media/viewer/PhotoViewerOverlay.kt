/*
 * A full-screen viewer that stays in the hierarchy while hidden; show opens it with a list of
 * items and a close callback. select loads the current item's full photo asynchronously, and each
 * async result (photo load, text recognition) is dropped unless the same item is still current and
 * the viewer is visible. Two bottom bars take the same spot and swap when drawing starts or ends.
 * While drawing, MarkupView records strokes relative to the fitted image rectangle, and
 * ChatPhotoMarkup.render bakes them into the photo. dismiss hides everything, drops the bitmap and
 * runs the close callback once.
 */
package org.dalratra.media.viewer

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.math.abs
import org.dalratra.media.ChatPhotoStore
import org.dalratra.media.ZoomImage
import org.dalratra.util.AndroidUtilities

/**
 * Full-screen viewer for a photo or an album: swipe between items, recognise the text on a photo
 * (live text), draw on it and send the drawing, save it to the gallery. A video item asks the host
 * to play it.
 */
class PhotoViewerOverlay(context: Context) : FrameLayout(context) {
    private val image = ZoomImage(context)
    private val markup = MarkupView(context)
    /**
     * Shows "n из total" for an album, or the item's time for a single item.
     */
    private val counter = label("", 16f).apply { gravity = Gravity.CENTER }
    private val playBadge = label("▶", 56f).apply { gravity = Gravity.CENTER; visibility = GONE }
    private val liveText = label("", 15f).apply {
        setTextIsSelectable(true)
        setBackgroundColor(Color.argb(200, 0, 0, 0))
        visibility = GONE
    }
    private val tools = LinearLayout(context).apply { gravity = Gravity.CENTER }
    private val drawTools = LinearLayout(context).apply { gravity = Gravity.CENTER; visibility = GONE }

    private var items: List<ViewerMediaItem> = emptyList()
    private var index = 0
    private var bitmap: Bitmap? = null
    /**
     * Set by dismiss and reset by show, so a second dismiss returns early and the close callback
     * runs only once.
     */
    private var dismissing = false
    /** Runs once when the viewer closes. */
    private var onBind: (() -> Unit)? = null
    private var onVideoRequested: ((ViewerMediaItem) -> Unit)? = null
    private var onSendDrawing: ((Bitmap) -> Unit)? = null
    /**
     * The host receives a function and calls it back with whether the permission was granted.
     */
    private var requestLegacyWritePermission: (((Boolean) -> Unit) -> Unit)? = null

    private val swipe = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // A fling changes item only when drawing is off and the motion is mostly horizontal
            // (|vx| at least 1.5 × |vy|). Example: vx = -1200 and vy = 600 passes, since 1200 ≥
            // 900.
            if (markup.visibility == VISIBLE || abs(velocityX) < abs(velocityY) * 1.5f) return false
            // A left swing (negative velocity) goes forward and a right one goes back; at either
            // end next is out of range and the fling is ignored.
            val next = index + if (velocityX < 0) 1 else -1
            if (next !in items.indices) return false
            select(next)
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val item = items.getOrNull(index) ?: return false
            // A tap starts a video only outside drawing mode; photos ignore taps.
            if (!item.isVideo || markup.visibility == VISIBLE) return false
            onVideoRequested?.invoke(item)
            return true
        }
    })

    init {
        setBackgroundColor(Color.BLACK)
        visibility = GONE
        // Being clickable makes the overlay consume touches, so they don't reach the views
        // underneath.
        isClickable = true
        addView(image, LayoutParams(-1, -1))
        addView(markup, LayoutParams(-1, -1))
        addView(playBadge, LayoutParams(-1, -1))
        addView(counter, LayoutParams(-1, AndroidUtilities.dp(56f), Gravity.TOP))
        addView(liveText, LayoutParams(-1, -2, Gravity.BOTTOM).apply { bottomMargin = AndroidUtilities.dp(56f) })
        addView(tools, LayoutParams(-1, AndroidUtilities.dp(56f), Gravity.BOTTOM))
        // drawTools and tools share the same place, and setDrawing shows exactly one of them.
        addView(drawTools, LayoutParams(-1, AndroidUtilities.dp(56f), Gravity.BOTTOM))
        markup.visibility = GONE
        tools.addView(button("Закрыть") { dismiss() })
        tools.addView(button("Текст") { recognize() })
        tools.addView(button("Рисовать") { setDrawing(true) })
        tools.addView(button("Сохранить") { save() })
        // Each dot sets the colour of strokes started afterwards; strokes already drawn keep their
        // colour.
        for (color in ChatPhotoMarkup.colors) {
            drawTools.addView(label("●", 24f).apply {
                setTextColor(color)
                setOnClickListener { markup.color = color }
            })
        }
        drawTools.addView(button("Отмена") { setDrawing(false) })
        drawTools.addView(button("Отправить") { sendDrawing() })
    }

    val isShowing: Boolean get() = visibility == VISIBLE
    /** Showing and not on its way out. */
    val isReallyOpen: Boolean get() = isShowing && !dismissing

    fun show(items: List<ViewerMediaItem>, startIndex: Int, onBind: () -> Unit) {
        // An empty list leaves the viewer hidden and the close callback unset.
        if (items.isEmpty()) return
        this.items = items
        this.onBind = onBind
        dismissing = false
        visibility = VISIBLE
        bringToFront()
        // A start index out of range is clamped: 7 with 3 items opens the last item.
        select(startIndex.coerceIn(0, items.lastIndex))
    }

    fun setOnVideoRequested(callback: (ViewerMediaItem) -> Unit) {
        onVideoRequested = callback
    }

    /** Receives the photo with the drawing baked in. */
    fun setOnSendDrawing(callback: (Bitmap) -> Unit) {
        onSendDrawing = callback
    }

    /** Asks the host for the storage permission saving needs below API 29. */
    fun setRequestLegacyWritePermission(request: ((Boolean) -> Unit) -> Unit) {
        requestLegacyWritePermission = request
    }

    fun dismiss() {
        if (visibility != VISIBLE || dismissing) return
        dismissing = true
        // Turning drawing off here clears the strokes and brings back the main bar, so the next
        // show starts clean.
        setDrawing(false)
        liveText.visibility = GONE
        visibility = GONE
        image.setImageDrawable(null)
        bitmap = null
        // The callback is cleared before it runs, so it runs at most once per show.
        val callback = onBind
        onBind = null
        callback?.invoke()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only touches between the top counter and the main bar reach the swipe detector, which
        // just watches them; every event still goes through normal dispatch to the image and the
        // markup view.
        if (visibility == VISIBLE && ev.y > counter.bottom && ev.y < tools.top) swipe.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    private fun select(position: Int) {
        index = position
        val item = items[position]
        // Example: position 0 of 3 reads "1 из 3".
        counter.text = if (items.size > 1) "${position + 1} из ${items.size}" else item.time
        playBadge.visibility = if (item.isVideo) VISIBLE else GONE
        liveText.visibility = GONE
        // The bitmap is cleared at once, so recognize, drawing and sending do nothing until the
        // new photo has loaded.
        bitmap = null
        image.setImageDrawable(null)
        ChatPhotoStore.loadFull(item.photoName) { loaded ->
            if (loaded != null && items.getOrNull(index) === item && visibility == VISIBLE) {
                bitmap = loaded
                image.setImageBitmap(loaded)
            }
        }
    }

    private fun recognize() {
        // Recognition needs the loaded bitmap; before it arrives the button does nothing.
        val source = bitmap ?: return
        val item = items.getOrNull(index)
        ChatPhotoText.recognize(context, source) { words ->
            if (items.getOrNull(index) !== item || visibility != VISIBLE) return@recognize
            if (words.isEmpty()) {
                Toast.makeText(context, "Текст не найден", Toast.LENGTH_SHORT).show()
            } else {
                liveText.text = words.joinToString(" ") { it.text }
                liveText.visibility = VISIBLE
            }
        }
    }

    private fun setDrawing(on: Boolean) {
        // Drawing needs a loaded photo and is refused on videos, while turning it off always goes
        // through.
        if (on && (bitmap == null || items.getOrNull(index)?.isVideo == true)) return
        markup.strokes.clear()
        // The rectangle comes from the current view size; with no bitmap it is empty, and
        // MarkupView then ignores touches.
        markup.imageRect = bitmap?.let { fitRect(it) } ?: RectF()
        markup.visibility = if (on) VISIBLE else GONE
        drawTools.visibility = if (on) VISIBLE else GONE
        tools.visibility = if (on) GONE else VISIBLE
        markup.invalidate()
    }

    private fun sendDrawing() {
        val source = bitmap ?: return
        // With nothing drawn nothing is sent, and the viewer stays open.
        if (markup.strokes.isEmpty()) return
        onSendDrawing?.invoke(ChatPhotoMarkup.render(source, markup.strokes))
        dismiss()
    }

    private fun save() {
        val item = items.getOrNull(index) ?: return
        // Below API 29 the gallery write needs WRITE_EXTERNAL_STORAGE; from API 29 on, save skips
        // the permission check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            // Save is tried again once the host reports the grant; a denial, or no host callback,
            // ends it quietly.
            requestLegacyWritePermission?.invoke { granted -> if (granted) save() }
            return
        }
        ChatPhotoStore.saveToGallery(item.photoName) { ok ->
            Toast.makeText(context, if (ok) "Сохранено в галерею" else "Не удалось сохранить", Toast.LENGTH_SHORT).show()
        }
    }

    /** Where a FIT_CENTER image of [bitmap] sits in this view. */
    private fun fitRect(bitmap: Bitmap): RectF {
        // Example: a 1080×1920 view and a 2000×1000 bitmap give scale = min(0.54, 1.92) = 0.54, so
        // the image is 1080×540 and its rect spans top (1920-540)/2 = 690 to bottom 1230.
        val scale = minOf(width / bitmap.width.toFloat(), height / bitmap.height.toFloat())
        val w = bitmap.width * scale
        val h = bitmap.height * scale
        return RectF((width - w) / 2f, (height - h) / 2f, (width + w) / 2f, (height + h) / 2f)
    }

    private fun label(value: String, size: Float) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(Color.WHITE)
        val pad = AndroidUtilities.dp(10f)
        setPadding(pad, 0, pad, 0)
        gravity = Gravity.CENTER
    }

    private fun button(value: String, action: () -> Unit) = label(value, 15f).apply {
        setOnClickListener { action() }
    }

    /** Draws strokes over the photo; points are kept relative to the image, as ChatPhotoMarkup expects. */
    private class MarkupView(context: Context) : View(context) {
        val strokes = ArrayList<ChatPhotoMarkup.Stroke>()
        var imageRect = RectF()
        var color = ChatPhotoMarkup.colors[2]
        private var current: ChatPhotoMarkup.Stroke? = null
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            // With no image area, for example before the photo loads, there is no drawing and
            // touches pass on.
            if (imageRect.width() <= 0f || imageRect.height() <= 0f) return false
            // The point is scaled to 0..1 across the image rect and clamped, so a stroke dragged
            // past the photo stays on its edge.
            val point = ((event.x - imageRect.left) / imageRect.width()).coerceIn(0f, 1f) to
                ((event.y - imageRect.top) / imageRect.height()).coerceIn(0f, 1f)
            when (event.actionMasked) {
                // Opens a new stroke in the current colour and adds it to the list at once; the
                // down point itself is added by the shared line below.
                MotionEvent.ACTION_DOWN -> current = ChatPhotoMarkup.Stroke(color, 0.012f).also { strokes += it }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Adds the last point and closes the stroke; the early return skips the shared
                    // add below, so that point is not added twice.
                    current?.points?.add(point)
                    current = null
                    invalidate()
                    return true
                }
            }
            // Down and move events both add their point here; a move with no open stroke adds
            // nothing.
            current?.points?.add(point)
            invalidate()
            return true
        }

        override fun onDraw(canvas: Canvas) {
            for (stroke in strokes) ChatPhotoMarkup.draw(canvas, stroke, imageRect, paint)
        }
    }
}
