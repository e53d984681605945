package org.dalratra.anim.overlay

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.dalratra.anim.internal.dpi

/** A single action row in alert, sheet or context-menu flavour. */
internal class ActionRowView(
    context: Context,
    val action: IosAction,
    kind: Kind,
) : LinearLayout(context) {

    /**
     * Kind picks the row's text colour, text size, alignment, trailing icon and minimum height.
     */
    enum class Kind { ALERT, SHEET, MENU }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val label = TextView(context).apply {
            text = action.title
            setTextColor(
                when {
                    // The destructive style wins in every kind, so those rows are always red;
                    // otherwise menu rows use the label colour and alert and sheet rows use blue.
                    action.style == IosAction.Style.DESTRUCTIVE -> IosColors.red
                    kind == Kind.MENU -> IosColors.label
                    else -> IosColors.blue
                },
            )
            textSize = when (kind) {
                Kind.ALERT, Kind.MENU -> 17f
                Kind.SHEET -> 20f
            }
            // Cancel actions are set in a heavier weight
            if (action.style == IosAction.Style.CANCEL) {
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            }
            gravity = if (kind == Kind.MENU) Gravity.START or Gravity.CENTER_VERTICAL else Gravity.CENTER
            maxLines = 1
        }
        // Zero width with weight 1 lets the label fill whatever width the optional trailing icon
        // leaves.
        addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        // An icon id of 0 is the IosAction default and means no icon, and icons are drawn only for
        // MENU rows.
        if (kind == Kind.MENU && action.icon != 0) {
            addView(
                ImageView(context).apply {
                    setImageResource(action.icon)
                    setColorFilter(if (action.style == IosAction.Style.DESTRUCTIVE) IosColors.red else IosColors.label)
                },
                LayoutParams(context.dpi(20f), context.dpi(20f)),
            )
        }
        // Alert and menu rows are at least 44dp tall and sheet rows 57dp.
        minimumHeight = context.dpi(
            when (kind) {
                Kind.ALERT, Kind.MENU -> 44f
                Kind.SHEET -> 57f
            },
        )
        val pad = context.dpi(16f)
        setPadding(pad, 0, pad, 0)
    }

    /**
     * Colour 0 is fully transparent, so clearing the highlight removes any background fill.
     */
    private val baseColor = 0

    fun setHighlighted(value: Boolean) {
        setBackgroundColor(if (value) IosColors.highlight else baseColor)
    }
}
