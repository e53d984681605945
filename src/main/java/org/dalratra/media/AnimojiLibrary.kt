/*
 * Keeps the signed-in account's installed animoji packs in memory, mirrors them to a per-user JSON
 * file, and syncs them with the server's animoji endpoints. Every reader and every server callback
 * first calls ensure(), so the list always belongs to the current user before it is used. Each
 * change replaces the whole list, then calls save() and then notifyListeners(). refresh() pulls
 * the pack list and then fetches details for packs that still have no stickers. install() chains a
 * POST with a details fetch. The parsers accept both camelCase and snake_case keys.
 */
package org.dalratra.media

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import org.dalratra.model.ChatItemKind
import org.dalratra.model.ChatSeed
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.util.AndroidUtilities
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList

object AnimojiLibrary {
    /**
     * CopyOnWriteArrayList lets listeners be added or removed while a notification is running.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private var packs: List<AnimojiPack> = emptyList()
    /**
     * The user id whose file was last read. With no user signed in this stays empty, so ensure()
     * never reads disk for a signed-out session.
     */
    private var loadedFor = ""
    /**
     * This title cache is kept apart from packs, is not saved to disk and is not cleared when the
     * account changes.
     */
    private val titles = HashMap<String, String>()

    fun isInstalled(packId: String): Boolean {
        val id = packId.trim()
        if (id.isEmpty()) return false
        ensure()
        return packs.any { it.id == id }
    }

    fun packTitle(packId: String): String? {
        val id = packId.trim()
        if (id.isEmpty()) return null
        // A remembered title is checked before ensure(), so this path needs no disk read.
        titles[id]?.takeIf { it.isNotBlank() }?.let { return it }
        ensure()
        return packs.firstOrNull { it.id == id }?.title?.takeIf { it.isNotBlank() }
    }

    fun rememberTitle(packId: String, title: String) {
        val id = packId.trim()
        val clean = title.trim()
        if (id.isEmpty() || clean.isEmpty()) return
        titles[id] = clean
    }

    fun packIdOf(seed: ChatSeed): String? {
        // Only sticker items carry a pack; a non-blank packId field wins over parsing the sticker
        // URL.
        if (seed.kind != ChatItemKind.STICKER) return null
        val fromField = seed.packId.trim()
        if (fromField.isNotEmpty()) return fromField
        return packIdInUrl(seed.stickerName)
    }

    fun packIdInUrl(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        // Relative values are made absolute first, so "/media/animoji/abc/1.webp" and its full URL
        // both give the segments [media, animoji, abc, 1.webp].
        val path = if (value.startsWith("http")) Uri.parse(value).path else Uri.parse(ServerApi.absolute(value)).path
        val parts = path?.split('/')?.filter { it.isNotEmpty() } ?: return null
        val index = parts.indexOf("animoji")
        if (index < 0 || index + 1 >= parts.size) return null
        // Takes the segment after the first "animoji", so the example gives "abc". The result is
        // null when "animoji" is the last segment or is followed by another "animoji".
        return parts[index + 1].takeIf { it.isNotEmpty() && it != "animoji" }
    }

    fun addListener(listener: () -> Unit) {
        // Lambdas are matched by equality, so the same instance must be passed to removeListener.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    fun installed(): List<AnimojiPack> {
        ensure()
        return packs
    }

    fun refresh(callback: (() -> Unit)? = null) {
        ensure()
        ServerApi.animojiGet("api/animoji/me/packs") { result ->
            result.onSuccess { body ->
                val network = parsePacks(body).sortedBy { it.sortOrder }
                val old = packs.associateBy { it.id }
                packs = network.map { pack ->
                    val previous = old[pack.id]
                    // The list endpoint may omit stickers. Stickers that were already loaded are
                    // carried over, so a refresh does not blank packs that were already filled.
                    if (previous?.stickers?.isNotEmpty() == true) pack.copy(stickers = previous.stickers) else pack
                }
                save()
                notifyListeners()
                // Each pack that is still empty gets its own details call. Each successful call
                // saves and notifies again.
                packs.filter { it.stickers.isEmpty() }.forEach { details(it.id) {} }
            }
            // Runs on failure too, and only after the local list, the file and the listeners have
            // been updated.
            callback?.invoke()
        }
    }

