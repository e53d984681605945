/*
 * Shows a playlist as a vertical stack of rows, one per track, each with a round play button, a
 * title and a meta line. apply stores the seed id and tracks, rebuilds the rows only when their
 * count changes, and then calls refresh. refresh asks ChatMusicPlayback.shared which row is
 * current and whether playback is running, and passes that to each row. While the view is
 * attached, a broadcast receiver calls refresh on every playback broadcast. Each Row changes text,
 * typeface, icon and divider only when they differ from what it already shows.
 */
package org.dalratra.media

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.dalratra.anim.haptics.IosHaptics
import org.dalratra.layout.ChatMusicPlateMetrics
import org.dalratra.model.ChatMusicTrack
import org.dalratra.theme.ChatPalette
import org.dalratra.theme.Icons
import org.dalratra.util.AndroidUtilities
import org.dalratra.util.setTapIfListIdle

/**
 * Playlist plate: one row per track with a play button (the row itself is the tap target),
 * title and meta line, and hairline dividers between rows. Refreshes on playback broadcasts.
 */
class ChatMusicPlateView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    /**
     * Passed with a row index to isCurrent, so the same track index in another plate is not marked
     * current.
     */
    private var seedId = 0
    private var tracks: List<ChatMusicTrack> = emptyList()

    /** Called with the index of the tapped track. */
    var onPlay: ((Int) -> Unit)? = null

    /**
     * Registered only between attach and detach, so detached plates stop refreshing.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) = refresh()
    }

    init {
        orientation = VERTICAL
        setWillNotDraw(false)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val filter = IntentFilter("org.dalratra.MUSIC_PLAYBACK")
        // From Android 13 a receiver needs an export flag; RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps from reaching it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and the catch stops that from breaking detach.
        try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
    }

    fun apply(seedId: Int, tracks: List<ChatMusicTrack>, width: Int) {
        this.seedId = seedId
        this.tracks = tracks
        // Rows are kept when the count matches. Going from 3 tracks to 3 other tracks reuses the
        // views and only rebinds them, while going to 4 rebuilds all of them.
        if (childCount != tracks.size) {
            removeAllViews()
            tracks.forEachIndexed { i, _ ->
                val row = Row(context)
                row.layoutParams = LayoutParams(
                    LayoutParams.MATCH_PARENT, ChatMusicPlateMetrics.rowHeight.toInt(),
                )
                // The tap handler captures index i. Because rows are reused by position, i still
                // matches the track shown in that row after a rebind.
                row.setTapIfListIdle {
                    IosHaptics.impact(row, IosHaptics.Impact.LIGHT)
                    onPlay?.invoke(i)
                }
                addView(row)
            }
        }
        refresh()
    }

    /**
     * Every row except the last gets a divider, so with 3 tracks rows 0 and 1 draw one. The safe
     * cast skips any index that has no Row child.
     */
    private fun refresh() {
        val pb = ChatMusicPlayback.shared
        tracks.forEachIndexed { i, track ->
            (getChildAt(i) as? Row)?.bind(
                track,
                divider = i < tracks.size - 1,
                current = pb.isCurrent(seedId, i),
                playing = pb.isPlaying,
            )
        }
    }

    /**
     * A single track row that positions its children by hand and draws its own bottom divider.
     */
    private class Row(context: Context) : FrameLayout(context) {
        private val play = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER
            background = round(ChatPalette.musicPlatePlayFill)
        }
        private val title = TextView(context).apply {
            setTextColor(ChatPalette.text)
            textSize = 15f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtilities.dp(18f))
        }
        private val meta = TextView(context).apply {
            setTextColor(ChatPalette.secondaryLabel)
            textSize = 12f
            typeface = Typeface.MONOSPACE
            maxLines = 1
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtilities.dp(16f))
        }
        private val dividerPaint = Paint().apply { color = ChatPalette.divider }
        private var showsDivider = false
        private var showingPause = false
        private var showingCurrent = false

        init {
            setWillNotDraw(false)
            addView(play, LayoutParams(
                ChatMusicPlateMetrics.playSize.toInt(), ChatMusicPlateMetrics.playSize.toInt(),
            ).apply { gravity = Gravity.CENTER_VERTICAL })
            addView(title)
            addView(meta)
        }

        fun bind(track: ChatMusicTrack, divider: Boolean, current: Boolean, playing: Boolean) {
            // The divider is painted in onDraw rather than by a child view, so a change needs
            // invalidate to show.
            if (showsDivider != divider) { showsDivider = divider; invalidate() }
            // Text is only set when it changed, to avoid needless re-layout on rebind.
            if (title.text.toString() != track.title) title.text = track.title
            if (showingCurrent != current) {
                showingCurrent = current
                // The current track is shown in bold.
                title.typeface = if (current) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            }
            if (meta.text.toString() != track.metaText) meta.text = track.metaText
            // State flip rebuilds the glyph bitmap only on transitions, not per bind.
            val pause = current && playing
            // The null check makes the first bind set an icon even though showingPause already
            // starts out false.
            if (showingPause != pause || play.drawable == null) {
                showingPause = pause
                play.setImageDrawable(BitmapDrawable(
                    resources, if (pause) Icons.pause(Color.WHITE) else Icons.play(Color.WHITE),
                ))
            }
        }

        // Manual layout: play button centered vertically on the left, title and meta stacked beside it.
        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            val ps = ChatMusicPlateMetrics.playSize.toInt()
            // The button is centred vertically. For example, a row height of 56 px and playSize of
            // 40 px give top = 8.
            val top = (height - ps) / 2
            play.layout(0, top, ps, top + ps)
            // The text column starts after the button plus the gap and takes the rest of the row
            // width.
            val textLeft = (ps + ChatMusicPlateMetrics.playGap).toInt()
            val textWidth = width - textLeft
            // The labels are measured again here at the exact column width because the FrameLayout
            // pass measured them against the full row width. Their heights are capped at 18dp and
            // 16dp.
            title.measure(
                MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(18f), MeasureSpec.AT_MOST))
            meta.measure(
                MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(16f), MeasureSpec.AT_MOST))
            // The title sits 8dp from the top, and the meta line starts 2dp below the title's
            // bottom.
            title.layout(textLeft, AndroidUtilities.dp(8f),
                textLeft + textWidth, AndroidUtilities.dp(8f) + title.measuredHeight)
            meta.layout(textLeft, title.bottom + AndroidUtilities.dp(2f),
                textLeft + textWidth, title.bottom + AndroidUtilities.dp(2f) + meta.measuredHeight)
        }

        override fun onDraw(canvas: Canvas) {
            if (showsDivider) {
                // The divider is a 0.5dp strip along the row's own bottom edge.
                canvas.drawRect(0f, height - AndroidUtilities.dpf(0.5f),
                    width.toFloat(), height.toFloat(), dividerPaint)
            }
        }

        /**
         * Used as the oval fill behind the play glyph.
         */
        private fun round(color: Int) = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
        }
    }
}
