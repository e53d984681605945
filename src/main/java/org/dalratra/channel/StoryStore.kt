/*
 * Keeps an in-memory cache of the signed-in user's own stories and of other users' story groups,
 * loaded by refresh through ServerApi, and turns them into bubbles with the user's own bubble
 * first. focus picks one bubble by user id, and focused, focusTitle and focusBubble rebuild the
 * bubble list on each call to look that id up again. The publish methods upload, then call refresh
 * on success, while markViewed updates the cached copies before reporting the view to the server.
 * Changes are announced through notifyListeners, which calls each registered listener
 * synchronously.
 */
package org.dalratra.channel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.util.AndroidUtilities
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

object StoryStore {

  /**
   * A copy-on-write list lets a listener add or remove listeners while notifyListeners is
   * iterating.
   */
  private val listeners = CopyOnWriteArrayList<() -> Unit>()
  private val groups = ArrayList<StoryGroup>()
  private val mine = ArrayList<StoryItem>()
  /**
   * Set only by focus, after it has checked that a bubble with stories has this id; clear resets
   * it to empty.
   */
  private var focusUserId: String = ""

  var isLoading = false
    private set

  fun addListener(listener: () -> Unit) {
    // Kotlin lambdas compare by reference, so registering the same instance twice is a no-op, but
    // a new lambda with the same body is added again.
    if (!listeners.contains(listener)) listeners.add(listener)
  }

  fun removeListener(listener: () -> Unit) {
    listeners.remove(listener)
  }

  fun clear() {
    groups.clear()
    mine.clear()
    focusUserId = ""
    isLoading = false
    notifyListeners()
  }

  fun bubbles(): List<StoryBubble> {
    val me = AccountSession.user
    val myId = me?.id ?: ""
    // Without a signed-in id the own bubble falls back to the id "me", so focus("me") can still
    // select it.
    val meId = if (myId.isBlank()) "me" else myId
    val own = StoryBubble(
      meId,
      "Вы",
      me?.avatarUrl ?: "",
      true,
      mine.toList() + StoryUploads.items()
    )
    val others = groups
      .filter { it.userId != myId && it.stories.isNotEmpty() }
      .map {
        StoryBubble(
          it.userId,
          it.username.ifBlank { "История" },
          it.avatarUrl,
          false,
          it.stories
        )
      }
    return listOf(own) + others
  }

  fun focus(userId: String): Boolean {
    // If no bubble with stories matches, for example an own bubble with no stories and no uploads,
    // it returns false and keeps the previous focus.
    val bubble = bubbles().firstOrNull { it.userId == userId && it.stories.isNotEmpty() } ?: return false
    focusUserId = bubble.userId
    return true
  }

  /**
   * If the focused user is gone after a refresh, this returns an empty list.
   */
  fun focused(): List<StoryItem> =
    bubbles().firstOrNull { it.userId == focusUserId }?.stories ?: emptyList()

  fun focusTitle(): String = focusBubble()?.title ?: ""

  fun focusBubble(): StoryBubble? = bubbles().firstOrNull { it.userId == focusUserId }

  fun refresh() {
    val uid = AccountSession.userId
    if (uid.isEmpty()) return
    // A call made while a load is running is dropped, not queued.
    if (isLoading) return
    isLoading = true
    val startedAt = System.currentTimeMillis()
    // Counts the two requests: the first reply takes pending from 2 to 1 and returns, and the
    // second takes it to 0 and finishes. Failed replies also call done and keep the old data.
    var pending = 2
    fun done() {
      if (--pending > 0) return
      isLoading = false
      StoryUploads.pruneDone(startedAt)
      notifyListeners()
    }
    ServerApi.myStories(uid) { r ->
      r.onSuccess { mine.clear(); mine.addAll(it) }
      done()
    }
    ServerApi.storiesFeed(uid) { r ->
      r.onSuccess { groups.clear(); groups.addAll(it) }
      done()
    }
  }

