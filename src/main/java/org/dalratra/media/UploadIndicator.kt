package org.dalratra.media

import java.util.concurrent.ConcurrentHashMap

/** Upload progress of outgoing messages by local id; a null snap clears the entry. */
object UploadIndicator {
    private val snaps = ConcurrentHashMap<Int, UploadSnap>()

    fun put(id: Int, snap: UploadSnap?) {
        if (snap == null) snaps.remove(id) else snaps[id] = snap
    }

    fun get(id: Int): UploadSnap? = snaps[id]
}
