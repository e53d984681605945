/*
 * Draws a small overlay for a video-note preview: a clickable cluster at the start holding a mute
 * icon and the elapsed time, plus an optional duration badge at the end. The host pushes state
 * through apply, which touches only the views whose values changed. While apply runs, layout
 * requests are turned into redraws, and afterwards at most one real layout request is issued. Taps
 * on the cluster go to onToggleMute. The overlay's own touch handling declines events, and
 * hitMuteControl lets a caller test taps against the cluster.
 */
package org.dalratra.media

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import org.dalratra.theme.Icons
import org.dalratra.util.AndroidUtilities

/** Overlay with the mute toggle, elapsed time and duration badge. */
class ChatVideoNotePreviewChrome(context: Context) : FrameLayout(context) {

    private val mute = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val elapsed = TextView(context).apply {
        setTextColor(Color.WHITE)
        textSize = 11f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        includeFontPadding = false
        text = "0:00"
        // A 28dp minimum width stops short elapsed strings from shrinking the cluster.
        minWidth = AndroidUtilities.dp(28f)
    }
    private val muteCluster = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = overlayBadge()
        setPadding(
            AndroidUtilities.dp(5f),
            AndroidUtilities.dp(3f),
            AndroidUtilities.dp(7f),
            AndroidUtilities.dp(3f),
        )
        isClickable = true
        isFocusable = true
    }
    private val badge = TextView(context).apply {
        setTextColor(Color.WHITE)
        textSize = 11f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        includeFontPadding = false
        setPadding(
            AndroidUtilities.dp(6f),
            AndroidUtilities.dp(3f),
            AndroidUtilities.dp(6f),
            AndroidUtilities.dp(3f),
        )
        background = overlayBadge()
        visibility = GONE
    }

    var onToggleMute: (() -> Unit)? = null
    /**
     * Starts true, so the refreshMuteIcon call in init shows the slashed speaker until apply
     * reports otherwise.
     */
    private var muted = true
    private var suppressLayout = false

    init {
        clipChildren = false
        muteCluster.addView(
            mute,
            LinearLayout.LayoutParams(AndroidUtilities.dp(13f), AndroidUtilities.dp(13f)),
        )
        muteCluster.addView(
            elapsed,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { marginStart = AndroidUtilities.dp(4f) },
        )
        addView(
            muteCluster,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT),
        )
        addView(
            badge,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
                marginStart = AndroidUtilities.dp(8f)
            },
        )
        muteCluster.setOnClickListener { onToggleMute?.invoke() }
        refreshMuteIcon()
    }

    /** Skips layout passes while [apply] updates views that are already laid out. */
    override fun requestLayout() {
        // Only a view that already has a nonzero size trades a layout request for a redraw. Before
        // the first layout, requests pass through so the overlay still gets measured.
        if (suppressLayout && width > 0 && height > 0) {
            invalidate()
            return
        }
        super.requestLayout()
    }

    /** Updates mute icon, elapsed text and duration badge; an empty [durationText] hides the badge. */
    fun apply(muted: Boolean, elapsedText: String, durationText: String) {
        suppressLayout = true
        if (this.muted != muted) {
            this.muted = muted
            refreshMuteIcon()
        }
        // Values are assigned only when they differ, so repeated calls with the same strings and
        // visibility leave the child views untouched.
        if (elapsed.text.toString() != elapsedText) elapsed.text = elapsedText
        val clip = durationText.length
        if (clip == 0) {
            if (badge.visibility != GONE) badge.visibility = GONE
        } else {
            if (badge.visibility != VISIBLE) badge.visibility = VISIBLE
            if (badge.text.toString() != durationText) badge.text = durationText
        }
        suppressLayout = false
        // Requests raised by the children during the suppressed block reached the overridden
        // requestLayout only as redraws. Each child still carries its layout-requested flag, so
        // one real request is issued here when either child needs a new size.
        if (muteCluster.isLayoutRequested || badge.isLayoutRequested) requestLayout()
    }

    /** Whether ([x], [y]) falls on the visible mute control. */
    fun hitMuteControl(x: Float, y: Float): Boolean =
        visibility == VISIBLE && muteCluster.visibility == VISIBLE &&
            x >= muteCluster.left && x <= muteCluster.right &&
            y >= muteCluster.top && y <= muteCluster.bottom

    private fun refreshMuteIcon() {
        mute.setImageDrawable(
            BitmapDrawable(
                resources,
                if (muted) Icons.speakerSlash(Color.WHITE, 12f) else Icons.speaker(Color.WHITE, 12f),
            ),
        )
    }

    /**
     * Returning false leaves touches outside the clickable cluster unconsumed by this view.
     * Callers decide with hitMuteControl whether a tap landed on the mute control.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = false

    companion object {
        /**
         * Each call builds a new drawable, so the cluster and the badge never share one background
         * instance.
         */
        private fun overlayBadge(): GradientDrawable = GradientDrawable().apply {
            setColor(0x8C000000.toInt())
            cornerRadius = AndroidUtilities.dpf(10f)
        }
    }
}
