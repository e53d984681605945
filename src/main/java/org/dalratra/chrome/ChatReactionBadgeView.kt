/*
 * Draws a rounded reaction pill with the emoji in a fixed slot on the left and a row of
 * overlapping circular avatars after it, and animates the pill in or out through the spring
 * helpers. apply() is the only entry point. It normalizes the reaction and then either hides the
 * view or stores the emoji, the reactors and a per-reactor bitmap list. For a hide, it springs
 * scale and alpha down, or snaps them and collapses the layout. For a show, it picks between a
 * bouncy appearance, retargeting a running spring, or snapping to rest. Avatar loads write into
 * faces only while the generation token they captured is still current, and onDraw reads emoji,
 * reactors and faces to paint.
 */
package org.dalratra.chrome

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.TextPaint
import android.widget.FrameLayout
import org.dalratra.anim.IosSpring
import org.dalratra.anim.effects.scaleOnLayer
import org.dalratra.anim.spring.Spring
import org.dalratra.anim.spring.ViewProperty
import org.dalratra.anim.spring.isSpringRunning
import org.dalratra.anim.spring.springSnap
import org.dalratra.anim.spring.springTo
import org.dalratra.inbox.AvatarImages
import org.dalratra.layout.ChatBubbleMetrics
import org.dalratra.model.ChatReactionOption
import org.dalratra.model.ChatReactionReactor
import org.dalratra.net.ServerApi
import org.dalratra.theme.ChatPalette
import org.dalratra.util.AndroidUtilities.dpf
import org.dalratra.util.AndroidUtilities.sp

/**
 * Reaction badge drawn under a chat bubble: the reaction emoji followed by
 * the avatars of the people who reacted. It appears with a bouncy spring and
 * collapses with a critically damped one.
 */
