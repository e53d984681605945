/*
 * Icons turns drawable resources or hand-drawn Canvas shapes into square ARGB_8888 bitmaps for a
 * given color and size. The tinted, untinted, stroke and fill paths each build a string key from
 * an icon name, the color (except untinted) and the pixel size. Each path then checks the shared
 * HashMap and draws only on a miss. Repeated calls return the same Bitmap instance, so callers
 * should treat results as shared and not draw into them. Nothing here removes entries, so the
 * cache grows with every distinct name, color and size combination.
 */
package org.dalratra.theme

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF

import androidx.core.content.ContextCompat

import org.dalratra.R
import org.dalratra.util.AndroidUtilities

/**
 * Icon bitmaps, rasterized from drawables or drawn into a Canvas once and
 * cached by key.
 */
object Icons {

    /**
     * Keyed as "name|color|px" (untinted: "name|px"); the name prefixes keep icons that share a
     * size and color from overwriting each other.
     */
    private val cache = HashMap<String, Bitmap>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Back chevron. */
    fun chevronLeft(color: Int, sizeDp: Float = 19f): Bitmap =
        fromRes(R.drawable.ic_arrow_back, "arrow.back", color, sizeDp)

    /** Chevron-down stroke on a 38-unit grid. */
    fun chevronDown(color: Int, sizePx: Int = AndroidUtilities.dp(38f)): Bitmap {
        // sizePx goes straight to createBitmap without coercion, so it must be positive or
        // createBitmap throws.
        val key = "chevron.down|$color|$sizePx"
        cache[key]?.let { return it }
        val b = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        // Scales the 38-unit design grid to pixels; e.g. sizePx 76 gives s = 2, so the 1.5-unit
        // stroke is 3 px wide.
        val s = sizePx / 38f
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; this.color = color
            strokeWidth = 1.5f * s; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
        val path = Path().apply {
            // In grid units the points are (9.5, 13), (18.5, 22) and (27.5, 13): a V whose apex
            // sits near the horizontal centre (19) of the 38-unit square.
            moveTo(8.5f * s + 1f * s, 23f * s - 10f * s)
            lineTo(8.5f * s + 10f * s, 23f * s - 1f * s)
            lineTo(8.5f * s + 19f * s, 23f * s - 10f * s)
        }
        c.drawPath(path, p)
        cache[key] = b
        return b
    }

    fun phone(color: Int, sizeDp: Float = 17f): Bitmap =
        fromRes(R.drawable.ic_phone, "phone", color, sizeDp)

    /**
     * Uses the same resource as chevronLeft but its own key prefix, so the two are cached as
     * separate bitmaps even at equal color and size.
     */
    fun chatBack(color: Int): Bitmap =
        fromRes(R.drawable.ic_arrow_back, "chat.back", color, 19f)
    fun chatCall(color: Int): Bitmap =
        fromRes(R.drawable.ic_phone, "chat.phone", color, 16f)
    fun paperplane(color: Int, sizeDp: Float = 18f): Bitmap =
        fromRes(R.drawable.ic_send, "send", color, sizeDp)
    fun mic(color: Int, sizeDp: Float = 26f): Bitmap =
        fromRes(R.drawable.ic_audio_video_circle, "mic", color, sizeDp)

    /** Audio attachment file glyph. */
    fun audioFile(color: Int, sizeDp: Float = 18f): Bitmap =
        fromRes(R.drawable.ic_audio_file, "audio.file", color, sizeDp)

    fun bolt(color: Int, sizeDp: Float = 18f): Bitmap =
        fromRes(R.drawable.ic_bolt, "bolt", color, sizeDp)
    fun smile(color: Int, sizeDp: Float = 20f): Bitmap =
        fromRes(R.drawable.ic_emoji_emotions, "emoji", color, sizeDp)
    fun smileFilled(color: Int, sizeDp: Float = 20f): Bitmap =
        fromRes(R.drawable.ic_emoji_emotions, "emoji.fill", color, sizeDp)

