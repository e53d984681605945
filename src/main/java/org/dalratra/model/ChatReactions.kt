/*
 * Keeps the reaction state of chat messages. It parses reactor rows from JSON and works out the
 * summary reaction and the avatars to show. It toggles the current user's reaction and merges live
 * or snapshot updates into a ChatSeed. It also tracks which remote reactions have already been
 * shown, in an in-memory cache and in per-user SharedPreferences. The peer fields set by bindPeer
 * and AccountSession's user fill in missing names and avatars, and the cache reloads whenever
 * AccountSession.userId changes.
 */
package org.dalratra.model

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import org.dalratra.net.AccountSession
import org.dalratra.util.AndroidUtilities

object ChatReactions {
  /**
   * These peer fields stay empty until bindPeer is called; display and fill read them.
   */
  var peerId: String = ""
    private set
  var peerName: String = ""
    private set
  var peerAvatar: String = ""
    private set

  fun bindPeer(id: String, name: String, avatar: String) {
    peerId = id
    peerName = name
    peerAvatar = avatar
  }

  /**
   * Only a JSONArray or a parseable JSON array string is accepted; anything else gives an empty
   * list.
   */
  fun decode(value: Any?): List<ChatReactionReactor> {
    val rows = when (value) {
      is JSONArray -> value
      is String -> runCatching { JSONArray(value) }.getOrNull() ?: return emptyList()
      else -> return emptyList()
    }
    return (0 until rows.length()).mapNotNull { index ->
      val row = rows.optJSONObject(index) ?: return@mapNotNull null
      // The userId comes from the first present key of userId, user_id and id; rows lacking a
      // userId or a reaction are dropped.
      val userId = row.text("userId", "user_id", "id")
      val reaction = row.text("reaction")
      if (userId.isEmpty() || reaction.isEmpty()) null else ChatReactionReactor(userId, ChatReactionOption.canonical(reaction), row.text("username"), row.text("avatarUrl", "avatar_url"))
    }
  }

  // Latest reactor's reaction, falling back to the given one; only known emoji reactions are reported.
  fun summary(reaction: String?, reactors: List<ChatReactionReactor>): String? {
    // A blank reaction on the last reactor falls through to the reaction argument; blank in both
    // gives null.
    val latest = reactors.lastOrNull()?.reaction?.takeUnless(String::isBlank) ?: reaction?.takeUnless(String::isBlank) ?: return null
    val canonical = ChatReactionOption.canonical(latest)
    return canonical.takeIf { ChatReactionOption.emoji(it) != null }
  }

  /**
   * A reactor list is cut to MAX_AVATARS before filling. Without a list, a known-emoji summary is
   * attributed to the peer for outgoing messages and to the current user otherwise.
   */
  fun display(seed: ChatSeed): List<ChatReactionReactor> {
    if (seed.reactionReactors.isNotEmpty()) return seed.reactionReactors.take(MAX_AVATARS).map(::fill)
    val reaction = seed.reaction ?: return emptyList()
    ChatReactionOption.emoji(reaction) ?: return emptyList()
    val user = AccountSession.user
    return listOf(
      if (seed.outgoing) {
        ChatReactionReactor(peerId, reaction, peerName, peerAvatar)
      } else {
        ChatReactionReactor(user?.id ?: AccountSession.userId, reaction, user?.username.orEmpty(), user?.avatarUrl.orEmpty())
      }
    )
  }

  /**
   * Because display caps the list, this count never exceeds MAX_AVATARS.
   */
  fun count(seed: ChatSeed): Int = display(seed).size

  fun tapTarget(seed: ChatSeed): String {
    val userId = AccountSession.userId
    seed.reactionReactors.firstOrNull { it.userId == userId }?.reaction?.let { return it }
    // The bare summary reaction is used only when no reactor list exists; otherwise the default is
    // heart.
    if (seed.reactionReactors.isEmpty()) seed.reaction?.let { return it }
    return ChatReactionOption.heart.id
  }

