package org.dalratra.media

import android.content.Context

/**
 * Data-saving mode, chosen on the «Данные и кеш» page. While it is on, media previews are served
 * only from the disk cache and are not downloaded.
 */
object DataMode {
    private const val PREFS = "dalratra"
    private const val KEY = "media.data_saver"

    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, enabled).apply()
    }

    /** True when media downloads wait. */
    fun deferMedia(context: Context): Boolean = isEnabled(context)
}