    /** Sticker glyph, drawn with the drawable's own colors. */
    fun sticker(sizeDp: Float = 22f): Bitmap =
        untinted(R.drawable.ic_sticker, "sticker", sizeDp)

    /** Untinted pinned-message glyph. */
    fun pinnedClip(sizeDp: Float = 24f): Bitmap =
        untinted(R.drawable.ic_pinned_clip, "pinnedClip", sizeDp)

    /** Draws a drawable as-is (no tint) at [sizeDp], caching the resulting
     *  bitmap. Used for assets whose colors are already correct in the source. */
    private fun untinted(resId: Int, key: String, sizeDp: Float): Bitmap {
        // dp may round small sizes to 0; clamping to 1 keeps createBitmap from rejecting a zero
        // width.
        val px = AndroidUtilities.dp(sizeDp).coerceAtLeast(1)
        val k = "$key|$px"
        cache[k]?.let { return it }
        val b = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        // If there is no app context or the drawable can't be loaded, the bitmap stays transparent
        // but is still cached, so later calls with that key return the blank bitmap.
        AndroidUtilities.appContext?.let { ctx ->
            ContextCompat.getDrawable(ctx, resId)?.mutate()?.let { drawable ->
                drawable.setBounds(0, 0, px, px)
                drawable.draw(Canvas(b))
            }
        }
        cache[k] = b
        return b
    }

