/*
 * Builds a floating chat header with a circular back control, a centred capsule holding an avatar
 * and a drawn title-and-status block, and a circular call control, all over a vertical white fade.
 * Callers set the content with showPeer or showCloud. They place every child by calling
 * applyLayout, because onLayout does nothing; applyLayout returns the height the header row
 * occupies. The status line comes from refreshStatus, which combines a fixed status, the InboxLink
 * phase, PeerActivity and presence fetched through ServerApi, driven by listeners registered on
 * attach and removed on detach. The capsule width animates toward each new target, and a typing
 * pencil fades in, wobbles and fades out inside TitleBlock's drawing.
 */
package org.dalratra.chrome

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextPaint
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import org.dalratra.R
import org.dalratra.inbox.AvatarImages
import org.dalratra.inbox.DialogText
import org.dalratra.inbox.InboxLink
import org.dalratra.inbox.InboxStore
import org.dalratra.inbox.PeerActivity
import org.dalratra.layout.ChatTopChromeMetrics
import org.dalratra.net.ServerApi
import org.dalratra.theme.AppearanceStore
import org.dalratra.theme.ChatPalette
import org.dalratra.theme.GlassShape
import org.dalratra.theme.Icons
import org.dalratra.theme.chromeGlass
import org.dalratra.util.AndroidUtilities
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Liquid Glass floating top chrome — back pill, title + presence, call pill.
 */
class ChatTopChromeView(context: Context) : FrameLayout(context) {

