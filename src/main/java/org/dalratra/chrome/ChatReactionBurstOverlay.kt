/*
 * Plays a short burst of reaction sprites over other views: play() turns an emoji into a cached
 * text bitmap and a cached coloured dot, scales the fixed EMOJI and SPARKS flight tables by a
 * per-emoji BurstStyle, and appends one timed Particle per flight to a shared list. onDraw then
 * walks that list each frame. It skips particles whose delay has not yet passed, removes finished
 * ones, and draws the rest along a two-stage path with keyframed scale, spin and alpha. The view
 * re-posts itself for the next animation frame while anything is pending or in flight, and turns
 * INVISIBLE once nothing is active. State lives in the particle list and the two bitmap caches,
 * which fill on first use and are not cleared on detach.
 */
package org.dalratra.chrome

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import android.view.animation.PathInterpolator
import kotlin.math.ceil
import org.dalratra.util.AndroidUtilities

class ChatReactionBurstOverlay(context: Context) : View(context) {
    /**
     * Particles in the order they were added; play() trims from the front, so the earliest entries
     * are the first dropped when the list goes over MAX_PARTICLES.
     */
    private val particles = mutableListOf<Particle>()
    /**
     * Rendered emoji bitmaps keyed by the exact emoji string; nothing in this class removes
     * entries.
     */
    private val emojiImages = mutableMapOf<String, Bitmap>()
    /**
     * Spark dot bitmaps keyed by ARGB colour, so emoji that share a spark colour reuse one bitmap.
     */
    private val sparkImages = mutableMapOf<Int, Bitmap>()
    private val textPaint =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.LEFT
        }
    private val spritePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    /**
     * Reused destination rectangle for each drawBitmap call, centred on the origin before the
     * canvas transforms apply.
     */
    private val dst = RectF()
    /**
     * Scratch buffer for this view's on-screen position, used to move screen coordinates into view
     * coordinates.
     */
    private val location = IntArray(2)

    init {
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // Elevation and translation Z of 60dp make this view draw above siblings that sit lower on
        // the Z axis.
        elevation = AndroidUtilities.dpf(60f)
        translationZ = AndroidUtilities.dpf(60f)
        setWillNotDraw(false)
        // Hidden while no burst flies, so the screen can tell a burst is showing.
        visibility = INVISIBLE
    }

    /**
     * Starts a burst centred on screenOrigin, which is given in screen coordinates; an empty emoji
     * does nothing. Repeated calls add more particles alongside any that are already flying.
     */
    fun play(
        emoji: String,
        screenOrigin: RectF,
    ) {
        if (emoji.isEmpty()) return
        val style = style(emoji)
        val emojiSprite = emojiImage(emoji)
        val sparkSprite = sparkImage(style.spark)
        val now = SystemClock.uptimeMillis()
        // Example: with the view at screen (0, 120) and an origin centred at (200, 500), the burst
        // starts at local (200, 380).
        getLocationOnScreen(location)
        val originX = screenOrigin.centerX() - location[0]
        val originY = screenOrigin.centerY() - location[1]

        // Delay is in seconds, so a flight with delay 0.04 gets a start time 40 ms after now, and
        // onDraw holds it back until then.
        styled(EMOJI, style).forEach { flight ->
            particles +=
                Particle(
                    bitmap = emojiSprite,
                    originX = originX,
                    originY = originY,
                    flight = flight,
                    startTime = now + (flight.delay * 1000f).toLong(),
                )
        }
        styled(SPARKS, style).forEach { flight ->
            particles +=
                Particle(
                    bitmap = sparkSprite,
                    originX = originX,
                    originY = originY,
                    flight = flight,
                    startTime = now + (flight.delay * 1000f).toLong(),
                )
        }
        // Caps the list at MAX_PARTICLES by dropping from the front; one burst adds 12 particles
        // (7 emoji, 5 sparks), so 13 overlapping bursts fit before older ones lose particles.
        while (particles.size > MAX_PARTICLES) {
            particles.removeAt(0)
        }
        // The view becomes visible before invalidate so that the first onDraw runs and starts the
        // frame loop.
        visibility = VISIBLE
        invalidate()
    }

    /**
     * Reports every touch as unhandled, so the parent goes on to deliver it to other children
     * beneath the overlay.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean = false

    /**
     * Dropping particles on detach stops the frame loop, since onDraw returns early on an empty
     * list and posts no further frame.
     */
    override fun onDetachedFromWindow() {
        particles.clear()
        visibility = INVISIBLE
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        if (particles.isEmpty()) return
        val now = SystemClock.uptimeMillis()
        val iter = particles.iterator()
        var active = false
        while (iter.hasNext()) {
            val p = iter.next()
            val elapsed = now - p.startTime
            // Flight durations are in seconds; the floor of 1 ms keeps the progress division below
            // from dividing by zero.
            val duration = (p.flight.duration * 1000f).toLong().coerceAtLeast(1L)
            // A particle still waiting on its delay draws nothing but counts as active, so frames
            // keep coming until it starts.
            if (elapsed < 0L) {
                active = true
                continue
            }
            if (elapsed >= duration) {
                iter.remove()
                continue
            }
            active = true
            drawParticle(canvas, p, elapsed.toFloat() / duration.toFloat())
        }
        // Frames keep being requested while anything is pending or drawn; once every particle is
        // gone the view hides, and the next play() makes it visible again.
        if (active) postInvalidateOnAnimation() else visibility = INVISIBLE
    }

    /**
     * Draws one particle at a progress in [0, 1). The position moves in two eased straight
     * segments, from the origin to a control point by RISE_END and then on to the end point.
     * Flight offsets are in dp and are converted to pixels here.
     */
    private fun drawParticle(
        canvas: Canvas,
        particle: Particle,
        progress: Float,
    ) {
        val flight = particle.flight
        val dx = AndroidUtilities.dpf(flight.dx)
        val dy = AndroidUtilities.dpf(flight.dy)
        val bend = AndroidUtilities.dpf(flight.bend)
        val endX = particle.originX + dx
        val endY = particle.originY + dy
        // The control point sits 45% of the way across and 62% of the way up, shifted sideways by
        // bend; a negative dy moves up the screen because screen y grows downward.
        val controlX = particle.originX + dx * 0.45f + bend
        val controlY = particle.originY + dy * 0.62f
        val x: Float
        val y: Float
        // Example: at progress 0.19 the rise segment uses RISE at 0.5; at progress 0.69 the settle
        // segment uses SETTLE at (0.69 - 0.38) / 0.62 = 0.5.
        if (progress < RISE_END) {
            val t = RISE.getInterpolation(progress / RISE_END)
            x = lerp(particle.originX, controlX, t)
            y = lerp(particle.originY, controlY, t)
        } else {
            val t = SETTLE.getInterpolation((progress - RISE_END) / (1f - RISE_END))
            x = lerp(controlX, endX, t)
            y = lerp(controlY, endY, t)
        }

        // Scale pops from 0.15 to 1.08 by progress 0.28, shrinks linearly to 0.72 by 0.62, then
        // eases in to 0.42. At progress 0.45 the middle segment gives 1.08 + (0.72 - 1.08) * 0.5 =
        // 0.9.
        val scale =
            piece(
                progress,
                floatArrayOf(0f, 0.28f, 0.62f, 1f),
                floatArrayOf(0.15f, 1.08f, 0.72f, 0.42f),
                arrayOf(POP, null, EASE_IN),
            )
        // Spin is in radians and reaches the flight's full spin at the end; it is converted to
        // degrees for Canvas.rotate.
        val spinRad =
            piece(
                progress,
                floatArrayOf(0f, 0.28f, 0.62f, 1f),
                floatArrayOf(0f, flight.spin * 0.35f, flight.spin * 0.7f, flight.spin),
                arrayOf(POP, null, EASE_IN),
            )
        // Alpha fades in linearly over the first 10%, holds full until 58%, then fades linearly to
        // zero at the end.
        val alpha =
            piece(
                progress,
                floatArrayOf(0f, 0.1f, 0.58f, 1f),
                floatArrayOf(0f, 1f, 1f, 0f),
                arrayOf(null, null, null),
            )
        val size = AndroidUtilities.dpf(flight.size)
        // The width keeps the bitmap's aspect ratio against a height of size dp; a zero-height
        // bitmap falls back to a square.
        val bitmapW =
            if (particle.bitmap.height > 0) {
                particle.bitmap.width.toFloat() / particle.bitmap.height
            } else {
                1f
            }
        val w = size * bitmapW
        spritePaint.alpha = (alpha * 255f).toInt().coerceIn(0, 255)
        dst.set(-w / 2f, -size / 2f, w / 2f, size / 2f)

        // The canvas is translated, then rotated, then scaled, so the sprite turns and grows about
        // its own centre at (x, y); save and restore keep these transforms from reaching the next
        // particle.
        canvas.save()
        canvas.translate(x, y)
        canvas.rotate(Math.toDegrees(spinRad.toDouble()).toFloat())
        canvas.scale(scale, scale)
        canvas.drawBitmap(particle.bitmap, null, dst, spritePaint)
        canvas.restore()
    }

    /**
     * Renders an emoji once at 32sp with 2px padding on every side and caches it by string.
     */
    private fun emojiImage(emoji: String): Bitmap {
        emojiImages[emoji]?.let { return it }
        textPaint.textSize = AndroidUtilities.sp(32f)
        val metrics = textPaint.fontMetrics
        val width = ceil(textPaint.measureText(emoji) + 4f).toInt().coerceAtLeast(1)
        val height = ceil(metrics.descent - metrics.ascent + 4f).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Ascent is negative, so a baseline at 2 - ascent puts the top of the glyph at the 2px
        // padding.
        canvas.drawText(emoji, 2f, 2f - metrics.ascent, textPaint)
        emojiImages[emoji] = bitmap
        return bitmap
    }

    /**
     * Builds a 12dp square holding a filled circle inset 1dp from the edge, drawn at alpha 234 of
     * 255 and cached by colour.
     */
    private fun sparkImage(color: Int): Bitmap {
        sparkImages[color]?.let { return it }
        val size = AndroidUtilities.dp(12f).coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            alpha = 234
        }
        val c = size / 2f
        canvas.drawCircle(c, c, c - AndroidUtilities.dpf(1f), paint)
        sparkImages[color] = bitmap
        return bitmap
    }

    /**
     * Picks tuning by exact emoji string, including any trailing variation selector; any string
     * not listed gets the style in the else branch.
     */
    private fun style(emoji: String): BurstStyle =
        when (emoji) {
            "\u2764\ufe0f" ->
                BurstStyle(spread = 1f, lift = 1f, spin = 1f, scale = 1f, spark = Color.WHITE)
            "\ud83d\udd25" ->
                BurstStyle(spread = .48f, lift = 1.38f, spin = .35f, scale = .9f, spark = rgb(1f, .42f, .08f))
            "\u26a1" ->
                BurstStyle(spread = .42f, lift = 1.45f, spin = .8f, scale = .86f, spark = rgb(1f, .92f, .25f))
            "\ud83d\udc4d" ->
                BurstStyle(spread = 1.35f, lift = .72f, spin = -.7f, scale = 1.08f, spark = rgb(1f, .78f, .25f))
            "\ud83d\udc4e" ->
                BurstStyle(spread = 1.2f, lift = .5f, spin = -1.4f, scale = 1f, spark = rgb(1f, .55f, .35f))
            "\ud83d\udc4f" ->
                BurstStyle(spread = 1.4f, lift = .7f, spin = .9f, scale = .96f, spark = rgb(1f, .72f, .4f))
            "\ud83d\udcaf" ->
                BurstStyle(spread = .9f, lift = 1.3f, spin = .15f, scale = 1.2f, spark = rgb(1f, .25f, .35f))
            "\ud83e\udd42" ->
                BurstStyle(spread = 1.15f, lift = .78f, spin = -1.2f, scale = 1f, spark = rgb(.95f, .86f, .45f))
            "\ud83d\udc94" ->
                BurstStyle(spread = 1.25f, lift = .58f, spin = 1.6f, scale = .94f, spark = rgb(.85f, .25f, .4f))
            "\u2728" ->
                BurstStyle(spread = 1.5f, lift = 1.05f, spin = .15f, scale = .8f, spark = rgb(1f, .95f, .6f))
            "\ud83e\udd14" ->
                BurstStyle(spread = .75f, lift = .85f, spin = -.9f, scale = 1f, spark = rgb(.72f, .78f, .9f))
            "\ud83c\udf89" ->
                BurstStyle(spread = 1.45f, lift = .88f, spin = 1.5f, scale = .95f, spark = rgb(.45f, .72f, 1f))
            "\u2601\ufe0f" ->
                BurstStyle(spread = 1.2f, lift = .55f, spin = .2f, scale = 1.15f, spark = 0xffebebeb.toInt())
            "\ud83d\udc40" ->
                BurstStyle(spread = 1.6f, lift = .48f, spin = .1f, scale = .88f, spark = Color.WHITE)
            "\ud83e\udd2f", "\ud83d\ude2e" ->
                BurstStyle(spread = 1.55f, lift = .6f, spin = -.4f, scale = 1.18f, spark = rgb(.55f, .75f, 1f))
            "\ud83e\udd70" ->
                BurstStyle(spread = .82f, lift = 1.12f, spin = .55f, scale = 1.12f, spark = rgb(1f, .55f, .72f))
            "\ud83e\udd17" ->
                BurstStyle(spread = .95f, lift = .8f, spin = -.35f, scale = 1.16f, spark = rgb(1f, .7f, .45f))
            "\ud83d\ude18" ->
                BurstStyle(spread = .88f, lift = 1.18f, spin = .7f, scale = 1.08f, spark = rgb(1f, .45f, .62f))
            "\ud83d\ude21" ->
                BurstStyle(spread = 1.05f, lift = .95f, spin = 1.8f, scale = 1.1f, spark = rgb(1f, .28f, .22f))
            "\ud83d\ude0e" ->
                BurstStyle(spread = 1.32f, lift = .74f, spin = -.5f, scale = 1.06f, spark = rgb(.35f, .85f, 1f))
            "\ud83d\ude22", "\ud83d\ude2d" ->
                BurstStyle(spread = .7f, lift = 1.22f, spin = -.25f, scale = .92f, spark = rgb(.45f, .7f, 1f))
            "\ud83e\udd23", "\ud83d\ude02" ->
                BurstStyle(spread = 1.28f, lift = .66f, spin = 1.35f, scale = 1.05f, spark = rgb(1f, .82f, .2f))
            "\ud83d\ude4f" ->
                BurstStyle(spread = .62f, lift = 1.28f, spin = .2f, scale = 1f, spark = rgb(1f, .9f, .55f))
            "\ud83c\udf39" ->
                BurstStyle(spread = .78f, lift = 1.08f, spin = .45f, scale = 1.04f, spark = rgb(1f, .35f, .48f))
            else -> BurstStyle(spread = 1.1f, lift = .9f, spin = -1f, scale = 1f, spark = Color.WHITE)
        }

    /**
     * Applies a style to a flight table. Spread scales horizontal travel and bend, lift scales
     * vertical travel, scale scales size and spin scales rotation, while delay and duration stay
     * the same. Example: with the else style (spread 1.1, lift 0.9), the first EMOJI flight's dx
     * of -28 becomes -30.8 and its dy of -84 becomes -75.6.
     */
    private fun styled(flights: List<Flight>, style: BurstStyle): List<Flight> =
        flights.map {
            Flight(
                dx = it.dx * style.spread,
                dy = it.dy * style.lift,
                bend = it.bend * style.spread,
                size = it.size * style.scale,
                delay = it.delay,
                duration = it.duration,
                spin = it.spin * style.spin,
            )
        }

    /**
     * Converts channel values from 0..1 to 0..255 by truncation, so 0.42 becomes 107.
     */
    private fun rgb(
        red: Float,
        green: Float,
        blue: Float,
    ): Int =
        Color.rgb(
            (red * 255f).toInt(),
            (green * 255f).toInt(),
            (blue * 255f).toInt(),
        )

    /**
     * One sprite in flight: the origin is in view coordinates, and startTime is an uptimeMillis
     * value that already includes the flight's delay.
     */
    private data class Particle(
        val bitmap: Bitmap,
        val originX: Float,
        val originY: Float,
        val flight: Flight,
        val startTime: Long,
    )

    /**
     * Multipliers applied by styled() plus the ARGB colour of the spark dots; a negative spin
     * reverses the direction of rotation.
     */
    private data class BurstStyle(
        val spread: Float,
        val lift: Float,
        val spin: Float,
        val scale: Float,
        val spark: Int,
    )

    /**
     * Offsets, bend and size are in dp, delay and duration in seconds, and spin in radians.
     */
    private data class Flight(
        val dx: Float,
        val dy: Float,
        val bend: Float,
        val size: Float,
        val delay: Float,
        val duration: Float,
        val spin: Float,
    )

    private companion object {
        private const val MAX_PARTICLES = 160
        // Fraction of a particle's lifetime spent reaching the control point; the rest goes to
        // settling at the end point.
        private const val RISE_END = 0.38f
        private val RISE = PathInterpolator(.2f, .9f, .3f, 1f)
        private val SETTLE = PathInterpolator(.4f, 0f, .7f, 1f)
        private val POP = PathInterpolator(.16f, .84f, .3f, 1f)
        private val EASE_IN = PathInterpolator(.42f, 0f, 1f, 1f)

        // Piecewise keyframe interpolation; easings[i] shapes the segment from times[i] to times[i + 1].
        private fun piece(
            progress: Float,
            times: FloatArray,
            values: FloatArray,
            easings: Array<PathInterpolator?>,
        ): Float {
            // Outside the keyframe range the first or last value holds, which also covers a
            // progress of exactly 0 or 1.
            if (progress <= times.first()) return values.first()
            if (progress >= times.last()) return values.last()
            var index = 0
            // Finds the segment that contains progress; stopping at times.size - 2 keeps index + 1
            // inside the arrays.
            while (index < times.size - 2 && progress > times[index + 1]) index++
            val start = times[index]
            val end = times[index + 1]
            // A zero-length segment counts as complete rather than dividing by zero; a null or
            // missing easing leaves the segment linear.
            val local = if (end <= start) 1f else (progress - start) / (end - start)
            val eased = easings.getOrNull(index)?.getInterpolation(local) ?: local
            return lerp(values[index], values[index + 1], eased)
        }

        private fun lerp(
            start: Float,
            end: Float,
            progress: Float,
        ): Float = start + (end - start) * progress

        // Seven emoji flights, all heading upward (negative dy), with delays up to 0.08 s and
        // durations from 0.7 to 1.1 s.
        private val EMOJI =
            listOf(
                Flight(-28f, -84f, -14f, 22f, 0f, 0.92f, -0.35f),
                Flight(46f, -98f, 18f, 18f, 0.04f, 1.04f, 0.5f),
                Flight(-62f, -54f, -22f, 15f, 0.02f, 0.86f, -0.65f),
                Flight(6f, -118f, 8f, 20f, 0.06f, 1.1f, 0.2f),
                Flight(72f, -42f, 14f, 14f, 0.03f, 0.82f, 0.75f),
                Flight(-10f, -46f, -8f, 26f, 0f, 0.7f, -0.12f),
                Flight(24f, -68f, 22f, 13f, 0.08f, 0.94f, 0.4f),
            )

        // Five spark flights with zero spin, so styled() leaves their rotation at zero; they live
        // for a shorter time than the emoji, at 0.48 to 0.64 s.
        private val SPARKS =
            listOf(
                Flight(-40f, -36f, 6f, 7f, 0f, 0.55f, 0f),
                Flight(18f, -52f, -4f, 5f, 0.05f, 0.6f, 0f),
                Flight(52f, -24f, 8f, 6f, 0.02f, 0.5f, 0f),
                Flight(-16f, -28f, -10f, 4f, 0.07f, 0.48f, 0f),
                Flight(8f, -78f, 2f, 5f, 0.03f, 0.64f, 0f),
            )
    }
}
