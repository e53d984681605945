package org.dalratra

import android.graphics.Canvas

import androidx.recyclerview.widget.RecyclerView

/** RecyclerView that publishes the activity's dirty visible-media state right
 *  before drawing its children. */
class MediaAwareRecyclerView(private val activity: ChatActivity) : RecyclerView(activity) {
    override fun dispatchDraw(canvas: Canvas) {
        if (activity.visibleMediaDirty) {
            // The flag is cleared before publishing, so each dirty state publishes once, before
            // the children draw.
            activity.visibleMediaDirty = false
            activity.publishVisibleMedia()
        }
        super.dispatchDraw(canvas)
    }
}
