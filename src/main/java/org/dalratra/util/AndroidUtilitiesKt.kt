package org.dalratra.util

import android.os.SystemClock

/** [android.os.SystemClock.uptimeMillis] — Android's monotonic clock. */
fun nowUptime(): Long = SystemClock.uptimeMillis()
