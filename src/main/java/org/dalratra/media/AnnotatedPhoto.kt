package org.dalratra.media

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import java.util.UUID
import org.dalratra.model.ChatPickedMedia

/** Stores a drawn or edited bitmap as a JPEG so it can be sent like a picked photo. */
object AnnotatedPhoto {
    /** Null when the file can't be written. */
    fun picked(context: Context, bitmap: Bitmap): ChatPickedMedia? = runCatching {
        val dir = File(context.cacheDir, "media/annotated").apply { mkdirs() }
        val key = "annotated-${UUID.randomUUID()}"
        val file = File(dir, "$key.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        ChatPhotoStore.remember(bitmap, key)
        ChatPhotoStore.rememberSource(key, Uri.fromFile(file))
        ChatPickedMedia(key, bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1), false, 0)
    }.getOrNull()
}
