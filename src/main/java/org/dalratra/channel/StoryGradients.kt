/*
 * Holds eight two-colour gradient pairs as ARGB ints, parsed once when the object is first used.
 * Each pair is a start colour and an end colour.
 */
package org.dalratra.channel

import android.graphics.Color

object StoryGradients {

    val all: Array<IntArray> = arrayOf(
        intArrayOf(color("#F58529"), color("#DD2A7B")),
        intArrayOf(color("#8134AF"), color("#515BD4")),
        intArrayOf(color("#00C6FB"), color("#005BEA")),
        intArrayOf(color("#0BA360"), color("#3CBA92")),
        intArrayOf(color("#F5515F"), color("#A1051D")),
        intArrayOf(color("#141E30"), color("#243B55")),
        intArrayOf(color("#FFD26F"), color("#3677FF")),
        intArrayOf(color("#2C3E50"), color("#000000")),
    )

    /**
     * Color.parseColor throws on a malformed string, which would fail the object's initialization.
     */
    private fun color(hex: String) = Color.parseColor(hex)
}
