/*
 * Pairs a media id with its file URL as a value-compared record.
 */
package org.dalratra.net

data class RegisteredMedia(val id: String, val fileUrl: String)
