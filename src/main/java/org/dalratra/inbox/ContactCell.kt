/*
 * Builds a reusable contact cell whose actions are set through setter callbacks and whose content
 * is refilled by bind. canAdd chooses between two modes: the add button alone, or the call and
 * video buttons with long-press deletion. The avatar shows initials on a coloured circle, and a
 * photo loaded asynchronously is drawn over them. The photo is set only if the cell is still bound
 * to the same user id.
 */
package org.dalratra.inbox

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.dalratra.R
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerUser
import org.dalratra.util.AndroidUtilities

/**
 * A person in the contacts list: avatar with initials, name and status. A contact has call and
 * video buttons and a long press to remove it; a found user who is not a contact has "Добавить".
 */
class ContactCell(context: Context) : LinearLayout(context) {
    /**
     * Each callback defaults to a no-op, so taps before setup do nothing.
     */
    private var onOpen: () -> Unit = {}
    private var onAdd: () -> Unit = {}
    private var onDelete: () -> Unit = {}
    private var onCall: (Boolean) -> Unit = {}
    /**
     * The user id currently shown; the photo callback compares against it.
     */
    private var bound = ""

    private val initials = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        textSize = 16f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    private val photo = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val avatar = FrameLayout(context).apply {
        // The oval background set in bind also gives the outline, so clipping makes the photo
        // round.
        clipToOutline = true
        addView(initials, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Added after the initials so it draws on top; bind clears it, and the initials show until
        // a bitmap arrives.
        addView(photo, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }
    private val name = line(16f, Color.BLACK, true)
    private val status = line(14f, 0xFF8E8E93.toInt(), false)
    /**
     * onCall receives false for the audio button and true for the video button.
     */
    private val call = button(R.drawable.ic_phone) { onCall(false) }
    private val video = button(R.drawable.ic_audio_video_circle) { onCall(true) }
    private val add = TextView(context).apply {
        text = "Добавить"
        setTextColor(0xFF007AFF.toInt())
        textSize = 15f
        setPadding(AndroidUtilities.dp(8f), AndroidUtilities.dp(6f), AndroidUtilities.dp(8f), AndroidUtilities.dp(6f))
        setOnClickListener { onAdd() }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = AndroidUtilities.dp(60f)
        setPadding(AndroidUtilities.dp(4f), AndroidUtilities.dp(6f), AndroidUtilities.dp(4f), AndroidUtilities.dp(6f))
        // RecyclerView layout params let the cell be used directly as a list item.
        layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        val size = AndroidUtilities.dp(44f)
        addView(avatar, LayoutParams(size, size))
        val texts = LinearLayout(context).apply {
            orientation = VERTICAL
            addView(name)
            addView(status)
        }
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = AndroidUtilities.dp(12f) })
        val icon = AndroidUtilities.dp(36f)
        addView(call, LayoutParams(icon, icon))
        addView(video, LayoutParams(icon, icon))
        addView(add)
        setOnClickListener { onOpen() }
        setOnLongClickListener {
            // When the add button is showing, the long press is not consumed and onDelete is not
            // called.
            if (add.visibility == VISIBLE) return@setOnLongClickListener false
            onDelete()
            true
        }
    }

    fun setOnOpen(action: () -> Unit) { onOpen = action }
    fun setOnAdd(action: () -> Unit) { onAdd = action }
    fun setOnDelete(action: () -> Unit) { onDelete = action }
    fun setOnCall(action: (Boolean) -> Unit) { onCall = action }

    fun bind(user: ServerUser, status: String, online: Boolean, canAdd: Boolean) {
        bound = user.id
        name.text = user.displayName
        this.status.text = status
        // Green while online, grey otherwise.
        this.status.setTextColor(if (online) 0xFF34C759.toInt() else 0xFF8E8E93.toInt())
        initials.text = DialogText.initials(user.displayName)
        avatar.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(DialogText.color(user.id)) }
        photo.setImageDrawable(null)
        AvatarImages.load(ServerApi.absolute(user.avatarUrl)) { if (bound == user.id) photo.setImageBitmap(it) }
        // The add button and the call and video buttons are mutually exclusive, and the same flag
        // decides whether a long press deletes.
        add.visibility = if (canAdd) VISIBLE else GONE
        call.visibility = if (canAdd) GONE else VISIBLE
        video.visibility = call.visibility
    }

    private fun line(size: Float, color: Int, bold: Boolean) = TextView(context).apply {
        textSize = size
        setTextColor(color)
        if (bold) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        // Single line, ellipsized at the end.
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }

    private fun button(icon: Int, action: () -> Unit) = ImageView(context).apply {
        setImageResource(icon)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        val pad = AndroidUtilities.dp(6f)
        // The 6 dp padding shrinks the icon inside the 36 dp square given in init.
        setPadding(pad, pad, pad, pad)
        setOnClickListener { action() }
    }
}
