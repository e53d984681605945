package org.dalratra.media

/** filename → "Music/<filename>.mp3" in the APK assets. */
object ChatMusicStore {
    /**
     * For example, "intro" → "Music/intro.mp3".
     */
    fun assetPath(name: String) = "Music/$name.mp3"
}
