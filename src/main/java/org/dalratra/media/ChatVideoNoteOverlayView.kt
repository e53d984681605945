package org.dalratra.media

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout

/** Dimmed layer over the chat that holds a video note playing on its own. Hidden until shown. */
class ChatVideoNoteOverlayView(context: Context) : FrameLayout(context) {
    private val note = ChatVideoNoteView(context)

    init {
        setBackgroundColor(Color.argb(140, 0, 0, 0))
        visibility = GONE
        val side = (resources.displayMetrics.widthPixels * 0.8f).toInt()
        addView(note, LayoutParams(side, side, Gravity.CENTER))
    }

    val isPreviewActive: Boolean get() = visibility == VISIBLE && note.isPreviewActive

    /** Fills the parent it sits in. */
    fun layoutInHost() {
        val host = parent as? android.view.View ?: return
        measure(MeasureSpec.makeMeasureSpec(host.width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(host.height, MeasureSpec.EXACTLY))
        layout(0, 0, host.width, host.height)
    }

    fun hide() {
        if (visibility == GONE) return
        note.setStandalonePreview(false)
        visibility = GONE
    }

    /** Applies [muted]; returns whether it changed anything. */
    fun setMutedIfChanged(muted: Boolean): Boolean {
        if (!isPreviewActive || note.isMuted == muted) return false
        note.setMuted(muted)
        return true
    }
}
