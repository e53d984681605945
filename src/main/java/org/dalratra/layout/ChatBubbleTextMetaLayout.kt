/*
 * Placement choices for a bubble's time cluster relative to its text.
 */
package org.dalratra.layout

enum class ChatBubbleTextMetaLayout {
    INLINE,
    LAST_LINE,
    STACKED_BELOW,
}