    /**
     * The glass circle and backButton get the same box in applyLayout and both forward clicks to
     * onBack, so the icon sits centred on its glass.
     */
    private val backGlass = chromeGlass(context, GlassShape.CIRCLE)
    private val backButton = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER
        setImageBitmap(Icons.chatBack(ChatPalette.chromeIcon))
    }
    /**
     * The capsule is the parent of avatar, avatarPhoto and titleBlock, so the coordinates
     * applyLayout gives those three are relative to the capsule, not to this view.
     */
    private val titleGlass = chromeGlass(context, GlassShape.CAPSULE)
    private val callGlass = chromeGlass(context, GlassShape.CIRCLE)
    private val callButton = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER
        setImageBitmap(Icons.chatCall(ChatPalette.chromeIcon))
    }

    /**
     * These callbacks are invoked from the click listeners set in init; while one is null, a tap
     * on that control does nothing.
     */
    var onBack: (() -> Unit)? = null
    var onCall: (() -> Unit)? = null
    var onTitle: (() -> Unit)? = null

    /**
     * Set only by applyLayout: the bottom of the button row plus vertical padding, excluding the
     * fade below it; onTouchEvent uses it as the touch boundary.
     */
    var contentHeight: Int = 0
        private set

    /** Current header title, untruncated. */
    val titleText: String get() = titleLine

    /**
     * The fixed status set here makes refreshStatus ignore link phase and peer activity. The
     * "cloud:" prefix means a later showPeer with the bare room id counts as a different peer and
     * clears presence. A presence reply still pending from an earlier showPeer may still update
     * presenceLine, but the fixed status keeps it off screen.
     */
    fun showCloud(title: String, roomId: String) {
        peerId = "cloud:$roomId"
        titleLine = title.ifBlank { "Облачный чат" }
        titleBlock.contentDescription = "$titleLine, облако"
        avatar.text = "Об"
        (avatar.background as? GradientDrawable)?.setColor(DialogText.color(roomId))
        avatarPhoto.setImageBitmap(null)
        avatarPhoto.visibility = View.GONE
        // Clearing shownAvatar makes any later showPeer with a non-empty URL load its photo again.
        shownAvatar = ""
        showsPremium = false
        fixedStatus = "облако"
        fixedStatusColor = ChatPalette.send
        presenceLine = "облако"
        refreshStatus()
    }

    /**
     * Reopening the same non-empty peer keeps the last presence line on screen while a fresh fetch
     * runs; a different peer starts with an empty line. For example, showPeer("Ann", "p1")
     * followed by showPeer("Ann B", "p1") keeps the presence, whereas switching to "p2" blanks it.
     */
    fun showPeer(title: String, peerId: String = "", avatarUrl: String = "") {
        fixedStatus = null
        val samePeer = this.peerId == peerId
        val keepPresence = samePeer && peerId.isNotEmpty()
        this.peerId = peerId
        titleLine = title.ifBlank { "MChat" }
        titleBlock.contentDescription = titleLine
        // The initial is the first non-space character, upper-cased, so "  bob" gives "B"; a blank
        // title gives "" and falls back to "M".
        val initial = title.trim().firstOrNull()?.uppercaseChar()?.toString().orEmpty()
        avatar.text = initial.ifEmpty { "M" }
        // With an empty peerId, the disc keeps whatever colour it last had.
        if (peerId.isNotEmpty()) {
            (avatar.background as? GradientDrawable)?.setColor(DialogText.color(peerId))
        }
        // The photo is keyed by URL: a new URL clears the old photo before loading,
        // and a load that finishes after the URL changed again is dropped.
        if (avatarUrl != shownAvatar) {
            shownAvatar = avatarUrl
            avatarPhoto.setImageBitmap(null)
            avatarPhoto.visibility = View.GONE
            if (avatarUrl.isNotEmpty()) {
                // The callback compares against shownAvatar as it is when the bitmap arrives, not
                // when the load started.
                AvatarImages.load(avatarUrl) { bmp ->
                    if (shownAvatar == avatarUrl) {
                        avatarPhoto.setImageBitmap(bmp)
                        avatarPhoto.visibility = View.VISIBLE
                    }
                }
            }
        }
        // The premium flag is read from the current inbox snapshot; inboxChanged keeps it current
        // afterwards.
        showsPremium = peerId.isNotEmpty() &&
            InboxStore.snapshot().any { it.id == peerId && it.premium }
        if (!keepPresence) presenceLine = ""
        refreshStatus()

        // Fetch presence for the peer just opened, ignoring a late response
        // that belongs to an earlier request.
        val token = ++presenceToken
        // The token is bumped even for an empty peerId, so a reply still in flight for the
        // previous peer is discarded.
        if (peerId.isEmpty()) return
        ServerApi.presence(peerId) { result ->
            if (token != presenceToken) return@presence
            // A failed result is ignored, leaving the presence line empty or as it was.
            result.onSuccess { p ->
                presenceLine = DialogText.presence(p.online, p.lastSeenMillis)
                refreshStatus()
            }
        }
    }

    /**
     * While the link is connected, the status line shows voice/video activity
     * or the peer's presence; typing is shown by the pencil next to the name.
     */
    private fun refreshStatus() {
        // A fixed status always hides the pencil and bypasses link phase and activity entirely.
        fixedStatus?.let { status ->
            setPencil(false)
            // When text and colour are unchanged, only the block is repainted.
            if (status == statusLine && fixedStatusColor == statusColor) {
                titleBlock.invalidate()
                return
            }
            statusLine = status
            statusColor = fixedStatusColor
            titleBlock.contentDescription = "$titleLine, $status"
            titleBlock.invalidate()
            requestLayout()
            return
        }
        // Peer activity counts only while the link is connected; in any other phase the kind is
        // forced to NONE.
        val kind = if (linkPhase == InboxLink.Phase.CONNECTED) {
            PeerActivity.kind(peerId)
        } else {
            PeerActivity.Kind.NONE
        }
        val voice = kind == PeerActivity.Kind.VOICE || kind == PeerActivity.Kind.VIDEO
        // Precedence: a voice or video activity label wins. Otherwise, when connected, the
        // presence line is shown, and it may be empty, which hides the second line. In UPDATING
        // the status is "Обновление", and in every other phase it is "Соединение".
        val status = when {
            voice -> PeerActivity.label(kind).orEmpty()
            linkPhase == InboxLink.Phase.CONNECTED -> presenceLine
            linkPhase == InboxLink.Phase.UPDATING -> "Обновление"
            else -> "Соединение"
        }
        // Voice and video activity use a fixed colour; every other status uses the palette's
        // status colour.
        val statusColor = when {
            voice -> 0xFF34C759.toInt()
            else -> ChatPalette.chromeStatus
        }

        // The pencil shows only while the peer is typing.
        setPencil(kind == PeerActivity.Kind.TYPING)

        if (status == statusLine && statusColor == this.statusColor) {
            titleBlock.invalidate()
            return
        }
        statusLine = status
        this.statusColor = statusColor
        titleBlock.contentDescription =
            if (status.isEmpty()) titleLine else "$titleLine, $status"
        titleBlock.invalidate()
        // A layout is requested because the status width feeds the intrinsic title width in
        // applyLayout.
        requestLayout()
    }

    /**
     * Returns early when the wanted state is unchanged, so repeated refreshStatus calls never
     * restart a running animation. Either branch cancels the previous appear or hide animation
     * first.
     */
    private fun setPencil(show: Boolean) {
        if (show == pencilWanted) return
        pencilWanted = show
        appearAnim?.cancel()
        if (show) {
            pencilAlpha = 0f; pencilScale = 0.18f
            appearAnim = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 480; startDelay = 20
                interpolator = OvershootInterpolator(1.4f)
                addUpdateListener {
                    // The overshoot interpolator pushes t past 1 near the end. Alpha is capped at
                    // 1 but scale is not, so at t = 1.1 the scale is 0.18 + 0.82 × 1.1 = 1.082,
                    // giving a brief bounce.
                    val t = (it.animatedValue as Float).coerceAtLeast(0f)
                    pencilAlpha = t.coerceAtMost(1f)
                    pencilScale = 0.18f + 0.82f * t
                    titleBlock.invalidate()
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // cancel() also ends an animator, so the writing loop starts only if the
                        // pencil is still wanted when this one finishes.
                        if (pencilWanted) startWriting()
                    }
                })
                start()
            }
        } else {
            stopWriting()
            // The fade starts from the current alpha, so a half-shown pencil fades out from where
            // it is; its scale is left unchanged.
            appearAnim = ValueAnimator.ofFloat(pencilAlpha, 0f).apply {
                duration = 180
                interpolator = AccelerateDecelerateInterpolator()
                addUpdateListener {
                    pencilAlpha = it.animatedValue as Float
                    titleBlock.invalidate()
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Once alpha has reached 0 and the pencil is unwanted, applyLayout stops
                        // reserving its width, so a relayout shrinks the gap.
                        if (!pencilWanted) post { parent?.requestLayout() ?: this@ChatTopChromeView.requestLayout() }
                    }
                })
                start()
            }
        }
        // The gap widens at once; the title shifts as the pencil grows.
        post { parent?.requestLayout() ?: requestLayout() }
    }

    /**
     * The guard prevents a second loop. writePhase sweeps 0 to 1 every 620 ms and repeats until
     * stopWriting.
     */
    private fun startWriting() {
        if (writeAnim?.isRunning == true) return
        writeAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 620; repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                writePhase = it.animatedValue as Float
                titleBlock.invalidate()
            }
            start()
        }
    }

    private fun stopWriting() {
        // Resetting the phase to 0 makes piece return the first keyframe, the pencil's rest pose.
        writeAnim?.cancel(); writeAnim = null; writePhase = 0f
    }

    /**
     * The phase is read after InboxLink.start, so the initial status reflects the link as it is
     * after starting.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Start the link so the status line can follow its phase.
        InboxLink.start(context)
        linkPhase = InboxLink.phase
        InboxLink.addListener(linkChanged)
        InboxStore.addListener(inboxChanged)
        PeerActivity.listen(activity)
        // Evaluate the premium state now instead of waiting for the next inbox change.
        inboxChanged()
        // Pick up any activity already in progress instead of waiting for the
        // next beat.
        refreshStatus()
    }

    override fun onDetachedFromWindow() {
        // The flag is cleared without animating, so after the next attach setPencil(true) runs its
        // full appear animation again; cancelling appearAnim below then finds the pencil unwanted
        // and does not start writing.
        pencilWanted = false; pencilAlpha = 0f
        InboxLink.removeListener(linkChanged)
        InboxStore.removeListener(inboxChanged)
        PeerActivity.unlisten(activity)
        plaqueAnim?.cancel(); plaqueAnim = null
        appearAnim?.cancel(); appearAnim = null
        stopWriting()
        super.onDetachedFromWindow()
    }

    /**
     * The layout works top-down. The row top is 0.9 of the resolved safe top plus padding. For
     * example, a resolved top of 40, padding of 8 and a row of 44 give topY = 44, contentHeight =
     * 96, and a view height of 96 plus fadeExtension.
     */
    fun applyLayout(width: Int, safeTop: Int, leftInset: Int, rightInset: Int): Int {
        val topInset = ChatTopChromeMetrics.resolvedSafeTop(safeTop.toFloat())
        val rowHeight = ChatTopChromeMetrics.rowHeight
        val topY = topInset * 0.9f +
            ChatTopChromeMetrics.verticalPadding
        contentHeight = (topY + rowHeight + ChatTopChromeMetrics.verticalPadding).toInt()
        // The view is measured to fadeHeight, so the fade extends below the touch area bounded by
        // contentHeight.
        val fadeHeight = contentHeight + ChatTopChromeMetrics.fadeExtension.toInt()
        // The shader depends only on the fade height; rebuild it when that changes.
        if (this.fadeHeight != fadeHeight) {
            this.fadeHeight = fadeHeight
            // The gradient runs from top to bottom of the fade through white stops of falling
            // alpha, ending fully transparent; CLAMP holds the end colours beyond that range.
            fadePaint.shader = LinearGradient(
                0f, 0f, 0f, fadeHeight.toFloat(),
                intArrayOf(
                    0xE6FFFFFF.toInt(), 0xB3FFFFFF.toInt(), 0x59FFFFFF, 0x14FFFFFF, 0,
                ),
                floatArrayOf(0f, .7f, .85f, .94f, 1f),
                Shader.TileMode.CLAMP,
            )
        }

        val x = ChatTopChromeMetrics.horizontalPad.toInt() + leftInset
        val y = topY.toInt()

        layoutBox(backGlass, x, y, rowHeight.toInt(), rowHeight.toInt())
        layoutBox(backButton, x, y, rowHeight.toInt(), rowHeight.toInt())
        // The call button is right-aligned, mirroring the back button's left padding and inset.
        val callX = width - rightInset - ChatTopChromeMetrics.horizontalPad.toInt() - rowHeight.toInt()
        layoutBox(callGlass, callX, y, rowHeight.toInt(), rowHeight.toInt())
        layoutBox(callButton, callX, y, rowHeight.toInt(), rowHeight.toInt())

        // This is the horizontal space reserved on each side: padding, one button and the spacing
        // before the capsule.
        val sideReserved = ChatTopChromeMetrics.horizontalPad + rowHeight + ChatTopChromeMetrics.sideSpacing
        // Width left for the plaque between the two side buttons and the insets.
        val usableTitleWidth = max(
            AndroidUtilities.dpf(80f),
            width - leftInset - rightInset - sideReserved * 2f,
        )
        // This is the room left for the title block once the capsule's leading, avatar, spacing
        // and trailing are removed, with a floor of 40 dp.
        val maxTitleWidth = max(
            AndroidUtilities.dpf(40f),
            usableTitleWidth -
                ChatTopChromeMetrics.plaqueLeading -
                ChatTopChromeMetrics.avatarSize -
                ChatTopChromeMetrics.plaqueSpacing -
                ChatTopChromeMetrics.plaqueTrailing,
        )
        val premiumWidth = if (showsPremium) premiumGap + premiumSize else 0f
        val pencilWidth = if (pencilWanted || pencilAlpha > 0.01f) pencilGap + pencilSize else 0f
        // The title width is the wider of the name row (name, seal, pencil slot and 4 dp) and the
        // status text, at least 48 dp and at most maxTitleWidth. For example, a name of 100 with a
        // seal slot of 19 gives 123, which beats a status of 70.
        val intrinsicTitleWidth = min(
            maxTitleWidth,
            max(
                max(
                    namePaint.measureText(titleLine) + premiumWidth + pencilWidth + AndroidUtilities.dpf(4f),
                    if (statusLine.isEmpty()) 0f else linePaint.measureText(statusLine),
                ),
                AndroidUtilities.dpf(48f),
            ),
        )
        val targetPlaqueWidth = min(
            usableTitleWidth,
            ChatTopChromeMetrics.plaqueLeading +
                ChatTopChromeMetrics.avatarSize +
                ChatTopChromeMetrics.plaqueSpacing +
                intrinsicTitleWidth +
                ChatTopChromeMetrics.plaqueTrailing,
        )
        // A negative plaqueShown marks the first layout, so the width snaps into place. Later,
        // only target changes larger than half a pixel animate over 320 ms from the width
        // currently shown, and each frame updates plaqueShown and requests a layout.
        if (plaqueShown < 0f) {
            plaqueShown = targetPlaqueWidth; plaqueTarget = targetPlaqueWidth
        } else if (abs(targetPlaqueWidth - plaqueTarget) > .5f) {
            plaqueTarget = targetPlaqueWidth
            val from = plaqueShown
            plaqueAnim?.cancel()
            plaqueAnim = ValueAnimator.ofFloat(from, targetPlaqueWidth).apply {
                duration = 320; interpolator = AccelerateDecelerateInterpolator()
                addUpdateListener { plaqueShown = it.animatedValue as Float; requestLayout() }
                start()
            }
        }
        // Center the plaque, but keep it inside the span between the side buttons.
        val usableStart = leftInset + sideReserved
        val usableEnd = width - rightInset - sideReserved
        // Worked example: with width 400, a plaque of 200 and a reserve of 60 per side, titleX is
        // 100 and stays there. A plaque of 300 gives 50, which rises to usableStart 60; the end
        // bound max(60, 340 − 300) keeps it at 60.
        var titleX = (width - plaqueShown) / 2f
        titleX = max(titleX, usableStart)
        titleX = min(titleX, max(usableStart, usableEnd - plaqueShown))
        // The capsule is never given zero width, even before the plaque has a size.
        val titleChromeWidth = plaqueShown.toInt().coerceAtLeast(1)
        layoutBox(titleGlass, titleX.toInt(), y, titleChromeWidth, rowHeight.toInt())
        val avatarPx = ChatTopChromeMetrics.avatarSize.toInt()
        val innerX = ChatTopChromeMetrics.plaqueLeading.toInt()
        // The avatar is centred vertically within the row; titleBlock uses y = 0 because it spans
        // the full row height inside the capsule.
        val avatarY = ((rowHeight - avatarPx) / 2f).toInt()
        layoutBox(avatar, innerX, avatarY, avatarPx, avatarPx)
        layoutBox(avatarPhoto, innerX, avatarY, avatarPx, avatarPx)
        // The oval clips are recomputed from the new sizes.
        avatar.invalidateOutline()
        avatarPhoto.invalidateOutline()
        val titleContentX = innerX + avatarPx + ChatTopChromeMetrics.plaqueSpacing.toInt()
        val titleContentWidth = (
            plaqueShown -
            ChatTopChromeMetrics.plaqueLeading -
            ChatTopChromeMetrics.avatarSize -
            ChatTopChromeMetrics.plaqueSpacing -
            ChatTopChromeMetrics.plaqueTrailing
        ).coerceAtLeast(1f).toInt()
        layoutBox(titleBlock, titleContentX, 0, titleContentWidth, rowHeight.toInt())

        // The view measures itself to width × fadeHeight only when those differ from the current
        // measurement.
        if (measuredWidth != width || measuredHeight != fadeHeight) {
            measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(fadeHeight, MeasureSpec.EXACTLY),
            )
        }
        // The return value is the content height, not the taller fade height.
        return contentHeight
    }

    // --- presence / writing-pencil state ------------------------------------
    private var peerId = ""
    /**
     * This is the URL whose photo is currently wanted; empty means no photo.
     */
    private var shownAvatar = ""
    private var titleLine = "MChat"
    private var presenceLine = ""
    private var statusLine = ""
    private var statusColor = ChatPalette.chromeStatus
    /**
     * The token is incremented per showPeer call; a presence reply applies only if its token is
     * still the latest.
     */
    private var presenceToken = 0
    /**
     * Read only while fixedStatus is non-null.
     */
    private var fixedStatusColor = ChatPalette.send
    private var fixedStatus: String? = null
    private var linkPhase = InboxLink.phase
    private val linkChanged: (InboxLink.Phase) -> Unit = { phase ->
        linkPhase = phase
        refreshStatus()
    }
    /**
     * Recomputes the premium flag on every inbox change and requests a layout only when it flips,
     * because the seal's width is part of the capsule width.
     */
    private val inboxChanged: () -> Unit = {
        val premium = peerId.isNotEmpty() &&
            InboxStore.snapshot().any { it.id == peerId && it.premium }
        if (premium != showsPremium) {
            showsPremium = premium
            titleBlock.invalidate()
            post { parent?.requestLayout() ?: requestLayout() }
        }
    }
    /**
     * Registered with PeerActivity while attached; every beat re-evaluates the status and the
     * pencil.
     */
    private val activity = Runnable { refreshStatus() }
    /**
     * pencilWanted is the target state; pencilAlpha lags behind it during fades, and applyLayout
     * reserves the pencil slot while either says it is visible.
     */
    private var pencilWanted = false
    private var pencilAlpha = 0f
    private var pencilScale = 1f
    private var appearAnim: ValueAnimator? = null

    // === the oversize gradient fade ======================================
    private val fadePaint = Paint()
    /**
     * The value −1 never matches a real height, so the first applyLayout always builds the shader.
     */
    private var fadeHeight = -1

    // === pencil drawing =========================================================
    private val pencilSize = AndroidUtilities.dpf(16f)
    private val pencilGap = AndroidUtilities.dpf(4f)
    private val pencilBitmap = Icons.typingPencil(ChatPalette.chromeIcon, 16f)
    /** Seal drawn before the title when the peer is premium; it counts toward
     * the plaque width. */
    private var showsPremium = false
    private val premiumIcon = BitmapFactory.decodeResource(context.resources, R.drawable.ic_premium_seal)
    private val premiumSize = AndroidUtilities.dpf(15f)
    private val premiumGap = AndroidUtilities.dpf(4f)
    private val premiumDst = RectF()
    private val pencilDst = RectF()
    private val pencilPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private var writePhase = 0f
    private var writeAnim: ValueAnimator? = null
    /**
     * Five keyframes per channel, matching the times in piece. Rotation is in radians, converted
     * in onDraw, and offsets are in dp. The first and last values are 0, so the loop repeats
     * without a jump.
     */
    private val writeRotate = floatArrayOf(0f, .22f, -.14f, .18f, 0f)
    private val writeDx = floatArrayOf(0f, .6f, -.4f, .5f, 0f)
    private val writeDy = floatArrayOf(0f, -1.1f, .4f, -.7f, 0f)
    // Smoothstep interpolation of [v] over the fixed keyframe times of one writing cycle.
    private fun piece(n: Float, v: FloatArray): Float {
        val a = floatArrayOf(0f, .22f, .48f, .74f, 1f)
        // The loop finds the segment containing n, capped at the last one. For n = 0.6, i stops at
        // 2 (0.48 to 0.74), giving t ≈ 0.46 and ease ≈ 0.44, so writeDx yields −0.4 + 0.9 × 0.44 ≈
        // 0.
        var i = 0; while (i < 3 && n > a[i + 1]) i++
        val t = ((n - a[i]) / (a[i + 1] - a[i]).coerceAtLeast(0.0001f)).coerceIn(0f, 1f)
        val ease = t * t * (3f - 2f * t)
        return v[i] + (v[i + 1] - v[i]) * ease
    }
    /**
     * Negative means no width has been laid out yet; applyLayout snaps on the first pass instead
     * of animating.
     */
    private var plaqueShown = -1f
    private var plaqueTarget = -1f
    private var plaqueAnim: ValueAnimator? = null

    /**
     * Centre alignment means drawText's x is the middle of the text, which onDraw relies on.
     */
    private val namePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF1F1F1F.toInt()
        textSize = AndroidUtilities.sp(15f)
        // Weight 600 where supported, the medium family before API 28.
        typeface = if (android.os.Build.VERSION.SDK_INT >= 28) {
            Typeface.create(Typeface.DEFAULT, 600, false)
        } else {
            Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        textAlign = Paint.Align.CENTER
    }
    /**
     * Its colour is set per draw from statusColor.
     */
    private val linePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = AndroidUtilities.sp(11f)
        textAlign = Paint.Align.CENTER
    }

    /**
     * One drawing for the whole centered title block. This is intentionally not
     * three child views: name, icon, and status share one width and one centre.
     */
    private inner class TitleBlock(context: Context) : View(context) {
        /**
         * With a status line, the name's descent ends at the vertical centre and the status's top
         * starts there, stacking two lines around the middle. Without one, the name is centred
         * vertically on its own.
         */
        override fun onDraw(canvas: Canvas) {
            val cx = width / 2f
            val cy = height / 2f
            val hasStatus = statusLine.isNotEmpty()
            val premiumW = if (showsPremium) premiumGap + premiumSize else 0f
            val pencilW = if (pencilWanted || pencilAlpha > 0.01f) pencilGap + pencilSize else 0f
            // The name is ellipsized to the width left after the seal and pencil slots, so the
            // whole row fits the block.
            val name = TextUtils.ellipsize(
                titleLine, namePaint, (width - premiumW - pencilW).coerceAtLeast(0f), TextUtils.TruncateAt.END,
            ).toString()
            val nameW = namePaint.measureText(name)
            // Seal, name and pencil form one row centred in the block.
            val left = cx - (premiumW + nameW + pencilW) / 2f
            val nameBaseline = if (hasStatus) {
                cy - namePaint.descent()
            } else {
                cy - (namePaint.ascent() + namePaint.descent()) / 2f
            }
            if (premiumW > 0f) {
                // The seal is centred on the name's vertical middle rather than on the block's
                // centre.
                val premiumCy = nameBaseline + (namePaint.ascent() + namePaint.descent()) / 2f
                premiumDst.set(left, premiumCy - premiumSize / 2f,
                    left + premiumSize, premiumCy + premiumSize / 2f)
                canvas.drawBitmap(premiumIcon, null, premiumDst, pencilPaint)
            }
            // namePaint is centre-aligned, so x is the middle of the name.
            canvas.drawText(name, left + premiumW + nameW / 2f, nameBaseline, namePaint)
            val pA = pencilAlpha
            if (pA > 0.01f) {
                val side = pencilSize * pencilScale
                // The pencil's centre uses its full size, not the scaled side, so the pencil grows
                // in place and never shifts the name.
                val px = left + premiumW + nameW + pencilGap + pencilSize / 2f
                // The pencil's lower edge sits on the name baseline.
                pencilDst.set(px - side / 2f, nameBaseline - side, px + side / 2f, nameBaseline)
                val unit = AndroidUtilities.dpf(1f)
                val count = canvas.save()
                // The offsets are keyframe values multiplied by 1 dp. The rotation pivots on the
                // pencil's bottom centre, so the tip stays near the baseline while the top swings.
                canvas.translate(piece(writePhase, writeDx) * unit, piece(writePhase, writeDy) * unit)
                canvas.rotate(
                    Math.toDegrees(piece(writePhase, writeRotate).toDouble()).toFloat(),
                    pencilDst.centerX(), pencilDst.bottom,
                )
                // The paint is shared with the seal, so alpha is restored to full after the pencil
                // is drawn.
                pencilPaint.alpha = (pA * 255f).toInt().coerceIn(0, 255)
                canvas.drawBitmap(pencilBitmap, null, pencilDst, pencilPaint)
                pencilPaint.alpha = 255
                canvas.restoreToCount(count)
            }
            if (hasStatus) {
                linePaint.color = statusColor
                // The status may use the block's full width, since it shares no row with icons.
                val status = TextUtils.ellipsize(
                    statusLine, linePaint, width.toFloat(), TextUtils.TruncateAt.END,
                ).toString()
                canvas.drawText(status, cx, cy - linePaint.ascent(), linePaint)
            }
        }
    }

    private val titleBlock = TitleBlock(context)

    /**
     * Measuring with EXACTLY specs before layout gives each child the exact box, with coordinates
     * relative to its own parent.
     */
    private fun layoutBox(view: View, x: Int, y: Int, w: Int, h: Int) {
        view.measure(
            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY),
        )
        view.layout(x, y, x + w, y + h)
    }

    /**
     * Children are positioned only by applyLayout; the framework's layout pass leaves them where
     * they are.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) = Unit

    /**
     * FrameLayout draws its own content before its children, so the fade sits behind the glass
     * controls.
     */
    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fadePaint)
    }

    /**
     * Below contentHeight, inside the fade, the event is declined.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches inside the chrome's content height are consumed by the chrome itself.
        return event.y >= 0f && event.y <= contentHeight
    }

    /**
     * The oval follows the view's current bounds, which is why applyLayout invalidates outlines
     * after resizing.
     */
    private inner class AvatarOutlineProvider : android.view.ViewOutlineProvider() {
        override fun getOutline(view: View, outline: android.graphics.Outline) {
            outline.setOval(0, 0, view.width, view.height)
        }
    }

    private inner class AvatarPhotoOutlineProvider : android.view.ViewOutlineProvider() {
        override fun getOutline(view: View, outline: android.graphics.Outline) {
            outline.setOval(0, 0, view.width, view.height)
        }
    }

    /**
     * This is the initials disc shown when no photo is loaded; showPeer and showCloud replace its
     * text and fill colour.
     */
    private val avatar = TextView(context).apply {
        text = "M"
        setTextColor(Color.WHITE)
        textSize = 15f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        gravity = Gravity.CENTER
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(ChatPalette.chromeAvatar)
        }
        // Clip the initials disk to the same oval as the photo.
        clipToOutline = true
        outlineProvider = AvatarOutlineProvider()
    }
    /**
     * Hidden until a photo arrives; added after the initials, it covers them while visible.
     */
    private val avatarPhoto = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        visibility = View.GONE
        clipToOutline = true
        outlineProvider = AvatarPhotoOutlineProvider()
    }

    /**
     * Property initializers run in declaration order, and this block follows every view it adds,
     * so all children exist by now.
     */
    init {
        setClipChildren(false)
        setClipToPadding(false)
        // Without this, the framework would skip onDraw for this layout and the fade would never
        // be drawn.
        setWillNotDraw(false)
        isClickable = true

        addView(backGlass)
        addView(backButton)
        // Child order sets stacking within the capsule: initials, then photo, then the title block
        // on top.
        titleGlass.addView(avatar)
        titleGlass.addView(avatarPhoto)
        titleGlass.addView(titleBlock)
        addView(titleGlass)
        addView(callGlass)
        addView(callButton)

        // Each glass and its icon forward to the same callback, so a tap on either part of the
        // control works.
        backButton.setOnClickListener { onBack?.invoke() }
        backGlass.setOnClickListener { onBack?.invoke() }
        callButton.setOnClickListener { onCall?.invoke() }
        callGlass.setOnClickListener { onCall?.invoke() }
        titleGlass.setOnClickListener { onTitle?.invoke() }
        titleGlass.isClickable = true

        // Outside the dark theme the glass controls get a light edge.
        if (!(AppearanceStore.ready && AppearanceStore.dark)) {
            val edge = Color.argb(84, 255, 255, 255)
            backGlass.setHighlightColor(edge)
            titleGlass.setHighlightColor(edge)
            callGlass.setHighlightColor(edge)
        }
    }
}
