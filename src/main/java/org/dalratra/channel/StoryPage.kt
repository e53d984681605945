package org.dalratra.channel

import android.graphics.Bitmap

/** One story card: an image or video with its edit state. */
class StoryPage(val image: Bitmap, val videoPath: String? = null) {
    val strokes = ArrayList<StoryStroke>()
    val marks = ArrayList<StoryMark>()
    var background = BG_BLUR
    var backgroundImage: Bitmap? = null
    var zoom = 1f
    var offsetX = 0f
    var offsetY = 0f
    var blur: Bitmap? = null

    /** Width / height of the content. */
    var contentAspect = if (image.height > 0) image.width.toFloat() / image.height.toFloat() else 1f

    /** Rotation of the image inside the viewport. */
    var rotation = 0f

    /** Index of the selected filter. */
    var filterIndex = 0

    /** Mutes audio on video pages. */
    var muted = false

    val isVideo: Boolean get() = !videoPath.isNullOrEmpty()

    /**
     * Built once and cached in blur. It is 42 px wide with the height scaled to keep the aspect,
     * at least 8. For example, 1080x1920 becomes 42x74.
     */
    fun blurPlate(): Bitmap {
        blur?.let { return it }
        val target = 42
        val height = (image.height * target).toFloat() / image.width
        val small = Bitmap.createScaledBitmap(image, target, height.toInt().coerceAtLeast(8), true)
        blur = small
        return small
    }

    companion object {
        const val BG_BLUR = 0
        const val BG_BLACK = 1
        const val BG_GRADIENT = 2
        const val BG_IMAGE = 100
    }
}
