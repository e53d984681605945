/*
 * Shows a video preview above a thumbnail strip where the user drags two handles to pick a start
 * and end. It then passes that window to StoryClip.remux on a background thread and returns the
 * new file's path as the activity result. onCreate reads the source path, sizes the window from
 * the clip length and the cap, builds the views, and starts a thread that extracts thumbnails for
 * TrimBar. TrimBar reports each drag step through onChanging, which only updates the label, and
 * the release through onWindow, which also restarts looping playback. startMs, endMs and exporting
 * are shared by the playback loop, the label and export.
 */
package org.dalratra.channel

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.File
import java.util.Locale
import kotlin.math.min
import org.dalratra.R
import org.dalratra.util.AndroidUtilities

/**
 * Lets the user pick a window of at most StoryClip.maxSeconds() from a longer clip
 * and cuts it out with StoryClip.remux.
 */
class StoryVideoTrimActivity : AppCompatActivity() {

    companion object {
        /**
         * Extra holding the source file path; onCreate finishes at once if no file exists there.
         */
        const val EXTRA_IN = "in"
        /**
         * Result extra holding the absolute path of the trimmed file in cacheDir, set only when
         * remux succeeds.
         */
        const val EXTRA_OUT = "out"
        fun intent(context: Context, path: String): Intent =
            Intent(context, StoryVideoTrimActivity::class.java).putExtra(EXTRA_IN, path)
    }

    private lateinit var video: VideoView
    private lateinit var bar: TrimBar
    private lateinit var length: TextView
    private lateinit var done: TextView

    private var source = ""
    /**
     * Starts at 1, not 0, so the divisions by the clip length in TrimBar and frames never divide
     * by zero.
     */
    private var totalMs = 1L
    private var startMs = 0L
    private var endMs = 30_000L
    private var capMs = 30_000L
    /**
     * Set while remux runs. It blocks a second export and stops playWindow and tick from
     * restarting playback.
     */
    private var exporting = false

    /**
     * System bar insets, kept so onLayout can place the close button below the status bar and the
     * done button above the navigation bar.
     */
    private var safeTop = 0
    private var safeBottom = 0

    // Polls playback and loops it inside the selected window.
    private val watch = Runnable { tick() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )

        source = intent.getStringExtra(EXTRA_IN).orEmpty()
        val file = File(source)
        if (!file.exists()) {
            finish()
            return
        }
        // Estimated length in ms, clamped to at least 1. The prepared player's duration replaces
        // it later.
        totalMs = (StoryClip.durationSeconds(file) * 1000).toLong().coerceAtLeast(1)
        capMs = (StoryClip.maxSeconds() * 1000).toLong()
        // The first window starts at 0 and spans the whole clip or the cap, whichever is shorter.
        // For example, a 45 s clip with a 30 s cap gives endMs 30000.
        endMs = min(totalMs, capMs)

        build()
        video.setVideoURI(Uri.fromFile(file))
        video.setOnPreparedListener { mp ->
            val real = mp.duration.toLong()
            // The player's own duration replaces the estimate when it reports one. An end at the
            // old clip end is recomputed from the current start, so the window still spans at
            // most capMs; an end chosen earlier is kept.
            if (real > 0) {
                // Example: the estimate is 20000, so endMs is 20000. The player reports 20100, so
                // endMs becomes min(20100, 0 + 30000) = 20100. If endMs was 15000, it stays
                // min(15000, 20100) = 15000.
                endMs = if (endMs >= totalMs) min(real, startMs + capMs) else min(endMs, real)
                totalMs = real
                bar.total = totalMs
                bar.window(startMs, endMs)
            }
            // The player's own looping would restart at 0 and ignore startMs. Instead, completion
            // and tick seek back to the window start.
            mp.isLooping = false
            playWindow()
        }
        video.setOnCompletionListener { playWindow() }

