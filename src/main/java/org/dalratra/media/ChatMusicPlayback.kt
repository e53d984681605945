/*
 * Keeps one chat music queue as a process-wide singleton and plays it through at most one
 * ExoPlayer at a time. Track changes from toggle, playAt, playNext, playPrevious and the
 * end-of-track listener all go through the private play. play resets state, bumps a generation
 * counter, then either resolves a bundled asset at once or downloads a remote URL on a background
 * executor before startPlayer runs on the UI thread. While playing, a repeating ticker copies
 * position, duration and buffered fraction from the player, and every state change is announced as
 * a package-scoped broadcast on ACTION. init must run before shared is read.
 */
package org.dalratra.media

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import org.dalratra.model.ChatMusicFormatting
import org.dalratra.model.ChatMusicTrack
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.util.AndroidUtilities

/**
 * Tap-to-play for chat music tracks on a Media3 ExoPlayer. Bundled tracks play the
 * asset copied into the media cache; remote (http/https) tracks are fetched and
 * disk-cached before playback.
 */
class ChatMusicPlayback private constructor(private val app: Context) {

    var tracks: List<ChatMusicTrack> = emptyList()
        private set
    var index: Int = 0
        private set
    /**
     * Identifies the chat item that owns the queue; isCurrent needs both this and index to match.
     */
    var seedId: Int? = null
        private set
    var isPlaying: Boolean = false
        private set
    /**
     * Seconds, taken from the player's millisecond position divided by 1000.
     */
    var currentTime: Double = 0.0
        private set
    var duration: Double = 0.0
        private set
    private var bufferProgress: Double = 0.0
    var shuffle: Boolean = false
    var repeatTrack: Boolean = false

    private var player: ExoPlayer? = null
    /** Local file currently backing the player (cached remote or bundled asset), for sharing. */
    private var playingFile: File? = null

    /** Local MP3 for share/save — cached remote or bundled asset, never a live stream. */
    fun shareFile(): File? =
        playingFile?.takeIf { it.isFile && it.length() > 0 }

    /** Bumps per new track so a slow network fetch can't resurrect a stopped/skipped player. */
    private var playGeneration = 0
    /**
     * One thread, so remote downloads run one at a time in the order they were submitted.
     */
    private val fetch: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Runs on the UI thread every 80 ms and stops rescheduling itself once isPlaying is false. For
     * example, a bufferedPosition of 45000 ms with a 180 s duration gives a bufferProgress of
     * 0.25.
     */
    private val ticker = object : Runnable {
        override fun run() {
            player?.let {
                currentTime = it.currentPosition / 1000.0
                if (it.duration > 0) duration = it.duration / 1000.0
                val buffered = it.bufferedPosition / 1000.0
                bufferProgress = if (duration > 0) (buffered / duration).coerceIn(0.0, 1.0) else 0.0
            }
            post()
            if (isPlaying) AndroidUtilities.runOnUiThread(this, 80)
        }
    }

    val isPlaylist: Boolean get() = tracks.size > 1
    val currentTrack: ChatMusicTrack? get() = tracks.getOrNull(index)
    /**
     * max avoids dividing by zero: with duration 0 and currentTime 0, this is 0 / 0.001 = 0.
     */
    val progress: Double get() = (currentTime / max(duration, 0.001)).coerceIn(0.0, 1.0)

    /** Buffered fraction of the track, clamped to 0…1. */
    val displayedBufferProgress: Double get() = bufferProgress.coerceIn(0.0, 1.0)
    val durationLabelText: String get() = ChatMusicFormatting.duration(duration)

    fun isCurrent(seedId: Int, index: Int): Boolean =
        this.seedId == seedId && this.index == index && tracks.isNotEmpty()

    fun toggle(seedId: Int, tracks: List<ChatMusicTrack>, index: Int) {
        // Out-of-range indexes are ignored without touching the current state.
        if (tracks.getOrNull(index) == null) return
        // Same track already loaded → play/pause in place; only a different track restarts.
        if (isCurrent(seedId, index)) { togglePlayPause(); return }
        play(seedId, tracks, index)
    }

