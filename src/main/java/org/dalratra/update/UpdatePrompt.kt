/*
 * Shows at most one modal update dialog over an ordinary app activity and mirrors AppUpdater's
 * phase inside it. The dialog, host and content fields are filled together by show. They are
 * cleared together by detach, by the dismiss listener, or by a failed show. Content.refresh reads
 * AppUpdater.phase and progress on demand, so callers must call refresh() to see new progress. The
 * two buttons route to AppUpdater.later and AppUpdater.updateNow.
 */
package org.dalratra.update

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.dalratra.auth.LoginActivity
import org.dalratra.call.CallActivity
import org.dalratra.call.CallEngine
import org.dalratra.call.CallPhase
import org.dalratra.share.ShareActivity
import org.dalratra.theme.AppearanceStore
import kotlin.math.roundToInt

object UpdatePrompt {
    /**
     * Content is non-null only while a dialog is tracked, so refresh() does nothing when no prompt
     * exists.
     */
    private var dialog: Dialog? = null
    private var host: Activity? = null
    private var content: Content? = null

    fun detach(activity: Activity) {
        // Only the hosting activity can tear the prompt down; calls from any other activity are
        // ignored.
        if (host !== activity) return
        // The fields are cleared before dismiss, so the dismiss listener sees dialog !== d and
        // does nothing. Any exception from dismiss is swallowed.
        val d = dialog
        dialog = null
        host = null
        content = null
        runCatching { d?.dismiss() }
    }

    fun refresh() {
        content?.refresh()
    }

    fun close() {
        // Passing the current host makes detach's identity check pass, so this closes the prompt
        // from wherever it is called.
        host?.let { detach(it) }
    }

