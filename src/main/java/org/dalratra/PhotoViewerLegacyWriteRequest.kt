/*
 * A function object that hands a Boolean callback to ChatActivity.requestLegacyWrite.
 */
package org.dalratra

/** Adapters forwarding to [ChatActivity.requestLegacyWrite]. */
internal class PhotoViewerLegacyWriteRequest(private val activity: ChatActivity) : (Function1<Boolean, Unit>) -> Unit {
    override fun invoke(callback: ((Boolean) -> Unit)) {
        // The callback is passed on unchanged.
        activity.requestLegacyWrite(callback)
    }
}
