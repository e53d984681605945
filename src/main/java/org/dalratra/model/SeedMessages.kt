/*
 * Builds a fixed chat feed of COUNT seed messages, so every run shows the same content and times.
 * make walks list positions from 0 upward and maps each to an id counting down. Each id is looked
 * up in the slot tables in a fixed chain: album, video, circle, music, voice, sticker, photo. Any
 * id found in none of them becomes a numbered text message. The track constants are shared by the
 * music bubbles and the voice durations. clock gives stable times for seeded messages, while
 * nowClock gives device time for messages sent later.
 */
package org.dalratra.model

/**
 * 300 сообщений тестовой ленты. Индекс 0 в списке — сообщение с id 299,
 * дальше id убывает до 0.
 */
object SeedMessages {

  /**
   * Sets both the length of make's result and the id mapping: position i gets id COUNT - 1 - i, so
   * ids run from 299 down to 0.
   */
  const val COUNT = 300

  /**
   * aspect is a float ratio passed unchanged into ChatSeed.photoAspect, for example 16f / 9f for
   * the wide entries.
   */
  private data class PhotoSpec(val name: String, val aspect: Float)
  /**
   * poster is stored in ChatSeed.photoName and name in videoName, so one video bubble carries both
   * a poster image and a video file.
   */
  private data class VideoSpec(
    val name: String,
    val poster: String,
    val aspect: Float,
    val duration: Int,
  )
  /**
   * Unlike albums, photos and text, circles carry their own outgoing flag instead of using the id
   * % 3 rule.
   */
  private data class CircleSpec(val outgoing: Boolean, val name: String)
  /**
   * duration is a Double copied from a track, so a voice message lasts exactly as long as the
   * track it is named after.
   */
  private data class VoiceSpec(val outgoing: Boolean, val fileName: String, val duration: Double)
  /**
   * caption becomes the message text, so an empty caption gives a sticker with no text.
   */
  private data class StickerSpec(val outgoing: Boolean, val name: String, val caption: String)
  /**
   * tracks holds one entry for a single-track bubble or several for a playlist; caption becomes
   * the message text.
   */
  private data class MusicSpec(
    val outgoing: Boolean,
    val tracks: List<ChatMusicTrack>,
    val caption: String,
  )

  /**
   * The tracks are declared above the slot maps because object properties are initialised top to
   * bottom, and voiceSlots reads their durations while it is being built.
   */
  val fenix = ChatMusicTrack(
    fileName = "fenix",
    title = "BEARWOLF, Kolya Funk — Феникс",
    duration = 149.6,
    sizeBytes = 6_223_271,
  )
  /**
   * Referenced by two music bubbles and by the voice message at id 294.
   */
  val mutki = ChatMusicTrack(
    fileName = "mutki",
    title = "Zivert, ЯН ДИЛАН — Мутки",
    duration = 164.0,
    sizeBytes = 7_714_929,
  )
  /**
   * Appears only in the playlist at id 291.
   */
  val six = ChatMusicTrack(
    fileName = "six",
    title = "KOVVARNIYX — Six",
    duration = 295.0,
    sizeBytes = 11_950_928,
  )
  /**
   * Appears only in the playlist at id 291.
   */
  val takeMeThere = ChatMusicTrack(
    fileName = "take-me-there",
    title = "VoxSpectra — take me there slow",
    duration = 237.3,
    sizeBytes = 9_993_823,
  )
  /**
   * Used by the music bubbles at 286 and 281 and by the voice message at 277.
   */
  val pyanyy = ChatMusicTrack(
    fileName = "pyanyy",
    title = "Катрин Штоль — Пьяный",
    duration = 219.2,
    sizeBytes = 9_078_097,
  )

