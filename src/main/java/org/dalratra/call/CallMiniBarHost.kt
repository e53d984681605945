/*
 * Shows a floating call bar inside the decor view of the resumed activity while the call engine
 * reports a minimized call whose phase is neither IDLE nor ENDED, and removes it otherwise. sync
 * is the entry point: it moves to the main thread, decides visibility, then ensure creates or
 * reuses the single Bar, applyTop positions it and bind fills it from CallEngine.current(). One
 * bar and one host activity are held at a time, and tops remembers a per-activity y offset given
 * by place, with fallbackTop used before any placement. Bar paints its own rounded plate and lays
 * out its children by hand, and while the call is ACTIVE it reposts a one-second tick that rebinds
 * to refresh the duration.
 */
package org.dalratra.call

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.dalratra.R
import org.dalratra.inbox.AppForeground
import org.dalratra.inbox.AvatarImages
import org.dalratra.inbox.DialogText
import org.dalratra.net.ServerApi
import org.dalratra.util.AndroidUtilities

/**
 * Плавающий mini-bar поверх текущей Activity, пока звонок свёрнут:
 *   • Аватар 40×40 (инициалы или фото)
 *   • Имя + status-строка (длительность или фаза звонка)
 *   • p2p/lock-иконки, точки уровня сигнала, expand-метка
 *   • Trailing красная кнопка hangup
 *
 * Вешается поверх Activity через Window.decorView. Tap → [CallEngine.expand].
 * Tap on red → [CallEngine.hangUp].
 */
object CallMiniBarHost {

    /**
     * The single bar instance shared across activities; null when none is attached.
     */
    private var bar: Bar? = null
    /**
     * Activity whose decor view holds bar; remove and ensure compare it by identity, so a bar
     * owned by another activity is not torn down by a call for a different one.
     */
    private var host: Activity? = null

    /** Top offset of the bar per activity, set by [place]. Applied on the next [sync]. */
    private val tops = HashMap<Activity, Int>()

    /** Pixels the mini-bar occupies while it is shown (56 bar + 8 gap). */
    fun occupied(): Int =
        if (shouldShow()) AndroidUtilities.dp(56f) + AndroidUtilities.dp(8f) else 0

