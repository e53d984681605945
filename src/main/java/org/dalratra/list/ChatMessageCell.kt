/*
 * Renders one chat list row. bind() gets a prepared layout from ChatBubbleLayoutFactory and
 * creates or reuses child views for the media that layout needs. onMeasure and onLayout then place
 * each child on the frame that frameOf() finds for it. onDraw paints the rest directly in bubble
 * coordinates, and touches are routed by hit-testing the same frames. The video preview and the
 * video note can be lent out through borrow/return pairs; while lent, the cell leaves their frames
 * empty. Visibility reports from the list decide whether previews play.
 */
package org.dalratra.list

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.text.TextPaint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import org.dalratra.channel.ChannelForward
import org.dalratra.chrome.ChatMentionDetector
import org.dalratra.chrome.ChatMentionRouter
import org.dalratra.chrome.ChatReactionBadgeView
import org.dalratra.chrome.atPoint
import org.dalratra.chrome.hostActivity
import org.dalratra.layout.ChatBubbleLayoutFactory
import org.dalratra.layout.ChatBubbleMetrics
import org.dalratra.layout.ChatBubblePreparedLayout
import org.dalratra.media.ChatMusicPlateView
import org.dalratra.media.ChatPhotoStore
import org.dalratra.media.ChatStickerView
import org.dalratra.media.ChatVideoNoteView
import org.dalratra.media.ChatVideoPreviewView
import org.dalratra.media.ChatVoicePlateView
import org.dalratra.media.LinkPreview
import org.dalratra.media.UploadIndicator
import org.dalratra.media.VideoNotePlayerManager
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatMusicFormatting
import org.dalratra.model.ChatSeed
import org.dalratra.net.ReplyWire
import org.dalratra.theme.ChatBubblePlate
import org.dalratra.theme.ChatPalette
import org.dalratra.util.AndroidUtilities

/**
 * One row of the chat list. The geometry comes from [ChatBubbleLayoutFactory.make]; the plate is
 * drawn from [ChatBubblePlate], text, reply quote, forward label, time, file and call rows are drawn
 * here, and media (photos, album tiles, video, sticker, voice, music, video note, reactions) are
 * child views placed on the layout's frames.
 */
class ChatMessageCell(context: Context) : FrameLayout(context) {
    /**
     * Set only through bind(). Drawing and tap routing do nothing until the first bind.
     */
    var seed: ChatSeed? = null
        private set

    /**
     * Receives this cell and the album tile index under the press, or -1 when the press is not on
     * an album tile.
     */
    var onLongPress: ((ChatMessageCell, Int) -> Unit)? = null
    var onToggleReaction: ((Int, String) -> Unit)? = null
    var onMediaTap: ((ChatSeed, Int) -> Unit)? = null
    var onStickerTap: ((ChatSeed) -> Unit)? = null
    var onUploadDial: ((Int) -> Unit)? = null
    var onSwipeReply: ((ChatSeed) -> Unit)? = null
    var onQuoteTap: ((ChatSeed) -> Unit)? = null
    var onOpenChannel: ((String, String) -> Unit)? = null
    var onOpenChannelPost: ((String, String, String) -> Unit)? = null
    var onChannelMedia: ((ChatSeed, List<ChannelForward.Media>, Int) -> Unit)? = null
    var onOpenMusic: (() -> Unit)? = null
    var onFileTap: ((ChatSeed) -> Unit)? = null
    var onChannelJoin: ((String, String) -> Unit)? = null
    var onToggleSelect: ((ChatSeed) -> Unit)? = null

    /** Multi-select mode: a tap toggles the row, a check circle shows its state. */
    var selecting: Boolean = false
        set(value) { if (field != value) { field = value; invalidate() } }
    var checked: Boolean = false
        set(value) { if (field != value) { field = value; invalidate() } }

    /**
     * Rebuilt on every bind(). Its inner frames are relative to the bubble's top-left corner.
     * bubble, channelNameHit and channelHeader are in cell coordinates.
     */
    private var layout: ChatBubblePreparedLayout? = null
    private var viewWidth = 0

    /**
     * This list only grows. Views beyond the current tile count are hidden, never removed.
     */
    private val tiles = ArrayList<ImageView>()
    /**
     * Holds the tile indices hidden through setAlbumMediaHidden. They are cleared when a different
     * message is bound and kept when the same one is rebound.
     */
    private val hiddenTiles = HashSet<Int>()
    private var video: ChatVideoPreviewView? = null
    /**
     * True while the video view is handed out. The cell then neither shows it nor changes its
     * playback state.
     */
    private var videoLent = false
    private var sticker: ChatStickerView? = null
    private var voice: ChatVoicePlateView? = null
    private var music: ChatMusicPlateView? = null
    private var note: ChatVideoNoteView? = null
    private var noteLent = false
    private val badge = ChatReactionBadgeView(context)

    // Video note size transition: the note moves from [noteFrom] to the layout's frame.
    private var noteFrom: RectF? = null
    private val noteNow = RectF()
    /**
     * 0 means the note is at noteFrom and 1 means it is at the layout frame. A value of 1 with
     * noteFrom null means no transition is running.
     */
    private var noteProgress = 1f

