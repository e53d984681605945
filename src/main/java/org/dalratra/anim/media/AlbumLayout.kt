/*
 * Lays child tiles out in an album mosaic. onMeasure asks AlbumMosaic for rectangles built from
 * the aspect ratios and a width capped by maxAlbumWidth, measures each child exactly to its
 * rectangle, and caches the result. onLayout then places children from that cached result, so it
 * relies on a measure pass having run first. Tile corners that touch the album's outer edge get
 * outerRadius, and all other corners get innerRadius. Children beyond the number of rectangles, or
 * rectangles beyond the number of children, are skipped.
 */
package org.dalratra.anim.media

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import org.dalratra.anim.internal.dp
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Places media tiles in messenger album mosaics; only the album's outer corners get the outer radius.
 */
class AlbumLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ViewGroup(context, attrs) {

    /** Aspect ratios in slide order, one per child tile. */
    var aspects: FloatArray = FloatArray(0)
        set(value) {
            field = value
            // The ratios decide the whole mosaic, so any change needs a new measure pass.
            requestLayout()
        }

    /** Maximum width of the whole album in pixels. */
    var maxAlbumWidth: Int = (context.resources.displayMetrics.widthPixels * 3) / 4

    /** Corner radius of the album's outer corners, in pixels. */
    var outerRadius: Float = dp(16f)

    /** Corner radius of tiles that lie against internal seams, in pixels. */
    var innerRadius: Float = dp(4f)

    /** Gap between tiles, in pixels. */
    var spacing: Float = dp(2f)

    private var result: AlbumMosaic.Result? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (aspects.isEmpty() || childCount == 0) {
            setMeasuredDimension(0, 0)
            return
        }
        // A zero spec size, which an unspecified spec can carry, falls back to the cap. For
        // example, a 1080 px wide screen gives a cap of 810 px.
        val available = MeasureSpec.getSize(widthMeasureSpec).takeIf { it > 0 } ?: maxAlbumWidth
        val width = min(maxAlbumWidth, available).toFloat()
        // The height limit is 1.25 times the width, so an 810 px wide album may be up to 1012.5 px
        // tall.
        val laid = AlbumMosaic.compute(aspects, width, width * 1.25f, spacing)
        result = laid

        // The number of children and the number of ratios may differ, and only their overlap is
        // measured.
        val tileCount = min(childCount, laid.tiles.size)
        for (index in 0 until tileCount) {
            val rect = laid.tiles[index]
            getChildAt(index).measure(
                MeasureSpec.makeMeasureSpec(
                    rect.right.roundToInt() - rect.left.roundToInt(),
                    MeasureSpec.EXACTLY,
                ),
                MeasureSpec.makeMeasureSpec(
                    rect.bottom.roundToInt() - rect.top.roundToInt(),
                    MeasureSpec.EXACTLY,
                ),
            )
        }
        // The reported size comes from the mosaic's extent, not from the width spec.
        setMeasuredDimension(laid.width.roundToInt(), laid.height.roundToInt())
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // With no cached result, for example when there are no ratios, nothing is placed and
        // corners are left unchanged.
        val laid = result ?: return
        val albumWidth = laid.width
        val albumHeight = laid.height
        val tileCount = min(childCount, laid.tiles.size)
        for (index in 0 until tileCount) {
            val rect = laid.tiles[index]
            getChildAt(index).layout(
                rect.left.roundToInt(),
                rect.top.roundToInt(),
                rect.right.roundToInt(),
                rect.bottom.roundToInt(),
            )
            val tile = getChildAt(index) as? MediaTileView ?: continue
            // Edges are compared with a 1 px tolerance because the rectangles are float sums of
            // widths and spacing.
            val topLeft = near(rect.left, 0f) && near(rect.top, 0f)
            val topRight = near(rect.right, albumWidth) && near(rect.top, 0f)
            val bottomRight = near(rect.right, albumWidth) && near(rect.bottom, albumHeight)
            val bottomLeft = near(rect.left, 0f) && near(rect.bottom, albumHeight)
            tile.setCorners(corner(topLeft), corner(topRight), corner(bottomRight), corner(bottomLeft))
        }
    }

    private fun near(first: Float, second: Float): Boolean = abs(first - second) < 1f

    private fun corner(outer: Boolean): Float = if (outer) outerRadius else innerRadius

}
