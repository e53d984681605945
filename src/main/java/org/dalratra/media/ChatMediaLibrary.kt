package org.dalratra.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import kotlin.math.max

/** Decodes gallery items off the main thread: a photo, or a video's first frame. */
object ChatMediaLibrary {
    private val executor = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())

    /** Delivers the asset scaled to at most [maxSide] px on the main thread; null when it can't be read. */
    fun loadFull(context: Context, asset: ChatGalleryAsset, maxSide: Int, callback: (Bitmap?) -> Unit) {
        val app = context.applicationContext
        executor.execute {
            val bitmap = runCatching {
                if (asset.isVideo) {
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(app, asset.uri)
                        retriever.getFrameAtTime(0)?.let { scale(it, maxSide) }
                    } finally {
                        retriever.release()
                    }
                } else {
                    ImageDecoder.decodeBitmap(ImageDecoder.createSource(app.contentResolver, asset.uri)) { decoder, info, _ ->
                        val side = max(info.size.width, info.size.height)
                        if (side > maxSide) {
                            decoder.setTargetSize(info.size.width * maxSide / side, info.size.height * maxSide / side)
                        }
                        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    }
                }
            }.getOrNull()
            main.post { callback(bitmap) }
        }
    }

    private fun scale(bitmap: Bitmap, maxSide: Int): Bitmap {
        val side = max(bitmap.width, bitmap.height)
        if (side <= maxSide) return bitmap
        return Bitmap.createScaledBitmap(bitmap, max(1, bitmap.width * maxSide / side), max(1, bitmap.height * maxSide / side), true)
    }
}