    private var suspended = false
    /**
     * The share of the row's height on screen, from 0 to 1, as of the last updateVisibleMedia
     * call.
     */
    private var visibleFraction = 0f
    private var highlight = 0f

    private val plateRect = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val metaPaint = TextPaint(ChatBubbleMetrics.timestampPaint())

    init {
        setWillNotDraw(false)
        clipChildren = false
        clipToPadding = false
        // The badge reports its tap without arguments. The seed and its reaction are read at tap
        // time, so a rebound cell reports its current message.
        badge.onTap = { seed?.let { s -> s.reaction?.let { onToggleReaction?.invoke(s.id, it) } } }
        addView(badge)
    }

    /** Shows [seed] laid out for a list [viewWidth] px wide; [animateReaction] pops a new reaction. */
    fun bind(seed: ChatSeed, viewWidth: Int, animateReaction: Boolean) {
        val previous = this.seed
        // Rebinding the same id keeps hidden tiles and any running note transition. A different id
        // resets them, so a reused cell does not inherit another message's state.
        val sameRow = previous?.id == seed.id
        this.seed = seed
        this.viewWidth = viewWidth
        if (!sameRow) {
            hiddenTiles.clear()
            noteFrom = null
            noteProgress = 1f
        }
        layout = ChatBubbleLayoutFactory.make(seed, viewWidth.toFloat())
        bindChildren(seed, animateReaction)
        requestLayout()
        invalidate()
    }

    private fun bindChildren(seed: ChatSeed, animateReaction: Boolean) {
        val l = layout ?: return
        // Photo, album and channel tiles are plain image views.
        val tileNames: List<String?> = when {
            l.albumTileFrames.isNotEmpty() -> seed.albumItems.map { it.photoName }
            l.channelTiles.isNotEmpty() -> l.channelTileUrls
            seed.kind == ChatItemKind.PHOTO && l.mediaFrame != null -> listOf(l.photoName)
            l.mediaFrame != null && l.photoName != null && seed.kind != ChatItemKind.VIDEO -> listOf(l.photoName)
            else -> emptyList()
        }
        // Tiles are created on demand and added as children; frameOf() later finds each one's
        // frame by its index in tiles.
        while (tiles.size < tileNames.size) {
            tiles += ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                clipToOutline = true
                outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
                background = android.graphics.drawable.GradientDrawable().apply {
                    cornerRadius = ChatBubbleMetrics.mediaCornerRadius
                    setColor(ChatPalette.media)
                }
            }.also { addView(it) }
        }
        tiles.forEachIndexed { i, view ->
            val name = tileNames.getOrNull(i)
            // A tile shows only when this seed has a picture at that index and setAlbumMediaHidden
            // has not hidden it.
            view.visibility = if (i < tileNames.size && i !in hiddenTiles) VISIBLE else GONE
            if (i >= tileNames.size) return@forEachIndexed
            // The tag holds the picture name, so rebinding the same name skips reloading. The load
            // callback checks the tag again, so a late bitmap for an earlier name never lands on a
            // reused view.
            if (view.tag != name) {
                view.tag = name
                // Shows whatever getCached returns, which clears the previous picture when that is
                // null, until the load callback delivers one.
                view.setImageBitmap(name?.let { ChatPhotoStore.getCached(it) })
                if (name != null) ChatPhotoStore.load(name, AndroidUtilities.dp(320f)) { bitmap ->
                    if (view.tag == name && bitmap != null) view.setImageBitmap(bitmap)
                }
            }
        }

        if (seed.kind == ChatItemKind.VIDEO && l.mediaFrame != null) {
            val v = video ?: ChatVideoPreviewView(context).also { video = it; addView(it) }
            // A lent view keeps the visibility its borrower gave it, but its content is still
            // updated.
            if (!videoLent) v.visibility = VISIBLE
            v.apply(l.videoName, l.videoUri, l.photoName, l.durationText, ChatVideoPreviewView.preferMuted)
        } else video?.let { it.setPreviewActive(false); it.visibility = GONE }

        if (seed.kind == ChatItemKind.STICKER && l.stickerFrame != null) {
            val s = sticker ?: ChatStickerView(context).also { sticker = it; addView(it) }
            s.visibility = VISIBLE
            // The last argument is false while media is suspended. syncVisibleFraction later
            // passes its own visibility-based value in the same slot.
            s.apply(seed.stickerName, l.stickerFrame.width().toInt(), !suspended)
        } else sticker?.visibility = GONE

        if (seed.kind == ChatItemKind.VOICE && l.voiceFrame != null) {
            val v = voice ?: ChatVoicePlateView(context).also { voice = it; addView(it) }
            // These handlers read this.seed when they run rather than the bind argument, so they
            // act on whatever message is bound at tap time.
            v.onPlay = { this.seed?.let { s -> org.dalratra.media.ChatVoicePlayback.shared.toggle(s.id, s.voiceFileName.orEmpty(), s.voiceDuration) } }
            // A seek applies only when this message is the one the shared voice player currently
            // holds.
            v.onSeek = { to -> this.seed?.let { s -> if (org.dalratra.media.ChatVoicePlayback.shared.isCurrent(s.id)) org.dalratra.media.ChatVoicePlayback.shared.seek(to) } }
            v.visibility = VISIBLE
            v.apply(seed.id, seed.voiceFileName.orEmpty(), seed.voiceDuration, l.voiceFrame.width().toInt(), seed.audioWaveform, seed.remoteIds(-1))
        } else voice?.visibility = GONE

