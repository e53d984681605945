package org.dalratra

/**
 * Same forwarding as LegacyWriteRequestA, kept as a separate type.
 */
internal class LegacyWriteRequestB(private val activity: ChatActivity) : (Function1<Boolean, Unit>) -> Unit {
    override fun invoke(callback: ((Boolean) -> Unit)) {
        activity.requestLegacyWrite(callback)
    }
}