  /** Пул фото с соотношениями сторон 1:1, 16:9, 3:2, 4:3 и одним широким. */
  private val photos = listOf(
    PhotoSpec("square-1", 1f),
    PhotoSpec("wide-1", 16f / 9f),
    PhotoSpec("land-1", 1.5f),
    PhotoSpec("square-2", 1f),
    PhotoSpec("wide-2", 16f / 9f),
    PhotoSpec("land-3", 4f / 3f),
    PhotoSpec("square-3", 1f),
    PhotoSpec("wide-3", 16f / 9f),
    PhotoSpec("land-2", 1.5f),
    PhotoSpec("square-4", 1f),
    PhotoSpec("wide-4", 16f / 9f),
    PhotoSpec("land-4", 4f / 3f),
    PhotoSpec("square-5", 1f),
    PhotoSpec("wide-5", 16f / 9f),
    PhotoSpec("land-5", 2.3323615f),
  )

  /** Номера в ленте для 15 фото, по порядку [photos]. */
  private val photoSlots = listOf(297, 293, 288, 284, 279, 275, 270, 265, 260, 254, 248, 241, 235, 228, 220)

  /** Пять кружков, все из circle-test. */
  private val circleSlots = mapOf(
    287 to CircleSpec(outgoing = true, name = "circle-test"),
    282 to CircleSpec(outgoing = false, name = "circle-test"),
    268 to CircleSpec(outgoing = true, name = "circle-test"),
    256 to CircleSpec(outgoing = false, name = "circle-test"),
    242 to CircleSpec(outgoing = true, name = "circle-test"),
  )

  /** Три голосовых, длительность берётся у соответствующих треков. */
  private val voiceSlots = mapOf(
    294 to VoiceSpec(outgoing = false, fileName = "mutki", duration = mutki.duration),
    289 to VoiceSpec(outgoing = true, fileName = "fenix", duration = fenix.duration),
    277 to VoiceSpec(outgoing = false, fileName = "pyanyy", duration = pyanyy.duration),
  )

  /** Четыре музыкальных пузыря: один трек или плейлист, с подписью или без. */
  private val musicSlots = mapOf(
    296 to MusicSpec(
      outgoing = true,
      tracks = listOf(fenix),
      caption = "",
    ),
    291 to MusicSpec(
      outgoing = false,
      tracks = listOf(mutki, six, takeMeThere),
      caption = "",
    ),
    286 to MusicSpec(
      outgoing = true,
      tracks = listOf(pyanyy),
      caption = "слушай это",
    ),
    281 to MusicSpec(
      outgoing = false,
      tracks = listOf(fenix, mutki, pyanyy),
      caption = "плейлист на вечер",
    ),
  )

  /** Стикеры по имени, с подписью или без. */
  private val stickerSlots = mapOf(
    299 to StickerSpec(outgoing = true, name = "bear-dance", caption = ""),
    295 to StickerSpec(outgoing = false, name = "cat-laugh", caption = ""),
    292 to StickerSpec(outgoing = true, name = "gift", caption = "держи"),
    285 to StickerSpec(outgoing = false, name = "dance-cat", caption = ""),
    280 to StickerSpec(outgoing = true, name = "fire", caption = "огонь"),
    272 to StickerSpec(outgoing = false, name = "cat-love", caption = ""),
  )

  /** Альбомы: номер в ленте → плитки; видео-плитка это sopino. */
  private val albumSlots = mapOf(
    290 to listOf(
      albumPhoto("square-1", 1f),
      albumPhoto("wide-1", 16f / 9f),
    ),
    283 to listOf(
      albumPhoto("square-2", 1f),
      albumPhoto("land-1", 1.5f),
      albumVideo(),
    ),
    276 to listOf(
      albumPhoto("square-3", 1f),
      albumVideo(),
      albumPhoto("wide-2", 16f / 9f),
      albumPhoto("land-2", 1.5f),
    ),
    278 to listOf(
      albumPhoto("square-4", 1f),
      albumPhoto("wide-3", 16f / 9f),
      albumVideo(),
      albumPhoto("land-3", 4f / 3f),
      albumPhoto("square-5", 1f),
    ),
    269 to listOf(
      albumVideo(),
      albumPhoto("wide-4", 16f / 9f),
      albumPhoto("land-4", 4f / 3f),
      albumPhoto("square-1", 1f),
      albumPhoto("wide-5", 16f / 9f),
      albumPhoto("land-5", 2.3323615f),
    ),
  )

