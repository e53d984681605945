package org.dalratra.chrome

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.provider.MediaStore
import android.util.LruCache
import android.util.Size
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.Executors
import org.dalratra.media.ChatGalleryAsset
import org.dalratra.media.ChatMediaPermissions
import org.dalratra.util.AndroidUtilities

/**
 * The attachment menu's gallery: a three-column grid of the device's photos and videos, newest
 * first, with numbered multi-select. Without media access it shows a button asking for it.
 */
class ChatAttachmentGalleryView(context: Context) : FrameLayout(context) {
    var onNeedPermission: (() -> Unit)? = null
    var onSelectionChanged: ((Int) -> Unit)? = null
    /** Offered every grid touch first; true means the sheet took it. */
    var onSheetTouch: ((MotionEvent) -> Boolean)? = null
    /** Whether the grid may scroll now (false while the sheet resizes). */
    var canScrollContent: () -> Boolean = { true }

    private val assets = ArrayList<ChatGalleryAsset>()
    private val selected = LinkedHashMap<GalleryAssetKey, ChatGalleryAsset>()
    private val thumbs = LruCache<GalleryAssetKey, Bitmap>(120)
    private val io = Executors.newSingleThreadExecutor()
    private var loadGeneration = 0

    private val grid = object : RecyclerView(context) {
        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            if (onSheetTouch?.invoke(ev) == true) {
                // The sheet owns the drag from here; the grid drops its own gesture.
                val cancel = MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_CANCEL }
                super.dispatchTouchEvent(cancel)
                cancel.recycle()
                return true
            }
            return super.dispatchTouchEvent(ev)
        }
    }
    private val layoutManager = object : GridLayoutManager(context, 3) {
        override fun canScrollVertically(): Boolean = canScrollContent() && super.canScrollVertically()
    }
    private val permissionButton = TextView(context).apply {
        text = "Разрешить доступ к фото"
        setTextColor(Color.WHITE)
        textSize = 15f
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        val pad = AndroidUtilities.dp(14f)
        setPadding(pad, pad / 2, pad, pad / 2)
        background = GradientDrawable().apply {
            cornerRadius = AndroidUtilities.dpf(18f)
            setColor(Color.rgb(0x00, 0x7A, 0xFF))
        }
        visibility = GONE
        setOnClickListener { onNeedPermission?.invoke() }
    }

    init {
        grid.layoutManager = layoutManager
        grid.adapter = Adapter()
        grid.overScrollMode = OVER_SCROLL_NEVER
        addView(grid, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(permissionButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    /** Loads the grid when access is granted, else shows the permission button. */
    fun prepare() {
        if (!ChatMediaPermissions.hasAccess(context)) {
            permissionButton.visibility = VISIBLE
            grid.visibility = INVISIBLE
            return
        }
        permissionButton.visibility = GONE
        grid.visibility = VISIBLE
        load()
    }

    fun onPermissionResult(granted: Boolean) {
        if (granted) prepare()
    }

    fun scrollToTop() = grid.scrollToPosition(0)

    fun stopGridScroll() = grid.stopScroll()

    fun isAtTop(): Boolean = !grid.canScrollVertically(-1)

    fun clearSelection() {
        if (selected.isEmpty()) return
        selected.clear()
        grid.adapter?.notifyDataSetChanged()
        onSelectionChanged?.invoke(0)
    }

    /** The picked assets in the order they were picked. */
    fun selectedAssets(): List<ChatGalleryAsset> = selected.values.toList()

    private fun load() {
        val generation = ++loadGeneration
        val resolver = context.contentResolver
        io.execute {
            val found = ArrayList<ChatGalleryAsset>()
            runCatching {
                val uri = MediaStore.Files.getContentUri("external")
                val projection = arrayOf(
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.DATE_ADDED,
                    MediaStore.Video.VideoColumns.DURATION,
                )
                val where = "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (?, ?)"
                val args = arrayOf(
                    MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
                    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString(),
                )
                resolver.query(uri, projection, where, args, "${MediaStore.Files.FileColumns.DATE_ADDED} DESC")?.use { c ->
                    while (c.moveToNext()) {
                        val id = c.getLong(0)
                        val video = c.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                        val base = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        found += ChatGalleryAsset(id, ContentUris.withAppendedId(base, id), video, (c.getLong(3) / 1000).toInt(), c.getLong(2))
                    }
                }
            }
            AndroidUtilities.runOnUiThread(Runnable {
                if (generation != loadGeneration) return@Runnable
                assets.clear()
                assets.addAll(found)
                // Picks whose asset disappeared are dropped.
                val keys = found.map { GalleryAssetKey(it.id, it.isVideo) }.toSet()
                if (selected.keys.retainAll(keys)) onSelectionChanged?.invoke(selected.size)
                grid.adapter?.notifyDataSetChanged()
            })
        }
    }

    private fun toggle(asset: ChatGalleryAsset) {
        val key = GalleryAssetKey(asset.id, asset.isVideo)
        if (selected.remove(key) == null) selected[key] = asset
        grid.adapter?.notifyDataSetChanged()
        onSelectionChanged?.invoke(selected.size)
    }

    private fun thumbFor(asset: ChatGalleryAsset, into: Tile) {
        val key = GalleryAssetKey(asset.id, asset.isVideo)
        thumbs.get(key)?.let { into.image.setImageBitmap(it); return }
        into.image.setImageDrawable(null)
        val side = AndroidUtilities.dp(120f)
        val resolver = context.contentResolver
        io.execute {
            val bitmap = runCatching { resolver.loadThumbnail(asset.uri, Size(side, side), null) }.getOrNull()
                ?: return@execute
            AndroidUtilities.runOnUiThread(Runnable {
                thumbs.put(key, bitmap)
                if (into.asset == asset) into.image.setImageBitmap(bitmap)
            })
        }
    }

    private inner class Tile(context: Context) : FrameLayout(context) {
        var asset: ChatGalleryAsset? = null
        val image = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(Color.rgb(0xE8, 0xEB, 0xEF))
        }
        private val duration = TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize = 11f
            setShadowLayer(2f, 0f, 1f, Color.BLACK)
        }
        private val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            textSize = AndroidUtilities.dpf(12f)
            typeface = Typeface.DEFAULT_BOLD
        }

        init {
            setWillNotDraw(false)
            addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            addView(duration, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END).apply {
                rightMargin = AndroidUtilities.dp(5f); bottomMargin = AndroidUtilities.dp(3f)
            })
            setOnClickListener { asset?.let(::toggle) }
        }

        fun bind(item: ChatGalleryAsset) {
            asset = item
            duration.text = if (item.isVideo) "%d:%02d".format(item.durationSec / 60, item.durationSec % 60) else ""
            thumbFor(item, this)
            invalidate()
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Square tiles.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        }

        override fun dispatchDraw(canvas: Canvas) {
            super.dispatchDraw(canvas)
            val item = asset ?: return
            val order = selected.keys.indexOf(GalleryAssetKey(item.id, item.isVideo))
            val r = AndroidUtilities.dpf(11f)
            val cx = width - r - AndroidUtilities.dpf(5f)
            val cy = r + AndroidUtilities.dpf(5f)
            if (order >= 0) {
                badgePaint.style = Paint.Style.FILL
                badgePaint.color = Color.rgb(0x00, 0x7A, 0xFF)
                canvas.drawCircle(cx, cy, r, badgePaint)
                canvas.drawText((order + 1).toString(), cx, cy - (numberPaint.ascent() + numberPaint.descent()) / 2f, numberPaint)
            }
            badgePaint.style = Paint.Style.STROKE
            badgePaint.strokeWidth = AndroidUtilities.dpf(1.5f)
            badgePaint.color = Color.WHITE
            canvas.drawCircle(cx, cy, r, badgePaint)
        }
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val tile = Tile(parent.context)
            val gap = AndroidUtilities.dp(1f)
            tile.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { setMargins(gap, gap, gap, gap) }
            return object : RecyclerView.ViewHolder(tile) {}
        }

        override fun getItemCount(): Int = assets.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as Tile).bind(assets[position])
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        loadGeneration++
    }

}
