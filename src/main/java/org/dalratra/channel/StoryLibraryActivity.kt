/*
 * Presents the device's photos and videos from MediaStore as a three-column grid, with chips for
 * all, photos, videos and albums, and returns the one item the user taps. Startup checks read
 * permission and requests it if needed. load then queries both media tables on a background thread
 * and groups the items into albums by bucket. showCurrent swaps the RecyclerView's layout manager
 * and adapter according to the chip and albumId state. Thumbnails load on a three-thread pool into
 * a shared LruCache, and view tags keep recycled cells from showing stale images. A tap hands the
 * item's content URI to StoryIntake.copy and finishes with the copied file as the result.
 */
package org.dalratra.channel

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.LruCache
import android.util.Size
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.dalratra.util.AndroidUtilities
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Local photo and video picker with native MediaStore thumbnails.
 * Only the item selected by the user is copied via StoryIntake.
 */
class StoryLibraryActivity : AppCompatActivity() {
    /**
     * ALBUMS shows the album list while albumId is null, and that album's items once albumId is
     * set.
     */
    private enum class Chip { ALL, PHOTOS, VIDEOS, ALBUMS }
    /**
     * added holds the MediaStore DATE_ADDED value, which drives newest-first order and album
     * covers; durationMs is 0 for photos.
     */
    data class Item(val id: Long, val video: Boolean, val bucket: String, val bucketName: String, val added: Long, val durationMs: Long)
    /**
     * id is the bucket id used to filter items, count includes photos and videos together, and
     * cover is the bucket's newest item.
     */
    data class Album(val id: String, val title: String, val count: Int, val cover: Item)

    /**
     * Default LruCache sizing counts entries, so at most 80 bitmaps are kept whatever their size;
     * keys prefix the media kind because photo and video ids come from separate tables.
     */
    private val thumbs = LruCache<String, Bitmap>(80)
    private val loader: ExecutorService = Executors.newFixedThreadPool(3)
    /**
     * Stays true while a copy runs, so further taps cannot start a second import.
     */
    private var importing = false
    private var items: List<Item> = emptyList()
    private var albums: List<Album> = emptyList()
    private var chip = Chip.ALL
    /**
     * Non-null while browsing inside one album: it overrides the chip filter in showCurrent and
     * makes Back and the title return to the album list.
     */
    private var albumId: String? = null
    private var albumTitle: String? = null
    private lateinit var list: RecyclerView
    private lateinit var empty: TextView
    private lateinit var busy: TextView
    private lateinit var chips: LinearLayout
    private lateinit var titleView: TextView

    /**
     * Both managers are created once and swapped on list as the view moves between the grid and
     * the album rows.
     */
    private val grid = GridLayoutManager(this, 3)
    private val rows = LinearLayoutManager(this)

