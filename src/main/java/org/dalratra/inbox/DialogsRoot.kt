package org.dalratra.inbox

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import org.dalratra.call.CallMiniBarHost
import org.dalratra.util.AndroidUtilities

/**
 * The inbox screen's root. It keeps the header over the top of the chats list, the tab bar and the
 * music mini player at the bottom, and gives every tab the insets it must leave free.
 */
class DialogsRoot(private val host: DialogsActivity, private val backdrop: View) : FrameLayout(host) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val tabsHeight = AndroidUtilities.dp(56f) + host.bottomInset
        place(host.chrome, LayoutParams.WRAP_CONTENT, Gravity.TOP, 0)
        place(host.tabs, tabsHeight, Gravity.BOTTOM, 0)
        place(host.musicMini, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM, tabsHeight)
        // The keyboard, when up, covers the tab bar; lists then end above the keyboard.
        val bottom = maxOf(tabsHeight, host.imeBottom) + if (host.musicMini.visibility == VISIBLE) AndroidUtilities.dp(48f) else 0
        val chromeHeight = host.chrome.contentHeight()
        if (host.list.paddingTop != chromeHeight || host.list.paddingBottom != bottom) {
            host.list.setPadding(0, chromeHeight, 0, bottom)
        }
        host.feed.setInsets(host.topInset, bottom)
        host.contacts.safeTop = host.topInset
        host.contacts.bottomInset = host.bottomInset
        if (host.settings.paddingTop != host.topInset || host.settings.paddingBottom != bottom) {
            host.settings.setPadding(0, host.topInset, 0, bottom)
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        backdrop.layout(0, 0, right - left, bottom - top)
        host.mediaHost?.place(right - left, bottom - top)
        CallMiniBarHost.place(host, host.callBarTop())
    }

    private fun place(view: View, height: Int, gravity: Int, bottomMargin: Int) {
        val params = view.layoutParams as? LayoutParams ?: return
        params.height = height
        params.gravity = gravity
        params.bottomMargin = bottomMargin
    }
}
