/*
 * Shows a glass banner with an add-contact pill and a block or unblock pill. It appears in a
 * direct chat that already has messages, when the contact directory says the peer is not a contact
 * of the signed-in user. The host calls bind to set the peer and chat kind, then applyLayout on
 * each layout pass; applyLayout decides visibility and returns the vertical space the banner
 * takes. applyChrome recolours and relabels the views from the theme and the block relation, and
 * it runs again after every bind and every server reply. Taps send addContact, blockUser or
 * unblockUser requests and, on success, update the shared directories, so the next layout can hide
 * the banner or relabel the block pill.
 */
package org.dalratra.chrome

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.math.max
import org.dalratra.inbox.ChatBlockDirectory
import org.dalratra.inbox.ChatContactDirectory
import org.dalratra.layout.ChatTopChromeMetrics
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.theme.AppearanceStore
import org.dalratra.theme.ChatPalette
import org.dalratra.theme.GlassBackgroundView
import org.dalratra.theme.GlassShape
import org.dalratra.util.AndroidUtilities

/**
 * Inline banner for chats with a user who isn't in the signed-in user's contacts yet.
 *
 * Presentation state comes from [ChatContactDirectory] and [ChatBlockDirectory]. Copy is Russian.
 */
internal class ChatStrangerBanner(context: Context) : FrameLayout(context) {

    /**
     * Empty until bind, which keeps the banner hidden and makes both tap handlers return early.
     */
    private var peerId: String = ""
    private var direct = false
    /**
     * True while an add-contact request is in flight; it dims and disables the add pill and
     * ignores repeat taps.
     */
    private var adding = false

    private val glass = GlassBackgroundView(
        context,
        GlassShape.PLATE,
        ChatPalette.chromeStroke,
        ChatTopChromeMetrics.strokeWidth
    ).apply {
        setCornerRadiusOverride(AndroidUtilities.dpf(22f))
    }

    private val title = TextView(context).apply {
        text = "Пользователь не в контактах"
        textSize = 14f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        includeFontPadding = false
    }

    private val add = pill("Добавить в контакты")
    private val block = pill("Заблокировать")

    init {
        setWillNotDraw(false)
        // Starts hidden; only applyLayout shows it, and only when wantsPresentation holds.
        visibility = GONE
        elevation = AndroidUtilities.dpf(5f)
        addView(glass)
        addView(title)
        addView(add)
        addView(block)
        add.setOnClickListener { addTapped() }
        block.setOnClickListener { blockTapped() }
        applyChrome()
    }

    fun bind(peerId: String, direct: Boolean, hasMessages: Boolean) {
        // A new peer clears the in-flight flag, so the add pill of another chat is not left
        // disabled; a request still running for the old peer clears it again when it answers.
        if (this.peerId != peerId) adding = false
        this.peerId = peerId
        this.direct = direct
        this.hasMessages = hasMessages
        applyChrome()
    }

    /**
     * Declared below bind but set there; only wantsPresentation reads it.
     */
    private var hasMessages = false

    fun applyChrome() {
        val dark = AppearanceStore.dark
        val ink = if (dark) Color.WHITE else 0xFF1F1F1F.toInt()
        title.setTextColor(ink)
        add.setTextColor(ink)
        (add.background as GradientDrawable).setColor(
            if (dark) Color.argb(0x24, 0xFF, 0xFF, 0xFF) else Color.argb(0x12, 0, 0, 0)
        )
        // A missing relation counts as not blocked, so the pill offers blocking.
        val blockedByMe = ChatBlockDirectory.relation(peerId)?.blockedByMe == true
        block.text = if (blockedByMe) "Разблокировать" else "Заблокировать"
        block.setTextColor(Color.WHITE)
        (block.background as GradientDrawable).setColor(0xFFFF3B30.toInt())
        add.alpha = if (adding) 0.55f else 1f
        add.isEnabled = !adding
    }

    /** Places the banner in normal layout flow. Returns bottom inset (0 when hidden). */
    fun applyLayout(width: Int, top: Int, leftInset: Int, rightInset: Int): Int {
        // A hidden banner is laid out at zero size and reports no inset, so nothing else shifts
        // for it.
        if (!wantsPresentation()) {
            visibility = GONE
            layout(0, 0, 0, 0)
            return 0
        }
        visibility = VISIBLE
        val margin = AndroidUtilities.dp(12f)
        // Width is the space between the insets less a margin on each side, never under dp(160);
        // with width 1000, insets 40 and 60 and margin m, the bar is 900 - 2m wide and starts at
        // 40 + m.
        val barW = max(AndroidUtilities.dp(160f), width - leftInset - rightInset - margin * 2)
        val barLeft = leftInset + margin
        val barH = AndroidUtilities.dp(78f)
        layout(barLeft, top, barLeft + barW, top + barH)

        val localW = barW
        val localH = barH
        layoutBar(localW, localH)
        // The caller gets the bar height plus a dp(8) gap below it.
        return barH + AndroidUtilities.dp(8f)
    }

    private fun wantsPresentation(): Boolean {
        if (!direct || !hasMessages || peerId.isEmpty()) return false
        val me = AccountSession.userId
        // Needs a signed-in user and a peer other than that user.
        if (me.isEmpty() || peerId == me) return false
        // contains returns null when membership is not known; that hides the banner instead of
        // guessing.
        val contact = ChatContactDirectory.contains(peerId, me) ?: return false
        return !contact
    }

