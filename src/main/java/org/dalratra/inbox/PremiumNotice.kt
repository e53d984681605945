package org.dalratra.inbox

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import org.dalratra.anim.IosSpring
import org.dalratra.anim.overlay.IosOverlay
import org.dalratra.anim.overlay.findActivity
import org.dalratra.anim.spring.ViewProperty
import org.dalratra.anim.spring.springSnap
import org.dalratra.anim.spring.springTo
import org.dalratra.net.PremiumStore
import org.dalratra.theme.ChatPalette

/**
 * The pill a premium gate raises ("Доступно с Premium"): the limit's icon, title and message at the
 * top of the screen. It hides itself after a while, on a tap or on back, then runs onDismiss.
 */
object PremiumNotice {
    private const val SHOW_MS = 3500L

    fun show(context: Context, limit: PremiumStore.Limit, onDismiss: (() -> Unit)? = null) {
        val activity = context.findActivity() ?: return run { onDismiss?.invoke() }
        Pill(activity.window.decorView, limit, onDismiss).show()
    }

    /** Shows the pill in [anchor]'s own window, e.g. the call layer's dialog over the activity. */
    fun show(anchor: View, limit: PremiumStore.Limit) = Pill(anchor, limit, null).show()

    private class Pill(
        anchor: View,
        private val limit: PremiumStore.Limit,
        private val onDismiss: (() -> Unit)?,
    ) : IosOverlay(anchor) {
        private val card = LinearLayout(context)
        private val autoHide = Runnable { dismiss() }
        private var leaving = false

        fun show() {
            card.orientation = LinearLayout.HORIZONTAL
            card.gravity = Gravity.CENTER_VERTICAL
            card.background = GradientDrawable().apply {
                setColor(ChatPalette.hubPlateFill)
                cornerRadius = dpi(26).toFloat()
            }
            card.elevation = dpi(12).toFloat()
            card.setPadding(dpi(14), dpi(10), dpi(18), dpi(10))
            card.addView(ImageView(context).apply {
                setImageResource(limit.icon)
                setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
            }, LinearLayout.LayoutParams(dpi(26), dpi(26)))
            val column = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dpi(12), 0, 0, 0)
            }
            column.addView(TextView(context).apply {
                text = limit.title
                textSize = 15f
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                setTextColor(Color.WHITE)
                maxLines = 1
            })
            column.addView(TextView(context).apply {
                text = limit.message
                textSize = 13f
                setTextColor(Color.argb(0xB7, 0xEB, 0xEB, 0xF5))
                maxLines = 3
            })
            card.addView(column, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            card.setOnClickListener { dismiss() }
            root.isClickable = false
            root.addView(card, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP,
            ).apply {
                leftMargin = dpi(12); rightMargin = dpi(12); topMargin = systemInsets.top + dpi(8)
            })
            attach()
            // Laid out while invisible, then dropped in from above its resting place.
            card.visibility = View.INVISIBLE
            card.post {
                card.springSnap(ViewProperty.TRANSLATION_Y, -(card.bottom + dpi(20)).toFloat())
                card.visibility = View.VISIBLE
                card.springTo(ViewProperty.TRANSLATION_Y, 0f, IosSpring.snappy)
            }
            card.postDelayed(autoHide, SHOW_MS)
        }

        override fun dismiss() {
            if (!isShowing || leaving) return
            leaving = true
            card.removeCallbacks(autoHide)
            card.springTo(ViewProperty.TRANSLATION_Y, -(card.bottom + dpi(20)).toFloat(), IosSpring.smooth) {
                detach()
                onDismiss?.invoke()
            }
        }
    }
}