    /**
     * The circle is filled with the caller's color at radius 0.42 of the side, and the cross is
     * always white whatever color is passed.
     */
    fun xmarkCircleFill(color: Int, sizeDp: Float = 20f): Bitmap = fillIcon("xmark.circle.fill", color, sizeDp) { c, s, p ->
        c.drawCircle(s * 0.5f, s * 0.5f, s * 0.42f, p)
        val x = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; this.color = Color.WHITE; strokeWidth = s * 0.08f; strokeCap = Paint.Cap.ROUND
        }
        // The two strokes span 0.36 to 0.64 of the side, so with s = 32 each diagonal runs from
        // 11.52 px to 20.48 px on both axes.
        c.drawLine(s * 0.36f, s * 0.36f, s * 0.64f, s * 0.64f, x)
        c.drawLine(s * 0.64f, s * 0.36f, s * 0.36f, s * 0.64f, x)
    }

    fun cloud(color: Int, sizeDp: Float = 13f): Bitmap =
        fromRes(R.drawable.ic_menu_cloud, "cloud", color, sizeDp)
    fun doc(color: Int, sizeDp: Float = 20f): Bitmap =
        fromRes(R.drawable.ic_description, "description", color, sizeDp)
    fun xmark(color: Int, sizeDp: Float = 15f): Bitmap =
        fromRes(R.drawable.ic_close, "close", color, sizeDp)
    /** Filled play triangle; [nudge] shifts it slightly to the right. */
    fun play(color: Int, sizeDp: Float = 12f, nudge: Boolean = true): Bitmap = fillIcon("play|$nudge", color, sizeDp) { c, s, p ->
        val inset = if (nudge) s * 0.06f else 0f
        // The vertices are (0.32, 0.22), (0.78, 0.5) and (0.32, 0.78) of the side. With nudge and
        // s = 32 each x moves right by 1.92 px. nudge is part of the key, so both variants are
        // cached separately.
        c.drawPath(Path().apply {
            moveTo(s * 0.32f + inset, s * 0.22f)
            lineTo(s * 0.78f + inset, s * 0.50f)
            lineTo(s * 0.32f + inset, s * 0.78f)
            close()
        }, p)
    }
    /** Large play-circle glyph. */
    fun playCircle(color: Int, sizeDp: Float = 52f): Bitmap =
        fromRes(R.drawable.ic_play_circle, "play.circle", color, sizeDp)
    /** Pause glyph. */
    fun pause(color: Int, sizeDp: Float = 12f): Bitmap =
        fromRes(R.drawable.ic_pause, "pause", color, sizeDp)

    // Small stroke glyphs.
    fun arrowUp(color: Int, sizeDp: Float = 16f): Bitmap = strokeIcon("arrow.up", color, sizeDp) { c, s, p ->
        p.strokeWidth = s * 0.12f
        // The shaft ends at 0.24 while the head's apex is at 0.22, so the round caps overlap and
        // the joint shows no gap.
        c.drawLine(s * 0.5f, s * 0.78f, s * 0.5f, s * 0.24f, p)
        c.drawPath(Path().apply { moveTo(s * 0.28f, s * 0.42f); lineTo(s * 0.5f, s * 0.22f); lineTo(s * 0.72f, s * 0.42f) }, p)
    }
    fun arrowUpRight(color: Int, sizeDp: Float = 12f): Bitmap = strokeIcon("arrow.up.right", color, sizeDp) { c, s, p ->
        p.strokeWidth = s * 0.13f
        // Diagonal from lower-left to upper-right; the head is a right-angle corner at (0.74,
        // 0.26) whose arms run left and down.
        c.drawLine(s * 0.26f, s * 0.74f, s * 0.72f, s * 0.28f, p)
        c.drawPath(Path().apply { moveTo(s * 0.36f, s * 0.26f); lineTo(s * 0.74f, s * 0.26f); lineTo(s * 0.74f, s * 0.64f) }, p)
    }
    /** Chain-link glyph. */
    fun link(color: Int, sizeDp: Float = 17f): Bitmap = strokeIcon("link", color, sizeDp) { c, s, p ->
        p.strokeWidth = s * 0.10f
        // Rotating 45° counter-clockwise around the centre tilts both links, and save/restore
        // confine the rotation to them. Each rect's corner radius is h/2, which makes it a pill.
        // The left one spans 0.12 to 0.54 and the right one 0.46 to 0.88, so they overlap by 0.08
        // of the side.
        c.save(); c.rotate(-45f, s / 2f, s / 2f)
        val w = s * 0.42f; val h = s * 0.26f
        c.drawRoundRect(RectF(s * 0.12f, s / 2f - h / 2f, s * 0.12f + w, s / 2f + h / 2f), h / 2f, h / 2f, p)
        c.drawRoundRect(RectF(s * 0.88f - w, s / 2f - h / 2f, s * 0.88f, s / 2f + h / 2f), h / 2f, h / 2f, p)
        c.restore()
    }
    /** Rewind double-triangle. */
    fun backward(color: Int, sizeDp: Float = 12f): Bitmap = fillIcon("backward", color, sizeDp) { c, s, p ->
        c.drawPath(Path().apply { moveTo(s * 0.78f, s * 0.22f); lineTo(s * 0.48f, s * 0.50f); lineTo(s * 0.78f, s * 0.78f); close() }, p)
        // The first triangle spans x 0.48 to 0.78 and this one 0.20 to 0.50, so they overlap by
        // 0.02 of the side and fill as one shape.
        c.drawPath(Path().apply { moveTo(s * 0.50f, s * 0.22f); lineTo(s * 0.20f, s * 0.50f); lineTo(s * 0.50f, s * 0.78f); close() }, p)
    }
    fun forward(color: Int, sizeDp: Float = 12f): Bitmap = fillIcon("fast.forward", color, sizeDp) { c, s, p ->
        c.drawPath(Path().apply { moveTo(s * 0.22f, s * 0.22f); lineTo(s * 0.52f, s * 0.50f); lineTo(s * 0.22f, s * 0.78f); close() }, p)
        // Mirror of backward: triangles span x 0.22 to 0.52 and 0.50 to 0.80, pointing right.
        c.drawPath(Path().apply { moveTo(s * 0.50f, s * 0.22f); lineTo(s * 0.80f, s * 0.50f); lineTo(s * 0.50f, s * 0.78f); close() }, p)
    }
    fun speaker(color: Int, sizeDp: Float = 14f): Bitmap =
        fromRes(R.drawable.ic_volume_up, "volume.up", color, sizeDp)
    fun speakerSlash(color: Int, sizeDp: Float = 9f): Bitmap =
        fromRes(R.drawable.ic_volume_off, "volume.off", color, sizeDp)
    fun tray(color: Int, sizeDp: Float = 40f): Bitmap = strokeIcon("tray", color, sizeDp) { c, s, p ->
        p.strokeWidth = s * 0.06f
        // The box covers the lower part (y 0.42 to 0.78), and the two slanted strokes rise from
        // its top edge toward the centre.
        c.drawRoundRect(RectF(s * 0.18f, s * 0.42f, s * 0.82f, s * 0.78f), s * 0.08f, s * 0.08f, p)
        c.drawLine(s * 0.32f, s * 0.42f, s * 0.42f, s * 0.28f, p)
        c.drawLine(s * 0.68f, s * 0.42f, s * 0.58f, s * 0.28f, p)
    }

    fun camera(color: Int, sizeDp: Float = 18f): Bitmap =
        fromRes(R.drawable.ic_camera_alt, "camera", color, sizeDp)
    fun photo(color: Int, sizeDp: Float = 18f): Bitmap =
        fromRes(R.drawable.ic_photo_library, "photo", color, sizeDp)

    fun reply(color: Int, sizeDp: Float = 16f): Bitmap =
        fromRes(R.drawable.ic_reply, "reply", color, sizeDp)

    fun copy(color: Int, sizeDp: Float = 16f): Bitmap =
        fromRes(R.drawable.ic_content_copy, "copy", color, sizeDp)
    fun forwardArrow(color: Int, sizeDp: Float = 16f): Bitmap =
        fromRes(R.drawable.ic_forward, "forward", color, sizeDp)
    fun pin(color: Int, sizeDp: Float = 16f): Bitmap =
        fromRes(R.drawable.ic_push_pin, "pin", color, sizeDp)
    fun select(color: Int, sizeDp: Float = 16f): Bitmap =
        fromRes(R.drawable.ic_check_circle, "select", color, sizeDp)
    fun trash(color: Int, sizeDp: Float = 16f): Bitmap =
        fromRes(R.drawable.ic_delete_outline, "trash", color, sizeDp)

    /** Filled variant of the trash can. */
    fun trashFilled(color: Int, sizeDp: Float = 16f): Bitmap =
        fromRes(R.drawable.ic_delete, "trash.fill", color, sizeDp)

    /** Bell glyph. */
    fun bell(color: Int, sizeDp: Float = 16f): Bitmap =
        fromRes(R.drawable.ic_set_bell, "bell", color, sizeDp)

    /** Bell-slash glyph. */
    fun bellOff(color: Int, sizeDp: Float = 16f): Bitmap =
        fromRes(R.drawable.ic_swipe_bell_off, "bell.off", color, sizeDp)

    /** Returns a copy of [src] tinted with [color] via SRC_IN. */
    fun tinted(src: Bitmap, color: Int): Bitmap {
        // The result is a new mutable bitmap and is not cached, so each call allocates. Opaque
        // source pixels take [color] and transparent ones stay transparent.
        val out = src.copy(Bitmap.Config.ARGB_8888, true)
        Canvas(out).drawBitmap(src, 0f, 0f, Paint().apply {
            colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        })
        return out
    }

    /** Rasterizes a drawable to a tinted bitmap at [sizeDp], caching the
     *  result by (key, color, size). Tinting uses SRC_IN. */
    private fun fromRes(resId: Int, key: String, color: Int, sizeDp: Float): Bitmap {
        // If dp(16f) returned 32, trash() would look up "trash|<color>|32", so each color and size
        // gets its own entry.
        val px = AndroidUtilities.dp(sizeDp).coerceAtLeast(1)
        val k = "$key|$color|$px"
        cache[k]?.let { return it }
        val b = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        // mutate() gives this drawable its own state, so the tint set below doesn't carry over to
        // other drawables loaded from the same resource.
        AndroidUtilities.appContext?.let { ctx ->
            ContextCompat.getDrawable(ctx, resId)?.mutate()?.let { drawable ->
                drawable.setBounds(0, 0, px, px)
                // With SRC_IN the drawable's own colors are replaced by [color] while its alpha,
                // and thus its shape, is kept.
                drawable.setTint(color)
                drawable.setTintMode(PorterDuff.Mode.SRC_IN)
                drawable.draw(Canvas(b))
            }
        }
        cache[k] = b
        return b
    }

    /** Pencil glyph. */
    fun pencil(color: Int, sizeDp: Float = 15f): Bitmap =
        fromRes(R.drawable.ic_ios_pencil, "ios.pencil", color, sizeDp)

    /**
     * Pencil glyph for the typing indicator, drawn from the bold pencil
     * resource.
     */
    fun typingPencil(color: Int, sizeDp: Float = 16f): Bitmap =
        fromRes(R.drawable.ic_ios_pencil_bold, "ios.pencil.bold", color, sizeDp)

    /** Four corner brackets reading as a text viewfinder. */
    fun textViewfinder(color: Int, sizeDp: Float = 15f): Bitmap = strokeIcon("viewer.text", color, sizeDp) { c, s, p ->
        val a = s * 0.22f; val b = s * 0.78f; val len = s * 0.18f
        // Corners sit at a = 0.22 and b = 0.78 of the side with arms 0.18 long; with s = 24 that
        // is 5.28 px, 18.72 px and 4.32 px. Each corner gets one horizontal and one vertical arm
        // pointing inward.
        c.drawLine(a, a, a + len, a, p); c.drawLine(a, a, a, a + len, p)
        c.drawLine(b, a, b - len, a, p); c.drawLine(b, a, b, a + len, p)
        c.drawLine(a, b, a + len, b, p); c.drawLine(a, b, a, b - len, p)
        c.drawLine(b, b, b - len, b, p); c.drawLine(b, b, b, b - len, p)
    }

    /** Undo glyph. */
    fun undo(color: Int, sizeDp: Float = 15f): Bitmap = strokeIcon("viewer.undo", color, sizeDp) { c, s, p ->
        c.drawArc(RectF(s * 0.28f, s * 0.28f, s * 0.78f, s * 0.78f), 200f, 250f, false, p)
        // The arc's centre is (0.53, 0.53) and its radius 0.25. Android measures angles clockwise
        // from 3 o'clock, so 200° starts near (0.30, 0.44), next to the head vertex at (0.30,
        // 0.42), and a 250° sweep ends at the bottom.
        c.drawLine(s * 0.30f, s * 0.42f, s * 0.22f, s * 0.58f, p)
        c.drawLine(s * 0.30f, s * 0.42f, s * 0.46f, s * 0.46f, p)
    }

    private fun strokeIcon(key: String, color: Int, sizeDp: Float, draw: (Canvas, Float, Paint) -> Unit): Bitmap {
        // Stroke and fill icons are rasterized at 1.6 times sizeDp; e.g. sizeDp 12 asks dp for
        // 19.2. Unlike fromRes, this result is not clamped to at least 1.
        val px = AndroidUtilities.dp(sizeDp * 1.6f)
        val k = "$key|$color|$px"
        cache[k]?.let { return it }
        val b = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        // The Paint is new for each bitmap, so a lambda that overrides strokeWidth affects only
        // its own icon; the default width is 8% of the side.
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; this.color = color; strokeWidth = px * 0.08f
            strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
        // Passing the side length as a Float lets every lambda place shapes as fractions of the
        // square.
        draw(c, px.toFloat(), p)
        cache[k] = b
        return b
    }
    private fun fillIcon(key: String, color: Int, sizeDp: Float, draw: (Canvas, Float, Paint) -> Unit): Bitmap {
        val px = AndroidUtilities.dp(sizeDp * 1.6f)
        val k = "$key|$color|$px"
        cache[k]?.let { return it }
        val b = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        // Fill icons share strokeIcon's sizing and key scheme; only the paint style differs, and
        // lambdas may create their own paints, as xmarkCircleFill does.
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; this.color = color }
        draw(c, px.toFloat(), p)
        cache[k] = b
        return b
    }
}
