package org.dalratra

import org.dalratra.media.viewer.ViewerMediaItem
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed

// Ссылка на медиа внутри сообщения (фото/видео/элемент альбома). Запись с videoName или videoUri считается видео.
data class PhotoRef(
  val seed: ChatSeed, val name: String, val videoName: String?, val videoUri: String?, val duration: Int, val aspect: Float
) {
  fun viewerItem(): ViewerMediaItem {
    // Either video field alone is enough to mark the item as video.
    val kind = if (videoName != null || videoUri != null) ChatItemKind.VIDEO else ChatItemKind.PHOTO
    return ViewerMediaItem(seed.id, seed.outgoing, kind, name, aspect, videoName, videoUri, duration, seed.time, seed.createdAtMillis)
  }
}
