package org.dalratra.call

/**
 * A flat, renderable copy of the call engine's state.
 */
data class CallSnapshot(
    val phase: CallPhase = CallPhase.IDLE,
    val peerId: String = "",
    val name: String = "",
    val avatarUrl: String = "",
    val video: Boolean = false,
    val cameraOn: Boolean = false,
    val peerCamera: Boolean = false,
    val remoteCamera: Boolean = false,
    val frontCamera: Boolean = true,
    /** Whether the far end is sharing its screen. */
    val peerScreen: Boolean = false,
    /** Whether *this* device is sharing its screen. */
    val sharing: Boolean = false,
    val hd: Boolean = false,
    /** Whether the back camera is at the wider "0.5×" framing. */
    val backZoomHalf: Boolean = false,
    /** Whether this device has a separate ultra-wide rear camera. */
    val ultraWideAvailable: Boolean = false,
    val muted: Boolean = false,
    /** Whether the call is on the loudspeaker. */
    val speaker: Boolean = false,
    /** Whether the call is carried over a connected Bluetooth device. */
    val bluetooth: Boolean = false,
    val status: String = "",
    /** Millis at which the call connected, or 0 before it has. */
    val connectedAt: Long = 0,
    val level: Int = 3,
    val pathLabel: String = "",
    /** True when media flows device-to-device with no relay leg. */
    val p2p: Boolean = false,
)