  /**
   * Every entry of the user is removed, and the new one is appended only if it differs from their
   * current reaction. Example: reactors [A:heart, me:like] with toggle "like" gives [A:heart] and
   * reaction heart.
   */
  fun toggleMine(seed: ChatSeed, name: String): ChatSeed {
    val user = AccountSession.user
    val userId = user?.id ?: AccountSession.userId
    val option = ChatReactionOption.canonical(name)
    val reactors = seed.reactionReactors.filterNot { it.userId == userId }.toMutableList()
    val alreadyMine = seed.reactionReactors.any { it.userId == userId && ChatReactionOption.same(it.reaction, option) } ||
      (seed.reactionReactors.isEmpty() && seed.reaction?.let { ChatReactionOption.same(it, option) } == true)
    if (!alreadyMine && userId.isNotEmpty()) {
      reactors.add(ChatReactionReactor(userId, option, user?.username.orEmpty(), user?.avatarUrl.orEmpty()))
    }
    return seed.copy(reaction = reactors.lastOrNull()?.reaction, reactionReactors = reactors)
  }

  // Snapshots replace the reactor list; live updates merge per user, or fall back to a single legacy reaction from fromUserId.
  fun mergeLive(current: ChatSeed, reaction: String?, reactors: List<ChatReactionReactor>, snapshot: Boolean, reactorsProvided: Boolean, fromUserId: String): ChatSeed {
    val canonicalReactors = reactors.map { it.copy(reaction = ChatReactionOption.canonical(it.reaction)) }
    // The branch order matters: a snapshot with provided reactors replaces the list even when it
    // is empty.
    val nextReactors = when {
      snapshot && reactorsProvided -> canonicalReactors
      snapshot && canonicalReactors.isNotEmpty() -> canonicalReactors
      // Each update replaces that user's entry, and a blank reaction just removes the user.
      !snapshot && canonicalReactors.isNotEmpty() -> current.reactionReactors.toMutableList().also { sparse ->
        canonicalReactors.forEach { updated ->
          sparse.removeAll { it.userId == updated.userId }
          if (updated.reaction.isNotBlank()) sparse.add(updated)
        }
      }
      // With no reactor rows, the single reaction is credited to fromUserId, or removes their
      // entry if blank.
      !snapshot && fromUserId.isNotBlank() -> current.reactionReactors.filterNot { it.userId == fromUserId }.toMutableList().also { legacy ->
        reaction?.let(ChatReactionOption::canonical).orEmpty().takeIf(String::isNotEmpty)?.let { legacy.add(ChatReactionReactor(fromUserId, it)) }
      }
      reaction.isNullOrBlank() && snapshot -> emptyList()
      else -> current.reactionReactors
    }
    // With an empty list, the reaction argument still becomes the summary unless this is a
    // provided snapshot. For example, a provided empty snapshot with reaction "like" gives null.
    val effective = if (nextReactors.isNotEmpty() || (!reaction.isNullOrBlank() && !(snapshot && reactorsProvided))) summary(reaction, nextReactors) else null
    return current.copy(reaction = effective, reactionReactors = nextReactors)
  }

  fun mine(seed: ChatSeed): String? =
    seed.reactionReactors.firstOrNull { it.userId == AccountSession.userId }?.reaction

  /**
   * Returns the first id, from serverMessageIds then serverId, that is not blank and has none of
   * the listed prefixes; the id is returned untrimmed.
   */
  fun targetId(seed: ChatSeed): String? =
    (seed.serverMessageIds + seed.serverId).firstOrNull { id ->
      val stable = id.trim()
      stable.isNotEmpty() && !stable.startsWith("seed-") && !stable.startsWith("fwd-") && !stable.startsWith("album-") && !stable.startsWith("picked-")
    }

  fun fill(reactors: List<ChatReactionReactor>): List<ChatReactionReactor> = reactors.map(::fill)

