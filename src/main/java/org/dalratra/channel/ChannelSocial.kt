package org.dalratra.channel

import java.util.concurrent.ConcurrentHashMap

/**
 * Локально запомненные лайки и счётчики комментариев постов канала.
 * Пришедшие посты сверяются с этими данными, чтобы не откатывать их.
 * Когда пост совпал с записью, запись забывается.
 */
object ChannelSocial {
    /**
     * A null field means nothing was remembered, and the server value is kept.
     */
    private class Snap {
        var liked: Boolean? = null
        var likeCount: Int? = null
        var commentCount: Int? = null
    }

    private val snaps = ConcurrentHashMap<String, Snap>()

    fun rememberLike(id: String, liked: Boolean, count: Int) {
        if (id.isEmpty()) return
        val snap = snaps.getOrPut(id) { Snap() }
        snap.liked = liked
        snap.likeCount = count
    }

    fun rememberComments(id: String, count: Int) {
        if (id.isEmpty()) return
        snaps.getOrPut(id) { Snap() }.commentCount = count
    }

    fun apply(post: ChannelPost): ChannelPost {
        val snap = snaps[post.id] ?: return post
        val liked = snap.liked ?: post.likedByMe
        val likes = snap.likeCount ?: post.likeCount
        val comments = snap.commentCount ?: post.commentCount
        // Once the server agrees on all three values, the entry is dropped. For example, with 5
        // likes remembered and a post arriving with 5, the entry goes and the post is returned as
        // is. Otherwise the remembered values win.
        if (liked == post.likedByMe && likes == post.likeCount && comments == post.commentCount) {
            snaps.remove(post.id)
            return post
        }
        return post.copy(likedByMe = liked, likeCount = likes, commentCount = comments)
    }
}
