/*
 * Factory helpers that build the rounded backgrounds, text labels and tinted icons of the settings
 * screens. actionPlate combines settingsLabel with settingsPlate, and settingsIconPlate wraps
 * settingsIcon in a colored rounded square. Sizes are given in dp and passed through
 * AndroidUtilities before use.
 */
package org.dalratra.inbox

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import org.dalratra.util.AndroidUtilities

fun settingsPlate(radiusDp: Float) = GradientDrawable().apply {
	cornerRadius = AndroidUtilities.dpf(radiusDp)
	setColor(0xB8FFFFFF.toInt())
}

fun menuGlass(radiusDp: Float, fill: Int = 0x8C16161A.toInt()) = GradientDrawable().apply {
	cornerRadius = AndroidUtilities.dpf(radiusDp)
	setColor(fill)
	// The stroke width is floored at 1, so the outline never has zero width.
	setStroke(AndroidUtilities.dp(0.8f).coerceAtLeast(1), 0x3DFFFFFF.toInt())
}

fun settingsLabel(context: Context, sizeSp: Float, color: Int, bold: Boolean): TextView =
	TextView(context).apply {
		setTextColor(color)
		setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
		if (bold) {
			typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
		}
	}

fun settingsIcon(context: Context, icon: Int, tint: Int): ImageView =
	ImageView(context).apply {
		setImageResource(icon)
		// SRC_IN keeps the icon's alpha shape and replaces its colors with the tint.
		setColorFilter(tint, PorterDuff.Mode.SRC_IN)
		scaleType = ImageView.ScaleType.FIT_CENTER
	}

fun settingsIconPlate(
	context: Context,
	icon: Int,
	color: Int,
	sizeDp: Float = 28f,
	glyphFraction: Float = 0.58f
): FrameLayout {
	val px = AndroidUtilities.dp(sizeDp)
	val glyph = AndroidUtilities.dp(sizeDp * glyphFraction)
	// The corner radius is a quarter of the side, and the glyph spans glyphFraction of it, about
	// 16 dp with the defaults.
	val corner = AndroidUtilities.dpf(sizeDp * 0.25f)
	return FrameLayout(context).apply {
		background = GradientDrawable().apply {
			cornerRadius = corner
			setColor(color)
		}
		clipChildren = true
		addView(
			settingsIcon(context, icon, 0xFFFFFFFF.toInt()),
			FrameLayout.LayoutParams(glyph, glyph, Gravity.CENTER)
		)
		// These are LinearLayout parameters, so the plate expects a LinearLayout parent; any other
		// parent would need its own parameters.
		layoutParams = LinearLayout.LayoutParams(px, px)
	}
}

/** A full-width button plate of the settings pages; destructive ones read in red. */
fun actionPlate(context: Context, text: String, destructive: Boolean = false): TextView =
	settingsLabel(context, 17f, if (destructive) SettingsColors.red else 0xFF007AFF.toInt(), true).apply {
		// Inside apply the parameter text shadows the view property, so this is needed to assign
		// it.
		this.text = text
		gravity = Gravity.CENTER
		background = settingsPlate(16f)
	}
