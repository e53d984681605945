/*
 * Turns a chat row seed and a row width into a ChatBubblePreparedLayout, which holds every
 * rectangle, text layout and flag needed to draw that row, and keeps results in an LRU cache.
 * `make` sends each seed to one builder: a channel-forward card, a pin notice, or a builder chosen
 * by item kind. Most kind builders end in `finish`, which places the time cluster, edited pencil,
 * checks and reaction badge and positions the bubble in the row. Kind-based layouts then pass
 * through attachChrome for forward and reply headers, and every layout passes through
 * offsetForDate. Each of these steps copies the layout and shifts frames. The cache and the
 * remembered text scale are state shared by all calls on this object.
 */
package org.dalratra.layout

import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.LruCache

import kotlin.math.ceil
import kotlin.math.floor

import org.dalratra.channel.ChannelForward
import org.dalratra.inbox.DialogText
import org.dalratra.media.LinkPreview
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatMusicFormatting
import org.dalratra.model.ChatReactions
import org.dalratra.model.ChatSeed
import org.dalratra.net.ReplyWire
import org.dalratra.util.AndroidUtilities
import org.dalratra.util.AndroidUtilities.dpf
import org.dalratra.util.AndroidUtilities.sp

/**
 * Prepares measured bubble geometry for chat rows and caches it per seed, width and density.
 */
internal object ChatBubbleLayoutFactory {
    /**
     * Holds up to 80 prepared layouts. LruCache counts each entry as size one by default, so the
     * 81st put drops the least recently used entry. A seed seen at another pixel width or density
     * misses the cache and is measured again.
     */
    private val cache = LruCache<Key, ChatBubblePreparedLayout>(80)

    /** The text scale the cached layouts were measured with. */
    private var cachedTextScale = 0f

    /**
     * Returns the cached layout when all key fields match; otherwise it builds one. The checks run
     * in a fixed order: channel-forward text wins over a pin notice, and a pin notice wins over
     * the item kind. Only kind-based layouts get forward or reply chrome. Every result gets the
     * date offset before it is stored, so cached entries already include the date header and must
     * not be offset again by callers.
     */
    fun make(seed: ChatSeed, width: Float): ChatBubblePreparedLayout {
        // Layouts measured with another text size are dropped before the lookup.
        val textScale = sp(1f)
        if (textScale != cachedTextScale) {
            cache.evictAll()
            cachedTextScale = textScale
        }
        // The expanded video-note answer is part of the key. If ChatVideoNoteMetrics answers
        // differently for the same id, the row is measured fresh instead of reusing a size built
        // for the other layout.
        val expanded = seed.kind == ChatItemKind.VIDEO_NOTE &&
            ChatVideoNoteMetrics.usesExpandedLayout(seed.id.toString())
        // The text is decoded only when it matches the channel-forward form. If a matching text
        // decodes to null, the row still takes the channel branch below and becomes the stub card.
        val channelAttachment = if (ChannelForward.matches(seed.text)) ChannelForward.decode(seed.text) else null
        // The locked flag is in the key because a locked card gets a fixed 196dp body instead of
        // its media, so a locked and an unlocked view of the same forward must not share an entry.
        // Width is truncated to whole pixels, so 359.2f and 359.9f share one entry.
        val key = Key(
            seed,
            width.toInt(),
            AndroidUtilities.density,
            expanded,
            channelAttachment != null && ChannelForward.isLocked(channelAttachment),
        )
        // A hit returns before any measuring. The same cached object goes to every caller with an
        // equal key, so callers that change its RectF fields would change it for all of them.
        cache[key]?.let { return it }
        // A non-null attachment implies the text already matched, so this test is true exactly
        // when the text matches. It covers both decoded forwards and forwards that failed to
        // decode.
        if (channelAttachment != null || ChannelForward.matches(seed.text)) {
            return offsetForDate(seed, makeChannelForward(seed, width, channelAttachment)).also { cache.put(key, it) }
        }
        // A non-empty pin notice ignores kind, text, reply and forward data and becomes a
        // full-width strip.
        if (seed.pinNotice.isNotEmpty()) {
            return offsetForDate(seed, makeNotice(width)).also { cache.put(key, it) }
        }
        // These are the shared body and time paints. Builders that need a different color or size
        // copy them into a new TextPaint and do not change these.
        val body = ChatBubbleMetrics.bodyPaint()
        val meta = ChatBubbleMetrics.timestampPaint()
        val raw = when (seed.kind) {
            ChatItemKind.TEXT -> {
                // A reply that resolves to a story caps the text bubble at the story card width
                // plus one hPad. attachChrome widens to the same value, so text wrap and the card
                // agree.
                val reply = ReplyWire.story(seed.replyStableId)
                val storyW = reply?.let { storyCardWidth + ChatBubbleMetrics.hPad }
                makeTextBubble(seed, width, body, meta, maxBubbleWidth = storyW)
            }
            ChatItemKind.PHOTO, ChatItemKind.VIDEO -> makeMedia(seed, width, body, meta)
            ChatItemKind.ALBUM -> makeAlbum(seed, width, body, meta)
            ChatItemKind.STICKER -> makeSticker(seed, width, body, meta)
            ChatItemKind.VOICE -> makeVoice(seed, width, body, meta)
            ChatItemKind.CALL -> makeCall(seed, width, body, meta)
            ChatItemKind.VIDEO_NOTE -> makeVideoNote(seed, width, meta)
            ChatItemKind.MUSIC -> makeMusic(seed, width, body, meta)
            ChatItemKind.FILE -> makeFile(seed, width, body, meta)
        }
        // Chrome is added before the date offset. The forward and reply header therefore sits
        // inside the bubble, and the date label ends up above both.
        val withChrome = attachChrome(seed, width, raw)
        return offsetForDate(seed, withChrome).also { cache.put(key, it) }
    }

    /**
     * This is a getter, so it follows the current dpf conversion on each read. Both the text path
     * and attachChrome use it as the story card width.
     */
    private val storyCardWidth: Float get() = dpf(156f)

    /**
     * Cache key. Two layouts are interchangeable only when seed, integer pixel width, density and
     * both flags all agree. Whether two seeds count as equal depends on ChatSeed's own equals.
     */
    private data class Key(
        val seed: ChatSeed,
        val widthPx: Int,
        val density: Float,
        val videoNoteExpanded: Boolean,
        val channelLocked: Boolean,
    )

    /**
     * Result of channelCard: the card body height and frames measured from the card body's own
     * top-left corner. Photo, tiles and tracks are inset 10dp and the caption 14dp.
     */
    private data class ChannelCard(
        val height: Float,
        val photo: RectF?,
        val text: StaticLayout?,
        val textFrame: RectF,
        val tracks: List<RectF>,
        val tiles: List<RectF> = emptyList(),
    )

    /**
     * Lays out a forwarded channel post as a header chip over a card body, both in cell
     * coordinates. The body height depends on the case: 112dp for a stub when decoding failed,
     * 196dp when locked, and otherwise the height measured by channelCard. Time and checks are
     * left empty. showsPlate is always true.
     */
    private fun makeChannelForward(seed: ChatSeed, width: Float, data: ChannelForward.Snap?): ChatBubblePreparedLayout {
        val minSide = dpf(8f)
        // The card is 86% of the row, unless a row minus 8dp on each side is narrower, with a
        // floor of 120dp. Example with dpf(8f)=16 and dpf(120f)=240: width 1000 gives min(860,
        // max(240, 968)) = 860. Width 200 gives min(172, max(240, 168)) = 172.
        val cardW = minOf(0.86f * width, maxOf(dpf(120f), width - 2f * minSide))
        // Outgoing cards end 8dp from the right edge and are clamped at 0. Incoming cards start at
        // 8dp, or closer when the card nearly fills the row. Example, width 1000 and card 860:
        // outgoing x = max(0, 1000-16-860) = 124, incoming x = min(16, 140) = 16.
        val originX = if (seed.outgoing) {
            maxOf(0f, width - minSide - cardW)
        } else {
            minOf(minSide, maxOf(0f, width - cardW))
        }
        // Uses the decoded channel name after trimming. A missing or blank name falls back to the
        // name quoted in the message text.
        val channelName = data?.channelName?.trim()?.takeIf { it.isNotBlank() } ?: ChannelForward.quotedName(seed.text)
        val chipW = ChannelForward.headerWidth(channelName, cardW)
        val chipH = dpf(28f)
        val topSpace = ChatBubbleMetrics.rowSpacing * 0.5f
        // The chip aligns with the card's right edge for outgoing rows and its left edge for
        // incoming rows. Its width comes from ChannelForward.headerWidth, which is given the card
        // width as a limit.
        val chipX = if (seed.outgoing) originX + cardW - chipW else originX
        val chip = RectF(chipX, topSpace, chipW + chipX, chipH + topSpace)
        // A tap area for the name exists only when the forward decoded with a non-blank channel id
        // and a non-blank name. It starts after the chip's prefix, at left + 11dp + prefixWidth -
        // 6dp, and never left of the chip, and it keeps the chip's full height.
        val nameHit = data?.takeIf { it.channelId.isNotBlank() && channelName.isNotBlank() }?.let {
            val nameLeft = chip.left + dpf(11f) + ChannelForward.prefixWidth() - dpf(6f)
            RectF(maxOf(chip.left, nameLeft), chip.top, chip.right, chip.bottom)
        }
        val locked = data != null && ChannelForward.isLocked(data)
        val empty = data == null
        // Media is measured only for a decoded, unlocked forward. Locked and stub cards keep media
        // null, so they get no photo, tracks, tiles or caption.
        val media = data?.takeIf { !locked }?.let { channelCard(it, cardW) }
        val bodyH = when {
            empty -> dpf(112f)
            locked -> dpf(196f)
            media != null -> media.height
            else -> dpf(44f)
        }
        // The card body starts 6dp below the chip. The cell height adds the same half row spacing
        // below it that sits above the chip, rounded up.
        val bodyY = chip.bottom + dpf(6f)
        val bodyFrame = RectF(originX, bodyY, originX + cardW, bodyY + bodyH)
        // This shadows the Float parameter with its truncated Int for cellWidth. All geometry
        // above already used the Float.
        val width = width.toInt()
        val height = ceil(bodyFrame.bottom + topSpace).toInt()
        val hasTiles = media?.tiles?.isNotEmpty() == true
        // For grids, the tile URL and video-flag lists come from the album in the same order that
        // channelGrid built the tiles, so index i in each list refers to the same item.
        // channelMedia is filled only when a photo or grid frame exists.
        return ChatBubblePreparedLayout(
            cellWidth = width,
            cellHeight = height,
            bubble = bodyFrame,
            mediaFrame = media?.photo,
            musicFrame = null,
            voiceFrame = null,
            textFrame = media?.textFrame ?: RectF(),
            timeFrame = RectF(),
            checksFrame = null,
            textLayout = media?.text,
            timeText = "",
            checksText = null,
            timeOnPhoto = false,
            photoName = if (media?.photo != null && data != null && media.tiles.isEmpty()) {
                // A picture URL is set only for a single-photo card. Cards with a grid load from
                // channelTileUrls instead, and for them channelShowsVideo is false.
                ChannelForward.pictureUrl(data)
            } else {
                null
            },
            videoName = null,
            durationText = "",
            reactionFrame = null,
            plateWidth = cardW.toInt(),
            plateHeight = bodyH.toInt(),
            showsPlate = true,
            channelId = data?.channelId.orEmpty(),
            channelName = channelName,
            channelHeader = chip,
            channelNameHit = nameHit,
            channelShowsVideo = media?.photo != null && media.tiles.isEmpty() && data?.showsVideo == true,
            channelLocked = locked,
            channelStub = empty,
            channelTrackFrames = media?.tracks ?: emptyList(),
            channelMessageId = data?.messageId.orEmpty(),
            channelTiles = media?.tiles ?: emptyList(),
            channelTileUrls = if (hasTiles) (data?.album ?: emptyList()).map { it.url } else emptyList(),
            channelTileVideo = if (hasTiles) (data?.album ?: emptyList()).map { it.isVideo } else emptyList(),
            channelMedia = if (media?.photo == null) emptyList() else data?.viewerMedia ?: emptyList(),
        )
    }

