/*
 * Builds a scrollable sticker-pack store screen with three tabs: the catalogue, the user's own
 * collections and installed packs, and a generator tab that never holds cards. Construction starts
 * a chain of three server reads, and render() rebuilds only the tab lists whose content signature
 * changed, then shows the active one. Packs without stickers get their details fetched in batches
 * of four, and pumpVisible() builds and resumes thumbnail players only for cards near the viewport
 * while pausing the rest. Card buttons mark a pack busy and start an install, uninstall, publish
 * or delete, and done() clears the busy mark, shows a toast and renders again.
 */
package org.dalratra.inbox

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.net.URLEncoder

import org.dalratra.R
import org.dalratra.anim.widget.IosSegmentedControl
import org.dalratra.media.AnimojiLibrary
import org.dalratra.media.AnimojiPack
import org.dalratra.media.ChatStickerView
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerException
import org.dalratra.theme.ChatPalette
import org.dalratra.util.AndroidUtilities.dp
import org.dalratra.util.AndroidUtilities.dpf

class StickerStorePage(context: Context) : FrameLayout(context) {

    private val main = Handler(Looper.getMainLooper())
    private val refresh = SwipeRefreshLayout(context)
    private val scroll = ScrollView(context)
    private val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val segments: IosSegmentedControl
    private val searchButton: FrameLayout
    private val bar: LinearLayout
    private val search = EditText(context)
    /**
     * One card list per tab index: 0 is the catalogue, 1 is own packs, and 2 always stays empty
     * because packsFor returns no packs for it.
     */
    private val lists = Array(3) { LinearLayout(context).apply { orientation = LinearLayout.VERTICAL } }
    /**
     * Last signature each list was filled with; all start null, so the first render fills every
     * list.
     */
    private val listStamp = arrayOfNulls<String>(3)
    /**
     * Scroll offset per tab, saved when leaving a tab and restored after switching back.
     */
    private val savedScroll = IntArray(3)
    /**
     * Ids whose details request is in flight; loadPreviews relies on add() returning false to skip
     * packs already being fetched.
     */
    private val previewing = hashSetOf<String>()
    /**
     * Guards the one-time attachment of the bar, search field, status line and lists to the
     * column.
     */
    private var chromeReady = false
    /**
     * Counts pumpVisible retries while layout heights are still zero; capped at 8 and reset after
     * a pass that measures.
     */
    private var pumpTries = 0
    private var catalog: List<AnimojiPack> = emptyList()
    private var mine: List<AnimojiPack> = emptyList()
    private var collections: List<AnimojiPack> = emptyList()
    private var query = ""
    /**
     * Starts true because init calls load() straight away.
     */
    private var loading = true
    private var searching = false
    private var searchOpen = false
    private var tab = 0
    /**
     * Ids with an action in progress; this set is part of each list's signature, so adding or
     * removing an id rebuilds that card with its new label.
     */
    private val busy = hashSetOf<String>()
    private val status = TextView(context).apply {
        setTextColor(Color.WHITE)
        textSize = 14f
    }
    /**
     * Kept as one instance so removeCallbacks can cancel a pending debounced search.
     */
    private val searchTask = Runnable {
        runSearch()
    }
    private val scrollWatcher = ViewTreeObserver.OnScrollChangedListener { pumpVisible() }

