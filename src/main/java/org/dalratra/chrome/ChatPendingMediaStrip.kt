/*
 * Builds a horizontal, scrollable row of square thumbnails for media picked but not yet sent. Each
 * call to submit reconciles the row with a new ordered list. Tiles whose keys disappear are
 * removed, new keys get new tiles, and a tile is moved only if it is not already at its index, so
 * existing thumbnails keep their views and loaded images. Removing and previewing are passed to
 * the owner through the two callbacks, keyed by the media's imageKey.
 */
package org.dalratra.chrome

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.dalratra.media.ChatPhotoStore
import org.dalratra.model.ChatPickedMedia
import org.dalratra.theme.Icons
import org.dalratra.util.AndroidUtilities

/**
 * The composer's row of picked photos and videos waiting to be sent. A tap on a tile previews
 * it, its cross removes it.
 */
class ChatPendingMediaStrip(context: Context) : HorizontalScrollView(context) {
    /**
     * Receives the imageKey of the tile whose cross was tapped. The strip does not remove the tile
     * itself; it changes only on the next submit.
     */
    var onRemove: ((String) -> Unit)? = null
    /**
     * Receives the tapped media and its tile view.
     */
    var onPreview: ((ChatPickedMedia, View) -> Unit)? = null

    private val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    /**
     * Maps each imageKey to its tile. Tiles are matched by key, not by list position.
     */
    private val tiles = LinkedHashMap<String, Tile>()

    init {
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        addView(row, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }

    /** Shows [media] in order; tiles of keys that stay keep their view. */
    fun submit(media: List<ChatPickedMedia>) {
        // For example, with tiles A, B and C and a new list of C and A: B is removed; C is not at
        // index 0, so it is moved there; A is then already at index 1 and stays.
        val keep = media.map { it.imageKey }.toSet()
        // Tiles whose keys are no longer in the list are dropped from both the map and the row.
        tiles.keys.filter { it !in keep }.forEach { row.removeView(tiles.remove(it)) }
        media.forEachIndexed { index, item ->
            val tile = tiles.getOrPut(item.imageKey) { Tile(context) }
            tile.bind(item)
            // Compares identity so that a tile already in place is not detached and re-added.
            if (row.getChildAt(index) !== tile) {
                (tile.parent as? LinearLayout)?.removeView(tile)
                row.addView(tile, index, tileParams())
            }
        }
    }

    /** Hides a tile while its preview is expanded over it. */
    fun setTileHidden(imageKey: String, hidden: Boolean) {
        // INVISIBLE keeps the tile's space, so the row does not shift while the tile is hidden.
        tiles[imageKey]?.visibility = if (hidden) View.INVISIBLE else View.VISIBLE
    }

    private fun tileParams(): LinearLayout.LayoutParams {
        // Each tile is a 72 dp square with a 6 dp gap after it.
        val side = AndroidUtilities.dp(72f)
        return LinearLayout.LayoutParams(side, side).apply { rightMargin = AndroidUtilities.dp(6f) }
    }

    private inner class Tile(context: Context) : FrameLayout(context) {
        private var media: ChatPickedMedia? = null
        private val image = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(Color.rgb(0xE8, 0xEB, 0xEF))
        }
        private val badge = TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize = 10f
            setShadowLayer(2f, 0f, 1f, Color.BLACK)
        }
        private val remove = ImageView(context).apply {
            setImageBitmap(Icons.xmarkCircleFill(Color.WHITE, 18f))
            setOnClickListener { media?.let { onRemove?.invoke(it.imageKey) } }
        }

        init {
            // Clips the thumbnail and its overlays to a rounded rectangle with a 10 dp radius.
            clipToOutline = true
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) =
                    outline.setRoundRect(0, 0, view.width, view.height, AndroidUtilities.dpf(10f))
            }
            addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            addView(badge, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM or android.view.Gravity.START).apply {
                leftMargin = AndroidUtilities.dp(5f); bottomMargin = AndroidUtilities.dp(3f)
            })
            // The remove cross sits in a 24 dp square in the top-end corner.
            val r = AndroidUtilities.dp(24f)
            addView(remove, LayoutParams(r, r, android.view.Gravity.TOP or android.view.Gravity.END))
            // Passes this tile as the view argument of the preview callback.
            setOnClickListener { media?.let { onPreview?.invoke(it, this) } }
        }

        fun bind(item: ChatPickedMedia) {
            // The image is reloaded only when the tile gets a different key. The cached bitmap is
            // tried first, and a 72 dp load starts only if the cache has none.
            if (media?.imageKey != item.imageKey) {
                image.setImageBitmap(ChatPhotoStore.getCached(item.imageKey))
                if (image.drawable == null) {
                    // The callback checks that the tile is still bound to the same key, because a
                    // reused tile may show different media by the time the load finishes.
                    ChatPhotoStore.load(item.imageKey, AndroidUtilities.dp(72f)) { bitmap ->
                        if (media?.imageKey == item.imageKey && bitmap != null) image.setImageBitmap(bitmap)
                    }
                }
            }
            // Set after the image branch, so the comparison above still sees the key that was
            // bound before.
            media = item
            // Shows a video's duration as m:ss; for example, 125 gives "2:05". Photos get empty
            // text.
            badge.text = if (item.isVideo) "%d:%02d".format(item.duration / 60, item.duration % 60) else ""
        }
    }
}
