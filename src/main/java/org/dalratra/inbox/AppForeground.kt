package org.dalratra.inbox

import android.app.Activity

/**
 * Видно ли сейчас приложение пользователю.
 */
object AppForeground {

    /** Сколько активитей сейчас видно пользователю. */
    var started = 0

    /** Активить на переднем плане, если она известна. */
    var resumed: Activity? = null

    /**
     * The app counts as visible while any activity is counted as started, and resumed is not
     * consulted.
     */
    fun visible(): Boolean = started > 0
}
