/*
 * Builds a vertical settings screen of rounded cards: a theme selector, a mode selector, a grid of
 * wallpaper tiles and two link cards that report a kind and a title through onOpen. While the
 * screen is built, every card background and label is recorded, so reload() can recolour them all
 * in one pass. While attached to a window, the view listens to AppearanceStore and calls reload()
 * on each change. reload() reads the theme, dark flag, mode and active wallpaper from the store
 * and pushes them into the segments, badge and tiles. Taps write choices back through the store's
 * setters.
 */
package org.dalratra.inbox

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.dalratra.R
import org.dalratra.theme.AppearanceStore
import org.dalratra.util.AndroidUtilities

/**
 * Первый экран «Вид приложения».
 *
 * Порядок сверху вниз: тема · режим (виден только под «Мчат») · «Стандартные
 * фоны» · «Фон приложения» · «Фон чатов». Секция обоев — два ряда по три
 * миниатюры: пресеты из `standard` каталога, а за плиткой «Ещё» — экран
 * дополнительных обоев.
 */
class AppearanceMenu(
    context: Context,
    private val onOpen: (kind: String, title: String) -> Unit
) : LinearLayout(context) {

    /**
     * Kept as a field so that listen and unlisten get the same function instance.
     */
    private val onChange: () -> Unit = { reload() }
    /**
     * Every background made by card(). reload() sets the same colour on all of them.
     */
    private val cards = ArrayList<GradientDrawable>()
    /**
     * Every label made by label(). reload() gives each one the current text colour.
     */
    private val titles = ArrayList<TextView>()
    /**
     * Only the preset tiles. The "Ещё" tiles are not in this list.
     */
    private val tiles = ArrayList<WallpaperTile>()
    /**
     * Assigned in init only when some slot index equals presets.size, so it is set only when there
     * are fewer than six presets.
     */
    private lateinit var more: WallpaperTile

    /**
     * The segment passes the chosen index, which goes straight to setTheme.
     */
    private val themeSegment = ThemeSegment(context, arrayOf("Мчат", "Чёрная", "Белая")) {
        AppearanceStore.setTheme(it)
    }
    /**
     * Index 1 means dark and index 0 means light, matching how reload() selects it.
     */
    private val modeSegment = ThemeSegment(context, arrayOf("Светлая", "Тёмная")) {
        AppearanceStore.setMchatDark(it == 1)
    }
    private val modeGlyph: TextView
    private val modeBadge: FrameLayout
    private val modeRow: LinearLayout

    init {
        orientation = VERTICAL

        addView(
            optionCard(
                badge(SettingsColors.purple, R.drawable.ic_set_palette),
                "Тема", themeSegment
            ), gap()
        )

        // Значок режима — текстовый глиф, который reload() меняет между солнцем и луной.
        modeBadge = badge(SettingsColors.orange, 0)
        // badge() with icon 0 adds a single TextView child, which makes this cast hold.
        modeGlyph = modeBadge.getChildAt(0) as TextView
        modeRow = optionCard(modeBadge, "Режим", modeSegment)
        addView(modeRow, gap())

        // «Стандартные фоны» — два ряда по три.
        val standard = card().apply {
            addView(
                label("Стандартные фоны", 15f, bold = true),
                LinearLayout.LayoutParams(-1, -2)
            )
            val presets = AppearanceStore.standard
            // Two rows of three give six slots in total.
            for (row in 0 until 2) {
                addView(
                    LinearLayout(context).apply {
                        orientation = HORIZONTAL
                        for (col in 0 until 3) {
                            // Slots are numbered 0 to 5 in reading order. For example, row 1, col
                            // 2 gives 1*3+2 = 5.
                            val slot = row * 3 + col
                            // Slots past the end of the presets become "Ещё" tiles. With 4
                            // presets, slots 4 and 5 both show "Ещё".
                            val tile = if (slot < presets.size) WallpaperTile(
                                context, presets[slot].kind, presets[slot].title
                            ).also {
                                it.setOnClickListener { AppearanceStore.setAppKind(presets[slot].kind) }
                                tiles.add(it)
                            } else {
                                // Плитка «Ещё» открывает экран дополнительных обоев.
                                WallpaperTile(context, "fon1", "Ещё").also {
                                    it.setOnClickListener { onOpen("wallpapers", "Обои") }
                                }
                            }
                            // With 4 presets, only the tile at slot 4 is stored in more. The tile
                            // at slot 5 is never updated by reload().
                            if (slot == presets.size) more = tile
                            addView(
                                tile,
                                LinearLayout.LayoutParams(0, -2, 1f).apply {
                                    // Each column has weight 1, so the three tiles share the width
                                    // equally. The 10dp gap goes only before the second and third
                                    // tiles.
                                    if (col > 0) marginStart = AndroidUtilities.dp(10f)
                                }
                            )
                        }
                    },
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = AndroidUtilities.dp(10f) }
                )
            }
        }
        addView(standard, gap())

        addView(link(R.drawable.ic_photo_library, SettingsColors.teal, "Фон приложения") {
            onOpen("app-wall", "Фон приложения")
        }, gap())
        addView(link(R.drawable.ic_set_bubbles, SettingsColors.purple, "Фон чатов") {
            onOpen("chat-wall", "Фон чатов")
        })
    }

    /** Глобальный выбор живёт в [AppearanceStore] — наблюдатель нужен, чтобы
     *  переключение темы тут же перекрасило и открытое меню. */
    override fun onAttachedToWindow() {
        // reload() on attach catches any store changes made while the view was detached.
        super.onAttachedToWindow()
        AppearanceStore.listen(onChange)
        reload()
    }

    override fun onDetachedFromWindow() {
        // Unsubscribe first, so a store change during detaching does not recolour a view that is
        // leaving the window.
        AppearanceStore.unlisten(onChange)
        super.onDetachedFromWindow()
    }

    private fun reload() {
        val dark = AppearanceStore.dark
        // Colours are ARGB. In dark mode the card is slightly translucent, and the text stays
        // white at high alpha.
        val card = if (dark) 0xF22C2C2E.toInt() else 0xFFFFFFFF.toInt()
        val text = if (dark) 0xEBFFFFFF.toInt() else 0xFF1C1C1E.toInt()
        cards.forEach { it.setColor(card) }
        titles.forEach { it.setTextColor(text) }

        themeSegment.apply(AppearanceStore.themeIndex(), text, dark)
        modeSegment.apply(if (AppearanceStore.mchatDark) 1 else 0, text, dark)
        // The mode row exists only for the "mchat" theme. GONE also removes its space from the
        // layout.
        modeRow.visibility = if (AppearanceStore.theme == "mchat") VISIBLE else GONE
        val mchatDark = AppearanceStore.mchatDark
        modeGlyph.text = if (mchatDark) "☾" else "☀"
        (modeBadge.background as? GradientDrawable)?.setColor(
            if (mchatDark) SettingsColors.indigo else SettingsColors.orange
        )

        val active = AppearanceStore.appKind
        // A preset tile is highlighted when its kind equals the store's current appKind.
        tiles.forEach { it.show(AppearanceStore.thumb(it.kind), active == it.kind, text) }
        // The "Ещё" tile always shows the fon1 thumbnail. It is highlighted when the active kind
        // is one of the extra wallpapers, so a non-standard choice still marks a tile.
        more.show(
            AppearanceStore.thumb("fon1"), active in AppearanceStore.extra.map { it.kind }, text
        )
    }

    // ── построители: карточка секции и карточка-ссылка ───────────

    private fun card(): LinearLayout {
        // Starts white. reload() overwrites the colour after attach.
        val bg = GradientDrawable().apply {
            cornerRadius = AndroidUtilities.dpf(22f)
            setColor(0xFFFFFFFF.toInt())
        }
        cards.add(bg)
        return LinearLayout(context).apply {
            orientation = VERTICAL
            background = bg
            val pad = AndroidUtilities.dp(12f)
            setPadding(pad, pad, pad, pad)
        }
    }

    /** Карточка настройки с сегментом внизу: значок · заголовок · выбор. */
    private fun optionCard(mark: FrameLayout, title: String, segment: ThemeSegment) = card().apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // A fixed 28dp square, the same size badge() uses for its own params.
        addView(mark, LinearLayout.LayoutParams(AndroidUtilities.dp(28f), AndroidUtilities.dp(28f)))
        addView(column(label(title, 16f, bold = true), segment), LinearLayout.LayoutParams(0, -2, 1f).apply {
            marginStart = AndroidUtilities.dp(12f)
        })
    }

    private fun column(title: TextView, segment: ThemeSegment) =
        LinearLayout(context).apply {
            orientation = VERTICAL
            addView(title)
            addView(segment, LinearLayout.LayoutParams(-1, AndroidUtilities.dp(32f)).apply {
                topMargin = AndroidUtilities.dp(8f)
            })
        }

    private fun label(value: String, size: Float, bold: Boolean) =
        settingsLabel(context, size, 0xFF1C1C1E.toInt(), bold).apply {
            text = value
            titles.add(this)
        }

    private fun badge(color: Int, icon: Int): FrameLayout {
        val side = AndroidUtilities.dp(28f)
        return FrameLayout(context).apply {
            background = GradientDrawable().apply {
                cornerRadius = AndroidUtilities.dpf(8f)
                setColor(color)
            }
            // An icon id of 0 selects a text glyph instead of a drawable. reload() later switches
            // it between sun and moon.
            if (icon != 0) {
                addView(
                    settingsIcon(context, icon, 0xFFFFFFFF.toInt()),
                    FrameLayout.LayoutParams(AndroidUtilities.dp(16f), AndroidUtilities.dp(16f), Gravity.CENTER)
                )
            } else {
                addView(TextView(context).apply {
                    gravity = Gravity.CENTER
                    setTextColor(0xFFFFFFFF.toInt())
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                    text = "☀"
                }, LayoutParams(-1, -1))
            }
            // link() adds the badge without params, so this value sets its size. optionCard()
            // passes its own params instead.
            layoutParams = LinearLayout.LayoutParams(side, side)
        }
    }

    /** Карточка-ссылка на подэкран: значок · заголовок · шеврон. */
    private fun link(icon: Int, color: Int, title: String, onClick: () -> Unit) =
        card().apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // The whole card is the touch target, not only the chevron.
            setOnClickListener { onClick() }
            addView(badge(color, icon))
            addView(label(title, 16f, bold = false), LinearLayout.LayoutParams(0, -2, 1f).apply {
                marginStart = AndroidUtilities.dp(12f)
            })
            addView(
                settingsIcon(context, R.drawable.ic_set_chevron, ChatSecondary),
                LinearLayout.LayoutParams(AndroidUtilities.dp(16f), AndroidUtilities.dp(16f))
            )
        }

    /**
     * Returns a new params object on each call, because one object cannot be shared between views.
     */
    private fun gap() =
        LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = AndroidUtilities.dp(12f) }

    private companion object {
        /**
         * A fixed chevron colour. The chevron is not in titles, so reload() never changes it.
         */
        val ChatSecondary = 0x993C3C43.toInt()
    }
}
