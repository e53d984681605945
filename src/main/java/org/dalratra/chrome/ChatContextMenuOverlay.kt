package org.dalratra.chrome

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Outline
import android.graphics.RectF
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import org.dalratra.anim.IosSpring
import org.dalratra.anim.effects.scaleOnLayer
import org.dalratra.anim.haptics.IosHaptics
import org.dalratra.anim.spring.Spring
import org.dalratra.anim.spring.ViewProperty
import org.dalratra.anim.spring.springSnap
import org.dalratra.anim.spring.springTo
import org.dalratra.anim.spring.stopSprings
import org.dalratra.layout.ChatBubbleMetrics
import org.dalratra.list.ChatMessageCell
import org.dalratra.media.ChatStickerView
import org.dalratra.media.ChatVideoNoteView
import org.dalratra.media.ChatVideoPreviewView
import org.dalratra.media.VideoNotePlayerManager
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.util.AndroidUtilities

/**
 * Fullscreen overlay for a chat bubble long-press. It dims and blurs the host, lifts a
 * copy (snapshot or live view) of the pressed bubble, and shows a reaction strip above
 * it and an actions card below it.
 */
class ChatContextMenuOverlay(context: Context) : FrameLayout(context) {
    private val dim: ContextBlurView = ContextBlurView(context)
    private val lifted = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_XY
        isClickable = true
        elevation = AndroidUtilities.dpf(18f)
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                val radius = if (roundLiftedMedia) ChatBubbleMetrics.mediaCornerRadius else 0f
                // The size is clamped to 0 so an unlaid view still yields a valid outline.
                outline.setRoundRect(0, 0, view.width.coerceAtLeast(0), view.height.coerceAtLeast(0), radius)
            }
        }
    }
    /** Standalone video preview, used when the cell has no preview of its own to lend. */
    private val liveVideo: ChatVideoPreviewView = ChatVideoPreviewView(context).apply {
        elevation = AndroidUtilities.dpf(19f)
        visibility = GONE
    }
    /** Live copy of the pressed sticker, shown instead of a snapshot. */
    private val liveSticker: ChatStickerView = ChatStickerView(context).apply {
        elevation = AndroidUtilities.dpf(19f)
        visibility = GONE
    }
    private val reactions = ChatReactionStrip(context)
    private val actions = ChatContextActionsCard(context)

    init {
        visibility = GONE
        clipChildren = false
        clipToPadding = false
        // Raised above its siblings while shown. dismiss() drops this to 0.
        elevation = AndroidUtilities.dpf(48f)
        translationZ = AndroidUtilities.dpf(48f)
        addView(dim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(lifted, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(liveVideo, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(liveSticker, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(reactions, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(actions, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        dim.setOnClickListener { dismiss() }
        // The id and rect are read before dismissing, because finishDismiss clears [currentSeed]
        // and the strip shrinks and fades during the dismissal.
        reactions.onSelect = { name ->
            val id = currentSeed?.id
            val rect = reactions.optionScreenRect(name)
            dismiss { if (id != null) onReactionId?.invoke(id, name, rect) }
        }
        // The overlay consumes touches so they never reach the views beneath it.
        isClickable = true
    }

    private var cell: ChatMessageCell? = null
    private var currentSeed: ChatSeed? = null
    /** Which tile of an album this lift targets, or `-1` for the whole cell. */
    private var currentMediaIndex: Int = -1
    private var dismissing = false
    /** View left out of the backdrop blur capture. */
    private var hideForBlur: View? = null
    private var liftedBitmap: Bitmap? = null
    /** True while a live video view stands in for [lifted]. */
    private var showingLiveVideo = false
    /** True while the borrowed video note stands in for [lifted]. */
    private var showingLiveNote = false
    /** True while [liveSticker] stands in for [lifted]. */
    private var showingLiveSticker = false
    /** Whether the cell resyncs its playback when the dismissal finishes. */
    private var restorePlaybackOnDismiss = true
    private var onReply: ((ChatSeed) -> Unit)? = null
    private var onForward: ((ChatSeed) -> Unit)? = null
    private var onSelect: ((ChatSeed) -> Unit)? = null
    private var onEdit: ((ChatSeed) -> Unit)? = null
    private var onPin: ((ChatSeed) -> Unit)? = null
    /** Consulted at lift time so the pin button reflects the current pinned state. */
    private var pinState: ((ChatSeed) -> Boolean)? = null
    /** Reports (messageId, reaction, on-screen rect of the tapped reaction) once the
     *  dismissal has finished. */
    private var onReactionId: ((Int, String, RectF?) -> Unit)? = null
    /** Reports (messageId, albumMediaIndex, forEveryone). A non-negative index
     *  reports which tile of an album this menu was lifted from. */
    private var onDelete: ((Int, Int, Boolean) -> Unit)? = null
    /** Notified when a dismissal starts. */
    private var onDismiss: (() -> Unit)? = null
    /** Notified when a dismissal has finished and the overlay is no longer visible. */
    private var onHidden: (() -> Unit)? = null
    /** Default space kept free at the bottom when placing the menu. */
    private var bottomGuard = AndroidUtilities.dp(24f)
    /** Whether [lifted] clips to the media corner radius. */
    private var roundLiftedMedia = false
    /**
     * Shows the menu for the pressed [cell]. [mediaIndex] selects the media tile to lift,
     * `-1` lifts the whole bubble; [bottomLimit] is the space kept free at the bottom.
     */
    fun show(cell: ChatMessageCell, seed: ChatSeed, mediaIndex: Int = -1,
             bottomLimit: Int = bottomGuard) {
        elevation = AndroidUtilities.dpf(48f)
        translationZ = AndroidUtilities.dpf(48f)
        if (dismissing) {
            // Borrowed views go back to the previous cell, which is shown again, before it is replaced.
            resetLiveVideo(); resetLiveNote(); resetLiveSticker()
            this.cell?.let { it.alpha = 1f; it.setAlbumMediaHidden(currentMediaIndex, false) }
        }
        // Clearing dismissCompletion here keeps a completion from an interrupted dismissal from
        // firing after this presentation.
        this.cell = cell; currentSeed = seed; currentMediaIndex = mediaIndex; dismissCompletion = null
        restorePlaybackOnDismiss = true
        // Taking over from a running dismissal: its springs are stopped below, and finishDismiss
        // will no longer act for it.
        dismissing = false
        lifted.stopSprings()
        // Springs on borrowed views are stopped before the resets below hand them back.
        liftedNote?.let { it.stopSprings() }
        liftedVideo?.let { it.stopSprings() }
        liveSticker.stopSprings()
        dim.stopSprings()
        reactions.stopSprings()
        reactions.clearPressed()
        actions.stopSprings()
        // Read before the snap below resets the cell, so the hero starts at the pressed scale and
        // the lift continues from the press.
        val pressedScale = cell.scaleX
        cell.springSnap(ViewProperty.SCALE, 1f)
        // The previous snapshot is recycled before a new one is taken, so only one lifted bitmap
        // exists at a time.
        liftedBitmap?.recycle(); liftedBitmap = null
        lifted.setImageBitmap(null)
        setLiftedMediaRounded(false)
        // Drop whatever a previous presentation left behind.
        resetLiveVideo()
        resetLiveNote()
        resetLiveSticker()
        showingLiveVideo = false
        showingLiveNote = false
        showingLiveSticker = false
        val videoNote = seed.kind == ChatItemKind.VIDEO_NOTE
        // A sticker without a usable name falls back to the snapshot path like any other bubble.
        val liftedSticker = seed.kind == ChatItemKind.STICKER && !seed.stickerName.isNullOrBlank()
        // When the sticker has no rect of its own, the bubble rect is used instead.
        val rect = if (liftedSticker) cell.stickerScreenRect() ?: cell.bubbleScreenRect(mediaIndex)
            else cell.bubbleScreenRect(mediaIndex)
        if (videoNote) {
            lifted.visibility = GONE
            VideoNotePlayerManager.setHoldExpanded(true)
            attachLiveNote(cell)
        } else {
            val video = when {
                // A plain video is played live only for tile 0; the whole-cell index -1 gets a
                // snapshot.
                seed.kind == ChatItemKind.VIDEO && mediaIndex == 0 ->
                    Triple(seed.videoName, seed.videoUri, seed.photoName)
                seed.kind == ChatItemKind.ALBUM && mediaIndex in seed.albumItems.indices ->
                    seed.albumItems[mediaIndex].takeIf { it.isVideo }?.let {
                        Triple(it.videoName, it.videoUri, it.photoName)
                    }
                else -> null
            }
            if (video != null) {
                showingLiveVideo = true
                lifted.visibility = INVISIBLE
                attachLiveVideo(cell, video.first, video.second, video.third)
            } else {
                lifted.visibility = if (liftedSticker) GONE else VISIBLE
                if (liftedSticker) attachLiveSticker(seed)
            }
            // Only a visible [lifted] gets a snapshot. The INVISIBLE set for live video and the
            // GONE set for stickers and video notes both skip it.
            if (lifted.visibility == VISIBLE) {
                // Corners are rounded only when a single photo or album tile is lifted, never for
                // a whole bubble.
                setLiftedMediaRounded((seed.kind == ChatItemKind.PHOTO || seed.kind == ChatItemKind.ALBUM) &&
                    mediaIndex >= 0)
                liftedBitmap = cell.snapshotExtracted(mediaIndex)
                lifted.setImageBitmap(liftedBitmap)
            }
        }
        lifted.scaleType = ImageView.ScaleType.FIT_XY
        // An album hides only the pressed tile; every other kind hides the whole cell.
        if (seed.kind == ChatItemKind.ALBUM && mediaIndex >= 0) {
            cell.setAlbumMediaHidden(mediaIndex, true)
            // The cell stays opaque so the album's other tiles remain visible under the overlay.
            cell.alpha = 1f
        } else {
            cell.alpha = 0f
        }
        visibility = VISIBLE
        // The overlay must be attached to a parent View here, or the cast throws. The backdrop is
        // captured with [hideForBlur] left out.
        dim.capture(parent as View, hideForBlur)
        dim.springSnap(ViewProperty.ALPHA, 0f)
        dim.springTo(ViewProperty.ALPHA, 1f, IosSpring.smooth)

        actions.bind(seed, {
            dismiss()
        }, { forEveryone ->
            val id = seed.id
            val albumIndex = currentMediaIndex
            dismiss { onDelete?.invoke(id, albumIndex, forEveryone) }
        }, {
            dismiss { onReply?.invoke(seed) }
        }, {
            dismiss { onForward?.invoke(seed) }
        }, {
            dismiss { onSelect?.invoke(seed) }
        }, {
            dismiss { onEdit?.invoke(seed) }
        }, pinState?.invoke(seed), {
            dismiss { onPin?.invoke(seed) }
        })
        val hostLocation = IntArray(2)
        getLocationOnScreen(hostLocation)
        // Screen coordinates become overlay-local ones. Every later position is relative to this
        // overlay.
        val lx = rect.left - hostLocation[0]
        val ly = rect.top - hostLocation[1]
        // A snapshot gives the lifted size; live views take the on-screen rect.
        val bw = if (videoNote || showingLiveSticker || showingLiveVideo || liftedBitmap == null)
            rect.width().toInt() else liftedBitmap!!.width
        // Clamped to 1 so an empty rect or snapshot still gives valid EXACTLY measure specs and
        // pivots.
        val w = bw.coerceAtLeast(1)
        val bh = if (videoNote || showingLiveSticker || showingLiveVideo || liftedBitmap == null)
            rect.height().toInt() else liftedBitmap!!.height
        val h = bh.coerceAtLeast(1)
        val gap = AndroidUtilities.dp(7f)
        val hostView = parent as? View
        // Before the overlay's first layout its own size is 0, so the parent's size is used. With
        // neither known the result is clamped to 1.
        val hw = width.takeIf { it > 0 } ?: hostView?.width ?: 0
        val hwClamped = hw.coerceAtLeast(1)
        val hh = height.takeIf { it > 0 } ?: hostView?.height ?: 0
        val hhClamped = hh.coerceAtLeast(1)
        reactions.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        actions.measure(
            MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(240f), MeasureSpec.AT_MOST),
            MeasureSpec.UNSPECIFIED,
        )
        val rw = reactions.measuredWidth
        val rh = reactions.measuredHeight
        val aw = actions.measuredWidth
        val ah = actions.measuredHeight
        val topGuard = this.topGuard
        // Reactions go above the bubble and actions below it; the whole stack stays
        // between the top guard and the bottom limit.
        val reactionTopMin = topGuard + rh + gap
        // The bubble keeps its original top when the reactions fit above it. Otherwise it moves
        // down to make room. Example in px: topGuard 144, rh 150, gap 21 gives a minimum of 315.
        // With ly 200 the strip lands at 315 - 21 - 150 = 144, and with ly 600 it lands at 429.
        var reactionTop = if (ly < reactionTopMin) reactionTopMin.toFloat() else ly.toFloat()
        reactionTop -= gap
        reactionTop -= rh
        val verticalSpan = rh + gap + h + gap + ah
        val boundedHostBottom = hhClamped - bottomLimit
        // The stack is pushed up to end at the bottom limit. Example: rh 150, h 400, ah 500 and
        // gap 21 make a span of 1092. With hh 2000 and bottomLimit 72 the bound is 1928, so a
        // reaction top of 1029 moves up to 836.
        if (reactionTop + verticalSpan > boundedHostBottom) {
            reactionTop = (boundedHostBottom - verticalSpan).toFloat()
        }
        // Applied after the bottom clamp, so the top guard wins when the stack is taller than the
        // free space, and the actions then run past the bottom limit.
        if (reactionTop < topGuard) {
            reactionTop = topGuard.toFloat()
        }
        // Top of the lifted bubble.
        val contentTop = (reactionTop + rh.toFloat() + gap.toFloat())
        // Menus attach to the left edge when the bubble sits in the left half.
        val leftAligned = lx + w / 2f < hwClamped / 2f
        val dp = AndroidUtilities.dpf(6f)
        // Left-aligned, the card starts 2dp right of the bubble's left edge. Right-aligned, it
        // ends 7dp short of the bubble's right edge.
        val actionLeft = if (leftAligned) lx + dp - AndroidUtilities.dpf(4f) else lx + w - dp - aw - AndroidUtilities.dpf(1f)
        val reactionLeft = if (leftAligned) lx.toFloat() else lx + w - rw.toFloat()
        val edge = AndroidUtilities.dpf(12f)
        // Both menus stay at least 12dp inside the overlay's horizontal edges.
        val actionsX = clampEdge(actionLeft, aw, hwClamped, edge)
        val reactionsX = clampEdge(reactionLeft, rw, hwClamped, edge)
        val actionsY = contentTop + h + gap
        // Offset from the bubble's original position, used as the start of the lift.
        val startOffset = ly - contentTop
        val reactionsY = contentTop - gap - rh

        // Laid out directly because this call may come before the overlay's own layout pass.
        dim.layout(0, 0, hwClamped, hhClamped)

        val heroView: View = when {
            // A video note whose view wasn't borrowed falls back to the standalone preview view.
            videoNote -> liftedNote ?: liveVideo
            showingLiveVideo -> liftedVideo ?: liveVideo
            showingLiveSticker -> liveSticker
            else -> lifted
        }
        heroView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
        // The hero keeps the bubble's original x. Only its vertical position changes.
        heroView.layout(lx.toInt(), contentTop.toInt(), lx.toInt() + w, contentTop.toInt() + h)
        heroView.invalidateOutline()
        if (showingLiveSticker) {
            liveSticker.apply(seed.stickerName, 192, true)
        }

        // A centered pivot makes LIFTED_SCALE grow the hero evenly on all sides.
        heroView.pivotX = w / 2f
        heroView.pivotY = h / 2f
        heroView.springSnap(ViewProperty.ALPHA, 1f)
        heroView.springSnap(ViewProperty.SCALE, pressedScale)
        heroView.springSnap(ViewProperty.TRANSLATION_Y, startOffset)
        heroView.springTo(ViewProperty.SCALE, LIFTED_SCALE, IosSpring.menu)
        heroView.springTo(ViewProperty.TRANSLATION_Y, 0f, IosSpring.menu)
        // Only a still-visible cell, as in the album case, springs back from its pressed scale.
        if (cell.alpha > 0f && pressedScale != 1f) {
            cell.springSnap(ViewProperty.SCALE, pressedScale)
            cell.springTo(ViewProperty.SCALE, 1f, IosSpring.pressUp)
        }

        // The emoji strip and the action card spring out of the bubble from their attach edge.
        reactions.layout(reactionsX.toInt(), reactionsY.toInt(),
            (reactionsX + rw).toInt(), (reactionsY + rh).toInt())
        actions.layout(actionsX.toInt(), actionsY.toInt(),
            (actionsX + aw).toInt(), (actionsY + ah).toInt())
        // The reactions grow from their bottom corner on the attach side, and the actions below
        // from their top corner.
        reactions.pivotX = if (leftAligned) 0f else rw.toFloat(); reactions.pivotY = rh.toFloat()
        reactions.springSnap(ViewProperty.ALPHA, 0f); reactions.springSnap(ViewProperty.SCALE, 0.4f)
        reactions.springSnap(ViewProperty.TRANSLATION_Y, startOffset)
        reactions.springTo(ViewProperty.SCALE, 1f, IosSpring.menu)
        reactions.springTo(ViewProperty.ALPHA, 1f, IosSpring.smooth)
        reactions.springTo(ViewProperty.TRANSLATION_Y, 0f, IosSpring.menu)
        reactions.playEntrance()
        actions.pivotX = if (leftAligned) 0f else aw.toFloat(); actions.pivotY = 0f
        actions.springSnap(ViewProperty.ALPHA, 0f); actions.springSnap(ViewProperty.SCALE, 0.25f)
        actions.springSnap(ViewProperty.TRANSLATION_Y, startOffset)
        // The actions scale on a layer. finishDismiss sets its layer type back to NONE.
        actions.scaleOnLayer(1f, IosSpring.menu)
        actions.springTo(ViewProperty.ALPHA, 1f, IosSpring.smooth)
        actions.springTo(ViewProperty.TRANSLATION_Y, 0f, IosSpring.menu)
        IosHaptics.impact(this@ChatContextMenuOverlay, IosHaptics.Impact.MEDIUM)
    }

    /**
     * Only the backdrop is laid out here. The other children are placed by show() and keep those
     * bounds.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        dim.layout(0, 0, right - left, bottom - top)
    }

    private var topGuard: Int = AndroidUtilities.dp(48f)

    @JvmName("getOnDismiss") fun getOnDismiss(): (() -> Unit)? = onDismiss
    @JvmName("setOnDismiss") fun setOnDismiss(value: (() -> Unit)?) { onDismiss = value }
    @JvmName("getOnHidden") fun getOnHidden(): (() -> Unit)? = onHidden
    @JvmName("setOnHidden") fun setOnHidden(value: (() -> Unit)?) { onHidden = value }
    @JvmName("getOnReactionId") fun getOnReactionId(): ((Int, String, RectF?) -> Unit)? = onReactionId
    @JvmName("setOnReactionId") fun setOnReactionId(value: ((Int, String, RectF?) -> Unit)?) { onReactionId = value }
    @JvmName("getOnDelete") fun getOnDelete(): ((Int, Int, Boolean) -> Unit)? = onDelete
    @JvmName("setOnDelete") fun setOnDelete(value: ((Int, Int, Boolean) -> Unit)?) { onDelete = value }
    @JvmName("getOnReply") fun getOnReply(): ((ChatSeed) -> Unit)? = onReply
    @JvmName("setOnReply") fun setOnReply(value: ((ChatSeed) -> Unit)?) { onReply = value }
    @JvmName("getOnForward") fun getOnForward(): ((ChatSeed) -> Unit)? = onForward
    @JvmName("setOnForward") fun setOnForward(value: ((ChatSeed) -> Unit)?) { onForward = value }
    @JvmName("getOnSelect") fun getOnSelect(): ((ChatSeed) -> Unit)? = onSelect
    @JvmName("setOnSelect") fun setOnSelect(value: ((ChatSeed) -> Unit)?) { onSelect = value }
    @JvmName("getOnEdit") fun getOnEdit(): ((ChatSeed) -> Unit)? = onEdit
    @JvmName("setOnEdit") fun setOnEdit(value: ((ChatSeed) -> Unit)?) { onEdit = value }
    @JvmName("getOnPin") fun getOnPin(): ((ChatSeed) -> Unit)? = onPin
    @JvmName("setOnPin") fun setOnPin(value: ((ChatSeed) -> Unit)?) { onPin = value }
    @JvmName("getPinState") fun getPinState(): ((ChatSeed) -> Boolean)? = pinState
    @JvmName("setPinState") fun setPinState(value: ((ChatSeed) -> Boolean)?) { pinState = value }
    @JvmName("getTopGuard") fun getTopGuard(): Int = topGuard
    @JvmName("setTopGuard") fun setTopGuard(value: Int) { topGuard = value }
    @JvmName("getBottomGuard") fun getBottomGuard(): Int = bottomGuard
    @JvmName("setBottomGuard") fun setBottomGuard(value: Int) { bottomGuard = value }
    @JvmName("getHideForBlur") fun getHideForBlur(): View? = hideForBlur
    @JvmName("setHideForBlur") fun setHideForBlur(value: View?) { hideForBlur = value }

    fun isShowing() = visibility == VISIBLE

    /**
     * When the view is too wide to fit between both edges, it is pinned to the left edge. Example:
     * parentW 1080, w 600 and edge 36 give max 444, so x 500 becomes 444.
     */
    private fun clampEdge(x: Float, w: Int, parentW: Int, edge: Float): Float {
        val max = parentW - w - edge
        return if (max <= edge) edge else x.coerceIn(edge, max)
    }

    private fun attachLiveVideo(cell: ChatMessageCell, name: String?, uri: String?, poster: String?) {
        val source = cell.videoPreview()
        if (source != null) {
            showingLiveVideo = true
            val live = cell.borrowVideoPreview()
            liftedVideo = live
            liveVideo.visibility = GONE
            live.visibility = VISIBLE
            live.elevation = AndroidUtilities.dpf(19f)
            // Added right after [liveVideo] in child order, which keeps it ahead of the reactions
            // and actions.
            if (live.parent != this) addView(live, indexOfChild(liveVideo) + 1, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            live.endReparent()
            live.setPreviewActive(true)
            return
        }
        // No cell preview to borrow: play in the standalone view.
        liveVideo.visibility = VISIBLE
        liveVideo.apply(name, uri, poster, "", ChatVideoPreviewView.preferMuted, 0)
        liveVideo.setPreviewActive(true)
    }

    /** Video preview borrowed from the cell while lifted. */
    private var liftedVideo: ChatVideoPreviewView? = null
    /** Video note view borrowed from the cell while lifted. */
    private var liftedNote: ChatVideoNoteView? = null
    /** Borrows the cell's video note view and reparents it into the overlay. */
    private fun attachLiveNote(cell: ChatMessageCell) {
        showingLiveNote = true
        val live = cell.borrowVideoNote()
        liftedNote = live
        live.visibility = VISIBLE
        live.elevation = AndroidUtilities.dpf(19f)
        if (live.parent != this) addView(live, indexOfChild(liveVideo) + 1, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        live.endReparent()
    }

    /**
     * The note player's hold-expanded state is always released, even when no note was borrowed.
     */
    private fun resetLiveNote() {
        val live = liftedNote
        if (live != null) {
            live.stopSprings()
            live.setStandalonePreview(false)
            VideoNotePlayerManager.setHoldExpanded(false)
            // Depends on [cell] still being set. finishDismiss runs these resets before it clears
            // the cell.
            cell?.returnVideoNote(live)
            liftedNote = null
        } else {
            VideoNotePlayerManager.setHoldExpanded(false)
        }
        showingLiveNote = false
    }

    private fun attachLiveSticker(seed: ChatSeed) {
        showingLiveSticker = true
        liveSticker.visibility = VISIBLE
        liveSticker.apply(seed.stickerName, 192, true)
    }

    private fun resetLiveSticker() {
        liveSticker.apply(null, 192, false)
        liveSticker.visibility = GONE
        liveSticker.resetMotion()
        showingLiveSticker = false
    }

    private fun resetLiveVideo() {
        val live = liftedVideo
        if (live != null) {
            live.stopSprings()
            cell?.returnVideoPreview(live)
            liftedVideo = null
            showingLiveVideo = false
            // A borrowed preview only goes back to the cell. The standalone view was already
            // hidden when it was borrowed.
            return
        }
        liveVideo.stopSprings()
        liveVideo.setPreviewActive(false)
        liveVideo.releaseForHostStop()
        liveVideo.visibility = View.GONE
        showingLiveVideo = false
    }

    /** Called when the host stops: dismisses an open menu without restoring the cell's
     *  playback and releases every live preview this overlay holds. */
    fun onHostStop() {
        // Set before dismissing because finishDismiss reads it. show()
        // sets it back to true.
        restorePlaybackOnDismiss = false
        if (visibility == VISIBLE) dismiss()
        finishDismiss()
        resetLiveVideo()
        resetLiveNote()
        resetLiveSticker()
    }

    /** True while a lifted video or video note preview is actively playing. */
    fun hasVideoPreview(): Boolean {
        if (visibility != VISIBLE) return false
        // The borrowed preview takes precedence. Otherwise the standalone view counts only while
        // visible.
        val row = liftedVideo ?: liveVideo.takeIf { it.visibility == VISIBLE }
        if (showingLiveVideo && row?.isPreviewActive == true) return true
        if (showingLiveNote && liftedNote?.isPreviewActive == true) return true
        return false
    }

    /** Applies [muted] to the lifted preview; returns whether its state changed. */
    fun setMutedIfChanged(muted: Boolean): Boolean {
        if (!hasVideoPreview()) return false
        val note = liftedNote
        if (showingLiveNote && note != null) {
            if (note.isMuted == muted) return false
            note.setMuted(muted)
            return true
        }
        val row = liftedVideo ?: liveVideo
        if (row.isMuted == muted) return false
        row.setMuted(muted)
        return true
    }

    /** True while the lifted item is a video note and no dismissal is running. */
    val isShowingVideoNote: Boolean
        get() = visibility == VISIBLE && !dismissing && currentSeed?.kind == ChatItemKind.VIDEO_NOTE

    /** Video file name of the shown item. */
    fun shownVideoName(): String? = currentSeed?.videoName

    /** The shown item id as a string. */
    fun shownMessageId(): String? = currentSeed?.id?.toString()

    /** The lifted note's visual circle in [host] coordinates, or `null` when not
     *  showing one. */
    fun circleRectIn(host: View): RectF? {
        val live = liftedNote ?: return null
        // A note under 2px wide is treated as not laid out yet.
        if (!isShowingVideoNote || live.width < 2) return null
        val local = live.visualCircleRectInParent()
        if (local.width() <= 2f) return null
        val a = IntArray(2); val b = IntArray(2)
        live.getLocationOnScreen(a); host.getLocationOnScreen(b)
        // Screen offset between the note and [host], used to move the note-local circle into host
        // coordinates.
        val dx = (a[0] - b[0]).toFloat(); val dy = (a[1] - b[1]).toFloat()
        return RectF(local.left + dx, local.top + dy, local.right + dx, local.bottom + dy)
    }

    private var dismissCompletion: (() -> Unit)? = null

    fun dismiss(onComplete: (() -> Unit)? = null) {
        // A call while hidden or already dismissing is ignored, and so is its onComplete; only the
        // first dismissal's completion runs.
        if (visibility != VISIBLE || dismissing) return
        dismissing = true
        dismissCompletion = onComplete
        // Elevation drops as soon as dismissal starts. show() restores it to 48dp.
        elevation = 0f
        translationZ = 0f
        liftedNote?.elevation = 0f
        liftedVideo?.elevation = 0f
        liveVideo.elevation = 0f
        onDismiss?.invoke()
        reactions.springTo(ViewProperty.SCALE, 0.5f, DISMISS_FADE)
        reactions.springTo(ViewProperty.ALPHA, 0f, DISMISS_FADE)
        actions.scaleOnLayer(0.3f, DISMISS_FADE)
        actions.springTo(ViewProperty.ALPHA, 0f, DISMISS_FADE)
        // Fly the bubble back to its cell when the home position is known; otherwise
        // only fade the backdrop out.
        val bubble = liftedBubble()
        val anchorY = cellHomeTop()
        // The bubble flies back only when there is a lifted view and a usable home rect. Otherwise
        // the backdrop fade alone ends the dismissal.
        if (bubble == null || anchorY == null) {
            // finishDismiss runs only when the callback reports true.
            dim.springTo(ViewProperty.ALPHA, 0f, DISMISS_FADE) { if (it) finishDismiss() }
            return
        }
        dim.springTo(ViewProperty.ALPHA, 0f, IosSpring.smooth)
        bubble.springTo(ViewProperty.SCALE, 1f, IosSpring.navigation)
        bubble.springTo(ViewProperty.TRANSLATION_Y,
            anchorY - bubble.top.toFloat(),
            IosSpring.navigation) { if (it) finishDismiss() }
    }

    /** The lifted view of whichever flavor is showing, or `null`. */
    private fun liftedBubble(): View? = when {
        showingLiveNote -> liftedNote
        liftedVideo != null -> liftedVideo
        showingLiveVideo -> liveVideo
        showingLiveSticker -> liveSticker
        lifted.visibility == VISIBLE -> lifted
        else -> null
    }

    /** Top of the lifted content's home rect inside the cell, in overlay coordinates. */
    private fun cellHomeTop(): Float? {
        val current = cell ?: return null
        val homeRect = if (currentSeed?.kind == ChatItemKind.VIDEO_NOTE) {
            current.videoNoteTargetRect()
        } else {
            current.extractedLocalRect(currentMediaIndex)
        }
        if (homeRect == null || homeRect.height() < 2f) return null
        val cellScreen = IntArray(2); val hostScreen = IntArray(2)
        current.getLocationOnScreen(cellScreen)
        getLocationOnScreen(hostScreen)
        return homeRect.top + cellScreen[1] - hostScreen[1]
    }

    /** Completes a dismissal once: gives borrowed views back to the cell, restores the
     *  cell and resets the overlay. */
    private fun finishDismiss() {
        // The dismissing flag makes this run at most once per dismissal. A show() that starts
        // mid-dismissal clears the flag, so a late spring callback from the old dismissal returns
        // here without touching the new presentation.
        if (!dismissing) return
        dismissing = false
        liftedNote?.let { it.stopSprings() }
        liftedVideo?.let { it.stopSprings() }
        lifted.resetMotion()
        val cell = this.cell
        val seed = currentSeed
        // Playback of the standalone preview is handed to the cell's own preview.
        val action = when {
            // Taken before resetLiveVideo releases the standalone view, so its playback can be
            // handed over below.
            showingLiveVideo && liftedVideo == null -> liveVideo.takeLivePlayback()
            else -> null
        }
        liveVideo.resetMotion()
        resetLiveVideo()
        resetLiveNote()
        resetLiveSticker()
        cell?.let { it.alpha = 1f }
        visibility = GONE
        dim.stopSprings(); reactions.stopSprings(); reactions.clearPressed()
        actions.stopSprings(); actions.setLayerType(View.LAYER_TYPE_NONE, null)
        // Unhides the pressed album tile. For an index of -1 this is the whole-cell value.
        cell?.setAlbumMediaHidden(currentMediaIndex, false)
        if (action != null) {
            val re = cell?.videoPreview()
            // Handed over only if the cell still shows the same message.
            if (re != null && cell?.seed?.id == seed?.id) re.adoptLivePlayback(action)
        }
        if (restorePlaybackOnDismiss) cell?.syncVisibleFraction()
        this.cell = null; currentSeed = null; currentMediaIndex = -1
        // The image view drops the bitmap before it is recycled.
        lifted.setImageBitmap(null); liftedBitmap?.recycle(); liftedBitmap = null
        setLiftedMediaRounded(false)
        // Cleared before invoking, so a callback that calls show() or dismiss() starts from a
        // clean state.
        val onComplete = dismissCompletion
        dismissCompletion = null
        onComplete?.invoke()
        // The blur capture is released after the completion has run.
        dim.clear()
        onHidden?.invoke()
    }

    private fun setLiftedMediaRounded(round: Boolean) {
        // Skips outline work when nothing changes.
        if (roundLiftedMedia == round && lifted.clipToOutline == round) return
        roundLiftedMedia = round
        lifted.clipToOutline = round
        lifted.invalidateOutline()
    }

    private companion object {
        /**
         * The lifted bubble grows by 3% over its on-screen size.
         */
        const val LIFTED_SCALE = 1.03f

        /** Spring for the menus and backdrop fading out on dismiss. */
        val DISMISS_FADE = Spring.of(0.25f, 1f)
    }
}
