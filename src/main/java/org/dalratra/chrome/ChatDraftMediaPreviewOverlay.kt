/*
 * Shows a picked draft photo or video as a floating card that grows out of its thumbnail tile over
 * a dimmed backdrop, with a Delete pill under it and, for videos, playback and sound controls.
 * show binds the media, and presentIfReady waits until both this overlay and the tile have a size.
 * It then records the tile's rect as origin, computes a target rect and springs the transition
 * from 0 to 1, and every frame runs applyTransform to interpolate the card's bounds and corner
 * radius and re-place the controls. The prepared and dismissing flags gate layout, late bitmap
 * loads and the delayed Delete entrance. dismiss either collapses back to the tile or fades out,
 * and finish then resets all state.
 */
package org.dalratra.chrome

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import java.util.Locale
import org.dalratra.anim.IosAnimation
import org.dalratra.anim.IosSpring
import org.dalratra.anim.effects.iosPress
import org.dalratra.anim.haptics.IosHaptics
import org.dalratra.anim.spring.Spring
import org.dalratra.anim.spring.SpringAnimator
import org.dalratra.anim.spring.ViewProperty
import org.dalratra.anim.spring.springSnap
import org.dalratra.anim.spring.springTo
import org.dalratra.media.ChatPhotoStore
import org.dalratra.media.ChatVideoPreviewView
import org.dalratra.model.ChatPickedMedia
import org.dalratra.theme.ChatPalette
import org.dalratra.theme.Icons
import org.dalratra.util.AndroidUtilities
import org.dalratra.util.AndroidUtilities.dp
import org.dalratra.util.AndroidUtilities.dpf

/**
 * Starts GONE and is shown only between show and finish; apart from the dim view, its children are
 * placed by hand in onLayout helpers rather than by FrameLayout's LayoutParams.
 */
class ChatDraftMediaPreviewOverlay(context: Context) : FrameLayout(context) {
    /**
     * Null while hidden; async loads compare its imageKey to drop results for an item that is no
     * longer shown.
     */
    private var item: ChatPickedMedia? = null
    /**
     * Read again by captureOrigin before presenting, on each prepared layout and before a
     * collapse, so a tile that moved is still matched.
     */
    private var originTile: View? = null
    /**
     * Cleared by finish, so the Delete click copies it before dismissing.
     */
    private var deleteAction: (() -> Unit)? = null
    /**
     * Receives true when the card is presented and when Delete is tapped; finish sends false only
     * after a collapse back to the tile.
     */
    var onHostHidden: ((imageKey: String, hidden: Boolean) -> Unit)? = null
    /**
     * True from the start of dismiss until finish; it blocks re-entry, late presentation, the
     * Delete entrance, video start and alpha syncing of controls.
     */
    private var dismissing = false
    /**
     * Lowest allowed top edge of the card in pixels, used by targetRect.
     */
    var topGuard: Int = dp(56f)

