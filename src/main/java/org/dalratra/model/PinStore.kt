package org.dalratra.model

import android.content.Context
import android.content.SharedPreferences
import org.dalratra.net.AccountSession
import org.dalratra.util.AndroidUtilities

/**
 * Per-account pin-set storage.
 *
 * The key is `accountUserId|peerIdStr`, so each account keeps its own pin set
 * for each dialog. Stored as a JSON string-array value.
 */
object PinStore {

    /**
     * Returns an empty list when there is no app context, no stored value or unparsable JSON;
     * empty entries are dropped.
     */
    fun load(peerId: String): List<String> {
        val p = prefs() ?: return emptyList()
        val raw = p.getString(key(peerId), null) ?: return emptyList()
        val arr = runCatching { org.json.JSONArray(raw) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() }
    }

    fun save(peerId: String, ids: List<String>) {
        val p = prefs() ?: return
        // An empty set removes the key instead of storing "[]", so load sees no value.
        if (ids.isEmpty()) {
            p.edit().remove(key(peerId)).apply()
        } else {
            p.edit().putString(key(peerId), org.json.JSONArray(ids).toString()).apply()
        }
    }

    /**
     * Reads the current user id on each call, so loads and saves go to whichever account is active
     * at that moment.
     */
    private fun key(peerId: String): String = "${AccountSession.userId}|$peerId"

    private fun prefs(): SharedPreferences? =
        AndroidUtilities.appContext?.getSharedPreferences("mchat.pins", Context.MODE_PRIVATE)
}
