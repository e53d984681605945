/*
 * Keeps per-account channel state in memory: the subscribed list in rows, search results in
 * discover, previews of other channels, and a combined feed built from recent channel posts and
 * profile posts. Most entry points call ensureOwner first, which wipes everything when
 * AccountSession.userId changes. Server answers arrive through ServerApi callbacks and are dropped
 * when the owner or a captured token (searchToken, feedToken) no longer matches. Accepted data is
 * merged through apply or upsert, written to a per-user JSON file on the io executor, and
 * announced with notifyListeners. Whenever the ids in rows stop matching feedKey, a forced feed
 * reload starts.
 */
package org.dalratra.channel

import android.widget.Toast
import java.io.File
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.dalratra.inbox.Dialog
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.util.AndroidUtilities

/** Кэш списков каналов и общей ленты постов; список каналов хранится в файле на устройстве. */
object ChannelStore {
    /**
     * A single-thread executor runs cache reads and writes one at a time, in the order they were
     * submitted.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Copy-on-write lets a listener add or remove listeners while notifyListeners is iterating,
     * without a ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * Subscribed channels, kept sorted newest-first by sortMillis; this is the only list that
     * persist writes to disk.
     */
    private val rows = ArrayList<ChannelRecord>()
    /**
     * Results of the latest search; each new search empties this list.
     */
    private val discover = ArrayList<ChannelRecord>()
    /**
     * Last known record per channel id from previews, upserts and approvals; apply re-adds entries
     * whose isMember is true when the server list leaves them out.
     */
    private val previews = HashMap<String, ChannelRecord>()
    /**
     * Derived list that only rebuild fills, from channelCards and profileCards.
     */
    private val feed = ArrayList<FeedCard>()
    private val channelCards = ArrayList<FeedCard>()
    private val profileCards = ArrayList<FeedCard>()
    /**
     * User id whose data is loaded. While it is empty, most methods return without doing anything.
     */
    private var owner = ""
    private var loading = false
    private var searching = false
    /**
     * Each new search increments this counter; a callback runs only if the value it captured is
     * still current.
     */
    private var searchToken = 0
    /**
     * refreshFeed increments this counter; channel and profile feed callbacks from an older load
     * are ignored.
     */
    private var feedToken = 0
    /**
     * Ids of rows joined by joinToString when the feed was last loaded; a change in membership or
     * order forces a reload.
     */
    private var feedKey = ""
    /**
     * Start time of the last feed load, used for the 15-second throttle in refreshFeed.
     */
    private var feedAt = 0L
    private var feedLoading = false
    /**
     * feedLoading is derived as the OR of this flag and profilePending.
     */
    private var channelPending = false
    private var profilePending = false
    /**
     * Time of the last like toggle per post id, used for a 400 ms debounce.
     */
    private val likeAt = HashMap<String, Long>()

    val isLoading: Boolean get() = loading
    val isSearching: Boolean get() = searching
    val isFeedLoading: Boolean get() = feedLoading

    /**
     * Listeners are compared with equals, so removeListener must get the same lambda instance that
     * was added.
     */
    fun addListener(listener: () -> Unit) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    /**
     * Wipes all state, including previewPending. Both tokens are bumped so in-flight search and
     * feed callbacks are discarded. The file is resolved from the current session user before the
     * reset and deleted directly, not through io.
     */
    fun clear() {
        val old = cacheFile()
        rows.clear()
        discover.clear()
        previews.clear()
        previewPending.clear()
        feed.clear()
        channelCards.clear()
        profileCards.clear()
        owner = ""
        loading = false
        searching = false
        searchToken++
        feedToken++
        feedKey = ""
        feedLoading = false
        channelPending = false
        profilePending = false
        old?.delete()
        notifyListeners()
    }

    /**
     * Lookup order is rows, then discover, then previews, so the subscribed copy wins when an id
     * appears in several places.
     */
    fun channel(id: String): ChannelRecord? {
        ensureOwner()
        return rows.firstOrNull { it.id == id }
            ?: discover.firstOrNull { it.id == id }
            ?: previews[id]
    }

    /**
     * Matching ignores case, and records with a blank username never match.
     */
    fun byUsername(name: String): ChannelRecord? {
        ensureOwner()
        return (rows.asSequence() + discover.asSequence() + previews.values.asSequence())
            .firstOrNull { it.username.isNotBlank() && it.username.equals(name, ignoreCase = true) }
    }

