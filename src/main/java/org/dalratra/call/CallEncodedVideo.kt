package org.dalratra.call

/**
 * Una unidad de vídeo codificada, lista para enviar.
 */
class CallEncodedVideo(
    val accessUnit: ByteArray,
    val keyframe: Boolean,
    val frontCamera: Boolean,
    val rotation: Int,
    val width: Int,
    val height: Int,
    val screen: Boolean = false,
)
