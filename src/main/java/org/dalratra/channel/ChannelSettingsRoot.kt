/*
 * Lays out the channel settings screen by hand, taking the activity's views and insets. A bar
 * under the top inset holds the back button on the left and the check button on the right, with
 * the title spanning the full width between them. The scroll view fills everything below.
 */
package org.dalratra.channel

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

internal class ChannelSettingsRoot(
    private val activity: ChannelSettingsActivity,
    private val back: ImageView
) : FrameLayout(activity) {
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top
        val button = activity.dp(36f)
        // For example, a 24dp inset puts the 36dp bar at 30 to 66dp, and the scroll view at 72dp.
        val y = activity.topInset + activity.dp(6f)
        back.layout(activity.dp(12f), y, activity.dp(12f) + button, y + button)
        activity.checkButton.layout(
            width - activity.dp(12f) - button,
            y,
            width - activity.dp(12f),
            y + button
        )
        // The title must be measured to exactly full width by button height before layout.
        activity.titleView.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(button, View.MeasureSpec.EXACTLY)
        )
        activity.titleView.layout(0, y, width, y + button)
        activity.scroll.layout(
            0,
            y + button + activity.dp(6f),
            width,
            height
        )
    }
}
