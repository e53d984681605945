/*
 * Holds one overlay while it is edited; overlay() copies its current values into a StoryOverlay,
 * and the id set at creation stays the same in every snapshot.
 */
package org.dalratra.channel

import java.util.UUID

/**
 * Одна метка истории с изменяемыми полями. Неизменяемый снимок для отправки
 * получается через [overlay].
 */
class StoryMark(
    val id: String = UUID.randomUUID().toString(),
    var text: String,
    var colorHex: String = "#FFFFFF",
    var fontName: String = "System",
    var fontSize: Float = 28f,
    var x: Float = 0.5f,
    var y: Float = 0.5f,
    var scale: Float = 1f,
    var rotation: Float = 0f,
    var kind: String = "text",
    var pollOptions: List<String> = emptyList(),
    var mentionUserId: String = "",
    var stickerStyle: Int = 0,
) {
    /**
     * Arguments are positional, so their order must match StoryOverlay's constructor.
     */
    fun overlay(): StoryOverlay = StoryOverlay(
        id, text, colorHex, fontName, fontSize, x, y, scale, rotation,
        kind, pollOptions, mentionUserId, stickerStyle,
    )
}
