package org.dalratra.chrome

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt
import org.dalratra.theme.AppearanceStore

/**
 * A liquid-glass choice prompt: rounded panel, theme-aware tint, hairline stroke, elevation, a dimmed
 * backdrop and — on Android 12+ — a whole-window blur ([WindowManager.LayoutParams.FLAG_BLUR_BEHIND]).
 *
 * This is a styled [Dialog], not an [android.app.AlertDialog].
 *
 * @param icon Optional bitmap shown above the title.
 * @param title The title.
 * @param body Optional secondary text; hidden when blank.
 * @param choices The buttons. Rendered in order, so put the most likely answer first —
 *   the first is highlighted as accent unless destructive, destructive ones are shown in red.
 */
object GlassChoicePrompt {

  data class Choice(
    val title: String,
    val destructive: Boolean = false,
    val action: () -> Unit,
  )

  /**
   * Choice callbacks run only after the prompt has been dismissed; with an empty list only the
   * cancel row is shown.
   */
  fun show(activity: Activity, icon: Bitmap?, title: String, body: String, choices: List<Choice>) {
    /**
     * A dialog needs a live activity window, so on a finishing or destroyed activity this returns
     * without showing anything.
     */
    if (activity.isFinishing || activity.isDestroyed) return

    /**
     * Until AppearanceStore is ready, the light palette is used even if the store would report
     * dark.
     */
    val dark = AppearanceStore.ready && AppearanceStore.dark
    val accentColor = 0xFF0A84FF.toInt() // system blue
    val titleColor = if (dark) 0xFFFFFFFF.toInt() else 0xFF1C1C1E.toInt()
    val bodyColor = if (dark) 0xFF9A9AA0.toInt() else 0xFF6E6E73.toInt()

    val dialog = Dialog(activity)
    val density = activity.resources.displayMetrics.density
    /**
     * Converts dp to pixels; at density 2.75, 22dp is 60.5px, which the callers' toInt() truncates
     * to 60.
     */
    fun px(dp: Float) = dp * density

    val root = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      val pad = px(22f).toInt()
      setPadding(pad, px(26f).toInt(), pad, px(14f).toInt())
      background = GradientDrawable().apply {
        cornerRadius = px(30f)
        // Translucent panel, so the blur behind the window shows through — NOT an opaque modal card.
        setColor(if (dark) 0xC72C2C2E.toInt() else 0xC7EEEEF1.toInt())
        // The hairline is rounded and then held to at least 1px, so it never vanishes on
        // low-density screens.
        setStroke(px(1f).roundToInt().coerceAtLeast(1), if (dark) 0x33FFFFFF else 0x80FFFFFF.toInt())
      }
      elevation = px(12f)
    }

    if (icon != null) {
      root.addView(
        ImageView(activity).apply {
          setImageBitmap(icon)
          scaleType = ImageView.ScaleType.FIT_CENTER
        },
        LinearLayout.LayoutParams(px(48f).toInt(), px(48f).toInt()).apply {
          bottomMargin = px(14f).toInt()
        },
      )
    }

    root.addView(
      TextView(activity).apply {
        text = title
        setTextColor(titleColor)
        setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 19f)
        setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD))
        gravity = Gravity.CENTER
      },
      LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      ),
    )

    if (body.isNotBlank()) {
      root.addView(
        TextView(activity).apply {
          text = body
          setTextColor(bodyColor)
          setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 15f)
          gravity = Gravity.CENTER
          setLineSpacing(px(2f), 1f)
        },
        LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = px(8f).toInt() },
      )
    }

    choices.forEachIndexed { index, choice ->
      val highlighted = index == 0 && !choice.destructive
      root.addView(
        TextView(activity).apply {
          text = choice.title
          setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 17f)
          setTypeface(Typeface.create("sans-serif-medium", if (highlighted) Typeface.BOLD else Typeface.NORMAL))
          gravity = Gravity.CENTER
          setTextColor(
            when {
              highlighted -> 0xFFFFFFFF.toInt()
              choice.destructive -> 0xFFFF3B30.toInt()
              else -> titleColor
            },
          )
          background = GradientDrawable().apply {
            cornerRadius = px(25f)
            setColor(
              when {
                highlighted -> accentColor
                dark -> 0x26FFFFFF
                else -> 0x99FFFFFF.toInt()
              },
            )
          }
          isSoundEffectsEnabled = false
          setOnClickListener {
            // Dismissing first means the prompt closes even if the action throws or opens another
            // prompt.
            dialog.dismiss()
            choice.action()
          }
        },
        LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          px(50f).toInt(),
        ).apply { topMargin = px(if (index == 0) 20f else 10f).toInt() },
      )
    }

    // Always offer an explicit cancel, in addition to tap-outside / back, so there's always a clear
    // way out without committing to any of the real choices.
    root.addView(
      TextView(activity).apply {
        text = "Отмена"
        setTextColor(accentColor)
        setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 17f)
        gravity = Gravity.CENTER
        isSoundEffectsEnabled = false
        setOnClickListener { dialog.dismiss() }
      },
      LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        px(46f).toInt(),
      ).apply { topMargin = px(4f).toInt() },
    )

    // The sheet owns its width: a fixed margin from each screen edge, so it keeps a comfortable
    // gap regardless of how the dialog window itself is sized.
    val margin = px(28f).toInt()
    val container = FrameLayout(activity).apply {
      addView(
        root,
        FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT,
          Gravity.CENTER,
        ).apply {
          leftMargin = margin
          rightMargin = margin
        },
      )
    }
    /**
     * The FrameLayout wrapper is what lets the sheet's side margins apply inside the full-width
     * window.
     */
    dialog.setContentView(container)
    dialog.setCancelable(true)
    dialog.setCanceledOnTouchOutside(true)

    dialog.window?.apply {
      // Without a transparent window background, the default dialog frame would show around the
      // rounded translucent panel.
      setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
      // Full width, content height; the sheet's own margins keep it off the screen edges.
      setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
      setGravity(Gravity.CENTER)
      addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
      // Dim lightly: the blur + panel tint already separate the sheet from the page.
      setDimAmount(if (dark) 0.45f else 0.25f)
      // Window blur exists only from API 31; older devices get the dim alone. At density 3, the
      // 18dp radius becomes 54px.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
        attributes = attributes.also { it.blurBehindRadius = px(18f).roundToInt() }
      }
    }

    /**
     * Any exception from show() is swallowed, and the prompt then simply doesn't appear.
     */
    runCatching { dialog.show() }
  }
}
