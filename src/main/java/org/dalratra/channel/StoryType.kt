/*
 * Maps a font name to a bold Android Typeface and falls back to the bold default face for any
 * other name.
 */
package org.dalratra.channel

import android.graphics.Typeface

object StoryType {

  /**
   * Each call creates a new Typeface, and none is cached.
   */
  fun face(name: String): Typeface =
    when (name) {
      "Georgia" -> Typeface.create(Typeface.SERIF, Typeface.BOLD)
      "Courier" -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
      "Futura-Medium" -> Typeface.create("sans-serif-medium", Typeface.BOLD)
      "Helvetica Neue" -> Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
      else -> Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
}