    /**
     * An empty query returns all rows. Otherwise rows are filtered by a lowercase substring match
     * on name or preview (for example "News" becomes "news"), and search results not already
     * listed are appended without filtering.
     */
    fun dialogs(query: String = ""): List<Dialog> {
        ensureOwner()
        val q = query.trim().lowercase()
        val all = rows.map { it.toDialog() }
        if (q.isEmpty()) return all
        val listed = all.filter { dialog ->
            dialog.name.lowercase().contains(q) ||
                dialog.preview.lowercase().contains(q)
        }
        val listedIds = listed.mapTo(hashSetOf()) { it.id }
        return listed + discover.map { it.toDialog() }.filter { it.id !in listedIds }
    }

    /**
     * Runs only while rows is empty. The file is read and parsed on io, and a parse error counts
     * as an empty cache. The result is posted to the UI thread, which checks owner and empty rows
     * again, so a refresh that finished first keeps its data.
     */
    fun loadCache() {
        ensureOwner()
        val userId = owner
        if (userId.isEmpty() || rows.isNotEmpty()) return
        io.execute {
            val file = cacheFile(userId) ?: return@execute
            val cached = runCatching { ChannelRecord.parseList(file.readText(), true) }
                .getOrDefault(emptyList())
            if (cached.isEmpty()) return@execute
            AndroidUtilities.runOnUiThread(Runnable {
                if (userId == owner && rows.isEmpty()) {
                    rows.addAll(cached.sortedByDescending { it.sortMillis })
                    notifyListeners()
                }
            })
        }
    }

    /**
     * Makes two calls in sequence: the channel list, then unread counts. If the unread call fails,
     * counts is empty and the list is applied unchanged. The loading flag blocks overlapping
     * refreshes. On success the notification comes from apply.
     */
    fun refresh() {
        ensureOwner()
        val userId = owner
        if (userId.isEmpty() || loading) return
        loading = true
        notifyListeners()
        ServerApi.channels(userId) { result ->
            if (owner != userId) return@channels
            result.onSuccess { list ->
                ServerApi.channelUnread(userId) { unread ->
                    loading = false
                    if (owner != userId) return@channelUnread
                    val counts = unread.getOrNull().orEmpty()
                    apply(
                        list.map { channel ->
                            counts[channel.id]?.let { channel.copy(unreadCount = it) } ?: channel
                        }
                    )
                }
            }
            if (result.isFailure) {
                loading = false
                notifyListeners()
            }
        }
    }

    /**
     * A blank query or a missing session bumps the token, which cancels any pending search, and
     * empties the results.
     */
    fun search(query: String) {
        ensureOwner()
        val q = query.trim()
        val userId = owner
        if (q.isEmpty() || userId.isEmpty()) {
            searchToken++
            searching = false
            discover.clear()
            notifyListeners()
            return
        }
        // Any later call increments searchToken, so this response is ignored if a newer search has
        // started.
        val token = ++searchToken
        discover.clear()
        searching = true
        notifyListeners()
        ServerApi.searchChannels(q, userId) { result ->
            if (token != searchToken || owner != userId) return@searchChannels
            searching = false
            result.onSuccess { list ->
                discover.clear()
                discover.addAll(list)
            }
            // A failed search leaves discover empty rather than keeping the old results.
            if (result.isFailure) {
                discover.clear()
            }
            notifyListeners()
        }
    }

    /**
     * Updates an existing row in place; an unknown channel triggers a full refresh instead of
     * being inserted. An atMillis of zero or less becomes the current time, a blank preview keeps
     * the old text, and the kind is always set to "text".
     */
    fun noteIncoming(channelId: String, preview: String, atMillis: Long, increment: Boolean) {
        ensureOwner()
        if (channelId.isEmpty()) return
        val index = rows.indexOfFirst { it.id == channelId }
        if (index < 0) {
            refresh()
            return
        }
        val at = atMillis.takeIf { it > 0L } ?: System.currentTimeMillis()
        val item = rows[index]
        rows[index] = item.copy(
            lastMessage = preview.ifBlank { item.lastMessage },
            lastMessageAt = Instant.ofEpochMilli(at).toString(),
            lastMessageKind = "text",
            unreadCount = if (increment) item.unreadCount + 1 else item.unreadCount,
        )
        // The updated row now carries the newest timestamp, so sorting moves it to the top.
        if (rows.size > 1) rows.sortByDescending { it.sortMillis }
        persist()
        notifyListeners()
        // Reloads only this channel's feed cards rather than the whole feed.
        refreshFeedChannel(channelId)
    }

