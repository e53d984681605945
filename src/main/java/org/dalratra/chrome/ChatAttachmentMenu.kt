/*
 * Shows an attachment card above a chat composer that switches between a compact list of option
 * rows and a taller, resizable media gallery sheet. setPresented runs the open and close springs,
 * applyLayout takes the host's geometry, and layoutCard places the card and its children by hand.
 * In gallery mode, touches from the grid and the gallery row go through processSheetTouch, which
 * resizes the sheet or rubber-bands it downward, then snaps, flings or collapses it on release.
 * The morph animator interpolates the card between stored start and end sizes. Generation counters
 * drop stale delayed row animations and media loads.
 */
package org.dalratra.chrome

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.dalratra.anim.IosAnimation
import org.dalratra.anim.IosSpring
import org.dalratra.anim.effects.IosPressFeedback
import org.dalratra.anim.effects.iosBounce
import org.dalratra.anim.effects.iosPopIn
import org.dalratra.anim.effects.iosPopOut
import org.dalratra.anim.effects.scaleOnLayer
import org.dalratra.anim.haptics.IosHaptics
import org.dalratra.anim.physics.IosPhysics
import org.dalratra.anim.spring.Spring
import org.dalratra.anim.spring.SpringAnimator
import org.dalratra.anim.spring.ViewProperty
import org.dalratra.anim.spring.arrivalVelocity
import org.dalratra.anim.spring.spring
import org.dalratra.anim.spring.springSnap
import org.dalratra.anim.spring.springTo
import org.dalratra.anim.spring.stopSprings
import org.dalratra.inbox.PremiumNotice
import org.dalratra.media.ChatMediaLibrary
import org.dalratra.media.ChatPhotoStore
import org.dalratra.model.ChatPickedMedia
import org.dalratra.net.PremiumStore
import org.dalratra.theme.ChatPalette
import org.dalratra.theme.Icons
import org.dalratra.util.AndroidUtilities

class ChatAttachmentMenu(context: Context) : FrameLayout(context) {

    /**
     * Host callbacks; each is optional and skipped when null.
     */
    var onPickFile: (() -> Unit)? = null
    var onP2P: (() -> Unit)? = null
    var onPickMedia: ((List<ChatPickedMedia>) -> Unit)? = null
    var onNeedPermission: (() -> Unit)? = null
    var onDismiss: (() -> Unit)? = null

