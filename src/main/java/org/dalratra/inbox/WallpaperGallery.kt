/*
 * Builds a rounded card with a grid of wallpaper tiles, three per row, from AppearanceStore.extra
 * once at construction. Tapping a tile stores its kind through AppearanceStore.setAppKind. While
 * the view is attached, it listens to the store, and reload repaints the card, the text color and
 * every tile for the dark flag and the active kind.
 */
package org.dalratra.inbox

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout

import org.dalratra.theme.AppearanceStore
import org.dalratra.util.AndroidUtilities.dp
import org.dalratra.util.AndroidUtilities.dpf

class WallpaperGallery(context: Context) : LinearLayout(context) {

    /**
     * Every tile in creation order, so reload can update them without walking the view tree.
     */
    private val tiles = ArrayList<WallpaperTile>()
    private val plate = GradientDrawable().apply {
        cornerRadius = dpf(22f)
        setColor(0xFFFFFFFF.toInt())
    }
    /**
     * Kept in a field so that listen and unlisten receive the same lambda instance.
     */
    private val onChange: () -> Unit = { reload() }

    init {
        orientation = VERTICAL
        val sheet = LinearLayout(context).apply {
            orientation = VERTICAL
            background = plate
            val pad = dp(12f)
            setPadding(pad, pad, pad, pad)
        }
        var cursor = 0
        val presets = AppearanceStore.extra
        while (cursor < presets.size) {
            val row = LinearLayout(context).apply { orientation = HORIZONTAL }
            var column = 0
            // Fills at most three tiles per row; cursor carries across rows, so each preset is
            // placed once, and 7 presets give rows of 3, 3 and 1.
            while (column < 3 && cursor < presets.size) {
                val preset = presets[cursor]
                val tile = WallpaperTile(context, preset.kind, preset.emoji, true)
                tile.setOnClickListener { AppearanceStore.setAppKind(preset.kind) }
                tiles += tile
                val params = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                if (column > 0) params.marginStart = dp(10f)
                row.addView(tile, params)
                cursor++
                column++
            }
            // Blank weighted fillers keep tiles in a short last row as wide as in full rows, so a
            // row with one tile gets two fillers.
            while (row.childCount < 3) {
                row.addView(View(context), LayoutParams(0, 1, 1f))
            }
            val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            // Spacing goes only between rows, not above the first.
            if (sheet.childCount > 0) params.topMargin = dp(10f)
            sheet.addView(row, params)
        }
        addView(sheet)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        AppearanceStore.listen(onChange)
        // Repaints right after subscribing, so changes made while the view was detached show up.
        reload()
    }

    override fun onDetachedFromWindow() {
        AppearanceStore.unlisten(onChange)
        super.onDetachedFromWindow()
    }

    private fun reload() {
        val dark = AppearanceStore.dark
        plate.setColor(if (dark) 0xF22C2C2E.toInt() else 0xFFFFFFFF.toInt())
        val ink = if (dark) 0xEBFFFFFF.toInt() else 0xFF1C1C1E.toInt()
        val active = AppearanceStore.appKind
        // Each tile gets its own thumbnail, whether its kind is the active one, and the shared ink
        // color.
        tiles.forEach { it.show(AppearanceStore.thumb(it.kind), active == it.kind, ink) }
    }
}
