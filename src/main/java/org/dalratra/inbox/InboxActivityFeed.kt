/*
 * Holds an in-memory list of activity items merged by id, whether fetched in bulk through replace
 * or pushed one at a time through ingest. Each merge drops hidden or outdated items, keeps the
 * newest 200, recomputes showsBell against a last-seen time in shared preferences, and notifies
 * listeners.
 */
package org.dalratra.inbox

import android.content.Context
import android.content.SharedPreferences
import org.dalratra.util.AndroidUtilities

object InboxActivityFeed {
    private const val WEEK = 691200000L
    private const val FILE = "dalratra.activity"
    private const val SEEN = "ChatInboxActivityLastSeenAt"

    private val rows = mutableListOf<InboxActivityItem>()
    private val listeners = mutableListOf<() -> Unit>()

    var showsBell = false
        private set

    fun snapshot(): List<InboxActivityItem> = rows.toList()

    /**
     * The new listener is called at once, so it can read snapshot without waiting for a change.
     */
    fun addListener(listener: () -> Unit) { listeners.add(listener); listener() }
    fun removeListener(listener: () -> Unit) { listeners.remove(listener) }

    fun replace(fetched: List<InboxActivityItem>) = apply(fetched)

    fun ingest(item: InboxActivityItem) {
        if (item.id.isEmpty() || NotificationPrefs.showsActivity(item.type) == false) return
        apply(listOf(item))
    }

    fun markSeen() {
        // Stores the newest item's time, so the bell stays off until a strictly newer item
        // arrives; an empty list or non-positive time stores nothing.
        val latest = rows.maxOfOrNull { it.createdAtMillis } ?: return
        if (latest <= 0L) return
        prefs()?.edit()?.putLong(SEEN, latest)?.apply()
        if (showsBell) {
            showsBell = false
            notifyListeners()
        }
    }

    private fun apply(fetched: List<InboxActivityItem>) {
        val cutoff = System.currentTimeMillis() - WEEK
        val byId = linkedMapOf<String, InboxActivityItem>()
        for (item in rows) if (item.id.isNotEmpty()) byId[item.id] = item
        for (item in fetched) {
            if (item.id.isEmpty() || NotificationPrefs.showsActivity(item.type) == false) continue
            // Only items with a positive time before the cutoff are dropped, so a time of 0 keeps
            // the item.
            if (item.createdAtMillis in 1 until cutoff) continue
            byId[item.id] = item
        }
        val merged = byId.values.sortedByDescending { it.createdAtMillis }.take(200)
        rows.clear(); rows.addAll(merged)
        val seen = prefs()?.getLong(SEEN, 0L) ?: 0L
        showsBell = rows.any { it.createdAtMillis > seen }
        notifyListeners()
    }

    private fun notifyListeners() {
        // Iterating a copy lets a listener add or remove listeners while it is being called.
        for (listener in listeners.toList()) listener()
    }

    private fun prefs(): SharedPreferences? =
        AndroidUtilities.appContext?.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
