/*
 * Maps tone preset keys to Android ColorMatrix adjustments for story media. The `all` list gives
 * the key and display label for each preset. A caller passes one of those keys to `matrix`. The
 * empty key and any key not handled there return null.
 */
package org.dalratra.channel

import android.graphics.ColorMatrix

/** Named tone presets. Each returns a fresh matrix, or null for the identity. */
object StoryFilters {

    /** (key, label). */
    val all = listOf(
        "" to "Обычный",
        "mono" to "Ч/Б",
        "vivid" to "Яркий",
        "warm" to "Тёплый",
        "cool" to "Холодный",
        "fade" to "Блёклый",
        "noir" to "Нуар",
    )

    /**
     * Each explicit array is 4 rows by 5 columns. Each row computes one output channel (R, G, B,
     * A) from weights on the input R, G, B and A, plus an offset on the 0–255 scale. In fade, for
     * example, red 100 becomes 0.9×100+22 = 112 and red 255 becomes 251.5, which flattens
     * contrast.
     */
    fun matrix(name: String): ColorMatrix? = when (name) {
        "mono" -> ColorMatrix().apply { setSaturation(0f) }
        "vivid" -> ColorMatrix().apply { setSaturation(1.55f) }
        "warm" -> ColorMatrix(
            floatArrayOf(
                1.18f, 0.05f, 0f, 0f, 16f,
                0f, 1.02f, 0f, 0f, 6f,
                0f, 0f, 0.82f, 0f, -10f,
                0f, 0f, 0f, 1f, 0f,
            ),
        )
        "cool" -> ColorMatrix(
            floatArrayOf(
                0.86f, 0f, 0f, 0f, -8f,
                0f, 0.98f, 0f, 0f, 0f,
                0f, 0.04f, 1.16f, 0f, 14f,
                0f, 0f, 0f, 1f, 0f,
            ),
        )
        "fade" -> ColorMatrix(
            floatArrayOf(
                0.9f, 0f, 0f, 0f, 22f,
                0f, 0.9f, 0f, 0f, 22f,
                0f, 0f, 0.9f, 0f, 22f,
                0f, 0f, 0f, 1f, 0f,
            ),
        )
        "noir" -> ColorMatrix().apply {
            setSaturation(0f)
            val hi = ColorMatrix(
                floatArrayOf(
                    1.4f, 0f, 0f, 0f, -40f,
                    0f, 1.4f, 0f, 0f, -40f,
                    0f, 0f, 1.4f, 0f, -40f,
                    0f, 0f, 0f, 1f, 0f,
                ),
            )
            // postConcat applies `hi` after the desaturation, so the contrast stretch acts on
            // grey. A grey of 100 stays 100, 200 becomes 240, and 50 becomes 30.
            postConcat(hi)
        }
        else -> null
    }
}
