/*
 * Builds immutable upload progress snapshots in three states: preparing, sending and failed. The
 * sending state computes its fraction from byte counts and passes that same fraction to the label
 * formatter, so the bar and the text agree.
 */
package org.dalratra.media

import java.util.Locale

/** Состояние загрузки: доля прогресса, надпись и признак ошибки. */
data class UploadSnap(
    val fraction: Float,
    val label: String,
    val failed: Boolean,
) {
    companion object {
        fun preparing() = UploadSnap(0.027f, "Подготовка…", failed = false)

        fun sending(sent: Long, total: Long): UploadSnap {
            // The fraction is clamped to at least the preparing fraction, so the bar never shrinks
            // when preparing turns into sending. For example, 1 of 1000 bytes gives 0.001, which
            // is raised to 0.027.
            val frac = if (total > 0) (sent.toFloat() / total).coerceIn(0.027f, 1f) else 0.027f
            return UploadSnap(frac, label(sent, total, frac), failed = false)
        }

        fun failed() = UploadSnap(0f, "Не отправлено", failed = true)

        /** Надпись прогресса; пока размер неизвестен — «Подготовка…». */
        private fun label(sent: Long, total: Long, fraction: Float): String {
            if (total <= 0L) {
                return "Подготовка…"
            }

            return progressLabel(sent, total, fraction)
        }

        /** Надпись вида «N из M МБ · P%»; единица (ГБ, МБ, КБ) выбирается по `total`. */
        fun progressLabel(done: Long, total: Long, fraction: Float = if (total > 0) {
            done.toFloat() / total.toFloat()
        } else 0f): String {
            // The percent is truncated, not rounded, so a fraction of 0.999 shows 99%.
            val pct = (fraction.coerceIn(0f, 1f) * 100f).toInt()
            val locale = Locale.forLanguageTag("ru")
            // The unit is chosen by total alone, and done is shown in that same unit. Under the
            // Russian locale decimals print with a comma: 5242880 of 10485760 gives "5,0 из 10,0
            // МБ · 50%".
            return when {
                total >= 1 shl 30 -> String.format(
                    locale, "%.2f из %.2f ГБ · %d%%", done / 1073741824.0, total / 1073741824.0, pct,
                )

                // In the КБ branch, integer division truncates both counts, and total is raised to
                // at least 1, so a 500-byte file reads "0 из 1 КБ".
                total >= 1 shl 20 -> String.format(
                    locale, "%.1f из %.1f МБ · %d%%", done / 1048576.0, total / 1048576.0, pct,
                )

                else -> String.format(
                    locale, "%d из %d КБ · %d%%", done / 1024, (total / 1024).coerceAtLeast(1), pct,
                )
            }
        }
    }
}
