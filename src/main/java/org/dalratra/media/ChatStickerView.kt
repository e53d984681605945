/*
 * Shows a sticker fetched by name via ChatStickerImage, painting its frame bitmaps in onDraw
 * instead of through an ImageView drawable. apply() starts a load whose callback is dropped if
 * name or size changed meanwhile, and show() keeps the result's frames. Animation needs playing
 * set, skipFrameUpdate clear and at least two bitmaps; armIfReady() then registers the view with
 * AnimojiClock and otherwise removes it, and tick(now) steps the frames.
 */
package org.dalratra.media

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.widget.ImageView

/** 绘制贴纸帧位图；多帧时按 frameMs 节拍轮播。 */
class ChatStickerView(context: Context) : ImageView(context) {
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val plate = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x14000000 }
    private val dest = RectF()

    private var currentName: String? = null
    private var currentPixel = 0
    private var playing = false
    /**
     * When true, tick() returns early and the view is unregistered from AnimojiClock, freezing the
     * current frame.
     */
    private var skipFrameUpdate = false

    private var frames: ChatStickerImage.Frames? = null
    private var frameIndex = 0
    private var lastTick = 0L

    init {
        scaleType = ScaleType.FIT_CENTER
        setBackgroundColor(Color.TRANSPARENT)
        adjustViewBounds = false
        setWillNotDraw(false)
    }

    fun setSkipFrameUpdate(skip: Boolean) {
        skipFrameUpdate = skip
        if (skip || !armIfReady()) AnimojiClock.forget(this)
    }

    private fun armIfReady(): Boolean {
        val multi = (frames?.bitmaps?.size ?: 0) >= 2
        if (playing && !skipFrameUpdate && multi) {
            AnimojiClock.watch(this)
            return true
        }
        AnimojiClock.forget(this)
        return false
    }

    fun apply(name: String?, maxPixelSize: Int, playing: Boolean) {
        // A null or empty name can never play.
        this.playing = playing && !name.isNullOrEmpty()
        if (name.isNullOrEmpty()) {
            currentName = null
            currentPixel = 0
            clearPicture()
            return
        }
        // Same name and size keeps the loaded frames and only re-checks clock registration, for
        // example after playing changes.
        if (currentName == name && currentPixel == maxPixelSize) {
            armIfReady()
            return
        }
        currentName = name
        currentPixel = maxPixelSize
        clearPicture()
        currentName = name
        currentPixel = maxPixelSize

        // 回调到达时仅在目标仍未变化时显示
        ChatStickerImage.load(context, name, maxPixelSize) { loaded ->
            if (currentName != name || currentPixel != maxPixelSize) return@load
            show(loaded)
        }
    }

    private fun clearPicture() {
        frames = null
        frameIndex = 0
        AnimojiClock.forget(this)
        setImageDrawable(null)
        setWillNotDraw(false)
    }

    private fun show(loaded: ChatStickerImage.Playback?) {
        frames = loaded?.frames
        frameIndex = 0
        setImageDrawable(null)
        armIfReady()
        invalidate()
    }

    internal fun tick(now: Long) {
        if (!playing || skipFrameUpdate) return
        val current = frames ?: return
        if (current.bitmaps.size < 2) return
        // With frameMs 100 and lastTick 1000, a tick at 1050 is ignored and one at 1100 advances.
        if (now - lastTick < current.frameMs) return
        lastTick = now
        // Wraps around: with 3 bitmaps, index 2 goes back to 0.
        frameIndex = (frameIndex + 1) % current.bitmaps.size
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (width <= 0 || height <= 0) return
        // A drawable set from outside takes precedence over the frames.
        if (drawable != null) {
            super.onDraw(canvas)
            return
        }
        // No bitmap yet, as while loading or after a failed load: if a name is set, draw a faint
        // rounded plate inset 8% on each side.
        val bitmap = frames?.bitmaps?.getOrNull(frameIndex) ?: run {
            if (!currentName.isNullOrEmpty()) {
                val radius = width * 0.18f
                dest.set(width * 0.08f, height * 0.08f, width * 0.92f, height * 0.92f)
                canvas.drawRoundRect(dest, radius, radius, plate)
            }
            return
        }
        // Fit-center by hand: a 200x100 bitmap in a 100x100 view scales by 0.5 to 100x50, with top
        // at 25.
        val scale = minOf(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
        val dw = bitmap.width * scale
        val dh = bitmap.height * scale
        val left = (width - dw) / 2f
        val top = (height - dh) / 2f
        dest.set(left, top, left + dw, top + dh)
        canvas.drawBitmap(bitmap, null, dest, paint)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        armIfReady()
    }

    override fun onDetachedFromWindow() {
        // Leaves the clock while off window; onAttachedToWindow re-arms through armIfReady().
        AnimojiClock.forget(this)
        super.onDetachedFromWindow()
    }
}
