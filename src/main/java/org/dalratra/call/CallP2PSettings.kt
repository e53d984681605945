/*
 * Stores one boolean flag in the private "dalratra" shared preferences. Peer-to-peer calls count
 * as enabled until the flag is set false, and setEnabled saves asynchronously through apply.
 */
package org.dalratra.call

import android.content.Context

object CallP2PSettings {
    private const val PREFS = "dalratra"
    const val KEY = "calls.p2p.enabled"

    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, true)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, enabled).apply()
    }
}