    init {
        segments = IosSegmentedControl(context).apply {
            segments = listOf("Стикеры", "Мои", "Генератор")
            capsule = true
            trackColor = 0xE6E5E5EA.toInt()
            thumbColor = Color.WHITE
            textColor = 0x993C3C43.toInt()
            selectedTextColor = Color.BLACK
            onSelected = { index ->
                if (tab != index) {
                    // The outgoing tab's offset is saved before tab changes, because savedScroll
                    // is indexed by tab.
                    savedScroll[tab] = scroll.scrollY
                    tab = index
                    // Rendering is posted, and the restore is posted again inside it, so scrollTo
                    // runs after the new list has been laid out.
                    post {
                        render()
                        scroll.post { scroll.scrollTo(0, savedScroll[tab]) }
                    }
                }
            }
        }
        searchButton = FrameLayout(context).apply {
            background = GradientDrawable().also { plate ->
                plate.shape = GradientDrawable.OVAL
                plate.setColor(0xE6E5E5EA.toInt())
            }
            contentDescription = "Поиск"
            addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.ic_store_search)
                    setColorFilter(0xFF3C3C43.toInt(), PorterDuff.Mode.SRC_IN)
                },
                LayoutParams(
                    dp(18f),
                    dp(18f),
                    Gravity.CENTER,
                ),
            )
            setOnClickListener { toggleSearch() }
        }

        bar = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(
                segments,
                LinearLayout.LayoutParams(
                    0,
                    dp(36f),
                    1f,
                ),
            )
            addView(
                searchButton,
                LinearLayout.LayoutParams(dp(36f), dp(36f)).apply {
                    marginStart = dp(8f)
                },
            )
        }

        setBackgroundColor(0x66000000)
        search.apply {
            hint = "Поиск…"
            setTextColor(Color.WHITE)
            setHintTextColor(0x88FFFFFF.toInt())
            background = plate(0x332C2C2E)
            setPadding(dp(12f), dp(12f), dp(12f), dp(12f))
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    value: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {}

                override fun onTextChanged(
                    value: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {}

                // Debounce: every edit cancels the pending search and, only on the catalogue tab,
                // schedules a new one 320 ms later, so typing three letters quickly runs one
                // search; query itself is updated on every tab.
                override fun afterTextChanged(value: Editable?) {
                    query = value?.toString().orEmpty()
                    main.removeCallbacks(searchTask)
                    if (tab == 0) {
                        main.postDelayed(searchTask, 320L)
                    }
                }
            })
        }
        scroll.addView(column)
        refresh.addView(scroll)
        // Pull-to-refresh reloads with the spinner shown; load() clears it when the last request
        // returns.
        refresh.setOnRefreshListener { load(pull = true) }
        addView(refresh, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        load(pull = false)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Observe scrolling so only visible thumbnails play.
        viewTreeObserver.addOnScrollChangedListener(scrollWatcher)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnScrollChangedListener(scrollWatcher)
        super.onDetachedFromWindow()
    }

    /**
     * The three reads are nested so the installed list is known before markInstalled runs; a
     * failed read yields an empty list through getOrNull and orEmpty. Each load replaces the
     * catalogue with the full list, which drops any search result.
     */
    private fun load(pull: Boolean) {
        if (pull) refresh.isRefreshing = true
        loading = true
        render()
        ServerApi.animojiGet("api/animoji/packs") { result ->
            catalog = result.getOrNull()
                ?.let(AnimojiLibrary::parsePacks)
                ?.sortedBy { pack -> pack.sortOrder }
                .orEmpty()
            ServerApi.animojiGet("api/animoji/me/packs") { installedResult ->
                mine = installedResult.getOrNull()
                    ?.let(AnimojiLibrary::parsePacks)
                    ?.sortedBy { pack -> pack.sortOrder }
                    .orEmpty()
                ServerApi.animojiGet("api/animoji/me/collections") { r ->
                    collections = r.getOrNull()?.let(AnimojiLibrary::parsePacks)?.sortedBy { it.sortOrder }.orEmpty()
                    markInstalled()
                    loading = false
                    refresh.isRefreshing = false
                    render()
                    // Only the active tab's packs get previews requested here.
                    loadPreviews(shownPacks())
                }
            }
        }
    }

    /**
     * A blank query after trimming reloads the full catalogue instead of searching; searches from
     * other tabs are ignored.
     */
    private fun runSearch() {
        val needle = query.trim()
        if (tab != 0) return
        if (needle.isEmpty()) {
            load(pull = false)
            return
        }
        searching = true
        render()
        // The needle is URL-encoded so spaces and other reserved characters form a valid query
        // parameter.
        val encoded = URLEncoder.encode(needle, Charsets.UTF_8.name())
        ServerApi.animojiGet("api/animoji/packs/search?q=$encoded") { result ->
            searching = false
            // A successful response replaces the catalogue with the found packs, sorted by
            // sortOrder.
            if (result.isSuccess) {
                result.getOrNull()
                    ?.let(AnimojiLibrary::parsePacks)
                    ?.sortedBy { pack -> pack.sortOrder }
                    ?.let { found ->
                        catalog = found
                        markInstalled()
                    }
            }
            // On failure the search falls back to filtering the current catalogue locally by title
            // or author, ignoring case; for example, the needle "cat" keeps a pack whose author is
            // "Catherine".
            result.onFailure {
                catalog = catalog.filter { pack ->
                    pack.title.contains(needle, true) ||
                        pack.authorName.contains(needle, true)
                }
                markInstalled()
            }
            render()
            loadPreviews(catalog)
        }
    }

    /** Keep catalogue "added" badges aligned with installed packs without another request. */
    private fun markInstalled() {
        val ids = mine.map { it.id }.toSet()
        // The flag is OR-ed, so a pack already marked installed stays marked even when its id is
        // absent from mine.
        catalog = catalog.map { pack -> pack.copy(isInstalled = ids.contains(pack.id) || pack.isInstalled) }
    }

    private fun shownPacks(): List<AnimojiPack> = packsFor(tab)

    /** Loads details for packs that have no stickers yet, four at a time. */
    private fun loadPreviews(packs: List<AnimojiPack>) {
        // Only packs with no stickers are kept; because of the short-circuit, add() runs only for
        // them, and it filters out ids already in flight.
        val list = packs.filter { it.stickers.isEmpty() && previewing.add(it.id) }
        if (list.isEmpty()) return
        loadPreviewsStep(list, 0)
    }

    /**
     * Processes the slice from start to end, at most four packs. The last callback of a slice
     * starts the next one, so 10 packs run as slices 0–3, 4–7 and 8–9, one slice at a time.
     */
    private fun loadPreviewsStep(list: List<AnimojiPack>, start: Int) {
        if (start >= list.size) return
        val end = minOf(start + 4, list.size)
        var waiting = end - start
        for (index in start until end) {
            val packId = list[index].id
            AnimojiLibrary.details(packId) { loaded ->
                previewing.remove(packId)
                if (loaded != null) {
                    remember(loaded)
                    // Prefers the entry that remember() just replaced, because the catalogue entry
                    // keeps its own installed flag, and falls back to the loaded pack.
                    val shown = catalog.firstOrNull { it.id == packId }
                        ?: mine.firstOrNull { it.id == packId }
                        ?: collections.firstOrNull { it.id == packId }
                        ?: loaded
                    // Only the author line of existing cards is patched, with no rebuild;
                    // thumbnails follow through pumpVisible below.
                    viewsFor(packId).forEach { row ->
                        row.findViewWithTag<TextView>("meta")?.text = authorLine(shown)
                    }
                }
                pumpVisible()
                // The counter is shared by the slice's callbacks, so only the one that brings it
                // to zero moves on.
                if (--waiting == 0) loadPreviewsStep(list, end)
            }
        }
    }

    private fun remember(loaded: AnimojiPack) {
        // The catalogue keeps its current isInstalled flag, which markInstalled and the card
        // actions maintain, while the other lists take the loaded pack as is.
        catalog = catalog.map { pack -> if (pack.id == loaded.id) loaded.copy(isInstalled = pack.isInstalled) else pack }
        mine = mine.map { pack -> if (pack.id == loaded.id) loaded else pack }
        collections = collections.map { pack -> if (pack.id == loaded.id) loaded else pack }
    }

    /**
     * After the one-time setup it refreshes the search visibility and status text, refills each
     * list whose signature changed, and shows only the active list.
     */
    private fun render() {
        if (!chromeReady) {
            chromeReady = true
            column.addView(bar, gap())
            column.addView(search, gap())
            column.addView(status, gap())
            lists.forEach { column.addView(it, LinearLayout.LayoutParams(-1, -2)) }
        }
        search.visibility = if (tab == 0 && searchOpen) VISIBLE else GONE
        status.text = statusText()
        var needPreviews = false
        lists.forEachIndexed { index, list ->
            val active = index == tab
            val sig = stamp(index)
            if (listStamp[index] != sig) {
                listStamp[index] = sig
                fillList(index, list)
                // Previews are requested only when the visible list was refilled.
                if (active) needPreviews = true
            }
            val shown = if (active) View.VISIBLE else View.GONE
            if (list.visibility != shown) {
                list.visibility = shown
                // A list that becomes hidden has all its thumbnails paused.
                if (!active) setListPlaying(list, false)
            }
        }
        if (needPreviews) loadPreviews(shownPacks())
        // Rows are laid out only after addView; pump on the next frame too.
        column.post { pumpVisible() }
    }

    /** Content signature per list, independent of the other lists. */
    private fun stamp(index: Int): String {
        // The generator list's signature never changes, so it is filled once and stays empty.
        if (index == 2) return "generator"
        // The signature covers every field a card displays, plus the busy mark. Stickers are not
        // included, so loading details does not rebuild cards; syncThumbs handles those.
        return packsFor(index).joinToString("\n") { p ->
            "${p.id}|${p.isInstalled}|${p.isPublished}|${p.stickerCount}|${p.title}|${p.iconUrl}|${busy.contains(p.id)}"
        }
    }

    private fun packsFor(index: Int): List<AnimojiPack> {
        return when (index) {
            0 -> catalog
            // Collections come first, then installed packs not already among them; for collections
            // [a] and mine [b, a], the result is [a, b].
            1 -> collections + mine.filter { mineItem -> collections.none { it.id == mineItem.id } }
            else -> emptyList()
        }
    }

    private fun fillList(index: Int, list: LinearLayout) {
        // A full rebuild: new cards have empty thumbnail rows until pumpVisible fills them.
        list.removeAllViews()
        for (pack in packsFor(index)) list.addView(card(pack), gap())
    }

    /**
     * Searches every list, because one pack can have a card in both the catalogue and the
     * own-packs list.
     */
    private fun viewsFor(id: String): List<LinearLayout> =
        lists.flatMap { list -> list.children().filter { it.tag == id && it is LinearLayout }.map { it as LinearLayout } }

    /** Pauses or resumes the thumbnails of every card in the list. */
    private fun setListPlaying(list: LinearLayout, playing: Boolean) {
        // A playing value of false maps to skip = true, which pauses every thumbnail.
        for (card in list.children()) pause(card, skip = !playing)
    }

    /**
     * Looks up the card's thumbnail row by its tag; skip = true stops frame updates, and false
     * resumes them.
     */
    private fun pause(card: View, skip: Boolean = true) {
        card.findViewWithTag<LinearLayout>("thumbs")?.children()?.forEach {
            (it as? ChatStickerView)?.setSkipFrameUpdate(skip)
        }
    }

    private fun ViewGroup.children(): List<View> = List(childCount) { getChildAt(it) }

    /** Engage thumbnails of cards near the viewport and park the rest. */
    private fun pumpVisible() {
        // Runs only while attached and only for the visible list.
        if (!isAttachedToWindow) return
        val list = lists[tab]
        if (list.visibility != View.VISIBLE) return
        if (scroll.height == 0 || list.height == 0) {
            // Layout not ready yet; retry, but bounded.
            if (list.childCount > 0 && pumpTries++ < 8) scroll.post { pumpVisible() }
            return
        }
        pumpTries = 0
        // The window extends 240 dp beyond the viewport on both sides, so cards just off screen
        // are prepared before they scroll in.
        val margin = dp(240f)
        val visTop = scroll.scrollY - margin
        val visBottom = scroll.scrollY + scroll.height + margin
        val packsById = shownPacks().associateBy { it.id }
        for (index in 0 until list.childCount) {
            val card = list.getChildAt(index)
            // Card offsets are relative to the list, so adding list.top converts them to
            // scroll-content coordinates, which are compared with scrollY.
            val top = list.top + card.top
            val bottom = list.top + card.bottom
            if (bottom < visTop || top > visBottom) {
                pause(card, skip = true)
                continue
            }
            // Cards whose tag is not among the shown packs are left untouched.
            val pack = (card.tag as? String)?.let(packsById::get) ?: continue
            card.findViewWithTag<LinearLayout>("thumbs")?.let { row ->
                syncThumbs(row, pack)
                pause(card, skip = false)
            }
        }
    }

    /**
     * The first matching branch wins, so order matters: searching beats every other state, and the
     * no-results text needs a query and a finished load. Tab 1 reaches the branches after the tab
     * 2 check.
     */
    private fun statusText(): String = when {
        tab == 0 && searching -> "Поиск…"
        tab == 0 && !searching && query.isNotBlank() && shownPacks().isEmpty() && !loading -> "Ничего не найдено"
        tab == 0 && loading && shownPacks().isEmpty() -> "Загрузка наборов…"
        tab == 0 && shownPacks().isEmpty() -> "Наборы пока недоступны."
        tab == 0 -> "Официальные и опубликованные наборы."
        tab == 2 -> "Генератор стикеров."
        loading && shownPacks().isEmpty() -> "Загрузка коллекций…"
        shownPacks().isEmpty() -> "Здесь появятся наборы, которые вы добавите из каталога."
        collections.isNotEmpty() -> "Приватные коллекции видны только вам. После публикации набор появится у всех в каталоге."
        else -> "Добавленные наборы. Они открываются в панели над полем ввода."
    }

    /**
     * The card's tag is the pack id, and its children use the tags "meta" and "thumbs"; viewsFor,
     * pumpVisible and pause find views through these.
     */
    private fun card(pack: AnimojiPack): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = plate(0xF2FFFFFF.toInt())
        setPadding(dp(12f), dp(12f), dp(12f), dp(12f))
        addView(
            TextView(context).apply {
                text = pack.title.ifBlank { "Набор" }
                setTextColor(Color.BLACK)
                textSize = 16f
                typeface = Typeface.DEFAULT_BOLD
            },
        )
        addView(
            TextView(context).apply {
                tag = "meta"
                text = authorLine(pack)
                setTextColor(ChatPalette.secondaryLabel)
                textSize = 13f
            },
        )
        // Only user collections show a badge, and its text and colour depend on whether the
        // collection is published.
        if (pack.isUserCollection) {
            addView(
                TextView(context).apply {
                    text = if (pack.isPublished) "Опубликован" else "Только для вас"
                    setTextColor(if (pack.isPublished) 0xFF1B8A3A.toInt() else 0xFFC46A12.toInt())
                    textSize = 12f
                },
            )
        }
        tag = pack.id
        addView(
            LinearLayout(context).apply {
                tag = "thumbs"
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, dp(8f), 0, dp(4f))
            },
        )
        addView(action(pack))
    }

    /**
     * A blank author is dropped; an empty author with 12 stickers gives just the count part, which
     * is never blank.
     */
    private fun authorLine(pack: AnimojiPack): String =
        listOf(pack.authorName, "${pack.stickerCount} стикеров")
            .filter(String::isNotBlank)
            .joinToString(" · ")

    /** Cover first, then a few stickers; never every sticker of a large set. */
    private fun previewUrls(pack: AnimojiPack): List<String> {
        val icon = ServerApi.absolute(pack.iconUrl)
        val urls = mutableListOf<String>()
        // The cover is added only when its absolute URL is non-blank, and sticker URLs equal to it
        // are skipped, so the result has at most six URLs.
        if (icon.isNotBlank()) urls += icon
        // At most five stickers besides the cover.
        urls += pack.stickers.sortedBy { it.sortOrder }
            .map { sticker -> ServerApi.absolute(sticker.url) }
            .filter { url -> url.isNotBlank() && url != icon }
            .take(5)
        return urls
    }

    /** Rebuild thumbs only when URLs changed. */
    private fun syncThumbs(row: LinearLayout, pack: AnimojiPack) {
        val urls = previewUrls(pack)
        // Keep the row when every thumb already shows the right URL.
        if (row.childCount == urls.size && urls.indices.all { row.getChildAt(it).tag == urls[it] }) {
            return
        }
        // When the current thumbnails are a prefix of the new URLs, they are kept and only the
        // rest are appended; a row [A, B] becoming [A, B, C, D] adds only C and D, while [A, X] is
        // cleared and rebuilt.
        val reuse = if (urls.size >= row.childCount && (0 until row.childCount).all { row.getChildAt(it).tag == urls[it] }) {
            row.childCount
        } else {
            row.removeAllViews()
            0
        }
        val size = dp(52f)
        for (index in reuse until urls.size) {
            val sticker = ChatStickerView(context).apply { tag = urls[index] }
            row.addView(
                sticker,
                LinearLayout.LayoutParams(size, size).apply {
                    marginEnd = dp(6f)
                },
            )
            sticker.apply(urls[index], size, true)
            // New thumbnails start paused; pumpVisible resumes them right after syncing when the
            // card is in range.
            sticker.setSkipFrameUpdate(true)
        }
    }

    private fun action(pack: AnimojiPack): TextView {
        // Cards count as publishable for user collections.
        val published = pack.isUserCollection
        // The label branches mirror the click branches below in the same order, so the label
        // always names the action a tap will take; busy is checked first.
        val label = when {
            busy.contains(pack.id) -> "…"
            published && pack.isPublished -> "Удалить"
            published && !pack.isPublished -> "Опубликовать"
            !pack.isInstalled && mine.none { it.id == pack.id } -> "Добавить"
            else -> "Удалить"
        }
        return TextView(context).apply {
            text = label
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setPadding(dp(10f), dp(10f), dp(10f), dp(10f))
            background = GradientDrawable().apply {
                setColor(0xFF2F80ED.toInt())
                cornerRadius = dpf(12f)
            }
            setOnClickListener {
                // add() returns false while an action for this pack is pending, which ignores
                // double taps.
                if (!busy.add(pack.id)) return@setOnClickListener
                // Rendering here changes the signature, so the card is rebuilt with the ellipsis
                // label.
                render()
                when {
                    published && pack.isPublished -> send(
                        pack.id,
                        "DELETE",
                        "api/animoji/me/collections/${enc(pack.id)}",
                        "Коллекция удалена",
                    )
                    published && !pack.isPublished -> send(
                        pack.id,
                        "POST",
                        "api/animoji/me/collections/${enc(pack.id)}/publish",
                        "Коллекция опубликована",
                    )
                    // After a successful install, the catalogue flag is set and the pack is
                    // prepended to mine locally, without a reload.
                    !pack.isInstalled && mine.none { it.id == pack.id } -> AnimojiLibrary.install(pack.id) { result ->
                        if (result.isSuccess) {
                            catalog = catalog.map { if (it.id == pack.id) it.copy(isInstalled = true) else it }
                            if (mine.none { it.id == pack.id }) mine = listOf(pack.copy(isInstalled = true)) + mine
                        }
                        done(pack.id, result)
                    }
                    else -> {
                        // After a successful uninstall, the pack is removed from mine and the
                        // catalogue flag is cleared locally.
                        AnimojiLibrary.uninstall(pack.id) { result ->
                            if (result.isSuccess) {
                                mine = mine.filterNot { it.id == pack.id }
                                catalog = catalog.map { if (it.id == pack.id) it.copy(isInstalled = false) else it }
                            }
                            done(pack.id, result)
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps the server result to a success message or its exception, then reloads, because publish
     * and delete change the collections list; done() runs before the reload starts.
     */
    private fun send(id: String, method: String, path: String, success: String) {
        ServerApi.animojiSend(method, path) { result ->
            done(
                id,
                if (result.isSuccess) {
                    Result.success(success)
                } else {
                    Result.failure(result.exceptionOrNull() ?: IllegalStateException("Ошибка"))
                },
            )
            load(pull = false)
        }
    }

    private fun done(id: String, result: Result<String>) {
        busy.remove(id)
        // The toast text comes from the exception's message, with a fixed fallback, or otherwise
        // from the success value.
        val message = result.exceptionOrNull()
            ?.let { (it as? ServerException)?.message ?: it.message ?: "Ошибка" }
            ?: result.getOrNull()
        Toast.makeText(context, message, Toast.LENGTH_LONG).also { toast ->
            toast.show()
            // The long toast is cut short after 2.2 seconds.
            main.postDelayed({ toast.cancel() }, 2_200L)
        }
        render()
    }

    /**
     * Opening search switches to the catalogue tab. tab is set before select(0), so if select
     * fires the selection listener, its tab check makes that a no-op.
     */
    private fun toggleSearch() {
        searchOpen = !searchOpen
        if (searchOpen && tab != 0) {
            tab = 0
            segments.select(0)
        }
        render()
        val input = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (searchOpen) {
            search.requestFocus()
            // The keyboard request is posted so it runs after render has made the field visible
            // and focused.
            search.post { input.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT) }
        } else {
            input.hideSoftInputFromWindow(windowToken, 0)
            // Clearing the text goes through afterTextChanged, which on the catalogue tab
            // schedules a search with an empty needle, and that reloads the full catalogue;
            // on other tabs the catalogue is reloaded directly.
            if (query.isNotEmpty()) {
                search.setText("")
                if (tab != 0) load(pull = false)
            }
        }
    }

    private fun plate(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dpf(16f)
    }

    /**
     * Full width, wrapping height, with 16 dp side margins and an 8 dp top margin.
     */
    private fun gap() = LinearLayout.LayoutParams(-1, -2).apply {
        setMargins(dp(16f), dp(8f), dp(16f), 0)
    }

    /**
     * Pack ids are encoded before being placed in collection paths.
     */
    private fun enc(id: String): String = URLEncoder.encode(id, Charsets.UTF_8.name())
}
