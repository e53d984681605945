package org.dalratra.channel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Text of the clock sticker: the time on the first line, the day on the second. */
object StoryClock {
    fun text(): String {
        val now = Date()
        val ru = Locale("ru")
        val time = SimpleDateFormat("HH:mm", ru).format(now)
        val day = SimpleDateFormat("EEEE, d MMMM", ru).format(now)
        return "$time\n$day"
    }
}
