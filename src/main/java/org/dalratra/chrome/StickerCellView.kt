/*
 * A clickable cell that draws a rounded fill across its whole area with one sticker at a fixed
 * offset, and reports that sticker to onTap when clicked. Playback is not started here; the owning
 * row calls setPlaying.
 */
package org.dalratra.chrome

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout
import org.dalratra.media.ChatStickerItem
import org.dalratra.media.ChatStickerView

/** A rounded, tinted cell holding one sticker; taps report the sticker to [onTap]. */
internal class StickerCellView(
    context: Context,
    private val sticker: ChatStickerItem,
    private val metrics: ChatStickerPickerRowMetrics,
) : FrameLayout(context) {

    private var onTap: ((ChatStickerItem) -> Unit)? = null

    fun getOnTap(): ((ChatStickerItem) -> Unit)? = onTap
    fun setOnTap(handler: ((ChatStickerItem) -> Unit)?) { onTap = handler }

    private val fill = View(context).apply {
        background = GradientDrawable().apply {
            setColor(0x0A000000)
            cornerRadius = metrics.cornerRadius
        }
    }
    private val stickerView = ChatStickerView(context)

    init {
        addView(fill, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(stickerView)
        setOnClickListener { onTap?.invoke(sticker) }
        isClickable = true
    }

    /**
     * The fill covers the whole cell, while the sticker gets an exact stickerSize square offset by
     * cellPad from the top-left corner.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top
        fill.layout(0, 0, width, height)
        val px = metrics.stickerSize
        val pad = metrics.cellPad
        stickerView.measure(
            MeasureSpec.makeMeasureSpec(px, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(px, MeasureSpec.EXACTLY),
        )
        stickerView.layout(pad, pad, pad + px, pad + px)
    }

    fun setPlaying(playing: Boolean) {
        // Applies the sticker's picture again on every call, with the pixel size and the requested
        // playback state.
        stickerView.apply(sticker.picture(), metrics.pixelSize, playing)
    }
}