    /**
     * The callback re-checks canRead instead of reading the result map, so any one sufficient
     * grant, including partial access on API 34, is enough to load.
     */
    private val permit = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (canRead()) load() else showEmpty("Нет доступа к фото")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT))
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.BLACK) }
        val header = FrameLayout(this)
        val close = TextView(this).apply {
            text = "✕"
            setTextColor(Color.WHITE)
            textSize = 16f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.CENTER
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.argb(31,255,255,255)) }
            setOnClickListener { finish() }
        }
        val title = TextView(this).apply {
            text = "Галерея"
            setTextColor(Color.WHITE)
            textSize = 17f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.CENTER
        }.also { titleView = it }
        // The title spans the header with 56dp side margins, so it stays centred and clear of the
        // 36dp close button.
        header.addView(title, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER).apply {
            marginStart = AndroidUtilities.dp(56f); marginEnd = AndroidUtilities.dp(56f)
        })
        header.addView(close, FrameLayout.LayoutParams(AndroidUtilities.dp(36f), AndroidUtilities.dp(36f), Gravity.START or Gravity.CENTER_VERTICAL).apply { marginStart = AndroidUtilities.dp(16f) })
        root.addView(header, LinearLayout.LayoutParams(-1, AndroidUtilities.dp(44f)))

        chips = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(AndroidUtilities.dp(16f), AndroidUtilities.dp(8f), AndroidUtilities.dp(16f), AndroidUtilities.dp(8f)) }
        Chip.entries.forEach { item ->
            val v = chipView(item)
            chips.addView(v, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = AndroidUtilities.dp(8f) })
        }
        root.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(chips) }, LinearLayout.LayoutParams(-1, -2))

        list = RecyclerView(this).apply {
            layoutManager = grid
            setHasFixedSize(true)
            setBackgroundColor(Color.BLACK)
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    // Cells get 2dp gaps between them but none at the outer edges. Position 4 with
                    // 3 columns gives 4 % 3 = 1, a middle column, so both sides get the gap; 4 ≥ 3
                    // puts it below the first row, so its top does too. Position 0 gets left 0 and
                    // top 0.
                    val i = parent.getChildAdapterPosition(view); val c = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1; val g = AndroidUtilities.dp(2f)
                    outRect.left = if (i % c == 0) 0 else g; outRect.right = if (i % c == c - 1) 0 else g
                    outRect.top = if (i < c) 0 else g; outRect.bottom = g
                }
            })
        }
        root.addView(list, LinearLayout.LayoutParams(-1, 0, 1f))

        empty = TextView(this).apply { setTextColor(Color.argb(180,255,255,255)); textSize = 15f; gravity = Gravity.CENTER; visibility = View.GONE }
        busy = TextView(this).apply {
            text = "Открываем"; setTextColor(Color.WHITE); textSize = 15f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); gravity = Gravity.CENTER; visibility = View.GONE
            background = GradientDrawable().apply { cornerRadius = AndroidUtilities.dpf(20f); setColor(Color.argb(80,255,255,255)) }
            setPadding(AndroidUtilities.dp(16f), AndroidUtilities.dp(12f), AndroidUtilities.dp(16f), AndroidUtilities.dp(12f))
        }
        // The empty message and the busy pill are layered over the content in one frame, so they
        // appear without shifting the list.
        val host = FrameLayout(this).apply { setBackgroundColor(Color.BLACK); addView(root, FrameLayout.LayoutParams(-1, -1)); addView(empty, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER).apply { topMargin = AndroidUtilities.dp(80f) }); addView(busy, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = AndroidUtilities.dp(28f) }) }
        setContentView(host)
        // Root padding keeps the header below the status bar. The list's bottom padding, with
        // clipToPadding off, lets cells scroll behind the navigation bar while the last row can
        // still scroll clear of it.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, i -> val s=i.getInsets(WindowInsetsCompat.Type.systemBars()); v.setPadding(0,s.top+AndroidUtilities.dp(8f),0,0); list.setPadding(0,0,0,s.bottom+AndroidUtilities.dp(24f)); list.clipToPadding=false; i }
        titleView.setOnClickListener { leaveAlbum() }
        // Back first leaves an open album for the album list, and only closes the picker from the
        // top level.
        onBackPressedDispatcher.addCallback(this, object:OnBackPressedCallback(true){override fun handleOnBackPressed(){if(albumId!=null)leaveAlbum() else finish()}})
        // Loading starts now, or later from the permission callback.
        if (canRead()) load() else permit.launch(readPermissions())
    }

    override fun onDestroy() { loader.shutdownNow(); super.onDestroy() }

    private fun chipView(item: Chip) = TextView(this).apply {
        text = when(item){Chip.ALL->"Все"; Chip.PHOTOS->"Фото"; Chip.VIDEOS->"Видео"; Chip.ALBUMS->"Альбомы"}
        textSize = 15f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); setPadding(AndroidUtilities.dp(14f), AndroidUtilities.dp(7f), AndroidUtilities.dp(14f), AndroidUtilities.dp(7f)); tag=item
        // Picking any chip also exits an open album, so the chosen filter applies to the whole
        // library.
        setOnClickListener { albumId=null; albumTitle=null; chip=item; paintChips(); showCurrent() }
    }

    private fun paintChips() {
        for (i in 0 until chips.childCount) {
            val v = chips.getChildAt(i) as TextView
            // The Albums chip stays highlighted while an album is open.
            val on = v.tag == chip || (albumId != null && v.tag == Chip.ALBUMS)
            v.setTextColor(if(on) Color.BLACK else Color.WHITE)
            v.background = GradientDrawable().apply { cornerRadius = AndroidUtilities.dpf(16f); setColor(if(on) Color.WHITE else Color.argb(36,255,255,255)) }
        }
        // Inside an album the title shows its name with a back mark; tapping it calls leaveAlbum.
        titleView.text = albumTitle?.let { "‹ $it" } ?: "Галерея"
    }

    private fun leaveAlbum() {
        // Does nothing when no album is open, so title taps on the main view are ignored.
        if (albumId == null) return
        albumId=null; albumTitle=null; chip=Chip.ALBUMS; paintChips(); showCurrent()
    }

    /**
     * Queries and groups off the main thread, and any failure gives an empty library. Results are
     * applied on the UI thread only if the activity still exists.
     */
    private fun load() = Thread {
        val values = runCatching { query() }.getOrDefault(emptyList())
        // Each bucket becomes one album whose cover is its most recently added item and whose
        // count is all its items. For example, photos added at 100, 300 and 200 give count 3, with
        // the one added at 300 as cover. Blank bucket names fall back to a generic title.
        val albums = values.groupBy { it.bucket }.mapNotNull { (id, rows) -> rows.maxByOrNull { it.added }?.let { Album(id, it.bucketName.ifBlank {"Альбом"}, rows.size, it) } }
            .sortedBy { it.title.lowercase() }
        runOnUiThread { if (!isDestroyed) { this.items=values; this.albums=albums; paintChips(); showCurrent() } }
    }.start()

    private fun showCurrent() {
        if (chip == Chip.ALBUMS && albumId == null) {
            // Album-list mode uses the row manager and AlbumAdapter, and returns before any item
            // filtering.
            list.layoutManager = rows; list.adapter = AlbumAdapter(albums); showEmpty(if(albums.isEmpty()) "Нет альбомов" else null); return
        }
        // An open album filters by bucket only, so it shows photos and videos whatever the chip.
        // Otherwise Photos and Videos filter by kind and All keeps everything.
        val filtered = items.filter {
            when {
                albumId != null -> it.bucket == albumId
                chip == Chip.PHOTOS -> !it.video
                chip == Chip.VIDEOS -> it.video
                else -> true
            }
        }
        list.layoutManager = grid; list.adapter = GridAdapter(filtered)
        showEmpty(if(filtered.isEmpty()) when{chip==Chip.VIDEOS->"Нет видео"; albumId!=null->"Альбом пуст"; else->"Нет фото"} else null)
    }

    /**
     * Null or empty text hides the label.
     */
    private fun showEmpty(text: String?) { empty.text=text.orEmpty(); empty.visibility=if(text.isNullOrEmpty()) View.GONE else View.VISIBLE }

    /**
     * The two tables are read separately, and the merged list is re-sorted by added because each
     * query is ordered only within its own table.
     */
    private fun query(): List<Item> {
        val photos = read(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME), false)
        val videos = read(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DURATION), true)
        return (photos + videos).sortedByDescending { it.added }
    }

    private fun read(uri: Uri, projection: Array<String>, video: Boolean): List<Item> {
        val out = mutableListOf<Item>()
        // A query that throws or returns no cursor yields an empty list; use closes the cursor
        // when done.
        val c = runCatching{contentResolver.query(uri, projection, null, null, "date_added DESC")}.getOrNull() ?: return out
        c.use { cursor ->
            val id=cursor.column(if(video)MediaStore.Video.Media._ID else MediaStore.Images.Media._ID)
            val added=cursor.column(if(video)MediaStore.Video.Media.DATE_ADDED else MediaStore.Images.Media.DATE_ADDED)
            val bucket=cursor.column(if(video)MediaStore.Video.Media.BUCKET_ID else MediaStore.Images.Media.BUCKET_ID)
            val bucketName=cursor.column(if(video)MediaStore.Video.Media.BUCKET_DISPLAY_NAME else MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            // Photos have no duration column, so -1 marks it as absent and their durationMs
            // becomes 0.
            val dur=if(video)cursor.column(MediaStore.Video.Media.DURATION) else -1
            // Null bucket ids and names become empty strings, so all items without a bucket group
            // into one album.
            while(cursor.moveToNext()) out += Item(cursor.getLong(id), video, cursor.getString(bucket).orEmpty(), cursor.getString(bucketName).orEmpty(), cursor.getLong(added), if(dur>=0)cursor.getLong(dur) else 0)
        }
        return out
    }

    /**
     * A missing column throws IllegalArgumentException, which load's runCatching turns into an
     * empty library.
     */
    private fun Cursor.column(name: String): Int = getColumnIndexOrThrow(name)

    private fun open(item: Item) {
        if (importing) return
        // The busy pill stays visible until the copy callback runs.
        importing=true; busy.visibility=View.VISIBLE
        val uri=ContentUris.withAppendedId(if(item.video)MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.id)
        StoryIntake.copy(this, uri) { copied ->
            importing=false
            if (isDestroyed) return@copy
            busy.visibility=View.GONE
            // A null result means the copy failed, so the picker stays open and shows a toast.
            if (copied == null) { Toast.makeText(this,"Не удалось открыть",Toast.LENGTH_LONG).show(); return@copy }
            // The caller receives the copied file's absolute path under "path" and whether it is a
            // video under "video".
            setResult(RESULT_OK, Intent().putExtra("path", copied.file.absolutePath).putExtra("video", copied.video))
            finish()
        }
    }

    inner class GridAdapter(private val rows: List<Item>) : RecyclerView.Adapter<GridHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridHolder {
            // Square cell: height follows the column width
            val cell=object : FrameLayout(parent.context) {
                override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                    // Passing the width spec as the height makes every cell square, as tall as its
                    // column is wide.
                    super.onMeasure(widthMeasureSpec, widthMeasureSpec)
                }
            }
            val image=ImageView(parent.context).apply { scaleType=ImageView.ScaleType.CENTER_CROP; setBackgroundColor(Color.argb(16,255,255,255)) }
            val time=TextView(parent.context).apply { setTextColor(Color.WHITE); textSize=12f; typeface=Typeface.create(Typeface.DEFAULT,Typeface.BOLD); setShadowLayer(4f,0f,0f,Color.BLACK) }
            cell.addView(image, FrameLayout.LayoutParams(-1,-1)); cell.addView(time, FrameLayout.LayoutParams(-2,-2, Gravity.END or Gravity.BOTTOM).apply{marginEnd=AndroidUtilities.dp(6f); bottomMargin=AndroidUtilities.dp(4f)})
            return GridHolder(cell,image,time)
        }
        override fun onBindViewHolder(holder: GridHolder, position: Int) {
            // The token includes the adapter position, so a recycled cell accepts only the bitmap
            // requested for its current binding.
            val item=rows[position]; thumb(item, holder.image, "${item.video}-${item.id}-$position")
            // The duration rounds to the nearest second and shows as m:ss: 65,400 ms gives (65,400
            // + 500) / 1000 = 65 s, shown as 1:05.
            if(item.video && item.durationMs>0){ val s=((item.durationMs+500)/1000).toInt(); holder.time.text=String.format("%d:%02d",s/60,s%60); holder.time.visibility=View.VISIBLE } else holder.time.visibility=View.GONE
            holder.itemView.setOnClickListener{open(item)}
        }
        override fun getItemCount()=rows.size
    }
    /**
     * Width fills the column, and the cell's onMeasure then makes the height match it.
     */
    class GridHolder(v:View,val image:ImageView,val time:TextView):RecyclerView.ViewHolder(v){init{v.layoutParams=RecyclerView.LayoutParams(-1,-2)}}

    private inner class AlbumAdapter(private val rows: List<Album>) : RecyclerView.Adapter<AlbumHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumHolder {
            val row=LinearLayout(parent.context).apply{orientation=LinearLayout.HORIZONTAL; gravity=Gravity.CENTER_VERTICAL; setPadding(AndroidUtilities.dp(16f),AndroidUtilities.dp(10f),AndroidUtilities.dp(16f),AndroidUtilities.dp(10f)); layoutParams=RecyclerView.LayoutParams(-1,AndroidUtilities.dp(76f))}
            val cover=ImageView(parent.context).apply{scaleType=ImageView.ScaleType.CENTER_CROP; background=GradientDrawable().apply{cornerRadius=AndroidUtilities.dpf(8f); setColor(Color.argb(16,255,255,255))}; outlineProvider=ViewOutlineProvider.BACKGROUND; clipToOutline=true}
            val text=LinearLayout(parent.context).apply{orientation=LinearLayout.VERTICAL}
            val name=TextView(parent.context).apply{setTextColor(Color.WHITE); textSize=16f; typeface=Typeface.create(Typeface.DEFAULT,Typeface.BOLD)}
            val count=TextView(parent.context).apply{setTextColor(Color.argb(140,255,255,255)); textSize=13f}
            text.addView(name); text.addView(count)
            row.addView(cover, LinearLayout.LayoutParams(AndroidUtilities.dp(56f),AndroidUtilities.dp(56f))); row.addView(text, LinearLayout.LayoutParams(0,-2,1f).apply{marginStart=AndroidUtilities.dp(12f)})
            return AlbumHolder(row,cover,name,count)
        }
        override fun onBindViewHolder(holder: AlbumHolder, position: Int) {
            // The cover uses its item's cache key, so a thumbnail already loaded for the grid is
            // reused here.
            val item=rows[position]; holder.name.text=item.title; holder.count.text=item.count.toString(); thumb(item.cover, holder.cover, "album-${item.id}")
            // Opening an album sets albumId, and showCurrent then filters the grid by that bucket.
            holder.itemView.setOnClickListener { albumId=item.id; albumTitle=item.title; chip=Chip.ALBUMS; paintChips(); showCurrent() }
        }
        override fun getItemCount()=rows.size
    }
    private class AlbumHolder(v:View,val cover:ImageView,val name:TextView,val count:TextView):RecyclerView.ViewHolder(v)

    private fun thumb(item: Item, into: ImageView, token: String) {
        val key="${if(item.video)"v" else "i"}${item.id}"
        /**
         * The tag is set even on a cache hit, so a pending load from an earlier binding of this
         * view is ignored when it finishes.
         */
        thumbs[key]?.let { into.tag=token; into.setImageBitmap(it); return }
        into.setImageDrawable(null); into.tag=token
        loader.execute {
            // Failed loads are not cached, so they are retried on the next bind.
            val bmp=loadThumb(item) ?: return@execute
            // Posting returns to the main thread, and the tag check drops results for a view that
            // has since been rebound.
            thumbs.put(key,bmp); into.post{ if(into.tag==token) into.setImageBitmap(bmp) }
        }
    }

    private fun loadThumb(item: Item): Bitmap? {
        val uri=ContentUris.withAppendedId(if(item.video)MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,item.id)
        return runCatching {
            // loadThumbnail exists only from API 29, so on older versions this returns null and
            // cells show only the placeholder background.
            if(Build.VERSION.SDK_INT>=29) contentResolver.loadThumbnail(uri, Size(360,360), null) else null
        }.getOrNull()
    }

    /**
     * API 34 also accepts the partial-access user-selected permission, API 33 uses the split media
     * permissions, and older versions use storage read.
     */
    private fun canRead(): Boolean = if(Build.VERSION.SDK_INT>=34) granted(Manifest.permission.READ_MEDIA_IMAGES)||granted(Manifest.permission.READ_MEDIA_VIDEO)||granted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
    else if(Build.VERSION.SDK_INT>=33) granted(Manifest.permission.READ_MEDIA_IMAGES)||granted(Manifest.permission.READ_MEDIA_VIDEO)
    else granted(Manifest.permission.READ_EXTERNAL_STORAGE)
    /**
     * On API 33 and up only the two media permissions are requested; canRead decides afterwards
     * whether what was granted is enough.
     */
    private fun readPermissions()=if(Build.VERSION.SDK_INT>=33) arrayOf(Manifest.permission.READ_MEDIA_IMAGES,Manifest.permission.READ_MEDIA_VIDEO) else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    private fun granted(permission:String)=ContextCompat.checkSelfPermission(this,permission)==PackageManager.PERMISSION_GRANTED

    /**
     * Callers launch this intent for a result and read the "path" and "video" extras set in open.
     */
    companion object { fun intent(context: Context) = Intent(context, StoryLibraryActivity::class.java) }
}