    fun togglePlayPause() {
        val p = player ?: return
        // Pausing also cancels the ticker. Resuming restarts it, and the ticker keeps itself
        // going.
        if (isPlaying) { p.pause(); isPlaying = false; AndroidUtilities.cancelRunOnUiThread(ticker) }
        else { p.play(); isPlaying = true; AndroidUtilities.runOnUiThread(ticker, 16) }
        post()
    }

    fun playNext() {
        val s = seedId ?: return
        if (tracks.isEmpty()) return
        if (shuffle && tracks.size > 1) {
            play(s, tracks, shuffledNext(index)); return
        }
        // Without shuffle, the last track does not wrap, so nothing happens.
        if (index + 1 < tracks.size) play(s, tracks, index + 1)
    }

    fun playPrevious() {
        // At index 0 there is no previous track, so the call does nothing.
        if (index <= 0) return
        play(seedId ?: return, tracks, index - 1)
    }

    /** Jump to a queue row. Re-selecting the current track only resumes it if paused;
     *  a different track starts playing immediately. */
    fun playAt(index: Int) {
        val s = seedId ?: return
        if (index !in tracks.indices) return
        if (index == this.index) {
            if (!isPlaying) togglePlayPause()
            return
        }
        play(s, tracks, index)
    }

    fun seek(to: Double) {
        val p = player ?: return
        val total = max(duration, 0.001)
        // to is a fraction of the track. With to = 0.5 and duration = 200 s, the player seeks to
        // 100000 ms.
        p.seekTo((to.coerceIn(0.0, 1.0) * total * 1000).toLong())
        currentTime = p.currentPosition / 1000.0
        post()
    }

    /** Skip forward/back by [delta] seconds (clamped to 0…duration). */
    fun seekBySeconds(delta: Double) {
        val total = max(duration, 0.001)
        // Converts back to a fraction. From 190 s of 200 with +15, the time clamps to 200 and
        // gives seek(1.0); from 10 s with −15, it gives seek(0.0).
        seek((currentTime + delta).coerceIn(0.0, total) / total)
    }

    fun stop() {
        // Any fetch callback still waiting now sees a stale generation and does nothing.
        playGeneration++
        AndroidUtilities.cancelRunOnUiThread(ticker)
        player?.release()
        player = null
        playingFile = null
        seedId = null
        tracks = emptyList()
        isPlaying = false
        currentTime = 0.0
        duration = 0.0
        post()
    }

    fun stopIfNeeded() {
        // Acts only while a track is loaded, so an idle instance sends no broadcast.
        if (currentTrack != null) stop()
    }

    private fun play(seedId: Int, tracks: List<ChatMusicTrack>, index: Int) {
        // Voice playback is stopped first, so a voice clip and music do not play together.
        ChatVoicePlayback.shared.stopIfNeeded()
        this.seedId = seedId
        this.tracks = tracks
        this.index = index
        val track = tracks[index]
        // Shows the track's declared length until the player reports its real duration at
        // STATE_READY.
        duration = track.duration
        currentTime = 0.0
        player?.release()
        player = null
        playingFile = null
        isPlaying = false
        // A fresh gate per track: if the user skips while this one is still downloading,
        // the superseded fetch sees a stale generation and never opens a player.
        val gen = ++playGeneration
        // Only an http/https prefix marks a track as remote; any other fileName is treated as a
        // bundled asset name.
        val remote = track.fileName.takeIf {
            it.startsWith("http://") || it.startsWith("https://")
        }
        if (remote != null) {
            post() // surface the loading/bar state while the file downloads
            fetch.execute {
                // Any exception thrown while downloading becomes null, which the UI-thread
                // callback turns into a stopped-state broadcast.
                val uri = runCatching { cachedRemote(remote) }.getOrNull()
                AndroidUtilities.runOnUiThread({
                    if (gen != playGeneration) return@runOnUiThread
                    if (uri == null) { isPlaying = false; post(); return@runOnUiThread }
                    startPlayer(uri, seedId, tracks, index)
                })
            }
        } else {
            val uri = assetFile(
                app,
                ChatMusicStore.assetPath(track.fileName),
                "${track.fileName}.mp3",
                MediaCache.Kind.MUSIC
            ) ?: return
            startPlayer(uri, seedId, tracks, index)
        }
    }