    /**
     * Stacks, top to bottom, a 10dp top inset, an optional photo or grid block, 54dp rows for
     * playable tracks, an optional caption block and a 12dp bottom inset. Example in dp: photo
     * 300, two tracks and a 40-high caption give 10 + (8+300) + 108 + (6+40) + 12 = 484.
     */
    private fun channelCard(data: ChannelForward.Snap, cardW: Float): ChannelCard {
        // Media spans the card minus 10dp on each side, with a floor of 1px so a tiny card still
        // gives a positive width.
        val mediaW = maxOf(1f, cardW - dpf(20f))
        // A grid is used only when the album has more than one item. Its total height then
        // replaces the single-photo height, and the photo rect covers the whole grid.
        val grid = if (data.album.size > 1) channelGrid(data.album.size, mediaW) else null
        val photoH = grid?.second ?: channelPhotoHeight(data, cardW)
        val tracks = ChannelForward.playableTracks(data)
        val trackH = dpf(54f)
        val tracksH = tracks.size * trackH
        // Caption width leaves 14dp on each side. toInt truncates, and the result is at least 1
        // because StaticLayout needs a positive width.
        val textW = maxOf(1, (cardW - dpf(28f)).toInt())
        // An empty caption, including one dropped by channelBody, produces no StaticLayout and no
        // caption block. Otherwise the caption is capped at 8 lines with an end ellipsis.
        val body = ChannelForward.foldedCaption(channelBody(data))
        val text = if (body.isEmpty()) null else StaticLayout.Builder
            .obtain(body, 0, body.length, ChannelForward.captionPaint, textW)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false)
            .setMaxLines(8)
            .setEllipsize(TextUtils.TruncateAt.END)
            .build()
        val textH = text?.height?.toFloat() ?: 0f
        // A block and the gap above it are added only when the block is taller than 1px. An absent
        // photo adds neither the 8dp nor the 6dp gap.
        val photoBlock = if (photoH > 1f) dpf(8f) + photoH else 0f
        val textBlock = if (textH > 1f) dpf(6f) + textH else 0f
        val height = dpf(10f) + photoBlock + tracksH + textBlock + dpf(12f)
        val inset = dpf(10f)
        // The right edge is cardW - 20dp + 10dp, which leaves the same 10dp margin on the right as
        // the inset on the left.
        val photo = if (photoH > 1f) RectF(inset, inset, cardW - dpf(20f) + inset, photoH + inset) else null
        val trackTop = dpf(10f) + photoBlock
        // Track rows sit directly under the photo block, one 54dp row per track, and span the card
        // between the 10dp insets.
        val trackFrames = List(tracks.size) { index ->
            val top = index * trackH + trackTop
            RectF(inset, top, cardW - inset, top + trackH)
        }
        // The caption starts below the last track. The 6dp gap is added only when a caption
        // exists, which matches the textBlock height used above.
        val textTop = trackTop + tracksH + (if (textH > 1f) dpf(6f) else 0f)
        val textFrame = RectF(dpf(14f), textTop, dpf(14f) + textW, textH + textTop)
        // Grid tiles are built from (0,0) and are moved here into card coordinates by the same
        // 10dp inset as the single photo. Copies are offset, so the grid's own frames are left
        // unchanged.
        val tiles = (grid?.first ?: emptyList()).map { RectF(it).apply { offset(inset, inset) } }
        return ChannelCard(height, photo, text, textFrame, trackFrames, tiles)
    }

    /**
     * Splits count items into rows and returns tile frames from (0,0) plus the total height. Four
     * items form two rows of two. Otherwise any remainder (1 or 2 items) forms the first row and
     * the rest form rows of three. Examples: 5 gives [2,3], 7 gives [1,3,3], 6 gives [3,3], and 2
     * gives [2].
     */
    private fun channelGrid(count: Int, mediaW: Float): Pair<List<RectF>, Float> {
        val rows = mutableListOf<Int>()
        when {
            count == 4 -> repeat(2) { rows += 2 }
            count % 3 > 0 -> {
                rows += count % 3
                repeat((count - count % 3) / 3) { rows += 3 }
            }
            else -> repeat(count / 3) { rows += 3 }
        }
        val gap = dpf(2f)
        var top = 0f
        val frames = ArrayList<RectF>(count)
        rows.forEachIndexed { rowIndex, rowCount ->
            if (rowIndex > 0) top += gap
            // Tiles in a row share the media width minus one 2dp gap between neighbours. Example:
            // mediaW 300 and gap 4 give (300-4)/2 = 148 for two tiles and (300-8)/3 ≈ 97.33 for
            // three.
            val width = (mediaW - (rowCount - 1) * gap) / rowCount
            // A single tile is 0.56 of the full width tall, a tile in a pair is 0.8 of its own
            // width tall, and a tile in a triple is square. Heights are floored. Continuing the
            // example, a pair row is floor(118.4) = 118 and a triple row is 97.
            val height = floor(when (rowCount) {
                1 -> 0.56f * mediaW
                2 -> 0.8f * width
                else -> width
            })
            repeat(rowCount) { index ->
                val left = index * (width + gap)
                frames += RectF(left, top, left + width, top + height)
            }
            top += height
        }
        // The returned height includes the gaps between rows but none after the last row. For 5
        // items in the example: 118 + 4 + 97 = 219.
        return frames to top
    }

    /**
     * Returns the trimmed post text. The text is blanked when it equals, ignoring case, the
     * trimmed file name of any playable track, so a caption that only repeats a track name is not
     * shown twice. Example: text "song.mp3" with a track named "Song.mp3" gives "".
     */
    private fun channelBody(data: ChannelForward.Snap): String {
        val text = data.text.trim()
        if (text.isEmpty()) return ""
        val names = ChannelForward.playableTracks(data).map { it.fileName.trim() }.filter(String::isNotEmpty)
        return if (names.none { it.equals(text, true) }) text else ""
    }

    /**
     * Height of a single photo. It is zero when the post has no picture URL, and zero then removes
     * the photo block in channelCard.
     */
    private fun channelPhotoHeight(data: ChannelForward.Snap, cardW: Float): Float {
        if (ChannelForward.pictureUrl(data) == null) return 0f
        val mediaW = maxOf(1f, cardW - dpf(20f))
        // The aspect ratio is height over width, with 0.75 used when either size is missing or not
        // positive. It is clamped to 0.45..1.5. Example: a 1000×2000 image gives 2.0, clamped to
        // 1.5, so a 300-wide media area gets 450.
        val ratio = if (data.imageWidth > 0 && data.imageHeight > 0) {
            data.imageHeight.toFloat() / data.imageWidth
        } else {
            0.75f
        }.coerceIn(0.45f, 1.5f)
        // The floored height is capped at 680dp, however tall the image.
        return minOf(dpf(680f), floor(mediaW * ratio))
    }

    /**
     * Adds a forward label and a reply or story header above the content of a kind-based layout.
     * It may widen the bubble up to the base layout width. It computes the header height `top` and
     * returns a copy whose bubble, cell and frames are moved by that height. The original layout
     * is returned untouched when there is neither a forward nor a reply.
     */
    private fun attachChrome(
        seed: ChatSeed,
        width: Float,
        layout: ChatBubblePreparedLayout,
    ): ChatBubblePreparedLayout {
        val forward = DialogText.forwardAuthor(seed.forwardedFromName)
        // A reply counts when either the stable id or the snippet is non-blank, so a snippet-only
        // reply still gets a header.
        val hasReply = !(seed.replyStableId.isBlank() && seed.replySnippet.isBlank())
        if (forward.isEmpty() && !hasReply) return layout
        // This paint is used only to measure the forward label for the width check. The measured
        // label is stored in the layout as forwardLabel.
        val chromePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = sp(12f)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        val maxW = ChatBubbleMetrics.layoutBaseWidth(width)
        val originalW = layout.bubble.width()
        var bubbleWidth = originalW
        // The label is a fixed prefix followed by the author name. An empty author name gives an
        // empty label, and then no forward row is reserved.
        val forwardLabel = when {
            forward.isEmpty() -> ""
            else -> "Переслано от - $forward"
        }
        if (forwardLabel.isNotEmpty()) {
            // The label width, clamped to the inner width, plus one hPad on each side. The bubble
            // only grows, and never past maxW.
            val required = chipWidth(forwardLabel, chromePaint, maxW - ChatBubbleMetrics.hPad * 2f, false) +
                ChatBubbleMetrics.hPad * 2f
            if (required > bubbleWidth) bubbleWidth = minOf(maxW, required)
        }
        // Records only the widening caused by the forward label. It is taken before the story
        // check, so extra width added for a story card does not count here.
        var forwardInset = (bubbleWidth - originalW).coerceAtLeast(0f)
        val story = ReplyWire.story(seed.replyStableId)
        // A story reply needs the card width plus one hPad. As with the label, the bubble only
        // grows and is capped at maxW.
        if (story != null) {
            val required = storyCardWidth + ChatBubbleMetrics.hPad
            if (required > bubbleWidth) bubbleWidth = minOf(maxW, required)
        }
        // The header height starts at 4dp. It adds 28dp for a forward row. It then adds either
        // 244dp for a story (22 + 8 + 156/0.75 = 208, + 6) or 48dp for a plain reply (22 + 5 + 15
        // + 6). Example: forward plus plain reply gives 4 + 28 + 48 = 80dp.
        var top = dpf(4f)
        if (forwardLabel.isNotEmpty()) top += dpf(22f) + dpf(6f)
        if (story != null) {
            top += dpf(22f) + dpf(8f) + dpf(156f) / 0.75f + dpf(6f)
        } else if (hasReply) {
            top += dpf(22f) + dpf(5f) + dpf(15f) + dpf(6f)
        }
        val videoNote = seed.kind == ChatItemKind.VIDEO_NOTE
        // Incoming rows never move content sideways. forwardInset is applied only to outgoing
        // rows.
        if (!seed.outgoing) forwardInset = 0f
        // Video notes keep their content in place; other bubbles push content below the chrome.
        val shift = if (videoNote) 0f else top
        // Builds a new RectF for every moved frame, so the source layout's frames are never
        // changed.
        fun movedFrame(frame: RectF, dx: Float, dy: Float = shift): RectF =
            RectF(frame.left + dx, frame.top + dy, frame.right + dx, frame.bottom + dy)
        // The horizontal origin is recomputed for the possibly wider bubble, using the same
        // bubbleOriginX call that the builders use.
        val originX = ChatBubbleMetrics.bubbleOriginX(seed.outgoing, width, bubbleWidth)
        // For a video note, the bubble's top moves down by the header height and its content stays
        // where it was. For other kinds the bubble keeps its top and grows at the bottom. Both
        // bottoms grow by `top`.
        val bubbleTop = if (videoNote) layout.bubble.top + top else layout.bubble.top
        val bubble = RectF(originX, bubbleTop, bubbleWidth + originX, layout.bubble.bottom + top)
        // Time and checks move right by forwardInset for outgoing rows of every kind, following
        // the extra width from the label. Other frames move sideways only for outgoing video
        // notes. The cell height adds `top` truncated to Int, and plateHeight grows only for kinds
        // other than video notes.
        return layout.copy(
            cellHeight = layout.cellHeight + top.toInt(),
            bubble = bubble,
            mediaFrame = layout.mediaFrame?.let { movedFrame(it, if (videoNote) forwardInset else 0f) },
            musicFrame = layout.musicFrame?.let { movedFrame(it, if (videoNote) forwardInset else 0f) },
            voiceFrame = layout.voiceFrame?.let { movedFrame(it, if (videoNote) forwardInset else 0f) },
            textFrame = movedFrame(layout.textFrame, if (videoNote) forwardInset else 0f),
            timeFrame = movedFrame(layout.timeFrame, forwardInset),
            checksFrame = layout.checksFrame?.let { movedFrame(it, forwardInset) },
            reactionFrame = layout.reactionFrame?.let { movedFrame(it, if (videoNote) forwardInset else 0f) },
            plateHeight = layout.plateHeight + if (videoNote) 0 else top.toInt(),
            stickerFrame = layout.stickerFrame?.let { movedFrame(it, if (videoNote) forwardInset else 0f) },
            videoNoteFrame = layout.videoNoteFrame?.let { movedFrame(it, if (videoNote) forwardInset else 0f, 0f) },
            albumTileFrames = layout.albumTileFrames.map { movedFrame(it, if (videoNote) forwardInset else 0f) },
            forwardLabel = forwardLabel,
            chromeHeight = top,
            chromeInside = !videoNote,
            linkFrame = layout.linkFrame?.let { movedFrame(it, if (videoNote) forwardInset else 0f) },
            fileFrame = layout.fileFrame?.let { movedFrame(it, if (videoNote) forwardInset else 0f) },
        )
    }

    /**
     * The width of a text chip: measured text plus 18dp, plus 14dp when an avatar is shown. It is
     * raised to at least 24dp, and then maxWidth wins even if it is smaller than 24dp. Example:
     * text 100 gives 118.
     */
    private fun chipWidth(label: String, paint: TextPaint, maxWidth: Float, avatar: Boolean): Float {
        val icon = if (avatar) dpf(14f) else 0f
        return minOf(maxWidth, maxOf(dpf(24f), paint.measureText(label) + dpf(18f) + icon))
    }

    /**
     * Adds a 36dp date header above the row when the seed has a non-empty date label. A null or
     * empty label returns the same object.
     */
    private fun offsetForDate(seed: ChatSeed, layout: ChatBubblePreparedLayout): ChatBubblePreparedLayout {
        val label = seed.dateLabel ?: return layout
        if (label.isEmpty()) return layout
        val top = dpf(36f)
        // Only rects stored in cell coordinates move: the bubble, and the channel header chip and
        // its name area. Content frames are built from the bubble's own origin (hPad, vPad or the
        // plate inset), so they move with the bubble.
        return layout.copy(
            cellHeight = top.toInt() + layout.cellHeight,
            bubble = RectF(layout.bubble).apply { offset(0f, top) },
            channelHeader = layout.channelHeader?.let { RectF(it).apply { offset(0f, top) } },
            channelNameHit = layout.channelNameHit?.let { RectF(it).apply { offset(0f, top) } },
        )
    }

    /**
     * Builds a 24dp strip across the full row width with 6dp above and below it, so the cell is
     * 36dp tall after rounding up. It has no text, time or plate.
     */
    private fun makeNotice(width: Float): ChatBubblePreparedLayout {
        val h = dpf(24f)
        val top = dpf(6f)
        val bubble = RectF(0f, top, width, top + h)
        return ChatBubblePreparedLayout(
            cellWidth = width.toInt(),
            cellHeight = ceil(bubble.bottom + top).toInt(),
            bubble = bubble,
            mediaFrame = null,
            musicFrame = null,
            voiceFrame = null,
            textFrame = RectF(),
            timeFrame = RectF(),
            checksFrame = null,
            textLayout = null,
            timeText = "",
            checksText = null,
            timeOnPhoto = false,
            photoName = null,
            videoName = null,
            durationText = "",
            reactionFrame = null,
            plateWidth = width.toInt(),
            plateHeight = h.toInt(),
            showsPlate = false,
        )
    }

    /**
     * Sizes a photo or video plate from the seed's aspect and overlays the time, plus a check for
     * outgoing rows, in its bottom-right corner. Without a caption, this builder returns the
     * result directly. With a caption, it hands off to `finish`, which moves the time below the
     * caption.
     */
    private fun makeMedia(
        seed: ChatSeed,
        width: Float,
        bodyPaint: TextPaint,
        timePaint: TextPaint,
    ): ChatBubblePreparedLayout {
        val pad = ChatBubbleMetrics.mediaPlateInset
        val (imgW, imgH) = ChatBubbleMetrics.mediaDisplaySize(width, seed.photoAspect)
        // The plate is the image plus mediaPlateInset on each side, rounded up so the bubble width
        // and height are whole pixels.
        val plateW = ceil(imgW + pad * 2f)
        val plateH = ceil(pad * 2f + imgH)
        val plate = RectF(pad, pad, imgW + pad, imgH + pad)
        // A copy of the time paint with white text and a drop shadow, drawn on top of the image.
        // The shared time paint is not changed.
        val statusPaint = TextPaint(timePaint).apply {
            color = Color.WHITE
            setShadowLayer(dpf(2f), 0f, dpf(1f), 0x8C000000.toInt())
        }
        val timeMeas = TextMeasure.measureSingle(seed.time, statusPaint)
        // Incoming rows measure no check, and a 0×0 size keeps the cluster maths uniform.
        val checkMeas = if (seed.outgoing) TextMeasure.measureSingle("✓", statusPaint) else 0f to 0f
        // Example: time 40 wide, gap 4 and check 12 give a cluster of 56 for outgoing rows and 40
        // for incoming rows.
        val timeCluster = timeMeas.first +
            if (seed.outgoing) ChatBubbleMetrics.checkmarkGap + checkMeas.first else 0f
        val inset = dpf(6f)
        // The time sits 6dp in from the plate's right and bottom edges. Its left edge leaves room
        // for the whole cluster, so the check fits between the time and the inset.
        val timeFrame = RectF(
            plate.right - inset - timeCluster,
            plate.bottom - inset - timeMeas.second,
            plate.right - inset - timeCluster + timeMeas.first,
            plate.bottom - inset,
        )
        val checkFrame = if (seed.outgoing) {
            // The check box is at least checkmarkSize in each direction and is centred vertically
            // on the time text.
            val checkHeight = maxOf(checkMeas.second, ChatBubbleMetrics.checkmarkSize)
            val top = timeFrame.centerY() - checkHeight / 2f
            RectF(
                timeFrame.right + ChatBubbleMetrics.checkmarkGap,
                top,
                timeFrame.right + ChatBubbleMetrics.checkmarkGap + maxOf(checkMeas.first, ChatBubbleMetrics.checkmarkSize),
                checkHeight + top,
            )
        } else {
            null
        }
        // The bubble height adds ChatBubbleMetrics.reactionPlateExtra, which is given whether the
        // seed has a reaction. The same height is used for the reaction badge and plateHeight.
        val height = plateH + ChatBubbleMetrics.reactionPlateExtra(seed.reaction != null)
        val mediaTop = ChatBubbleMetrics.rowSpacing * 0.5f
        val mediaX = ChatBubbleMetrics.bubbleOriginX(seed.outgoing, width, plateW)
        val bubble = RectF(mediaX, mediaTop, mediaX + plateW, mediaTop + height)
        val isVideo = seed.kind == ChatItemKind.VIDEO
        // This is the result when there is no caption. It keeps time on the photo and carries the
        // video fields only for VIDEO.
        val partial = ChatBubblePreparedLayout(
            cellWidth = width.toInt(),
            cellHeight = ceil(bubble.bottom + mediaTop).toInt(),
            bubble = bubble,
            mediaFrame = plate,
            musicFrame = null,
            voiceFrame = null,
            textFrame = RectF(),
            timeFrame = timeFrame,
            checksFrame = checkFrame,
            textLayout = null,
            timeText = seed.time,
            checksText = if (seed.outgoing) "✓" else null,
            timeOnPhoto = true,
            photoName = seed.photoName,
            videoName = if (isVideo) seed.videoName else null,
            durationText = if (isVideo) seed.durationText else "",
            reactionFrame = reactionFrame(seed, plateW, height),
            plateWidth = plateW.toInt(),
            plateHeight = height.toInt(),
            videoUri = if (isVideo) seed.videoUri else null,
        )
        val caption = seed.text.trim()
        if (caption.isEmpty()) return partial
        // The caption wraps inside the plate width minus hPad on each side, with a floor of 40dp
        // for very narrow plates.
        val captionWidth = maxOf(dpf(40f), plateW - ChatBubbleMetrics.hPad * 2f)
        val text = TextMeasure.measure(caption, bodyPaint, captionWidth.toInt())
        val textTop = plate.bottom + ChatBubbleMetrics.mediaCaptionSpacing
        val textFrame = RectF(
            ChatBubbleMetrics.hPad,
            textTop,
            ChatBubbleMetrics.hPad + captionWidth,
            text.height + textTop,
        )
        // The bubble height runs to the caption bottom, then a time gap, one time line and vPad.
        // finish adds any reaction extra to this.
        val captionHeight = textFrame.bottom + ChatBubbleMetrics.vTimeGap +
            TextMeasure.measureSingle(seed.time, timePaint).second + ChatBubbleMetrics.vPad
        // finish places the time stacked below the caption and sets the media name fields to empty
        // values. The copy restores photo, video, duration and URI from the seed.
        return finish(
            seed, width, plateW, captionHeight, plate, null, null, textFrame,
            ChatBubbleTextMetaLayout.STACKED_BELOW, text, bodyPaint, timePaint,
        ).copy(
            photoName = seed.photoName,
            videoName = if (seed.kind == ChatItemKind.VIDEO) seed.videoName else null,
            durationText = if (seed.kind == ChatItemKind.VIDEO) seed.durationText else "",
            videoUri = if (seed.kind == ChatItemKind.VIDEO) seed.videoUri else null,
        )
    }

    /**
     * Handles one-item albums by treating them as single media. Otherwise it lays out two to four
     * visible tiles in a square or half-height grid, with the time overlaid and an optional
     * caption below. More than four items are reported as albumExtraCount, and only four tiles are
     * drawn.
     */
    private fun makeAlbum(
        seed: ChatSeed,
        width: Float,
        bodyPaint: TextPaint,
        timePaint: TextPaint,
    ): ChatBubblePreparedLayout {
        val items = seed.albumItems
        // A one-item album reuses makeMedia with a seed rewritten from that item. The item's video
        // flag decides between VIDEO and PHOTO handling.
        if (items.size == 1) {
            val item = items.first()
            val single = makeMedia(
                seed.copy(
                    kind = if (item.isVideo) ChatItemKind.VIDEO else ChatItemKind.PHOTO,
                    photoName = item.photoName,
                    photoAspect = item.aspect,
                    videoName = item.videoName,
                    videoUri = item.videoUri,
                    videoDuration = item.videoDuration,
                ),
                width,
                bodyPaint,
                timePaint,
            )
            // The single-media name fields are cleared and the plate becomes the only album tile,
            // so the row is drawn through the album tile path like larger albums.
            return single.copy(
                photoName = null,
                videoName = null,
                durationText = "",
                videoUri = null,
                albumTileFrames = listOfNotNull(single.mediaFrame),
            )
        }
        val pad = ChatBubbleMetrics.mediaPlateInset
        // The grid side is the smaller of 65% of the row (floored) and the base layout width minus
        // both insets. Example: width 600 gives floor(390) = 390, unless the base width leaves
        // less room.
        val maxSide = floor(0.65f * width)
        val layoutBase = ChatBubbleMetrics.layoutBaseWidth(width)
        val mediaWidth = minOf(maxSide, layoutBase - pad * 2f)
        val gap = dpf(2f)
        val tileSize = (mediaWidth - gap) / 2f
        // Two items form a single row as tall as one tile. Three or more form a square. With a
        // side of 400 and a 4px gap, tiles are 198 and the two-item height is 198.
        val mediaHeight = if (items.size == 2) tileSize else mediaWidth
        val mediaRight = pad + mediaWidth
        val bubble = RectF(pad, pad, mediaRight, pad + mediaHeight)
        val tileEnd = pad + tileSize
        val secondStart = gap + tileEnd
        val tiles = if (items.size == 2) {
            listOf(
                RectF(pad, pad, tileEnd, tileEnd),
                RectF(secondStart, pad, mediaRight, tileEnd),
            )
        } else {
            when {
                // Three items: two tiles on top and one tile across the full width below. Its
                // height, mediaWidth - tileSize - gap, equals tileSize.
                items.size == 3 -> listOf(
                    RectF(pad, pad, tileEnd, tileEnd),
                    RectF(secondStart, pad, mediaRight, tileEnd),
                    RectF(pad, secondStart, mediaRight, mediaRight),
                )
                else -> listOf(
                    RectF(pad, pad, tileEnd, tileEnd),
                    RectF(secondStart, pad, mediaRight, tileEnd),
                    RectF(pad, secondStart, tileEnd, mediaRight),
                    RectF(secondStart, secondStart, mediaRight, mediaRight),
                )
            }
        }
        val bubbleW = ceil(mediaWidth + pad * 2f)
        val bubbleH = ceil(mediaHeight + pad * 2f)
        // The same white, shadowed overlay style as single media, applied to a copy of the time
        // paint.
        val meta = TextPaint(timePaint).apply {
            color = Color.WHITE
            setShadowLayer(dpf(2f), 0f, dpf(1f), 0x8C000000.toInt())
        }
        val timeMeas = TextMeasure.measureSingle(seed.time, meta)
        val checkMeas = if (seed.outgoing) TextMeasure.measureSingle("✓", meta) else 0f to 0f
        val checkCluster = timeMeas.first +
            if (seed.outgoing) ChatBubbleMetrics.checkmarkGap + checkMeas.first else 0f
        val inset = dpf(6f)
        val timeFrame = RectF(bubble.right - inset - checkCluster,
            bubble.bottom - inset - timeMeas.second,
            bubble.right - inset - checkCluster + timeMeas.first,
            bubble.bottom - inset)
        // Unlike the single-media check, this check takes the time's exact top and bottom instead
        // of a box centred at checkmarkSize.
        val checkFrame = if (seed.outgoing) RectF(timeFrame.right + ChatBubbleMetrics.checkmarkGap, timeFrame.top,
            timeFrame.right + ChatBubbleMetrics.checkmarkGap + checkMeas.first, timeFrame.bottom) else null
        val reactionHeight = bubbleH + ChatBubbleMetrics.reactionPlateExtra(seed.reaction != null)
        val albumTop = ChatBubbleMetrics.rowSpacing * 0.5f
        val albumX = ChatBubbleMetrics.bubbleOriginX(seed.outgoing, width, bubbleW)
        val albumBottom = albumTop + reactionHeight
        val bubbleFrame = RectF(albumX, albumTop, albumX + bubbleW, albumBottom)
        // This is the result when there is no caption. The inner grid rect is the media frame and
        // bubbleFrame is the outer bubble in cell coordinates.
        val base = ChatBubblePreparedLayout(
            cellWidth = width.toInt(),
            cellHeight = ceil(albumBottom + albumTop).toInt(),
            bubble = bubbleFrame,
            mediaFrame = bubble,
            musicFrame = null,
            voiceFrame = null,
            textFrame = RectF(),
            timeFrame = timeFrame,
            checksFrame = checkFrame,
            textLayout = null,
            timeText = seed.time,
            checksText = if (seed.outgoing) "✓" else null,
            timeOnPhoto = true,
            photoName = null,
            videoName = null,
            durationText = "",
            reactionFrame = reactionFrame(seed, bubbleW, reactionHeight),
            plateWidth = bubbleW.toInt(),
            plateHeight = reactionHeight.toInt(),
            albumTileFrames = tiles,
            albumExtraCount = (items.size - 4).coerceAtLeast(0),
        )
        val caption = seed.text.trim()
        if (caption.isEmpty()) return base
        val captionWidth = maxOf(dpf(40f), bubbleW - ChatBubbleMetrics.hPad * 2f)
        val text = TextMeasure.measure(caption, bodyPaint, captionWidth.toInt())
        val textTop = bubble.bottom + ChatBubbleMetrics.mediaCaptionSpacing
        val textFrame = RectF(
            ChatBubbleMetrics.hPad,
            textTop,
            ChatBubbleMetrics.hPad + captionWidth,
            text.height + textTop,
        )
        val height = textFrame.bottom + ChatBubbleMetrics.vTimeGap + TextMeasure.measureSingle(seed.time, timePaint).second +
            ChatBubbleMetrics.vPad
        // finish rebuilds the layout with the time stacked below the caption. The copy puts back
        // the tiles and extra count, which finish does not carry.
        return finish(
            seed, width, bubbleW, height, bubble, null, null, textFrame,
            ChatBubbleTextMetaLayout.STACKED_BELOW, text, bodyPaint, timePaint,
        ).copy(
            albumTileFrames = tiles,
            albumExtraCount = (items.size - 4).coerceAtLeast(0),
        )
    }

    /**
     * Lays out a round video note with the time row below the ring. The time row is centred when
     * the id uses the expanded layout, right-aligned for outgoing rows and left-aligned for
     * incoming rows. The bubble is only as wide as the ring, so the caller's chrome and cache see
     * the note's real footprint.
     */
    private fun makeVideoNote(seed: ChatSeed, width: Float, meta: TextPaint): ChatBubblePreparedLayout {
        val expanded = ChatVideoNoteMetrics.usesExpandedLayout(seed.id.toString())
        val diameter = ChatVideoNoteMetrics.layoutDiameter(seed.id.toString(), width)
        val ringDiameter = ChatVideoNoteMetrics.ringDiameter(diameter)
        // A copy of the time paint with a fixed 10sp size and its own color. The shared paint is
        // not changed.
        val outCache = TextPaint(meta).apply {
            textSize = sp(10f)
            color = 0xFF888888.toInt()
        }

        val timeMeas = TextMeasure.measureSingle(seed.time, outCache)
        val checkMeas = if (seed.outgoing) TextMeasure.measureSingle("✓", outCache) else 0f to 0f
        val timeCluster = timeMeas.first + if (seed.outgoing) ChatBubbleMetrics.checkmarkGap + checkMeas.first else 0f
        val noteSize = ceil(ringDiameter)
        val ring = RectF(0f, 0f, ringDiameter, ringDiameter + 0f)
        // The reaction badge is placed relative to the ring by the same helper that places sticker
        // badges.
        val reactionFrame = if (seed.reaction != null) {
            ChatBubbleMetrics.reactionBadgeOnSticker(seed.outgoing, ring, ChatReactions.count(seed))
        } else {
            null
        }
        // The time row starts below whichever is lower: the ring plus the time gap, or the badge
        // plus 2dp. This keeps the time from overlapping the badge.
        val rowTop = if (reactionFrame != null) {
            maxOf(ring.bottom + ChatVideoNoteMetrics.timeGap, reactionFrame.bottom + dpf(2f))
        } else {
            ring.bottom + ChatVideoNoteMetrics.timeGap
        }
        // Expanded notes centre the time cluster under the ring and clamp it at 0. Outgoing notes
        // end the cluster at the ring's right edge, and incoming notes start the time at 0.
        val timeFrame = if (expanded) {
            val left = ((noteSize - timeCluster) / 2f).coerceAtLeast(0f)
            RectF(left, rowTop, timeMeas.first + left, timeMeas.second + rowTop)
        } else if (seed.outgoing) {
            RectF(noteSize - timeCluster, rowTop, timeMeas.first + noteSize - timeCluster, timeMeas.second + rowTop)
        } else {
            RectF(0f, rowTop, timeMeas.first, timeMeas.second + rowTop)
        }
        val checkFrame = if (seed.outgoing) {
            val checkHeight = maxOf(checkMeas.second, ChatBubbleMetrics.checkmarkSize)
            val top = timeFrame.centerY() - checkHeight / 2f
            RectF(
                timeFrame.right + ChatBubbleMetrics.checkmarkGap,
                top,
                timeFrame.right + ChatBubbleMetrics.checkmarkGap + maxOf(checkMeas.first, ChatBubbleMetrics.checkmarkSize),
                checkHeight + top,
            )
        } else {
            null
        }
        // The height is the lowest of the time row and the badge, rounded up. The ring is always
        // above both.
        val height = ceil(maxOf(timeFrame.bottom, reactionFrame?.bottom ?: 0f) + 0f)
        val noteTop = ChatBubbleMetrics.rowSpacing * 0.5f
        // Expanded notes are centred in the row, and others use the standard origin for their
        // side.
        val noteX = if (expanded) ((width - noteSize) / 2f).coerceAtLeast(0f) else ChatBubbleMetrics.bubbleOriginX(seed.outgoing, width, noteSize)
        val bubbleFrame = RectF(noteX, noteTop, noteX + noteSize, noteTop + height)
        return ChatBubblePreparedLayout(
            cellWidth = width.toInt(),
            cellHeight = ceil(bubbleFrame.bottom + noteTop).toInt(),
            bubble = bubbleFrame,
            mediaFrame = null,
            musicFrame = null,
            voiceFrame = null,
            textFrame = RectF(),
            timeFrame = timeFrame,
            checksFrame = checkFrame,
            textLayout = null,
            timeText = seed.time,
            checksText = if (seed.outgoing) "✓" else null,
            timeOnPhoto = false,
            photoName = null,
            videoName = seed.videoName,
            durationText = "",
            reactionFrame = reactionFrame,
            plateWidth = noteSize.toInt(),
            plateHeight = height.toInt(),
            showsPlate = false,
            videoNoteFrame = ring,
        )
    }

    /**
     * Measures a plain text bubble and picks one of three ways to place the time cluster: inline
     * beside the text, on the last line, or stacked below. The chosen style sets both the bubble
     * width and height. maxBubbleWidth narrows wrapping for story replies.
     */
    private fun makeTextBubble(
        seed: ChatSeed,
        width: Float,
        bodyPaint: TextPaint,
        timePaint: TextPaint,
        maxBubbleWidth: Float? = null,
    ): ChatBubblePreparedLayout {
        // Any text with a previewable link is sent to makeLinkBubble instead, and the story width
        // cap is ignored there.
        LinkPreview.first(seed.text)?.let { url ->
            return makeLinkBubble(seed, width, bodyPaint, timePaint, url)
        }
        val wrapMax = if (maxBubbleWidth != null) {
            minOf(maxBubbleWidth, ChatBubbleMetrics.layoutBaseWidth(width))
        } else {
            ChatBubbleMetrics.layoutBaseWidth(width)
        }
        // The text wraps inside the bubble limit minus hPad on each side, with a floor of 44dp.
        val textMax = maxOf(dpf(44f), wrapMax - ChatBubbleMetrics.hPad * 2f)
        val timeWidth = ChatBubbleMetrics.metaClusterWidth(seed.time, seed.outgoing, timePaint, seed.edited)
        val display = LinkPreview.colorize(seed.text)
        val textWidthCap = textMax.toInt()
        var text = TextMeasure.measure(display, bodyPaint, textWidthCap)
        // ChatBubbleMetrics.resolveMeta picks the style from the last line width, widest line,
        // line count, whether the raw text has a newline, the cluster width and the wrap limit.
        var metaStyle = ChatBubbleMetrics.resolveMeta(text.trailingLineWidth, text.width, text.lineCount, seed.text.contains('\n'), timeWidth, textMax)
        // LAST_LINE measures again while reserving the time cluster plus the inline gap on the
        // last line. If the last line still does not fit within textMax - 2dp, the style falls
        // back to STACKED_BELOW and the text is measured again without the reserve.
        if (metaStyle == ChatBubbleTextMetaLayout.LAST_LINE) {
            val reserve = ChatBubbleMetrics.timeInlineGap + timeWidth
            text = TextMeasure.measure(display, bodyPaint, textWidthCap, reserve)
            if (text.trailingLineWidth + ChatBubbleMetrics.timeInlineGap + timeWidth > textMax - dpf(2f)) {
                metaStyle = ChatBubbleTextMetaLayout.STACKED_BELOW
                text = TextMeasure.measure(display, bodyPaint, textWidthCap)
            }
        }
        // Each style adds hPad on both sides to its content width, capped at wrapMax and raised to
        // minBubbleWidth. Example: INLINE with text 120, gap 6, cluster 50 and hPad 20 gives 216.
        val bubbleWidth = when (metaStyle) {
            ChatBubbleTextMetaLayout.INLINE -> maxOf(
                minOf(text.width + ChatBubbleMetrics.timeInlineGap + timeWidth + ChatBubbleMetrics.hPad * 2f, wrapMax),
                ChatBubbleMetrics.minBubbleWidth,
            )
            ChatBubbleTextMetaLayout.LAST_LINE -> maxOf(
                minOf(
                    maxOf(text.width, text.trailingLineWidth + ChatBubbleMetrics.timeInlineGap + timeWidth) + ChatBubbleMetrics.hPad * 2f,
                    wrapMax,
                ),
                ChatBubbleMetrics.minBubbleWidth,
            )
            ChatBubbleTextMetaLayout.STACKED_BELOW -> maxOf(
                minOf(maxOf(text.width, timeWidth) + ChatBubbleMetrics.hPad * 2f, wrapMax),
                ChatBubbleMetrics.minBubbleWidth,
            )
        }
        // One time line is at least timeH, or the time paint's font spacing rounded up if that is
        // larger.
        val timeHeight = maxOf(ChatBubbleMetrics.timeH, ceil(timePaint.fontSpacing))
        // Only STACKED_BELOW adds height for the time row. The other two styles place the time
        // within the text's own lines.
        val contentHeight = when (metaStyle) {
            ChatBubbleTextMetaLayout.INLINE -> text.height
            ChatBubbleTextMetaLayout.LAST_LINE -> text.height
            ChatBubbleTextMetaLayout.STACKED_BELOW -> text.height + timeHeight + ChatBubbleMetrics.vTimeGap
        }
        val bubbleHeight = contentHeight + ChatBubbleMetrics.vPad * 2f
        val frame = RectF(
            ChatBubbleMetrics.hPad,
            ChatBubbleMetrics.vPad,
            ChatBubbleMetrics.hPad + text.width,
            ChatBubbleMetrics.vPad + text.height,
        )
        // Width and height are rounded up before finish, so the bubble and cell sizes are whole
        // pixels.
        return finish(
            seed, width, ceil(bubbleWidth), ceil(bubbleHeight), null, null, null, frame,
            metaStyle, text, bodyPaint, timePaint,
        )
    }

    /**
     * Builds a text bubble with a 188dp link preview 8dp below the text and the time below the
     * preview. The width is at least 248dp, or the whole base width when that is smaller.
     */
    private fun makeLinkBubble(
        seed: ChatSeed,
        width: Float,
        bodyPaint: TextPaint,
        timePaint: TextPaint,
        linkUrl: String,
    ): ChatBubblePreparedLayout {
        val maxBubble = ChatBubbleMetrics.layoutBaseWidth(width)
        val capBubble = ChatBubbleMetrics.hPad * 2f
        val display = LinkPreview.colorize(seed.text)
        val timeWidth = ChatBubbleMetrics.metaClusterWidth(seed.time, seed.outgoing, timePaint, seed.edited)
        val cap = maxOf(dpf(44f), maxBubble - capBubble)
        val textMeasured = TextMeasure.measure(display, bodyPaint, cap.toInt())
        // The largest of three widths wins: the text or time fit, minBubbleWidth, and the preview
        // minimum. A short text therefore still gets a preview-wide bubble.
        val bubbleWidth = maxOf(
            minOf(maxOf(textMeasured.width, timeWidth) + capBubble, maxBubble),
            ChatBubbleMetrics.minBubbleWidth,
            minOf(maxBubble, dpf(248f)),
        )
        // The text is measured again at the final bubble width, because the first measurement used
        // the full base width.
        val textCap = maxOf(dpf(44f), bubbleWidth - capBubble)
        val text = TextMeasure.measure(display, bodyPaint, textCap.toInt())
        val textFrame = RectF(
            ChatBubbleMetrics.hPad,
            ChatBubbleMetrics.vPad,
            text.width + ChatBubbleMetrics.hPad,
            ChatBubbleMetrics.vPad + text.height,
        )
        val linkTop = textFrame.bottom + dpf(8f)
        // The preview spans the text column width, which may be wider than the measured text.
        val linkFrame = RectF(ChatBubbleMetrics.hPad, linkTop, textCap + ChatBubbleMetrics.hPad,
            dpf(188f) + linkTop)
        val linkBottom = linkTop + dpf(188f)
        val timeHeight = maxOf(ChatBubbleMetrics.timeH, ceil(timePaint.fontSpacing))
        // The height runs from the preview bottom through a time gap and one time line to vPad.
        // timeOverrideY puts the time at the same place.
        val height = ChatBubbleMetrics.vTimeGap + linkBottom + timeHeight + ChatBubbleMetrics.vPad
        return finish(
            seed, width, ceil(bubbleWidth), ceil(height), null, null, null, textFrame,
            ChatBubbleTextMetaLayout.STACKED_BELOW, text, bodyPaint, timePaint,
            timeOverrideY = linkBottom + ChatBubbleMetrics.vTimeGap,
            linkFrame = linkFrame,
            linkUrl = linkUrl,
        )
    }

    /**
     * Lays out a call row: a 26dp icon, the text beside it, and the time inline after the text.
     * The icon frame goes in finish's media slot.
     */
    private fun makeCall(
        seed: ChatSeed,
        width: Float,
        bodyPaint: TextPaint,
        timePaint: TextPaint,
    ): ChatBubblePreparedLayout {
        val cp = TextPaint(bodyPaint)
        // Only these three exact texts switch the copied paint to a distinct color. Any other text
        // keeps the body color.
        if (seed.text == "Пропущенный" || seed.text == "Отменённый" || seed.text == "Отклонённый") {
            cp.color = 0xFFDB3840.toInt()
        }
        val iconSize = dpf(26f)
        val iconTextGap = dpf(8f)
        val maxBubble = ChatBubbleMetrics.layoutBaseWidth(width)
        val availW = maxBubble - ChatBubbleMetrics.hPad * 2f - iconSize - iconTextGap
        val textWidth = maxOf(dpf(48f), availW)
        val textMeasured = TextMeasure.measure(seed.text, cp, textWidth.toInt())
        val timeWidth = ChatBubbleMetrics.metaClusterWidth(seed.time, seed.outgoing, timePaint, seed.edited)
        // The needed width is the sum of both pads, the icon, the icon gap, the text, the inline
        // gap and the time. It is capped at the base width and has no minimum.
        val needW = ChatBubbleMetrics.hPad * 2f + iconSize + iconTextGap + textMeasured.width +
            ChatBubbleMetrics.timeInlineGap + timeWidth
        val bubbleWidth = minOf(maxBubble, needW)
        val textBlockH = maxOf(iconSize, textMeasured.height)
        val bubbleHeight = ChatBubbleMetrics.vPad * 2f + textBlockH
        // The text and the icon are each centred vertically in a block as tall as the larger of
        // the two.
        val textFrame = RectF(
            ChatBubbleMetrics.hPad + iconSize + iconTextGap,
            ChatBubbleMetrics.vPad + (textBlockH - textMeasured.height) / 2f,
            ChatBubbleMetrics.hPad + iconSize + iconTextGap + textMeasured.width,
            ChatBubbleMetrics.vPad + (textBlockH - textMeasured.height) / 2f + textMeasured.height,
        )
        val iconTop = (textBlockH - iconSize) / 2f
        val iconFrame = RectF(
            ChatBubbleMetrics.hPad,
            ChatBubbleMetrics.vPad + iconTop,
            ChatBubbleMetrics.hPad + iconSize,
            ChatBubbleMetrics.vPad + iconTop + iconSize,
        )
        return finish(
            seed,
            width,
            ceil(bubbleWidth),
            ceil(bubbleHeight),
            iconFrame,
            null,
            null,
            textFrame,
            ChatBubbleTextMetaLayout.INLINE,
            textMeasured,
            cp,
            timePaint,
        )
    }

    /**
     * Without a caption, the sticker is drawn bare with the time under it and a reaction badge
     * given to finish, so finish adds no reaction height. With a caption, the sticker sits on a
     * plate and the caption is measured like a text bubble.
     */
    private fun makeSticker(
        seed: ChatSeed,
        width: Float,
        bodyPaint: TextPaint,
        timePaint: TextPaint,
    ): ChatBubblePreparedLayout {
        val sticker = ChatBubbleMetrics.stickerDisplaySize
        val caption = seed.text.trim()
        if (caption.isEmpty()) {
            val gap = ChatBubbleMetrics.stickerTimeGap
            val timeHeight = maxOf(ChatBubbleMetrics.timeH, ceil(timePaint.fontSpacing))
            val stickerFrame = RectF(0f, 0f, sticker, sticker)
            val badge = if (seed.reaction != null) {
                ChatBubbleMetrics.reactionBadgeOnSticker(seed.outgoing, stickerFrame, ChatReactions.count(seed))
            } else {
                null
            }
            // The time row normally starts one gap below the sticker. An outgoing sticker with a
            // badge instead starts it 2dp below the badge.
            val reactionField = if (badge != null && seed.outgoing) badge.bottom + dpf(2f) else gap + sticker
            // The height is the time row's bottom or the badge bottom, whichever is lower, rounded
            // up.
            val stickerHeight = ceil(maxOf(timeHeight + reactionField, badge?.bottom ?: 0f))
            val timeWidth = ChatBubbleMetrics.metaClusterWidth(seed.time, seed.outgoing, timePaint, seed.edited)
            return finish(
                seed, width, ceil(sticker), stickerHeight, null, null, null, RectF(),
                ChatBubbleTextMetaLayout.STACKED_BELOW, MeasuredText(null, 0f, 0f, 1, 0f), bodyPaint, timePaint,
                timeOverrideY = reactionField,
                timeClusterWidth = timeWidth,
                sticker = stickerFrame,
                showsPlate = false,
                reactionOverride = badge,
            )
        }
        val pad = ChatBubbleMetrics.mediaPlateInset
        val mediaLimit = ChatBubbleMetrics.layoutBaseWidth(width)
        val plateMin = sticker + pad * 2f
        val timeWidth = ChatBubbleMetrics.metaClusterWidth(seed.time, seed.outgoing, timePaint, seed.edited)
        val cap = maxOf(dpf(44f), mediaLimit - ChatBubbleMetrics.hPad * 2f)
        val capText = cap.toInt()
        var text = TextMeasure.measure(caption, bodyPaint, capText)
        var meta = ChatBubbleMetrics.resolveMeta(text.trailingLineWidth, text.width, text.lineCount,
            caption.contains('\n'), timeWidth, cap)
        if (meta == ChatBubbleTextMetaLayout.LAST_LINE) {
            val reserve = timeWidth + ChatBubbleMetrics.timeInlineGap
            text = TextMeasure.measure(caption, bodyPaint, capText, reserve)
            if (text.trailingLineWidth + ChatBubbleMetrics.timeInlineGap + timeWidth > cap - dpf(2f)) {
                meta = ChatBubbleTextMetaLayout.STACKED_BELOW
                text = TextMeasure.measure(caption, bodyPaint, capText)
            }
        }
        // The bubble is wide enough for the sticker plate and for the caption plus its time
        // placement and hPad on each side, capped at the base width.
        val bubbleWidth = minOf(maxOf(plateMin, maxOf(text.width,
            if (meta != ChatBubbleTextMetaLayout.STACKED_BELOW) text.trailingLineWidth + ChatBubbleMetrics.timeInlineGap + timeWidth
            else timeWidth) + ChatBubbleMetrics.hPad * 2f), mediaLimit)
        val plateBottom = sticker + pad
        // The sticker frame stretches to the bubble width minus the inset, so a wide caption also
        // widens the sticker area.
        val photoFrame = RectF(pad, pad, bubbleWidth - pad, plateBottom)
        val overlayTop = ChatBubbleMetrics.mediaCaptionSpacing + plateBottom
        val finalOverlay = RectF(ChatBubbleMetrics.hPad, overlayTop, text.width + ChatBubbleMetrics.hPad, overlayTop + text.height)
        val timeHeight = maxOf(ChatBubbleMetrics.timeH, ceil(timePaint.fontSpacing))
        val textBlockHeight = when (meta) {
            ChatBubbleTextMetaLayout.INLINE -> text.height
            ChatBubbleTextMetaLayout.LAST_LINE -> text.height
            ChatBubbleTextMetaLayout.STACKED_BELOW -> text.height + timeHeight + ChatBubbleMetrics.vTimeGap
        }
        // The captioned sticker plate closes with the horizontal pad as its bottom inset.
        val bubbleHeight = plateBottom + ChatBubbleMetrics.mediaCaptionSpacing + textBlockHeight + ChatBubbleMetrics.hPad
        return finish(
            seed,
            width,
            ceil(bubbleWidth),
            ceil(bubbleHeight),
            null,
            null,
            null,
            finalOverlay,
            meta,
            text,
            bodyPaint,
            timePaint,
            sticker = photoFrame,
            showsPlate = true,
        )
    }

    /**
     * Sizes a voice plate from the duration and puts the time inside the plate's footer. There is
     * no text, and the plate goes in finish's voice slot.
     */
    private fun makeVoice(
        seed: ChatSeed,
        width: Float,
        bodyPaint: TextPaint,
        timePaint: TextPaint,
    ): ChatBubblePreparedLayout {
        val layoutBase = ChatBubbleMetrics.layoutBaseWidth(width)
        val voiceWidth = ChatVoicePlateMetrics.contentWidth(seed.voiceDuration, layoutBase)
        val plateHeight = ChatVoicePlateMetrics.plateHeight()
        val plate = RectF(ChatBubbleMetrics.hPad, ChatBubbleMetrics.vPad,
            voiceWidth + ChatBubbleMetrics.hPad, ChatBubbleMetrics.vPad + plateHeight)
        val timeWidth = ChatBubbleMetrics.metaClusterWidth(seed.time, seed.outgoing, timePaint, seed.edited)
        val bubbleWidth = 2f * ChatBubbleMetrics.hPad + voiceWidth
        val bubbleHeight = ChatBubbleMetrics.vPad + plateHeight + ChatBubbleMetrics.vPad
        // The time row starts 1dp below the top of the plate footer.
        val timeY = plate.bottom - ChatVoicePlateMetrics.footerHeight + dpf(1f)
        return finish(
            seed, width, ceil(bubbleWidth), ceil(bubbleHeight), null, null, plate, RectF(),
            ChatBubbleTextMetaLayout.STACKED_BELOW, MeasuredText(null, 0f, 0f, 1, 0f), bodyPaint, timePaint,
            timeOverrideY = timeY,
            timeClusterWidth = timeWidth,
        )
    }

    /**
     * The music bubble always takes the full base width, and at least minBubbleWidth. The plate
     * height grows with the track count, and an optional caption below it is measured like a text
     * bubble.
     */
    private fun makeMusic(
        seed: ChatSeed,
        width: Float,
        bodyPaint: TextPaint,
        timePaint: TextPaint,
    ): ChatBubblePreparedLayout {
        val maxBubble = maxOf(ChatBubbleMetrics.minBubbleWidth, ChatBubbleMetrics.layoutBaseWidth(width))
        val textWidth = maxOf(dpf(44f), maxBubble - ChatBubbleMetrics.hPad * 2f)
        val plateHeight = ChatMusicPlateMetrics.plateHeight(seed.tracks.size)
        val plate = RectF(
            ChatBubbleMetrics.hPad,
            ChatBubbleMetrics.vPad,
            ChatBubbleMetrics.hPad + textWidth,
            ChatBubbleMetrics.vPad + plateHeight,
        )
        val caption = seed.text.trim()
        // With no caption, the time sits 1dp below the plate and the height reserves
        // audioFooterHeight for it.
        if (caption.isEmpty()) {
            val timeWidth = ChatBubbleMetrics.metaClusterWidth(seed.time, seed.outgoing, timePaint, seed.edited)
            val bubbleHeight = ChatBubbleMetrics.vPad + plateHeight + dpf(1f) + ChatBubbleMetrics.audioFooterHeight + ChatBubbleMetrics.vPad
            return finish(
                seed, width, ceil(maxBubble), ceil(bubbleHeight), null, plate, null, RectF(),
                ChatBubbleTextMetaLayout.STACKED_BELOW, MeasuredText(null, 0f, 0f, 1, 0f), bodyPaint, timePaint,
                timeOverrideY = plate.bottom + dpf(1f),
                timeClusterWidth = timeWidth,
            )
        }
        val timeWidth = ChatBubbleMetrics.metaClusterWidth(seed.time, seed.outgoing, timePaint, seed.edited)
        val textMax = textWidth.toInt()
        var text = TextMeasure.measure(caption, bodyPaint, textMax)
        var meta = ChatBubbleMetrics.resolveMeta(text.trailingLineWidth, text.width, text.lineCount, caption.contains('\n'), timeWidth, textWidth)
        if (meta == ChatBubbleTextMetaLayout.LAST_LINE) {
            text = TextMeasure.measure(caption, bodyPaint, textMax, ChatBubbleMetrics.timeInlineGap + timeWidth)
            if (text.trailingLineWidth + ChatBubbleMetrics.timeInlineGap + timeWidth > textWidth - dpf(2f)) {
                meta = ChatBubbleTextMetaLayout.STACKED_BELOW
                text = TextMeasure.measure(caption, bodyPaint, textMax)
            }
        }
        val textFrame = RectF(
            ChatBubbleMetrics.hPad,
            plate.bottom + ChatBubbleMetrics.mediaCaptionSpacing,
            text.width + ChatBubbleMetrics.hPad,
            plate.bottom + ChatBubbleMetrics.mediaCaptionSpacing + text.height,
        )
        val timeHeight = maxOf(ChatBubbleMetrics.timeH, ceil(timePaint.fontSpacing))
        val textBlockHeight = when (meta) {
            ChatBubbleTextMetaLayout.INLINE -> text.height
            ChatBubbleTextMetaLayout.LAST_LINE -> text.height
            ChatBubbleTextMetaLayout.STACKED_BELOW -> text.height + timeHeight + ChatBubbleMetrics.vTimeGap
        }
        val bubbleHeight = ChatBubbleMetrics.vPad + plateHeight + ChatBubbleMetrics.mediaCaptionSpacing + textBlockHeight + ChatBubbleMetrics.vPad
        return finish(
            seed, width, ceil(maxBubble), ceil(bubbleHeight), null, plate, null, textFrame,
            meta, text, bodyPaint, timePaint,
        )
    }

    /**
     * Returns null without a reaction. Otherwise the badge position comes from
     * ChatBubbleMetrics.reactionBadgeFrame, using the bubble size, side and reaction count.
     */
    private fun reactionFrame(seed: ChatSeed, widthPx: Float, heightPx: Float, insideTimeFrame: RectF? = null): RectF? {
        if (seed.reaction == null) return null
        return ChatBubbleMetrics.reactionBadgeFrame(seed.outgoing, widthPx, heightPx, insideTimeFrame, ChatReactions.count(seed))
    }

    /**
     * Lays out a file card with a 44dp icon, the name and a size line, capped at 280dp wide. An
     * optional caption goes below. fileFrame is added by copy because finish has no parameter for
     * it.
     */
    private fun makeFile(
        seed: ChatSeed,
        width: Float,
        bodyPaint: TextPaint,
        timePaint: TextPaint,
    ): ChatBubblePreparedLayout {
        val pad = ChatBubbleMetrics.hPad
        val iconSize = dpf(44f)
        val iconText = dpf(10f)
        // The name falls back from fileName to the trimmed text, then to a fixed default label.
        val rawName = seed.fileName.ifBlank { seed.text.trim() }
        val name = rawName.ifBlank { "Файл" }
        // The caption is dropped when it is empty or equals the displayed name ignoring case, so a
        // text used as the name is not shown twice.
        val rawCaption = seed.text.trim().takeUnless { it.isEmpty() || it.equals(name, ignoreCase = true) }.orEmpty()
        val namePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = sp(15f)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        val metaPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = sp(12f) }
        // The size line is the formatted byte size, or the name again when the size is not
        // positive. This keeps the width measure non-empty.
        val sizeText = if (seed.byteSize > 0) ChatMusicFormatting.size(seed.byteSize) else name
        val natural = iconSize + iconText + maxOf(namePaint.measureText(name), metaPaint.measureText(sizeText))
        val bubbleWidth = minOf(ChatBubbleMetrics.layoutBaseWidth(width), dpf(280f))
        val timeWidth = ChatBubbleMetrics.metaClusterWidth(seed.time, seed.outgoing, timePaint, seed.edited)
        // The card width fits the icon and the wider of the two lines, or the time cluster, plus
        // pads. It is capped at min(base width, 280dp).
        val fileWidth = minOf(bubbleWidth, maxOf(natural + pad * 2f, timeWidth + pad * 2f))
        val fileHeight = dpf(48f)
        val fileFrame = RectF(pad, ChatBubbleMetrics.vPad, fileWidth - pad, ChatBubbleMetrics.vPad + fileHeight)
        if (rawCaption.isEmpty()) {
            val height = ChatBubbleMetrics.vPad + fileHeight + dpf(1f) + ChatBubbleMetrics.audioFooterHeight + ChatBubbleMetrics.vPad
            // With no caption, the time goes 1dp below the file row, and the height reserves
            // audioFooterHeight.
            return finish(seed, width, ceil(fileWidth), ceil(height), null, null, null, RectF(),
                ChatBubbleTextMetaLayout.STACKED_BELOW, MeasuredText(null, 0f, 0f, 1, 0f),
                bodyPaint, timePaint, timeOverrideY = fileFrame.bottom + dpf(1f),
                timeClusterWidth = timeWidth)
                .copy(fileFrame = fileFrame)
        }
        val textCap = maxOf(dpf(44f), fileWidth - pad * 2f)
        val textMax = textCap.toInt()
        var text = TextMeasure.measure(rawCaption, bodyPaint, textMax)
        var meta = ChatBubbleMetrics.resolveMeta(text.trailingLineWidth, text.width, text.lineCount,
            rawCaption.contains('\n'), timeWidth, textCap)
        if (meta == ChatBubbleTextMetaLayout.LAST_LINE) {
            text = TextMeasure.measure(rawCaption, bodyPaint, textMax, timeWidth + ChatBubbleMetrics.timeInlineGap)
            if (text.trailingLineWidth + ChatBubbleMetrics.timeInlineGap + timeWidth > textCap - dpf(2f)) {
                meta = ChatBubbleTextMetaLayout.STACKED_BELOW
                text = TextMeasure.measure(rawCaption, bodyPaint, textMax)
            }
        }
        val textFrame = RectF(pad, fileFrame.bottom + ChatBubbleMetrics.mediaCaptionSpacing,
            text.width + pad, fileFrame.bottom + ChatBubbleMetrics.mediaCaptionSpacing + text.height)
        val timeHeight = maxOf(ChatBubbleMetrics.timeH, ceil(timePaint.fontSpacing))
        val extra = when (meta) {
            ChatBubbleTextMetaLayout.INLINE -> text.height
            ChatBubbleTextMetaLayout.LAST_LINE -> text.height
            ChatBubbleTextMetaLayout.STACKED_BELOW -> text.height + timeHeight + ChatBubbleMetrics.vTimeGap
        }
        val height = ChatBubbleMetrics.vPad + fileHeight + ChatBubbleMetrics.mediaCaptionSpacing + extra + ChatBubbleMetrics.vPad
        return finish(seed, width, ceil(fileWidth), ceil(height), null, null, null, textFrame, meta,
            text, bodyPaint, timePaint).copy(fileFrame = fileFrame)
    }

    /**
     * The common tail of most builders. It measures the time, an optional edited pencil and a
     * check. It right-aligns that cluster, places it vertically by override or style, adds
     * reaction height, and positions the bubble half a row spacing from the cell top. Media fields
     * are always set empty here, so callers restore them with copy.
     */
    private fun finish(
        seed: ChatSeed,
        width: Float,
        bubbleWidth: Float,
        bubbleHeight: Float,
        media: RectF?,
        music: RectF?,
        voice: RectF?,
        textFrame: RectF,
        meta: ChatBubbleTextMetaLayout,
        measured: MeasuredText,
        bodyPaint: TextPaint,
        timePaint: TextPaint,
        timeOverrideY: Float? = null,
        timeClusterWidth: Float? = null,
        sticker: RectF? = null,
        showsPlate: Boolean = true,
        inlineTimeReaction: Boolean = false,
        reactionOverride: RectF? = null,
        linkFrame: RectF? = null,
        linkUrl: String = "",
    ): ChatBubblePreparedLayout {
        val timeMeas = TextMeasure.measureSingle(seed.time, timePaint)
        val checkMeas = if (seed.outgoing) {
            TextMeasure.measureSingle("✓", timePaint)
        } else {
            0f to 0f
        }
        val editedWidth = if (seed.edited) ChatBubbleMetrics.editedPencilGap + ChatBubbleMetrics.editedPencilSize else 0f
        val recomputedTimeWidth = timeMeas.first + editedWidth +
            (if (seed.outgoing) ChatBubbleMetrics.checkmarkGap + checkMeas.first else 0f)
        // An explicit Y wins. INLINE and LAST_LINE both align the time with the text's last line
        // through inlineStatusOriginY, and STACKED_BELOW puts it a time gap under the text.
        val timeTop = timeOverrideY ?: when (meta) {
            ChatBubbleTextMetaLayout.INLINE -> ChatBubbleMetrics.inlineStatusOriginY(
                textFrame.top,
                textFrame.height(),
                measured.lineCount,
                bodyPaint,
                timePaint,
            )
            ChatBubbleTextMetaLayout.LAST_LINE -> ChatBubbleMetrics.inlineStatusOriginY(
                textFrame.top,
                textFrame.height(),
                measured.lineCount,
                bodyPaint,
                timePaint,
            )
            ChatBubbleTextMetaLayout.STACKED_BELOW -> textFrame.bottom + ChatBubbleMetrics.vTimeGap
        }
        val timeCluster = timeClusterWidth ?: recomputedTimeWidth
        // Plated bubbles keep the standard horizontal pad; bare stickers sit closer to the edge.
        val timePad = if (showsPlate) ChatBubbleMetrics.hPad else dpf(2f)
        // The cluster ends timePad from the bubble's right edge. Example: bubble 240, hPad 12,
        // cluster 70 gives a left edge of 158, and the time frame itself is only as wide as the
        // time text.
        val timeLeft = bubbleWidth - timePad - timeCluster
        val timeFrame = RectF(
            timeLeft,
            timeTop,
            timeMeas.first + timeLeft,
            timeMeas.second + timeTop,
        )
        // The pencil follows the time after editedPencilGap and is centred vertically on it.
        val editedFrame = if (seed.edited) {
            val size = ChatBubbleMetrics.editedPencilSize
            val top = timeFrame.centerY() - size / 2f
            RectF(timeFrame.right + ChatBubbleMetrics.editedPencilGap, top,
                timeFrame.right + ChatBubbleMetrics.editedPencilGap + size, size + top)
        } else {
            null
        }
        // The check follows the pencil when one exists, otherwise the time. It is at least
        // checkmarkSize in each direction and is centred on the time.
        val checkFrame = if (seed.outgoing) {
            val checkHeight = maxOf(checkMeas.second, ChatBubbleMetrics.checkmarkSize)
            val top = timeFrame.centerY() - checkHeight / 2f
            RectF(
                ChatBubbleMetrics.checkmarkGap + (editedFrame?.right ?: timeFrame.right),
                top,
                (editedFrame?.right ?: timeFrame.right) + ChatBubbleMetrics.checkmarkGap + maxOf(checkMeas.first, ChatBubbleMetrics.checkmarkSize),
                checkHeight + top,
            )
        } else {
            null
        }
        val hasReaction = seed.reaction != null
        // A badge placed by the caller skips the extra reaction height, because its caller already
        // included the badge in bubbleHeight.
        val outBubbleHeight = bubbleHeight +
            if (reactionOverride != null) 0f else ChatBubbleMetrics.reactionPlateExtra(hasReaction, inlineTimeReaction)
        val outTop = ChatBubbleMetrics.rowSpacing * 0.5f
        val outX = ChatBubbleMetrics.bubbleOriginX(seed.outgoing, width, bubbleWidth)
        val bubble = RectF(outX, outTop, outX + bubbleWidth, outTop + outBubbleHeight)
        // The cell height is the bubble bottom plus the same half row spacing as the top, rounded
        // up. The reaction badge is computed from the final height unless the caller passed one
        // in.
        return ChatBubblePreparedLayout(
            cellWidth = width.toInt(),
            cellHeight = ceil(bubble.bottom + outTop).toInt(),
            bubble = bubble,
            mediaFrame = media,
            musicFrame = music,
            voiceFrame = voice,
            textFrame = textFrame,
            timeFrame = timeFrame,
            checksFrame = checkFrame,
            textLayout = measured.layout,
            timeText = seed.time,
            checksText = if (seed.outgoing) "✓" else null,
            timeOnPhoto = false,
            photoName = null,
            videoName = null,
            durationText = "",
            reactionFrame = reactionOverride ?: reactionFrame(seed, bubbleWidth, outBubbleHeight, if (inlineTimeReaction) timeFrame else null),
            plateWidth = bubbleWidth.toInt(),
            plateHeight = outBubbleHeight.toInt(),
            stickerFrame = sticker,
            showsPlate = showsPlate,
            linkFrame = linkFrame,
            linkUrl = linkUrl,
            editedPencilFrame = editedFrame,
        )
    }
}
