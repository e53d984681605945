package org.dalratra

import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed

// Единый обходчик истории: плоские списки фото/видео, музыки, файлов, ссылок и голосовых/кружков для обзорного меню.
private fun indexHistory(seeds: List<ChatSeed>): Catalog {
  val photos = ArrayList<PhotoRef>()
  val music = ArrayList<MusicRef>()
  val files = ArrayList<ChatSeed>()
  val links = ArrayList<LinkRef>()
  val voices = ArrayList<ChatSeed>()
  for (seed in seeds) {
    when (seed.kind) {
      // Photos with a null or blank name are left out of the catalog.
      ChatItemKind.PHOTO -> seed.photoName?.takeIf { it.isNotBlank() }?.let {
        photos.add(PhotoRef(seed, it, null, null, 0, seed.photoAspect))
      }
      // Falls back to videoName only when photoName is null; a blank name drops the video.
      ChatItemKind.VIDEO -> (seed.photoName ?: seed.videoName)?.takeIf { it.isNotBlank() }?.let {
        photos.add(PhotoRef(seed, it, seed.videoName, seed.videoUri, seed.videoDuration, seed.photoAspect))
      }
      ChatItemKind.ALBUM -> seed.albumItems.forEach { item ->
        if (item.photoName.isNotBlank()) {
          // Video fields are kept only for video items, so viewerItem treats the rest as photos.
          photos.add(PhotoRef(seed, item.photoName,
            if (item.isVideo) item.videoName else null,
            if (item.isVideo) item.videoUri else null,
            item.videoDuration, item.aspect))
        }
      }
      // A MUSIC message with no tracks adds nothing.
      ChatItemKind.MUSIC -> seed.tracks.indices.forEach { music.add(MusicRef(seed, it)) }
      ChatItemKind.FILE -> files.add(seed)
      ChatItemKind.VOICE, ChatItemKind.VIDEO_NOTE -> voices.add(seed)
      else -> Unit
    }
    // Ссылки тянем из текста любого сообщения (в т.ч. подписей к медиа).
    linkPattern.findAll(seed.text).forEach { m ->
      val url = m.groupValues[1].trimEnd('.', ',', ')', ']', '»')
      if (url.isNotBlank()) links.add(LinkRef(seed, url))
    }
  }
  return Catalog(photos, music, files, links, voices)
}

private val linkPattern = Regex("(?i)\\b((?:https?://|www\\.)[^\\s<>\"']+)")