  /** Два видео, оба sopino. */
    private val videoSlots = mapOf(
        298 to VideoSpec("sopino", "sopino-poster", 0.5625f, 39),
        273 to VideoSpec("sopino", "sopino-poster", 0.5625f, 39),
    )

  /**
   * Стабильное время сообщения: 8:00 плюс 13 минут на каждый id,
   * по кругу суток.
   */
  fun clock(forId: Int): String {
    // Adds 13 minutes per id to 8:00 and wraps at 1440 minutes. Example: id 299 gives 480 + 3887 =
    // 4367, and 4367 % 1440 = 47, so the time is 0:47. The id must be non-negative, because a
    // negative sum leaves a negative remainder.
    val minutes = (8 * 60 + 13 * forId) % (24 * 60)
    // The hour has no padding and the minutes always use two digits, so 47 minutes becomes "0:47".
    return "%d:%02d".format(minutes / 60, minutes % 60)
  }

  /** Время отправки новых сообщений: текущие часы и минуты устройства. */
  fun nowClock(): String {
      // Calendar.getInstance uses the default time zone, and HOUR_OF_DAY runs from 0 to 23.
      val now = java.util.Calendar.getInstance()
      // Uses the same pattern as clock, so sent messages and seeded messages show times in the
      // same form.
      return "%d:%02d".format(now.get(java.util.Calendar.HOUR_OF_DAY), now.get(java.util.Calendar.MINUTE))
  }