        // Thumbnail decoding runs off the UI thread. The result is applied only if the activity
        // still exists.
        Thread {
            val frames = frames(file)
            runOnUiThread {
                if (!isDestroyed) bar.frames = frames
            }
        }.start()
    }

    override fun onPause() {
        video.pause()
        video.removeCallbacks(watch)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // onCreate can finish before build runs, so video may never be initialized.
        if (::video.isInitialized && !exporting) playWindow()
    }

    override fun onDestroy() {
        if (::video.isInitialized) {
            video.removeCallbacks(watch)
            video.stopPlayback()
        }
        super.onDestroy()
    }

    private fun build() {
        video = VideoView(this)
        val close = ImageView(this).apply {
            setImageResource(R.drawable.ic_close)
            setColorFilter(Color.WHITE)
            scaleType = ImageView.ScaleType.CENTER
            setOnClickListener { finish() }
        }
        length = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 16f
        }
        paintLength()
        bar = TrimBar(this).apply {
            total = totalMs
            maxWindow = capMs
            window(startMs, endMs)
            onChanging = { s, e ->
                startMs = s
                endMs = e
                paintLength()
            }
            onWindow = { s, e ->
                startMs = s
                endMs = e
                paintLength()
                playWindow()
            }
        }
        done = TextView(this).apply {
            text = "Готово"
            setTextColor(Color.WHITE)
            textSize = 17f
            gravity = Gravity.CENTER
            setPadding(dp(22), dp(12), dp(22), dp(12))
            background = GradientDrawable().apply {
                cornerRadius = AndroidUtilities.dpf(22f)
                setColor(Color.parseColor("#007AFF"))
            }
            setOnClickListener { export() }
        }

        val root = object : FrameLayout(this) {
            init {
                setBackgroundColor(Color.BLACK)
            }

            override fun onLayout(changed: Boolean, l: Int, top: Int, r: Int, b: Int) {
                val w = r - l
                val h = b - top
                // The preview takes 55% of the height but never less than 220dp. The label, the
                // bar and the done button are stacked under it, with the button pinned to the
                // bottom.
                val previewBottom = (h * 0.55f).toInt().coerceAtLeast(dp(220))
                video.layout(0, 0, w, previewBottom)
                close.measure(
                    MeasureSpec.makeMeasureSpec(dp(44), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(dp(44), MeasureSpec.EXACTLY),
                )
                close.layout(dp(12), safeTop + dp(8), dp(12) + dp(44), safeTop + dp(8) + dp(44))
                length.measure(
                    MeasureSpec.makeMeasureSpec(w - dp(32), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                )
                val lengthTop = previewBottom + dp(18)
                length.layout(dp(16), lengthTop, dp(16) + length.measuredWidth, lengthTop + length.measuredHeight)
                val barTop = length.bottom + dp(16)
                bar.layout(dp(16), barTop, w - dp(16), barTop + dp(64))
                done.measure(
                    MeasureSpec.makeMeasureSpec(w / 2, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                )
                val doneTop = h - safeBottom - dp(16) - done.measuredHeight
                done.layout(w - dp(16) - done.measuredWidth, doneTop, w - dp(16), doneTop + done.measuredHeight)
            }
        }
        listOf(video, close, length, bar, done).forEach(root::addView)
        setContentView(root)
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only changed insets trigger another layout, which avoids a layout for every inset
            // dispatch.
            if (sys.top != safeTop || sys.bottom != safeBottom) {
                safeTop = sys.top
                safeBottom = sys.bottom
                root.requestLayout()
            }
            insets
        }
    }

    private fun paintLength() {
        // The label shows the window length to one decimal, e.g. start 2000 and end 14500 gives
        // 12.5.
        val seconds = (endMs - startMs).coerceAtLeast(0) / 1000.0
        length.text = String.format(Locale.US, "%.1f с", seconds)
    }

    private fun playWindow() {
        if (exporting || !::video.isInitialized) return
        // Each call restarts from the window start and replaces any pending tick, so only one
        // polling loop runs.
        video.seekTo(startMs.toInt())
        video.start()
        video.removeCallbacks(watch)
        video.postDelayed(watch, 40)
    }

    private fun tick() {
        if (exporting || isDestroyed) return
        // The window restarts once playback is within one 40 ms poll of endMs, since the poll may
        // not land exactly on the end.
        if (video.currentPosition >= endMs - 40) video.seekTo(startMs.toInt())
        video.postDelayed(watch, 40)
    }

    private fun export() {
        if (exporting) return
        exporting = true
        done.text = "Обрезка…"
        video.pause()
        val input = File(source)
        // A timestamped name keeps each export from overwriting an earlier one in cacheDir.
        val output = File(cacheDir, "story-trim-${System.currentTimeMillis()}.mp4")
        // remux takes microseconds, so the millisecond bounds are multiplied by 1000.
        val startUs = startMs * 1000L
        val endUs = endMs * 1000L
        Thread {
            val ok = StoryClip.remux(input, startUs, endUs, false, output)
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                if (!ok) {
                    exporting = false
                    done.text = "Готово"
                    // On failure the partial output is removed and the screen returns to its
                    // editable, playing state.
                    output.delete()
                    Toast.makeText(this, "Не удалось обрезать видео", Toast.LENGTH_LONG).show()
                    playWindow()
                    return@runOnUiThread
                }
                // On success the source file is deleted, so the caller gets back only the trimmed
                // copy.
                input.delete()
                setResult(RESULT_OK, Intent().putExtra(EXTRA_OUT, output.absolutePath))
                finish()
            }
        }.start()
    }

    private fun frames(file: File): List<Bitmap> {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            // Up to 8 thumbnails are taken at even steps of the current length. For 16000 ms they
            // fall at 0, 2, 4 … 14 s. Null frames are dropped, and any exception yields an empty
            // strip.
            val durationUs = totalMs.coerceAtLeast(1) * 1000L
            (0 until 8).mapNotNull { index ->
                retriever.getFrameAtTime(index * durationUs / 8L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            }
        } catch (_: Exception) {
            emptyList()
        } finally {
            runCatching { retriever.release() }
        }
    }

    private fun dp(value: Int) = AndroidUtilities.dp(value.toFloat())

    private class TrimBar(context: Context) : View(context) {
        var total = 1L
        var maxWindow = 30_000L
        var frames: List<Bitmap> = emptyList()
            set(value) {
                field = value
                invalidate()
            }
        var onChanging: ((Long, Long) -> Unit)? = null
        var onWindow: ((Long, Long) -> Unit)? = null

        private var start = 0L
        private var end = 1L
        private var drag = 0
        // Dark translucent fill drawn over the parts of the strip outside the window.
        private val dim = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x99000000.toInt() }
        private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = AndroidUtilities.dpf(2f)
        }
        private val handle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FFCC00")
        }
        private val rect = RectF()

        // Sets both ends without the 1 s minimum or the cap that move enforces, so callers pass an
        // already valid window.
        fun window(s: Long, e: Long) {
            start = s
            end = e
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            val fullDuration = total.coerceAtLeast(1)
            // Times map linearly to x. For example, width 1000 px, total 60000 and start 15000
            // give left 250.
            val left = width * start / fullDuration.toFloat()
            val right = width * end / fullDuration.toFloat()
            if (frames.isNotEmpty()) {
                val slot = width / frames.size.toFloat()
                frames.forEachIndexed { index, bitmap ->
                    rect.set(index * slot, 0f, (index + 1) * slot, height.toFloat())
                    canvas.drawBitmap(bitmap, null, rect, null)
                }
            } else {
                // With no thumbnails, a flat dark fill stands in for the strip.
                canvas.drawColor(0xFF222222.toInt())
            }
            canvas.drawRect(0f, 0f, left, height.toFloat(), dim)
            canvas.drawRect(right, 0f, width.toFloat(), height.toFloat(), dim)
            canvas.drawRect(left, 0f, right, height.toFloat(), border)
            val radius = AndroidUtilities.dpf(8f)
            // Each handle is an 8dp rounded bar drawn just inside its window edge.
            canvas.drawRoundRect(left, 0f, left + radius, height.toFloat(), radius, radius, handle)
            canvas.drawRoundRect(right - radius, 0f, right, height.toFloat(), radius, radius, handle)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            val fullDuration = total.coerceAtLeast(1)
            // The touch x is clamped to the view and scaled to ms. For example, x 250 on a 1000 px
            // bar over 60000 ms gives 15000.
            val at = (event.x.coerceIn(0f, width.toFloat()) / width.coerceAtLeast(1) * fullDuration).toLong()
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    val left = width * start / fullDuration.toFloat()
                    val right = width * end / fullDuration.toFloat()
                    // Grab whichever handle is closer to the touch.
                    drag = if (Math.abs(event.x.coerceIn(0f, width.toFloat()) - left) <=
                        Math.abs(event.x.coerceIn(0f, width.toFloat()) - right)
                    ) -1 else 1
                    move(at)
                }

                MotionEvent.ACTION_MOVE -> move(at)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    drag = 0
                    // Release commits the window, and the activity then restarts playback. During
                    // the drag, only onChanging fires.
                    onWindow?.invoke(start, end)
                }
            }
            // Returning true for every event keeps the move and up events coming to this view.
            return true
        }

        private fun move(at: Long) {
            val cap = maxWindow
            when {
                drag < 0 -> {
                    // The start stays at least 1 s before the end. If the window then exceeds the
                    // cap, the end follows. For example, cap 30000, end 40000 and start dragged to
                    // 5000 give end 35000.
                    start = at.coerceIn(0L, (end - 1000L).coerceAtLeast(0L))
                    if (end - start > cap) end = (start + cap).coerceAtMost(total)
                }

                drag > 0 -> {
                    // The end stays at least 1 s after the start, unless the clip is shorter than
                    // that. If the window exceeds the cap, the start is pulled forward instead.
                    end = at.coerceIn(min(start + 1000L, total), total)
                    if (end - start > cap) start = (end - cap).coerceAtLeast(0L)
                }
            }
            invalidate()
            onChanging?.invoke(start, end)
        }
    }
}
