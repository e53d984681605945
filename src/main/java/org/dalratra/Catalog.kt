package org.dalratra

import org.dalratra.model.ChatSeed

/** Everything saved in this chat that has a renderable target, grouped by kind. */
internal data class Catalog(
    val photos: List<PhotoRef> = emptyList(),
    val music: List<MusicRef> = emptyList(),
    val files: List<ChatSeed> = emptyList(),
    val links: List<LinkRef> = emptyList(),
    val voice: List<ChatSeed> = emptyList(),
)
