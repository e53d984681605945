/*
 * Shows one wallpaper option identified by kind as a fixed-height rounded picture. A selection
 * outline is drawn as that picture's foreground. The label is either a caption below the picture
 * or, when emoji is true, a small badge in its bottom-right corner. The host calls show() to set
 * the picture, the selected state and the caption colour.
 */
package org.dalratra.inbox

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import org.dalratra.theme.ChatPalette
import org.dalratra.util.AndroidUtilities

/**
 * One wallpaper thumbnail: the picture in a rounded frame, outlined when selected. The [label] is
 * a caption under the picture, or with [emoji] a badge on its corner.
 */
class WallpaperTile(context: Context, val kind: String, label: String, emoji: Boolean = false) : LinearLayout(context) {

    private val image = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        background = GradientDrawable().apply {
            cornerRadius = AndroidUtilities.dpf(12f)
            setColor(0xFFD1D1D6.toInt())
        }
        clipToOutline = true
    }
    /**
     * Used as the foreground, so the outline is drawn above the image instead of being hidden by
     * it.
     */
    private val frame = GradientDrawable().apply { cornerRadius = AndroidUtilities.dpf(12f) }
    private val caption = settingsLabel(context, 13f, Color.BLACK, false).apply {
        text = label
        gravity = Gravity.CENTER
        maxLines = 1
    }

    init {
        orientation = VERTICAL
        addView(FrameLayout(context).apply {
            foreground = frame
            addView(image, FrameLayout.LayoutParams(-1, -1))
            if (emoji) addView(TextView(context).apply {
                text = label
                textSize = 16f
            }, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.END).apply {
                val m = AndroidUtilities.dp(6f)
                setMargins(m, m, m, m)
            })
        }, LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtilities.dp(120f)))
        if (!emoji) addView(caption, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = AndroidUtilities.dp(4f)
        })
    }

    fun show(bitmap: Bitmap?, selected: Boolean, ink: Int) {
        image.setImageBitmap(bitmap)
        // A zero stroke width removes the outline, so a tile that is deselected later loses it
        // again.
        frame.setStroke(if (selected) AndroidUtilities.dp(3f) else 0, ChatPalette.send)
        // In emoji mode the caption is never added, so this colour then has no visible effect.
        caption.setTextColor(ink)
    }
}