    /**
     * Full-size backdrop whose alpha springs 0 to 1 on present; tapping it collapses the card.
     */
    private val dim = View(context).apply {
        setBackgroundColor(ChatPalette.contextDim)
    }
    /**
     * The card itself; its outline reads cardRadius each time it is computed, so applyTransform
     * calls invalidateOutline whenever the radius changes.
     */
    private val mediaHost = FrameLayout(context).apply {
        clipChildren = true
        clipToOutline = true
        elevation = dpf(18f)
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, cardRadius)
            }
        }
    }
    private val photo = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val video = ChatVideoPreviewView(context)
    /**
     * Centered on the card and visible only while the video is paused. Its Z (elevation plus
     * translationZ) is above the card's 18dp elevation, so it draws over the card.
     */
    private val playMark = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER
        background = controlCircle(-0x4CE3E3E2)
        setImageBitmap(Icons.play(Color.WHITE, 18f))
        visibility = View.GONE
        elevation = dpf(10f)
        translationZ = dpf(36f)
    }
    /**
     * Mute toggle pinned to the card's top-right corner while a video preview is active.
     */
    private val sound = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER
        background = controlCircle(-0x33E3E3E2)
        setPadding(dp(7f), dp(7f), dp(7f), dp(7f))
        visibility = View.GONE
        elevation = dpf(10f)
        translationZ = dpf(36f)
        isClickable = true
    }
    /**
     * Elapsed-time pill placed just left of the sound button and vertically centered on it.
     */
    private val elapsed = TextView(context).apply {
        setTextColor(Color.WHITE)
        textSize = 12f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        includeFontPadding = false
        gravity = Gravity.CENTER
        background = GradientDrawable().apply {
            setColor(-0x33E3E3E2)
            cornerRadius = dpf(12f)
        }
        setPadding(dp(8f), dp(4f), dp(8f), dp(4f))
        visibility = View.GONE
        elevation = dpf(10f)
        translationZ = dpf(36f)
        text = "0:00"
    }
    /**
     * Pill placed under the target rect; it enters after a delay by springing scale and alpha from
     * a hidden state.
     */
    private val delete = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        elevation = dpf(12f)
        background = GradientDrawable().apply {
            setColor(ChatPalette.contextBackground)
            cornerRadius = DELETE_H / 2f
        }
        addView(ImageView(context).apply {
            setImageBitmap(Icons.trash(ChatPalette.contextDestructive, 16f))
        }, LinearLayout.LayoutParams(dp(18f), dp(18f)))
        addView(TextView(context).apply {
            // Chooses the Russian label only when the default locale's language starts with "ru".
            text = if (Locale.getDefault().language.startsWith("ru")) "Удалить" else "Delete"
            setTextColor(ChatPalette.contextDestructive)
            textSize = 16f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            includeFontPadding = false
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { marginStart = dp(8f) })
        setPadding(dp(22f), 0, dp(26f), 0)
    }

    /**
     * Tile bounds in this overlay's own coordinates; the transition interpolates from here.
     */
    private var origin = RectF()
    private var target = RectF()
    /**
     * Moves from TILE_RADIUS to CARD_RADIUS with the transition.
     */
    private var cardRadius = CARD_RADIUS
    /**
     * Last transition value, reused when onLayout or a late bitmap load has to re-place the card
     * mid-animation.
     */
    private var progress = 0f
    /**
     * Set only once origin and target are valid; until then transition frames store progress but
     * move nothing.
     */
    private var prepared = false
    private val controls = listOf(sound, elapsed, playMark)
    /**
     * Each frame stores the value; snapTo(0f) in show runs while prepared is false, so it does not
     * lay out a stale card.
     */
    private val transition = SpringAnimator(0f, EXPAND, TRANSITION_REST) { progress = it; if (prepared) applyTransform(it) }
    /**
     * Posted after presentation; it does nothing if a dismiss has already begun.
     */
    private val deleteEntrance = Runnable {
        if (!dismissing) {
            delete.springTo(ViewProperty.SCALE, 1f, IosSpring.menu)
            delete.springTo(ViewProperty.ALPHA, 1f, IosSpring.smooth)
        }
    }

    init {
        visibility = View.GONE
        clipChildren = false
        clipToPadding = false
        // High elevation and translationZ lift the overlay above sibling views of its parent.
        elevation = dpf(52f)
        translationZ = dpf(52f)
        // Opts the card and Delete pill out of forced dark mode, which exists only from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            delete.isForceDarkAllowed = false
            mediaHost.isForceDarkAllowed = false
        }
        addView(dim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        video.clipToOutline = false
        mediaHost.addView(photo, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        mediaHost.addView(video, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(mediaHost)
        addView(delete, LayoutParams(LayoutParams.WRAP_CONTENT, DELETE_H))
        addView(playMark, LayoutParams(PLAY, PLAY))
        addView(sound, LayoutParams(SOUND, SOUND))
        addView(elapsed, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        video.onMutedChanged = { refreshSoundIcon() }
        // Re-laying the controls keeps the pill's right edge against the sound button when the
        // text width changes, such as from "9:59" to "10:00".
        video.onElapsedChanged = { text ->
            if (elapsed.text.toString() != text) {
                elapsed.text = text
                if (elapsed.isVisible && prepared) layoutVideoControls()
            }
        }
        dim.setOnClickListener { dismiss() }
        video.setOnClickListener { togglePlayback() }
        playMark.setOnClickListener { togglePlayback() }
        sound.setOnClickListener { toggleSound() }
        // The tile stays hidden, and the card fades instead of collapsing, with restoreTile false,
        // so the deleted item is not shown again before onDelete runs after finish.
        delete.setOnClickListener {
            val action = deleteAction
            item?.imageKey?.let { onHostHidden?.invoke(it, true) }
            dismiss(collapseToOrigin = false) { action?.invoke() }
        }
        delete.iosPress()
        // Consumes taps so they do not reach views under the overlay.
        isClickable = true
    }

    /**
     * Resets all flags and spring values left from any earlier run before binding new media.
     * Presentation starts at once if this view already has a size; otherwise it is posted, and
     * onLayout also retries.
     */
    fun show(media: ChatPickedMedia, tile: View, onDelete: () -> Unit) {
        item = media
        originTile = tile
        deleteAction = onDelete
        dismissing = false
        prepared = false
        transition.snapTo(0f)
        removeCallbacks(deleteEntrance)
        isVisible = true
        bindMedia(media)
        // Alphas and transforms are snapped back because a prior fade-out or finish may have left
        // them at other values.
        dim.springSnap(ViewProperty.ALPHA, 0f)
        delete.springSnap(ViewProperty.ALPHA, 0f)
        delete.springSnap(ViewProperty.SCALE, DELETE_HIDDEN_SCALE)
        mediaHost.springSnap(ViewProperty.ALPHA, 1f)
        mediaHost.translationX = 0f
        mediaHost.translationY = 0f
        mediaHost.scaleX = 1f
        mediaHost.scaleY = 1f
        controls.forEach { it.springSnap(ViewProperty.ALPHA, 1f) }
        (parent as? View)?.requestLayout()
        if (hostWidth() > 0 && hostHeight() > 0) presentIfReady() else post { presentIfReady() }
    }

    fun dismiss(onComplete: (() -> Unit)? = null) {
        dismiss(collapseToOrigin = true, onComplete = onComplete)
    }

    /**
     * Ignored while hidden or already dismissing. Controls and backdrop fade on their own springs
     * while the card either shrinks back to the tile or fades in place.
     */
    fun dismiss(collapseToOrigin: Boolean, onComplete: (() -> Unit)? = null) {
        if (!isVisible || dismissing) return
        dismissing = true
        removeCallbacks(deleteEntrance)
        dim.springTo(ViewProperty.ALPHA, 0f, FADE_OUT)
        delete.springTo(ViewProperty.ALPHA, 0f, FADE_OUT)
        delete.springTo(ViewProperty.SCALE, DELETE_EXIT_SCALE, FADE_OUT)
        controls.forEach { view ->
            view.springTo(ViewProperty.ALPHA, 0f, CONTROLS_FADE)
        }
        if (collapseToOrigin) {
            // The tile may have scrolled since presentation, so its position is read again before
            // collapsing.
            captureOrigin()
            transition.animateTo(0f, COLLAPSE) { if (it) finish(onComplete, restoreTile = true) }
        } else {
            transition.stop()
            mediaHost.springTo(ViewProperty.ALPHA, 0f, FADE_OUT) {
                if (it) {
                    mediaHost.springSnap(ViewProperty.ALPHA, 1f)
                    finish(onComplete, restoreTile = false)
                }
            }
        }
    }

    fun isShowing(): Boolean = isVisible
    fun hasVideoPreview(): Boolean = item?.isVideo == true && video.isVisible
    /**
     * Returns true only when a video preview is visible and the muted state actually changed.
     */
    fun setMutedIfChanged(muted: Boolean): Boolean {
        if (!hasVideoPreview() || video.isMuted == muted) return false
        video.setMuted(muted)
        refreshSoundIcon()
        return true
    }

    /**
     * dismiss only starts an animation, while the video is released at once.
     */
    fun onHostStop() {
        if (isVisible) dismiss()
        video.releaseForHostStop()
    }

    /**
     * super.onLayout is not called; only dim is sized here, and the card, pill and controls are
     * placed by the helpers. Before preparation this retries presentation; after it, origin and
     * target are recomputed for the new size and the current progress is applied again.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        dim.layout(0, 0, right - left, bottom - top)
        if (!isVisible || item == null || hostWidth() <= 0) return
        if (!prepared && !dismissing) {
            presentIfReady()
        } else if (prepared) {
            captureOrigin()
            val nextTarget = targetRect(resolvedAspect())
            if (nextTarget != target) {
                target = nextTarget
                layoutCard()
            }
            applyTransform(progress)
        }
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(deleteEntrance)
        // Jumps the transition to its end so it does not stay mid-flight while detached.
        transition.skipToEnd()
        video.releaseForHostStop()
        super.onDetachedFromWindow()
    }

    /**
     * Returns without setting prepared when the overlay or tile has no usable size (under 2 px),
     * so a later layout or post can try again. Otherwise it hides the tile, places the pill,
     * starts the card at the tile's rect and springs it open; video starts only if expansion
     * completes while not dismissing.
     */
    private fun presentIfReady() {
        val media = item ?: return
        if (prepared || !isVisible || dismissing || hostWidth() <= 0 || hostHeight() <= 0) return
        captureOrigin()
        if (origin.width() < 2f || origin.height() < 2f) return
        target = targetRect(resolvedAspect())
        prepared = true
        media.imageKey?.let { onHostHidden?.invoke(it, true) }
        layoutCard()
        applyTransform(0f)
        transition.animateTo(1f, EXPAND) { done -> if (done && !dismissing) startVideo(media) }
        dim.springTo(ViewProperty.ALPHA, 1f, IosSpring.smooth)
        postDelayed(deleteEntrance, IosAnimation.duration(80L))
        IosHaptics.impact(this, IosHaptics.Impact.MEDIUM)
    }

    /**
     * Shows any cached bitmap at once. The video stays hidden and its controls off until
     * startVideo runs after expansion.
     */
    private fun bindMedia(media: ChatPickedMedia) {
        val cached = ChatPhotoStore.getCached(media.imageKey)
        photo.setImageBitmap(cached)
        // Low-resolution thumbnails are replaced by a display-sized load.
        if (cached == null || maxOf(cached.width, cached.height) < 400) {
            ChatPhotoStore.load(media.imageKey, AndroidUtilities.displaySize.x) { bitmap ->
                if (item?.imageKey == media.imageKey && bitmap != null) {
                    photo.setImageBitmap(bitmap)
                    if (prepared && !dismissing) {
                        target = targetRect(bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1))
                        layoutCard()
                        applyTransform(progress)
                    }
                }
            }
        }
        video.visibility = View.GONE
        video.releaseForHostStop()
        photo.visibility = View.VISIBLE
        hideVideoControls()
    }

    /**
     * Photos release any video and hide the controls. For videos the URI falls back to the one the
     * store derives from imageKey.
     */
    private fun startVideo(media: ChatPickedMedia) {
        if (!media.isVideo) {
            video.visibility = View.GONE
            video.releaseForHostStop()
            hideVideoControls()
            return
        }
        val uri = media.videoUri ?: ChatPhotoStore.videoUri(media.imageKey)?.toString()
        video.visibility = View.VISIBLE
        // The card was laid out by hand in applyTransform, so the video view is measured and laid
        // out to its size directly before it is given a source.
        val width = mediaHost.width.coerceAtLeast(1)
        val height = mediaHost.height.coerceAtLeast(1)
        video.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        )
        video.layout(0, 0, width, height)
        video.apply(null, uri, media.imageKey, "", ChatVideoPreviewView.preferMuted)
        video.setPreviewActive(true)
        sound.visibility = View.VISIBLE
        elapsed.visibility = View.VISIBLE
        elapsed.text = video.elapsedText()
        // The play mark stays hidden when the video starts, and togglePlayback shows it after a
        // pause.
        playMark.visibility = View.GONE
        refreshSoundIcon()
        layoutVideoControls()
    }

    private fun togglePlayback() {
        val media = item ?: return
        if (!media.isVideo || video.visibility != View.VISIBLE) return
        // togglePlayback returns the new playing state, and the play mark is shown only while
        // paused.
        val playing = video.togglePlayback()
        playMark.visibility = if (playing) View.GONE else View.VISIBLE
        layoutVideoControls()
        IosHaptics.selection(video)
    }

    private fun toggleSound() {
        val media = item ?: return
        if (!media.isVideo || video.visibility != View.VISIBLE) return
        video.setMuted(!video.isMuted)
        refreshSoundIcon()
        IosHaptics.selection(sound)
    }

    private fun refreshSoundIcon() {
        sound.setImageBitmap(
            if (video.isMuted) Icons.speakerSlash(Color.WHITE, 15f)
            else Icons.speaker(Color.WHITE, 15f)
        )
    }

    private fun hideVideoControls() {
        sound.visibility = View.GONE
        elapsed.visibility = View.GONE
        playMark.visibility = View.GONE
    }

    /**
     * Controls are siblings of the card, not children. They are placed from the card's laid-out
     * bounds and then copy its transform. With SOUND 30dp and SOUND_INSET 10dp, sound spans
     * right-40dp to right-10dp and top+10dp to top+40dp, and a 22dp-high pill sits at top+14dp.
     */
    private fun layoutVideoControls() {
        if (!sound.isVisible && !playMark.isVisible && !elapsed.isVisible) return
        if (sound.isVisible) {
            sound.measure(
                View.MeasureSpec.makeMeasureSpec(SOUND, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(SOUND, View.MeasureSpec.EXACTLY)
            )
            val left = mediaHost.right - SOUND_INSET - SOUND
            val top = mediaHost.top + SOUND_INSET
            sound.layout(left, top, left + SOUND, top + SOUND)
            sound.attachToCard()
        }
        if (elapsed.isVisible) {
            elapsed.measure(
                View.MeasureSpec.makeMeasureSpec(dp(72f), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(SOUND, View.MeasureSpec.AT_MOST)
            )
            val height = elapsed.measuredHeight.coerceAtLeast(dp(22f))
            val width = elapsed.measuredWidth
            val right = if (sound.isVisible) sound.left - dp(6f) else mediaHost.right - SOUND_INSET
            val top = mediaHost.top + SOUND_INSET + (SOUND - height) / 2
            elapsed.layout(right - width, top, right, top + height)
            elapsed.attachToCard()
        }
        if (playMark.isVisible) {
            playMark.measure(
                View.MeasureSpec.makeMeasureSpec(PLAY, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(PLAY, View.MeasureSpec.EXACTLY)
            )
            val left = mediaHost.left + (mediaHost.width - PLAY) / 2
            val top = mediaHost.top + (mediaHost.height - PLAY) / 2
            playMark.layout(left, top, left + PLAY, top + PLAY)
            playMark.attachToCard()
        }
    }

    // Makes a control follow the card's pivot, scale, translation and alpha.
    private fun View.attachToCard() {
        // The card's pivot is converted into the control's own coordinates, so it scales about the
        // same point. For example, card left 100, card pivotX 150 and control left 230 give pivotX
        // 20.
        pivotX = mediaHost.left + mediaHost.pivotX - left
        pivotY = mediaHost.top + mediaHost.pivotY - top
        scaleX = mediaHost.scaleX
        scaleY = mediaHost.scaleY
        translationX = mediaHost.translationX
        translationY = mediaHost.translationY
        // While dismissing, controls run their own fade spring, so the card's alpha is not copied
        // over it.
        if (!dismissing) alpha = mediaHost.alpha
    }

    /**
     * Prefers the cached bitmap's ratio, then media.aspect, then 1. The height guard skips bitmaps
     * 1 px tall, and the result is clamped to 0.38..2.6.
     */
    private fun resolvedAspect(): Float {
        val media = item
        val key = media?.imageKey
        val cached = if (media == null || key == null) null else ChatPhotoStore.getCached(key)
        val cachedAspect = cached?.takeIf { it.height > 1 }?.let { it.width.toFloat() / it.height }
        val raw = cachedAspect ?: media?.aspect ?: 1f
        return raw.coerceIn(0.38f, 2.6f)
    }

    /**
     * The card is placed every frame by applyTransform, so only the Delete pill needs placing when
     * the target changes.
     */
    private fun layoutCard() {
        layoutDelete()
    }

    /**
     * Interpolates each edge linearly. With origin left 20, target left 60 and value 0.5, the left
     * edge is 40. The card is laid out at integer bounds with scale 1, so it grows by real size,
     * and the fraction goes into translation. Width and height stay at least 1 px.
     */
    private fun applyTransform(value: Float) {
        val left = lerp(origin.left, target.left, value)
        val top = lerp(origin.top, target.top, value)
        val right = lerp(origin.right, target.right, value)
        val bottom = lerp(origin.bottom, target.bottom, value)
        val width = (right - left).toInt().coerceAtLeast(1)
        val height = (bottom - top).toInt().coerceAtLeast(1)
        mediaHost.pivotX = width / 2f
        mediaHost.pivotY = height / 2f
        mediaHost.scaleX = 1f
        mediaHost.scaleY = 1f
        // Sub-pixel remainder of the interpolated position goes into translation.
        mediaHost.translationX = left - left.toInt()
        mediaHost.translationY = top - top.toInt()
        mediaHost.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        )
        mediaHost.layout(left.toInt(), top.toInt(), left.toInt() + width, top.toInt() + height)
        // Corner radius goes from 14dp at the tile to 18dp on the open card.
        val nextRadius = lerp(TILE_RADIUS, CARD_RADIUS, value).coerceAtLeast(0f)
        if (cardRadius != nextRadius) {
            cardRadius = nextRadius
            mediaHost.invalidateOutline()
        }
        layoutVideoControls()
    }

    /**
     * Matches the card's target width but is never narrower than 148dp. It is centered under the
     * card 8dp below its bottom, with its pivot at top center so the scale springs grow downward.
     */
    private fun layoutDelete() {
        val width = target.width().toInt().coerceAtLeast(dp(148f))
        delete.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(DELETE_H, View.MeasureSpec.EXACTLY)
        )
        val left = target.centerX() - width / 2f
        val top = target.bottom + dpf(8f)
        delete.layout(left.toInt(), top.toInt(), left.toInt() + width, top.toInt() + DELETE_H)
        delete.pivotX = width / 2f
        delete.pivotY = 0f
    }

    /**
     * Centers the card horizontally on the tile and clamps it within 12dp side margins. When the
     * card is wider than the space, the upper bound collapses to the margin.
     */
    private fun targetRect(aspect: Float): RectF {
        val side = dpf(12f)
        val gap = dpf(8f)
        val width = hostWidth().toFloat()
        val height = hostHeight().toFloat()
        val size = previewSize(width, height, aspect)
        val left = (origin.centerX() - size.first / 2f)
            .coerceIn(side, (width - side - size.first).coerceAtLeast(side))
        // Place the card above the tile when it fits there, otherwise near the bottom.
        val above = origin.top - gap
        // In pixels with dp = 1, a tile top of 600 gives above = 592. That exceeds 56 + 300 + 44 +
        // 8 = 408 for a 300-high card, so the anchor is 592 and top is 592 - 44 - 8 - 300 = 240.
        // This leaves the pill ending just above the tile.
        val anchor = above.takeIf { it > topGuard + size.second + DELETE_H + gap } ?: (height - dpf(132f))
        val top = (anchor - DELETE_H - gap - size.second).coerceIn(topGuard.toFloat(), (height - dpf(132f) - DELETE_H - gap - size.second).coerceAtLeast(topGuard.toFloat()))
        return RectF(left, top, left + size.first, top + size.second)
    }

    /**
     * Starts from 65% of host width and the smaller of 42% of host height and 320dp. Wide media
     * fit by width and then cap height; tall media fit by height and then cap width. On a 400x800
     * host with dp = 1, aspect 2 gives 260x130 and aspect 0.5 gives 160x320.
     */
    private fun previewSize(hostW: Float, hostH: Float, aspect: Float): Pair<Float, Float> {
        var width = hostW * 0.65f
        var height = minOf(hostH * 0.42f, dpf(320f))
        val bound = aspect.coerceIn(0.38f, 2.6f)
        if (bound >= 1f) {
            val maxHeight = height
            height = width / bound
            if (height > maxHeight) {
                height = maxHeight
                width = height * bound
            }
        } else {
            width = height * bound
            if (width > hostW * 0.65f) {
                width = hostW * 0.65f
                height = width / bound
            }
        }
        return width to height
    }

    /**
     * Keeps the previous origin when the tile is detached or under 2 px. Otherwise it converts the
     * tile's screen position into this overlay's coordinates.
     */
    private fun captureOrigin() {
        val tile = originTile ?: return
        if (!tile.isAttachedToWindow || tile.width < 2 || tile.height < 2) return
        val tileLocation = IntArray(2)
        val ownLocation = IntArray(2)
        tile.getLocationOnScreen(tileLocation)
        getLocationOnScreen(ownLocation)
        val left = (tileLocation[0] - ownLocation[0]).toFloat()
        val top = (tileLocation[1] - ownLocation[1]).toFloat()
        origin = RectF(left, top, left + tile.width, top + tile.height)
    }

    /**
     * Clears item, tile, action and flags, releases the video, and resets the transforms that
     * attachToCard and applyTransform copied onto the controls and card. onComplete runs last,
     * after this reset, so it can call show again.
     */
    private fun finish(onComplete: (() -> Unit)?, restoreTile: Boolean = true) {
        val key = item?.imageKey
        if (restoreTile) key?.let { onHostHidden?.invoke(it, false) }
        isVisible = false
        dismissing = false
        prepared = false
        progress = 0f
        item = null
        originTile = null
        deleteAction = null
        video.releaseForHostStop()
        video.visibility = View.GONE
        hideVideoControls()
        photo.setImageBitmap(null)
        controls.forEach { it.springSnap(ViewProperty.ALPHA, 1f) }
        sound.translationX = 0f
        sound.translationY = 0f
        sound.scaleX = 1f
        sound.scaleY = 1f
        elapsed.translationX = 0f
        elapsed.translationY = 0f
        elapsed.scaleX = 1f
        elapsed.scaleY = 1f
        elapsed.text = "0:00"
        playMark.translationX = 0f
        playMark.translationY = 0f
        playMark.scaleX = 1f
        playMark.scaleY = 1f
        mediaHost.translationX = 0f
        mediaHost.translationY = 0f
        mediaHost.scaleX = 1f
        mediaHost.scaleY = 1f
        cardRadius = CARD_RADIUS
        onComplete?.invoke()
    }

    /**
     * Falls back to the measured size before the first layout pass has assigned width and height.
     */
    private fun hostWidth(): Int = width.takeIf { it > 0 } ?: measuredWidth
    private fun hostHeight(): Int = height.takeIf { it > 0 } ?: measuredHeight
    private fun lerp(from: Float, to: Float, progress: Float): Float = from + (to - from) * progress

    companion object {
        private val EXPAND = IosSpring.menu
        private val COLLAPSE = Spring.of(0.36f, 1f)
        private val FADE_OUT = Spring.of(0.22f, 1f)
        private val CONTROLS_FADE = Spring.of(0.18f, 1f)
        private const val TRANSITION_REST = 0.002f
        private const val DELETE_EXIT_SCALE = 0.88f
        private const val DELETE_HIDDEN_SCALE = 0.86f
        private const val DELETE_DELAY_MS = 80L
        /**
         * These getters convert dp on each read rather than storing a value.
         */
        private val DELETE_H: Int get() = dp(44f)
        private val CARD_RADIUS: Float get() = dpf(18f)
        private val TILE_RADIUS: Float get() = dpf(14f)
        private val SOUND: Int get() = dp(30f)
        private val SOUND_INSET: Int get() = dp(10f)
        private val PLAY: Int get() = dp(52f)

        /**
         * Oval fill with a stroke at least 1 px wide, used behind the round video controls.
         */
        private fun controlCircle(fill: Int): GradientDrawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(fill)
            setStroke(dp(1f).coerceAtLeast(1), 0x33FFFFFF)
        }
    }
}
