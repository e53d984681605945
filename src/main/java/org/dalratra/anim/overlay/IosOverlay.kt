/*
 * Provides the shared lifecycle for overlays drawn over an activity's content. A full-size
 * FrameLayout root is added to the host by attach() and removed by detach(), and isShowing makes
 * repeated calls no-ops. Subclasses fill root, call attach() from their own show(), and must reach
 * detach() from dismiss(). While attached, an overlay whose handlesBack is true routes the back
 * key to onBackPressed().
 */
package org.dalratra.anim.overlay

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.dalratra.anim.internal.dpi

/**
 * 浮层基类 —— 直接挂在 Activity 的 content-view 上。
 *
 * 生命周期：子类通过 [attach] 挂入 content → [dismiss] 退场后调用 [detach] 移除。
 * 默认由返回键触发 [dismiss]。
 */
abstract class IosOverlay(anchor: View) {

    protected val context: Context = anchor.context
    /**
     * Prefers the android.R.id.content frame; without one, the anchor's root view is used, and the
     * cast throws if that is not a ViewGroup.
     */
    protected val host: ViewGroup =
        (anchor.rootView.findViewById<ViewGroup>(android.R.id.content)
            ?: anchor.rootView) as ViewGroup
    protected val root = FrameLayout(context)
    private var backCallback: OnBackPressedCallback? = null

    var isShowing = false
        private set

    /** 退场。实现方负责动画 + 最终调用 [detach]。 */
    abstract fun dismiss()

    /** 挂入 content-view（子类 show() 时调用）。 */
    protected fun attach() {
        if (isShowing) return
        isShowing = true
        host.addView(root, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // A high elevation draws the overlay above sibling content that has elevation of its own.
        root.elevation = dpi(100).toFloat()
        // 返回键：默认 dismiss，子类可通过 handlesBack 关掉
        val activity = context.findActivity()
        // handlesBack is read here, after construction, so a subclass override initialised in its
        // own constructor already holds its value.
        if (activity != null && handlesBack) {
            backCallback = object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() { onBackPressed() }
            }.also { activity.onBackPressedDispatcher.addCallback(it) }
        }
    }

    protected fun detach() {
        if (!isShowing) return
        isShowing = false
        // Removing the callback stops the dispatcher from routing back presses to a detached
        // overlay.
        backCallback?.remove(); backCallback = null
        host.removeView(root)
    }

    /** 默认返回键行为。 */
    protected open fun onBackPressed() = dismiss()
    protected open val handlesBack = true

    protected fun dpi(value: Int): Int = context.dpi(value.toFloat())

    /** 系统栏 + 刘海区域的 insets —— 浮层内容顶对齐用。 */
    protected val systemInsets get() = run {
        val insets = ViewCompat.getRootWindowInsets(host)
            ?.getInsets(WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout())
        // getRootWindowInsets returns null before the host is attached to a window; the fallback
        // assumes only a 24dp top bar.
        insets ?: Insets.of(0, dpi(24), 0, 0)
    }
}
