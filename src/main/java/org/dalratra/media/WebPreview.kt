/*
 * Immutable value holding one link preview's text fields, an optional bitmap and a decorateVideo
 * flag that defaults to false.
 */
package org.dalratra.media

import android.graphics.Bitmap

data class WebPreview(
  val url: String,
  val siteName: String,
  val title: String,
  val displayUrl: String,
  val image: Bitmap?,
  val decorateVideo: Boolean = false
)
