/*
 * Shows a modal channel card over a dimmed backdrop. present() fills in the avatar or initial
 * letter, the name, a row of rolling digits for the subscriber count with a matching noun form,
 * the notification mode row and a leave button, then fades and scales the card in. onLayout places
 * every child by hand at fixed offsets inside a fixed-height card; only the digit row is measured.
 * The notification row opens a dialog that stores the chosen mode through ChannelNotifyPrefs and
 * redraws the row. The leave button shows a spinner and calls onLeave, and stays busy until
 * stopLeaveBusy or the next present() resets it.
 */
package org.dalratra.channel

import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextPaint
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.math.min

import org.dalratra.R
import org.dalratra.inbox.AvatarImages
import org.dalratra.net.ServerApi
import org.dalratra.theme.Icons
import org.dalratra.util.AndroidUtilities

class ChannelInfoOverlay(context: Context) : FrameLayout(context) {
    /**
     * Called once per accepted leave tap, after the button is disabled and the spinner shown. The
     * overlay never dismisses itself on leave, so the handler decides when to call stopLeaveBusy
     * or dismiss.
     */
    var onLeave: (() -> Unit)? = null
    private val dim = View(context).apply { setBackgroundColor(0x73000000) }
    private val card = FrameLayout(context)
    /**
     * The oval outline clips the centre-cropped bitmap to a circle. The letter view is laid out at
     * the same bounds and is shown whenever no bitmap has arrived.
     */
    private val avatar = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0x1FFFFFFF) }
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: android.graphics.Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        clipToOutline = true
    }
    private val letter = TextView(context).apply { setTextColor(Color.WHITE); textSize = 36f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); gravity = Gravity.CENTER }
    private val name = TextView(context).apply { setTextColor(Color.WHITE); textSize = 20f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); gravity = Gravity.CENTER; maxLines = 2 }
    private val drum = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
    private val word = TextView(context).apply { setTextColor(0x9EFFFFFF.toInt()); textSize = 15f; gravity = Gravity.CENTER }
    private val notify = FrameLayout(context)
    private val notifyIcon = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER }
    private val notifyTitle = TextView(context).apply { setTextColor(Color.WHITE); textSize = 16f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); maxLines = 1 }
    private val notifySubtitle = TextView(context).apply { setTextColor(0x99FFFFFF.toInt()); textSize = 12f; maxLines = 1 }
    private val notifyCheck = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER }
    private val leave = TextView(context).apply { setTextColor(Color.WHITE); textSize = 16f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); gravity = Gravity.CENTER; background = GradientDrawable().apply { cornerRadius = AndroidUtilities.dpf(24f); setColor(0xEBFF3B30.toInt()) } }
    private val spinner = ProgressBar(context).apply { isIndeterminate = true; indeterminateTintList = ColorStateList.valueOf(Color.WHITE); visibility = GONE }

    /**
     * Used as the key for reading and writing notification prefs, so it must be set by present()
     * before the notification dialog can be used.
     */
    private var channelId = ""
    /**
     * Kept so stopLeaveBusy can restore the label after the spinner has replaced it.
     */
    private var leaveTitle = "Отписаться"
    /**
     * Holds the mode stored for channelId. It is read in present() and changed afterwards only by
     * a choice in the notification dialog.
     */
    private var mode = ChannelNotifyPrefs.Mode.ALL
    /**
     * Holds the absolute avatar URL currently wanted. Finished loads compare against it so that a
     * late bitmap for an earlier channel is dropped.
     */
    private var token = ""

    init {
        // Makes the overlay itself take touches, so views underneath it do not receive them.
        isClickable = true
        addView(dim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        card.background = GradientDrawable().apply { cornerRadius = AndroidUtilities.dpf(28f); setColor(0xF21C1C1E.toInt()); setStroke(AndroidUtilities.dp(0.8f).coerceAtLeast(1), 0x2EFFFFFF) }
        card.clipToOutline = true
        card.outlineProvider = object : ViewOutlineProvider() { override fun getOutline(view: View, outline: android.graphics.Outline) { outline.setRoundRect(0, 0, view.width, view.height, AndroidUtilities.dpf(28f)) } }
        card.addView(avatar); card.addView(letter); card.addView(name); card.addView(drum); card.addView(word)
        notify.background = GradientDrawable().apply { cornerRadius = AndroidUtilities.dpf(16f); setColor(0x14FFFFFF) }
        notify.addView(notifyIcon); notify.addView(notifyTitle); notify.addView(notifySubtitle); notify.addView(notifyCheck)
        card.addView(notify); card.addView(leave); card.addView(spinner); addView(card)
        dim.setOnClickListener { dismiss() }
        // Swallows taps on the card so they don't reach the dim layer
        card.setOnClickListener {}
        notify.setOnClickListener { chooseNotifications() }
        // The isEnabled check ignores repeat taps while a leave is in flight. Clearing the text
        // leaves the centred spinner alone on the button.
        leave.setOnClickListener { if (leave.isEnabled) { leave.isEnabled = false; leave.text = ""; spinner.visibility = VISIBLE; onLeave?.invoke() } }
    }

    fun present(record: ChannelRecord) {
        channelId = record.id
        leaveTitle = if (record.isPrivate) "Покинуть канал" else "Отписаться"
        leave.text = leaveTitle
        leave.isEnabled = true
        spinner.visibility = GONE
        val count = record.subscriberCount
        name.text = record.name.trim().ifBlank { "Канал" }
        // Uses the first character of the shown name, upper-cased; for example "news" gives "N"
        // and a blank name gives the first letter of the fallback.
        letter.text = name.text.firstOrNull()?.uppercaseChar()?.toString() ?: "К"
        word.text = subscribersWord(count)
        mode = ChannelNotifyPrefs.mode(context, channelId)
        applyNotify()
        loadAvatar(record.avatarUrl)
        rebuildDrum(count)
        // Cancels any running dismiss fade and puts the card in its start pose (transparent, 92%
        // scale, 12dp higher), so every present() replays the entrance from the same place.
        animate().cancel(); alpha = 1f; visibility = VISIBLE; dim.alpha = 0f; card.alpha = 0f; card.scaleX = 0.92f; card.scaleY = 0.92f; card.translationY = -AndroidUtilities.dpf(12f)
        bringToFront()
        // Posted to run on a later pass, after the start pose set above, so both 420 ms animations
        // run from that pose to full size.
        post { dim.animate().alpha(1f).setDuration(420).start(); card.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f).setDuration(420).start() }
    }

    fun stopLeaveBusy() { leave.isEnabled = true; leave.text = leaveTitle; spinner.visibility = GONE }
    /**
     * After the fade, the overlay is hidden and its alpha goes back to 1, so the next present()
     * starts opaque. present() cancels this fade if it is still running.
     */
    fun dismiss() { animate().alpha(0f).setDuration(220).withEndAction { visibility = GONE; alpha = 1f }.start() }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val w = right - left; val h = bottom - top
        dim.layout(0, 0, w, h)
        // The width is the lesser of 360dp and the screen width minus 44dp, but at least 240dp. A
        // 400dp screen gives min(360, 356) = 356dp. A 260dp screen gives 216, which is raised to
        // 240.
        val cw = min(AndroidUtilities.dp(360f), w - AndroidUtilities.dp(44f)).coerceAtLeast(AndroidUtilities.dp(240f))
        val ch = AndroidUtilities.dp(430f)
        // Centres the card, then lifts it 12dp above centre.
        val cl = (w - cw) / 2; val ct = (h - ch) / 2 - AndroidUtilities.dp(12f)
        card.layout(cl, ct, cl + cw, ct + ch)
        val size = AndroidUtilities.dp(112f); val ax = (cw - size) / 2; val ay = AndroidUtilities.dp(24f)
        avatar.layout(ax, ay, ax + size, ay + size); letter.layout(ax, ay, ax + size, ay + size)
        name.layout(AndroidUtilities.dp(20f), AndroidUtilities.dp(148f), cw - AndroidUtilities.dp(20f), AndroidUtilities.dp(200f))
        val drumY = AndroidUtilities.dp(206f)
        // Only the digit row is measured, because its width depends on how many cells rebuildDrum
        // added; AT_MOST caps it at the card width. Three digits give 3×26 + 2×4 = 86dp, centred
        // by drumX.
        drum.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(40f), MeasureSpec.EXACTLY))
        val drumW = drum.measuredWidth; val drumX = (cw - drumW) / 2; drum.layout(drumX, drumY, drumX + drumW, drumY + AndroidUtilities.dp(40f))
        word.layout(AndroidUtilities.dp(20f), AndroidUtilities.dp(248f), cw - AndroidUtilities.dp(20f), AndroidUtilities.dp(268f))
        // The notification row is inset 16dp on each side. The coordinates of the four children
        // below are relative to this row, not to the card.
        val nx = AndroidUtilities.dp(16f); val ny = AndroidUtilities.dp(284f); val nw = cw - AndroidUtilities.dp(32f); val nh = AndroidUtilities.dp(64f)
        notify.layout(nx, ny, nx + nw, ny + nh)
        notifyIcon.layout(AndroidUtilities.dp(14f), AndroidUtilities.dp(18f), AndroidUtilities.dp(42f), AndroidUtilities.dp(46f))
        notifyTitle.layout(AndroidUtilities.dp(52f), AndroidUtilities.dp(12f), nw - AndroidUtilities.dp(48f), AndroidUtilities.dp(34f))
        notifySubtitle.layout(AndroidUtilities.dp(52f), AndroidUtilities.dp(34f), nw - AndroidUtilities.dp(48f), AndroidUtilities.dp(52f))
        val checkSize = AndroidUtilities.dp(24f); val checkX = nw - AndroidUtilities.dp(40f); notifyCheck.layout(checkX, AndroidUtilities.dp(20f), checkX + checkSize, AndroidUtilities.dp(44f))
        val ly = AndroidUtilities.dp(362f); leave.layout(nx, ly, nx + nw, ly + AndroidUtilities.dp(48f))
        // Centres the 24dp spinner inside the 48dp leave button, so it appears in place of the
        // cleared label.
        val sp = AndroidUtilities.dp(24f); spinner.layout((cw - sp) / 2, ly + (AndroidUtilities.dp(48f) - sp) / 2, (cw + sp) / 2, ly + (AndroidUtilities.dp(48f) + sp) / 2)
    }

    // One rolling cell per decimal digit of the subscriber count
    private fun rebuildDrum(count: Int) {
        drum.removeAllViews()
        // Negative counts become 0, so the string holds only digits, as digitToInt below needs.
        // For example, 1205 builds four cells that roll to 1, 2, 0 and 5.
        val digits = count.coerceAtLeast(0).toString()
        digits.forEachIndexed { index, char ->
            val cell = DrumDigit(context)
            val size = AndroidUtilities.dp(26f)
            val params = LinearLayout.LayoutParams(size, AndroidUtilities.dp(36f))
            // The margin goes only between cells, so n digits take n×26 + (n−1)×4 dp.
            if (index < digits.lastIndex) params.marginEnd = AndroidUtilities.dp(4f)
            drum.addView(cell, params)
            cell.rollTo(char.digitToInt())
        }
    }

    private fun loadAvatar(value: String) {
        token = ServerApi.absolute(value.trim())
        // Clears the previous bitmap and shows the letter before loading, so an earlier channel's
        // image never stays visible. An empty URL ends here and leaves the letter.
        avatar.setImageBitmap(null); letter.visibility = VISIBLE
        if (token.isEmpty()) return
        // Captured so the callback can tell whether present() has since moved on to another
        // avatar. Only a matching result replaces the letter.
        val expected = token
        AvatarImages.load(expected) { bitmap -> if (token == expected) { avatar.setImageBitmap(bitmap); letter.visibility = GONE } }
    }

    private fun applyNotify() {
        // Only OFF greys the check icon; ALL and SILENT tint it blue.
        val enabled = mode != ChannelNotifyPrefs.Mode.OFF
        when (mode) {
            ChannelNotifyPrefs.Mode.ALL -> { notifyTitle.text = "Уведомления включены"; notifySubtitle.text = "Пуши и звуки канала"; notifyIcon.setImageBitmap(Icons.bell(0xff007aff.toInt(), 18f)) }
            ChannelNotifyPrefs.Mode.SILENT -> { notifyTitle.text = "Уведомления без звука"; notifySubtitle.text = "Пуши приходят беззвучно"; notifyIcon.setImageBitmap(Icons.bellOff(0xff007aff.toInt(), 18f)) }
            ChannelNotifyPrefs.Mode.OFF -> { notifyTitle.text = "Уведомления выключены"; notifySubtitle.text = "Пуши и звуки отключены"; notifyIcon.setImageBitmap(Icons.bellOff(0x8CFFFFFF.toInt(), 18f)) }
        }
        notifyCheck.setImageResource(R.drawable.ic_check_circle)
        notifyCheck.setColorFilter(if (enabled) 0xff007aff.toInt() else 0x59FFFFFF, PorterDuff.Mode.SRC_IN)
    }

    private fun chooseNotifications() {
        val title = "Уведомления «${name.text}»"
        // Offers only the two modes other than the current one, each labelled with the action that
        // switches to it.
        val actions = when (mode) {
            ChannelNotifyPrefs.Mode.ALL -> listOf("Отключить звук" to ChannelNotifyPrefs.Mode.SILENT, "Отключить уведомления" to ChannelNotifyPrefs.Mode.OFF)
            ChannelNotifyPrefs.Mode.SILENT -> listOf("Включить звук" to ChannelNotifyPrefs.Mode.ALL, "Отключить уведомления" to ChannelNotifyPrefs.Mode.OFF)
            ChannelNotifyPrefs.Mode.OFF -> listOf("Включить уведомления" to ChannelNotifyPrefs.Mode.ALL, "Включить без звука" to ChannelNotifyPrefs.Mode.SILENT)
        }
        AlertDialog.Builder(context).setTitle(title).setItems(actions.map { it.first }.toTypedArray()) { _, which ->
            val selected = actions[which].second
            // Stores the choice first, then updates the in-memory mode and redraws the row, so the
            // row matches what was stored.
            ChannelNotifyPrefs.set(context, channelId, selected); mode = selected; applyNotify()
        }.setNegativeButton("Отмена", null).show()
    }

    /**
     * Picks the Russian noun form for the count. A last-two-digit value of 11–14 takes the plural;
     * otherwise a last digit of 1 takes the singular and 2–4 the few-form. For example, 21 gives
     * "подписчик", 112 gives "подписчиков" and 23 gives "подписчика". Negative counts fall through
     * to the plural.
     */
    private fun subscribersWord(count: Int): String {
        val tens = count % 100
        val ones = count % 10
        return when {
            tens in 11..14 -> "подписчиков"
            ones == 1 -> "подписчик"
            ones in 2..4 -> "подписчика"
            else -> "подписчиков"
        }
    }

    /**
     * Draws the digits 0–9 as a vertical strip, one cell-height apart, and shifts it by shown. The
     * rounded outline clip then leaves one digit visible at a time.
     */
    private class DrumDigit(context: Context) : View(context) {
        private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = AndroidUtilities.sp(28f); typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD); textAlign = Paint.Align.CENTER }
        /**
         * The strip position in digits: 0 shows "0", 9 shows "9", and fractions sit between two
         * digits.
         */
        private var shown = 0f
        private var anim: ValueAnimator? = null
        init {
            background = GradientDrawable().apply { cornerRadius = AndroidUtilities.dpf(8f); setColor(0x14FFFFFF) }
            clipToOutline = true
            outlineProvider = object : ViewOutlineProvider() { override fun getOutline(view: View, outline: android.graphics.Outline) { outline.setRoundRect(0, 0, view.width, view.height, AndroidUtilities.dpf(8f)) } }
        }
        fun rollTo(digit: Int) {
            // Cancels any earlier roll so two animators never write to shown at once. Each roll
            // starts again from 0, so the cell always spins up from "0".
            anim?.cancel()
            anim = ValueAnimator.ofFloat(0f, digit.coerceIn(0, 9).toFloat()).apply { duration = 700L; interpolator = DecelerateInterpolator(); addUpdateListener { shown = it.animatedValue as Float; invalidate() }; start() }
        }
        override fun onDraw(canvas: Canvas) {
            val step = height.toFloat().coerceAtLeast(1f)
            // The ascent and descent term centres each glyph vertically in its cell, and shown ×
            // step moves the strip up. With a 36dp cell and shown = 2.5, the cell shows the
            // halfway point between "2" and "3".
            val base = step / 2f - (paint.descent() + paint.ascent()) / 2f - shown * step
            for (value in 0..9) canvas.drawText(value.toString(), width / 2f, base + value * step, paint)
        }
    }
}
