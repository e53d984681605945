/*
 * Parses a channel history response into post cards and builds their display text. parsePage
 * accepts either a bare JSON array or an object holding a messages array, and turns each item into
 * a ChannelPost through parse. It works out the paging cursor and the continuation flag from those
 * raw posts, and only then does assemble merge posts that share a groupId into single album or
 * playlist cards. Each merged card collects media URLs, video flags, aspects and tracks from its
 * parts, and is passed through ChannelSocial.apply before it is returned. caption and meta produce
 * the visible label and time line for a finished card.
 */
package org.dalratra.channel

import java.net.URLDecoder
import java.time.Instant
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.dalratra.inbox.DialogText

/**
 * One channel message, or a card merged from several messages; the list fields default to empty
 * and are filled only by assemble.
 */
data class ChannelPost(
    val id: String,
    val text: String,
    val kind: String,
    val fileName: String,
    val createdAtMillis: Long,
    val likeCount: Int,
    val commentCount: Int,
    val viewCount: Int,
    val groupId: String,
    val albumCount: Int,
    val fileUrl: String = "",
    val likedByMe: Boolean = false,
    /** URL частей альбома по порядку. */
    val mediaUrls: List<String> = emptyList(),
    /** Для каждой части альбома: является ли она видео. */
    val mediaVideo: List<Boolean> = emptyList(),
    /** URL главной картинки. */
    val photoUrl: String = "",
    /** Аудиодорожки. */
    val tracks: List<ChannelTrack> = emptyList(),
    val imageWidth: Int = 0,
    val imageHeight: Int = 0,
    /** Альбом показывается каруселью, а не сеткой частей. */
    val albumCarousel: Boolean = false,
    /** Соотношение сторон частей [w/h] по порядку mediaUrls. */
    val mediaAspects: List<Float> = emptyList(),
    val albumIndex: Int = 0,
    val profile: Boolean = false,
) {
    /** Главное видимое изображение, если пост его содержит. */
    val imageUrl: String
        get() = photoUrl.ifBlank { mediaUrls.firstOrNull { it.isNotEmpty() }.orEmpty() }

    /**
     * True when either photoUrl or a non-empty entry of mediaUrls exists.
     */
    val showsImage: Boolean get() = imageUrl.isNotEmpty()

    /**
     * Returns the trimmed text unless it is empty or looks like a JSON object; otherwise it falls
     * back to a label chosen by kind.
     */
    fun caption(): String {
        val trimmed = text.trim()
        if (trimmed.isNotEmpty() && !trimmed.startsWith("{")) return trimmed
        // Без текста подпись строится по типу поста.
        val count = albumCount.coerceAtLeast(1)
        // Matching is case-insensitive with Locale.US, so "MediaGroup" lands in the photo branch;
        // unknown kinds, including "text", give "Пост".
        return when (kind.lowercase(Locale.US)) {
            "photo", "photowithaudio", "mediagroup" -> if (count > 1) "Фото · $count" else "Фото"
            "album" -> if (count > 1) "Альбом · $count" else "Альбом"
            "video" -> if (count > 1) "Видео · $count" else "Видео"
            "videomessage" -> "Видеосообщение"
            "audio" -> "Аудио"
            "audioplaylist" -> if (fileName.isBlank()) "Плейлист" else fileName
            "file" -> fileName.ifBlank { "Файл" }
            "sticker", "animoji" -> "Стикер"
            else -> "Пост"
        }
    }

    /**
     * Formats the creation time from its ISO-8601 Instant string; with viewCount 0 only the time
     * is returned, with 12 it becomes "<time> · 12 просм.".
     */
    fun meta(): String {
        val time = DialogText.time(Instant.ofEpochMilli(createdAtMillis).toString())
        return if (viewCount > 0) "$time · $viewCount просм." else time
    }

    companion object {
        /**
         * Kinds whose fileUrl becomes an album part in assemble and that rank highest in
         * socialRank; video and videomessage parts are also flagged as video.
         */
        private val PHOTO_KINDS = setOf<String>("photo", "image", "video", "videomessage", "mediagroup", "photowithaudio")
        /**
         * Suffixes checked against a lowercased file name or URL when the kind alone does not
         * decide isTrack.
         */
        private val AUDIO_EXT = listOf<String>(".mp3", ".m4a", ".aac", ".wav", ".flac", ".ogg", ".oga")
        // Серверный title/имя «пост из медиа» — не показывать как подпись.
        private val SERVER_TITLES = setOf<String>("photo", "video", "audio", "voice message", "video message", "фото", "видео", "аудио")
        /**
         * Extensions that, combined with a long base name in isServerCaption, mark text as a
         * server file name rather than a caption.
         */
        private val SERVER_EXT = setOf<String>(
            "jpg", "jpeg", "png", "heic", "heif", "webp", "gif", "bmp",
            "mp4", "mov", "m4v", "mkv", "avi", "webm", "mpeg", "mpg", "3gp",
            "mp3", "m4a", "aac", "wav", "flac", "ogg", "oga",
        )

        /**
         * Uses a limit of 40, which only matters when the response carries no has_more flag.
         */
        fun parseList(body: String): List<ChannelPost> = parsePage(body, 40).posts

        /** Разбор страницы истории канала: посты, признак продолжения и курсор. */
        fun parsePage(body: String, limit: Int): ChannelHistoryPage {
            // nextValue lets the body be a top-level array or an object; anything else yields an
            // empty page.
            val parsed = JSONTokener(body).nextValue()
            val obj = parsed as? JSONObject
            val array: JSONArray = when (parsed) {
                is JSONArray -> parsed
                is JSONObject -> parsed.optJSONArray("messages") ?: JSONArray()
                else -> JSONArray()
            }
            val raw = mutableListOf<ChannelPost>()
            for (i in 0 until array.length()) {
                // Non-object entries are skipped, and parse drops items without an id.
                val item = array.optJSONObject(i) ?: continue
                parse(item)?.let(raw::add)
            }
            // The cursor must be an id of a raw message, because grouping changes card ids to
            // anchor ids.
            val rawIds = raw.map { it.id }.toSet()
            val serverCursor = obj?.text("next_cursor", "nextCursor").orEmpty()
            // Курсор берём из сырых сообщений, а не из собранных карточек.
            val oldest = raw.minWithOrNull(compareBy<ChannelPost> { it.createdAtMillis }.thenBy { it.id })
            // The server cursor is used only if it names a message in this page; otherwise the
            // oldest raw post is used, with ties broken by id.
            val cursor = if (serverCursor.isNotEmpty() && serverCursor in rawIds) serverCursor else oldest?.id
            val serverHasMore: Boolean? = when {
                obj?.has("has_more") == true -> obj.optBoolean("has_more")
                obj?.has("hasMore") == true -> obj.optBoolean("hasMore")
                else -> null
            }
            // Without a server flag, a full page means more may exist: with limit 40, 40 raw posts
            // give true and 39 give false; a server true on an empty page gives false.
            val hasMore = when (serverHasMore) {
                true -> raw.isNotEmpty()
                false -> false
                null -> limit > 0 && raw.size >= limit
            }
            val assembled = assemble(raw)
            // Paging is reported only when a non-blank cursor exists to continue from.
            return ChannelHistoryPage(assembled, hasMore && !cursor.isNullOrBlank(), cursor)
        }

        /**
         * Builds a post from one message object; the key lists cover both camelCase and snake_case
         * spellings, and counters are clamped to zero or more.
         */
        private fun parse(obj: JSONObject): ChannelPost? {
            val id = obj.text("id", "messageId", "message_id")
            if (id.isEmpty()) return null
            val createdAtMillis = obj.epoch("createdAt", "created_at", "messageCreatedAt", "sentAt", "sent_at")
            val searchText = obj.text("text", "searchText", "search_text")
            val kind = obj.text("kind", "messageKind", "message_kind").ifBlank { "text" }
            val fileName = obj.text("fileName", "file_name")
            val partial = ChannelPost(
                id = id,
                text = searchText,
                kind = kind,
                fileName = fileName,
                createdAtMillis = createdAtMillis,
                likeCount = obj.int("likeCount", "like_count").coerceAtLeast(0),
                commentCount = obj.int("commentCount", "comment_count").coerceAtLeast(0),
                viewCount = obj.int("viewCount", "view_count").coerceAtLeast(0),
                groupId = obj.text("groupId", "group_id"),
                albumCount = obj.int("albumCount", "album_count").coerceAtLeast(0),
                fileUrl = obj.text("fileUrl", "file_url"),
                likedByMe = obj.bool("likedByMe", "liked_by_me") == true,
                imageWidth = obj.int("imageWidth", "image_width"),
                imageHeight = obj.int("imageHeight", "image_height"),
            )
            // A track is created only for audio-like posts, named from fileName or from the last
            // segment of the URL.
            val tracks = if (partial.isTrack()) {
                listOf(
                    ChannelTrack(
                        partial.fileName.displayFileName(partial.fileUrl),
                        partial.fileUrl,
                        obj.double("audioDuration", "audio_duration"),
                        obj.long("size", "fileSize", "file_size"),
                    ),
                )
            } else emptyList()
            return partial.copy(tracks = tracks)
        }

        /**
         * Группировка: посты с одинаковым непустым groupId — одна карточка
         * (альбом / плейлист). Сохраняем порядок появления; носитель — самая
         * поздняя часть; просмотры — максимум, лайки/комментарии — от якоря.
         */
        private fun assemble(raw: List<ChannelPost>): List<ChannelPost> {
            if (raw.isEmpty()) return raw
            // Sorting newest-first sets bucket order, so cards come out ordered by their newest
            // part, newest first.
            val sorted = raw.sortedByDescending { it.createdAtMillis }
            val buckets = linkedMapOf<String, MutableList<ChannelPost>>()
            for (post in sorted) {
                // Ungrouped posts get a key built from their own id, so each one forms its own
                // single-part bucket and cannot merge with a group.
                val key = if (post.groupId.isBlank()) "m:${post.id}" else post.groupId
                buckets.getOrPut(key) { mutableListOf() }.add(post)
            }
            return buckets.values.map { bucket ->
                val carrier = bucket.maxBy { it.createdAtMillis }
                // Parts are walked oldest-first, so media order, the first width and height, and
                // the first usable caption all follow send time.
                val ordered = bucket.sortedBy { it.createdAtMillis }
                val photos = mutableListOf<String>()
                val isVideo = mutableListOf<Boolean>()
                val aspects = mutableListOf<Float>()
                var mixed = false
                var firstWidth = 0
                var firstHeight = 0
                val tracks = mutableListOf<ChannelTrack>()
                for (part in ordered) {
                    val kind = part.kind.lowercase(Locale.US)
                    val url = part.fileUrl.trim()
                    // A part without a URL contributes nothing, whatever its kind.
                    if (url.isNotEmpty() && kind in PHOTO_KINDS) {
                        photos += url
                        val videoKind = kind == "video" || kind == "videomessage"
                        isVideo += videoKind
                        aspects += part.aspect()
                        // The width and height come from the first part that reports a positive
                        // value, so they can come from different parts.
                        if (firstWidth <= 0) firstWidth = part.imageWidth
                        if (firstHeight <= 0) firstHeight = part.imageHeight
                        if (videoKind) mixed = true
                    } else if (url.isNotEmpty() && part.isTrack()) {
                        tracks.addAll(part.tracks)
                    }
                }
                // Lowercased track names let isServerCaption reject a caption that merely repeats
                // an audio file name.
                val baseNames = tracks.map { it.fileName.lowercase(Locale.US) }.toSet()
                // The caption is the earliest part text that is neither JSON-like nor a server
                // title or file name, or empty if none qualifies.
                val caption = ordered.firstNotNullOfOrNull { part ->
                    val t = part.text.trim()
                    if (t.isNotEmpty() && !t.startsWith("{") && !t.isServerCaption(ordered, baseNames)) t else null
                }.orEmpty()
                // The checks run in order: several photos give album; one video gives video; one
                // photo gives photo; then tracks are checked; otherwise the carrier's kind is
                // kept.
                val groupKind = when {
                    photos.size > 1 -> "album"
                    mixed -> "video"
                    photos.isNotEmpty() -> "photo"
                    tracks.size > 1 -> "audioplaylist"
                    tracks.size == 1 -> "audio"
                    else -> carrier.kind
                }
                // Якорь соцсчётчиков: часть с наибольшей суммой лайков и комментариев.
                val anchor = bucket.maxWith(compareBy<ChannelPost>({ it.likeCount + it.commentCount }, { socialRank(it) }))
                // The carrier supplies the timestamp and groupId, while the id comes from the
                // anchor, so a card keeps the id of the part holding its social counts.
                ChannelSocial.apply(
                    carrier.copy(
                        id = anchor.id,
                        text = caption,
                        kind = groupKind,
                        fileName = tracks.firstOrNull()?.fileName ?: carrier.fileName,
                        // Просмотры — максимум по частям; лайки/комментарии — от якоря.
                        likeCount = anchor.likeCount,
                        commentCount = anchor.commentCount,
                        viewCount = bucket.maxOf { it.viewCount },
                        albumCount = maxOf(carrier.albumCount, if (photos.size > 1) photos.size else carrier.albumCount),
                        fileUrl = photos.firstOrNull() ?: tracks.firstOrNull()?.url ?: "",
                        likedByMe = anchor.likedByMe,
                        mediaUrls = photos,
                        mediaVideo = isVideo,
                        photoUrl = photos.firstOrNull().orEmpty(),
                        tracks = tracks,
                        imageWidth = firstWidth,
                        imageHeight = firstHeight,
                        // Альбом с groupId «chc-» — карусель; иначе сетка.
                        albumCarousel = photos.size > 1 && carrier.groupId.startsWith("chc-"),
                        mediaAspects = aspects,
                    ),
                )
            }
        }

        /** Приоритет при равенстве суммы соцсчётчиков: фото > прочее > аудио. */
        private fun socialRank(post: ChannelPost): Int {
            // Ties in likes plus comments go to photo kinds (3), then other kinds (2), then tracks
            // (1).
            val kind = post.kind.lowercase(Locale.US)
            return when {
                kind in PHOTO_KINDS -> 3
                post.isTrack() -> 1
                else -> 2
            }
        }

        /**
         * Width divided by height, so 1920×1080 gives about 1.78; a missing dimension gives 1.
         */
        private fun ChannelPost.aspect(): Float =
            if (imageWidth > 0 && imageHeight > 0) imageWidth.toFloat() / imageHeight.toFloat()
            else 1f

        /**
         * Checking the kind first stops a photo or video whose name ends in .mp3 from counting as
         * a track.
         */
        private fun ChannelPost.isTrack(): Boolean {
            val kind = kind.lowercase(Locale.US)
            if (kind in setOf("voice", "audiomessage", "videomessage", "video", "photo", "image")) return false
            if (kind == "audioplaylist" || kind == "audio" || kind == "music") return true
            // Falls back to the URL when fileName is blank, so an extension in the URL path still
            // counts.
            val name = (fileName.ifBlank { fileUrl }).lowercase(Locale.US)
            return AUDIO_EXT.any { name.endsWith(it) }
        }

        /** Серверный title/имя файла, который не показываем как подпись. */
        private fun String.isServerCaption(parts: List<ChannelPost>, baseNames: Set<String>): Boolean {
            // Flags text that only repeats a server title, a file name or an "N media" label, so
            // it is not shown as a caption.
            val clean = trim()
            if (clean.isEmpty()) return true
            val lowered = clean.lowercase(Locale.US)
            if (lowered in SERVER_TITLES || lowered in baseNames) return true
            val words = clean.split(' ')
            // Rejects labels such as "3 media", where the first word parses as an integer.
            if (words.size == 2 && words[1].equals("media", ignoreCase = true) && words[0].toIntOrNull() != null) return true
            for (part in parts) {
                val name = part.fileName.displayFileName(part.fileUrl)
                if (name.isNotEmpty() && name.equals(clean, ignoreCase = true)) return true
                // Compares against the URL's own file name as well, in case the explicit fileName
                // differs from it.
                val url = "".displayFileName(part.fileUrl)
                if (url.isNotEmpty() && url.equals(clean, ignoreCase = true)) return true
            }
            val segment = lowered.substringAfterLast('.', "")
            // Text such as a 32-character base name plus ".jpg" counts as a file name, while
            // shorter names like "cat.jpg" stay usable as captions.
            return segment in SERVER_EXT && clean.substringBeforeLast('.').length >= 32
        }

        /** Имя файла: явное или последний сегмент URL без query, URL-декодированное. */
        private fun String.displayFileName(url: String): String {
            // An explicit name wins; otherwise the last path segment of the URL is used, without
            // its query string.
            val name = trim().ifBlank { url.substringAfterLast('/').substringBefore('?').trim() }
            if (name.isEmpty()) return ""
            // Malformed percent escapes make decode throw, and the undecoded name is returned
            // instead.
            return try {
                URLDecoder.decode(name, "UTF-8")
            } catch (e: Exception) {
                name
            }
        }
    }
}
