/*
 * Key that pairs a gallery item's numeric id with whether it is a video.
 */
package org.dalratra.chrome

internal data class GalleryAssetKey(val id: Long, val isVideo: Boolean)
