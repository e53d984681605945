package org.dalratra.net

import org.dalratra.model.ChatSeed

object LocalChatBus {
    private val listeners = ArrayList<(String, ChatSeed) -> Boolean>()

    fun listen(listener: (String, ChatSeed) -> Boolean) {
        // A listener is kept only once, and unlisten needs that same lambda instance to remove it.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun unlisten(listener: (String, ChatSeed) -> Boolean) {
        listeners.remove(listener)
    }

    // Returns true as soon as one listener accepts the seed; a throwing listener counts as not accepting.
    fun offer(peerId: String, seed: ChatSeed): Boolean {
        // With nobody listening, the seed is reported as not accepted.
        if (listeners.isEmpty()) return false
        return listeners.any { listener ->
            runCatching { listener(peerId, seed) }.getOrDefault(false)
        }
    }
}
