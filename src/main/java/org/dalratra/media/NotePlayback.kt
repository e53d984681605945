package org.dalratra.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas

/**
 * Один открытый видеокружок: сам декодер, привязка к аудио и текущие позиция с
 * громкостью.
 */
class NotePlayback(
    private val context: Context,
    val messageId: String,
    val name: String,
    val file: ChatAnimatedFile,
    var muted: Boolean,
    var positionMs: Int,
    var durationMs: Int
) {
    /**
     * After close, holdSound does nothing, ownsAudio is false, and a second close is ignored.
     */
    private var closed = false

    /** Рисует текущий кадр в Canvas от начала координат. */
    fun draw(canvas: Canvas, width: Int, height: Int): Boolean =
        file.draw(canvas, 0f, 0f, width.toFloat(), height.toFloat())

    /** Копия текущего кадра. */
    fun copyFrame(): Bitmap? = file.copyFrame()

    /** Переназначает, кого декодер просит перерисовать. */
    fun retarget(host: () -> Unit) {
        file.invalidateHost = host
    }

    /** Без зацикливания: конец ролика и позиция каждого кадра передаются менеджеру. */
    fun listen() {
        file.loops = false
        // Both callbacks report under messageId, so the manager can tell which note ended or
        // moved.
        file.onStreamEnded = { VideoNotePlayerManager.clipFinished(messageId) }
        file.onPresented = { pos, duration, _, _ ->
            positionMs = pos
            durationMs = duration
            VideoNotePlayerManager.notePosition(messageId, pos, duration)
        }
    }

    /** Синхронизирует звук кружка с текущим состоянием воспроизведения. */
    fun holdSound(playing: Boolean) {
        if (closed) return
        // Менеджер может снять mute для этого владельца звука.
        if (VideoNotePlayerManager.rejectsLeaveMute("note:$name")) muted = false
        FeedPlaybackAudio.sync(context, "note:$name", name, null, positionMs, playing, muted, playing && !muted)
    }

    /** Запуск или остановка декодера; досмотренный ролик перед запуском перематывается в начало. */
    fun setRunning(playing: Boolean) {
        // This is checked before start, so a finished clip restarts from 0 and the audio sync
        // below gets position 0 with restart set.
        val restart = playing && file.hasReachedEnd
        if (restart) {
            positionMs = 0
            file.seekTo(0)
        }
        if (playing) file.start() else file.stop()
        FeedPlaybackAudio.sync(context, "note:$name", name, null, positionMs, playing, muted, false, restart)
    }

    fun close() {
        if (closed) return
        // The flag is set before release, so a call made during release returns early.
        closed = true
        // Отпускаем звук владельца и декодер.
        FeedPlaybackAudio.release("note:$name")
        file.release()
    }

    fun ownsAudio(ownerKey: String) = !closed && ownerKey == "note:$name"
}
