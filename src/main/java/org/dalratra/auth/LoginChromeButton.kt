package org.dalratra.auth

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.TextView

import org.dalratra.util.AndroidUtilities

/** A pill button of the sign-in screen: solid white, or outlined in pink on the dark backdrop. */
class LoginChromeButton(context: Context) : TextView(context) {

    enum class Kind { WHITE, PINK_BORDER }

    private val plate = GradientDrawable().apply { cornerRadius = AndroidUtilities.dpf(25f) }

    init {
        gravity = Gravity.CENTER
        textSize = 17f
        typeface = loginFont(true)
        background = plate
        setKind(Kind.WHITE)
    }

    fun setTitle(title: String) {
        text = title
    }

    fun setKind(kind: Kind) {
        when (kind) {
            Kind.WHITE -> {
                plate.setColor(Color.WHITE)
                plate.setStroke(0, Color.TRANSPARENT)
                setTextColor(Color.BLACK)
            }
            Kind.PINK_BORDER -> {
                plate.setColor(Color.TRANSPARENT)
                plate.setStroke(AndroidUtilities.dp(1.5f), PINK)
                setTextColor(Color.WHITE)
            }
        }
    }

    /** A disabled button keeps its place and shape but dims. */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        plate.alpha = if (enabled) 255 else 110
    }

    private companion object {
        val PINK = 0xFFFF3B8A.toInt()
    }
}
