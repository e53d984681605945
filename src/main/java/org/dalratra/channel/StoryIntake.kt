package org.dalratra.channel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import org.dalratra.inbox.PremiumNotice
import org.dalratra.net.PremiumStore
import org.dalratra.util.AndroidUtilities
import java.io.File

/** Path from publishing a story to the composer. */
object StoryIntake {

    // HD choice made in the source sheet, consumed by the next editor intent.
    private var pendingHd = false

    /** Checks the premium limits, then offers the story sources; [onCancel] runs when nothing is picked. */
    fun ask(
        activity: Activity,
        gallery: () -> Unit,
        photo: () -> Unit,
        video: () -> Unit,
        onCancel: () -> Unit = {},
    ) {
        // The callback can arrive after the activity has finished. Showing a dialog then would
        // throw, so it returns without calling onCancel.
        PremiumStore.refresh {
            if (activity.isFinishing || activity.isDestroyed) return@refresh
            val denial = PremiumStore.denial("publishStories")
            if (denial != null) {
                PremiumNotice.show(activity, denial)
                onCancel()
                return@refresh
            }
            // This clears an HD flag left by an earlier sheet that never reached the editor.
            pendingHd = false
            // The dismiss listener also fires after a pick, so this flag limits onCancel to real
            // cancellations.
            var handled = false
            val dialog = androidx.appcompat.app.AlertDialog.Builder(activity)
                .setItems(arrayOf("Галерея", "Снять фото", "Снять видео", "В высоком качестве")) { _, which ->
                    handled = true
                    when (which) {
                        0 -> { pendingHd = false; gallery() }
                        1 -> { pendingHd = false; photo() }
                        2 -> { pendingHd = false; video() }
                        else -> {
                            // HD is a premium feature, picked from the gallery.
                            val hdDenial = PremiumStore.denial("storyHd")
                            // A denied HD pick still counts as handled, so the sheet closes
                            // without onCancel.
                            if (hdDenial != null) {
                                PremiumNotice.show(activity, hdDenial)
                                return@setItems
                            }
                            pendingHd = true
                            gallery()
                        }
                    }
                }
                .create()
            dialog.setOnDismissListener { if (!handled) onCancel() }
            dialog.show()
        }
    }

    /** Whatever source produced the media, it converges here: clamp the length, then edit. */
    fun present(activity: Activity, pick: StoryPick?, trim: ActivityResultLauncher<Intent>) {
        val file = pick ?: return Toast.makeText(
            activity,
            "Не удалось открыть",
            Toast.LENGTH_LONG,
        ).show()
        // A video already inside the limit goes straight to the composer.
        if (pick.video && pick.seconds > StoryClip.maxSeconds() + 0.05) {
            // The 0.05 s margin keeps a clip measured a hair over the limit out of the trimmer.
            val third = { trim.launch(StoryVideoTrimActivity.intent(activity, file.file.absolutePath)) }
            // Clips over 30 seconds need the longStories allowance.
            val denial = PremiumStore.denial("longStories")
            // Only clips past 30 s check the allowance. Shorter over-limit clips go to the trimmer
            // directly.
            if (denial != null && pick.seconds > 30.05) {
                PremiumNotice.show(activity, denial, third)
            } else {
                third()
            }
            return
        }
        activity.startActivity(editorIntent(activity, file.file.absolutePath, pick.video))
    }

    /** The editor intent for the media `ask` just handed over, with the HD choice carried along. */
    fun editorIntent(context: Context, path: String, video: Boolean): Intent {
        // The flag is read and cleared, so the HD choice applies to exactly one editor launch.
        val hd = pendingHd
        pendingHd = false
        return StoryEditorActivity.intent(context, path, video, hd)
    }

    // Camera capture.

    private var pending: File? = null

    fun capturePhoto(activity: Activity, launcher: ActivityResultLauncher<Uri>) {
        val file = File(activity.cacheDir, "story-cam-${System.currentTimeMillis()}.jpg")
        // Create the target up front; a failure is ignored.
        runCatching { file.createNewFile() }
        // Only one capture is tracked. A second launch before the result replaces this file and
        // leaves the first one in the cache.
        pending = file
        launcher.launch(FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file))
    }

    fun captureVideo(activity: Activity, launcher: ActivityResultLauncher<Intent>) {
        val file = File(activity.cacheDir, "story-cam-${System.currentTimeMillis()}.mp4")
        runCatching { file.createNewFile() }
        pending = file
        launcher.launch(
            Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file),
                )
                .putExtra(MediaStore.EXTRA_DURATION_LIMIT, StoryClip.maxSeconds().toInt())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION),
        )
    }

    fun copy(activity: Activity, uri: Uri, done: (StoryPick?) -> Unit) {
        // Disk IO runs off the calling thread. Any exception becomes a null pick instead of ending
        // the thread.
        Thread {
            val out = runCatching { copySync(activity, uri) }.getOrNull()
            AndroidUtilities.runOnUiThread(Runnable { done(out) })
        }.start()
    }

    /** Copies the picked media into the cache, streaming it to disk. */
    fun copySync(activity: Activity, uri: Uri): StoryPick? {
        // An unknown type, including an empty one, is treated as a JPEG image.
        val type = activity.contentResolver.getType(uri) ?: ""
        val video = type.startsWith("video/")
        val ext = when {
            video && type.contains("quicktime") -> "mov"
            video -> "mp4"
            type.contains("png") -> "png"
            type.contains("webp") -> "webp"
            else -> "jpg"
        }
        val target = File(activity.cacheDir, "story-pick-${System.currentTimeMillis()}.$ext")
        activity.contentResolver.openInputStream(uri)?.use { input ->
            target.outputStream().use { output -> input.copyTo(output) }
        } ?: return null
        if (target.length() <= 0) {
            target.delete()
            return null
        }
        val seconds = if (video) StoryClip.durationSeconds(target) else 0.0
        // A video whose length can't be read is passed on as a non-video pick.
        return StoryPick(target, video && seconds > 0, seconds)
    }

    fun onPhoto(activity: Activity, ok: Boolean, done: (StoryPick?) -> Unit) {
        // Taking and clearing the file means a later result cannot reuse it.
        val file = pending.also { pending = null }
        if (ok && file != null && file.length() > 0L) {
            done(StoryPick(file, false, 0.0))
        } else {
            file?.delete()
            done(null)
        }
    }

    fun onVideo(activity: Activity, code: Int, data: Intent?, done: (StoryPick?) -> Unit) {
        val file = pending.also { pending = null }
        if (code != Activity.RESULT_OK) {
            file?.delete()
            return done(null)
        }
        // Falls back to the clip in the result data when the target file stayed empty.
        if (file != null && file.length() > 0) {
            // Unlike copySync, a zero duration here still yields a video pick, which present sends
            // straight to the editor.
            done(StoryPick(file, true, StoryClip.durationSeconds(file)))
        } else {
            data?.data?.let {
                file?.delete()
                // done is called later, after the copy thread finishes.
                copy(activity, it, done)
            } ?: run {
                file?.delete()
                done(null)
            }
        }
    }
}
