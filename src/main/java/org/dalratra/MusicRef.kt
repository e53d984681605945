/*
 * Names one track of a music message by its seed and tracks index.
 */
package org.dalratra

import org.dalratra.model.ChatSeed

data class MusicRef(val seed: ChatSeed, val index: Int)
