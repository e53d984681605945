package org.dalratra

import org.dalratra.model.ChatSeed

/** A message carrying a link, together with the url found in it. */
internal data class LinkRef(val seed: ChatSeed, val url: String)
