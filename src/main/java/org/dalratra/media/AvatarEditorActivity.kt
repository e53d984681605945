package org.dalratra.media

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.io.File

import org.dalratra.util.AndroidUtilities

/**
 * Crops a picked photo to a square avatar: the photo is dragged and pinched under a round
 * window, and «Готово» writes the part inside the window as a JPEG into the cache. The file's
 * path comes back in the result extra "avatar_path"; the caller deletes it after reading.
 */
class AvatarEditorActivity : AppCompatActivity() {

    private lateinit var crop: CropView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.data
        val source = uri?.let { decode(it) }
        if (source == null) {
            Toast.makeText(this, "Не удалось открыть фото", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        crop = CropView(this, source)
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(button("Отмена") { finish() }, LinearLayout.LayoutParams(0, AndroidUtilities.dp(56f), 1f))
            addView(button("Готово") { done() }, LinearLayout.LayoutParams(0, AndroidUtilities.dp(56f), 1f))
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(crop, FrameLayout.LayoutParams(-1, -1))
            addView(bar, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        })
    }

    private fun button(title: String, action: () -> Unit) = TextView(this).apply {
        text = title
        textSize = 17f
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setOnClickListener { action() }
    }

    /** Reads the photo scaled down so its longer side stays within 2048 px. */
    private fun decode(uri: Uri): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }.getOrNull()

    private fun done() {
        val file = File(cacheDir, "avatar-${System.currentTimeMillis()}.jpg")
        val saved = runCatching {
            val bitmap = crop.render(OUTPUT)
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }.isSuccess
        if (!saved) {
            Toast.makeText(this, "Не удалось сохранить фото", Toast.LENGTH_LONG).show()
            return
        }
        setResult(RESULT_OK, Intent().putExtra("avatar_path", file.absolutePath))
        finish()
    }

    /**
     * Shows [source] under a centred round window. The photo always covers the window: the
     * scale never falls below cover and the offset is clamped to the window's edges.
     */
    private class CropView(context: Context, private val source: Bitmap) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        private val shade = Paint().apply { color = 0x99000000.toInt() }
        private val window = RectF()
        private val hole = Path()
        private var scale = 1f
        private var dx = 0f
        private var dy = 0f
        private var lastX = 0f
        private var lastY = 0f
        private val pinch = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                zoom(detector.scaleFactor, detector.focusX, detector.focusY)
                return true
            }
        })

        private fun cover() = maxOf(window.width() / source.width, window.height() / source.height)

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            val side = minOf(w, h) - AndroidUtilities.dp(32f)
            window.set((w - side) / 2f, (h - side) / 2f, (w + side) / 2f, (h + side) / 2f)
            hole.reset()
            hole.addRect(0f, 0f, w.toFloat(), h.toFloat(), Path.Direction.CW)
            hole.addOval(window, Path.Direction.CCW)
            scale = cover()
            dx = window.centerX() - source.width * scale / 2f
            dy = window.centerY() - source.height * scale / 2f
        }

        private fun zoom(factor: Float, fx: Float, fy: Float) {
            val next = (scale * factor).coerceIn(cover(), cover() * 6f)
            dx = fx - (fx - dx) * next / scale
            dy = fy - (fy - dy) * next / scale
            scale = next
            clamp()
        }

        private fun clamp() {
            dx = dx.coerceIn(window.right - source.width * scale, window.left)
            dy = dy.coerceIn(window.bottom - source.height * scale, window.top)
            invalidate()
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            pinch.onTouchEvent(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> { lastX = event.x; lastY = event.y }
                MotionEvent.ACTION_MOVE -> if (!pinch.isInProgress) {
                    dx += event.x - lastX
                    dy += event.y - lastY
                    lastX = event.x
                    lastY = event.y
                    clamp()
                }
                MotionEvent.ACTION_POINTER_UP -> {
                    val keep = if (event.actionIndex == 0) 1 else 0
                    lastX = event.getX(keep); lastY = event.getY(keep)
                }
            }
            return true
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawBitmap(source, Matrix().apply { setScale(scale, scale); postTranslate(dx, dy) }, paint)
            canvas.drawPath(hole, shade)
        }

        /** The photo inside the window, as a [size]×[size] bitmap. */
        fun render(size: Int): Bitmap {
            val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val k = size / window.width()
            val matrix = Matrix().apply {
                setScale(scale, scale)
                postTranslate(dx - window.left, dy - window.top)
                postScale(k, k)
            }
            Canvas(out).apply { drawColor(Color.WHITE); drawBitmap(source, matrix, paint) }
            return out
        }
    }

    companion object {
        private const val OUTPUT = 640

        fun intent(context: Context, uri: Uri): Intent =
            Intent(context, AvatarEditorActivity::class.java)
                .setData(uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