  // Keys are "messageId|userId|reaction", or "messageId|*|reaction" when only a summary reaction is known.
  fun remoteKeys(seed: ChatSeed): Set<String> {
    val selfId = AccountSession.userId
    val messageId = seed.serverId.ifBlank { seed.id.toString() }
    val keys = mutableSetOf<String>()
    seed.reactionReactors.forEach { reactor ->
      val userId = reactor.userId.trim()
      val reaction = reactor.reaction.trim()
      // The current user's own reactions never produce keys.
      if (userId.isNotEmpty() && reaction.isNotEmpty() && userId != selfId) keys += "$messageId|$userId|$reaction"
    }
    // The summary key is added only when no per-user keys exist and the user is not among the
    // reactors.
    if (keys.isEmpty()) {
      val reaction = seed.reaction?.trim().orEmpty()
      val mine = seed.reactionReactors.any { it.userId.trim() == selfId }
      if (reaction.isNotEmpty() && !mine) keys += "$messageId|*|$reaction"
    }
    return keys
  }

  /**
   * Gives the reaction names of keys present after but not before. Example: a new key "m|B|heart"
   * yields ["heart"].
   */
  fun arrived(before: ChatSeed, after: ChatSeed): List<String> {
    val previous = remoteKeys(before)
    val current = remoteKeys(after)
    return current.filterNot(previous::contains)
      .map { it.substringAfterLast('|') }
      .distinct()
  }

  /**
   * These are the remote keys not yet recorded by mark for this user.
   */
  fun unseen(seed: ChatSeed): Set<String> = remoteKeys(seed) - loadShown()
  fun mark(keys: Set<String>) {
    if (keys.isEmpty()) return
    val shown = loadShown().toMutableSet()
    shown += keys
    // Keep the new keys first, then older ones up to the limit.
    if (shown.size > LIMIT) {
      val recent = LinkedHashSet<String>()
      recent += keys
      shown.forEach { if (recent.size < LIMIT) recent += it }
      shown.clear()
      shown += recent
    }
    // loadShown above already set cacheUserId to this user, so the cache stays matched to the
    // stored set.
    cache = shown
    val userId = AccountSession.userId
    // Without an app context, the keys are kept only in memory.
    prefs()?.edit()?.putStringSet(storageKey(userId), shown)?.apply()
  }

  private fun fill(reactor: ChatReactionReactor): ChatReactionReactor {
    // A reactor with both fields set is returned as is; otherwise blanks come from the current
    // user or the bound peer.
    if (reactor.avatarUrl.isNotBlank() && reactor.username.isNotBlank()) return reactor
    val user = AccountSession.user
    if (user != null && reactor.userId.isNotEmpty() && reactor.userId == user.id) {
      return reactor.copy(username = reactor.username.ifBlank { user.username }, avatarUrl = reactor.avatarUrl.ifBlank { user.avatarUrl })
    }
    if (reactor.userId.isNotEmpty() && reactor.userId == peerId) {
      return reactor.copy(username = reactor.username.ifBlank { peerName }, avatarUrl = reactor.avatarUrl.ifBlank { peerAvatar })
    }
    return reactor
  }

  /**
   * The first present, non-null key wins. A nested object or array value yields "" and stops the
   * search, so later keys are not tried.
   */
  private fun JSONObject.text(vararg keys: String): String =
    keys.firstNotNullOfOrNull { key ->
      if (!has(key) || isNull(key)) null else when (val value = get(key)) {
        is String -> value.trim()
        is Number, is Boolean -> value.toString()
        else -> ""
      }
    }.orEmpty()

  private const val LIMIT = 1_600
  const val MAX_AVATARS = 3
  private var cacheUserId: String = ""
  private var cache: Set<String> = emptySet()
  private fun storageKey(userId: String) = "shown.$userId"
  private fun prefs(): SharedPreferences? = AndroidUtilities.appContext?.getSharedPreferences("dalratra.reactions", Context.MODE_PRIVATE)
  private fun loadShown(): Set<String> {
    val userId = AccountSession.userId
    // The cache is reused while the user is unchanged; a new user triggers one SharedPreferences
    // read.
    if (cacheUserId == userId) return cache
    cacheUserId = userId
    return prefs()?.getStringSet(storageKey(userId), emptySet())?.toSet().orEmpty().also { cache = it }
  }
}
