/*
 * Returns a file Uri for a bundled asset, extracting it into the media cache only when no
 * non-empty copy already exists. It checks the target, then the music cache and cache root, and
 * moves a root copy into the music cache when kind is MUSIC. Any exception yields null.
 */
package org.dalratra.media

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

internal fun assetFile(context: Context, assetPath: String, outName: String, kind: MediaCache.Kind): Uri? = try {
    val target = MediaCache.file(context, kind, outName)
    // A zero-length file counts as missing, so it gets extracted again.
    if (target.isFile && target.length() > 0L) {
        Uri.fromFile(target)
    } else {
        // Reuse an existing copy from the music cache or the cache root instead of extracting again.
        val music = MediaCache.file(context, MediaCache.Kind.MUSIC, outName)
        val existing = listOf(music, File(context.cacheDir, outName))
            .firstOrNull { it.isFile && it.length() > 0L && it.absolutePath != target.absolutePath }
        if (existing != null) {
            if (kind == MediaCache.Kind.MUSIC && existing.absolutePath != music.absolutePath) {
                // If the rename fails, the file is copied and then deleted instead.
                if (!existing.renameTo(music)) {
                    existing.copyTo(music, overwrite = true)
                    existing.delete()
                }
                Uri.fromFile(music)
            } else Uri.fromFile(existing)
        } else {
            target.parentFile?.mkdirs()
            val partial = File(target.parentFile, target.name + ".part")
            try {
                // Extraction writes to the ".part" file and renames it into place, so the target
                // never holds a half-written copy.
                context.assets.open(assetPath).use { input -> FileOutputStream(partial).use { output -> input.copyTo(output) } }
                if (!partial.renameTo(target)) throw IOException("rename failed")
            } finally {
                // After a successful rename nothing is left to delete; after a failure this
                // removes the partial file.
                partial.delete()
            }
            Uri.fromFile(target)
        }
    }
} catch (_: Exception) {
    null
}
