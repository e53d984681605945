package org.dalratra.anim.effects

import android.view.View
import org.dalratra.anim.R

/** Attaches spring press feedback to this view and keeps it under the press tag. */
fun View.iosPress(
    style: PressStyle = PressStyle.SCALE,
    pressedScale: Float = 0.96f,
    pressedAlpha: Float = 0.2f,
) {
    val state = IosPressFeedback(this, style, pressedScale, pressedAlpha)
    // Reachable later from the view through this tag.
    setTag(R.id.miya_anim_press, state)
    // Replaces any touch listener already set on this view.
    setOnTouchListener { _, event ->
        state.onTouch(event)
        false // don't consume — let clicks/long-press still fire
    }
}
