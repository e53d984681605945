/*
 * Hosts one StoryStickerView for a single StoryMark and turns touch gestures into edits of that
 * mark's position, scale, rotation and sticker style, then asks the host canvas to lay out again
 * after each change. Every event first goes to the ScaleGestureDetector, then onTouchEvent handles
 * drag, two-finger rotation, drop-to-remove and tap-to-cycle by action type. Per-gesture fields
 * are reset on ACTION_DOWN, updated on moves and read on the final up or cancel. The host's
 * onMarkDrag callback hears whether a drag is active and whether the mark is in the delete zone.
 */
package org.dalratra.channel

import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.FrameLayout
import kotlin.math.atan2
import org.dalratra.anim.haptics.IosHaptics

// One placed sticker, rendered through StoryStickerView. Tap cycles the style
// of poll / question / clock stickers, drag moves it, pinch resizes,
// two-finger rotates, and dropping it onto the delete zone removes it.
internal class MarkView(
    context: Context,
    val mark: StoryMark,
    private val host: StoryEditorCanvas
) : FrameLayout(context) {

    /**
     * The only child; onMeasure and onLayout size this view to exactly this sticker.
     */
    private val sticker = StoryStickerView(context)
    /**
     * Fed every event before the action switch, so its pinch flag and scale changes are already in
     * place when drag handling checks them.
     */
    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            pinched = true
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Scale compounds per frame and is clamped, e.g. 3.5 with factor 1.25 gives 4.375,
            // stored as 4.0.
            mark.scale = (mark.scale * detector.scaleFactor).coerceIn(0.3f, 4.0f)
            host.requestLayout()
            return true
        }
    })

    /**
     * Screen coordinates of the first touch; drags are computed from here, not summed per move, so
     * small steps don't accumulate error.
     */
    private var downRawX = 0f
    private var downRawY = 0f
    /**
     * The mark's position at touch-down, which each move offsets from.
     */
    private var startX = 0f
    private var startY = 0f
    /**
     * Becomes true once the drag exceeds the threshold, which separates a tap from a drag.
     */
    private var moved = false
    /**
     * Set by a pinch or a second finger and held until the next ACTION_DOWN, blocking drag,
     * drop-removal and tap-cycling for the rest of that gesture.
     */
    private var pinched = false
    /**
     * Finger-line angle in radians and mark rotation captured when the second finger lands; later
     * moves rotate relative to them.
     */
    private var angle0 = 0f
    private var rot0 = 0f

    // True while the dragged mark sits in the delete zone.
    var inDeleteZone = false

    // Set once the mark has been removed, so later terminal events of the
    // same gesture can't fire a second haptic or removeMark call.
    private var dropped = false

    init {
        clipChildren = false
        addView(sticker)
        rebind()
    }

    /**
     * Does nothing unless the mark's kind is "clock"; then it pushes mark.text to the sticker.
     */
    fun refreshClock() {
        if (mark.kind != "clock") return
        sticker.setClock(mark.text)
    }

    /**
     * UNSPECIFIED specs let the sticker take its natural size, which this view adopts.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        sticker.measure(
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
        setMeasuredDimension(sticker.measuredWidth, sticker.measuredHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        sticker.layout(0, 0, sticker.measuredWidth, sticker.measuredHeight)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaler.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Raw screen coordinates keep the offsets independent of where this view currently
                // sits.
                downRawX = event.rawX; downRawY = event.rawY
                startX = mark.x; startY = mark.y
                moved = false; pinched = false; inDeleteZone = false
                host.onMarkDrag?.invoke(true, false)
            }
            MotionEvent.ACTION_POINTER_DOWN -> if (event.pointerCount >= 2) {
                pinched = true
                // atan2 of pointer 1 relative to pointer 0: directly right gives 0, directly below
                // gives π/2, since screen y grows downward.
                angle0 = atan2((event.getY(1) - event.getY(0)).toDouble(), (event.getX(1) - event.getX(0)).toDouble()).toFloat()
                rot0 = mark.rotation
            }
            MotionEvent.ACTION_MOVE -> {
                if (event.pointerCount >= 2) {
                    val a = atan2((event.getY(1) - event.getY(0)).toDouble(), (event.getX(1) - event.getX(0)).toDouble()).toFloat()
                    // E.g. rot0 0.2, angle0 0, current angle 0.5 gives rotation 0.7.
                    mark.rotation = rot0 + a - angle0
                    host.requestLayout()
                } else if (!pinched && !scaler.isInProgress && host.width > 0 && host.height > 0) {
                    // Offsets are fractions of the host size, e.g. 54 px on a 1080 px wide host is
                    // 0.05.
                    val dx = (event.rawX - downRawX) / host.width
                    val dy = (event.rawY - downRawY) / host.height
                    // E.g. 10 px sideways on a 1080 px host is about 0.0093, not yet a move,
                    // though the position still follows the finger.
                    if (kotlin.math.abs(dx) + kotlin.math.abs(dy) > 0.012f) moved = true
                    mark.x = startX + dx
                    mark.y = startY + dy
                    // Dragging near the bottom enters the delete zone.
                    val nowInDelete = mark.y >= 0.82f
                    if (nowInDelete != inDeleteZone) {
                        inDeleteZone = nowInDelete
                    }
                    host.onMarkDrag?.invoke(true, inDeleteZone)
                    host.requestLayout()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Already removed; ignore the terminal event.
                if (dropped) return true
                host.onMarkDrag?.invoke(false, false)
                inDeleteZone = false
                // Removal needs a real UP (CANCEL never deletes), a drag, no pinch, and y still in
                // the zone.
                if (event.actionMasked == MotionEvent.ACTION_UP && moved && !pinched && mark.y >= 0.82f) {
                    dropped = true
                    IosHaptics.impact(this, IosHaptics.Impact.MEDIUM)
                    host.removeMark(mark)
                } else {
                    // Anything kept is pulled inside 5%–95%, e.g. a pinched mark left at y 0.97
                    // ends at 0.95.
                    mark.x = mark.x.coerceIn(0.05f, 0.95f)
                    mark.y = mark.y.coerceIn(0.05f, 0.95f)
                    // Tap = cycle design style. Only poll / question / clock
                    // stickers have a style cascade.
                    if (event.actionMasked == MotionEvent.ACTION_UP && !moved && !pinched && canCycle()) {
                        // Five styles wrapping around: 4 becomes 0.
                        mark.stickerStyle = (mark.stickerStyle + 1) % 5
                        rebind()
                        IosHaptics.impact(this, IosHaptics.Impact.LIGHT)
                    }
                    host.requestLayout()
                }
            }
        }
        return true
    }

    private fun canCycle(): Boolean = when (mark.kind) {
        "poll", "question", "clock" -> true
        else -> false
    }

    /**
     * Rebinds the overlay and requests layout, since a new style may change the sticker's size.
     */
    private fun rebind() {
        // Render the mark's overlay through StoryStickerView.bind.
        sticker.bind(mark.overlay(), null, false, null, null)
        requestLayout()
    }
}
