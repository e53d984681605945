package org.dalratra.channel

import android.graphics.Color

/**
 * Parse a `#RRGGBB` / `#AARRGGBB` hex colour; without `#` only 6 or 8 digits are
 * accepted. Returns [fallback] when it can't be parsed.
 */
fun storyColor(hex: String, fallback: Int = Color.WHITE): Int {
    // With '#' the string goes to parseColor as is. Without it, "ff0000" becomes "#ff0000".
    val h = hex.trim().let {
        if (it.startsWith("#")) it
        else if (it.length == 6 || it.length == 8) "#$it"
        else return fallback
    }
    return try {
        // Bad input falls back instead of throwing.
        Color.parseColor(h)
    } catch (_: Throwable) {
        fallback
    }
}

/**
 * No fallback here: an invalid hex string throws.
 */
fun color(hex: String): Int = Color.parseColor(hex)