    /**
     * The unread count is zeroed locally before the server call. The server call is sent even when
     * the count is already 0 or the channel is not in rows, and its result is ignored.
     */
    fun markRead(channelId: String) {
        ensureOwner()
        val userId = owner
        if (channelId.isEmpty() || userId.isEmpty()) return
        val index = rows.indexOfFirst { it.id == channelId }
        if (index >= 0 && rows[index].unreadCount != 0) {
            rows[index] = rows[index].copy(unreadCount = 0)
            persist()
            notifyListeners()
        }
        ServerApi.markChannelRead(channelId, userId) { }
    }

    /**
     * Reads AccountSession.userId directly instead of calling ensureOwner. Depending on
     * isSubscribed, upsert then adds the joined record to rows or removes it from rows.
     */
    fun join(channelId: String, callback: (Result<ChannelRecord>) -> Unit) {
        val userId = AccountSession.userId
        if (channelId.isEmpty() || userId.isEmpty()) {
            callback(Result.failure(IllegalStateException("Нет сессии")))
            return
        }
        ServerApi.joinChannel(channelId, userId) { result ->
            result.onSuccess {
                val joined = it.copy(isMember = it.isSubscribed(userId))
                upsert(joined)
            }
            callback(result)
        }
    }

    /**
     * Only a channel already known locally is updated. upsert then removes it from rows if
     * isSubscribed is false for the cleared copy.
     */
    fun cancelJoin(channelId: String, callback: (Result<Unit>) -> Unit) {
        val userId = AccountSession.userId
        if (channelId.isEmpty() || userId.isEmpty()) {
            callback(Result.failure(IllegalStateException("Нет сессии")))
            return
        }
        ServerApi.cancelChannelJoin(channelId, userId) { result ->
            result.onSuccess {
                channel(channelId)?.let { current ->
                    upsert(current.copy(fromMyList = false, joinRequested = false, isMember = false))
                }
            }
            callback(result)
        }
    }

    /**
     * On success the channel is removed from rows and feed at once, and its discover and preview
     * copies are marked as not joined. syncFeedMembership then forces a feed reload because the
     * ids in rows have changed.
     */
    fun leave(channelId: String, callback: (Result<Unit>) -> Unit) {
        val userId = AccountSession.userId
        if (channelId.isEmpty() || userId.isEmpty()) {
            callback(Result.failure(IllegalStateException("Нет сессии")))
            return
        }
        ServerApi.leaveChannel(channelId, userId) { result ->
            result.onSuccess {
                rows.removeAll { it.id == channelId }
                discover.indexOfFirst { it.id == channelId }.takeIf { it >= 0 }?.let { index ->
                    discover[index] = discover[index].copy(
                        fromMyList = false,
                        joinRequested = false,
                        isMember = false,
                    )
                }
                previews[channelId]?.let { previews[channelId] = it.copy(fromMyList = false, isMember = false) }
                persist()
                feed.removeAll { it.channelId == channelId }
                notifyListeners()
                syncFeedMembership()
            }
            callback(result)
        }
    }

    /**
     * The name is trimmed, and a blank name or missing session fails at once. The created record
     * is forced to member and fromMyList before upsert.
     */
    fun create(name: String, callback: (Result<ChannelRecord>) -> Unit) {
        val userId = AccountSession.userId
        val cleanName = name.trim()
        if (userId.isEmpty() || cleanName.isEmpty()) {
            callback(Result.failure(IllegalArgumentException("Введите название")))
            return
        }
        ServerApi.createChannel(userId, cleanName) { result ->
            result.onSuccess { created -> upsert(created.copy(fromMyList = true, isMember = true)) }
            callback(result)
        }
    }

    /**
     * Ids with a preview request in flight. Because add returns false for a duplicate, the same
     * channel is never requested twice at once.
     */
    private val previewPending = HashSet<String>()

