/*
 * Decodes the video track of a chat clip, read from a URI or a cached asset file, with MediaCodec
 * and plays it at an adjustable speed in one of two modes. In software mode, decodeOnce runs on a
 * shared decode thread and turns each YUV output image into an ARGB bitmap. It posts the bitmap to
 * the main thread, where offer queues it in one or two slots, and draw, through presentIfDue,
 * swaps it in once its clock time arrives. In hardware mode, runSurface runs on a private
 * HandlerThread and releases codec buffers straight to the output surface on the same speed-scaled
 * clock, reporting positions through publish. Both modes share seek, end-of-stream and loop
 * handling through consumeSeek, handleEos and resetCodec, and the generation and seekSerial
 * counters let work that was posted earlier detect that it is out of date. Once release has run,
 * start and setOutputSurface return without doing anything.
 */
package org.dalratra.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.RectF
import android.media.Image
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Choreographer
import android.view.Surface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

// Plays a chat video file, either decoding frames into bitmaps drawn by the host or rendering them straight
// onto an output surface.

class ChatAnimatedFile(
    context: Context,
    private val assetName: String?,
    private val uriString: String?,
    private val maxSide: Int,
    private val cacheKind: MediaCache.Kind = MediaCache.Kind.VIDEO,
    private val hardware: Boolean = false,
) {
    /**
     * The application context is what openSource and containerRotation hand to MediaExtractor and
     * MediaMetadataRetriever when reading a URI source.
     */
    private val app = context.applicationContext
    /**
     * The slot fields (next, next2, rendering) and the scheduled flag are only changed from
     * main-thread posts like the ones made through this handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * This is the reusable output array for FeedYuv.toArgb, and it is replaced by whatever
     * non-null array that call returns.
     */
    private var argb: IntArray? = null

    /**
     * Each instance picks one shared decode thread by identity hash. Masking with 0x7fff_ffff
     * clears the sign bit so the modulo can never be negative; with a negative hash and three
     * handlers, the index still lands in 0..2.
     */
    private val handler: Handler = frameHandlers[(System.identityHashCode(this) and 0x7fff_ffff) % frameHandlers.size]

    /**
     * When this is true, offer may hold a second decoded frame in next2, and schedule keeps
     * decoding until both slots are full.
     */
    private val prerender: Boolean = DevicePerformance.isAboveAverage
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val dst = RectF()
    /**
     * While this is set, presentIfDue stops swapping frames, the poke callback stops invalidating,
     * schedule stops once a frame is showing, and the surface loop idles.
     */
    var skipFrameUpdate: Boolean = false

    @Volatile
    var hasReachedEnd: Boolean = false
        private set
    /**
     * seekTo and release bump this token, and an end callback posted by handleEos only fires if
     * the token is still unchanged.
     */
    private var endToken: Int = 0
    /**
     * This flag keeps onStreamEnded to one post per end of stream, until a seek or a loop pass
     * clears it.
     */
    private var endNotified: Boolean = false

    @Volatile
    var loops: Boolean = true

    /**
     * The callback receives position in ms, duration in ms, and the source width and height in
     * display orientation.
     */
    var onPresented: ((Int, Int, Int, Int) -> Unit)? = null
    var onStreamEnded: (() -> Unit)? = null

    val isRunning: Boolean get() = running && !heavyPaused

    /**
     * The result is null before the first frame is presented; otherwise it is an immutable copy of
     * the bitmap on screen, which the host may keep after the slot is recycled.
     */
    fun copyFrame(): Bitmap? = rendering?.bitmap?.copy(
        rendering?.bitmap?.config ?: Bitmap.Config.ARGB_8888,
        false,
    )

    /**
     * The speed is clamped to 0.25–3. Zeroing the anchor makes presentIfDue re-anchor on the next
     * frame, and resetClock makes runSurface do the same on its own clock.
     */
    fun setPlaybackSpeed(speed: Float) {
        playbackSpeed = speed.coerceIn(0.25f, 3f)
        clockAnchorNs = 0L
        lastPresentedUs = -1L
        resetClock = true
    }

    /**
     * Bumping surfaceEpoch makes runSurface reopen the decoder bound to the new surface on its
     * next pass; a loop only starts here if playback is running and not paused.
     */
    fun setOutputSurface(surface: Surface?) {
        if (released) return
        outputSurface = surface
        surfaceEpoch++
        if (surface != null && running && !heavyPaused) startSurfaceLoop()
    }

    // Runs done once the surface loop has let go of the surface, or right away when no loop is active.
    fun clearOutputSurface(done: () -> Unit) {
        // The surface loop sees the null surface, destroys the decoder and then invokes
        // onSurfaceIdle, which is how done is delayed until the codec has let go of the surface.
        outputSurface = null
        surfaceEpoch++
        if (surfaceHandler != null && surfaceLoop) {
            onSurfaceIdle = done
            return
        }
        done()
    }

    /**
     * Starting again after a non-looping end rewinds to 0 first. In software mode this schedules
     * decoding and requests a redraw; in hardware mode nothing plays until an output surface is
     * set.
     */
    fun start() {
        if (released) return
        running = true
        if (hasReachedEnd) {
            hasReachedEnd = false
            seekTo(0)
        }
        FeedHeavyOps.watch(this)
        if (heavyPaused) return
        if (!hardware) {
            schedule()
            poke()
            return
        }
        if (outputSurface != null) startSurfaceLoop()
    }

    fun stop() {
        running = false
    }

    /**
     * The target is stored in microseconds (1500 ms becomes 1_500_000) and picked up by the decode
     * thread through consumeSeek. Queued frames are recycled, and seekSerial is bumped so frames
     * already in flight are dropped in decodeOnce.
     */
    fun seekTo(ms: Int) {
        endToken++
        endNotified = false
        hasReachedEnd = false
        seekUs = ms.coerceAtLeast(0) * 1000L
        clockAnchorNs = 0L
        lastPresentedUs = -1L
        seekSerial++
        recycleSlot(next)
        recycleSlot(next2)
        next = null
        next2 = null
        resetClock = true
        if (!hardware && running && !heavyPaused) schedule()
    }

    /**
     * Bumping generation stops every posted decodeOnce and the runSurface loop at their next
     * check. The slot bitmaps are recycled after the wait, whether or not the loop finished.
     */
    fun release() {
        generation++
        val gen = generation
        released = true
        running = false
        endToken++
        onStreamEnded = null
        scheduled = false
        FeedHeavyOps.forget(this)
        outputSurface = null
        surfaceEpoch++
        val latch = CountDownLatch(1)
        // Only a running surface loop needs waiting on; it counts the latch down from
        // onSurfaceIdle when it drops the decoder.
        if (hardware && surfaceLoop) {
            onSurfaceIdle = { latch.countDown() }
        } else {
            latch.countDown()
        }
        if (!hardware) {
            // Teardown is posted to the decode thread so it runs after any decodeOnce already
            // queued there, and the generation check skips it if another release followed.
            handler.post { if (gen == generation) destroyDecoder() }
        }
        // Give the surface loop a short moment to drop the decoder.
        if (hardware) latch.await(80L, TimeUnit.MILLISECONDS)
        surfaceThread?.quitSafely()
        onRotation = null
        recycleSlot(rendering)
        recycleSlot(next)
        recycleSlot(next2)
        rendering = null
        next = null
        next2 = null
        spare.getAndSet(null)?.recycle()
        invalidateHost = null
        onPresented = null
    }

    /**
     * This holds one reusable bitmap, passed between the main thread (giveSpare) and the decode
     * thread (takeSpare), so the handoff is atomic.
     */
    private val spare = AtomicReference<Bitmap?>(null)

    /**
     * setPlaybackSpeed and seekTo set this flag, and runSurface consumes it by re-anchoring its
     * clock.
     */
    @Volatile private var resetClock = false

    /**
     * Together, clockAnchorNs and clockAnchorUs pin a wall-clock instant to a media position for
     * the software path; an anchor of 0 means unanchored.
     */
    private var clockAnchorNs = 0L
    private var clockAnchorUs = 0L

    /**
     * This is the position of the last swapped-in frame, used to spot a backward jump when
     * playback loops.
     */
    private var lastPresentedUs = -1L

    @Volatile private var playbackSpeed = 1f

    @Volatile private var scheduled = false
    @Volatile private var released = false
    @Volatile private var running = false
    @Volatile private var heavyPaused = false
    @Volatile private var failed = false
    @Volatile private var surfaceLoop = false

    @Volatile private var generation = 0

    /**
     * seekTo and discardQueuedFrames bump this counter, and decodeOnce compares it before and
     * after decoding to drop frames from before a seek.
     */
    @Volatile private var seekSerial = 0

    /**
     * A value of -1 means no seek is pending.
     */
    @Volatile private var seekUs = -1L

    /**
     * Output frames that land more than 20 ms before this target are released without being shown;
     * -1 turns the filter off.
     */
    private var pendingSeekFloorUs = -1L

    @Volatile private var outputSurface: Surface? = null

    @Volatile private var surfaceEpoch = 0
    private var surfaceThread: HandlerThread? = null
    private var surfaceHandler: Handler? = null
    private var onSurfaceIdle: (() -> Unit)? = null

    private var extractor: MediaExtractor? = null
    private var decoder: MediaCodec? = null
    /**
     * This stays false until openDecoder finishes configuring, and destroyDecoder clears it.
     */
    private var decoderReady = false
    /**
     * feedInput sets this once the extractor runs dry, and no more samples are queued until a
     * reset or reopen.
     */
    private var inputEos = false
    /**
     * This offset is subtracted from every presentation time. It is only nonzero when the first
     * sample starts after 0.5 s.
     */
    private var timeOriginUs = 0L
    private var durationUs = 0L
    private var rotation = 0
    /**
     * outW and outH give the bitmap size after rotation; yuvW and yuvH give the same size before
     * rotation, which is the size the converter produces.
     */
    private var outW = 0
    private var outH = 0
    private var yuvW = 0
    private var yuvH = 0

    /**
     * This is the display-oriented source size reported to onPresented.
     */
    private var decodedSourceW = 0
    private var decodedSourceH = 0
    /**
     * The plane arrays are reused between frames while the buffer sizes stay the same.
     */
    private var yPlane = ByteArray(0)
    private var uPlane = ByteArray(0)
    private var vPlane = ByteArray(0)
    /**
     * This holds the previous frame's local position, used to measure the gap between frames.
     */
    private var lastLocalUs = -1L

    /**
     * The frame interval estimate starts at 30 fps and is refined from the file's frame rate and
     * the measured gaps.
     */
    private var minFrameUs = 33_333L

    @Volatile private var frameIntervalNs = 33_000_000L

    private var emptyImages = 0

    /**
     * Each Slot is owned by exactly one of next, next2 or rendering, and its bitmap is recycled or
     * handed to spare when dropped.
     */
    private class Slot(
        val bitmap: Bitmap,
        val positionMs: Int,
        val positionUs: Long,
        val durationMs: Int,
        val sourceW: Int,
        val sourceH: Int,
    )

    /**
     * A Presented frame is built on the decode thread and handed to offer on the main thread.
     */
    private class Presented(
        val bitmap: Bitmap,
        val positionMs: Int,
        val positionUs: Long,
        val durationMs: Int,
        val sourceW: Int,
        val sourceH: Int,
        val intervalNs: Long,
    )

    /**
     * next is the frame due next, and next2 is the one after it (only filled when prerender is
     * on). rendering is what draw shows.
     */
    private var next: Slot? = null
    private var next2: Slot? = null
    private var rendering: Slot? = null
    var onRotation: ((Int) -> Unit)? = null

    var invalidateHost: (() -> Unit)? = null

    private var pokePosted = false

    /**
     * The flag is cleared first so the next draw or offer can post a new callback.
     */
    private val pokeCallback = Choreographer.FrameCallback {
        pokePosted = false
        if (running && !skipFrameUpdate && !heavyPaused && !released) invalidateHost?.invoke()
    }

    /**
     * At most one frame callback is pending at a time, so several offers within one frame cause
     * only a single invalidation.
     */
    private fun poke() {
        if (pokePosted || invalidateHost == null || released) return
        pokePosted = true
        Choreographer.getInstance().postFrameCallback(pokeCallback)
    }

    /**
     * If no slot is free, the frame is dropped and its bitmap goes to spare so that its memory is
     * reused.
     */
    private fun offer(f: Presented) {
        // Values are clamped to 8–100 ms; 16_666_000 stays as it is, and 5_000_000 becomes
        // 8_000_000.
        frameIntervalNs = f.intervalNs.coerceIn(8_000_000L, 100_000_000L)
        val slot = Slot(f.bitmap, f.positionMs, f.positionUs, f.durationMs, f.sourceW, f.sourceH)
        when {
            next == null -> next = slot

            prerender && next2 == null -> next2 = slot

            else -> {
                giveSpare(f.bitmap)
            }
        }
        poke()
    }

    /**
     * The previous spare is recycled unless it is the same bitmap.
     */
    private fun giveSpare(bm: Bitmap) {
        val old = spare.getAndSet(bm)
        if (old != null && old !== bm) old.recycle()
    }

    private fun recycleSlot(s: Slot?) {
        s?.bitmap?.recycle()
    }

    /**
     * The frame is drawn center-cropped: scaling by the larger ratio makes the bitmap cover the
     * box, and the clip trims the overflow. For a 320x180 frame in a 100x100 box, the scale is
     * 0.556, the frame is drawn at 177.8x100 and shifted 38.9 left. Returns false until a frame
     * has been presented.
     */
    fun draw(canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float): Boolean {
        presentIfDue()
        val cur = rendering ?: return false
        val bm = cur.bitmap
        // Clamping to 1 keeps an empty box from producing a zero scale.
        val boxW = (right - left).coerceAtLeast(1f)
        val boxH = (bottom - top).coerceAtLeast(1f)
        val scale = maxOf(boxW / bm.width, boxH / bm.height)
        val dw = bm.width * scale
        val dh = bm.height * scale
        val dl = left + (boxW - dw) / 2f
        val dt = top + (boxH - dh) / 2f
        dst.set(dl, dt, dl + dw, dt + dh)
        canvas.save()
        canvas.clipRect(left, top, right, bottom)
        canvas.drawBitmap(bm, null, dst, paint)
        canvas.restore()

        if (running && !skipFrameUpdate && !heavyPaused) {
            poke()
        }
        return true
    }

    /**
     * This only sets the flag; the decode and surface loops notice it at their next check.
     */
    internal fun onHeavyPaused() {
        heavyPaused = true
    }

    internal fun onHeavyResumed() {
        heavyPaused = false
        if (!running || released) return
        if (hardware) {
            if (outputSurface != null) startSurfaceLoop()
        } else {
            schedule()
            poke()
        }
    }

    /**
     * The clock is anchored on the first frame, or when next is more than 80 ms behind the last
     * shown frame, as after a loop. Due time is anchor + media delta / speed: with the anchor at 0
     * us, next at 66_000 us and speed 2, the frame is due 33 ms after the anchor. A frame is
     * accepted up to 1 ms early.
     */
    private fun presentIfDue() {
        if (!running || skipFrameUpdate || heavyPaused) return
        val nowNs = System.nanoTime()
        val speed = playbackSpeed.coerceAtLeast(0.25f)
        val n = next ?: return
        if (clockAnchorNs == 0L || (lastPresentedUs >= 0L && n.positionUs + 80_000L < lastPresentedUs)) {
            clockAnchorNs = nowNs
            clockAnchorUs = n.positionUs
        }
        val dueNs = clockAnchorNs + ((n.positionUs - clockAnchorUs) * 1000.0 / speed).toLong()
        if (nowNs + 1_000_000L < dueNs) return
        val prev = rendering
        rendering = n
        next = next2
        next2 = null
        lastPresentedUs = n.positionUs
        // The outgoing bitmap becomes the spare, which the decode thread fills next.
        if (prev != null) giveSpare(prev.bitmap)
        onPresented?.invoke(n.positionMs, n.durationMs, n.sourceW, n.sourceH)
        schedule()
    }

    /**
     * The scheduled flag keeps at most one decode chain in flight. Decoding stops when next is
     * filled and either prerender is off or next2 is filled too.
     */
    private fun schedule() {
        if (scheduled || released || failed || !running || heavyPaused) return

        // While updates are skipped, one frame on screen is enough.
        if (skipFrameUpdate && rendering != null) return

        if (next != null && (!prerender || next2 != null)) return
        scheduled = true
        val gen = generation
        handler.post { decodeOnce(gen) }
    }

    /**
     * This runs on the decode thread. An exception destroys the decoder, and three failures in a
     * row mark the player failed. A null frame is retried right away on the same thread while
     * still valid; otherwise scheduled is cleared on the main thread.
     */
    private fun decodeOnce(gen: Int) {
        if (gen != generation || released) return
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_VIDEO)
        // The seek serial is captured before decoding, so a frame decoded across a seek can be
        // recognized and dropped.
        val token = seekSerial
        var frame: Presented? = null
        try {
            if (!failed && ensureDecoder()) frame = pullOneFrame()
        } catch (_: Exception) {
            destroyDecoder()
            if (++loopRecoveries >= 3) failed = true
        }
        if (frame == null) {
            if (!failed && running && !heavyPaused && !released && gen == generation && token == seekSerial) {
                handler.post { decodeOnce(gen) }
            } else {
                main.post {
                    scheduled = false
                    if (!released && running && !heavyPaused) schedule()
                }
            }
            return
        }
        // scheduled is only cleared on the main thread, which keeps schedule from starting a
        // second chain.
        main.post {
            scheduled = false
            if (gen == generation && !released && token == seekSerial) {
                offer(frame)
                if (!failed && running && !heavyPaused) {
                    schedule()
                }
            } else {
                // A stale frame is not queued, so its bitmap is recycled here.
                frame.bitmap.recycle()
                if (!released && running && !heavyPaused) schedule()
            }
        }
    }

    // Without an output surface the decoder hands out images that are converted into bitmaps.
    private fun ensureDecoder(): Boolean = openDecoder(null, byPull = true)

    /**
     * The open decoder is reused when it is ready and bound to the same surface (null for the pull
     * path). Only the pull path (byPull) sets failed on errors; the surface path just returns
     * false.
     */
    private fun openDecoder(surface: android.view.Surface?, byPull: Boolean): Boolean {
        if (failed && byPull) return false
        if (decoderReady && decoder != null && extractor != null && boundSurface === surface) return true
        destroyDecoder()
        val ex = MediaExtractor().also { extractor = it }
        if (!openSource(ex)) {
            destroyDecoder()
            if (byPull) failed = true
            return false
        }
        val track = selectVideo(ex)
        if (track == null) {
            destroyDecoder()
            if (byPull) failed = true
            return false
        }
        ex.selectTrack(track)

        val fmt = ex.getTrackFormat(track)
        val mime = fmt.getString(MediaFormat.KEY_MIME)
        if (mime == null) {
            destroyDecoder()
            if (byPull) failed = true
            return false
        }
        val start = ex.sampleTime
        // A first sample at 2_000_000 us shifts all times by 2 s, while one at 40_000 us is
        // treated as starting at 0.
        timeOriginUs = if (start > 500_000L) start else 0L
        val trackDur = durationUs(fmt)
        // With a track duration of 10_000_000 and an origin of 2_000_000, durationUs becomes
        // 8_000_000.
        durationUs = if (timeOriginUs > 0L && trackDur > timeOriginUs) trackDur - timeOriginUs else trackDur
        lastLocalUs = -1L
        val rawW = fmt.getInteger(MediaFormat.KEY_WIDTH).coerceAtLeast(1)
        val rawH = fmt.getInteger(MediaFormat.KEY_HEIGHT).coerceAtLeast(1)

        rotation = rotationDegrees(fmt)
        // For 90 or 270 degrees, the displayed width and height are the raw height and width.
        val dispW = if (rotation == 90 || rotation == 270) rawH else rawW
        val dispH = if (rotation == 90 || rotation == 270) rawW else rawH
        decodedSourceW = dispW
        decodedSourceH = dispH
        // A 1920x1080 source with maxSide 720 gives a scale of 0.375, so 720x405, rounded down to
        // even as 720x404.
        val (ow, oh) = fittedSize(dispW, dispH, maxSide.coerceIn(2, 1080))
        outW = ow
        outH = oh
        // Decoder output is in raw orientation and orient rotates it afterwards, so the conversion
        // size swaps back; an output of 404x720 at 90 degrees converts at 720x404.
        if (rotation == 90 || rotation == 270) {
            yuvW = outH
            yuvH = outW
        } else {
            yuvW = outW
            yuvH = outH
        }
        minFrameUs = frameIntervalUs(fmt)
        runCatching { fmt.setInteger(MediaFormat.KEY_PRIORITY, 0) }

        // The high operating rate only goes to the pull path, which decodes ahead of display
        // instead of at playback speed.
        if (surface == null) runCatching { fmt.setInteger(MediaFormat.KEY_OPERATING_RATE, 32767) }
        val codec = MediaCodec.createDecoderByType(mime)
        decoder = codec
        try {
            codec.configure(fmt, surface, null, 0)
            codec.start()
        } catch (_: Exception) {
            destroyDecoder()
            if (byPull) failed = true
            return false
        }
        boundSurface = surface
        inputEos = false
        emptyImages = 0
        decoderReady = true
        val rot = rotation
        // The rotation is posted to the main thread for onRotation, and the post is skipped once
        // released.
        main.post { if (!released) onRotation?.invoke(rot) }
        return true
    }

    private var boundSurface: android.view.Surface? = null

    /**
     * The HandlerThread is created once and then reused. The finally block runs on every exit from
     * runSurface: it destroys the decoder, clears surfaceLoop, fires onSurfaceIdle once, and quits
     * the thread if released.
     */
    private fun startSurfaceLoop() {
        if (released || surfaceLoop) return
        surfaceLoop = true
        val thread = surfaceThread ?: HandlerThread("note-hw", android.os.Process.THREAD_PRIORITY_VIDEO)
            .also { it.start(); surfaceThread = it; surfaceHandler = Handler(it.looper) }
        val gen = generation
        surfaceHandler?.post {
            try {
                runSurface(gen)
            } finally {
                destroyDecoder()
                surfaceLoop = false
                // The callback is cleared before it is invoked, so it runs once.
                onSurfaceIdle?.also { onSurfaceIdle = null }?.invoke()
                if (released) thread.quitSafely()
            }
        }
    }

    /**
     * This loop runs on the surface thread. The decoder is reopened whenever surfaceEpoch changed,
     * it is not ready, or it is bound to another surface; if that fails, the loop posts schedule
     * to the main thread and exits.
     */
    private fun runSurface(gen: Int) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_VIDEO)
        val info = MediaCodec.BufferInfo()
        var pending = -1
        var epoch = -1
        var clockNs = 0L
        var clockUs = 0L
        var lastUs = -1L
        while (gen == generation && !released) {
            val surf = outputSurface
            if (surf != null && running && !heavyPaused && !skipFrameUpdate) {
                try {
                    if (epoch != surfaceEpoch || !decoderReady || boundSurface !== surf) {
                        if (!openDecoder(surf, byPull = false)) {
                            main.post { if (!released && running) schedule() }
                            return
                        }
                        epoch = surfaceEpoch
                        clockNs = 0L
                        pending = -1
                        lastUs = -1L
                    }
                    val codec = decoder ?: return
                    val ex = extractor ?: return

                    // If consumeSeek tore the decoder down, setting epoch to -1 forces a reopen on
                    // the next pass, and seekUs stays set, so the seek is retried unless failed
                    // was set.
                    if (seekUs >= 0L) {
                        consumeSeek(codec, ex)

                        if (decoder == null) {
                            pending = -1
                            epoch = -1
                            continue
                        }
                        clockNs = 0L
                        pending = -1
                        lastUs = -1L
                    }
                    if (resetClock) {
                        clockNs = 0L
                        resetClock = false
                    }

                    feedInput(codec, ex)
                    // pending holds a dequeued output buffer across passes until its due time, and
                    // no new buffer is dequeued while one is waiting.
                    if (pending < 0) {
                        val out = codec.dequeueOutputBuffer(info, 4_000L)
                        if (out >= 0) {
                            if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                codec.releaseOutputBuffer(out, false)
                                pendingSeekFloorUs = -1L
                                handleEos(codec, ex)
                                // handleEos may have torn the decoder down; force a reopen then.
                                if (decoder == null) epoch = -1
                                clockNs = 0L
                                pending = -1
                                lastUs = -1L
                                continue
                            }

                            val floor = pendingSeekFloorUs
                            // With a target of 5_000_000, a frame at 4_970_000 (4_990_000 after
                            // the 20 ms margin, still below target) is dropped, while one at
                            // 4_985_000 is kept.
                            if (floor >= 0L && info.presentationTimeUs + 20_000L < floor) {
                                codec.releaseOutputBuffer(out, false)
                                continue
                            }
                            pendingSeekFloorUs = -1L
                            pending = out
                        }
                    }
                    if (pending < 0) continue
                    val localUs = (info.presentationTimeUs - timeOriginUs).coerceAtLeast(0L)
                    val nowNs = System.nanoTime()
                    val speed = playbackSpeed.coerceAtLeast(0.25f)
                    // The anchor and re-anchor rule is the same as in presentIfDue, applied to a
                    // clock kept local to this loop.
                    if (clockNs == 0L || (lastUs >= 0L && localUs + 80_000L < lastUs)) {
                        clockUs = localUs
                        clockNs = nowNs
                    }
                    val dueNs = clockNs + ((localUs - clockUs) * 1000.0 / speed).toLong()
                    val slack = dueNs - nowNs
                    // When the frame is more than 0.5 ms early, the loop sleeps in steps of 1–6 ms
                    // and checks again; a slack of 20 ms sleeps 6 ms.
                    if (slack > 500_000L) {
                        sleepQuiet((slack / 1_000_000L).coerceIn(1L, 6L))
                        continue
                    }
                    codec.releaseOutputBuffer(pending, true)
                    pending = -1
                    // A rendered frame resets the restart and recovery counters.
                    noteDecodedFrame()
                    publish(localUs)
                    lastUs = localUs
                } catch (_: Exception) {
                    main.post { if (!released && running) schedule() }
                    break
                }
            } else {
                // With no surface, the loop frees the decoder and fires onSurfaceIdle, which is
                // what clearOutputSurface and release wait for.
                if (surf == null && (decoder != null || onSurfaceIdle != null)) {
                    try {
                        destroyDecoder()
                        onSurfaceIdle?.also { onSurfaceIdle = null }?.invoke()
                        pending = -1
                        epoch = -1
                    } catch (_: Exception) {
                        break
                    }
                }
                try {
                    if (gen != generation || released) break

                    sleepQuiet(16L)
                } catch (_: Exception) {
                    break
                }
            }
        }
        // A buffer still held when the loop exits is given back without being rendered.
        if (pending >= 0) runCatching { decoder?.releaseOutputBuffer(pending, false) }
    }

    /**
     * Only one post is outstanding at a time, and it delivers the latest position and duration
     * written by publish.
     */
    private var publishPosted = false
    private var publishPosition = 0
    private var publishDuration = 0

    private fun publish(localUs: Long) {
        publishPosition = (localUs / 1000L).toInt()
        publishDuration = (durationUs / 1000L).toInt().coerceAtLeast(0)
        if (publishPosted) return
        publishPosted = true
        main.post {
            publishPosted = false
            if (!released) onPresented?.invoke(publishPosition, publishDuration, decodedSourceW, decodedSourceH)
        }
    }

    /**
     * The interrupt flag is restored so the caller can still see it.
     */
    private fun sleepQuiet(millis: Long) {
        try {
            Thread.sleep(millis)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    /**
     * This makes up to 16 dequeue attempts, each with a 12 ms timeout. It returns null on a
     * timeout, at end of stream, or when a seek destroyed the decoder; only frames dropped by the
     * seek floor continue the loop.
     */
    private fun pullOneFrame(): Presented? {
        val ex = extractor ?: return null
        val codec = decoder ?: return null

        repeat(16) {
            if (seekUs >= 0L) {
                consumeSeek(codec, ex)

                if (decoder == null) return null
            }
            feedInput(codec, ex)
            val info = MediaCodec.BufferInfo()
            val out = codec.dequeueOutputBuffer(info, 12_000L)
            if (out < 0) return null
            if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                codec.releaseOutputBuffer(out, false)
                pendingSeekFloorUs = -1L
                handleEos(codec, ex)
                return null
            }

            var frame: Presented? = null
            val floor = pendingSeekFloorUs
            if (floor < 0L || info.presentationTimeUs + 20_000L >= floor) {
                pendingSeekFloorUs = -1L
                val image = codec.getOutputImage(out)
                if (image != null) {
                    emptyImages = 0
                    frame = decodePresented(image, info, codec, out)
                } else {
                    codec.releaseOutputBuffer(out, false)
                    // More than 45 null images in a row end decoding for good.
                    if (++emptyImages > 45) {
                        destroyDecoder()
                        failed = true
                    }
                }
                return frame
            }
            codec.releaseOutputBuffer(out, false)
        }
        return null
    }

    /**
     * The frame gap updates the interval estimate when it is 8–80 ms: a 41_708 us gap from a 24
     * fps clip is kept. The image and buffer are released before the bitmap is filled, even when
     * conversion failed and null is returned.
     */
    private fun decodePresented(image: Image, info: MediaCodec.BufferInfo, codec: MediaCodec, out: Int): Presented? {
        val pixels = try {
            toSoftwarePixels(image, yuvW, yuvH)?.let { orient(it, yuvW, yuvH, rotation) }
        } catch (_: Exception) {
            null
        }
        val localUs = (info.presentationTimeUs - timeOriginUs).coerceAtLeast(0L)
        if (lastLocalUs >= 0L) {
            val gap = localUs - lastLocalUs
            if (gap in 8_000L..80_000L) minFrameUs = gap
        }
        lastLocalUs = localUs
        val positionMs = (localUs / 1000L).toInt()
        val duration = (durationUs / 1000L).toInt().coerceAtLeast(0)
        image.close()
        codec.releaseOutputBuffer(out, false)
        if (pixels == null) return null
        noteDecodedFrame()

        val bmp = takeSpare(outW, outH)
        bmp.setPixels(pixels, 0, outW, 0, 0, outW, outH)
        return Presented(
            bitmap = bmp,
            positionMs = positionMs,
            positionUs = localUs,
            durationMs = duration,
            sourceW = decodedSourceW,
            sourceH = decodedSourceH,
            intervalNs = minFrameUs * 1000L,
        )
    }

    /**
     * A spare of the wrong size is recycled and a new bitmap is created.
     */
    private fun takeSpare(w: Int, h: Int): Bitmap {
        val cached = spare.getAndSet(null)
        if (cached != null && cached.width == w && cached.height == h) return cached
        cached?.recycle()
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    }

    /**
     * Each release step runs separately, so one throwing does not skip the rest; calling this with
     * nothing open only resets the flags.
     */
    private fun destroyDecoder() {
        decoderReady = false
        runCatching { decoder?.stop() }
        runCatching { decoder?.release() }
        runCatching { extractor?.release() }
        decoder = null
        extractor = null
        boundSurface = null
        inputEos = false
        lastLocalUs = -1L
    }

    /**
     * This only accepts YUV_420_888 images with at least two planes. Passing the crop rect makes
     * the conversion read only the visible area into an outW x outH array.
     */
    private fun toSoftwarePixels(image: Image, outW: Int, outH: Int): IntArray? {
        if (image.format != ImageFormat.YUV_420_888 || image.planes.size < 2) return null
        val c = image.cropRect
        val py = image.planes[0]
        val pu = image.planes[1]
        val pv = if (image.planes.size >= 3) image.planes[2] else image.planes[1]
        yPlane = readBytes(py, yPlane)
        uPlane = readBytes(pu, uPlane)
        // With only two planes the chroma samples are interleaved in the second one.
        val interleaved = image.planes.size < 3
        if (!interleaved) vPlane = readBytes(pv, vPlane)
        return FeedYuv.toArgb(
            yPlane, py.rowStride, py.pixelStride.coerceAtLeast(1),
            uPlane, pu.rowStride, pu.pixelStride.coerceAtLeast(1),
            if (interleaved) uPlane else vPlane,
            pv.rowStride,
            pv.pixelStride.coerceAtLeast(1),
            interleaved,
            c.left, c.top, c.width().coerceAtLeast(1), c.height().coerceAtLeast(1),
            outW, outH, argb,
        ).also { if (it != null) argb = it }
    }

    /**
     * The whole plane buffer is copied from its start, and the array is reused only on an exact
     * size match.
     */
    private fun readBytes(plane: Image.Plane, reuse: ByteArray): ByteArray {
        val buf = plane.buffer
        buf.rewind()
        val size = buf.remaining()
        val out = if (reuse.size == size) reuse else ByteArray(size)
        buf.get(out, 0, size)
        return out
    }

    /**
     * This buffer is shared by every orient call and may be larger than the current frame.
     */
    private var turned: IntArray? = null

    /**
     * 90 rotates clockwise: output (x, y) takes source row srcH-1-x, column y, so the top-left of
     * the output is the bottom-left of the source. 270 takes row x, column srcW-1-y. 180 reverses
     * the array. A rotated result is the shared turned array.
     */
    private fun orient(src: IntArray, srcW: Int, srcH: Int, deg: Int): IntArray {
        if (deg == 0) return src
        val outW = if (deg == 180) srcW else srcH
        val outH = if (deg == 180) srcH else srcW
        val dst = turned?.takeIf { it.size >= outW * outH } ?: IntArray(outW * outH).also { turned = it }
        when (deg) {
            90 -> {
                for (y in 0 until outH) {
                    val row = y * outW
                    for (x in 0 until outW) dst[row + x] = src[(srcH - 1 - x) * srcW + y]
                }
            }

            270 -> {
                for (y in 0 until outH) {
                    val row = y * outW
                    val sx = srcW - 1 - y
                    for (x in 0 until outW) dst[row + x] = src[x * srcW + sx]
                }
            }

            else -> {
                val last = srcW * srcH - 1
                for (i in 0..last) dst[i] = src[last - i]
            }
        }
        return dst
    }

    /**
     * The key value is normalized first, so -90 becomes 270; a missing key or any other angle
     * falls back to the container metadata.
     */
    private fun rotationDegrees(fmt: MediaFormat): Int {
        if (fmt.containsKey(MediaFormat.KEY_ROTATION)) {
            val deg = ((fmt.getInteger(MediaFormat.KEY_ROTATION) % 360) + 360) % 360
            if (deg == 90 || deg == 180 || deg == 270) return deg
        }
        return containerRotation()
    }

    /**
     * Results, including 0, are cached per URI or asset name across instances; a failed read
     * returns 0 without caching.
     */
    private fun containerRotation(): Int {
        val key = uriString?.takeIf { it.isNotBlank() } ?: assetName
        key?.let { rotationCache[it]?.let { hit -> return hit } }
        val mmr = MediaMetadataRetriever()
        return try {
            when {
                !uriString.isNullOrBlank() -> mmr.setDataSource(app, Uri.parse(uriString))

                assetName != null -> {
                    val file = ChatVideoStore.cachedFile(app, assetName, cacheKind) ?: return 0
                    mmr.setDataSource(file.absolutePath)
                }

                else -> return 0
            }
            val deg = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?.toIntOrNull() ?: 0
            val rot = (((deg % 360) + 360) % 360).takeIf { it == 90 || it == 180 || it == 270 } ?: 0
            key?.let { k -> rotationCache[k] = rot }
            rot
        } catch (_: Exception) {
            0
        } finally {
            runCatching { mmr.release() }
        }
    }

    private fun durationUs(fmt: MediaFormat): Long =
        if (fmt.containsKey(MediaFormat.KEY_DURATION)) fmt.getLong(MediaFormat.KEY_DURATION) else 0L

    // Scale the video down to fit a maxSide cap; never upscale past the source.
    private fun fittedSize(srcW: Int, srcH: Int, maxSide: Int): Pair<Int, Int> {
        // The cap is clamped to 2–1080 again here, and the and 1.inv() below rounds each side down
        // to an even number, at least 2.
        val side = maxSide.coerceIn(2, 1080)
        val longest = maxOf(srcW, srcH).coerceAtLeast(1)
        val scale = if (longest <= side) 1f else side.toFloat() / longest
        val w = (srcW * scale).toInt().coerceAtLeast(2) and 1.inv()
        val h = (srcH * scale).toInt().coerceAtLeast(2) and 1.inv()
        return w to h
    }

    // Seek to the pending position: flush and reposition, and arm pendingSeekFloorUs so the pull loops drop
    // the frames decoded before the target.
    private fun consumeSeek(codec: MediaCodec, ex: MediaExtractor): Boolean {
        if (seekUs < 0L) return false
        val target = seekUs
        seekUs = -1L
        pendingSeekFloorUs = target
        // If the reset fails, the decoder is destroyed and the target put back, so the seek is
        // retried on a fresh decoder, until the third failure in a row.
        if (!resetCodec(codec, ex, target)) {
            destroyDecoder()

            if (++loopRecoveries >= 3) {
                failed = true
                return false
            }
            seekUs = target
            return false
        }

        // If end of stream arrives before any frame decodes, handleEos uses this target to seek
        // again on a fresh decoder.
        pendingRestartUs = target
        return true
    }

    private var pendingRestartUs = -1L

    /**
     * The codec is flushed, then start is attempted and an IllegalStateException from it is
     * ignored. A target of 0 seeks to the closest sync sample; others seek to the previous one,
     * and the seek floor drops frames up to the target.
     */
    private fun resetCodec(codec: MediaCodec, ex: MediaExtractor, targetUs: Long): Boolean {
        return try {
            codec.flush()
            try {
                codec.start()
            } catch (_: IllegalStateException) {
                // Ignored: the codec may still be executing after the flush.
            }
            ex.seekTo(targetUs, if (targetUs <= 0L) MediaExtractor.SEEK_TO_CLOSEST_SYNC else MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

            inputEos = false
            lastLocalUs = -1L
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * An end of stream right after a restart means no frame decoded since, so the decoder is
     * rebuilt and the seek repeated, and the third time in a row stops playback. Looping rewinds
     * to 0 in place. Otherwise the end is reported once.
     */
    private fun handleEos(codec: MediaCodec, ex: MediaExtractor) {
        pendingRestartUs.takeIf { it >= 0L }?.let { target ->
            pendingRestartUs = -1L
            destroyDecoder()
            if (++loopRecoveries >= 3) {
                failed = true
                running = false
            } else {
                seekUs = target
            }
            return
        }
        if (loops) {
            endNotified = false
            hasReachedEnd = false
            if (resetCodec(codec, ex, 0L)) {
                // Arming pendingRestartUs at 0 makes an immediate second end of stream count as a
                // failed restart.
                pendingRestartUs = 0L

                discardQueuedFrames()

            } else {
                destroyDecoder()
                if (++loopRecoveries >= 3) {
                    failed = true
                    running = false
                }
            }
        } else if (!endNotified) {
            endNotified = true
            hasReachedEnd = true
            running = false
            val token = endToken
            // The callback is captured now, because release sets the field to null.
            val end = onStreamEnded
            main.post {
                if (token == endToken && !released) end?.invoke()
            }
        }
    }

    /**
     * This counts recoveries in a row, and noteDecodedFrame resets it to 0 after any frame is
     * decoded.
     */
    private var loopRecoveries = 0

    private fun noteDecodedFrame() {
        pendingRestartUs = -1L
        loopRecoveries = 0
    }

    /**
     * This is called from the decode thread. Bumping seekSerial makes decodeOnce drop frames in
     * flight; the main-thread cleanup is skipped if another seek came in first.
     */
    private fun discardQueuedFrames() {
        seekSerial++
        val token = seekSerial
        main.post {
            if (token != seekSerial || released) return@post
            recycleSlot(next); recycleSlot(next2)
            next = null; next2 = null
            clockAnchorNs = 0L; lastPresentedUs = -1L
        }
    }

    /**
     * 24 fps gives 41_666 us; a missing key or a rate outside 15–60 falls back to 33_333 us.
     */
    private fun frameIntervalUs(fmt: MediaFormat): Long {
        val fps = runCatching {
            if (fmt.containsKey(MediaFormat.KEY_FRAME_RATE)) fmt.getInteger(MediaFormat.KEY_FRAME_RATE) else 30
        }.getOrDefault(30)
        return if (fps in 15..60) (1_000_000L / fps) else 33_333L
    }

    /**
     * The URI is tried first, then the cached asset file; with neither, this returns false.
     */
    private fun openSource(ex: MediaExtractor): Boolean {
        if (!uriString.isNullOrBlank()) {
            ex.setDataSource(app, Uri.parse(uriString), null)
            return true
        }
        if (assetName == null) return false
        val file = ChatVideoStore.cachedFile(app, assetName, cacheKind) ?: return false
        ex.setDataSource(file.absolutePath)
        return true
    }

    /**
     * The first track whose MIME type starts with video/ is selected; null means the file has
     * none.
     */
    private fun selectVideo(ex: MediaExtractor): Int? {
        for (i in 0 until ex.trackCount) {
            val mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
            if (mime.startsWith("video/")) return i
        }
        return null
    }

    /**
     * This queues up to 4 samples per call without waiting. When the extractor runs out, one empty
     * end-of-stream buffer is queued and feeding stops.
     */
    private fun feedInput(codec: MediaCodec, ex: MediaExtractor) {
        if (inputEos) return
        repeat(4) {
            val index = codec.dequeueInputBuffer(0L)
            if (index < 0) return
            val buffer = codec.getInputBuffer(index) ?: return
            buffer.clear()
            val size = ex.readSampleData(buffer, 0)
            if (size < 0) {
                codec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                inputEos = true
                return
            }
            // The raw sample time is queued, and timeOriginUs is subtracted later on the output
            // side.
            codec.queueInputBuffer(index, 0, size, ex.sampleTime, 0)
            ex.advance()
        }
    }

    private companion object {
        /**
         * The rotation cache is shared by every instance and filled by containerRotation.
         */
        val rotationCache = ConcurrentHashMap<String, Int>()

        // Shared decode threads: one on low-end devices, three on the top class, two otherwise.
        val frameHandlers: List<Handler> by lazy {
            val count = when {
                DevicePerformance.isLow -> 1
                DevicePerformance.performanceClass == 2 -> 3
                else -> 2
            }
            // Each thread is started once here, and instances pick among them by identity hash.
            List(count) { i ->
                val thread = HandlerThread("tg-frame-$i", android.os.Process.THREAD_PRIORITY_VIDEO)
                thread.start()
                Handler(thread.looper)
            }
        }
    }
}