        if (seed.kind == ChatItemKind.MUSIC && l.musicFrame != null) {
            val m = music ?: ChatMusicPlateView(context).also { plate ->
                music = plate
                addView(plate)
                // Set once, when the plate is created. It reads this.seed at tap time, so later
                // binds need not replace it.
                plate.onPlay = { index -> this.seed?.let { s -> org.dalratra.media.ChatMusicPlayback.shared.toggle(s.id, s.tracks, index) } }
            }
            m.visibility = VISIBLE
            m.apply(seed.id, seed.tracks, l.musicFrame.width().toInt())
        } else music?.visibility = GONE

        if (seed.kind == ChatItemKind.VIDEO_NOTE && l.videoNoteFrame != null) {
            attachVideoNote(seed)
        } else note?.let { if (!noteLent) it.visibility = GONE }

        val r = l.reactionFrame
        if (r != null) {
            badge.visibility = VISIBLE
            badge.apply(seed.reaction, seed.reactionReactors, r.width().toInt(), r.height().toInt(), animateReaction)
        } else badge.apply(null, emptyList(), 0, 0, animateReaction)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // The height comes entirely from the layout and is 0 before the first bind. Children
        // without a frame are skipped and keep their last measurement.
        val h = layout?.cellHeight ?: 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val frame = frameOf(child) ?: continue
            child.measure(
                MeasureSpec.makeMeasureSpec(frame.width().toInt().coerceAtLeast(0), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(frame.height().toInt().coerceAtLeast(0), MeasureSpec.EXACTLY),
            )
        }
        setMeasuredDimension(w, h)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val frame = frameOf(child) ?: continue
            // Frames are floats; each edge is truncated toward zero.
            child.layout(frame.left.toInt(), frame.top.toInt(), frame.right.toInt(), frame.bottom.toInt())
        }
    }

    /** A child's frame in cell coordinates, or null for a child the layout doesn't place. */
    private fun frameOf(child: View): RectF? {
        val l = layout ?: return null
        // The reference checks run before the ImageView test, so each named media view gets its
        // own frame first.
        val inner: RectF? = when {
            child === video -> l.mediaFrame
            child === sticker -> l.stickerFrame
            child === voice -> l.voiceFrame
            child === music -> l.musicFrame
            // The note returns early and skips the offset below, since noteFrame() already gives
            // cell coordinates.
            child === note -> return noteFrame()
            child === badge -> l.reactionFrame
            // An ImageView that is not in tiles gets index -1, and tileFrame(-1) returns null in
            // every branch.
            child is ImageView -> tileFrame(tiles.indexOf(child))
            else -> null
        }
        return inner?.let { RectF(it).apply { offset(l.bubble.left, l.bubble.top) } }
    }

    /** Frame of media tile [index] relative to the bubble. */
    private fun tileFrame(index: Int): RectF? {
        val l = layout ?: return null
        return when {
            l.albumTileFrames.isNotEmpty() -> l.albumTileFrames.getOrNull(index)
            l.channelTiles.isNotEmpty() -> l.channelTiles.getOrNull(index)
            // With no album or channel tiles only tile 0 exists, and it takes the single media
            // frame.
            index == 0 -> l.mediaFrame
            else -> null
        }
    }

    /** The note's current frame in cell coordinates, following a running size transition. */
    private fun noteFrame(): RectF? {
        val l = layout ?: return null
        val target = l.videoNoteFrame?.let { RectF(it).apply { offset(l.bubble.left, l.bubble.top) } } ?: return null
        // With no transition pending, the note sits exactly on its target.
        val from = noteFrom ?: return target
        val t = noteProgress
        // Each edge is interpolated linearly. For example, from.left 100, target.left 40 and t
        // 0.25 give 100 + (40 − 100) × 0.25 = 85.
        noteNow.set(
            from.left + (target.left - from.left) * t,
            from.top + (target.top - from.top) * t,
            from.right + (target.right - from.right) * t,
            from.bottom + (target.bottom - from.bottom) * t,
        )
        // A copy is returned because noteNow is overwritten on the next call.
        return RectF(noteNow)
    }

    override fun onDraw(canvas: Canvas) {
        val s = seed ?: return
        val l = layout ?: return
        // The date pill is drawn in cell coordinates, 18dp down and centred, before the bubble
        // translation.
        s.dateLabel?.takeIf { it.isNotEmpty() }?.let { drawPill(canvas, it, width / 2f, AndroidUtilities.dpf(18f)) }
        if (s.pinNotice.isNotEmpty()) {
            drawPill(canvas, s.pinNotice, width / 2f, l.bubble.centerY())
            // A pin notice row is just a centred pill, drawn with no plate, text, time or check
            // circle.
            return
        }
        val b = l.bubble
        canvas.save()
        // Everything until the matching restore is drawn in bubble coordinates, the same space as
        // the layout's inner frames.
        canvas.translate(b.left, b.top)
        if (l.showsPlate) {
            val plate = ChatBubblePlate.image(l.plateWidth, l.plateHeight, ChatPalette.glass)
            canvas.drawBitmap(plate, 0f, 0f, null)
        }
        drawChrome(canvas, s, l)
        drawChannel(canvas, l)
        l.textLayout?.let { text ->
            canvas.save()
            canvas.translate(l.textFrame.left, l.textFrame.top)
            text.draw(canvas)
            canvas.restore()
        }
        drawFile(canvas, s, l)
        drawUpload(canvas, s, l)
        metaPaint.color = if (l.timeOnPhoto) Color.WHITE else ChatPalette.timestamp
        // The baseline sits one descent above the frame's bottom, so descenders stay inside
        // timeFrame. The checks text shares the same baseline.
        canvas.drawText(l.timeText, l.timeFrame.left, l.timeFrame.bottom - metaPaint.descent(), metaPaint)
        val checks = l.checksFrame
        if (checks != null && l.checksText != null) {
            canvas.drawText(l.checksText, checks.left, l.timeFrame.bottom - metaPaint.descent(), metaPaint)
        }
        canvas.restore()
        // These are drawn after restore, so the check circle and the highlight use cell
        // coordinates and the highlight covers the whole row.
        if (selecting) drawCheck(canvas)
        if (highlight > 0f) {
            paint.color = ChatPalette.contextHighlight
            // highlight peaks at 0.6, so the overlay alpha tops out at 0.6 × 255 = 153.
            paint.alpha = (highlight * 255).toInt().coerceIn(0, 255)
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        }
    }

    /** Forward label and reply quote above the content. */
    private fun drawChrome(canvas: Canvas, s: ChatSeed, l: ChatBubblePreparedLayout) {
        if (l.chromeHeight <= 0f) return
        val pad = ChatBubbleMetrics.hPad
        var y = AndroidUtilities.dpf(4f)
        textPaint.textSize = AndroidUtilities.sp(12f)
        if (l.forwardLabel.isNotEmpty()) {
            textPaint.color = ChatPalette.send
            textPaint.typeface = Typeface.DEFAULT_BOLD
            canvas.drawText(l.forwardLabel, pad, y + AndroidUtilities.dpf(16f), textPaint)
            // A forward label pushes the reply quote 28dp lower.
            y += AndroidUtilities.dpf(28f)
        }
        // A quote is drawn when either the stable id or the snippet is non-blank.
        if (s.replyStableId.isBlank() && s.replySnippet.isBlank()) return
        paint.color = ChatPalette.send
        canvas.drawRoundRect(pad, y, pad + AndroidUtilities.dpf(3f), y + AndroidUtilities.dpf(42f), AndroidUtilities.dpf(1.5f), AndroidUtilities.dpf(1.5f), paint)
        val x = pad + AndroidUtilities.dpf(9f)
        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.color = ChatPalette.send
        // Without an author, the title is the story word when ReplyWire.story recognises the id,
        // and the generic reply word otherwise.
        canvas.drawText(s.replyAuthor.ifBlank { if (ReplyWire.story(s.replyStableId) != null) "История" else "Ответ" }, x, y + AndroidUtilities.dpf(16f), textPaint)
        textPaint.typeface = Typeface.DEFAULT
        textPaint.color = ChatPalette.text
        val snippet = if (s.replyAnimoji) "Стикер" else s.replySnippet
        // This is the room between the quote text and the plate's right padding. It is clamped at
        // 0 so ellipsize never gets a negative width.
        val maxW = l.plateWidth - x - pad
        val shown = android.text.TextUtils.ellipsize(snippet, textPaint, maxW.coerceAtLeast(0f), android.text.TextUtils.TruncateAt.END)
        canvas.drawText(shown, 0, shown.length, x, y + AndroidUtilities.dpf(36f), textPaint)
    }

    /** Channel post header (channel name) and the locked / empty notes. */
    private fun drawChannel(canvas: Canvas, l: ChatBubblePreparedLayout) {
        val header = l.channelHeader ?: return
        textPaint.textSize = AndroidUtilities.sp(13f)
        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.color = ChatPalette.send
        // channelHeader is in cell coordinates, so the bubble origin is subtracted to draw on the
        // translated canvas. The text sits one descent above the header's bottom.
        canvas.drawText(l.channelName, header.left - l.bubble.left, header.bottom - l.bubble.top - textPaint.descent(), textPaint)
        // The else branch returns, so a post that is neither locked nor a stub shows only the
        // channel name.
        val note = when {
            l.channelLocked -> "Закрытый канал — вступите, чтобы увидеть"
            l.channelStub -> "Публикация недоступна"
            else -> return
        }
        textPaint.typeface = Typeface.DEFAULT
        textPaint.color = ChatPalette.secondaryLabel
        canvas.drawText(note, ChatBubbleMetrics.hPad, header.bottom - l.bubble.top + AndroidUtilities.dpf(20f), textPaint)
    }

    /** File row: a document badge, the name and the size (or the upload label). */
    private fun drawFile(canvas: Canvas, s: ChatSeed, l: ChatBubblePreparedLayout) {
        val f = l.fileFrame ?: return
        // The badge is a circle as tall as the row, and the text starts 10dp to its right.
        val d = f.height()
        paint.color = ChatPalette.send
        canvas.drawCircle(f.left + d / 2f, f.centerY(), d / 2f, paint)
        textPaint.textSize = AndroidUtilities.sp(15f)
        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.color = ChatPalette.text
        val x = f.left + d + AndroidUtilities.dpf(10f)
        // Middle truncation keeps both the start and the end of the name, such as its extension.
        val name = android.text.TextUtils.ellipsize(s.fileName.ifBlank { "Файл" }, textPaint, (f.right - x).coerceAtLeast(0f), android.text.TextUtils.TruncateAt.MIDDLE)
        canvas.drawText(name, 0, name.length, x, f.centerY() - AndroidUtilities.dpf(2f), textPaint)
        textPaint.textSize = AndroidUtilities.sp(13f)
        textPaint.typeface = Typeface.DEFAULT
        textPaint.color = ChatPalette.secondaryLabel
        val upload = UploadIndicator.get(s.id)
        // While UploadIndicator tracks this id, its label replaces the size.
        canvas.drawText(upload?.label ?: ChatMusicFormatting.size(s.byteSize), x, f.centerY() + AndroidUtilities.dpf(16f), textPaint)
    }

    /** Upload progress over outgoing media: a ring with its label, red when it failed. */
    private fun drawUpload(canvas: Canvas, s: ChatSeed, l: ChatBubblePreparedLayout) {
        // File rows show upload state in their own text line, so no ring is drawn.
        if (l.fileFrame != null) return
        val snap = UploadIndicator.get(s.id) ?: return
        // The ring is centred on the first frame found: the single media frame, then the first
        // album tile, then the video note.
        val frame = l.mediaFrame ?: l.albumTileFrames.firstOrNull() ?: l.videoNoteFrame ?: return
        val r = AndroidUtilities.dpf(22f)
        val cx = frame.centerX()
        val cy = frame.centerY()
        paint.style = Paint.Style.FILL
        paint.color = Color.argb(0x80, 0, 0, 0)
        canvas.drawCircle(cx, cy, r, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = AndroidUtilities.dpf(2.5f)
        paint.color = if (snap.failed) ChatPalette.contextDestructive else Color.WHITE
        // The arc starts at 12 o'clock (−90°) and sweeps fraction × 360°, so 0.25 draws a quarter
        // ring. A failed upload draws the full circle in the destructive colour. The 4px inset
        // keeps the stroke inside the dark disc.
        canvas.drawArc(cx - r + 4, cy - r + 4, cx + r - 4, cy + r - 4, -90f, 360f * (if (snap.failed) 1f else snap.fraction), false, paint)
        paint.style = Paint.Style.FILL
        textPaint.textSize = AndroidUtilities.sp(11f)
        textPaint.color = Color.WHITE
        textPaint.typeface = Typeface.DEFAULT
        val w = textPaint.measureText(snap.label)
        canvas.drawText(snap.label, cx - w / 2f, cy + r + AndroidUtilities.dpf(14f), textPaint)
    }

    private fun drawPill(canvas: Canvas, text: String, cx: Float, cy: Float) {
        textPaint.textSize = AndroidUtilities.sp(13f)
        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.color = Color.WHITE
        val w = textPaint.measureText(text) + AndroidUtilities.dpf(20f)
        val h = AndroidUtilities.dpf(24f)
        plateRect.set(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f)
        paint.style = Paint.Style.FILL
        paint.color = Color.argb(0x66, 0, 0, 0)
        canvas.drawRoundRect(plateRect, h / 2f, h / 2f, paint)
        // Subtracting the mean of ascent and descent centres the text vertically on cy.
        canvas.drawText(text, plateRect.left + AndroidUtilities.dpf(10f), cy - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint)
    }

    private fun drawCheck(canvas: Canvas) {
        val r = AndroidUtilities.dpf(11f)
        val cx = AndroidUtilities.dpf(20f)
        // The circle lines up with the bubble's vertical centre, or with the row's centre when
        // there is no layout.
        val cy = (layout?.bubble?.centerY() ?: height / 2f)
        paint.style = Paint.Style.FILL
        paint.color = if (checked) ChatPalette.send else Color.argb(0x33, 0, 0, 0)
        canvas.drawCircle(cx, cy, r, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = AndroidUtilities.dpf(1.5f)
        paint.color = Color.WHITE
        canvas.drawCircle(cx, cy, r, paint)
        if (checked) {
            // The two strokes of the tick are sized relative to the radius, so they scale with r.
            canvas.drawLine(cx - r * 0.45f, cy, cx - r * 0.1f, cy + r * 0.35f, paint)
            canvas.drawLine(cx - r * 0.1f, cy + r * 0.35f, cx + r * 0.5f, cy - r * 0.35f, paint)
        }
        // The shared paint goes back to FILL because drawChrome and drawFile draw with it without
        // setting a style.
        paint.style = Paint.Style.FILL
    }

    // Touch: taps route by what they hit, a long press opens the menu, a left swipe replies.

    private var downX = 0f
    private var swiping = false

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down is what lets GestureDetector deliver the later tap and long
        // press.
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val s = seed ?: return false
            // In selection mode every tap toggles the row instead of opening anything.
            if (selecting) { onToggleSelect?.invoke(s); return true }
            tap(s, e.x, e.y)
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            if (swiping || selecting) return
            val s = seed ?: return
            // Pin notice rows have no context menu.
            if (s.pinNotice.isNotEmpty()) return
            performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS)
            onLongPress?.invoke(this@ChatMessageCell, mediaIndexAt(e.x, e.y))
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = event.x; swiping = false }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX
                // A swipe starts once the finger is more than 16dp left of the down point. After
                // that the row follows in either direction, clamped between −72dp and 0.
                if (!selecting && (swiping || dx < -AndroidUtilities.dpf(16f))) {
                    swiping = true
                    // Keeps the parent list from taking over the gesture as a scroll.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    translationX = dx.coerceIn(-AndroidUtilities.dpf(72f), 0f)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (swiping) {
                // A reply fires only on UP with the row pulled at least 56dp. CANCEL or a shorter
                // pull just springs back.
                val fire = event.actionMasked == MotionEvent.ACTION_UP && translationX <= -AndroidUtilities.dpf(56f)
                animate().translationX(0f).setDuration(160L).start()
                swiping = false
                if (fire) seed?.let { onSwipeReply?.invoke(it) }
                // Returning here keeps the release from the gesture detector, so a finished swipe
                // never also counts as a tap.
                return true
            }
        }
        gestures.onTouchEvent(event)
        // The cell consumes every touch it gets, so the parent receives them only by intercepting.
        return true
    }

    private fun tap(s: ChatSeed, x: Float, y: Float) {
        val l = layout ?: return
        val bx = x - l.bubble.left
        val by = y - l.bubble.top
        // The check order sets priority: an outgoing upload's media, then the channel name, tiles
        // and post, then the reply quote and pin notice. Next come the sticker, file, music, video
        // note and media tiles. The link preview and links or mentions inside the text come last.
        UploadIndicator.get(s.id)?.let { if (s.outgoing && hitsMedia(l, bx, by)) { onUploadDial?.invoke(s.id); return } }
        l.channelNameHit?.let { if (it.contains(x, y)) { onOpenChannel?.invoke(l.channelId, l.channelName); return } }
        if (l.channelTiles.isNotEmpty() || l.channelHeader != null) {
            val tile = l.channelTiles.indexOfFirst { it.contains(bx, by) }
            if (tile >= 0 && l.channelMedia.isNotEmpty()) { onChannelMedia?.invoke(s, l.channelMedia, tile); return }
            // A tap on a channel post's single media frame opens its media at index 0.
            if (l.mediaFrame?.contains(bx, by) == true && l.channelMedia.isNotEmpty()) { onChannelMedia?.invoke(s, l.channelMedia, 0); return }
            if (l.channelLocked) { onChannelJoin?.invoke(l.channelId, l.channelName); return }
            if (l.bubble.contains(x, y)) { onOpenChannelPost?.invoke(l.channelId, l.channelName, l.channelMessageId); return }
        }
        if (l.chromeHeight > 0f && by in 0f..l.chromeHeight && !(s.replyStableId.isBlank() && s.replySnippet.isBlank())) {
            onQuoteTap?.invoke(s); return
        }
        if (s.pinNotice.isNotEmpty()) { onQuoteTap?.invoke(s); return }
        l.stickerFrame?.let { if (it.contains(bx, by)) { onStickerTap?.invoke(s); return } }
        l.fileFrame?.let { if (it.contains(bx, by)) { onFileTap?.invoke(s); return } }
        l.musicFrame?.let { if (it.contains(bx, by)) { onOpenMusic?.invoke(); return } }
        if (s.kind == ChatItemKind.VIDEO_NOTE && l.videoNoteFrame?.contains(bx, by) == true) {
            // The remote URI is preferred over the local name. When neither is set, the tap does
            // nothing.
            val url = s.videoUri ?: s.videoName ?: return
            VideoNotePlayerManager.toggle(context, s.id.toString(), url)
            return
        }
        val index = mediaIndexAt(x, y)
        // A tap on an album tile passes its index; a tap on the single media frame passes 0 after
        // clamping −1.
        if (index >= 0 || (l.mediaFrame?.contains(bx, by) == true)) { onMediaTap?.invoke(s, index.coerceAtLeast(0)); return }
        l.linkFrame?.let { if (it.contains(bx, by) && l.linkUrl.isNotEmpty()) { openUrl(l.linkUrl); return } }
        val text = l.textLayout ?: return
        // Text hits are tested in bubble coordinates, with textFrame's origin given as the text
        // offset. A URL takes precedence over a mention.
        LinkPreview.urlAt(text, l.textFrame.left, l.textFrame.top, bx, by)?.let { openUrl(it); return }
        ChatMentionDetector.atPoint(text, l.textFrame.left, l.textFrame.top, bx, by)?.let { mention ->
            context.hostActivity()?.let { ChatMentionRouter.open(mention, it) }
        }
    }

    private fun hitsMedia(l: ChatBubblePreparedLayout, bx: Float, by: Float): Boolean =
        l.mediaFrame?.contains(bx, by) == true || l.albumTileFrames.any { it.contains(bx, by) } ||
            l.videoNoteFrame?.contains(bx, by) == true

    private fun openUrl(url: String) {
        // Any failure to start the activity, such as no app for the URL, is swallowed.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    /** Album tile index under the cell point, else -1. */
    private fun mediaIndexAt(x: Float, y: Float): Int {
        val l = layout ?: return -1
        // Only album frames are tested, so single photos and channel tiles always give −1.
        return l.albumTileFrames.indexOfFirst { it.contains(x - l.bubble.left, y - l.bubble.top) }
    }

    // Geometry for the context menu, dust effect and reaction bursts.

    /** The bubble, or album tile [mediaIndex], in screen coordinates. */
    fun bubbleScreenRect(mediaIndex: Int): RectF {
        // Falls back to the whole cell when there is no layout.
        val local = extractedLocalRect(mediaIndex) ?: RectF(0f, 0f, width.toFloat(), height.toFloat())
        return toScreen(local)
    }

    /** The bubble, or album tile [mediaIndex], in cell coordinates. */
    fun extractedLocalRect(mediaIndex: Int): RectF? {
        val l = layout ?: return null
        if (mediaIndex >= 0) {
            tileFrame(mediaIndex)?.let { return RectF(it).apply { offset(l.bubble.left, l.bubble.top) } }
        }
        // A standalone sticker or a video note is lifted on its own frame rather than the whole
        // bubble.
        if (seed?.isStandaloneSticker == true) l.stickerFrame?.let { return RectF(it).apply { offset(l.bubble.left, l.bubble.top) } }
        if (seed?.kind == ChatItemKind.VIDEO_NOTE) return noteFrame()
        return RectF(l.bubble)
    }

    /** A picture of the bubble (or album tile [mediaIndex]) as drawn, for lifting and dust. */
    fun snapshotExtracted(mediaIndex: Int): Bitmap? {
        val rect = extractedLocalRect(mediaIndex) ?: return null
        val w = rect.width().toInt()
        val h = rect.height().toInt()
        // An empty frame or an unsized cell gives null, because createBitmap rejects zero sizes.
        if (w <= 0 || h <= 0 || width <= 0 || height <= 0) return null
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.translate(-rect.left, -rect.top)
        // The selection circle is switched off for the capture and then restored. Each flip that
        // changes the value also invalidates the cell.
        val wasSelecting = selecting
        selecting = false
        draw(canvas)
        selecting = wasSelecting
        return bitmap
    }

    fun stickerScreenRect(): RectF? {
        val l = layout ?: return null
        // Only sticker messages give a rect here.
        if (seed?.kind != ChatItemKind.STICKER) return null
        val frame = l.stickerFrame ?: return null
        return toScreen(RectF(frame).apply { offset(l.bubble.left, l.bubble.top) })
    }

    /** Where a reaction burst starts: the badge, else the bubble's bottom corner. */
    fun reactionLaunchScreenRect(): RectF? {
        val l = layout ?: return null
        // Null when the layout has no reaction frame.
        val frame = l.reactionFrame ?: return null
        return toScreen(RectF(frame).apply { offset(l.bubble.left, l.bubble.top) })
    }

    fun setAlbumMediaHidden(mediaIndex: Int, hidden: Boolean) {
        if (hidden) hiddenTiles.add(mediaIndex) else hiddenTiles.remove(mediaIndex)
        // For a video row the single video view is toggled whatever the index; otherwise the tile
        // at the index, with −1 treated as 0. INVISIBLE keeps its space in the layout, and the
        // next bind turns a hidden tile GONE.
        val view = if (seed?.kind == ChatItemKind.VIDEO) video else tiles.getOrNull(mediaIndex.coerceAtLeast(0))
        view?.visibility = if (hidden) INVISIBLE else VISIBLE
    }

    /** Briefly tints the row, e.g. after jumping to a quoted message. */
    fun flashHighlight() {
        // Ramps up to 0.6 and back over 900 ms, redrawing on each frame.
        android.animation.ValueAnimator.ofFloat(0f, 0.6f, 0f).apply {
            duration = 900L
            addUpdateListener { highlight = it.animatedValue as Float; invalidate() }
        }.start()
    }

    private fun toScreen(local: RectF): RectF {
        val loc = IntArray(2)
        // The cell's on-screen origin is added, so the result reflects scrolling and the list's
        // own position.
        getLocationOnScreen(loc)
        return RectF(local).apply { offset(loc[0].toFloat(), loc[1].toFloat()) }
    }

    // Video preview lending (context menu).

    fun videoPreview(): ChatVideoPreviewView? = video?.takeIf { !videoLent && it.visibility == VISIBLE }

    fun videoPreviewIfActive(): ChatVideoPreviewView? = videoPreview()?.takeIf { it.isPreviewActive }

    /** Hands the cell's video view to the context menu; the cell keeps its frame empty meanwhile. */
    fun borrowVideoPreview(): ChatVideoPreviewView {
        // An unattached view is created when the cell has none yet, so a borrower always gets one.
        val v = video ?: ChatVideoPreviewView(context).also { video = it }
        videoLent = true
        // beginReparent is called before removal. returnVideoPreview pairs it with endReparent
        // after adding the view back.
        v.beginReparent()
        (v.parent as? FrameLayout)?.removeView(v)
        return v
    }

    fun returnVideoPreview(view: ChatVideoPreviewView) {
        (view.parent as? FrameLayout)?.removeView(view)
        view.beginReparent()
        // The returned view becomes the cell's video view and goes back on its frame, with
        // elevation reset to 0.
        video = view
        videoLent = false
        view.elevation = 0f
        addView(view)
        view.endReparent()
        requestLayout()
    }

    // Video note.

    /** Binds the round note of [seed] (also used once a just-recorded note is committed). */
    fun attachVideoNote(seed: ChatSeed) {
        // The single note view is reused. A lent note keeps the visibility its borrower gave it.
        val n = note ?: ChatVideoNoteView(context).also { note = it; addView(it) }
        if (!noteLent) n.visibility = VISIBLE
        n.bind(seed.videoUri ?: seed.videoName)
        requestLayout()
    }

    fun videoNotePreviewIfActive(): ChatVideoNoteView? = note?.takeIf { !noteLent && it.isPreviewActive }

    fun borrowVideoNote(): ChatVideoNoteView {
        val n = note ?: ChatVideoNoteView(context).also { note = it }
        noteLent = true
        (n.parent as? FrameLayout)?.removeView(n)
        // Puts the note in standalone preview mode while it lives outside the cell;
        // returnVideoNote switches this off again.
        n.setStandalonePreview(true)
        return n
    }

    fun returnVideoNote(view: ChatVideoNoteView) {
        (view.parent as? FrameLayout)?.removeView(view)
        note = view
        noteLent = false
        view.elevation = 0f
        view.setStandalonePreview(false)
        addView(view)
        view.endReparent()
        requestLayout()
    }

    /**
     * Returns noteFrame() as it is, in cell coordinates.
     */
    fun videoNoteScreenRect(): RectF? = noteFrame()

    /** The note's final frame in cell coordinates. */
    fun videoNoteTargetRect(): RectF? {
        val l = layout ?: return null
        return l.videoNoteFrame?.let { RectF(it).apply { offset(l.bubble.left, l.bubble.top) } }
    }

    /** Re-lays the note after it expanded or collapsed; the item animator then drives the move. */
    fun relayoutVideoNote() {
        val s = seed ?: return
        // Captures where the note is drawn before bind() swaps the layout. The same id keeps any
        // earlier noteFrom, which is replaced only when the target frame moved.
        val from = noteFrame()
        bind(s, viewWidth, animateReaction = false)
        if (from != null && from != videoNoteTargetRect()) {
            noteFrom = from
            noteProgress = 0f
        }
    }

    fun hasPendingVideoNoteTransition(): Boolean = noteFrom != null

    /**
     * Ignored when no transition is pending. Progress is clamped to 0..1 and applied through a
     * relayout.
     */
    fun setVideoNoteTransitionProgress(progress: Float) {
        if (noteFrom == null) return
        noteProgress = progress.coerceIn(0f, 1f)
        requestLayout()
    }

    fun finishVideoNoteTransition() = snapVideoNoteToLayout()

    /** Restarts a running transition from where the note is drawn now. */
    fun rebaseVideoNoteTransition() {
        if (noteFrom == null) return
        // noteFrame() is read before the progress resets, so the new start is the note's current
        // interpolated position.
        noteFrom = noteFrame()
        noteProgress = 0f
    }

    fun snapVideoNoteToLayout() {
        noteFrom = null
        noteProgress = 1f
        requestLayout()
    }

    // Visible media: previews play only while enough of the row shows and the host runs.

    fun updateVisibleMedia(top: Int, bottom: Int) {
        // Kept at least 1, so a zero-height cell cannot divide by zero.
        val h = height.coerceAtLeast(1)
        // The overlap between the list's visible band and the cell's own top and bottom. For
        // example, a 400px cell at 900..1300 with the list showing 0..1100 gives 200px, a fraction
        // of 0.5, which still counts as active.
        val shown = (minOf(bottom, this.bottom) - maxOf(top, this.top)).coerceAtLeast(0)
        visibleFraction = shown.toFloat() / h
        syncVisibleFraction()
    }

    fun syncVisibleFraction() {
        // Previews play only with at least half the row visible and media not suspended.
        val active = !suspended && visibleFraction >= 0.5f
        if (!videoLent) video?.takeIf { it.visibility == VISIBLE }?.setPreviewActive(active)
        sticker?.takeIf { it.visibility == VISIBLE }?.let { s ->
            seed?.let { s.apply(it.stickerName, layout?.stickerFrame?.width()?.toInt() ?: 0, active) }
        }
    }

    fun setMediaSuspended(suspended: Boolean) {
        this.suspended = suspended
        // Only suspending syncs at once. Resuming waits for the next updateVisibleMedia or
        // syncVisibleFraction call.
        if (suspended) syncVisibleFraction()
    }

    fun releaseMediaForHostStop() {
        if (!videoLent) video?.releaseForHostStop()
    }

    /** Mutes or unmutes whichever preview plays; true when one changed. */
    fun setAnyPreviewMuted(muted: Boolean): Boolean {
        // The video preview is checked before the note, and at most one of them is changed.
        videoPreviewIfActive()?.let { if (it.isMuted != muted) { it.setMuted(muted); return true } }
        videoNotePreviewIfActive()?.let { if (it.isMuted != muted) { it.setMuted(muted); return true } }
        return false
    }

    /** Redraws the file row after its upload state changed. */
    fun refreshFilePlate() = invalidate()
}
