/*
 * Keeps a most-recent-first history of chosen stickers in shared preferences as three parallel
 * lists: sticker identifiers, pack titles and pack ids, matched by position. record moves a
 * selection to the front and trims each list before saving. selections reads the lists back,
 * rebuilding network stickers from their URL and bundled ones through ChatStickerCatalog.
 */
package org.dalratra.media

import android.content.Context
import android.content.SharedPreferences

internal object ChatRecentStickers {
    /**
     * Cap on stored entries; record cuts every list to this size before writing.
     */
    const val limit = 16
    private const val namesKey = "dalratra.recentStickerNames"
    private const val packsKey = "dalratra.recentStickerPacks"
    private const val idsKey = "dalratra.recentStickerPackIds"

    fun selections(context: Context): List<ChatStickerSelection> {
        val preferences = context.prefs()
        val names = preferences.getString(namesKey, null)
            ?.split(*charArrayOf())
            ?.filter { it.isNotEmpty() }
            ?: emptyList()
        // Titles and ids are read positionally; a missing slot becomes an empty string through
        // getOrNull(index).orEmpty() below.
        val packTitles = preferences.getString(packsKey, null)?.split(*charArrayOf()) ?: emptyList()
        val packIds = preferences.getString(idsKey, null)?.split(*charArrayOf()) ?: emptyList()
        return names.mapIndexedNotNull { index, name ->
            // A recorded selection can be a network sticker — mint it from the stored URL so it
            // round-trips. Local stickers resolve by bundled name.
            if (name.startsWith("file:")) return@mapIndexedNotNull null
            if (name.startsWith("http://") || name.startsWith("https://")) {
                // For a URL ending in "a.gif?s=2", substringAfterLast gives "gif?s=2" and
                // substringBefore('?') leaves "gif".
                val ext = name.substringAfterLast('.').substringBefore('?').ifBlank { "" }
                // The URL serves as both the name and the source, so recording this sticker again
                // yields the same identifier.
                val sticker = ChatStickerItem(name, ext, name, packIds.getOrNull(index).orEmpty())
                ChatStickerSelection(sticker, packTitles.getOrNull(index).orEmpty())
            } else {
                // Names the catalog no longer knows are dropped from the result.
                val local = ChatStickerCatalog.item(name) ?: return@mapIndexedNotNull null
                // An empty stored title falls back to the catalog pack that contains the item.
                val storedTitle = packTitles.getOrNull(index)?.takeIf { it.isNotEmpty() }
                ChatStickerSelection(local, storedTitle ?: ChatStickerCatalog.packTitle(local))
            }
        }
    }

    fun record(context: Context, selection: ChatStickerSelection) {
        // Local stickers are keyed by bundled name; network stickers by their direct URL.
        val recordId = selection.sticker.url.ifBlank { selection.sticker.name }
        // Local file stickers are left out of the history entirely.
        if (recordId.startsWith("file:")) return
        val preferences = context.prefs()
        val names = preferences.getString(namesKey, null)
            ?.split(*charArrayOf())
            ?.filter { it.isNotEmpty() }
            ?.toMutableList()
            ?: mutableListOf()
        val packTitles = preferences.getString(packsKey, null)?.split(*charArrayOf())?.toMutableList()
            ?: mutableListOf()
        val packIds = preferences.getString(idsKey, null)?.split(*charArrayOf())?.toMutableList()
            ?: mutableListOf()
        // Padding lets the positional removal and insertion below keep all three lists aligned
        // with names.
        while (packTitles.size < names.size) packTitles.add("")
        while (packIds.size < names.size) packIds.add("")

        // Picking a sticker already present moves it to the front instead of duplicating it: [a,
        // b, c] with b becomes [b, a, c].
        val existing = names.indexOf(recordId)
        if (existing >= 0) {
            names.removeAt(existing)
            if (existing < packTitles.size) packTitles.removeAt(existing)
            if (existing < packIds.size) packIds.removeAt(existing)
        }
        names.add(0, recordId)
        packTitles.add(0, selection.packTitle)
        packIds.add(0, selection.sticker.packId)

        // Trimming after the front insert drops the oldest entries; apply writes asynchronously.
        preferences.edit()
            .putString(namesKey, names.take(limit).joinToString(""))
            .putString(packsKey, packTitles.take(limit).joinToString(""))
            .putString(idsKey, packIds.take(limit).joinToString(""))
            .apply()
    }

    private fun Context.prefs(): SharedPreferences = getSharedPreferences("", Context.MODE_PRIVATE)
}
