package org.dalratra.inbox

import android.content.Context
import android.content.SharedPreferences
import org.dalratra.util.AndroidUtilities

/** The user's notification switches, stored on the device. Every switch is on until turned off. */
object NotificationPrefs {
    private const val FILE = "dalratra.notify"
    private const val CHANNELS = "mchatChannelNotificationsEnabled"
    private const val BANNER_SOUND = "mchatBannerSound"
    private const val STORY_ACTIVITY = "mchatActivityStoriesEnabled"
    private const val CHANNEL_ACTIVITY = "mchatActivityChannelsEnabled"

    fun enabled(key: String): Boolean = prefs()?.getBoolean(key, true) ?: true

    fun setEnabled(key: String, on: Boolean) { prefs()?.edit()?.putBoolean(key, on)?.apply() }

    fun channelsEnabled(): Boolean = enabled(CHANNELS)

    /** The in-app banner sound is the bell unless set to another value. */
    fun bannerIsBell(): Boolean = (prefs()?.getString(BANNER_SOUND, "bell") ?: "bell") == "bell"

    fun setBannerSound(sound: String) { prefs()?.edit()?.putString(BANNER_SOUND, sound)?.apply() }

    /** Whether activity of [type] goes into the feed; null for a type no switch covers. */
    fun showsActivity(type: String): Boolean? = when (type) {
        "like", "question", "story_reply", "poll" -> enabled(STORY_ACTIVITY)
        "channel_comment", "channel_like", "channel_join_request",
        "channel_join_approved", "channel_join_declined" -> enabled(CHANNEL_ACTIVITY)
        else -> null
    }

    private fun prefs(): SharedPreferences? =
        AndroidUtilities.appContext?.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
