package org.dalratra

/**
 * Same forwarding as PhotoViewerLegacyWriteRequest, kept as a separate type.
 */
internal class VideoViewerLegacyWriteRequest(private val activity: ChatActivity) : (Function1<Boolean, Unit>) -> Unit {
    override fun invoke(callback: ((Boolean) -> Unit)) {
        activity.requestLegacyWrite(callback)
    }
}
