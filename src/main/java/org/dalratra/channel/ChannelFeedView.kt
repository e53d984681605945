/*
 * Shows a vertical feed with a horizontal strip of story bubbles at adapter position 0, followed
 * by channel post cards, or by one placeholder row when there are no cards. While the view is
 * attached it listens to ChannelStore and StoryStore, and on every change render() copies fresh
 * snapshots of cards and bubbles and rebinds all rows. Clicks inside the cells go to the public
 * callback properties that the host sets. Share and report go to ChannelForward and ChannelReport,
 * but only when the context is an Activity. callGap reserves space under the story strip for a
 * call bar, callBarTop reports where that bar starts, and onCallSlotMoved fires on scroll so the
 * host can follow it.
 */
package org.dalratra.channel

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.dalratra.inbox.AvatarImages
import org.dalratra.net.ServerApi
import org.dalratra.theme.ChatPalette
import org.dalratra.util.AndroidUtilities

class ChannelFeedView(context: Context) : RecyclerView(context) {

    /**
     * Called when a post card's open action fires, with the card's channelId and channelName.
     * Profile posts get no open action, so they never reach this callback.
     */
    var onOpenChannel: (signId: String, name: String) -> Unit = { _, _ -> }

    /** Открыть фото/видео на весь экран. Вторая строка — имя источника (канал/чат). */
    var onOpenMedia: (post: ChannelPost, source: String) -> Unit = { _, _ -> }

    /**
     * Receives the card's channelId, the post id and the channel name when a post's comment action
     * fires.
     */
    var onOpenComments: (channelId: String, messageId: String, channelName: String) -> Unit =
        { _, _, _ -> }

    /**
     * Passed into the story strip. It fires from the "+" badge, from a tap on the user's own
     * bubble when it has no stories, and from a long press on the user's own bubble.
     */
    var onAddStory: () -> Unit = {}

    /** Открыть окно просмотра сторис пользователя. */
    var onOpenStories: (userId: String) -> Unit = {}

    /**
     * Fired by a post card's player action; no post data is passed along.
     */
    var onOpenMusic: () -> Unit = {}

