/*
 * Lays out one StoryStickerView per overlay of a StoryItem across a full-screen frame. Each view's
 * votes and answers are passed to this host's callbacks tagged with the overlay id. show rebuilds
 * the child views, the id-to-view map and the placed list together. applyPoll rebinds one existing
 * view with a tally. onLayout places child i from placed[i], so the children and placed must stay
 * in the same order.
 */
package org.dalratra.channel

import android.content.Context
import android.widget.FrameLayout

/**
 * Full-screen layer of independent story stickers: each sticker is its own
 * [StoryStickerView] positioned by normalized x/y, scale, and rotation.
 */
class StoryOverlayHost(context: Context) : FrameLayout(context) {

    var onAnswer: ((stickerId: String, prompt: String) -> Unit)? = null
    var onVote: ((stickerId: String, optionIndex: Int) -> Unit)? = null

    /**
     * With duplicate overlay ids, the later view replaces the earlier one here, so applyPoll
     * reaches only the last.
     */
    private val views = HashMap<String, StoryStickerView>()
    /**
     * Kept parallel to the child order, because onLayout pairs them by index.
     */
    private val placed = ArrayList<StoryOverlay>()

    init {
        clipChildren = false
        isClickable = false // let taps reach stickers only when hit inside a child
    }

    fun show(story: StoryItem) {
        // All three collections are cleared first, so stickers from a previous story leave no
        // stale views or ids.
        removeAllViews()
        views.clear()
        placed.clear()
        placed.addAll(story.overlays)
        for (overlay in story.overlays) {
            val v = StoryStickerView(context)
            v.bind(overlay, tally = null, viewer = true, onVote = { idx ->
                onVote?.invoke(overlay.id, idx)
            }, onAnswer = {
                onAnswer?.invoke(overlay.id, overlay.text)
            })
            views[overlay.id] = v
            addView(v)
        }
        requestLayout()
    }

    fun applyPoll(overlayId: String, tally: StoryPollTally) {
        val v = views[overlayId] ?: return
        val overlay = placed.firstOrNull { it.id == overlayId } ?: return
        // Rebinds with the tally and no answer handler, keeping the same vote forwarding.
        v.bind(overlay, tally, viewer = true, onVote = { idx ->
            onVote?.invoke(overlay.id, idx)
        }, onAnswer = null)
        requestLayout()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val w = right - left
        val h = bottom - top
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Children without a matching placed entry are not laid out.
            val overlay = placed.getOrNull(i) ?: continue
            // AT_MOST lets each sticker be smaller than the view but never larger.
            child.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST)
            )
            val center = storyPoint(overlay.x, overlay.y, w, h)
            val cw = child.measuredWidth
            val ch = child.measuredHeight
            val cx = center.first.toInt()
            val cy = center.second.toInt()
            val halfW = cw / 2
            val halfH = ch / 2
            // Integer halving trims odd sizes: a width of 101 gives a half of 50, so the laid-out
            // width is 100.
            child.layout(cx - halfW, cy - halfH, cx + halfW, cy + halfH)
            child.pivotX = cw / 2f
            child.pivotY = ch / 2f
            child.scaleX = overlay.scale
            child.scaleY = overlay.scale
            // Rotation is stored in radians; for example, π/2 becomes 90 degrees for
            // View.rotation.
            child.rotation = Math.toDegrees(overlay.rotation.toDouble()).toFloat()
        }
    }

    private fun storyPoint(x: Float, y: Float, viewW: Int, viewH: Int): Pair<Float, Float> {
        // An unsized view maps every point to the origin.
        if (viewW <= 0 || viewH <= 0) return 0f to 0f
        val vw = viewW.toFloat()
        val vh = viewH.toFloat()
        val storyAspect = 0.5625f
        // The 9:16 story frame covers the view, centered.
        val fit = if (vw / vh < storyAspect) {
            val h = vh
            val w = h * storyAspect
            w to h
        } else {
            val w = vw
            val h = w / storyAspect
            w to h
        }
        val left = (vw - fit.first) / 2f
        val top = (vh - fit.second) / 2f
        return (left + x * fit.first) to (top + y * fit.second)
    }
}
