/*
 * Builds a scrollable peer card from intent extras and the peer's stored history, and can hand a
 * chosen message id back to the caller. onCreate reads the extras, loads seeds through
 * HistoryStore and passes them to indexHistory. indexHistory walks each seed once and sorts media,
 * tracks, files, voice items and links into a Catalog. Each non-empty category becomes a header
 * plus tappable rows through section and row. Links are taken from every seed's text, so one
 * message can appear both as media and as a link.
 */
package org.dalratra

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.dalratra.inbox.AvatarImages
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.model.HistoryStore
import org.dalratra.util.AndroidUtilities

/**
 * The peer's card: avatar and name, then what the cached history of this chat holds, grouped by
 * [indexHistory]. Tapping an entry returns its local message id as "focus_id" so the chat scrolls to it.
 */
class PeerOverviewActivity : ComponentActivity() {
  companion object {
    /**
     * onCreate reads these same keys back, and any extra that is missing becomes an empty string
     * there.
     */
    fun intent(context: Context, peerId: String, peerName: String, peerAvatar: String): Intent =
      Intent(context, PeerOverviewActivity::class.java)
        .putExtra("peer_id", peerId).putExtra("peer_name", peerName).putExtra("peer_avatar", peerAvatar)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Content draws under transparent bars, so the insets listener further down pads the scroll
    // view to keep rows visible.
    enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT))
    val peerId = intent.getStringExtra("peer_id").orEmpty()
    val name = intent.getStringExtra("peer_name").orEmpty()
    val avatar = intent.getStringExtra("peer_avatar").orEmpty()
    val column = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      val pad = AndroidUtilities.dp(16f)
      setPadding(pad, pad, pad, pad)
    }
    column.addView(TextView(this).apply {
      text = "‹"
      textSize = 28f
      setTextColor(Color.WHITE)
      // finish() without setResult, so the caller receives RESULT_CANCELED.
      setOnClickListener { finish() }
    })
    column.addView(ImageView(this).apply {
      scaleType = ImageView.ScaleType.CENTER_CROP
      setBackgroundColor(0xFF3A4A63.toInt())
      // The background colour shows until the callback delivers the bitmap, and a blank avatar
      // skips loading entirely.
      if (avatar.isNotBlank()) AvatarImages.load(avatar) { setImageBitmap(it) }
    }, LinearLayout.LayoutParams(AndroidUtilities.dp(96f), AndroidUtilities.dp(96f)).apply { gravity = Gravity.CENTER_HORIZONTAL })
    column.addView(TextView(this).apply {
      // Falls back to the peer id when no name was passed.
      text = name.ifBlank { peerId }
      textSize = 22f
      gravity = Gravity.CENTER_HORIZONTAL
      setTextColor(Color.WHITE)
      setPadding(0, AndroidUtilities.dp(10f), 0, AndroidUtilities.dp(10f))
    })
    val catalog = indexHistory(HistoryStore.load(peerId).seeds)
    // A PhotoRef with either video field set is labelled as video; album items not flagged isVideo
    // get nulls there, so they read as photos.
    section(column, "Фото и видео", catalog.photos.map { it.seed to (if (it.videoName != null || it.videoUri != null) "Видео · " else "Фото · ") + it.seed.time })
    // The index always fits because indexHistory creates it from tracks.indices.
    section(column, "Музыка", catalog.music.map { it.seed to it.seed.tracks[it.index].title.ifBlank { it.seed.tracks[it.index].fileName } })
    section(column, "Файлы", catalog.files.map { it to it.fileName.ifBlank { "Файл" } })
    section(column, "Ссылки", catalog.links.map { it.seed to it.url })
    section(column, "Голосовые и кружки", catalog.voice.map { it to ((if (it.kind == ChatItemKind.VOICE) "Голосовое · " else "Кружок · ") + it.time) })
    // Equality with a no-argument Catalog detects an empty history, and the placeholder's null
    // seed leaves it without a click handler.
    if (catalog == Catalog()) column.addView(row("В этом чате пока нет общих материалов", null))
    val scroll = ScrollView(this).apply {
      setBackgroundColor(0xFF0E1014.toInt())
      addView(column)
    }
    ViewCompat.setOnApplyWindowInsetsListener(scroll) { v, insets ->
      val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
      // Insets are returned unconsumed.
      insets
    }
    setContentView(scroll)
  }

  private fun section(column: LinearLayout, title: String, entries: List<Pair<ChatSeed, String>>) {
    // An empty category adds nothing, not even its header, which otherwise shows the count, e.g.
    // three files give "Файлы · 3".
    if (entries.isEmpty()) return
    column.addView(TextView(this).apply {
      text = "$title · ${entries.size}"
      textSize = 15f
      setTextColor(0xFF8FA3BF.toInt())
      setPadding(0, AndroidUtilities.dp(14f), 0, AndroidUtilities.dp(4f))
    })
    entries.forEach { (seed, label) -> column.addView(row(label, seed)) }
  }

  // A tapped entry sends the chat back to that message.
  private fun row(label: String, seed: ChatSeed?) = TextView(this).apply {
    text = label
    textSize = 16f
    maxLines = 2
    setTextColor(Color.WHITE)
    setPadding(0, AndroidUtilities.dp(8f), 0, AndroidUtilities.dp(8f))
    // Only rows built with a seed react to taps.
    if (seed != null) setOnClickListener {
      setResult(RESULT_OK, Intent().putExtra("focus_id", seed.id))
      finish()
    }
  }
}

