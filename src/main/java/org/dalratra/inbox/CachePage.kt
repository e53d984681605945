/*
 * Builds a settings page with a data-saving toggle, one row per MediaCache.Kind showing its size,
 * and a clear-all button. The size labels returned by the group rows are kept in sizes. measure()
 * resets them to a placeholder and fills them in when MediaCache.measure reports back. Every clear
 * callback runs measure(), so the sizes reflect what is left.
 */
package org.dalratra.inbox

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView

import org.dalratra.media.DataMode
import org.dalratra.media.MediaCache
import org.dalratra.util.AndroidUtilities

/**
 * «Данные и кеш»: the data-saving switch, then each cache category with its size on disk; a tap
 * clears that category and «Очистить всё» clears every one. Sizes are measured again after each
 * clear.
 */
class CachePage(context: Context) : LinearLayout(context) {

    /**
     * A linked map keeps the entries in MediaCache.Kind order, the same order the rows were added
     * in.
     */
    private val sizes = linkedMapOf<MediaCache.Kind, TextView>()

    init {
        orientation = VERTICAL
        addView(SettingsGroup(context).apply {
            // The switch saves its new state through DataMode as soon as it is flipped.
            toggle("↯", SettingsColors.green, "Экономия трафика", DataMode.isEnabled(context)) {
                DataMode.setEnabled(context, it)
            }
        })
        addView(SettingsGroup(context).apply {
            for (kind in MediaCache.Kind.entries) {
                // The row icon is the title's first letter. getValue throws for a Kind missing
                // from titles, so every entry needs a title there.
                sizes[kind] = row(titles.getValue(kind).take(1), SettingsColors.teal, titles.getValue(kind)) {
                    MediaCache.clear(context, kind) { measure() }
                }
            }
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = AndroidUtilities.dp(16f) })
        addView(actionPlate(context, "Очистить всё", destructive = true).apply {
            setOnClickListener { MediaCache.clearAll(context) { measure() } }
        }, LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtilities.dp(48f)).apply { topMargin = AndroidUtilities.dp(16f) })
        measure()
    }

    private fun measure() {
        // Every label shows "…" until the measurement callback arrives.
        sizes.values.forEach { it.text = "…" }
        MediaCache.measure(context) { measured ->
            for ((kind, view) in sizes) view.text = MediaCache.rowLabel(measured[kind] ?: 0L)
        }
    }

    private companion object {
        val titles = mapOf(
            MediaCache.Kind.PHOTO to "Фото", MediaCache.Kind.VIDEO to "Видео",
            MediaCache.Kind.VOICE to "Голосовые", MediaCache.Kind.VIDEO_NOTE to "Видеосообщения",
            MediaCache.Kind.MUSIC to "Музыка", MediaCache.Kind.STICKER to "Стикеры",
            MediaCache.Kind.STORY to "Истории", MediaCache.Kind.MESSAGE to "Сообщения",
            MediaCache.Kind.SAVED to "Избранное",
        )
    }
}