class ChatReactionBadgeView(context: Context) : FrameLayout(context) {
    /**
     * The glyph is centered horizontally in a 20dp slot that starts 6dp from the left edge in
     * onDraw.
     */
    private val emojiPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = sp(15f) }
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ChatPalette.reactionBadge }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dpf(0.5f); color = 0x14000000
    }
    private val facePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val placeholder = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF595959.toInt() }
    private val person = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xD9FFFFFF.toInt() }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dpf(1.5f); color = 0xE6FFFFFF.toInt()
    }
    /**
     * Shared by every drawFace call and reset before each circle, so clip shapes from earlier
     * avatars do not pile up.
     */
    private val clip = Path()
    private val dst = RectF()

    /**
     * While this is empty, onDraw paints nothing.
     */
    private var emoji = ""
    private var reactors: List<ChatReactionReactor> = emptyList()
    /**
     * Indexed in parallel with reactors; a null slot is drawn as a placeholder silhouette until
     * its load arrives.
     */
    private var faces: List<Bitmap?> = emptyList()
    /**
     * Incremented on every rebind that changes the emoji or reactors; load callbacks compare it
     * against the token they captured.
     */
    private var generation = 0

    /** Invoked when the badge is tapped. */
    var onTap: (() -> Unit)? = null

    init {
        setWillNotDraw(false)
        setOnClickListener { onTap?.invoke() }
        // Starts hidden, and only apply() with a valid reaction makes it visible.
        visibility = GONE
    }

    /**
     * Shows the badge for [reaction] with the [shown] reactors at the given
     * size, or hides it when there is no reaction or the badge is too narrow.
     * Faces missing from the avatar cache are loaded and painted as they arrive.
     */
    fun apply(reaction: String?, shown: List<ChatReactionReactor>, width: Int, height: Int, animated: Boolean) {
        // A null reaction, or one that ChatReactionOption.emoji maps to null, takes the hide
        // branch.
        val normalized = reaction?.let { ChatReactionOption.emoji(it) }
        if (normalized == null || width <= 1) {
            // Animates out only when currently visible; otherwise the badge collapses at once.
            if (animated && visibility == VISIBLE) {
                // The pivot uses the current size, because the requested width may be 0 or 1.
                pivotX = this.width / 2f; pivotY = this.height / 2f
                scaleOnLayer(HIDDEN_SCALE, DISAPPEAR)
                // The view goes GONE and collapses only when the alpha spring reports done, so an
                // interrupted fade leaves it visible.
                springTo(ViewProperty.ALPHA, 0f, DISAPPEAR) { done ->
                    if (done) { visibility = GONE; layout(0, 0, 0, 0) }
                }
            } else {
                // Resets scale and alpha to 1 so a later non-animated show does not inherit a
                // half-hidden state.
                snapTo(1f, 1f)
                visibility = GONE
                translationY = 0f
                layout(0, 0, 0, 0)
            }
            return
        }
        // Read before visibility is set below; true means the badge is coming from hidden and
        // needs an entrance.
        val preparing = visibility != VISIBLE
        // The lists are compared structurally, so rebinding equal reactors keeps the current faces
        // and their pending loads.
        val changed = emoji != normalized || reactors != shown
        emoji = normalized
        if (changed) {
            reactors = shown
            // Loads that finish after a newer rebind are ignored.
            val token = ++generation
            // Fills slots from the avatar cache synchronously; with three reactors where only the
            // second is cached, faces becomes [null, bitmap, null] and two loads start.
            faces = List(shown.size) { i ->
                val url = ServerApi.absolute(shown[i].avatarUrl)
                // An empty URL gets neither a lookup nor a load, so that slot keeps the
                // placeholder for good.
                val bitmap = if (url.isEmpty()) null else AvatarImages.peek(url)
                if (bitmap == null && url.isNotEmpty()) {
                    AvatarImages.load(url) { loaded ->
                        if (token == generation && i < faces.size) {
                            // The list is copied with one slot replaced rather than mutated in
                            // place, then invalidate repaints with the new bitmap.
                            faces = faces.toMutableList().apply { set(i, loaded) }
                            invalidate()
                        }
                    }
                }
                bitmap
            }
        }
        visibility = VISIBLE
        pivotX = width / 2f
        pivotY = height / 2f
        translationY = 0f
        // A fresh animated appearance starts from 0.72 scale and fully transparent.
        if (animated && preparing) snapTo(APPEAR_FROM_SCALE, 0f)
        // When isSpringRunning reports an animation in flight, such as an unfinished hide, it is
        // retargeted to full size and opacity instead of snapped.
        if ((animated && preparing) || isSpringRunning) {
            scaleOnLayer(1f, IosSpring.bouncy)
            springTo(ViewProperty.ALPHA, 1f, IosSpring.smooth)
        } else if (preparing) {
            snapTo(1f, 1f)
        }
        invalidate()
    }

    /**
     * Jumps both springs without animating, then sets the layer type to none so the view no longer
     * draws through an offscreen layer.
     */
    private fun snapTo(scale: Float, alpha: Float) {
        springSnap(ViewProperty.SCALE, scale)
        springSnap(ViewProperty.ALPHA, alpha)
        setLayerType(LAYER_TYPE_NONE, null)
    }

    override fun onDraw(canvas: Canvas) {
        if (emoji.isEmpty() || width <= 1) return
        // A radius of half the badge height gives fully rounded ends.
        val radius = ChatBubbleMetrics.reactionBadgeHeight / 2f
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, bg)
        // All four edges are inset by half the stroke width so the hairline is not cut off at
        // any edge.
        canvas.drawRoundRect(stroke.strokeWidth / 2f, stroke.strokeWidth / 2f,
            width - stroke.strokeWidth / 2f, height - stroke.strokeWidth / 2f, radius, radius, stroke)
        val overlap = ChatBubbleMetrics.reactionAvatarOverlap
        val avatarSize = ChatBubbleMetrics.reactionAvatar
        // Avatars start after the 6dp inset and the 20dp emoji slot, plus a 4dp gap when there are
        // reactors.
        val avatarLeft = dpf(6f) + dpf(20f) + if (reactors.isEmpty()) 0f else dpf(4f)
        var x = avatarLeft
        val y = (height - avatarSize) / 2f
        // Each avatar advances by size minus overlap, so with avatarSize 20, overlap 6 and a start
        // of 30, the lefts are 30, 44 and 58. Because they are drawn left to right, each later
        // face covers the previous one's right edge.
        repeat(reactors.size) { index ->
            drawFace(canvas, faces.getOrNull(index), x, y, avatarSize)
            if (index + 1 < reactors.size) x += avatarSize - overlap
        }
        val fm = emojiPaint.fontMetrics
        val textWidth = emojiPaint.measureText(emoji)
        val left = dpf(6f) + (dpf(20f) - textWidth) / 2f
        // Centers the font's ascent-to-descent box vertically; ascent is negative, so subtracting
        // it moves from the box top down to the baseline.
        val baseline = (height - (fm.descent - fm.ascent)) / 2f - fm.ascent
        canvas.drawText(emoji, left, baseline, emojiPaint)
    }

    private fun drawFace(canvas: Canvas, bitmap: Bitmap?, left: Float, top: Float, size: Float) {
        val rect = RectF(left, top, left + size, top + size)
        val saved = canvas.save()
        clip.reset()
        // Everything drawn until restoreToCount is confined to the avatar circle.
        clip.addCircle(rect.centerX(), rect.centerY(), size / 2f, Path.Direction.CW)
        canvas.clipPath(clip)
        if (bitmap == null) {
            canvas.drawCircle(rect.centerX(), rect.centerY(), size / 2f, placeholder)
            // The placeholder is a head circle above center and a body circle centered on the
            // bottom edge, cropped by the circular clip.
            canvas.drawCircle(rect.centerX(), rect.centerY() - size * 0.12f, size * 0.16f, person)
            canvas.drawCircle(rect.centerX(), rect.bottom + size * 0.02f, size * 0.28f, person)
        } else {
            // Center-crop: the larger ratio makes the bitmap cover the square. A 100x50 bitmap at
            // size 20 scales by 0.4 to 40x20, and the clip trims the sides.
            val scale = maxOf(size / bitmap.width, size / bitmap.height)
            val w = bitmap.width * scale; val h = bitmap.height * scale
            dst.set(rect.centerX() - w / 2f, rect.centerY() - h / 2f,
                rect.centerX() + w / 2f, rect.centerY() + h / 2f)
            canvas.drawBitmap(bitmap, null, dst, facePaint)
        }
        // The clip is restored before the ring, so the stroke is not cut by the circle.
        canvas.restoreToCount(saved)
        // The radius is inset by half the stroke width, so the ring stays inside the avatar
        // bounds.
        canvas.drawCircle(rect.centerX(), rect.centerY(), size / 2f - ring.strokeWidth / 2f, ring)
    }

    private companion object {
        const val APPEAR_FROM_SCALE = 0.72f
        /**
         * The hide animation targets this near-zero scale rather than zero.
         */
        const val HIDDEN_SCALE = 0.01f
        val DISAPPEAR = Spring.of(0.25f, 1f)
    }
}