    /** Подсасывает foreground-Activity и синкает visibility бара. */
    fun sync() {
        // Views may only be touched on the main thread, so calls from other threads re-post
        // themselves and return.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AndroidUtilities.runOnUiThread({ sync() })
            return
        }
        // With no resumed activity there is nowhere to attach, so nothing happens and any existing
        // bar stays where it is.
        val activity = AppForeground.resumed ?: return
        if (activity.isFinishing || activity.isDestroyed || activity is CallActivity) {
            // Для закрывающейся Activity и внутри CallActivity бар не рисуем.
            remove(activity)
            return
        }
        if (!shouldShow()) {
            // hadBar is computed before remove because remove clears host and bar, after which
            // this check could no longer succeed.
            val hadBar = bar?.parent != null && host === activity
            remove(activity)
            // Bar removal changes the space the content must leave free; relayout it.
            if (hadBar) activity.findViewById<android.view.View>(android.R.id.content)?.requestLayout()
            return
        }
        // adding captures whether the bar is new to this activity before ensure changes bar and
        // host; only then is the content view asked to relayout so it can make room for the space
        // occupied reports.
        val bar0 = bar
        val adding = bar0 == null || host !== activity || bar0.parent == null
        // An offset stored by place wins; before any place call for this activity, the inset-based
        // fallback is used.
        val top = tops[activity] ?: fallbackTop(activity)
        val b = ensure(activity)
        applyTop(b, top)
        b.bind(CallEngine.current())
        if (adding) activity.findViewById<android.view.View>(android.R.id.content)?.requestLayout()
    }

    /** Position the bar: [top] is the y where it must sit. Re-applied on every sync. */
    fun place(activity: Activity, top: Int) {
        // Stored even when the bar is hidden or hosted elsewhere, so the next sync or ensure for
        // this activity starts at this offset.
        tops[activity] = top
        bar?.let {
            // Applied at once only for the current host while the bar should be visible; otherwise
            // the value waits for sync.
            if (host === activity && shouldShow()) applyTop(it, top)
        }
    }

    /** Drop any placement state + the bar for [activity]. */
    fun detach(activity: Activity) {
        // Clearing the stored offset makes a later sync for this activity fall back to
        // fallbackTop.
        tops.remove(activity)
        remove(activity)
    }

    private fun shouldShow(): Boolean {
        // Visible only when minimized and the call is in a live phase: a minimized OUTGOING call
        // shows the bar, a minimized ENDED call hides it.
        if (!CallEngine.minimized) return false
        val phase = CallEngine.current().phase
        return phase != CallPhase.IDLE &&
            phase != CallPhase.ENDED
    }

    private fun ensure(activity: Activity): Bar {
        val current = bar
        // Already attached to this activity: just raise it above views added to the decor since,
        // keeping the same instance and its bound state.
        if (current != null && host === activity && current.parent != null) {
            (current.parent as ViewGroup).bringChildToFront(current)
            return current
        }
        // A bar hosted by another activity is detached from its old parent and dropped; a new Bar
        // is built with this activity as its context.
        if (current != null && current.parent is ViewGroup) {
            (current.parent as ViewGroup).removeView(current)
        }
        val fresh = Bar(activity)
        bar = fresh
        val decor = activity.window.decorView as ViewGroup
        // Full width minus 12dp margins on each side and a fixed 56dp height, matching the 56dp
        // that occupied reports before its 8dp gap.
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            AndroidUtilities.dp(56f),
        )
        lp.leftMargin = AndroidUtilities.dp(12f)
        lp.rightMargin = AndroidUtilities.dp(12f)
        lp.gravity = Gravity.TOP
        // Float just under the chat header: decorView children are placed at
        // absolute screen y, so the bar is shifted down by the stored top offset.
        fresh.translationY = (tops[activity] ?: fallbackTop(activity)).toFloat()
        decor.addView(fresh, lp)
        decor.bringChildToFront(fresh)
        host = activity
        return fresh
    }

    private fun applyTop(bar: Bar, top: Int) {
        // Negative offsets clamp to 0 so the bar stays at or below the decor top; an unchanged
        // value returns early and skips a redundant property set.
        val y = top.coerceAtLeast(0).toFloat()
        if (bar.translationY == y) return
        bar.translationY = y
    }

    private fun remove(activity: Activity) {
        // Only the host's bar is removed; calls for any other activity leave the current bar
        // untouched.
        if (host !== activity) return
        val v = bar
        if (v != null && v.parent is ViewGroup) {
            (v.parent as ViewGroup).removeView(v)
        }
        bar = null
        host = null
    }

    private fun fallbackTop(activity: Activity): Int {
        // Status-bar (or cutout) height + 52dp.
        val decor = activity.window.decorView
        // Insets can be null before the decor is attached, in which case both sources give 0 and
        // the result is just 52dp.
        val insets = ViewCompat.getRootWindowInsets(decor)
        val simple = insets?.getInsetsIgnoringVisibility(
            WindowInsetsCompat.Type.statusBars(),
        )?.top ?: 0
        val cutout = insets?.displayCutout?.safeInsetTop ?: 0
        // Larger of status bar and cutout top wins; e.g. a 24dp status bar with a 32dp cutout
        // gives 32dp + 52dp = 84dp.
        val statusH = maxOf(simple, cutout)
        return statusH + AndroidUtilities.dp(52f)
    }

    // ──────────────── внутренний view ────────────────

    /**
     * Рисует mini-bar: Canvas-подложка + дочерние view.
     */
    private class Bar(context: Context) : ViewGroup(context) {

        /**
         * plate fills the rounded background and rim strokes a faint outline; their colors and
         * stroke width are set in onDraw.
         */
        private val plate = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
        }

        /**
         * Initials on a colored oval, kept underneath photo as the fallback when no photo is
         * loaded.
         */
        private val avatar = TextView(context).apply {
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            textSize = 14f
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL }
        }
        // The peer's photo, painted over [avatar]. GONE until it loads.
        private val photo = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            visibility = View.GONE
        }
        // URL of the photo currently shown/loaded, so repeated binds don't refetch.
        private var avatarUrl = ""
        private val name = TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize = 15f
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            maxLines = 1
            includeFontPadding = false
        }
        private val status = TextView(context).apply {
            // Status text at about 62% opaque white (alpha 158 of 255).
            setTextColor(Color.argb(158, 255, 255, 255))
            textSize = 12f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            maxLines = 1
            includeFontPadding = false
        }

        private val lock = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        /**
         * p2p badge, hidden until bind sees state.p2p; showing it also widens the chip in
         * onLayout.
         */
        private val p2pIcon = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            visibility = View.GONE
            // mutate gives this view its own drawable state, so the tint does not spread to other
            // users of the same resource.
            val green = context.getDrawable(R.drawable.ic_call_p2p)?.mutate()?.apply {
                DrawableCompat.setTint(this, Color.rgb(0x34, 0xC7, 0x59))
            }
            setImageDrawable(green)
        }
        // 5 точек уровня сигнала; фон задаётся в init.
        private val dots = Array(5) {
            View(context)
        }

        private val expand = ExpandMark(context)

        /**
         * Hangup button; its own click listener consumes taps on it, so they do not reach the
         * bar's expand listener.
         */
        private val end = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER
            val src = context.getDrawable(R.drawable.ic_phone)
            setImageDrawable(src?.mutate())
            // Phone glyph rotated 135° as the hangup icon.
            rotation = 135f
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.rgb(0xFF, 0x3B, 0x30))
            }
            setColorFilter(Color.WHITE)
            val p = AndroidUtilities.dp(12f)
            setPadding(p, p, p, p)
            setOnClickListener { CallEngine.hangUp() }
        }

        /**
         * Last p2p value applied; comparing against it limits visibility changes and requestLayout
         * to real changes.
         */
        private var p2pShown = false

        init {
            // ViewGroup skips onDraw by default; clearing this flag lets the plate and rim be
            // painted.
            setWillNotDraw(false)
            elevation = AndroidUtilities.dpf(8f)
            // A tap anywhere on the bar except the hangup button calls CallEngine.expand.
            setOnClickListener {
                CallEngine.expand()
            }
            // Add order is draw order: photo comes after avatar so a loaded photo covers the
            // initials.
            addView(avatar)
            addView(photo)
            addView(name)
            addView(status)
            addView(p2pIcon)
            addView(lock)
            dots.forEach {
                it.background = GradientDrawable().apply { shape = GradientDrawable.OVAL }
                addView(it)
            }
            addView(expand)
            addView(end)
            // Circle-clipped photo.
            photo.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, out: android.graphics.Outline) {
                    out.setOval(0, 0, view.width, view.height)
                }
            }
            // Together with the oval outline this clips the square bitmap to a 40dp circle.
            photo.clipToOutline = true
        }

        /**
         * Обновляем содержимое каждый раз когда снапшот меняется. Пока звонок
         * активен, таймер раз в секунду обновляет статус длительности.
         */
        fun bind(state: CallSnapshot) {
            // A blank or null name falls back to a generic label, which then also feeds the
            // initials and the color seed.
            val nameText = state.name?.takeIf { it.isNotBlank() } ?: "Звонок"
            name.text = nameText
            status.text = statusText(state)

            // Цвет аватара — детерминированно от peerId, чтобы у одного юзера
            // всегда был один цвет в отличие от рандомных.
            val seed = state.peerId?.takeIf { it.isNotBlank() } ?: nameText
            avatar.text = DialogText.initials(nameText)
            (avatar.background as GradientDrawable).setColor(DialogText.color(seed))

            // The resolved URL is compared with the last one, so unchanged binds such as every
            // one-second tick neither clear nor refetch the photo.
            val photoUrl = ServerApi.absolute(state.avatarUrl)
            if (photoUrl != avatarUrl) {
                avatarUrl = photoUrl
                // On a change the old picture is hidden at once, so a previous peer's photo does
                // not cover the new initials while loading.
                photo.setImageDrawable(null)
                photo.visibility = View.GONE
                if (photoUrl.isNotEmpty()) {
                    AvatarImages.load(photoUrl) { bmp ->
                        // Ignore a stale load that completed after the peer changed.
                        if (avatarUrl == photoUrl) showPhoto(bmp)
                    }
                }
            }

            // The server path label selects an open orange lock; any other label gets a closed
            // green one.
            val isServer = state.pathLabel == "Сервер"
            val lockRes = if (isServer) R.drawable.ic_call_lock_open else R.drawable.ic_call_lock
            val lockColor = if (isServer) Color.rgb(0xFF, 0x95, 0x00) else Color.rgb(0x34, 0xC7, 0x59)
            // The lock drawable is fetched, mutated and tinted again on every bind, ticks
            // included.
            val lockDrawable = context.getDrawable(lockRes)?.mutate()?.apply {
                DrawableCompat.setTint(this, lockColor)
            }
            lock.setImageDrawable(lockDrawable)
            if (state.p2p != p2pShown) {
                p2pShown = state.p2p
                p2pIcon.visibility = if (p2pShown) View.VISIBLE else View.GONE
                requestLayout()
            }

            // Cell-bars — заполняем level+1 точек. Цвет по bucket'у: красный
            // для 0-1, оранжевый = 2, жёлтый = 3, зелёный = 4.
            val level = state.level.coerceIn(0, 4) // 0..4
            // Example: level 2 fills 3 of 5 dots in orange; level 0 still lights one red dot;
            // out-of-range levels are clamped first, so 7 acts like 4.
            val filled = (level + 1).coerceAtMost(5)
            val onColor = when (level) {
                0, 1 -> Color.rgb(0xFF, 0x3B, 0x30)
                2 -> Color.rgb(0xFF, 0x95, 0x00)
                3 -> Color.rgb(0xFA, 0xC7, 0x2E)
                else -> Color.rgb(0x34, 0xC7, 0x59)
            }
            // Unlit dots are white at about 22% opacity.
            val offColor = Color.argb(56, 255, 255, 255)
            dots.forEachIndexed { idx, v ->
                (v.background as GradientDrawable).setColor(if (idx < filled) onColor else offColor)
            }

            // Тикаем duration каждую секунду пока active.
            removeCallbacks(tick)
            // The pending tick was cleared just above, so repeated binds do not stack timers; only
            // an ACTIVE phase schedules the next one.
            if (state.phase == CallPhase.ACTIVE) {
                postDelayed(tick, 1000L)
            }
        }

        /**
         * Each tick reads the latest snapshot rather than the one bind last received, and bind
         * reposts it, forming a one-second loop that stops once the phase leaves ACTIVE or the
         * view detaches.
         */
        private val tick = Runnable {
            // Просто повторно подтягиваем статус + дальше живём. Достаточно
            // перебиндить — bind() сам перепишет status.text по времени.
            val live = CallEngine.current()
            if (live.phase == CallPhase.ACTIVE) {
                bind(live)
            }
        }

        private fun showPhoto(bmp: Bitmap) {
            photo.setImageBitmap(bmp)
            photo.visibility = View.VISIBLE
        }

        // Длительность "m:ss" для активного звонка без своего статуса, иначе
        // статус движка или текст по фазе.
        private fun statusText(state: CallSnapshot): String {
            // Elapsed time is shown only when the call is active, the connect time is known and
            // the engine status is blank; e.g. connected 125 s ago gives 2:05, and minutes are not
            // folded into hours, so 75 minutes reads 75:00. A negative difference clamps to 0:00.
            if (state.phase == CallPhase.ACTIVE && state.connectedAt > 0L && state.status.isBlank()) {
                val secs = ((System.currentTimeMillis() - state.connectedAt) / 1000L).toInt().coerceAtLeast(0)
                return String.format("%d:%02d", secs / 60, secs % 60)
            }
            // Any non-blank engine status overrides the phase text, including for an ACTIVE call.
            if (!state.status.isBlank()) {
                return state.status
            }
            return when (state.phase) {
                CallPhase.OUTGOING -> if (state.video) "Видеозвонок..." else "Звоним..."
                CallPhase.INCOMING -> if (state.video) "Входящий видеозвонок" else "Входящий звонок"
                // A CONNECTING call with an earlier connectedAt had already connected once, so it
                // reads as reconnecting.
                CallPhase.CONNECTING -> if (state.connectedAt > 0L) "Переподключение..." else "Подключение..."
                // ACTIVE reaches here only with a blank status and no connectedAt, showing 0:00
                // until the time is set.
                CallPhase.ACTIVE -> "0:00"
                CallPhase.IDLE, CallPhase.ENDED -> ""
            }
        }

        override fun onDetachedFromWindow() {
            // Stops the tick loop when the bar leaves the window, for example after remove.
            removeCallbacks(tick)
            super.onDetachedFromWindow()
        }

        override fun onDraw(canvas: Canvas) {
            // A 22dp corner radius on the 56dp-tall bar gives near-pill ends.
            val r = AndroidUtilities.dp(22f).toFloat()
            plate.color = Color.argb(236, 28, 28, 32)
            rim.color = Color.argb(56, 255, 255, 255)
            rim.strokeWidth = AndroidUtilities.dpf(0.6f)
            canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), r, r, plate)
            // Rim — внутри rect too.
            val o = rim.strokeWidth / 2f
            // The rect is inset by half the stroke width so the whole 0.6dp rim stays inside the
            // view bounds.
            canvas.drawRoundRect(o, o, width - o, height - o, r, r, rim)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val wPx = MeasureSpec.getSize(widthMeasureSpec)
            // Height is fixed at 56dp whatever the parent allows; width is taken from the spec
            // size.
            val hPx = AndroidUtilities.dp(56f)
            setMeasuredDimension(wPx, hPx)
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            // Children are placed right to left, with the hangup button, the expand mark and then
            // the lock and dots chip, and the avatar and text take the remaining space on the
            // left.
            val H = b - t
            val padStart = AndroidUtilities.dp(12f)
            val padEnd = AndroidUtilities.dp(8f)
            // End (hangup button, 42dp).
            val endSize = AndroidUtilities.dp(42f)
            // Coordinates are local, so r - l is the bar width; the hangup button sits 8dp from
            // the right edge, e.g. a 360dp-wide bar gives endL 310dp.
            val endL = (r - l) - padEnd - endSize
            val endT = (H - endSize) / 2
            end.measure(mat(endSize), mat(endSize))
            end.layout(endL, endT, endL + endSize, endT + endSize)

            // Expand-arrows to the left of the hangup button, vertically centered.
            val eSize = AndroidUtilities.dp(16f)
            val eG = AndroidUtilities.dp(8f)
            // The expand mark sits 8dp left of hangup, spanning 286 to 302dp in the 360dp example.
            val eL = endL - eG - eSize
            val eT = (H - eSize) / 2
            expand.measure(mat(eSize), mat(eSize))
            expand.layout(eL, eT, eL + eSize, eT + eSize)

            // Shield + chip cluster перед expand-меткой.
            val iconSize = AndroidUtilities.dp(16f)
            val pathW = if (p2pShown) AndroidUtilities.dp(18f) else 0
            // The chip is 70dp wide, plus 18dp when the p2p badge shows; shieldX lies 8dp further
            // left, giving 208dp without p2p in the example and 190dp with it.
            val chipW = pathW + AndroidUtilities.dp(70f)
            val shieldX = eL - AndroidUtilities.dp(8f) - chipW
            val shieldY = (H - iconSize) / 2
            p2pIcon.measure(mat(AndroidUtilities.dp(12f)), mat(AndroidUtilities.dp(14f)))
            p2pIcon.layout(shieldX, shieldY, shieldX + AndroidUtilities.dp(12f), shieldY + AndroidUtilities.dp(14f))
            // The lock follows the p2p slot; without p2p it takes the badge's position, which the
            // GONE badge leaves empty.
            val lockL = shieldX + pathW
            lock.measure(mat(AndroidUtilities.dp(12f)), mat(AndroidUtilities.dp(14f)))
            lock.layout(lockL, shieldY, lockL + AndroidUtilities.dp(12f), shieldY + AndroidUtilities.dp(14f))

            // Dots: 5 × 6dp точек с шагом 10dp — мини-сигнал bars.
            var dx = lockL + AndroidUtilities.dp(18f)
            val dSize = AndroidUtilities.dp(6f)
            // Dots start 18dp after the lock and step 10dp, so the five 6dp dots span 46dp and end
            // 64dp into the 70dp chip; the 5dp drop centers them on the 16dp icon row.
            val dy = shieldY + AndroidUtilities.dp(5f)
            dots.forEach { v ->
                v.measure(mat(dSize), mat(dSize))
                v.layout(dx, dy, dx + dSize, dy + dSize)
                dx += AndroidUtilities.dp(10f)
            }

            // Avatar (40dp).
            val avSize = AndroidUtilities.dp(40f)
            val avL = padStart
            val avT = (H - avSize) / 2
            avatar.measure(mat(avSize), mat(avSize))
            avatar.layout(avL, avT, avL + avSize, avT + avSize)
            // photo gets exactly the avatar's bounds so it covers the initials completely.
            photo.measure(mat(avSize), mat(avSize))
            photo.layout(avL, avT, avL + avSize, avT + avSize)

            // Name + status column, ending just before the shield cluster.
            val txtL = avL + avSize + AndroidUtilities.dp(10f)
            // The text column ends 8dp before the chip and is clamped to at least 1px so a narrow
            // bar cannot produce a negative width spec.
            val txtR = shieldX - AndroidUtilities.dp(8f)
            val txtW = (txtR - txtL).coerceAtLeast(1)
            name.measure(mat(txtW), MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(20f), MeasureSpec.AT_MOST))
            status.measure(mat(txtW), MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(16f), MeasureSpec.AT_MOST))
            // Name and status are stacked with a 2dp gap and centered as one block, each height
            // capped by its AT_MOST spec.
            val totalH = name.measuredHeight + AndroidUtilities.dp(2f) + status.measuredHeight
            val ty = (H - totalH) / 2
            name.layout(txtL, ty, txtL + txtW, ty + name.measuredHeight)
            val sy = ty + name.measuredHeight + AndroidUtilities.dp(2f)
            status.layout(txtL, sy, txtL + txtW, sy + status.measuredHeight)
        }

        /**
         * Every child gets fixed bounds, so all measuring goes through this exact-size spec.
         */
        private fun mat(size: Int): Int = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
    }

    /**
     * Corners-arrows mark — two short strokes bending outward from opposite
     * corners, the "maximize / expand" glyph.
     */
    private class ExpandMark(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(184, 255, 255, 255)
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            strokeWidth = AndroidUtilities.dpf(1.4f)
        }

        /**
         * The width is used for both axes, relying on onLayout giving the mark a square 16dp box;
         * each corner is two 4.5dp legs meeting at a 1.5dp inset.
         */
        override fun onDraw(canvas: Canvas) {
            val pad = AndroidUtilities.dp(1.5f).toFloat()
            val right = width - pad
            val leg = AndroidUtilities.dp(4.5f).toFloat()
            // Top-left corner (╭).
            canvas.drawLine(pad, pad + leg, pad, pad, paint)
            canvas.drawLine(pad, pad, pad + leg, pad, paint)
            // Bottom-right corner (╯).
            canvas.drawLine(right, right - leg, right, right, paint)
            canvas.drawLine(right, right, right - leg, right, paint)
        }
    }
}
