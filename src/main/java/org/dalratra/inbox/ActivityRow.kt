/*
 * Builds a reusable activity row once and refills it through bind for each item. Avatar and story
 * images load asynchronously. Because bound holds the id of the item currently shown, a late image
 * from an earlier item is dropped rather than drawn over the new one.
 */
package org.dalratra.inbox

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.dalratra.net.ServerApi
import org.dalratra.util.AndroidUtilities

/** One activity entry of the popover: avatar, "name action", age, and the story thumbnail if any. */
class ActivityRow(context: Context) : LinearLayout(context) {
    private val avatar = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        clipToOutline = true
    }
    private val body = TextView(context).apply {
        setTextColor(Color.BLACK)
        textSize = 14f
        maxLines = 3
    }
    private val age = TextView(context).apply {
        setTextColor(0xFF8E8E93.toInt())
        textSize = 12f
    }
    private val thumb = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        clipToOutline = true
        background = GradientDrawable().apply { cornerRadius = AndroidUtilities.dpf(6f); setColor(0xFFE5E5EA.toInt()) }
    }
    /**
     * The id of the item currently shown; image callbacks compare against it.
     */
    private var bound = ""

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val size = AndroidUtilities.dp(36f)
        addView(avatar, LayoutParams(size, size))
        val texts = LinearLayout(context).apply {
            orientation = VERTICAL
            addView(body)
            addView(age)
        }
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
            leftMargin = AndroidUtilities.dp(10f)
            rightMargin = AndroidUtilities.dp(8f)
        })
        addView(thumb, LayoutParams(AndroidUtilities.dp(32f), AndroidUtilities.dp(44f)))
    }

    fun bind(item: InboxActivityItem) {
        bound = item.id
        // A blank username falls back to "Пользователь".
        val name = item.username.ifBlank { "Пользователь" }
        body.text = SpannableStringBuilder(name).apply {
            // Only the name is bold: the span covers 0 to name.length, and the space and action
            // text are appended after it.
            setSpan(StyleSpan(Typeface.BOLD), 0, name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            append(' ').append(item.actionText)
        }
        age.text = item.timeAgo
        // A coloured circle derived from the user id shows until the photo arrives.
        avatar.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(DialogText.color(item.userId)) }
        // Clears the previous item's picture so a reused row never shows a stale avatar.
        avatar.setImageDrawable(null)
        AvatarImages.load(ServerApi.absolute(item.avatarUrl)) { if (bound == item.id) avatar.setImageBitmap(it) }
        thumb.setImageDrawable(null)
        // Without a story URL the thumbnail is hidden, and the row's weighted text column takes
        // its space.
        thumb.visibility = if (item.storyMediaUrl.isBlank()) GONE else VISIBLE
        AvatarImages.load(ServerApi.absolute(item.storyMediaUrl)) { if (bound == item.id) thumb.setImageBitmap(it) }
    }
}
