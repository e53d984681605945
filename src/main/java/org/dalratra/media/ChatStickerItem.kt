/*
 * Describes one sticker; picture() returns the bare name when url is blank, else url passed
 * through ServerApi.absolute.
 */
package org.dalratra.media

import org.dalratra.net.ServerApi

data class ChatStickerItem(
    val name: String,
    val fileExtension: String,
    val url: String = "",
    val packId: String = "",
    val stickerId: String = "",
) {
    val fileName: String get() = "$name.$fileExtension"
    fun picture(): String = if (url.isBlank()) name else ServerApi.absolute(url)
}
