/*
 * A FrameLayout that lays out its own children: a one-line title, and under it a horizontal
 * scroller whose inner LinearLayout holds one StickerCellView per selection. rebuild turns items
 * into cells and sends each cell's tap to onSelect. setItems rebuilds only when the list changes
 * and otherwise just switches playback. onMeasure takes its height from measureHeight unless the
 * height is exact. onLayout remeasures the title and places the title, scroller and row by hand
 * from the same metrics.
 */
package org.dalratra.chrome

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max
import org.dalratra.media.ChatStickerSelection
import org.dalratra.theme.ChatPalette
import org.dalratra.util.AndroidUtilities

/**
 * A medium-weight pack title above a horizontally-scrolling sticker strip.
 */
internal class PackRowView(
    context: Context,
    private var title: String,
    private var items: List<ChatStickerSelection>,
    private val metrics: ChatStickerPickerRowMetrics,
) : FrameLayout(context) {

    /**
     * Read when a tap happens, not when a cell is built, so a handler set after construction still
     * reaches every cell.
     */
    private var onSelect: ((ChatStickerSelection) -> Unit)? = null

    fun getOnSelect(): ((ChatStickerSelection) -> Unit)? = onSelect
    fun setOnSelect(value: ((ChatStickerSelection) -> Unit)?) { onSelect = value }

    private val titleView = TextView(context).apply {
        setTextColor(ChatPalette.secondaryLabel)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, metrics.titleSizeSp)
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        maxLines = 1
        includeFontPadding = false
    }
    private val scroller = HorizontalOnlyScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        clipToPadding = false
        clipChildren = false
        setBackgroundColor(Color.TRANSPARENT)
        isFillViewport = false
    }
    private val row = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = android.view.Gravity.CENTER_VERTICAL
        setPadding(AndroidUtilities.dp(12f), 0, AndroidUtilities.dp(12f), 0)
    }
    /**
     * Mirrors exactly the views rebuild added to row, so removal and playback changes touch only
     * those cells.
     */
    private val cells = mutableListOf<StickerCellView>()

    init {
        clipChildren = false
        clipToPadding = false
        addView(titleView)
        scroller.addView(row)
        addView(scroller)
        titleView.text = title
        // Cells start paused; callers start playback through setItems or setPlaying.
        rebuild(playVisible = false)
    }

    fun setItems(items: List<ChatStickerSelection>, playVisible: Boolean) {
        // List equality compares elements, so a new list with equal selections keeps the existing
        // cells and only updates playback.
        if (this.items == items) {
            setPlaying(playVisible)
            return
        }
        this.items = items
        rebuild(playVisible)
    }

    fun setPlaying(playing: Boolean) {
        cells.forEach { it.setPlaying(playing) }
    }

    /**
     * The title gets the width minus 12dp on each side, but never less than 40dp; for a 300dp row
     * it may use up to 276dp. With no items the height is the title alone, with no gap or strip.
     */
    fun measureHeight(width: Int): Int {
        titleView.measure(
            MeasureSpec.makeMeasureSpec(
                max(AndroidUtilities.dp(40f), width - AndroidUtilities.dp(24f)),
                MeasureSpec.AT_MOST,
            ),
            MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(20f), MeasureSpec.AT_MOST),
        )
        return if (items.isEmpty()) titleView.measuredHeight
        else titleView.measuredHeight + metrics.titleToRow + metrics.rowHeight
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Only an exact height is taken from the parent; any other mode, AT_MOST included, returns
        // measureHeight. Children are not measured here.
        val height = when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.EXACTLY -> MeasureSpec.getSize(heightMeasureSpec)
            else -> measureHeight(width)
        }
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        // Measured again with the same specs as measureHeight, since the exact-height path in
        // onMeasure never measured the title.
        titleView.measure(
            MeasureSpec.makeMeasureSpec(
                max(AndroidUtilities.dp(40f), width - AndroidUtilities.dp(24f)),
                MeasureSpec.AT_MOST,
            ),
            MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(20f), MeasureSpec.AT_MOST),
        )
        titleView.layout(
            AndroidUtilities.dp(12f),
            0,
            AndroidUtilities.dp(12f) + titleView.measuredWidth,
            titleView.measuredHeight,
        )
        if (items.isEmpty()) {
            // A zero-size scroller keeps the empty strip out of view.
            scroller.layout(0, 0, 0, 0)
            return
        }
        val titleBottom = titleView.measuredHeight
        val rowTop = titleBottom + metrics.titleToRow
        scroller.layout(0, rowTop, width, rowTop + metrics.rowHeight)
        // Padding on both sides plus each cell, with spacing counted only between cells. For 3
        // cells of 64 with spacing 8, this is 24dp of padding plus 192 + 16.
        val rowWidth =
            AndroidUtilities.dp(12f) * 2 +
            cells.size * metrics.cellSize +
            max(0, cells.size - 1) * metrics.cellSpacing
        // The row is measured at its full exact width, so it can be wider than the scroller and
        // scroll horizontally.
        row.measure(
            MeasureSpec.makeMeasureSpec(rowWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(metrics.rowHeight, MeasureSpec.EXACTLY),
        )
        row.layout(0, 0, rowWidth, metrics.rowHeight)
    }

    private fun rebuild(playVisible: Boolean) {
        // Only the old cells are removed; any other children of row stay.
        cells.forEach { row.removeView(it) }
        cells.clear()
        items.forEach { selection ->
            val cell = StickerCellView(context, selection.sticker, metrics)
            cell.setOnTap { sticker ->
                val packTitle = items.firstOrNull { it.sticker == sticker }?.packTitle ?: title
                onSelect?.invoke(ChatStickerSelection(sticker, packTitle))
            }
            cells += cell
            row.addView(
                cell,
                LinearLayout.LayoutParams(metrics.cellSize, metrics.cellSize)
                    .apply {
                        marginEnd = metrics.cellSpacing
                        gravity = android.view.Gravity.CENTER_VERTICAL
                    },
            )
            // Each new cell gets the current playback state at once.
            cell.setPlaying(playVisible)
        }
    }
}