    /**
     * Lays the children out in the banner's own coordinates: the glass fills the bar, the title
     * sits on the top padding, and the two pills share the row below it.
     */
    private fun layoutBar(w: Int, h: Int) {
        glass.measure(
            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
        )
        glass.layout(0, 0, w, h)

        val padH = AndroidUtilities.dp(12f)
        val padV = AndroidUtilities.dp(10f)
        val rowH = AndroidUtilities.dp(40f)
        val innerW = w - padH * 2
        // The title may be as wide as the inner width less the dp(6) it is indented by, but never
        // narrower than one row height.
        val pillsW = max(rowH, innerW - AndroidUtilities.dp(6f))

        title.measure(
            MeasureSpec.makeMeasureSpec(pillsW, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(22f), MeasureSpec.AT_MOST)
        )
        val titleLeft = padH + AndroidUtilities.dp(6f)
        title.layout(titleLeft, padV, titleLeft + title.measuredWidth, padV + title.measuredHeight)

        val pillsTop = padV + title.measuredHeight + AndroidUtilities.dp(8f)
        // The pills fill the space left down to the bottom padding, with dp(28) as the floor.
        val pillH = max(AndroidUtilities.dp(28f), h - padV - pillsTop)
        val gap = AndroidUtilities.dp(8f)
        // Two equal pills with one gap between them span the inner width; with an inner width of
        // 300 and a gap of 8 pixels, each pill is 146, and never under dp(40). A corner radius of
        // half the height gives fully rounded ends.
        val pillW = max(AndroidUtilities.dp(40f), (innerW - gap) / 2)
        (add.background as GradientDrawable).cornerRadius = pillH / 2f
        (block.background as GradientDrawable).cornerRadius = pillH / 2f

        add.measure(
            MeasureSpec.makeMeasureSpec(pillW, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(pillH, MeasureSpec.EXACTLY)
        )
        block.measure(
            MeasureSpec.makeMeasureSpec(pillW, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(pillH, MeasureSpec.EXACTLY)
        )
        add.layout(padH, pillsTop, padH + pillW, pillsTop + pillH)
        block.layout(
            padH + pillW + gap,
            pillsTop,
            padH + pillW + gap + pillW,
            pillsTop + pillH
        )
    }

    private fun addTapped() {
        // Taps are ignored while a request is pending.
        if (adding) return
        val me = AccountSession.userId
        // The peer is captured now, so a later bind to another chat does not change which user the
        // reply updates.
        val target = peerId
        if (me.isEmpty() || target.isEmpty() || me == target) return
        adding = true
        applyChrome()
        // The reply clears the flag, records the contact locally on success, toasts the outcome,
        // then recolours the pill.
        ServerApi.addContact(me, target) { result ->
            adding = false
            if (result.isSuccess) {
                ChatContactDirectory.insert(target, me)
                toast("Добавлен в контакты")
            }
            // A Result either succeeds or holds an exception, so exactly one of the two toasts
            // shows.
            if (result.exceptionOrNull() != null) {
                toast("Не удалось добавить в контакты")
            }
            applyChrome()
        }
    }

    private fun blockTapped() {
        // The dialog needs an Activity; with any other context the tap does nothing.
        val activity = context as? Activity ?: return
        val me = AccountSession.userId
        val target = peerId
        if (me.isEmpty() || target.isEmpty() || me == target) return
        // The current relation picks both the dialog wording and which request the confirm button
        // sends.
        val unblock = ChatBlockDirectory.relation(target)?.blockedByMe == true
        AlertDialog.Builder(activity)
            .setTitle(if (unblock) "Разблокировать пользователя?" else "Заблокировать пользователя?")
            .setMessage(
                if (unblock) {
                    "Он снова сможет писать вам."
                } else {
                    "Он не сможет писать вам. Вы по-прежнему сможете написать ему."
                }
            )
            .setNegativeButton("Отмена", null)
            .setPositiveButton(if (unblock) "Разблокировать" else "Заблокировать") { _, _ ->
                val done: (Result<Unit>) -> Unit = { result ->
                    if (!activity.isDestroyed) {
                        // The whole reply is skipped once the activity is destroyed; on success
                        // the local flag is set to the new state, the reverse of unblock.
                        if (result.isSuccess) {
                            ChatBlockDirectory.setBlockedByMe(target, !unblock)
                            toast(if (unblock) "Пользователь разблокирован" else "Пользователь заблокирован")
                        }
                        if (result.exceptionOrNull() != null) {
                            toast(
                                if (unblock) "Не удалось разблокировать"
                                else "Не удалось заблокировать"
                            )
                        }
                        applyChrome()
                    }
                }
                if (unblock) {
                    ServerApi.unblockUser(me, target, done)
                } else {
                    ServerApi.blockUser(me, target, done)
                }
            }
            .create()
            .also { dialog ->
                if (!unblock) {
                    // Only the block dialog tints its confirm button, and it does so in the show
                    // listener, once the dialog's buttons exist.
                    dialog.setOnShowListener {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setTextColor(0xFFFF3B30.toInt())
                    }
                }
            }
            .show()
    }

    private fun toast(text: String) {
        val activity = context as? Activity ?: return
        // The toast is dropped when the context is not an activity or the activity is destroyed.
        if (activity.isDestroyed) return
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }

    private fun pill(label: String) = TextView(context).apply {
        text = label
        textSize = 13f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        gravity = Gravity.CENTER
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        includeFontPadding = false
        // Each pill gets its own GradientDrawable; applyChrome and layoutBar cast it back to set
        // colour and corner radius.
        background = GradientDrawable()
    }
}