    fun show(activity: Activity, version: String, size: Long) {
        // canShowOn also rejects the call while a dialog is already showing, so repeated show
        // calls do not stack dialogs.
        if (!canShowOn(activity)) return
        // Dark styling is used only once AppearanceStore is ready; before that the sheet is always
        // light.
        val dark = AppearanceStore.ready && AppearanceStore.dark
        val sheet = Content(activity, dark, version, size)
        val d = Dialog(activity)
        d.setContentView(sheet)
        d.setCancelable(true)
        // Back press cancels the dialog and counts as "later" through the cancel listener, while
        // taps outside are ignored.
        d.setCanceledOnTouchOutside(false)
        d.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(if (dark) 0.45f else 0.25f)
            // Blur behind is set only on API 31 and above; e.g. 18dp at density 2.75 is 49.5px,
            // which rounds to 50.
            if (Build.VERSION.SDK_INT >= 31) {
                addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
                attributes = attributes.apply { blurBehindRadius = sheet.px(18f).roundToInt() }
            }
        }
        d.setOnCancelListener { AppUpdater.later() }
        d.setOnDismissListener {
            // A newer show may already have replaced the fields, so a stale dialog's dismiss must
            // not clear the new one's state.
            if (dialog === d) {
                dialog = null
                host = null
                content = null
            }
        }
        // Later reports the choice and then dismisses; the dismiss listener then clears the
        // fields.
        sheet.onLater = { AppUpdater.later(); d.dismiss() }
        // Refreshing right after updateNow shows the new phase without waiting for an outside
        // refresh() call.
        sheet.onUpdate = { AppUpdater.updateNow(activity); sheet.refresh() }
        dialog = d
        host = activity
        content = sheet
        // If showing throws, the state is reset so refresh() no-ops and the activity is not
        // treated as the host.
        if (runCatching { d.show() }.isFailure) {
            dialog = null
            host = null
            content = null
        }
        // The sheet starts with the current phase's text instead of empty body text.
        sheet.refresh()
    }

    fun canShowOn(activity: Activity): Boolean {
        // Call, login and share screens never get the prompt, and neither does any screen during a
        // call that is not IDLE.
        if (activity.isFinishing || activity.isDestroyed) return false
        if (activity is CallActivity || activity is LoginActivity || activity is ShareActivity) return false
        if (CallEngine.current().phase != CallPhase.IDLE) return false
        // A host that is finishing or destroyed is released first, so its stale dialog does not
        // block showing on the new activity.
        host?.let { h ->
            if (h.isFinishing || h.isDestroyed) detach(h)
        }
        // This is true when no dialog is tracked or the tracked one is not showing.
        return dialog?.isShowing != true
    }

    /** Иконка обновления: обруч со стрелкой вниз. */
    private class UpdateIcon(context: Context, private val tint: Int) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        private val path = Path()
        override fun onDraw(canvas: Canvas) {
            // All geometry scales from the smaller side s. For a 54dp icon at density 2, s is 108,
            // giving a stroke of about 6.5px and a ring radius of about 48.6. The arrow shaft runs
            // from 0.22s above the centre to 0.18s below it, and the head's two strokes meet at
            // 0.19s below.
            val s = minOf(width, height).toFloat()
            val cx = width / 2f
            val cy = height / 2f
            paint.color = tint
            paint.strokeWidth = s * 0.06f
            canvas.drawCircle(cx, cy, s * 0.45f, paint)
            path.reset()
            path.moveTo(cx, cy - s * 0.22f)
            path.lineTo(cx, cy + s * 0.18f)
            path.moveTo(cx - s * 0.15f, cy + s * 0.04f)
            path.lineTo(cx, cy + s * 0.19f)
            path.lineTo(cx + s * 0.15f, cy + s * 0.04f)
            canvas.drawPath(path, paint)
        }
    }

    private class ProgressBar(context: Context, private val fill: Int, private val track: Int) : View(context) {
        /**
         * Any assigned value is clamped to 0..1, and each assignment redraws the bar.
         */
        var fraction: Float = 0f
            set(value) {
                field = value.coerceIn(0f, 1f)
                invalidate()
            }
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rect = RectF()
        override fun onDraw(canvas: Canvas) {
            val r = height / 2f
            paint.color = track
            rect.set(0f, 0f, width.toFloat(), height.toFloat())
            canvas.drawRoundRect(rect, r, r, paint)
            paint.color = fill
            // The filled part is never narrower than the bar's height, so it always draws as a
            // full pill. E.g. width 300, height 12 and fraction 0.02 give 6, which is raised to
            // 12.
            rect.right = (width * fraction).coerceAtLeast(height.toFloat())
            canvas.drawRoundRect(rect, r, r, paint)
        }
    }

    /**
     * Builds the card content for the dialog. Its two callbacks are wired by show, and a tap does
     * nothing while a callback is null.
     */
    private class Content(
        context: Context,
        private val dark: Boolean,
        version: String,
        size: Long,
    ) : FrameLayout(context) {
        var onUpdate: (() -> Unit)? = null
        var onLater: (() -> Unit)? = null

        private val secondary = if (dark) 0xFF9A9AA0.toInt() else 0xFF6E6E73.toInt()
        private val primary = if (dark) 0xFFFFFFFF.toInt() else 0xFF1C1C1E.toInt()
        private val accent = 0xFF0A84FF.toInt()
        /**
         * The size in bytes is shown in whole mebibytes, e.g. 15728640 becomes 15. A zero or
         * negative size omits the part, and sizes under half a mebibyte show as 0.
         */
        private val sizeText = if (size > 0) " · ${(size / (1024.0 * 1024)).roundToInt()} МБ" else ""
        private val idleBody = "Вышла версия $version$sizeText. Скачаем и установим поверх, чаты и вход сохранятся."

        private val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(px(24f).toInt(), px(26f).toInt(), px(24f).toInt(), px(18f).toInt())
            background = GradientDrawable().apply {
                cornerRadius = px(30f)
                setColor(if (dark) 0xD92C2C2E.toInt() else 0xE6F4F4F6.toInt())
                // The border is never thinner than one pixel, even at low density.
                setStroke(px(1f).roundToInt().coerceAtLeast(1), if (dark) 0x33FFFFFF else 0x66FFFFFF)
            }
            elevation = px(12f)
        }

        private val icon = UpdateIcon(context, secondary)

        private val title = TextView(context).apply {
            text = "Доступно обновление"
            setTextColor(primary)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            gravity = Gravity.CENTER
        }

        private val body = TextView(context).apply {
            setTextColor(secondary)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            gravity = Gravity.CENTER
            setLineSpacing(px(2f), 1f)
        }

        private val bar = ProgressBar(context, accent, if (dark) 0x33FFFFFF else 0x1F000000)

        private val updateButton = TextView(context).apply {
            text = "Скачать и обновить"
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                cornerRadius = px(25f)
                setColor(accent)
            }
            setOnClickListener { onUpdate?.invoke() }
        }

        private val laterButton = TextView(context).apply {
            text = "Позже"
            setTextColor(accent)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            gravity = Gravity.CENTER
            setOnClickListener { onLater?.invoke() }
        }

        init {
            // The card fills the window's width minus a 28dp margin on each side.
            val cardSide = px(28f).toInt()
            addView(card, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply {
                leftMargin = cardSide
                rightMargin = cardSide
            })
            card.addView(icon, LinearLayout.LayoutParams(px(54f).toInt(), px(54f).toInt()))
            card.addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = px(14f).toInt() })
            card.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = px(8f).toInt() })
            card.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(6f).toInt()).apply { topMargin = px(16f).toInt() })
            card.addView(updateButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(50f).toInt()).apply { topMargin = px(20f).toInt() })
            card.addView(laterButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(46f).toInt()).apply { topMargin = px(4f).toInt() })
        }

        /**
         * Maps each AppUpdater phase to body text, progress bar visibility and the update button's
         * label and state. In the busy phases the button is disabled and dimmed to 0.55 alpha.
         */
        fun refresh() {
            when (AppUpdater.phase) {
                AppUpdater.Phase.IDLE -> {
                    body.text = idleBody
                    bar.visibility = GONE
                    updateButton.text = "Скачать и обновить"
                    updateButton.isEnabled = true
                    updateButton.alpha = 1f
                }
                AppUpdater.Phase.DOWNLOADING -> {
                    // Progress is read as a fraction; e.g. 0.374 gives 37%. The bar clamps its
                    // value, but this text does not.
                    val p = (AppUpdater.progress * 100f).roundToInt()
                    body.text = "Скачиваем обновление… $p%"
                    bar.visibility = VISIBLE
                    bar.fraction = AppUpdater.progress
                    updateButton.text = "Скачивается…"
                    updateButton.isEnabled = false
                    updateButton.alpha = 0.55f
                }
                AppUpdater.Phase.INSTALLING -> {
                    body.text = "Подтвердите установку в системном окне. M-Chat перезапустится уже обновлённым."
                    bar.visibility = GONE
                    updateButton.text = "Устанавливаем…"
                    updateButton.isEnabled = false
                    updateButton.alpha = 0.55f
                }
                AppUpdater.Phase.READY -> {
                    body.text = "Версия скачана. Нажмите «Установить», чаты и вход сохранятся."
                    bar.visibility = GONE
                    updateButton.text = "Установить"
                    updateButton.isEnabled = true
                    updateButton.alpha = 1f
                }
            }
        }

        /**
         * Converts dp to px by screen density; e.g. 30dp at density 3 is 90px.
         */
        fun px(dp: Float): Float = dp * resources.displayMetrics.density
    }
}
