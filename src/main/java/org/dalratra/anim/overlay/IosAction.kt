package org.dalratra.anim.overlay

/** An iOS action — the alert buttons, sheet rows and context-menu items all share this. */
class IosAction(
    val title: String,
    val style: Style = Style.DEFAULT,
    /** Drawable resource; context-menu rows show it trailing. */
    val icon: Int = 0,
    val handler: (() -> Unit)? = null,
) {
    /**
     * Cancel rows get a bold typeface and destructive rows are drawn red.
     */
    enum class Style { DEFAULT, CANCEL, DESTRUCTIVE }
}
