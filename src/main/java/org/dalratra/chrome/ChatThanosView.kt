/*
 * Plays a dissolve effect for message snapshots on a transparent TextureView. play hands each
 * DustShot to a render thread, or parks it in waiting until a surface of nonzero size exists. That
 * thread builds an EGL context on the surface, uploads each bitmap to a texture and recycles it,
 * then advances one particle grid per shot with transform feedback on every frame. A Choreographer
 * callback on the main thread paces frames by posting draw messages while the thread reports that
 * it is running. A shot ends with onStarted and onDone posted to the main thread, or goes back
 * through onRejected with a flag for GL failure; after such a failure the view is unavailable and
 * rejects later shots whose bitmaps are still live.
 */
package org.dalratra.chrome

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.opengl.GLES31
import android.opengl.GLUtils
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.Choreographer
import android.view.TextureView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.dalratra.R

/**
 * Recycles a borrowed bitmap unless it has already been recycled, and runCatching swallows any
 * exception it throws.
 */
internal fun recycle(bitmap: Bitmap) {
    // Both checks matter because a bitmap can reach here after an earlier path has recycled it.
    if (!bitmap.isRecycled) runCatching { bitmap.recycle() }
}

/**
 * Transparent overlay that dissolves chat message snapshots into particles.
 * Each message becomes a grid of particles advanced by an OpenGL ES 3
 * transform-feedback shader (UV, position, velocity and time per particle).
 * All GL work runs on one dedicated render thread shared by every animation;
 * each animation owns its own VBO ping-pong pair and texture, released when it
 * finishes.
 */
