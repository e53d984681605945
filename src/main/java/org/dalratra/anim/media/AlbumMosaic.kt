package org.dalratra.anim.media

import android.graphics.RectF
import kotlin.math.min

/**
 * Computes messenger-style photo album mosaic rectangles.
 *
 * Tiles within a row split the album width in proportion to their aspect ratios, and each row's
 * height follows from the album width and the sum of the row's aspect ratios.
 */
object AlbumMosaic {
    class Result(val tiles: List<RectF>, val width: Float, val height: Float)

    fun compute(
        aspects: FloatArray,
        maxWidth: Float,
        maxHeight: Float,
        spacing: Float,
    ): Result {
        /**
         * An empty array throws IllegalArgumentException; AlbumLayout checks for this before
         * calling.
         */
        require(aspects.isNotEmpty())
        /**
         * Ratios are width over height; clamping stops extreme panoramas or strips from collapsing
         * a row.
         */
        val ratios = FloatArray(aspects.size) { aspects[it].coerceIn(0.4f, 2.8f) }
        val tiles = ArrayList<RectF>(ratios.size)

        if (ratios.size == 1) {
            val aspect = ratios[0]
            var width = maxWidth
            var height = width / aspect
            if (height > maxHeight) {
                height = maxHeight
                // The width never drops below 55% of maxWidth. Example: maxWidth 400, maxHeight
                // 500, aspect 0.4 gives height 500 and width 220, not 200.
                width = (height * aspect).coerceAtLeast(maxWidth * 0.55f)
            }
            tiles += RectF(0f, 0f, width, height)
            return Result(tiles, width, height)
        }

        if (ratios.size == 2 && ratios[0] > 1.2f && ratios[1] > 1.2f) {
            // Stacked panoramas: two full-width rows.
            val firstHeight = maxWidth / ratios[0]
            val secondHeight = maxWidth / ratios[1]
            // Shrinks both rows so their total plus spacing fits maxHeight; never enlarges them.
            val scale = min(1f, (maxHeight - spacing) / (firstHeight + secondHeight))
            val h1 = firstHeight * scale
            tiles += RectF(0f, 0f, maxWidth, h1)
            tiles += RectF(0f, h1 + spacing, maxWidth, (firstHeight + secondHeight) * scale + spacing)
            return Result(tiles, tiles.maxOf { it.right }, tiles.maxOf { it.bottom })
        }

        /**
         * Three tiles with a wide first tile fall through to the generic 1+2 rows.
         */
        if (ratios.size == 3 && ratios[0] <= 1.2f) {
            // One tall tile on the left, two stacked on the right.
            val aWide = ratios[0]
            val aRight1 = ratios[1]
            val aRight2 = ratios[2]
            val usable = maxWidth - spacing
            // Solves leftWidth = aWide * height under a shared height. Example: maxWidth 302,
            // spacing 2, all ratios 1: rightWidth 99.33, height 200.67, leftWidth 200.67.
            val rightWidth = (usable - aWide * spacing) / (aWide * (1f / aRight1 + 1f / aRight2) + 1f)
            val rightHeight1 = rightWidth / aRight1
            val height = rightWidth / aRight2 + rightHeight1 + spacing
            val leftWidth = usable - rightWidth
            val rightLeft = leftWidth + spacing
            tiles += RectF(0f, 0f, leftWidth, height)
            tiles += RectF(rightLeft, 0f, maxWidth, rightHeight1)
            tiles += RectF(
                rightLeft,
                rightHeight1 + spacing,
                maxWidth,
                height,
            )
            return Result(tiles, tiles.maxOf { it.right }, tiles.maxOf { it.bottom })
        }

        // Generic grid: rows of 1..3 tiles, weighted by aspect ratios.
        var top = 0f
        var start = 0
        for (rowCount in rowPattern(ratios)) {
            val rowRatios = ratios.copyOfRange(start, start + rowCount)
            // Example: maxWidth 402, spacing 2, two ratios of 1 give rows 200 px tall.
            val rowHeight = (maxWidth - (rowCount - 1) * spacing) / rowRatios.sum()
            var left = 0f
            for (col in 0 until rowCount) {
                val width = if (col == rowCount - 1) {
                    // The last tile takes the remaining width, so float error never leaves the row
                    // short of maxWidth.
                    maxWidth - left
                } else {
                    rowRatios[col] * rowHeight
                }
                tiles += RectF(left, top, left + width, top + rowHeight)
                left += width + spacing
            }
            top += rowHeight + spacing
            start += rowCount
        }
        return Result(tiles, tiles.maxOf { it.right }, tiles.maxOf { it.bottom })
    }

    /** Row sizes: 2 -> 2, 3 -> 1+2, 4 -> 1+3 or 2+2, more -> rows of up to 3 with the shorter rows first. */
    private fun rowPattern(ratios: FloatArray): List<Int> {
        val count = ratios.size
        if (count == 2) return listOf(2)
        if (count == 3) return listOf(1, 2)
        if (count == 4) {
            // A wide first tile gets a row of its own.
            return if (ratios[0] > 1.2f) listOf(1, 3) else listOf(2, 2)
        }
        val rows = ArrayList<Int>()
        var remaining = count
        while (remaining > 0) {
            val take = when {
                // Four remaining splits as 2+2 rather than 3+1, so no row is ever a single tile
                // here.
                remaining == 4 -> 2
                remaining > 3 -> 3
                else -> remaining
            }
            rows += take
            remaining -= take
        }
        // Greedy rows are built from the largest, so reversing puts shorter rows first, e.g. 7
        // gives 2, 2, 3.
        return rows.reversed()
    }
}
