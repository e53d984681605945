/*
 * Hit-testing helpers: one maps a touch point on laid-out text to the mention under it, and one
 * walks a context's wrapper chain to its Activity.
 */
package org.dalratra.chrome

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.text.Layout

/** The tappable mention overlapping `(x, y)` in a laid-out text drawn at `(left, top)`, or null. */
fun ChatMentionDetector.atPoint(layout: Layout, left: Float, top: Float, x: Float, y: Float): ChatMention? {
    if (y < top || y > top + layout.height) return null
    // The vertical offset is clamped to 0..height-1, or to 0 for an empty layout, before the line
    // is looked up.
    val line = layout.getLineForVertical((y - top).toInt().coerceIn(0, (layout.height - 1).coerceAtLeast(0)))
    // Allows 8 px of slack past either end of the line's text. Taps farther out return null.
    if (x - left < layout.getLineLeft(line) - 8 || x - left > layout.getLineRight(line) + 8) return null
    val offset = layout.getOffsetForHorizontal(line, x - left).coerceIn(0, layout.text.length)
    return at(layout.text, offset)
}

/**
 * Follows baseContext while the context is a ContextWrapper. The chain ends at the first
 * non-wrapper, and the result is null if no Activity was met.
 */
fun Context.hostActivity(): Activity? = generateSequence(this) { (it as? ContextWrapper)?.baseContext }
    .firstOrNull { it is Activity } as? Activity
