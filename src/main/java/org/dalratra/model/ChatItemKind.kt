/*
 * Enumerates the kinds of chat item, from text and media to calls and files.
 */
package org.dalratra.model

enum class ChatItemKind { TEXT, PHOTO, VIDEO, ALBUM, VIDEO_NOTE, MUSIC, VOICE, STICKER, CALL, FILE }