    private val dim = View(context)
    private val card = FrameLayout(context)
    private val fill = View(context)
    /**
     * Holds the rows, gallery and send views and clips them to the card's rounded outline; its own
     * layout pass does nothing, so children only move when layoutCardContents or pinSendButton
     * places them.
     */
    private val content = object : FrameLayout(context) {
        // Children are positioned by layoutCardContents.
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) = Unit
    }
    private val gallery = ChatAttachmentGalleryView(context)
    private val sendButton = ImageView(context)
    private val sendCount = TextView(context)
    private val options = ChatAttachmentOption.entries
    private val optionRows: List<OptionRow>
    private val galleryRow: OptionRow
    private val attachFrame = Rect()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Progress runs from 0 to 1 and each frame lays out the card at the size interpolated between
     * morphFromW/H and morphToW/H, so retargeting means storing new endpoints and restarting from
     * 0.
     */
    private val morph = SpringAnimator(1f, MORPH_SPRING, 0.001f) { value ->
        layoutCard(
            AndroidUtilities.lerp(morphFromW.toFloat(), morphToW.toFloat(), value).roundToInt(),
            AndroidUtilities.lerp(morphFromH.toFloat(), morphToH.toFloat(), value).roundToInt(),
        )
    }

    val isPresented: Boolean get() = presented

    /**
     * Set before any animation starts, so a repeat call with the same value returns at once even
     * while the previous transition is still animating.
     */
    private var presented = false
    private var containerWidth = 0
    /**
     * Y of the composer's top edge in this view's coordinates; the card's bottom is kept 10dp
     * above it.
     */
    private var composerTop = 0
    private var maxCardHeight = 0
    private var isGallery = false
    /**
     * Height the card should have in gallery mode; 0 while compact and clamped between
     * galleryMinHeight and galleryMaxHeight whenever it is read for layout.
     */
    private var galleryHeight = 0
    private var selectedCount = 0
    private var preparingMedia = false
    /**
     * Bumped whenever a media load batch must be discarded; load callbacks compare it with the
     * value captured when the batch started.
     */
    private var mediaRequestGeneration = 0
    /**
     * Bumped on each open stagger and on reset so delayed row animations posted for an earlier
     * open do nothing.
     */
    private var openGeneration = 0
    /**
     * sheetDragging is true only during a drag; sheetMoved stays true after release until the next
     * down or reset, so the gallery row's click that follows a drag is ignored by handle.
     */
    private var sheetMoved = false
    private var sheetDragging = false
    private var lastSheetRawY = 0f
    private var downSheetRawY = 0f
    private var velocityTracker: VelocityTracker? = null
    private var morphFromW = 0
    private var morphFromH = 0
    private var morphToW = 0
    private var morphToH = 0

    /**
     * Positive values mean the sheet has been pulled down past its minimum height and is showing
     * rubber-band offset.
     */
    private val rubberY: Float
        get() = card.translationY

    init {
        // Hidden until setPresented(true); rows and the card are built once here and reused for
        // every open.
        visibility = GONE
        clipChildren = false
        clipToPadding = false

        addView(dim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(card)

        fill.background = GradientDrawable().apply {
            setColor(0xF0E6E6E6.toInt())
            cornerRadius = ChatAttachmentMenuMetrics.cardRadius
        }
        card.elevation = AndroidUtilities.dpf(18f)
        card.clipToOutline = true
        card.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, ChatAttachmentMenuMetrics.cardRadius)
            }
        }
        content.clipToOutline = true
        content.outlineProvider = card.outlineProvider
        card.addView(fill, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        card.addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // One row per enum entry, in enum order, so an option's index in options is also its row's
        // index in optionRows.
        optionRows = options.map { option ->
            OptionRow(context, option) { handle(option) }.also(content::addView)
        }
        galleryRow = optionRows[options.indexOf(ChatAttachmentOption.GALLERY)]
        gallery.alpha = 0f
        gallery.isEnabled = false
        content.addView(gallery)
        sendButton.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(ChatPalette.send)
        }
        sendButton.scaleType = ImageView.ScaleType.CENTER
        sendButton.setImageBitmap(Icons.arrowUp(Color.WHITE))
        sendButton.visibility = GONE
        sendButton.clipToOutline = true
        sendButton.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        sendButton.setOnClickListener { sendPicked() }
        sendCount.setTextColor(Color.WHITE)
        sendCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        sendCount.setTypeface(sendCount.typeface, Typeface.BOLD)
        sendCount.visibility = GONE
        content.addView(sendButton)
        content.addView(sendCount)

        dim.setOnClickListener { setPresented(false) }
        gallery.onNeedPermission = { onNeedPermission?.invoke() }
        gallery.onSelectionChanged = { count -> updateSendButton(count, animated = true) }
        gallery.onSheetTouch = { event -> processSheetTouch(event) }
        // The grid may scroll its own content only when the sheet has no rubber offset and is at
        // full height, within 1px; otherwise vertical drags are left for resizing the sheet.
        gallery.canScrollContent = {
            rubberY < 1f && galleryHeight >= galleryMaxHeight() - 1
        }
        // Returning true from this listener consumes the event, so while the sheet drag owns the
        // gesture the row does not see it as a tap; in compact mode it returns false and normal
        // clicks go through.
        galleryRow.setOnTouchListener { _, event ->
            if (!isGallery) false else processSheetTouch(event)
        }
    }

    fun onPermissionResult(granted: Boolean) = gallery.onPermissionResult(granted)

    fun setPresented(value: Boolean, animated: Boolean = true) {
        if (presented == value) return
        presented = value
        resetSheetGesture()
        if (value) {
            // True only when the menu is still visible with its scale spring running, meaning a
            // close animation is in progress and has not yet run finish.
            val captureStart = visibility == VISIBLE && card.spring(ViewProperty.SCALE).isRunning
            visibility = VISIBLE
            // Reopening while the close animation runs continues from the current frame.
            if (!captureStart) applyCardLayout(animated = false)
            // Without animation the card jumps to full scale and opacity and drops any hardware
            // layer used during scale animations.
            if (!animated) {
                card.springSnap(ViewProperty.ALPHA, 1f)
                card.springSnap(ViewProperty.SCALE, 1f)
                card.setLayerType(View.LAYER_TYPE_NONE, null)
                return
            }
            IosHaptics.impact(this, IosHaptics.Impact.LIGHT)
            // A fresh open starts the card at 20% scale and transparent, then staggers the rows
            // in; a reopen during close skips this and springs from the current frame.
            if (!captureStart) {
                card.springSnap(ViewProperty.SCALE, OPEN_FROM_SCALE)
                card.springSnap(ViewProperty.ALPHA, 0f)
                staggerRows()
            }
            card.scaleOnLayer(1f, OPEN_SPRING)
            card.springTo(ViewProperty.ALPHA, 1f, OPEN_FADE)
        } else {
            // Hides the view, restores compact state and reports dismissal; it runs only after the
            // close alpha spring reports it settled, or at once when not animated.
            val finish = {
                visibility = GONE
                resetGallery()
                applyCardLayout(animated = false)
                onDismiss?.invoke()
            }
            if (animated) {
                card.scaleOnLayer(CLOSE_TO_SCALE, CLOSE_SPRING)
                card.springTo(ViewProperty.ALPHA, 0f, CLOSE_SPRING) { settled ->
                    if (settled) finish()
                }
            } else {
                card.stopSprings()
                card.setLayerType(View.LAYER_TYPE_NONE, null)
                finish()
            }
        }
    }

    private fun staggerRows() {
        // Incrementing here makes any still-pending posts from an earlier stagger fail their
        // generation check.
        val generation = ++openGeneration
        val lift = AndroidUtilities.dpf(10f)
        optionRows.forEachIndexed { index, row ->
            val position = optionRows.lastIndex - index
            row.springSnap(ViewProperty.TRANSLATION_Y, lift * (position + 1))
            row.springSnap(ViewProperty.SCALE, ROW_FROM_SCALE)
            row.springSnap(ViewProperty.ALPHA, 0f)
            row.postDelayed(
                {
                    if (generation == openGeneration) {
                        row.springTo(ViewProperty.TRANSLATION_Y, 0f, ROW_SPRING)
                        row.scaleOnLayer(1f, ROW_SPRING)
                        row.springTo(ViewProperty.ALPHA, 1f, IosSpring.smooth)
                    }
                },
                IosAnimation.duration(position * ROW_STAGGER_MS),
            )
        }
    }

    /**
     * Called by the host whenever geometry changes; values are stored even while hidden so the
     * next open lays out with them.
     */
    fun applyLayout(width: Int, composerTop: Int, attachFrame: Rect, maxCardHeight: Int) {
        containerWidth = width
        this.attachFrame.set(attachFrame)
        this.composerTop = composerTop
        // The card is never allowed to be shorter than the compact card, whatever maximum the host
        // passes.
        this.maxCardHeight = maxOf(compactSize().second, maxCardHeight)
        if (!presented) return
        if (isGallery) galleryHeight = galleryHeight.coerceIn(galleryMinHeight(), galleryMaxHeight())
        // During a drag only the card frame is refreshed so contents keep their layout; while the
        // morph runs nothing is applied here and the morph keeps its stored endpoints.
        when {
            sheetDragging -> layoutCardFrame()
            !morph.isRunning -> applyCardLayout(animated = false)
        }
    }

    /**
     * The card is laid out manually by layoutCard, so here only the full-size dim overlay is
     * positioned.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        dim.layout(0, 0, right - left, bottom - top)
    }

    private fun handle(option: ChatAttachmentOption) {
        // The gallery row doubles as the drag handle; a committed swipe is not a tap.
        if (option == ChatAttachmentOption.GALLERY && sheetMoved) {
            resetSheetGesture()
            return
        }
        // Rows and options share indices, so this finds the tapped option's row for the selection
        // haptic.
        val selected = optionRows[options.indexOf(option)]
        IosHaptics.selection(selected)
        when (option) {
            ChatAttachmentOption.GALLERY -> setGalleryEnabled(!isGallery)
            ChatAttachmentOption.FILE -> {
                setPresented(false)
                onPickFile?.invoke()
            }
            ChatAttachmentOption.P2P -> {
                setPresented(false)
                // The menu closes first; the P2P callback runs only after PremiumStore.refresh
                // calls back and no denial is returned for "p2pFiles", otherwise a notice is shown
                // instead.
                PremiumStore.refresh {
                    val denial = PremiumStore.denial("p2pFiles")
                    if (denial != null) PremiumNotice.show(context, denial) else onP2P?.invoke()
                }
            }
            else -> setPresented(false)
        }
    }

    private fun setGalleryEnabled(enabled: Boolean) {
        if (isGallery == enabled) return
        isGallery = enabled
        resetSheetGesture()
        if (enabled) {
            gallery.prepare()
            gallery.scrollToTop()
            // The gallery opens at its minimum height and grows upward.
            galleryHeight = galleryMinHeight()
            settleRubber(0f)
        } else {
            // Leaving gallery mode drops any in-flight media loads by bumping the generation and
            // restores the send button to its idle state.
            mediaRequestGeneration++
            preparingMedia = false
            sendButton.isEnabled = true
            sendButton.springSnap(ViewProperty.ALPHA, 1f)
            gallery.clearSelection()
            galleryHeight = 0
        }

        // Capture row tops before the layout switch so visible rows can slide
        // from their old position.
        val oldTops = IntArray(optionRows.size) { optionRows[it].top }
        applyCardLayout(animated = true)
        optionRows.forEachIndexed { index, row ->
            val visible = !enabled || options[index] == ChatAttachmentOption.GALLERY
            row.isEnabled = visible
            if (visible) {
                row.visibility = View.VISIBLE
                row.springTo(ViewProperty.ALPHA, 1f, IosSpring.smooth)
                // Includes the current translation so a row already sliding continues from where
                // it is drawn. Example: old top 140, new top 12, translation 0 gives a shift of
                // 128, so the row starts 128px lower and springs up to its new slot.
                val shift = oldTops[index] - row.top + row.translationY
                if (shift != 0f) {
                    row.springSnap(ViewProperty.TRANSLATION_Y, shift)
                    row.springTo(ViewProperty.TRANSLATION_Y, 0f, MORPH_SPRING)
                }
            } else {
                // Hidden rows become INVISIBLE only if gallery mode is still on when the fade
                // settles, so toggling back quickly keeps them visible.
                row.springTo(ViewProperty.ALPHA, 0f, ROW_FADE) { settled ->
                    if (settled && isGallery) row.visibility = View.INVISIBLE
                }
            }
        }
        if (enabled) gallery.springTo(ViewProperty.ALPHA, 1f, IosSpring.smooth) else {
            gallery.springSnap(ViewProperty.ALPHA, 0f)
        }
    }

    /**
     * Restores the compact, closed state without animation; run when the menu finishes closing.
     */
    private fun resetGallery() {
        mediaRequestGeneration++
        preparingMedia = false
        sendButton.isEnabled = true
        morph.stop()
        isGallery = false
        galleryHeight = 0
        resetRubber()
        resetSheetGesture()
        gallery.clearSelection()
        gallery.springSnap(ViewProperty.ALPHA, 0f)
        gallery.isEnabled = false
        // Cancels stagger callbacks still queued from the last open so they cannot animate rows
        // after this reset.
        openGeneration++
        optionRows.forEach { row ->
            row.stopSprings()
            row.setLayerType(View.LAYER_TYPE_NONE, null)
            row.visibility = View.VISIBLE
            row.isEnabled = true
            row.springSnap(ViewProperty.ALPHA, 1f)
            row.springSnap(ViewProperty.SCALE, 1f)
            row.springSnap(ViewProperty.TRANSLATION_Y, 0f)
        }
        updateSendButton(0, animated = false)
    }

    private fun sendPicked() {
        // Ignores taps while a batch is loading or when nothing is selected.
        if (preparingMedia) return
        val assets = gallery.selectedAssets()
        if (assets.isEmpty()) return
        IosHaptics.impact(sendButton, IosHaptics.Impact.LIGHT)
        preparingMedia = true
        sendButton.isEnabled = false
        sendButton.springTo(ViewProperty.ALPHA, 0.55f, IosSpring.smooth)
        // The generation captured here lets each load callback tell whether the batch was
        // cancelled by leaving gallery mode, closing or another reset.
        val generation = ++mediaRequestGeneration
        // Results are stored by the asset's index so delivery keeps the selection order regardless
        // of the order loads complete.
        val results = arrayOfNulls<ChatPickedMedia>(assets.size)
        var remaining = assets.size
        assets.forEachIndexed { index, asset ->
            ChatMediaLibrary.loadFull(context, asset, 1600) { bitmap ->
                if (generation != mediaRequestGeneration || !presented || !isGallery) {
                    return@loadFull
                }
                // Index and nanoTime make the key distinct even when the same asset is sent twice.
                val key = "picked-gallery-${asset.id}-$index-${System.nanoTime()}"
                bitmap?.let { ChatPhotoStore.remember(it, key) }
                if (asset.isVideo) {
                    ChatPhotoStore.rememberVideoPosterSource(key, asset.uri)
                } else {
                    ChatPhotoStore.rememberSource(key, asset.uri)
                }
                // Width over height of the loaded bitmap; falls back to 1 when the bitmap is null
                // or its height is 1 or less.
                val ratio = bitmap?.takeIf { it.height > 1 }
                    ?.let { it.width.toFloat() / it.height.toFloat() }
                    ?: 1f
                results[index] = ChatPickedMedia(
                    key,
                    ratio,
                    asset.isVideo,
                    asset.durationSec,
                    asset.uri.toString().takeIf { asset.isVideo },
                )
                remaining--
                if (remaining == 0) {
                    preparingMedia = false
                    sendButton.isEnabled = true
                    sendButton.springTo(ViewProperty.ALPHA, 1f, IosSpring.smooth)
                    // Delivery is skipped when every slot is still null.
                    results.filterNotNull().takeIf(List<ChatPickedMedia>::isNotEmpty)
                        ?.let { onPickMedia?.invoke(it) }
                }
            }
        }
    }

    private fun updateSendButton(count: Int, animated: Boolean) {
        val previous = selectedCount
        selectedCount = count
        // Non-animated or compact updates snap the button to its resting scale and an alpha
        // matching the loading state, and set visibility directly.
        if (!animated || !isGallery) {
            sendButton.stopSprings()
            sendButton.springSnap(ViewProperty.SCALE, 1f)
            sendButton.springSnap(ViewProperty.ALPHA, if (preparingMedia) 0.55f else 1f)
            sendButton.visibility = if (count == 0) GONE else VISIBLE
        } else {
            // Animates only the transitions between zero and non-zero; changes between two
            // non-zero counts need no pop.
            if (count > 0 && previous == 0) {
                sendButton.iosPopIn(0.4f, IosSpring.bouncy)
            } else if (count == 0 && previous > 0) {
                sendButton.iosPopOut(0.4f)
            }
        }
        // The count badge appears only for two or more selected items.
        sendCount.visibility = if (count >= 2) VISIBLE else GONE
        if (count >= 2) sendCount.text = count.toString()
        // Relayout so the send button and count badge follow the new visibility.
        if (containerWidth > 0 && !morph.isRunning) applyCardLayout(animated = false)
        // A bounce marks growth of an already non-empty selection, such as 1 to 2, but not 0 to 1,
        // which already pops in.
        if (animated && count > previous && previous > 0) sendButton.iosBounce(0.10f)
    }

    /**
     * Returns width to height for the compact card. For example, with pad 12, row height 52 and
     * spacing 8, the height is 12 + 208 + 24 + 12 = 256.
     */
    private fun compactSize(): Pair<Int, Int> {
        val pad = ChatAttachmentMenuMetrics.pad
        val height = pad +
            ChatAttachmentMenuMetrics.rowHeight * 4 +
            ChatAttachmentMenuMetrics.rowSpacing * 3 +
            pad
        return (pad + ChatAttachmentMenuMetrics.rowWidth + pad) to height
    }

    private fun galleryWidth(): Int {
        val side = ChatAttachmentMenuMetrics.sideInset
        // Fills the container minus both side insets, but is never narrower than the compact card.
        return maxOf(compactSize().first, containerWidth - side * 2)
    }

    // Initial gallery height: the gallery row plus a little over two grid rows.
    private fun galleryMinHeight(): Int {
        val pad = ChatAttachmentMenuMetrics.pad
        // Width of the three-column grid after both pads and 6px of column gaps. Example: width
        // 360 and pad 12 give 330 and cells of 110; 2.18 rows take 243px, so with row height 52
        // and grid gap 8 the content is 52 + 12 + 8 + 243 = 315, and the minimum is 327 unless the
        // maximum is smaller.
        val gridWidth = galleryWidth() - pad * 2 - 2 * 3
        val cell = (gridWidth / 3f).toInt().coerceAtLeast(1)
        val visibleRows = 2.18f
        val initialContent =
            ChatAttachmentMenuMetrics.rowHeight + pad +
                ChatAttachmentMenuMetrics.gridGap +
                (visibleRows * cell + 3f).roundToInt()
        return min(initialContent + pad, galleryMaxHeight())
    }

    private fun galleryMaxHeight(): Int {
        return maxOf(compactSize().second, maxCardHeight)
    }

    /**
     * Returns width to height; in gallery mode the stored height is clamped to the current bounds,
     * since those change with the container.
     */
    private fun currentCardSize(): Pair<Int, Int> =
        if (isGallery) {
            galleryWidth() to galleryHeight.coerceIn(galleryMinHeight(), galleryMaxHeight())
        } else {
            compactSize()
        }

    /**
     * Shared handler for touches from both the gallery grid and the gallery row; returns true only
     * while it owns a sheet drag.
     */
    private fun processSheetTouch(event: MotionEvent): Boolean {
        if (!isGallery || !presented) return false
        when (event.actionMasked) {
            // Down never claims the gesture so taps and grid scrolling still work; it stops any
            // running snap-back so the finger catches the sheet where it is.
            MotionEvent.ACTION_DOWN -> {
                sheetDragging = false
                sheetMoved = false
                lastSheetRawY = event.rawY
                downSheetRawY = event.rawY
                card.spring(ViewProperty.TRANSLATION_Y).stop()
                obtainVelocity().clear()
                trackVelocity(event)
                return false
            }
            MotionEvent.ACTION_MOVE -> {
                trackVelocity(event)
                val fingerDelta = event.rawY - lastSheetRawY
                lastSheetRawY = event.rawY
                // Until the finger passes the touch slop and the direction calls for a resize,
                // moves are left to the child; once taken, the drag keeps ownership until up or
                // cancel.
                if (!sheetDragging) {
                    if (abs(event.rawY - downSheetRawY) <= touchSlop) return false
                    if (!shouldResizeSheet(fingerDelta)) return false
                    sheetDragging = true
                    sheetMoved = true
                    // Taking over also freezes any size morph, cancels the row's press feedback,
                    // stops the grid's scroll and keeps ancestors from stealing the gesture.
                    catchMorph()
                    galleryRow.press.cancel()
                    gallery.stopGridScroll()
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                dragSheetBy(fingerDelta)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                trackVelocity(event)
                // Velocity is in pixels per second, positive downward, measured in screen
                // coordinates.
                val velocity = obtainVelocity().apply { computeCurrentVelocity(1000) }.yVelocity
                recycleVelocity()
                parent?.requestDisallowInterceptTouchEvent(false)
                if (!sheetDragging) {
                    // A tap that caught the snap-back lets it finish from where it stopped.
                    settleRubber(velocity)
                    return false
                }
                sheetDragging = false
                settleSheet(velocity)
                return true
            }
        }
        return false
    }

    /**
     * Freezes a running morph and adopts the card's current on-screen height so the drag continues
     * from what is visible.
     */
    private fun catchMorph() {
        if (!morph.isRunning) return
        morph.stop()
        galleryHeight = card.height.coerceIn(galleryMinHeight(), galleryMaxHeight())
    }

    // Decides whether a vertical drag resizes the sheet instead of scrolling the grid.
    private fun shouldResizeSheet(fingerDelta: Float): Boolean {
        // Pulling down resizes only when the grid is at its top; pushing up resizes only while the
        // sheet is below full height, else the grid scrolls.
        if (rubberY > 1f) return true
        if (fingerDelta > 0f) return gallery.isAtTop()
        return galleryHeight < galleryMaxHeight()
    }

    /**
     * Uses this view's height, never below 1, as the rubber-band scale.
     */
    private fun rubberDimension() = maxOf(height, 1).toFloat()

    private fun dragSheetBy(delta: Float) {
        if (delta == 0f) return
        val dimension = rubberDimension()
        var remaining = delta
        // A downward move first shrinks the sheet toward its minimum, and only the leftover
        // becomes rubber-band offset. Example: height 500, minimum 327, move 200: the height drops
        // to 327 and the other 27px go into the band.
        if (remaining > 0f) {
            val availableShrink = (galleryHeight - galleryMinHeight()).toFloat()
            if (availableShrink > 0f && rubberY <= 0f) {
                val consumed = min(remaining, availableShrink)
                galleryHeight = (galleryHeight - consumed.roundToInt()).coerceAtLeast(galleryMinHeight())
                remaining -= consumed
                layoutCardFrame()
            }
            if (remaining > 0f) {
                // The current offset is mapped back to its unclamped finger distance, extended by
                // the leftover, then run through the rubber band again so resistance grows
                // smoothly.
                val unclamped = IosPhysics.rubberBandUnclamp(rubberY, 0f, 0f, dimension) + remaining
                card.springSnap(ViewProperty.TRANSLATION_Y, IosPhysics.rubberBand(unclamped, dimension))
            }
        } else {
            // An upward move first removes the rubber offset in unclamped units, then the
            // remainder grows the sheet up to its maximum.
            val available = -remaining
            if (rubberY > 0f) {
                // Unwind the rubber-band offset first; the rest grows the sheet.
                val boundary = IosPhysics.rubberBandUnclamp(rubberY, 0f, 0f, dimension)
                val returned = min(available, boundary)
                val pulled = IosPhysics.rubberBand(boundary - returned, dimension).coerceAtLeast(0f)
                card.springSnap(ViewProperty.TRANSLATION_Y, pulled)
                remaining = -(available - returned)
            }
            remaining = -remaining
            if (remaining > 0f) {
                val available = (galleryMaxHeight() - galleryHeight).toFloat()
                if (available > 0f) {
                    val consumed = min(remaining, available)
                    galleryHeight = (galleryHeight + consumed.roundToInt()).coerceAtMost(galleryMaxHeight())
                    layoutCardFrame()
                }
            }
        }
    }

    /**
     * Dismisses back to compact when pulled more than 96dp, or more than 24dp with a downward
     * speed above 1800dp/s.
     */
    private fun settleSheet(velocityY: Float) {
        val dismissDistance = AndroidUtilities.dpf(96f)
        val dismissVelocity = AndroidUtilities.dpf(1800f)
        if (rubberY > dismissDistance || (rubberY > AndroidUtilities.dpf(24f) && velocityY > dismissVelocity)) {
            settleRubber(velocityY)
            setGalleryEnabled(false)
            return
        }
        if (rubberY > 0f) settleRubber(velocityY)

        val minHeight = galleryMinHeight()
        val maxHeight = galleryMaxHeight()
        // An upward fling past 1100dp/s expands to full height and a downward one collapses to the
        // minimum; slower releases keep the dragged height.
        val fling = AndroidUtilities.dpf(1100f)
        val target = when {
            velocityY < -fling -> maxHeight
            velocityY > fling -> minHeight
            else -> galleryHeight
        }
        if (target != galleryHeight) {
            galleryHeight = target
            // Height velocity is the negated finger velocity, because moving the finger up makes
            // the sheet taller.
            applyCardLayout(animated = true, heightVelocity = -velocityY)
        } else {
            layoutCardFrame()
        }
    }

    private fun settleRubber(fingerVelocityY: Float) {
        val position = rubberY
        // Nothing to do when there is no offset and no snap-back is running; a running spring is
        // retargeted so a tap that caught it resumes.
        if (position <= 0f && !card.spring(ViewProperty.TRANSLATION_Y).isRunning) return
        val dimension = rubberDimension()
        val unclamped = IosPhysics.rubberBandUnclamp(position, 0f, 0f, dimension)
        // Scales finger velocity by the slope of the rubber-band curve at the current stretch. At
        // zero stretch the slope is 0.55, so a 1000px/s release starts the spring at 550px/s.
        val derivative = 0.55f / ((1f + unclamped * 0.55f / dimension).let { it * it })
        val initialTrackVelocity = fingerVelocityY * derivative
        val needed = -position
        val snap = IosSpring.snapBack
        card.springTo(
            ViewProperty.TRANSLATION_Y,
            0f,
            snap,
            snap.arrivalVelocity(initialTrackVelocity, needed),
        )
    }

    private fun resetSheetGesture() {
        // A press is cancelled only when a drag was underway, since a plain tap should keep its
        // press feedback.
        if (sheetDragging) galleryRow.press.cancel()
        sheetDragging = false
        sheetMoved = false
        recycleVelocity()
        parent?.requestDisallowInterceptTouchEvent(false)
    }

    /**
     * Resizes and repositions the card without relaying rows or the gallery; only the send button
     * is re-pinned.
     */
    private fun layoutCardFrame() {
        val currentSize = currentCardSize()
        layoutCard(currentSize.first, currentSize.second, layoutContents = false)
    }

    private fun resetRubber() = card.springSnap(ViewProperty.TRANSLATION_Y, 0f)

    private fun trackVelocity(event: MotionEvent) {
        // Track a copy in raw screen coordinates, since the sheet moves under the finger.
        val copy = MotionEvent.obtain(event).apply { setLocation(event.rawX, event.rawY) }
        obtainVelocity().addMovement(copy)
        copy.recycle()
    }

    /**
     * Creates the tracker lazily; recycleVelocity releases it and clears the field so the next
     * gesture gets a new one.
     */
    private fun obtainVelocity(): VelocityTracker = velocityTracker ?: VelocityTracker.obtain().also {
        velocityTracker = it
    }

    private fun recycleVelocity() {
        velocityTracker?.recycle()
        velocityTracker = null
    }

    private fun applyCardLayout(
        animated: Boolean,
        heightVelocity: Float = morphHeightVelocity(),
    ) {
        val target = currentCardSize()
        // Snaps instead of animating before the first layout, when either this view or the card
        // still has no width.
        if (!animated || width <= 0 || card.width <= 0) {
            morph.stop()
            layoutCard(target.first, target.second)
            return
        }
        val fromW = card.width
        val fromH = card.height
        if (fromW == target.first && fromH == target.second) {
            morph.stop()
            layoutCard(target.first, target.second)
            return
        }
        morphFromW = fromW
        morphFromH = fromH
        morphToW = target.first
        morphToH = target.second
        // The pixel velocity is divided by the height distance to get velocity in morph progress
        // units. Example: 2000px/s over a 400px change gives 5 per second before arrivalVelocity
        // adjusts it.
        val distance = (morphToH - morphFromH).toFloat()
        val range = if (abs(distance) >= 1f) {
            MORPH_SPRING.arrivalVelocity(heightVelocity / distance, 1f)
        } else {
            0f
        }
        // The morph restarts at 0 from the card's current size, so the animation always begins at
        // what is on screen.
        morph.snapTo(0f)
        morph.animateTo(1f, velocity = range)
    }

    /**
     * Converts progress velocity back to pixels per second of height change; 0 when idle.
     */
    private fun morphHeightVelocity(): Float =
        if (morph.isRunning) morph.velocity * (morphToH - morphFromH) else 0f

    private fun layoutCard(cardW: Int, cardH: Int, layoutContents: Boolean = true) {
        // Sizes are at least 1px so measure specs and the outline never get a zero size.
        val width = cardW.coerceAtLeast(1)
        val height = cardH.coerceAtLeast(1)
        // Compact mode stays aligned with the attach button; gallery mode spans
        // the container width.
        val left = if (isGallery) {
            ChatAttachmentMenuMetrics.sideInset
        } else {
            max(ChatAttachmentMenuMetrics.sideInset, attachFrame.left)
        }
        // The card's bottom stays 10dp above the composer, so any height change moves its top
        // edge.
        val top = composerTop - AndroidUtilities.dp(10f) - height
        val widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
        val heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        fill.measure(widthSpec, heightSpec)
        content.measure(widthSpec, heightSpec)
        card.measure(widthSpec, heightSpec)
        fill.layout(0, 0, width, height)
        content.layout(0, 0, width, height)
        card.layout(left, top, left + width, top + height)
        // Scaling pivots on the attach button's horizontal center, clamped inside the card, and on
        // the card's bottom edge, so open and close animations grow from the button.
        card.pivotX = (attachFrame.exactCenterX() - left).coerceIn(0f, width.toFloat())
        card.pivotY = height.toFloat()
        if (layoutContents) layoutCardContents(width, height) else pinSendButton(width, height)
        // Outlines depend on size, so both are refreshed after every layout for the rounded clip
        // to follow.
        card.invalidateOutline()
        content.invalidateOutline()
    }

    /**
     * Keeps the send button and badge in the bottom-right corner during frame-only layouts; does
     * nothing in compact mode or when the button is not visible.
     */
    private fun pinSendButton(width: Int, height: Int) {
        if (!isGallery || sendButton.visibility != VISIBLE) return
        val pad = ChatAttachmentMenuMetrics.pad
        val size = ChatAttachmentMenuMetrics.sendSize
        val right = width - pad
        val bottom = height - pad
        sendButton.layout(right - size, bottom - size, right, bottom)
        if (sendCount.visibility == VISIBLE) {
            // The badge is at least 12dp wide and grows with its text, overlapping the button's
            // top-right corner by 2dp.
            val textWidth = max(
                AndroidUtilities.dp(12f),
                sendCount.paint.measureText(sendCount.text.toString()).roundToInt(),
            )
            val textHeight = AndroidUtilities.dp(16f)
            sendCount.layout(
                sendButton.right - textWidth - AndroidUtilities.dp(2f), sendButton.top - AndroidUtilities.dp(2f),
                sendButton.right - AndroidUtilities.dp(2f), sendButton.top - AndroidUtilities.dp(2f) + textHeight,
            )
        }
    }

    private fun layoutCardContents(width: Int, height: Int) {
        val pad = ChatAttachmentMenuMetrics.pad
        val rowWidth = width - pad * 2
        val rowHeight = ChatAttachmentMenuMetrics.rowHeight
        var y = pad
        options.forEachIndexed { index, option ->
            val row = optionRows[index]
            // In gallery mode only the gallery row takes part in the stack; the others keep their
            // compact slots so they fade out where they were.
            val full = !isGallery || option == ChatAttachmentOption.GALLERY
            row.measure(
                MeasureSpec.makeMeasureSpec(rowWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY),
            )
            if (full) {
                row.layout(pad, y, pad + rowWidth, y + rowHeight)
                // Stacked rows are separated by the grid gap in gallery mode and by the row
                // spacing in compact mode.
                y += rowHeight + if (isGallery) ChatAttachmentMenuMetrics.gridGap
                else ChatAttachmentMenuMetrics.rowSpacing
            } else {
                val packedY = pad + index * (rowHeight + ChatAttachmentMenuMetrics.rowSpacing)
                row.layout(pad, packedY, pad + rowWidth, packedY + rowHeight)
            }
        }

        if (isGallery) {
            // The gallery is sized for whichever is taller, the current card or the maximum card,
            // and the content outline clips the excess. Example: maximum 600, y 76, pad 12 gives
            // 512 even while the card is shorter.
            val galleryHeight = max(
                max(0, height - y - pad),
                max(0, galleryMaxHeight() - y - pad),
            )
            gallery.isEnabled = true
            gallery.measure(
                MeasureSpec.makeMeasureSpec(rowWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(galleryHeight, MeasureSpec.EXACTLY),
            )
            gallery.layout(pad, y, pad + rowWidth, y + galleryHeight)
            val size = ChatAttachmentMenuMetrics.sendSize
            sendButton.measure(
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
            )
            val right = width - pad
            val bottom = height - pad
            // The send button stays pinned to the card's bottom-right corner.
            sendButton.layout(right - size, bottom - size, right, bottom)
            // Pivot at the center so pop and bounce scale the button in place.
            sendButton.pivotX = size / 2f
            sendButton.pivotY = size / 2f
            val textWidth = max(
                AndroidUtilities.dp(12f),
                sendCount.paint.measureText(sendCount.text.toString()).roundToInt(),
            )
            val textHeight = AndroidUtilities.dp(16f)
            sendCount.layout(
                sendButton.right - textWidth - AndroidUtilities.dp(2f), sendButton.top - AndroidUtilities.dp(2f),
                sendButton.right - AndroidUtilities.dp(2f), sendButton.top - AndroidUtilities.dp(2f) + textHeight,
            )
        } else {
            // Collapse the gallery-only views in compact mode.
            gallery.isEnabled = false
            // Zero-size layouts keep hidden gallery views from taking space or touches in compact
            // mode.
            gallery.layout(0, 0, 0, 0)
            sendButton.visibility = GONE
            sendCount.visibility = GONE
            sendButton.layout(0, 0, 0, 0)
            sendCount.layout(0, 0, 0, 0)
        }
    }

    /**
     * A white rounded row with a colored circular icon and a title, forwarding clicks to the given
     * lambda.
     */
    private class OptionRow(
        context: Context,
        option: ChatAttachmentOption,
        onClick: () -> Unit,
    ) : FrameLayout(context) {
        /**
         * Exposed so the sheet drag can cancel this row's press feedback when a drag takes over.
         */
        val press = IosPressFeedback(this)

        init {
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = ChatAttachmentMenuMetrics.rowRadius
            }
            val iconView = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(option.color)
                }
                setImageBitmap(option.icon(Color.WHITE))
            }
            val label = TextView(context).apply {
                text = option.title
                setTextColor(0xE6000000.toInt())
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                gravity = Gravity.CENTER_VERTICAL
            }
            addView(
                iconView, LayoutParams(ChatAttachmentMenuMetrics.badge, ChatAttachmentMenuMetrics.badge).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    leftMargin = ChatAttachmentMenuMetrics.badgeLeading
                },
            )
            addView(
                label,
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
                    leftMargin = ChatAttachmentMenuMetrics.titleLeading
                },
            )
            setOnClickListener { onClick() }
        }

        /**
         * Press feedback follows touches only while the row is enabled; events are always passed
         * on to the normal dispatch so clicks still work.
         */
        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            if (isEnabled) press.onTouch(event)
            return super.dispatchTouchEvent(event)
        }
    }

    private companion object {
        /**
         * Scales are fractions of full size; the stagger step is in milliseconds per row.
         */
        const val OPEN_FROM_SCALE = 0.20f
        const val CLOSE_TO_SCALE = 0.60f
        const val ROW_FROM_SCALE = 0.86f
        const val ROW_STAGGER_MS = 24L
        const val SEND_HIDDEN_SCALE = 0.4f
        val OPEN_SPRING = Spring.of(0.44f, 0.74f)
        val OPEN_FADE = Spring.of(0.18f, 1f)
        val CLOSE_SPRING = Spring.of(0.26f, 1f)
        val ROW_SPRING = Spring.of(0.40f, 0.72f)
        val ROW_FADE = Spring.of(0.20f, 1f)
        /**
         * The same spring drives the card size morph and the row slides when switching modes.
         */
        val MORPH_SPRING = IosSpring.sheetFling
    }
}
