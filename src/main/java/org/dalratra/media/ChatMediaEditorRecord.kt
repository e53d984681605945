/*
 * Pairs a picked media item with its edit settings.
 */
package org.dalratra.media

import org.dalratra.model.ChatPickedMedia

data class ChatMediaEditorRecord(
    val original: ChatPickedMedia,
    val state: ChatMediaEditState,
)
