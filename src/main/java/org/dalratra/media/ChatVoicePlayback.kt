/*
 * Plays one voice note at a time through a single ExoPlayer held by the process-wide shared
 * instance, which init must create before use. toggle either pauses or resumes the loaded clip or
 * starts a new one, and starting one stops music and video notes first. Each state change sends an
 * ACTION broadcast to this app's package, and plate views redraw from the public fields when it
 * arrives. While playing, a ticker copies the position from the player, and playToken lets
 * listeners of replaced players ignore their own events.
 */
package org.dalratra.media

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import java.io.File

import kotlin.math.max

import org.dalratra.util.AndroidUtilities

/** Shared voice-note player. */
class ChatVoicePlayback private constructor(private val app: Context) {
    /**
     * Non-null while a clip is presented; stop clears it.
     */
    var seedId: Int? = null
        private set
    var fileName: String? = null
        private set
    var speed: Float = 1f
        private set
    var currentTime: Double = 0.0
        private set
    var duration: Double = 0.0
        private set
    var isPlaying = false
        private set
    /** seedIds that have been played. */
    val listenedIds = mutableSetOf<Int>()

    var title: String = "Голосовое сообщение"

    val isPresented: Boolean get() = seedId != null
    /**
     * The 0.001 floor avoids division by zero; for example, 3 s of 12 s gives 0.25.
     */
    val progress: Double get() = (currentTime / max(duration, 0.001)).coerceIn(0.0, 1.0)

    var onEnded: ((Int) -> Unit)? = null

    /** True when this seedId's clip is the loaded one. */
    fun isCurrent(seedId: Int): Boolean = this.seedId == seedId && fileName != null
    fun isListened(seedId: Int): Boolean = listenedIds.contains(seedId)

    private var player: ExoPlayer? = null
    /**
     * Incremented by each play; listeners compare their captured token against it to drop events
     * from older players.
     */
    private var playToken = 0
    /**
     * Duration is copied only when the player reports a positive value. The ticker reposts itself
     * every 50 ms while isPlaying, and the chain ends once playback pauses or stops.
     */
    private val ticker = object : Runnable {
        override fun run() {
            val p = player
            if (p != null) {
                currentTime = p.currentPosition / 1000.0
                if (p.duration > 0) duration = p.duration / 1000.0
            }
            postChange()
            if (isPlaying) AndroidUtilities.runOnUiThread(this, 50)
        }
    }

    fun toggle(seedId: Int, fileName: String, duration: Double) {
        if (isCurrent(seedId)) {
            togglePlayPause()
        } else {
            play(seedId, fileName, duration)
        }
    }

    /**
     * Does nothing when no player is loaded.
     */
    fun togglePlayPause() {
        val p = player ?: return
        if (isPlaying) {
            p.pause()
            isPlaying = false
            AndroidUtilities.cancelRunOnUiThread(ticker)
        } else {
            p.play()
            isPlaying = true
            AndroidUtilities.runOnUiThread(ticker, 16)
        }
        postChange()
    }

    fun cycleSpeed() {
        // Steps 1 → 1.5 → 2 → 1, and any other value returns to 1; play applies the speed to each
        // new clip.
        speed = when (speed) {
            1f -> 1.5f
            1.5f -> 2f
            else -> 1f
        }
        player?.setPlaybackSpeed(speed)
        postChange()
    }

    fun seek(to: Double) {
        val p = player ?: return
        val d = max(duration, 0.001)
        // The fraction is clamped before scaling, so 0.5 of an 8 s clip seeks to 4000 ms.
        p.seekTo(((to.coerceIn(0.0, 1.0) * d) * 1000).toLong())
        currentTime = p.currentPosition / 1000.0
        postChange()
    }

    /**
     * Releases the player, resets all playback fields and broadcasts, so every plate returns to
     * its idle state.
     */
    fun stop() {
        AndroidUtilities.cancelRunOnUiThread(ticker)
        player?.release()
        player = null
        seedId = null
        fileName = null
        isPlaying = false
        currentTime = 0.0
        duration = 0.0
        postChange()
    }

    fun stopIfNeeded() {
        if (seedId != null) stop()
    }

    private fun play(seedId: Int, fileName: String, duration: Double) {
        // Mutual exclusion — only one audio track at a time.
        ChatMusicPlayback.shared.stopIfNeeded()
        VideoNotePlayerManager.stop()
        this.seedId = seedId
        this.fileName = fileName
        this.duration = duration
        currentTime = 0.0
        // A clip counts as listened as soon as playback starts, not when it finishes.
        listenedIds += seedId
        VoiceListenStore.notePlayed(seedId)

        val token = ++playToken
        player?.release()
        player = null
        // Web, content and file URIs are parsed as they are, absolute paths become file URIs, and
        // other names resolve through the asset cache. A null result stops playback.
        val uri = when {
            fileName.startsWith("http://") || fileName.startsWith("https://") || fileName.startsWith("content:") -> Uri.parse(fileName)
            fileName.startsWith("file:") -> Uri.parse(fileName)
            fileName.startsWith("/") -> Uri.fromFile(File(fileName))
            else -> assetFile(app, ChatMusicStore.assetPath(fileName), "$fileName.mp3", MediaCache.Kind.VOICE)
        }
        if (uri == null) { stop(); return }
        val p = ExoPlayer.Builder(app).build()
        player = p
        p.setMediaItem(MediaItem.fromUri(uri))
        p.setPlaybackSpeed(speed)
        p.prepare()
        p.playWhenReady = true
        isPlaying = true
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Ignores events from a player that a later play has replaced.
                if (token != playToken || player !== p) return
                if (state == Player.STATE_ENDED) {
                    isPlaying = false
                    // Pinning currentTime to the duration makes progress read 1 at the end.
                    currentTime = this@ChatVoicePlayback.duration
                    val s = seedId
                    postChange()
                    onEnded?.invoke(s)
                    // The stop runs on a later UI pass after onEnded. If onEnded started another
                    // clip, the token no longer matches and that clip is not stopped.
                    AndroidUtilities.runOnUiThread({
                        if (token == playToken && seedId == s) stop()
                    })
                }
            }
        })
        // Cancelling first ensures only one ticker chain runs.
        AndroidUtilities.cancelRunOnUiThread(ticker)
        AndroidUtilities.runOnUiThread(ticker, 16)
        postChange()
    }

    private fun postChange() {
        // Setting the package makes the broadcast explicit to this app, which the not-exported
        // receivers accept.
        app.sendBroadcast(Intent(ACTION).setPackage(app.packageName))
    }

    companion object {
        const val ACTION = "org.dalratra.VOICE_PLAYBACK"

        /**
         * Reading this before init throws UninitializedPropertyAccessException.
         */
        lateinit var shared: ChatVoicePlayback
            private set

        fun init(context: Context) {
            // Holds the application context so the singleton does not keep an Activity alive.
            shared = ChatVoicePlayback(context.applicationContext)
        }
    }
}
