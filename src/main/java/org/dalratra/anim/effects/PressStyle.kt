package org.dalratra.anim.effects

/** What the press does. */
enum class PressStyle {
    /** Scale down only — key, button, toggle, segment. */
    SCALE,

    /** Fade to the pressed alpha only. */
    HIGHLIGHT,

    /** Scale and fade together — cards. */
    SCALE_AND_HIGHLIGHT,
}
