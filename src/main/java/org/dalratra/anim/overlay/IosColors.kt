/*
 * Holds fixed light-appearance colour ints on one singleton so overlays share a palette. IosBanner
 * uses blue for the avatar circle and label for its text, and hairline() paints with separator.
 */
package org.dalratra.anim.overlay

import android.graphics.Color

/** iOS 系统色 + 语义色（浅色）。 */
object IosColors {
    val blue = Color.rgb(0, 122, 255)          // systemBlue
    val red = Color.rgb(255, 59, 48)           // systemRed
    val green = Color.rgb(52, 199, 89)         // systemGreen
    val orange = Color.rgb(255, 149, 0)        // systemOrange
    val gray = Color.rgb(142, 142, 147)        // systemGray

    /**
     * Fully opaque, unlike the translucent secondaryLabel and separator.
     */
    val label = Color.BLACK
    val secondaryLabel = Color.argb(153, 60, 60, 67)   // secondaryLabel ~60%
    val separator = Color.argb(74, 60, 60, 67)         // separator ~29%
    val groupedBackground = Color.rgb(242, 242, 247)   // systemGroupedBackground
    /** .systemThickMaterial 近似 —— 半透明白。 */
    val materialThick = Color.argb(245, 242, 242, 242)
    val highlight = Color.argb(36, 0, 0, 0)            // 浅灰高亮
}