  /**
   * [COUNT] сообщений ленты: альбомы, видео, кружки, музыка, голосовые,
   * стикеры и фото по своим номерам, остальное — текст.
   */
    fun make(): List<ChatSeed> {
        // Ten texts, picked by id % 10, so their order repeats every ten ids.
        val randomMessages = listOf(
            "Привет",
            "Это тестовая лента на UIKit + Texture.",
            "Как в Telegram: Window1 держит размер окна, клавиатура только inputHeight.",
            "ListView повёрнут на π, индекс 0 — самое новое сообщение.",
            "Один containerLayoutUpdated: композер и insets ленты в одном CA commit.",
            "Длинный текст, чтобы проверить высокие ячейки. Если открыть клавиатуру, последние сообщения должны подняться вместе с ней, без скачка вниз и обратно.",
            "Короткое",
            "Ещё одно короткое",
            "Повторяем 300 раз, чтобы лента была настоящей, а не пустой заглушкой.",
            "Время должно сесть в конец последней строки, если там хватает места, иначе уйти под текст — как в Telegram TextNode.",
        )
        // Pairs each slot number with the photo at the same position; both lists hold 15 entries.
        // zip would drop any surplus if the lengths differed, and on a duplicate key toMap keeps
        // the last pair.
        val photosByIndex = photoSlots.zip(photos).toMap()
        return (0 until SeedMessages.COUNT).map { i ->
            val id = SeedMessages.COUNT - 1 - i
            // Position 0 is id 299, so the newest message comes first in the list.
            val album = albumSlots[id]
            // The order of these checks decides the kind when an id sits in several tables: the
            // first match wins. The tables shown have no ids in common.
            if (album != null) {
                // The sender comes from id % 3: id 290 gives 2, so it is outgoing, while id 276
                // gives 0, so it is incoming.
                ChatSeed(
                    id = id,
                    outgoing = id % 3 != 0,
                    kind = ChatItemKind.ALBUM,
                    text = "",
                    time = clock(id),
                    albumItems = album,
                )
            } else {
                // Both entries use the same clip, but 298 % 3 = 1 makes the first outgoing and 273
                // % 3 = 0 makes the second incoming.
                val video = videoSlots[id]
                if (video != null) {
                    ChatSeed(
                        id = id,
                        outgoing = id % 3 != 0,
                        kind = ChatItemKind.VIDEO,
                        text = "",
                        time = clock(id),
                        photoName = video.poster,
                        photoAspect = video.aspect,
                        videoName = video.name,
                        videoDuration = video.duration,
                    )
                } else {
                    // Checked only after the album and video tables.
                    val circle = circleSlots[id]
                    if (circle != null) {
                        ChatSeed(
                            id = id,
                            outgoing = circle.outgoing,
                            kind = ChatItemKind.VIDEO_NOTE,
                            text = "",
                            time = clock(id),
                            videoName = circle.name,
                        )
                    } else {
                        // The caption is used directly as the text, so the bubbles at 296 and 291
                        // get empty text.
                        val music = musicSlots[id]
                        if (music != null) {
                            ChatSeed(
                                id = id,
                                outgoing = music.outgoing,
                                kind = ChatItemKind.MUSIC,
                                text = music.caption,
                                time = clock(id),
                                tracks = music.tracks,
                            )
                        } else {
                            // The voice file is named after a track, and its duration comes from
                            // that same track.
                            val voice = voiceSlots[id]
                            if (voice != null) {
                                ChatSeed(
                                    id = id,
                                    outgoing = voice.outgoing,
                                    kind = ChatItemKind.VOICE,
                                    text = "",
                                    time = clock(id),
                                    voiceFileName = voice.fileName,
                                    voiceDuration = voice.duration,
                                )
                            } else {
                                // Reached only for ids that no table above claims.
                                val sticker = stickerSlots[id]
                                if (sticker != null) {
                                    ChatSeed(
                                        id = id,
                                        outgoing = sticker.outgoing,
                                        kind = ChatItemKind.STICKER,
                                        text = sticker.caption,
                                        time = clock(id),
                                        stickerName = sticker.name,
                                    )
                                } else {
                                    // Keyed by feed id, not by position in photos, so the lookup
                                    // relies on the zip built above.
                                    val photo = photosByIndex[id]
                                    // A null result here means the id is in no table, which sends
                                    // it to the text fallback.
                                    if (photo != null) {
                                        ChatSeed(
                                            id = id,
                                            outgoing = id % 3 != 0,
                                            kind = ChatItemKind.PHOTO,
                                            text = "",
                                            time = clock(id),
                                            photoName = photo.name,
                                            photoAspect = photo.aspect,
                                        )
                                    } else {
                                        // Остальное — текст по кругу из randomMessages с порядковым номером.
                                        val n = SeedMessages.COUNT - i
                                        // n equals id + 1, so numbering runs from 1 at the oldest
                                        // message. Example: id 271 matches no table, so n = 272,
                                        // the text is randomMessages[1], and 271 % 3 = 1 makes it
                                        // outgoing.
                                        ChatSeed(
                                            id = id,
                                            outgoing = id % 3 != 0,
                                            kind = ChatItemKind.TEXT,
                                            text = "$n. ${randomMessages[id % randomMessages.size]}",
                                            time = clock(id),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
  }

  /**
   * Sets only the photo name and aspect; every other ChatAlbumItem field keeps its default.
   */
  private fun albumPhoto(name: String, aspect: Float): ChatAlbumItem =
    ChatAlbumItem(photoName = name, aspect = aspect)

  /**
   * Each call returns an equal tile. Its poster, 0.5625 aspect and duration of 39 match the two
   * entries in videoSlots.
   */
  private fun albumVideo(): ChatAlbumItem =
    ChatAlbumItem(photoName = "sopino-poster", aspect = 0.5625f, isVideo = true, videoName = "sopino", videoDuration = 39)
}