    /**
     * Skips channels the user already subscribes to in rows. If the preview shows the user as
     * subscribed, the channel is adopted as approved; otherwise the preview is merged into the
     * previews and discover copies, with joinRequested taken from the fresh preview.
     */
    fun loadPreview(channelId: String) {
        ensureOwner()
        val userId = owner
        if (channelId.isEmpty() || userId.isEmpty()) return
        if (rows.firstOrNull { it.id == channelId }?.isSubscribed(userId) == true) return
        if (!previewPending.add(channelId)) return
        ServerApi.channelPreview(channelId, userId) { result ->
            previewPending.remove(channelId)
            if (owner != userId) return@channelPreview
            result.onSuccess { preview ->
                val current = rows.firstOrNull { it.id == preview.id }
                if (current != null && current.isSubscribed(userId)) return@onSuccess
                if (preview.isSubscribed(userId)) {
                    adoptApproved(preview)
                    return@onSuccess
                }
                previews[preview.id] = previews[preview.id]?.merging(preview)?.copy(
                    joinRequested = preview.joinRequested,
                ) ?: preview.copy(joinRequested = preview.joinRequested)
                discover.indexOfFirst { it.id == preview.id }.takeIf { it >= 0 }?.let { index ->
                    discover[index] = discover[index].merging(preview)
                        .copy(joinRequested = preview.joinRequested)
                }
                notifyListeners()
            }
        }
    }

    /** Применяет события доступа к каналу: запрос на вступление, одобрение и отказ. */
    fun ingestAccess(type: String, channelId: String, channelName: String = "") {
        ensureOwner()
        val id = channelId.trim()
        if (id.isEmpty()) return
        // Only three event types are handled; any other type is ignored.
        when (type) {
            "channel_join_approved" -> {
                val current = rows.firstOrNull { it.id == id }
                val userId = AccountSession.userId
                if (current?.isSubscribed(userId) == true) {
                    if (current.joinRequested || current.isMember != true) {
                        rows.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.let { index ->
                            rows[index] = current.copy(
                                fromMyList = true,
                                joinRequested = false,
                                isMember = true,
                            )
                            previews[id] = rows[index]
                            persist()
                            notifyListeners()
                        }
                    }
                    refresh()
                    return
                }
                val existing = channel(id)
                // The name comes from the existing name, then the event's name, then "Канал". For
                // example, a blank existing name and channelName " Dev " give "Dev".
                val fallbackName = existing?.name?.trim().orEmpty()
                    .ifBlank { channelName.trim().ifBlank { "Канал" } }
                val record = existing?.copy(name = fallbackName)
                    ?: ChannelRecord(id, fallbackName, isPrivate = true)
                adoptApproved(record)
            }
            "channel_join_declined" -> clearJoinRequest(id)
            "channel_join_request" -> {
                // The request counter is raised only for channels in rows; other ids are ignored.
                val index = rows.indexOfFirst { it.id == id }
                if (index >= 0) {
                    rows[index] = rows[index].copy(
                        joinRequestCount = rows[index].joinRequestCount + 1,
                    )
                    persist()
                    notifyListeners()
                }
            }
        }
    }

    /**
     * Merges the record into any known copy and marks it as a member. It is removed from discover
     * so dialogs does not list it twice, then upserted, and a refresh fetches the server state.
     */
    private fun adoptApproved(record: ChannelRecord) {
        val adopted = (channel(record.id)?.merging(record) ?: record).copy(
            fromMyList = true,
            joinRequested = false,
            isMember = true,
        )
        discover.removeAll { it.id == record.id }
        upsert(adopted)
        refresh()
    }

    /**
     * Clears the pending-request flag in previews, discover and rows so every copy agrees.
     */
    private fun clearJoinRequest(channelId: String) {
        previews[channelId]?.let { previews[channelId] = it.copy(joinRequested = false) }
        discover.indexOfFirst { it.id == channelId }.takeIf { it >= 0 }?.let { index ->
            discover[index] = discover[index].copy(joinRequested = false)
        }
        rows.indexOfFirst { it.id == channelId }.takeIf { it >= 0 }?.let { index ->
            rows[index] = rows[index].copy(joinRequested = false)
        }
        persist()
        notifyListeners()
    }

