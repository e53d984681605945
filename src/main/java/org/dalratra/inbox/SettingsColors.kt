/*
 * Shared opaque accent colors for the settings views; actionPlate uses red for destructive
 * buttons.
 */
package org.dalratra.inbox

import android.graphics.Color

object SettingsColors {
	val green = Color.rgb(52, 199, 89)
	val orange = Color.rgb(255, 149, 0)
	val purple = Color.rgb(175, 82, 222)
	val pink = Color.rgb(255, 45, 85)
	val mint = Color.rgb(0, 199, 190)
	val yellow = Color.rgb(255, 204, 0)
	val teal = Color.rgb(90, 200, 250)
	val indigo = Color.rgb(88, 86, 214)
	val red = Color.rgb(255, 59, 48)
}