    fun details(packId: String, callback: (AnimojiPack?) -> Unit) {
        // Encoding keeps the id a single path segment.
        val encoded = URLEncoder.encode(packId, "UTF-8")
        ServerApi.animojiGet("api/animoji/packs/$encoded") { result ->
            val pack = result.getOrNull()?.let { parseDetail(it) }
            pack?.let {
                rememberTitle(it.id, it.title)
                ensure()
                val index = packs.indexOfFirst { item -> item.id == it.id }
                // Only packs already in the list are updated. Otherwise the result reaches only
                // the callback and the title cache.
                if (index >= 0) {
                    packs = packs.toMutableList().apply { this[index] = it.copy(isInstalled = true) }
                    save()
                    notifyListeners()
                }
            }
            callback(pack)
        }
    }

    fun install(packId: String, callback: (Result<String>) -> Unit) {
        val encoded = URLEncoder.encode(packId, "UTF-8")
        ServerApi.animojiSend("POST", "api/animoji/me/packs/$encoded") { result ->
            result.onSuccess {
                details(packId) { pack ->
                    if (pack != null) {
                        ensure()
                        // The newly installed pack goes to the front of the in-memory list and
                        // replaces any earlier copy. On disk the order follows sortOrder, because
                        // save() sorts.
                        packs = listOf(pack.copy(isInstalled = true)) + packs.filter { it.id != pack.id }
                        save()
                        notifyListeners()
                    } else {
                        // If the details fetch returns nothing, a full refresh runs instead. The
                        // caller still gets success, because the POST itself succeeded.
                        refresh()
                    }
                    callback(Result.success("Набор добавлен"))
                }
            }.onFailure { callback(Result.failure(it)) }
        }
    }

    fun uninstall(packId: String, callback: (Result<String>) -> Unit) {
        val encoded = URLEncoder.encode(packId, "UTF-8")
        ServerApi.animojiSend("DELETE", "api/animoji/me/packs/$encoded") { result ->
            result.onSuccess {
                ensure()
                // The pack is removed locally only after the server confirms the DELETE.
                packs = packs.filter { it.id != packId }
                save()
                notifyListeners()
                callback(Result.success("Набор удалён"))
            }.onFailure { callback(Result.failure(it)) }
        }
    }

    fun parsePacks(body: String): List<AnimojiPack> {
        // A missing "packs" array gives an empty list. Malformed JSON makes the JSONObject
        // constructor throw; read() catches this.
        val array = JSONObject(body).optJSONArray("packs") ?: JSONArray()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map { obj ->
            val stickersArray = obj.optJSONArray("stickers")
            val parsed = parsePack(obj)
            if (stickersArray == null) {
                parsed
            } else {
                val stickers = readStickers(stickersArray, parsed.id)
                // A positive server count is kept. Otherwise the count is the number of stickers
                // that had a URL.
                parsed.copy(stickerCount = if (parsed.stickerCount > 0) parsed.stickerCount else stickers.size, stickers = stickers)
            }
        }
    }

    fun parseDetail(body: String): AnimojiPack? {
        val root = JSONObject(body)
        // Accepts a {"pack": {...}} wrapper or a bare object that has "id". Anything else gives
        // null.
        val obj = root.optJSONObject("pack") ?: if (root.has("id")) root else return null
        // A top-level "stickers" array is preferred over one nested in the pack.
        val array = root.optJSONArray("stickers") ?: obj.optJSONArray("stickers") ?: JSONArray()
        val packId = obj.optString("id")
        val stickers = readStickers(array, packId)
        val parsed = parsePack(obj)
        val count = if (parsed.stickerCount > 0) parsed.stickerCount else stickers.size
        // A blank icon falls back to the first sticker's URL, after sorting.
        return parsed.copy(iconUrl = parsed.iconUrl.ifBlank { stickers.firstOrNull()?.url.orEmpty() }, stickerCount = count, stickers = stickers)
    }

    private fun readStickers(array: JSONArray, packId: String): List<AnimojiSticker> {
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.mapNotNull { obj ->
            val fileUrl = obj.optString("url").ifBlank { obj.optString("fileUrl") }.ifBlank { obj.optString("file_url") }
            // Entries with no url, fileUrl or file_url are dropped.
            if (fileUrl.isBlank()) return@mapNotNull null
            AnimojiSticker(
                id = obj.optString("id"),
                packId = obj.optString("packId").ifBlank { obj.optString("pack_id") }.ifBlank { packId },
                url = ServerApi.absolute(fileUrl),
                sortOrder = obj.optInt("sortOrder", obj.optInt("sort_order"))
            )
        }.sortedBy { it.sortOrder }
    }

