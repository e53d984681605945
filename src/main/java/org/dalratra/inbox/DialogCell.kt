package org.dalratra.inbox

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference
import kotlin.math.abs
import org.dalratra.R
import org.dalratra.model.ChatDraftStore
import org.dalratra.util.AndroidUtilities

/**
 * One row of the chats list. Swiping it left reveals pin, mute and delete; in edit mode pinned rows
 * show a drag handle, and a marked circle shows the selection (the forward sheet). Section header
 * rows show only their title. While the peer types, the typing line replaces the preview.
 */
class DialogCell(context: Context) : FrameLayout(context) {
    private val actionWidth = AndroidUtilities.dp(76f)
    private var dialog: Dialog? = null
    private var editing = false
    private var marked = false
    // Set once a selection mark is given; only such rows (the forward sheet) show the circle.
    private var selectable = false
    private var onDrag: () -> Unit = {}
    private var onPin: () -> Unit = {}
    private var onMute: () -> Unit = {}
    private var onDelete: () -> Unit = {}

    private val pinAction = action("Закрепить", 0xFF8E8E93.toInt()) { onPin() }
    private val muteAction = action("Без звука", 0xFFFF9500.toInt()) { onMute() }
    private val deleteAction = action("Удалить", 0xFFFF3B30.toInt()) { onDelete() }
    private val actions = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(pinAction, LinearLayout.LayoutParams(actionWidth, LayoutParams.MATCH_PARENT))
        addView(muteAction, LinearLayout.LayoutParams(actionWidth, LayoutParams.MATCH_PARENT))
        addView(deleteAction, LinearLayout.LayoutParams(actionWidth, LayoutParams.MATCH_PARENT))
    }

    private val mark = View(context)
    private val initials = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        textSize = 18f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    private val photo = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val avatar = FrameLayout(context).apply {
        clipToOutline = true
        addView(initials, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(photo, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
    private val name = text(16f, Color.BLACK, true)
    private val mutedIcon = icon(R.drawable.ic_volume_off)
    private val time = text(13f, 0xFF8E8E93.toInt(), false).apply { maxLines = 1 }
    private val preview = text(14f, 0xFF8E8E93.toInt(), false).apply { maxLines = 2 }
    private val pinIcon = icon(R.drawable.ic_push_pin)
    private val badge = TextView(context).apply {
        setTextColor(Color.WHITE)
        textSize = 13f
        gravity = Gravity.CENTER
        minWidth = AndroidUtilities.dp(20f)
        setPadding(AndroidUtilities.dp(6f), 0, AndroidUtilities.dp(6f), 0)
    }
    private val handle = text(22f, 0xFFC7C7CC.toInt(), false).apply {
        text = "≡"
        gravity = Gravity.CENTER
        setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) onDrag()
            false
        }
    }
    private val title = text(13f, 0xFF8E8E93.toInt(), true)
    private val content = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(0xF2FFFFFF.toInt())
        val pad = AndroidUtilities.dp(10f)
        setPadding(AndroidUtilities.dp(12f), pad, AndroidUtilities.dp(12f), pad)
        val markSize = AndroidUtilities.dp(22f)
        addView(mark, LinearLayout.LayoutParams(markSize, markSize).apply { rightMargin = AndroidUtilities.dp(10f) })
        val size = AndroidUtilities.dp(54f)
        addView(avatar, LinearLayout.LayoutParams(size, size))
        val top = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(name, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(mutedIcon, LinearLayout.LayoutParams(AndroidUtilities.dp(16f), AndroidUtilities.dp(16f)))
            addView(time, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { leftMargin = AndroidUtilities.dp(6f) })
        }
        val bottom = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(preview, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(pinIcon, LinearLayout.LayoutParams(AndroidUtilities.dp(16f), AndroidUtilities.dp(16f)))
            addView(badge, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, AndroidUtilities.dp(20f)).apply { leftMargin = AndroidUtilities.dp(6f) })
        }
        val texts = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(top)
            addView(bottom)
        }
        addView(texts, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = AndroidUtilities.dp(12f) })
        addView(handle, LinearLayout.LayoutParams(AndroidUtilities.dp(28f), AndroidUtilities.dp(28f)).apply { leftMargin = AndroidUtilities.dp(8f) })
    }

    private val typing = Runnable { showPreview() }
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var startShift = 0f
    private var swiping = false

    init {
        addView(actions, LayoutParams(actionWidth * 3, LayoutParams.MATCH_PARENT, Gravity.END))
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(title, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            leftMargin = AndroidUtilities.dp(16f)
        })
        title.gravity = Gravity.BOTTOM
    }

    fun bind(dialog: Dialog) {
        val changedRow = this.dialog?.id != dialog.id
        this.dialog = dialog
        if (changedRow) close(false)
        val header = InboxFlags.isHeader(dialog.id)
        title.visibility = if (header) VISIBLE else GONE
        content.visibility = if (header) GONE else VISIBLE
        actions.visibility = if (header || !dialog.actions) GONE else VISIBLE
        title.text = dialog.name
        if (header) return
        name.text = dialog.name
        time.text = dialog.time
        initials.text = dialog.initials
        avatar.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(dialog.color) }
        if (changedRow) photo.setImageDrawable(null)
        AvatarImages.load(dialog.avatarUrl) { if (this.dialog?.id == dialog.id) photo.setImageBitmap(it) }
        mutedIcon.visibility = if (dialog.muted) VISIBLE else GONE
        pinIcon.visibility = if (dialog.pinned && dialog.unread == 0) VISIBLE else GONE
        val count = dialog.unread + dialog.reactions
        badge.visibility = if (count > 0) VISIBLE else GONE
        badge.text = if (dialog.unread > 0) dialog.unread.toString() else "❤"
        badge.background = GradientDrawable().apply {
            cornerRadius = AndroidUtilities.dpf(10f)
            setColor(if (dialog.muted) 0xFFAEAEB2.toInt() else 0xFF007AFF.toInt())
        }
        pinAction.text = if (dialog.pinned) "Открепить" else "Закрепить"
        muteAction.text = if (dialog.muted) "Со звуком" else "Без звука"
        deleteAction.text = if (dialog.channel) "Выйти" else "Удалить"
        applyEditing()
        showPreview()
    }

    fun setEditing(value: Boolean) {
        editing = value
        if (value) close(true)
        applyEditing()
    }

    fun setMarked(value: Boolean) {
        marked = value
        selectable = true
        applyEditing()
    }

    fun setOnDrag(action: () -> Unit) { onDrag = action }
    fun setOnPin(action: () -> Unit) { onPin = action }
    fun setOnMute(action: () -> Unit) { onMute = action }
    fun setOnDelete(action: () -> Unit) { onDelete = action }

    /** Whether the swipe actions are showing. */
    fun isRevealed(): Boolean = content.translationX != 0f

    /** Re-reads the unsent draft of this row's chat. */
    fun refreshDraft() = showPreview()

    private fun applyEditing() {
        mark.visibility = if (editing && selectable) VISIBLE else GONE
        mark.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            if (marked) setColor(0xFF007AFF.toInt()) else setStroke(AndroidUtilities.dp(1.5f), 0xFFC7C7CC.toInt())
        }
        handle.visibility = if (editing && dialog?.pinned == true) VISIBLE else GONE
    }

    private fun showPreview() {
        val dialog = dialog ?: return
        val activity = PeerActivity.label(PeerActivity.kind(dialog.id))
        val draft = if (activity == null) ChatDraftStore.preview(dialog.id) else null
        when {
            activity != null -> {
                preview.text = activity
                preview.setTextColor(0xFF007AFF.toInt())
            }
            draft != null -> {
                preview.text = "Черновик: $draft"
                preview.setTextColor(0xFFFF3B30.toInt())
            }
            else -> {
                preview.text = dialog.preview
                preview.setTextColor(0xFF8E8E93.toInt())
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        PeerActivity.listen(typing)
        showPreview()
    }

    override fun onDetachedFromWindow() {
        PeerActivity.unlisten(typing)
        if (open?.get() === this) open = null
        super.onDetachedFromWindow()
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (!swipeable()) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x; downY = event.y
                startShift = content.translationX
                swiping = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX
                if (abs(dx) > slop && abs(dx) > abs(event.y - downY)) {
                    swiping = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
            }
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!swiping) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                content.translationX = (startShift + event.x - downX).coerceIn(-(actionWidth * 3).toFloat(), 0f)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                swiping = false
                if (content.translationX < -actionWidth * 1.5f) reveal() else close(true)
            }
        }
        return true
    }

    private fun swipeable(): Boolean {
        val dialog = dialog ?: return false
        return !editing && dialog.actions && !InboxFlags.isHeader(dialog.id)
    }

    private fun reveal() {
        open?.get()?.takeIf { it !== this }?.close(true)
        open = WeakReference(this)
        content.animate().translationX(-(actionWidth * 3).toFloat()).setDuration(180L).start()
    }

    private fun close(animated: Boolean) {
        if (open?.get() === this) open = null
        content.animate().cancel()
        if (animated) content.animate().translationX(0f).setDuration(180L).start() else content.translationX = 0f
    }

    private fun action(label: String, color: Int, onTap: () -> Unit) = TextView(context).apply {
        text = label
        setTextColor(Color.WHITE)
        textSize = 13f
        gravity = Gravity.CENTER
        setBackgroundColor(color)
        setOnClickListener {
            close(true)
            onTap()
        }
    }

    private fun text(size: Float, color: Int, bold: Boolean) = TextView(context).apply {
        textSize = size
        setTextColor(color)
        if (bold) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }

    private fun icon(res: Int) = ImageView(context).apply {
        setImageResource(res)
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    companion object {
        private var open: WeakReference<DialogCell>? = null

        /** Closes the row whose actions are showing, if any. */
        fun closeOpen() { open?.get()?.close(true) }
    }
}