// Единый обходчик истории: плоские списки фото/видео, музыки, файлов, ссылок и голосовых/кружков для обзорного меню.
private fun indexHistory(seeds: List<ChatSeed>): Catalog {
  val photos = ArrayList<PhotoRef>()
  val music = ArrayList<MusicRef>()
  val files = ArrayList<ChatSeed>()
  val links = ArrayList<LinkRef>()
  val voices = ArrayList<ChatSeed>()
  for (seed in seeds) {
    when (seed.kind) {
      // Photos with a null or blank name are dropped.
      ChatItemKind.PHOTO -> seed.photoName?.takeIf { it.isNotBlank() }?.let {
        photos.add(PhotoRef(seed, it, null, null, 0, seed.photoAspect))
      }
      // A non-null photoName wins even when blank, and then the video is dropped without trying
      // videoName.
      ChatItemKind.VIDEO -> (seed.photoName ?: seed.videoName)?.takeIf { it.isNotBlank() }?.let {
        photos.add(PhotoRef(seed, it, seed.videoName, seed.videoUri, seed.videoDuration, seed.photoAspect))
      }
      ChatItemKind.ALBUM -> seed.albumItems.forEach { item ->
        if (item.photoName.isNotBlank()) {
          photos.add(PhotoRef(seed, item.photoName,
            if (item.isVideo) item.videoName else null,
            if (item.isVideo) item.videoUri else null,
            item.videoDuration, item.aspect))
        }
      }
      // One MusicRef per track, so an empty tracks list adds nothing.
      ChatItemKind.MUSIC -> seed.tracks.indices.forEach { music.add(MusicRef(seed, it)) }
      ChatItemKind.FILE -> files.add(seed)
      ChatItemKind.VOICE, ChatItemKind.VIDEO_NOTE -> voices.add(seed)
      else -> Unit
    }
    // Ссылки тянем из текста любого сообщения (в т.ч. подписей к медиа).
    linkPattern.findAll(seed.text).forEach { m ->
      val url = m.groupValues[1].trimEnd('.', ',', ')', ']', '»')
      // Trailing dots, commas, closing brackets and '»' are trimmed first, so a URL ending a
      // sentence in parentheses loses ")." before the blank check.
      if (url.isNotBlank()) links.add(LinkRef(seed, url))
    }
  }
  return Catalog(photos, music, files, links, voices)
}

private val linkPattern = Regex("(?i)\\b((?:https?://|www\\.)[^\\s<>\"']+)")