  fun markViewed(storyId: String) {
    if (storyId.isEmpty()) return
    // Ids that StoryUploads reports as local are skipped entirely, with no cache change and no
    // server call.
    if (StoryUploads.isLocal(storyId)) return
    val uid = AccountSession.userId
    var changed = false
    for (i in mine.indices) {
      val item = mine[i]
      // Only unviewed entries change, so a repeat call does not notify, though the server call
      // below is still sent.
      if (item.id == storyId && !item.viewed) {
        mine[i] = item.copy(viewed = true)
        changed = true
      }
    }
    for (i in groups.indices) {
      val g = groups[i]
      val stories = g.stories.map {
        if (it.id == storyId && !it.viewed) {
          changed = true
          it.copy(viewed = true)
        } else {
          it
        }
      }
      // Lists are compared by content, so a group whose stories did not change keeps its object.
      if (stories != g.stories) groups[i] = g.copy(stories = stories)
    }
    if (changed) notifyListeners()
    if (uid.isNotEmpty()) {
      ServerApi.viewStory(storyId, uid) {}
    }
  }

  fun publishPrepared(jpeg: ByteArray, filterName: String, overlaysJson: String, callback: (Result<Unit>) -> Unit) {
    val uid = AccountSession.userId
    if (uid.isEmpty()) { callback(Result.failure(IllegalStateException("Нет сессии"))); return }
    ServerApi.uploadStory(uid, jpeg, filterName, overlaysJson) { r ->
      r.onSuccess { refresh() }
      callback(r)
    }
  }

  fun publishVideo(file: File, filterName: String, overlaysJson: String, callback: (Result<Unit>) -> Unit) {
    val uid = AccountSession.userId
    if (uid.isEmpty()) { callback(Result.failure(IllegalStateException("Нет сессии"))); return }
    ServerApi.uploadStoryFile(uid, file, "video", filterName, overlaysJson) { r ->
      r.onSuccess { refresh() }
      callback(r)
    }
  }

  fun publishPhoto(context: Context, uri: Uri, callback: (Result<Unit>) -> Unit) {
    val uid = AccountSession.userId
    if (uid.isEmpty()) { callback(Result.failure(IllegalStateException("Нет сессии"))); return }
    // Reading and scaling run off the calling thread, but only the read failure is posted to the
    // UI thread. The upload result goes to the caller on whatever thread ServerApi uses.
    Thread {
      // Any exception in compress is treated the same way as a missing stream or an undecodable
      // image.
      val bytes = runCatching { compress(context, uri) }.getOrNull()
      if (bytes == null) {
        AndroidUtilities.runOnUiThread({ callback(Result.failure(IllegalStateException("Не удалось прочитать фото"))) })
        return@Thread
      }
      ServerApi.uploadStory(uid, bytes) { r ->
        r.onSuccess { refresh() }
        callback(r)
      }
    }.start()
  }

  private fun compress(ctx: Context, uri: Uri): ByteArray? {
    val src = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    // This first pass reads only the dimensions and allocates no pixels.
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(src, 0, src.size, opts)
    // Double the sample size until both sides fit within 1600 px
    var sample = 1
    // For example, 4000x3000 goes 1, 2, 4, and stops at 4 with 1000x750. If the bounds decode
    // failed, both sizes are -1 and the sample stays 1.
    while (opts.outWidth / sample > 1600 || opts.outHeight / sample > 1600) sample *= 2
    val bmp = BitmapFactory.decodeByteArray(src, 0, src.size, BitmapFactory.Options().apply { inSampleSize = sample })
      ?: return null
    val out = ByteArrayOutputStream()
    bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
    // The bitmap is recycled once it has been encoded to JPEG at quality 85.
    bmp.recycle()
    return out.toByteArray()
  }

  /**
   * Lets code elsewhere in the module trigger a notification without reaching the cache.
   */
  internal fun changed() = notifyListeners()

  private fun notifyListeners() {
    for (l in listeners) l()
  }
}
