/*
 * Turns media aspect ratios into pixel sizes for feed posts: either one height for a carousel or a
 * justified grid of tile frames. gridFrames picks row breaks with a dynamic program over rowHeight
 * costs, clamps and rescales the row heights, then lays out the Rects, and gridHeight takes the
 * lowest bottom of that result.
 */
package org.dalratra.channel

import android.graphics.Rect
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import org.dalratra.util.AndroidUtilities

internal object FeedAlbumMetrics {
    private const val GRID_LIMIT = 10

    fun carouselHeight(aspect: Float, width: Int): Int {
        val safeAspect = aspect.takeIf { it.isFinite() && it > 0f } ?: 1f
        // Height is width over aspect, kept within 0.56..1.33 of width: at width 1000, aspect 2
        // gives 560 and aspect 0.5 gives 1330 before the dp(680) cap.
        val h = (1f / safeAspect).coerceIn(0.56f, 1.33f)
        return min(AndroidUtilities.dp(680f), floor(width * h).toInt()).coerceAtLeast(1)
    }

    fun gridHeight(aspects: List<Float>, width: Int): Int {
        // dp(220) covers the empty result, which comes from no ratios or a width of 1 or less.
        return gridFrames(aspects, width).maxOfOrNull { it.bottom }?.coerceAtLeast(1)
            ?: AndroidUtilities.dp(220f)
    }

    fun gridFrames(aspectsRaw: List<Float>, width: Int): List<Rect> {
        // Only the first GRID_LIMIT items count; invalid ratios become 1, and the others are
        // clamped to 0.45..2.2.
        val aspects = aspectsRaw.take(GRID_LIMIT).map { it.takeIf { a -> a.isFinite() && a > 0f }?.coerceIn(0.45f, 2.2f) ?: 1f }
        if (aspects.isEmpty() || width <= 1) return emptyList()
        val gap = AndroidUtilities.dp(2f).toFloat()
        if (aspects.size == 1) {
            val h = floor(width / aspects[0]).toInt().coerceAtLeast(1)
            return listOf(Rect(0, 0, width, h))
        }

        // Split the items into rows of 1..4 whose heights stay closest to the target height.
        val maxRowWidth = width.toFloat()
        val targetH = width * 0.60f
        // best[i] is the lowest cost for laying out the first i items, and prev[i] is the start of
        // that layout's last row.
        val best = FloatArray(aspects.size + 1) { Float.POSITIVE_INFINITY }
        val prev = IntArray(aspects.size + 1)
        best[0] = 0f
        for (end in 1..aspects.size) {
            for (rowSize in 1..minOf(4, end)) {
                val start = end - rowSize
                if (!best[start].isFinite()) continue
                // Cost is the squared distance from 60% of width, plus fixed extras for one-item
                // and four-item rows: at width 1000 with gap 4, two squares give (1000-4)/2 = 498,
                // costing 102² = 10404.
                val h = rowHeight(aspects.subList(start, end), maxRowWidth, gap)
                var diff = h - targetH
                var penalty = diff * diff
                if (rowSize == 1) penalty += (width * 0.35f) * (width * 0.35f)
                if (rowSize == 4) penalty += (width * 0.15f) * (width * 0.15f)
                val candidate = best[start] + penalty
                if (candidate < best[end]) {
                    best[end] = candidate
                    prev[end] = start
                }
            }
        }

        val ranges = ArrayList<IntRange>()
        var cursor = aspects.size
        while (cursor > 0 && ranges.size <= aspects.size) {
            val start = prev[cursor]
            ranges.add(0, start until cursor)
            if (start >= cursor) break
            cursor = start
        }
        var heights = ranges.map { range ->
            val slice = aspects.subList(range.first, range.last + 1)
            min(maxRowWidth * 0.95f, max(maxRowWidth * 0.22f, rowHeight(slice, maxRowWidth, gap.toFloat())))
        }
        val totalGap = gap * (ranges.size - 1).coerceAtLeast(0)
        val heightSum = heights.sum()
        val maxTileHeight = width * 1.5f - totalGap
        // If the rows together are taller than 1.5 widths less the gaps, every row shrinks by one
        // shared factor.
        if (heightSum > maxTileHeight && heightSum > 1f) {
            heights = heights.map { it * maxTileHeight / heightSum }
        }

        val result = ArrayList<Rect>(aspects.size)
        var y = 0f
        for ((range, rowHeight) in ranges.zip(heights)) {
            val h = floor(rowHeight).toInt().coerceAtLeast(1)
            var x = 0f
            val slice = aspects.subList(range.first, range.last + 1)
            val aspectSum = slice.sum().coerceAtLeast(0.01f)
            val available = maxRowWidth - gap * (range.count() - 1)
            for ((index, itemIndex) in range.withIndex()) {
                val isLast = index == range.count() - 1
                // Items share the width left after gaps in proportion to their ratios; the last
                // item takes the remainder and ends at width, so flooring never leaves a gap at
                // the right edge.
                val itemW = if (isLast) maxRowWidth - x else floor(aspects[itemIndex] * available / aspectSum)
                val left = x.toInt()
                val top = y.toInt()
                val right = if (isLast) width else (x + itemW).toInt()
                result.add(Rect(left, top, right.coerceAtLeast(left + 1), top + h))
                x += itemW + gap
            }
            y += h + gap
        }
        return result
    }

    private fun rowHeight(aspects: List<Float>, width: Float, gap: Float): Float {
        val aspectSum = aspects.sum()
        if (aspectSum <= 0f) return width
        return (width - gap * (aspects.size - 1)) / aspectSum
    }
}