    /**
     * Makes up to 8 random draws to find an index other than from. After that it falls back to the
     * next index, e.g. from 2 of 3 tracks gives (2+1)%3 = 0.
     */
    private fun shuffledNext(from: Int): Int {
        if (tracks.size <= 1) return from
        repeat(8) {
            val next = tracks.indices.random()
            if (next != from) return next
        }
        return (from + 1) % tracks.size
    }

    private fun startPlayer(uri: Uri, seedId: Int, tracks: List<ChatMusicTrack>, index: Int) {
        // Set only when the URI's path names an existing file, which shareFile then checks for
        // non-empty content.
        playingFile = uri.path?.let(::File)?.takeIf { it.isFile }
        val p = ExoPlayer.Builder(app).build()
        player = p
        p.setMediaItem(MediaItem.fromUri(uri))
        p.prepare()
        p.playWhenReady = true
        isPlaying = true
        // The listener captures the seedId, tracks and index of this start, so advancing moves on
        // from the track that ended.
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // On end, the order of checks is repeat, then shuffle, then the next track in
                // order, and otherwise it stops at the last track.
                if (state == Player.STATE_ENDED) {
                    if (repeatTrack) {
                        p.seekTo(0)
                        p.playWhenReady = true
                        isPlaying = true
                        currentTime = 0.0
                        AndroidUtilities.runOnUiThread(ticker, 16)
                        post()
                    } else if (shuffle && tracks.size > 1) {
                        play(seedId, tracks, shuffledNext(index))
                    } else if (index + 1 < tracks.size) {
                        play(seedId, tracks, index + 1)
                    } else {
                        isPlaying = false
                        post()
                    }
                }
                // Replaces the declared duration with the player's own value once it is known.
                if (state == Player.STATE_READY && p.duration > 0) {
                    duration = p.duration / 1000.0
                    post()
                }
            }
        })
        // Cancelling first keeps two ticker loops from running at once after a track change.
        AndroidUtilities.cancelRunOnUiThread(ticker)
        AndroidUtilities.runOnUiThread(ticker, 16)
        post()
    }

    /** Stream a remote chat MP3 once, then keep it in the MUSIC media cache. */
    private fun cachedRemote(url: String): Uri? {
        // The cache file is keyed by the URL. A file over 1024 bytes counts as already downloaded,
        // so no request is made.
        val file = MediaCache.file(app, MediaCache.Kind.MUSIC, url)
        if (file.isFile && file.length() > 1024) return Uri.fromFile(file)

        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.instanceFollowRedirects = true
            // The bearer token is sent only to URLs under the app's own server base.
            if (url.startsWith(ServerApi.BASE)) {
                AccountSession.token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            }
            if (connection.responseCode !in 200..299) return null
            file.parentFile?.mkdirs()
            // Downloads into a .tmp file and renames it afterwards, so the cache path never holds
            // a partly written file.
            val temp = File(file.parentFile, "${file.name}.tmp")
            connection.inputStream.use { input ->
                temp.outputStream().use { output -> input.copyTo(output) }
            }
            // Any older file must go before renameTo, and a failed rename returns null.
            if (file.exists() && !file.delete()) {
                temp.delete()
            }
            if (!temp.renameTo(file)) return null
            return Uri.fromFile(file)
        } finally {
            connection.disconnect()
        }
    }

    private fun post() {
        // setPackage limits the broadcast to this app's own receivers.
        app.sendBroadcast(Intent(ACTION).setPackage(app.packageName))
    }

    companion object {
        const val ACTION = "org.dalratra.MUSIC_PLAYBACK"
        /**
         * Reading this before init throws UninitializedPropertyAccessException.
         */
        lateinit var shared: ChatMusicPlayback
            private set

        fun init(context: Context) {
            // Keeps the application context rather than the caller's, since the instance lives as
            // long as the process.
            shared = ChatMusicPlayback(context.applicationContext)
        }
    }
}