    /**
     * Adapter positions 1..size map to indices 0..size-1 of this list. render() refills it in
     * place, so the adapter always reads the same list object.
     */
    private val cards = ArrayList<FeedCard>()
    private var bubbles: List<StoryBubble> = emptyList()
    private val feedAdapter = Adapter()

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = feedAdapter
        // With no animator, the full rebinds from render() and the notifyItemChanged(0) from
        // callGap update rows in place without change animations.
        itemAnimator = null
        overScrollMode = View.OVER_SCROLL_NEVER
        // Rows keep drawing inside the top and bottom padding set by setInsets, so content scrolls
        // under the insets instead of being cut off at them.
        clipToPadding = false
        setPadding(0, 0, 0, 0)
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // The host is notified only while space for the call bar is reserved. Any scroll moves
            // the strip, and callBarTop depends on the strip's bottom edge.
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Панель звонка держится под полосой сторис — сообщаем, что та сдвинулась.
                if (callGap > 0) onCallSlotMoved()
            }
        })
    }

    // Перерисовать ленту при изменениях в хранилищах каналов и сторис.
    private val onChange: () -> Unit = { render() }

    /** Отступ под полосой сторис, оставляемый под панель звонка. */
    var callGap = 0
        set(value) {
            // Skipping equal values avoids a needless rebind and re-layout of the strip.
            if (field == value) return
            field = value
            // onBindViewHolder copies callGap into the strip's bottom margin, so rebinding
            // position 0 is enough to apply the new gap.
            post { feedAdapter.notifyItemChanged(0) } // перебиндит сторис с новым зазором
        }

    /**
     * Called on every scroll while callGap is greater than 0. The host is expected to call
     * callBarTop again at that point.
     */
    var onCallSlotMoved: () -> Unit = {}

    /**
     * Y верха панели звонка: сразу под полосой сторис, но не выше верхнего отступа.
     */
    fun callBarTop(): Int {
        // Example: paddingTop 100 and strip bottom 300 give 300 + dp(2). If the strip scrolls up
        // so its bottom is at 40, the result stays at 100. If position 0 is not laid out at all,
        // paddingTop is returned.
        val own = paddingTop
        val first = findViewHolderForAdapterPosition(0)?.itemView ?: return own
        return maxOf(own, first.bottom + AndroidUtilities.dp(2f))
    }

    /**
     * Returning early on unchanged values avoids a setPadding call and the layout pass it would
     * trigger.
     */
    fun setInsets(top: Int, bottom: Int) {
        if (paddingTop == top && paddingBottom == bottom) return
        // Горизонтальных отступов нет: у карточек и сторис они свои.
        setPadding(0, top, 0, bottom)
    }

    /**
     * Registers with both stores first, then renders once, so the feed shows current data as soon
     * as it is attached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        ChannelStore.addListener(onChange)
        StoryStore.addListener(onChange)
        render()
    }

    /**
     * Removes the same onChange instance that was added, so the stores stop holding this view
     * after it leaves the window.
     */
    override fun onDetachedFromWindow() {
        ChannelStore.removeListener(onChange)
        StoryStore.removeListener(onChange)
        super.onDetachedFromWindow()
    }

    /** Подтянуть актуальное с сервера. */
    fun reload() {
        // The refresh calls are followed right away by render(), which shows what the stores hold
        // at that moment. Later updates arrive through onChange, but only while the view is
        // attached.
        ChannelStore.refreshFeed()
        StoryStore.refresh()
        render()
    }

    private fun render() {
        // Clearing and refilling is followed by notifyDataSetChanged, so every row is rebound,
        // including the story strip.
        cards.clear()
        cards.addAll(ChannelStore.feedCards())
        bubbles = StoryStore.bubbles()
        feedAdapter.notifyDataSetChanged()
    }

    // Позиция 0 — полоса с сторис, дальше карточки постов (или заглушка, если их нет).
    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * One extra row for the story strip. With 0 cards the count is 2 (strip plus placeholder);
         * with 3 cards it is 4.
         */
        override fun getItemCount(): Int = (if (cards.isEmpty()) 1 else cards.size) + 1

        /**
         * Position 0 is always the strip. Any other position is the placeholder if cards is empty,
         * otherwise a post.
         */
        override fun getItemViewType(position: Int): Int = when {
            position == 0 -> STORY
            cards.isEmpty() -> EMPTY
            else -> POST
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view: View = when (viewType) {
                STORY -> StoryStrip(parent.context)
                // The placeholder is a fixed 180dp tall centered label. Its text is chosen at bind
                // time from the stores' loading flags.
                EMPTY -> TextView(parent.context).apply {
                    gravity = Gravity.CENTER
                    setTextColor(0xFFFFFFFF.toInt())
                    textSize = 17f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                    layoutParams = RecyclerView.LayoutParams(
                        LayoutParams.MATCH_PARENT, AndroidUtilities.dp(180f)
                    )
                }
                else -> ChannelPostCell(parent.context).apply {
                    // The side margins inset each card from the screen edges, because the
                    // RecyclerView itself has no horizontal padding.
                    layoutParams = RecyclerView.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
                    ).apply {
                        leftMargin = AndroidUtilities.dp(10f)
                        rightMargin = AndroidUtilities.dp(10f)
                        topMargin = AndroidUtilities.dp(8f)
                        bottomMargin = AndroidUtilities.dp(2f)
                    }
                }
            }
            return Holder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val view = holder.itemView
            // The view class decides which branch runs, so it must match the view type that
            // onCreateViewHolder built for that position.
            when (view) {
                is StoryStrip -> {
                    // Binding rebuilds every bubble view from scratch. Any full render() therefore
                    // recreates the whole strip.
                    view.bind(bubbles, onAddStory, onOpenStories)
                    val lp = view.layoutParams as RecyclerView.LayoutParams
                    // layoutParams is reassigned only when the margin really changes, because that
                    // reassignment is what triggers a new layout.
                    if (lp.bottomMargin != callGap) {
                        lp.bottomMargin = callGap
                        view.layoutParams = lp
                    }
                }
                is TextView -> view.text = if (ChannelStore.isFeedLoading || StoryStore.isLoading)
                    "Загрузка…" else "Пока нет постов"
                is ChannelPostCell -> {
                    // Position 1 reads cards[0], position 2 reads cards[1], and so on.
                    val card = cards[bodyIndex(position)]
                    view.bind(card.post, card.channelName, card.avatarUrl)
                    // Passing null gives profile posts no open-channel action.
                    view.setOnOpen(if (card.post.profile) null else {
                        { onOpenChannel(card.channelId, card.channelName) }
                    })
                    // Share and report do nothing when the context is not an Activity, because
                    // both dialogs need one.
                    view.setOnShare { post ->
                        (context as? Activity)?.let {
                            ChannelForward.present(it, post, card.channelId, card.channelName, card.avatarUrl)
                        }
                    }
                    view.setOnReport { post ->
                        (context as? Activity)?.let {
                            ChannelReport.ask(it, card.channelId, card.channelName, post)
                        }
                    }
                    view.setOnOpenPlayer { onOpenMusic() }
                    view.setOnMedia { post -> onOpenMedia(post, card.channelName) }
                    view.setOnComment {
                        onOpenComments(card.channelId, card.post.id, card.channelName)
                    }
                    // Берём пост из текущего списка: снимок в замыкании мог устареть.
                    view.setOnLike {
                        // The position is read at click time rather than when the card was bound.
                        // If the holder has no position, idx is -1, getOrNull returns null, and
                        // the bound card.post is used instead.
                        val idx = bodyIndex(holder.bindingAdapterPosition)
                        val fresh = cards.getOrNull(idx)?.post ?: card.post
                        ChannelStore.toggleLike(card.channelId, fresh)
                    }
                }
            }
        }

        // Карточка под этим адаптером идёт со смещением из-за полосы сторис.
        // Если кнопку нажали в момент ухода ячейки — возвращаем -1, а не уезжаем в соседнюю карточку.
        private fun bodyIndex(position: Int): Int =
            if (position == RecyclerView.NO_POSITION) -1 else position - 1
    }

    private class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Кольцо сторис вокруг аватара: градиентное для непросмотренных,
     * полупрозрачное белое для просмотренных.
     */
    private class StoryRingView(context: Context) : View(context) {
        /**
         * Read only in onDraw and does not trigger a redraw itself. It is set before the view is
         * first drawn.
         */
        var viewed = false
        /** Когда сторис нет: кольцо не рисуется. */
        var hidden = false
            set(value) { field = value; invalidate() }
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = AndroidUtilities.dpf(2.5f)
        }
        private val oval = RectF()
        override fun onDraw(canvas: Canvas) {
            if (hidden) return
            val w = width; val h = height
            if (w == 0 || h == 0) return
            // The oval is inset by half the stroke width so the stroke stays inside the view.
            // Example: width 100 and stroke 6 give an oval from 3 to 97.
            val inset = paint.strokeWidth / 2f
            oval.set(inset, inset, w - inset, h - inset)
            if (viewed) {
                // The shader is cleared so the flat color takes effect. Otherwise a new sweep
                // gradient is built each draw, centered in the view.
                paint.shader = null
                paint.color = -1275068417 // 0xB3FFFFFF
            } else {
                paint.shader = SweepGradient(w / 2f, h / 2f, intArrayOf(
                    -4236558, -51361, -24822, -16087809, -4236558,
                ), null)
            }
            canvas.drawOval(oval, paint)
        }
    }

    // Горизонтальная полоса кружков сторис над лентой.
    private class StoryStrip(context: Context) : HorizontalScrollView(context) {

        private val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            // Плашки чуть больше кружков — овалы не должны обрезаться краями.
            clipChildren = false
            val side = AndroidUtilities.dp(8f)
            setPadding(side, AndroidUtilities.dp(4f), side, AndroidUtilities.dp(8f))
        }

        init {
            isHorizontalScrollBarEnabled = false
            clipToPadding = false
            clipChildren = false
            // The 108dp row sits inside the 116dp strip. The extra space, together with the
            // disabled clipping, leaves room for the rings and the "+" badge.
            addView(row, LayoutParams(LayoutParams.WRAP_CONTENT,
                AndroidUtilities.dp(108f)))
            layoutParams = RecyclerView.LayoutParams(
                LayoutParams.MATCH_PARENT, AndroidUtilities.dp(116f)
            )
        }

        fun bind(bubbles: List<StoryBubble>, onAdd: () -> Unit, onOpen: (String) -> Unit) {
            // Old bubble views are dropped and new ones are built on every bind; no bubble views
            // are reused.
            row.removeAllViews()
            for (bubble in bubbles) row.addView(bubbleView(bubble, onAdd, onOpen))
        }

        private fun bubbleView(bubble: StoryBubble, onAdd: () -> Unit,
                               onOpen: (String) -> Unit) = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // Кольцо и кнопка «+» не обрезаются краями плитки.
            clipChildren = false
            val pad = AndroidUtilities.dp(4f)
            setPadding(pad, 0, pad, 0)

            // The 66dp ring surrounds the 56dp avatar, leaving 5dp on each side between ring and
            // photo.
            val size = AndroidUtilities.dp(66f)
            val inner = AndroidUtilities.dp(56f)
            // Кружок-плейсхолдер с первой буквой — показывается всегда, фото подменяется
            // поверх, когда подгрузится.
            val avatar = TextView(context).apply {
                // Shows the first character of the trimmed title in upper case. A blank title
                // shows no letter.
                text = bubble.title.trim().take(1).uppercase()
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 20f
                gravity = Gravity.CENTER
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(ChatPalette.send)
                }
            }
            val photo = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                // Круглая обрезка фото.
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setOval(0, 0, view.width, view.height)
                    }
                }
                clipToOutline = true
                // The photo view is added after the letter placeholder, so it covers the
                // placeholder once it shows a bitmap. A cached bitmap is shown right away, and a
                // load runs only for a non-empty URL.
                val url = ServerApi.absolute(bubble.avatarUrl)
                setImageBitmap(AvatarImages.peek(url))
                if (url.isNotEmpty()) {
                    AvatarImages.load(url) { setImageBitmap(it) }
                }
            }
            val ring = StoryRingView(context).apply {
                viewed = bubble.viewed
                // Bubbles with no stories show no ring, but the bubble itself stays visible and
                // clickable.
                hidden = bubble.stories.isEmpty()
            }
            // Кольцо, плейсхолдер и фото друг над другом по центру квадрата.
            val dot = FrameLayout(context).apply { clipChildren = false; clipToPadding = false }
            dot.addView(ring, FrameLayout.LayoutParams(size, size, Gravity.CENTER))
            dot.addView(avatar, FrameLayout.LayoutParams(inner, inner, Gravity.CENTER))
            dot.addView(photo, FrameLayout.LayoutParams(inner, inner, Gravity.CENTER))
            // Кнопка «+» в углу своего кружка — добавить сторис.
            if (bubble.mine) {
                dot.addView(TextView(dot.context).apply {
                    text = "+"
                    setTextColor(0xFFFFFFFF.toInt())
                    textSize = 16f
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(ChatPalette.send)
                        setStroke(AndroidUtilities.dp(2f), 0xFFFFFFFF.toInt())
                    }
                    setOnClickListener { onAdd() }
                }, FrameLayout.LayoutParams(AndroidUtilities.dp(22f), AndroidUtilities.dp(22f),
                    Gravity.END or Gravity.BOTTOM)
                    .apply { marginEnd = AndroidUtilities.dp(2f); bottomMargin = AndroidUtilities.dp(2f) })
            }
            // The label is limited to one line at a fixed 72dp width, so long titles cannot widen
            // the bubble.
            val label = TextView(context).apply {
                text = bubble.title
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 12f
                gravity = Gravity.CENTER
                maxLines = 1
            }
            val labelW = AndroidUtilities.dp(72f)

            // A 74dp square holds the 66dp ring plus some room for the badge to sit over the
            // ring's edge.
            addView(dot, LayoutParams(AndroidUtilities.dp(74f), AndroidUtilities.dp(74f)))
            addView(label, LayoutParams(labelW, LayoutParams.WRAP_CONTENT).apply {
                topMargin = AndroidUtilities.dp(4f)
            })

            setOnClickListener {
                // A tap on the user's own bubble with no stories starts adding a story. Every
                // other tap, including on other users' bubbles with no stories, opens the viewer
                // for bubble.userId.
                if (bubble.stories.isEmpty() && bubble.mine) {
                    onAdd()
                    return@setOnClickListener
                }
                // Иначе открываем просмотр сторис пользователя.
                onOpen(bubble.userId)
            }
            setOnLongClickListener {
                // Returning false on other users' bubbles leaves the long press unconsumed. On the
                // user's own bubble it starts adding a story and consumes the event.
                if (!bubble.mine) return@setOnLongClickListener false
                onAdd(); true
            }

        }
    }

    /**
     * The view type values that getItemViewType returns and onCreateViewHolder switches on.
     */
    private companion object {
        const val STORY = 0
        const val EMPTY = 1
        const val POST = 2
    }
}
