/*
 * Holds the app's fixed ARGB colour constants, built once at object load. The glass property is
 * computed on every read from AppearanceStore, so it follows the current bubble setting without
 * caching.
 */
package org.dalratra.theme

import android.graphics.Color

import androidx.core.graphics.ColorUtils

object ChatPalette {
    val text: Int = Color.argb(0xFF, 0x00, 0x00, 0x00)
    /**
     * Color.argb takes alpha first; 0xC6 is 198 of 255, about 78% opaque.
     */
    val timestamp: Int = Color.argb(0xC6, 0x3C, 0x3C, 0x43)
    val wallpaperTop: Int = Color.rgb(0xE0, 0xED, 0xFF)
    val wallpaperBottom: Int = Color.rgb(0xF7, 0xE8, 0xFF)
    val media: Int = Color.rgb(0xE8, 0xEB, 0xEF)
    val chromeStroke: Int = Color.argb(0x38, 0x00, 0x00, 0x00)
    val chromeIcon: Int = Color.BLACK
    val chromeStatus: Int = Color.argb(0x99, 0x3C, 0x3C, 0x43)
    val chromeAvatar: Int = Color.rgb(0x00, 0x7A, 0xDB)
    val send: Int = Color.rgb(0x00, 0x7A, 0xDB)
    /**
     * Same value as send.
     */
    val telegramBlue: Int = send
    val musicPlayFill: Int = Color.argb(0xEA, 0xFF, 0xFF, 0xFF)
    val musicPlayIcon: Int = Color.rgb(0x1E, 0x1E, 0x1E)
    val musicAccent: Int = Color.argb(0x6B, 0x20, 0x20, 0x24)
    val musicPlatePlayFill: Int = Color.rgb(0x1E, 0x1E, 0x1E)
    val lightweightGlass: Int = Color.argb(0xB7, 0xFF, 0xFF, 0xFF)
    val composerStroke: Int = Color.argb(0x47, 0xFF, 0xFF, 0xFF)
    val composerText: Int = Color.WHITE
    val composerPlaceholder: Int = Color.argb(0x99, 0x3C, 0x3C, 0x43)
    val composerSendTint: Int = Color.argb(0x7F, 0x00, 0x7A, 0xDB)
    val composerIcon: Int = Color.argb(0xEA, 0x00, 0x00, 0x00)
    val emptyTitle: Int = Color.WHITE
    val emptySubtitle: Int = Color.argb(0xB7, 0xEB, 0xEB, 0xF5)
    val emptyIcon: Int = Color.argb(0xB7, 0xEB, 0xEB, 0xF5)
    val hubPlateFill: Int = Color.argb(0xF4, 0x1C, 0x21, 0x2B)
    val secondaryLabel: Int = Color.argb(0x99, 0x3C, 0x3C, 0x43)
    val divider: Int = Color.argb(0x19, 0x00, 0x00, 0x00)
    /**
     * setAlphaComponent replaces only the alpha byte with 0x33 and keeps the lower 24 bits of the
     * first argument as red, green and blue.
     */
    val contextDim: Int = ColorUtils.setAlphaComponent(0xA26, 0x33)
    val contextBackground: Int = Color.argb(0xC6, 0xF9, 0xF9, 0xF9)
    val contextSeparator: Int = Color.argb(0x33, 0x3C, 0x3C, 0x43)
    val contextSection: Int = Color.argb(0x33, 0x8A, 0x8A, 0x8A)
    val contextHighlight: Int = Color.argb(0x33, 0x3C, 0x3C, 0x43)
    val contextPrimary: Int = Color.BLACK
    val contextDestructive: Int = Color.rgb(0xFF, 0x3B, 0x30)
    val reactionBadge: Int = Color.argb(0xEF, 0xF9, 0xF9, 0xF9)
    val navigationTitle: Int = Color.BLACK

    val glass: GlassBubbleColors
        /**
         * Цвета пузырей по выбранному bubble-стилю: для mchat — тёмные, иначе светлые.
         */
        get() = when (if (AppearanceStore.activeBubble.isEmpty()) {
            AppearanceStore.bubble
        } else {
            AppearanceStore.activeBubble
        }) {
            "mchat" -> GlassBubbleColors.dark
            else -> GlassBubbleColors.light
        }
}