@SuppressLint("ViewConstructor", "Recycle")
class ChatThanosView(
    context: Context,
    private val onRejected: (List<DustShot>, Boolean) -> Unit,
) : TextureView(context) {

    /**
     * One snapshot to dissolve: the bitmap and the rectangle where it is drawn, in this view's
     * pixels. The render thread recycles the bitmap once it is uploaded, while rejected shots come
     * back with their bitmaps untouched.
     */
    data class DustShot(
        val bitmap: Bitmap,
        val left: Float,
        val top: Float,
        val width: Float,
        val height: Float,
        val onStarted: () -> Unit,
        val onDone: () -> Unit,
    )

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Null when no render thread exists; it is cleared on surface loss, on release and after a GL
     * failure.
     */
    private var drawThread: DrawingThread? = null
    private var surface: SurfaceTexture? = null
    /**
     * Last surface size seen; a thread is opened only when both values are positive.
     */
    private var surfaceWidth = 0
    private var surfaceHeight = 0

    /** Set once GL rendering has failed on this view. */
    @Volatile
    var unavailable = false
        private set
    /**
     * Shots accepted while no thread exists; openThread moves them to the new thread.
     */
    private val waiting = mutableListOf<DustShot>()

    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            val active = drawThread
            // The callback stops re-posting itself once the thread is gone or has nothing to draw;
            // kickFrames starts it again.
            if (active == null || !active.running) return
            active.requestDraw()
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    init {
        isOpaque = false
        isClickable = false
        isLongClickable = false
        surfaceTextureListener = object : SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                texture: SurfaceTexture,
                width: Int,
                height: Int,
            ) {
                adoptSurface(texture, width, height)
            }

            override fun onSurfaceTextureSizeChanged(
                texture: SurfaceTexture,
                width: Int,
                height: Int,
            ) {
                adoptSurface(texture, width, height)
                // adoptSurface may open a thread for waiting shots; an existing thread is told the
                // new viewport size.
                drawThread?.resize(width, height)
            }

            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                surface = null
                // The thread is detached before shutdown, so play no longer enqueues to it.
                // Returning true lets the TextureView release the texture itself.
                val doomed = drawThread
                drawThread = null
                doomed?.shutdown()
                return true
            }

            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
        }
    }

    fun play(shot: DustShot) {
        // A recycled bitmap cannot be uploaded, so the shot just finishes and is not reported as
        // rejected.
        if (shot.bitmap.isRecycled) {
            shot.onDone()
            return
        }
        if (unavailable) {
            onRejected(listOf(shot), true)
            return
        }

        val active = drawThread
        // A thread that has torn down stays in drawThread until it is cleared, so liveness is
        // checked here as well.
        if (active != null && active.alive.get()) {
            active.enqueue(shot)
            kickFrames()
            return
        }
        // Otherwise the shot waits; if a usable surface is already known, a thread opens now, and
        // if not, adoptSurface opens one when the surface arrives.
        waiting += shot
        val readySurface = surface
        if (readySurface != null && surfaceWidth > 0 && surfaceHeight > 0) {
            openThread(readySurface, surfaceWidth, surfaceHeight)
        }
    }

    /**
     * Stops drawing and returns borrowed bitmaps without reporting a GPU
     * failure.
     */
    fun release() {
        // Waiting shots are finished rather than rejected, and their bitmaps are recycled here
        // because no thread will upload them.
        for (shot in waiting) {
            recycle(shot.bitmap)
            shot.onDone()
        }
        waiting.clear()
        val active = drawThread
        drawThread = null
        active?.shutdown()
    }

    private fun adoptSurface(texture: SurfaceTexture, width: Int, height: Int) {
        surface = texture
        surfaceWidth = width
        surfaceHeight = height
        // A surface only opens a thread when shots are waiting and none exists yet.
        if (width > 0 && height > 0 && drawThread == null && waiting.isNotEmpty()) {
            openThread(texture, width, height)
        }
    }

    private fun openThread(texture: SurfaceTexture, width: Int, height: Int) {
        // There is at most one thread at a time, and none after GL has failed.
        if (drawThread != null || unavailable) return
        // waiting is copied and cleared before the thread exists, so a failure reported by the new
        // thread only sweeps up shots added after this point.
        val inherited = waiting.toList()
        waiting.clear()
        drawThread = DrawingThread(
            context = context.applicationContext,
            surfaceTexture = texture,
            width = width,
            height = height,
            onRejected = { shots, gpuFailure ->
                // May run off the main thread; a GPU failure latches
                // unavailability before the result is reported on the main thread.
                if (gpuFailure) unavailable = true
                mainHandler.post {
                    if (gpuFailure) drawThread = null
                    // Shots parked in waiting can no longer open a thread, so they are returned too.
                    val returned = if (gpuFailure) shots + waiting else shots
                    if (gpuFailure) waiting.clear()
                    if (returned.isNotEmpty() || gpuFailure) {
                        onRejected(returned, gpuFailure)
                    }
                }
            },
            onFramesNeeded = { mainHandler.post { kickFrames() } },
        )
        // Hand the shots queued while no thread existed to the new thread.
        for (shot in inherited) drawThread?.enqueue(shot)
        // frameCallback returns at once unless the thread is already running; a thread that gets
        // work asks for frames again through onFramesNeeded.
        kickFrames()
    }

    private fun kickFrames() {
        // Removing the callback first keeps only one registered, however often frames are kicked.
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    /**
     * Per-shot state, touched only on the render thread; the grid and feedback buffers are sized
     * on the first draw.
     */
    private class Animation(
        shot: DustShot,
        private val density: Float,
        private val maxParticlesBudget: Int,
    ) {
        private val left = shot.left
        private val top = shot.top
        val onStarted = shot.onStarted
        val onDone = shot.onDone

        /**
         * At least 1 pixel each way, so the aspect and share calculations never divide by zero.
         */
        var viewWidth = max(1, shot.width.roundToInt())
        var viewHeight = max(1, shot.height.roundToInt())
        private var gridWidth = 0
        private var gridHeight = 0
        private var particlesCount = 0
        private var gridSize = 0f
        /**
         * GL texture id, 0 when none is held.
         */
        val texture = IntArray(1)
        private val buffers = IntArray(2)
        /**
         * The buffer read this frame; the other one in the pair receives the output.
         */
        private var bufferIndex = 0
        private var time = 0f
        /**
         * Negative until the first draw, which then advances time by zero.
         */
        private var lastDraw = -1L
        var firstDraw = true
        var finished = false
        private var matrixReady = false
        private val matrix = Matrix()
        private val matrixValues = FloatArray(9)
        private val glMatrix = FloatArray(9)

        /**
         * Random value in [0, 2), passed to the shader unchanged on every frame.
         */
        private val seed = (Math.random() * 2.0).toFloat()
        private val longevity = 1.5f
        private val timeScale = 1.15f

        /** Sizes the particle grid to the view's aspect within this
         *  animation's share of the particle budget, then allocates the
         *  feedback buffer pair. */
        fun prepareGrid(viewportShare: Float) {
            val voxelSize = max(density * 0.4f, 1.0f)
            val shareBudget =
                max(10, (maxParticlesBudget * viewportShare.coerceIn(0.05f, 1f)).toInt())
            // Example: a 600 x 200 view at density 3 gives a voxel of 1.2 and about 83,333 wanted
            // particles, capped to a 30,000 share; the aspect 3 gives a gridHeight of 100 and a
            // gridWidth of 300, so there are 30,000 particles and a gridSize of 2.
            val targetParticles = ((viewWidth * viewHeight) / (voxelSize * voxelSize))
                .toInt()
                .coerceIn(10, shareBudget)
            val aspect = viewWidth.toFloat() / viewHeight.coerceAtLeast(1)
            gridHeight = max(1, sqrt(targetParticles.toFloat() / aspect).roundToInt())
            gridWidth = max(1, (targetParticles.toFloat() / gridHeight).roundToInt())
            // Rounding can leave the grid short of the target, so cells are added to whichever
            // side keeps the grid ratio nearest the view's aspect until the grid holds at least
            // targetParticles.
            while (gridWidth * gridHeight < targetParticles) {
                if (gridWidth.toFloat() / gridHeight < aspect) gridWidth += 1 else gridHeight += 1
            }
            particlesCount = gridWidth * gridHeight
            // The larger ratio is used, so that cells cover the whole view in both directions.
            gridSize = max(viewWidth.toFloat() / gridWidth, viewHeight.toFloat() / gridHeight)
            GLES31.glGenBuffers(2, buffers, 0)
            for (buf in buffers) {
                GLES31.glBindBuffer(GLES31.GL_ARRAY_BUFFER, buf)
                // Each particle takes 7 floats of 4 bytes: UV, position and velocity as pairs plus
                // one time value, the layout draw reads. Both buffers start with no data.
                GLES31.glBufferData(
                    GLES31.GL_ARRAY_BUFFER,
                    particlesCount * 7 * 4,
                    null,
                    GLES31.GL_DYNAMIC_DRAW,
                )
            }
            GLES31.glBindBuffer(GLES31.GL_ARRAY_BUFFER, 0)
        }

        /** Advances this animation's particles through its feedback ping-pong pair. */
        fun draw(thread: DrawingThread) {
            // The matrix maps the unit square onto the shot's rectangle, so corner (1, 1) lands at
            // (left + viewWidth, top + viewHeight). It is built once because the rectangle never
            // changes.
            if (!matrixReady) {
                matrix.reset()
                matrix.postScale(viewWidth.toFloat(), viewHeight.toFloat())
                matrix.postTranslate(left, top)
                // Android's Matrix is row-major; GLSL expects column-major,
                // so the values are transposed.
                matrix.getValues(matrixValues)
                glMatrix[0] = matrixValues[Matrix.MSCALE_X]
                glMatrix[1] = matrixValues[Matrix.MSKEW_Y]
                glMatrix[2] = matrixValues[Matrix.MPERSP_0]
                glMatrix[3] = matrixValues[Matrix.MSKEW_X]
                glMatrix[4] = matrixValues[Matrix.MSCALE_Y]
                glMatrix[5] = matrixValues[Matrix.MPERSP_1]
                glMatrix[6] = matrixValues[Matrix.MTRANS_X]
                glMatrix[7] = matrixValues[Matrix.MTRANS_Y]
                glMatrix[8] = matrixValues[Matrix.MPERSP_2]
                matrixReady = true
            }
            val currentNanos = System.nanoTime()
            // Elapsed seconds since the previous draw, computed from nanoseconds.
            val deltaLastMs = if (lastDraw < 0) {
                0.0
            } else {
                (currentNanos - lastDraw) / 1_000_000_000.0
            }
            lastDraw = currentNanos
            // Animation time runs 1.15 times faster than the clock.
            time += (timeScale * deltaLastMs).toFloat()

            thread.uniformMatrix(glMatrix)
            // reset is 1 only on the first draw, whose input buffer was created without data.
            thread.bindAnimation(
                reset = if (firstDraw) 1f else 0f,
                time = time,
                deltaTime = (timeScale * deltaLastMs).toFloat(),
                particles = particlesCount.toFloat(),
                gridWidth = gridWidth.toFloat(),
                gridHeight = gridHeight.toFloat(),
                gridSize = gridSize,
                viewportWidth = viewWidth.toFloat(),
                viewportHeight = viewHeight.toFloat(),
                seed = seed,
                textureId = texture[0],
            )

            // Each animation advances independently from its own previous VBO.
            GLES31.glBindBuffer(GLES31.GL_ARRAY_BUFFER, buffers[bufferIndex])
            // Slots 0 to 3 are the ones bound by name in initGl; each reads its floats at byte
            // offset 0, 8, 16 or 24 within the 28-byte record.
            GLES31.glVertexAttribPointer(0, 2, GLES31.GL_FLOAT, false, 7 * 4, 0)
            GLES31.glEnableVertexAttribArray(0)
            GLES31.glVertexAttribPointer(1, 2, GLES31.GL_FLOAT, false, 7 * 4, 2 * 4)
            GLES31.glEnableVertexAttribArray(1)
            GLES31.glVertexAttribPointer(2, 2, GLES31.GL_FLOAT, false, 7 * 4, 4 * 4)
            GLES31.glEnableVertexAttribArray(2)
            GLES31.glVertexAttribPointer(3, 1, GLES31.GL_FLOAT, false, 7 * 4, 6 * 4)
            GLES31.glEnableVertexAttribArray(3)
            // Output goes to the other buffer of the pair, so a frame never reads and writes the
            // same buffer.
            GLES31.glBindBufferBase(
                GLES31.GL_TRANSFORM_FEEDBACK_BUFFER,
                0,
                buffers[1 - bufferIndex],
            )
            GLES31.glBeginTransformFeedback(GLES31.GL_POINTS)
            GLES31.glDrawArrays(GLES31.GL_POINTS, 0, particlesCount)
            GLES31.glEndTransformFeedback()
            GLES31.glBindBuffer(GLES31.GL_ARRAY_BUFFER, 0)
            GLES31.glBindBuffer(GLES31.GL_TRANSFORM_FEEDBACK_BUFFER, 0)
            firstDraw = false
            // The swap makes this frame's output the next frame's input.
            bufferIndex = 1 - bufferIndex
            // The animation ends once scaled time passes 2.4 (longevity 1.5 plus 0.9), which is
            // about 2.1 seconds of wall time at the 1.15 scale.
            if (time > longevity + 0.9f) finished = true
        }

        fun releaseGpu() {
            // Ids are zeroed, so a second call does nothing.
            if (buffers[0] != 0 || buffers[1] != 0) {
                GLES31.glDeleteBuffers(2, buffers, 0)
                buffers[0] = 0
                buffers[1] = 0
            }
            if (texture[0] != 0) {
                GLES31.glDeleteTextures(1, texture, 0)
                texture[0] = 0
            }
        }
    }

    /**
     * Render thread owning the EGL context, the shader program and all pending
     * animations. Every EGL and GL call runs on this thread.
     */
    private class DrawingThread(
        private val context: Context,
        private val surfaceTexture: SurfaceTexture,
        private var width: Int,
        private var height: Int,
        private val onRejected: (List<DustShot>, Boolean) -> Unit,
        private val onFramesNeeded: () -> Unit,
    ) : HandlerThread("ChatThanos"), Handler.Callback {
        /**
         * Cleared once, by teardown; after that, enqueue rejects and requestDraw and resize stop
         * posting.
         */
        val alive = AtomicBoolean(true)
        private lateinit var handler: Handler
        private var display: EGLDisplay = EGL14.EGL_NO_DISPLAY
        private var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
        private var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE
        private var program = 0
        /**
         * Animations currently drawn, used only on the render thread.
         */
        private val pending = mutableListOf<Animation>()
        /**
         * Shots that arrived before GL setup finished; startup turns them into animations.
         */
        private val beforeReady = mutableListOf<DustShot>()
        private val ready = AtomicBoolean(false)
        /**
         * Volatile because the main thread's frame callback reads it to decide whether to keep
         * requesting frames.
         */
        @Volatile var running = false

        private var textureHandle = 0
        private var matrixHandle = 0
        private var rectSizeHandle = 0
        private var resetHandle = 0
        private var timeHandle = 0
        private var deltaTimeHandle = 0
        private var particlesHandle = 0
        private var sizeHandle = 0
        private var gridSizeHandle = 0
        private var seedHandle = 0
        private var densityHandle = 0
        private var offsetHandle = 0
        private var scaleHandle = 0
        private var uvOffsetHandle = 0
        private val density = context.resources.displayMetrics.density
        private val maxParticles = maxParticlesFor(context)

        init {
            // start must come first, since looper blocks until the thread runs. startup is the
            // first queued message, so it precedes any shot posted by enqueue.
            start()
            handler = Handler(looper, this)
            handler.post { startup() }
        }

        fun enqueue(shot: DustShot) {
            if (!alive.get()) return reject(listOf(shot))
            // post returns false once the looper has quit; the shot is then rejected at once.
            if (!handler.post {
                    if (!alive.get()) {
                        return@post reject(listOf(shot))
                    }
                    if (!ready.get()) {
                        beforeReady += shot
                        return@post
                    }
                    addAnimation(shot)
                }
            ) {
                reject(listOf(shot))
            }
        }

        fun requestDraw() {
            if (alive.get()) handler.sendEmptyMessage(MSG_DRAW)
        }

        fun resize(width: Int, height: Int) {
            if (alive.get()) {
                handler.sendMessage(handler.obtainMessage(MSG_RESIZE, width, height))
            }
        }

        /**
         * The caller blocks up to 400 ms while teardown runs on the render thread; if teardown
         * takes longer, the caller moves on and teardown finishes on its own.
         */
        fun shutdown() {
            if (!alive.get()) return
            val latch = CountDownLatch(1)
            try {
                handler.post {
                    teardown(reportFailure = false)
                    latch.countDown()
                }
            } catch (_: RuntimeException) {
                latch.countDown()
            }
            try {
                latch.await(400, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }

        override fun handleMessage(message: Message): Boolean {
            when (message.what) {
                MSG_DRAW -> drawFrame()
                MSG_RESIZE -> {
                    width = message.arg1
                    height = message.arg2
                    // Before the program exists, only the stored size changes; initGl applies it
                    // when it runs.
                    if (program != 0 && width > 0 && height > 0) {
                        GLES31.glViewport(0, 0, width, height)
                        GLES31.glUniform2f(sizeHandle, width.toFloat(), height.toFloat())
                    }
                }
            }
            return true
        }

        private fun startup() {
            if (!alive.get()) return
            if (!initGl()) {
                // GL setup failed: reject the queued shots as a GPU failure
                // and shut the thread down.
                val stranded = beforeReady.toList()
                beforeReady.clear()
                ready.set(false)
                onRejected(stranded, true)
                teardown(reportFailure = false)
                return
            }
            ready.set(true)
            for (shot in beforeReady) addAnimation(shot)
            beforeReady.clear()
            // Frames are requested only when something was actually queued.
            if (pending.isNotEmpty()) {
                running = true
                onFramesNeeded()
            }
        }

        private fun initGl(): Boolean {
            val detectedDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            // Each failing step returns false; EGL objects already created are kept in fields so
            // teardown can destroy them.
            if (detectedDisplay == EGL14.EGL_NO_DISPLAY) return false
            val version = IntArray(2)
            if (!EGL14.eglInitialize(detectedDisplay, version, 0, version, 1)) return false
            display = detectedDisplay
            // An 8-bit RGBA config with ES 3 rendering, which transform feedback needs.
            val attributes = intArrayOf(
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_NONE,
            )
            val configs = arrayOfNulls<EGLConfig>(1)
            val numConfigs = IntArray(1)
            if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, numConfigs, 0) ||
                numConfigs[0] == 0
            ) {
                return false
            }
            val config = configs[0] ?: return false
            val contextAttributes = intArrayOf(
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                EGL14.EGL_NONE,
            )
            val createdContext = EGL14.eglCreateContext(
                display,
                config,
                EGL14.EGL_NO_CONTEXT,
                contextAttributes,
                0,
            )
            if (createdContext == null || createdContext == EGL14.EGL_NO_CONTEXT) return false
            eglContext = createdContext
            val createdSurface = EGL14.eglCreateWindowSurface(
                display,
                config,
                surfaceTexture,
                intArrayOf(EGL14.EGL_NONE),
                0,
            )
            if (createdSurface == null || createdSurface == EGL14.EGL_NO_SURFACE) return false
            eglSurface = createdSurface
            if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, eglContext)) return false

            val vertexShader =
                compile(GLES31.GL_VERTEX_SHADER, readRaw(R.raw.thanos_vertex))
            val fragmentShader =
                compile(GLES31.GL_FRAGMENT_SHADER, readRaw(R.raw.thanos_fragment))
            if (vertexShader == 0 || fragmentShader == 0) return false
            val createdProgram = GLES31.glCreateProgram()
            if (createdProgram == 0) return false
            GLES31.glAttachShader(createdProgram, vertexShader)
            GLES31.glAttachShader(createdProgram, fragmentShader)
            // Fixed attribute slots matching the vertex layout used in
            // Animation.draw.
            GLES31.glBindAttribLocation(createdProgram, 0, "inUV")
            GLES31.glBindAttribLocation(createdProgram, 1, "inPosition")
            GLES31.glBindAttribLocation(createdProgram, 2, "inVelocity")
            GLES31.glBindAttribLocation(createdProgram, 3, "inTime")
            // Outputs are captured interleaved, in the same order and sizes as the input record,
            // so one frame's output buffer is valid input for the next; like the attribute
            // bindings, they only take effect at link.
            GLES31.glTransformFeedbackVaryings(
                createdProgram,
                arrayOf("outUV", "outPosition", "outVelocity", "outTime"),
                GLES31.GL_INTERLEAVED_ATTRIBS,
            )
            GLES31.glLinkProgram(createdProgram)
            val linkStatus = IntArray(1)
            GLES31.glGetProgramiv(createdProgram, GLES31.GL_LINK_STATUS, linkStatus, 0)
            // Shaders can be deleted once the program is linked, because the program keeps them.
            GLES31.glDeleteShader(vertexShader)
            GLES31.glDeleteShader(fragmentShader)
            if (linkStatus[0] != GLES31.GL_TRUE) {
                Log.e(TAG, "link: " + GLES31.glGetProgramInfoLog(createdProgram))
                GLES31.glDeleteProgram(createdProgram)
                return false
            }
            program = createdProgram
            matrixHandle = GLES31.glGetUniformLocation(program, "matrix")
            rectSizeHandle = GLES31.glGetUniformLocation(program, "rectSize")
            resetHandle = GLES31.glGetUniformLocation(program, "reset")
            timeHandle = GLES31.glGetUniformLocation(program, "time")
            deltaTimeHandle = GLES31.glGetUniformLocation(program, "deltaTime")
            particlesHandle = GLES31.glGetUniformLocation(program, "particlesCount")
            sizeHandle = GLES31.glGetUniformLocation(program, "size")
            gridSizeHandle = GLES31.glGetUniformLocation(program, "gridSize")
            textureHandle = GLES31.glGetUniformLocation(program, "tex")
            seedHandle = GLES31.glGetUniformLocation(program, "seed")
            densityHandle = GLES31.glGetUniformLocation(program, "dp")
            offsetHandle = GLES31.glGetUniformLocation(program, "offset")
            scaleHandle = GLES31.glGetUniformLocation(program, "scale")
            uvOffsetHandle = GLES31.glGetUniformLocation(program, "uvOffset")

            GLES31.glViewport(0, 0, width, height)
            GLES31.glClearColor(0f, 0f, 0f, 0f)
            GLES31.glDisable(GLES31.GL_BLEND)
            GLES31.glUseProgram(program)
            GLES31.glUniform2f(sizeHandle, width.toFloat(), height.toFloat())
            // One transparent frame is cleared and presented, so the overlay starts empty.
            GLES31.glClear(GLES31.GL_COLOR_BUFFER_BIT)
            EGL14.eglSwapBuffers(display, eglSurface)
            return true
        }

        private fun addAnimation(shot: DustShot) {
            // A recycled bitmap or a zero-sized surface finishes the shot without drawing it.
            if (shot.bitmap.isRecycled || width <= 0 || height <= 0) {
                shot.onDone()
                recycle(shot.bitmap)
                return
            }
            val animation = Animation(shot, density, maxParticles)
            GLES31.glGenTextures(1, animation.texture, 0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, animation.texture[0])
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR,
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR,
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE,
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE,
            )
            // The upload copies the pixels into the texture, so the bitmap is recycled straight
            // after.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, shot.bitmap, 0)
            recycle(shot.bitmap)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
            // The grid and buffers are not built here; drawFrame builds them on the first draw, so
            // the share reflects every animation pending then.
            pending += animation
            running = true
            onFramesNeeded()
        }

        private fun drawFrame() {
            // Nothing is drawn until GL setup has finished, or after teardown.
            if (!alive.get() || program == 0 || display == EGL14.EGL_NO_DISPLAY) return
            GLES31.glDisable(GLES31.GL_BLEND)
            GLES31.glClear(GLES31.GL_COLOR_BUFFER_BIT)

            // Started and finished callbacks are gathered here and posted only after the swap.
            val startedCallbacks = mutableListOf<() -> Unit>()
            val finishedCallbacks = mutableListOf<() -> Unit>()
            var index = 0
            // The loop uses an index because finished animations are removed while it runs.
            while (index < pending.size) {
                val animation = pending[index]
                val justStarted = animation.firstDraw
                if (justStarted) {
                    animation.prepareGrid(shareOf(animation))
                }
                animation.draw(this)
                if (justStarted) startedCallbacks += animation.onStarted
                if (animation.finished) {
                    animation.releaseGpu()
                    finishedCallbacks += animation.onDone
                    pending.removeAt(index)
                } else {
                    index += 1
                }
            }
            // Once this turns false, the main-thread frame callback stops requesting frames.
            running = pending.isNotEmpty()
            // On a failed swap, finished callbacks are still posted and teardown reports a
            // failure; callbacks for animations that only just started are dropped.
            if (!EGL14.eglSwapBuffers(display, eglSurface)) {
                Log.e(TAG, "swap failed")
                finishedCallbacks.forEach { callback ->
                    Handler(Looper.getMainLooper()).post { callback() }
                }
                teardown(reportFailure = true)
                return
            }
            if (startedCallbacks.isNotEmpty() || finishedCallbacks.isNotEmpty()) {
                // Callbacks run on the main thread after a successful swap.
                Handler(Looper.getMainLooper()).post {
                    startedCallbacks.forEach { callback -> callback() }
                    finishedCallbacks.forEach { callback -> callback() }
                }
            }
        }

        /** This animation's height as a fraction of the total height of all
         *  pending animations; 1 when there is nothing to compare with. */
        private fun shareOf(animation: Animation): Float {
            // Example: pending heights of 200, 100 and 100 give the 200-pixel animation a share of
            // 0.5. The sum includes the animation itself, so the share never exceeds 1.
            var heldHeight = 0
            for (pendingAnimation in pending) {
                heldHeight += pendingAnimation.viewHeight
            }
            val spawnHeight = heldHeight
            if (spawnHeight <= 0) return 1f
            return animation.viewHeight.toFloat() / spawnHeight
        }

        private fun teardown(reportFailure: Boolean) {
            // getAndSet lets only the first caller tear down.
            if (!alive.getAndSet(false)) return
            running = false
            val stranded = beforeReady.toList()
            beforeReady.clear()
            if (reportFailure) {
                onRejected(stranded, true)
            } else {
                for (shot in stranded) {
                    recycle(shot.bitmap)
                    // Every borrowed shot still gets its done callback.
                    Handler(Looper.getMainLooper()).post { shot.onDone() }
                }
            }
            // Each animation's GPU objects are deleted while the context is still current, before
            // it is unbound below; their onDone still runs on the main thread.
            for (animation in pending) {
                animation.releaseGpu()
                Handler(Looper.getMainLooper()).post { animation.onDone() }
            }
            pending.clear()
            if (program != 0) {
                GLES31.glDeleteProgram(program)
                program = 0
            }
            if (display != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(
                    display,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT,
                )
                if (eglSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(display, eglSurface)
                }
                if (eglContext != EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglDestroyContext(display, eglContext)
                }
                EGL14.eglTerminate(display)
            }
            eglSurface = EGL14.EGL_NO_SURFACE
            eglContext = EGL14.EGL_NO_CONTEXT
            display = EGL14.EGL_NO_DISPLAY
            // quitSafely lets queued messages still run; they find alive false and then return,
            // skip or reject their shot.
            quitSafely()
        }

        private fun reject(shots: List<DustShot>) {
            if (shots.isEmpty()) return
            onRejected(shots, true)
        }

        private fun readRaw(resource: Int): String =
            context.resources.openRawResource(resource).bufferedReader().use { it.readText() }

        private fun compile(type: Int, source: String): Int {
            val shader = GLES31.glCreateShader(type)
            if (shader == 0) return 0
            GLES31.glShaderSource(shader, source)
            GLES31.glCompileShader(shader)
            val status = IntArray(1)
            GLES31.glGetShaderiv(shader, GLES31.GL_COMPILE_STATUS, status, 0)
            // On a compile failure the info log is logged and 0 is returned, which initGl treats
            // as failure.
            if (status[0] != GLES31.GL_TRUE) {
                Log.e(TAG, "shader: " + GLES31.glGetShaderInfoLog(shader))
                GLES31.glDeleteShader(shader)
                return 0
            }
            return shader
        }

        fun uniformMatrix(matrix: FloatArray) {
            GLES31.glUniformMatrix3fv(matrixHandle, 1, false, matrix, 0)
        }

        fun bindAnimation(
            reset: Float,
            time: Float,
            deltaTime: Float,
            particles: Float,
            gridWidth: Float,
            gridHeight: Float,
            gridSize: Float,
            viewportWidth: Float,
            viewportHeight: Float,
            seed: Float,
            textureId: Int,
        ) {
            // offset, scale and uvOffset are fixed for every animation. The texture is bound to
            // unit 0, which the tex sampler reads.
            GLES31.glUniform1f(resetHandle, reset)
            GLES31.glUniform1f(timeHandle, time)
            GLES31.glUniform1f(deltaTimeHandle, deltaTime)
            GLES31.glUniform1f(particlesHandle, particles)
            GLES31.glUniform3f(gridSizeHandle, gridWidth, gridHeight, gridSize)
            GLES31.glUniform2f(offsetHandle, 0f, 0f)
            GLES31.glUniform1f(scaleHandle, 1f)
            GLES31.glUniform1f(uvOffsetHandle, 0.6f)
            GLES31.glUniform2f(rectSizeHandle, viewportWidth, viewportHeight)
            GLES31.glUniform1f(seedHandle, seed)
            GLES31.glUniform1f(densityHandle, density)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
            GLES31.glUniform1i(textureHandle, 0)
        }
    }

    companion object {
        private const val TAG = "ChatThanos"
        private const val MSG_DRAW = 1
        private const val MSG_RESIZE = 2

        /** True when the device reports OpenGL ES 3.0 or newer. */
        fun deviceSupportsGl(context: Context): Boolean {
            val activityManager = context.getSystemService(ActivityManager::class.java)
            // reqGlEsVersion holds the major version in the upper 16 bits and the minor in the
            // lower 16, so 0x30000 means 3.0; a missing ActivityManager counts as unsupported.
            val supported = activityManager
                ?.deviceConfigurationInfo
                ?.reqGlEsVersion
                ?.let { it >= 0x30000 }
                ?: false
            return supported
        }

        /**
         * Per-animation particle cap by the app's heap class: 30k below
         * 192MB, 60k from 192MB, 120k from 256MB.
         */
        fun maxParticlesFor(context: Context): Int {
            // A missing service or a thrown exception counts as 128 MB, which gives 30,000.
            val heapMb = runCatching {
                context.getSystemService(ActivityManager::class.java)?.memoryClass ?: 128
            }.getOrDefault(128)
            return when {
                heapMb >= 256 -> 120_000
                heapMb >= 192 -> 60_000
                else -> 30_000
            }
        }
    }
}
