package org.dalratra.anim.haptics

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/** Haptic taps through the view's platform haptic feedback. */
object IosHaptics {
    enum class Impact(val feedback: Int) {
        LIGHT(HapticFeedbackConstants.CLOCK_TICK),
        MEDIUM(HapticFeedbackConstants.VIRTUAL_KEY),
        HEAVY(HapticFeedbackConstants.LONG_PRESS),
    }

    fun impact(view: View, impact: Impact) {
        view.performHapticFeedback(impact.feedback)
    }

    fun selection(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }

    fun error(view: View) {
        view.performHapticFeedback(
            if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS
        )
    }
}