    /**
     * Replaces rows with the server list, merged over the previous local copies. A null isMember
     * counts as member, because the test is != false.
     */
    private fun apply(list: List<ChannelRecord>) {
        val previous = rows.associateBy { it.id }
        val merged = list.map { raw ->
            val record = raw.copy(isMember = raw.isMember != false)
            val existing = previous[record.id]
            val base = existing?.merging(record) ?: record
            // Локально известное более свежее сообщение не затирается устаревшим ответом сервера.
            if (existing != null && base.sortMillis + 1500L < existing.sortMillis) {
                // The threshold is 1.5 s. With server sortMillis 10_000 and local 12_000, 11_500
                // is less than 12_000, so the local message and the larger unread count are kept.
                // With local 11_000 the server values win.
                base.copy(
                    lastMessage = existing.lastMessage,
                    lastMessageAt = existing.lastMessageAt,
                    lastMessageKind = existing.lastMessageKind,
                    unreadCount = maxOf(base.unreadCount, existing.unreadCount),
                )
            } else {
                base
            }
        }.toMutableList()
        // Previews marked as members but missing from the server list are appended, so those
        // channels stay in rows.
        val seen = merged.mapTo(hashSetOf()) { it.id }
        previews.values.forEach { preview ->
            if (preview.id !in seen && preview.isMember == true) {
                merged.add(preview.copy(joinRequested = false, isMember = true))
                seen.add(preview.id)
            }
        }
        merged.sortByDescending { it.sortMillis }
        rows.clear()
        rows.addAll(merged)
        persist()
        notifyListeners()
        // The feed is forced to reload only when the ids in rows, or their order, differ from the
        // last load.
        if (rows.joinToString { it.id } != feedKey) refreshFeed(force = true)
    }

    /**
     * Returns a copy, so callers cannot change the internal list.
     */
    fun feedCards(): List<FeedCard> = feed.toList()

    /** Собирает общую ленту из последних постов каналов и профильных постов. */
    fun refreshFeed(force: Boolean = false) {
        ensureOwner()
        val userId = owner
        val current = rows.toList()
        val keyNow = current.joinToString { it.id }
        if (userId.isEmpty()) return
        // A non-forced call is skipped when the ids are unchanged, the feed is not empty and less
        // than 15 s have passed. For example, a call 10 s after the last load does nothing.
        if (!force && keyNow == feedKey && feed.isNotEmpty() &&
            System.currentTimeMillis() - feedAt < 15_000L
        ) return
        feedKey = keyNow
        feedAt = System.currentTimeMillis()
        // The new token invalidates every callback from the previous load.
        val token = ++feedToken
        profilePending = true
        // With no channels, channelPending starts false, so only the profile load keeps
        // feedLoading true.
        channelPending = current.isNotEmpty()
        feedLoading = true
        notifyListeners()
        // The profile and channel loads run side by side. Each clears its own pending flag, and
        // rebuild recomputes feedLoading.
        loadProfile(userId, token)
        if (current.isEmpty()) {
            channelCards.clear()
            rebuild()
        } else {
            loadFeed(current, userId, token, 0, ArrayList())
        }
    }

    /**
     * Replaces any card with the same post id. Placing it first matters only inside profileCards,
     * since rebuild sorts by creation time. loadProfile keeps the card when it is recent.
     */
    fun insertProfile(card: FeedCard) {
        ensureOwner()
        profileCards.removeAll { it.post.id == card.post.id }
        profileCards.add(0, card)
        rebuild()
    }