    fun parsePack(obj: JSONObject): AnimojiPack {
        val id = obj.optString("id")
        val isUser = when {
            obj.has("isUserCollection") -> obj.optBoolean("isUserCollection")
            obj.has("is_user_collection") -> obj.optBoolean("is_user_collection")
            else -> id.startsWith("u")
        }
        return AnimojiPack(
            id = id,
            title = obj.optString("title"),
            iconUrl = ServerApi.absolute(obj.optString("iconUrl").ifBlank { obj.optString("icon_url") }),
            sortOrder = obj.optInt("sortOrder", obj.optInt("sort_order")),
            stickerCount = obj.optInt("stickerCount", obj.optInt("sticker_count")),
            isInstalled = obj.optBoolean("isInstalled") || obj.optBoolean("is_installed"),
            isUserCollection = isUser,
            isPublished = obj.optBoolean("isPublished") || obj.optBoolean("is_published"),
            authorName = obj.optString("authorName").ifBlank { obj.optString("author_name") }
        )
    }

    // Reloads from disk when the account changed or nothing is loaded yet for a signed-in user.
    private fun ensure() {
        val id = AccountSession.userId
        if (loadedFor != id || (packs.isEmpty() && id.isNotEmpty())) {
            loadedFor = id
            packs = read()
        }
    }

    private fun file(): File? {
        val context = AndroidUtilities.appContext ?: return null
        val id = AccountSession.userId
        // Signed out means no file, so nothing is read or written.
        if (id.isEmpty()) return null
        return File(context.filesDir, "animoji-$id.json")
    }

    private fun read(): List<AnimojiPack> {
        // A missing file and unparsable content both give an empty list.
        val target = file()?.takeIf { it.isFile } ?: return emptyList()
        return runCatching { parsePacks(target.readText()) }.getOrDefault(emptyList())
    }

    private fun save() {
        val target = file() ?: return
        val packsJson = JSONArray()
        // Written in the same key shape that parsePacks reads back, with the packs sorted by
        // sortOrder.
        packs.sortedBy { it.sortOrder }.forEach { pack ->
            val stickers = JSONArray()
            pack.stickers.forEach { sticker ->
                stickers.put(JSONObject()
                    .put("id", sticker.id)
                    .put("packId", sticker.packId)
                    .put("url", sticker.url)
                    .put("sortOrder", sticker.sortOrder))
            }
            packsJson.put(JSONObject()
                .put("id", pack.id)
                .put("title", pack.title)
                .put("iconUrl", pack.iconUrl)
                .put("sortOrder", pack.sortOrder)
                .put("stickerCount", pack.stickerCount)
                .put("isInstalled", true)
                .put("isUserCollection", pack.isUserCollection)
                .put("isPublished", pack.isPublished)
                .put("authorName", pack.authorName)
                .put("stickers", stickers))
        }
        // Write errors are swallowed. The in-memory list keeps the change even if the file does
        // not.
        runCatching {
            val root = JSONObject().put("packs", packsJson).toString()
            target.writeText(root)
        }
    }

    private fun notifyListeners() {
        // Iterates over a copy, so a listener can unregister itself during the call.
        listeners.toList().forEach { it() }
    }

    fun cacheFile(context: Context, url: String): File {
        // Uses the last path segment without its query, with unsafe characters replaced and the
        // length capped at 64. For example, ".../cat face.webp?v=2" becomes "cat_face.webp".
        val name = url.substringAfterLast('/').substringBefore('?')
            .ifBlank { "sticker" }.replace(Regex("[^A-Za-z0-9._-]"), "_").take(64)
        // The first 8 bytes of the SHA-256 of the full URL give a 16-hex-character prefix. URLs
        // that end in the same file name therefore map to different files.
        val hash = MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).take(8)
            .joinToString("") { "%02x".format(it) }
        val dir = File(context.cacheDir, "animoji")
        if (!dir.isDirectory) dir.mkdirs()
        return File(dir, "$hash-$name")
    }
}
