/*
 * Rates the device once as LOW, AVERAGE or HIGH and caches the result in a volatile field. The
 * rating comes from core count, the app memory class, the average maximum core frequency and total
 * RAM. Until init has measured, performanceClass reports AVERAGE.
 */
package org.dalratra.media

import android.app.ActivityManager
import android.content.Context
import java.io.RandomAccessFile
import java.util.Locale

object DevicePerformance {
    const val LOW = 0
    const val AVERAGE = 1
    const val HIGH = 2

    @Volatile
    private var klass: Int = -1

    fun init(context: Context) {
        // -1 means not yet measured, so only the first measurement is kept.
        if (klass != -1) return

        val ctx = context.applicationContext
        klass = measure(ctx)
    }

    val performanceClass: Int get() = if (klass == -1) AVERAGE else klass

    val isLow: Boolean get() = performanceClass == LOW

    val isAboveAverage: Boolean get() = performanceClass > AVERAGE

    private fun measure(context: Context): Int {
        val cpuCount = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
        val memClass = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).memoryClass
        val avgFreq = averageMaxFreqMhz(cpuCount)
        val ram = totalRam(context)

        // Any one weak signal makes the device LOW. An unreadable frequency or RAM (-1) is
        // ignored, never counted as weak. For example, 4 cores averaging 1200 MHz is LOW, while 6
        // cores at the same speed is not.
        val low =
            cpuCount <= 2 ||
                memClass <= 100 ||
                (cpuCount <= 4 && avgFreq != -1 && avgFreq <= 1250) ||
                (ram != -1L && ram < 2L * 1024 * 1024 * 1024)

        if (low) return LOW

        // HIGH needs all three signals; an unknown frequency does not block it.
        val high =
            cpuCount >= 8 &&
                memClass > 160 &&
                (avgFreq == -1 || avgFreq > 2055)

        return if (high) HIGH else AVERAGE
    }

    private fun averageMaxFreqMhz(cpuCount: Int): Int {
        var sum = 0
        var count = 0
        // Cores whose file cannot be read or parsed are skipped, so the average covers only the
        // readable cores.
        for (i in 0 until cpuCount) {
            val freq =
                runCatching {
                    RandomAccessFile(
                        String.format(Locale.ENGLISH, "/sys/devices/system/cpu/cpu%d/cpufreq/cpuinfo_max_freq", i),
                        "r",
                    ).use { it.readLine() }
                }.getOrNull()
                    ?.trim()
                    ?.toIntOrNull()
                    ?: continue

            // The file holds kHz; integer division truncates to whole MHz.
            sum += freq / 1000
            count++
        }
        if (count == 0) return -1

        // Rounds up: a sum of 3001 over 2 cores gives 1500.5, which becomes 1501.
        return kotlin.math.ceil(sum.toFloat() / count).toInt()
    }

    private fun totalRam(context: Context): Long =
        runCatching {
            val info = ActivityManager.MemoryInfo()
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
            info.totalMem
        }.getOrNull() ?: -1L
}