    /** Переключает лайк сразу на экране и откатывает его, если сервер ответил ошибкой. */
    fun toggleLike(
        channelId: String,
        post: ChannelPost,
        onPaint: (Boolean, Int) -> Unit = { _, _ -> },
    ) {
        val userId = AccountSession.userId
        if (userId.isEmpty() || post.id.isEmpty()) return
        val now = System.currentTimeMillis()
        // Taps on the same post less than 400 ms apart are dropped. With taps at 1000 and 1300 ms,
        // the second is ignored.
        if (now - (likeAt[post.id] ?: 0L) < 400L) return
        likeAt[post.id] = now
        val likedNow = !post.likedByMe
        // The optimistic count is based on the post passed in and cannot go below zero. For
        // example, unliking with likeCount 0 gives 0.
        val countNow = (post.likeCount + if (likedNow) 1 else -1).coerceAtLeast(0)
        paintLike(channelId, post.id, likedNow, countNow, onPaint)
        // On success the server's liked state and count are painted. On failure the post's
        // original values are restored and a toast shows the error message or a default text.
        val onResult: (Result<Pair<Boolean, Int>>) -> Unit = { result ->
            result.onSuccess { (liked, count) ->
                paintLike(channelId, post.id, liked, count, onPaint)
            }
            result.onFailure { error ->
                paintLike(channelId, post.id, post.likedByMe, post.likeCount, onPaint)
                AndroidUtilities.appContext?.let {
                    Toast.makeText(
                        it,
                        error.message ?: "Не удалось поставить лайк",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        }
        // Profile posts use a separate endpoint that takes no channel or user id.
        if (post.profile) ServerApi.toggleProfilePostLike(post.id, onResult)
        else ServerApi.toggleChannelLike(channelId, post.id, userId, onResult)
    }

    /** Применяет лайк к карточкам каналов и профиля в ленте. */
    fun applyLike(channelId: String, postId: String, liked: Boolean, count: Int) {
        // Both lists are scanned without short-circuiting, so a post present in both is updated in
        // both. rebuild runs only if some card changed.
        val channelHit = applyLikePaint(channelId, postId, liked, count, channelCards)
        val profileHit = applyLikePaint(channelId, postId, liked, count, profileCards)
        if (channelHit || profileHit) rebuild()
    }

    private fun applyLikePaint(
        channelId: String,
        postId: String,
        liked: Boolean,
        count: Int,
        cards: MutableList<FeedCard>,
    ): Boolean {
        var hit = false
        cards.indices.forEach { index ->
            val card = cards[index]
            // An empty channelId matches cards from any channel, so the post id alone decides.
            if ((channelId.isEmpty() || card.channelId == channelId) && card.post.id == postId) {
                cards[index] = card.copy(post = card.post.copy(likedByMe = liked, likeCount = count))
                hit = true
            }
        }
        return hit
    }

    /**
     * Records the count in ChannelSocial and updates only channelCards; profile cards keep their
     * count. rebuild runs even when no card matched.
     */
    fun applyComment(channelId: String, postId: String, count: Int) {
        ChannelSocial.rememberComments(postId, count)
        channelCards.indices.forEach { index ->
            val card = channelCards[index]
            if (card.channelId == channelId && card.post.id == postId) {
                channelCards[index] = card.copy(post = card.post.copy(commentCount = count))
            }
        }
        rebuild()
    }

    private fun paintLike(
        channelId: String,
        postId: String,
        liked: Boolean,
        count: Int,
        onPaint: (Boolean, Int) -> Unit,
    ) {
        // The order is the shared ChannelSocial cache, then the feed lists, then the caller's
        // onPaint.
        ChannelSocial.rememberLike(postId, liked, count)
        applyLike(channelId, postId, liked, count)
        onPaint(liked, count)
    }

    /**
     * Fetches up to 12 messages and keeps the first 2 as cards, replacing this channel's old
     * cards. The current feedToken is captured without being bumped, so a later full load cancels
     * this call but this call cancels nothing.
     */
    private fun refreshFeedChannel(channelId: String) {
        val channel = rows.firstOrNull { it.id == channelId } ?: return
        val userId = owner
        if (userId.isEmpty()) return
        val token = feedToken
        ServerApi.channelMessages(channelId, userId, 12) { result ->
            if (token != feedToken || owner != userId) return@channelMessages
            result.onSuccess { posts ->
                channelCards.removeAll { it.channelId == channelId }
                posts.take(2).forEach { channelCards.add(card(channel, it)) }
                rebuild()
            }
        }
    }

    /**
     * Walks the channel list recursively, collecting cards into into, and swaps them into
     * channelCards only after every channel has answered. A token or owner change stops the walk.
     */
    private fun loadFeed(
        channels: List<ChannelRecord>,
        userId: String,
        token: Int,
        index: Int,
        into: MutableList<FeedCard>,
    ) {
        if (token != feedToken || owner != userId) return
        if (index >= channels.size) {
            channelCards.clear()
            channelCards.addAll(into)
            channelPending = false
            rebuild()
            return
        }
        // Каналы опрашиваются пачками по четыре; следующая пачка стартует после ответа всех предыдущих.
        val batch = channels.subList(index, minOf(index + 4, channels.size))
        var pending = batch.size
        batch.forEach { channel ->
            ServerApi.channelMessages(channel.id, userId, 12) { result ->
                if (token != feedToken) return@channelMessages
                result.onSuccess { posts ->
                    posts.take(2).forEach { into.add(card(channel, it)) }
                }
                pending--
                if (pending == 0) loadFeed(channels, userId, token, index + batch.size, into)
            }
        }
    }

    /**
     * Keeps locally inserted cards that the server did not return, if they were created no more
     * than 15 s before the request started. For example, with startedAt 100_000 a card from 90_000
     * is kept and one from 80_000 is dropped. On failure profileCards stays as it was, but the
     * pending flag is still cleared.
     */
    private fun loadProfile(userId: String, token: Int) {
        val startedAt = System.currentTimeMillis()
        ServerApi.profilePostsFeed { result ->
            if (token != feedToken || owner != userId) return@profilePostsFeed
            result.onSuccess { fetched ->
                val ids = fetched.mapTo(hashSetOf()) { it.post.id }
                val live = profileCards.filter {
                    it.post.id !in ids && it.post.createdAtMillis >= startedAt - 15_000L
                }
                profileCards.clear()
                profileCards.addAll(live)
                profileCards.addAll(fetched)
            }
            profilePending = false
            rebuild()
        }
    }

    /**
     * Channel cards come first, so distinctBy keeps the channel copy when the same post id is also
     * in profileCards. The result is sorted newest-first.
     */
    private fun rebuild() {
        feed.clear()
        feed.addAll(
            (channelCards + profileCards)
                .distinctBy { it.post.id }
                .sortedByDescending { it.post.createdAtMillis },
        )
        feedLoading = profilePending || channelPending
        notifyListeners()
    }

    /**
     * A null or blank channel name becomes "Канал".
     */
    private fun card(channel: ChannelRecord, post: ChannelPost) = FeedCard(
        channelId = channel.id,
        channelName = channel.name?.takeIf { it.isNotBlank() } ?: "Канал",
        avatarUrl = channel.avatarUrl,
        post = post,
    )

    /**
     * A public single-record overload that delegates to upsert; the list overload is private.
     */
    fun apply(record: ChannelRecord) {
        upsert(record)
    }

    /**
     * Removes the channel only locally, with no server call; profileCards are left unchanged.
     */
    fun remove(id: String) {
        ensureOwner()
        rows.removeAll { it.id == id }
        discover.removeAll { it.id == id }
        previews.remove(id)
        feed.removeAll { it.channelId == id }
        channelCards.removeAll { it.channelId == id }
        persist()
        notifyListeners()
    }

    /**
     * The record goes into rows, merged with any existing row, or is removed from rows, depending
     * on isSubscribed for the session user. An existing discover entry is replaced without
     * merging, and previews always receive the record.
     */
    private fun upsert(record: ChannelRecord) {
        ensureOwner()
        val userId = AccountSession.userId
        if (record.isSubscribed(userId)) {
            val index = rows.indexOfFirst { it.id == record.id }
            val updated = if (index >= 0) rows[index].merging(record) else record
            if (index >= 0) rows[index] = updated else rows.add(updated)
            if (rows.size > 1) rows.sortByDescending { it.sortMillis }
        } else {
            rows.removeAll { it.id == record.id }
        }
        discover.indexOfFirst { it.id == record.id }.takeIf { it >= 0 }?.let { discover[it] = record }
        previews[record.id] = record
        persist()
        notifyListeners()
        syncFeedMembership()
    }

    /**
     * Forces a feed reload only when the ids in rows differ from feedKey.
     */
    private fun syncFeedMembership() {
        if (rows.joinToString { it.id } != feedKey) refreshFeed(force = true)
    }

    /**
     * Resets all cached data when the session user changes. The tokens are not bumped, but
     * callbacks compare owner, so answers for the previous user are dropped.
     */
    private fun ensureOwner() {
        val current = AccountSession.userId
        if (owner == current) return
        rows.clear()
        discover.clear()
        previews.clear()
        feed.clear()
        channelCards.clear()
        profileCards.clear()
        owner = current
        loading = false
        searching = false
        feedKey = ""
    }

    /**
     * The snapshot is taken on the calling thread, so later changes to rows do not affect this
     * write. The file is chosen from owner, and write errors are swallowed.
     */
    private fun persist() {
        val userId = owner
        val snapshot = rows.toList()
        io.execute {
            val file = cacheFile(userId) ?: return@execute
            val array = JSONArray()
            snapshot.forEach { array.put(it.toJson()) }
            runCatching { file.writeText(array.toString()) }
        }
    }

    /**
     * Listeners are called synchronously on the calling thread.
     */
    private fun notifyListeners() {
        listeners.forEach { it() }
    }

    /**
     * Each user gets a separate file under the app's files directory. Returns null when there is
     * no user id or no app context.
     */
    private fun cacheFile(userId: String = AccountSession.userId): File? {
        if (userId.isEmpty()) return null
        val context = AndroidUtilities.appContext ?: return null
        return File(context.filesDir, "channels-$userId.json")
    }
}
